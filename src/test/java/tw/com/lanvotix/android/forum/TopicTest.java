/*
 * Exercises the topic screen CActivity under Robolectric against the ForumServer from
 * Screen.server(): paging through floors by dragging, resuming at the last read floor, jumping to
 * a floor, sharing, saving for later, votes, comments and replies. Gestures are built as
 * MotionEvents and dispatched through the activity or a single view. Results are read back from
 * the views (floor labels, button texts, toasts) and from the server's recorded votes, comments
 * and accusations. floors() lists the "#n" labels in container order, and most tests wait on it
 * before acting, since floors arrive asynchronously. Tests needing a user call Screen.logIn before
 * opening the activity.
 */
package tw.com.lanvotix.android.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.view.ViewPager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import forumstub.ForumServer;
import tw.com.lanvotix.android.forum.data.Content;
import tw.com.lanvotix.android.forum.sql.SaveForLaterTable;
import tw.com.lanvotix.android.forum.sql.SqliteHelper;
import tw.com.lanvotix.android.forum.view.CScrollView;
import tw.com.lanvotix.android.forum.view.ForumView;

/** Topic jobs T1-T8: reading floors, votes, comments, share, save for later. */
@RunWith(RobolectricTestRunner.class)
public class TopicTest {

    private ForumServer server;

    @Before
    public void setUp() {
        // Kept so tests can read the votes, comments and accusations the app sent.
        server = Screen.server();
    }

    private static CActivity open(Intent intent) {
        // Built through setup() so the activity is resumed and visible before the test touches its
        // views.
        return Robolectric.buildActivity(CActivity.class, intent).setup().get();
    }

    /** The floor numbers shown, top to bottom ("#n" of each ForumView). */
    private static List<String> floors(CActivity a) {
        // Only direct children that are ForumViews count; any other child of the container is
        // skipped.
        ViewGroup container = a.findViewById(R.id.container);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            View v = container.getChildAt(i);
            if (v instanceof ForumView) out.add(((TextView) v.findViewById(R.id.position)).getText().toString());
        }
        return out;
    }

    /**
     * A finger dragged vertically over the middle of the floors, through the window (dy > 0: the
     * finger moves down), a moment after the last change as a user would: CFragment ignores drags
     * for 100-500 ms after it adds a floor.
     */
    private static void drag(CActivity a, int dy) {
        // Advances the main looper's clock 600 ms, past the 500 ms end of the drag guard, and runs
        // the tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        View v = a.findViewById(R.id.scroll_view);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // The centre of the scroll view in window coordinates, because the events enter through
        // the activity's window.
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // All events share down time t; the moves come 10 ms apart and cover dy in quarters, so dy
        // -200 puts the finger at y-50, y-100, y-150 and y-200, and UP lands at y+dy 50 ms after
        // DOWN.
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int k = 1; k <= 4; k++)
            a.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * k, MotionEvent.ACTION_MOVE, x, y + dy * k / 4f, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    @Test
    public void t1_readFloorByFloor() {
        // backToList makes the home button open the board listing as well as finish, which the end
        // of the test checks.
        CActivity a = open(Screen.topicIntent(60076, 1002).putExtra("backToList", true));
        Screen.waitFor(() -> floors(a).equals(List.of("#1")));
        assertTrue(Screen.text(a).contains("Best puzzle games of the year?"));
        assertEquals("Puzzle Games", a.getTitle().toString());
        WebView page = floor(a, "#1").findViewById(R.id.web_view);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Which puzzle games did you enjoy most"));
        for (int n = 2; n <= 4; n++) {
            // A -200 drag moves the finger up, scrolling toward later floors; each drag adds
            // exactly one floor.
            drag(a, -200);
            final int shown = n;
            Screen.waitFor(() -> floors(a).size() == shown);
        }
        assertEquals(List.of("#1", "#2", "#3", "#4"), floors(a));
        // With all four floors shown, one more upward drag only brings the bottom notice.
        drag(a, -200);
        Screen.waitFor(() -> Screen.toast().equals(a.getString(R.string.reach_bottom_notice)));

        // Refresh reloads with floor #1 alone, where a downward drag brings the top notice.
        shadowOf(a).clickMenuItem(R.id.itemRefresh);
        Screen.waitFor(() -> floors(a).equals(List.of("#1")));
        drag(a, 200);
        Screen.waitFor(() -> Screen.toast().equals(a.getString(R.string.reach_top_notice)));

        shadowOf(a).clickMenuItem(android.R.id.home);
        assertTrue(a.isFinishing());
        // The board screen is started with the topic's board parcelled under board.
        Intent board = shadowOf(a).getNextStartedActivity();
        assertEquals(BActivity.class.getName(), board.getComponent().getClassName());
        assertEquals(60076, ((tw.com.lanvotix.android.forum.data.Board) board.getParcelableExtra("board")).bsn);
    }

    @Test
    public void t2_resumeAtLastReadFloor() {
        // The controller is kept so the first activity can be run through pause, stop and destroy
        // before reopening, letting the second open see the floor reached here.
        ActivityController<CActivity> first = Robolectric.buildActivity(CActivity.class, Screen.topicIntent(60076, 1002)).setup();
        CActivity a = first.get();
        Screen.waitFor(() -> floors(a).equals(List.of("#1")));
        for (int n = 2; n <= 4; n++) {
            drag(a, -200);
            final int shown = n;
            Screen.waitFor(() -> floors(a).size() == shown);
        }
        first.pause().stop().destroy();

        CActivity again = open(Screen.topicIntent(60076, 1002));
        // Checked right after setup without waiting, so the notice is already shown when the
        // activity opens.
        assertEquals(again.getString(R.string.last_position_notice), Screen.toast());
        Screen.waitFor(() -> floors(again).equals(List.of("#4")));
        // reading upward from there: #3 and #2 came with #4, #1 is fetched
        for (int n = 2; n <= 4; n++) {
            // Positive dy moves the finger down, scrolling back toward earlier floors.
            drag(again, 200);
            final int shown = n;
            Screen.waitFor(() -> floors(again).size() == shown);
        }
        assertEquals(List.of("#1", "#2", "#3", "#4"), floors(again));
    }

    @Test
    public void t3_jumpToFloor() {
        CActivity a = open(Screen.topicIntent(60076, 1002));
        Screen.waitFor(() -> floors(a).equals(List.of("#1")));
        EditText page = a.findViewById(R.id.page_edit);
        // The page button shows the jump panel; GO on the field loads the typed floor and hides
        // the panel again.
        a.findViewById(R.id.page).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.page_layout).getVisibility());
        page.setText("4");
        page.onEditorAction(EditorInfo.IME_ACTION_GO);
        Screen.waitFor(() -> floors(a).equals(List.of("#4")));
        assertEquals(View.GONE, a.findViewById(R.id.page_layout).getVisibility());

        a.findViewById(R.id.first_item_button).performClick();
        Screen.waitFor(() -> floors(a).equals(List.of("#1")));
        Button last = a.findViewById(R.id.last_item_button);
        // format_floor with 4 is the last button's label for this four-floor topic.
        assertEquals(String.format(a.getString(R.string.format_floor), 4), last.getText().toString());
        last.performClick();
        Screen.waitFor(() -> floors(a).equals(List.of("#4")));

        a.findViewById(R.id.page).performClick();
        // Floor 9 does not exist, so the toast comes at once and the shown floors stay as they
        // were.
        page.setText("9");
        page.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals(a.getString(R.string.no_floor), Screen.toast());
        assertEquals(List.of("#4"), floors(a));
    }

    @Test
    public void t4_shareTopicLink() {
        CActivity a = open(Screen.topicIntent(60076, 1002));
        Screen.waitFor(() -> floors(a).size() == 1);
        // Share wraps an ACTION_SEND intent carrying the topic URL in a chooser.
        a.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("http://forum.bbs.example/C.php?bsn=60076&snA=1002", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void t5_saveForLater() {
        CActivity a = open(Screen.topicIntent(60076, 1002));
        Button save = a.findViewById(R.id.save);
        // The test waits until save is enabled before clicking it.
        Screen.waitFor(save::isEnabled);
        save.performClick();
        assertEquals(a.getString(R.string.topic_saved_for_later), Screen.toast());
        // SaveForLaterTable is read straight from the database through the SqliteHelper instance.
        assertEquals(1, SaveForLaterTable.getList(SqliteHelper.getInstance(a)).size());
        ForumActivity home = Robolectric.buildActivity(ForumActivity.class).setup().get();
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(5);
        Screen.waitFor(() -> Screen.text(home).contains("Best puzzle games of the year?"));

        // A second click on the same button removes the saved topic, and the home tab, still
        // alive, drops it.
        save.performClick();
        assertEquals(a.getString(R.string.topic_deleted_for_later), Screen.toast());
        assertEquals(0, SaveForLaterTable.getList(SqliteHelper.getInstance(a)).size());
        Screen.waitFor(() -> !Screen.text(home).contains("Best puzzle games of the year?"));
    }

    /** A finger tap on a view (down, then up), as the floor's buttons read it. */
    private static void tap(View v) {
        // Down and up 80 ms apart at (5,5) in the view's own coordinates, dispatched to the view
        // itself so no parent sees the touch.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /**
     * Matches on the position label text; throws AssertionError so a missing floor fails the test
     * with its label.
     */
    private static ForumView floor(CActivity a, String position) {
        ViewGroup container = a.findViewById(R.id.container);
        for (int i = 0; i < container.getChildCount(); i++) {
            View v = container.getChildAt(i);
            if (v instanceof ForumView && position.equals(((TextView) v.findViewById(R.id.position)).getText().toString()))
                return (ForumView) v;
        }
        throw new AssertionError("no floor " + position);
    }

    private static List<Object> votes(ForumServer server, long snB) {
        List<Object> out = new ArrayList<>();
        // Each vote on board 60076 becomes userid:type, such as alice:1 after a GP and alice:2
        // after a BP in t6.
        for (Map<String, Object> v : server.votes(60076, snB)) out.add(v.get("userid") + ":" + v.get("type"));
        return out;
    }

    @Test
    public void t6_gpBpAndRevoke() {
        Screen.logIn("alice");
        CActivity a = open(Screen.topicIntent(60076, 1002).putExtra("index", 2));
        Screen.waitFor(() -> floors(a).equals(List.of("#2")));
        ForumView f = floor(a, "#2");
        Button gp = f.findViewById(R.id.gp_button);
        // The GP button's text is the floor's current GP count.
        assertEquals("0", gp.getText().toString());

        tap(gp);
        // tap rather than performClick, because the floor's buttons act on touch events.
        Screen.waitFor(() -> a.getString(R.string.gp_done).equals(Screen.toast()));
        assertEquals("1", gp.getText().toString());
        assertEquals(String.format(a.getString(R.string.gp_count_format), 1), ((TextView) f.findViewById(R.id.gp_count)).getText().toString());
        assertEquals(List.of("alice:1"), votes(server, 10022));

        // a second vote (BP from the overflow menu) offers to take the first back
        f.findViewById(R.id.overflow).performClick();
        // performIdentifierAction runs the popup item as if the user chose it.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.itemBp, 0);
        // The revoke dialog shows only after the vote is sent, so the test waits for it to appear.
        Screen.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog revoke = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.revoke_gpbp_confirm), shadowOf(revoke).getMessage().toString());
        revoke.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The toast joins the revoked vote's name with the revoked message.
        Screen.waitFor(() -> (a.getString(R.string.menu_gp) + a.getString(R.string.gpbp_revoked)).equals(Screen.toast()));
        assertEquals("0", gp.getText().toString());
        assertEquals(List.of(), votes(server, 10022));

        // With no vote left, BP goes through without a dialog and is recorded as type 2.
        f.findViewById(R.id.overflow).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.itemBp, 0);
        Screen.waitFor(() -> a.getString(R.string.bp_done).equals(Screen.toast()));
        assertEquals(List.of("alice:2"), votes(server, 10022));
    }

    /** The comment dialog of floor #1 of topic 1002 (comments by bob and carol), opened by its button. */
    private static DFragment comments(CActivity a) {
        // Opens the dialog from floor #1's comment button and returns only once its list has rows,
        // not merely once the fragment exists.
        Screen.waitFor(() -> floors(a).equals(List.of("#1")));
        tap(floor(a, "#1").findViewById(R.id.comment_button));
        Screen.waitFor(() -> {
            DFragment d = (DFragment) a.getSupportFragmentManager().findFragmentByTag(DFragment.TAG);
            return d != null && d.getView() != null && ((ListView) d.getView().findViewById(R.id.list_view)).getCount() > 0;
        });
        return (DFragment) a.getSupportFragmentManager().findFragmentByTag(DFragment.TAG);
    }

    private static List<String> rows(DFragment d) {
        ListView list = d.getView().findViewById(R.id.list_view);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // getView with a null convert view builds each row fresh, so rows off screen are read
            // too.
            View row = list.getAdapter().getView(i, null, list);
            out.add(((TextView) row.findViewById(R.id.nickname)).getText() + ": " + ((TextView) row.findViewById(R.id.comment)).getText());
        }
        return out;
    }

    private static String count(CActivity a) {
        // The comment button's text is floor #1's comment count.
        return ((Button) floor(a, "#1").findViewById(R.id.comment_button)).getText().toString();
    }

    @Test
    public void t7_readAndSendComments() {
        Screen.logIn("alice");
        CActivity a = open(Screen.topicIntent(60076, 1002));
        DFragment d = comments(a);
        assertTrue(d.getDialog().isShowing());
        assertEquals(List.of("Bob the Keeper: The lighthouse one for sure.", "Carol: Anything with mirrors."), rows(d));
        assertEquals("2", count(a));

        View send = d.getView().findViewById(R.id.send_button);
        // the rows hold views with this id too
        EditText box = ((View) send.getParent()).findViewById(R.id.comment);
        // Ordinary and ideographic spaces alone count as an empty comment.
        box.setText(" \u3000 ");
        send.performClick();
        assertEquals(a.getString(R.string.empty_comment), Screen.toast());
        box.setText("\u597d".repeat(86));   // 258 bytes in UTF-8
        send.performClick();
        assertEquals(a.getString(R.string.comment_length_exceed), Screen.toast());
        // Neither refused comment reached the server, which still holds the two seeded ones.
        assertEquals(2, server.comments(60076, 10021).size());

        box.setText("hi");
        send.performClick();
        // The new comment is appended as the third row, the count goes to 3 and the box is
        // cleared.
        Screen.waitFor(() -> rows(d).size() == 3);
        assertEquals("Alice: hi", rows(d).get(2));
        assertEquals("3", count(a));
        assertEquals("", box.getText().toString());
        // 10021 is floor #1's serial; index 2 is the comment just sent.
        Map<String, Object> sent = server.comments(60076, 10021).get(2);
        assertEquals("alice:hi", sent.get("userid") + ":" + sent.get("content"));
    }

    /** Chooses an item of the comment list's action mode, then OK on its confirm dialog when one shows. */
    private static void act(DFragment d, int item, int confirm) {
        // Resetting clears the latest dialog, so a null afterwards proves that the action showed
        // none.
        ShadowAlertDialog.reset();
        // Screen.actionMode gives the comment list's action mode; items run through its menu.
        Screen.actionMode(d).getMenu().performIdentifierAction(item, 0);
        // confirm is a string resource id, or 0 when no dialog is expected.
        if (confirm != 0) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(d.getString(confirm), shadowOf(dialog).getMessage().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
    }

    @Test
    public void t8_deleteOwnAndReportOthersComments() {
        Screen.logIn("carol");
        CActivity a = open(Screen.topicIntent(60076, 1002));
        DFragment d = comments(a);
        ListView list = d.getView().findViewById(R.id.list_view);

        // bob's comment with carol's own: not all deletable
        list.setItemChecked(0, true);
        list.setItemChecked(1, true);
        // With bob's row checked as well, delete is refused with a toast and no confirm dialog.
        act(d, R.id.itemDelete, 0);
        assertEquals(a.getString(R.string.admin_comment_delete_permission_denied), Screen.toast());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        list.setItemChecked(0, false);
        // Only carol's own row is checked now, so delete asks for confirmation and then removes
        // it.
        act(d, R.id.itemDelete, R.string.delete_comment_confirm);
        Screen.waitFor(() -> rows(d).size() == 1);
        assertEquals(List.of("Bob the Keeper: The lighthouse one for sure."), rows(d));
        assertEquals("1", count(a));
        // The server keeps the comment and marks its state as deleted.
        assertEquals("deleted", server.comments(60076, 10021).get(1).get("state"));

        // Row 0 is now bob's comment; reporting it uses the post-report confirmation text.
        list.setItemChecked(0, true);
        act(d, R.id.itemReport, R.string.report_post_confirm);
        Screen.waitFor(() -> a.getString(R.string.comment_reported).equals(Screen.toast()));
        Map<String, Object> report = server.accusations(60076).get(server.accusations(60076).size() - 1);
        // The accusation id names the reported comment, with post 10021 inside it.
        assertEquals("c_10021_501", report.get("asn"));
        assertEquals("carol", ((Map<?, ?>) ((List<?>) report.get("reports")).get(0)).get("userid"));
    }

    @Test
    public void votesRefusedOrStyledAndClosedBoards() {
        // a guest opening a members-only topic: the server's message, and the screen closes
        CActivity guest = open(Screen.topicIntent(60500, 6001));
        // A refused read closes the screen and shows the server's message.
        Screen.waitFor(guest::isFinishing);
        assertEquals("Please sign in to read this board.", Screen.toast());

        Screen.logIn("alice");
        // a light-GP board counts pushes; alice's own floor can't be rated
        CActivity a = open(Screen.topicIntent(60200, 3001).putExtra("index", 2));
        Screen.waitFor(() -> floors(a).equals(List.of("#2")));
        // Floor #2 of this topic is alice's own, so the vote is refused and nothing is recorded.
        tap(floor(a, "#2").findViewById(R.id.gp_button));
        Screen.waitFor(() -> "You can not rate your own post.".equals(Screen.toast()));
        assertEquals(List.of(), server.votes(60200, 30012));
        drag(a, -200);
        // Opened at #2, one upward drag adds #3, giving two floors.
        Screen.waitFor(() -> floors(a).size() == 2);
        ForumView third = floor(a, "#3");
        tap(third.findViewById(R.id.gp_button));
        Screen.waitFor(() -> a.getString(R.string.push_done).equals(Screen.toast()));
        // On this board a vote is a push, and the count uses push_count_format.
        assertEquals(String.format(a.getString(R.string.push_count_format), 1), ((TextView) third.findViewById(R.id.gp_count)).getText().toString());
    }

    @Test
    public void replyStartedByAFloorReturnsThroughTheActivity() {
        Screen.logIn("alice");
        CActivity a = open(Screen.topicIntent(60076, 1002));
        Screen.waitFor(() -> floors(a).equals(List.of("#1")));
        floor(a, "#1").findViewById(R.id.overflow).performClick();
        // Reply from a floor's menu starts PostActivity for a result through the activity, not the
        // floor.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.itemReply, 0);
        Screen.waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult editor = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(PostActivity.class.getName(), editor.intent.getComponent().getClassName());

        // A reply such as the editor would return, as floor #5 of the same topic.
        Content reply = new Content();
        reply.sn = 10025;
        reply.snA = 1002;
        reply.userid = "alice";
        reply.nick = "Alice";
        reply.title = "Re: Best puzzle games of the year?";
        reply.content = "Me too.";
        reply.position = 5;
        // receiveResult delivers it to the activity, which shows only #5 and moves the last
        // button's label to floor 5.
        shadowOf(a).receiveResult(editor.intent, Activity.RESULT_OK, new Intent().putExtra("content", reply));
        assertEquals(List.of("#5"), floors(a));
        assertEquals(String.format(a.getString(R.string.format_floor), 5), ((Button) a.findViewById(R.id.last_item_button)).getText().toString());
    }
}
