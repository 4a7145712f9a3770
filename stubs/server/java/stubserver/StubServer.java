/*
 * StubServer: a stand-in for the Brataza app's backend API (every /app/... call and
 * /published-forms/answer the app makes) and for the cloud-files storage and CDN the app uploads
 * attachments to. Everything lives in memory, seeded from stubs/server/seed.json at
 * start. It is meant for local runs and tests only; it is not the real service and has none of its
 * security (plain HTTP on 127.0.0.1, any cloud-files credentials accepted).
 *
 * Start: java -cp <classes>:<org.json> stubserver.StubServer <port, 0 = any> [seed.json [tokenLifetimeSeconds]]
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class StubServer {

	public static final File DEFAULT_SEED = new File("stubs/server/seed.json");
	public static final long DEFAULT_TOKEN_LIFETIME_SECONDS = 60 * 60;

	/** A cloud-files container: its objects by (decoded) name, and whether the CDN serves it. */
	private static final class Container {
		boolean cdnEnabled;
		final Map<String, byte[]> objects = new HashMap<>();
		final Map<String, String> contentTypes = new HashMap<>();
	}

	private final HttpServer server;
	private final ExecutorService executor;
	private final String baseUrl;
	private final Backend backend;
	private final Map<String, Container> containers = new HashMap<>();
	private final Set<String> storageTokens = new HashSet<>();
	private final List<String> jsonCalls = new CopyOnWriteArrayList<>();
	private volatile boolean verbose;

	private StubServer(int port, File seed, long tokenLifetimeSeconds) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
		String seedText = new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8).replace("{base}", baseUrl);
		try {
			JSONObject seedJson = new JSONObject(seedText);
			backend = new Backend(seedJson, tokenLifetimeSeconds * 1000L);
			JSONObject cdn = seedJson.optJSONObject("cdn");
			if (cdn != null) {
				Container container = container(cdn.getString("container"));
				container.cdnEnabled = true;
				JSONArray files = cdn.getJSONArray("files");
				for (int i = 0; i < files.length(); i++) {
					File file = new File(seed.getAbsoluteFile().getParentFile(), files.getString(i));
					container.objects.put(file.getName(), Files.readAllBytes(file.toPath()));
				}
			}
		}
		catch (JSONException e) {
			server.stop(0);
			throw new IOException("Bad seed file " + seed + ": " + e.getMessage(), e);
		}
		executor = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "stubserver");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts a server on 127.0.0.1 (port 0 = any free port) with the given seed file. */
	public static StubServer start(int port, File seed) throws IOException {
		return new StubServer(port, seed, DEFAULT_TOKEN_LIFETIME_SECONDS);
	}

	/** As {@link #start(int, File)}, with another token lifetime (for expiry tests). */
	public static StubServer start(int port, File seed, long tokenLifetimeSeconds) throws IOException {
		return new StubServer(port, seed, tokenLifetimeSeconds);
	}

	/** Starts a server on any free port with the default seed, stubs/server/seed.json (relative to the working directory). */
	public static StubServer start() throws IOException {
		return start(0, DEFAULT_SEED);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		File seed = args.length > 1 ? new File(args[1]) : DEFAULT_SEED;
		long lifetime = args.length > 2 ? Long.parseLong(args[2]) : DEFAULT_TOKEN_LIFETIME_SECONDS;
		StubServer stub = new StubServer(port, seed, lifetime);
		stub.verbose = true;
		System.out.println(stub.getBaseUrl());
		System.out.flush();
	}

	/** "http://127.0.0.1:PORT"; the JSON API base URL. */
	public String getBaseUrl() {
		return baseUrl;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The cloud-files auth URL (GET with X-Auth-User and X-Auth-Key). */
	public String getCloudFilesAuthUrl() {
		return baseUrl + "/v1.0";
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** The recorded /published-forms/answer bodies of a form: [{"answererId","answers":[…],"receivedOn"}], oldest first. */
	public JSONArray getFormAnswers(String formId) {
		return backend.formAnswers(formId);
	}

	/** The devices registered for a user: the data objects of register/update-device, plus lastChangedOn. */
	public JSONArray getDevices(String userId) {
		return backend.devices(userId);
	}

	/** The last accepted forgotten-password request: {"key","value","userId","requestedOn"}, or null. */
	public JSONObject getLastForgottenPasswordRequest() {
		return backend.lastForgottenPasswordRequest();
	}

	/** A user's profile as the server holds it (by userId or username), with password and pending codes; null if unknown. */
	public JSONObject getUser(String userIdOrUsername) {
		return backend.user(userIdOrUsername);
	}

	/** The paths of the JSON calls received so far, oldest first. */
	public List<String> getJsonCalls() {
		return new ArrayList<>(jsonCalls);
	}

	// ---- HTTP -----------------------------------------------------------------------------

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getPath();
			byte[] body = readAll(exchange.getRequestBody());
			if (path.startsWith("/app/") || path.equals("/published-forms/answer"))
				json(exchange, method, path, body);
			else if (path.equals("/v1.0") || path.equals("/v1.0/"))
				cloudAuth(exchange);
			else if (path.startsWith("/storage/") || path.startsWith("/cdn-management/"))
				storage(exchange, method, path, body);
			else if (path.startsWith("/cdn/") && (method.equals("GET") || method.equals("HEAD")))
				cdnGet(exchange, method, path);
			else
				empty(exchange, 404);
			if (verbose)
				System.out.println(method + " " + exchange.getRequestURI() + " -> " + exchange.getResponseCode()
						+ (exchange.getAttribute("status") != null ? " " + exchange.getAttribute("status") : ""));
		}
		finally {
			exchange.close();
		}
	}

	private void json(HttpExchange exchange, String method, String path, byte[] body) throws IOException {
		jsonCalls.add(path);
		JSONObject answer;
		if (!method.equals("POST")) {
			answer = Backend.error("405000", "Use POST for " + path);
		}
		else {
			JSONObject request;
			try {
				request = new JSONObject(new String(body, StandardCharsets.UTF_8));
			}
			catch (JSONException e) {
				request = null;
			}
			answer = request == null ? Backend.error("400001", "The body is not a JSON object") : backend.handle(path, request);
		}
		exchange.setAttribute("status", answer.optString("status"));
		byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** GET /v1.0: any non-empty X-Auth-User and X-Auth-Key get a token and URLs back into this server. */
	private void cloudAuth(HttpExchange exchange) throws IOException {
		String user = exchange.getRequestHeaders().getFirst("X-Auth-User");
		String key = exchange.getRequestHeaders().getFirst("X-Auth-Key");
		if (user == null || user.isEmpty() || key == null || key.isEmpty()) {
			empty(exchange, 401);
			return;
		}
		byte[] b = new byte[16];
		new SecureRandom().nextBytes(b);
		StringBuilder token = new StringBuilder("cf");
		for (byte x : b)
			token.append(String.format("%02x", x));
		// Storage tokens are never removed and never expire in this stub, unlike Cloud Files,
		// where an auth token expires and a new one must be fetched.
		synchronized (this) {
			storageTokens.add(token.toString());
		}
		exchange.getResponseHeaders().set("X-Storage-Url", baseUrl + "/storage");
		exchange.getResponseHeaders().set("X-CDN-Management-Url", baseUrl + "/cdn-management");
		exchange.getResponseHeaders().set("X-Auth-Token", token.toString());
		empty(exchange, 204);
	}

	/**
	 * PUT /storage/{container}: create a container (201, or 202 if it exists).
	 * PUT /storage/{container}/{object}: store the bytes (201). GET of the same: read them back.
	 * PUT /cdn-management/{container} with X-CDN-Enabled: True: CDN-enable it (201, or 202), with X-CDN-URI.
	 * Object names are the decoded path, so "%2B" and a literal "+" are the same name.
	 */
	private synchronized void storage(HttpExchange exchange, String method, String path, byte[] body) throws IOException {
		String token = exchange.getRequestHeaders().getFirst("X-Auth-Token");
		if (token == null || !storageTokens.contains(token)) {
			empty(exchange, 401);
			return;
		}
		boolean cdn = path.startsWith("/cdn-management/");
		String rest = path.substring(cdn ? "/cdn-management/".length() : "/storage/".length());
		int slash = rest.indexOf('/');
		String containerName = slash < 0 ? rest : rest.substring(0, slash);
		String objectName = slash < 0 ? "" : rest.substring(slash + 1);
		if (containerName.isEmpty()) {
			empty(exchange, 400);
			return;
		}
		Container container = containers.get(containerName);
		if (cdn && objectName.isEmpty() && method.equals("PUT")) {
			boolean created = container == null || !container.cdnEnabled;
			container = container(containerName);
			container.cdnEnabled = !"false".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("X-CDN-Enabled"));
			exchange.getResponseHeaders().set("X-CDN-URI", baseUrl + "/cdn/" + containerName);
			exchange.getResponseHeaders().set("X-CDN-Enabled", container.cdnEnabled ? "True" : "False");
			empty(exchange, created ? 201 : 202);
		}
		else if (!cdn && objectName.isEmpty() && method.equals("PUT")) {
			container(containerName);
			empty(exchange, container == null ? 201 : 202);
		}
		else if (!cdn && method.equals("PUT")) {
			if (container == null) {
				empty(exchange, 404);
				return;
			}
			container.objects.put(objectName, body);
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type != null && !type.startsWith("application/octet-stream") && !type.startsWith("application/x-www-form-urlencoded"))
				container.contentTypes.put(objectName, type);
			else
				container.contentTypes.remove(objectName);
			// No ETag header is sent back here, unlike Cloud Files, which answers an object PUT
			// with the MD5 of the stored bytes as ETag.
			empty(exchange, 201);
		}
		else if (!cdn && method.equals("GET") && container != null && container.objects.containsKey(objectName)) {
			bytes(exchange, method, container, objectName);
		}
		else {
			// Any other method, such as DELETE or HEAD, gets 405 here, while Cloud Files serves
			// DELETE and HEAD on containers and objects.
			empty(exchange, method.equals("PUT") || method.equals("GET") ? 404 : 405);
		}
	}

	/** GET /cdn/{container}/{object}: the stored bytes of a CDN-enabled container, no auth. */
	private synchronized void cdnGet(HttpExchange exchange, String method, String path) throws IOException {
		String rest = path.substring("/cdn/".length());
		int slash = rest.indexOf('/');
		Container container = slash < 0 ? null : containers.get(rest.substring(0, slash));
		String objectName = slash < 0 ? "" : rest.substring(slash + 1);
		if (container == null || !container.cdnEnabled || !container.objects.containsKey(objectName))
			empty(exchange, 404);
		else
			bytes(exchange, method, container, objectName);
	}

	private void bytes(HttpExchange exchange, String method, Container container, String objectName) throws IOException {
		byte[] data = container.objects.get(objectName);
		String type = container.contentTypes.get(objectName);
		exchange.getResponseHeaders().set("Content-Type", type != null ? type : contentType(objectName));
		if (method.equals("HEAD")) {
			exchange.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
			exchange.sendResponseHeaders(200, -1);
			return;
		}
		exchange.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(data);
		}
	}

	private Container container(String name) {
		return containers.computeIfAbsent(name, k -> new Container());
	}

	/** The type for an object uploaded without a Content-Type, by extension (the app's getMimeType, roughly). */
	private static String contentType(String name) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		switch (ext) {
			case "png":
				return "image/png";
			case "jpg":
			case "jpeg":
				return "image/jpeg";
			case "gif":
				return "image/gif";
			case "mp4":
			case "m4v":
				return "video/mp4";
			case "mpeg":
			case "mpg":
				return "video/mpeg";
			case "3gp":
			case "3gpp":
				return "video/3gpp";
			case "pdf":
				return "application/pdf";
			case "doc":
				return "application/msword";
			case "mp3":
				return "audio/mpeg";
			default:
				return "application/octet-stream";
		}
	}

	private static void empty(HttpExchange exchange, int status) throws IOException {
		exchange.sendResponseHeaders(status, -1);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; )
			out.write(buffer, 0, n);
		return out.toByteArray();
	}
}
