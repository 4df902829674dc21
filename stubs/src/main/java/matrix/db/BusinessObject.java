// Stand-in of the platform: an object of the in-memory database, found by its physical id.
package matrix.db;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.util.MatrixException;

public class BusinessObject
{
	final String physicalId;

	public BusinessObject(String physicalId)
	{
		this.physicalId = physicalId;
	}

	public void open(Context context) throws MatrixException
	{
		get(context);
	}

	public boolean exists(Context context)
	{
		return context.find(physicalId) != null;
	}

	public User getOwner(Context context) throws MatrixException
	{
		return new User(get(context).getString("owner", ""));
	}

	public User getOrganizationOwner(Context context) throws MatrixException
	{
		return new User(get(context).getString("organization", ""));
	}

	public List<BusinessInterface> getBusinessInterfaces(Context context) throws MatrixException
	{
		List<BusinessInterface> interfaces = new ArrayList<BusinessInterface>();
		for (String name : interfaceNames(get(context)))
			interfaces.add(new BusinessInterface(name, context.getVault()));
		return interfaces;
	}

	public void addBusinessInterface(Context context, BusinessInterface businessInterface) throws MatrixException
	{
		List<String> names = interfaceNames(get(context));
		names.add(businessInterface.name);
		context.set(physicalId, Map.of("interface", names));
	}

	public void setAttributeValues(Context context, AttributeList attributes) throws MatrixException
	{
		get(context);
		Map<String, String> values = new HashMap<String, String>();
		for (Attribute attribute : attributes)
			values.put("attribute[" + attribute.type.name + "]", attribute.value);
		context.set(physicalId, values);
	}

	private JsonObject get(Context context) throws MatrixException
	{
		JsonObject object = context.find(physicalId);
		if (object == null)
			throw new MatrixException("Business object '" + physicalId + "' does not exist");
		return object;
	}

	private static List<String> interfaceNames(JsonObject object)
	{
		JsonArray names = object.getJsonArray("interface");
		return names == null ? new ArrayList<String>() : new ArrayList<String>(names.getValuesAs(JsonString::getString));
	}
}
