// Stand-in of the platform: its service that changes the maturity (state) of objects.
package com.lanvebex.rest.service.lifecycle;

import com.matrixone.json.JSONObject;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import java.io.StringReader;
import java.util.Map;

import matrix.db.Context;

public class MaturityResource
{
	/**
	 * Reads {"data":[{"physicalid":…,"tostate":…},…]} and sets the state ("current") of each object.
	 * Answers "status" ("success" when all went through), "results" (one a changed object) and
	 * "report" (one an id not in the database).
	 */
	public JSONObject maturityChange_internal(Context context, String json)
	{
		JsonArrayBuilder results = Json.createArrayBuilder();
		JsonArrayBuilder report = Json.createArrayBuilder();
		boolean success = true;
		for (JsonValue entry : Json.createReader(new StringReader(json)).readObject().getJsonArray("data"))
		{
			String physicalId = entry.asJsonObject().getString("physicalid");
			String toState = entry.asJsonObject().getString("tostate");
			if (context.find(physicalId) == null)
			{
				report.add(Json.createObjectBuilder().add("physicalid", physicalId).add("error", "Object not found"));
				success = false;
				continue;
			}
			context.set(physicalId, Map.of("current", toState));
			results.add(Json.createObjectBuilder().add("physicalid", physicalId).add("current", toState));
		}
		JsonObject answer = Json.createObjectBuilder().add("status", success ? "success" : "failure")
			.add("results", results).add("report", report).build();
		return new JSONObject(answer);
	}
}
