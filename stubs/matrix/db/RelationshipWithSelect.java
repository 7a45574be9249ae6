// Stand-in for the platform kernel's selected values of one connection
// (matrix.db.RelationshipWithSelect).
package matrix.db;

import java.util.List;
import java.util.Map;

import matrix.util.MatrixException;

public class RelationshipWithSelect
{
	private final String typeName;
	private final Map<String, String> values;

	RelationshipWithSelect(Context context, String id, List<String> selects) throws MatrixException
	{
		typeName = Kernel.first(Kernel.select(context, id, "type"));
		values = Kernel.firstValues(context, id, selects);
	}

	public String getTypeName()
	{
		return typeName;
	}

	public String getSelectData(String select)
	{
		return values.getOrDefault(select, "");
	}
}
