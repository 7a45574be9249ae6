// Stand-in for the platform service framework's wrapper of a cid business object.
package com.lanvebex.basicServicesClasses;

import matrix.db.Context;

public class BusinessObjectWrapper
{
	final String id;

	public BusinessObjectWrapper(Context context, String id)
	{
		this.id = id;
	}
}
