// Stands in for the forum API (every ".../mobile_app/.../*.php" the app calls, on any of its API
// hosts), plus the board-list endpoint for the home tab and BoardListActivity. Every answer is
// computed from the Store and the request; app-level errors are 200 + {"message": ...}.
package forumstub;

import static forumstub.Json.obj;
import static forumstub.Store.b;
import static forumstub.Store.filter;
import static forumstub.Store.first;
import static forumstub.Store.i;
import static forumstub.Store.l;
import static forumstub.Store.list;
import static forumstub.Store.s;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressWarnings("unchecked")
final class ForumApi {

	private static final int PAGE = 20;

	private final Store st;

	ForumApi(Store store) {
		this.st = store;
	}

	static Map<String, Object> msg(String text) {
		return obj("message", text);
	}

	static Map<String, Object> msg(String text, int code) {
		return obj("message", text, "code", code);
	}

	private static final Map<String, Object> SIGN_IN = msg("Please sign in first.", 1);
	private static final Map<String, Object> MASTERS_ONLY = msg("Only a master of this board can do this.", 403);

	/** The answer for one API file name (e.g. "B.php"): a Map or List (JSON), a String (HTML) or null (unknown). */
	Object handle(String name, ForumServer.Request r) {
		String me = r.user;
		long bsn = r.n("bsn");
		switch (name) {
			// ---- session, profile, push
			case "app_create.php":
				return obj("login", me != null);
			case "profile.php": {
				if (me == null) return SIGN_IN;
				Map<String, Object> u = st.user(me);
				return obj("avatar", Store.avatar(me), "userid", s(u, "userid"), "nickname", s(u, "nickname"), "gold", l(u, "gold"), "gp", l(u, "gp"));
			}
			case "gcm_register.php": {
				if (me == null) return SIGN_IN;
				String regId = r.p("regId");
				if (regId == null || regId.isEmpty()) return msg("No registration id was sent.");
				List<String> ids = st.registrations.computeIfAbsent(me, k -> new ArrayList<>());
				if (!ids.contains(regId)) ids.add(regId);
				return obj("regId", regId);
			}

			// ---- notifications
			case "notify_getnum.php": {
				if (me == null) return SIGN_IN;
				List<Object> num = new ArrayList<>();
				for (int tab = 1; tab <= 3; tab++) {
					final int t = tab;
					num.add(filter(st.notifications, n -> mine(n, me) && i(n, "tab") == t && b(n, "unread")).size());
				}
				return obj("num", num);
			}
			case "notify_list.php": {
				if (me == null) return SIGN_IN;
				int tab = (int) r.n("light");
				List<Map<String, Object>> rows = filter(st.notifications, n -> mine(n, me) && i(n, "tab") == tab);
				rows.sort(Comparator.comparing((Map<String, Object> n) -> s(n, "date")).reversed());
				List<Object> out = new ArrayList<>();
				for (Map<String, Object> n : rows) {
					n.put("unread", false);
					Map<String, Object> o = obj("title", s(n, "title"), "msg", s(n, "msg"), "link", s(n, "link"), "date", s(n, "date"), "code", s(n, "code"));
					String from = s(n, "f_uid");
					o.put("thumbPIC", st.user(from) != null ? Store.avatar(from) : from.matches("\\d+") ? Store.boardImage(Long.parseLong(from)) : Store.avatar("forum"));
					if (!from.isEmpty()) {
						o.put("f_uid", from);
						o.put("f_type", l(n, "f_type"));
						o.put("switch", st.switches.getOrDefault(Store.switchKey(me, n), 0));
					} else {
						o.put("switch", 0);
					}
					out.add(o);
				}
				return out;
			}
			case "notify_onoff.php": {
				if (me == null) return SIGN_IN;
				String code = r.p("c");
				Map<String, Object> n = first(st.notifications, x -> mine(x, me) && s(x, "code").equals(code));
				if (n == null) return msg("This notification no longer exists.");
				String key = Store.switchKey(me, n);
				Integer cur = st.switches.get(key);
				if (cur == null || cur == 0) return msg("This notification can not be switched.");
				st.switches.put(key, cur == 1 ? 2 : cur == 2 ? 1 : cur == 3 ? 4 : 3);
				return obj();
			}

			// ---- boards and bookmarks
			case "board_list.php":
				return boardList(r);
			case "myboard.php": {
				if (me == null) return msg("Please sign in to see your boards.");
				List<Object> out = new ArrayList<>();
				int order = 0;
				for (long b : st.bookmarksOf(me)) {
					Map<String, Object> board = st.board(b);
					if (board != null) out.add(obj("bsn", b, "title", s(board, "title"), "board_image", Store.boardImage(b), "order", ++order));
				}
				return out;
			}
			case "bookmark_order.php":
				return bookmarkOrder(r);
			case "bookmark_add.php":
			case "bookmark_del.php": {
				if (me == null) return SIGN_IN;
				if (st.board(bsn) == null) return msg("This board does not exist.");
				List<Long> marks = st.bookmarksOf(me);
				if (name.equals("bookmark_del.php")) marks.remove(bsn);
				else if (!marks.contains(bsn)) marks.add(0, bsn);
				return obj();
			}
			case "bookmark_check.php":
				if (me == null) return SIGN_IN;
				return obj("subscribed", st.bookmarksOf(me).contains(bsn));
			case "subboard.php": {
				Map<String, Object> board = st.board(bsn);
				if (board == null) return msg("This board does not exist.");
				List<Object> out = new ArrayList<>(Arrays.asList(
						obj("sn", 0, "subbsn", "", "title", "All topics", "islock", false),
						obj("sn", 0, "subbsn", "top", "title", "Pinned topics", "islock", false),
						obj("sn", 0, "subbsn", "extract", "title", "Extracted topics", "islock", false),
						obj("sn", 0, "subbsn", "daren", "title", "Recommended topics", "islock", false)));
				out.addAll(subboards(board));
				return out;
			}
			case "hot_topic.php":
				return hotTopics(me);

			// ---- topic lists, topics, posts
			case "B.php":
				return topicList(r);
			case "CotoC.php": {
				Map<String, Object> p = st.post(bsn, r.n("sn"));
				if (p == null) return msg("This post does not exist.");
				return obj("bsn", bsn, "snA", l(p, "snA"), "index", l(p, "position"));
			}
			case "C.php":
				return floors(r);
			case "post1.php":
				return post1(r);
			case "post2.php":
				return post2(r);
			case "truth_upload.php": {
				if (me == null) return SIGN_IN;
				byte[] bytes = r.files.isEmpty() ? null : r.files.containsKey("upic1") ? r.files.get("upic1") : r.files.values().iterator().next();
				if (bytes == null || bytes.length == 0) return msg("No image was sent.");
				long id = st.nextSn(st.uploads, "id");
				String base = Store.IMG + "/truth/" + me.toLowerCase(Locale.ROOT) + "/" + id;
				st.uploads.add(obj("id", id, "userid", me, "bytes", bytes, "url", base + ".jpg", "thumbnail", base + "_s.jpg", "date", Store.now()));
				return obj("imgUrls", Arrays.asList(base + ".jpg"));
			}
			case "truth_list.php": {
				if (me == null) return SIGN_IN;
				List<Map<String, Object>> mine = filter(st.uploads, u -> mine(u, me));
				List<Object> out = new ArrayList<>();
				for (Map<String, Object> u : page(reversed(mine), (int) r.n("p"))) out.add(obj("url", s(u, "url"), "thumbnail", s(u, "thumbnail")));
				return out;
			}
			case "gpbp.php": {
				if (me == null) return SIGN_IN;
				Map<String, Object> p = st.post(bsn, r.n("snB"));
				int t = (int) r.n("t");
				if (p == null || (i(p, "state") & 1) != 0) return msg("This post does not exist.", 2);
				if (t != 1 && t != 2) return msg("Unknown rating.", 2);
				Map<String, Object> v = first(st.votes, x -> mine(x, me) && l(x, "bsn") == bsn && l(x, "snB") == l(p, "sn"));
				if (v != null) return msg("v" + l(v, "id"), 1);   // the revoke token the app sends back to gpbp_del
				if (me.equalsIgnoreCase(s(p, "author"))) return msg("You can not rate your own post.", 3);
				st.votes.add(obj("id", st.nextId(), "userid", me, "bsn", bsn, "snB", p.get("sn"), "type", (long) t));
				return obj("type", t);
			}
			case "gpbp_del.php": {
				if (me == null) return SIGN_IN;
				String code = r.p("code", "");
				long snB = r.n("snB");
				Map<String, Object> v = first(st.votes, x -> mine(x, me) && l(x, "bsn") == bsn && l(x, "snB") == snB && code.equals("v" + l(x, "id")));
				if (v == null) return msg("There is no rating of yours to revoke.");
				st.votes.remove(v);
				return obj("type", l(v, "type"));
			}
			case "post_accuse.php": {
				if (me == null) return SIGN_IN;
				Map<String, Object> p = st.post(bsn, r.n("sn"));
				if (p == null) return msg("This post does not exist.");
				return report(st.accusation("forum_C", p, null), me, "Reported by a reader") ? obj() : msg("You have already reported this post.");
			}
			case "post_del.php":
				return postDelete(r);

			// ---- comments
			case "D.php": {
				Map<String, Object> p = st.post(bsn, r.n("snB"));
				if (p == null) return msg("This post does not exist.");
				List<Object> out = new ArrayList<>();
				for (Map<String, Object> c : commentsOf(p)) out.add(commentJson(c, me));
				return obj("otherInfo", obj("isBM2", st.isMaster(me, bsn) ? 1 : 0, "code", st.token("d", l(p, "sn"))), "list", out);
			}
			case "comment.php": {
				if (me == null) return SIGN_IN;
				Map<String, Object> p = st.post(bsn, r.n("snB"));
				if (p == null || (i(p, "state") & 1) != 0) return msg("This post does not exist.");
				String text = r.p("c", "");
				if (text.replaceAll("[ \u3000]", "").isEmpty()) return msg("The comment is empty.");
				if (text.getBytes(StandardCharsets.UTF_8).length > 255) return msg("The comment is too long.");
				Map<String, Object> c = obj("sn", st.nextSn(st.comments, "sn"), "bsn", bsn, "snB", p.get("sn"), "userid", me, "content", text, "time", Store.now(), "state", "exist");
				st.comments.add(c);
				Map<String, Object> t = st.topic(bsn, l(p, "snA"));
				notify(s(p, "author"), me, 1, "New comment", "<b>" + me + "</b> commented on your post in " + s(t, "title"), topicLink(t));
				return commentJson(c, me);
			}
			case "comment_del.php":
			case "comment_accuse.php":
				return commentAction(name, r);

			// ---- extract collection
			case "G1.php": {
				if (st.board(bsn) == null) return msg("This board does not exist.");
				long parent = r.n("p");
				List<Object> out = new ArrayList<>();
				for (Map<String, Object> e : filter(st.extracts, x -> l(x, "bsn") == bsn && l(x, "parent") == parent)) {
					boolean fresh = System.currentTimeMillis() / 1000 - Store.epoch(s(e, "wtime")) < 7 * 86400;
					out.add(obj("sn", l(e, "sn"), "title", s(e, "title"), "wtime", s(e, "wtime"), "new", fresh, "type", s(e, "type")));
				}
				return out;
			}
			case "G2.php": {
				long sn = r.n("sn");
				Map<String, Object> e = first(st.extracts, x -> l(x, "bsn") == bsn && l(x, "sn") == sn && !"D".equals(s(x, "type")));
				if (e == null) return msg("This article does not exist.");
				Map<String, Object> parent = first(st.extracts, x -> l(x, "bsn") == bsn && l(x, "sn") == l(e, "parent"));
				String author = s(e, "author");
				Map<String, Object> article = obj("sn", sn, "author", author, "nickname", st.nickname(author), "avatar", Store.avatar(author),
						"title", s(e, "title"), "date", s(e, "wtime"), "content_html", page(s(e, "content")), "position", 1);
				String boardName = s(st.board(bsn), "title");
				return obj("article", article, "otherInfo", obj("parentTitle", parent == null ? boardName : s(parent, "title"), "boardName", boardName));
			}
			case "search_c.php":
				return searchPosts(r);
			case "search_g.php":
				return searchExtracts(r);

			// ---- board masters
			default:
				if (name.startsWith("BM_")) return master(name, r);
				return null;
		}
	}

	// ---------------------------------------------------------------- helpers

	private static boolean mine(Map<String, Object> row, String me) {
		return s(row, "userid").equalsIgnoreCase(me);
	}

	private static <T> List<T> reversed(List<T> l) {
		List<T> out = new ArrayList<>(l);
		java.util.Collections.reverse(out);
		return out;
	}

	private static <T> List<T> page(List<T> rows, int page) {
		int from = (Math.max(page, 1) - 1) * PAGE;
		return from >= rows.size() ? new ArrayList<>() : rows.subList(from, Math.min(rows.size(), from + PAGE));
	}

	private static String topicLink(Map<String, Object> t) {
		return "http://forum.bbs.example/C.php?bsn=" + l(t, "bsn") + "&snA=" + l(t, "snA");
	}

	private static List<Object> subboards(Map<String, Object> board) {
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> sb : list(board, "subboards")) {
			out.add(obj("sn", l(sb, "sn"), "subbsn", "subbsn_" + l(sb, "sn"), "title", s(sb, "title"), "islock", b(sb, "locked")));
		}
		return out;
	}

	/** Adds a notification for a user, unless the user switched this source off (switch 2 or 4). */
	private void notify(String to, String from, int tab, String title, String text, String link) {
		if (to == null || to.equalsIgnoreCase(from) || st.user(to) == null) return;
		Map<String, Object> n = obj("userid", s(st.user(to), "userid"), "tab", (long) tab, "title", title, "msg", text, "link", link,
				"f_uid", from, "f_type", (long) tab, "date", Store.now(), "unread", true, "code", "n" + st.nextId());
		Integer sw = st.switches.get(Store.switchKey(to, n));
		if (sw != null && (sw == 2 || sw == 4)) return;
		st.switches.putIfAbsent(Store.switchKey(to, n), tab == 2 ? 3 : 1);
		st.notifications.add(n);
	}

	/** Adds a reader's report to an accusation; false when this reader reported it already. */
	private boolean report(Map<String, Object> acc, String me, String reason) {
		List<Map<String, Object>> reports = list(acc, "reports");
		if (first(reports, x -> mine(x, me)) != null) return false;
		reports.add(obj("sn", st.nextId(), "userid", me, "reason", reason, "date", Store.now()));
		return true;
	}

	private long score(Map<String, Object> board) {
		long bsn = l(board, "bsn");
		long marks = st.bookmarks.values().stream().filter(m -> m.contains(bsn)).count();
		return l(board, "popularity") + 10 * marks + filter(st.posts, p -> l(p, "bsn") == bsn).size();
	}

	private List<Object> boardList(ForumServer.Request r) {
		String keyword = r.p("keyword");
		long category = r.n("category");
		List<Map<String, Object>> rows = new ArrayList<>(st.boards);
		if (keyword != null) {
			String k = keyword.trim().toLowerCase(Locale.ROOT);
			rows = filter(rows, b -> s(b, "title").toLowerCase(Locale.ROOT).contains(k));
		}
		if (category != 0 && category != 21) rows = filter(rows, b -> l(b, "category") == category);
		if (keyword == null && category == 0) rows.clear();
		rows.sort(Comparator.comparingLong(this::score).reversed());
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> b : rows) out.add(obj("bsn", l(b, "bsn"), "title", s(b, "title"), "board_image", Store.boardImage(l(b, "bsn"))));
		return out;
	}

	private Object bookmarkOrder(ForumServer.Request r) {
		if (r.user == null) return SIGN_IN;
		List<Long> marks = st.bookmarksOf(r.user);
		if ("1".equals(r.p("reorder"))) {
			marks.sort(Comparator.comparing((Long b) -> st.board(b) == null ? "" : s(st.board(b), "title").toLowerCase(Locale.ROOT)));
			return obj();
		}
		Long[] slots = new Long[marks.size()];
		List<Long> rest = new ArrayList<>(marks);
		for (Map.Entry<String, String> e : r.keyed("ordernum").entrySet()) {
			long b = Long.parseLong(e.getKey());
			int pos = Integer.parseInt(e.getValue()) - 1;
			if (marks.contains(b) && pos >= 0 && pos < slots.length && slots[pos] == null) {
				slots[pos] = b;
				rest.remove(b);
			}
		}
		for (int k = 0; k < slots.length; k++) if (slots[k] == null) slots[k] = rest.remove(0);
		marks.clear();
		marks.addAll(Arrays.asList(slots));
		return obj();
	}

	// ---------------------------------------------------------------- topics

	private Map<String, Object> topicJson(Map<String, Object> t) {
		List<Map<String, Object>> floors = st.floors(l(t, "bsn"), l(t, "snA"));
		Map<String, Object> first = floors.get(0);
		String summary = Store.plain(s(first, "content"));
		return obj("bsn", l(t, "bsn"), "snA", l(t, "snA"), "renum", floors.size() - 1, "gp", st.votes(first, 1), "top", l(t, "top"),
				"ctime", s(t, "ctime"), "title", s(t, "title"), "thumbnail", Store.firstImage(s(first, "content")),
				"summary", summary.length() > 80 ? summary.substring(0, 80) : summary,
				"del", b(t, "deleted") ? 1 : 0, "dreason", s(t, "dreason"), "daren", b(t, "daren") ? 1 : 0, "mindflag", l(t, "mindflag"),
				"locked", b(t, "locked") ? 1 : 0, "reply_timestamp", l(t, "reply_timestamp"));
	}

	private Object hotTopics(String me) {
		List<Map<String, Object>> rows = filter(st.topics, t -> !b(t, "deleted") && (me != null || !b(st.board(l(t, "bsn")), "login_required")));
		Comparator<Map<String, Object>> byHeat = Comparator.comparingLong(t -> {
			List<Map<String, Object>> f = st.floors(l(t, "bsn"), l(t, "snA"));
			return 3L * st.votes(f.get(0), 1) + f.size() + st.commentCount(f.get(0));
		});
		rows.sort(byHeat.reversed().thenComparing(Comparator.comparingLong((Map<String, Object> t) -> l(t, "reply_timestamp")).reversed()));
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> t : rows.subList(0, Math.min(10, rows.size()))) {
			Map<String, Object> j = topicJson(t);
			out.add(obj("bsn", j.get("bsn"), "snA", j.get("snA"), "title", j.get("title"), "author", s(t, "author"), "wtime", j.get("ctime"),
					"thumbnail", j.get("thumbnail"), "summary", j.get("summary"), "btitle", s(st.board(l(t, "bsn")), "title"), "tnum", j.get("renum")));
		}
		return obj("other", out);
	}

	private Object topicList(ForumServer.Request r) {
		String me = r.user;
		long bsn = r.n("bsn");
		Map<String, Object> board = st.board(bsn);
		if (board == null) return msg("This board does not exist.", 2);
		if (me == null && b(board, "login_required")) return msg("Please sign in to read this board.", 1);
		boolean master = st.isMaster(me, bsn);
		String ltype = r.p("ltype", "");
		String keyword = r.p("keyword");
		List<Map<String, Object>> rows = filter(st.topics, t -> {
			if (l(t, "bsn") != bsn || (b(t, "deleted") && !master)) return false;
			if (keyword != null && !s(t, "title").toLowerCase(Locale.ROOT).contains(keyword.trim().toLowerCase(Locale.ROOT))) return false;
			if (ltype.equals("top")) return l(t, "top") > 0;
			if (ltype.equals("extract")) return (l(t, "mindflag") & 1) == 1;
			if (ltype.equals("daren")) return b(t, "daren");
			if (ltype.startsWith("subbsn_")) return ltype.equals("subbsn_" + l(t, "subboard"));
			return true;
		});
		rows.sort(Comparator.comparingLong((Map<String, Object> t) -> keyword == null ? l(t, "top") : 0).reversed()
				.thenComparing(Comparator.comparingLong((Map<String, Object> t) -> l(t, "reply_timestamp")).reversed())
				.thenComparing(Comparator.comparingLong((Map<String, Object> t) -> l(t, "snA")).reversed()));
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> t : page(rows, (int) r.n("page"))) out.add(topicJson(t));
		Map<String, Object> answer = obj("list", out, "otherInfo", obj("isBM2", master ? 1 : 0,
				"subscribed", me != null && st.bookmarksOf(me).contains(bsn), "boardName", s(board, "title")));
		if (!list(board, "ads").isEmpty()) answer.put("ad", list(board, "ads"));
		return answer;
	}

	// ---------------------------------------------------------------- floors

	/** The page the app loads into a WebView: the post's markup as HTML plus the image helpers ForumView calls. */
	static String page(String markup) {
		String html = markup
				.replaceAll("(?i)\\[(/?)(b|i|u|s)\\]", "<$1$2>")
				.replaceAll("(?i)\\[color=([^\\]]+)\\]", "<span style=\"color:$1\">").replaceAll("(?i)\\[/color\\]", "</span>")
				.replaceAll("(?i)\\[size=([^\\]]+)\\]", "<font size=\"$1\">").replaceAll("(?i)\\[/size\\]", "</font>")
				.replaceAll("(?i)\\[url=([^\\]]+)\\]", "<a href=\"$1\">").replaceAll("(?i)\\[url\\]([^\\[]+)\\[/url\\]", "<a href=\"$1\">$1</a>")
				.replaceAll("(?i)\\[/url\\]", "</a>")
				.replaceAll("(?i)\\[img\\]([^\\[]+)\\[/img\\]", "<img src=\"$1\">")
				.replaceAll("(?i)\\[(/?)quote\\]", "<$1blockquote>")
				.replace("\r", "").replace("\n", "<br>")
				.replaceAll("<a href=\"[^\"]*\">(<img[^>]*>)</a>", "$1")
				.replaceAll("<img[^>]*?\\ssrc=\"([^\"]+)\"[^>]*>", "<a href=\"$1\"><img src=\"$1\"></a>");
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<style>body{font-family:sans-serif;word-wrap:break-word}img{max-width:100%}</style><script>"
				+ "function expandImage(e,el){if(e&&e.preventDefault)e.preventDefault();var a=document.createElement('a');"
				+ "a.href=el.getAttribute('data-app-href');var i=document.createElement('img');i.src=el.getAttribute('data-app-src');"
				+ "a.appendChild(i);el.parentNode.replaceChild(a,el);}"
				+ "function expandImageAll(s){var l=document.querySelectorAll(s);for(var k=0;k<l.length;k++)expandImage(null,l[k]);}"
				+ "</script></head><body>" + html + "</body></html>";
	}

	private Map<String, Object> contentJson(Map<String, Object> p, String me, long position) {
		long bsn = l(p, "bsn");
		long sn = l(p, "sn");
		String author = s(p, "author");
		Map<String, Object> c = obj("sn", sn, "snA", l(p, "snA"), "author", author, "nickname", st.nickname(author), "avatar", Store.avatar(author),
				"title", s(p, "title"), "date", s(p, "date"), "content_html", page(s(p, "content")),
				"gp", st.votes(p, 1), "bp", st.votes(p, 2), "comments", st.commentCount(p), "position", position,
				"deletable", me != null && (me.equalsIgnoreCase(author) || st.isMaster(me, bsn)),
				"extract", b(p, "extract") ? "T" : "F", "state", l(p, "state"), "dreason", s(p, "dreason"),
				"code", st.token("code", sn), "pwd", st.token("pwd", sn));
		return c;
	}

	private Object floors(ForumServer.Request r) {
		String me = r.user;
		long bsn = r.n("bsn");
		Map<String, Object> t = st.topic(bsn, r.n("snA"));
		Map<String, Object> board = st.board(bsn);
		if (t == null || board == null) return msg("This topic does not exist.");
		if (me == null && b(board, "login_required")) return msg("Please sign in to read this board.");
		boolean master = st.isMaster(me, bsn);
		if (b(t, "deleted") && !master) return msg("This topic was deleted: " + s(t, "dreason"));
		String author = r.p("author");
		List<Map<String, Object>> floors = st.floors(bsn, l(t, "snA"));
		if (author != null) floors = filter(floors, p -> s(p, "author").equalsIgnoreCase(author));
		int index = (int) r.n("index");
		List<Object> out = new ArrayList<>();
		if (index >= 1 && index <= floors.size()) {
			for (int k = Math.max(1, index - 2); k <= Math.min(floors.size(), index + 2); k++) {
				Map<String, Object> p = floors.get(k - 1);
				out.add(contentJson(p, me, author == null ? l(p, "position") : k));
			}
		}
		return obj("otherInfo", obj("boardName", s(board, "title"), "isBM2", master ? 1 : 0, "tnum", floors.size(),
				"isLIGHTGP", b(board, "light_gp") ? 1 : 0, "topicTitle", s(t, "title"), "index", index), "list", out);
	}

	private Object post1(ForumServer.Request r) {
		String me = r.user;
		if (me == null) return SIGN_IN;
		long bsn = r.n("bsn");
		int type = (int) r.n("type");
		Map<String, Object> board = st.board(bsn);
		if (board == null) return msg("This board does not exist.");
		boolean master = st.isMaster(me, bsn);
		String code = "e" + Long.toHexString(st.random.nextLong() & Long.MAX_VALUE);
		String pwd = Long.toHexString(st.random.nextLong() & Long.MAX_VALUE);
		Map<String, Object> answer = obj("type", type, "bsn", bsn, "pwd", pwd, "code", code, "board_title", s(board, "title"));
		Map<String, Object> token = obj("pwd", pwd, "userid", me, "type", (long) type, "bsn", bsn, "snA", 0L, "snB", 0L);
		if (type == 1) {
			answer.put("subboards", subboards(board));
		} else if (type == 2 || type == 3) {
			Map<String, Object> t = st.topic(bsn, r.n("snA"));
			if (t == null || b(t, "deleted")) return msg("This topic does not exist.");
			if (b(t, "locked") && !master) return msg("This topic is locked: " + s(t, "lock_reason"));
			answer.put("snA", l(t, "snA"));
			token.put("snA", t.get("snA"));
			Map<String, Object> p = r.p("sn") == null ? null : st.post(bsn, r.n("sn"));
			if (type == 2) {
				answer.put("preface", p == null ? "" : "<blockquote>" + st.nickname(s(p, "author")) + " wrote: " + Store.plain(s(p, "content")) + "</blockquote><br>");
				answer.put("title", "Re: " + s(t, "title"));
				answer.put("title_editable", false);
				answer.put("subbsn_editable", false);
			} else {
				if (p == null || l(p, "snA") != l(t, "snA")) return msg("This post does not exist.");
				if (!me.equalsIgnoreCase(s(p, "author"))) return msg("You can only edit your own posts.");
				boolean opening = l(p, "position") == 1;
				Map<String, Object> sb = st.subboard(bsn, l(t, "subboard"));
				answer.put("snB", l(p, "sn"));
				answer.put("subbsn_num", l(t, "subboard"));
				answer.put("preface", s(p, "content"));
				answer.put("title", s(p, "title"));
				answer.put("title_editable", opening);
				answer.put("subbsn_editable", opening && sb != null);
				answer.put("subbsn_title", sb == null ? "" : s(sb, "title"));
				answer.put("subboards", subboards(board));
				token.put("snB", p.get("sn"));
			}
		} else {
			return msg("Unknown post type.");
		}
		st.editTokens.put(code, token);
		return answer;
	}

	private Object post2(ForumServer.Request r) {
		String me = r.user;
		if (me == null) return SIGN_IN;
		Map<String, Object> token = st.editTokens.get(r.p("code", ""));
		long bsn = r.n("bsn");
		int type = (int) r.n("type");
		if (token == null || !s(token, "pwd").equals(r.p("pwd")) || !mine(token, me) || l(token, "bsn") != bsn || l(token, "type") != type) {
			return msg("This editor session has expired; please open the editor again.");
		}
		String title = r.p("title", "").trim();
		String content = r.p("rtecontent", "");
		if (title.isEmpty()) return msg("The title is empty.");
		if (content.trim().isEmpty()) return msg("The content is empty.");
		boolean master = st.isMaster(me, bsn);
		String now = Store.now();
		Object answer;
		if (type == 1) {
			Map<String, Object> sb = st.subboard(bsn, r.n("nsubbsn"));
			if (sb == null) return msg("Please choose a subboard.");
			if (b(sb, "locked") && !master) return msg("This subboard takes no new topics.");
			long snA = st.nextSn(st.topics, "snA");
			Map<String, Object> t = obj("bsn", bsn, "snA", snA, "subboard", l(sb, "sn"), "subject", r.n("subject"), "title", title, "top", 0L,
					"author", me, "ctime", now, "reply_timestamp", Store.epoch(now), "mindflag", 0L);
			st.topics.add(t);
			st.posts.add(obj("sn", st.nextSn(st.posts, "sn"), "author", me, "date", now, "content", content, "bsn", bsn, "snA", snA,
					"position", 1L, "title", title, "state", 0L));
			for (Map.Entry<String, List<Long>> e : st.bookmarks.entrySet()) {
				if (e.getValue().contains(bsn)) {
					notify(e.getKey(), String.valueOf(bsn), 2, "Subscribed board", "New topic in " + s(st.board(bsn), "title") + ": " + title, topicLink(t));
				}
			}
			answer = topicJson(t);
		} else if (type == 2) {
			Map<String, Object> t = st.topic(bsn, l(token, "snA"));
			if (t == null || b(t, "deleted")) return msg("This topic does not exist.");
			if (b(t, "locked") && !master) return msg("This topic is locked: " + s(t, "lock_reason"));
			long position = st.floors(bsn, l(t, "snA")).size() + 1;
			Map<String, Object> p = obj("sn", st.nextSn(st.posts, "sn"), "author", me, "date", now, "content", content, "bsn", bsn,
					"snA", t.get("snA"), "position", position, "title", title, "state", 0L);
			st.posts.add(p);
			t.put("reply_timestamp", Store.epoch(now));
			notify(s(t, "author"), me, 1, "New reply", "<b>" + me + "</b> replied to your topic " + s(t, "title"), topicLink(t));
			answer = contentJson(p, me, position);
		} else if (type == 3) {
			Map<String, Object> p = st.post(bsn, l(token, "snB"));
			if (p == null || (i(p, "state") & 1) != 0) return msg("This post does not exist.");
			p.put("content", content);
			p.put("title", title);
			p.put("edited", now);
			if (l(p, "position") == 1) {
				Map<String, Object> t = st.topic(bsn, l(p, "snA"));
				t.put("title", title);
				if (st.subboard(bsn, r.n("nsubbsn")) != null) t.put("subboard", r.n("nsubbsn"));
			}
			answer = contentJson(p, me, l(p, "position"));
		} else {
			return msg("Unknown post type.");
		}
		st.editTokens.remove(r.p("code"));
		return answer;
	}

	private Object postDelete(ForumServer.Request r) {
		String me = r.user;
		if (me == null) return SIGN_IN;
		long bsn = r.n("bsn");
		Map<String, Object> p = st.post(bsn, r.n("sn"));
		if (p == null || l(p, "snA") != r.n("snA")) return msg("This post does not exist.");
		long sn = l(p, "sn");
		if (!st.token("pwd", sn).equals(r.p("pwd")) || !st.token("code", sn).equals(r.p("code"))) return msg("Please reload the topic and try again.");
		boolean own = me.equalsIgnoreCase(s(p, "author"));
		if (!own && !st.isMaster(me, bsn)) return msg("You can only delete your own posts.");
		String reason = own ? "Deleted by the author" : "Deleted by a board master";
		deletePost(p, reason);
		if ("yes".equals(r.p("dt"))) {
			String content = s(p, "content");
			st.uploads.removeIf(u -> mine(u, s(p, "author")) && content.contains(s(u, "url")));
		}
		return obj("reason", reason);
	}

	private void deletePost(Map<String, Object> p, String reason) {
		p.put("state", l(p, "state") | 1);
		p.put("dreason", reason);
		if (l(p, "position") == 1) {
			Map<String, Object> t = st.topic(l(p, "bsn"), l(p, "snA"));
			t.put("deleted", true);
			t.put("dreason", reason);
		}
		st.resolveAccusations(l(p, "bsn"), l(p, "sn"), 0);
	}

	// ---------------------------------------------------------------- comments

	private List<Map<String, Object>> commentsOf(Map<String, Object> p) {
		List<Map<String, Object>> rows = filter(st.comments, c -> l(c, "bsn") == l(p, "bsn") && l(c, "snB") == l(p, "sn"));
		rows.sort(Comparator.comparingLong(c -> l(c, "sn")));
		return rows;
	}

	private Map<String, Object> commentJson(Map<String, Object> c, String me) {
		String who = s(c, "userid");
		boolean exists = "exist".equals(s(c, "state"));
		Map<String, Object> j = obj("sn", l(c, "sn"), "bsn", l(c, "bsn"), "snB", l(c, "snB"), "userid", who, "nick", st.nickname(who),
				"content", s(c, "content"), "time", s(c, "time"), "avatar", Store.avatar(who),
				"deletable", exists && me != null && (me.equalsIgnoreCase(who) || st.isMaster(me, l(c, "bsn"))), "state", s(c, "state"));
		if (!exists) j.put("del", s(c, "del"));
		return j;
	}

	private Object commentAction(String name, ForumServer.Request r) {
		String me = r.user;
		if (me == null) return SIGN_IN;
		long bsn = r.n("bsn");
		Map<String, Object> p = st.post(bsn, r.n("snB"));
		if (p == null) return msg("This post does not exist.");
		if (!st.token("d", l(p, "sn")).equals(r.p("code"))) return msg("Please reload the comments and try again.");
		boolean delete = name.equals("comment_del.php");
		List<String> sns = r.list(delete ? "del" : "sn");
		if (sns.isEmpty()) return msg("No comment was chosen.");
		List<Map<String, Object>> chosen = new ArrayList<>();
		for (String sn : sns) {
			Map<String, Object> c = st.comment(bsn, Long.parseLong(sn));
			if (c == null || l(c, "snB") != l(p, "sn") || !"exist".equals(s(c, "state"))) return msg("This comment no longer exists.");
			if (delete && !mine(c, me) && !st.isMaster(me, bsn)) return msg("You can only delete your own comments.");
			chosen.add(c);
		}
		for (Map<String, Object> c : chosen) {
			if (delete) {
				c.put("state", "deleted");
				c.put("del", mine(c, me) ? "Deleted by the author" : "Deleted by a board master");
				st.resolveAccusations(bsn, l(p, "sn"), l(c, "sn"));
			} else {
				report(st.accusation("forum", p, c), me, "Reported by a reader");
			}
		}
		return obj();
	}

	// ---------------------------------------------------------------- search pages (HTML)

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String resultsPage(String title, List<String> items) {
		StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>")
				.append(esc(title)).append("</title></head><body><h3>").append(esc(title)).append("</h3>");
		if (items.isEmpty()) b.append("<p>No results.</p>");
		else b.append("<ul>").append(String.join("", items)).append("</ul>");
		return b.append("</body></html>").toString();
	}

	private String searchPosts(ForumServer.Request r) {
		String q = r.p("q", "").trim().toLowerCase(Locale.ROOT);
		long bsn = r.n("bsn");
		List<String> items = new ArrayList<>();
		for (Map<String, Object> p : st.posts) {
			Map<String, Object> t = st.topic(l(p, "bsn"), l(p, "snA"));
			if ((bsn != 0 && l(p, "bsn") != bsn) || q.isEmpty() || (l(p, "state") & 1) != 0 || b(t, "deleted")
					|| b(st.board(l(p, "bsn")), "login_required")) continue;
			String text = Store.plain(s(p, "content"));
			if (!(s(p, "title") + " " + text).toLowerCase(Locale.ROOT).contains(q)) continue;
			items.add("<li><a href=\"" + esc(topicLink(t)) + "\">" + esc(s(p, "title")) + "</a> #" + l(p, "position") + " by " + esc(s(p, "author"))
					+ "<br>" + esc(text.length() > 100 ? text.substring(0, 100) : text) + "</li>");
		}
		return resultsPage("Search results for \"" + r.p("q", "") + "\"", items);
	}

	private String searchExtracts(ForumServer.Request r) {
		String q = r.p("q", "").trim().toLowerCase(Locale.ROOT);
		long bsn = r.n("bsn");
		List<String> items = new ArrayList<>();
		for (Map<String, Object> e : st.extracts) {
			if ((bsn != 0 && l(e, "bsn") != bsn) || q.isEmpty() || "D".equals(s(e, "type"))) continue;
			if (!(s(e, "title") + " " + Store.plain(s(e, "content"))).toLowerCase(Locale.ROOT).contains(q)) continue;
			items.add("<li><a href=\"http://forum.forum.example/G2.php?bsn=" + l(e, "bsn") + "&amp;sn=" + l(e, "sn") + "\">" + esc(s(e, "title")) + "</a></li>");
		}
		return resultsPage("Extract search results for \"" + r.p("q", "") + "\"", items);
	}

	// ---------------------------------------------------------------- board masters

	private Object master(String name, ForumServer.Request r) {
		String me = r.user;
		if (me == null) return SIGN_IN;
		long bsn = r.n("bsn");
		Map<String, Object> board = st.board(bsn);
		if (board == null) return msg("This board does not exist.");
		if (!st.isMaster(me, bsn)) return MASTERS_ONLY;
		List<Long> jsn = new ArrayList<>();
		for (String v : r.list("jsn")) jsn.add(Long.parseLong(v));
		switch (name) {
			case "BM_accuse_count.php":
				return obj("count", filter(st.accusations, a -> l(a, "bsn") == bsn && b(a, "open")).size());
			case "BM_accuse_list.php": {
				String area = r.n("t") == 1 ? "forum" : "forum_C";
				List<Map<String, Object>> open = filter(st.accusations, a -> l(a, "bsn") == bsn && b(a, "open"));
				List<Map<String, Object>> rows = filter(open, a -> area.equals(s(a, "area")));
				rows.sort(Comparator.comparing((Map<String, Object> a) -> latest(a, "date")).reversed());
				List<Object> out = new ArrayList<>();
				for (Map<String, Object> a : page(rows, (int) r.n("page"))) {
					out.add(obj("asn", s(a, "asn"), "userid", s(a, "userid"), "title", esc(s(a, "title")), "target_bsn", bsn,
							"target_snA", l(a, "snA"), "target_snB", l(a, "snB"), "reason", latest(a, "reason"),
							"count", list(a, "reports").size(), "date", latest(a, "date"), "code", st.token("d", l(a, "snB"))));
				}
				return obj("count", obj("forum_C", filter(open, a -> "forum_C".equals(s(a, "area"))).size(),
						"forum", filter(open, a -> "forum".equals(s(a, "area"))).size()), "list", out);
			}
			case "BM_accuse_reason.php": {
				String asn = r.p("asn", "");
				Map<String, Object> a = first(reversed(st.accusations), x -> l(x, "bsn") == bsn && asn.equals(s(x, "asn")));
				if (a == null) return msg("This report no longer exists.");
				List<Object> out = new ArrayList<>();
				for (Map<String, Object> rep : list(a, "reports")) {
					out.add(obj("sn", l(rep, "sn"), "asn", asn, "auserid", s(rep, "userid"), "avatar", Store.avatar(s(rep, "userid")),
							"reason", s(rep, "reason"), "date", s(rep, "date")));
				}
				return out;
			}
			case "BM_delete_reason.php": {
				List<Object> out = new ArrayList<>();
				for (Object reason : (List<Object>) board.get("delete_reasons")) out.add(obj("title", reason));
				return out;
			}
			default:
				break;
		}
		if (jsn.isEmpty()) return msg("Nothing was chosen.");
		switch (name) {
			case "BM_mark.php":
			case "BM_extract.php":
			case "BM_delete_c.php": {
				List<Map<String, Object>> chosen = new ArrayList<>();
				for (long sn : jsn) {
					Map<String, Object> p = st.post(bsn, sn);
					if (p == null) return msg("This post does not exist.");
					chosen.add(p);
				}
				String reason = deleteReason(r, board);
				for (Map<String, Object> p : chosen) {
					if (name.equals("BM_mark.php")) {
						p.put("marked", !b(p, "marked"));
					} else if (name.equals("BM_extract.php")) {
						st.extracts.add(obj("bsn", bsn, "sn", st.nextSn(filter(st.extracts, e -> l(e, "bsn") == bsn), "sn"), "parent", 0L, "type", "F",
								"title", s(p, "title"), "wtime", Store.now(), "author", s(p, "author"), "content", s(p, "content")));
						p.put("extract", true);
						Map<String, Object> t = st.topic(bsn, l(p, "snA"));
						t.put("mindflag", l(t, "mindflag") | 1);
					} else {
						deletePost(p, reason);
					}
				}
				return name.equals("BM_delete_c.php") ? obj("dreason", reason) : obj();
			}
			default:
				break;
		}
		List<Map<String, Object>> chosen = new ArrayList<>();
		for (long snA : jsn) {
			Map<String, Object> t = st.topic(bsn, snA);
			if (t == null) return msg("This topic does not exist.");
			chosen.add(t);
		}
		switch (name) {
			case "BM_lock.php":
				for (Map<String, Object> t : chosen) {
					t.put("locked", r.n("iflock") == 1);
					t.put("lock_reason", r.n("iflock") == 1 ? r.p("lockreason", "") : "");
				}
				return obj();
			case "BM_subboard.php": {
				Map<String, Object> sb = st.subboard(bsn, r.n("subbsn"));
				if (sb == null) return msg("This subboard does not exist.");
				for (Map<String, Object> t : chosen) t.put("subboard", l(sb, "sn"));
				return obj();
			}
			case "BM_top.php":
				for (Map<String, Object> t : chosen) t.put("top", Math.max(0, r.n("top")));
				return obj();
			case "BM_delete_b.php": {
				String reason = deleteReason(r, board);
				for (Map<String, Object> t : chosen) {
					t.put("deleted", true);
					t.put("dreason", reason);
					for (Map<String, Object> p : st.floors(bsn, l(t, "snA"))) st.resolveAccusations(bsn, l(p, "sn"), 0);
				}
				return obj("dreason", reason);
			}
			default:
				return null;
		}
	}

	private static String latest(Map<String, Object> acc, String key) {
		List<Map<String, Object>> reports = list(acc, "reports");
		return reports.isEmpty() ? "" : s(reports.get(reports.size() - 1), key);
	}

	/**
	 * "dreason" is the typed text, or the chosen position in the app's merged list: [placeholder,
	 * default reasons..., this board's reasons..., other]; the seed's default_delete_reasons mirror
	 * the app's defaults.
	 */
	private String deleteReason(ForumServer.Request r, Map<String, Object> board) {
		String d = r.p("dreason", "").trim();
		if (!d.matches("\\d+")) return d.isEmpty() ? "Deleted by a board master" : d;
		List<Object> merged = new ArrayList<>(st.defaultDeleteReasons);
		merged.addAll((List<Object>) board.get("delete_reasons"));
		int k = Integer.parseInt(d);
		return k >= 1 && k <= merged.size() ? merged.get(k - 1).toString() : "Deleted by a board master";
	}
}
