// Stand-in for the platform kernel's selected values of one business object
// (matrix.db.BusinessObjectWithSelect).
package matrix.db;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.util.MatrixException;

public class BusinessObjectWithSelect
{
	private final Map<String, String> values = new HashMap<>();

	BusinessObjectWithSelect(Context context, String id, List<String> selects) throws MatrixException
	{
		for (String select : selects)
			values.put(select, Kernel.first(Kernel.select(context, id, select)));
	}

	public String getSelectData(String select)
	{
		return values.getOrDefault(select, "");
	}
}
