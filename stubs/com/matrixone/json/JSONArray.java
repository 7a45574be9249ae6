// Stand-in for the platform's JSON array (com.matrixone.json.JSONArray), made by JSONObject's parsing.
package com.matrixone.json;

import jakarta.json.JsonArray;

import java.util.ArrayList;
import java.util.List;

public class JSONArray
{
	private final List<Object> values = new ArrayList<>();

	JSONArray(JsonArray array)
	{
		array.forEach(value -> values.add(JSONObject.wrap(value)));
	}

	List<Object> values()
	{
		return values;
	}

	public int length()
	{
		return values.size();
	}

	public JSONObject getJSONObject(int index)
	{
		return (JSONObject) values.get(index);
	}
}
