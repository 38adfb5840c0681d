/*
 * Shows one forum topic as a vertically scrolling list of posts ("floors") and loads floors on
 * demand as the user scrolls up or down. Each server response is cached in a SparseArray keyed by
 * floor number, and startIndex and endIndex mark the range currently on screen. Scrolling to
 * either edge, jumping with the floor buttons, or typing a number takes the floor from the cache
 * or fetches it. A success handler then appends or prepends one ForumView. The last floor shown is
 * saved to LastPositionTable when the view is destroyed, and opening the topic again resumes
 * there.
 */
package tw.com.lanvotix.android.forum;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import de.greenrobot.event.EventBus;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.lanvotix.android.account.BahamutAccount;
import tw.com.lanvotix.android.ad.MobileBannerView;
import tw.com.lanvotix.android.forum.data.Board;
import tw.com.lanvotix.android.forum.data.Content;
import tw.com.lanvotix.android.forum.data.SaveForLaterTopic;
import tw.com.lanvotix.android.forum.data.Topic;
import tw.com.lanvotix.android.forum.sql.LastPositionTable;
import tw.com.lanvotix.android.forum.sql.SaveForLaterTable;
import tw.com.lanvotix.android.forum.sql.SqliteHelper;
import tw.com.lanvotix.android.forum.view.CScrollView;
import tw.com.lanvotix.android.forum.view.ForumView;
import tw.com.lanvotix.android.util.BaseActivity;
import tw.com.lanvotix.android.util.BaseFragment;
import tw.com.lanvotix.android.view.SlideLinearLayout;

public class CFragment extends BaseFragment implements View.OnClickListener, TextView.OnEditorActionListener, CScrollView.OnVerticalScrollListener {

    public static final String TAG = "forum_c";

    /**
     * Counts every child of container, including the two fixed children ahead of the posts. Past
     * this count the web view of one distant post is destroyed, but the ForumView itself stays in
     * the layout.
     */
    public static final int MAXIMUM_FORUM_VIEW = 17;

    /**
     * Expected argument keys are "topic", "author", "title", "backToList", "lastItem",
     * "showComment" and "index". A non-null "author" limits the thread to that author's posts.
     */
    public static final CFragment newInstance(Bundle bundle) {
        CFragment fragment = new CFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private BaseActivity activity;
    private BahamutAccount bahamut;
    private SqliteHelper sqlite;
    private ProgressDialog progress;
    private SharedPreferences prefs;

    private SlideLinearLayout slideLayout;
    private LinearLayout pageLayout;
    /**
     * Children 0 and 1 (the banner is inserted at 1) are fixed; post views always start at child
     * index 2, which is why every clear keeps the first two children.
     */
    private LinearLayout container;
    private CScrollView scrollView;
    private MobileBannerView banner;
    private EditText pageEdit;
    private TextView titleView;
    private Button replyButton, lastItemButton, pageButton, saveForLaterButton;

    private Topic topic;
    private String author, boardTitle;
    /**
     * Cache of loaded posts keyed by Content.position. It survives jumps made by to(), so
     * revisited floors need no request; only refresh() discards it.
     */
    private SparseArray<Content> data;

    /**
     * appending and prepending block a second load in the same direction until the current one
     * finishes or fails. noMoreData stops fetchData after an empty list. initialized stays false
     * until the first non-empty list arrives, and scroll loading waits for it.
     */
    private boolean noMoreData, initialized, prepending, appending, master, autoLoadImage, lightGp, backToList, toLastItem, showComment, isSaved;
    /**
     * startIndex..endIndex is the floor range on screen. lastIndex is the floor most recently
     * added, used as the reading position. total is the floor count, which the server's "tnum"
     * replaces once a response arrives.
     */
    private int endIndex, startIndex, lastIndex, total, scrollBufferSize;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        activity = (BaseActivity) getActivity();
        bahamut = activity.getBahamut();
        sqlite = SqliteHelper.getInstance(activity);

        progress = new ProgressDialog(activity);
        progress.setIndeterminate(true);

        // Scroll margin for loading the next floor: appending starts once the viewport bottom is
        // within this distance of the content bottom.
        scrollBufferSize = Static.dp2px(activity, 100.0F);

        LinearLayout.LayoutParams bannerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        banner = new MobileBannerView(activity, bannerParams);

        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        autoLoadImage = prefs.getBoolean("autoload_image", true);

        setHasOptionsMenu(true);

        return inflater.inflate(R.layout.forum_c, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Only unfiltered threads record a reading position, so an author-filtered view never
        // overwrites the resume point of the full thread.
        if (author == null)
            LastPositionTable.insert(sqlite, LastPositionTable.Table.C, topic.bsn, topic.snA, lastIndex);

        // The insert above needs the helper open, so closing comes after it.
        sqlite.close();

        // Nulling the dialog lets the reply request's onFinish skip hiding a dialog that belongs
        // to a destroyed view.
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        scrollView = (CScrollView) view.findViewById(R.id.scroll_view);
        container = (LinearLayout) view.findViewById(R.id.container);
        titleView = (TextView) view.findViewById(R.id.title);
        slideLayout = (SlideLinearLayout) view.findViewById(R.id.slide_layout);
        pageLayout = (LinearLayout) view.findViewById(R.id.page_layout);
        pageEdit = (EditText) view.findViewById(R.id.page_edit);
        lastItemButton = (Button) view.findViewById(R.id.last_item_button);
        pageButton = (Button) view.findViewById(R.id.page);
        saveForLaterButton = (Button) view.findViewById(R.id.save);
        replyButton = (Button) view.findViewById(R.id.reply);

        pageButton.setEnabled(false);

        view.findViewById(R.id.share).setOnClickListener(this);
        view.findViewById(R.id.first_item_button).setOnClickListener(this);

        replyButton.setOnClickListener(this);
        lastItemButton.setOnClickListener(this);
        saveForLaterButton.setOnClickListener(this);
        pageButton.setOnClickListener(this);
        pageEdit.setOnEditorActionListener(this);
        scrollView.setOnScrollListener(this);

        banner.loadAd();
        // The banner takes child index 1 and becomes one of the two fixed children ahead of the
        // posts.
        container.addView(banner, 1);

        if (savedInstanceState == null) {

            topic = getArguments().getParcelable("topic");
            author = getArguments().getString("author");
            noMoreData = initialized = false;
            boardTitle = getArguments().getString("title");
            isSaved = SaveForLaterTable.has(sqlite, topic.bsn, topic.snA, SaveForLaterTopic.Type.C);

            master = false;
            // Provisional count: the opening post plus its replies. For example 5 replies gives 6
            // floors. It is needed before any response, because to() checks indexes against it.
            total = topic.replyNumber + 1;
            backToList = getArguments().getBoolean("backToList", false);
            toLastItem = getArguments().getBoolean("lastItem");
            showComment = getArguments().getBoolean("showComment");
            lightGp = false;
            data = new SparseArray<Content>();
            lastIndex = getArguments().getInt("index");

            // An index of 0 means the caller asked for no particular floor, so the saved reading
            // position is used instead.
            if (lastIndex == 0) {

                lastIndex = LastPositionTable.getPosition(sqlite, LastPositionTable.Table.C, topic.bsn, topic.snA);

                // Author-filtered threads, and topics with no saved position, start at floor 1.
                if (author != null || lastIndex == LastPositionTable.NOT_FOUND)
                    lastIndex = 1;

                // The toast tells the user they are resuming mid-thread. It is skipped when the
                // view will jump to the last floor anyway.
                if (lastIndex != 1 && !toLastItem)
                    Toast.makeText(activity, R.string.last_position_notice, Toast.LENGTH_SHORT).show();
            }

            // Both ends equal the requested floor, so the first response's "index" matches
            // endIndex and its floor is appended.
            startIndex = lastIndex;
            endIndex = lastIndex;
            fetchData(lastIndex);

        } else {

            topic = savedInstanceState.getParcelable("topic");
            author = savedInstanceState.getString("author");
            noMoreData = savedInstanceState.getBoolean("noMoreData");
            initialized = savedInstanceState.getBoolean("initialized");
            endIndex = savedInstanceState.getInt("endIndex");
            startIndex = savedInstanceState.getInt("startIndex");
            lastIndex = savedInstanceState.getInt("lastIndex");
            boardTitle = savedInstanceState.getString("boardTitle");
            isSaved = savedInstanceState.getBoolean("isSaved");
            master = savedInstanceState.getBoolean("master");
            total = savedInstanceState.getInt("total");
            backToList = savedInstanceState.getBoolean("backToList");
            autoLoadImage = savedInstanceState.getBoolean("autoLoadImage");
            lightGp = savedInstanceState.getBoolean("lightGp");
            showComment = savedInstanceState.getBoolean("showComment");
            data = savedInstanceState.getSparseParcelableArray("data");

            // A restored fragment has an empty container, so to() rebuilds the view at the saved
            // floor from the restored cache, fetching only if that floor is missing.
            to(lastIndex);
        }

        setPageButton();
        setSaveForLaterButton();

        // Replying and saving are hidden in the author-filtered view.
        if (author != null) {
            replyButton.setVisibility(View.GONE);
            saveForLaterButton.setVisibility(View.GONE);
        }

        activity.setTitle(boardTitle);
        titleView.setText(topic.title);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("topic", topic);
        outState.putString("author", author);
        outState.putBoolean("noMoreData", noMoreData);
        outState.putBoolean("initialized", initialized);
        outState.putInt("endIndex", endIndex);
        outState.putInt("startIndex", startIndex);
        outState.putInt("lastIndex", lastIndex);
        outState.putString("boardTitle", boardTitle);
        outState.putBoolean("isSaved", isSaved);
        outState.putBoolean("master", master);
        outState.putInt("total", total);
        outState.putBoolean("backToList", backToList);
        outState.putBoolean("autoLoadImage", autoLoadImage);
        outState.putBoolean("lightGp", lightGp);
        outState.putBoolean("showComment", showComment);
        // The whole post cache goes into the bundle so that restoring does not need to fetch
        // again.
        outState.putSparseParcelableArray("data", data);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // 20: new reply, 30: edited post
                case 20:
                case 30:
                    Content content = data.getParcelableExtra("content");

                    if (this.data == null)
                        this.data = new SparseArray<Content>();

                    // A new reply becomes the last floor, so its position is the new total; an
                    // edited post takes its floor from the "position" extra.
                    if (requestCode == 20)
                        total = content.position;
                    else if (requestCode == 30)
                        content.position = data.getIntExtra("position", 0);

                    // Floor 1 is the opening post, so its edit may have changed the topic title.
                    if (content.position == 1)
                        titleView.setText(content.title);

                    this.data.put(content.position, content);

                    // The view is rebuilt around the changed floor; since the floor is now cached,
                    // to() shows it without a request.
                    to(content.position);
                    setPageButton();
                    break;
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_c, menu);
        // The expand-all item is only offered when images are not loaded automatically.
        menu.findItem(R.id.itemExpandImageAll).setVisible(!autoLoadImage);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                activity.finish();
                // Besides closing, the home action can reopen the board list for this topic's bsn
                // when the topic was opened with backToList.
                if (backToList) {
                    Intent intent = new Intent(activity, BActivity.class);
                    intent.putExtra("board", new Board(topic.bsn));
                    intent.putExtra("fromHistory", true);
                    activity.startActivity(intent);
                }
                break;

            case R.id.itemExpandImageAll:
                // Setting the flag also makes views added later load their images, since setData
                // receives !autoLoadImage.
                autoLoadImage = true;
                for (int i = 0; i < container.getChildCount(); ++i) {
                    // The container also holds non-post children such as the banner, hence the
                    // type check.
                    if (container.getChildAt(i) instanceof ForumView)
                        ((ForumView) container.getChildAt(i)).expandImageAll();
                }
                break;

            case R.id.itemRefresh:
                refresh();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    public void fetchData(int index) {
        // Once a response has returned an empty list, no more requests are sent until to() or
        // refresh() clears the flag.
        if (noMoreData)
            return;

        RequestParams params = new RequestParams();
        params.put("index", String.valueOf(index));
        params.put("bsn", String.valueOf(topic.bsn));
        params.put("snA", String.valueOf(topic.snA));

        // With an author the server answers with that author's posts only, and the title below
        // changes to match.
        if (author != null)
            params.put("author", author);

        activity.setProgressBarIndeterminateVisibility(true);
        bahamut.get("https://api.bbs.example/mobile_app/forum/v1/C.php", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                try {
                    // A "message" key marks an error reply from the server; it is shown and the
                    // screen closes.
                    if (json.has("message")) {

                        Toast.makeText(CFragment.this.activity, json.getString("message"), Toast.LENGTH_SHORT).show();
                        CFragment.this.activity.finish();

                    } else {

                        JSONObject info = json.getJSONObject("otherInfo");
                        CFragment.this.boardTitle = info.getString("boardName");

                        if (CFragment.this.author == null)
                            CFragment.this.activity.setTitle(CFragment.this.boardTitle);
                        else
                            CFragment.this.activity.setTitle(CFragment.this.author + getString(R.string.user_post_thread_title));

                        // The flags for isBM2 and isLIGHTGP are read as ints, where 1 means set;
                        // the values are passed to every ForumView created afterwards.
                        CFragment.this.master = info.getInt("isBM2") == 1;
                        CFragment.this.total = info.getInt("tnum");
                        CFragment.this.lightGp = info.getInt("isLIGHTGP") == 1;

                        CFragment.this.setPageButton();
                        CFragment.this.setSaveForLaterButton();
                        CFragment.this.topic.title = info.getString("topicTitle");
                        CFragment.this.titleView.setText(CFragment.this.topic.title);

                        JSONArray list = json.getJSONArray("list");
                        // An empty list ends loading in this direction. The appending or
                        // prepending flag is left as it was.
                        if (list.length() == 0) {
                            CFragment.this.noMoreData = true;
                        } else {

                            for (int i = 0; i < list.length(); i++) {
                                Content content = new Content(CFragment.this.topic.snA, list.getJSONObject(i));
                                // Every returned post is cached, but only the requested floor is
                                // turned into a view; the others are shown from the cache as the
                                // user scrolls.
                                CFragment.this.data.put(content.position, content);
                            }

                            CFragment.this.initialized = true;

                            // The jump to the last floor happens once, after the first list has
                            // arrived and total holds the server's count.
                            if (CFragment.this.toLastItem) {
                                CFragment.this.toLastItem = false;
                                CFragment.this.to(CFragment.this.total);
                            } else {
                                // The server echoes the requested index. If it equals endIndex the
                                // load was for the bottom edge (or a jump, where both ends are
                                // equal), otherwise for the top edge.
                                int currentIndex = info.getInt("index");
                                if (currentIndex == CFragment.this.endIndex)
                                    CFragment.this.appendView(currentIndex);
                                else
                                    CFragment.this.prependView(currentIndex);
                            }
                        }
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                    // Parse errors fall through to the failure path, so the load flags are cleared
                    // and a later scroll can retry.
                    onFailure(statusCode, headers, e, json);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(CFragment.this.activity, R.string.server_busy, Toast.LENGTH_SHORT).show();
                // Clearing both flags lets the next scroll event trigger the load again.
                CFragment.this.appending = CFragment.this.prepending = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onFinish() {
                CFragment.this.activity.setProgressBarIndeterminateVisibility(false);
            }
        });
    }

    @Override
    public void fetchData() {
        super.fetchData();
        // The no-argument form reloads from the current bottom edge; refresh() sets it to 1 first.
        fetchData(endIndex);
    }

    private void appendView(int index) {

        ForumView view = new ForumView(activity, ForumView.Style.C);
        // isLIGHTGP selects the PUSH_BOO rating style instead of GP_BP.
        ForumView.GpBpStyle gpbpStyle = lightGp ? ForumView.GpBpStyle.PUSH_BOO : ForumView.GpBpStyle.GP_BP;
        view.setData(topic.bsn, master, !autoLoadImage, gpbpStyle, data.get(index));

        // Opening the comment dialog is a one-time request from the arguments, used on the first
        // appended floor only.
        if (showComment) {
            view.showCommentDialog(true);
            showComment = false;
        }

        lastIndex = index;
        container.addView(view);

        // The flag is cleared after a short delay so that scroll events caused by the new view's
        // layout do not start another append right away.
        container.postDelayed(new Runnable() {
            @Override
            public void run() {
                appending = false;
            }
        }, 100);

        int children = container.getChildCount();
        if (children > MAXIMUM_FORUM_VIEW) {
            // Destroys the web view of a post near the top. For example 18 children gives index 18
            // - 17 + 1 = 2, the topmost post.
            ForumView forumView = (ForumView) container.getChildAt(children - MAXIMUM_FORUM_VIEW + 1);
            forumView.destroyWebView(this);
        }
    }

    private void prependView(int index) {

        ForumView view = new ForumView(activity, ForumView.Style.C);
        ForumView.GpBpStyle gpbpStyle = lightGp ? ForumView.GpBpStyle.PUSH_BOO : ForumView.GpBpStyle.GP_BP;
        view.setData(topic.bsn, master, !autoLoadImage, gpbpStyle, data.get(index));

        lastIndex = index;
        // Index 2 is just after the two fixed children, so the floor goes above every post already
        // shown.
        container.addView(view, 2);

        // This delay is longer than the append delay, so the top-edge check has time to see the
        // grown content before another prepend can start.
        container.postDelayed(new Runnable() {
            @Override
            public void run() {
                prepending = false;
            }
        }, 500);

        int children = container.getChildCount();
        if (children > MAXIMUM_FORUM_VIEW) {
            // A fixed child index near the bottom: with 18 children, index 17 is the last post.
            ForumView forumView = (ForumView) container.getChildAt(MAXIMUM_FORUM_VIEW);
            forumView.destroyWebView(this);
        }
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        hidePageLayout();
        gaSendEvent(R.string.ga_category_etc, R.string.ga_action_elevator, R.string.ga_label_to_item);

        // The page layout is hidden and the event logged even when the field is empty.
        String text = pageEdit.getText().toString();

        if (!text.isEmpty()) {
            try {
                to(Integer.valueOf(text));
            } catch (NumberFormatException e) {
                // more digits than an int holds: no such floor
                Toast.makeText(activity, R.string.no_floor, Toast.LENGTH_SHORT).show();
            }
            Static.hideSoftKeyboard(activity, pageEdit);
            // True only when a jump was attempted; an empty field returns false and leaves the
            // action to default handling.
            return true;
        }

        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.reply:

                // Replying needs a logged-in account; the login flow starts instead and the reply
                // request is not sent.
                if (!bahamut.isLogged()) {
                    bahamut.login(activity);
                    break;
                }

                RequestParams params = new RequestParams();
                params.put("type", String.valueOf(2));
                params.put("bsn", String.valueOf(topic.bsn));
                params.put("snA", String.valueOf(topic.snA));

                progress.setMessage(getString(R.string.post_loading));
                progress.show();

                bahamut.get("https://api.bbs.example/mobile_app/forum/v1/post1.php", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                        try {
                            if (json.has("message")) {
                                Toast.makeText(
                                        CFragment.this.activity,
                                        json.getString("message"),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Intent intentReply = new Intent(CFragment.this.activity, PostActivity.class);
                                intentReply.putExtra("json", json.toString());
                                // The server reply goes to the post editor as a JSON string, and
                                // request code 20 sends the new reply back to onActivityResult.
                                startActivityForResult(intentReply, 20);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        Toast.makeText(CFragment.this.activity, R.string.server_busy, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                    }

                    @Override
                    public void onFinish() {
                        if (progress != null)
                            progress.hide();
                    }
                });
                break;

            case R.id.first_item_button:
                to(1);
                hidePageLayout();
                gaSendEvent(R.string.ga_category_etc, R.string.ga_action_elevator, R.string.ga_label_first_item);
                break;

            case R.id.last_item_button:
                to(total);
                hidePageLayout();
                gaSendEvent(R.string.ga_category_etc, R.string.ga_action_elevator, R.string.ga_label_last_item);
                break;

            case R.id.share:
                // The shared link names the topic by bsn and snA, plus the author filter when one
                // is active.
                String text = "http://forum.bbs.example/C.php?bsn=" + topic.bsn + "&snA=" + topic.snA;
                if (author != null)
                    text += "&s_author=" + author;
                Static.shareText(activity, text);
                break;

            case R.id.page:
                // The floor entry row opens with an empty field and the keyboard shown;
                // onEditorAction handles what is typed.
                pageLayout.setVisibility(View.VISIBLE);
                pageEdit.setText("");
                pageEdit.requestFocus();
                slideLayout.hide();
                Static.showSoftKeyboard(activity, pageEdit);
                break;

            case R.id.save:
                // The stored record includes boardTitle, which is why the save button stays
                // disabled until it is known.
                SaveForLaterTopic savedTopic = new SaveForLaterTopic(topic, boardTitle);
                if (isSaved) {
                    SaveForLaterTable.delete(sqlite, savedTopic);
                    Toast.makeText(activity, R.string.topic_deleted_for_later, Toast.LENGTH_SHORT).show();
                } else {
                    SaveForLaterTable.insert(sqlite, savedTopic);
                    Toast.makeText(activity, R.string.topic_saved_for_later, Toast.LENGTH_SHORT).show();
                    gaSendEvent(R.string.ga_category_etc, R.string.ga_action_saved_for_later, 0);
                }

                // Broadcasts on the EventBus so that any saved-for-later list can refresh; the
                // local flag and button are updated after the table changes.
                EventBus.getDefault().post(new Intent("tw.com.lanvotix.android.action.UPDATE_SAVE_FOR_LATER"));
                isSaved = !isSaved;
                setSaveForLaterButton();
                break;

            case R.id.forum_empty_view:
                // The empty view's tag holds the floor number to jump to, as an Integer.
                to((Integer) v.getTag());
                break;
        }
    }

    public void refresh() {
        // Flags must be reset before fetchData(), which returns early while noMoreData is set.
        noMoreData = initialized = false;
        endIndex = startIndex = 1;
        appending = prepending = false;
        data = new SparseArray<Content>();
        // Removes every post view but keeps the two fixed children.
        container.removeViews(2, container.getChildCount() - 2);
        banner.loadAd();
        fetchData();
    }

    private void setPageButton() {
        // The last-floor button shows total, so it is refreshed whenever total changes.
        pageButton.setEnabled(total > 0);
        lastItemButton.setText(String.format(getString(R.string.format_floor), total));
    }

    private void setSaveForLaterButton() {
        if (isSaved) {
            saveForLaterButton.setEnabled(true);
            saveForLaterButton.setTextColor(getResources().getColor(R.color.bahamut_color));
            saveForLaterButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_saved_for_later, 0, 0);
        } else {
            // Without a board title nothing can be saved yet; boardTitle comes from the arguments
            // or from the first response.
            saveForLaterButton.setEnabled(boardTitle != null);
            saveForLaterButton.setTextColor(getResources().getColor(R.color.alpha_dark_gray));
            saveForLaterButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_save_for_later, 0, 0);
        }
    }

    @Override
    public void onScrollTopDown() {

        if (slideLayout != null)
            slideLayout.show();
        hidePageLayout();

        // Loading upward only starts at scroll offset 0, once the first list has arrived and while
        // no prepend is in progress.
        if (!initialized || prepending || scrollView.getScrollY() > 0)
            return;

        prepending = true;
        // startIndex is moved before loading; the request's echoed index is then not endIndex, so
        // the response prepends.
        startIndex--;

        // Floor 0 or less, or an earlier empty response, ends at the top-reached toast.
        if (data.get(startIndex) != null)
            prependView(startIndex);
        else if (!noMoreData && startIndex > 0)
            fetchData(startIndex);
        else
            Toast.makeText(activity, R.string.reach_top_notice, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onScrollBottomUp() {
        if (slideLayout != null)
            slideLayout.hide();
        hidePageLayout();

        // Bottom edge of the viewport in content coordinates. For example scrollY 780 with a
        // viewport of 1920 gives 2700; with content 3000 and a 300 margin, 2700 reaches 3000 - 300
        // and the next floor loads.
        int scrollPosition = scrollView.getScrollY() + scrollView.getMeasuredHeight();
        int viewH = container.getMeasuredHeight();

        if (!initialized || appending || scrollPosition < viewH - scrollBufferSize)
            return;

        appending = true;
        endIndex++;

        // A floor past total, or an earlier empty response, ends at the bottom-reached toast.
        if (data.get(endIndex) != null)
            appendView(endIndex);
        else if (!noMoreData && endIndex <= total)
            fetchData(endIndex);
        else
            Toast.makeText(activity, R.string.reach_bottom_notice, Toast.LENGTH_SHORT).show();
    }

    private void hidePageLayout() {
        Static.hideSoftKeyboard(activity, pageEdit);

        if (pageLayout != null)
            pageLayout.setVisibility(View.GONE);
    }

    private void to(int index) {
        // Valid floors run from 1 to total; anything else, including 0 from an edit result, only
        // shows a toast.
        if (index > total || index < 1) {
            Toast.makeText(activity, R.string.no_floor, Toast.LENGTH_SHORT).show();
        } else {
            // A jump resets the displayed range to the single target floor and clears noMoreData,
            // so loading can continue in both directions from there.
            noMoreData = false;
            endIndex = index;
            startIndex = index;
            prepending = appending = false;
            container.removeViews(2, container.getChildCount() - 2);
            // A cached floor is shown at once. Otherwise it is fetched, and because both ends
            // equal the index, the response appends it.
            if (data.get(index) != null)
                prependView(index);
            else
                fetchData(index);
        }
    }
}
