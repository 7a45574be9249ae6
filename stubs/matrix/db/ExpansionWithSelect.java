// Stand-in for the platform kernel's result of an expansion (matrix.db.ExpansionWithSelect).
package matrix.db;

public class ExpansionWithSelect
{
	private final RelationshipWithSelectList relationships;

	ExpansionWithSelect(RelationshipWithSelectList relationships)
	{
		this.relationships = relationships;
	}

	public RelationshipWithSelectList getRelationships()
	{
		return relationships;
	}
}
