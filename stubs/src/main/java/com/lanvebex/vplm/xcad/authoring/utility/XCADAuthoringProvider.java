// Stand-in of the platform: hands out its mapping authoring, which stores each mapping element as an object
// of the database holding the context name and every argument.
package com.lanvebex.vplm.xcad.authoring.utility;

import com.lanvebex.vplm.mapping.authoring.interfaces.IVPLMMappingAuthoring;

import jakarta.json.Json;

import java.util.List;
import java.util.UUID;

public class XCADAuthoringProvider
{
	public static IVPLMMappingAuthoring getMappingAuthoring(String version)
	{
		return (context, contextName, name1, name2, name3, id1, id2, ceStamp, id3) -> context.put(Json.createObjectBuilder()
			.add("physicalid", UUID.randomUUID().toString().replace("-", "").toUpperCase())
			.add("type", "MappingElement")
			.add("context", contextName.name())
			.add("arguments", Json.createArrayBuilder(List.of(name1, name2, name3, id1, id2, ceStamp, id3)))
			.build());
	}
}
