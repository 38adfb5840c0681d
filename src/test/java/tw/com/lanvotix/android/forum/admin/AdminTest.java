/*
 * Covers master verification, report management, comment deletion, pinning, moving to a subboard
 * and the hiding of master tools for other users, mostly logged in as bob on board 60076. Most
 * tests first write a fresh last_verify preference so no verification dialog appears; m1 instead
 * makes it stale and goes through the dialog. Each test drives the real activities and fragments,
 * waits for asynchronous loads with Screen.waitFor, and checks both the shown text and the
 * ForumServer's records. Rows, floors, badges and texts are read by walking view trees through the
 * helpers at the end.
 */
package tw.com.lanvotix.android.forum.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.readystatesoftware.viewbadger.BadgeView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import forumstub.ForumServer;
import tw.com.lanvotix.android.forum.BActivity;
import tw.com.lanvotix.android.forum.BFragment;
import tw.com.lanvotix.android.forum.CoActivity;
import tw.com.lanvotix.android.forum.R;
import tw.com.lanvotix.android.forum.Screen;
import tw.com.lanvotix.android.forum.data.Board;
import tw.com.lanvotix.android.forum.data.Topic;
import tw.com.lanvotix.android.forum.view.ForumView;
import tw.com.lanvotix.android.util.BaseFragment;

/** Board-master jobs M1-M5, logged in as a seed master (bob, master of 60076). */
@RunWith(RobolectricTestRunner.class)
public class AdminTest {

    private static final long PUZZLE = 60076;

    private ForumServer server;

    @Before
    public void setUp() {
        server = Screen.server();
    }

    @Test
    public void m1VerifiesTheMasterBeforeTheFirstAction() {
        Screen.logIn("bob");
        // a verification older than 24 hours no longer counts
        prefs().edit().putLong("last_verify", System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
        BActivity board = puzzleBoard();
        VerifyDialogFragment verify = verifyDialog(board);
        // Tapping the report manager shows the dialog instead of starting the report activity.
        assertNull(shadowOf(board).getNextStartedActivity());

        // A code too short gets a prompt toast, and the dialog stays open for the next try.
        enterVerifyId(verify, "B45");
        assertToast("Please enter the verification code.");
        enterVerifyId(verify, "B457");
        // A wrong full-length code closes the dialog, so a new dialog is opened for the next
        // attempt.
        Screen.waitFor(() -> !verify.isAdded());
        assertToast("Verification failed.");
        // A failed attempt writes no verification time to the server user.
        assertNull(server.user("bob").get("last_verify"));

        VerifyDialogFragment again = verifyDialog(board);
        enterVerifyId(again, "B456");
        Screen.waitFor(() -> !again.isAdded());
        assertToast("Verified.");
        // The stored time must be within 60000 ms, one minute, of now.
        assertTrue(System.currentTimeMillis() - prefs().getLong("last_verify", 0) < 60000);
        assertNotNull(server.user("bob").get("last_verify"));

        // Now verified, the same button starts AccuseActivity with the board id as "bsn".
        board.findViewById(R.id.accuse_manage).performClick();
        Intent started = shadowOf(board).getNextStartedActivity();
        assertEquals(AccuseActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(PUZZLE, started.getLongExtra("bsn", 0));
    }

    @Test
    public void m2ManagesReportsFromTheBoardBadge() {
        AccuseActivity reports = reportManager();
        assertEquals("Puzzle Games", reports.getTitle().toString());
        BaseFragment topics = reports.getFragment(0);
        Screen.waitFor(() -> rows(topics).getCount() == 1);
        // One badge per tab, each showing a count of 1: one reported topic and one reported
        // comment.
        assertEquals("1\n1\n", badges(reports.findViewById(R.id.sliding_tabs)));
        String row = Screen.text(reports);
        // The row shows the topic title, its latest reason and the number of reasons.
        assertTrue(row, row.contains("Re: Best puzzle games of the year?\nSpam link\n2 reasons"));

        rows(topics).getChildAt(0).findViewById(R.id.reason_button).performClick();
        Screen.waitFor(() -> reports.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        DialogFragment reasons = (DialogFragment) reports.getSupportFragmentManager().findFragmentByTag("dialog");
        // The reasons dialog loads its list asynchronously; the two reports come from alice and
        // bob.
        Screen.waitFor(() -> rows(reasons).getCount() == 2);
        String text = texts(reasons.getView());
        assertTrue(text, text.contains("alice\nAdvertising") && text.contains("bob\nSpam link"));
        // Tapping a reporter's avatar starts an activity whose "url" extra points at that user's
        // home page.
        rows(reasons).getChildAt(0).findViewById(R.id.avatar).performClick();
        assertEquals("http://m.forumsite.example/home/home.php?owner=alice", shadowOf(reports).getNextStartedActivity().getStringExtra("url"));
        reasons.dismiss();

        // the comment tab loads on selection; a row opens the post with its comments
        ListView list = commentTab(reports);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent open = shadowOf(reports).getNextStartedActivity();
        assertEquals(CoActivity.class.getName(), open.getComponent().getClassName());
        // The row opens the reported post 10021 with its comments shown.
        assertEquals(10021L, open.getLongExtra("sn", 0));
        assertTrue(open.getBooleanExtra("showComment", false));
        CoActivity post = Robolectric.buildActivity(CoActivity.class, open).setup().get();
        // The post screen adds its comment dialog under the "forum_d" tag once it loads.
        Screen.waitFor(() -> post.getSupportFragmentManager().findFragmentByTag("forum_d") != null);
        DialogFragment shown = (DialogFragment) post.getSupportFragmentManager().findFragmentByTag("forum_d");
        Screen.waitFor(() -> texts(shown.getView()).contains("Anything with mirrors."));
    }

    @Test
    public void m3DeletesCommentsAsMaster() {
        // from the comment dialog: carol's comment on bob's floor #2
        Screen.logIn("bob");
        verified();
        CoActivity topic = Robolectric.buildActivity(CoActivity.class, new Intent().putExtra("bsn", PUZZLE).putExtra("sn", 10022L)).setup().get();
        Screen.waitFor(() -> floor(topic, 2) != null);
        View button = floor(topic, 2).findViewById(R.id.comment_button);
        // Sends a press and a release at the same point to the comment button rather than calling
        // performClick.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        Screen.waitFor(() -> topic.getSupportFragmentManager().findFragmentByTag("forum_d") != null);
        DialogFragment dialog = (DialogFragment) topic.getSupportFragmentManager().findFragmentByTag("forum_d");
        Screen.waitFor(() -> texts(dialog.getView()).contains("Sliding gardens took me a week."));
        // check returns the action mode started by checking the first comment row.
        ActionMode mode = check(rows(dialog), 0);
        assertTrue(mode.getMenu().findItem(R.id.itemBMDelete).isVisible());
        mode.getMenu().performIdentifierAction(R.id.itemBMDelete, 0);
        confirm("Delete this comment?");
        // The deleted comment drops out of the dialog's list, leaving no rows.
        Screen.waitFor(() -> rows(dialog).getCount() == 0);
        Map<String, Object> deleted = server.comments(PUZZLE, 10022).get(0);
        assertEquals("deleted", deleted.get("state"));
        // The server records the comment as deleted with the fixed master-deletion note.
        assertEquals("Deleted by a board master", deleted.get("del"));

        // from the report list: the reported comment 502
        commentTab(reportManager()).getChildAt(0).findViewById(R.id.delete_comment_button).performClick();
        confirm("Delete this comment?");
        Screen.waitFor(() -> "Comment deleted.".equals(ShadowToast.getTextOfLatestToast()));
        // The reported comment is entry 1 of post 10021's comments on the server.
        assertEquals("deleted", server.comments(PUZZLE, 10021).get(1).get("state"));
        // Of the two reports the board badge showed, one stays open after the comment deletion.
        assertEquals(1, server.accusations(PUZZLE).stream().filter(a -> Boolean.TRUE.equals(a.get("open"))).count());
    }

    @Test
    public void m4PinsSelectedTopics() {
        Screen.logIn("bob");
        verified();
        BActivity board = puzzleBoard();
        ActionMode mode = select(board, "Guide: solving the lighthouse level", "Stuck on level 12");
        mode.getMenu().performIdentifierAction(R.id.itemAdminTop, 0);
        AdminTopActivity top = Robolectric.buildActivity(AdminTopActivity.class, shadowOf(board).getNextStartedActivity()).setup().get();
        assertEquals("Pin 2 topics", top.getTitle().toString());
        ((SeekBar) top.findViewById(R.id.seekbar)).setProgress(2);
        // Level 2 on the seekbar gives this label.
        assertEquals("2 - pinned at this level", ((TextView) top.findViewById(R.id.seekbar_label)).getText().toString());
        shadowOf(top).clickMenuItem(R.id.itemAccept);
        Screen.waitFor(top::isFinishing);
        assertToast("Done.");
        List<Map<String, Object>> topics = server.topics(PUZZLE);
        // Server order is: the welcome topic at level 1, the best-games topic unpinned, then the
        // two selected topics, now at level 2.
        assertEquals(Arrays.asList(1L, null, 2L, 2L), Arrays.asList(topics.get(0).get("top"), topics.get(1).get("top"),
                topics.get(2).get("top"), topics.get(3).get("top")));
        // The board lists the level-2 topics first, then the level-1 topic, then the unpinned one.
        Screen.waitFor(() -> titles(board).equals(Arrays.asList("Guide: solving the lighthouse level", "Stuck on level 12",
                "Board rules and welcome", "Best puzzle games of the year?")));
    }

    @Test
    public void m5MovesSelectedTopicsToASubboard() {
        Screen.logIn("bob");
        verified();
        BActivity board = puzzleBoard();
        ListView list = list(board).getView().findViewById(R.id.list_view);
        // The current adapter is kept so the reload after the move can be detected as a new
        // adapter.
        ListAdapter before = list.getAdapter();
        select(board, "Best puzzle games of the year?").getMenu().performIdentifierAction(R.id.itemAdminSubboard, 0);
        // The subboard picker is a child fragment of the board list, found by its "admin_subboard"
        // tag.
        Screen.waitFor(() -> list(board).getChildFragmentManager().findFragmentByTag("admin_subboard") != null);
        DialogFragment move = (DialogFragment) list(board).getChildFragmentManager().findFragmentByTag("admin_subboard");
        Screen.waitFor(() -> rows(move).getCount() == 3);
        assertEquals("General\nGuides\nAnnouncements\n", texts(rows(move)));
        // Clicking the second row, Guides, stores subboard 2 on the moved topic, entry 1 on the
        // server.
        rows(move).performItemClick(rows(move).getChildAt(1), 1, 1);
        Screen.waitFor(() -> !move.isAdded());
        assertToast("Moved to Guides.");
        assertEquals(2L, server.topics(PUZZLE).get(1).get("subboard"));
        // A different adapter instance shows that the list was reloaded after the move.
        Screen.waitFor(() -> list.getAdapter() != null && list.getAdapter() != before);
    }

    @Test
    public void masterToolsAreForThisBoardsMastersOnly() {
        Screen.logIn("carol");   // master of 60200, not of 60076
        verified();
        BActivity board = puzzleBoard();
        // carol's report button is hidden on this board.
        assertEquals(View.GONE, board.findViewById(R.id.accuse_manage).getVisibility());
        // Checking a topic starts no action mode for a non-master, so select returns null.
        assertNull(select(board, "Stuck on level 12"));
    }

    // ---------------------------------------------------------------- helpers

    private static void verified() {
        prefs().edit().putLong("last_verify", System.currentTimeMillis()).commit();
    }

    /** bob's report manager, opened from the board's button (with its count badge). */
    private AccuseActivity reportManager() {
        Screen.logIn("bob");
        verified();
        BActivity board = puzzleBoard();
        // The board badge counts both open reports, 2, before the button is pressed.
        Screen.waitFor(() -> badges(board.findViewById(R.id.accuse_manage)).equals("2\n"));
        board.findViewById(R.id.accuse_manage).performClick();
        return Robolectric.buildActivity(AccuseActivity.class, shadowOf(board).getNextStartedActivity()).setup().get();
    }

    /** Selects the report manager's comment tab; returns its list once the one report shows. */
    private static ListView commentTab(AccuseActivity reports) {
        // The first child of the sliding tabs holds one view per tab; child 1 is the comment tab.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) reports.findViewById(R.id.sliding_tabs)).getChildAt(0);
        tabs.getChildAt(1).performClick();
        BaseFragment comments = reports.getFragment(1);
        Screen.waitFor(() -> rows(comments).getCount() == 1);
        return rows(comments);
    }

    private static BFragment list(BActivity board) {
        // The board's topic list fragment is registered under "forum_b"; the list, action modes
        // and child dialogs are all reached through it.
        return (BFragment) board.getSupportFragmentManager().findFragmentByTag("forum_b");
    }

    /** Checks the board's topics with these titles; returns the action mode the list started. */
    private static ActionMode select(BActivity board, String... titles) {
        ListView list = list(board).getView().findViewById(R.id.list_view);
        ActionMode mode = null;
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // Every matching row is checked, and the mode from the last check is returned; with no
            // match the result stays null.
            if (item instanceof Topic && Arrays.asList(titles).contains(((Topic) item).title)) mode = check(list, i);
        }
        return mode;
    }

    private static List<String> titles(BActivity board) {
        ListView list = list(board).getView().findViewById(R.id.list_view);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Only topic rows are collected, in shown order, skipping other row types.
            if (list.getItemAtPosition(i) instanceof Topic) out.add(((Topic) list.getItemAtPosition(i)).title);
        }
        return out;
    }

    private static ActionMode check(ListView list, int position) {
        list.setItemChecked(position, true);
        // ListView keeps the modal action mode in its private mChoiceActionMode field; it is null
        // when checking started no mode.
        return ReflectionHelpers.getField(list, "mChoiceActionMode");
    }

    private static ListView rows(Fragment fragment) {
        return fragment.getView().findViewById(R.id.list_view);
    }

    private static ForumView floor(Activity activity, int position) {
        for (ForumView floor : Screen.findAll(activity.getWindow().getDecorView(), ForumView.class)) {
            if (floor.getData() != null && floor.getData().position == position) return floor;
        }
        return null;
    }

    private static void confirm(String message) {
        // The latest dialog must be an AlertDialog; unlike the helper in AdminActionTest, this
        // does not settle, so callers wait for the result.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The texts of the shown count badges under a view. */
    private static String badges(View view) {
        StringBuilder b = new StringBuilder();
        for (BadgeView badge : Screen.findAll(view, BadgeView.class)) {
            // Hidden badges are skipped, and each shown count ends with a newline, so two badges
            // of 1 give "1\n1\n".
            if (badge.isShown()) b.append(badge.getText()).append('\n');
        }
        return b.toString();
    }

    private static String texts(View view) {
        StringBuilder b = new StringBuilder();
        for (TextView t : Screen.findAll(view, TextView.class)) {
            // Only shown, non-empty texts are joined, one per line, in view-tree order.
            if (t.isShown() && t.getText().length() > 0) b.append(t.getText()).append('\n');
        }
        return b.toString();
    }


    private BActivity puzzleBoard() {
        Board board = new Board(PUZZLE);
        board.title = "Puzzle Games";
        Intent intent = new Intent().putExtra("board", board);
        BActivity activity = Robolectric.buildActivity(BActivity.class, intent).setup().get();
        // The welcome topic's title showing means the list has loaded.
        Screen.waitFor(() -> Screen.text(activity).contains("Board rules and welcome"));
        return activity;
    }

    /** Taps the board's report manager; returns the verification dialog it shows instead. */
    private static VerifyDialogFragment verifyDialog(BActivity board) {
        board.findViewById(R.id.accuse_manage).performClick();
        // The dialog is a child of the board list fragment, found under VerifyDialogFragment.TAG.
        Screen.waitFor(() -> list(board).getChildFragmentManager().findFragmentByTag(VerifyDialogFragment.TAG) != null);
        VerifyDialogFragment verify = (VerifyDialogFragment) list(board).getChildFragmentManager().findFragmentByTag(VerifyDialogFragment.TAG);
        // Waits until OK is enabled, since clicking a disabled button would do nothing.
        Screen.waitFor(() -> verify.getView().findViewById(R.id.btn_ok).isEnabled());
        return verify;
    }

    private static void enterVerifyId(VerifyDialogFragment verify, String id) {
        ((EditText) verify.getView().findViewById(R.id.edit_rocid)).setText(id);
        verify.getView().findViewById(R.id.btn_ok).performClick();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static void assertToast(String text) {
        // Settles first, because the toast follows the click asynchronously.
        Screen.settle(50, 1000);
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }
}
