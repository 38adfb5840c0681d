/*
 * Shows one forum board: a BFragment holds the content, and the left drawer lists the board's
 * subboards under the board image. The subboard list is fetched on the first opening of the left
 * drawer and kept in the saved state, so recreation rebuilds it without a new request. Choosing a
 * subboard passes it to the fragment and updates the search scope, the adapter's list type and
 * analytics; the rule entry opens a web page instead. A fresh visit that did not come from history
 * is written to the board history table, and an EventBus event announces the change.
 */
package tw.com.lanvotix.android.forum;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.lanvotix.android.account.BahamutAccount;
import tw.com.lanvotix.android.forum.data.Board;
import tw.com.lanvotix.android.forum.data.Subboard;
import tw.com.lanvotix.android.forum.sql.BoardHistoryTable;
import tw.com.lanvotix.android.forum.sql.SqliteHelper;
import tw.com.lanvotix.android.util.DoubleDrawerActivity;
import tw.com.lanvotix.android.util.DrawerActivity;
import tw.com.lanvotix.android.view.CollapseSearchView;

public class BActivity extends DoubleDrawerActivity implements DrawerActivity.DrawerListener, AdapterView.OnItemClickListener {
    private Board board;
    private boolean fromHistory;
    private BFragment fragment;
    private ImageView boardImage;

    private ListView listView;
    private BahamutAccount bahamut;
    private CollapseSearchView searchView;
    private DisplayImageOptions displayOptions;
    private SqliteHelper sqlite;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The board and the history flag come from the launching intent on a fresh start and from
        // the saved bundle after recreation.
        if (savedInstanceState == null) {
            board = getIntent().getParcelableExtra("board");
            fromHistory = getIntent().getBooleanExtra("fromHistory", false);
        } else {
            board = savedInstanceState.getParcelable("board");
            fromHistory = savedInstanceState.getBoolean("fromHistory");
        }

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager has already restored the fragment, so looking it
        // up by tag keeps a second copy from being added.
        fragment = (BFragment) fm.findFragmentByTag(BFragment.TAG);
        if (fragment == null) {
            fragment = BFragment.newInstance(getIntent().getExtras());
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.content, fragment, BFragment.TAG);
            ft.commit();
        }
        sqlite = SqliteHelper.getInstance(this);
        bahamut = getBahamut();
        setDrawerListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("board", board);
        outState.putBoolean("fromHistory", fromHistory);
        // The list is saved only once the drawer has built an adapter; before that, the next
        // drawer opening fetches the list.
        BNavAdapter adapter = (BNavAdapter) Static.getAdapter(listView);
        if (adapter != null) {
            outState.putParcelableArrayList("navData", adapter.getData());
            outState.putString("listType", fragment.getListType());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sqlite.close();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // board image view
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated without a parent, so it can be added later as the list header.
        boardImage = (ImageView) inflater.inflate(R.layout.board_image, null);

        // display options
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cloneFrom(Static.defaultDisplayImageOptions());
        builder.showImageOnLoading(R.drawable.board_placeholder);
        displayOptions = builder.build();

        // subboard list
        listView = (ListView) findViewById(R.id.nav_list_view);
        listView.setEmptyView(findViewById(R.id.nav_empty_view));
        listView.setOnItemClickListener(this);
        if (savedInstanceState != null) {
            ArrayList<Subboard> navData = savedInstanceState.getParcelableArrayList("navData");
            String listType = savedInstanceState.getString("listType");
            // The restored list already holds the rule entry. The header is added before
            // setAdapter(), in the same order as onLeftDrawerOpened().
            if (navData != null) {
                ImageLoader.getInstance().displayImage(board.boardImage, boardImage, displayOptions);
                listView.addHeaderView(boardImage);
                BNavAdapter adapter = new BNavAdapter(BActivity.this, navData, listType);
                listView.setAdapter(adapter);
            }
        } else if (!fromHistory) {
            BoardHistoryTable.insert(sqlite, board);
            EventBus.getDefault().post(new Intent("tw.com.lanvotix.android.action.UPDATE_BOARD_HISTORY"));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.forum_main, menu);

        SearchManager manager = (SearchManager) getSystemService(SEARCH_SERVICE);
        MenuItem searchMenuItem = menu.findItem(R.id.itemSearch);

        // The app data limits searches to this board's bsn and its current list type.
        // onItemClick() replaces it when the subboard changes.
        Bundle data = new Bundle();
        data.putLong("bsn", board.bsn);
        data.putString("listType", fragment.getListType());

        searchView = (CollapseSearchView) searchMenuItem.getActionView();
        searchView.setSearchableInfo(manager.getSearchableInfo(getComponentName()));
        searchView.setSearchMenuItem(searchMenuItem);
        searchView.setAppData(data);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onLeftDrawerOpened() {
        // Fetches only while the list has no adapter. The header is added once, before setAdapter,
        // which older platform versions require.
        if (listView.getAdapter() == null) {
            ImageLoader.getInstance().displayImage(board.boardImage, boardImage, displayOptions);
            if (listView.getHeaderViewsCount() == 0)
                listView.addHeaderView(boardImage);

            RequestParams params = new RequestParams();
            // A reply that is a JSON object is treated as a message and leaves the adapter null,
            // so the next drawer opening sends the request again.
            params.put("bsn", String.valueOf(board.bsn));
            String api = "http://api.example/mobile_app/forum/v1/subboard.php";
            bahamut.get(api, params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray json) {
                    super.onSuccess(statusCode, headers, json);
                    try {
                        ArrayList<Subboard> data = new ArrayList<>();
                        for (int i = 0; i < json.length(); i++) {
                            data.add(new Subboard(json.getJSONObject(i)));
                        }
                        // The rule entry goes at index 1, after the first subboard (first when
                        // there is none). Its sn of -1 is what onItemClick() checks.
                        Subboard subboard = new Subboard(getString(R.string.board_rule));
                        subboard.sn = -1;
                        subboard.listType = "board_rule";
                        data.add(Math.min(1, data.size()), subboard);

                        // The adapter takes the fragment's current list type.
                        BNavAdapter adapter = new BNavAdapter(BActivity.this, data, fragment.getListType());
                        listView.setAdapter(adapter);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                    super.onSuccess(statusCode, headers, json);
                    try {
                        if (json.has("message")) {
                            Toast.makeText(BActivity.this, json.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        // A screen hit is sent on every left drawer opening, whether or not a request is made.
        gaSendScreen(R.string.ga_subboard);
    }

    @Override
    public void onRightDrawerOpened() {}
    @Override
    public void onLeftDrawerClosed() {}
    @Override
    public void onRightDrawerClosed() {}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only views tagged with a Subboard are handled; a click on a view with no tag is ignored.
        Subboard subboard = (Subboard) view.getTag();
        if (subboard != null) {
            closeDrawer(Gravity.LEFT);

            // The rule entry has sn -1, set in onLeftDrawerOpened(). It opens the board's rule
            // page and leaves the fragment and the search scope unchanged.
            if (subboard.sn == -1) {
                Static.openUrl(this, "http://forum.example/rules.php?bsn=" + board.bsn);
            } else {
                fragment.setSubboard(subboard);

                Bundle data = new Bundle();
                data.putLong("bsn", board.bsn);
                data.putString("listType", subboard.listType);
                searchView.setAppData(data);

                BNavAdapter adapter = (BNavAdapter) Static.getAdapter(listView);
                adapter.setListType(subboard.listType);

                // Example: a subboard with list type "extract" sends the ga_label_subboard_g
                // label. Any type other than "top", "extract" or "daren" falls back to
                // ga_label_subboard.
                int labelId;
                if (subboard.listType.equals("top")) {
                    labelId = R.string.ga_label_subboard_top;
                } else if (subboard.listType.equals("extract")) {
                    labelId = R.string.ga_label_subboard_g;
                } else if (subboard.listType.equals("daren")) {
                    labelId = R.string.ga_label_subboard_daren;
                } else {
                    labelId = R.string.ga_label_subboard;
                }
                gaSendEvent(R.string.ga_category_etc_click, R.string.ga_action_subboard, labelId);
            }
        }
    }

    @Override
    public boolean onSearchRequested() {
        Bundle data = new Bundle();
        data.putLong("bsn", board.bsn);
        data.putString("listType", fragment.getListType());
        // Builds the same bsn and list type bundle the search view carries, so a search from the
        // search key has the same scope. Returning true marks the request as handled.
        startSearch(null, false, data, false);
        return true;
    }

    @Override
    public boolean onScrollBottomUp() {
        // Scroll gestures reach the fragment only while both drawers are closed. The parent's
        // result is returned either way.
        if (!drawerLayout.isDrawerOpen(Gravity.RIGHT)
                && !drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            fragment.onScrollDownTop();
        }
        return super.onScrollBottomUp();
    }

    @Override
    public boolean onScrollTopDown() {
        if (!drawerLayout.isDrawerOpen(Gravity.RIGHT)
                && !drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            fragment.onScrollTopDown();
        }
        return super.onScrollTopDown();
    }

    /**
     * Before the drawer has built its adapter this does nothing; the adapter takes
     * fragment.getListType() when it is created.
     */
    public void setListType(String listType) {
        BNavAdapter adapter = (BNavAdapter) Static.getAdapter(listView);
        if (adapter != null) {
            adapter.setListType(listType);
        }
    }
}
