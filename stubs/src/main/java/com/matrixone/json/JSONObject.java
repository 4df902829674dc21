// Stand-in of the platform: a JSON object, handed on to jakarta.json.
package com.matrixone.json;

import jakarta.json.JsonObject;

public class JSONObject
{
	private final JsonObject object;

	public JSONObject(JsonObject object)
	{
		this.object = object;
	}

	/** The string under the key, null when it has none. */
	public String getString(String key)
	{
		return object.getString(key, null);
	}

	/** The array under the key, null when it has none. */
	public JSONArray getJSONArray(String key)
	{
		return object.getJsonArray(key) == null ? null : new JSONArray(object.getJsonArray(key));
	}

	@Override
	public String toString()
	{
		return object.toString();
	}
}
