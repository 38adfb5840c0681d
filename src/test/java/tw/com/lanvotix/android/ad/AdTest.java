/*
 * Robolectric tests check where the banner ad and the board's text ad appear and what tapping them
 * opens. The places covered are a board list, a topic, an extract article and the My boards home.
 * They also cover the banner entry picked for the device locale and the absence of any banner
 * request in landscape. Analytics hits are read back from Robolectric's log under the
 * `"GoogleAnalytics"` tag. The rotation counter `"ad_counter"` is read from default shared
 * preferences, and each shown banner advances it by one.
 */
package tw.com.lanvotix.android.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import tw.com.lanvotix.android.forum.BActivity;
import tw.com.lanvotix.android.forum.CActivity;
import tw.com.lanvotix.android.forum.ForumActivity;
import tw.com.lanvotix.android.forum.GContentActivity;
import tw.com.lanvotix.android.forum.R;
import tw.com.lanvotix.android.forum.Screen;
import tw.com.lanvotix.android.forum.data.Topic;
import tw.com.lanvotix.android.util.WebViewActivity;

@RunWith(RobolectricTestRunner.class)
public class AdTest {

    /**
     * These are the app's default shared preferences. The tests seed `"ad_counter"` and
     * `"myboard_as_home"` here before building screens.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // The server handle that `Screen.server()` returns is not needed in these tests.
        Screen.server();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Clearing the log makes `hits()` see only analytics lines written during the current
        // test.
        ShadowLog.clear();
    }

    /** X1: a board list shows the rotated banner (counter advances, event sent) and the board's text ad; taps open their links. */
    @Test
    public void x1_boardListShowsBannerAndTextAd() throws Exception {
        // The seeded counter is 57. After one banner request it must read 58, so each request
        // advances it by exactly one.
        prefs.edit().putInt("ad_counter", 57).commit();
        BActivity activity = Robolectric.buildActivity(BActivity.class, Screen.boardIntent(60076)).setup().get();
        MobileBannerView banner = assertBannerShown(activity);
        assertEquals(58, prefs.getInt("ad_counter", 0));
        // The expected hit is matched as a substring of all collected `"UA-"` lines, so other hits
        // may be present alongside it.
        assertTrue(hits().contains("{&ea=2, &ec=app_banner, &t=event}"));
        banner.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://ads.example/go/puzzle-week", opened.getDataString());

        Screen.waitFor(() -> Screen.text(activity).contains("Puzzle week: new levels every day"));
        ListView list = (ListView) activity.findViewById(R.id.list_view);
        // The text ad is the first row after the list's header views.
        View row = list.getChildAt(list.getHeaderViewsCount());
        assertEquals("Puzzle week: new levels every day", ((TextView) row.findViewById(R.id.ad_content)).getText().toString());
        assertEquals("2015-04-01", ((TextView) row.findViewById(R.id.date)).getText().toString());
        row.performClick();
        // a link on the app's own hosts opens in the in-app web view (Static.openUrl)
        opened = shadowOf(activity).getNextStartedActivity();
        // `Static.openUrl` is the method behind this, as the comment above notes.
        assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("http://ads.example/go/puzzle-week", opened.getStringExtra("url"));
    }

    /** The banner's other places: a topic, an extract article, and My boards when it is home. */
    @Test
    public void bannerShowsInTopicArticleAndMyBoardsHome() throws Exception {
        Topic topic = new Topic(60076, 1002);
        // A `CActivity` opened with only a `"topic"` extra holding board 60076, topic 1002.
        Intent c = new Intent(RuntimeEnvironment.getApplication(), CActivity.class).putExtra("topic", topic);
        assertBannerShown(Robolectric.buildActivity(CActivity.class, c).setup().get());

        // The extract article is addressed by board `"bsn"` 60076 and article `"sn"` 2, both
        // passed as longs.
        Intent g = new Intent(RuntimeEnvironment.getApplication(), GContentActivity.class).putExtra("bsn", 60076L).putExtra("sn", 2L);
        assertBannerShown(Robolectric.buildActivity(GContentActivity.class, g).setup().get());

        Screen.logIn("alice");
        prefs.edit().putBoolean("myboard_as_home", true).commit();
        ForumActivity home = Robolectric.buildActivity(ForumActivity.class).setup().get();
        ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
        // With `"myboard_as_home"` set and a user logged in, the home pager opens on tab 3, My
        // boards.
        assertEquals(3, pager.getCurrentItem());
        assertBannerShown(home);
    }

    /** The country's entry wins over "Android__"; in landscape no ad is requested (counter and banner untouched). */
    @Test
    public void bannerPicksTheCountryEntryAndSkipsLandscape() throws Exception {
        // The counter is seeded at 57. The Taiwan build below takes it to 58, and the landscape
        // build must leave it at 58.
        prefs.edit().putInt("ad_counter", 57).commit();
        Locale before = Locale.getDefault();
        // The default locale is global to the JVM, so it is restored in `finally` even when an
        // assertion fails.
        Locale.setDefault(Locale.TAIWAN);
        try {
            BActivity tw = Robolectric.buildActivity(BActivity.class, Screen.boardIntent(60076)).setup().get();
            MobileBannerView banner = assertBannerShown(tw);
            banner.performClick();
            assertEquals("http://ads.example/go/night-market", shadowOf(tw).getNextStartedActivity().getDataString());
            // The locale-specific entry reports under its own event category, `"app_banner_tw"`.
            assertTrue(hits().contains("&ec=app_banner_tw"));
        } finally {
            Locale.setDefault(before);
        }

        // `"+land"` adds the landscape qualifier for every screen built later in this test.
        RuntimeEnvironment.setQualifiers("+land");
        // The log is cleared again so the empty `hits()` check covers only the landscape build.
        ShadowLog.clear();
        BActivity land = Robolectric.buildActivity(BActivity.class, Screen.boardIntent(60076)).setup().get();
        // Waiting for the text ad shows the board list has loaded. The settle that follows gives
        // any banner request time to happen before the checks.
        Screen.waitFor(() -> Screen.text(land).contains("Puzzle week: new levels every day"));
        Screen.settle(500, 3000);
        // The banner view still exists in the layout but must be hidden.
        assertEquals(View.GONE, Screen.find(land.getWindow().getDecorView(), MobileBannerView.class).getVisibility());
        assertEquals(58, prefs.getInt("ad_counter", 0));
        // An empty string means no `"UA-"` line was logged at all.
        assertEquals("", hits());
    }

    private static MobileBannerView assertBannerShown(Activity activity) {
        // A one-element array lets the polling lambda hand back the view it found, because a
        // lambda cannot assign a local variable.
        MobileBannerView[] banner = new MobileBannerView[1];
        Screen.waitFor(() -> {
            banner[0] = Screen.find(activity.getWindow().getDecorView(), MobileBannerView.class);
            // The banner counts as shown only when it exists and `isShown()` is true, meaning it
            // and every ancestor are visible.
            return banner[0] != null && banner[0].isShown();
        });
        return banner[0];
    }

    private static String hits() {
        StringBuilder out = new StringBuilder();
        // Each log line containing `"UA-"` is appended followed by a newline. With no such line
        // the result is `""`.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalytics")) {
            if (item.msg.contains("UA-")) {
                out.append(item.msg).append('\n');
            }
        }
        return out.toString();
    }
}
