// Stand-in for the platform kernel's business object (matrix.db.BusinessObject), read from the
// in-memory store (Kernel).
package matrix.db;

import java.util.Arrays;
import java.util.List;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class BusinessObject
{
	private final String objectId;

	public BusinessObject(String objectId)
	{
		this.objectId = objectId;
	}

	public String getObjectId()
	{
		return objectId;
	}

	public boolean exists(Context context) throws MatrixException
	{
		return Kernel.isObject(objectId);
	}

	/** The first value of a select expression. */
	public String select(Context context, String select) throws MatrixException
	{
		return Kernel.first(Kernel.select(context, objectId, select));
	}

	/** One level of connections, each with its relationship selects. */
	public ExpansionWithSelect expandSelect(Context context, String relPattern, String typePattern, StringList objectSelects, StringList relSelects,
			boolean getTo, boolean getFrom, short level) throws MatrixException
	{
		// In this stub, level and objectSelects are ignored, so only the connections one level
		// from this object come back, with no object values selected; the kernel's expandSelect
		// expands down to the level it is given.
		RelationshipWithSelectList relationships = new RelationshipWithSelectList();
		for (String[] related : Kernel.related(objectId, relPattern, typePattern, getTo, getFrom))
			relationships.add(new RelationshipWithSelect(context, related[0], relSelects));
		return new ExpansionWithSelect(relationships);
	}

	public static BusinessObjectWithSelectList getSelectBusinessObjectData(Context context, StringList ids, StringList selects, boolean flag) throws MatrixException
	{
		return getSelectBusinessObjectData(context, ids, selects);
	}

	public static BusinessObjectWithSelectList getSelectBusinessObjectData(Context context, String[] ids, StringList selects) throws MatrixException
	{
		return getSelectBusinessObjectData(context, Arrays.asList(ids), selects);
	}

	private static BusinessObjectWithSelectList getSelectBusinessObjectData(Context context, List<String> ids, StringList selects) throws MatrixException
	{
		BusinessObjectWithSelectList list = new BusinessObjectWithSelectList();
		for (String id : ids)
		{
			if (!Kernel.isObject(id))
				throw new MatrixException("Error: no business object '" + id + "'");
			list.add(new BusinessObjectWithSelect(context, id, selects));
		}
		return list;
	}
}
