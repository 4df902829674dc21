// Stand-in of the platform: its service that moves objects to another owner, collaborative space and organization.
package com.lanvebex.basicServicesClasses;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

public class TOSServiceImplementation
{
	/**
	 * Sets owner, collaborative space ("project") and organization of each object.
	 * Returns physical id to result: "Status" 200, or 500 with an "error" for an id not in the database.
	 * The last argument is not used by the stand-in.
	 */
	public static Map<String, JsonObject> updateOwner_CAA(Context context, List<String> physicalIds, String owner, String collabSpace, String organization, Object options)
	{
		Map<String, JsonObject> results = new HashMap<String, JsonObject>();
		for (String physicalId : physicalIds)
		{
			if (context.find(physicalId) == null)
			{
				results.put(physicalId, Json.createObjectBuilder().add("Status", 500).add("error", "Object not found: " + physicalId).build());
				continue;
			}
			context.set(physicalId, Map.of("owner", owner, "project", collabSpace, "organization", organization));
			results.put(physicalId, Json.createObjectBuilder().add("Status", 200).build());
		}
		return results;
	}
}
