// Stand-in for the platform's lifecycle completion object: the completion table of a request and
// where the request came from.
package com.lanvebex.lifecycle.itf;

import java.util.Hashtable;

public class CompletionObject
{
	private Hashtable completionTable;
	private String origin;

	public void setCompletionTable(Hashtable completionTable)
	{
		this.completionTable = completionTable;
	}

	public Hashtable getCompletionTable()
	{
		return completionTable;
	}

	public void setOrigin(String origin)
	{
		this.origin = origin;
	}
}
