/*
 * Replacement for the chat service at Const.SV (https://service.example), which can't be had here.
 * A small HTTPS server on 127.0.0.1, port 443, with the key that the build makes (surefire's
 * javax.net.ssl properties name it), that keeps users, rooms and the messages waiting for
 * each user in memory; stubs/hosts points service.example at it. The tests and the start
 * (AppStart) run it.
 *
 * The app's calls: /boot, /regist, /upProf, /join, /talk, /bye, /who, /getImage and the page
 * /webview. The page's own calls: /channel (a channel token for a user) and /messages (what waits
 * for that channel's user, taken once).
 */
package example.service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatService {

	static class User {
		String id, hashkey, name = "", profile = "", lang = "", thumb, room;
		List<String> waiting = new ArrayList<String>();
	}

	/** An answer: HTTP status, content type and body. */
	static class Reply {
		final int status;
		final String type, body;

		Reply(int status, String type, String body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	static final String PAGE = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"></head><body>\n"
			+ "<script>\n"
			+ "function get(path, done) {\n"
			+ "  var x = new XMLHttpRequest();\n"
			+ "  x.open('GET', path);\n"
			+ "  x.onload = function () { done(x.status, x.responseText); };\n"
			+ "  x.onerror = function () { roid.onError('network'); };\n"
			+ "  x.send();\n"
			+ "}\n"
			+ "function getNextToken(id) {\n"
			+ "  get('/channel?userid=' + encodeURIComponent(id), function (status, token) {\n"
			+ "    if (status != 200) { roid.onError(String(status)); return; }\n"
			+ "    roid.initialize(token);\n"
			+ "    roid.onOpened();\n"
			+ "    poll(token);\n"
			+ "  });\n"
			+ "}\n"
			+ "function poll(token) {\n"
			+ "  get('/messages?token=' + encodeURIComponent(token), function (status, text) {\n"
			+ "    if (status == 410) { roid.onClose(); return; }\n"
			+ "    if (status != 200) { roid.onError(String(status)); return; }\n"
			+ "    var list = JSON.parse(text);\n"
			+ "    for (var i = 0; i < list.length; i++) roid.chatTalk(JSON.stringify(list[i]));\n"
			+ "    setTimeout(function () { poll(token); }, 1000);\n"
			+ "  });\n"
			+ "}\n"
			+ "window.onload = function () { roid.loadend(); };\n"
			+ "</script></body></html>\n";

	private final Map<String, User> users = new HashMap<String, User>();
	/** Room id (the room's language) to its members' ids, in the order they joined. */
	private final Map<String, List<String>> rooms = new HashMap<String, List<String>>();
	/** Open channels: token to user id. */
	private final Map<String, String> channels = new HashMap<String, String>();
	private String mode = "ok", ad = "off", message = "";
	private int goPlay = 0;
	private HttpsServer server;

	/** The service status that /boot answers: mode ok, ng or atten; ad on or off. */
	public synchronized void setStatus(String mode, String ad, String message, int goPlay) {
		this.mode = mode;
		this.ad = ad;
		this.message = message;
		this.goPlay = goPlay;
	}

	public void start() throws IOException, GeneralSecurityException {
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/", this::exchange);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void exchange(HttpExchange ex) throws IOException {
		Map<String, String> params = form(ex.getRequestURI().getRawQuery());
		params.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		Reply reply;
		try {
			reply = answer(ex.getRequestURI().getPath(), params);
		} catch (JSONException e) {
			reply = new Reply(500, "text/plain", e.toString());
		}
		byte[] body = reply.body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", reply.type + "; charset=utf-8");
		ex.sendResponseHeaders(reply.status, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	synchronized Reply answer(String path, Map<String, String> p) throws JSONException {
		switch (path) {
		case "/boot":
			return json(new JSONObject().put("chattalk", new JSONObject().put("status", new JSONObject()
					.put("mode", mode).put("ad", ad).put("message", message).put("goPlay", goPlay))));
		case "/regist":
			return regist(p.get("userid"), p.get("hashkey"));
		case "/upProf":
			return text(upProf(p) ? "OKOK" : "NG");
		case "/join":
			return join(known(p.get("userid"), p.get("hashkey")), p.get("lang"));
		case "/talk":
			return text(talk(users.get(p.get("userid")), p.get("message"), p.get("target"), p.get("roomid")) ? "OKOK" : "NG");
		case "/bye":
			return text(leave(users.get(p.get("userid"))) ? "OKOK" : "NG");
		case "/who": {
			User u = users.get(p.get("userid"));
			if (u == null) return new Reply(404, "text/plain", "no such user");
			return json(new JSONObject().put("id", u.id).put("name", u.name).put("profile", u.profile));
		}
		case "/getImage": {
			User u = users.get(p.get("userid"));
			if (u == null || u.thumb == null) return new Reply(404, "text/plain", "no image");
			return text("data:image/jpeg;base64," + u.thumb);
		}
		case "/webview":
			return new Reply(200, "text/html", PAGE);
		case "/channel": {
			User u = users.get(p.get("userid"));
			if (u == null) return new Reply(404, "text/plain", "no such user");
			String token = UUID.randomUUID().toString();
			channels.put(token, u.id);
			return text(token);
		}
		case "/messages": {
			String id = channels.get(p.get("token"));
			if (id == null) return new Reply(410, "text/plain", "channel closed");
			User u = users.get(id);
			JSONArray list = new JSONArray();
			for (String m : u.waiting) list.put(new JSONObject(m));
			u.waiting.clear();
			return json(list.toString());
		}
		default:
			return new Reply(404, "text/plain", "not found");
		}
	}

	/** A known user with its own hashkey gets its record; any other call registers a new user. */
	private Reply regist(String userid, String hashkey) throws JSONException {
		User u = users.get(userid);
		if (u == null || !u.hashkey.equals(hashkey)) {
			u = new User();
			u.id = (userid != null && !userid.isEmpty() && !users.containsKey(userid))
					? userid : UUID.randomUUID().toString();
			u.hashkey = UUID.randomUUID().toString();
			users.put(u.id, u);
		}
		return json(new JSONObject().put("id", u.id).put("hashkey", u.hashkey).put("name", u.name));
	}

	private boolean upProf(Map<String, String> p) {
		User u = known(p.get("userid"), p.get("hashkey"));
		String name = decode(p.get("uname"));
		if (u == null || name == null || name.trim().isEmpty()) return false;
		String profile = decode(p.get("profile"));
		u.name = name.trim();
		u.profile = profile == null ? "" : profile;
		u.lang = p.get("ulang");
		u.thumb = p.get("thumb");
		return true;
	}

	private Reply join(User u, String lang) throws JSONException {
		if (u == null) return new Reply(403, "text/plain", "unknown user");
		leave(u);
		String roomId = lang == null ? "" : lang;
		List<String> members = rooms.get(roomId);
		if (members == null) rooms.put(roomId, members = new ArrayList<String>());
		u.waiting.clear();
		send(members, null, event(u, 1));
		members.add(u.id);
		u.room = roomId;
		return json(new JSONObject().put("id", roomId).put("users", new JSONArray(members)));
	}

	private boolean talk(User u, String text, String target, String roomId) throws JSONException {
		List<String> members = rooms.get(roomId);
		if (u == null || members == null || !members.contains(u.id)) return false;
		JSONObject m = event(u, 0).put("message", text);
		if (target == null || target.isEmpty()) {
			send(members, u.id, m);
		} else {
			if (!members.contains(target)) return false;
			users.get(target).waiting.add(m.put("mode", 5).toString());
		}
		return true;
	}

	/** Takes the user out of its room, tells the others and closes its channels. */
	private boolean leave(User u) throws JSONException {
		if (u == null || u.room == null) return false;
		List<String> members = rooms.get(u.room);
		members.remove(u.id);
		u.room = null;
		send(members, null, event(u, 2));
		channels.values().removeIf(u.id::equals);
		return true;
	}

	private JSONObject event(User u, int mode) throws JSONException {
		return new JSONObject().put("id", u.id).put("uname", u.name).put("mode", mode);
	}

	private void send(List<String> members, String except, JSONObject m) {
		for (String id : members) {
			if (!id.equals(except)) users.get(id).waiting.add(m.toString());
		}
	}

	private User known(String userid, String hashkey) {
		User u = users.get(userid);
		return u != null && u.hashkey.equals(hashkey) ? u : null;
	}

	/** Base64 (line breaks allowed) of UTF-8 text; null when it is missing or not Base64. */
	private static String decode(String b64) {
		try {
			return new String(Base64.getMimeDecoder().decode(b64), StandardCharsets.UTF_8);
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static Reply json(Object o) {
		return new Reply(200, "application/json", o.toString());
	}

	private static Reply text(String s) {
		return new Reply(200, "text/plain", s);
	}

	private static Map<String, String> form(String s) throws IOException {
		Map<String, String> m = new LinkedHashMap<String, String>();
		if (s == null || s.isEmpty()) return m;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			m.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
		}
		return m;
	}
}
