/*
 * Part of the stand-in back end (see StubServer): the server's data, named collections of JSON records, seeded
 * from stub-data.json; each area keeps its records in collections of its own.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public final class Store {
	private JsonObject data;

	Store() {
		reset();
	}

	void reset() {
		try (Reader in = new InputStreamReader(Store.class.getResourceAsStream("/stub-data.json"),
				StandardCharsets.UTF_8)) {
			data = JsonParser.parseReader(in).getAsJsonObject();
		} catch (Exception e) {
			throw new IllegalStateException("stub-data.json can't be read", e);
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
