/*
 * A list row that shows one forum reply (avatar, author, date, floor number, HTML body in a
 * WebView) and lets the user vote, comment, report, edit, reply or, in admin mode, mark, extract,
 * lock or delete it. setData drives what is drawn, according to the Style picked at construction.
 * The network actions post through the BahamutAccount and update the shared Content object and
 * labels when the response arrives. init registers the view on the default EventBus, and
 * onDetachedFromWindow unregisters it and tears down the WebView and progress dialog.
 * destroyWebView can swap the WebView for a placeholder of the same height.
 */
package tw.com.lanvotix.android.forum.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;
import com.facebook.rebound.SpringUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONObject;

import tw.com.lanvotix.android.account.BahamutAccount;
import tw.com.lanvotix.android.forum.CActivity;
import tw.com.lanvotix.android.forum.DFragment;
import tw.com.lanvotix.android.forum.PostActivity;
import tw.com.lanvotix.android.forum.R;
import tw.com.lanvotix.android.forum.Static;
import tw.com.lanvotix.android.forum.admin.AdminDeleteActivity;
import tw.com.lanvotix.android.forum.admin.AdminLockActivity;
import tw.com.lanvotix.android.forum.data.Content;
import tw.com.lanvotix.android.forum.data.Topic;
import tw.com.lanvotix.android.util.BaseActivity;
import tw.com.lanvotix.android.util.ImageActionMode;
import tw.com.lanvotix.android.view.CommonWebView;

public class ForumView extends FrameLayout implements View.OnClickListener,
        View.OnLongClickListener,
        View.OnTouchListener,
        PopupMenu.OnMenuItemClickListener {

    /**
     * Vote type sent as the "t" parameter and compared with the "type" field of gpbp and revoke
     * responses; BP below is the other type.
     */
    private static final int GP = 1;
    private static final int BP = 2;
    /**
     * Value of the response "code" field that makes gpbp offer a revoke dialog instead of a plain
     * toast.
     */
    private static final int CODE_GPBP_GAVE = 1;
    /**
     * Shared by both button springs: tension 100 with friction 2, so the press and release
     * animations overshoot and bounce before settling.
     */
    private static final SpringConfig ORIGAMI_SPRING_CONFIG = SpringConfig.fromOrigamiTensionAndFriction(100, 2);
    private final SpringSystem springSystem = SpringSystem.create();

    /**
     * Display mode read from the viewStyle XML attribute or passed to the style constructor; C
     * gets the deleted and hidden handling in setData, CO loses reply and delete in the overflow
     * menu, and G hides the vote and comment buttons.
     */
    public enum Style {
        C(1), CO(2), G(3);

        private final int value;

        private Style(int value) {
            this.value = value;
        }

        public final int getValue() {
            return value;
        }

        /**
         * Maps the stored attribute integer back to a Style; any number other than 1, 2 or 3,
         * including the 0 that getAttr passes when the attribute is absent, gives null.
         */
        public static final Style valueOf(int value) {
            switch (value) {
                case 1:
                    return C;
                case 2:
                    return CO;
                case 3:
                    return G;
                default:
                    return null;
            }
        }
    }

    /**
     * Chooses the wording only (GP/BP labels versus push/boo labels) for counts, menu titles and
     * toasts; the requests sent are the same for both.
     */
    public enum GpBpStyle {
        GP_BP,
        PUSH_BOO,
    }

    /**
     * Drives the press animation of one button: setEndValue(1) on touch down shrinks it and
     * setEndValue(0) on release grows it back.
     */
    class ButtonSpringListener extends SimpleSpringListener {
        private View view;

        public ButtonSpringListener(View view) {
            this.view = view;
        }

        @Override
        public void onSpringUpdate(Spring spring) {
            // Map the spring to a scaling coefficient.
            float mappedValue = (float) SpringUtil.mapValueFromRangeToRange(spring.getCurrentValue(), 0, 1, 1, 0.7);

            // Spring value 0 maps to scale 1 and value 1 maps to 0.7, so halfway through, at 0.5,
            // the button is drawn at 0.85 of its size on both axes.
            view.setScaleX(mappedValue);
            view.setScaleY(mappedValue);
        }
    }

    private BahamutAccount bahamut;
    private BaseActivity activity;
    private SharedPreferences prefs;
    private LayoutInflater inflater;
    private PopupMenu popupMenu, avatarPopupMenu;
    private ProgressDialog progress;
    private DisplayImageOptions displayOptions;
    private Spring springGp, springComment;
    /**
     * Set once by destroyWebView; after that expandImageAll no longer sends script to the WebView.
     */
    private boolean destroyed = false;
    // View
    private LinearLayout forumView;
    private View forumEmptyView, buttonset;
    private Button hiddenButton, gpButton, commentButton;
    private FrameLayout webViewContainer;
    private CommonWebView webView;
    private TextView useridLabel, nickLabel, gpCountLabel, dateLabel, positionLabel;
    private ImageView avatarView;
    private ImageButton overflowButton;
    private FlagView flagView;
    // Data
    private Style style;
    private long bsn;
    private Content data;
    /**
     * expanded records that the user opened a hidden reply, so setData skips the hidden check;
     * master switches on admin checks and menu items; collapseImage makes setData replace inline
     * images with tap-to-open links.
     */
    private boolean expanded, master, collapseImage;
    private GpBpStyle gpbpStyle;

    // Constructors

    public ForumView(Context context) {
        super(context);
        // The plain context constructor always throws, so the style must come either from XML
        // attributes or from the ForumView(Context, Style) constructor.
        throw new IllegalAccessError();
    }

    public ForumView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getAttr(attrs);
        init();
    }

    public ForumView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        getAttr(attrs);
        init();
    }

    /**
     * Constructor for code-built rows; the given style replaces the XML attribute, and init still
     * needs a BaseActivity context.
     */
    public ForumView(Context context, Style style) {
        super(context);
        this.style = style;
        init();
    }

    private void getAttr(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.ForumView, 0, 0);
            try {
                // The attribute value goes through Style.valueOf(int), so an absent attribute
                // leaves style null; recycle in the finally block releases the TypedArray even if
                // reading fails.
                this.style = Style.valueOf(ta.getInteger(R.styleable.ForumView_viewStyle, 0));
            } finally {
                ta.recycle();
            }
        }
    }

    /**
     * Undoes init: it dismisses the progress dialog, empties the container before destroying the
     * WebView, and unregisters from the EventBus so the bus stops calling onEvent on a detached
     * view.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
        // 移除並銷毀WebView
        webViewContainer.removeAllViews();
        if (webView != null) {
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        // Matches the register call at the end of init; without it the bus would keep a reference
        // to this view and its activity.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Builds the row once per instance. The context must be a BaseActivity, because the cast gives
     * access to the account, the fragment manager and analytics. It also prepares the progress
     * dialog, the two popup menus, the avatar image options and the button springs, and registers
     * the view on the default EventBus last.
     */
    private void init() {
        activity = (BaseActivity) getContext();
        bahamut = activity.getBahamut();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        progress = new ProgressDialog(activity);
        progress.setIndeterminate(true);
        expanded = false;
        master = false;
        collapseImage = false;

        // Inflate the layout
        inflater = LayoutInflater.from(activity);
        // Inflates the row layout straight into this FrameLayout; the findViewById calls below
        // depend on that.
        inflater.inflate(R.layout.forum_view, this, true);

        // attr
        this.setBackgroundResource(R.drawable.listitem_background);
        int dp10 = Static.dp2px(activity, 10);
        this.setPadding(dp10, dp10, dp10, dp10);
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The row sets its own LinearLayout params (full width, wrapped height), and
        // destroyWebView later overwrites their height.
        this.setLayoutParams(linearParams);

        // View
        forumEmptyView = inflater.inflate(R.layout.forum_empty_view, null);
        forumView = (LinearLayout) findViewById(R.id.forum_view);
        hiddenButton = (Button) findViewById(R.id.hidden_button);
        webViewContainer = (FrameLayout) findViewById(R.id.web_view_container);
        webView = (CommonWebView) findViewById(R.id.web_view);
        avatarView = (ImageView) findViewById(R.id.avatar);
        useridLabel = (TextView) findViewById(R.id.userid);
        nickLabel = (TextView) findViewById(R.id.nickname);
        gpCountLabel = (TextView) findViewById(R.id.gp_count);
        dateLabel = (TextView) findViewById(R.id.date);
        positionLabel = (TextView) findViewById(R.id.position);
        buttonset = findViewById(R.id.forum_buttonset);
        gpButton = (Button) findViewById(R.id.gp_button);
        commentButton = (Button) findViewById(R.id.comment_button);
        overflowButton = (ImageButton) findViewById(R.id.overflow);
        flagView = (FlagView) findViewById(R.id.flag);
        flagView.setFlagStyle(FlagView.FlagStyle.EXTRACT);

        // Listener
        hiddenButton.setOnClickListener(this);
        gpButton.setOnTouchListener(this);
        commentButton.setOnTouchListener(this);
        overflowButton.setOnClickListener(this);
        webView.setOnLongClickListener(this);
        avatarView.setOnClickListener(this);

        // PopupMenu
        // Overflow
        popupMenu = new PopupMenu(activity, overflowButton);
        popupMenu.inflate(R.menu.forum_c_popupmenu);
        popupMenu.setOnMenuItemClickListener(this);
        // Avatar
        avatarPopupMenu = new PopupMenu(activity, avatarView);
        avatarPopupMenu.inflate(R.menu.forum_c_avatar);
        avatarPopupMenu.setOnMenuItemClickListener(this);

        // DisplayImageOptions
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cloneFrom(Static.defaultDisplayImageOptions());
        builder.showImageOnLoading(R.drawable.unknown_user);
        displayOptions = builder.build();

        // Gp
        springGp = springSystem.createSpring();
        // Each button has its own spring from the shared SpringSystem, so both can animate
        // independently.
        springGp.setSpringConfig(ORIGAMI_SPRING_CONFIG);
        // Add a listener to observe the motion of the spring.
        springGp.addListener(new ButtonSpringListener(gpButton));

        // Comment
        springComment = springSystem.createSpring();
        springComment.setSpringConfig(ORIGAMI_SPRING_CONFIG);
        // Add a listener to observe the motion of the spring.
        springComment.addListener(new ButtonSpringListener(commentButton));

        // EventBus
        EventBus.getDefault().register(this);
    }

    /**
     * Handles touches on the vote and comment buttons by hand so the spring press effect and the
     * action share one gesture.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (view.getId()) {
            case R.id.gp_button:
                switch (event.getAction()) {
                    // Returning true on ACTION_DOWN claims the gesture, which is what makes the
                    // later UP or CANCEL arrive here; the button's normal click never fires.
                    case MotionEvent.ACTION_DOWN:
                        springGp.setEndValue(1);
                        return true;
                    case MotionEvent.ACTION_UP:
                        // The vote is sent only on ACTION_UP. A cancelled gesture only springs the
                        // button back, and moves fall to the final return true unchanged.
                        gpbp(GP);
                        // fall through
                    case MotionEvent.ACTION_CANCEL:
                        springGp.setEndValue(0);
                        break;
                }
                return true;

            case R.id.comment_button:
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        springComment.setEndValue(1);
                        return true;
                    case MotionEvent.ACTION_UP:
                        showCommentDialog();
                        // fall through
                    case MotionEvent.ACTION_CANCEL:
                        springComment.setEndValue(0);
                        break;
                }
                return true;
        }
        // Touches on any other view are not consumed.
        return false;
    }

    /**
     * 處理EventBus事件
     */
    public void onEvent(Event event) {
        // Events carry an action string plus extras; unknown actions are ignored.
        String action = event.getAction();
        if ("tw.com.lanvotix.android.action.UPDATE_REPLY_COUNT".equals(action)) {
            long bsn = event.getLongExtra("bsn", -1);
            long snB = event.getLongExtra("snB", -1);
            int value = event.getIntExtra("value", 0);
            // Each row on the bus receives every event, so only the row whose board number and
            // reply sn both match reacts; the -1 defaults never match a set sn.
            if (this.bsn == bsn && this.data.sn == snB) {
                // value is a delta: with commentCount 4 and value -1 the button then shows 3.
                data.commentCount += value;
                commentButton.setText(String.valueOf(this.data.commentCount));
            }
        } else if ("tw.com.lanvotix.android.action.DELETE_C".equals(action)) {
            long bsn = event.getLongExtra("bsn", -1);
            long snB = event.getLongExtra("snB", -1);
            String reason = event.getStringExtra("reason");
            // Applies a deletion made elsewhere in the same way delete() applies its own response:
            // store the reason, set the deleted bit, then redraw as deleted.
            if (this.bsn == bsn && this.data.sn == snB) {
                this.data.deleteReason = reason;
                this.data.state |= Content.STATE_DELETED;
                deletedStyle();
            }
        }
    }

    public void expandImageAll() {
        // Runs the page script that expands every link of class collapse-image, the class that
        // setData gives each replaced image.
        if (webView != null && !destroyed) {
            webView.loadUrl("javascript:expandImageAll('.collapse-image');");
        }
    }

    public void setCollapseImage(boolean collapseImage) {
        this.collapseImage = collapseImage;
    }

    /**
     * Shortcut for a non-admin row with GP/BP wording and images shown inline.
     */
    public void setData(long bsn, Content data) {
        setData(bsn, false, false, GpBpStyle.GP_BP, data);
    }

    public void setData(long bsn, boolean collapseImage, Content data) {
        setData(bsn, false, collapseImage, GpBpStyle.GP_BP, data);
    }

    /**
     * Stores the arguments, which onClick reuses when a hidden reply is opened, then lays out the
     * row. For non-admin C rows a deleted reply shows only the grey strip from deletedStyle, and a
     * hidden one that has not been expanded shows only the hidden button; both return before any
     * content loads. Otherwise it fills the labels, the extract flag and the vote counts, and
     * loads the HTML body.
     */
    public void setData(long bsn, boolean master, boolean collapseImage, GpBpStyle gpbpStyle, Content data) {
        this.bsn = bsn;
        this.data = data;
        this.master = master;
        this.collapseImage = collapseImage;
        this.gpbpStyle = gpbpStyle;

        // style must already be set; CO has no case here, so it gets the full display with no
        // deleted or hidden handling.
        switch (style) {
            case C:
                // Admin rows skip both checks, so a moderator sees deleted and hidden replies in
                // full.
                if (!master) {
                    // bit 1: 已刪除, bit 2: 隱藏
                    if ((data.state & Content.STATE_DELETED) == Content.STATE_DELETED) {
                        deletedStyle();
                        return;
                    } else if ((data.state & Content.STATE_HIDDEN) == Content.STATE_HIDDEN && !expanded) {
                        forumView.setVisibility(View.GONE);
                        hiddenButton.setVisibility(View.VISIBLE);
                        return;
                    }
                }
                break;
            // INVISIBLE rather than GONE keeps the position and count labels' space, so the header
            // does not shift.
            case G:
                buttonset.setVisibility(View.GONE);
                positionLabel.setVisibility(View.INVISIBLE);
                gpCountLabel.setVisibility(View.INVISIBLE);
                break;
        }

        // Display
        ImageLoader.getInstance().displayImage(data.avatar, avatarView, displayOptions);
        // The author, date and position labels are refreshed on every call, because the same
        // instance can be given new data.
        useridLabel.setText(data.userid);
        nickLabel.setText(data.nick);
        dateLabel.setText(data.date);
        positionLabel.setText("#" + data.position);
        commentButton.setText(String.valueOf(data.commentCount));
        // The placeholder keeps the floor number as its tag, so whoever gets its clicks after
        // destroyWebView can tell which reply it stands for.
        forumEmptyView.setTag(data.position);

        if (data.extract) {
            flagView.setVisibility(View.VISIBLE);
        } else {
            flagView.setVisibility(View.GONE);
        }
        // Writes the vote count into both the label and the button, with the wording chosen by
        // gpbpStyle.
        setGpView();

        // Load content, optionally replacing images with tap-to-open links
        String htmlContent = data.content;
        if (collapseImage) {
            // Matches only an anchor that wraps a bare img in exactly this form: <a
            // href="big.jpg"><img src="thumb.jpg"></a> becomes a link with data-app-href="big.jpg"
            // and data-app-src="thumb.jpg" whose onclick calls the page's expandImage. Anchors
            // written any other way stay inline.
            final String pattern = "<a href=\"([^\"]+)\"><img src=\"([^\"]+)\"></a>";
            final String contentString = "<a data-app-href=\"$1\" data-app-src=\"$2\" class=\"collapse-image\" onclick=\"expandImage(event, this);\">輕觸開啟圖片</a>";
            htmlContent = htmlContent.replaceAll(pattern, contentString);
        }
        // A null base URL with the HTML passed as data, so the body is loaded from the string
        // rather than fetched.
        webView.loadDataWithBaseURL(null, htmlContent, "text/html", "utf-8", null);
    }

    /**
     * The avatar opens the avatar menu, the overflow button opens the action menu after any admin
     * check, and the hidden button reveals a hidden reply.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.avatar:
                Menu avatarMenu = avatarPopupMenu.getMenu();
                // Expand-images is offered only when images were collapsed, and show-post only
                // inside CActivity.
                avatarMenu.findItem(R.id.itemExpandImage).setVisible(collapseImage);
                avatarMenu.findItem(R.id.itemShowPost).setVisible(activity instanceof CActivity);
                avatarPopupMenu.show();
                break;

            case R.id.overflow:
                // 先檢查權限
                if (master && !Static.verifyBM(activity.getSupportFragmentManager(), prefs, bsn)) {
                    return;
                }
                // Visibility is reset on every open because the same PopupMenu is reused across
                // calls and data changes.
                Menu menu = popupMenu.getMenu();
                // Vote and comment have their own buttons, so their menu entries are always hidden
                // here.
                menu.findItem(R.id.itemGp).setVisible(false);
                menu.findItem(R.id.itemComment).setVisible(false);
                menu.findItem(R.id.itemDelete).setVisible(data.deletable);
                // Edit is offered only when the logged-in account's user id equals the reply
                // author's.
                menu.findItem(R.id.itemEdit).setVisible(bahamut.useridEquals(data.userid));
                menu.findItem(R.id.itemExpandImage).setVisible(collapseImage);

                // The admin group is visible only in master mode, which has just passed
                // Static.verifyBM.
                menu.findItem(R.id.itemAdminCGroup).setVisible(master);
                String bp;
                if (gpbpStyle == GpBpStyle.GP_BP) {
                    bp = activity.getString(R.string.menu_bp);
                } else {
                    bp = activity.getString(R.string.menu_boo);
                }
                // The BP count is not shown anywhere else in the row, so the menu title is where
                // it appears: the label plus Static.bpLimit of the current bpCount, rebuilt on
                // each open.
                bp += Static.bpLimit(data.bpCount);
                menu.findItem(R.id.itemBp).setTitle(bp);
                // For CO rows this overrides the deletable setting applied above.
                if (style == Style.CO) {
                    menu.findItem(R.id.itemReply).setVisible(false);
                    menu.findItem(R.id.itemDelete).setVisible(false);
                }
                popupMenu.show();
                break;

            case R.id.hidden_button:
                hiddenButton.setVisibility(View.GONE);
                forumView.setVisibility(View.VISIBLE);
                expanded = true;
                // expanded is set before the redraw so that setData's hidden check no longer
                // returns early.
                setData(bsn, master, collapseImage, gpbpStyle, data);
                break;
        }
    }

    /**
     * Long-pressing an image in the body starts an action mode for that image's URL; other long
     * presses return false and fall back to the WebView's default handling.
     */
    @Override
    public boolean onLongClick(View v) {
        WebView.HitTestResult hit = webView.getHitTestResult();
        int type = hit.getType();

        // Both a plain image and an image inside a link give the image URL through getExtra.
        if (type == WebView.HitTestResult.IMAGE_TYPE ||
                type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {

            activity.startActionMode(new ImageActionMode(activity, hit.getExtra()));
            return true;
        }

        return false;
    }

    /**
     * Routes both popup menus; the admin entries are reachable only when the master group was made
     * visible in onClick.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.itemAdminLock:
                adminLock();
                break;
            case R.id.itemAdminDelete:
                adminDelete();
                break;

            case R.id.itemDelete:
                showDeleteConfirmDialog();
                break;

            case R.id.itemToHome:
                Static.openUrl(activity, "http://m.forum-service.example/home/home.php?owner=" + data.userid);
                break;

            case R.id.itemShowPost:
                Intent intent = new Intent(activity, CActivity.class);
                // Opens the thread (board bsn, thread snA) filtered to this reply's author.
                intent.putExtra("topic", new Topic(bsn, data.snA));
                intent.putExtra("author", data.userid);
                activity.startActivity(intent);
                break;

            case R.id.itemMailto:
                Static.openUrl(activity, "http://mailbox.forum-service.example/m/send.php?to=" + data.userid);
                break;

            case R.id.itemExpandImage:
                expandImageAll();
                break;

            case R.id.itemBp:
                gpbp(BP);
                break;

            case R.id.itemReply:
                // post1 type 2 is reply and type 3 is edit; the server's type in the response
                // later picks the request code.
                post1(2);
                break;

            case R.id.itemEdit:
                post1(3);
                break;

            case R.id.itemReport:
                this.showReportConfirmDialog();
                break;

            case R.id.itemAdminMark:
                this.showMarkConfirmDialog();
                break;

            case R.id.itemAdminExtract:
                this.showExtractConfirmDialog();
                break;

            default:
                // Unknown ids return false so the menu's default handling still runs.
                return false;
        }
        return true;
    }

    public Content getData() {
        return data;
    }

    /**
     * 銷毀WebView, 以保留原高度的空白View取代
     */
    public void destroyWebView(OnClickListener l) {
        // Runs only once. It pins both the row's and the container's height to their last measured
        // size, so a list does not jump when the WebView goes.
        if (!destroyed) {
            destroyed = true;
            // Uses the measured height, so the row must have been measured once before this call
            // or the height becomes 0.
            getLayoutParams().height = this.getMeasuredHeight();
            webViewContainer.getLayoutParams().height = webViewContainer.getMeasuredHeight();
            webViewContainer.removeAllViews();
            if (webView != null) {
                webView.removeAllViews();
                webView.destroy();
            }

            // The caller's listener gets the placeholder's clicks, typically to rebuild the row;
            // the tag set in setData tells it which floor was tapped.
            forumEmptyView.setOnClickListener(l);
            webViewContainer.addView(forumEmptyView);
        }
    }

    /**
     * Replaces the whole row with the disabled hidden button showing the floor number and the
     * delete reason, with only the floor number colored: position 12 with reason "spam" shows "#12
     * spam" and colors its first three characters.
     */
    private void deletedStyle() {
        forumView.setVisibility(View.GONE);
        String position = "#" + data.position;
        ForegroundColorSpan color = new ForegroundColorSpan(getResources().getColor(R.color.bahamut_color));
        SpannableString content = new SpannableString(position + " " + data.deleteReason);
        content.setSpan(color, 0, position.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        hiddenButton.setText(content);
        // Disabled so a deleted reply cannot be opened the way a hidden one can.
        hiddenButton.setEnabled(false);
        hiddenButton.setVisibility(View.VISIBLE);
    }

    /**
     * Sends a GP or BP vote. A logged-out user is sent to login and nothing is posted. The toggle
     * vote result comes back asynchronously and only the counter named by the response type
     * changes.
     */
    private void gpbp(final int gpbp) {
        if (!bahamut.isLogged()) {
            bahamut.login(activity);
        } else {
            RequestParams params = new RequestParams();
            params.put("vcode", Static.getCsrfVerifyCode(bahamut));
            params.put("bsn", String.valueOf(bsn));
            params.put("snB", String.valueOf(data.sn));
            // gpbp is GP (1) or BP (2), taken from the button or the menu.
            params.put("t", String.valueOf(gpbp));
            activity.setProgressBarIndeterminateVisibility(true);
            bahamut.post("http://api.forum-service.example/mobile_app/forum/v2/gpbp.php", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int status, Header[] headers, JSONObject json) {
                    try {
                        // A message in the response means no vote was counted; code CODE_GPBP_GAVE
                        // opens the revoke dialog, with the message string passed on as the code
                        // that revokeGPBP sends back.
                        if (json.has("message")) {
                            int code = json.optInt("code");
                            if (code == CODE_GPBP_GAVE) {
                                showRevokeGPBPConfirmDialog(json.getString("message"));
                            } else {
                                Toast.makeText(activity, json.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // The response type, not the requested one, decides which counter goes
                            // up.
                            int type = json.getInt("type");
                            if (type == GP) {
                                // Only the GP count has labels, so only this branch redraws; the
                                // BP count shows up the next time the overflow menu is built.
                                data.gpCount++;
                                setGpView();
                                int msg = gpbpStyle == GpBpStyle.GP_BP ? R.string.gp_done : R.string.push_done;
                                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                                activity.gaSendEvent(R.string.ga_category_interactive, R.string.ga_action_light_interactive, R.string.ga_label_gp);
                            } else if (type == BP) {
                                data.bpCount++;
                                int msg = gpbpStyle == GpBpStyle.GP_BP ? R.string.bp_done : R.string.boo_done;
                                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                                activity.gaSendEvent(R.string.ga_category_interactive, R.string.ga_action_light_interactive, R.string.ga_label_bp);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int status, Header[] headers, Throwable e, JSONObject error) {
                    Toast.makeText(activity, R.string.server_busy, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailure(int status, Header[] headers, String response, Throwable e) {
                    // Failures that arrive as raw text are routed to the JSON overload, so both
                    // shapes show the same server-busy toast.
                    onFailure(status, headers, e, (JSONObject) null);
                }

                @Override
                public void onFinish() {
                    // onFinish clears the indicator after both success and failure.
                    activity.setProgressBarIndeterminateVisibility(false);
                }
            });
        }
    }

    /**
     * Opens the comment list without scrolling to its end.
     */
    public void showCommentDialog() {
        showCommentDialog(false);
    }

    public void showCommentDialog(boolean scrollToBottom) {
        FragmentManager manager = activity.getSupportFragmentManager();
        // Reuses the dialog fragment already registered under DFragment.TAG and builds a new one
        // with this reply's bsn and sn only when none exists.
        DFragment dfragment = (DFragment) manager.findFragmentByTag(DFragment.TAG);
        if (dfragment == null) {
            Bundle args = new Bundle();
            args.putLong("bsn", bsn);
            args.putLong("snB", data.sn);
            args.putBoolean("scrollToBottom", scrollToBottom);
            dfragment = DFragment.newInstance(args);
        }

        // The isAdded check prevents a second show while the dialog is already open, for example
        // after two quick taps.
        if (!dfragment.isAdded()) {
            dfragment.show(manager, DFragment.TAG);
            // 只有CActivity記錄GA事件
            if (activity instanceof CActivity) {
                activity.gaSendEvent(R.string.ga_category_etc_click, R.string.ga_action_c, R.string.ga_label_d);
            }
        }
    }

    /**
     * String.format fills the count into the localized format; for example, a gpCount of 7 gives
     * the format's text with 7 and the button shows "7".
     */
    private void setGpView() {
        String format;
        if (gpbpStyle == GpBpStyle.PUSH_BOO) {
            format = activity.getString(R.string.push_count_format);
        } else {
            format = activity.getString(R.string.gp_count_format);
        }
        gpCountLabel.setText(String.format(format, data.gpCount));
        gpButton.setText(String.valueOf(data.gpCount));
    }

    /**
     * Reports this reply; the CSRF code goes with the request. A message in the response is shown
     * as-is, otherwise the fixed "reported" toast, and parse errors are ignored silently.
     */
    private void report() {
        RequestParams params = new RequestParams();
        params.put("bsn", String.valueOf(bsn));
        params.put("sn", String.valueOf(data.sn));
        params.put("vcode", Static.getCsrfVerifyCode(bahamut));
        activity.setProgressBarIndeterminateVisibility(true);
        bahamut.post("http://api.forum-service.example/mobile_app/forum/v2/post_accuse.php", params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int status, Header[] headers, JSONObject json) {
                        try {
                            if (json.has("message")) {
                                Toast.makeText(activity, json.getString("message"), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(activity, R.string.reported, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onFailure(int status, Header[] headers, Throwable e, JSONObject error) {
                        Toast.makeText(activity, R.string.server_busy, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(int status, Header[] headers, String response, Throwable e) {
                        onFailure(status, headers, e, (JSONObject) null);
                    }

                    @Override
                    public void onFinish() {
                        activity.setProgressBarIndeterminateVisibility(false);
                    }
                });
    }

    /**
     * Withdraws an earlier vote using the code from gpbp's dialog. No progress indicator is shown
     * for this request.
     */
    private void revokeGPBP(String code) {
        RequestParams params = new RequestParams();
        params.put("code", code);
        params.put("bsn", String.valueOf(bsn));
        params.put("snB", String.valueOf(data.sn));
        bahamut.post("http://api.forum-service.example/mobile_app/forum/v1/gpbp_del.php", params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int status, Header[] headers, JSONObject json) {
                        try {
                            if (json.has("message")) {
                                Toast.makeText(activity, json.getString("message"), Toast.LENGTH_SHORT).show();
                            } else {
                                // As in gpbp, the response type picks the counter. The toast is
                                // built as the vote label plus the revoked text, with the label
                                // worded by gpbpStyle.
                                int type = json.getInt("type");
                                String msg = activity.getString(R.string.gpbp_revoked);
                                if (type == GP) {
                                    int text = gpbpStyle == GpBpStyle.GP_BP ?
                                            R.string.menu_gp : R.string.menu_push;
                                    msg = activity.getString(text) + msg;
                                    // Only a GP revoke redraws labels; bpCount changes only in
                                    // memory.
                                    data.gpCount--;
                                    setGpView();
                                } else if (type == BP) {
                                    int text = gpbpStyle == GpBpStyle.GP_BP ?
                                            R.string.menu_bp : R.string.menu_boo;
                                    msg = activity.getString(text) + msg;
                                    data.bpCount--;
                                }
                                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            // Any parse error is reported through the JSON failure path as a
                            // server-busy toast.
                            onFailure(status, headers, e, json);
                        }
                    }

                    @Override
                    public void onFailure(int status, Header[] headers, Throwable e, JSONObject error) {
                        Toast.makeText(activity, R.string.server_busy, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(int status, Header[] headers, String response, Throwable e) {
                        onFailure(status, headers, e, (JSONObject) null);
                    }
                });
    }

    /**
     * Admin mark of this reply; jsn[] is the array-style parameter name, here carrying one sn, and
     * the admin verify code replaces the CSRF code.
     */
    private void mark() {
        RequestParams params = new RequestParams();
        params.put("vcode", Static.getAdminVerifyCode(bahamut));
        params.put("bsn", bsn);
        params.put("jsn[]", data.sn);
        activity.setProgressBarIndeterminateVisibility(true);
        bahamut.post("http://api.forum-service.example/mobile_app/forum/v1/BM_mark.php", params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int status, Header[] headers, JSONObject json) {
                        try {
                            if (json.has("message")) {
                                Toast.makeText(activity, json.getString("message"), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(activity, R.string.admin_mark_done, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onFailure(int status, Header[] headers, String response, Throwable e) {
                        onFailure(status, headers, e, (JSONObject) null);
                    }

                    @Override
                    public void onFailure(int status, Header[] headers, Throwable e, JSONObject error) {
                        Toast.makeText(activity, R.string.server_busy, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFinish() {
                        // The null check guards only the indicator reset; the toasts above use
                        // activity directly.
                        if (activity != null) {
                            activity.setProgressBarIndeterminateVisibility(false);
                        }
                    }
                });
    }

    /**
     * Same request shape as mark with unlock set to 1; only the endpoint and the success text
     * differ.
     */
    private void extract() {
        RequestParams params = new RequestParams();
        params.put("vcode", Static.getAdminVerifyCode(bahamut));
        params.put("bsn", bsn);
        params.put("jsn[]", data.sn);
        params.put("unlock", 1);
        activity.setProgressBarIndeterminateVisibility(true);
        bahamut.post("http://api.forum-service.example/mobile_app/forum/v1/BM_extract.php", params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int status, Header[] headers, JSONObject json) {
                        try {
                            if (json.has("message")) {
                                Toast.makeText(activity, json.getString("message"), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(activity, R.string.admin_extract_done, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onFailure(int status, Header[] headers, String response, Throwable e) {
                        onFailure(status, headers, e, (JSONObject) null);
                    }

                    @Override
                    public void onFailure(int status, Header[] headers, Throwable e, JSONObject error) {
                        Toast.makeText(activity, R.string.server_busy, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFinish() {
                        if (activity != null) {
                            activity.setProgressBarIndeterminateVisibility(false);
                        }
                    }
                });
    }

    /**
     * Admin lock works on the thread, not the reply, so it builds a one-item Topic list from bsn,
     * snA and the reply's title for AdminLockActivity.
     */
    private void adminLock() {
        Topic topic = new Topic(bsn, data.snA);
        topic.title = data.title;
        ArrayList<Topic> items = new ArrayList<Topic>();
        items.add(topic);

        Bundle args = new Bundle();
        args.putParcelableArrayList("items", items);
        args.putLong("bsn", bsn);
        args.putString("listType", "");
        Intent intent = new Intent(activity, AdminLockActivity.class);
        intent.putExtras(args);
        activity.startActivity(intent);
    }

    /**
     * Passes this reply as the only item, along with the delete endpoint in the "api" extra that
     * AdminDeleteActivity is given.
     */
    private void adminDelete() {
        ArrayList<Content> items = new ArrayList<Content>();
        items.add(data);

        Intent intent = new Intent(activity, AdminDeleteActivity.class);
        intent.putExtra("api", "http://api.forum-service.example/mobile_app/forum/v1/BM_delete_c.php");
        intent.putExtra("bsn", bsn);
        intent.putParcelableArrayListExtra("items", items);
        intent.putExtra("listType", "");
        activity.startActivity(intent);
    }

    private void showDeleteConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        int dp20 = Static.dp2px(activity, 20);
        /*
         * Checkbox
         */
        final CheckBox checkbox = new CheckBox(activity);
        checkbox.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        checkbox.setPadding(dp20, dp20, dp20, dp20);
        checkbox.setText(R.string.delete_truth_label);

        // The positive case runs delete and then falls into BUTTON_NEGATIVE, so either button
        // closes the dialog.
        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The checkbox is read when OK is pressed and becomes delete's dt flag.
                        delete(checkbox.isChecked());
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.cancel();
                        break;
                }
            }
        };
        // Not cancelable, so back or an outside tap cannot close it; only the two buttons can.
        builder.setCancelable(false);
        builder.setTitle(R.string.delete_post_confirm);
        builder.setView(checkbox);
        builder.setPositiveButton(R.string.ok, l);
        builder.setNegativeButton(R.string.cancel, l);
        Dialog dialog = builder.create();
        dialog.show();
    }

    private void showMarkConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Runs mark, then falls through to close the dialog the same way cancel
                        // does.
                        mark();
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.cancel();
                        break;
                }
            }
        };
        builder.setCancelable(false);
        builder.setMessage(R.string.admin_mark_confirm);
        builder.setPositiveButton(R.string.ok, l);
        builder.setNegativeButton(R.string.cancel, l);
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Same confirm pattern as the mark dialog, leading to extract.
     */
    private void showExtractConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        extract();
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.cancel();
                        break;
                }
            }
        };
        builder.setCancelable(false);
        builder.setMessage(R.string.admin_extract_confirm);
        builder.setPositiveButton(R.string.ok, l);
        builder.setNegativeButton(R.string.cancel, l);
        Dialog dialog = builder.create();
        dialog.show();
    }

    private void showReportConfirmDialog() {
        // Login is checked before the dialog is even shown, so a logged-out user never sees the
        // confirmation.
        if (!bahamut.isLogged()) {
            bahamut.login(activity);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            report();
                        case DialogInterface.BUTTON_NEGATIVE:
                            dialog.cancel();
                            break;
                    }
                }
            };
            builder.setCancelable(false);
            builder.setMessage(R.string.report_post_confirm);
            builder.setPositiveButton(R.string.ok, l);
            builder.setNegativeButton(R.string.cancel, l);
            Dialog dialog = builder.create();
            dialog.show();
        }
    }

    private void showRevokeGPBPConfirmDialog(final String code) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Passes the code received by gpbp on to revokeGPBP, then falls through to
                        // close the dialog.
                        revokeGPBP(code);
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.cancel();
                        break;
                }
            }
        };
        builder.setCancelable(false);
        builder.setMessage(R.string.revoke_gpbp_confirm);
        builder.setPositiveButton(R.string.ok, l);
        builder.setNegativeButton(R.string.cancel, l);
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Deletes the user's own reply. It requires a non-G style, a nonzero snA and non-null pwd and
     * code on the data, and otherwise throws IllegalArgumentException before any request is made.
     */
    private void delete(boolean dt) {
        // G style或缺少參數時不接受刪除
        if (style == Style.G || data.snA == 0 || data.pwd == null || data.code == null) {
            throw new IllegalArgumentException("bad arguments");
        }

        RequestParams params = new RequestParams();
        params.put("bsn", String.valueOf(bsn));
        params.put("snA", String.valueOf(data.snA));
        params.put("sn", String.valueOf(data.sn));
        params.put("pwd", data.pwd);
        params.put("code", data.code);
        // dt is added only when the checkbox was ticked; unticked sends no dt parameter at all.
        if (dt) {
            params.put("dt", "yes");
        }

        // response
        activity.setProgressBarIndeterminateVisibility(true);
        // Unlike the other requests in this class, this one uses https because it carries pwd and
        // code.
        bahamut.post("https://api.forum-service.example/mobile_app/forum/v1/post_del.php", params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int status, Header[] headers, JSONObject json) {
                        try {
                            if (json.has("message")) {
                                Toast.makeText(activity, json.getString("message"), Toast.LENGTH_SHORT).show();
                            } else {
                                // The server's reason is stored and the deleted bit is set before
                                // deletedStyle, which reads data.deleteReason, so a later setData
                                // also keeps the row in its deleted form.
                                data.deleteReason = json.getString("reason");
                                data.state |= Content.STATE_DELETED;
                                deletedStyle();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int status, Header[] headers, Throwable e, JSONObject error) {
                        Toast.makeText(activity, R.string.server_busy, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(int status, Header[] headers, String response, Throwable e) {
                        onFailure(status, headers, e, (JSONObject) null);
                    }

                    @Override
                    public void onFinish() {
                        activity.setProgressBarIndeterminateVisibility(false);
                    }
                });
    }

    /**
     * Fetches the reply or edit form from the server before opening PostActivity; type 2 asks for
     * reply and 3 for edit. A logged-out user is sent to login instead.
     */
    private void post1(final int type) {
        if (!bahamut.isLogged()) {
            bahamut.login(activity);
        } else {
            // Sent with GET, unlike the POST requests above.
            RequestParams params = new RequestParams();
            params.put("type", String.valueOf(type));
            params.put("bsn", String.valueOf(bsn));
            params.put("snA", String.valueOf(data.snA));
            params.put("sn", String.valueOf(data.sn));
            // A blocking progress dialog is used here rather than the title-bar indicator, and it
            // is hidden in onFinish.
            progress.setMessage(activity.getString(R.string.post_loading));
            progress.show();
            bahamut.get("http://api.forum-service.example/mobile_app/forum/v1/post1.php", params,
                    new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int status, Header[] headers, JSONObject json) {
                            try {
                                if (json.has("message")) {
                                    Toast.makeText(activity, json.getString("message"), Toast.LENGTH_SHORT).show();
                                } else {
                                    Intent intent = new Intent(activity, PostActivity.class);
                                    intent.putExtra("position", data.position);
                                    intent.putExtra("json", json.toString());
                                    // type 2: 回覆, 其餘: 編輯
                                    int requestCode = json.getInt("type") == 2 ? 20 : 30;
                                    // The server's answer travels as its JSON string; a response
                                    // of type 2 uses request code 20 and any other uses 30, so the
                                    // activity's result handler can tell reply from edit.
                                    activity.startActivityForResult(intent, requestCode);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int status, Header[] headers, Throwable e, JSONObject error) {
                            Toast.makeText(activity, R.string.server_busy, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onFailure(int status, Header[] headers, String response, Throwable e) {
                            onFailure(status, headers, e, (JSONObject) null);
                        }

                        @Override
                        public void onFinish() {
                            // progress becomes null once the view is detached, so a late response
                            // does not touch a dismissed dialog.
                            if (progress != null) {
                                progress.hide();
                            }
                        }
                    });
        }
    }

    /**
     * The message type onEvent receives from the bus: an action string plus a Bundle of extras
     * created in the constructor, so putExtra never meets a null bundle.
     */
    public static class Event {
        private String action;
        private Bundle extras;

        public Event(String action) {
            this.action = action;
            this.extras = new Bundle();
        }

        public String getAction() {
            return action;
        }

        /*
         * extras
         */

        public void putExtra(String name, long value) {
            extras.putLong(name, value);
        }

        /**
         * Returns defaultValue when the name is missing; onEvent uses -1 for the ids and 0 for the
         * comment delta.
         */
        public long getLongExtra(String name, long defaultValue) {
            return extras.getLong(name, defaultValue);
        }

        public void putExtra(String name, int value) {
            extras.putInt(name, value);
        }

        public int getIntExtra(String name, int defaultValue) {
            return extras.getInt(name, defaultValue);
        }

        public void putExtra(String name, String value) {
            extras.putString(name, value);
        }

        /**
         * Returns null when the name was never put, as Bundle.getString does.
         */
        public String getStringExtra(String name) {
            return extras.getString(name);
        }
    }
}
