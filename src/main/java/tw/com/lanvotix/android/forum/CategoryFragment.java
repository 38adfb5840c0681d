package tw.com.lanvotix.android.forum;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import tw.com.lanvotix.android.util.BaseActivity;
import tw.com.lanvotix.android.util.BaseFragment;
import tw.com.lanvotix.android.view.EmptyView;

/**
 * Lists the board categories of R.array.forum_category. The list is local, so there is nothing to
 * fetch. A tap opens BoardListActivity with the category's name as "title" and its id as
 * "category".
 */
public class CategoryFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	/**
	 * Category ids, parallel to R.array.forum_category (same order):
	 * Hot boards 21 (the hot-board ranking, BoardListActivity's default), PC games 1,
	 * Console games 2, Mobile games 3, Online games 4, Anime and comics 5, Novels and books 6,
	 * Movies and TV 7, Music 8, Sports 9, Technology 10, Life and chat 11.
	 * board_list.php takes the id as its "category" parameter.
	 */
	private static final int[] CATEGORY_IDS = {21, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
	
	public static CategoryFragment newInstance() {
		return new CategoryFragment();
	}
	
	private BaseActivity activity;
	private ListView listView;
	private String[] categories;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = (BaseActivity) getActivity();
		return inflater.inflate(R.layout.list, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		listView = (ListView) view.findViewById(R.id.list_view);
		EmptyView emptyView = (EmptyView) view.findViewById(R.id.empty_view);
		listView.setEmptyView(emptyView);
		listView.setOnItemClickListener(this);
		
		categories = getResources().getStringArray(R.array.forum_category);
		ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, categories);
		listView.setAdapter(adapter);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		listView.setOnItemClickListener(null);
	}
	
	@Override
	public boolean isInitialized() {
		return true;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A name without an id (the array grew) is not opened.
		if (position < 0 || position >= categories.length || position >= CATEGORY_IDS.length) {
			return;
		}
		
		Intent intent = new Intent(activity, BoardListActivity.class);
		intent.putExtra("title", categories[position]);
		intent.putExtra("category", CATEGORY_IDS[position]);
		activity.startActivity(intent);
		gaSendEvent(R.string.ga_category_home, R.string.ga_action_category, R.string.ga_label_list);
	}
}
