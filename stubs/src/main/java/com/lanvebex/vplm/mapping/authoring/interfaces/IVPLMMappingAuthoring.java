// Stand-in of the platform: creates mapping elements.
package com.lanvebex.vplm.mapping.authoring.interfaces;

import matrix.db.Context;

public interface IVPLMMappingAuthoring
{
	enum Mapping_ContextName
	{
		TOOLBOX
	}

	void createMappingElement(Context context, Mapping_ContextName contextName, String name1, String name2, String name3, String id1, String id2, String ceStamp, String id3);
}
