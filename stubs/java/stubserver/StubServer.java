/*
 * Stand-in for the app's back end (Constants.DOMAIN and PIC_DOMAIN), which can't be had: a small HTTP server
 * with in-memory data seeded from the plain data files in stubs/data. Each area of the app registers its endpoints
 * and its data file in its own class (TrafficApi, HomeApi, ...); their answers are computed from what the server
 * stores and receives, in the JSON shapes that the app's parsers read. Pictures are served under "pic/" (files in
 * stubs/data/pic) and "upload/" (what the app uploaded). Tests start it in their own JVM with StubServer.start(); `main` runs it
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
	private final Map<String, byte[]> uploads = new HashMap<>();
	private final HttpServer http;
	private final int port;
	/** The server's clock as yyyyMMddHHmmss; null follows the machine's clock. */
	private volatile String fixedNow;

	private StubServer(int port) throws IOException {
		this.port = port;
		TrafficApi.register(this);
		AccountApi.register(this);
		HomeApi.register(this);
		UserApi.register(this);
		PointsApi.register(this);
		SurveyApi.register(this);
		QuestionnaireApi.register(this);
		VoteApi.register(this);
		MessageApi.register(this);
		AdServer.register(this);
		on("pic/*", request -> picture(Store.class.getResourceAsStream("/" + request.path)));
		on("upload/*", request -> uploads.containsKey(request.path)
				? new Response(200, "image/png", uploads.get(request.path)) : null);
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

	/** Puts back the seeded data and the machine's clock, and forgets the uploads. */
	public synchronized void reset() {
		store.reset();
		uploads.clear();
		fixedNow = null;
	}

	/** Seeds the store from a data file in stubs/data, now and at each reset. */
	public void seed(String resource) {
		store.seed(resource);
	}

	/** The absolute address of a path on this server ("/pic/x.png"), as the app reads it; "" stays "". */
	public String url(String path) {
		return path.isEmpty() || path.startsWith("http") ? path : "http://localhost:" + port + path;
	}

	/** Keeps an uploaded file and gives its path under PIC_DOMAIN, e.g. "/upload/3.png". */
	public String upload(String name, byte[] bytes) {
		uploads.put("upload/" + name, bytes);
		return "/upload/" + name;
	}

	private static Response picture(java.io.InputStream in) throws IOException {
		if (in == null)
			return null;
		try (java.io.InputStream stream = in) {
			return new Response(200, "image/png", stream.readAllBytes());
		}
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

	/**
	 * Registers an endpoint under its path without the leading "/", e.g. "api/trafficStatis"; a path ending in
	 * "/*" takes every path under it. An endpoint that returns null answers 404.
	 */
	public void on(String path, Endpoint endpoint) {
		endpoints.put(path, endpoint);
	}

	private void serve(HttpExchange exchange) throws IOException {
		Response response;
		try {
			Request request = Request.read(exchange);
			Endpoint endpoint = endpoints.get(request.path);
			if (endpoint == null && request.path.indexOf('/') > 0)
				endpoint = endpoints.get(request.path.substring(0, request.path.indexOf('/')) + "/*");
			Object result = null;
			if (endpoint != null) {
				synchronized (this) {
					result = endpoint.handle(request);
				}
			}
			response = result == null ? new Response(404, "text/plain", ("not found: " + request.path).getBytes())
					: toResponse(result);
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
