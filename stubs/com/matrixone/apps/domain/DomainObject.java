// Stand-in for the platform's business object helper (com.matrixone.apps.domain.DomainObject),
// read from the in-memory kernel store.
package com.matrixone.apps.domain;

import com.matrixone.apps.domain.util.DecoratedOid;
import com.matrixone.apps.domain.util.MapList;

import java.util.Hashtable;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Kernel;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class DomainObject extends BusinessObject
{
	public DomainObject(String objectId)
	{
		super(objectId);
	}

	public static DomainObject newInstance(Context context, String objectId)
	{
		return new DomainObject(objectId);
	}

	public static DomainObject newInstance(Context context, DecoratedOid oid)
	{
		return new DomainObject(oid.getOid());
	}

	/**
	 * The objects one level out: getTo through the connections whose "to" end this object is,
	 * getFrom through those whose "from" end it is. One map each, of the object selects of the
	 * object at the other end and the selects of the connection.
	 */
	public MapList getRelatedObjects(Context context, String relPattern, String typePattern, StringList objectSelects, StringList relSelects,
			boolean getTo, boolean getFrom) throws MatrixException
	{
		MapList related = new MapList();
		for (String[] ends : Kernel.related(getObjectId(), relPattern, typePattern, getTo, getFrom))
		{
			Hashtable<String, Object> values = new Hashtable<String, Object>();
			values.putAll(Kernel.firstValues(context, ends[0], null == relSelects ? new StringList() : relSelects));
			values.putAll(Kernel.firstValues(context, ends[1], null == objectSelects ? new StringList() : objectSelects));
			related.add(values);
		}
		return related;
	}

	/** The first of the objects related through relPattern on the other end, or null. */
	public Map getRelatedObject(Context context, String relPattern, boolean isFrom, StringList objectSelects, StringList relSelects) throws MatrixException
	{
		MapList related = getRelatedObjects(context, relPattern, "*", objectSelects, relSelects, !isFrom, isFrom);
		return related.isEmpty() ? null : related.get(0);
	}
}
