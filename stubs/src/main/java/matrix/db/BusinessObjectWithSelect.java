// Stand-in of the platform: an object a query found, with its selected values.
package matrix.db;

import jakarta.json.JsonObject;

public class BusinessObjectWithSelect
{
	private final JsonObject object;

	BusinessObjectWithSelect(JsonObject object)
	{
		this.object = object;
	}

	/** The object's value for the select, "" when it has none. */
	public String getSelectData(String select)
	{
		return object.getString(select, "");
	}
}
