/*
 * Lists recently visited boards, read from BoardHistoryTable through a cursor into a
 * BoardHistoryAdapter. fetchData attaches an adapter only when there are rows, and initialized,
 * which survives recreation, records whether that has happened. onEvent either re-queries the
 * table or switches the list style, and the menu item clears the history. A tap opens BActivity
 * with the board, and a long press starts a subscribe action mode. When the view is destroyed, the
 * adapter's cursor and the helper are closed.
 */
package tw.com.lanvotix.android.forum;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;

import tw.com.lanvotix.android.forum.sql.BoardHistoryTable;
import tw.com.lanvotix.android.forum.sql.SqliteHelper;
import tw.com.lanvotix.android.util.BaseActivity;
import tw.com.lanvotix.android.util.BaseFragment;
import tw.com.lanvotix.android.view.EmptyView;

public class BoardHistoryFragment extends BaseFragment
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private ListView listView;
    private EmptyView emptyView;
    private BaseActivity activity;
    private SqliteHelper sqlite;
    private boolean initialized;
    private boolean simpleList;

    public static final BoardHistoryFragment newInstance() {
        return new BoardHistoryFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The host must be a BaseActivity, or this cast throws.
        activity = (BaseActivity)getActivity();
        sqlite = SqliteHelper.getInstance(activity);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        // Read once here; later style changes arrive through updateContent.
        simpleList = sp.getBoolean("simple_list", false);

        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.refreshable_list, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // There is no adapter when fetchData found no rows, and then no cursor is left open.
        if (listView.getAdapter() != null) {
            Cursor cursor = ((CursorAdapter)listView.getAdapter()).getCursor();
            if (cursor != null) {
                cursor.close();
            }
        }
        sqlite.close();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView = (ListView)view.findViewById(R.id.list_view);
        emptyView = (EmptyView)view.findViewById(R.id.empty_view);
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        // Pull-to-refresh is turned off; updates arrive through onEvent and the menu.
        view.findViewById(R.id.refresh_layout).setEnabled(false);

        // Full style uses no dividers and a light grey background, which matches the else branch
        // of updateContent.
        if (!simpleList) {
            listView.setDivider(null);
            view.setBackgroundResource(R.color.light_gray);
        } else {
            view.setBackgroundResource(android.R.color.white);
        }

        initialized = false;
        // Data is reloaded here only if the previous instance had loaded it; otherwise loading
        // waits for fetchData to be called.
        if (savedInstanceState != null) {
            initialized = savedInstanceState.getBoolean("initialized");
            if (initialized) {
                fetchData();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("initialized", initialized);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_board_history, menu);
        // The inflated menu's refresh item is hidden.
        menu.findItem(R.id.itemRefresh).setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.itemClearHistory:
                BoardHistoryTable.deleteAll(sqlite);
                // If history was never loaded, refresh returns early because no adapter exists.
                refresh();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void fetchData() {
        super.fetchData();
        emptyView.showProgressBar();
        Cursor c = BoardHistoryTable.getListCursor(sqlite);
        // With no rows, no adapter is attached, the cursor is closed and initialized stays false.
        // refresh() then returns early until fetchData succeeds.
        if (c.getCount() == 0) {
            c.close();
            emptyView.showToastr(R.string.nodata);
        } else {
            // The adapter takes the cursor and keeps it until changeCursor replaces it in refresh
            // or onDestroyView closes it. Flags 0 means no automatic requery.
            BoardHistoryAdapter adapter = new BoardHistoryAdapter(activity, c, 0);
            listView.setAdapter(adapter);
            initialized = true;
        }
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // holder.data is the Board built for this row in bindView.
        BoardHistoryAdapter.Holder holder = (BoardHistoryAdapter.Holder)view.getTag();
        Intent intent = new Intent(activity, BActivity.class);
        intent.putExtra("board", holder.data);
        intent.putExtra("fromHistory", true);
        activity.startActivity(intent);
        gaSendEvent(R.string.ga_category_home, R.string.ga_action_board_history, R.string.ga_label_list);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        BoardHistoryAdapter.Holder holder = (BoardHistoryAdapter.Holder)view.getTag();
        activity.startActionMode(new SubscribeActionModeCallback(
                activity, holder.data, SubscribeActionModeCallback.Type.SUBSCRIBE));
        // Returning true consumes the long press, so no item click follows it.
        return true;
    }

    public void onEvent(Intent intent) {
        if ("tw.com.lanvotix.android.action.UPDATE_BOARD_HISTORY".equals(intent.getAction())) {
            refresh();
        } else if ("tw.com.lanvotix.android.action.UPDATE_LIST_STYLE".equals(intent.getAction())) {
            // A missing extra counts as false, which is the full style.
            updateContent(intent.getBooleanExtra("simpleList", false));
        }
    }

    private void refresh() {
        CursorAdapter adapter = (CursorAdapter)Static.getAdapter(listView);
        if (adapter == null) return;
        Cursor c = BoardHistoryTable.getListCursor(sqlite);
        // changeCursor closes the previous cursor, so only the newest one stays open.
        adapter.changeCursor(c);
        adapter.notifyDataSetChanged();
        // With an empty result the adapter stays attached but shows no rows, and the message is
        // shown instead.
        if (c.getCount() == 0) {
            emptyView.showToastr(R.string.nodata);
        }
    }

    private void updateContent(boolean simpleList) {
        this.simpleList = simpleList;
        if (simpleList) {
            // Compact style takes the theme's list divider and a white background.
            int attrs[] = { android.R.attr.listDivider };
            TypedArray ta = activity.obtainStyledAttributes(attrs);
            Drawable divider = ta.getDrawable(0);
            ta.recycle();
            getView().setBackgroundResource(android.R.color.white);
            listView.setDivider(divider);
        } else {
            getView().setBackgroundResource(R.color.light_gray);
            listView.setDivider(null);
        }
        BoardHistoryAdapter adapter = (BoardHistoryAdapter)Static.getAdapter(listView);
        // Without an adapter only the background and divider change; an adapter created later
        // reads the preference itself.
        if (adapter == null) return;
        adapter.setSimpleList(simpleList);
    }
}
