// Stand-in of the platform: a JSON array, handed on to jakarta.json.
package com.matrixone.json;

import jakarta.json.JsonArray;

public class JSONArray
{
	private final JsonArray array;

	public JSONArray(JsonArray array)
	{
		this.array = array;
	}

	public int length()
	{
		return array.size();
	}
}
