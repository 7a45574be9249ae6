// Stand-in for the platform service framework's wrapper of a connection given by its cid.
package com.lanvebex.basicServicesClasses;

public class RelationshipWrapper
{
	final String id;

	public RelationshipWrapper(String id)
	{
		this.id = id;
	}
}
