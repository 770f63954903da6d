/*
 * Part of the stand-in back end (see StubServer): the ad SDK's ad server (com.calmelia.mocast, ConfigFile.AD_SERVER
 * = this server + "ad/"), which can't be had: the ad config in the XML that AdManager2 parses, the creative packages,
 * the advertised downloads, the landing and share pages, the photo share upload, and the tracking pings.
 * Ads, publishers and download files are seeded from stubs/data/ads-sdk.json; the creative files are in
 * stubs/data/adsdk/<cid>/. What the SDK sends is kept in sdkAdRequests, sdkAdEvents and sdkShares.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class AdServer {
	/** The device values an ad request carries, kept with it. */
	private static final String[] REQUEST_PARAMS = { "pid", "package", "sdk", "uid", "imei", "mac", "model", "os",
			"osv", "operator", "net", "sw", "sh", "w", "h", "gps", "test" };
	private static final String[] TRACKS = { "sm_imp", "um_imp", "sm_clk", "um_clk" };

	private AdServer() {
	}

	static void register(StubServer server) {
		server.seed("ads-sdk.json");

		// The next ad for a publisher's banner: the active ads (status "1") take turns, one per answered request
		server.on("ad/getad", request -> {
			JsonObject record = new JsonObject();
			for (String name : REQUEST_PARAMS) {
				record.addProperty(name, request.param(name));
			}
			record.addProperty("time", server.now());
			JsonObject publisher = server.store.find("sdkPublishers", "pid", request.param("pid"));
			if (publisher == null || !publisher.get("package").getAsString().equals(request.param("package"))) {
				record.addProperty("answer", "error");
				server.store.add("sdkAdRequests", record);
				return xml("<error code=\"1\">unknown publisher</error>");
			}
			List<JsonObject> active = new ArrayList<>();
			for (JsonElement e : server.store.list("sdkAds")) {
				if ("1".equals(e.getAsJsonObject().get("status").getAsString()))
					active.add(e.getAsJsonObject());
			}
			if (active.isEmpty()) {
				record.addProperty("answer", "noad");
				server.store.add("sdkAdRequests", record);
				return xml("<noad/>");
			}
			int served = 0;
			for (JsonElement e : server.store.list("sdkAdRequests")) {
				if (e.getAsJsonObject().has("adid"))
					served++;
			}
			JsonObject ad = active.get(served % active.size());
			record.addProperty("answer", "ad");
			record.addProperty("adid", ad.get("adid").getAsString());
			server.store.add("sdkAdRequests", record);
			return xml(config(server, ad));
		});

		// A ping: ev (sm_imp, um_imp, sm_clk, um_clk, hw_imp, hw_clk), adid, cid, r (a third party's random number)
		server.on("ad/track", request -> {
			String ev = request.param("ev");
			if (!ev.matches("(sm|um|hw)_(imp|clk)"))
				return new StubServer.Response(400, "text/plain", "bad event".getBytes(StandardCharsets.UTF_8));
			JsonObject event = new JsonObject();
			event.addProperty("ev", ev);
			event.addProperty("adid", request.param("adid"));
			event.addProperty("cid", request.param("cid"));
			event.addProperty("r", request.param("r"));
			event.addProperty("time", server.now());
			server.store.add("sdkAdEvents", event);
			return text(200, "ok");
		});

		// A photo to share, the raw image as the body; answers the new image's id, or error=<message>
		server.on("ad/share/submit", request -> {
			byte[] image = request.body;
			if (!"POST".equals(request.method) || image.length == 0)
				return text(200, "error=没有收到图片");
			if (!isImage(image))
				return text(200, "error=只能分享图片");
			JsonObject share = new JsonObject();
			share.addProperty("time", server.now());
			server.store.add("sdkShares", share);
			String id = share.get("id").getAsString();
			share.addProperty("path", server.upload("share_" + id + ".png", image));
			share.addProperty("size", image.length);
			return text(200, id);
		});

		// The share page of an uploaded photo: share/page?imochaimg=<id>
		server.on("ad/share/page", request -> {
			JsonObject share = server.store.find("sdkShares", "id", request.param("imochaimg"));
			if (share == null)
				return page(404, "图片不存在", "<p>图片不存在</p>");
			return page(200, "分享图片", "<img src=\"" + server.url(share.get("path").getAsString()) + "\"/>");
		});

		// res/<cid>.zip: the creative package; download/<name>: an advertised file; photo/<name>: a landing page's
		// picture; landing/<adid>: the landing page
		server.on("ad/*", request -> {
			String path = request.path.substring("ad/".length());
			if (path.startsWith("res/") && path.endsWith(".zip")) {
				JsonObject ad = server.store.find("sdkAds", "cid", path.substring(4, path.length() - 4));
				return ad == null || !ad.has("files") ? null : creative(ad);
			}
			if (path.startsWith("download/")) {
				JsonObject file = server.store.find("sdkFiles", "name", path.substring(9));
				if (file == null)
					return null;
				byte[] bytes = new byte[file.get("size").getAsInt()];
				for (int i = 0; i < bytes.length; i++) {
					bytes[i] = (byte) i;
				}
				return new StubServer.Response(200, file.get("type").getAsString(), bytes);
			}
			if (path.startsWith("photo/")) {
				byte[] bytes = resource("/adsdk/" + path);
				return bytes == null ? null : new StubServer.Response(200, "image/png", bytes);
			}
			if (path.startsWith("landing/")) {
				JsonObject ad = server.store.find("sdkAds", "adid", path.substring(8));
				return ad == null ? null : landing(server, ad);
			}
			return null;
		});
	}

	/** The ad as AdManager2 reads it (clk's type comes first: ClickAction.create needs it before target). */
	private static String config(StubServer server, JsonObject ad) {
		String adid = ad.get("adid").getAsString();
		String cid = ad.get("cid").getAsString();
		StringBuilder xml = new StringBuilder("<ad>");
		xml.append("<adid>").append(adid).append("</adid><cid>").append(cid).append("</cid>");
		xml.append("<logo>").append(ad.get("logo").getAsString()).append("</logo>");
		xml.append("<refresh>").append(ad.get("refresh").getAsString()).append("</refresh>");
		xml.append("<res type=\"").append(ad.get("res").getAsString()).append("\" width=\"")
				.append(ad.get("width").getAsString()).append('"');
		if (ad.getAsJsonArray("files").size() > 0)
			xml.append(" url=\"").append(esc(base(server) + "res/" + cid + ".zip")).append('"');
		xml.append("/>");
		if (ad.has("html"))
			xml.append("<html><![CDATA[").append(absolute(server, ad.get("html").getAsString())).append("]]></html>");
		xml.append("<clk type=\"").append(ad.get("clk").getAsString()).append('"');
		if (ad.has("target"))
			xml.append(" target=\"").append(esc(ad.get("target").getAsString())).append('"');
		xml.append('>');
		if (ad.has("urls")) {
			for (String os : ad.getAsJsonObject("urls").keySet()) {
				xml.append("<url os=\"").append(os).append("\" value=\"")
						.append(esc(server.url(ad.getAsJsonObject("urls").get(os).getAsString()))).append("\"/>");
			}
		}
		if (ad.has("content"))
			xml.append("<content>").append(esc(ad.get("content").getAsString())).append("</content>");
		xml.append("</clk><tracks>");
		for (String track : TRACKS) {
			xml.append("<track type=\"").append(track).append("\">")
					.append(esc(trackUrl(server, track, adid, cid))).append("</track>");
		}
		xml.append("</tracks>");
		if ("1".equals(ad.get("huawei").getAsString())) {
			JsonObject tracks = new JsonObject();
			JsonArray list = new JsonArray();
			for (String type : new String[] { "imp", "clk" }) {
				JsonObject track = new JsonObject();
				track.addProperty("type", type);
				JsonArray urls = new JsonArray();
				urls.add(trackUrl(server, "hw_" + type, adid, cid) + "&r=[random]");
				track.add("url", urls);
				list.add(track);
			}
			tracks.add("tracks", list);
			xml.append("<huawei><![CDATA[").append(tracks).append("]]></huawei>");
		}
		return xml.append("</ad>").toString();
	}

	private static String trackUrl(StubServer server, String ev, String adid, String cid) {
		return base(server) + "track?ev=" + ev + "&adid=" + adid + "&cid=" + cid;
	}

	private static String base(StubServer server) {
		return server.url("/ad/");
	}

	/** The page's links to this server ("/ad/...") made absolute. */
	private static String absolute(StubServer server, String html) {
		return html.replace("href=\"/", "href=\"" + server.url("/"));
	}

	/** A zip of the ad's files from stubs/data/adsdk/<cid>/, as the SDK unpacks it into its resource dir. */
	private static byte[] creative(JsonObject ad) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (JsonElement e : ad.getAsJsonArray("files")) {
				byte[] file = resource("/adsdk/" + ad.get("cid").getAsString() + "/" + e.getAsString());
				if (file == null)
					return null;
				zip.putNextEntry(new ZipEntry(e.getAsString()));
				zip.write(file);
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	/** The landing page: the ad's title, a photo the page offers to save and share, a phone link and a close link. */
	private static StubServer.Response landing(StubServer server, JsonObject ad) throws Exception {
		String photo = "imocha://photo?url=" + enc(server.url("/ad/photo/poster.png")) + "&submit="
				+ enc(server.url("/ad/share/submit")) + "&share=" + enc(server.url("/ad/share/page"));
		return page(200, ad.get("title").getAsString(), "<h1>" + ad.get("title").getAsString() + "</h1>"
				+ "<a href=\"" + esc(photo) + "\"><img src=\"" + server.url("/ad/photo/poster.png") + "\"/></a>"
				+ "<p><a href=\"tel:4008001234\">客服电话</a> <a href=\"imocha://close\">关闭</a></p>");
	}

	private static StubServer.Response page(int status, String title, String body) {
		return new StubServer.Response(status, "text/html;charset=utf-8", ("<html><head><meta charset=\"utf-8\"><title>"
				+ title + "</title></head><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	private static StubServer.Response xml(String body) {
		return new StubServer.Response(200, "text/xml;charset=utf-8",
				("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body).getBytes(StandardCharsets.UTF_8));
	}

	private static StubServer.Response text(int status, String body) {
		return new StubServer.Response(status, "text/plain;charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	/** PNG or JPEG, by their first bytes. */
	private static boolean isImage(byte[] b) {
		return b.length > 4 && ((b[0] & 0xFF) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G'
				|| (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8);
	}

	private static byte[] resource(String name) throws Exception {
		try (InputStream in = AdServer.class.getResourceAsStream(name)) {
			return in == null ? null : in.readAllBytes();
		}
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	private static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}
}
