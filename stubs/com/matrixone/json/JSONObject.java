// Stand-in for the platform's JSON object (com.matrixone.json.JSONObject); parsing and printing
// are handed on to jakarta.json.
package com.matrixone.json;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;

public class JSONObject
{
	private final Map<String, Object> values = new LinkedHashMap<>();

	public JSONObject()
	{
	}

	public JSONObject(String text)
	{
		try (JsonReader reader = Json.createReader(new StringReader(text)))
		{
			reader.readObject().forEach((key, value) -> values.put(key, wrap(value)));
		}
	}

	/** Strings become String, objects JSONObject, arrays JSONArray; other values stay as they are. */
	static Object wrap(JsonValue value)
	{
		switch (value.getValueType())
		{
			case STRING:
				return ((JsonString) value).getString();
			case OBJECT:
				JSONObject object = new JSONObject();
				((JsonObject) value).forEach((key, v) -> object.values.put(key, wrap(v)));
				return object;
			case ARRAY:
				return new JSONArray(value.asJsonArray());
			default:
				return value;
		}
	}

	static JsonValue json(Object value)
	{
		if (value instanceof JSONObject)
		{
			JsonObjectBuilder builder = Json.createObjectBuilder();
			((JSONObject) value).values.forEach((key, v) -> builder.add(key, json(v)));
			return builder.build();
		}
		if (value instanceof JSONArray)
		{
			JsonArrayBuilder builder = Json.createArrayBuilder();
			((JSONArray) value).values().forEach(v -> builder.add(json(v)));
			return builder.build();
		}
		// A Java number or Boolean put by a caller prints as a JSON string here, whereas the
		// platform's JSONObject prints it as a JSON number or literal; parsed values stay
		// JsonValue and print unchanged.
		return value instanceof JsonValue ? (JsonValue) value : Json.createValue(String.valueOf(value));
	}

	public JSONObject put(String key, Object value)
	{
		values.put(key, value);
		return this;
	}

	public boolean contains(String key)
	{
		return values.containsKey(key);
	}

	public Object get(String key)
	{
		return values.get(key);
	}

	public String getString(String key)
	{
		return String.valueOf(values.get(key));
	}

	public JSONArray getJSONArray(String key)
	{
		return (JSONArray) values.get(key);
	}

	@Override
	public String toString()
	{
		return json(this).toString();
	}
}
