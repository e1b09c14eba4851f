/*
 * Replacement for the AppsBuilder content server (R.string.baseurl), which can't be had here.
 * Run it by itself: java stubs/server/contentserver/ContentServer.java [data folder] [port, 8765 by default]
 * The data folder holds accounts.txt ("email password" a line), promo_<app id>.html, files/ (served under
 * /files/) and mailing_list.txt, where the server keeps the emails posted to it.
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ContentServer implements HttpHandler {

	private final File data;
	private final HttpServer server;
	private final Set<String> loggedIn = new HashSet<String>();

	public ContentServer(File data, int port) throws IOException {
		this.data = data;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		new ContentServer(new File(args.length > 0 ? args[0] : "."), args.length > 1 ? Integer.parseInt(args[1]) : 8765);
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = new HashMap<String, String>();

		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] field = pair.split("=", 2);
			form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8), field.length > 1 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : "");
		}

		File file = new File(data, path);
		byte[] body = path.startsWith("/files/") && file.isFile() ? Files.readAllBytes(file.toPath()) : answer(path, form);

		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);

		if (body != null) {
			exchange.getResponseBody().write(body);
		}

		exchange.close();
	}

	private byte[] answer(String path, Map<String, String> form) throws IOException {
		String id = path.substring(path.lastIndexOf('/') + 1);
		String device = form.getOrDefault("appsbuilderid", "");
		String answer = null;

		if (path.startsWith("/api/register_device/")) {
			answer = "{\"appsbuilderid\":" + quote(device.isEmpty() ? UUID.randomUUID().toString() : device) + "}";
		} else if (path.startsWith("/api/login/")) {
			boolean success = read("accounts.txt").lines().anyMatch(line -> line.equals(form.get("email") + " " + form.get("password")));

			if (success) {
				loggedIn.add(device);
			}

			answer = "{\"success\":" + success + "}";
		} else if (path.startsWith("/api/logout/")) {
			answer = "{\"success\":" + loggedIn.remove(device) + "}";
		} else if (path.equals("/api/mailing_list/register")) {
			Files.writeString(new File(data, "mailing_list.txt").toPath(), form.get("email") + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			answer = "{\"success\":true}";
		} else if (path.startsWith("/api/promo_popup/")) {
			answer = "{\"message\":" + quote(read("promo_" + id + ".html")) + "}";
		} else if (path.startsWith("/api/facebook_register/")) {
			answer = "{\"user_profile\":{\"facebook_token\":" + quote(form.get("token")) + ",\"app_id\":" + quote(id) + "}}";
		}

		return answer == null ? null : answer.getBytes(StandardCharsets.UTF_8);
	}

	private String read(String name) throws IOException {
		File file = new File(data, name);
		return file.isFile() ? Files.readString(file.toPath()) : "";
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t") + "\"";
	}
}
