// Stand-in of the platform: the error the database raises.
package matrix.util;

public class MatrixException extends Exception
{
	public MatrixException(String message)
	{
		super(message);
	}
}
