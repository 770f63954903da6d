/*
 * Part of the stand-in back end (see StubServer): one request with its parameters, read from the query, a form
 * or multipart body, or a JSON body.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class Request {

	/** A file of a multipart body. */
	public static final class Upload {
		public final String fileName;
		public final byte[] bytes;

		Upload(String fileName, byte[] bytes) {
			this.fileName = fileName;
			this.bytes = bytes;
		}
	}

	public final String method;
	/** The path without the leading "/" and with doubled slashes made single. */
	public final String path;
	public final Map<String, String> params = new HashMap<>();
	public final Map<String, Upload> files = new HashMap<>();
	/** The body when it is a JSON object, else null; its top-level values are in params too. */
	public JsonObject json;
	public final byte[] body;

	private Request(String method, String path, byte[] body) {
		this.method = method;
		this.path = path;
		this.body = body;
	}

	/** The parameter, or "" when it is absent. */
	public String param(String name) {
		String value = params.get(name);
		return value == null ? "" : value;
	}

	static Request read(HttpExchange exchange) throws IOException {
		// A request line "//api/x" reads as host "api" and path "/x": put the host back in front of the path
		java.net.URI uri = exchange.getRequestURI();
		String raw = (uri.getRawAuthority() != null ? "/" + uri.getRawAuthority() : "") + uri.getRawPath();
		String path = raw.replaceAll("/{2,}", "/").replaceFirst("^/", "");
		Request request = new Request(exchange.getRequestMethod(), URLDecoder.decode(path, "UTF-8"),
				readAll(exchange.getRequestBody()));
		request.parseForm(exchange.getRequestURI().getRawQuery());
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String text = new String(request.body, StandardCharsets.UTF_8).trim();
		if (type != null && type.startsWith("multipart/form-data")) {
			request.parseMultipart(type.substring(type.indexOf("boundary=") + 9));
		} else if (text.startsWith("{")) {
			request.json = JsonParser.parseString(text).getAsJsonObject();
			for (Map.Entry<String, JsonElement> e : request.json.entrySet()) {
				request.params.put(e.getKey(), e.getValue().isJsonPrimitive()
						? e.getValue().getAsString() : e.getValue().toString());
			}
		} else if (type == null || !type.startsWith("image/")) {
			request.parseForm(text);
		}
		return request;
	}

	private void parseForm(String form) throws IOException {
		if (form == null || form.isEmpty())
			return;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq < 0)
				continue;
			params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
					URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	private void parseMultipart(String boundary) {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length + 2;
			int next = indexOf(body, delimiter, start);
			if (next < 0)
				break;
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
			byte[] content = new byte[next - 2 - (headerEnd + 4)];
			System.arraycopy(body, headerEnd + 4, content, 0, content.length);
			String name = attribute(headers, "name");
			String fileName = attribute(headers, "filename");
			if (fileName != null) {
				files.put(name, new Upload(fileName, content));
			} else if (name != null) {
				params.put(name, new String(content, StandardCharsets.UTF_8));
			}
			pos = next;
		}
	}

	private static String attribute(String headers, String name) {
		int i = headers.indexOf(" " + name + "=\"");
		if (i < 0)
			i = headers.indexOf(";" + name + "=\"");
		if (i < 0)
			return null;
		int from = i + name.length() + 3;
		return headers.substring(from, headers.indexOf('"', from));
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j])
					continue outer;
			}
			return i;
		}
		return -1;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
