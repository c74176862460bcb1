/*
 * Stand-in for the app's backend (the real server can't be had here): a small HTTP server on
 * 127.0.0.1 (com.sun.net.httpserver) that serves the URLs the app calls, from its own store
 * (Store, seeded from stubs/server/seed.json). The tests and the launcher start it in-process and
 * point the app's "default" environment at it (website server http://127.0.0.1:<port>/daltavex);
 * the login reply points the application and file servers at it too (/brm, /fileManager).
 *
 * Routing, after duplicate slashes are merged:
 *   .../fileManager/...                         FileHandler (uploads, stored files)
 *   .../shangtanservice.do, shangtanceservice.do  by _s (account, user, ...) then _m
 *   .../rs/b (商票行 "sc:app" 路由下的服务)         by _s (trade) then _m
 *   .../businessService.do                      service "business" by action
 *   .../mobileuser.do                           MobileUserHandler by action
 *   .../feedback.do, mobiledown.do, versionUpdate.do   by action
 *   .../intro/function_intro.html               IntroHandler (the help page)
 */
package server;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

public class StandInServer {

	/** 种子数据文件（相对于工程根目录） */
	private static final String SEED = "stubs/server/seed.json";

	private final Store store;
	/** _s 服务名 -> 处理类 */
	private final Map<String, Handler> services = new HashMap<String, Handler>();
	/** *.do 页面名 -> 处理类（按 action） */
	private final Map<String, Handler> pages = new HashMap<String, Handler>();
	private final FileHandler files;
	private HttpServer server;
	private int port;

	public StandInServer() throws IOException {
		store = new Store(new File(SEED));
		services.put("account", new AccountHandler(store));
		services.put("user", new UserHandler(store));
		services.put("shangtan", new ShangtanHandler(store));
		services.put("square", new SquareHandler(store));
		services.put("dlkHeart", new DlkHeartHandler(store));
		services.put("trade", new TradeHandler(store));
		services.put("company", new CompanyHandler(store));
		services.put("business", new BusinessHandler(store));
		new PteamHandler(store); // 订阅号：CompanyHandler 经 store.pteams 交给它
		pages.put("mobileuser.do", new MobileUserHandler(store));
		pages.put("feedback.do", new FeedbackHandler(store));
		pages.put("mobiledown.do", new MobileDownHandler(store));
		pages.put("versionUpdate.do", new VersionUpdateHandler(store));
		pages.put("function_intro.html", new IntroHandler(store));
		files = new FileHandler(store);
	}

	/** 在 127.0.0.1 的一个空闲端口上启动，返回端口 */
	public int start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		server.start();
		port = server.getAddress().getPort();
		System.out.println("[server] started at http://127.0.0.1:" + port + " (website http://127.0.0.1:" + port + "/daltavex)");
		return port;
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	public int getPort() {
		return port;
	}

	public Store getStore() {
		return store;
	}

	/** 最近发给该手机或邮箱、还未用掉的验证码（代替短信/邮件，测试读取用） */
	public String lastCode(String phoneOrMail) {
		return store.lastCode(phoneOrMail);
	}

	private void serve(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			Request req = new Request(exchange, port);
			synchronized (store) {
				reply = route(req);
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply = new Reply(500, "text/plain;charset=UTF-8", String.valueOf(e).getBytes("UTF-8"));
		}
		reply.send(exchange);
	}

	private Reply route(Request req) throws Exception {
		int f = req.path.indexOf("/fileManager/");
		if (f >= 0) {
			String name = req.path.substring(f + "/fileManager/".length());
			log(req, name);
			return files.handle(name, req);
		}
		String page = req.path.substring(req.path.lastIndexOf('/') + 1);
		if ("shangtanservice.do".equals(page) || "shangtanceservice.do".equals(page) || req.path.endsWith("/rs/b")) {
			return service(req, req.param("_s"), req.param("_m"));
		} else if ("businessService.do".equals(page)) {
			return service(req, "business", req.param("action"));
		}
		Handler handler = pages.get(page);
		if (handler == null) {
			log(req, "not found");
			return Reply.notFound();
		}
		log(req, req.param("action"));
		if ("mobileuser.do".equals(page)) {
			Reply invalid = checkToken(req);
			if (invalid != null) {
				return invalid;
			}
		}
		return handler.handle(req.param("action", ""), req);
	}

	private Reply service(Request req, String service, String method) throws Exception {
		log(req, service + "." + method);
		Reply invalid = checkToken(req);
		if (invalid != null) {
			return invalid;
		}
		Handler handler = services.get(service);
		return handler == null ? Reply.unknown() : handler.handle(method == null ? "" : method, req);
	}

	/**
	 * 带令牌（mtn）的请求：该帐号此后又登录过（令牌已换）时回 "INVALID|{extraInfo,lastmodifytime}"，
	 * 客户端据此打开 LogoutDialogActivity（在别的设备登录了）。
	 */
	private Reply checkToken(Request req) {
		String mtn = req.param("mtn");
		if (mtn == null || mtn.length() == 0 || "null".equals(mtn)) {
			return null;
		}
		Store.Account a = store.account(req.param("loginId"));
		if (a == null || a.token == null || a.token.equals(mtn)) {
			return null;
		}
		JSONObject info = new JSONObject(true);
		info.put("extraInfo", a.device);
		info.put("lastmodifytime", String.valueOf(a.loginTime));
		return Reply.text("INVALID|" + info.toJSONString());
	}

	private static void log(Request req, String what) {
		System.out.println("[server] " + req.method + " " + req.path + " " + what);
	}

	/** 单独运行：java server.StandInServer（在工程根目录下，读 stubs/server/seed.json） */
	public static void main(String[] args) throws IOException {
		new StandInServer().start();
	}
}
