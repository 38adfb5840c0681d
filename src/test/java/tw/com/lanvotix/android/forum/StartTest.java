/*
 * Checks the first screen of ForumActivity under Robolectric: the pager's six titled tabs with the
 * second one selected, the navigation drawer list with its header row, and the bell item in the
 * options menu. It also waits until the hot-board tab shows a board name fetched from the
 * ForumServer that Screen.server() prepares before each test.
 */
package tw.com.lanvotix.android.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The app starts on the home pager with both drawers and the notification action view. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        Screen.server();
    }

    @Test
    public void startsOnTheHomePager() {
        ForumActivity activity = Robolectric.buildActivity(ForumActivity.class).setup().get();

        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        String[] titles = activity.getResources().getStringArray(R.array.forum_pager_title);
        assertEquals(6, pager.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], pager.getAdapter().getPageTitle(i).toString());
        }
        // Index 1 is the second tab, so the app opens one page past the first.
        assertEquals(1, pager.getCurrentItem());

        ListView nav = (ListView) activity.findViewById(R.id.nav_list_view);
        assertEquals(1, nav.getHeaderViewsCount());
        String[] rows = activity.getResources().getStringArray(R.array.forum_navigator);
        // The header view counts as row 0, so the array's rows start at position 1 and the total
        // is one more than the array length.
        assertEquals(rows.length + 1, nav.getCount());
        assertEquals(Arrays.asList(rows).get(0), nav.getItemAtPosition(1));

        // findItem(0) looks the item up by id 0, which must be the bell whose action view holds
        // the notification icon.
        MenuItem bell = shadowOf(activity).getOptionsMenu().findItem(0);
        assertNotNull(bell.getActionView().findViewById(R.id.notification_icon));

        // the hot-board tab lists the server's boards, ranked
        Screen.waitFor(() -> Screen.text(activity).contains("Puzzle Games"));
    }
}
