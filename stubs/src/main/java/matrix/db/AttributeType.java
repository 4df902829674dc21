// Stand-in of the platform: an attribute's name.
package matrix.db;

public class AttributeType
{
	final String name;

	public AttributeType(String name)
	{
		this.name = name;
	}
}
