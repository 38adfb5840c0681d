/*
 * Robolectric tests that open the settings screen from the home screen's menu and check what each
 * setting changes: list style, start page, image autoload, push sound, vibration and visibility,
 * and clearing caches. openSettings clicks the menu item and builds whichever activity the click
 * started; click then finds the preference's row in the settings ListView and performs an item
 * click on it, settling the main thread afterwards. Effects are observed in the default
 * SharedPreferences, in list rows and the view pager, in WebView content, in posted notifications,
 * and in the image loader and search-suggestion stores.
 */
package tw.com.lanvotix.android.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import tw.com.lanvotix.android.forum.BActivity;
import tw.com.lanvotix.android.forum.ForumActivity;
import tw.com.lanvotix.android.forum.R;
import tw.com.lanvotix.android.forum.Screen;
import tw.com.lanvotix.android.forum.Static;
import tw.com.lanvotix.android.forum.SuggestionsProvider;
import tw.com.lanvotix.android.gcm.GCMReceiverImpl;

/** ST1-ST6: the settings screen and what each setting changes. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {

    /**
     * The application context, used for preferences, system services and content queries.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Called for its effect; the returned server is not kept.
        Screen.server();
    }

    @Test
    public void opensFromTheMenuWithVersionAndVerification() {
        ForumActivity home = Robolectric.buildActivity(ForumActivity.class).setup().get();
        SettingActivity settings = openSettings(home);
        assertEquals("1.0", preference(settings, "prefs_version").getSummary());
        // No one is logged in during this test, so the logout row must be disabled.
        assertFalse(preference(settings, SettingActivity.PREFS_KEY_LOGOUT).isEnabled());

        click(settings, SettingActivity.PREFS_KEY_VALIDATION);
        Intent page = shadowOf(settings).getNextStartedActivity();
        // The verification page may be sent either as the intent's data or as a "url" extra; both
        // forms are accepted.
        assertEquals("http://user.portal.example/cVerifyF1.php",
                page.getData() != null ? page.getDataString() : page.getStringExtra("url"));
    }

    @Test
    public void listStyleSwitchesHomeAndBoardListsAtOnce() {
        ForumActivity home = Robolectric.buildActivity(ForumActivity.class).setup().get();
        ListView hotBoards = Screen.find(Screen.page(home, 1), ListView.class);
        // Waits until the hot-board list has loaded rows that carry images.
        Screen.waitFor(() -> rowsWithImage(hotBoards) > 0);
        BActivity board = (BActivity) start(Static.getInternalIntent(app, "http://forum.bbs.example/B.php?bsn=60076"));
        ListView topics = (ListView) board.findViewById(R.id.list_view);
        Screen.waitFor(() -> rowsWithImage(topics) > 0);

        click(openSettings(home), SettingActivity.PREFS_KEY_SIMPLE_LIST);
        assertTrue(prefs().getBoolean(SettingActivity.PREFS_KEY_SIMPLE_LIST, false));
        // Both lists are already on screen; they must drop their images without being rebuilt.
        Screen.settle(200, 2000);
        assertTrue(hotBoards.getChildCount() > 0 && rowsWithImage(hotBoards) == 0);
        assertTrue(topics.getChildCount() > 0 && rowsWithImage(topics) == 0);
    }

    @Test
    public void myBoardsAsHomeTakesEffectOnTheNextStart() {
        Screen.logIn("alice");
        ForumActivity home = Robolectric.buildActivity(ForumActivity.class).setup().get();
        click(openSettings(home), SettingActivity.PREFS_KEY_MYBOARD_AS_HOME);
        // Right after the switch, the open home screen stays on page 1.
        assertEquals(1, pager(home).getCurrentItem());

        ForumActivity next = Robolectric.buildActivity(ForumActivity.class).setup().get();
        // A freshly built home screen starts on page 3.
        assertEquals(3, pager(next).getCurrentItem());
        ListView myBoards = (ListView) Screen.page(next, 3).findViewById(R.id.list_view);
        // Header rows are subtracted, so the count is alice's two boards alone.
        Screen.waitFor(() -> myBoards.getCount() - myBoards.getHeaderViewsCount() == 2);
    }

    @Test
    public void autoloadOffCollapsesImagesInFloors() {
        ForumActivity home = Robolectric.buildActivity(ForumActivity.class).setup().get();
        click(openSettings(home), SettingActivity.PREFS_KEY_AUTOLOAD_IMAGE);
        // The autoload setting defaults to true, so one click turns it off.
        assertFalse(prefs().getBoolean(SettingActivity.PREFS_KEY_AUTOLOAD_IMAGE, true));

        Activity topic = start(Static.getInternalIntent(app, "http://forum.bbs.example/C.php?bsn=60076&snA=1002"));
        // Passes once any WebView in the topic screen has loaded HTML containing the
        // collapse-image class.
        Screen.waitFor(() -> Screen.findAll(topic.getWindow().getDecorView(), WebView.class).stream().anyMatch(w ->
                shadowOf(w).getLastLoadDataWithBaseURL() != null
                        && shadowOf(w).getLastLoadDataWithBaseURL().data.contains("class=\"collapse-image\"")));
        assertTrue(shadowOf(topic).getOptionsMenu().findItem(R.id.itemExpandImageAll).isVisible());
    }

    @Test
    public void pushOptionsShapeTheNotification() {
        Screen.logIn("alice");
        ForumActivity home = Robolectric.buildActivity(ForumActivity.class).setup().get();
        SettingActivity settings = openSettings(home);
        Preference ringtone = preference(settings, SettingActivity.PREFS_KEY_RINGTONE);

        // the ringtone picker answers "silent"
        click(settings, SettingActivity.PREFS_KEY_RINGTONE);
        Intent picker = shadowOf(settings).getNextStartedActivity();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        // A null picked URI is how the picker reports "silent".
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, (Uri) null));
        assertEquals("Silent", ringtone.getSummary());
        // One click turns vibration off.
        click(settings, SettingActivity.PREFS_KEY_USE_VIBRATOR);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        push("alice");
        // Only one notification has been posted at this point.
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertNull(shown.sound);
        assertEquals(0, shown.defaults & Notification.DEFAULT_VIBRATE);

        click(settings, SettingActivity.PREFS_KEY_SHOW_NOTIFICATION);
        // With notifications hidden, the ringtone row is disabled.
        assertFalse(ringtone.isEnabled());
        // Empties the shadow, so the size check below only sees the next push.
        manager.cancelAll();
        push("alice");
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void cleanClearsSearchHistoryAndImageCaches() {
        // the loader outlives each test, so its caches start empty here and fill with this home's images alone
        ImageLoader images = ImageLoader.getInstance();
        images.clearMemoryCache();
        images.clearDiskCache();
        ForumActivity home = Robolectric.buildActivity(ForumActivity.class).setup().get();
        new SearchRecentSuggestions(app, SuggestionsProvider.AUTHORITY, SuggestionsProvider.MODE).saveRecentQuery("lighthouse", null);
        // Waits until the saved query is returned for the typed prefix "light".
        Screen.waitFor(() -> suggestions("light") == 1);
        // the hot-board list (two boards) and the banner load their images through the caches
        Screen.waitFor(() -> images.getMemoryCache().keys().size() >= 3 && images.getDiskCache().getDirectory().list().length >= 3);

        click(openSettings(home), SettingActivity.PREFS_KEY_CLEAN);
        // The clean row reports through a toast.
        assertEquals("Search history and image cache cleared.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, suggestions("light"));
        assertTrue(images.getMemoryCache().keys().isEmpty());
        assertEquals(0, images.getDiskCache().getDirectory().list().length);
    }

    // ---- helpers

    /** Taps the row of the preference with this key on the settings screen. */
    public static void click(SettingActivity settings, String key) {
        Preference preference = preference(settings, key);
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // Matches by identity against the Preference object that the fragment returned.
            if (list.getItemAtPosition(i) == preference) {
                // A row view is built from the adapter at that position, so the preference need
                // not be scrolled into view.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
                Screen.settle(100, 2000);
                return;
            }
        }
        // Reached when the preference is not among the list's items.
        throw new AssertionError("no row for " + key);
    }

    public static Preference preference(SettingActivity settings, String key) {
        // The settings fragment is looked up by its TAG in the activity's fragment manager.
        SettingFragment fragment = (SettingFragment) settings.getFragmentManager().findFragmentByTag(SettingFragment.TAG);
        return fragment.findPreference(key);
    }

    private static SettingActivity openSettings(ForumActivity home) {
        shadowOf(home).clickMenuItem(R.id.itemSetting);
        // Builds whichever activity the menu click started and casts it to the settings screen.
        return (SettingActivity) start(shadowOf(home).getNextStartedActivity());
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) {
        try {
            // Loads the target class named by the intent's component and builds it with that
            // intent.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private android.content.SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private static ViewPager pager(ForumActivity home) {
        return (ViewPager) home.findViewById(R.id.pager);
    }

    private static int rowsWithImage(ListView list) {
        int n = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            // Counts visible rows containing an image view; in the simple list style no row has
            // one.
            if (list.getChildAt(i).findViewById(R.id.image) != null) {
                n++;
            }
        }
        return n;
    }

    private void push(String userid) {
        // Calls the receiver directly rather than broadcasting, so the notification is already
        // posted when this returns.
        new GCMReceiverImpl().onReceive(app, new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("msg", "bob replied to your topic").putExtra("count", "1").putExtra("userid", userid));
    }

    private int suggestions(String typed) {
        Uri uri = Uri.parse("content://" + SuggestionsProvider.AUTHORITY + "/search_suggest_query");
        // The typed text is passed as the selection argument, and try-with-resources closes the
        // cursor.
        try (Cursor cursor = app.getContentResolver().query(uri, null, " ?", new String[] {typed}, null)) {
            // A null cursor counts as no suggestions.
            return cursor == null ? 0 : cursor.getCount();
        }
    }
}
