/*
 * Keeps accounts, follows, panoramas, favourites, recommends, comments and uploaded pictures in
 * memory, and serves them over HTTP on 127.0.0.1. handle parses the query and a url-encoded or
 * multipart body into fields and files. Under the object's lock it then returns a stored picture
 * from files/, returns a ForgotPassword HTML page, or passes the action to answer. The {RetState,
 * Msg, Data} triple from answer is written as JSON, and a RuntimeException there becomes RetState
 * 0. Account, panorama, comment and photo ids all come from the one nextId counter.
 */
package mediaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Stands in for the app's media server (outside code that can't be had). Accounts, follows,
 * panoramas, favourites, recommends, comments and pictures are kept in memory; each action
 * answers the RetState / Msg / Data envelope that HttpResult reads.
 */
public class MediaServer implements HttpHandler {

	static class Account {
		int id;
		String email, password, key = UUID.randomUUID().toString();
		Map<String, Object> profile = new LinkedHashMap<>();
		Set<Integer> following = new LinkedHashSet<>(), favourites = new LinkedHashSet<>();
	}

	static class Pano {
		int id;
		Account owner;
		Map<String, Object> info = new LinkedHashMap<>();
		Set<Integer> recommenders = new LinkedHashSet<>();
		List<Map<String, Object>> comments = new ArrayList<>();
	}

	private static final String[] PROFILE = { "NickName", "Country", "State", "City", "Address", "ZipCode",
			"Mobile", "Intro" };
	private static final String[] PLACE = { "PanoName", "PanoDetail", "Country", "State", "City", "Address",
			"ShootTime" };

	private final HttpServer server;
	private final Map<Integer, Account> accounts = new LinkedHashMap<>();
	private final Map<Integer, Pano> panos = new LinkedHashMap<>();
	private final Map<String, byte[]> pictures = new HashMap<>();
	private int nextId = 1;

	private MediaServer(HttpServer server) {
		this.server = server;
	}

	/** Starts on 127.0.0.1 at the port, or at a free one when port is 0. */
	public static MediaServer start(int port) {
		try {
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			MediaServer ms = new MediaServer(http);
			http.createContext("/", ms);
			http.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "mediaserver");
				t.setDaemon(true);
				return t;
			}));
			http.start();
			return ms;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public static void main(String[] args) throws Exception {
		MediaServer ms = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
		System.out.println("Media server at " + ms.getUrl());
		Thread.currentThread().join();
	}

	public void handle(HttpExchange ex) throws IOException {
		String action = ex.getRequestURI().getPath().substring(1);
		Map<String, String> f = new HashMap<>();
		Map<String, byte[]> files = new HashMap<>();
		parseForm(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8, f);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		byte[] body = readAll(ex.getRequestBody());
		Charset cs = type != null && type.contains("charset=")
				? Charset.forName(type.substring(type.indexOf("charset=") + 8).trim()) : StandardCharsets.UTF_8;
		if (type != null && type.startsWith("multipart/form-data")) {
			parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), f, files);
		} else {
			parseForm(new String(body, StandardCharsets.ISO_8859_1), cs, f);
		}
		int status = 200;
		String contentType = "application/json; charset=utf-8";
		byte[] out;
		synchronized (this) {
			if (action.startsWith("files/")) {
				out = pictures.get(action.substring(6));
				status = out == null ? 404 : 200;
				contentType = action.endsWith(".png") ? "image/png" : "image/jpeg";
			} else if (action.equals("ForgotPassword")) {
				out = forgotPassword(f.get("account")).getBytes(StandardCharsets.UTF_8);
				contentType = "text/html; charset=utf-8";
			} else {
				Object[] r;
				try {
					r = answer(action, f, files);
				} catch (RuntimeException e) {
					r = fail(String.valueOf(e));
				}
				Map<String, Object> env = new LinkedHashMap<>();
				env.put("RetState", r[0]);
				env.put("Msg", r[1]);
				env.put("Data", r[2]);
				out = json(env).getBytes(StandardCharsets.UTF_8);
			}
		}
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, out == null ? -1 : out.length);
		OutputStream os = ex.getResponseBody();
		if (out != null) {
			os.write(out);
		}
		os.close();
	}

	private String forgotPassword(String email) {
		String text = email == null ? "" : "<p>" + escape(email) + (findByEmail(email) != null
				? " is registered: a link to reset its password has been sent to it."
				: " is not registered.") + "</p>";
		return "<html><body><h3>Forgot password</h3>" + text + "<form action=\"ForgotPassword\" method=\"post\">"
				+ "E-mail: <input name=\"account\"/> <input type=\"submit\" value=\"Send\"/></form></body></html>";
	}

	// Each answer is {RetState, Msg, Data}.
	private Object[] answer(String action, Map<String, String> f, Map<String, byte[]> files) {
		String doId = f.containsKey("DoAccountID") ? f.get("DoAccountID") : f.get("DoAccountId");
		Account me = doId == null ? null : accounts.get(Integer.valueOf(doId));
		if (doId != null && (me == null || !me.key.equals(f.get("UserKey")))) {
			return new Object[] { 3, "UserKey error!", null };
		}
		// These act for an account and so need it.
		if (me == null && action.matches("Edit(Profile|Photo)|(Del)?Following|UploadPano|FollowingPanoList"
				+ "|CollectionList|(Add|Del)Collection|Recommend|Comment")) {
			return new Object[] { 3, "UserKey error!", null };
		}
		Account by = account(f.containsKey("ByAccountID") ? f.get("ByAccountID") : f.get("ByAccountId"));
		Pano pano = panos.get(Integer.valueOf(f.containsKey("PanoID") ? f.get("PanoID")
				: f.getOrDefault("PanoId", "0")));
		List<Object> list = new ArrayList<>();
		switch (action) {
		case "Register": {
			String email = f.get("account");
			if (email == null || f.get("password") == null) {
				return fail("account and password are needed!");
			}
			if (findByEmail(email) != null) {
				return fail("The e-mail is already registered!");
			}
			Account a = new Account();
			a.id = nextId++;
			a.email = email;
			a.password = f.get("password");
			a.profile.put("NickName", f.get("nickname"));
			accounts.put(a.id, a);
			return ok(null);
		}
		case "Login": {
			Account a = findByEmail(f.get("account"));
			if (a == null || !a.password.equals(f.get("password"))) {
				return fail("MemberID or password error!");
			}
			Map<String, Object> user = user(a, null);
			user.put("UserKey", a.key);
			return ok(user);
		}
		case "ViewProfile":
			return by == null ? fail("No such account!") : ok(user(by, me));
		case "EditProfile":
		case "EditPhoto":
			for (String k : PROFILE) {
				if (f.containsKey(k)) {
					me.profile.put(k, f.get(k));
				}
			}
			if (f.containsKey("gisX")) {
				me.profile.put("GisX", Double.valueOf(f.get("gisX")));
				me.profile.put("GisY", Double.valueOf(f.get("gisY")));
			}
			if (files.containsKey("PhotoData")) {
				me.profile.put("Photo", store("photo" + me.id + "_" + nextId++, files.get("PhotoData")));
			}
			return ok(user(me, me));
		case "TopUploader":
			for (Account a : accounts.values()) {
				list.add(user(a, me));
			}
			list.sort(Comparator.comparing(u -> -(Integer) ((Map<?, ?>) u).get("PanoCount")));
			return page(list, f.get("Pagesize"), f.get("Pageindex"));
		case "FollowerList":
		case "FollowingList":
			if (by == null) {
				return fail("No such account!");
			}
			for (Account a : accounts.values()) {
				if (action.equals("FollowerList") ? a.following.contains(by.id) : by.following.contains(a.id)) {
					list.add(user(a, me));
				}
			}
			return page(list, f.get("Pagesize"), f.get("Pageindex"));
		case "Following":
		case "DelFollowing":
			if (by == null) {
				return fail("No such account!");
			}
			if (action.equals("Following")) {
				me.following.add(by.id);
			} else {
				me.following.remove(by.id);
			}
			return ok(null);
		case "SearchUser": {
			String key = f.getOrDefault("Key", "").toLowerCase();
			for (Account a : accounts.values()) {
				if (String.valueOf(a.profile.get("NickName")).toLowerCase().contains(key)) {
					list.add(user(a, me));
				}
			}
			return page(list, f.get("Pagesize"), f.get("Pageindex"));
		}
		case "UploadPano": {
			byte[] data = files.get("PanoData");
			if (data == null || data.length == 0) {
				return fail("PanoData is needed!");
			}
			Pano p = new Pano();
			p.id = nextId++;
			p.owner = me;
			for (String k : PLACE) {
				p.info.put(k, f.get(k));
			}
			p.info.put("GisX", Double.valueOf(f.getOrDefault("GisX", "0")));
			p.info.put("GisY", Double.valueOf(f.getOrDefault("GisY", "0")));
			p.info.put("CreateTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			int[] size = size(data);
			p.info.put("PanoModel", model(size[0], size[1]));
			String url = store("pano" + p.id, data);
			p.info.put("PanoPath", url);
			p.info.put("PanoPathSmall", url);
			// The thumbnail has an address of its own, as the app loads it into another folder.
			p.info.put("Thumbnail", store("thumb" + p.id, data));
			panos.put(p.id, p);
			return ok(pano(p, me));
		}
		case "PanoInfo":
			return pano == null ? fail("No such panorama!") : ok(pano(pano, me));
		case "PanoList":
		case "TopPanoList":
		case "FollowingPanoList":
		case "CollectionList":
		case "MapPanoList":
			for (Pano p : panos.values()) {
				if (action.equals("PanoList") ? by != null && p.owner == by
						: action.equals("FollowingPanoList") ? me.following.contains(p.owner.id)
						: action.equals("CollectionList") ? me.favourites.contains(p.id)
						: !action.equals("MapPanoList") || inBox(p, f)) {
					list.add(0, pano(p, me));
				}
			}
			if (action.equals("TopPanoList")) {
				list.sort(Comparator.comparing(m -> -(Integer) ((Map<?, ?>) m).get("RecommendCount")));
			}
			if (f.get("Orderby") != null) {
				Comparator<Object> order = Comparator.comparing(m -> (Comparable) ((Map<?, ?>) m).get(f.get("Orderby")));
				list.sort("desc".equalsIgnoreCase(f.get("Orderbytype")) ? order.reversed() : order);
			}
			return action.equals("MapPanoList") ? ok(list) : page(list, f.get("Pagesize"), f.get("Pageindex"));
		case "AddCollection":
		case "DelCollection":
			if (pano == null) {
				return fail("No such panorama!");
			}
			if (action.equals("AddCollection")) {
				me.favourites.add(pano.id);
			} else {
				me.favourites.remove(pano.id);
			}
			return ok(null);
		case "Recommend":
			if (pano == null) {
				return fail("No such panorama!");
			}
			return pano.recommenders.add(me.id) ? ok(null) : fail("recommended");
		case "CommentList":
			if (pano == null) {
				return fail("No such panorama!");
			}
			for (Map<String, Object> c : pano.comments) {
				Map<String, Object> m = new LinkedHashMap<>(c);
				m.put("NickName", accounts.get(c.get("AccountID")).profile.get("NickName"));
				list.add(0, m);
			}
			return page(list, f.get("PageSize"), f.get("PageIndex"));
		case "Comment": {
			if (pano == null || f.get("Detail") == null) {
				return fail("No such panorama or no comment!");
			}
			Map<String, Object> c = new LinkedHashMap<>();
			c.put("CommnentID", nextId++);
			c.put("AccountID", me.id);
			c.put("CommentDetail", f.get("Detail"));
			c.put("CreateTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			pano.comments.add(c);
			return ok(null);
		}
		default:
			return fail("Unknown action: " + action);
		}
	}

	private Account findByEmail(String email) {
		for (Account a : accounts.values()) {
			if (a.email.equalsIgnoreCase(String.valueOf(email).trim())) {
				return a;
			}
		}
		return null;
	}

	private Account account(String id) {
		return id == null ? null : accounts.get(Integer.valueOf(id));
	}

	// Exactly the keys that User has setters for, as Login and ViewProfile are mapped onto it.
	private Map<String, Object> user(Account a, Account viewer) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("AccountID", a.id);
		m.putAll(a.profile);
		int pc = 0, fc = 0;
		for (Pano p : panos.values()) {
			pc += p.owner == a ? 1 : 0;
		}
		for (Account o : accounts.values()) {
			fc += o.following.contains(a.id) ? 1 : 0;
		}
		m.put("PanoCount", pc);
		m.put("FollowingCount", a.following.size());
		m.put("FollowerCount", fc);
		m.put("IsFollowing", viewer != null && viewer.following.contains(a.id));
		return m;
	}

	private Map<String, Object> pano(Pano p, Account viewer) {
		Map<String, Object> m = new LinkedHashMap<>(p.info);
		m.put("PanoID", p.id);
		m.put("AccountID", p.owner.id);
		m.put("NickName", p.owner.profile.get("NickName"));
		m.put("Photo", p.owner.profile.get("Photo"));
		m.put("RecommendCount", p.recommenders.size());
		m.put("CommentCount", p.comments.size());
		int cc = 0;
		for (Account a : accounts.values()) {
			cc += a.favourites.contains(p.id) ? 1 : 0;
		}
		m.put("CollectCount", cc);
		m.put("IsRecommend", viewer != null && p.recommenders.contains(viewer.id));
		m.put("IsCollected", viewer != null && viewer.favourites.contains(p.id));
		return m;
	}

	private static boolean inBox(Pano p, Map<String, String> f) {
		double x = (Double) p.info.get("GisX"), y = (Double) p.info.get("GisY");
		double x1 = Double.parseDouble(f.get("TopLeftX")), y1 = Double.parseDouble(f.get("TopLeftY"));
		double x2 = Double.parseDouble(f.get("DownRightX")), y2 = Double.parseDouble(f.get("DownRightY"));
		return x >= Math.min(x1, x2) && x <= Math.max(x1, x2) && y >= Math.min(y1, y2) && y <= Math.max(y1, y2);
	}

	// Pages are 1-based; the first loads ask for page 0, which is page 1 too.
	private static Object[] page(List<Object> list, String pageSize, String pageIndex) {
		int size = pageSize == null ? 10 : Integer.parseInt(pageSize);
		int from = Math.min(list.size(), (Math.max(1, pageIndex == null ? 1 : Integer.parseInt(pageIndex)) - 1) * size);
		return ok(new ArrayList<>(list.subList(from, Math.min(list.size(), from + size))));
	}

	private String store(String name, byte[] data) {
		name += (data.length > 1 && (data[0] & 0xff) == 0x89 && data[1] == 'P') ? ".png" : ".jpg";
		pictures.put(name, data);
		return getUrl() + "/files/" + name;
	}

	// Width and height from a PNG or JPEG header; 0 x 0 when neither.
	static int[] size(byte[] b) {
		if (b.length > 24 && (b[0] & 0xff) == 0x89 && b[1] == 'P') {
			return new int[] { num(b, 16, 4), num(b, 20, 4) };
		}
		if (b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) {
			for (int i = 2; i + 9 < b.length && (b[i] & 0xff) == 0xff;) {
				int m = b[i + 1] & 0xff;
				if (m >= 0xc0 && m <= 0xcf && m != 0xc4 && m != 0xc8 && m != 0xcc) {
					return new int[] { num(b, i + 7, 2), num(b, i + 5, 2) };
				}
				i += 2 + num(b, i + 2, 2);
			}
		}
		return new int[2];
	}

	private static int num(byte[] b, int at, int len) {
		int n = 0;
		for (int i = at; i < at + len; i++) {
			n = n << 8 | (b[i] & 0xff);
		}
		return n;
	}

	// The rule of PostPanoramaActivity.getModel.
	static String model(int width, int height) {
		if (width == 0 || height == 0) {
			return null;
		}
		if (width / height == 2) {
			return "sphere";
		}
		return width / height == 6 || height / width == 6 ? "cube" : "cylinder";
	}

	private static Object[] ok(Object data) {
		return new Object[] { 1, "Success", data };
	}

	private static Object[] fail(String msg) {
		return new Object[] { 0, msg, null };
	}

	private static void parseForm(String q, Charset cs, Map<String, String> f) {
		if (q == null || q.isEmpty()) {
			return;
		}
		for (String pair : q.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				f.put(URLDecoder.decode(pair.substring(0, i), cs), URLDecoder.decode(pair.substring(i + 1), cs));
			}
		}
	}

	private static void parseMultipart(byte[] body, String boundary, Map<String, String> f, Map<String, byte[]> files) {
		String s = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : s.split("--" + java.util.regex.Pattern.quote(boundary))) {
			int end = part.indexOf("\r\n\r\n");
			if (end < 0 || !part.endsWith("\r\n")) {
				continue;
			}
			String head = part.substring(0, end);
			byte[] data = part.substring(end + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
			int n = head.indexOf("name=\"") + 6;
			String name = head.substring(n, head.indexOf('"', n));
			if (head.contains("filename=")) {
				files.put(name, data);
			} else {
				f.put(name, new String(data, StandardCharsets.UTF_8));
			}
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buff = new byte[8192];
		for (int n; (n = in.read(buff)) != -1;) {
			out.write(buff, 0, n);
		}
		return out.toByteArray();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	/** Writes maps, lists, text, numbers, booleans and null as JSON; a Double keeps its point. */
	static String json(Object o) {
		if (o instanceof String) {
			StringBuilder sb = new StringBuilder("\"");
			for (char c : ((String) o).toCharArray()) {
				sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : c);
			}
			return sb.append('"').toString();
		}
		if (o instanceof Map || o instanceof List) {
			boolean map = o instanceof Map;
			StringBuilder sb = new StringBuilder(map ? "{" : "[");
			for (Object v : map ? ((Map<?, ?>) o).entrySet() : (List<?>) o) {
				sb.append(sb.length() > 1 ? "," : "");
				if (map) {
					Map.Entry<?, ?> e = (Map.Entry<?, ?>) v;
					sb.append(json(String.valueOf(e.getKey()))).append(':');
					v = e.getValue();
				}
				sb.append(json(v));
			}
			return sb.append(map ? '}' : ']').toString();
		}
		return String.valueOf(o);
	}

}
