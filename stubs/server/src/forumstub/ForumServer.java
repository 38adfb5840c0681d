// Stands in for every server the app calls: the forum API hosts, the sign-in service, the ad
// service and the image hosts. One JDK-only HTTP(S) server on ports 80 and 443; the hosts file
// stubs/hosts points every host name the app uses here, and stubs/server/truststore.p12 trusts
// its certificate (stubs/server/server.p12). The caller is known only by the login cookies
// MB_BAHAID + MB_BAHARUNE, checked against the rune that APP_doLogin issued.
//
// Standalone (from the project root, as root for ports 80/443):
//   javac -d /tmp/forumstub stubs/server/src/forumstub/*.java
//   java -cp /tmp/forumstub forumstub.ForumServer [httpPort httpsPort]
// In-process (tests): ForumServer.start(), then reset() between tests.
package forumstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

@SuppressWarnings("unchecked")
public final class ForumServer {

	private static final char[] PASSWORD = "changeit".toCharArray();
	private static ForumServer running;

	private final File dir;
	private final Object remote;   // the serving instance when it lives in another class loader
	private Store store;
	private ForumApi api;
	private SignIn signIn;
	private Assets assets;
	private boolean verbose;

	private ForumServer(File dir) throws IOException {
		this.dir = dir;
		this.remote = null;
		load();
	}

	private ForumServer(Object remote) {
		this.dir = null;
		this.remote = remote;
	}

	public static void main(String[] args) throws Exception {
		ForumServer server = new ForumServer(dir());
		server.verbose = true;
		int http = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		int https = args.length > 1 ? Integer.parseInt(args[1]) : 443;
		String bind = System.getProperty("forumstub.bind", "127.0.0.1");
		server.listen(bind, http, https);
		System.out.println("Forum server replacement on " + bind + ": http " + http + ", https " + https + ", seed " + new File(server.dir, "seed.json"));
	}

	/**
	 * Starts the server once per JVM on 127.0.0.1:80 and :443 (-Dforumstub.bind names another address) and returns it. The seed and key
	 * store are found in the directory named by -Dforumstub.dir, else stubs/server under the
	 * working directory. When this class was loaded by a child class loader (a test sandbox),
	 * the server runs in the system class loader's copy and this instance forwards to it.
	 */
	public static synchronized ForumServer start() {
		if (running != null) return running;
		try {
			ClassLoader system = ClassLoader.getSystemClassLoader();
			if (ForumServer.class.getClassLoader() != system) {
				try {
					Class<?> c = system.loadClass(ForumServer.class.getName());
					if (c != ForumServer.class) {
						running = new ForumServer(c.getMethod("start").invoke(null));
						return running;
					}
				} catch (ClassNotFoundException e) {
					// not on the system class path: serve from this class loader
				}
			}
			ForumServer server = new ForumServer(dir());
			// Started from a daemon thread, the server's threads are daemons and do not keep the JVM alive.
			Exception[] failure = new Exception[1];
			Thread t = new Thread(() -> {
				try {
					server.listen(System.getProperty("forumstub.bind", "127.0.0.1"), 80, 443);
				} catch (Exception e) {
					failure[0] = e;
				}
			});
			t.setDaemon(true);
			t.start();
			t.join();
			if (failure[0] != null) throw failure[0];
			running = server;
			return running;
		} catch (Exception e) {
			throw new IllegalStateException("forum server replacement failed to start", e);
		}
	}

	private static File dir() {
		String d = System.getProperty("forumstub.dir");
		File f = d != null ? new File(d) : new File("stubs/server");
		if (!new File(f, "seed.json").isFile() && new File("seed.json").isFile()) f = new File(".");
		return f.getAbsoluteFile();
	}

	private void load() throws IOException {
		String seed = new String(Files.readAllBytes(new File(dir, "seed.json").toPath()), StandardCharsets.UTF_8);
		store = new Store((Map<String, Object>) Json.parse(seed));
		api = new ForumApi(store);
		signIn = new SignIn(store);
		assets = new Assets(store);
	}

	/** Reloads the seed: everything the app wrote and every issued rune is gone. */
	public void reset() {
		if (remote != null) {
			call("reset");
			return;
		}
		synchronized (this) {
			try {
				load();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private void listen(String bind, int httpPort, int httpsPort) throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(dir, "server.p12"))) {
			keys.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD);
		SSLContext ssl;
		try {
			ssl = SSLContext.getInstance("TLS", "SunJSSE");
		} catch (Exception e) {
			ssl = SSLContext.getInstance("TLS");
		}
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpServer http = HttpServer.create(new InetSocketAddress(bind, httpPort), 50);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(bind, httpsPort), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer s : new HttpServer[] {http, https}) {
			s.createContext("/", this::serve);
			s.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "forumstub");
				t.setDaemon(true);
				return t;
			}));
			s.start();
		}
	}

	// ---------------------------------------------------------------- requests

	/** The parameters of one request: query, form body or multipart parts. */
	public static final class Request {
		final Map<String, List<String>> params = new LinkedHashMap<>();
		final Map<String, byte[]> files = new LinkedHashMap<>();
		String user;   // the signed-in caller, or null

		void add(String k, String v) {
			params.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
		}

		/** The value of k, also when it came as k[] or k[N]; null when absent. */
		String p(String k) {
			List<String> v = params.get(k);
			if (v != null) return v.get(0);
			List<String> l = list(k);
			return l.isEmpty() ? null : l.get(0);
		}

		String p(String k, String fallback) {
			String v = p(k);
			return v == null ? fallback : v;
		}

		/** A number parameter; 0 when absent or not a number. */
		long n(String k) {
			try {
				String v = p(k);
				return v == null ? 0 : Long.parseLong(v.trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		/** A list parameter sent as k, k[] or k[0], k[1], ... (in index order). */
		List<String> list(String k) {
			List<String> out = new ArrayList<>(params.getOrDefault(k, new ArrayList<>()));
			out.addAll(params.getOrDefault(k + "[]", new ArrayList<>()));
			TreeMap<Long, String> indexed = new TreeMap<>();
			for (Map.Entry<String, String> e : keyed(k).entrySet()) {
				if (e.getKey().matches("\\d+")) indexed.put(Long.parseLong(e.getKey()), e.getValue());
			}
			out.addAll(indexed.values());
			return out;
		}

		/** The parameters k[key]=value as key -> value (e.g. ordernum[60076]=1). */
		Map<String, String> keyed(String k) {
			Map<String, String> out = new LinkedHashMap<>();
			for (Map.Entry<String, List<String>> e : params.entrySet()) {
				String name = e.getKey();
				if (name.startsWith(k + "[") && name.endsWith("]") && name.length() > k.length() + 2) {
					out.put(name.substring(k.length() + 1, name.length() - 1), e.getValue().get(0));
				}
			}
			return out;
		}
	}

	private static void parseForm(Request r, String form) {
		if (form == null || form.isEmpty()) return;
		for (String pair : form.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			r.add(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	private static void parseMultipart(Request r, byte[] body, String contentType) {
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
		if (!m.find()) return;
		String all = new String(body, StandardCharsets.ISO_8859_1);   // one char per byte
		for (String part : all.split(Pattern.quote("--" + m.group(1)))) {
			if (part.startsWith("\r\n")) part = part.substring(2);
			int split = part.indexOf("\r\n\r\n");
			if (split < 0) continue;
			String head = part.substring(0, split);
			String data = part.substring(split + 4);
			if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
			if (!name.find()) continue;
			byte[] bytes = data.getBytes(StandardCharsets.ISO_8859_1);
			if (head.contains("filename=")) r.files.put(name.group(1), bytes);
			else r.add(name.group(1), new String(bytes, StandardCharsets.UTF_8));
		}
	}

	/** The user named by MB_BAHAID when MB_BAHARUNE is a rune this server issued to that user. */
	private String caller(HttpExchange ex) {
		String id = null;
		String rune = null;
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
			for (String c : header.split(";")) {
				int eq = c.indexOf('=');
				if (eq < 0) continue;
				String k = c.substring(0, eq).trim();
				String v = c.substring(eq + 1).trim().replaceAll("^\"|\"$", "");
				if (k.equals("MB_BAHAID")) id = URLDecoder.decode(v, StandardCharsets.UTF_8);
				if (k.equals("MB_BAHARUNE")) rune = v;
			}
		}
		String owner = rune == null ? null : store.runes.get(rune);
		return owner != null && owner.equalsIgnoreCase(id) ? owner : null;
	}

	private void serve(HttpExchange ex) throws IOException {
		try (ex) {
			String path = ex.getRequestURI().getPath();
			String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
			Request r = new Request();
			parseForm(r, ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			if (type.startsWith("multipart/form-data")) parseMultipart(r, body, type);
			else parseForm(r, new String(body, StandardCharsets.UTF_8));
			String name = path.substring(path.lastIndexOf('/') + 1);

			byte[] out = null;
			String contentType = "application/json; charset=UTF-8";
			synchronized (this) {
				r.user = caller(ex);
				Object answer = null;
				if (path.startsWith("/mobile_app/") && name.endsWith(".php")) answer = api.handle(name, r);
				else if (path.startsWith("/api/APP_")) answer = signIn.handle(name, r);
				else if (path.equals("/JS/ad/mobileBigBanner.json")) answer = assets.ads();
				else if (Assets.imageType(path) != null) {
					out = assets.image(host, path);
					contentType = Assets.imageType(path);
				}
				if (answer instanceof String) {
					out = ((String) answer).getBytes(StandardCharsets.UTF_8);
					contentType = "text/html; charset=UTF-8";
				} else if (answer != null) {
					out = Json.write(answer).getBytes(StandardCharsets.UTF_8);
				}
			}
			if (verbose) System.out.println(ex.getRequestMethod() + " " + host + path + " " + r.params.keySet() + " user=" + r.user + (out == null ? " -> 404" : ""));
			if (out == null) {
				out = ("Not found: " + path).getBytes(StandardCharsets.UTF_8);
				contentType = "text/plain; charset=UTF-8";
				ex.getResponseHeaders().set("Content-Type", contentType);
				ex.sendResponseHeaders(404, out.length);
			} else {
				ex.getResponseHeaders().set("Content-Type", contentType);
				ex.sendResponseHeaders(200, out.length);
			}
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e instanceof IOException ? (IOException) e : new IOException(e);
		}
	}

	// ---------------------------------------------------------------- what the server now holds (for tests)

	private Object call(String method, Object... args) {
		try {
			for (Method m : remote.getClass().getMethods()) {
				if (m.getName().equals(method) && m.getParameterCount() == args.length) return m.invoke(remote, args);
			}
			throw new NoSuchMethodException(method);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A detached copy made of JDK types only (maps, lists, strings, numbers, booleans). */
	private static <T> T copy(Object live) {
		return (T) Json.parse(Json.write(live));
	}

	/** The topics of a board (also deleted ones): bsn, snA, subboard, title, top, locked, lock_reason, deleted, dreason, mindflag, ... */
	public List<Map<String, Object>> topics(long bsn) {
		if (remote != null) return (List<Map<String, Object>>) call("topics", bsn);
		synchronized (this) {
			return copy(Store.filter(store.topics, t -> Store.l(t, "bsn") == bsn));
		}
	}

	/** The floors of a topic in order: sn, position, author, title, content, state, dreason, extract, marked, plus gp, bp, comments. */
	public List<Map<String, Object>> floors(long bsn, long snA) {
		if (remote != null) return (List<Map<String, Object>>) call("floors", bsn, snA);
		synchronized (this) {
			List<Map<String, Object>> out = new ArrayList<>();
			for (Map<String, Object> p : store.floors(bsn, snA)) {
				Map<String, Object> c = copy(p);
				c.put("gp", (long) store.votes(p, 1));
				c.put("bp", (long) store.votes(p, 2));
				c.put("comments", (long) store.commentCount(p));
				out.add(c);
			}
			return out;
		}
	}

	/** The comments of a post (also deleted ones: state "deleted", del = reason). */
	public List<Map<String, Object>> comments(long bsn, long snB) {
		if (remote != null) return (List<Map<String, Object>>) call("comments", bsn, snB);
		synchronized (this) {
			return copy(Store.filter(store.comments, c -> Store.l(c, "bsn") == bsn && Store.l(c, "snB") == snB));
		}
	}

	/** The GP (type 1) and BP (type 2) votes on a post: userid, type. */
	public List<Map<String, Object>> votes(long bsn, long snB) {
		if (remote != null) return (List<Map<String, Object>>) call("votes", bsn, snB);
		synchronized (this) {
			return copy(Store.filter(store.votes, v -> Store.l(v, "bsn") == bsn && Store.l(v, "snB") == snB));
		}
	}

	/** A user's bookmarked boards (bsn) in the user's order. */
	public List<Long> bookmarks(String userid) {
		if (remote != null) return (List<Long>) call("bookmarks", userid);
		synchronized (this) {
			return new ArrayList<>(store.bookmarksOf(userid));
		}
	}

	/** The reports of a board: asn, area (forum_C post / forum comment), snA, snB, comment, open, reports [{userid, reason, date}]. */
	public List<Map<String, Object>> accusations(long bsn) {
		if (remote != null) return (List<Map<String, Object>>) call("accusations", bsn);
		synchronized (this) {
			return copy(Store.filter(store.accusations, a -> Store.l(a, "bsn") == bsn));
		}
	}

	/** A user's notifications (tab, title, msg, link, unread, code, ...) with the current switch of their source. */
	public List<Map<String, Object>> notifications(String userid) {
		if (remote != null) return (List<Map<String, Object>>) call("notifications", userid);
		synchronized (this) {
			List<Map<String, Object>> out = new ArrayList<>();
			for (Map<String, Object> n : Store.filter(store.notifications, x -> Store.s(x, "userid").equalsIgnoreCase(userid))) {
				Map<String, Object> c = copy(n);
				c.put("switch", (long) store.switches.getOrDefault(Store.switchKey(userid, n), 0));
				out.add(c);
			}
			return out;
		}
	}

	/** The push registration ids a user registered (gcm_register). */
	public List<String> registrations(String userid) {
		if (remote != null) return (List<String>) call("registrations", userid);
		synchronized (this) {
			return new ArrayList<>(store.registrations.getOrDefault(s(store.user(userid)), new ArrayList<>()));
		}
	}

	/** The extract tree of a board: sn, parent, type (D folder / F file), title, wtime, author, content. */
	public List<Map<String, Object>> extracts(long bsn) {
		if (remote != null) return (List<Map<String, Object>>) call("extracts", bsn);
		synchronized (this) {
			return copy(Store.filter(store.extracts, e -> Store.l(e, "bsn") == bsn));
		}
	}

	/** A user's uploaded pictures: id, url, thumbnail, size (bytes), date, and width and height when the bytes are a picture. */
	public List<Map<String, Object>> uploads(String userid) {
		if (remote != null) return (List<Map<String, Object>>) call("uploads", userid);
		synchronized (this) {
			List<Map<String, Object>> out = new ArrayList<>();
			for (Map<String, Object> u : Store.filter(store.uploads, x -> Store.s(x, "userid").equalsIgnoreCase(userid))) {
				Map<String, Object> o = Json.obj("id", Store.l(u, "id"), "url", Store.s(u, "url"), "thumbnail", Store.s(u, "thumbnail"),
						"size", (long) ((byte[]) u.get("bytes")).length, "date", Store.s(u, "date"));
				try {
					java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream((byte[]) u.get("bytes")));
					if (img != null) {
						o.put("width", (long) img.getWidth());
						o.put("height", (long) img.getHeight());
					}
				} catch (IOException e) {
					// not a picture: no size
				}
				out.add(o);
			}
			return out;
		}
	}

	/** A seed user: userid, password, nickname, verify_id, gold, gp, and last_verify (ms) after a verify. */
	public Map<String, Object> user(String userid) {
		if (remote != null) return (Map<String, Object>) call("user", userid);
		synchronized (this) {
			Map<String, Object> u = store.user(userid);
			return u == null ? null : copy(u);
		}
	}

	/** Issues a rune for a seed user, as a sign-in with the right password does (for tests that start signed in). */
	public String signIn(String userid) {
		if (remote != null) return (String) call("signIn", userid);
		synchronized (this) {
			Map<String, Object> u = store.user(userid);
			if (u == null) throw new IllegalArgumentException("no such user: " + userid);
			return store.newRune(Store.s(u, "userid"));
		}
	}

	private static String s(Map<String, Object> m) {
		return m == null ? "" : Store.s(m, "userid");
	}
}
