package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the shop app's own server, which can't be had here: a small working replacement on
 * 127.0.0.1:PORT. Every call is a form POST whose a and b must be the app's identity (strings a
 * and b); a wrong one is refused (403). The shop's content is the data file shop.xml beside this
 * class; the server adds each member's own data and keeps its state in memory.
 *
 * Paths: /access (string get_url) answers the access point, /app/; /app/NAME answers the call NAME
 * (the endpoint strings such as xml_url are these names); /img/... answers a plain PNG.
 */
public class AppServer {

	public static final int PORT = 18080;
	public static final String BASE = "http://localhost:" + PORT + "/";
	public static final String APP_ID = "maruichi";
	public static final String APP_KEY = "9f3c2a7e51d84b06";

	/** The shop's content (a mymakeapp document without the member); tests may change it. */
	public String data;
	/** Registered members by member cd: element name to value. */
	public final Map<String, Map<String, String>> members = new LinkedHashMap<>();
	/** The push tokens registered, with the member cd of each. */
	public final Map<String, String> pushTokens = new HashMap<>();
	/** The coupons won: member cd, possession cd, coupon cd, used ("1") or not ("0"). */
	public final List<String[]> possessions = new ArrayList<>();
	private int draws;
	/** The waiting lists by shop number. */
	private final Map<String, List<String[]>> queues = new HashMap<>();
	/** The community board's posts: nickname and message. */
	public final List<String[]> board = new ArrayList<>();
	/** The last form posted to each call. */
	public final Map<String, Map<String, String>> lastPost = new HashMap<>();

	private final HttpServer http;

	private AppServer() throws IOException {
		try (InputStream in = AppServer.class.getResourceAsStream("shop.xml")) {
			data = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		http.createContext("/", this::handle);
	}

	public static AppServer start() throws IOException {
		AppServer server = new AppServer();
		server.http.start();
		return server;
	}

	public void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/img/")) {
				reply(exchange, 200, "image/png", png(path));
				return;
			}
			if (path.startsWith("/directions/")) {
				reply(exchange, 200, "application/json; charset=UTF-8", directions(exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8));
				return;
			}
			Map<String, String> form = form(exchange);
			if (path.startsWith("/page/") && exchange.getRequestMethod().equals("GET")) {
				reply(exchange, 200, "text/html; charset=UTF-8", page(path, "").getBytes(StandardCharsets.UTF_8));
				return;
			}
			if (!APP_ID.equals(form.get("a")) || !APP_KEY.equals(form.get("b"))) {
				reply(exchange, 403, "text/plain", "refused".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String call = path.substring(path.lastIndexOf('/') + 1);
			synchronized (this) {
				lastPost.put(call, form);
				if (path.startsWith("/page/")) {
					// an external system's page, posted to with the member
					reply(exchange, 200, "text/html; charset=UTF-8", page(path, "会員 " + escape(form.getOrDefault("c", "")) + " を受け付けました。").getBytes(StandardCharsets.UTF_8));
					return;
				}
				String type = call.equals("community") ? "text/html; charset=UTF-8" : "text/xml; charset=UTF-8";
				reply(exchange, 200, type, answer(call, form).getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private String answer(String call, Map<String, String> form) {
		switch (call) {
			case "access":
				return doc("<url>" + BASE + "app/</url>");
			case "xml":
				return data.replace("</mymakeapp>", memberXml(member(form.get("c"))) + MEMBER_SETTINGS + possessionXml(form.getOrDefault("c", "")) + "</mymakeapp>");
			case "receive_reserve":
				return reserveState(form.get("c"), form.getOrDefault("d", ""));
			case "send_reserve":
				return sendReserve(form);
			case "send_member":
				return register(form);
			case "send_validation_member":
				return validateIntroducer(form.getOrDefault("c", ""));
			case "send_point":
				return addPoint(form.getOrDefault("c", ""));
			case "send_lottery":
				return draw(form.getOrDefault("c", ""), form.getOrDefault("d", ""));
			case "send_sortition_coupon":
				return useCoupon(form.getOrDefault("c", ""), form.getOrDefault("e", ""));
			case "send_push":
				// the device's token (e), replacing its previous one (f), for the member g
				pushTokens.remove(form.getOrDefault("f", ""));
				pushTokens.put(form.getOrDefault("e", ""), form.getOrDefault("g", ""));
				return doc("<result>0</result>");
			case "geofence_push":
				return geofence(form.getOrDefault("c", ""));
			case "community":
				return community(form);
			default:
				return doc("<result>-1</result>");
		}
	}

	/** Registration: the guest (or the member c) gets a cd, an id and an introduction code. */
	String register(Map<String, String> form) {
		String name = form.getOrDefault("d", "");
		if (name.isEmpty()) {
			return doc("<result>-1</result>");
		}
		Map<String, String> member = members.get(form.getOrDefault("c", ""));
		if (member == null) {
			int number = members.size() + 1;
			member = new LinkedHashMap<>();
			member.put("cd", String.format("M%04d", number));
			member.put("id", String.valueOf(1000 + number));
			member.put("point", "0");
			member.put("is_temp", "0");
			member.put("is_admin", "0");
			member.put("introduction_cd", String.valueOf(5000 + number));
			members.put(member.get("cd"), member);
		}
		member.put("name", name);
		member.put("introducer", form.getOrDefault("e", ""));
		return doc("<result>1</result>" + memberXml(member) + MEMBER_SETTINGS);
	}

	/** 1 for a member's introduction code, 0 for an unknown one, -1 for one that is not digits. */
	String validateIntroducer(String code) {
		if (!code.matches("\\d+")) {
			return doc("<result>-1</result>");
		}
		for (Map<String, String> member : members.values()) {
			if (code.equals(member.get("introduction_cd"))) {
				return doc("<result>1</result>");
			}
		}
		return doc("<result>0</result>");
	}

	/** The point card: one point more for the member, who gets the new total. */
	String addPoint(String cd) {
		Map<String, String> member = members.get(cd);
		if (member == null) {
			return doc("<result>-1</result>");
		}
		member.put("point", String.valueOf(Integer.parseInt(member.get("point")) + 1));
		return doc("<result>1</result>" + memberXml(member));
	}

	/**
	 * The lottery of an event: the draws go round the event's coupons and then a miss; a won
	 * coupon is kept for the member, who gets the coupon cd ("0" for a miss) and the coupons owned.
	 */
	String draw(String cd, String eventNo) {
		if (!members.containsKey(cd)) {
			return doc("<result>-1</result>");
		}
		String event = data.substring(data.indexOf("<event_no>" + eventNo + "</event_no>"));
		String[] coupons = event.substring(0, event.indexOf("</coupon_list>")).split("<coupon_cd>");
		int pick = draws++ % coupons.length;
		String couponCd = "0";
		if (pick > 0) {
			couponCd = coupons[pick].substring(0, coupons[pick].indexOf("</coupon_cd>"));
			possessions.add(new String[] { cd, String.valueOf(possessions.size() + 1), couponCd, "0" });
		}
		return doc("<result>1</result><coupon_cd>" + couponCd + "</coupon_cd>" + possessionXml(cd));
	}

	/** Marks an owned coupon used: 1, or 2 when it was used already, -1 when the member has no such coupon. */
	String useCoupon(String cd, String possessionCd) {
		for (String[] owned : possessions) {
			if (owned[0].equals(cd) && owned[1].equals(possessionCd)) {
				if (owned[3].equals("1")) {
					return doc("<result>2</result>");
				}
				owned[3] = "1";
				return doc("<result>1</result>");
			}
		}
		return doc("<result>-1</result>");
	}

	String possessionXml(String cd) {
		StringBuilder xml = new StringBuilder("<possession_list>");
		for (String[] owned : possessions) {
			if (owned[0].equals(cd)) {
				xml.append("<coupon><possession_cd>").append(owned[1]).append("</possession_cd><coupon_cd>").append(owned[2])
						.append("</coupon_cd><is_use>").append(owned[3]).append("</is_use></coupon>");
			}
		}
		return xml.append("</possession_list>").toString();
	}

	/** A fence was entered or left: the fence's message, the item it links to, its colours. */
	String geofence(String key) {
		for (String fence : data.split("<geofencing_data>")) {
			if (fence.contains("<geo_key>" + key + "</geo_key>")) {
				return doc("<result>0</result><msg>" + tag(fence, "geo_msg") + "</msg><geo_index>" + tag(fence, "geo_index")
						+ "</geo_index><color>" + tag(fence, "geo_color") + "</color><is_notification>" + tag(fence, "is_notification")
						+ "</is_notification>");
			}
		}
		return doc("<result>-1</result>");
	}

	/** The reservation state of a shop for a member: the shop's settings, the queue and the member's place in it. */
	String reserveState(String shopNo, String memberCd) {
		String shop = shopBlock(shopNo);
		if (shop == null) {
			return doc("<result>-1</result>");
		}
		List<String[]> queue = queue(shopNo);
		int turn = 0;
		for (int i = 0; i < queue.size(); i++) {
			if (!memberCd.isEmpty() && queue.get(i)[0].equals(memberCd)) {
				turn = i + 1;
			}
		}
		StringBuilder body = new StringBuilder("<result>1</result>");
		body.append("<shop_no>").append(escape(shopNo)).append("</shop_no>");
		body.append("<wait_status>").append(turn > 0 ? "3" : tag(shop, "wait_status")).append("</wait_status>");
		body.append("<is_bluetus>").append(tag(shop, "is_bluetus")).append("</is_bluetus>");
		for (String name : new String[] { "possible_count", "msg_none", "msg_wait", "msg_guide", "msg_after", "msg_notice", "opening",
				"closing", "no_reception_bluetus_msg" }) {
			body.append('<').append(name).append('>').append(tag(data, name)).append("</").append(name).append('>');
		}
		body.append(data, data.indexOf("<bluetus>"), data.indexOf("</bluetus>") + "</bluetus>".length());
		body.append("<wait_group_count>").append(queue.size()).append("</wait_group_count>");
		body.append("<wait_time>").append(queue.size() * MINUTES_A_GROUP).append("</wait_time>");
		if (turn > 0) {
			body.append("<my_turn>").append(turn).append("</my_turn>");
			body.append("<my_wait_time>").append((turn - 1) * MINUTES_A_GROUP).append("</my_wait_time>");
		}
		return doc(body.toString());
	}

	static final int MINUTES_A_GROUP = 10;

	/** e = 1 queues the member (name f, group count g), e = 2 takes the member out. */
	String sendReserve(Map<String, String> form) {
		String shopNo = form.get("c");
		String memberCd = form.getOrDefault("d", "");
		if (shopBlock(shopNo) == null || memberCd.isEmpty()) {
			return doc("<result>-1</result>");
		}
		List<String[]> queue = queue(shopNo);
		queue.removeIf(entry -> entry[0].equals(memberCd));
		if ("1".equals(form.get("e"))) {
			queue.add(new String[] { memberCd, form.getOrDefault("f", ""), form.getOrDefault("g", "") });
		}
		return doc("<result>1</result>");
	}

	/** The waiting list of a shop: member cd, name and group count. */
	public List<String[]> queue(String shopNo) {
		return queues.computeIfAbsent(shopNo, no -> new ArrayList<>());
	}

	/** The data file's reserve_shop block of a shop, or null. */
	String shopBlock(String shopNo) {
		for (String block : data.split("<reserve_shop>")) {
			int end = block.indexOf("</reserve_shop>");
			if (end >= 0 && block.substring(0, end).contains("<shop_no>" + shopNo + "</shop_no>")) {
				return block.substring(0, end);
			}
		}
		return null;
	}

	/** The text of the first element of that name. */
	static String tag(String xml, String name) {
		int start = xml.indexOf("<" + name + ">");
		return start < 0 ? "" : xml.substring(start + name.length() + 2, xml.indexOf("</" + name + ">", start));
	}

	/** The community board: a post (nickname e, message f) is added, then the board is shown. */
	String community(Map<String, String> form) {
		String nickname = form.getOrDefault("e", "");
		String message = form.getOrDefault("f", "");
		if (!message.isEmpty()) {
			board.add(new String[] { nickname, message });
		}
		StringBuilder posts = new StringBuilder();
		for (String[] post : board) {
			posts.append("<li>").append(escape(post[0])).append(": ").append(escape(post[1])).append("</li>");
		}
		return page("/community", "<ul>" + posts + "</ul>");
	}

	/** The member's own settings, the same for every member here. */
	static final String MEMBER_SETTINGS = "<member_option><is_special>0</is_special><is_info>0</is_info></member_option>"
			+ "<member_type><sub_cd>1</sub_cd><type_name>レギュラー</type_name></member_type><member_parse_segment></member_parse_segment>";

	/** The registered member with that cd; an unknown or empty cd is a guest, with no cd, id or is_temp. */
	Map<String, String> member(String cd) {
		Map<String, String> member = cd == null ? null : members.get(cd);
		if (member == null) {
			member = new LinkedHashMap<>();
			member.put("point", "0");
			member.put("is_admin", "0");
		}
		return member;
	}

	static String memberXml(Map<String, String> member) {
		StringBuilder xml = new StringBuilder("<member>");
		for (Map.Entry<String, String> e : member.entrySet()) {
			if (e.getValue().isEmpty()) {
				continue;
			}
			xml.append('<').append(e.getKey()).append('>').append(escape(e.getValue())).append("</").append(e.getKey()).append('>');
		}
		return xml.append("</member>").toString();
	}

	static String doc(String body) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><mymakeapp>" + body + "</mymakeapp>";
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** The Directions route from origin to destination: one step, straight, polyline-encoded. */
	static String directions(String query) {
		Map<String, String> params = new HashMap<>();
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		String[] from = params.get("origin").split(",");
		String[] to = params.get("destination").split(",");
		StringBuilder points = new StringBuilder();
		long[] last = { 0, 0 };
		for (String[] point : new String[][] { from, to }) {
			for (int i = 0; i < 2; i++) {
				long value = Math.round(Double.parseDouble(point[i]) * 1e5);
				long delta = value - last[i];
				last[i] = value;
				long bits = delta < 0 ? ~(delta << 1) : delta << 1;
				while (bits >= 0x20) {
					points.append((char) ((0x20 | (bits & 0x1f)) + 63));
					bits >>= 5;
				}
				points.append((char) (bits + 63));
			}
		}
		String encoded = points.toString().replace("\\", "\\\\").replace("\"", "\\\"");
		return "{\"status\":\"OK\",\"routes\":[{\"legs\":[{\"steps\":[{\"polyline\":{\"points\":\"" + encoded + "\"}}]}]}]}";
	}

	/** A plain web page of the shop, with a line of its own. */
	static String page(String path, String line) {
		return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>丸一</title></head><body><h1>丸一</h1><p>"
				+ escape(path) + "</p><p>" + line + "</p><p><a href=\"tel:0312345678\">電話する</a></p></body></html>";
	}

	/** A plain solid PNG whose colour follows the path, so that images tell apart. */
	static byte[] png(String path) throws IOException {
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		Color color = Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.5f, 0.9f);
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				image.setRGB(x, y, color.getRGB());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.getResponseHeaders().set("Connection", "close");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
