/*
 * Part of the stand-in back end (see StubServer): the traffic statistics that the app uploads once a day.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class TrafficApi {
	private TrafficApi() {
	}

	static void register(StubServer server) {
		// {apiKey, method:"save", userId, terminal, simId, imei, list:[{gprs_size, wifi_size, date}]}
		server.on("api/trafficStatis", request -> {
			if (!"save".equals(request.param("method")) || request.json == null
					|| !request.json.has("list")) {
				return server.reply(-1, "流量数据格式不正确");
			}
			for (JsonElement e : request.json.getAsJsonArray("list")) {
				JsonObject day = e.getAsJsonObject();
				JsonObject record = new JsonObject();
				record.addProperty("userId", request.param("userId"));
				record.addProperty("imei", request.param("imei"));
				record.addProperty("date", day.get("date").getAsString());
				record.addProperty("gprs_size", day.get("gprs_size").getAsLong());
				record.addProperty("wifi_size", day.get("wifi_size").getAsLong());
				server.store.add("traffic", record);
			}
			return server.reply(0, "");
		});
	}
}
