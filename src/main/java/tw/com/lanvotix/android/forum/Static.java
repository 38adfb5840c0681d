package tw.com.lanvotix.android.forum;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.security.MessageDigest;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tw.com.lanvotix.android.account.BahamutAccount;
import tw.com.lanvotix.android.forum.admin.VerifyDialogFragment;
import tw.com.lanvotix.android.forum.data.Board;
import tw.com.lanvotix.android.forum.data.Topic;
import tw.com.lanvotix.android.util.WebViewActivity;

/**
 * Helpers shared by the whole app. Static members only.
 */
public final class Static {

	/**
	 * How long a board-master verification (pref "last_verify", written by VerifyDialogFragment)
	 * stays valid: 24 hours.
	 */
	public static final long VERIFY_BM_EXPIRE = 24L * 60 * 60 * 1000;
	
	/**
	 * Counts above this show R.string.burst instead of the number.
	 */
	public static final int COUNT_LIMIT = 9999;
	
	/**
	 * BP counts above this show as "999+".
	 */
	public static final int BP_LIMIT = 999;
	
	private static final Random random = new Random();
	
	private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);");
	
	private Static() {}
	
	public static int dp2px(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
	
	/**
	 * The adapter set on the list, unwrapped from the HeaderViewListAdapter that a list with
	 * header views puts around it. Null when the list has no adapter.
	 */
	public static BaseAdapter getAdapter(AbsListView listView) {
		if(listView == null)
			return null;
		
		Adapter adapter = listView.getAdapter();
		if(adapter instanceof HeaderViewListAdapter)
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		
		return adapter instanceof BaseAdapter ? (BaseAdapter) adapter : null;
	}
	
	/**
	 * Memory and disk cache; R.drawable.noimage when an image is missing or fails to load.
	 */
	public static DisplayImageOptions defaultDisplayImageOptions() {
		return new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.showImageForEmptyUri(R.drawable.noimage)
				.showImageOnFail(R.drawable.noimage)
				.build();
	}
	
	/**
	 * Forum and portal pages open in WebViewActivity, which carries the login cookies. Any other
	 * URL goes to the system with ACTION_VIEW.
	 */
	public static void openUrl(Context context, String url) {
		if(url == null)
			return;
		
		Intent intent;
		if(isOwnUrl(Uri.parse(url))) {
			intent = new Intent(context, WebViewActivity.class);
			intent.putExtra("url", url);
		} else {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		}
		
		if(!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		try {
			context.startActivity(intent);
		} catch(ActivityNotFoundException e) {}
	}
	
	/**
	 * Maps a forum link to the screen that shows it, or null when the link is not one:
	 * <ul>
	 * <li>C.php?bsn=&amp;snA=[&amp;s_author=][&amp;to=floor|last] → CActivity {"topic", "author",
	 * "index" (floor) or "lastItem" (to=last)}</li>
	 * <li>B.php?bsn= → BActivity {"board"}</li>
	 * <li>G1.php?bsn= → GListActivity {"bsn"}</li>
	 * <li>G2.php?bsn=&amp;sn= → GContentActivity {"bsn", "sn"}</li>
	 * <li>Co.php?bsn=&amp;sn= → CoActivity {"bsn", "sn"}</li>
	 * </ul>
	 * Only http(s) links on the app's own hosts count. Never throws.
	 */
	public static Intent getInternalIntent(Context context, String url) {
		if(url == null)
			return null;
		
		try {
			Uri uri = Uri.parse(url);
			if(!isOwnUrl(uri))
				return null;
			
			String page = uri.getLastPathSegment();
			if(page == null)
				return null;
			
			Intent intent = null;
			if("C.php".equalsIgnoreCase(page)) {
				long bsn = Long.parseLong(uri.getQueryParameter("bsn"));
				long snA = Long.parseLong(uri.getQueryParameter("snA"));
				intent = new Intent(context, CActivity.class);
				intent.putExtra("topic", new Topic(bsn, snA));
				
				String author = uri.getQueryParameter("s_author");
				if(author != null && !author.isEmpty())
					intent.putExtra("author", author);
				
				String to = uri.getQueryParameter("to");
				if("last".equalsIgnoreCase(to)) {
					intent.putExtra("lastItem", true);
				} else if(to != null && !to.isEmpty()) {
					int index = Integer.parseInt(to);
					if(index > 0)
						intent.putExtra("index", index);
				}
				
			} else if("B.php".equalsIgnoreCase(page)) {
				long bsn = Long.parseLong(uri.getQueryParameter("bsn"));
				intent = new Intent(context, BActivity.class);
				intent.putExtra("board", new Board(bsn));
				
			} else if("G1.php".equalsIgnoreCase(page)) {
				long bsn = Long.parseLong(uri.getQueryParameter("bsn"));
				intent = new Intent(context, GListActivity.class);
				intent.putExtra("bsn", bsn);
				
			} else if("G2.php".equalsIgnoreCase(page)) {
				long bsn = Long.parseLong(uri.getQueryParameter("bsn"));
				long sn = Long.parseLong(uri.getQueryParameter("sn"));
				intent = new Intent(context, GContentActivity.class);
				intent.putExtra("bsn", bsn);
				intent.putExtra("sn", sn);
				
			} else if("Co.php".equalsIgnoreCase(page)) {
				long bsn = Long.parseLong(uri.getQueryParameter("bsn"));
				long sn = Long.parseLong(uri.getQueryParameter("sn"));
				intent = new Intent(context, CoActivity.class);
				intent.putExtra("bsn", bsn);
				intent.putExtra("sn", sn);
			}
			
			return intent;
			
		} catch(Exception e) {
			// missing or malformed parameters
			return null;
		}
	}
	
	/**
	 * The app's own hosts: the *.example hosts the app talks to and *.lanvotix.com.tw, over http
	 * or https.
	 */
	private static boolean isOwnUrl(Uri uri) {
		String scheme = uri.getScheme();
		String host = uri.getHost();
		if(scheme == null || host == null)
			return false;
		
		scheme = scheme.toLowerCase(Locale.US);
		host = host.toLowerCase(Locale.US);
		return ("http".equals(scheme) || "https".equals(scheme))
				&& (host.equals("example") || host.endsWith(".example")
					|| host.equals("lanvotix.com.tw") || host.endsWith(".lanvotix.com.tw"));
	}
	
	/**
	 * Decodes HTML entities (named ones such as &amp;amp; and numeric ones) and leaves tags as
	 * they are.
	 */
	public static String decodeHtml(String html) {
		if(html == null)
			return null;
		
		Matcher m = ENTITY.matcher(html);
		StringBuffer sb = new StringBuffer();
		while(m.find()) {
			String entity = m.group(1);
			String value = null;
			
			if(entity.charAt(0) == '#') {
				try {
					int code;
					if(entity.charAt(1) == 'x' || entity.charAt(1) == 'X')
						code = Integer.parseInt(entity.substring(2), 16);
					else
						code = Integer.parseInt(entity.substring(1));
					value = new String(Character.toChars(code));
				} catch(Exception e) {}
			} else {
				String name = entity.toLowerCase(Locale.US);
				if(name.equals("amp"))
					value = "&";
				else if(name.equals("lt"))
					value = "<";
				else if(name.equals("gt"))
					value = ">";
				else if(name.equals("quot"))
					value = "\"";
				else if(name.equals("apos"))
					value = "'";
				else if(name.equals("nbsp"))
					value = "\u00a0";
			}
			
			// unknown entities stay as written
			m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
		}
		m.appendTail(sb);
		
		return sb.toString();
	}
	
	/**
	 * The "vcode" of a user action: MD5 (hex) of the login rune cookie.
	 */
	public static String getCsrfVerifyCode(BahamutAccount bahamut) {
		return md5(bahamut.getRune());
	}
	
	/**
	 * The "vcode" of a board-master action: MD5 (hex) of "userid:rune".
	 */
	public static String getAdminVerifyCode(BahamutAccount bahamut) {
		return md5(bahamut.getUserid() + ":" + bahamut.getRune());
	}
	
	private static String md5(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] bytes = digest.digest((text == null ? "" : text).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for(byte b : bytes)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch(Exception e) {
			return "";
		}
	}
	
	/**
	 * Random integer between min and max, both inclusive.
	 */
	public static int randInt(int min, int max) {
		if(max <= min)
			return min;
		
		return min + random.nextInt(max - min + 1);
	}
	
	/**
	 * True while the last board-master verification is less than VERIFY_BM_EXPIRE old. Otherwise
	 * shows VerifyDialogFragment and returns false.
	 */
	public static boolean verifyBM(FragmentManager fm, SharedPreferences prefs, long bsn) {
		long elapsed = System.currentTimeMillis() - prefs.getLong("last_verify", 0);
		if(elapsed >= 0 && elapsed < VERIFY_BM_EXPIRE)
			return true;
		
		if(fm.findFragmentByTag(VerifyDialogFragment.TAG) == null)
			VerifyDialogFragment.newInstance().show(fm, VerifyDialogFragment.TAG);
		
		return false;
	}
	
	/**
	 * Moves a leading 【tag】 of the title into the tag view. A title without one gets
	 * R.string.default_tag.
	 */
	public static void separateTitleTag(TextView titleView, TextView tagView, String title) {
		if(title == null)
			title = "";
		
		int end = title.indexOf('】');
		if(title.startsWith("【") && end > 1) {
			tagView.setText(title.substring(1, end).trim());
			titleView.setText(title.substring(end + 1).trim());
		} else {
			tagView.setText(R.string.default_tag);
			titleView.setText(title);
		}
	}
	
	/**
	 * The count as text, or R.string.burst above COUNT_LIMIT.
	 */
	public static CharSequence countLimit(Context context, int count) {
		if(count > COUNT_LIMIT)
			return context.getString(R.string.burst);
		
		return String.valueOf(count);
	}
	
	/**
	 * Suffix for the BP menu title: " (n)", " (999+)" above BP_LIMIT, nothing when there is none.
	 */
	public static String bpLimit(int count) {
		if(count <= 0)
			return "";
		
		if(count > BP_LIMIT)
			return " (" + BP_LIMIT + "+)";
		
		return " (" + count + ")";
	}
	
	public static void shareText(Activity activity, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.send_to)));
	}
	
	public static void showSoftKeyboard(Context context, View view) {
		if(view == null)
			return;
		
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm != null)
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}
	
	public static void hideSoftKeyboard(Context context, View view) {
		if(view == null)
			return;
		
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm != null)
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
