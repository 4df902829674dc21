// Stand-in of the platform: a user, person or organization, by name.
package matrix.db;

public class User
{
	final String name;

	public User(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
