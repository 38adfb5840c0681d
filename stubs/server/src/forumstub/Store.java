// Stands in for the forum's database: the one in-memory store behind every answer of the server
// replacement. Loaded from the seed file (seed.json) and changed by the app's writes. Rows are
// plain maps (the shapes of seed.json); every access goes through the server's single lock.
package forumstub;

import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Predicate;

@SuppressWarnings("unchecked")
public final class Store {

	/** Host of every image URL the server hands out (avatars, boards, thumbnails, uploads, ads). */
	public static final String IMG = "http://img.forum.example";

	final List<Map<String, Object>> categories;
	final List<String> defaultDeleteReasons;
	final Map<String, Object> ads;
	final Map<String, Map<String, Object>> users = new LinkedHashMap<>();   // key: lower-case userid
	final List<Map<String, Object>> boards = new ArrayList<>();
	final List<Map<String, Object>> topics = new ArrayList<>();
	final List<Map<String, Object>> posts = new ArrayList<>();         // floors of all topics
	final List<Map<String, Object>> comments = new ArrayList<>();
	final List<Map<String, Object>> votes = new ArrayList<>();         // {id, userid, bsn, snB, type}
	final List<Map<String, Object>> extracts = new ArrayList<>();      // {bsn, sn, parent, type, title, wtime, author, content}
	final List<Map<String, Object>> notifications = new ArrayList<>();
	final List<Map<String, Object>> accusations = new ArrayList<>();
	final List<Map<String, Object>> uploads = new ArrayList<>();       // {id, userid, bytes, url, thumbnail}
	final Map<String, List<Long>> bookmarks = new HashMap<>();         // userid -> bsn in the user's order
	final Map<String, Integer> switches = new HashMap<>();             // "userid|f_uid|f_type" -> notification switch
	final Map<String, List<String>> registrations = new HashMap<>();   // userid -> push registration ids
	final Map<String, String> runes = new HashMap<>();                 // rune -> userid
	final Map<String, int[]> challenges = new HashMap<>();             // sign-in token -> last issued (x, y)
	final Map<String, Map<String, Object>> editTokens = new HashMap<>(); // post1 code -> {pwd, userid, type, bsn, snA, snB}

	final SecureRandom random = new SecureRandom();
	private final long secret = random.nextLong();
	private long seq = 1;

	Store(Map<String, Object> seed) {
		categories = (List<Map<String, Object>>) seed.get("categories");
		defaultDeleteReasons = (List<String>) seed.get("default_delete_reasons");
		ads = (Map<String, Object>) seed.get("ads");
		for (Map<String, Object> u : list(seed, "users")) {
			users.put(s(u, "userid").toLowerCase(Locale.ROOT), u);
		}
		for (Map<String, Object> b : list(seed, "boards")) {
			boards.add(b);
			for (Map<String, Object> e : list(b, "extract")) {
				e.put("bsn", b.get("bsn"));
				extracts.add(e);
			}
			b.remove("extract");
		}
		for (Map<String, Object> t : list(seed, "topics")) {
			List<Map<String, Object>> floors = list(t, "floors");
			t.remove("floors");
			int position = 0;
			for (Map<String, Object> f : floors) {
				f.put("bsn", t.get("bsn"));
				f.put("snA", t.get("snA"));
				f.put("position", (long) ++position);
				f.put("title", position == 1 ? s(t, "title") : "Re: " + s(t, "title"));
				f.put("state", (b(f, "deleted") ? 1L : 0L) | (b(f, "hidden") ? 2L : 0L));
				for (Map<String, Object> c : list(f, "comments")) {
					c.put("bsn", t.get("bsn"));
					c.put("snB", f.get("sn"));
					c.put("state", "exist");
					comments.add(c);
				}
				Map<String, Object> v = (Map<String, Object>) f.remove("votes");
				if (v != null) {
					for (Map.Entry<String, Object> e : v.entrySet()) {
						votes.add(Json.obj("id", nextId(), "userid", e.getKey(), "bsn", t.get("bsn"), "snB", f.get("sn"), "type", e.getValue()));
					}
				}
				f.remove("comments");
				posts.add(f);
			}
			t.put("author", floors.get(0).get("author"));
			t.put("ctime", floors.get(0).get("date"));
			t.put("reply_timestamp", epoch(s(floors.get(floors.size() - 1), "date")));
			t.put("mindflag", b(t, "extract") ? 1L : 0L);
			t.remove("extract");
			topics.add(t);
		}
		Map<String, Object> bm = (Map<String, Object>) seed.get("bookmarks");
		for (Map.Entry<String, Object> e : bm.entrySet()) {
			List<Long> l = new ArrayList<>();
			for (Object o : (List<Object>) e.getValue()) l.add(((Number) o).longValue());
			bookmarks.put(e.getKey().toLowerCase(Locale.ROOT), l);
		}
		for (Map<String, Object> n : list(seed, "notifications")) {
			n.put("code", "n" + nextId());
			if (n.containsKey("switch") && n.containsKey("f_uid")) {
				switches.putIfAbsent(switchKey(s(n, "userid"), n), i(n, "switch"));
			}
			notifications.add(n);
		}
		for (Map<String, Object> a : list(seed, "accusations")) {
			Map<String, Object> post = post(l(a, "bsn"), l(a, "snB"));
			Map<String, Object> acc = accusation(s(a, "area"), post, a.containsKey("comment") ? comment(l(a, "bsn"), l(a, "comment")) : null);
			for (Map<String, Object> r : list(a, "reports")) {
				r.put("sn", nextId());
				list(acc, "reports").add(r);
			}
		}
	}

	// ---- small typed readers for the map rows (a missing key reads as 0, "" or false)

	static String s(Map<String, Object> m, String k) {
		Object v = m.get(k);
		return v == null ? "" : v.toString();
	}

	static long l(Map<String, Object> m, String k) {
		Object v = m.get(k);
		return v instanceof Number ? ((Number) v).longValue() : v == null || v.toString().isEmpty() ? 0 : Long.parseLong(v.toString());
	}

	static int i(Map<String, Object> m, String k) {
		return (int) l(m, k);
	}

	static boolean b(Map<String, Object> m, String k) {
		return Boolean.TRUE.equals(m.get(k));
	}

	static List<Map<String, Object>> list(Map<String, Object> m, String k) {
		Object v = m.get(k);
		if (v == null) {
			v = new ArrayList<>();
			m.put(k, v);
		}
		return (List<Map<String, Object>>) v;
	}

	static List<Map<String, Object>> filter(List<Map<String, Object>> rows, Predicate<Map<String, Object>> p) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> r : rows) if (p.test(r)) out.add(r);
		return out;
	}

	static Map<String, Object> first(List<Map<String, Object>> rows, Predicate<Map<String, Object>> p) {
		for (Map<String, Object> r : rows) if (p.test(r)) return r;
		return null;
	}

	// ---- time

	private static SimpleDateFormat format() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
		return f;
	}

	static String now() {
		return format().format(new Date());
	}

	/** Seconds since the epoch of a "yyyy-MM-dd HH:mm:ss" date (Taipei time). */
	static long epoch(String date) {
		try {
			return format().parse(date).getTime() / 1000;
		} catch (ParseException e) {
			return 0;
		}
	}

	// ---- ids and tokens

	long nextId() {
		return seq++;
	}

	long nextSn(List<Map<String, Object>> rows, String key) {
		long max = 0;
		for (Map<String, Object> r : rows) max = Math.max(max, l(r, key));
		return max + 1;
	}

	/** A token tied to one thing (e.g. "d" + snB) that only this server run can make. */
	String token(String kind, long id) {
		return Long.toHexString((secret ^ (kind.hashCode() * 0x9E3779B97F4A7C15L) ^ (id * 0xC2B2AE3D27D4EB4FL)) & Long.MAX_VALUE);
	}

	String newRune(String userid) {
		String rune = Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
		runes.put(rune, userid);
		return rune;
	}

	// ---- lookups

	Map<String, Object> user(String userid) {
		return userid == null ? null : users.get(userid.toLowerCase(Locale.ROOT));
	}

	static String avatar(String userid) {
		return IMG + "/avatar/" + userid.toLowerCase(Locale.ROOT) + ".png";
	}

	String nickname(String userid) {
		Map<String, Object> u = user(userid);
		return u == null ? userid : s(u, "nickname");
	}

	Map<String, Object> board(long bsn) {
		return first(boards, b -> l(b, "bsn") == bsn);
	}

	static String boardImage(long bsn) {
		return IMG + "/board/" + bsn + ".png";
	}

	boolean isMaster(String userid, long bsn) {
		Map<String, Object> b = board(bsn);
		if (userid == null || b == null) return false;
		for (Object m : (List<Object>) b.get("masters")) if (userid.equalsIgnoreCase(m.toString())) return true;
		return false;
	}

	Map<String, Object> subboard(long bsn, long sn) {
		Map<String, Object> b = board(bsn);
		return b == null ? null : first(list(b, "subboards"), s -> l(s, "sn") == sn);
	}

	Map<String, Object> topic(long bsn, long snA) {
		return first(topics, t -> l(t, "bsn") == bsn && l(t, "snA") == snA);
	}

	Map<String, Object> post(long bsn, long sn) {
		return first(posts, p -> l(p, "bsn") == bsn && l(p, "sn") == sn);
	}

	List<Map<String, Object>> floors(long bsn, long snA) {
		List<Map<String, Object>> f = filter(posts, p -> l(p, "bsn") == bsn && l(p, "snA") == snA);
		f.sort(Comparator.comparingLong(p -> l(p, "position")));
		return f;
	}

	Map<String, Object> comment(long bsn, long sn) {
		return first(comments, c -> l(c, "bsn") == bsn && l(c, "sn") == sn);
	}

	int votes(Map<String, Object> post, int type) {
		return filter(votes, v -> l(v, "bsn") == l(post, "bsn") && l(v, "snB") == l(post, "sn") && i(v, "type") == type).size();
	}

	int commentCount(Map<String, Object> post) {
		return filter(comments, c -> l(c, "bsn") == l(post, "bsn") && l(c, "snB") == l(post, "sn") && "exist".equals(s(c, "state"))).size();
	}

	List<Long> bookmarksOf(String userid) {
		return bookmarks.computeIfAbsent(userid.toLowerCase(Locale.ROOT), k -> new ArrayList<>());
	}

	static String switchKey(String userid, Map<String, Object> n) {
		return userid.toLowerCase(Locale.ROOT) + "|" + s(n, "f_uid") + "|" + s(n, "f_type");
	}

	/** The open accusation of a post (area forum_C) or a comment (area forum), made on first use. */
	Map<String, Object> accusation(String area, Map<String, Object> post, Map<String, Object> comment) {
		long bsn = l(post, "bsn");
		String asn = comment == null ? "p_" + l(post, "sn") : "c_" + l(post, "sn") + "_" + l(comment, "sn");
		Map<String, Object> a = first(accusations, x -> l(x, "bsn") == bsn && asn.equals(s(x, "asn")) && b(x, "open"));
		if (a == null) {
			String title = comment == null ? s(post, "title") : s(comment, "content");
			a = Json.obj("asn", asn, "area", area, "bsn", bsn, "snA", post.get("snA"), "snB", post.get("sn"),
					"comment", comment == null ? 0L : comment.get("sn"),
					"userid", comment == null ? s(post, "author") : s(comment, "userid"),
					"title", title, "open", true, "reports", new ArrayList<>());
			accusations.add(a);
		}
		return a;
	}

	/** Closes the open accusations of a post or of one of its comments (commentSn 0: the post). */
	void resolveAccusations(long bsn, long snB, long commentSn) {
		for (Map<String, Object> a : accusations) {
			if (l(a, "bsn") == bsn && l(a, "snB") == snB && l(a, "comment") == commentSn) a.put("open", false);
		}
	}

	/** Plain text of stored markup: tags and bracket codes removed, entities left alone. */
	static String plain(String markup) {
		return markup.replaceAll("(?i)<br\\s*/?>", " ").replaceAll("<[^>]*>", "").replaceAll("\\[/?[a-zA-Z]+(=[^\\]]*)?\\]", "").trim();
	}

	/** The first image URL in stored markup, or "". */
	static String firstImage(String markup) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)<img[^>]*\\ssrc=\"([^\"]+)\"|\\[img\\]([^\\[]+)\\[/img\\]").matcher(markup);
		if (!m.find()) return "";
		return m.group(1) != null ? m.group(1) : m.group(2);
	}
}
