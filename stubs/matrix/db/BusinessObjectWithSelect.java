// Stand-in for the platform kernel's selected values of one business object
// (matrix.db.BusinessObjectWithSelect).
package matrix.db;

import java.util.List;
import java.util.Map;

import matrix.util.MatrixException;

public class BusinessObjectWithSelect
{
	private final Map<String, String> values;

	BusinessObjectWithSelect(Context context, String id, List<String> selects) throws MatrixException
	{
		values = Kernel.firstValues(context, id, selects);
	}

	public String getSelectData(String select)
	{
		return values.getOrDefault(select, "");
	}
}
