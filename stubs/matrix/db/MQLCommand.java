// Stand-in for the platform kernel's MQL command (matrix.db.MQLCommand), run by the in-memory
// store (Kernel) with its arguments bound.
package matrix.db;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class MQLCommand
{
	private String result = "";
	private String error = "";

	public boolean executeCommand(Context context, String command, List<String> args)
	{
		try
		{
			result = Kernel.execute(context, command, args);
			error = "";
			return true;
		}
		catch (MatrixException e)
		{
			result = "";
			error = e.getMessage();
			return false;
		}
	}

	public boolean executeCommand(Context context, String command, String[] args)
	{
		return executeCommand(context, command, Arrays.asList(args));
	}

	public String getResult()
	{
		return result;
	}

	public String getError()
	{
		return error;
	}

	/** "print connection $1" with its selects: select -> first value. */
	public static Map<String, String> execWithBind(Context context, String command, StringList args, StringList selects) throws MatrixException
	{
		return Kernel.printWithBind(context, command, args, selects);
	}
}
