package tw.com.lanvotix.android.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSearchManager;
import org.robolectric.shadows.ShadowToast;

import tw.com.lanvotix.android.forum.data.Subboard;
import tw.com.lanvotix.android.setting.SettingActivity;
import tw.com.lanvotix.android.setting.SettingFragment;
import tw.com.lanvotix.android.view.CollapseSearchView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SearchTest.ShadowSearchables.class)
public class SearchTest {

    @Before
    public void setUp() {
        Screen.server();
    }

    /** S1: a board's search box → TopicSearchActivity: title tab (B.php), content tab (search_c.php), a new query, a row. */
    @Test
    public void s1_searchesTopicsOfTheBoard() throws Exception {
        BActivity board = Robolectric.buildActivity(BActivity.class, Screen.boardIntent(60076)).setup().get();
        Intent search = submit(board, "guide");
        assertEquals(TopicSearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(60076L, search.getBundleExtra(SearchManager.APP_DATA).getLong("bsn"));

        ActivityController<TopicSearchActivity> controller = Robolectric.buildActivity(TopicSearchActivity.class, search).setup();
        TopicSearchActivity activity = controller.get();
        Screen.waitFor(() -> Screen.text(activity).contains("Guide: solving the lighthouse level"));
        assertEquals("Search: guide", activity.getTitle().toString());
        assertFalse(Screen.text(activity).contains("Stuck on level 12"));

        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        pager.setCurrentItem(1);
        Screen.settle(100, 2000);
        assertEquals("https://api.forum.example/mobile_app/forum/v1/search_c.php?bsn=60076&q=guide", lastUrl(activity));

        // a new query on the results screen refreshes both tabs
        Intent again = submit(activity, "level");
        assertEquals(TopicSearchActivity.class.getName(), again.getComponent().getClassName());
        controller.newIntent(again);
        Screen.waitFor(() -> Screen.text(activity).contains("Stuck on level 12"));
        assertEquals("Search: level", activity.getTitle().toString());
        assertEquals("https://api.forum.example/mobile_app/forum/v1/search_c.php?bsn=60076&q=level", lastUrl(activity));

        pager.setCurrentItem(0);
        ListView list = (ListView) activity.findViewById(R.id.list_view);
        shadowOf(list).performItemClick(0);
        Intent topic = shadowOf(activity).getNextStartedActivity();
        assertEquals(CActivity.class.getName(), topic.getComponent().getClassName());
    }

    /** Title search: a selected subboard scopes it (ltype); a board the server refuses shows its message and closes. */
    @Test
    public void titleSearchFollowsTheBoardContext() throws Exception {
        BActivity board = Robolectric.buildActivity(BActivity.class, Screen.boardIntent(60076)).setup().get();
        board.onLeftDrawerOpened();
        ListView nav = (ListView) board.findViewById(R.id.nav_list_view);
        Screen.waitFor(() -> nav.getCount() > 3);
        for (int i = 0; i < nav.getCount(); i++) {
            Object row = nav.getItemAtPosition(i);
            if (row instanceof Subboard && "Guides".equals(((Subboard) row).title)) {
                shadowOf(nav).performItemClick(i);
            }
        }
        Intent search = submit(board, "level");
        assertEquals("subbsn_2", search.getBundleExtra(SearchManager.APP_DATA).getString("listType"));
        TopicSearchActivity scoped = Robolectric.buildActivity(TopicSearchActivity.class, search).setup().get();
        Screen.waitFor(() -> Screen.text(scoped).contains("Guide: solving the lighthouse level"));
        assertFalse(Screen.text(scoped).contains("Stuck on level 12"));

        Bundle lounge = new Bundle();
        lounge.putLong("bsn", 60500L);
        Intent refused = new Intent(Intent.ACTION_SEARCH).setClass(RuntimeEnvironment.getApplication(), TopicSearchActivity.class)
                .putExtra(SearchManager.QUERY, "hello").putExtra(SearchManager.APP_DATA, lounge);
        TopicSearchActivity closed = Robolectric.buildActivity(TopicSearchActivity.class, refused).setup().get();
        Screen.waitFor(closed::isFinishing);
        assertEquals("Please sign in to read this board.", ShadowToast.getTextOfLatestToast());
    }

    /** S2: the extract list's search box → ExtractSearchActivity loads search_g.php with the query. */
    @Test
    public void s2_searchesTheExtractArea() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), GListActivity.class).putExtra("bsn", 60076L);
        GListActivity list = Robolectric.buildActivity(GListActivity.class, start).setup().get();
        Intent search = submit(list, "lighthouse");
        assertEquals(ExtractSearchActivity.class.getName(), search.getComponent().getClassName());

        ActivityController<ExtractSearchActivity> controller = Robolectric.buildActivity(ExtractSearchActivity.class, search).setup();
        ExtractSearchActivity activity = controller.get();
        assertEquals("Search: lighthouse", activity.getTitle().toString());
        assertEquals("http://api.board.example/mobile_app/forum/v1/search_g.php?bsn=60076&q=lighthouse", lastUrl(activity));

        // searching again from the results screen keeps the board
        controller.newIntent(submit(activity, "mirrors"));
        assertEquals("http://api.board.example/mobile_app/forum/v1/search_g.php?bsn=60076&q=mirrors", lastUrl(activity));
    }

    /** S3: the home screen's search box → BoardListActivity lists the matching boards; none → no result. */
    @Test
    public void s3_searchesBoardsFromHome() {
        ForumActivity home = Robolectric.buildActivity(ForumActivity.class).setup().get();
        Intent search = submit(home, "games");
        assertEquals(BoardListActivity.class.getName(), search.getComponent().getClassName());

        BoardListActivity found = Robolectric.buildActivity(BoardListActivity.class, search).setup().get();
        Screen.waitFor(() -> Screen.text(found).contains("Racing Games"));
        assertTrue(Screen.text(found).contains("Puzzle Games"));
        assertFalse(Screen.text(found).contains("Anime Talk"));
        assertEquals("games", found.getTitle().toString());

        Intent again = submit(found, "knitting");
        assertEquals(BoardListActivity.class.getName(), again.getComponent().getClassName());
        BoardListActivity none = Robolectric.buildActivity(BoardListActivity.class, again).setup().get();
        Screen.waitFor(() -> Screen.text(none).contains("No boards found."));
    }

    /** S4: a query saved by a search is suggested in a search box; settings' clean clears it. */
    @Test
    public void s4_suggestsRecentQueriesUntilCleaned() throws Exception {
        BActivity board = Robolectric.buildActivity(BActivity.class, Screen.boardIntent(60076)).setup().get();
        Robolectric.buildActivity(TopicSearchActivity.class, submit(board, "lighthouse")).setup();

        // the home screen's board search box offers suggestions; its adapter asks the search manager for them
        ForumActivity home = Robolectric.buildActivity(ForumActivity.class).setup().get();
        assertNotNull(searchView(home).getSuggestionsAdapter());
        SearchManager manager = (SearchManager) home.getSystemService(Context.SEARCH_SERVICE);
        SearchableInfo searchable = manager.getSearchableInfo(home.getComponentName());
        Screen.waitFor(() -> suggested(manager, searchable, "ligh").contains("lighthouse"));

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentByTag(SettingFragment.TAG);
        fragment.onPreferenceTreeClick(fragment.getPreferenceScreen(), fragment.findPreference(SettingActivity.PREFS_KEY_CLEAN));
        Screen.waitFor(() -> suggested(manager, searchable, "ligh").isEmpty());
    }

    private static String suggested(SearchManager manager, SearchableInfo searchable, String typed) {
        StringBuilder out = new StringBuilder();
        try (Cursor c = manager.getSuggestions(searchable, typed)) {
            while (c.moveToNext()) {
                out.append(c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_QUERY))).append('\n');
            }
        }
        return out.toString();
    }

    private static CollapseSearchView searchView(Activity activity) {
        Screen.settle(50, 1000);
        return (CollapseSearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.itemSearch).getActionView();
    }

    /** Types a query into the screen's search box and submits it; returns the intent the search view started. */
    private static Intent submit(Activity activity, String query) {
        CollapseSearchView view = searchView(activity);
        view.setIconified(false);
        view.setQuery(query, true);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull("the search view started nothing", started);
        return started;
    }

    private static String lastUrl(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    /**
     * Robolectric's SearchManager finds no searchable; this resolves it as the framework's
     * Searchables does: the activity's own android.app.searchable, else its
     * android.app.default_searchable.
     */
    @Implements(SearchManager.class)
    public static class ShadowSearchables extends ShadowSearchManager {
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName component) {
            Context context = RuntimeEnvironment.getApplication();
            try {
                PackageManager pm = context.getPackageManager();
                ActivityInfo info = pm.getActivityInfo(component, PackageManager.GET_META_DATA);
                Bundle meta = info.metaData;
                if (meta == null) {
                    return null;
                }
                String ref = meta.getString("android.app.default_searchable");
                if (ref != null) {
                    String pkg = component.getPackageName();
                    info = pm.getActivityInfo(new ComponentName(pkg, ref.startsWith(".") ? pkg + ref : ref), PackageManager.GET_META_DATA);
                }
                return SearchableInfo.getActivityMetaData(context, info, 0);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }
    }
}
