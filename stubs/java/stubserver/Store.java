/*
 * Part of the stand-in back end (see StubServer): the server's data, named collections of JSON records. Each area
 * seeds its collections from a plain data file of its own in stubs/data (a JSON object of arrays); the same
 * collection in two files is joined.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Store {
	private final List<String> seeds = new ArrayList<>();
	private JsonObject data = new JsonObject();

	/** Adds the records of the data file (a resource beside the server, e.g. "users.json") now and at each reset. */
	void seed(String resource) {
		seeds.add(resource);
		load(resource);
	}

	void reset() {
		data = new JsonObject();
		for (String resource : seeds) {
			load(resource);
		}
	}

	private void load(String resource) {
		try (Reader in = new InputStreamReader(Store.class.getResourceAsStream("/" + resource),
				StandardCharsets.UTF_8)) {
			for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(in).getAsJsonObject().entrySet()) {
				list(e.getKey()).addAll(e.getValue().getAsJsonArray());
			}
		} catch (Exception e) {
			throw new IllegalStateException(resource + " can't be read", e);
		}
	}

	/** The collection, created empty when the seed has none. */
	public JsonArray list(String name) {
		if (!data.has(name))
			data.add(name, new JsonArray());
		return data.getAsJsonArray(name);
	}

	/** The first record of the collection whose field equals the value, or null. */
	public JsonObject find(String name, String field, String value) {
		for (JsonElement e : list(name)) {
			JsonObject record = e.getAsJsonObject();
			if (record.has(field) && record.get(field).getAsString().equals(value))
				return record;
		}
		return null;
	}

	/** The next free numeric id of the collection's "id" field. */
	public String nextId(String name) {
		long max = 0;
		for (JsonElement e : list(name)) {
			JsonObject record = e.getAsJsonObject();
			if (record.has("id"))
				max = Math.max(max, record.get("id").getAsLong());
		}
		return String.valueOf(max + 1);
	}

	/** Adds the record with the next id and gives it back. */
	public JsonObject add(String name, JsonObject record) {
		record.addProperty("id", nextId(name));
		list(name).add(record);
		return record;
	}
}
