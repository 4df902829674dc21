// Stand-in of the platform: an interface (a set of attributes an object can be given), equal by name.
package matrix.db;

public class BusinessInterface
{
	final String name;

	public BusinessInterface(String name, String vault)
	{
		this.name = name;
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof BusinessInterface && ((BusinessInterface) other).name.equals(name);
	}

	@Override
	public int hashCode()
	{
		return name.hashCode();
	}
}
