// Stand-in for the platform service framework's object wrapper: one business object or connection
// of the kernel store, whose selects are answered from a cache when caching is on.
package com.lanvebex.basicServicesClasses;

import com.lanvebex.basicServicesClasses.GenericServiceConstants.MetaType;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.DomainRelationship;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MapList;

import java.util.Hashtable;

import matrix.db.Context;
import matrix.db.Kernel;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class UObjectWithSelect
{
	private final String id;
	private final boolean isRelationship;
	private final Hashtable<String, StringList> cache = new Hashtable<String, StringList>();
	private boolean caching = false;
	private String url;
	private String typeName;
	private String shapeParent;

	public UObjectWithSelect(DomainObject bus)
	{
		this(bus.getObjectId(), false);
	}

	public UObjectWithSelect(DomainRelationship rel)
	{
		this(rel.getId(), true);
	}

	public UObjectWithSelect(String pid, BusinessObjectWrapper bus)
	{
		this(pid, false);
	}

	public UObjectWithSelect(String pid, RelationshipWrapper rel)
	{
		this(pid, true);
	}

	public UObjectWithSelect(RelationshipWrapper rel)
	{
		this(rel.id, true);
	}

	private UObjectWithSelect(String id, boolean isRelationship)
	{
		this.id = id;
		this.isRelationship = isRelationship;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getUrl()
	{
		return url;
	}

	public void useCaching(boolean caching)
	{
		this.caching = caching;
	}

	public void setSelectDataInCache(Context context, Hashtable<String, StringList> values)
	{
		cache.putAll(values);
	}

	/** The first value of a select, empty when there is none. */
	public String getSelectData(Context context, String select)
	{
		StringList values = getSelectData(context, new StringList(select)).get(select);
		return values.isEmpty() ? "" : values.get(0);
	}

	public Hashtable<String, StringList> getSelectData(Context context, StringList selects)
	{
		Hashtable<String, StringList> data = new Hashtable<String, StringList>();
		for (String select : selects)
		{
			StringList values = new StringList();
			if (caching && cache.containsKey(select))
				values = cache.get(select);
			else
			{
				try
				{
					values.addAll(Kernel.select(context, id, select));
				}
				catch (MatrixException e)
				{
					// an object that is not in the store has no values
				}
			}
			data.put(select, values);
		}
		return data;
	}

	public String getType(Context context)
	{
		typeName = getSelectData(context, "type");
		return typeName;
	}

	public String getTypeName()
	{
		return typeName;
	}

	public String getMQLType()
	{
		return (isRelationship ? MetaType.rel : MetaType.bus).getMQLType();
	}

	public boolean isRelationship()
	{
		return isRelationship;
	}

	public String getId(Context context) throws FrameworkException
	{
		return id;
	}

	public String getPhysicalId(Context context)
	{
		return getSelectData(context, "physicalid");
	}

	public boolean exists(Context context) throws MatrixException
	{
		return isRelationship ? Kernel.isConnection(id) : Kernel.isObject(id);
	}

	public String getLabel(Context context)
	{
		for (String select : new String[] { "attribute[PLMEntity.V_Name]", "attribute[PLMInstance.PLM_ExternalID]", "attribute[Title]", "name" })
		{
			String label = getSelectData(context, select);
			if (!label.isEmpty())
				return label;
		}
		return "";
	}

	/**
	 * This stub ignores the access argument and passes only the context and id to the store's
	 * check, whereas the framework's check tests the access that is asked for.
	 */
	public boolean checkAccess(Context context, int access) throws MatrixException
	{
		return Kernel.hasAccess(context, id);
	}

	public boolean isIRPC(Context context)
	{
		return isKindOf(context, getSelectData(context, "type"), "PLMEntity");
	}

	public boolean isDECObject(Context context) throws FrameworkException
	{
		return isKindOf(context, getSelectData(context, "type"), "CAD Model");
	}

	public boolean is3DShape(Context context)
	{
		return isKindOf(context, getSelectData(context, "type"), "3DShape");
	}

	public boolean isDocument(Context context)
	{
		return isKindOf(context, getSelectData(context, "type"), "Document");
	}

	public static boolean isKindOf(Context context, String type, String parentType)
	{
		return Kernel.isKindOf(type, parentType);
	}

	public DomainObject getBus()
	{
		return new DomainObject(id);
	}

	/**
	 * Level, objectWhere, relWhere and limit are ignored here, so only one level out is read and
	 * nothing is filtered or capped; the framework's method expands to the given level and applies
	 * the where clauses and limit.
	 */
	public MapList getRelatedObjects(Context context, String relPattern, String typePattern, StringList objectSelects, StringList relSelects,
			boolean getTo, boolean getFrom, short level, String objectWhere, String relWhere, int limit) throws MatrixException
	{
		return getBus().getRelatedObjects(context, relPattern, typePattern, objectSelects, relSelects, getTo, getFrom);
	}

	public void set3DShapeFoundFromParent(String parentPid)
	{
		shapeParent = parentPid;
	}

	public String inScope3DPartParent()
	{
		return shapeParent;
	}
}
