/*
 * Runs the Content Center transform program the way JPORunner does, constructing it and then
 * calling mxMain with the same arguments, each time on a Context freshly opened from the sample
 * database. Results are checked by saving that Context to a temporary JSON file and reading it
 * back, so assertions see the objects exactly as the program left them, including the mapping
 * elements it creates. Successful runs must return 0 and produce one TOOLBOX mapping per listed
 * reference. Refused or failing runs must return 1 and leave the database equal to a fresh copy of
 * the file.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the program as the platform joins it, on the sample database stubs/db.json. */
class TransformContentCenterDataTest
{
	/**
	 * Tests never save back to this file, so each Context.open of it gives the untouched sample
	 * database.
	 */
	static final String DB = "stubs/db.json";
	// The Inventor 3D parts (IN_WORK, PRIVATE without the mask interface), and a SOLIDWORKS one
	static final String A = "A1B2C3D4E5F60718293A4B5C6D7E8F01";
	static final String B = "A2B2C3D4E5F60718293A4B5C6D7E8F02";
	static final String OTHER = "A3B2C3D4E5F60718293A4B5C6D7E8F03";
	/**
	 * BusinessObject.setAttributeValues stores attributes under "attribute[" + name + "]", so the
	 * mask is read straight off the object's JSON by this key.
	 */
	static final String MASK = "attribute[XCADGenericRefExtension.V_XCADGlobalMask]";

	@TempDir
	Path dir;

	int run(Context context, String... args) throws Throwable
	{
		// Unlike JPORunner, nothing is saved to the database file here; the caller gets only the
		// exit status.
		return new emxXCADTransformContentCenterData_mxJPO(context, args).mxMain(context, args);
	}

	String input(String... lines) throws IOException
	{
		// Writes one id per line to the same parts.txt, so within a test each call replaces the
		// previous input.
		return Files.write(dir.resolve("parts.txt"), List.of(lines)).toString();
	}

	JsonObject saved(Context context) throws IOException
	{
		String file = dir.resolve("saved.json").toString();
		context.save(file);
		try (Reader in = new FileReader(file))
		{
			return Json.createReader(in).readObject();
		}
	}

	/** Arguments of each mapping element, by the physical id it maps. */
	Map<String, List<String>> mappings(Context context) throws IOException
	{
		Map<String, List<String>> mappings = new HashMap<String, List<String>>();
		for (JsonValue object : saved(context).getJsonArray("objects"))
		{
			if (object.asJsonObject().getString("type").equals("MappingElement"))
			{
				assertEquals("TOOLBOX", object.asJsonObject().getString("context"));
				// Arguments come back in createMappingElement order: name1, name2, name3, id1,
				// id2, ceStamp, id3.
				List<String> arguments = object.asJsonObject().getJsonArray("arguments").getValuesAs(JsonString::getString);
				// The map is keyed by id1, so a later element for the same physical id replaces an
				// earlier one.
				mappings.put(arguments.get(3), arguments);
			}
		}
		return mappings;
	}

	static List<String> mapping(String name, String physicalId, String ceStamp)
	{
		// Builds the expected argument list: the name three times, the physical id twice, the
		// stamp, then the physical id again.
		return List.of(name, name, name, physicalId, physicalId, ceStamp, physicalId);
	}

	void assertUnchanged(Context context) throws IOException
	{
		// JsonObject equality is by value, and Context.abort puts old objects back under existing
		// LinkedHashMap keys and removes created ones, so a rolled-back run saves the same object
		// order as the file.
		assertEquals(saved(Context.open(DB)), saved(context));
	}

	@Test
	void helpPrintsUsage() throws Throwable
	{
		Context context = Context.open(DB);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures the usage text; the finally block restores the real stream even when the
		// assertion throws.
		System.setOut(new PrintStream(printed));
		try
		{
			assertEquals(0, run(context, "-h", "-input", input(A)));
		}
		finally
		{
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("Syntax : "), printed.toString());
		assertUnchanged(context);
	}

	@Test
	void transformsListedReferences() throws Throwable
	{
		Context context = Context.open(DB);
		JsonObject other = context.find(OTHER);
		// The input has ids padded with spaces, an empty line and A repeated; the run must still
		// yield exactly one mapping each for A and B.
		assertEquals(0, run(context, "-input", input(" " + A + " ", "", B, A)));

		assertEquals(Map.of(A, mapping("ISO 4017 M8x20", A, "CE-0001"), B, mapping("ISO 4032 M8", B, "CE-0002")), mappings(context));
		for (String id : List.of(A, B))
		{
			JsonObject ref = context.find(id);
			assertEquals("Common Space", ref.getString("project"));
			assertEquals("00000000000000000000000000000001", ref.getString(MASK));
			assertTrue(ref.getJsonArray("interface").contains(Json.createValue("XCADGenericRefExtension")));
			assertEquals("RELEASED", ref.getString("current"));
		}
		// OTHER is not in the input, so it must come through untouched.
		assertEquals(other, context.find(OTHER));

		// Settings without Content Center entry: no state to reach, so no reference is promoted
		Path noSettings = dir.resolve("nosettings.json");
		// Copies the saved database and replaces its "page" with an empty object, so
		// getPageInfoContent returns no sources at all.
		Files.writeString(noSettings, Json.createObjectBuilder(saved(Context.open(DB))).add("page", JsonValue.EMPTY_JSON_OBJECT).build().toString());
		context = Context.open(noSettings.toString());
		assertEquals(0, run(context, "-input", input(A, B)));
		assertEquals(2, mappings(context).size());
		// Both references keep their states from the sample, IN_WORK for A and PRIVATE for B, even
		// though both still get mappings.
		assertEquals("IN_WORK", context.find(A).getString("current"));
		assertEquals("PRIVATE", context.find(B).getString("current"));
	}

	@Test
	void keepCollabSpaceLeavesSpaces() throws Throwable
	{
		Context context = Context.open(DB);
		assertEquals(0, run(context, "-input", input(A, B), "-keepcollabspace"));

		assertEquals(2, mappings(context).size());
		for (String id : List.of(A, B))
		{
			// With -keepcollabspace the references stay in the sample's space but are still
			// released and given the mask.
			assertEquals("Standard Parts", context.find(id).getString("project"));
			assertEquals("RELEASED", context.find(id).getString("current"));
			assertTrue(context.find(id).containsKey(MASK));
		}
	}

	@Test
	void mappingObjOnlyCreatesMappingsAlone() throws Throwable
	{
		Context context = Context.open(DB);
		Context before = Context.open(DB);
		assertEquals(0, run(context, "-mappingObjOnly", "-input", input(A, B)));

		assertEquals(2, mappings(context).size());
		// Compared with a second fresh copy: with -mappingObjOnly, A and B themselves must not
		// change at all.
		assertEquals(before.find(A), context.find(A));
		assertEquals(before.find(B), context.find(B));
	}

	@Test
	void uniqueIdAttributeNamesMappings() throws Throwable
	{
		Context context = Context.open(DB);
		assertEquals(0, run(context, "-input", input(A, B), "-uniqueidattribute", "attribute[PLMEntity.V_Description]"));

		// With -uniqueidattribute, the mapping names come from each reference's V_Description
		// value instead of the default names.
		assertEquals(Map.of(A, mapping("CC-ISO4017-M8x20", A, "CE-0001"), B, mapping("CC-ISO4032-M8", B, "CE-0002")), mappings(context));
	}

	@Test
	void nothingFoundChangesNothing() throws Throwable
	{
		Context context = Context.open(DB);
		// Ids the program does not find, whether OTHER or one absent from the database, are passed
		// over with status 0 and no change.
		assertEquals(0, run(context, "-input", input(OTHER, "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF")));
		assertUnchanged(context);
	}

	@Test
	void failingStepRollsBackMappings() throws Throwable
	{
		Context context = Context.open(DB);
		// Here A and B are found, so mappings get created; the status 1 with an unchanged database
		// means they were undone.
		assertEquals(1, run(context, "-input", input(A, B, "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF")));
		assertUnchanged(context);
	}

	@Test
	void badCommandLineOrInputFails() throws Throwable
	{
		List<String[]> commandLines = new ArrayList<String[]>();
		commandLines.add(new String[] { "-input", input(A), "-force" });
		commandLines.add(new String[] { "-input" });
		commandLines.add(new String[] { "-uniqueidattribute", "-input", input(A) });
		commandLines.add(new String[] { "-verbose" });
		commandLines.add(new String[] { "-input", dir.resolve("missing.txt").toString() });
		for (String[] args : commandLines)
		{
			Context context = Context.open(DB);
			// The joined arguments name the failing command line in the assertion message.
			assertEquals(1, run(context, args), String.join(" ", args));
			assertUnchanged(context);
		}
	}

	@Test
	void openTransactionIsRefused() throws Throwable
	{
		Context context = Context.open(DB);
		// Leaves a transaction open before the run; the program must return 1 rather than work
		// inside it.
		context.start(true);
		assertEquals(1, run(context, "-input", input(A, B)));
		assertUnchanged(context);
	}
}
