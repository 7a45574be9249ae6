// Stand-in for the platform's lifecycle extension services. The extensions are customer programs
// that this stand-in doesn't have: it behaves as a platform with none configured, so every object
// stays valid, preprocessing succeeds and adds no object.
package com.lanvebex.lifecycle.itf;

import com.matrixone.json.JSONObject;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import matrix.db.Context;

public class LifecycleExtensionServices
{
	private static final LifecycleExtensionServices INSTANCE = new LifecycleExtensionServices();

	public static LifecycleExtensionServices getInstance()
	{
		return INSTANCE;
	}

	/** One completion entry for each id. */
	public Hashtable packInitialCompletionTable(ArrayList<String> ids, Map typeNames, boolean flag, CompletionObject completionObject)
	{
		Hashtable<String, CompletionData> completionTable = new Hashtable<String, CompletionData>();
		for (String id : ids)
			completionTable.put(id, new CompletionData());
		return completionTable;
	}

	public JSONObject callPreprocessing(Context context, String service, boolean flag, CompletionObject completionObject)
	{
		return new JSONObject().put("result", "success");
	}

	/** The ids whose entry is valid for the command. */
	public ArrayList<String> unpackValidCompletionTable(Hashtable completionTable, CompletionObject completionObject)
	{
		ArrayList<String> valid = new ArrayList<String>();
		completionTable.forEach((id, data) -> {
			if (((CompletionData) data).getValidForCommand())
				valid.add((String) id);
		});
		return valid;
	}

	/** The ids that preprocessing added: none without extensions. */
	public ArrayList<String> unpackAddedObjectsCompletionTable(Hashtable completionTable, CompletionObject completionObject)
	{
		return new ArrayList<String>();
	}

	public CompletionData getCompletionData(String id, Hashtable completionTable)
	{
		return (CompletionData) completionTable.get(id);
	}

	public void callPostprocessing(Context context, String service, boolean flag, CompletionObject completionObject)
	{
	}
}
