// Stand-in for the servers the app reaches (its site m.*.example, passport.mall.example, the avatar and
// picture hosts my.*.example, m.taobao.com's start-up ping and the TOP affiliate gateway), on port 80 of
// this machine; stubs/hosts points those names here. Answers are computed from the request and from the
// small data files in stubs/data (users, items, shops, images); registrations and favourites last for the run.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer implements HttpHandler {
	static final File DATA = new File("stubs/data");
	static final String FANLI_RATE = "60.1";
	/** the queries m.taobao.com/syscheck.htm has received */
	public static final List<String> pings = Collections.synchronizedList(new ArrayList<String>());
	private static boolean started;

	final List<Map<String, String>> users = read("users.tsv");
	final List<Map<String, String>> items = read("items.tsv");
	final List<Map<String, String>> shops = read("shops.tsv");
	final Map<String, Set<String>> favourites = new HashMap<String, Set<String>>();

	/** Starts the stand-in once; one already listening on the port is used as it is. */
	public static synchronized void start() throws IOException {
		if (started) {
			return;
		}
		started = true;
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
			server.createContext("/", new StandInServer());
			server.start();
		} catch (BindException e) {
			System.out.println("stand-in: port 80 is taken, using the stand-in already there");
		}
	}

	static List<Map<String, String>> read(String name) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		try {
			List<String> lines = Files.readAllLines(new File(DATA, name).toPath(), StandardCharsets.UTF_8);
			String[] head = lines.get(0).split("\t");
			for (String line : lines.subList(1, lines.size())) {
				Map<String, String> row = new LinkedHashMap<String, String>();
				String[] cells = line.split("\t");
				for (int i = 0; i < head.length; i++) {
					row.put(head[i], cells[i]);
				}
				rows.add(row);
			}
		} catch (IOException e) {
			throw new IllegalStateException("stand-in data " + name, e);
		}
		return rows;
	}

	static Map<String, String> find(List<Map<String, String>> rows, String key, String value) {
		for (Map<String, String> row : rows) {
			if (row.get(key).equals(value)) {
				return row;
			}
		}
		return null;
	}

	static Map<String, String> form(String raw) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		if (raw != null && raw.length() > 0) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = form(ex.getRequestURI().getRawQuery());
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			body.write(buf, 0, n);
		}
		q.putAll(form(body.toString("UTF-8")));
		Object reply;
		try {
			synchronized (this) {
				reply = answer(host, path, q, ex.getRequestURI().getRawQuery());
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		byte[] out = reply instanceof File ? Files.readAllBytes(((File) reply).toPath())
				: reply == null ? new byte[0] : reply.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", reply instanceof File ? "image/png"
				: reply instanceof JSONObject ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
		ex.sendResponseHeaders(reply == null ? 404 : 200, out.length == 0 ? -1 : out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	// a String, a JSONObject or an image File; null for 404
	Object answer(String host, String path, Map<String, String> q, String rawQuery) throws JSONException {
		if (host.equals("gw.api.taobao.com")) {
			return gateway(q);
		}
		if (host.equals("m.taobao.com") && path.equals("/syscheck.htm")) {
			pings.add(rawQuery);
			System.out.println("stand-in: syscheck " + rawQuery);
			return "ok";
		}
		if (host.equals("passport.mall.example") && "phone".equals(q.get("option"))) {
			return "login".equals(q.get("task")) ? login(q) : "reg".equals(q.get("task")) ? register(q) : null;
		}
		if (host.startsWith("my.") && host.endsWith(".example")) {
			if (path.equals("/center/avatar.php")) {
				return find(users, "uid", String.valueOf(q.get("uid"))) == null ? null : new File(DATA, "avatar.png");
			}
			return path.startsWith("/pic/") && find(items, "num_iid", path.substring(5).replace(".png", "")) != null
					? new File(DATA, "item.png") : null;
		}
		if (host.startsWith("m.") && host.endsWith(".example")) {
			if (path.equals("/") && "passport".equals(q.get("option")) && "getuserinfo".equals(q.get("task"))) {
				return userInfo(find(users, "token", String.valueOf(q.get("sessionid"))));
			}
			if (path.equals("/getdata/")) {
				return getdata(q);
			}
		}
		return null;
	}

	String login(Map<String, String> q) {
		Map<String, String> user = find(users, "email", String.valueOf(q.get("username")));
		if (user == null) {
			return "-1";
		}
		return user.get("password").equals(q.get("password")) ? user.get("uid") : "-2";
	}

	String register(Map<String, String> q) {
		String email = String.valueOf(q.get("email"));
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			return "-1";
		}
		if (find(users, "email", email) != null) {
			return "-6";
		}
		if (find(users, "nickname", String.valueOf(q.get("nickname"))) != null) {
			return "-7";
		}
		Map<String, String> user = new LinkedHashMap<String, String>();
		user.put("uid", String.valueOf(Integer.parseInt(users.get(users.size() - 1).get("uid")) + 1));
		user.put("email", email);
		user.put("password", String.valueOf(q.get("password")));
		user.put("nickname", q.get("nickname"));
		user.put("token", "tok-" + UUID.randomUUID());
		user.put("score", "0");
		user.put("money", "0.00");
		user.put("user_rate", FANLI_RATE);
		users.add(user);
		return user.get("uid");
	}

	JSONObject userInfo(Map<String, String> user) throws JSONException {
		JSONObject info = new JSONObject();
		info.put("uid", user == null ? "0" : user.get("uid"));
		info.put("score", user == null ? "" : user.get("score"));
		info.put("nick_name", user == null ? "" : user.get("nickname"));
		info.put("money", user == null ? "" : user.get("money"));
		return info;
	}

	Object getdata(Map<String, String> q) throws JSONException {
		String task = String.valueOf(q.get("task"));
		Map<String, String> user = find(users, "uid", String.valueOf(q.get("uid")));
		if (task.equals("systemData")) {
			return new JSONObject().put("fanli_rate", FANLI_RATE).put("user_rate", user == null ? FANLI_RATE : user.get("user_rate"));
		}
		Map<String, String> item = find(items, "num_iid", String.valueOf(q.get("num_iid")));
		if (task.equals("getGoodsInfo")) {
			if (item == null) {
				return new JSONObject();
			}
			double rate = q.get("rate") == null || Double.parseDouble(q.get("rate")) <= 0 ? Double.parseDouble(FANLI_RATE) : Double.parseDouble(q.get("rate"));
			return new JSONObject()
					.put("fanli", String.valueOf(Math.round(Double.parseDouble(item.get("commission")) * rate)))
					.put("title", item.get("title")).put("volume", item.get("volume")).put("nick", item.get("nick"))
					.put("pic_url", "http://my.shop.example/pic/" + item.get("num_iid") + ".png")
					.put("price", item.get("price")).put("seller_id", item.get("seller_id"))
					.put("is_col", user != null && favourites(user).contains(item.get("num_iid")) ? "1" : "0")
					.put("isdouble", item.get("isdouble"));
		}
		if (task.equals("colGoods") && user != null && item != null) {
			Set<String> fav = favourites(user);
			boolean changed = "add".equals(q.get("act")) ? fav.add(item.get("num_iid"))
					: "del".equals(q.get("act")) && fav.remove(item.get("num_iid"));
			return changed ? "1" : "0";
		}
		return task.equals("colGoods") ? "0" : null;
	}

	Set<String> favourites(Map<String, String> user) {
		Set<String> fav = favourites.get(user.get("uid"));
		if (fav == null) {
			fav = new HashSet<String>();
			favourites.put(user.get("uid"), fav);
		}
		return fav;
	}

	/**
	 * This gateway checks no signature, timestamp or app key, unlike the TOP gateway, which
	 * rejects unsigned calls. Any method other than the two convert calls, or a convert call that
	 * finds no affiliate entry, gets error 15.
	 */
	JSONObject gateway(Map<String, String> q) throws JSONException {
		String method = String.valueOf(q.get("method"));
		String outer = String.valueOf(q.get("outer_code"));
		JSONArray found = new JSONArray();
		if (method.equals("taobao.taobaoke.widget.items.convert")) {
			for (String id : String.valueOf(q.get("num_iids")).split(",")) {
				Map<String, String> item = find(items, "num_iid", id);
				if (item != null && item.get("affiliate").equals("1")) {
					found.put(new JSONObject().put("num_iid", id).put("commission", item.get("commission"))
							.put("click_url", "http://s.click.taobao.com/t?e=item" + id + "&unid=" + outer + "&")
							.put("promotion_price", item.get("promotion_price")).put("price", item.get("price")));
				}
			}
			if (found.length() > 0) {
				return new JSONObject().put("taobaoke_widget_items_convert_response",
						new JSONObject().put("taobaoke_items", new JSONObject().put("taobaoke_item", found)));
			}
		} else if (method.equals("taobao.taobaoke.widget.shops.convert")) {
			for (String nick : String.valueOf(q.get("seller_nicks")).split(",")) {
				Map<String, String> shop = find(shops, "nick", nick);
				if (shop != null) {
					found.put(new JSONObject().put("seller_nick", nick)
							.put("click_url", "http://s.click.taobao.com/t?e=shop" + shop.get("shop_id") + "&unid=" + outer + "&"));
				}
			}
			if (found.length() > 0) {
				return new JSONObject().put("taobaoke_widget_shops_convert_response",
						new JSONObject().put("taobaoke_shops", new JSONObject().put("taobaoke_shop", found)));
			}
		}
		return new JSONObject().put("error_response", new JSONObject().put("code", 15).put("msg", "Remote service error")
				.put("sub_msg", "no affiliate link for " + method));
	}
}
