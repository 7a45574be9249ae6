// Stand-in for the platform kernel's string list (matrix.util.StringList): a plain list of strings.
package matrix.util;

import java.util.ArrayList;
import java.util.Arrays;

public class StringList extends ArrayList<String>
{
	private static final long serialVersionUID = 1L;

	public StringList()
	{
		super();
	}

	public StringList(int size)
	{
		super(size);
	}

	public StringList(String value)
	{
		super();
		add(value);
	}

	public StringList(String[] values)
	{
		super(Arrays.asList(values));
	}
}
