// Stand-in for the platform's connection helper (com.matrixone.apps.domain.DomainRelationship).
package com.matrixone.apps.domain;

import com.matrixone.apps.domain.util.DecoratedOid;

import matrix.db.Context;

public class DomainRelationship
{
	private final String id;

	private DomainRelationship(String id)
	{
		this.id = id;
	}

	public static DomainRelationship newInstance(Context context, String id)
	{
		return new DomainRelationship(id);
	}

	public static DomainRelationship newInstance(Context context, DecoratedOid oid)
	{
		return new DomainRelationship(oid.getOid());
	}

	public String getId()
	{
		return id;
	}
}
