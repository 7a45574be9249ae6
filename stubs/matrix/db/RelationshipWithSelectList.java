// Stand-in for the platform kernel's list of selected connections
// (matrix.db.RelationshipWithSelectList).
package matrix.db;

import java.util.ArrayList;

public class RelationshipWithSelectList extends ArrayList<RelationshipWithSelect>
{
	private static final long serialVersionUID = 1L;
}
