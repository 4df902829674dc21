// Stand-in of the platform: a connection to an in-memory database loaded from a JSON file.
package matrix.db;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;
import jakarta.json.stream.JsonGenerator;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import matrix.util.MatrixException;

public class Context
{
	// Objects by physical id, shared with the frame contexts
	final Map<String, JsonObject> objects;

	// The settings pages, by source
	final JsonObject page;

	// Objects as they were at start(), null for the ones created since; null when no transaction is active
	private Map<String, JsonObject> undo = null;

	private String user = "creator";

	private Context(Map<String, JsonObject> objects, JsonObject page)
	{
		this.objects = objects;
		this.page = page;
	}

	/** Opens the database file: {"page": {source: {key: value}}, "objects": [{select: value}, ...]}. */
	public static Context open(String file) throws IOException
	{
		try (Reader in = new FileReader(file))
		{
			JsonObject db = Json.createReader(in).readObject();
			Map<String, JsonObject> objects = new LinkedHashMap<String, JsonObject>();
			for (JsonValue object : db.getJsonArray("objects"))
				objects.put(object.asJsonObject().getString("physicalid"), object.asJsonObject());
			return new Context(objects, db.getJsonObject("page"));
		}
	}

	/** Writes the database back to the file. */
	public void save(String file) throws IOException
	{
		try (Writer out = new FileWriter(file))
		{
			Json.createWriterFactory(Map.of(JsonGenerator.PRETTY_PRINTING, true)).createWriter(out)
				.writeObject(Json.createObjectBuilder().add("page", page).add("objects", Json.createArrayBuilder(objects.values())).build());
		}
	}

	public JsonObject getPage()
	{
		return page;
	}

	/** The object with that physical id, or null. */
	public JsonObject find(String physicalId)
	{
		return objects.get(physicalId);
	}

	/** Stores the object under its physical id; abort() takes it back while a transaction is active. */
	public void put(JsonObject object)
	{
		String physicalId = object.getString("physicalid");
		if (undo != null && !undo.containsKey(physicalId))
			undo.put(physicalId, objects.get(physicalId));
		objects.put(physicalId, object);
	}

	/** Sets the given selects of an existing object. */
	public void set(String physicalId, Map<String, ?> values)
	{
		put(Json.createObjectBuilder(find(physicalId)).addAll(Json.createObjectBuilder(values)).build());
	}

	public String getUser()
	{
		return user;
	}

	public void setUser(String user)
	{
		this.user = user;
	}

	public String getVault()
	{
		return "vplm";
	}

	public Context getFrameContext(String name)
	{
		Context frame = new Context(objects, page);
		frame.user = user;
		return frame;
	}

	public boolean isTransactionActive()
	{
		return undo != null;
	}

	public void start(boolean update) throws MatrixException
	{
		if (undo != null)
			throw new MatrixException("Transaction already active");
		undo = new HashMap<String, JsonObject>();
	}

	public void commit() throws MatrixException
	{
		if (undo == null)
			throw new MatrixException("No transaction active");
		undo = null;
	}

	public void abort()
	{
		if (undo == null)
			return;
		for (Map.Entry<String, JsonObject> old : undo.entrySet())
		{
			if (old.getValue() == null)
				objects.remove(old.getKey());
			else
				objects.put(old.getKey(), old.getValue());
		}
		undo = null;
	}

	public void close()
	{
		abort();
	}

	public void shutdown()
	{
		abort();
	}
}
