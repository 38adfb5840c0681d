/*
 * Drives ForumActivity and the screens it opens under Robolectric. Each test builds fresh
 * activities, then checks the visible text, the started intents and what the ForumServer from
 * Screen.server() has recorded. The helpers at the end flatten a view tree into newline-joined
 * text, tap list rows by adapter position, press tabs in the tab strip and subscribe by long
 * press. Each tap first calls Screen.settle so that pending work has run and the rows exist. Tests
 * that need a user call Screen.logIn before building the activity that must see that user.
 */
package tw.com.lanvotix.android.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import de.greenrobot.event.EventBus;

import forumstub.ForumServer;
import tw.com.lanvotix.android.forum.data.Board;
import tw.com.lanvotix.android.forum.data.SaveForLaterTopic;
import tw.com.lanvotix.android.forum.data.Topic;
import tw.com.lanvotix.android.forum.sql.SaveForLaterTable;
import tw.com.lanvotix.android.forum.sql.SqliteHelper;

/** The home screen's jobs H1-H8 against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/**
	 * Taken from Screen.server() before each test; h5 and the subscribe tests poll its bookmarks
	 * to see which order reached it.
	 */
	private ForumServer server;

	@Before
	public void setUp() {
		server = Screen.server();
	}

	@Test
	public void h1_opensOnTheHomePager() {
		SqliteHelper sqlite = SqliteHelper.getInstance(RuntimeEnvironment.getApplication());
		// 31 days in milliseconds is 31 * 24 * 3600 * 1000 = 2,678,400,000, which overflows an
		// int, so the 31L literal keeps the whole product in long.
		long old = System.currentTimeMillis() - 31L * 24 * 3600 * 1000;
		SQLiteDatabase db = sqlite.getWritableDatabase();
		// Two last_position rows for board 60076 (one 31 days old, one current) and one old
		// read_history row. After launch only the current last_position row may remain and
		// read_history must be empty.
		db.execSQL("INSERT INTO last_position (which, bsn, sn, position, ctime) VALUES (1, 60076, 1002, 3, ?)", new Object[] {old});
		db.execSQL("INSERT INTO last_position (which, bsn, sn, position, ctime) VALUES (1, 60076, 1003, 1, ?)",
				new Object[] {System.currentTimeMillis()});
		db.execSQL("INSERT INTO read_history (bsn, snA, timestamp, ctime) VALUES (60076, 1002, 1, ?)", new Object[] {old});

		// setup() runs create, start and resume, so the pager and tab strip exist when they are
		// read.
		ForumActivity home = Robolectric.buildActivity(ForumActivity.class).setup().get();
		// Page index 1 is Hot boards in the tab order asserted next; index 3 is My boards.
		assertEquals(1, pager(home).getCurrentItem());
		String strip = text(home.findViewById(R.id.sliding_tabs));
		// text() ends every non-empty visible TextView with a newline, so the last tab title is
		// followed by one too.
		assertEquals("Categories\nHot boards\nHot topics\nMy boards\nHistory\nSaved for later\n", strip);
		db = SqliteHelper.getInstance(home).getReadableDatabase();
		assertEquals(1, DatabaseUtils.queryNumEntries(db, "last_position"));
		assertEquals(0, DatabaseUtils.queryNumEntries(db, "read_history"));

		// commit() writes synchronously, so the activity built next already sees myboard_as_home
		// and must open on page 3, My boards.
		PreferenceManager.getDefaultSharedPreferences(home).edit().putBoolean("myboard_as_home", true).commit();
		ForumActivity myHome = Robolectric.buildActivity(ForumActivity.class).setup().get();
		assertEquals(3, pager(myHome).getCurrentItem());
	}

	@Test
	public void h2_browsesBoardsByCategoryAndRanking() {
		ForumActivity home = Robolectric.buildActivity(ForumActivity.class).setup().get();
		// Screen.page reads page 1 without tapping its tab; the ranking arrives asynchronously, so
		// waitFor polls until a board title appears.
		View hot = Screen.page(home, 1);
		Screen.waitFor(() -> text(hot).contains("Puzzle Games"));
		// Rank and name alternate in the text, so each row shows its rank before its title.
		assertTrue(text(hot), text(hot).startsWith("1\nPuzzle Games\n2\nAnime Talk\n"));
		// titles() reads the adapter's data, so it covers every ranked board, not only the rows
		// laid out as children.
		assertEquals("[Puzzle Games, Anime Talk, Phones and Gadgets, Racing Games, Cooking Corner, Members Lounge]",
				titles((ListView) hot.findViewById(R.id.list_view)));

		// Row 1 of the Categories page is the category titled "PC games", as the list screen's
		// title shows below.
		ListView categories = (ListView) select(home, 0).findViewById(R.id.list_view);
		tap(categories, 1);
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(BoardListActivity.class.getName(), started.getComponent().getClassName());
		// Robolectric only records a start, so the recorded intent is fed to a new
		// BoardListActivity by hand.
		BoardListActivity list = Robolectric.buildActivity(BoardListActivity.class, started).setup().get();
		assertEquals("PC games", list.getTitle().toString());
		Screen.waitFor(() -> Screen.text(list).contains("Puzzle Games"));
		// Anime Talk is in the hot ranking but not under PC games, so the list holds only that
		// category's boards.
		assertFalse(Screen.text(list).contains("Anime Talk"));

		ListView boards = (ListView) list.findViewById(R.id.list_view);
		// Positions count header views, so getHeaderViewsCount() is the first board row. Its bsn,
		// 60076, is Puzzle Games.
		tap(boards, boards.getHeaderViewsCount());
		Intent board = shadowOf(list).getNextStartedActivity();
		assertEquals(BActivity.class.getName(), board.getComponent().getClassName());
		assertEquals(60076, ((Board) board.getParcelableExtra("board")).bsn);
	}

	/** The board list keeps its rows over recreation and follows the list style setting. */
	@Test
	public void boardListKeepsRowsAndFollowsListStyle() {
		// Opens the list directly with the title and category extras, without going through the
		// home screen.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BoardListActivity.class)
				.putExtra("title", "Life and chat").putExtra("category", 11);
		ActivityController<BoardListActivity> controller = Robolectric.buildActivity(BoardListActivity.class, intent).setup();
		Screen.waitFor(() -> Screen.text(controller.get()).contains("Members Lounge"));
		// recreate() tears the activity down and rebuilds it through the same controller;
		// controller.get() afterwards returns the new instance, which must show the rows again.
		controller.recreate();
		BoardListActivity list = controller.get();
		assertTrue(Screen.text(list), Screen.text(list).contains("Life and chat\n"));
		assertTrue(Screen.text(list), Screen.text(list).contains("1\nCooking Corner\n2\nMembers Lounge\n"));

		ListView rows = (ListView) list.findViewById(R.id.list_view);
		// With the default style each board row has an image view. After the UPDATE_LIST_STYLE
		// intent with simpleList true is posted on the default EventBus, the row must lack it and
		// keep its order.
		assertNotNull(rows.getChildAt(rows.getHeaderViewsCount()).findViewById(R.id.image));
		EventBus.getDefault().post(new Intent("tw.com.lanvotix.android.action.UPDATE_LIST_STYLE").putExtra("simpleList", true));
		// Gives the event's handling and the list's redraw time to run before the same ListView is
		// read again.
		Screen.settle(50, 1000);
		assertNull(rows.getChildAt(rows.getHeaderViewsCount()).findViewById(R.id.image));
		assertTrue(Screen.text(list), Screen.text(list).contains("1\nCooking Corner\n2\nMembers Lounge\n"));
	}

	@Test
	public void h3_readsHotTopics() {
		ForumActivity home = Robolectric.buildActivity(ForumActivity.class).setup().get();
		View hot = select(home, 2);
		Screen.waitFor(() -> text(hot).contains("Best puzzle games of the year?"));
		// A hot topic row reads title, board name, then reply count.
		assertTrue(text(hot), text(hot).startsWith("Best puzzle games of the year?\nPuzzle Games\n3 replies\n"));

		ListView list = (ListView) hot.findViewById(R.id.list_view);
		tap(list, 0);
		Intent topic = shadowOf(home).getNextStartedActivity();
		assertEquals(CActivity.class.getName(), topic.getComponent().getClassName());
		CActivity screen = Robolectric.buildActivity(CActivity.class, topic).setup().get();
		// The topic screen takes its title from the board name carried in the intent, not from the
		// topic's own title.
		assertEquals("Puzzle Games", screen.getTitle().toString());
	}

	@Test
	public void h4_listsMyBoards() {
		ForumActivity guest = Robolectric.buildActivity(ForumActivity.class).setup().get();
		// As a guest, My boards shows only its empty view with the login tip; clicking it must
		// start the login flow that Screen.loginStarted checks.
		View tip = select(guest, 3).findViewById(R.id.empty_view);
		assertEquals(guest.getString(R.string.myboard_login_tip) + "\n", text(tip));
		tip.performClick();
		Screen.loginStarted(guest);

		// The guest activity is left behind; a new one is built after login so that it sees alice.
		Screen.logIn("alice");
		ForumActivity home = Robolectric.buildActivity(ForumActivity.class).setup().get();
		View mine = select(home, 3);
		Screen.waitFor(() -> text(mine).contains("Anime Talk"));
		assertTrue(text(mine).contains("Puzzle Games"));
		// Row 1 of alice's list is board 60200, Anime Talk; no header offset is added here.
		tap((ListView) mine.findViewById(R.id.list_view), 1);
		Intent board = shadowOf(home).getNextStartedActivity();
		assertEquals(BActivity.class.getName(), board.getComponent().getClassName());
		assertEquals(60200, ((Board) board.getParcelableExtra("board")).bsn);
	}

	@Test
	public void h5_reordersMyBoards() {
		Screen.logIn("bob");
		ForumActivity home = Robolectric.buildActivity(ForumActivity.class).setup().get();
		View mine = select(home, 3);
		Screen.waitFor(() -> text(mine).contains("Racing Games"));
		DragSortListView list = (DragSortListView) mine.findViewById(R.id.list_view);
		// Moves bob's third board, Racing Games (60030), to the top. The new order is saved
		// asynchronously, hence the poll on the server's bookmarks.
		list.moveItem(2, 0);
		Screen.waitFor(() -> server.bookmarks("bob").equals(Arrays.asList(60030L, 60076L, 60500L)));

		// Sort by stroke must reorder both the server list and the shown rows: 60500 Members
		// Lounge, 60076 Puzzle Games, 60030 Racing Games.
		shadowOf(home).clickMenuItem(R.id.itemSortByStroke);
		Screen.waitFor(() -> server.bookmarks("bob").equals(Arrays.asList(60500L, 60076L, 60030L)));
		Screen.waitFor(() -> text(mine).startsWith("Members Lounge\nPuzzle Games\nRacing Games"));

		// from an empty list: the first drag of boards subscribed since reaches the server
		Screen.logIn("carol");
		// carol starts with no bookmarks, so My boards shows only the nodata text.
		ForumActivity empty = Robolectric.buildActivity(ForumActivity.class).setup().get();
		// The hot list is fetched without tapping its tab; its rows 0 and 1 are Puzzle Games and
		// Anime Talk.
		ListView hot = (ListView) Screen.page(empty, 1).findViewById(R.id.list_view);
		View none = select(empty, 3);
		Screen.waitFor(() -> text(none).equals(empty.getString(R.string.nodata) + "\n"));
		subscribe(empty, hot, 0);
		subscribe(empty, hot, 1);
		// The newer subscription goes first: Anime Talk 60200 before Puzzle Games 60076.
		Screen.waitFor(() -> server.bookmarks("carol").equals(Arrays.asList(60200L, 60076L)));
		Screen.waitFor(() -> text(none).startsWith("Anime Talk\nPuzzle Games\n"));
		((DragSortListView) none.findViewById(R.id.list_view)).moveItem(1, 0);
		// A drag in a list that began empty must still reach the server as the swapped order.
		Screen.waitFor(() -> server.bookmarks("carol").equals(Arrays.asList(60076L, 60200L)));
	}

	/** Boards subscribed by a long press join My boards, also an empty one, and drag like the rest. */
	@Test
	public void subscribedBoardsJoinMyBoards() {
		Screen.logIn("carol");
		ForumActivity home = Robolectric.buildActivity(ForumActivity.class).setup().get();
		ListView hot = (ListView) Screen.page(home, 1).findViewById(R.id.list_view);
		View mine = select(home, 3);
		Screen.waitFor(() -> text(mine).equals(home.getString(R.string.nodata) + "\n"));

		subscribe(home, hot, 0);
		Screen.waitFor(() -> text(mine).startsWith("Puzzle Games\n"));
		// After one subscription the server holds that single board.
		assertEquals(Arrays.asList(60076L), server.bookmarks("carol"));

		// Refresh reloads My boards between the two subscriptions, so the later drag runs on a
		// reloaded list.
		shadowOf(home).clickMenuItem(R.id.itemRefresh);
		// A longer settle than elsewhere, leaving room for the refresh round trip.
		Screen.settle(200, 3000);
		subscribe(home, hot, 1);
		Screen.waitFor(() -> text(mine).startsWith("Anime Talk\nPuzzle Games\n"));
		((DragSortListView) mine.findViewById(R.id.list_view)).moveItem(1, 0);
		Screen.waitFor(() -> server.bookmarks("carol").equals(Arrays.asList(60076L, 60200L)));
	}

	@Test
	public void h6_recordsBoardHistory() {
		ForumActivity home = Robolectric.buildActivity(ForumActivity.class).setup().get();
		ListView hot = (ListView) Screen.page(home, 1).findViewById(R.id.list_view);
		// getCount includes headers; more than three entries means the ranking rows have arrived.
		Screen.waitFor(() -> hot.getCount() > 3);
		// Opens Puzzle Games, then Anime Talk; History lists the most recent first.
		openBoard(home, hot, 0);
		openBoard(home, hot, 1);
		View history = select(home, 4);
		assertTrue(text(history), text(history).startsWith("Anime Talk\nPuzzle Games\n"));
		// Opening Puzzle Games again moves it back to the top of History.
		openBoard(home, hot, 0);
		Screen.settle(50, 1000);
		assertTrue(text(history), text(history).startsWith("Puzzle Games\nAnime Talk\n"));

		ListView list = (ListView) history.findViewById(R.id.list_view);
		// Row 1 is now Anime Talk, 60200; a board opened from History carries fromHistory true.
		tap(list, 1);
		Intent again = shadowOf(home).getNextStartedActivity();
		assertEquals(60200, ((Board) again.getParcelableExtra("board")).bsn);
		assertTrue(again.getBooleanExtra("fromHistory", false));

		// Clearing history leaves only the nodata text.
		shadowOf(home).clickMenuItem(R.id.itemClearHistory);
		Screen.settle(50, 1000);
		assertEquals(home.getString(R.string.nodata) + "\n", text(history));
	}

	@Test
	public void h7_listsSavedForLater() {
		SqliteHelper sqlite = SqliteHelper.getInstance(RuntimeEnvironment.getApplication());
		// One saved entry is built from a Topic plus its board title. The other is a Type G entry
		// set field by field.
		Topic topic = new Topic(60076, 1002);
		topic.title = "Best puzzle games of the year?";
		SaveForLaterTable.insert(sqlite, new SaveForLaterTopic(topic, "Puzzle Games"));
		SaveForLaterTopic article = new SaveForLaterTopic();
		article.bsn = 60030;
		article.snA = 2;
		article.type = SaveForLaterTopic.Type.G;
		article.title = "A safe starting setup";
		article.boardTitle = "Racing Games";
		SaveForLaterTable.insert(sqlite, article);

		ForumActivity home = Robolectric.buildActivity(ForumActivity.class).setup().get();
		View saved = select(home, 5);
		String shown = text(saved);
		// Each entry shows its title, then its board title. Row 0 turns out to be the article
		// inserted second, so the later insert comes first.
		assertTrue(shown, shown.contains("A safe starting setup\nRacing Games\n"));
		assertTrue(shown, shown.contains("Best puzzle games of the year?\nPuzzle Games\n"));

		ListView list = (ListView) saved.findViewById(R.id.list_view);
		tap(list, 0);
		Intent g = shadowOf(home).getNextStartedActivity();
		assertEquals(GContentActivity.class.getName(), g.getComponent().getClassName());
		// For the Type G entry the extra "sn" carries its snA, 2.
		assertEquals(2, g.getLongExtra("sn", 0));
		tap(list, 1);
		Intent c = shadowOf(home).getNextStartedActivity();
		assertEquals(CActivity.class.getName(), c.getComponent().getClassName());
		assertEquals("Puzzle Games", c.getStringExtra("title"));

		// Checking rows starts the multi-choice action mode. ListView does not expose it, so
		// ReflectionHelpers reads the mChoiceActionMode field.
		list.setItemChecked(0, true);
		list.setItemChecked(1, true);
		ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
		// Deleting with both rows checked empties the page down to the save_for_later_nodata text.
		mode.getMenu().performIdentifierAction(R.id.itemDelete, 0);
		Screen.settle(50, 1000);
		assertEquals(home.getString(R.string.save_for_later_nodata) + "\n", text(saved));
	}

	@Test
	public void h8_leftDrawer() {
		ForumActivity guest = Robolectric.buildActivity(ForumActivity.class).setup().get();
		// The guest drawer starts with the login string, then Activity centre; its row 0 starts
		// login.
		Screen.openLeftDrawer(guest);
		assertTrue(text(guest.findViewById(R.id.nav_left)).startsWith(guest.getString(R.string.login) + "\nActivity centre\n"));
		tap((ListView) guest.findViewById(R.id.nav_list_view), 0);
		Screen.loginStarted(guest);

		Screen.logIn("bob");
		ForumActivity home = Robolectric.buildActivity(ForumActivity.class).setup().get();
		Screen.openLeftDrawer(home);
		// The profile arrives asynchronously, so the wait is for the display name.
		Screen.waitFor(() -> text(home.findViewById(R.id.nav_left)).contains("Bob the Keeper"));
		// Profile text reads display name, account, then two numbers served for bob.
		assertEquals("Bob the Keeper\nbob\n560\n210\n", text(home.findViewById(R.id.profile_view)));
		View avatar = home.findViewById(R.id.avatar);
		// The avatar view's tag holds the image URL it shows.
		assertEquals("http://img.forum.example/avatar/bob.png", avatar.getTag());
		avatar.performClick();
		// Clicking the avatar starts an activity whose "url" extra is the owner's home page.
		assertEquals("http://m.forum.example/home/home.php?owner=bob",
				shadowOf(home).getNextStartedActivity().getStringExtra("url"));

		// Drawer row 1 opens a store listing as an ACTION_VIEW intent with that URL as data.
		tap((ListView) home.findViewById(R.id.nav_list_view), 1);
		Intent store = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=tw.com.lanvotix.android.activecenter",
				store.getDataString());
	}

	// ---------------------------------------------------------------- helpers

	private static ViewPager pager(Activity home) {
		return (ViewPager) home.findViewById(R.id.pager);
	}

	/** Taps home tab n in the tab strip. */
	private static View select(ForumActivity home, int n) {
		// The tab strip's first child holds one view per tab, so child n is tab n. The settle lets
		// the page switch finish before Screen.page reads page n.
		ViewGroup strip = (ViewGroup) ((ViewGroup) home.findViewById(R.id.sliding_tabs)).getChildAt(0);
		strip.getChildAt(n).performClick();
		Screen.settle(50, 1000);
		return Screen.page(home, n);
	}

	private static String titles(ListView list) {
		List<String> out = new ArrayList<>();
		// Reads the adapter returned by Static.getAdapter as a BoardListAdapter; titles come out
		// in adapter order, whether or not their rows are on screen.
		for (Board board : ((BoardListAdapter) Static.getAdapter(list)).getData()) {
			out.add(board.title);
		}
		return out.toString();
	}

	/** Long-presses row n of a board list and taps subscribe in the action mode it starts. */
	private static void subscribe(Activity activity, ListView boards, int n) {
		// n counts from the first board, so header views are added to reach the adapter position.
		int position = boards.getHeaderViewsCount() + n;
		Screen.settle(50, 1000);
		// getChildAt indexes laid-out children, which start at the first visible position; a row
		// scrolled out of view gives null.
		View row = boards.getChildAt(position - boards.getFirstVisiblePosition());
		// Calls the long-click listener directly; the action mode it starts is then read through
		// Screen.actionMode.
		boards.getOnItemLongClickListener().onItemLongClick(boards, row, position, boards.getItemIdAtPosition(position));
		Screen.actionMode(activity).getMenu().performIdentifierAction(R.id.itemSubscribe, 0);
	}

	/** Taps row n of a board list, starts the board screen it asks for and goes back. */
	private static void openBoard(ForumActivity home, ListView boards, int n) {
		tap(boards, boards.getHeaderViewsCount() + n);
		// The recorded intent is run through setup, then pause, stop and destroy, so whatever the
		// board screen does on open and close is done before the next tap.
		Robolectric.buildActivity(BActivity.class, shadowOf(home).getNextStartedActivity()).setup()
				.pause().stop().destroy();
	}

	private static void tap(ListView list, int position) {
		Screen.settle(50, 1000);
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		// performItemClick hands the position and row id to the list's item click listener, as a
		// finger tap would.
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	/** The texts shown under a view, one a line. */
	private static String text(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		// Views that are not VISIBLE are skipped along with their whole subtree, so only what a
		// user would see is collected.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty TextViews add nothing, not even a newline.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			// Depth-first in child index order, so the text follows the layout's order.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
