/*
 * Fragment showing the hot-topic list with pull-to-refresh and a refresh menu item. fetchData
 * requests the topic JSON through the activity's account object, builds HotTopic items from the
 * "other" array and installs a new HotTopicAdapter. A "message" field or any failure is shown in
 * the empty view and in a toast instead. The loaded list and the initialized flag are saved in the
 * instance state and restored in onViewCreated, so recreation does not need a new request. The
 * list style follows the "simple_list" preference at creation and UPDATE_LIST_STYLE events
 * afterwards, and a tapped row opens CActivity for its topic.
 */
package tw.com.lanvotix.android.forum;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.lanvotix.android.account.BahamutAccount;
import tw.com.lanvotix.android.forum.data.HotTopic;
import tw.com.lanvotix.android.forum.data.Topic;
import tw.com.lanvotix.android.util.BaseActivity;
import tw.com.lanvotix.android.util.BaseFragment;
import tw.com.lanvotix.android.view.EmptyView;
import tw.com.lanvotix.android.view.RefreshLayout;

public class HotTopicFragment extends BaseFragment implements AdapterView.OnItemClickListener,
		SwipeRefreshLayout.OnRefreshListener
{
	/**
	 * Becomes true only after a non-empty list has loaded; it is exposed through isInitialized and
	 * saved along with the list.
	 */
	private boolean initialized;
	private BaseActivity activity;
	private SharedPreferences prefs;
	private EmptyView emptyView;
	private ListView listView;
	private RefreshLayout refreshLayout;
	
	public static final HotTopicFragment newInstance()
	{
		return new HotTopicFragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// Without this call, onOptionsItemSelected would not receive the refresh item.
		setHasOptionsMenu(true);
		return inflater.inflate(R.layout.refreshable_list, container, false);
	}
	
	@Override
	public void onViewCreated(final View view,
			final Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		activity = (BaseActivity) getActivity();
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		
		emptyView = (EmptyView) view.findViewById(R.id.empty_view);
		listView = (ListView) view.findViewById(R.id.list_view);
		listView.setEmptyView(emptyView);
		listView.setOnItemClickListener(this);
		refreshLayout = (RefreshLayout) view.findViewById(R.id.refresh_layout);
		refreshLayout.setOnRefreshListener(this);
		
		// Full rows get no divider on a light gray background, while simple rows keep the
		// ListView's own divider on white; updateContent applies the same pairs when the style
		// changes later.
		if (!prefs.getBoolean("simple_list", false))
		{
			listView.setDivider(null);
			view.setBackgroundResource(R.color.light_gray);
		}
		else
			view.setBackgroundResource(android.R.color.white);
		
		// On first creation this method starts no request itself.
		if (savedInstanceState == null)
			initialized = false;
		else
		{
			initialized = savedInstanceState.getBoolean("initialized");
			ArrayList<HotTopic> data = savedInstanceState
					.getParcelableArrayList("data");
			// Saved rows are shown without a network call; if none were saved but a load had
			// succeeded before, the list is fetched again.
			if (data != null)
			{
				HotTopicAdapter adapter = new HotTopicAdapter(activity, data);
				listView.setAdapter(adapter);
			}
			else if (initialized)
				fetchData();
		}
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Clears the listener so the destroyed ListView no longer points back at this fragment.
		listView.setOnItemClickListener(null);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean("initialized", initialized);
		// The null check covers a list that has no adapter yet, in which case only the flag is
		// saved.
		HotTopicAdapter adapter = (HotTopicAdapter) Static.getAdapter(listView);
		if (adapter != null)
			outState.putParcelableArrayList("data", adapter.getData());
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;
		switch (item.getItemId())
		{
		case R.id.itemRefresh:
			fetchData();
			result = true;
			break;
		
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		
		return result;
	}
	
	@Override
	public void fetchData()
	{
		super.fetchData();
		BahamutAccount bahamut = activity.getBahamut();
		bahamut.get(
				"http://api.forum-app.example/mobile_app/forum/v1/hot_topic.php",
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject json)
					{
						try
						{
							// A "message" key means the server sent a notice instead of data. Its
							// text goes to both the empty view and a toast, and the current
							// adapter stays in place.
							if (json.has("message"))
							{
								emptyView.showToastr(json.getString("message"));
								Toast.makeText(activity,
										json.getString("message"),
										Toast.LENGTH_SHORT).show();
							}
							else
							{
								JSONArray list = json.getJSONArray("other");
								// An empty array shows the no-data notice and leaves any earlier
								// adapter and the initialized flag unchanged.
								if (list.length() == 0)
									emptyView.showToastr(R.string.nodata);
								else
								{
									ArrayList<HotTopic> data = new ArrayList<>();
									for (int i = 0; i < list.length(); i++)
										data.add(new HotTopic(list
												.getJSONObject(i)));
									
									// Each load builds a new adapter instead of updating the old
									// one, so the adapter's list is the one onSaveInstanceState
									// saves.
									HotTopicAdapter adapter = new HotTopicAdapter(
											activity, data);
									listView.setAdapter(adapter);
									initialized = true;
								}
							}
						}
						catch (Exception e)
						{
							// A missing key or a malformed entry throws here and is reported as a
							// server-busy failure with the original status code.
							onFailure(statusCode, headers, e, json);
						}
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse)
					{
						emptyView.showToastr(R.string.server_busy);
						Toast.makeText(activity, R.string.server_busy,
								Toast.LENGTH_SHORT).show();
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable)
					{
						// Error bodies that are not JSON get the same server-busy message; the
						// cast selects the JSONObject overload above.
						onFailure(statusCode, headers, throwable,
								(JSONObject) null);
					}
					
					@Override
					public void onFinish()
					{
						// Stops the refresh indicator whether the request succeeded or failed;
						// refreshLayout is null if no view was ever created.
						if (refreshLayout != null)
							refreshLayout.setRefreshing(false);
					}
				});
	}
	
	@Override
	public boolean isInitialized()
	{
		return initialized;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{
		// Both row layouts store a BaseHolder subclass as their tag, so this cast works in either
		// style; holder.data is the topic bound in getView.
		HotTopicAdapter.BaseHolder holder = (HotTopicAdapter.BaseHolder) view
				.getTag();
		Intent intent = new Intent(activity, CActivity.class);
		intent.putExtra("topic", new Topic(holder.data));
		intent.putExtra("title", holder.data.boardTitle);
		intent.putExtra("backToList", true);
		activity.startActivity(intent);
		gaSendEvent(R.string.ga_category_home, R.string.ga_action_hot_topic,
				R.string.ga_label_list);
	}
	
	@Override
	public void onRefresh()
	{
		// The indicator stays visible until onFinish turns it off.
		refreshLayout.setRefreshing(true);
		fetchData();
	}
	
	/**
	 * Other actions are ignored; a missing simpleList extra selects the full layout.
	 */
	public void onEvent(Intent event)
	{
		String action = event.getAction();
		
		if ("tw.com.lanvotix.android.action.UPDATE_LIST_STYLE".equals(action))
			updateContent(event.getBooleanExtra("simpleList", false));
	}
	
	public void updateContent(boolean simpleList)
	{
		if (simpleList)
		{
			// Takes the current theme's list divider and recycles the TypedArray as soon as the
			// drawable has been read.
			int[] attrs = { android.R.attr.listDivider };
			TypedArray ta = activity.obtainStyledAttributes(attrs);
			Drawable divider = ta.getDrawable(0);
			ta.recycle();
			getView().setBackgroundResource(android.R.color.white);
			listView.setDivider(divider);
		}
		else
		{
			getView().setBackgroundResource(R.color.light_gray);
			listView.setDivider(null);
		}
		
		// With no adapter loaded, only the background and divider change; an adapter created later
		// reads the style from the preference in its constructor.
		HotTopicAdapter adapter = (HotTopicAdapter) Static.getAdapter(listView);
		if (adapter != null)
			adapter.setSimpleList(simpleList);
	}
}
