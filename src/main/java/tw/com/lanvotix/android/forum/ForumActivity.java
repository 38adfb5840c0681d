/*
 * Hosts the forum home screen: it attaches one ForumPagerFragment, fills the left drawer with a
 * profile header and a navigation list, and wires the search action in the options menu. On a
 * fresh start it resets the notification count and registers for GCM push when a user is logged
 * in. It then either opens the right drawer (when launched from a notification) or forwards an
 * ACTION_VIEW link to an internal screen. Login and logout callbacks keep the profile header and
 * analytics user id in step with the account, and every onPostCreate prunes expired rows from the
 * read-history and last-position tables.
 */
package tw.com.lanvotix.android.forum;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import tw.com.lanvotix.android.account.BahamutAccount;
import tw.com.lanvotix.android.forum.sql.LastPositionTable;
import tw.com.lanvotix.android.forum.sql.ReadHistoryTable;
import tw.com.lanvotix.android.forum.sql.SqliteHelper;
import tw.com.lanvotix.android.gcm.GCMImpl;
import tw.com.lanvotix.android.util.DoubleDrawerActivity;
import tw.com.lanvotix.android.util.DrawerActivity;
import tw.com.lanvotix.android.view.CollapseSearchView;
import tw.com.lanvotix.android.view.ProfileView;

public class ForumActivity extends DoubleDrawerActivity
        implements DrawerActivity.DrawerListener, AdapterView.OnItemClickListener {

    private BahamutAccount bahamut;
    private GCMImpl gcm;

    private ForumPagerFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bahamut = getBahamut();
        gcm = new GCMImpl(this);

        FragmentManager fm = getSupportFragmentManager();
        // The fragment manager restores fragments after recreation, so the pager is looked up by
        // tag first and only added when absent; adding unconditionally would stack a second pager
        // in R.id.content.
        fragment = (ForumPagerFragment) fm.findFragmentByTag(ForumPagerFragment.TAG);
        if (fragment == null) {
            fragment = ForumPagerFragment.newInstance();
            fm.beginTransaction().add(
                    R.id.content, fragment, ForumPagerFragment.TAG).commit();
        }

        setDrawerListener(this);
        // Only on a fresh launch, not on restore, so rotation neither resets the count nor
        // re-registers. Registration also needs a logged-in account, available Play Services and
        // an empty stored registration id.
        if (savedInstanceState == null) {
            resetNotificationCount();
            if (bahamut.isLogged() && gcm.checkPlayServices()) {
                if (gcm.getRegistrationId().isEmpty()) {
                    // GCM sender id
                    gcm.register("YOUR_GCM_SENDER_ID");
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        gaSendScreen(R.string.ga_home);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SqliteHelper.destroy();
    }

    private ListView listView;
    private ProfileView profileView;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        bahamut.onApplicationCreate("http://api.forum.example/mobile_app/forum/v1/app_create.php");

        listView = (ListView) findViewById(R.id.nav_list_view);
        listView.setEmptyView(findViewById(R.id.nav_empty_view));
        listView.setDrawSelectorOnTop(true);

        profileView = new ProfileView(this);
        // The header is added before setAdapter, and it takes list position 0. Adapter entries
        // therefore start at position 1, which is why onItemClick treats 0 as the profile row and
        // 1–3 as the first three navigator strings.
        listView.addHeaderView(profileView);
        String[] objects = getResources().getStringArray(R.array.forum_navigator);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this, android.R.layout.simple_list_item_1, objects);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        if (savedInstanceState == null) {
            if (getIntent().getBooleanExtra("notification", false)) {
                // Posting defers openDrawer to the drawer layout's message queue, so it runs after
                // the current creation steps have finished.
                drawerLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        drawerLayout.openDrawer(Gravity.RIGHT);
                    }
                });
            } else {
                parseActionView();
            }
        } else {
            // Restoring the saved profile avoids another fetch after a configuration change. The
            // list is null when nothing was saved.
            ArrayList<String> profile = savedInstanceState.getStringArrayList("profile");
            if (profile != null) {
                profileView.setData(profile);
            }
        }

        // 清除過期資料
        SqliteHelper sqlite = SqliteHelper.getInstance(this);
        // This pruning runs on every onPostCreate, restores included, and the helper is closed as
        // soon as both tables are done.
        ReadHistoryTable.cleanExpiredData(sqlite);
        LastPositionTable.cleanExpiredData(sqlite);
        sqlite.close();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("profile", profileView.getData());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.forum_main, menu);
        menu.findItem(R.id.itemGoHome).setVisible(false);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchMenuItem = menu.findItem(R.id.itemSearch);
        CollapseSearchView searchView = (CollapseSearchView) searchMenuItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setSearchMenuItem(searchMenuItem);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onLeftDrawerOpened() {
        // Fetches at most once while the header reports itself initialized, and never when logged
        // out, so repeated drawer opens do not repeat the request.
        if (bahamut.isLogged() && !profileView.isInitialized()) {
            profileView.fetchData();
        }
        gaSendScreen(R.string.ga_home_navigate);
    }

    @Override
    public void onRightDrawerOpened() {
        // do nothing
    }

    @Override
    public void onLeftDrawerClosed() {
        // do nothing
    }

    @Override
    public void onRightDrawerClosed() {
        // do nothing
    }

    @Override
    public void onLoginSucceed() {
        super.onLoginSucceed();
        // Unlike onCreate, this path registers without checking for a stored registration id.
        if (gcm.checkPlayServices()) {
            gcm.register("YOUR_GCM_SENDER_ID");
        }

        // Only an open left drawer is refreshed here. Otherwise onLeftDrawerOpened fetches on the
        // next open if the header is not yet initialized.
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            profileView.fetchData();
        }

        // Sets the user id on the tracker before the login event is sent, so that event already
        // carries it.
        tracker.set("&uid", bahamut.getUserid());
        gaSendEvent(R.string.ga_category_interactive, R.string.ga_action_login, 0);
    }

    @Override
    public void onLogout() {
        super.onLogout();
        profileView.setData(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions outside 0–3 keep label 0, but an event is still sent for them.
        int label = 0;
        switch (position) {
            case 0:
                // Clicking the profile header starts login only when logged out. The login label
                // is sent either way.
                if (!bahamut.isLogged()) {
                    bahamut.login(this);
                }
                label = R.string.ga_label_navigate_login;
                break;
            case 1:
                tryStartApp("tw.com.lanvotix.android.activecenter");
                label = R.string.ga_label_navigate_activecenter;
                break;
            case 2:
                tryStartApp("tw.com.lanvotix.android.bahafriend");
                label = R.string.ga_label_navigate_bahafriend;
                break;
            case 3:
                tryStartApp("tw.com.lanvotix.android.gnntube");
                label = R.string.ga_label_navigate_gnntube;
                break;
            default:
                break;
        }
        gaSendEvent(R.string.ga_category_etc_click, R.string.ga_action_home, label);
    }

    /**
     * Opens the installed app through its launch intent. If there is no launch intent, or the
     * lookup or launch throws, it opens the app's Play Store page instead.
     */
    private void tryStartApp(String packageName) {
        try {
            PackageManager pm = getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage(packageName);
            if (intent == null) {
                Static.openUrl(this, "https://play.google.com/store/apps/details?id=" + packageName);
            } else {
                startActivity(intent);
            }
        } catch (Exception e) {
            Static.openUrl(this, "https://play.google.com/store/apps/details?id=" + packageName);
        }
    }

    private void parseActionView() {
        Intent intent = getIntent();
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            // Static maps the link to an activity intent; when it returns null, nothing is started
            // and the home screen stays.
            Intent activityIntent = Static.getInternalIntent(this, intent.getDataString());
            if (activityIntent != null) {
                startActivity(activityIntent);
            }
        }
    }
}
