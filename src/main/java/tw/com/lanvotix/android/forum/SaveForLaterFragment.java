/*
 * Lists topics saved for later from a local SQLite table, opens them, and deletes several at once
 * through a contextual action mode. fetchData queries the table and wraps the cursor in a
 * SaveForLaterAdapter. UPDATE_SAVE_FOR_LATER events and deletions re-query through refresh, which
 * swaps the adapter's cursor. The cursor and the helper are closed in onDestroyView, and after
 * recreation the list reloads only if it had loaded before.
 */
package tw.com.lanvotix.android.forum;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;

import tw.com.lanvotix.android.forum.data.SaveForLaterTopic;
import tw.com.lanvotix.android.forum.data.Topic;
import tw.com.lanvotix.android.forum.sql.SaveForLaterTable;
import tw.com.lanvotix.android.forum.sql.SqliteHelper;
import tw.com.lanvotix.android.util.BaseActivity;
import tw.com.lanvotix.android.util.BaseFragment;
import tw.com.lanvotix.android.view.EmptyView;

public class SaveForLaterFragment extends BaseFragment implements AdapterView.OnItemClickListener {
	
	public static final SaveForLaterFragment newInstance() {
		return new SaveForLaterFragment();
	}
	
	private BaseActivity activity;
	private SqliteHelper sqlite;
	
	private ListView listView;
	private EmptyView emptyView;
	
	private boolean initialized;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = (BaseActivity) getActivity();
		// The helper comes from getInstance; onDestroyView closes it together with the adapter's
		// cursor.
		sqlite = SqliteHelper.getInstance(activity);
		setHasOptionsMenu(true);
		return inflater.inflate(R.layout.refreshable_list, container, false);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The adapter owns the open cursor, so it is closed here when the view goes away.
		if (listView.getAdapter() != null) {
			Cursor cursor = ((CursorAdapter) listView.getAdapter()).getCursor();
			if (cursor != null) {
				cursor.close();
			}
		}
		sqlite.close();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.setBackgroundResource(android.R.color.white);
		
		listView = (ListView) view.findViewById(R.id.list_view);
		emptyView = (EmptyView) view.findViewById(R.id.empty_view);
		
		listView.setEmptyView(emptyView);
		listView.setOnItemClickListener(this);
		// Long-pressing a row starts the multi-select action mode handled by
		// MultiChoiceModeListener.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setMultiChoiceModeListener(new MultiChoiceModeListener());
		listView.setDrawSelectorOnTop(true);
		
		//disable the refresh layout
		view.findViewById(R.id.refresh_layout).setEnabled(false);
		
		initialized = false;
		// On first creation nothing loads here; only a restored state that had loaded triggers
		// fetchData.
		if (savedInstanceState != null) {
			initialized = savedInstanceState.getBoolean("initialized");
			if (initialized) {
				fetchData();
			}
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Hides the refresh entry, since the list is re-read on UPDATE_SAVE_FOR_LATER events and
		// deletions instead.
		menu.findItem(R.id.itemRefresh).setVisible(false);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("initialized", initialized);
	}
	
	@Override
	public void fetchData() {
		super.fetchData();
		emptyView.showProgressBar();
		
		Cursor cursor = SaveForLaterTable.getListCursor(sqlite);
		// An empty result closes the cursor, shows the no-data text and leaves initialized false.
		if (cursor.getCount() == 0) {
			cursor.close();
			emptyView.showToastr(R.string.save_for_later_nodata);
		} else {
			// Flags 0 set neither auto-requery nor a content observer, so changes appear only
			// through refresh.
			SaveForLaterAdapter adapter = new SaveForLaterAdapter(activity, cursor, 0);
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
		// The Holder is the row tag set by SaveForLaterAdapter.newView, and data holds that row's
		// topic.
		SaveForLaterAdapter.Holder holder = (SaveForLaterAdapter.Holder) view.getTag();
		SaveForLaterTopic data = holder.data;
		if (data != null) {
			// Type C opens CActivity with a Topic built from bsn and snA plus the board title;
			// type G opens GContentActivity with bsn and sn. Any other type opens nothing, but the
			// analytics event is still sent.
			switch (data.type) {
			case C:
				Intent intentC = new Intent(activity, CActivity.class);
				intentC.putExtra("topic", new Topic(data.bsn, data.snA));
				intentC.putExtra("title", data.boardTitle);
				intentC.putExtra("backToList", true);
				activity.startActivity(intentC);
				break;
			case G:
				Intent intentG = new Intent(activity, GContentActivity.class);
				intentG.putExtra("bsn", data.bsn);
				intentG.putExtra("sn", data.snA);
				activity.startActivity(intentG);
				break;
			default:
				break;
			}
			gaSendEvent(R.string.ga_category_home, R.string.ga_action_save_for_later, R.string.ga_label_list);
		}
	}
	
	public void onEvent(Intent event) {
		if ("tw.com.lanvotix.android.action.UPDATE_SAVE_FOR_LATER".equals(event.getAction())) {
			refresh();
		}
	}
	
	private void refresh() {
		// When nothing has loaded yet, there is no adapter, so refresh does nothing and a later
		// fetchData builds the list.
		SaveForLaterAdapter adapter = (SaveForLaterAdapter) Static.getAdapter(listView);
		if (adapter != null) {
			Cursor cursor = SaveForLaterTable.getListCursor(sqlite);
			// changeCursor closes the old cursor, so the adapter keeps only the new one open.
			adapter.changeCursor(cursor);
			adapter.notifyDataSetChanged();
			// An empty result stays in the adapter, and the empty view shows the no-data text.
			if (cursor.getCount() == 0) {
				emptyView.showToastr(R.string.save_for_later_nodata);
			}
		}
	}
	
	class MultiChoiceModeListener implements AbsListView.MultiChoiceModeListener {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.discard, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the platform the menu was not changed.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean handled;
			switch (item.getItemId()) {
			case R.id.itemDelete:
				// The checked ids are the cursor's row ids, which stable ids expose. Rows are
				// deleted and re-queried before the mode ends.
				SaveForLaterTable.delete(sqlite, listView.getCheckedItemIds());
				refresh();
				mode.finish();
				handled = true;
				break;
			default:
				handled = false;
				break;
			}
			return handled;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {}

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
			// The title shows the current checked count through the format_selection string.
			String title = String.format(activity.getString(R.string.format_selection), listView.getCheckedItemCount());
			mode.setTitle(title);
		}
		
	}

}
