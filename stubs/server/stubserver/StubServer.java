/*
 * Stand-in for the shop's backend (the "newapp" and "weixin" paths of every host name the app calls), its SMS
 * gateway (106.ihuyi.cn) and the pages and pictures they link to, for the tests and the local start.
 * http on 127.0.0.1:80 and https on 127.0.0.1:443 (keystore -Dstub.keystore, password -Dstub.password); the host
 * names reach it through -Djdk.net.hosts.file=stubs/hosts. State is in memory, seeded from -Dstub.data (stubs/data.json).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class StubServer {
	private static final Random RANDOM = new SecureRandom();
	private static boolean started;
	private static JSONObject data;
	private static Map<String, JSONObject> users;
	private static JSONArray orders;
	private static Map<String, String> codes, sms;
	private static int seq;

	private StubServer() {
	}

	/** Starts both listeners once, on daemon threads; later calls do nothing. */
	public static synchronized void start() {
		if (started) {
			return;
		}
		reset();
		Exception[] failure = new Exception[1];
		// Servers made on a daemon thread get daemon dispatcher threads.
		Thread maker = new Thread(() -> {
			try {
				HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
				SSLContext context = tls();
				// Sets up the JDK's TLS tables now: once Robolectric puts its own security provider first, they fail.
				context.createSSLEngine();
				https.setHttpsConfigurator(new HttpsConfigurator(context));
				for (HttpServer s : new HttpServer[] {HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0), https}) {
					s.createContext("/", StubServer::handle);
					s.setExecutor(Executors.newCachedThreadPool(r -> {
						Thread t = new Thread(r);
						t.setDaemon(true);
						return t;
					}));
					s.start();
				}
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		maker.setDaemon(true);
		maker.start();
		try {
			maker.join();
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		if (failure[0] != null) {
			throw new IllegalStateException("stub server did not start", failure[0]);
		}
		started = true;
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("stub server on 127.0.0.1:80 and 127.0.0.1:443");
		Thread.currentThread().join();
	}

	/** Drops every change and reloads the state from the data file. */
	public static synchronized void reset() {
		try {
			data = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("stub.data"))), UTF_8));
			users = new HashMap<>();
			JSONArray list = data.getJSONArray("users");
			for (int i = 0; i < list.length(); i++) {
				users.put(list.getJSONObject(i).getString("mobile"), list.getJSONObject(i));
			}
			orders = data.getJSONArray("orders");
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("stub data unreadable", e);
		}
		codes = new HashMap<>();
		sms = new HashMap<>();
		seq = 100;
	}

	/** The version code get_version.php reports as the newest. */
	public static synchronized void setLatestVersion(int code) {
		try {
			data.getJSONObject("version").put("version_code", code).put("version_name", code + ".0");
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The last code get_sms.php gave this mobile, or null. */
	public static synchronized String lastCode(String mobile) {
		return codes.get(mobile);
	}

	/** The last content the SMS gateway took for this mobile, or null. */
	public static synchronized String lastSms(String mobile) {
		return sms.get(mobile);
	}

	private static SSLContext tls() throws Exception {
		char[] password = System.getProperty("stub.password").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(factory.getKeyManagers(), null, null);
		return context;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String type = "application/json; charset=utf-8";
		byte[] out;
		try {
			Map<String, String> p = params(exchange);
			Object answer;
			synchronized (StubServer.class) {
				answer = answer(exchange.getRequestURI().getPath(), p);
			}
			if (answer == null) {
				status = 404;
				type = "text/plain; charset=utf-8";
				out = "not found".getBytes(UTF_8);
			} else if (answer instanceof byte[]) {
				type = "image/png";
				out = (byte[]) answer;
			} else {
				String text = answer.toString();
				if (text.startsWith("<html")) {
					type = "text/html; charset=utf-8";
				} else if (text.startsWith("<?xml")) {
					type = "text/xml; charset=utf-8";
				}
				out = text.getBytes(UTF_8);
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			type = "text/plain; charset=utf-8";
			out = String.valueOf(e).getBytes(UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, out.length);
		try (OutputStream body = exchange.getResponseBody()) {
			body.write(out);
		}
	}

	/** Query and form fields together (the SMS gateway takes its fields in the query). */
	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> p = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
		for (String part : (exchange.getRequestURI().getRawQuery() + "&" + body).split("&")) {
			int i = part.indexOf('=');
			if (i > 0) {
				p.put(URLDecoder.decode(part.substring(0, i), UTF_8), URLDecoder.decode(part.substring(i + 1), UTF_8));
			}
		}
		return p;
	}

	private static Object answer(String path, Map<String, String> p) throws Exception {
		if (path.startsWith("/img/")) {
			return png(path);
		}
		JSONObject pages = data.getJSONObject("pages");
		if (pages.has(path)) {
			return pages.getString(path);
		}
		String mobile = p.getOrDefault("mobile", "");
		JSONObject user = users.get(mobile);
		switch (path) {
		case "/webservice/sms.php": {
			boolean sent = "Submit".equals(p.get("method")) && !mobile.isEmpty() && !p.getOrDefault("content", "").isEmpty();
			if (sent) {
				sms.put(mobile, p.get("content"));
			}
			return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<SubmitResult><code>" + (sent ? "2" : "4081")
					+ "</code><msg>" + (sent ? "提交成功" : "参数不完整") + "</msg><smsid>" + (sent ? ++seq : 0)
					+ "</smsid></SubmitResult>";
		}
		case "/pay/page": {
			JSONObject order = order(null, p.get("order_sn"));
			return "<html><head><meta charset=\"utf-8\"><title>支付订单</title></head><body>"
					+ (order == null ? "<p>订单不存在</p>" : "<p>订单 " + order.getString("order_sn") + "，应付 "
							+ order.getString("amount") + " 元</p><p>在线支付暂未开通，订单仍为未支付。</p>")
					+ "</body></html>";
		}
		case "/api/newapp/get_data.php": {
			JSONArray left = new JSONArray().put(data.getJSONObject("header"));
			JSONArray right = new JSONArray().put(new JSONArray().put(data.getJSONArray("banners")));
			JSONArray groups = data.getJSONArray("groups");
			for (int i = 0; i < groups.length(); i++) {
				JSONArray submenu = groups.getJSONObject(i).getJSONArray("submenu"), cats = new JSONArray(), goods = new JSONArray();
				for (int j = 0; j < submenu.length(); j++) {
					cats.put(pick(submenu.getJSONObject(j), "cat_name"));
					JSONArray list = submenu.getJSONObject(j).getJSONArray("goods"), shown = new JSONArray();
					for (int k = 0; k < list.length(); k++) {
						shown.put(pick(list.getJSONObject(k), "goods_id", "goods_name", "price", "market_price", "unit", "pic"));
					}
					goods.put(shown);
				}
				left.put(pick(groups.getJSONObject(i), "name", "icon").put("submenu", cats));
				right.put(goods);
			}
			JSONObject config = new JSONObject(data.getJSONObject("config").toString())
					.put("order_num", String.valueOf(orders(mobile).length()))
					.put("redpaper_num", String.valueOf(usableRedpapers(user)))
					.put("reg_time", user == null ? "" : user.getString("reg_time"))
					.put("address_list", addresses(user));
			return ok(new JSONObject().put("location", location(p)).put("left", left).put("right", right).put("config", config));
		}
		case "/api/newapp/get_sms.php":
			return mobile.matches("1\\d{10}") ? ok(newCode(mobile)) : fail("手机号码格式不正确");
		case "/api/weixin/get_sms.php":
			if (!mobile.matches("1\\d{10}")) {
				return fail("验证码发送失败").put("errcode", "1013");
			}
			if (user != null && !"1".equals(p.get("skip_check"))) {
				return fail("该手机号已注册").put("errcode", "1012");
			}
			return ok(newCode(mobile));
		case "/api/newapp/login.php":
			if (!codes.containsKey(mobile)) {
				return fail("请先获取验证码");
			}
			if (user == null) {
				user = register(mobile);
			}
			return ok(new JSONObject().put("address_list", addresses(user)).put("order_num", String.valueOf(orders(mobile).length()))
					.put("redpaper_num", String.valueOf(usableRedpapers(user))).put("reg_time", user.getString("reg_time")));
		case "/api/weixin/check_mobile.php":
			return user == null ? ok("可以注册") : fail("该手机号已注册");
		case "/api/weixin/edit_pwd.php":
			if (!mobile.matches("1\\d{10}") || p.getOrDefault("pwd", "").isEmpty()) {
				return fail("密码修改失败");
			}
			(user == null ? register(mobile) : user).put("pwd", p.get("pwd"));
			return ok("密码修改成功");
		case "/api/newapp/get_address_list.php":
		case "/api/weixin/get_address_list.php":
			return ok(addresses(user));
		case "/api/newapp/set_address.php":
		case "/api/weixin/set_address.php":
			return user == null ? fail("请先登录") : setAddress(user, p);
		case "/api/weixin/set_consignee.php":
			if (user == null) {
				return fail("请先登录");
			}
			user.put("name", p.get("n")).put("tel", p.get("t")).put("address", p.get("a"));
			return ok("更新成功");
		case "/api/newapp/get_order_list.php":
		case "/api/weixin/get_order_list.php": {
			JSONArray list = orders(mobile), shown = new JSONArray();
			for (int i = list.length() - 1; i >= 0; i--) {
				shown.put(pick(list.getJSONObject(i), "order_sn", "status", "pay", "address", "amount", "order_time"));
			}
			return ok(shown);
		}
		case "/api/newapp/get_order_detail.php": {
			JSONObject order = order(mobile, p.get("order_sn"));
			return order == null ? fail("订单不存在")
					: ok(pick(order, "order_sn", "status", "pay", "address", "amount", "order_time", "goods"));
		}
		case "/api/newapp/pay_order.php": {
			JSONObject order = order(mobile, p.get("order_sn"));
			if (order == null) {
				return fail("订单不存在");
			}
			return order.getString("pay").equals("1") ? fail("订单已支付")
					: ok("http://api.orders.example/pay/page?order_sn=" + order.getString("order_sn"));
		}
		case "/api/weixin/place_order.php":
			return user == null ? fail("请先登录") : placeOrder(user, p);
		case "/api/weixin/check_coupon.php": {
			JSONObject coupon = coupon(p.get("code"));
			return coupon == null ? fail("优惠码无效") : ok(new JSONObject().put("price", coupon.getString("price")).put("cut", coupon.getString("cut")));
		}
		case "/api/weixin/get_redpaper_list.php": {
			if (user == null) {
				return fail("请先登录");
			}
			JSONArray list = user.getJSONArray("redpapers"), shown = new JSONArray();
			for (int i = 0; i < list.length(); i++) {
				shown.put(pick(list.getJSONObject(i), "id", "status", "title", "amount", "content", "content2", "overtime", "info", "color"));
			}
			JSONObject redpaper = data.getJSONObject("redpaper");
			return ok(pick(redpaper, "banner", "share").put("list", shown));
		}
		case "/api/weixin/receive_redpaper.php": {
			if (user == null) {
				return fail("请先登录");
			}
			if (user.optBoolean("received")) {
				return fail("您已经领取过了");
			}
			JSONObject paper = new JSONObject(data.getJSONObject("redpaper").getJSONObject("receive").toString())
					.put("id", String.valueOf(++seq)).put("status", "1");
			user.getJSONArray("redpapers").put(paper);
			user.put("received", true);
			return ok("领取成功，获得" + paper.getString("amount") + "元津贴");
		}
		case "/api/weixin/get_point.php":
			return user == null ? fail("请先登录")
					: ok(new JSONObject().put("point", user.getString("points")).put("rule", data.getString("point_rule")).put("status", "1"));
		case "/api/weixin/exchange_point.php": {
			if (user == null) {
				return fail("请先登录");
			}
			String point = p.getOrDefault("point", "");
			int n = point.matches("\\d{1,9}") ? Integer.parseInt(point) : 0;
			if (n == 0 || n % 1000 != 0) {
				return fail("请输入1000的整数倍！");
			}
			if (n > user.getInt("points")) {
				return fail("积分不足");
			}
			user.put("points", user.getInt("points") - n);
			user.getJSONArray("point_list").put(new JSONObject().put("status", "积分兑换").put("point", "-" + n).put("addtime", now("yyyy-MM-dd HH:mm")));
			return ok("兑换申请已提交");
		}
		case "/api/weixin/get_point_list.php": {
			JSONArray list = user == null ? new JSONArray() : user.getJSONArray("point_list"), shown = new JSONArray();
			for (int i = list.length() - 1; i >= 0; i--) {
				shown.put(list.get(i));
			}
			return ok(shown);
		}
		case "/api/weixin/get_first_cata_new.php": {
			JSONArray groups = data.getJSONArray("groups"), shown = new JSONArray();
			for (int i = 0; i < groups.length(); i++) {
				shown.put(pick(groups.getJSONObject(i), "id", "name", "desc", "icon").put("left", String.valueOf(i + 1)));
			}
			return ok(shown);
		}
		case "/api/newapp/get_goods_detail.php": {
			JSONObject goods = goods(p.get("goods_id"));
			return goods == null ? fail("商品不存在") : ok(pick(goods, "goods_name", "pic", "content", "price", "unit"));
		}
		case "/api/newapp/get_notice.php":
			return ok(data.getJSONArray("notices"));
		case "/api/newapp/feedback.php":
			if (p.getOrDefault("content", "").isEmpty()) {
				return fail("请填写反馈内容");
			}
			return ok("感谢您的反馈");
		case "/api/newapp/get_version.php": {
			JSONObject version = data.getJSONObject("version");
			return ok(new JSONObject().put("version_code", version.getString("version_code")).put("version_name", version.getString("version_name"))
					.put("url", version.getString("url")).put("info", version.getString("info")));
		}
		default:
			return null;
		}
	}

	/** add (name, tel, address, remark), edit and del by address_id or id. */
	private static JSONObject setAddress(JSONObject user, Map<String, String> p) throws JSONException {
		JSONArray list = user.getJSONArray("addresses");
		String action = p.getOrDefault("action", ""), id = p.getOrDefault("address_id", p.getOrDefault("id", ""));
		int at = -1;
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).getString("address_id").equals(id)) {
				at = i;
			}
		}
		if (action.equals("del") && at >= 0) {
			list.remove(at);
			return ok("删除成功");
		}
		if (!action.equals("add") && !(action.equals("edit") && at >= 0)) {
			return fail("地址不存在");
		}
		if (p.getOrDefault("address", "").isEmpty()) {
			return fail("请填写地址");
		}
		JSONObject address = action.equals("edit") ? list.getJSONObject(at)
				: new JSONObject().put("address_id", String.valueOf(++seq)).put("name", user.optString("name")).put("tel", user.getString("mobile")).put("remark", "");
		for (String key : new String[] {"name", "tel", "address", "remark"}) {
			if (p.containsKey(key)) {
				address.put(key, p.get(key));
			}
		}
		if (action.equals("add")) {
			list.put(address);
		}
		return ok("保存成功");
	}

	/** goods_list is [[goods_id,num],...]; the amount sent is the goods total, less red paper and coupon, plus freight. */
	private static JSONObject placeOrder(JSONObject user, Map<String, String> p) throws JSONException {
		JSONArray lines = new JSONArray(p.getOrDefault("goods_list", "[]")), goods = new JSONArray();
		for (int i = 0; i < lines.length(); i++) {
			JSONObject item = goods(lines.getJSONArray(i).getString(0));
			if (item == null || lines.getJSONArray(i).getInt(1) <= 0) {
				return fail("商品不存在");
			}
			goods.put(pick(item, "goods_name", "price").put("num", lines.getJSONArray(i).getString(1)));
		}
		if (goods.length() == 0) {
			return fail("请选择商品");
		}
		if (p.getOrDefault("address", "").isEmpty()) {
			return fail("请填写地址");
		}
		JSONObject paper = null;
		String paperId = p.getOrDefault("redpaper_id", "0");
		if (!paperId.isEmpty() && !paperId.equals("0")) {
			JSONArray papers = user.getJSONArray("redpapers");
			for (int i = 0; i < papers.length(); i++) {
				if (papers.getJSONObject(i).getString("id").equals(paperId) && papers.getJSONObject(i).getString("status").equals("1")) {
					paper = papers.getJSONObject(i);
				}
			}
			if (paper == null) {
				return fail("津贴不可用");
			}
		}
		JSONObject coupon = null;
		if (p.containsKey("code")) {
			coupon = coupon(p.get("code"));
			if (coupon == null) {
				return fail("优惠码无效");
			}
		}
		int amount = Integer.parseInt(p.getOrDefault("amount", "0"));
		amount -= paper == null ? 0 : paper.getInt("amount");
		amount -= coupon == null ? 0 : coupon.getInt("cut");
		amount = Math.max(amount, 0) + Integer.parseInt(p.getOrDefault("freight", "0"));
		if (paper != null) {
			paper.put("status", "0");
		}
		String sn = now("yyyyMMdd") + String.format("%05d", ++seq);
		orders.put(new JSONObject().put("mobile", user.getString("mobile")).put("order_sn", sn).put("status", "待发货").put("pay", "0")
				.put("address", p.get("address")).put("amount", String.valueOf(amount)).put("order_time", now("yyyy-MM-dd HH:mm"))
				.put("goods", goods));
		return ok(sn);
	}

	private static JSONObject register(String mobile) throws JSONException {
		JSONObject user = new JSONObject().put("mobile", mobile).put("reg_time", now("yyyy-MM-dd")).put("points", 0)
				.put("point_list", new JSONArray()).put("addresses", new JSONArray()).put("redpapers", new JSONArray());
		users.put(mobile, user);
		return user;
	}

	private static String newCode(String mobile) {
		String code = String.valueOf(1000 + RANDOM.nextInt(9000));
		codes.put(mobile, code);
		return code;
	}

	/** The address the app sent, else the nearest known place to lat/lng. */
	private static String location(Map<String, String> p) throws JSONException {
		if (!p.getOrDefault("address", "").isEmpty()) {
			return p.get("address");
		}
		double lat = Double.parseDouble(p.getOrDefault("lat", "0")), lng = Double.parseDouble(p.getOrDefault("lng", "0"));
		JSONArray places = data.getJSONArray("places");
		JSONObject nearest = places.getJSONObject(0);
		for (int i = 1; i < places.length(); i++) {
			JSONObject place = places.getJSONObject(i);
			if (Math.hypot(place.getDouble("lat") - lat, place.getDouble("lng") - lng)
					< Math.hypot(nearest.getDouble("lat") - lat, nearest.getDouble("lng") - lng)) {
				nearest = place;
			}
		}
		return nearest.getString("name");
	}

	private static JSONArray addresses(JSONObject user) throws JSONException {
		JSONArray list = user == null ? new JSONArray() : user.getJSONArray("addresses"), shown = new JSONArray();
		for (int i = 0; i < list.length(); i++) {
			JSONObject address = list.getJSONObject(i);
			shown.put(pick(address, "address_id", "name", "tel", "address", "remark").put("id", address.getString("address_id")));
		}
		return shown;
	}

	private static int usableRedpapers(JSONObject user) throws JSONException {
		int n = 0;
		JSONArray list = user == null ? new JSONArray() : user.getJSONArray("redpapers");
		for (int i = 0; i < list.length(); i++) {
			n += list.getJSONObject(i).getString("status").equals("1") ? 1 : 0;
		}
		return n;
	}

	private static JSONArray orders(String mobile) throws JSONException {
		JSONArray list = new JSONArray();
		for (int i = 0; i < orders.length(); i++) {
			if (orders.getJSONObject(i).getString("mobile").equals(mobile)) {
				list.put(orders.getJSONObject(i));
			}
		}
		return list;
	}

	/** The order with this number, of this mobile unless mobile is null. */
	private static JSONObject order(String mobile, String sn) throws JSONException {
		for (int i = 0; i < orders.length(); i++) {
			JSONObject order = orders.getJSONObject(i);
			if (order.getString("order_sn").equals(sn) && (mobile == null || order.getString("mobile").equals(mobile))) {
				return order;
			}
		}
		return null;
	}

	private static JSONObject goods(String id) throws JSONException {
		JSONArray groups = data.getJSONArray("groups");
		for (int i = 0; i < groups.length(); i++) {
			JSONArray submenu = groups.getJSONObject(i).getJSONArray("submenu");
			for (int j = 0; j < submenu.length(); j++) {
				JSONArray list = submenu.getJSONObject(j).getJSONArray("goods");
				for (int k = 0; k < list.length(); k++) {
					if (list.getJSONObject(k).getString("goods_id").equals(id)) {
						return list.getJSONObject(k);
					}
				}
			}
		}
		return null;
	}

	private static JSONObject coupon(String code) throws JSONException {
		JSONArray list = data.getJSONArray("coupons");
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).getString("code").equals(code)) {
				return list.getJSONObject(i);
			}
		}
		return null;
	}

	/** A plain square in a colour of its own for every picture address. */
	private static byte[] png(String path) throws IOException {
		BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 32; x++) {
			for (int y = 0; y < 32; y++) {
				image.setRGB(x, y, path.hashCode() & 0xffffff | 0x808080);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static JSONObject pick(JSONObject from, String... keys) throws JSONException {
		JSONObject to = new JSONObject();
		for (String key : keys) {
			to.put(key, from.get(key));
		}
		return to;
	}

	private static String now(String pattern) {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern(pattern));
	}

	private static JSONObject ok(Object data) throws JSONException {
		return new JSONObject().put("success", "1").put("data", data);
	}

	private static JSONObject fail(String message) throws JSONException {
		return new JSONObject().put("success", "0").put("data", message);
	}
}
