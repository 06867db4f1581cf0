// Stand-in for the app server that the app signs in to (the "server URL" setting), which can't be had
// here. A small program of its own, kept out of the app's classes: it answers what the app sends,
// computed from its apps folder (<apps>/<appId>/<version>/, details.txt beside the app's files).
// Every request it gets is written as a line to <data>/requests.log, safety reports among them;
// uploaded images land in <data>/uploads/.
// Start: java appserver.AppServer port=8123 apps=stubs/apps data=target/appserver user=user password=pass [domain=CORP]
// Without a domain it signs in through login.jsp and a session cookie; with one it asks for NTLM.
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

public class AppServer {

	private static final String COOKIE = "JSESSIONID";

	private final Map<String, String> _settings;
	private final File _apps;
	private final File _data;
	private final Set<String> _signedIn = ConcurrentHashMap.newKeySet();
	private final Map<String, Type2Message> _challenges = new ConcurrentHashMap<>();
	private HttpServer _server;

	public AppServer(Map<String, String> settings) {
		_settings = settings;
		_apps = new File(settings.get("apps"));
		_data = new File(settings.get("data"));
	}

	public static void main(String[] args) throws IOException {
		Map<String, String> settings = new HashMap<>();
		for (String arg : args) settings.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
		new AppServer(settings).start();
		System.out.println("App server stand-in on http://127.0.0.1:" + settings.get("port") + "/");
	}

	public AppServer start() throws IOException {
		new File(_data, "uploads").mkdirs();
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(_settings.get("port"))), 0);
		_server.setExecutor(Executors.newCachedThreadPool());
		_server.createContext("/", this::handle);
		_server.start();
		return this;
	}

	public void stop() {
		_server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			byte[] body = exchange.getRequestBody().readAllBytes();
			String path = exchange.getRequestURI().getRawPath();
			String name = path.substring(path.lastIndexOf('/') + 1);
			Map<String, String> query = parameters(exchange.getRequestURI().getRawQuery());
			log(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (body.length > 0 && !"uploadImage".equals(query.get("action")) ? " " + new String(body, StandardCharsets.UTF_8) : ""));
			// devices report safety with their user named in the request, outside a session
			if (!"safety".equals(name) && !signedIn(exchange, name, body)) return;
			String appId = query.get("a");
			String action = query.get("action");
			if ("online.htm".equals(name)) {
				send(exchange, 200, "text/html", "online".getBytes(StandardCharsets.UTF_8));
			} else if ("getApps".equals(action)) {
				send(exchange, 200, "application/json", apps(new String(body, StandardCharsets.UTF_8).replace(" ", "").contains("\"test\":true")).getBytes(StandardCharsets.UTF_8));
			} else if ("safety".equals(name)) {
				send(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
			} else if (appId == null || newest(appId) == null) {
				send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			} else if ("download".equals(action)) {
				File version = query.get("v") == null ? newest(appId) : new File(new File(_apps, appId), query.get("v"));
				if (version.isDirectory()) send(exchange, 200, "application/zip", zip(version)); else send(exchange, 404, "text/plain", "No such version".getBytes(StandardCharsets.UTF_8));
			} else if ("checkVersion".equals(action)) {
				send(exchange, 200, "application/json", ("{\"version\":\"" + newest(appId).getName() + "\"}").getBytes(StandardCharsets.UTF_8));
			} else if ("uploadImage".equals(action)) {
				Files.write(new File(new File(_data, "uploads"), new File(query.get("name")).getName()).toPath(), body);
				send(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
			} else {
				File file = new File(newest(appId), query.get("p") == null ? name : new File(query.get("p")).getName() + ".htm");
				if (file.isFile() && !name.startsWith(".")) send(exchange, 200, mimeType(file.getName()), Files.readAllBytes(file.toPath()));
				else send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			exchange.close();
		}
	}

	// true when the request may go on; otherwise the sign-in answer has been sent
	private boolean signedIn(HttpExchange exchange, String name, byte[] body) throws IOException {
		if (_settings.get("domain") != null) return ntlm(exchange);
		String session = cookie(exchange);
		if ("login.jsp".equals(name) && "POST".equals(exchange.getRequestMethod())) {
			Map<String, String> form = parameters(new String(body, StandardCharsets.UTF_8));
			if (_settings.get("user").equals(form.get("userName")) && _settings.get("password").equals(form.get("userPassword"))) {
				if (session == null) session = newSession(exchange);
				_signedIn.add(session);
				exchange.getResponseHeaders().add("Location", "./");
				exchange.sendResponseHeaders(302, -1);
			} else {
				send(exchange, 200, "text/html", "<html><body>Sign-in failed</body></html>".getBytes(StandardCharsets.UTF_8));
			}
			return false;
		}
		if (session != null && _signedIn.contains(session)) return true;
		newSession(exchange);
		exchange.getResponseHeaders().add("Location", "login.jsp");
		exchange.sendResponseHeaders(302, -1);
		return false;
	}

	private String newSession(HttpExchange exchange) {
		String session = UUID.randomUUID().toString();
		exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; Path=/");
		return session;
	}

	// NTLM signs in the connection: Type 1 gets a challenge, a Type 3 answering it for the user signs in
	private boolean ntlm(HttpExchange exchange) throws IOException {
		String connection = exchange.getRemoteAddress().toString();
		if (_signedIn.contains(connection)) return true;
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		String challenge = "NTLM";
		if (authorization != null && authorization.startsWith("NTLM ")) {
			byte[] message = Base64.decode(authorization.substring(5).trim());
			if (message[8] == 1) {
				byte[] random = new byte[8];
				new SecureRandom().nextBytes(random);
				Type2Message type2 = new Type2Message(new Type1Message(message), random, _settings.get("domain"));
				_challenges.put(connection, type2);
				challenge = "NTLM " + Base64.encode(type2.toByteArray());
			} else if (message[8] == 3 && _challenges.containsKey(connection)) {
				Type3Message type3 = new Type3Message(message);
				Type2Message type2 = _challenges.remove(connection);
				byte[] lm = type3.getLMResponse();
				if (_settings.get("user").equalsIgnoreCase(type3.getUser()) && _settings.get("domain").equalsIgnoreCase(type3.getDomain()) && lm != null && lm.length == 24
						&& Arrays.equals(lm, Type3Message.getLMv2Response(type2, type3.getDomain(), type3.getUser(), _settings.get("password"), Arrays.copyOfRange(lm, 16, 24)))) {
					_signedIn.add(connection);
					return true;
				}
			}
		}
		exchange.getResponseHeaders().add("WWW-Authenticate", challenge);
		exchange.sendResponseHeaders(401, -1);
		return false;
	}

	private String apps(boolean test) throws IOException {
		StringBuilder json = new StringBuilder("[");
		File[] apps = _apps.listFiles(File::isDirectory);
		Arrays.sort(apps);
		for (File app : apps) {
			File newest = newest(app.getName());
			if (newest == null) continue;
			List<String> details = details(newest);
			if (json.length() > 1) json.append(",");
			json.append("{\"id\":\"").append(app.getName()).append("\",\"title\":\"").append(details.get(2)).append("\",\"version\":\"").append(newest.getName()).append("\"");
			if (details.size() > 7 && details.get(7).trim().length() > 0) json.append(",\"storePasswordDuration\":").append(Integer.parseInt(details.get(7).trim()));
			json.append("}");
			if (test) {
				File[] versions = app.listFiles(File::isDirectory);
				Arrays.sort(versions, AppServer::compareVersions);
				for (File version : versions) json.append(",{\"id\":\"").append(app.getName()).append("\",\"title\":\"").append(details(version).get(2)).append("\",\"version\":\"").append(version.getName())
						.append("\",\"test\":true,\"status\":").append(version.equals(newest) ? 1 : 0).append("}");
			}
		}
		return json.append("]").toString();
	}

	private File newest(String appId) {
		File[] versions = new File(_apps, new File(appId).getName()).listFiles(File::isDirectory);
		if (versions == null || versions.length == 0) return null;
		Arrays.sort(versions, AppServer::compareVersions);
		return versions[versions.length - 1];
	}

	private static int compareVersions(File a, File b) {
		String[] x = a.getName().split("\\."), y = b.getName().split("\\.");
		for (int i = 0; i < Math.min(x.length, y.length); i++) {
			int c = Integer.compare(Integer.parseInt(x[i]), Integer.parseInt(y[i]));
			if (c != 0) return c;
		}
		return Integer.compare(x.length, y.length);
	}

	private static List<String> details(File version) throws IOException {
		return Files.readAllLines(new File(version, "details.txt").toPath(), StandardCharsets.UTF_8);
	}

	private static byte[] zip(File folder) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			addToZip(zip, folder, "");
		}
		return bytes.toByteArray();
	}

	private static void addToZip(ZipOutputStream zip, File folder, String prefix) throws IOException {
		File[] files = folder.listFiles();
		Arrays.sort(files);
		for (File file : files) {
			if (file.isDirectory()) {
				zip.putNextEntry(new ZipEntry(prefix + file.getName() + "/"));
				addToZip(zip, file, prefix + file.getName() + "/");
			} else {
				zip.putNextEntry(new ZipEntry(prefix + file.getName()));
				zip.write(Files.readAllBytes(file.toPath()));
			}
		}
	}

	private static String mimeType(String name) {
		if (name.endsWith(".css")) return "text/css";
		if (name.endsWith(".js")) return "text/javascript";
		if (name.endsWith(".png")) return "image/png";
		return "text/html";
	}

	private static String cookie(HttpExchange exchange) {
		List<String> cookies = exchange.getRequestHeaders().get("Cookie");
		if (cookies != null) for (String header : cookies) for (String cookie : header.split(";")) {
			String[] pair = cookie.trim().split("=", 2);
			if (pair.length == 2 && COOKIE.equals(pair[0])) return pair[1];
		}
		return null;
	}

	private static Map<String, String> parameters(String query) throws UnsupportedEncodingException {
		Map<String, String> parameters = new HashMap<>();
		if (query != null) for (String pair : query.split("&")) {
			String[] keyValue = pair.split("=", 2);
			if (!parameters.containsKey(keyValue[0])) parameters.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
		}
		return parameters;
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().add("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream output = exchange.getResponseBody()) {
			output.write(body);
		}
	}

	private synchronized void log(String line) throws IOException {
		try (FileWriter writer = new FileWriter(new File(_data, "requests.log"), true)) {
			writer.write(line + "\n");
		}
	}

}
