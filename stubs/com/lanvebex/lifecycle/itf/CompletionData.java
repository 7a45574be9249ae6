// Stand-in for the platform's lifecycle completion entry of one object. With no lifecycle
// extension configured, an object is valid for the command and has no source objects.
package com.lanvebex.lifecycle.itf;

import java.util.ArrayList;

public class CompletionData
{
	private boolean processedByWebcore = false;

	public ArrayList<String> getObjectSource()
	{
		return null;
	}

	public boolean getValidForCommand()
	{
		return true;
	}

	public String getValidForCommandMessage()
	{
		return "";
	}

	public void setProcessedByWebcore(boolean processedByWebcore)
	{
		this.processedByWebcore = processedByWebcore;
	}
}
