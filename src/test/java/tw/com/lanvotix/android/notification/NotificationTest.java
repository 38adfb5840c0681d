/*
 * Robolectric tests that run the forum home screen against the ForumServer from Screen.server()
 * and check the notification bell, the right drawer's tab badges and lists, long-press switching
 * of a source, push registration, and incoming push broadcasts. Each test builds activities and
 * waits for background loads with Screen.waitFor or Screen.drawUntil. Badge state is read by
 * flattening every BadgeView under a view into a comma-joined string. Results are cross-checked
 * against the server's stored notifications and registrations, the default SharedPreferences and
 * the "com.google.android.gcm" preferences file.
 */
package tw.com.lanvotix.android.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.readystatesoftware.viewbadger.BadgeView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import de.greenrobot.event.EventBus;

import forumstub.ForumServer;
import tw.com.lanvotix.android.account.BahamutAccount;
import tw.com.lanvotix.android.forum.BActivity;
import tw.com.lanvotix.android.forum.CActivity;
import tw.com.lanvotix.android.forum.ForumActivity;
import tw.com.lanvotix.android.forum.R;
import tw.com.lanvotix.android.forum.Screen;
import tw.com.lanvotix.android.forum.Static;
import tw.com.lanvotix.android.forum.data.Topic;
import tw.com.lanvotix.android.util.BaseActivity;
import tw.com.lanvotix.android.util.WebViewActivity;

/** The notification drawer, its badges, its lists and switches, push registration and push. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    /**
     * Fetched again before every test; tests read back its notification rows and push
     * registrations to confirm that UI actions reached it.
     */
    private ForumServer server;
    private Application app;

    @Before
    public void setUp() {
        // Runs before any activity is built in a test.
        server = Screen.server();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void n1BellShowsUnreadCountsAndOpensTheDrawer() {
        Screen.logIn("alice");
        ForumActivity activity = Robolectric.buildActivity(ForumActivity.class).setup().get();

        // seed: alice has one unread notification on tab 1, one on tab 2, none on tab 3
        Screen.waitFor(() -> "1".equals(shown(badges(bell(activity)))));
        // Three tab badges are found; the third is hidden, so shown() gives "" for it and the
        // string ends in a comma.
        assertEquals("1,1,", shown(badges(activity.findViewById(R.id.nav_right))));

        // another drawer screen shows the stored count
        Intent board = Static.getInternalIntent(activity, "http://forum.bbs.example/B.php?bsn=60076");
        BActivity boardScreen = Robolectric.buildActivity(BActivity.class, board).setup().get();
        // There is no waitFor here, so the board screen must show the count as soon as setup
        // returns.
        assertEquals("1", shown(badges(bell(boardScreen))));

        bell(activity).performClick();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // The drawer opens with an animation, so frames are drawn until it reports open.
        Screen.drawUntil(activity, () -> drawer.isDrawerOpen(Gravity.RIGHT));
    }

    @Test
    public void n2TabListsItsNotificationsAndOpensAnEntry() {
        Screen.logIn("alice");
        ForumActivity activity = drawerOpen();
        ListView list = list(activity, 0);
        // Tab 0 holds three rows once its list has loaded.
        Screen.waitFor(() -> list.getChildCount() == 3);

        assertEquals("carol gave your post a GP", msg(list, 0));
        assertEquals("bob replied to your topic Best puzzle games of the year?", msg(list, 2));
        // the first count_normal (1) rows are highlighted
        assertEquals(app.getColor(R.color.light_yellow), ((ColorDrawable) list.getChildAt(0).getBackground()).getColor());
        // A colour of 0 means a transparent, unhighlighted row.
        assertEquals(0, ((ColorDrawable) list.getChildAt(1).getBackground()).getColor());
        // reading clears the tab's badge and the bell, here and on the server
        assertEquals(",1,", shown(badges(activity.findViewById(R.id.nav_right))));
        // The bell's badge is hidden once the tab has been read, so shown() gives "".
        assertEquals("", shown(badges(bell(activity))));
        // The -1 default tells a missing key apart from a count reset to 0.
        assertEquals(0, prefs().getInt("count_normal", -1));

        // refresh: loaded again, nothing unread any more
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.itemRefresh));
        // The list already had three rows before the refresh, so the wait also requires the first
        // row to lose its highlight, which only the reloaded data gives.
        Screen.waitFor(() -> list.getChildCount() == 3 && ((ColorDrawable) list.getChildAt(0).getBackground()).getColor() == 0);

        // a forum link opens its screen; another link opens as a web page
        list.performItemClick(list.getChildAt(2), 2, 0);
        Intent topic = shadowOf(activity).getNextStartedActivity();
        assertEquals(CActivity.class.getName(), topic.getComponent().getClassName());
        // The topic id comes from the forum link in row 2.
        assertEquals(1002, ((Topic) topic.getParcelableExtra("topic")).snA);
        list.performItemClick(list.getChildAt(1), 1, 0);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://home.forum.example/creationDetail.php?sn=7001", page.getStringExtra("url"));

        // the subscribe tab, selected, loads its list and clears its badge
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.nav_right).findViewById(R.id.sliding_tabs)).getChildAt(0);
        tabs.getChildAt(1).performClick();
        Screen.waitFor(() -> list(activity, 1).getChildCount() == 1);
        assertEquals("New topic in Puzzle Games: Guide: solving the lighthouse level", msg(list(activity, 1), 0));
        // All three tab badges are now hidden.
        assertEquals(",,", shown(badges(activity.findViewById(R.id.nav_right))));
        // Both tabs have been read, so every row the server keeps for alice must be marked read.
        for (Map<String, Object> n : server.notifications("alice")) {
            assertEquals(Boolean.FALSE, n.get("unread"));
        }
    }

    @Test
    public void n3LongPressSwitchesTheSourceOffAndOn() throws Exception {
        Screen.logIn("alice");
        ForumActivity activity = drawerOpen();
        ListView list = list(activity, 0);
        Screen.waitFor(() -> list.getChildCount() == 3);

        // rows 1 and 2 both come from bob (f_uid bob, f_type 1): switching one switches both
        assertEquals("Turn off notifications", longPressAndAct(activity, list, 2));
        // The server reports 2 for bob's source after "Turn off" and 1 after "Turn on".
        Screen.waitFor(() -> switchOf("bob") == 2);
        // A disabled message view marks a row whose source is switched off; carol's row 0 stays
        // enabled.
        assertFalse(list.getChildAt(1).findViewById(R.id.msg).isEnabled());
        assertFalse(list.getChildAt(2).findViewById(R.id.msg).isEnabled());
        assertTrue(list.getChildAt(0).findViewById(R.id.msg).isEnabled());

        // Row 1 is also bob's, so its long-press now offers to turn the source back on.
        assertEquals("Turn on notifications", longPressAndAct(activity, list, 1));
        Screen.waitFor(() -> switchOf("bob") == 1);
        // The rows re-render only after the server answers, hence the wait.
        Screen.waitFor(() -> list.getChildAt(2).findViewById(R.id.msg).isEnabled());
        assertTrue(list.getChildAt(1).findViewById(R.id.msg).isEnabled());
    }

    @Test
    public void n4DeviceRegistersForPush() throws Exception {
        Screen.logIn("alice");
        Robolectric.buildActivity(ForumActivity.class).setup();

        // The registration id is written asynchronously once registration finishes.
        Screen.waitFor(() -> !gcmPrefs().getString("regId", "").isEmpty());
        String regId = gcmPrefs().getString("regId", "");
        // The server must hold exactly one registration for alice, and it must be the stored id.
        assertEquals(Collections.singletonList(regId), server.registrations("alice"));
    }

    @Test
    public void n4ARefusedRegistrationIsNotKeptAndLoginRegistersAgain() throws Exception {
        Screen.logIn("alice");
        server.reset();   // the server no longer knows the login: it answers {"message": ...}
        Robolectric.buildActivity(ForumActivity.class).setup();
        // The expected outcome is an absence, which waitFor could only detect by timing out;
        // instead the test waits for every queued AsyncTask to finish.
        awaitBackgroundTasks();
        assertEquals("", gcmPrefs().getString("regId", ""));
        assertTrue(server.registrations("alice").isEmpty());

        Screen.logIn("alice");
        // A login success event must start a fresh registration.
        EventBus.getDefault().post(BahamutAccount.EVENT_LOGIN_SUCCEED);
        Screen.waitFor(() -> !gcmPrefs().getString("regId", "").isEmpty());
        assertEquals(Collections.singletonList(gcmPrefs().getString("regId", "")), server.registrations("alice"));
    }

    @Test
    public void n5PushPostsANotificationWhoseTapOpensTheDrawer() {
        Screen.logIn("alice");
        ForumActivity activity = Robolectric.buildActivity(ForumActivity.class).setup().get();
        Screen.waitFor(() -> "1".equals(shown(badges(bell(activity)))));
        // The shadow records each notification posted through the system NotificationManager.
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

        // The userid is upper-case yet is accepted for alice, while the push for "bob" below is
        // ignored.
        push("ALICE", "2", "bob replied to your topic");
        // Every push is posted under id 8857, so a later push replaces the earlier one.
        Notification n = notifications.getNotification(8857);
        // A count of "2" gives the title "2 new notifications"; in the next test a count of "0"
        // gives the app name instead.
        assertEquals("2 new notifications", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("bob replied to your topic", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, n.sound);
        assertTrue((n.defaults & Notification.DEFAULT_VIBRATE) != 0);
        assertEquals("2", shown(badges(bell(activity))));
        // The push count replaces the first tab's badge and leaves the second at 1.
        assertEquals("2,1,", shown(badges(activity.findViewById(R.id.nav_right))));

        // a push for another user does nothing
        push("bob", "5", "for bob");
        assertEquals(1, notifications.size());
        assertEquals("bob replied to your topic", notifications.getNotification(8857).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("2", shown(badges(bell(activity))));

        // tapping it opens the home screen with the notification drawer open, which dismisses it
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // The PendingIntent's saved intent is the one a tap would send; building an activity with
        // it stands for the tap.
        ForumActivity home = Robolectric.buildActivity(ForumActivity.class, tap).setup().get();
        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
        Screen.drawUntil(home, () -> drawer.isDrawerOpen(Gravity.RIGHT));
        // Opening the drawer from the notification cancels it.
        assertNull(notifications.getNotification(8857));
        Screen.waitFor(() -> list(home, 0).getChildCount() == 3);

        // the server logs this device out
        Intent kick = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        // The kick-out command arrives as a RECEIVE broadcast with no userid extra.
        app.sendBroadcast(kick.addCategory(app.getPackageName()).putExtra("command", "/KICKOUT"));
        Screen.settle(200, 5000);
        assertFalse(BahamutAccount.getInstance(app).isLogged());
        // The activity built first also loses its bell badge after the logout.
        assertEquals("", shown(badges(bell(activity))));
    }

    @Test
    public void n5SettingsDecideSoundVibrationAndWhetherToShow() {
        Screen.logIn("alice");
        ForumActivity activity = Robolectric.buildActivity(ForumActivity.class).setup().get();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

        // commit() writes synchronously, so the receiver sees the new settings when the push
        // arrives.
        prefs().edit().putBoolean("use_vibrator", false).putString("ringtone", "content://media/internal/audio/media/7").commit();
        push("alice", "0", "quiet");
        Notification n = notifications.getNotification(8857);
        // With a count of "0" the title falls back to the app name.
        assertEquals(activity.getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("content://media/internal/audio/media/7", String.valueOf(n.sound));
        assertEquals(0, n.defaults & Notification.DEFAULT_VIBRATE);

        // An empty ringtone string must give a notification with no sound at all.
        prefs().edit().putString("ringtone", "").commit();
        push("alice", "1", "silent");
        assertNull(notifications.getNotification(8857).sound);

        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // The cancelAll just above empties the shadow, so the size check below only sees this
        // push.
        prefs().edit().putBoolean("show_notification", false).commit();
        push("alice", "3", "hidden");
        assertEquals(0, notifications.size());
        // Hiding the notification does not stop the push count from reaching the bell.
        assertEquals("3", shown(badges(bell(activity))));
    }

    // ------------------------------------------------------------------ helpers

    /** A push as Play services delivers it: a RECEIVE broadcast to the app with the data as extras. */
    private void push(String userid, String count, String msg) {
        // An explicit package and a category equal to the package name address the broadcast to
        // this app's receiver.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        push.addCategory(app.getPackageName()).putExtra("userid", userid).putExtra("count", count).putExtra("msg", msg);
        app.sendBroadcast(push);
        // Gives the receiver and any UI updates time to run before the caller asserts.
        Screen.settle(200, 5000);
    }

    /** The home screen, logged in, with the notification drawer opened by the bell. */
    private ForumActivity drawerOpen() {
        ForumActivity activity = Robolectric.buildActivity(ForumActivity.class).setup().get();
        // Waits until the first fetch of notifications has finished, so the tabs have data when
        // the drawer opens.
        Screen.waitFor(() -> prefs().getBoolean("notification_fetched", false));
        bell(activity).performClick();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        Screen.drawUntil(activity, () -> drawer.isDrawerOpen(Gravity.RIGHT));
        return activity;
    }

    /** Long-presses a row and taps the single action; gives the action's label. */
    private static String longPressAndAct(BaseActivity activity, ListView list, int position) throws Exception {
        View row = list.getChildAt(position);
        // The listener must report the long-press as handled.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, row, position, 0));
        ActionMode mode = Screen.actionMode(activity);
        String label = mode.getMenu().getItem(0).getTitle().toString();
        // Triggers the first item of the action mode that the long-press started.
        mode.getMenu().performIdentifierAction(mode.getMenu().getItem(0).getItemId(), 0);
        return label;
    }

    /** The switch the server keeps for alice's notifications from this source. */
    private int switchOf(String from) {
        // Returns the switch of the first row from that source, or -1 when no row has it.
        for (Map<String, Object> n : server.notifications("alice")) {
            if (from.equals(n.get("f_uid"))) return ((Number) n.get("switch")).intValue();
        }
        return -1;
    }

    private static String msg(ListView list, int position) {
        // Reads the message text of a visible row by its position among the list's children.
        return ((TextView) list.getChildAt(position).findViewById(R.id.msg)).getText().toString();
    }

    /** The list of a notification tab (0-based position) in the right drawer. */
    private static ListView list(ForumActivity activity, int position) {
        Fragment pager = activity.getSupportFragmentManager().findFragmentByTag("notification_pager");
        // FragmentPagerAdapter tags each page fragment "android:switcher:<pager id>:<position>",
        // which lets the test look up a tab without a reference to the adapter.
        Fragment tab = pager.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
        return (ListView) tab.getView().findViewById(R.id.list_view);
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private SharedPreferences gcmPrefs() {
        // Holds the push registration id under "regId".
        return app.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
    }

    /** Waits until every AsyncTask started so far has run (they run one after another). */
    private static void awaitBackgroundTasks() throws InterruptedException {
        // A runnable queued on SERIAL_EXECUTOR only runs after every task queued before it, so the
        // latch opening means those tasks are done.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // Fails the test if the queue has not drained within 15 seconds.
        assertTrue(done.await(15, TimeUnit.SECONDS));
        // Lets the results that tasks post back to the main thread run as well.
        Screen.settle(100, 2000);
    }

    private static View bell(Activity activity) {
        // The bell is the action view of the options menu item with id 0.
        return shadowOf(activity).getOptionsMenu().findItem(0).getActionView();
    }

    /** The texts of the badges under root, in order, "" for a hidden one, joined with commas. */
    private static String shown(List<BadgeView> badges) {
        List<String> out = new ArrayList<>();
        // For example, visible "1", visible "1" and one hidden badge give "1,1,".
        for (BadgeView b : badges) out.add(b.getVisibility() == View.VISIBLE ? b.getText().toString() : "");
        return String.join(",", out);
    }

    private static List<BadgeView> badges(View root) {
        List<BadgeView> out = new ArrayList<>();
        // Walks the tree depth-first in child order; the children of a BadgeView are not searched.
        if (root instanceof BadgeView) {
            out.add((BadgeView) root);
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(badges(((ViewGroup) root).getChildAt(i)));
        }
        return out;
    }
}
