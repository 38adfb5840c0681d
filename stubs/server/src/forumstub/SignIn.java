// Stands in for the sign-in service: ".../api/APP_login.php" (hands out the login-button position
// as a coordinate code), "APP_doLogin.php" (checks the seed user's password and the tapped
// position, issues the rune that later identifies the user through the MB_BAHAID + MB_BAHARUNE
// cookies) and "APP_bmVerify.php" (checks a board master's 4-character verify id). The codec
// is the one of AuthenticatorActivity / VerifyDialogFragment encodeCoordinate and decodeCoordinate.
package forumstub;

import static forumstub.Json.obj;
import static forumstub.Store.s;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

final class SignIn {

	private final Store st;

	SignIn(Store store) {
		this.st = store;
	}

	Object handle(String name, ForumServer.Request r) {
		String token = r.p("token", "");
		switch (name) {
			case "APP_login.php":
				return obj("code", challenge(token));
			case "APP_doLogin.php": {
				if (!tapped(token, r.p("code", ""))) return retry(token, "Please tap the login button again.");
				Map<String, Object> u = st.user(r.p("uid", "").trim());
				if (u == null || !s(u, "password").equals(r.p("passwd", "").trim())) return retry(token, "Wrong user id or password.");
				st.challenges.remove(token);
				String userid = s(u, "userid");
				return obj("userid", userid, "nickname", s(u, "nickname"), "rune", st.newRune(userid));
			}
			case "APP_bmVerify.php": {
				if (r.user == null) return retry(token, "Please sign in first.");
				if (!tapped(token, r.p("code", ""))) return retry(token, "Please tap OK again.");
				st.challenges.remove(token);
				Map<String, Object> u = st.user(r.user);
				boolean ok = s(u, "verify_id").equalsIgnoreCase(r.p("id", ""));
				if (ok) u.put("last_verify", System.currentTimeMillis());
				return obj("verify", ok);
			}
			default:
				return null;
		}
	}

	private Map<String, Object> retry(String token, String message) {
		return obj("message", message, "captcha", challenge(token));
	}

	/**
	 * Picks a new position (x, y in percent, 10..90) for this device token and encodes it the way
	 * decodeCoordinate reads it: 12 digits with x at [4,6) and y at [8,10), base64, then the 16
	 * characters reordered as [9,16) + [4,9) + [0,4).
	 */
	private String challenge(String token) {
		int x = 10 + st.random.nextInt(81);
		int y = 10 + st.random.nextInt(81);
		st.challenges.put(token, new int[] {x, y});
		String digits = String.format("%04d%02d%02d%02d%02d", st.random.nextInt(10000), x, st.random.nextInt(100), y, st.random.nextInt(100));
		String b = Base64.getEncoder().encodeToString(digits.getBytes(StandardCharsets.US_ASCII));
		return b.substring(9, 16) + b.substring(4, 9) + b.substring(0, 4);
	}

	/**
	 * Reads the app's encodeCoordinate code (12 digits, x at [0,2) and y at [10,12), reordered the
	 * same way) and accepts it within 5 of the last position issued to this token.
	 */
	private boolean tapped(String token, String code) {
		int[] xy = st.challenges.get(token);
		if (xy == null || code.length() < 16) return false;
		try {
			String b = code.substring(12, 16) + code.substring(7, 12) + code.substring(0, 7);
			String digits = new String(Base64.getMimeDecoder().decode(b), StandardCharsets.US_ASCII);
			if (!digits.matches("\\d{12}")) return false;
			int x = Integer.parseInt(digits.substring(0, 2));
			int y = Integer.parseInt(digits.substring(10, 12));
			return Math.abs(x - xy[0]) <= 5 && Math.abs(y - xy[1]) <= 5;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
