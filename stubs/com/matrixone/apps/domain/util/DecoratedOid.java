// Stand-in for the platform's id decorated with its kind and type
// (com.matrixone.apps.domain.util.DecoratedOid).
package com.matrixone.apps.domain.util;

public class DecoratedOid
{
	private final String oid;

	public DecoratedOid(String kind, String type, String oid)
	{
		this.oid = oid;
	}

	public String getOid()
	{
		return oid;
	}
}
