/*
 * Board screens are driven against the `ForumServer` stub that `Screen.server()` returns fresh for
 * each test. Test data is created by real HTTP posts to the stub's editor API: `post1.php` hands
 * out a code and password, which `post2.php` must echo back, under a cookie from `server.signIn`.
 * List contents are read through adapter items, so off-screen rows count. Text colours are checked
 * either on freshly built rows or on attached rows found through their holder tags. Asynchronous
 * loads are sequenced with `Screen.waitFor`, `settle`, `drawUntil` and `whileServerWaits`.
 */
package tw.com.lanvotix.android.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import de.greenrobot.event.EventBus;

import forumstub.ForumServer;
import tw.com.lanvotix.android.account.BahamutAccount;
import tw.com.lanvotix.android.forum.data.Board;
import tw.com.lanvotix.android.forum.data.SaveForLaterTopic;
import tw.com.lanvotix.android.forum.data.Topic;
import tw.com.lanvotix.android.forum.sql.ReadHistoryTable;
import tw.com.lanvotix.android.forum.sql.SaveForLaterTable;
import tw.com.lanvotix.android.forum.sql.SqliteHelper;

/** Board jobs B1-B6: topic list, sub-boards, bookmarks, read marks, extract area. */
@RunWith(RobolectricTestRunner.class)
public class BoardTest {

    /**
     * This is the stub for the current test. `cookie()` signs users in through it, and bookmark
     * assertions read from it.
     */
    private ForumServer server;

    @Before
    public void setUp() {
        server = Screen.server();
    }

    @Test
    public void b1TopicListPagesFlagsRefreshesAndOpensATopic() {
        // The board starts with 4 topics, as `b2` shows. Adding 20 gives 24 in total, while page 1
        // lists 20.
        for (int i = 1; i <= 20; i++) {
            post("alice", 60076, 0, "Extra topic " + i);
        }
        BActivity activity = openBoard(60076, "Puzzle Games");
        ListView list = (ListView) activity.findViewById(R.id.list_view);
        Screen.waitFor(() -> topics(list).size() == 20);
        assertEquals("Puzzle Games", activity.getTitle().toString());
        // Topic 1001 heads page 1 even after twenty newer topics, and its flag is shown.
        assertEquals(1001, topics(list).get(0).snA);
        assertEquals(View.VISIBLE, row(list, 1001).findViewById(R.id.flag).getVisibility());

        // a topic posted meanwhile pushes page 1's last row onto page 2: it is not listed twice
        post("bob", 60076, 0, "Posted meanwhile");
        // Scrolling to the end loads page 2. By then there are 25 topics. Page 2 now begins with
        // the row pushed off page 1, which is already listed. So 4 rows are new and the total is
        // 24, with the new topic not yet listed.
        scrollToEnd(list);
        Screen.waitFor(() -> topics(list).size() == 24);
        List<Long> sns = new ArrayList<>();
        for (Topic t : topics(list)) {
            // Any repeated topic number fails here, which is the duplicate the comment above
            // describes.
            assertFalse(sns.contains(t.snA));
            sns.add(t.snA);
        }
        assertEquals(View.VISIBLE, row(list, 1003).findViewById(R.id.flag).getVisibility());
        assertEquals(View.GONE, row(list, 1002).findViewById(R.id.flag).getVisibility());
        // The info line of topic 1004 shows its `"Locked"` status.
        assertEquals("Locked", ((TextView) row(list, 1004).findViewById(R.id.info)).getText().toString());
        scrollToEnd(list);
        // A further scroll past the last page gives the end-of-list toast instead of another load.
        Screen.waitFor(() -> "You have reached the end.".equals(ShadowToast.getTextOfLatestToast()));

        // pull to refresh: page 1 again, now with the new topic
        list.setSelection(0);
        // The settle after jumping to the top lets the list become idle before the pull gesture
        // starts.
        Screen.settle(200, 2000);
        // Real animations let the refresh layout animate its pull and spinner, which `drawUntil`
        // then advances frame by frame.
        ShadowView.setUseRealViewAnimations(true);
        pull(activity.findViewById(R.id.refresh_layout));
        // After the refresh only page 1 remains, with 20 rows. The newest topic sits at index 1
        // while the same first row stays at index 0.
        Screen.drawUntil(activity, () -> topics(list).size() == 20 && topics(list).get(1).title.equals("Posted meanwhile"));
        // the menu's refresh reloads page 1 too
        post("carol", 60076, 0, "Posted after the pull");
        shadowOf(activity).clickMenuItem(R.id.itemRefresh);
        Screen.waitFor(() -> topics(list).get(1).title.equals("Posted after the pull"));

        // a row opens its topic
        Intent started = tap(activity, list, topics(list).get(1).snA);
        // The topic screen gets the tapped `Topic` and the board title as extras.
        assertEquals(CActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Posted after the pull", ((Topic) started.getParcelableExtra("topic")).title);
        assertEquals("Puzzle Games", started.getStringExtra("title"));

        // a refresh while page 2 is still loading shows page 1 again, not page 2 in its place
        post("alice", 60076, 0, "Posted during the load");
        // The refresh is clicked while the page-2 request started by the scroll is still
        // unanswered.
        Screen.whileServerWaits(() -> {
            scrollToEnd(list);
            Screen.settle(200, 3000);
            shadowOf(activity).clickMenuItem(R.id.itemRefresh);
        });
        // The late page-2 answer must not replace page 1: the list must show the 20 rows of page 1
        // with the topic posted during the load at index 1.
        Screen.waitFor(() -> topics(list).size() == 20 && topics(list).get(1).title.equals("Posted during the load"));
        scrollToEnd(list);
        // All 27 topics are now listed once each: 24 from the start plus the 3 posted during the
        // test.
        Screen.waitFor(() -> topics(list).size() == 27);
    }

    @Test
    public void b1LoginGateAndDeletedTopicsForMasters() {
        // a guest on a members-only board: no toast, the screen waits for the login it started
        ActivityController<BActivity> lounge = boardController(60500, "Members Lounge");
        // `"Members Lounge"` (board 60500) is the board the comment above treats as members-only.
        ListView loungeList = (ListView) lounge.get().findViewById(R.id.list_view);
        // Waiting with no toast and the screen still open shows the access failure did not close
        // the board.
        Screen.settle(300, 5000);
        assertNull(ShadowToast.getLatestToast());
        assertFalse(lounge.get().isFinishing());
        Screen.loginStarted(lounge.get());
        // once logged in (the event the app's login posts) the list is fetched again
        Screen.logIn("bob");
        // Posting the login-succeeded event by hand stands in for the login screen finishing; the
        // board reloads on it.
        EventBus.getDefault().post(BahamutAccount.EVENT_LOGIN_SUCCEED);
        // Once logged in as bob, the lounge lists its single topic.
        Screen.waitFor(() -> topics(loungeList).size() == 1);
        lounge.pause().stop().destroy();

        // a deleted topic is listed for its board's master, with the reason, and for no one else
        http("BM_delete_b.php", "bsn=60076&jsn[]=1004&dreason=" + enc("Off topic"), cookie("bob"));
        // Bob, still logged in, deleted topic 1004 as board master, so his list keeps it: 4
        // topics.
        BActivity master = openBoard(60076, "Puzzle Games");
        ListView list = (ListView) master.findViewById(R.id.list_view);
        Screen.waitFor(() -> topics(list).size() == 4);
        assertEquals("Off topic", ((TextView) row(list, 1004).findViewById(R.id.info)).getText().toString());
        // A deleted topic offers no reply control, and its info line carries the deletion reason.
        assertEquals(View.GONE, row(list, 1004).findViewById(R.id.reply).getVisibility());
        Screen.logIn("alice");
        shadowOf(master).clickMenuItem(R.id.itemRefresh);
        // Alice is not a master, so after a refresh the deleted topic drops out and 3 remain.
        Screen.waitFor(() -> topics(list).size() == 3);

        // a guest cancelling the login leaves the board; other messages are shown and close it too
        Screen.server();
        BActivity cancelled = openBoard(60500, "Members Lounge");
        Screen.settle(300, 5000);
        EventBus.getDefault().post(BahamutAccount.EVENT_LOGIN_CANCELED);
        // The cancel event finishes the board at once, so this is checked without waiting.
        assertTrue(cancelled.isFinishing());
        BActivity missing = openBoard(99999, "Nowhere");
        Screen.waitFor(() -> missing.isFinishing());
        // For an unknown board (99999) the server's message is toasted and the screen closes.
        assertEquals("This board does not exist.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void b2DrawerListsSubboardsFiltersAndOpensTheRules() {
        BActivity activity = openBoard(60076, "Puzzle Games");
        ListView list = (ListView) activity.findViewById(R.id.list_view);
        Screen.waitFor(() -> topics(list).size() == 4);
        // opened, closed and opened again before the sub-boards arrive: the board image heads the list once
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The open, close and open all happen while the sub-board request is held. The board image
        // must still head the list only once when the answer arrives.
        Screen.whileServerWaits(() -> {
            Screen.openLeftDrawer(activity);
            activity.closeDrawer(Gravity.LEFT);
            // Waiting for the drawer to close fully makes the second open a separate open rather
            // than a reversal of the close.
            Screen.drawUntil(activity, () -> !drawer.isDrawerOpen(Gravity.LEFT));
            Screen.openLeftDrawer(activity);
        });
        ListView nav = (ListView) activity.findViewById(R.id.nav_list_view);
        // 9 entries are expected: 1 header for the board image plus the 8 rows listed below.
        Screen.drawUntil(activity, () -> nav.getCount() == 9);
        assertTrue(nav.getItemAtPosition(0) == null && nav.getHeaderViewsCount() == 1);   // board image
        String[] rows = {"All topics", "Board rules", "Pinned topics", "Extracted topics", "Recommended topics", "General", "Guides", "Announcements"};
        for (int i = 0; i < rows.length; i++) {
            // Rows sit at `i + 1` because position 0 is the header.
            assertEquals(rows[i], navRow(nav, i + 1).getText().toString());
        }
        int highlight = activity.getResources().getColor(R.color.bahamut_color);
        // `"All topics"` (position 1) is highlighted as the current filter.
        assertEquals(highlight, navRow(nav, 1).getCurrentTextColor());

        // Position 2 is `"Board rules"`; it opens the rules page in the web view via the `"url"`
        // extra.
        nav.performItemClick(navRow(nav, 2), 2, 2);
        Intent rules = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://forum.example/rules.php?bsn=60076", rules.getStringExtra("url"));

        // Position 7 is `"Guides"`. It narrows the list to topic 1003, becomes the title and takes
        // over the highlight.
        nav.performItemClick(navRow(nav, 7), 7, 7);
        Screen.waitFor(() -> topics(list).size() == 1 && topics(list).get(0).snA == 1003);
        assertEquals("Guides", activity.getTitle().toString());
        assertEquals(highlight, navRow(nav, 7).getCurrentTextColor());
        assertTrue(navRow(nav, 1).getCurrentTextColor() != highlight);
    }

    @Test
    public void b3SubscribeAndUnsubscribeFromTheBoardScreen() {
        Screen.logIn("alice");
        // My boards is opened first so the test can watch it update when the board screen changes
        // the subscription.
        ForumActivity home = myBoards();
        BActivity activity = openBoard(60300, "Phones and Gadgets");
        Button subscribe = (Button) activity.findViewById(R.id.subscribe);
        // The button becomes enabled once the board's subscription state has loaded.
        Screen.waitFor(() -> subscribe.isEnabled());
        int gray = activity.getResources().getColor(R.color.alpha_dark_gray);
        // Gray text means not subscribed, and the highlight colour means subscribed.
        assertEquals(gray, subscribe.getCurrentTextColor());

        subscribe.performClick();
        Screen.waitFor(() -> "Subscribed to the board.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(activity.getResources().getColor(R.color.bahamut_color), subscribe.getCurrentTextColor());
        // The server's bookmark list for alice now starts with board 60300.
        assertEquals(60300L, (long) server.bookmarks("alice").get(0));
        // The home list picks up the new board without being rebuilt.
        Screen.waitFor(() -> Screen.text(home).contains("Phones and Gadgets"));

        // A second click toggles back, restoring gray text and removing the bookmark on the server
        // and on the home list.
        subscribe.performClick();
        Screen.waitFor(() -> "Unsubscribed from the board.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(gray, subscribe.getCurrentTextColor());
        assertFalse(server.bookmarks("alice").contains(60300L));
        Screen.waitFor(() -> !Screen.text(home).contains("Phones and Gadgets"));
    }

    @Test
    public void b4SubscribeFromBoardHistoryAndUnsubscribeFromMyBoards() {
        Screen.logIn("alice");
        openBoard(60300, "Phones and Gadgets");   // recorded in board history
        ForumActivity home = myBoards();
        ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
        // Tab 4 is board history, where the visit above recorded board 60300.
        pager.setCurrentItem(4);
        ListView history = tabList(home, 4);
        Screen.waitFor(() -> history.getCount() > 0);
        // The long press opens an action mode whose menu carries the subscribe action.
        longPress(history, 0);
        Screen.actionMode(home).getMenu().performIdentifierAction(R.id.itemSubscribe, 0);
        Screen.waitFor(() -> "Subscribed to the board.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(60300L, (long) server.bookmarks("alice").get(0));

        ListView mine = tabList(home, 3);
        // My boards now holds 3 items. Not every item is a `Board`, so the loop below finds the
        // first `Board` item.
        Screen.waitFor(() -> mine.getCount() == 3);
        int position = 0;
        while (!(mine.getItemAtPosition(position) instanceof Board)) {
            position++;
        }
        assertEquals("Phones and Gadgets", ((Board) mine.getItemAtPosition(position)).title);
        longPress(mine, position);
        android.view.Menu menu = Screen.actionMode(home).getMenu();
        // For a board already subscribed, the menu hides subscribe and offers unsubscribe.
        assertFalse(menu.findItem(R.id.itemSubscribe).isVisible());
        menu.performIdentifierAction(R.id.itemUnsubscribe, 0);
        Screen.waitFor(() -> "Unsubscribed from the board.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(server.bookmarks("alice").contains(60300L));
        // Unsubscribing removes the row, so 3 items drop to 2.
        Screen.waitFor(() -> mine.getCount() == 2);
    }

    @Test
    public void b5ReadTopicsAreGreyUntilANewReply() {
        // The controller is kept so the board can be taken through stop and restart as if the user
        // left for the topic and came back.
        ActivityController<BActivity> board = boardController(60076, "Puzzle Games");
        BActivity activity = board.get();
        ListView list = (ListView) activity.findViewById(R.id.list_view);
        Screen.waitFor(() -> topics(list).size() == 4);
        int gray = activity.getResources().getColor(R.color.gray);
        // Topic 1003 starts unread, so its title is not gray.
        assertTrue(shownTitle(list, 1003).getCurrentTextColor() != gray);

        Intent open = tap(activity, list, 1003);
        // The board is paused and stopped before the topic screen is built, matching a real switch
        // between screens.
        board.pause().stop();
        ActivityController<CActivity> topic = Robolectric.buildActivity(CActivity.class, open).setup();
        Topic read = open.getParcelableExtra("topic");
        // The read record keys on board, topic and the reply timestamp carried by the opened
        // topic.
        assertTrue(ReadHistoryTable.has(SqliteHelper.getInstance(activity), 60076, 1003, read.replyTimestamp));
        Screen.settle(300, 5000);
        topic.pause().stop().destroy();
        board.restart().resume();
        Screen.settle(200, 3000);
        // Back on the board, the row for 1003 is drawn gray because that record now exists.
        assertEquals(gray, shownTitle(list, 1003).getCurrentTextColor());

        // Bob's reply is posted to topic 1003 (a non-zero `snA`), so it is a reply rather than a
        // new topic.
        post("bob", 60076, 1003, "Re: lighthouse");
        shadowOf(activity).clickMenuItem(R.id.itemRefresh);
        // The reply moves topic 1003 to index 1 with a reply count of 2. Its newer timestamp no
        // longer matches the record, so the title is not gray.
        Screen.waitFor(() -> topics(list).get(1).snA == 1003 && topics(list).get(1).replyNumber == 2);
        Screen.settle(200, 3000);
        assertTrue(shownTitle(list, 1003).getCurrentTextColor() != gray);
    }

    @Test
    public void b6ExtractFoldersBreadcrumbsArticleShareAndSave() {
        BActivity activity = openBoard(60076, "Puzzle Games");
        Screen.waitFor(() -> topics((ListView) activity.findViewById(R.id.list_view)).size() == 4);
        activity.findViewById(R.id.extract).performClick();
        // The extract button starts `GListActivity`, which is then built from the intent it was
        // given.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GListActivity.class.getName(), started.getComponent().getClassName());
        GListActivity g = Robolectric.buildActivity(GListActivity.class, started).setup().get();
        Screen.waitFor(() -> Screen.text(g).contains("Board history"));
        // At the root only the `"Digest"` crumb is shown.
        assertEquals("[Digest]", crumbs(g).toString());

        ListView root = extractList(g);
        // The click passes a freshly built view for position 0, the first folder.
        root.performItemClick(root.getAdapter().getView(0, null, root), 0, 0);
        Screen.waitFor(() -> Screen.text(g).contains("Guide: solving the lighthouse level"));
        // Opening a folder pushes one fragment onto the back stack and adds its crumb.
        assertEquals(1, g.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals("[Digest, Beginner guides]", crumbs(g).toString());
        ListView folder = extractList(g);
        folder.performItemClick(folder.getAdapter().getView(0, null, folder), 0, 0);
        // The first entry in the folder starts the article screen.
        Intent article = shadowOf(g).getNextStartedActivity();
        assertEquals(GContentActivity.class.getName(), article.getComponent().getClassName());

        // images not loaded on their own: expanding them before the article arrives does nothing
        PreferenceManager.getDefaultSharedPreferences(g).edit().putBoolean("autoload_image", false).commit();
        // The screen is only built here. `setup()` runs inside `whileServerWaits`, so the expand
        // click happens before the article has arrived.
        ActivityController<GContentActivity> opened = Robolectric.buildActivity(GContentActivity.class, article);
        Screen.whileServerWaits(() -> shadowOf(opened.setup().get()).clickMenuItem(R.id.itemExpandImage));
        GContentActivity content = opened.get();
        Screen.waitFor(() -> Screen.text(content).contains("Guide: solving the lighthouse level"));
        // Besides its title, the article shows the name of the folder it sits in.
        assertTrue(Screen.text(content).contains("Beginner guides"));
        content.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(content).getNextStartedActivity();
        // The share button starts a chooser; the actual share intent is its `EXTRA_INTENT`.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://forum.forum.example/G2.php?bsn=60076&sn=2", share.getStringExtra(Intent.EXTRA_TEXT));
        content.findViewById(R.id.save).performClick();
        assertEquals("Saved for later.", ShadowToast.getTextOfLatestToast());
        // Saving stores board 60076, article 2 as type `G` in the save-for-later table.
        assertTrue(SaveForLaterTable.has(SqliteHelper.getInstance(content), 60076, 2, SaveForLaterTopic.Type.G));

        // the root crumb pops back to the root list
        crumb(g, "Digest").performClick();
        // Tapping the root crumb pops every folder, leaving the back stack empty.
        Screen.waitFor(() -> g.getSupportFragmentManager().getBackStackEntryCount() == 0);
        assertEquals("[Digest]", crumbs(g).toString());
    }

    // ---------------------------------------------------------------- helpers

    private static void scrollToEnd(ListView list) {
        // a fling: the list reports a scroll state other than idle, as a finger would
        list.smoothScrollBy(list.getHeight() * 40, 1000);
    }

    /** A finger pulling the list down from its top. */
    private static void pull(View refresh) {
        // The gesture spans 120 ms from a common start time `t`, at the horizontal centre of the
        // view.
        long t = SystemClock.uptimeMillis();
        float x = refresh.getWidth() / 2f;
        // The finger goes down 10 px from the top of the view.
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves of 60 px each, 10 ms apart, carry the finger from y=70 to y=610 by
            // `t+100`.
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, 10 + i * 60, 0));
        }
        // Lifting at y=610 after a 600 px drag completes the pull.
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, 610, 0));
    }

    /**
     * Adapter positions include header views, so the result can be passed straight to
     * `getItemAtPosition` and `getView`.
     */
    private static int position(ListView list, long snA) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Topic && ((Topic) item).snA == snA) {
                return i;
            }
        }
        // A topic not in the adapter fails the test rather than returning an invalid position.
        throw new AssertionError("no row for topic " + snA);
    }

    /** The row the board list's adapter builds for a topic. */
    private static View row(ListView list, long snA) {
        // A new row is built with no view to reuse. This works for rows scrolled off screen, but
        // it is a copy, not the view shown.
        return list.getAdapter().getView(position(list, snA), null, list);
    }

    private static BActivity openBoard(long bsn, String title) {
        return boardController(bsn, title).get();
    }

    /** The board screen as a board row opens it. */
    private static ActivityController<BActivity> boardController(long bsn, String title) {
        // These are the same `"board"` extras a board row supplies. The image URL is derived from
        // the board number, so 60076 gives `.../board/60076.png`.
        Board board = new Board(bsn);
        board.title = title;
        board.boardImage = "http://img.forum.example/board/" + bsn + ".png";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BActivity.class);
        intent.putExtra("board", board);
        // `setup()` takes the screen through create, start and resume before returning.
        return Robolectric.buildActivity(BActivity.class, intent).setup();
    }

    /** The home screen on My boards (tab 3), loaded. */
    private static ForumActivity myBoards() {
        ForumActivity home = Robolectric.buildActivity(ForumActivity.class).setup().get();
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(3);
        Screen.waitFor(() -> Screen.text(home).contains("Anime Talk"));
        // the hot-board tab lists "Anime Talk" too until it is detached: wait for My boards' own rows
        Screen.waitFor(() -> tabList(home, 3).getCount() > 0);
        // The home screen is returned with My boards selected and its rows loaded.
        return home;
    }

    private static ListView tabList(ForumActivity home, int tab) {
        ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
        // The first `ForumPagerFragment` among the activity's fragments supplies the tab's page.
        // `get()` throws if there is none.
        Fragment page = ((ForumPagerFragment) home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ForumPagerFragment).findFirst().get()).getFragment(tab);
        return (ListView) page.getView().findViewById(R.id.list_view);
    }

    /** A long press on a row, as the list reports it to its listener. */
    private static void longPress(ListView list, int position) {
        // The listener is called directly with a fresh row and with the position as the id.
        View row = list.getAdapter().getView(position, null, list);
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
    }

    private static ListView extractList(GListActivity g) {
        // The current folder is whichever fragment is now in the `content_g` container.
        Fragment top = g.getSupportFragmentManager().findFragmentById(R.id.content_g);
        return (ListView) top.getView().findViewById(R.id.list_view);
    }

    private static View crumb(GListActivity g, String title) {
        ArrayList<View> found = new ArrayList<>();
        // `findViewsWithText` matches views whose text contains the title, ignoring case. The
        // first match is used, and `get(0)` throws if nothing matches.
        g.findViewById(R.id.breadcrumbs).findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /** The breadcrumb titles shown, root first. */
    private static List<String> crumbs(GListActivity g) {
        List<String> out = new ArrayList<>();
        // The breadcrumb container is walked in child order, which puts the root first.
        collect(g.findViewById(R.id.breadcrumbs), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // Any `TextView`, including subclasses, is a leaf. Group views are searched through their
        // children, and other views are skipped.
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static TextView navRow(ListView nav, int position) {
        // Every nav row built at a non-header position is expected to be a `TextView`.
        return (TextView) nav.getAdapter().getView(position, null, nav);
    }

    /** Taps a topic row and returns the screen it started. */
    private static Intent tap(android.app.Activity activity, ListView list, long snA) {
        int position = position(list, snA);
        // The click passes a freshly built row and an id of 0. The started screen is returned, or
        // null if nothing started.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The title of a topic row on screen. */
    private static TextView shownTitle(ListView list, long snA) {
        // Only attached rows are searched, identified by their `BaseHolder` tag. Callers settle
        // the list first so the rows have been drawn.
        for (int i = 0; i < list.getChildCount(); i++) {
            Object tag = list.getChildAt(i).getTag();
            if (tag instanceof BAdapter.BaseHolder && ((BAdapter.BaseHolder) tag).data.snA == snA) {
                return ((BAdapter.BaseHolder) tag).titleView;
            }
        }
        throw new AssertionError("topic " + snA + " is not on screen");
    }

    /** The topics a board list holds now, without the ad row. */
    private static List<Topic> topics(ListView list) {
        List<Topic> out = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // Header and ad rows hold no `Topic`, so only topics are returned, in list order.
            if (item instanceof Topic) {
                out.add((Topic) item);
            }
        }
        return out;
    }

    /** Posts through the server's own editor API as a seed user: a new topic (snA 0) or a reply. */
    private String post(String userid, long bsn, long snA, String title) {
        String cookie = cookie(userid);
        // A topic number of 0 means a new topic (type 1); anything else is a reply to that topic
        // (type 2). For example, `post("bob", 60076, 1003, ...)` sends `type=2&snA=1003`.
        int type = snA == 0 ? 1 : 2;
        String editor = http("post1.php", "bsn=" + bsn + "&type=" + type + "&snA=" + snA, cookie);
        // `post1.php` answers with the `code` and `pwd` that `post2.php` needs to accept the post.
        String code = field(editor, "code");
        String pwd = field(editor, "pwd");
        // The body text is the title plus `" (text)"`, and both are form-encoded.
        return http("post2.php", "bsn=" + bsn + "&type=" + type + "&code=" + code + "&pwd=" + pwd + "&nsubbsn=1"
                + "&title=" + enc(title) + "&rtecontent=" + enc(title + " (text)"), cookie);
    }

    private String cookie(String userid) {
        // The cookie pairs the user id with the token the stub returns from `signIn`.
        return "MB_BAHAID=" + userid + "; MB_BAHARUNE=" + server.signIn(userid);
    }

    private static String field(String json, String name) {
        // This captures the quoted string value of `"name"` in the JSON. If the field is absent,
        // the test fails with the JSON as the message.
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        assertTrue(json, m.find());
        return m.group(1);
    }

    private static String enc(String s) {
        // Form values are percent-encoded as UTF-8.
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String http(String file, String form, String cookie) {
        try {
            // Every call is a POST to the API path with the given file name appended.
            HttpURLConnection c = (HttpURLConnection) new URL("http://api.example/mobile_app/forum/v1/" + file).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Cookie", cookie);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            // The whole response body is read and decoded as UTF-8.
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                in.transferTo(b);
                return b.toString(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // Any I/O or HTTP failure is rethrown unchecked, so it fails the calling test.
            throw new IllegalStateException(e);
        }
    }
}
