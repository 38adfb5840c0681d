/*
 * Shows a paged grid of Truth items fetched from a server, lets the user check several, and
 * returns the checked ones to the caller. refresh resets the paging fields and clears the adapter,
 * and then fetchData requests the current page. Each non-empty reply creates or extends the
 * adapter and advances page. onScroll calls fetchData again when the end of the grid is reached
 * during a scroll. loading and noMoreData stop requests from overlapping or going on past an empty
 * page. Items and paging state survive recreation through the saved-instance bundle.
 */
package tw.com.lanvotix.android.truth;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.lanvotix.android.account.BahamutAccount;
import tw.com.lanvotix.android.forum.R;
import tw.com.lanvotix.android.forum.Static;
import tw.com.lanvotix.android.truth.data.Truth;
import tw.com.lanvotix.android.util.BaseActivity;
import tw.com.lanvotix.android.view.CheckableImageView;
import tw.com.lanvotix.android.view.EmptyView;

public class TruthChooserActivity extends BaseActivity implements AdapterView.OnItemClickListener,
    AbsListView.OnScrollListener, View.OnClickListener {

  private BahamutAccount bahamut;
  private EmptyView emptyView;
  private GridView gridView;
  private TextView titleView;

  /**
   * loading is true while a request is in flight. noMoreData is set when the server returns an
   * empty array. lastSavedFirstVisibleItem records the position that last triggered a fetch, so
   * one position fetches only once.
   */
  private boolean loading;
  private int page;
  private boolean noMoreData;
  private int lastSavedFirstVisibleItem;
  /**
   * Latest scroll state. onScroll fetches only while this is not idle, so calls to onScroll made
   * without any user scrolling load no pages.
   */
  private int scrollState;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.truth_grid);

    bahamut = getBahamut();

    emptyView = (EmptyView) findViewById(R.id.empty_view);

    gridView = (GridView) findViewById(R.id.grid_view);
    gridView.setEmptyView(emptyView);
    gridView.setOnItemClickListener(this);
    gridView.setOnScrollListener(this);

    ActionBar actionbar = getActionBar();
    actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
    actionbar.setCustomView(R.layout.truth_custom_view);
    LinearLayout customView = (LinearLayout) actionbar.getCustomView();

    titleView = (TextView) customView.findViewById(R.id.info);
    titleView.setText(R.string.title_choice_image);
    customView.findViewById(R.id.done).setOnClickListener(this);
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);

    // A fresh start loads page 1. A recreated activity restores the paging state and the saved
    // items, and fetches the current page only when no items were saved.
    if (savedInstanceState == null) {
      refresh();
    } else {
      page = savedInstanceState.getInt("page");
      // A request that was in flight ended with the old activity, so none is running now.
      loading = false;
      noMoreData = savedInstanceState.getBoolean("noMoreData");
      lastSavedFirstVisibleItem = savedInstanceState.getInt("lastSavedFirstVisibleItem");
      ArrayList<Truth> data = savedInstanceState.getParcelableArrayList("data");
      if (data != null) {
        gridView.setAdapter(new TruthChooserAdapter(this, data));
      } else {
        fetchData();
      }
    }

  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("page", page);
    outState.putBoolean("loading", loading);
    outState.putBoolean("noMoreData", noMoreData);
    outState.putInt("lastSavedFirstVisibleItem", lastSavedFirstVisibleItem);
    // Items are saved only once an adapter exists, so state saved before the first reply carries
    // no data and onPostCreate refetches.
    TruthChooserAdapter adapter = (TruthChooserAdapter) Static.getAdapter(gridView);
    if (adapter != null) {
      outState.putParcelableArrayList("data", adapter.getData());
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.refresh, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;
    switch (item.getItemId()) {
      case R.id.itemRefresh:
        refresh();
        break;
      default:
        result = super.onOptionsItemSelected(item);
    }
    return result;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    CheckableImageView civ = (CheckableImageView) view;
    civ.toggle();
    // Shows the grid's checked-item count in the custom title.
    titleView.setText(String.format(getString(R.string.format_selection),
        gridView.getCheckedItemCount()));
    Static.getAdapter(gridView).notifyDataSetChanged();
  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
      int totalItemCount) {
    if (!loading && scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
      // For example, firstVisibleItem 12 with 6 visible gives 18. If totalItemCount is 18 the end
      // is reached, and unless position 12 already triggered a fetch, the next page loads.
      int lastVisibleItem = firstVisibleItem + visibleItemCount;
      if (lastVisibleItem >= totalItemCount && firstVisibleItem != lastSavedFirstVisibleItem) {
        lastSavedFirstVisibleItem = firstVisibleItem;
        fetchData();
      }
    }
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
    this.scrollState = scrollState;
  }

  @Override
  public void onClick(View v) {
    long[] ids = gridView.getCheckedItemIds();
    if (ids.length == 0) {
      setResult(Activity.RESULT_CANCELED);
      finish();
    } else {
      ArrayList<Truth> list = new ArrayList<Truth>();
      for (int i = 0; i < ids.length; i++) {
        // Each checked id is passed to getItemAtPosition as a position, so this relies on the
        // adapter's item id being the item's position.
        list.add((Truth) gridView.getItemAtPosition((int) ids[i]));
      }
      Intent data = new Intent();
      data.putParcelableArrayListExtra("list", list);
      setResult(Activity.RESULT_OK, data);
      finish();
    }
  }

  public void fetchData() {
    if (noMoreData || loading) {
      return;
    }

    RequestParams params = new RequestParams();
    // page goes out as parameter p. refresh sets it to 1, and each non-empty reply adds one.
    params.put("p", String.valueOf(page));

    // Set before the request, so onScroll and repeat calls return early until onFinish clears it.
    loading = true;
    emptyView.showProgressBar();
    setProgressBarIndeterminateVisibility(true);
    bahamut.get("http://api.portal.example/mobile_app/portal/v1/truth_list.php", params,
        new JsonHttpResponseHandler() {

          @Override
          public void onFinish() {
            setProgressBarIndeterminateVisibility(false);
            loading = false;
          }

          @Override
          public void onSuccess(int statusCode, Header[] headers, JSONArray json) {
            try {
              // An empty array marks the end of the list, and noMoreData blocks further fetches
              // until refresh.
              if (json.length() == 0) {
                noMoreData = true;
                emptyView.showToastr(R.string.nodata);
              } else {
                ArrayList<Truth> data = new ArrayList<Truth>();
                for (int i = 0; i < json.length(); i++) {
                  data.add(new Truth(json.getJSONObject(i)));
                }
                // The first reply after refresh creates the adapter, and later pages are appended
                // to it.
                TruthChooserAdapter adapter = (TruthChooserAdapter) gridView.getAdapter();
                if (adapter == null) {
                  gridView.setAdapter(new TruthChooserAdapter(TruthChooserActivity.this, data));
                } else {
                  adapter.addAll(data);
                }
                page++;
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
          }

          @Override
          public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
            try {
              if (json.has("message")) {
                Toast.makeText(TruthChooserActivity.this, json.getString("message"),
                    Toast.LENGTH_SHORT).show();
              }
            } catch (Exception e) {
            }
          }

          @Override
          public void onFailure(int statusCode, Header[] headers, String responseString,
              Throwable throwable) {
            // A plain-text failure is passed to the JSON overload with a null body, so both kinds
            // of failure show the same server_busy toast.
            onFailure(statusCode, headers, throwable, (JSONObject) null);
          }

          @Override
          public void onFailure(int statusCode, Header[] headers, Throwable throwable,
              JSONObject errorResponse) {
            Toast.makeText(TruthChooserActivity.this, R.string.server_busy, Toast.LENGTH_SHORT)
                .show();
          }
        });

  }

  public void refresh() {
    page = 1;
    loading = false;
    noMoreData = false;
    lastSavedFirstVisibleItem = -1;
    gridView.setAdapter(null);
    fetchData();
  }
}
