// Backend replacement: stands in for the app's server (<server>/ifeilu-api/commInterface, /ifeilu-api/static and the
// avatar path). A JDK HTTP server with its state in memory, seeded from stubs/server/seed.json, its static files in
// stubs/server/static/; activation codes go to its log in place of an SMS. Run alone: see README.md.
package backend;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class BackendServer {
	public static final String API = "/ifeilu-api/commInterface/";
	public static final String STATIC = "/ifeilu-api/static/";
	public static final String AVATARS = "/ifeilu/image/appUserImg/";
	/** An activation code is stale after this many milliseconds. */
	public static long codeLifetime = 10 * 60 * 1000;

	/** A refused call: its fail_code and message, as AppCommResultCode numbers them. */
	public static class Fail extends Exception {
		final int code;

		public Fail(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	/** One endpoint: the query (and form) values in, the value of "data" out. */
	public interface Api {
		Object call(Map<String, String> q) throws Exception;
	}

	private final HttpServer http;
	final Map<String, Api> apis = new HashMap<String, Api>();
	final Map<String, JSONObject> users = new ConcurrentHashMap<String, JSONObject>();
	final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	final Map<String, String> currentSession = new ConcurrentHashMap<String, String>();
	final Map<String, String[]> codes = new ConcurrentHashMap<String, String[]>();
	final Map<String, Long> downloads = new ConcurrentHashMap<String, Long>();
	final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	final List<JSONObject> companies = new ArrayList<JSONObject>();
	final List<JSONObject> cards = new ArrayList<JSONObject>();
	final List<JSONObject> bulletins = new ArrayList<JSONObject>();
	final JSONObject appInfo;
	/** The seed data; each area's endpoints take their own part of it. */
	final JSONObject seed;
	/** Files served under /ifeilu-api/static/: the folder "static" beside the seed. */
	private File staticDir;
	private final Random random = new Random();

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		BackendServer server = start(port, args.length > 1 ? args[1] : "stubs/server/seed.json");
		log("serving on http://localhost:" + server.port() + " (set the app's server_list to it)");
	}

	public static BackendServer start(int port, String seedPath) throws IOException, JSONException {
		BackendServer server = new BackendServer(port, new JSONObject(new String(
				Files.readAllBytes(new File(seedPath).toPath()), StandardCharsets.UTF_8)));
		server.staticDir = new File(new File(seedPath).getAbsoluteFile().getParentFile(), "static");
		server.http.start();
		return server;
	}

	BackendServer(int port, JSONObject seed) throws IOException, JSONException {
		JSONArray seedUsers = seed.getJSONArray("users");
		for (int i = 0; i < seedUsers.length(); i++)
			users.put(seedUsers.getJSONObject(i).getString("phone"), seedUsers.getJSONObject(i));
		addAll(companies, seed.getJSONArray("companies"));
		addAll(cards, seed.getJSONArray("cards"));
		addAll(bulletins, seed.getJSONArray("bulletins"));
		appInfo = seed.getJSONObject("appInfo");
		this.seed = seed;
		accountApis();
		// Each area's endpoints register themselves here.
		ChatApis.register(this);
		GroupsApis.register(this);
		NoticesApis.register(this);
		ContactsApis.register(this);
		TagsApis.register(this);
		ProjectsApis.register(this);
		CenterApis.register(this);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** The activation code last sent to this phone (what the SMS would have carried). */
	public String lastCode(String phone) {
		String[] code = codes.get(phone);
		return code == null ? null : code[0];
	}

	/** The phone's current session id. */
	public String currentSession(String phone) {
		return currentSession.get(phone);
	}

	/** Stores a file the server then serves at this path (an avatar, an upload). */
	public void putFile(String path, byte[] data) {
		files.put(path, data);
	}

	static void log(String line) {
		System.out.println("[backend] " + line);
	}

	private static void addAll(List<JSONObject> list, JSONArray array) throws JSONException {
		for (int i = 0; i < array.length(); i++)
			list.add(array.getJSONObject(i));
	}

	// ---- accounts, login and the main screen ----

	private void accountApis() {
		apis.put("activeRequest", q -> {
			String phone = q.get("phoneNum");
			if (phone == null || !phone.matches("1\\d{10}"))
				throw new Fail(0x0700, "手机号码格式错误");
			String code = String.format("%06d", random.nextInt(1000000));
			codes.put(phone, new String[] { code, String.valueOf(System.currentTimeMillis()) });
			log("SMS " + q.get("smsType") + " to " + phone + ": activation code " + code);
			return null;
		});
		apis.put("activeCodeConfirm", q -> {
			String phone = q.get("phoneNum");
			String[] code = codes.get(phone);
			if (code == null || !code[0].equals(q.get("activeCode")))
				throw new Fail(0x0500, "验证码错误");
			codes.remove(phone);
			if (System.currentTimeMillis() - Long.parseLong(code[1]) > codeLifetime)
				throw new Fail(0x0501, "验证码已过期");
			if (!users.containsKey(phone))
				users.put(phone, new JSONObject().put("phone", phone).put("name", phone));
			return newSession(phone);
		});
		apis.put("setPassword", q -> {
			String phone = user(q);
			users.get(phone).put("password", q.get("password"));
			return null;
		});
		apis.put("validatePassword", q -> String.valueOf(
				users.get(user(q)).optString("password").equals(q.get("password"))));
		apis.put("appuserLogin", q -> {
			JSONObject user = users.get(q.get("phoneNum"));
			if (user == null)
				throw new Fail(0x0100, "手机号未注册");
			if (!user.has("password"))
				throw new Fail(0x0402, "密码未设置");
			if (!user.getString("password").equals(q.get("password")))
				throw new Fail(0x0401, "密码匹配失败");
			return newSession(user.getString("phone"));
		});
		apis.put("commitPhoneInfo", q -> {
			if (!users.containsKey(q.get("phoneNum")))
				throw new Fail(0x0100, "手机号未注册");
			users.get(q.get("phoneNum")).put("phoneInfo", q.get("phoneInfo")).put("appVersion", q.get("appVersion"));
			return null;
		});
		apis.put("commitClientId", q -> {
			users.get(user(q)).put("clientId", q.get("clientId")).put("pushUserId", q.get("userId"));
			return null;
		});
		apis.put("getCyAccounts", q -> videoAccounts(user(q)));
		apis.put("getCompanyUserStatus", q -> {
			String phone = user(q);
			JSONObject company = company(q.get("cid"));
			if (company == null)
				throw new Fail(0x0310, "企业未找到");
			if ("disabled".equals(company.optString("state")))
				throw new Fail(0x0311, "企业已停用");
			if ("expired".equals(company.optString("state")))
				throw new Fail(0x0312, "企业服务已过期");
			JSONObject card = card(company.getString("cid"), phone);
			if (card == null)
				return "514";
			if ("disabled".equals(card.optString("state")))
				return "513";
			Long downloaded = downloads.get(phone + "/" + company.getString("cid"));
			return downloaded == null || company.optLong("updated") > downloaded ? "515" : "516";
		});
	}

	/** A new session for the phone; the phone's earlier session is replaced. */
	String newSession(String phone) {
		String sid = UUID.randomUUID().toString().replace("-", "");
		sessions.put(sid, phone);
		currentSession.put(phone, sid);
		return sid;
	}

	/** The phone the query's session belongs to. */
	String user(Map<String, String> q) throws Fail {
		String phone = sessions.get(String.valueOf(q.get("sessionId")));
		if (phone == null)
			throw new Fail(0x0202, "用户未找到");
		if (!q.get("sessionId").equals(currentSession.get(phone)))
			throw new Fail(0x0601, "账号在别处已登录");
		return phone;
	}

	JSONObject company(String cid) {
		for (JSONObject c : companies)
			if (c.optString("cid").equals(cid))
				return c;
		return null;
	}

	/** The person's card in a company, by its first phone. */
	JSONObject card(String cid, String phone) {
		for (JSONObject c : cards)
			if (c.optString("j").equals(cid) && c.optString("p").equals(phone))
				return c;
		return null;
	}

	JSONArray videoAccounts(String phone) {
		JSONArray accounts = new JSONArray();
		for (JSONObject c : cards)
			if (c.optString("p").equals(phone) && c.optString("v").length() > 0)
				accounts.put(c.optString("v"));
		return accounts;
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		try {
			if (path.startsWith(API)) {
				Map<String, String> q = query(ex.getRequestURI().getRawQuery());
				byte[] body = readAll(ex.getRequestBody());
				String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
				if (type.startsWith("application/x-www-form-urlencoded"))
					q.putAll(query(new String(body, StandardCharsets.UTF_8)));
				else if (type.startsWith("multipart/form-data"))
					multipart(body, type.replaceAll(".*boundary=\"?([^\";]*).*", "$1"), q);
				Api api = apis.get(path.substring(API.length()));
				if (api == null) {
					send(ex, 404, "text/plain", "no such interface".getBytes(StandardCharsets.UTF_8));
					return;
				}
				JSONObject reply = new JSONObject();
				try {
					Object data = api.call(q);
					if (data instanceof byte[]) { // a body the endpoint wrote itself
						send(ex, 200, "application/json;charset=UTF-8", (byte[]) data);
						return;
					}
					reply.put("success", true);
					if (data != null)
						reply.put("data", data);
					if ("appuserLogin".equals(path.substring(API.length())))
						reply.put("cyAccs", videoAccounts(q.get("phoneNum")));
				} catch (Fail f) {
					reply.put("success", false).put("fail_code", f.code).put("msg", f.getMessage());
				}
				send(ex, 200, "application/json;charset=UTF-8", reply.toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.equals(STATIC + "appversion/android/appInfo.txt")) {
				send(ex, 200, "text/plain;charset=UTF-8", new JSONObject().put("data", appInfo).toString()
						.getBytes(StandardCharsets.UTF_8));
			} else if (files.containsKey(path)) {
				send(ex, 200, "application/octet-stream", files.get(path));
			} else if (path.startsWith(STATIC) && new File(staticDir, path.substring(STATIC.length())).isFile()) {
				send(ex, 200, "application/octet-stream",
						Files.readAllBytes(new File(staticDir, path.substring(STATIC.length())).toPath()));
			} else {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			log(path + " failed: " + e);
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw == null)
			return q;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return q;
	}

	/**
	 * Reads a multipart form into q: its text fields by name; the file part is stored, served at /upload/<id><ext>,
	 * and q's "file" holds that path without the leading slash.
	 */
	void multipart(byte[] body, String boundary, Map<String, String> q) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split("--" + boundary)) {
			int head = part.indexOf("\r\n\r\n");
			if (head < 0)
				continue;
			String headers = part.substring(0, head);
			String value = part.substring(head + 4, part.length() - 2);
			String name = headers.replaceAll("(?s).*\\bname=\"([^\"]*)\".*", "$1");
			if (headers.contains("filename=\"")) {
				String file = headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
				String path = "upload/" + UUID.randomUUID().toString().replace("-", "")
						+ (file.contains(".") ? file.substring(file.lastIndexOf('.')) : "");
				files.put("/" + path, value.getBytes(StandardCharsets.ISO_8859_1));
				q.put(name, path);
			} else {
				q.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
