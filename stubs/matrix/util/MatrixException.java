// Stand-in for the platform kernel's exception (matrix.util.MatrixException).
package matrix.util;

public class MatrixException extends Exception
{
	private static final long serialVersionUID = 1L;

	public MatrixException()
	{
		super();
	}

	public MatrixException(String message)
	{
		super(message);
	}
}
