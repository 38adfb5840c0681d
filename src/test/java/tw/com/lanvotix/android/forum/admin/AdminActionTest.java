/*
 * Drives the board-master actions end to end under Robolectric: each test logs bob in with a fresh
 * verification time, opens the Puzzle Games board or a topic screen, and starts an action from the
 * list's action mode or a floor's overflow menu. It then completes the admin screen or
 * confirmation dialog that follows, and checks the toast, the records in the ForumServer and the
 * refreshed rows. Helpers find board rows by topic snA and floors by their position, and the
 * server is fetched from Screen before each test.
 */
package tw.com.lanvotix.android.forum.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import forumstub.ForumServer;
import tw.com.lanvotix.android.forum.BActivity;
import tw.com.lanvotix.android.forum.CActivity;
import tw.com.lanvotix.android.forum.R;
import tw.com.lanvotix.android.forum.Screen;
import tw.com.lanvotix.android.forum.data.Board;
import tw.com.lanvotix.android.forum.data.Topic;
import tw.com.lanvotix.android.forum.view.ForumView;

/** Board-master jobs M6-M9: lock, delete topics, delete a floor, mark and extract a floor. */
@RunWith(RobolectricTestRunner.class)
public class AdminActionTest {

    /**
     * Board id used both in the intents that open the board or topic screens and in every server
     * query, so the UI and the asserted records refer to the same board.
     */
    private static final long PUZZLE = 60076;

    /**
     * Fresh per test from Screen.server(); tests read it only after acting, to see what the app
     * sent.
     */
    private ForumServer server;

    @Before
    public void setUp() {
        server = Screen.server();
    }

    @Test
    public void m6LocksFromTheListAndUnlocksFromAFloorMenu() {
        master("bob");
        BActivity board = puzzleBoard();
        // An empty info text is the baseline, so the later "Locked" text can only come from this
        // lock.
        assertEquals("", info(board, 1002));
        select(board, 1002, 1003).getMenu().performIdentifierAction(R.id.itemAdminLock, 0);
        // start asserts that the menu action really launched an activity before building the lock
        // screen from its intent.
        AdminLockActivity lock = start(AdminLockActivity.class, shadowOf(board).getNextStartedActivity());
        assertEquals("Lock 2 topics", lock.getTitle().toString());
        ((EditText) lock.findViewById(R.id.lock_reason)).setText("spam");
        shadowOf(lock).clickMenuItem(R.id.itemAccept);
        // Waits for the screen to finish, because the toast and the server change are only checked
        // after the request completes.
        Screen.waitFor(lock::isFinishing);
        assertEquals("Locked.", ShadowToast.getTextOfLatestToast());
        assertEquals(true, topic(1002).get("locked"));
        assertEquals("spam", topic(1003).get("lock_reason"));
        // The board rows refresh asynchronously, so this waits until both selected rows show
        // "Locked" instead of asserting right away.
        Screen.waitFor(() -> info(board, 1002).equals("Locked") && info(board, 1003).equals("Locked"));

        // a locked topic's floor menu unlocks it
        CActivity c = topicScreen(1004, 1);
        // The listener is called directly with the menu item, after menuItem has checked that the
        // item is visible to a master.
        floorMenu(c, 1).onMenuItemClick(menuItem(R.id.itemAdminLock));
        AdminLockActivity unlock = start(AdminLockActivity.class, shadowOf(c).getNextStartedActivity());
        ((Switch) unlock.findViewById(R.id.lock_switch)).setChecked(false);
        // Turning the switch off disables the reason field, so an unlock sends no reason.
        assertFalse(unlock.findViewById(R.id.lock_reason).isEnabled());
        shadowOf(unlock).clickMenuItem(R.id.itemAccept);
        Screen.waitFor(unlock::isFinishing);
        assertEquals("Unlocked.", ShadowToast.getTextOfLatestToast());
        assertEquals(false, topic(1004).get("locked"));
        // The board activity is still alive, and its row for 1004 clears once the unlock reaches
        // the list.
        Screen.waitFor(() -> info(board, 1004).isEmpty());
    }

    @Test
    public void m7DeletesSelectedTopicsWithABoardReason() {
        master("bob");
        BActivity board = puzzleBoard();
        select(board, 1002, 1004).getMenu().performIdentifierAction(R.id.itemAdminDelete, 0);
        AdminDeleteActivity delete = start(AdminDeleteActivity.class, shadowOf(board).getNextStartedActivity());
        Spinner reasons = delete.findViewById(R.id.delete_reason_spinner);
        // The reasons are not there at once, so this waits for all five spinner entries before
        // reading or selecting them.
        Screen.waitFor(() -> reasons.getCount() == 5);
        assertEquals("Delete 2 topics", delete.getTitle().toString());
        assertEquals("Breaks the board rules", reasons.getItemAtPosition(1));
        assertEquals("Spoilers without a warning", reasons.getItemAtPosition(2));

        // no reason chosen: nothing is sent
        accept(delete);
        assertEquals("Please choose a reason.", ShadowToast.getTextOfLatestToast());
        // No deleted flag on 1002 proves the request was never sent.
        assertEquals(null, topic(1002).get("deleted"));

        reasons.setSelection(2);
        // Gives the spinner selection time to take effect before the next accept reads it.
        Screen.settle(50, 1000);
        accept(delete);
        Screen.waitFor(delete::isFinishing);
        assertEquals("Deleted.", ShadowToast.getTextOfLatestToast());
        // Both selected topics must carry the flag and the chosen reason text from spinner
        // position 2.
        for (long snA : new long[] {1002, 1004}) {
            assertEquals(true, topic(snA).get("deleted"));
            assertEquals("Spoilers without a warning", topic(snA).get("dreason"));
        }
        // 1003 was not selected, so it must stay untouched.
        assertEquals(null, topic(1003).get("deleted"));
        Screen.waitFor(() -> info(board, 1004).equals("Spoilers without a warning"));
    }

    @Test
    public void m8DeletesAFloorWithATypedReason() {
        master("bob");
        CActivity c = topicScreen(1002, 3);
        floorMenu(c, 3).onMenuItemClick(menuItem(R.id.itemAdminDelete));
        AdminDeleteActivity delete = start(AdminDeleteActivity.class, shadowOf(c).getNextStartedActivity());
        Spinner reasons = delete.findViewById(R.id.delete_reason_spinner);
        Screen.waitFor(() -> reasons.getCount() == 5);
        // Position 4 is the entry that reveals the free-text reason field, which the next wait
        // checks.
        reasons.setSelection(4);
        EditText typed = delete.findViewById(R.id.delete_reason);
        Screen.waitFor(() -> typed.getVisibility() == View.VISIBLE);
        typed.setText("Selling keys");
        accept(delete);
        Screen.waitFor(delete::isFinishing);
        assertEquals("Deleted.", ShadowToast.getTextOfLatestToast());

        // Floor positions are one-based while the server list is zero-based: the floor at position
        // 3 is entry 2.
        Map<String, Object> floor = server.floors(PUZZLE, 1002).get(2);
        // Only the low bit of state is checked, so other bits may be set without failing the test.
        assertEquals(1L, (Long) floor.get("state") & 1);
        assertEquals("Selling keys", floor.get("dreason"));
        // The deleted floor is redrawn in place as its position followed by the typed reason.
        Screen.waitFor(() -> Screen.text(c).contains("#3 Selling keys"));
        // The neighbouring floor at position 2 (entry 1) keeps state 0, so only the chosen floor
        // was deleted.
        assertEquals(0L, server.floors(PUZZLE, 1002).get(1).get("state"));
    }

    @Test
    public void m9MarksAFloorAndAddsItToTheDigest() {
        master("bob");
        CActivity c = topicScreen(1002, 2);
        floorMenu(c, 2).onMenuItemClick(menuItem(R.id.itemAdminMark));
        // The mark action asks for confirmation first; confirm checks the message, presses the
        // positive button and settles.
        confirm("Mark this post?");
        Screen.waitFor(() -> "Marked.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(true, server.floors(PUZZLE, 1002).get(1).get("marked"));

        // The digest count before the extract gives the index where the new entry must appear.
        int before = server.extracts(PUZZLE).size();
        floorMenu(c, 2).onMenuItemClick(menuItem(R.id.itemAdminExtract));
        confirm("Add this post to the digest?");
        Screen.waitFor(() -> "Added to the digest.".equals(ShadowToast.getTextOfLatestToast()));
        List<Map<String, Object>> extracts = server.extracts(PUZZLE);
        assertEquals(before + 1, extracts.size());
        // The new digest entry is a copy of the floor at position 2.
        assertEquals("I liked the one with the sliding gardens.", extracts.get(before).get("content"));
        assertEquals(true, server.floors(PUZZLE, 1002).get(1).get("extract"));
        // Extracting also sets the low bit of the topic's mindflag, checked by masking so other
        // bits may be set.
        assertEquals(1L, (Long) topic(1002).get("mindflag") & 1);
    }

    // ---------------------------------------------------------------- helpers

    /** Logs a board master in, verified a moment ago as VerifyDialogFragment records it. */
    private static void master(String userid) {
        // Writing last_verify as now means the verification dialog is not shown, since a value
        // older than 24 hours would bring it back.
        Screen.logIn(userid);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("last_verify", System.currentTimeMillis()).commit();
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        assertNotNull(intent);
        // setup() runs the activity through create, start and resume, so its views and menus can
        // be used at once.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static BActivity puzzleBoard() {
        Board board = new Board(PUZZLE);
        board.title = "Puzzle Games";
        BActivity activity = start(BActivity.class, new Intent().putExtra("board", board));
        // The welcome topic appearing in the screen text shows the topic list has loaded.
        Screen.waitFor(() -> Screen.text(activity).contains("Board rules and welcome"));
        return activity;
    }

    private static CActivity topicScreen(long snA, int index) {
        CActivity activity = start(CActivity.class, new Intent().putExtra("topic", new Topic(PUZZLE, snA)).putExtra("index", index));
        // Waits until the floor at the requested position is drawn, since floors load
        // asynchronously.
        Screen.waitFor(() -> floor(activity, index) != null);
        return activity;
    }

    /** Long-press selection of the board's rows with these topics; returns the action mode it starts. */
    private static ActionMode select(BActivity board, long... snAs) {
        ListView list = Screen.find(board.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (!(item instanceof Topic)) continue;
            // Checks every row whose topic matches any of the snA values; non-topic rows are
            // skipped.
            for (long snA : snAs) if (((Topic) item).snA == snA) list.setItemChecked(i, true);
        }
        // The checked count must match the requested snAs, so a missing topic fails here instead
        // of in a later step.
        assertEquals(snAs.length, list.getCheckedItemCount());
        return Screen.actionMode(board);
    }

    private Map<String, Object> topic(long snA) {
        // Topics are matched by their snA entry; an unknown snA fails the test with an
        // AssertionError instead of returning null.
        for (Map<String, Object> t : server.topics(PUZZLE)) if (((Long) t.get("snA")) == snA) return t;
        throw new AssertionError("no topic " + snA);
    }

    private static void accept(AdminDeleteActivity delete) {
        shadowOf(delete).clickMenuItem(R.id.itemAccept);
        confirm("Delete this post?");
    }

    private static void confirm(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.settle(50, 1000);
    }

    /** Opens the overflow menu of the floor at a position; returns the listener it calls. */
    private static PopupMenu.OnMenuItemClickListener floorMenu(CActivity topic, int position) {
        Screen.waitFor(() -> floor(topic, position) != null);
        floor(topic, position).findViewById(R.id.overflow).performClick();
        return shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener();
    }

    private static ForumView floor(CActivity topic, int position) {
        // Returns the first drawn floor whose data has this position, or null while none is drawn
        // yet; waitFor callers rely on that null.
        for (ForumView floor : Screen.findAll(topic.getWindow().getDecorView(), ForumView.class)) if (floor.getData() != null && floor.getData().position == position) return floor;
        return null;
    }

    private static android.view.MenuItem menuItem(int id) {
        // The item comes from the most recent popup, so floorMenu must have opened the floor's
        // menu first.
        android.view.MenuItem item = ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(id);
        assertTrue(item.isVisible());
        return item;
    }

    /** The info text (locked mark or delete reason) of the board row showing a topic. */
    private static String info(BActivity board, long snA) {
        ListView list = Screen.find(board.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Topic && ((Topic) item).snA == snA) {
                // The row view is rebuilt from the adapter rather than read from the list's
                // children, so the text reflects the adapter's current data even if the row is not
                // drawn.
                return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.info)).getText().toString();
            }
        }
        // This marker never equals "", "Locked" or a reason, so a wait on a topic that is not
        // listed keeps failing.
        return "(not listed)";
    }
}
