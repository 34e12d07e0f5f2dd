/*
 * Stand-in for the show's server, which can't be had here: a small HTTP server on 127.0.0.1 that
 * holds the show file given at its start (see sample-show.json beside it) and computes each answer
 * from that file and from what it is sent. It answers the paths the app calls below its address
 * and the show's code:
 *   GET  /sync                                  the show's record, strings, tables and ads
 *   POST /profile                               registers or updates a profile; answers its id
 *   POST /profile_picture?myid, DELETE ...      stores or removes that profile's picture
 *   POST /schedule?myid                         keeps that profile's starred schedules
 *   GET  /friends/request?myid&theirid          200 for a registered myid and an attendee theirid
 *   GET  /abstract_body_on_demand?id&body_crc32 the paper's body unless the checksum matches
 *   GET  linkBadge?device_id&badge&lastName     the profile of a badge of the show file
 *   POST /unlock                                a licence server's stand-in: it always refuses
 */
package showserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShowServer {
	private final JSONObject show;
	private final HttpServer server;
	final Map<String, JSONObject> profiles = new HashMap<String, JSONObject>();
	final Map<String, byte[]> pictures = new HashMap<String, byte[]>();
	final Map<String, JSONArray> schedules = new HashMap<String, JSONArray>();
	final List<String> friendRequests = new ArrayList<String>();

	public ShowServer(String showFile) throws Exception {
		show = new JSONObject(new String(Files.readAllBytes(Paths.get(showFile)), "UTF-8"));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			try {
				answer(exchange);
			} catch (Exception e) {
				send(exchange, 500, String.valueOf(e));
			}
		});
		server.start();
	}

	/** The address the app's serverURL setting takes. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized JSONObject profile(String id) {
		return profiles.get(id);
	}

	public synchronized byte[] picture(String id) {
		return pictures.get(id);
	}

	public synchronized JSONArray schedule(String id) {
		return schedules.get(id);
	}

	public synchronized List<String> friendRequests() {
		return new ArrayList<String>(friendRequests);
	}

	private static void send(HttpExchange exchange, int code, String text) throws IOException {
		byte[] body = text.getBytes("UTF-8");
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static Map<String, String> query(HttpExchange exchange) throws IOException {
		Map<String, String> parameters = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				parameters.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		return parameters;
	}

	private static byte[] body(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/** The row of the show file's table whose column holds value, or null. */
	private JSONObject find(String table, String column, String value) throws Exception {
		JSONArray rows = show.getJSONObject("tables").optJSONArray(table);
		for (int i = 0; rows != null && i < rows.length(); i++) {
			if (rows.getJSONObject(i).optString(column).equals(value)) {
				return rows.getJSONObject(i);
			}
		}
		return null;
	}

	private synchronized void answer(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		Map<String, String> q = query(exchange);
		if (path.endsWith("/sync")) {
			JSONObject answer = new JSONObject();
			for (String key : new String[] { "show", "strings", "tables", "ads" }) {
				answer.put(key, show.opt(key));
			}
			send(exchange, 200, answer.toString());
		} else if (path.endsWith("/profile") && method.equals("POST")) {
			JSONObject profile = new JSONObject(new String(body(exchange), "UTF-8"));
			String id = profile.optString("id", "");
			if (!profiles.containsKey(id)) {
				id = "u" + (profiles.size() + 1);
			}
			profiles.put(id, profile);
			send(exchange, 200, new JSONObject().put("id", id).toString());
		} else if (path.endsWith("/profile_picture") && profiles.containsKey(q.get("myid"))) {
			if (method.equals("DELETE")) {
				pictures.remove(q.get("myid"));
			} else {
				pictures.put(q.get("myid"), body(exchange));
			}
			send(exchange, 200, "{}");
		} else if (path.endsWith("/schedule") && profiles.containsKey(q.get("myid"))) {
			schedules.put(q.get("myid"), new JSONObject(new String(body(exchange), "UTF-8")).getJSONArray("schedules"));
			send(exchange, 200, "{}");
		} else if (path.endsWith("/friends/request")) {
			if (!profiles.containsKey(q.get("myid"))) {
				send(exchange, 404, "Your profile is not registered");
			} else if (q.get("theirid") == null || find("people", "attendee_id", q.get("theirid")) == null) {
				send(exchange, 404, "Unknown attendee");
			} else {
				friendRequests.add(q.get("myid") + ">" + q.get("theirid"));
				send(exchange, 200, "{}");
			}
		} else if (path.endsWith("/abstract_body_on_demand")) {
			JSONObject paper = find("papers", "serverId", String.valueOf(q.get("id")));
			if (paper == null) {
				send(exchange, 404, "Unknown paper");
				return;
			}
			CRC32 crc = new CRC32();
			crc.update(paper.optString("body").getBytes("UTF-8"));
			String crc32 = Long.toString(crc.getValue());
			if (crc32.equals(q.get("body_crc32"))) {
				send(exchange, 200, new JSONObject().put("status", "match").toString());
			} else {
				send(exchange, 200, new JSONObject().put("status", "no match").put("new_body_crc32", crc32).put("body", paper.optString("body")).toString());
			}
		} else if (path.endsWith("linkBadge")) {
			JSONArray badges = show.optJSONArray("badges");
			for (int i = 0; badges != null && i < badges.length(); i++) {
				JSONObject badge = badges.getJSONObject(i);
				if (badge.optString("badge").equals(q.get("badge")) && badge.optString("last_name").equalsIgnoreCase(q.get("lastName"))) {
					JSONObject profile = new JSONObject(badge.toString());
					profile.remove("badge");
					send(exchange, 200, new JSONObject().put("error", false).put("profile", profile).toString());
					return;
				}
			}
			send(exchange, 200, new JSONObject().put("error", true).toString());
		} else if (path.endsWith("/unlock")) {
			send(exchange, 403, new JSONObject().put("unlocked", false).put("message", "Invalid code").toString());
		} else {
			send(exchange, 404, "Not found");
		}
	}
}
