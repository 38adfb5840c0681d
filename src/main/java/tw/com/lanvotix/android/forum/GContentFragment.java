/*
 * Shows one G article, identified by the board id bsn and the article id sn, and lets the user
 * share a link to it or toggle it in the save-for-later table. On first creation the ids come from
 * the arguments and fetchData loads the article and board info from the G2 endpoint. It then
 * builds a ForumView and appends it to the container after the banner. The parsed Content, titles
 * and flags go into the instance state, so recreation rebuilds the view without a request whenever
 * content was already loaded. onCreateView must run before onViewCreated, because it creates the
 * banner and obtains the sqlite helper that the rest of the code uses.
 */
package tw.com.lanvotix.android.forum;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import de.greenrobot.event.EventBus;

import org.apache.http.Header;
import org.json.JSONObject;

import tw.com.lanvotix.android.ad.MobileBannerView;
import tw.com.lanvotix.android.forum.data.Content;
import tw.com.lanvotix.android.forum.data.SaveForLaterTopic;
import tw.com.lanvotix.android.forum.sql.SaveForLaterTable;
import tw.com.lanvotix.android.forum.sql.SqliteHelper;
import tw.com.lanvotix.android.forum.view.ForumView;
import tw.com.lanvotix.android.util.BaseActivity;
import tw.com.lanvotix.android.util.BaseFragment;
import tw.com.lanvotix.android.view.SlideLinearLayout;

public class GContentFragment extends BaseFragment implements View.OnClickListener {

	public static final String TAG = "forum_g_content";

	private BaseActivity activity;
	/**
	 * A helper is obtained on every onCreateView and closed in onDestroyView, so it is only used
	 * while a view exists.
	 */
	private SqliteHelper sqlite;

	private SlideLinearLayout slideLayout;
	private TextView parentLabel, titleView;
	private LinearLayout container;
	private MobileBannerView banner;
	private Button shareButton, saveForLaterButton;

	// params
	private long bsn, sn;
	private String parentTitle, boardTitle;
	/**
	 * isSaved tracks whether the table holds this topic; after the first lookup it is flipped
	 * locally on each insert or delete instead of being read back.
	 */
	private boolean isSaved, autoLoadImage;
	/**
	 * Stays null until a fetch succeeds; on restore, a null here means fetch again and a non-null
	 * value means rebuild from it.
	 */
	private Content content;

	public static final GContentFragment newInstance(Bundle extras) {

		GContentFragment fragment = new GContentFragment();
		fragment.setArguments(extras);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		activity = (BaseActivity) getActivity();
		sqlite = SqliteHelper.getInstance(activity);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Built here rather than in onViewCreated so the banner exists before onViewCreated loads
		// it and adds it to the container.
		banner = new MobileBannerView(activity, params);

		setHasOptionsMenu(true);
		return inflater.inflate(R.layout.forum_g_content, container, false);
	}

	@Override
	public void onDestroyView() {

		super.onDestroyView();
		sqlite.close();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

		// find views
		slideLayout = (SlideLinearLayout) view.findViewById(R.id.slide_layout);
		parentLabel = (TextView) view.findViewById(R.id.parent_label);
		container = (LinearLayout) view.findViewById(R.id.container);
		titleView = (TextView) view.findViewById(R.id.title);
		shareButton = (Button) view.findViewById(R.id.share);
		saveForLaterButton = (Button) view.findViewById(R.id.save);

		// set event handler
		shareButton.setOnClickListener(this);
		saveForLaterButton.setOnClickListener(this);

		// add ads
		banner.loadAd();
		// Index 1 needs one child from the layout already in the container; these first two
		// children are the fixed part that refresh keeps.
		container.addView(banner, 1);

		if (savedInstanceState == null) {

			// get params
			bsn = getArguments().getLong("bsn");
			sn = getArguments().getLong("sn");
			parentTitle = getArguments().getString("label");
			// The database is consulted only on first creation; a restored fragment trusts the
			// saved flag.
			isSaved = SaveForLaterTable.has(sqlite, bsn, sn, SaveForLaterTopic.Type.G);

			// preferences
			autoLoadImage = PreferenceManager.getDefaultSharedPreferences(
					activity).getBoolean("autoload_image", true);

			fetchData();
		} else {
			bsn = savedInstanceState.getLong("bsn");
			sn = savedInstanceState.getLong("sn");
			parentTitle = savedInstanceState.getString("parentTitle");
			boardTitle = savedInstanceState.getString("boardTitle");
			isSaved = savedInstanceState.getBoolean("isSaved");
			content = savedInstanceState.getParcelable("content");
			autoLoadImage = savedInstanceState.getBoolean("autoLoadImage");

			if (content == null) {

				fetchData();
			} else {
				titleView.setText(content.title);
				ForumView forumView = new ForumView(activity, ForumView.Style.G);
				// The ForumView receives the inverse of the auto-load preference.
				forumView.setData(bsn, !autoLoadImage, content);
				container.addView(forumView);
			}
		}

		parentLabel.setText(parentTitle);
		// Runs after both branches, so the label and button state reflect whichever source
		// supplied the values.
		setSaveForLaterButton();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		outState.putLong("bsn", bsn);
		outState.putLong("sn", sn);
		outState.putString("parentTitle", parentTitle);
		outState.putString("boardTitle", boardTitle);
		outState.putBoolean("isSaved", isSaved);
		outState.putParcelable("content", content);
		outState.putBoolean("autoLoadImage", autoLoadImage);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_g_content, menu);
		// The expand-all item is offered only when images are not loaded automatically.
		menu.findItem(R.id.itemExpandImage).setVisible(!autoLoadImage);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.itemRefresh:
			refresh();
			break;
		case R.id.itemExpandImage:
			// The ForumView is always appended after the banner, so once content is shown it is
			// the last child. Before that there is nothing to expand.
			if (container.getChildCount() > 2) {
				ForumView forumView = (ForumView) container.getChildAt(container
						.getChildCount() - 1);
				forumView.expandImageAll();
			}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public void fetchData() {

		super.fetchData();
		RequestParams params = new RequestParams();
		params.put("bsn", String.valueOf(bsn));
		params.put("sn", String.valueOf(sn));

		// send request
		activity.setProgressBarIndeterminateVisibility(true);
		// The progress indicator turned on above is turned off in onFinish, which the library
		// calls after success or failure.
		activity.getBahamut().get("http://api.forum.example/mobile_app/forum/v1/G2.php", params,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject json) {

						try {
							// A missing key throws and is caught below, where the failure toast
							// shows. The article may already be shown when "otherInfo" is absent,
							// which leaves the save button disabled.
							content = new Content(json.getJSONObject("article"));
							titleView.setText(content.title);
							ForumView forumView = new ForumView(activity,
									ForumView.Style.G);
							forumView.setData(bsn, !autoLoadImage, content);
							container.addView(forumView);

							// other info
							JSONObject info = json.getJSONObject("otherInfo");
							parentTitle = info.getString("parentTitle");
							boardTitle = info.getString("boardName");
							parentLabel.setText(parentTitle);

							saveForLaterButton.setEnabled(true);
						} catch (Exception e) {
							e.printStackTrace();
							// Parse errors go through the JSON failure handler, so they show the
							// same server-busy toast as a network error.
							onFailure(statusCode, headers, e, json);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {

						Toast.makeText(activity, R.string.server_busy,
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {

						// A response that is not JSON is passed on to the JSON failure handler
						// with a null body.
						onFailure(statusCode, headers, throwable,
								(JSONObject) null);
					}

					@Override
					public void onFinish() {

						activity.setProgressBarIndeterminateVisibility(false);
					}
				});
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.share: {

			// The share link carries the same bsn and sn that identify the article here.
			String url = "http://forum.forum.example/G2.php?bsn=" + bsn + "&sn=" + sn;
			Static.shareText(activity, url);
			break;
		}
		case R.id.save: {

			SaveForLaterTopic savedContent = new SaveForLaterTopic();
			savedContent.bsn = bsn;
			savedContent.snA = sn;
			// The title comes from the displayed text rather than from content, so it is whatever
			// the title view shows at the time of the click.
			savedContent.title = titleView.getText().toString();
			savedContent.boardTitle = boardTitle;
			savedContent.type = SaveForLaterTopic.Type.G;

			if (isSaved) {
				SaveForLaterTable.delete(sqlite, savedContent);
				Toast.makeText(activity, R.string.topic_deleted_for_later,
						Toast.LENGTH_SHORT).show();
			} else {
				SaveForLaterTable.insert(sqlite, savedContent);
				Toast.makeText(activity, R.string.topic_saved_for_later,
						Toast.LENGTH_SHORT).show();
				// Only saving is reported to analytics; deleting sends no event.
				gaSendEvent(R.string.ga_category_etc,
						R.string.ga_action_saved_for_later, 0);
			}
			// The broadcast goes out after the table write, so subscribers that react to it read
			// the updated table.
			EventBus.getDefault().post(new Intent("tw.com.lanvotix.android.action.UPDATE_SAVE_FOR_LATER"));
			isSaved = !isSaved;

			setSaveForLaterButton();
			break;
		}
		}
	}

	public void refresh() {

		// Keeps the first two children and drops the rest; for example, with 3 children
		// removeViews(2, 1) removes the ForumView, and with 2 it removes nothing.
		container.removeViews(2, container.getChildCount() - 2);
		banner.loadAd();
		fetchData();
	}

	public void onScrollTopDown() {

		slideLayout.show();
	}

	public void onScrollDownTop() {

		slideLayout.hide();
	}

	/**
	 * Styles the button by the current isSaved; it must be called again after isSaved changes.
	 */
	private void setSaveForLaterButton() {

		if (isSaved) {
			saveForLaterButton.setEnabled(true);
			saveForLaterButton.setTextColor(getResources().getColor(
					R.color.bahamut_color));
			saveForLaterButton.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.ic_saved_for_later, 0, 0);
		} else {
			// A new save needs the board title, so an unsaved topic can be saved only once
			// boardTitle is known; deleting a saved one needs no such check.
			saveForLaterButton.setEnabled(boardTitle != null);
			saveForLaterButton.setTextColor(getResources().getColor(
					R.color.alpha_dark_gray));
			saveForLaterButton.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.ic_save_for_later, 0, 0);
		}
	}

}
