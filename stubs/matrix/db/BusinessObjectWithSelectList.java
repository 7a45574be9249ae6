// Stand-in for the platform kernel's list of selected business objects
// (matrix.db.BusinessObjectWithSelectList).
package matrix.db;

import java.util.Vector;

public class BusinessObjectWithSelectList extends Vector<BusinessObjectWithSelect>
{
	private static final long serialVersionUID = 1L;
}
