/*
 * StandIn: a small working stand-in for the MrLife app's server, for the tests and for a local
 * start. The real server cannot be had, so this one keeps real state, seeded from stubs/seed.json
 * (relative to the working directory, the repo root), and answers the app's requests from it:
 * accounts, verification codes, coupons with stock, each user's coupons, merchants, services by
 * category, orders with their status, ads, the daily coupon grab and the latest app version.
 *
 * HTTP on port 80 (every *.example host in stubs/hosts points here): api.ashx, auth.ashx,
 * vercode.ashx, register.ashx, qiang.ashx and download.ashx, matched by the path's last segment.
 * Push on port 8600: 8-byte big-endian frames (short cmd, short version, int length) + UTF-8 content.
 * The SMS that would carry a verification code is a line on System.out:
 *   [SMS stand-in] code for 13800000000: 123456
 * Grab ("Qiang") coupons are not in getallpro; qiang.ashx hands out the first one with stock that
 * the user lacks, once per user a day.
 * The merchant side is simulated: one second after an order is recorded it is confirmed
 * (Status 1) and cmd 202 {"Id","SvrName","Status"} goes to that user's push connections.
 *
 * Test hooks: start() binds once per JVM and reloads the seed on every call; codeFor(phone);
 * setLatestVersion(version, description, link); pushLogins(), the push logins asked since the
 * start; dropPushConnections(), which ends every push connection as a network cut would.
 * main() starts it alone and waits.
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each HTTP connection runs on its own daemon thread and goes through answer, which merges query
 * and form fields, checks the encrypted Code for the operations in POST_OPS and runs the endpoint
 * under the class lock. addOrder hands each order to the single merchant thread, whose confirm
 * takes the lock again and then writes frames to the sockets that servePush registered for that
 * user.
 */
public final class StandIn {
	private static final String AES_KEY = "MrYxqj9089RbeVds";
	private static final String SEED = "stubs/seed.json";
	private static final String PUSH_HOST = "push-node.service-host.example";
	private static final int HTTP_PORT = 80, PUSH_PORT = 8600;
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final String[] COUPON_FIELDS = {"SvrId", "ImgId", "Name", "StartTime", "EndTime",
			"DiscountType", "Discount", "UseMethod", "Description", "CorpName", "CorpAddr", "CorpPhone"};
	/** The op each authenticated POST expects inside its form field Code. */
	private static final Map<String, String> POST_OPS = Map.of("addmypro", "addcoupon",
			"getmypro", "getmypro", "getthemypro", "getthemypro", "getmysvr", "getsvr",
			"addmysvr", "submitsvr", "qiang", "qiang");
	private static final SecureRandom RANDOM = new SecureRandom();

	private static boolean started;
	private static ScheduledExecutorService merchant;	// confirms orders, sends their push frames
	private static final Map<String, List<Socket>> pushConns = new ConcurrentHashMap<>();

	// The state; all of it is guarded by the class lock, and load() replaces it from the seed.
	private static Map<String, JSONObject> accounts;		// phone -> {Phone, Psw, DisplayName, Address, ContactPhone}
	private static Map<String, String[]> codes;				// phone -> {purpose or "used", code}
	private static Map<Integer, JSONObject> coupons;		// ProId -> coupon with Stock (and Qiang for grab coupons)
	private static Map<String, Map<Integer, Integer>> held;	// phone -> ProId -> status (0 unused, 1 used)
	private static Map<String, LocalDate> grabbed;			// phone -> day of the last grab
	private static List<JSONObject> services, merchants, ads, orders;
	private static JSONObject version;						// null: none set, getversion answers 404
	private static int nextOrderId, generation, pushLogins;

	private StandIn() {
	}

	private record Reply(int status, String type, byte[] body) {
	}

	// ---- test hooks ----

	/** Binds HTTP :80 and push :8600 the first time, and (re)loads the seed on every call. */
	public static synchronized void start() {
		try {
			if (!started) {
				ThreadFactory daemons = r -> {
					Thread t = new Thread(r, "standin");
					t.setDaemon(true);
					return t;
				};
				ServerSocket http = listen(HTTP_PORT), push = listen(PUSH_PORT);
				daemons.newThread(() -> accept(http, StandIn::serveHttp)).start();
				daemons.newThread(() -> accept(push, StandIn::servePush)).start();
				merchant = Executors.newSingleThreadScheduledExecutor(daemons);
				started = true;
			}
			load(new JSONObject(Files.readString(Path.of(SEED), StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException("stand-in server could not start: " + e, e);
		}
	}

	/** The last verification code issued to that phone, or null. */
	public static synchronized String codeFor(String phone) {
		String[] c = codes == null ? null : codes.get(phone);
		return c == null ? null : c[1];
	}

	/** What getversion answers from now on; a null version makes it answer HTTP 404. */
	public static synchronized void setLatestVersion(String ver, String description, String link) {
		try {
			version = ver == null ? null
					: new JSONObject().put("Version", ver).put("Description", description).put("Link", link);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static synchronized int pushLogins() {
		return pushLogins;
	}

	public static void dropPushConnections() throws IOException {
		for (List<Socket> conns : pushConns.values())
			for (Socket s : conns)
				s.close();
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("[stand-in] HTTP on :" + HTTP_PORT + ", push on :" + PUSH_PORT);
		Thread.currentThread().join();
	}

	private static void load(JSONObject seed) throws Exception {
		generation++;	// orders of an earlier state are no longer confirmed
		accounts = new LinkedHashMap<>();
		for (JSONObject a : list(seed, "accounts"))
			accounts.put(a.getString("Phone"), a);
		coupons = new LinkedHashMap<>();
		for (JSONObject c : list(seed, "coupons"))
			coupons.put(c.getInt("ProId"), c);
		services = list(seed, "services");
		merchants = list(seed, "merchants");
		ads = list(seed, "ads");
		version = seed.optJSONObject("version");
		codes = new HashMap<>();
		held = new HashMap<>();
		grabbed = new HashMap<>();
		orders = new ArrayList<>();
		nextOrderId = 0;
		pushLogins = 0;
	}

	private static List<JSONObject> list(JSONObject seed, String key) throws Exception {
		List<JSONObject> l = new ArrayList<>();
		JSONArray a = seed.getJSONArray(key);
		for (int i = 0; i < a.length(); i++)
			l.add(a.getJSONObject(i));
		return l;
	}

	// ---- HTTP ----

	/**
	 * One request per connection (the answer says Connection: close). A plain socket rather than
	 * com.sun.net.httpserver: the app posts orders to "//api.ashx", which HttpServer reads as a URI
	 * with an empty path and turns away before any handler sees it.
	 */
	private static void serveHttp(Socket s) {
		try (s) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			String[] request = readLine(in).split(" ");	// method, target, version
			Map<String, String> headers = new HashMap<>();
			for (String h = readLine(in); !h.isEmpty(); h = readLine(in))
				if (h.indexOf(':') > 0)
					headers.put(h.substring(0, h.indexOf(':')).trim().toLowerCase(), h.substring(h.indexOf(':') + 1).trim());
			if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {	// DefaultHttpClient asks before a POST body
				out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
			}
			// Only a body sized by Content-Length is read; a chunked body, which HTTP/1.1 allows,
			// is left unread and the form is taken as empty.
			byte[] body = in.readNBytes(Math.max(0, intOr(headers.get("content-length"), 0)));
			Reply reply = answer(request.length > 1 ? request[1] : "/", new String(body, StandardCharsets.UTF_8));
			// Any status other than 200 and 404 goes out with the reason phrase Error rather than
			// its standard one; most outcomes here travel as Code inside a 200 JSON body instead.
			String status = reply.status() == 200 ? "200 OK" : reply.status() == 404 ? "404 Not Found" : reply.status() + " Error";
			out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + reply.type() + "\r\nContent-Length: "
					+ reply.body().length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.write(reply.body());
			out.flush();
		} catch (IOException e) {
			// the client went away
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int b = in.read(); b != '\n'; b = in.read()) {
			if (b < 0)
				throw new EOFException();
			if (b != '\r')
				sb.append((char) b);
		}
		return sb.toString();
	}

	/** Answers a request target ("/x/api.ashx?opt=..", or "//api.ashx?..") with a form body. */
	private static Reply answer(String target, String body) {
		try {
			int q = target.indexOf('?');
			String path = q < 0 ? target : target.substring(0, q);
			String endpoint = path.substring(path.lastIndexOf('/') + 1);
			Map<String, String> p = new HashMap<>();
			decodeInto(p, q < 0 ? "" : target.substring(q + 1));
			decodeInto(p, body);
			String opt = p.getOrDefault("opt", "");
			synchronized (StandIn.class) {
				String op = POST_OPS.get(opt);
				if (op != null && !authorized(p.get("name"), p.get("Code"), op))
					return code(401);
				return switch (endpoint) {
					case "api.ashx" -> api(opt, p);
					case "qiang.ashx" -> "qiang".equals(opt) ? qiang(p.get("name")) : notFound();
					case "auth.ashx" -> auth(opt, p);
					case "vercode.ashx" -> vercode(opt, p.get("id"));
					case "register.ashx" -> register(p);
					case "download.ashx" -> image(opt, intOr(p.get("id"), -1));
					default -> notFound();
				};
			}
		} catch (Exception e) {
			e.printStackTrace();
			return new Reply(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void decodeInto(Map<String, String> p, String s) {
		if (s == null || s.isEmpty())
			return;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	private static Reply api(String opt, Map<String, String> p) throws Exception {
		String name = p.get("name");
		JSONArray out = new JSONArray();
		switch (opt) {
		case "getallsvr":
			for (JSONObject s : services)
				out.put(pick(s, "Id", "CatId", "Name", "Unit"));
			return json(out);
		case "getsvr":
			for (JSONObject s : services)
				if (s.getInt("CatId") == intOr(p.get("catid"), -1))
					out.put(pick(s, "Id", "Name", "Unit"));
			return json(out);
		case "getads":
			for (JSONObject a : ads)
				out.put(pick(a, "Id", "ImgId", "Name", "Link"));
			return json(out);
		case "getallpro":
			for (JSONObject c : coupons.values())
				if (!c.optBoolean("Qiang"))	// grab coupons come only from qiang.ashx
					out.put(coupon(c, "ProId"));
			return json(out);
		case "getbusinesses":
			for (JSONObject m : merchants)
				out.put(merchant(m));
			return json(out);
		case "getbusiness":
			for (JSONObject m : merchants)
				if (m.getString("Name").equals(p.get("name")))
					return json(merchant(m));
			return code(404);
		case "get_pushsvr":
			return json(new JSONObject().put("Ip", PUSH_HOST));
		case "getversion":
			return version == null ? notFound() : json(version);
		case "addmypro": {
			JSONObject c = coupons.get(intOr(p.get("id"), -1));
			Map<Integer, Integer> mine = held(name);
			if (c != null && mine.containsKey(c.getInt("ProId")))
				return code(304);
			if (c == null || c.getInt("Stock") <= 0)
				return code(404);
			c.put("Stock", c.getInt("Stock") - 1);
			mine.put(c.getInt("ProId"), 0);
			return code(200);
		}
		case "getmypro": {
			String status = p.getOrDefault("status", ""), svrid = p.getOrDefault("svrid", "");
			for (Map.Entry<Integer, Integer> e : held(name).entrySet()) {
				JSONObject c = coupons.get(e.getKey());
				if ((status.isEmpty() || e.getValue() == intOr(status, -1))
						&& (svrid.isEmpty() || c.has("SvrId") && c.getInt("SvrId") == intOr(svrid, -1)))
					out.put(coupon(c, "CouponId"));
			}
			return json(out);
		}
		case "getthemypro": {
			int id = intOr(p.get("id"), -1);
			return held(name).containsKey(id) ? json(coupon(coupons.get(id), "CouponId")) : code(404);
		}
		case "getmysvr":
			for (int i = orders.size() - 1; i >= 0; i--)	// newest first
				if (orders.get(i).getString("Phone").equals(name))
					out.put(pick(orders.get(i), "Id", "CatId", "SvrName", "SvrTime", "CTime", "Status"));
			return json(out);
		case "addmysvr":
			return addOrder(name, p);
		default:
			return notFound();
		}
	}

	private static Reply addOrder(String name, Map<String, String> p) throws Exception {
		JSONObject svc = null;
		for (JSONObject s : services)
			if (s.getInt("Id") == intOr(p.get("svrid"), -1))
				svc = s;
		if (svc == null)
			return code(404);
		String proid = p.getOrDefault("proid", "");
		if (!proid.isEmpty()) {
			Integer status = held(name).get(intOr(proid, -1));
			if (status == null || status != 0)
				return code(10101);
			held(name).put(intOr(proid, -1), 1);	// the coupon is used by this order
		}
		JSONObject order = new JSONObject().put("Id", ++nextOrderId).put("Phone", name)
				.put("SvrId", svc.getInt("Id")).put("CatId", svc.getInt("CatId")).put("SvrName", svc.getString("Name"))
				.put("SvrTime", p.getOrDefault("svrtime", "")).put("CName", p.getOrDefault("cname", ""))
				.put("Addr", p.getOrDefault("addr", "")).put("ContactPhone", p.getOrDefault("phone", ""))
				.put("Comment", p.getOrDefault("cme", "")).put("ProId", proid).put("Num", p.getOrDefault("num", ""))
				.put("CTime", LocalDateTime.now().format(TIME)).put("Status", 0);
		orders.add(order);
		int gen = generation;
		merchant.schedule(() -> confirm(order, gen), 1, TimeUnit.SECONDS);
		return code(200);
	}

	/** The simulated merchant confirms the order and tells the user's push connections. */
	private static void confirm(JSONObject order, int gen) {
		try {
			JSONObject content;
			synchronized (StandIn.class) {
				if (gen != generation || order.getInt("Status") != 0)
					return;
				order.put("Status", 1);
				content = pick(order, "Id", "SvrName", "Status");
			}
			push(order.getString("Phone"), 202, content.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static Reply qiang(String name) throws Exception {
		LocalDate today = LocalDate.now();
		if (today.equals(grabbed.get(name)))
			return code(403);
		Map<Integer, Integer> mine = held(name);
		for (JSONObject c : coupons.values()) {
			int id = c.getInt("ProId");
			if (c.optBoolean("Qiang") && c.getInt("Stock") > 0 && !mine.containsKey(id)) {
				c.put("Stock", c.getInt("Stock") - 1);
				mine.put(id, 0);
				grabbed.put(name, today);
				return json(new JSONObject().put("Code", 200).put("Name", c.getString("Name")).put("Id", id));
			}
		}
		return code(404);
	}

	private static Reply auth(String opt, Map<String, String> p) throws Exception {
		String phone = p.get("id"), code = p.get("code");
		JSONObject a = accounts.get(phone);
		switch (opt) {
		case "q":
			if (authorized(phone, code, "acctbase"))
				return json(pick(a, "DisplayName", "Address", "ContactPhone"));
			if (intOr(p.get("ver"), 0) < 1)
				return code(800);
			return code(authorized(phone, code, "login") ? 200 : 404);
		case "p":
			if (authorized(phone, code, "uptacct")) {
				String[][] fields = {{"newname", "DisplayName"}, {"newaddr", "Address"}, {"newphone", "ContactPhone"}};
				for (String[] f : fields)
					if (!p.getOrDefault(f[0], "").isEmpty())
						a.put(f[1], p.get(f[0]));
				return code(200);
			}
			if (authorized(phone, code, "uptpsw")) {
				String psw = decrypt(p.get("psw"), md5(a.getString("Psw")));
				if (psw == null || psw.isEmpty())
					return code(400);
				a.put("Psw", psw);
				return code(200);
			}
			return code(401);
		case "findpsw":
			if (a == null)
				return code(404);
			if (!useCode(phone, "findpsw", p.get("vercode")))
				return code(10001);
			if (p.getOrDefault("psw", "").isEmpty())
				return code(400);
			a.put("Psw", p.get("psw"));
			return code(200);
		default:
			return notFound();
		}
	}

	private static Reply vercode(String opt, String phone) throws Exception {
		if (phone == null || phone.isEmpty())
			return code(400);
		if ("register".equals(opt) && accounts.containsKey(phone))
			return code(304);
		if ("findpsw".equals(opt) && !accounts.containsKey(phone))
			return code(404);
		if (!"register".equals(opt) && !"findpsw".equals(opt))
			return notFound();
		String c = String.format("%06d", RANDOM.nextInt(1000000));
		codes.put(phone, new String[] {opt, c});
		System.out.println("[SMS stand-in] code for " + phone + ": " + c);
		return code(200);
	}

	private static Reply register(Map<String, String> p) throws Exception {
		String info = decrypt(p.get("info"), AES_KEY);
		JSONObject i = info == null ? new JSONObject() : new JSONObject(info);
		String phone = i.optString("name"), psw = i.optString("psw");
		if (phone.isEmpty() || psw.isEmpty())
			return code(400);
		if (accounts.containsKey(phone))
			return code(304);
		if (!useCode(phone, "register", p.get("vercode")))
			return code(10001);
		accounts.put(phone, new JSONObject().put("Phone", phone).put("Psw", psw)
				.put("DisplayName", "").put("Address", "").put("ContactPhone", ""));
		return code(200);
	}

	/** A solid-colour 64x48 PNG whose colour follows from the id. */
	private static Reply image(String opt, int id) throws IOException {
		if (!List.of("getproimg", "getbsiimg").contains(opt) || id <= 0)
			return notFound();
		BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor((id * 0.618034f) % 1f, 0.55f, 0.9f));
		g.fillRect(0, 0, 64, 48);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		return new Reply(200, "image/png", png.toByteArray());
	}

	// ---- state helpers ----

	private static Map<Integer, Integer> held(String phone) {
		return held.computeIfAbsent(phone, k -> new LinkedHashMap<>());
	}

	/** True when the code was issued to that phone for that purpose and not yet used; uses it up. */
	private static boolean useCode(String phone, String purpose, String given) {
		String[] c = codes.get(phone);
		if (c == null || !c[0].equals(purpose) || !c[1].equals(given))
			return false;
		codes.put(phone, new String[] {"used", c[1]});
		return true;
	}

	/** True when code decrypts to "op|MD5(password)" for that account's current password. */
	private static boolean authorized(String phone, String code, String op) throws Exception {
		JSONObject a = phone == null ? null : accounts.get(phone);
		return a != null && (op + "|" + md5(a.getString("Psw"))).equals(decrypt(code, AES_KEY));
	}

	private static JSONObject coupon(JSONObject c, String idKey) throws Exception {
		JSONObject o = new JSONObject().put(idKey, c.getInt("ProId"));
		for (String k : COUPON_FIELDS)
			if (c.has(k))
				o.put(k, c.get(k));
		return o;
	}

	private static JSONObject merchant(JSONObject m) throws Exception {
		// Imgs goes out as a string holding a JSON array, e.g. "[31,32,33]"
		return pick(m, "Id", "Icon", "Name", "Desc", "Phone", "Addr", "CatName")
				.put("Imgs", m.getJSONArray("Imgs").toString());
	}

	private static JSONObject pick(JSONObject from, String... keys) throws Exception {
		JSONObject o = new JSONObject();
		for (String k : keys)
			o.put(k, from.get(k));
		return o;
	}

	private static int intOr(String s, int dflt) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return dflt;
		}
	}

	private static Reply json(Object o) {
		return new Reply(200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static Reply code(int c) {
		return json("{\"Code\":" + c + "}");
	}

	private static Reply notFound() {
		return new Reply(404, "application/json; charset=utf-8", "{\"Code\":404}".getBytes(StandardCharsets.UTF_8));
	}

	// ---- crypto, as the app's Util / AESHelper do it ----

	private static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
			sb.append(String.format("%02X", b));
		return sb.toString();
	}

	/** AES/ECB/PKCS5Padding of Base64 text with that key; null when it does not decrypt. */
	private static String decrypt(String base64, String key) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
			// a '+' left unencoded in a query arrives as a space
			byte[] plain = cipher.doFinal(Base64.getDecoder().decode(base64.trim().replace(' ', '+')));
			return new String(plain, StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	// ---- push ----

	private static ServerSocket listen(int port) throws IOException {
		ServerSocket ss = new ServerSocket();
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress(port));
		return ss;
	}

	/** Serves each connection on its own daemon thread. */
	private static void accept(ServerSocket server, Consumer<Socket> serve) {
		while (true) {
			try {
				Socket s = server.accept();
				Thread t = new Thread(() -> serve.accept(s), "standin-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/** First frame must be cmd 20 {Name, Code (op login), ClientId}; then the connection is kept for Name. */
	private static void servePush(Socket s) {
		String user = null;
		try (s) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			while (true) {
				short cmd = in.readShort();
				in.readShort();	// version
				int len = in.readInt();
				if (len < 0 || len > 65536)
					return;
				byte[] content = new byte[len];
				in.readFully(content);
				if (user != null)
					continue;	// nothing else is expected from a logged-in client
				if (cmd != 20)
					return;
				JSONObject hello = new JSONObject(new String(content, StandardCharsets.UTF_8));
				String name = hello.optString("Name");
				synchronized (StandIn.class) {
					pushLogins++;
					if (!authorized(name, hello.optString("Code"), "login"))
						return;	// refused: closed before any answer
				}
				send(s, 21, "");
				user = name;
				pushConns.computeIfAbsent(user, k -> new CopyOnWriteArrayList<>()).add(s);
			}
		} catch (Exception e) {
			// closed by the client, or a bad frame: the connection ends
		} finally {
			if (user != null)
				pushConns.get(user).remove(s);
		}
	}

	private static void push(String user, int cmd, String content) {
		for (Socket s : pushConns.getOrDefault(user, List.of())) {
			try {
				send(s, cmd, content);
			} catch (IOException e) {
				pushConns.get(user).remove(s);
			}
		}
	}

	private static void send(Socket s, int cmd, String content) throws IOException {
		byte[] body = content.getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(frame);
		out.writeShort(cmd);
		out.writeShort(1);
		out.writeInt(body.length);
		out.write(body);
		synchronized (s) {
			s.getOutputStream().write(frame.toByteArray());
			s.getOutputStream().flush();
		}
	}
}
