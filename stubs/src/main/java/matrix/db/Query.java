// Stand-in of the platform: a query on the in-memory database by type, vault and a where expression of
// SELECT == 'VALUE' clauses joined by "and".
package matrix.db;

import jakarta.json.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.util.StringList;

public class Query
{
	private static final Pattern CLAUSE = Pattern.compile("([^\\s()]+)\\s*==\\s*'([^']*)'");

	String type = "";
	String vault = "";
	String where = "";

	public void setBusinessObjectType(String type)
	{
		this.type = type;
	}

	public void setVaultPattern(String vault)
	{
		this.vault = vault;
	}

	public void setWhereExpression(String where)
	{
		this.where = where;
	}

	/**
	 * This stub ignores selects and pageSize, so every field of every match is readable and all
	 * matches come at once; the platform's iterator returns only the selected values, page by
	 * page.
	 */
	public QueryIterator getIterator(Context context, StringList selects, short pageSize)
	{
		List<BusinessObjectWithSelect> found = new ArrayList<BusinessObjectWithSelect>();
		for (JsonObject object : context.objects.values())
		{
			boolean match = type.equals(object.getString("type", "")) && vault.equals(object.getString("vault", ""));
			Matcher clause = CLAUSE.matcher(where);
			while (match && clause.find())
				match = clause.group(2).equals(object.getString(clause.group(1), ""));
			if (match)
				found.add(new BusinessObjectWithSelect(object));
		}
		return new QueryIterator(found);
	}
}
