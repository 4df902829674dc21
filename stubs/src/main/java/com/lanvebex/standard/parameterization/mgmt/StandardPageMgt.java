// Stand-in of the platform: reads the settings page of the database.
package com.lanvebex.standard.parameterization.mgmt;

import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;

public class StandardPageMgt
{
	// Keys of the page: the Content Center settings, and their target state and collaborative space
	public static final String ccSource = "ccSource";
	public static final String state = "state";
	public static final String collabSpace = "collabSpace";

	/** The settings page: source to a map of key to value. */
	public static Map<String, Object> getPageInfoContent(Context context)
	{
		Map<String, Object> page = new HashMap<String, Object>();
		for (Map.Entry<String, JsonValue> source : context.getPage().entrySet())
		{
			Map<String, Object> settings = new HashMap<String, Object>();
			for (Map.Entry<String, JsonValue> setting : source.getValue().asJsonObject().entrySet())
				settings.put(setting.getKey(), ((JsonString) setting.getValue()).getString());
			page.put(source.getKey(), settings);
		}
		return page;
	}
}
