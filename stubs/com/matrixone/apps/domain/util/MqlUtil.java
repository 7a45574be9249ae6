// Stand-in for the platform's MQL helper (com.matrixone.apps.domain.util.MqlUtil), run by the
// in-memory kernel store.
package com.matrixone.apps.domain.util;

import java.util.List;

import matrix.db.Context;
import matrix.db.Kernel;
import matrix.util.MatrixException;

public class MqlUtil
{
	public static String mqlCommand(Context context, String command) throws FrameworkException
	{
		try
		{
			return Kernel.execute(context, command, List.of());
		}
		catch (MatrixException e)
		{
			throw new FrameworkException(e.getMessage());
		}
	}
}
