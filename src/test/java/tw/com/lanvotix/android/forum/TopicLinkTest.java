/*
 * Drives CActivity, CoActivity, ForumActivity and WebViewActivity under Robolectric against the
 * ForumServer from Screen.server(). Each test acts through floor views, popup menus, dialogs or
 * web view clients, then checks both the screen and the server's recorded floors and accusations.
 * The helpers find a ForumView by its data position, open a floor's popup and pick a visible item,
 * press OK on the latest dialog, and take the next started intent. Tests that need a user call
 * Screen.logIn before the activity is built. A Robolectric shadow turns PackageMonitor's register
 * and unregister into no-ops for the share test.
 */
package tw.com.lanvotix.android.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.UserHandle;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import java.io.File;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import forumstub.ForumServer;
import tw.com.lanvotix.android.forum.data.Topic;
import tw.com.lanvotix.android.forum.view.ForumView;
import tw.com.lanvotix.android.util.WebViewActivity;

/** Topic jobs T9-T13 (own posts, reports, avatar menu, images, single posts) and links X2-X4. */
@RunWith(RobolectricTestRunner.class)
public class TopicLinkTest {

    /**
     * Set before each test; read to check what the app wrote to the server.
     */
    private ForumServer server;

    @Before
    public void setUp() {
        server = Screen.server();
    }

    // ---------------------------------------------------------------- helpers

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() runs create, start, resume and visible, so the activity's views exist when this
        // returns.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The floor view showing the given position, once it is there. */
    private static ForumView floor(Activity activity, int position) {
        // Floors load asynchronously, so this polls with Screen.waitFor until one appears, then
        // looks it up again because the lambda's result is not kept.
        Screen.waitFor(() -> find(activity, position) != null);
        return find(activity, position);
    }

    /**
     * Scans only the direct children of the container, and returns null when the container is
     * missing or no floor with data has that position.
     */
    private static ForumView find(Activity activity, int position) {
        LinearLayout container = (LinearLayout) activity.findViewById(R.id.container);
        for (int i = 0; container != null && i < container.getChildCount(); i++) {
            View v = container.getChildAt(i);
            // A floor whose getData() is still null is skipped rather than matched, so an empty
            // floor never counts as the wanted position.
            if (v instanceof ForumView && ((ForumView) v).getData() != null && ((ForumView) v).getData().position == position) {
                return (ForumView) v;
            }
        }
        return null;
    }

    private static ShadowWebView web(View floor) {
        // Each floor renders its post in its own WebView with id web_view; the shadow records the
        // loaded data and URLs for the assertions.
        return shadowOf((WebView) floor.findViewById(R.id.web_view));
    }

    private static void pick(ForumView floor, int button, int item) {
        // Clicking the button shows the floor's popup; the test then calls the floor's
        // onMenuItemClick directly, after asserting the item is visible so a hidden action fails
        // the test.
        floor.findViewById(button).performClick();
        MenuItem menuItem = ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(item);
        assertTrue(menuItem.isVisible());
        floor.onMenuItemClick(menuItem);
    }

    /**
     * Assumes the latest dialog is an AlertDialog; a cast or null failure here means no confirm
     * dialog was shown.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static Intent next(Activity activity) {
        // getNextStartedActivity removes the intent from the shadow's queue, so two calls in a row
        // read two different starts.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void t9_deleteOwnPost() {
        Screen.logIn("alice");
        // index 4 opens the topic at floor #4, one of alice's own floors (see t11), so she may
        // delete it.
        CActivity activity = start(CActivity.class, Screen.topicIntent(60076, 1002).putExtra("index", 4));
        ForumView floor = floor(activity, 4);

        pick(floor, R.id.overflow, R.id.itemDelete);
        confirm();

        TextView hidden = (TextView) floor.findViewById(R.id.hidden_button);
        // Deletion hides the post body and labels the hidden button with the floor number and the
        // reason.
        Screen.waitFor(() -> hidden.isShown() && hidden.getText().toString().equals("#4 Deleted by the author"));
        assertFalse(floor.findViewById(R.id.forum_view).isShown());
        // The cast unboxes the stored value before masking; only bit 0 of state is compared, so
        // other bits do not affect the check.
        assertEquals(1L, (long) server.floors(60076, 1002).get(3).get("state") & 1);
    }

    @Test
    public void t10_reportPost() {
        Screen.logIn("alice");
        CActivity activity = start(CActivity.class, Screen.topicIntent(60076, 1002).putExtra("index", 2));

        // Floor #2 is bob's, so alice's menu offers Report but neither Delete nor Edit.
        pick(floor(activity, 2), R.id.overflow, R.id.itemReport);
        // bob's floor: alice can report it, not delete or edit it
        assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.itemDelete).isVisible());
        assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.itemEdit).isVisible());
        confirm();

        Screen.waitFor(() -> Screen.toast().equals("Reported."));
        boolean reported = false;
        // Accusations are listed per board; the loop looks for one on post 10022, floor #2's
        // serial, whose reports mention alice, and ignores any other entries.
        for (Map<String, Object> a : server.accusations(60076)) {
            if (((Number) a.get("snB")).longValue() == 10022 && a.get("reports").toString().contains("alice")) reported = true;
        }
        assertTrue(reported);
    }

    @Test
    public void t11_avatarMenu() {
        CActivity activity = start(CActivity.class, Screen.topicIntent(60076, 1002));
        ForumView floor = floor(activity, 1);

        pick(floor, R.id.avatar, R.id.itemShowPost);
        // Show posts starts another CActivity with an author extra; building it from that intent
        // opens the topic in author mode.
        Intent posts = next(activity);
        assertEquals("alice", posts.getStringExtra("author"));
        CActivity author = start(CActivity.class, posts);
        assertEquals("alice", floor(author, 1).getData().userid);
        Screen.waitFor(() -> "alice's posts".equals(author.getTitle().toString()));
        // alice wrote floors 1 and 4 of the topic: two floors in author mode
        assertEquals("Last (2)", ((TextView) author.findViewById(R.id.last_item_button)).getText().toString());
        // Replying is not offered in author mode.
        assertFalse(author.findViewById(R.id.reply).isShown());

        // The first activity's floor is used again; each pick opens a fresh popup and consumes one
        // started intent.
        pick(floor, R.id.avatar, R.id.itemToHome);
        assertEquals("http://m.forum-service.example/home/home.php?owner=alice", next(activity).getStringExtra("url"));
        pick(floor, R.id.avatar, R.id.itemMailto);
        Intent mail = next(activity);
        // Mail goes to WebViewActivity with the mailbox URL for the author, while To home only
        // passes the profile URL as an extra.
        assertEquals(WebViewActivity.class.getName(), mail.getComponent().getClassName());
        assertEquals("http://mailbox.forum-service.example/m/send.php?to=alice", mail.getStringExtra("url"));
    }

    @Test
    public void t12_collapsedImagesHiddenAndReleasedFloors() {
        // commit() writes synchronously, so the setting holds before the activity reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("autoload_image", false).commit();
        CActivity activity = start(CActivity.class, Screen.topicIntent(60076, 1002));
        ForumView floor = floor(activity, 1);

        // With autoload off, images are written as collapsed placeholders with an expandImage
        // handler and no img tags at all.
        String html = web(floor).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("class=\"collapse-image\" onclick=\"expandImage(event, this);\">"));
        assertFalse(html.contains("<img"));
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.itemExpandImageAll).isVisible());
        // Expand all runs the page's expandImageAll script through a javascript: URL on the
        // floor's web view.
        shadowOf(activity).clickMenuItem(R.id.itemExpandImageAll);
        assertEquals("javascript:expandImageAll('.collapse-image');", web(floor).getLastLoadedUrl());

        // a released floor leaves a placeholder; tapping it loads the floor again
        floor.destroyWebView((CFragment) activity.getSupportFragmentManager().findFragmentByTag(CFragment.TAG));
        View placeholder = floor.findViewById(R.id.forum_empty_view);
        assertTrue(placeholder.isShown());
        placeholder.performClick();
        // The reload puts a different ForumView at position 1, so the wait compares identity
        // against the released floor.
        Screen.waitFor(() -> find(activity, 1) != null && find(activity, 1) != floor);

        // a hidden floor (seed: 60030/2001 #2) shows its button; tapping it shows the post
        CActivity other = start(CActivity.class, Screen.topicIntent(60030, 2001).putExtra("index", 2));
        ForumView hidden = floor(other, 2);
        assertTrue(hidden.findViewById(R.id.hidden_button).isShown());
        assertFalse(hidden.findViewById(R.id.forum_view).isShown());
        // The tap shows the body at once, and the web view already holds the post text, so no wait
        // is needed.
        hidden.findViewById(R.id.hidden_button).performClick();
        assertTrue(hidden.findViewById(R.id.forum_view).isShown());
        assertTrue(web(hidden).getLastLoadDataWithBaseURL().data.contains("belt-driven"));
    }

    @Test
    public void t13_openPostBySerial() {
        Screen.logIn("alice");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CoActivity.class);
        // CoActivity opens a single post by board and serial; showComment asks it to open that
        // post's comment dialog as well.
        CoActivity activity = start(CoActivity.class, intent.putExtra("bsn", 60076L).putExtra("sn", 10023L).putExtra("showComment", true));

        // Post 10023 is floor #3 of topic 1002, so the floor helper must find position 3.
        assertEquals(10023, floor(activity, 3).getData().sn);
        // The comment dialog is added after the post loads, under tag forum_d, so the test waits
        // for it.
        Screen.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("forum_d") != null);
        DFragment comments = (DFragment) activity.getSupportFragmentManager().findFragmentByTag("forum_d");
        assertEquals(10023L, comments.getArguments().getLong("snB"));
        assertTrue(comments.getDialog().isShowing());

        // Serial 99 is not on the server, so the activity shows a toast and finishes.
        intent = new Intent(RuntimeEnvironment.getApplication(), CoActivity.class).putExtra("bsn", 60076L).putExtra("sn", 99L);
        CoActivity missing = start(CoActivity.class, intent);
        Screen.waitFor(() -> Screen.toast().equals("This post does not exist."));
        assertTrue(missing.isFinishing());
    }

    // ---------------------------------------------------------------- links

    /**
     * Robolectric's package manager does not answer the package-monitor callback that
     * ShareActionProvider's chooser model registers; on a device it does.
     */
    @Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
    public static class PackageMonitorShadow {
        /**
         * No-op, so the chooser model's registration never reaches Robolectric's package manager.
         */
        @Implementation
        protected void register(Context context, UserHandle user, Handler handler) {
        }

        /**
         * Paired no-op, since register did nothing to undo.
         */
        @Implementation
        protected void unregister() {
        }
    }

    @Test
    @Config(shadows = PackageMonitorShadow.class)
    public void x2_imageDownloadAndShare() throws Exception {
        // Mounted external storage lets the download write its file under the forumapp folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CActivity activity = start(CActivity.class, Screen.topicIntent(60076, 1002));
        ForumView floor = floor(activity, 1);
        String url = "http://img.forum.example/pic/60076-1002.jpg";
        // The hit-test result tells the floor that the long press landed on an image at this URL.
        web(floor).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, url));

        // the long-press listener the floor sets on its web view
        assertTrue(floor.onLongClick(floor.findViewById(R.id.web_view)));
        // The action mode is read from the action bar's private field, since the activity offers
        // no reference to it.
        ActionMode mode = ReflectionHelpers.getField(activity.getActionBar(), "mActionMode");
        ShareActionProvider share = (ShareActionProvider) mode.getMenu().findItem(R.id.itemShare).getActionProvider();
        // ShareActionProvider gives its intent to the ActivityChooserModel for its history file;
        // the test reads it back from that hidden class by reflection to check that the shared
        // text is the image URL.
        Object model = ReflectionHelpers.callStaticMethod(Class.forName("android.widget.ActivityChooserModel"), "get",
                ClassParameter.from(Context.class, activity),
                ClassParameter.from(String.class, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
        Intent shared = ReflectionHelpers.callInstanceMethod(model, "getIntent");
        assertEquals(url, shared.getStringExtra(Intent.EXTRA_TEXT));
        assertNotNull(share);

        // The expected file has the same name as the image URL's last path segment.
        mode.getMenu().performIdentifierAction(R.id.itemDownload, 0);
        File saved = new File(Environment.getExternalStorageDirectory(), "forumapp/60076-1002.jpg");
        Screen.waitFor(() -> Screen.toast().equals("Image saved."));
        // length() is 0 for a missing file, so this fails when nothing was written.
        assertTrue(saved.length() > 0);
    }

    @Test
    public void x3_openUrl() {
        Screen.logIn("alice");
        CActivity activity = start(CActivity.class, Screen.topicIntent(60076, 1002));
        String home = "http://m.forum-service.example/home/home.php?owner=alice";
        // Static.openUrl chooses the target by URL: this profile page opens inside
        // WebViewActivity.
        Static.openUrl(activity, home);
        Intent page = next(activity);
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());

        WebViewActivity web = start(WebViewActivity.class, page);
        assertEquals(home, shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
        // The logged-in user's cookies are set for the page's URL; the assertion message prints
        // the whole cookie string when a name is missing.
        String cookies = CookieManager.getInstance().getCookie(home);
        assertNotNull(cookies);
        assertTrue(cookies, cookies.contains("MB_BAHAID=alice") && cookies.contains("MB_BAHARUNE="));

        // a board link in the page opens the board screen
        WebView view = (WebView) web.findViewById(R.id.web_view);
        // Returning true means the web view does not load the board link itself; the app starts
        // BActivity instead.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://forum.bbs.example/B.php?bsn=60076"));
        assertEquals(BActivity.class.getName(), next(web).getComponent().getClassName());

        // A host the app does not handle goes out as a plain ACTION_VIEW intent for other apps.
        Static.openUrl(activity, "https://www.youtube.com/watch?v=abc");
        Intent outside = next(activity);
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(Uri.parse("https://www.youtube.com/watch?v=abc"), outside.getData());
    }

    @Test
    public void x4_forumLinksOpenScreens() {
        // to=3 asks for floor #3; ForumActivity hands the link on to CActivity rather than showing
        // it itself.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://forum.bbs.example/C.php?bsn=60076&snA=1002&to=3"));
        view.setClass(RuntimeEnvironment.getApplication(), ForumActivity.class);
        ForumActivity home = start(ForumActivity.class, view);
        Intent c = next(home);
        assertEquals(CActivity.class.getName(), c.getComponent().getClassName());
        CActivity activity = start(CActivity.class, c);
        ForumView floor = floor(activity, 3);
        assertEquals(10023, floor.getData().sn);

        // links tapped in a floor
        WebView webView = (WebView) floor.findViewById(R.id.web_view);
        // A G2 link with sn=2 starts GContentActivity with that serial as a long extra.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://forum.forum.example/G2.php?bsn=60076&sn=2");
        Intent g2 = next(activity);
        assertEquals(GContentActivity.class.getName(), g2.getComponent().getClassName());
        assertEquals(2L, g2.getLongExtra("sn", 0));
        // Outside links tapped in a floor also leave the app as ACTION_VIEW.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://www.youtube.com/watch?v=abc");
        assertEquals(Intent.ACTION_VIEW, next(activity).getAction());
    }

    @Test
    public void x4_linkGrammar() {
        Context context = RuntimeEnvironment.getApplication();
        // to=last sets lastItem, s_author sets author, and snA goes into the parcelled Topic.
        Intent c = Static.getInternalIntent(context, "https://forum.bbs.example/C.php?bsn=60076&snA=1002&s_author=alice&to=last");
        Topic topic = c.getParcelableExtra("topic");
        assertEquals(1002, topic.snA);
        assertEquals("alice", c.getStringExtra("author"));
        assertTrue(c.getBooleanExtra("lastItem", false));
        // A numeric to value becomes the index extra, here 4.
        assertEquals(4, Static.getInternalIntent(context, "http://forum.bbs.example/C.php?bsn=60076&snA=1002&to=4").getIntExtra("index", 0));
        // A G1 link opens the board's GListActivity with bsn as a long extra.
        Intent g1 = Static.getInternalIntent(context, "http://forum.lanvotix.com.tw/G1.php?bsn=60076");
        assertEquals(GListActivity.class.getName(), g1.getComponent().getClassName());
        assertEquals(60076L, g1.getLongExtra("bsn", 0));
        Intent co = Static.getInternalIntent(context, "http://forum.bbs.example/Co.php?bsn=60076&sn=10023");
        assertEquals(CoActivity.class.getName(), co.getComponent().getClassName());
        assertEquals(10023L, co.getLongExtra("sn", 0));
        // not app screens: other hosts, other pages, missing numbers
        assertEquals(null, Static.getInternalIntent(context, "http://forum.bbs.example.com/C.php?bsn=1&snA=2"));
        assertEquals(null, Static.getInternalIntent(context, "http://forum.bbs.example/home.php?owner=alice"));
        assertEquals(null, Static.getInternalIntent(context, "http://forum.bbs.example/C.php?bsn=60076"));
    }
}
