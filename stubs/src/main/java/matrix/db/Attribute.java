// Stand-in of the platform: an attribute's value.
package matrix.db;

public class Attribute
{
	final AttributeType type;
	final String value;

	public Attribute(AttributeType type, String value)
	{
		this.type = type;
		this.value = value;
	}
}
