// Stands in for the app's server (POST webs_xyn/{method}.js, as rest/HttpClientUtil speaks it): state in memory,
// seeded from stubs/backend/seed.json; the SMS gateway is this log, piles follow the clock, pay info is unsigned.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Answers the app's webs_xyn JSON methods from in-memory state over a loopback HttpServer; start
 * loads the seed, stamps stations, piles, messages and adverts with the clock, and builds a small
 * zip served under the version's apk name. handle unwraps each .js body with params and runs
 * answer under the class lock, replying {"res"} or, for an IllegalStateException, {"err"}. answer
 * first bills any charging session past its planned end through finish. Sync methods return items
 * stamped after the client's syn_time, and now() rises at least 1 ms per call. Tests steer it
 * through call, lastCode and advance.
 */
public class ChargeServer {

	private static final String SEED = "stubs/backend/seed.json";
	private static final String SYNC = "yyyy-MM-dd HH:mm:ss.SSS";
	private static final String TIME = "yyyy-MM-dd HH:mm:ss";
	private static final Random random = new Random();
	private static final Map<String, JSONObject> accounts = new HashMap<>();
	private static final Map<String, JSONObject> codes = new HashMap<>();
	private static final JSONArray received = new JSONArray();
	private static HttpServer server;
	private static int port = 18001;
	private static long offset, last;
	private static int nextId = 1000;
	private static JSONObject seed, settings;
	private static String apkName;
	private static byte[] apk;

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 18001);
	}

	/** Starts the server once per JVM; a port already taken counts as another instance running. */
	public static synchronized void start(int port) throws Exception {
		if (server != null) {
			return;
		}
		ChargeServer.port = port;
		HttpServer s;
		try {
			s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		} catch (BindException e) {
			System.out.println("ChargeServer: port " + port + " in use, taken as already running");
			return;
		}
		seed = new JSONObject(new String(Files.readAllBytes(Paths.get(SEED)), UTF_8));
		settings = seed.getJSONObject("settings");
		long now = now();
		for (JSONObject st : objs(seed.getJSONArray("stations"))) {
			int ac = 0;
			List<JSONObject> piles = objs(st.getJSONArray("piles"));
			for (JSONObject pl : piles) {
				pl.put("bp_point", st.getInt("id"));
				status(pl, "0", "", now);
				ac += "0".equals(pl.getString("current_type")) ? 1 : 0;
			}
			st.put("t", now).put("current0", ac).put("current1", piles.size() - ac);
		}
		for (JSONObject o : objs(seed.getJSONArray("messages"))) {
			o.put("t", now);
		}
		for (JSONObject o : objs(seed.getJSONArray("advertisements"))) {
			o.put("t", now);
		}
		seed.getJSONObject("top_advertisement").put("t", now);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(b)) {
			z.putNextEntry(new ZipEntry("README.txt"));
			z.write(("stand-in update package, version " + seed.getJSONObject("version").getInt("code")).getBytes(UTF_8));
		}
		apk = b.toByteArray();
		apkName = seed.getJSONObject("version").getString("apk");
		s.createContext("/webs_xyn/", ChargeServer::handle);
		s.start();
		server = s;
		System.out.println("ChargeServer: listening on http://127.0.0.1:" + port + "/webs_xyn/");
	}

	/** Test helper: stops the server, as when it can't be reached; start brings it back. */
	public static synchronized void stop() {
		server.stop(0);
		server = null;
	}

	/** Test helper: posts {"data": params} (no encoding) to the running server, returns its reply ({"res"} or {"err"}). */
	public static JSONObject call(String method, JSONObject params) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/webs_xyn/" + method + ".js").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(new JSONObject().put("data", params).toString().getBytes(UTF_8));
		}
		return new JSONObject(read(c.getInputStream()));
	}

	/** Test helper: the SMS code last sent to phone and not yet used, or null. */
	public static String lastCode(String phone) throws Exception {
		return call("test_lastCode", o("phone", phone)).getJSONObject("res").optString("code", null);
	}

	/** Test helper: moves the server's clock forward (charging sessions, code expiry). */
	public static void advance(long seconds) throws Exception {
		call("test_advance", o("seconds", seconds));
	}

	private static void handle(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/webs_xyn/".length());
		byte[] body;
		if (name.equals(apkName)) {
			body = apk;
		} else if (name.endsWith(".js")) {
			String reply;
			try {
				JSONObject req = new JSONObject(read(ex.getRequestBody()));
				synchronized (ChargeServer.class) {
					reply = new JSONObject().put("res", answer(name.substring(0, name.length() - 3), params(req))).toString();
				}
			} catch (IllegalStateException e) {
				reply = "{\"err\":" + JSONObject.quote(e.getMessage()) + "}";
			} catch (Exception e) {
				e.printStackTrace();
				reply = "{\"err\":\"服务器错误\"}";
			}
			body = reply.getBytes(UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		} else {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	/** Reads the envelope: "b" = random char + base64(base64(json)) + random char, "x" = json XOR 108, none = the object. */
	private static JSONObject params(JSONObject req) throws Exception {
		String enc = req.optString("enc");
		Object d = req.opt("data");
		if (d instanceof JSONObject) {
			return (JSONObject) d;
		}
		String s = String.valueOf(d);
		if ("b".equals(enc)) {
			Base64.Decoder m = Base64.getMimeDecoder();
			s = new String(m.decode(m.decode(s.substring(1, s.length() - 1))), UTF_8);
		} else if ("x".equals(enc)) {
			StringBuilder x = new StringBuilder();
			for (int i = 0; i < s.length(); i++) {
				x.append((char) (s.charAt(i) ^ 108));
			}
			s = x.toString();
		}
		return new JSONObject(s);
	}

	private static Object answer(String m, JSONObject p) throws Exception {
		long now = now();
		for (JSONObject a : accounts.values()) {
			JSONObject s = a.optJSONObject("session");
			if (s != null && now >= end(s)) {
				finish(a, end(s));
			}
		}
		String phone = p.optString("phone");
		JSONObject a = accounts.get(phone), pl, r;
		switch (m) {
		case "xyn_sendVerCode":
			String code = String.format("%06d", random.nextInt(1000000));
			codes.put(phone, o("code", code, "t", now));
			System.out.println("ChargeServer: SMS code for " + phone + ": " + code);
			return o("result", 0);
		case "xyn_checkCode":
			int checked = check(phone, p.optString("code"), now);
			if (checked == 0 && a == null) {
				double balance = settings.getDouble("new_account_balance");
				a = o("phone", phone, "balance", balance, "invoice_amount", 0, "transactions", new JSONArray(), "invoices", new JSONArray(),
						"cars", new JSONArray(), "favourites", new JSONObject());
				accounts.put(phone, a);
				if (balance > 0) {
					a.getJSONArray("transactions").put(o("time", fmt(TIME, now), "amount", balance, "type", "充值", "disp", "新用户赠送", "name", JSONObject.NULL));
				}
			}
			r = checked == 0 ? new JSONObject(a, new String[] {"pay_code", "nickname", "mail", "gender", "birthday", "balance", "head_portrait"}) : new JSONObject();
			return r.put("result", checked);
		case "test_lastCode":
			return codes.containsKey(phone) ? codes.get(phone) : new JSONObject();
		case "test_advance":
			offset += p.getLong("seconds") * 1000;
			return o("result", 0);
		case "test_remove":
			for (JSONObject o : objs(seed.getJSONArray(p.getString("kind")))) {
				if (o.getInt("id") == p.getInt("id")) {
					o.put("deleted", true).put("t", now);
				}
			}
			return o("result", 0);
		case "xyn_getBpList":
			return sync(seed.getJSONArray("stations"), city(p.optString("city")), since(p), now);
		case "xyn_getPileList":
			for (JSONObject st : objs(seed.getJSONArray("stations"))) {
				if (st.getInt("id") == p.optInt("bpId") && !st.optBoolean("deleted")) {
					return st.getJSONArray("piles");
				}
			}
			return new JSONArray();
		case "xyn_getSystemMessages":
			return sync(seed.getJSONArray("messages"), null, since(p), now);
		case "xyn_getAdvertisements":
			return sync(seed.getJSONArray("advertisements"), null, since(p), now);
		case "xyn_getTopAdvertisement":
			r = seed.getJSONObject("top_advertisement");
			return r.getLong("t") > since(p) ? view(r).put("syn_time", fmt(SYNC, now)) : new JSONObject();
		case "xyn_currentVersion":
			return o("result", o("code", seed.getJSONObject("version").getInt("code"), "url", "http://127.0.0.1:" + port + "/webs_xyn/" + apkName));
		}
		if (a == null && !m.equals("xyn_deleteCar") && !m.equals("xyn_saveQuestion")) {
			throw new IllegalStateException("用户不存在,请重新登录");
		}
		switch (m) {
		case "xyn_savePayCode":
			if (p.optString("pay_code").isEmpty()) {
				return o("result", 0);
			}
			a.put("pay_code", p.getString("pay_code"));
			return o("result", 1);
		case "xyn_resetPayCodeWithPerCode":
		case "xyn_resetPayCodeWithVerCode":
			boolean ok = m.endsWith("PerCode") ? p.optString("per_code").equals(a.optString("pay_code")) : check(phone, p.optString("ver_code"), now) == 0;
			if (!ok) {
				return o("result", -1);
			}
			a.put("pay_code", p.getString("pay_code"));
			return o("result", 1);
		case "xyn_reserve":
			pl = pile(p.optString("pile_code"));
			if (!"0".equals(pl.getString("status"))) {
				return o("result", 1, "reason", "该充电桩当前不可预约");
			}
			status(pl, "2", phone, now);
			return o("result", 0);
		case "xyn_cancelReserve":
			pl = pile(p.optString("pile_code"));
			if (!"2".equals(pl.getString("status")) || !phone.equals(pl.getString("reserve_phone"))) {
				return o("result", 1, "reason", "您没有预约该充电桩");
			}
			status(pl, "0", "", now);
			return o("result", 0);
		case "xyn_getPriceAndBalance":
			pl = pile(p.optString("pile_code"));
			return o("power", pl.get("power"), "cost", pl.get("cost"), "balance", a.get("balance"));
		case "xyn_startCharge":
			pl = pile(p.optString("pile_code"));
			String st = pl.getString("status");
			if (a.has("session")) {
				return o("result", 1, "reason", "您已有正在进行的充电");
			} else if (!"0".equals(st) && !("2".equals(st) && phone.equals(pl.getString("reserve_phone")))) {
				return o("result", 1, "reason", "该充电桩当前不可用");
			} else if (a.getDouble("balance") <= 0) {
				return o("result", 1, "reason", "余额不足,请充值");
			}
			double max = a.getDouble("balance") / (pl.getDouble("power") * pl.getDouble("cost")) * 60, minutes = p.optDouble("exptect_time");
			a.put("session", o("pile_code", pl.getString("code"), "name", station(pl).getString("name"), "power", pl.getDouble("power"),
					"cost", pl.getDouble("cost"), "start", now, "minutes", minutes > 0 && minutes < max ? minutes : max));
			status(pl, "1", "", now);
			return o("result", 0);
		case "xyn_getChargeInfo":
			r = a.optJSONObject("session");
			if (r == null) {
				return o("result", o("status", "1"));
			}
			long seconds = (now - r.getLong("start")) / 1000;
			return o("result", o("status", "0", "seconds", seconds, "used_kwh", round(r.getDouble("power") * seconds / 3600), "pile_code",
					r.getString("pile_code"), "unit_price", r.getDouble("cost")));
		case "xyn_endCharge":
			if (!a.has("session")) {
				return o("result", 1, "reason", "当前没有正在进行的充电");
			}
			return o("result", 0, "info", finish(a, now));
		case "xyn_getTransactionRecord":
			return reversed(a.getJSONArray("transactions"));
		case "xyn_getPayInfo":
			double money = p.optDouble("money");
			if (!(money > 0)) {
				throw new IllegalStateException("充值金额不正确");
			}
			String order = "CZ" + fmt("yyyyMMddHHmmssSSS", now);
			if (p.optInt("type") == 1) {
				return o("result", o("appid", "", "partnerid", "", "prepayid", order, "noncestr", Long.toHexString(random.nextLong()), "timestamp",
						String.valueOf(now / 1000), "package", "Sign=WXPay", "sign", ""));
			}
			return o("result", "out_trade_no=\"" + order + "\"&subject=\"账户充值\"&body=\"" + phone + "\"&total_fee=\"" + String.format("%.2f", money)
					+ "\"&payment_type=\"1\"&_input_charset=\"utf-8\"");
		case "xyn_collectBp":
			a.getJSONObject("favourites").put(String.valueOf(p.getInt("bp_id")), now);
			return o("result", 1);
		case "xyn_uncollectBp":
			a.getJSONObject("favourites").remove(String.valueOf(p.getInt("bp_id")));
			return o("result", 1);
		case "xyn_getCollectionList":
			JSONArray ids = new JSONArray();
			JSONObject fav = a.getJSONObject("favourites");
			for (Iterator<String> i = fav.keys(); i.hasNext(); ) {
				String id = i.next();
				if (fav.getLong(id) > since(p)) {
					ids.put(Integer.parseInt(id));
				}
			}
			return o("syn_time", fmt(SYNC, now), "dataList", ids);
		case "xyn_getInvoiceAmount":
			return o("amount", a.getDouble("invoice_amount"));
		case "xyn_getInvoiceList":
			return o("dataList", reversed(a.getJSONArray("invoices")));
		case "xyn_getDefaultInvoiceInfo":
			return a.has("invoice_info") ? a.getJSONObject("invoice_info") : new JSONObject();
		case "xyn_saveInvoice":
			double amount = round(p.optDouble("amount"));
			if (!(amount > 0) || amount > a.getDouble("invoice_amount")) {
				throw new IllegalStateException("开票金额超出可开票金额");
			}
			double fee = amount < settings.getDouble("free_courier_from") ? settings.getDouble("courier_cost") : 0;
			if (fee > a.getDouble("balance")) {
				return o("result", 0, "courier_cost", fee);
			} else if (fee > 0) {
				a.put("balance", round(a.getDouble("balance") - fee));
				a.getJSONArray("transactions").put(o("time", fmt(TIME, now), "amount", 0 - fee, "type", "快递费", "disp", "发票快递费", "name", JSONObject.NULL));
			}
			a.put("invoice_amount", round(a.getDouble("invoice_amount") - amount));
			String[] fields = {"head", "addressee", "addressee_phone", "address"};
			a.getJSONArray("invoices").put(new JSONObject(p, fields).put("content", p.optString("content")).put("apply_time", fmt(TIME, now))
					.put("amount", amount).put("courier_company", "").put("courier_number", "").put("courier_cost", fee).put("status", 0));
			if (p.optBoolean("default_info")) {
				a.put("invoice_info", new JSONObject(p, fields));
			}
			return o("result", 1, "courier_cost", fee);
		case "xyn_getCarInfo":
			return o("result", a.getJSONArray("cars"));
		case "xyn_addCar":
			a.getJSONArray("cars").put(new JSONObject().put("id", ++nextId));
			p.put("id", nextId);
			// fall through: the new car takes the fields like an edit
		case "xyn_editCarInfo":
			for (JSONObject car : objs(a.getJSONArray("cars"))) {
				if (car.getInt("id") == p.optInt("id")) {
					car.put("brand", p.optString("brand")).put("models", p.optString("models")).put("licence_plate", p.optString("licence_plate"));
					return o("result", 0, "id", car.getInt("id"));
				}
			}
			return o("result", 1);
		case "xyn_deleteCar":
			for (JSONObject owner : accounts.values()) {
				JSONArray cars = owner.getJSONArray("cars");
				for (int i = 0; i < cars.length(); i++) {
					if (cars.getJSONObject(i).getInt("id") == p.optInt("id")) {
						cars.remove(i);
						return o("result", 0);
					}
				}
			}
			return o("result", 1);
		case "xyn_saveHeadPortrait":
		case "xyn_saveCustomInfo":
			for (String k : new String[] {"nickname", "mail", "head_portrait", "gender", "birthday"}) {
				if (p.has(k)) {
					a.put(k, p.get(k));
				}
			}
			return o("result", 1);
		case "xyn_saveRepairInfo":
			status(pile(p.optString("pile_code")), "3", "", now);
			// fall through: the report is kept like feedback
		case "xyn_saveQuestion":
			received.put(p.put("time", fmt(TIME, now)));
			System.out.println("ChargeServer: received " + p);
			return o("result", 1);
		}
		throw new IllegalStateException("未知的接口: " + m);
	}

	/** 0 ok (the code is used up), 1 wrong code, 2 expired, 3 no code was sent to that phone. */
	private static int check(String phone, String code, long now) throws Exception {
		JSONObject c = codes.get(phone);
		if (c == null) {
			return 3;
		} else if (now - c.getLong("t") > settings.getLong("code_valid_minutes") * 60000) {
			return 2;
		} else if (!c.getString("code").equals(code)) {
			return 1;
		}
		codes.remove(phone);
		return 0;
	}

	private static long end(JSONObject session) throws Exception {
		return session.getLong("start") + (long) (session.getDouble("minutes") * 60000);
	}

	/** Ends a charging session at time end: takes the amount from the balance, records it, frees the pile. */
	private static JSONObject finish(JSONObject a, long end) throws Exception {
		JSONObject s = (JSONObject) a.remove("session");
		long seconds = (end - s.getLong("start")) / 1000;
		double kwh = round(s.getDouble("power") * seconds / 3600), amount = Math.min(round(kwh * s.getDouble("cost")), a.getDouble("balance"));
		a.put("balance", round(a.getDouble("balance") - amount));
		a.put("invoice_amount", round(a.getDouble("invoice_amount") + amount));
		a.getJSONArray("transactions").put(o("time", fmt(TIME, end), "amount", 0 - amount, "type", "充电", "disp", "充电桩 " + s.getString("pile_code"),
				"name", s.getString("name"), "unit_price", s.getDouble("cost"), "kwh", kwh));
		JSONObject pl = pile(s.getString("pile_code"));
		if ("1".equals(pl.getString("status"))) {
			status(pl, "0", "", end);
		}
		return o("kwh", kwh, "actual_time", (seconds + 59) / 60, "amount", amount);
	}

	/** Items changed after since (of one city when city is given): {syn_time, dataList, deleteList}. */
	private static JSONObject sync(JSONArray items, String city, long since, long now) throws Exception {
		JSONArray data = new JSONArray(), deleted = new JSONArray();
		for (JSONObject o : objs(items)) {
			if ((city == null || city.equals(city(o.getString("city")))) && o.getLong("t") > since) {
				if (o.optBoolean("deleted")) {
					deleted.put(o.getInt("id"));
				} else {
					data.put(view(o));
				}
			}
		}
		return o("syn_time", fmt(SYNC, now), "dataList", data, "deleteList", deleted);
	}

	private static JSONObject view(JSONObject o) throws Exception {
		JSONObject v = new JSONObject();
		for (Iterator<String> i = o.keys(); i.hasNext(); ) {
			String k = i.next();
			if (!k.equals("t") && !k.equals("deleted") && !k.equals("piles")) {
				v.put(k, o.get(k));
			}
		}
		return v;
	}

	private static JSONObject pile(String code) throws Exception {
		for (JSONObject st : objs(seed.getJSONArray("stations"))) {
			for (JSONObject pl : objs(st.getJSONArray("piles"))) {
				if (pl.getString("code").equals(code)) {
					return pl;
				}
			}
		}
		throw new IllegalStateException("充电桩" + code + "不存在");
	}

	private static JSONObject station(JSONObject pile) throws Exception {
		for (JSONObject st : objs(seed.getJSONArray("stations"))) {
			if (st.getInt("id") == pile.getInt("bp_point")) {
				return st;
			}
		}
		return null;
	}

	private static void status(JSONObject pile, String status, String phone, long time) throws Exception {
		pile.put("status", status).put("reserve_phone", phone).put("operate_time", fmt(TIME, time));
	}

	private static String city(String city) {
		return city.endsWith("市") ? city.substring(0, city.length() - 1) : city;
	}

	private static long since(JSONObject p) {
		try {
			return new SimpleDateFormat(SYNC).parse(p.optString("syn_time")).getTime();
		} catch (ParseException e) {
			return -1;
		}
	}

	/** The server clock: wall time plus the test offset, strictly increasing so sync times never miss a change. */
	private static long now() {
		last = Math.max(System.currentTimeMillis() + offset, last + 1);
		return last;
	}

	private static String fmt(String pattern, long time) {
		return new SimpleDateFormat(pattern).format(new Date(time));
	}

	private static double round(double v) {
		return Math.round(v * 100) / 100.0;
	}

	private static JSONObject o(Object... kv) throws Exception {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) {
			o.put((String) kv[i], kv[i + 1]);
		}
		return o;
	}

	private static List<JSONObject> objs(JSONArray a) throws Exception {
		List<JSONObject> list = new ArrayList<>();
		for (int i = 0; i < a.length(); i++) {
			list.add(a.getJSONObject(i));
		}
		return list;
	}

	private static JSONArray reversed(JSONArray a) throws Exception {
		JSONArray r = new JSONArray();
		for (int i = a.length() - 1; i >= 0; i--) {
			r.put(a.get(i));
		}
		return r;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) {
			b.write(buf, 0, n);
		}
		in.close();
		return new String(b.toByteArray(), UTF_8);
	}
}
