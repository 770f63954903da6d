/*
 * Stand-in for the app's back end (Constants.DOMAIN and PIC_DOMAIN), which can't be had: a small HTTP server
 * with in-memory data seeded from stub-data.json beside it. Each area of the app registers its endpoints in its
 * own class (TrafficApi, ...); their answers are computed from what the server stores and receives, in the JSON
 * shapes that the app's parsers read. Tests start it in their own JVM with StubServer.start(); `main` runs it
 * alone. The port is the setting xqw.port (18765 unless set), the same one Constants.DOMAIN points at.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public final class StubServer {

	/** One endpoint: returns a JsonElement, a String (sent as JSON or HTML), a byte[] or a Response. */
	public interface Endpoint {
		Object handle(Request request) throws Exception;
	}

	/** A body with its own content type. */
	public static final class Response {
		final int status;
		final String contentType;
		final byte[] body;

		public Response(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}
	}

	private static StubServer instance;

	public final Store store = new Store();
	private final Map<String, Endpoint> endpoints = new HashMap<>();
	private final HttpServer http;
	/** The server's clock as yyyyMMddHHmmss; null follows the machine's clock. */
	private volatile String fixedNow;

	private StubServer(int port) throws IOException {
		TrafficApi.register(this);
		http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		http.createContext("/", this::serve);
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		}));
		http.start();
	}

	/** Starts the server once per JVM and gives it back; later calls return the running one. */
	public static synchronized StubServer start() {
		if (instance == null) {
			try {
				instance = new StubServer(Integer.parseInt(System.getProperty("xqw.port", "18765")));
			} catch (IOException e) {
				throw new IllegalStateException("the stand-in server can't listen", e);
			}
		}
		return instance;
	}

	public static void main(String[] args) {
		start();
		System.out.println("stand-in server on port " + System.getProperty("xqw.port", "18765"));
	}

	/** Puts back the seeded data and the machine's clock. */
	public synchronized void reset() {
		store.reset();
		fixedNow = null;
	}

	/** Sets the server's clock (yyyyMMddHHmmss), or null for the machine's. */
	public void setNow(String now) {
		fixedNow = now;
	}

	public String now() {
		String now = fixedNow;
		return now != null ? now : new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	/** The usual answer: {code, errorInfo, nowTime}; add the endpoint's own fields to it. */
	public JsonObject reply(int code, String errorInfo) {
		JsonObject reply = new JsonObject();
		reply.addProperty("code", code);
		reply.addProperty("errorInfo", errorInfo);
		reply.addProperty("nowTime", now());
		return reply;
	}

	/** Registers an endpoint under its path without the leading "/", e.g. "api/trafficStatis". */
	public void on(String path, Endpoint endpoint) {
		endpoints.put(path, endpoint);
	}

	private void serve(HttpExchange exchange) throws IOException {
		Response response;
		try {
			Request request = Request.read(exchange);
			Endpoint endpoint = endpoints.get(request.path);
			if (endpoint == null) {
				response = new Response(404, "text/plain", ("no endpoint " + request.path).getBytes());
			} else {
				Object result;
				synchronized (this) {
					result = endpoint.handle(request);
				}
				response = toResponse(result);
			}
		} catch (Exception e) {
			e.printStackTrace();
			response = new Response(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
		exchange.getResponseHeaders().set("Content-Type", response.contentType);
		exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(response.body);
		}
	}

	private static Response toResponse(Object result) {
		if (result instanceof Response)
			return (Response) result;
		if (result instanceof byte[])
			return new Response(200, "application/octet-stream", (byte[]) result);
		String text = result instanceof JsonElement ? result.toString() : String.valueOf(result);
		String type = text.startsWith("<") ? "text/html;charset=utf-8" : "application/json;charset=utf-8";
		return new Response(200, type, text.getBytes(StandardCharsets.UTF_8));
	}
}
