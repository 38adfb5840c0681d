/*
 * Hosts a rich-text editor page, loaded from a bundled HTML asset into a WebView, for writing a
 * new forum topic (type 1), a reply (type 2) or an edit (type 3). Toolbar buttons, pickers and
 * dialogs drive the page through javascript: URLs, mostly calling document.execCommand. The page
 * calls back through a JavaScript interface that forwards its calls to a Handler, so that work
 * runs on the main thread. After the page loads, init reads the JSON arguments into fields and
 * starts a repeating draft save. Posting asks the page to convert its content, then validates it
 * and sends it in postContent. Picked, captured or shared images are scaled, uploaded, and the
 * returned URL is inserted as an img tag.
 */
package tw.com.lanvotix.android.forum;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.lanvotix.android.account.BahamutAccount;
import tw.com.lanvotix.android.forum.data.Content;
import tw.com.lanvotix.android.forum.data.Subboard;
import tw.com.lanvotix.android.forum.data.Topic;
import tw.com.lanvotix.android.forum.editor.ColorPickerAdapter;
import tw.com.lanvotix.android.forum.editor.EmotionPickerAdapter;
import tw.com.lanvotix.android.truth.TruthChooserActivity;
import tw.com.lanvotix.android.truth.data.Truth;
import tw.com.lanvotix.android.util.BaseFragment;
import tw.com.lanvotix.android.view.CommonWebView;

public class PostFragment extends BaseFragment
	implements AdapterView.OnItemClickListener,
		View.OnClickListener,
		PopupMenu.OnMenuItemClickListener,
		DialogInterface.OnClickListener {

	/**
	 * Name under which the JavaScript interface is exposed to the page; the injected scripts call
	 * its post method through this name.
	 */
	public static final String JS_INTERFACE_NAME = "BahamutJs";
	/**
	 * Preferences key holding one saved draft; drafts() writes it and a successful post removes
	 * it.
	 */
	public static final String PREFS_KEY_DRAFTS = "editor_drafts";
	public static final String TAG = "forum_post";
	/**
	 * What codes for PostHandler: post converted content, show the toolbar after a click in the
	 * page, and run the periodic draft save.
	 */
	public static final int MESSAGE_POST = 1;
	public static final int MESSAGE_CLICK = 2;
	public static final int MESSAGE_SAVE_DRAFTS = 3;
	/**
	 * Request codes that onActivityResult uses to tell camera, gallery and chooser results apart.
	 */
	public static final int REQUEST_CAMERA = 1;
	public static final int REQUEST_GALLERY = 2;
	public static final int REQUEST_TRUTH_LIST = 3;
	/**
	 * Delay between draft saves; the first save is scheduled after the page loads, then each
	 * MESSAGE_SAVE_DRAFTS schedules the next.
	 */
	public static final int DRAFTS_SAVE_TICK = 20 * 1000;	// 20 seconds
	/**
	 * The longer side of every uploaded image is scaled to this many pixels.
	 */
	private static final int RESIZE_TARGET = 1024;			// 1024px

	private FragmentActivity activity;
	private BahamutAccount bahamut;
	private SharedPreferences prefs;
	private Handler handler;
	private CommonWebView webView;
	private EditText titleEdit;
	private View container;
	private ProgressDialog progress;

	private View toolbar;
	private HorizontalScrollView toolbarScrollView;
	private View pickerContainer;
	private GridView emotionPicker;
	private GridView colorPicker;
	private PopupMenu popupMenuSize;
	private PopupMenu popupMenuImage;
	private Spinner subboardSpinner;
	private Spinner tagSpinner;
	private MenuItem postMenu;

	/**
	 * Set in init from the JSON argument and sent with every post request.
	 */
	private String code;
	private String pwd;
	/**
	 * Taken from the "position" argument and returned unchanged in the result of a successful
	 * edit.
	 */
	private int position;
	/**
	 * 1, 2 or 3, choosing the set-up branch in init, the request fields in postContent and the
	 * result built on success.
	 */
	private int postType;
	private long bsn;
	private long snA;
	private long snB;
	/**
	 * Subboard sent with an edit when the subboard spinner is hidden.
	 */
	private int subboardId;

	/**
	 * Arguments must carry a "json" string and a "position" int; a "sharedData" bundle is optional
	 * and read only for type 1.
	 */
	public static final PostFragment newInstance(Bundle args) {
		PostFragment fragment = new PostFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept in fields because the later page, dialog and network callbacks use them.
		activity = getActivity();
		bahamut = BahamutAccount.getInstance(activity);
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		setHasOptionsMenu(true);
		return inflater.inflate(R.layout.forum_post, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		toolbar = view.findViewById(R.id.toolbar);
		container = view.findViewById(R.id.container);
		titleEdit = (EditText) view.findViewById(R.id.title);
		subboardSpinner = (Spinner) view.findViewById(R.id.subboard);
		tagSpinner = (Spinner) view.findViewById(R.id.tag);
		pickerContainer = view.findViewById(R.id.picker_container);
		colorPicker = (GridView) view.findViewById(R.id.color_picker);
		emotionPicker = (GridView) view.findViewById(R.id.emotion_picker);
		webView = (CommonWebView) view.findViewById(R.id.web_view);

		colorPicker.setOnItemClickListener(this);
		emotionPicker.setOnItemClickListener(this);
		subboardSpinner.setPromptId(R.string.subboard_prompt);

		colorPicker.setAdapter(new ColorPickerAdapter(activity));
		emotionPicker.setAdapter(new EmotionPickerAdapter());
		initToolbar(view);

		// Created before the JavaScript interface, which keeps its own reference to it.
		handler = new PostHandler();
		webView.addJavascriptInterface(new ForumPostJavascriptInterface(handler, prefs), JS_INTERFACE_NAME);
		// Returning true for every URL blocks navigation, so the editor page stays loaded.
		webView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return true;
			}

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// init must wait for the page, because it calls the page's init function; a bad or
				// missing JSON field throws, and the activity is then finished.
				try {
					init();
					// Starts the draft-save loop, which runs until onDestroyView removes all
					// messages.
					handler.sendEmptyMessageDelayed(MESSAGE_SAVE_DRAFTS, DRAFTS_SAVE_TICK);
				}
				catch (Exception e) {
					e.printStackTrace();
					activity.finish();
				}
			}
		});
		webView.loadUrl("file:///android_asset/editor.html");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		((LinearLayout) webView.getParent()).removeView(webView);
		webView.removeJavascriptInterface(JS_INTERFACE_NAME);
		webView.removeAllViews();
		webView.destroy();
		webView = null;

		// Cancels the pending draft-save message so the loop stops with the view.
		handler.removeCallbacksAndMessages(null);
		handler = null;

		if (progress != null) {
			progress.cancel();
			progress = null;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_post, menu);
		postMenu = menu.findItem(R.id.itemPost);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case R.id.itemPost:
				// The page converts its content and calls post; when emptyContent is set it passes
				// '', which postContent rejects as empty.
				webView.loadUrl("javascript:" +
					JS_INTERFACE_NAME + ".post(emptyContent ? '' : new Bahacode().convert())");
				result = true;
				break;

			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQUEST_CAMERA:
				if (resultCode == Activity.RESULT_OK) {
					// The camera writes to the fixed file passed as EXTRA_OUTPUT in startCamera,
					// so the result intent is not read.
					Uri uri = Uri.fromFile(getUploadFile());
					processImageAndUpload(uri);
				}
				break;

			case REQUEST_GALLERY:
				if (resultCode == Activity.RESULT_OK)
					processImageAndUpload(data.getData());
				break;

			case REQUEST_TRUTH_LIST:
				if (resultCode == Activity.RESULT_OK) {
					// Each chosen entry becomes an img followed by two line breaks; two entries
					// give two such blocks in one insert.
					ArrayList<Truth> list = data.getParcelableArrayListExtra("list");
					if (list.size() > 0) {
						StringBuilder html = new StringBuilder();
						for (Truth truth: list)
							html.append("<img src=\"" + truth.url + "\"><br><br>");
						execCommand("inserthtml", html.toString());
					}
				}
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (parent.getId()) {
			case R.id.color_picker:
				// The color string comes from the holder that the color adapter stores as the cell
				// tag.
				final String color = ((ColorPickerAdapter.Holder) view.getTag()).color;
				execCommand("forecolor", color);
				Static.showSoftKeyboard(activity, webView);
				break;

			case R.id.emotion_picker:
				// Emotion images are numbered from 1, so grid position 0 inserts 1.gif.
				String imgUrl = "http://img.forum.example/editor/emotion/" + (position + 1) + ".gif";
				String html = "<img src=\"" + imgUrl + "\">";
				execCommand("inserthtml", html);
				break;
		}
		// Any pick closes the picker.
		pickerContainer.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.done:
				hideToolbar();
				break;

			case R.id.editor_image:
				popupMenuImage.show();
				break;

			case R.id.editor_emotion:
				showEmotionPicker();
				break;

			case R.id.editor_insert_url:
				showInsertUrlDialog();
				break;

			case R.id.editor_bold:
				execCommand("bold", null);
				break;

			case R.id.editor_italic:
				execCommand("italic", null);
				break;

			case R.id.editor_underline:
				execCommand("underline", null);
				break;

			case R.id.editor_textsize:
				popupMenuSize.show();
				break;

			case R.id.editor_textcolor:
				showColorPicker();
				break;

			case R.id.editor_delete:
				execCommand("delete", null);
				break;
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.itemPicture: startGallery(); break;
			case R.id.itemCamera: startCamera(); break;
			case R.id.itemTruth: showTruthList(); break;
			// HTML font sizes 2 to 6, from small to super large, as execCommand fontsize expects.
			case R.id.itemSmall: execCommand("fontsize", String.valueOf(2)); break;
			case R.id.itemMedium: execCommand("fontsize", String.valueOf(3)); break;
			case R.id.itemLarge: execCommand("fontsize", String.valueOf(4)); break;
			case R.id.itemVeryLarge: execCommand("fontsize", String.valueOf(5)); break;
			case R.id.itemSuperLarge: execCommand("fontsize", String.valueOf(6)); break;
			default: return false;
		}
		return true;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
			// Only the positive button loads the draft; cancelling leaves it stored.
			case DialogInterface.BUTTON_POSITIVE:
				// Backslashes are escaped first so the escapes added next are not doubled;
				// newlines become \n escapes and carriage returns are dropped, so the string stays
				// one valid JavaScript literal. Example: it's becomes it\'s.
				String content = prefs.getString(PREFS_KEY_DRAFTS, "")
					.replace("\\", "\\\\")
					.replace("'", "\\'")
					.replaceAll("\\n", "\\\\n")
					.replaceAll("\\r", "");
				webView.loadUrl("javascript:init('" + content + "');");
				break;
		}
	}

	private void init() throws JSONException {
		// The JSON must hold type, bsn, pwd, code and board_title; a missing key throws
		// JSONException, which onPageFinished handles by finishing the activity.
		JSONObject json = new JSONObject(getArguments().getString("json"));
		postType = json.getInt("type");
		bsn = json.getLong("bsn");
		pwd = json.getString("pwd");
		code = json.getString("code");
		// snA and snB default to 0 when absent.
		snA = json.has("snA") ? json.getLong("snA") : 0;
		snB = json.has("snB") ? json.getLong("snB") : 0;
		subboardId = json.has("snB") ? json.getInt("subbsn_num") : 0;
		activity.setTitle(String.format(getString(R.string.editor_post_on), json.getString("board_title")));
		position = getArguments().getInt("position");

		// Stays null when the JSON has no "subboards" array.
		SubboardAdapter adapter = null;
		String drafts = prefs.getString(PREFS_KEY_DRAFTS, null);
		if (json.has("subboards")) {
			ArrayList<Subboard> subboards = new ArrayList<Subboard>();
			JSONArray subboardsJson = json.getJSONArray("subboards");
			for (int i = 0; i < subboardsJson.length(); i++)
				subboards.add(new Subboard(subboardsJson.getJSONObject(i)));
			adapter = new SubboardAdapter(activity, subboards);
		}

		int screenName = 0;
		switch (postType) {
			case 1:
				subboardSpinner.setAdapter(adapter);
				// performClick is posted so the dropdown opens after the spinner is laid out.
				subboardSpinner.post(new Runnable() {
					public void run() {
						subboardSpinner.performClick();
					}
				});

				if (getArguments().containsKey("sharedData")) {
					Bundle sharedData = getArguments().getBundle("sharedData");
					if (sharedData.containsKey(Intent.EXTRA_TEXT)) {
						String text = sharedData.getString(Intent.EXTRA_TEXT);

						// A short video link with an 11-character id becomes a placeholder image
						// that carries the embed URL in data-movie and shows a thumbnail; only
						// when no such link is found are general web URLs wrapped in anchors.
						Pattern youtube = Pattern.compile("https?://youtu\\.be/([a-zA-Z0-9-_]{11})");
						String youtubeRepl = "<img data-movie=\"http://www.youtube.com/embed/$1\" " +
							"src=\"http://i1.ytimg.com/vi/$1/hqdefault.jpg\" height=\"349\" width=\"560\">";
						if (youtube.matcher(text).find())
							text = text.replaceAll(youtube.toString(), youtubeRepl);
						else if (Patterns.WEB_URL.matcher(text).find())
						    text = text.replaceAll(Patterns.WEB_URL.toString(), "<a href=\"$0\">$0</a>");

						text = text.replace("\\", "\\\\");
						text = text.replace("'", "\\'");
						// Shared plain text turns its newlines into <br> here, whereas drafts and
						// preface keep them as \n escapes.
						text = text.replaceAll("\\n", "<br>");
						text = text.replaceAll("\\r", "");
						webView.loadUrl("javascript:init('" + text + "');");
					}
					else if (sharedData.containsKey(Intent.EXTRA_STREAM)) {
						Uri uri = sharedData.getParcelable(Intent.EXTRA_STREAM);
						processImageAndUpload(uri);
					}
				}
				else if (drafts != null)
					showDraftsConfirmDialog();

				screenName = R.string.ga_post_post;
				break;

			case 2:
			case 3:
				// Existing content for reply or edit, escaped below the same way as a draft before
				// it is given to the page.
				String content = json.getString("preface");
				titleEdit.setText(json.getString("title"));
				titleEdit.setEnabled(json.getBoolean("title_editable"));
				tagSpinner.setVisibility(View.GONE);
				if (json.getBoolean("subbsn_editable")) {
					// getPosition matches by title; positions include the prompt that
					// SubboardAdapter inserts at index 0.
					int pos = adapter.getPosition(json.getString("subbsn_title"));
					subboardSpinner.setAdapter(adapter);
					subboardSpinner.setSelection(pos);
				}
				else
					subboardSpinner.setVisibility(View.GONE);

				if (!content.isEmpty()) {
					content = content.replace("\\", "\\\\");
					content = content.replace("'", "\\'");
					content = content.replaceAll("\\n", "\\\\n");
					content = content.replaceAll("\\r", "");
					webView.loadUrl("javascript:init('" + content + "');");
				}

				if (drafts != null)
					showDraftsConfirmDialog();

				if (postType == 2) {
					screenName = R.string.ga_post_reply;
				}
				else {
					screenName = R.string.ga_post_edit;
				}
				break;
		}
		// screenName stays 0 for any type other than 1, 2 or 3.
		gaSendScreen(screenName);
	}

	/**
	 * Returns false when the press was used to close the picker or the toolbar, checked in that
	 * order, and true only when neither is open.
	 */
	public boolean onBackPressed() {
		boolean result = false;
		if (pickerContainer.getVisibility() == View.VISIBLE)
			pickerContainer.setVisibility(View.GONE);
		else {
			if (toolbar.getVisibility() == View.VISIBLE)
				hideToolbar();
			else
				result = true;
		}
		return result;
	}

	public void saveDrafts() {
		// Runs the page's saveDrafts function; the stored text is written only through drafts() on
		// the JavaScript interface.
		webView.loadUrl("javascript:saveDrafts();");
	}

	private void initToolbar(View view) {
		view.findViewById(R.id.editor_bold).setOnClickListener(this);
		view.findViewById(R.id.editor_italic).setOnClickListener(this);
		view.findViewById(R.id.editor_underline).setOnClickListener(this);
		view.findViewById(R.id.editor_textcolor).setOnClickListener(this);
		view.findViewById(R.id.editor_emotion).setOnClickListener(this);
		view.findViewById(R.id.editor_delete).setOnClickListener(this);
		view.findViewById(R.id.editor_insert_url).setOnClickListener(this);
		view.findViewById(R.id.done).setOnClickListener(this);

		View textSizeAction = view.findViewById(R.id.editor_textsize);
		textSizeAction.setOnClickListener(this);
		View imageAction = view.findViewById(R.id.editor_image);
		imageAction.setOnClickListener(this);
		toolbarScrollView = (HorizontalScrollView) view.findViewById(R.id.scroll_view);

		popupMenuImage = new PopupMenu(activity, imageAction);
		popupMenuImage.inflate(R.menu.forum_editor_popupmenu_image);
		popupMenuImage.setOnMenuItemClickListener(this);
		// The camera item is hidden on devices that lack the camera feature.
		boolean hasCamera = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
		popupMenuImage.getMenu().findItem(R.id.itemCamera).setVisible(hasCamera);

		popupMenuSize = new PopupMenu(activity, textSizeAction);
		popupMenuSize.inflate(R.menu.forum_editor_popupmenu_size);
		popupMenuSize.setOnMenuItemClickListener(this);
	}

	private void showDraftsConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(R.string.editor_load_drafts);
		builder.setNegativeButton(R.string.cancel, this);
		builder.setPositiveButton(R.string.ok, this);
		builder.show();
	}

	private void showTruthList() {
		Intent intent = new Intent(activity, TruthChooserActivity.class);
		startActivityForResult(intent, REQUEST_TRUTH_LIST);
	}

	/**
	 * Reached through MESSAGE_CLICK; it hides the title and spinner container and the post menu
	 * item while the toolbar is shown.
	 */
	private void showToolbar() {
		pickerContainer.setVisibility(View.GONE);
		if (toolbar.getVisibility() != View.VISIBLE) {
			toolbar.setVisibility(View.VISIBLE);
			container.setVisibility(View.GONE);
			// postMenu is set in onCreateOptionsMenu, so the options menu must exist before this
			// runs.
			postMenu.setVisible(false);

			// The toolbar scrolls fully right at once, then back to the left 600 ms later.
			toolbarScrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
			toolbarScrollView.postDelayed(new Runnable() {
				public void run() {
					toolbarScrollView.fullScroll(HorizontalScrollView.FOCUS_LEFT);
				}
			}, 600);
		}
	}

	private void hideToolbar() {
		// The guard makes repeated calls do nothing; this reverses each change that showToolbar
		// makes.
		if (toolbar.getVisibility() != View.GONE) {
			toolbar.setVisibility(View.GONE);
			container.setVisibility(View.VISIBLE);
			pickerContainer.setVisibility(View.GONE);
			postMenu.setVisible(true);
			Static.hideSoftKeyboard(activity, webView);
		}
	}

	private void showColorPicker() {
		// Only one of the two grids is visible at a time, and the keyboard is hidden while a grid
		// is shown.
		pickerContainer.setVisibility(View.VISIBLE);
		colorPicker.setVisibility(View.VISIBLE);
		emotionPicker.setVisibility(View.GONE);
		Static.hideSoftKeyboard(activity, webView);
	}

	private void showEmotionPicker() {
		pickerContainer.setVisibility(View.VISIBLE);
		colorPicker.setVisibility(View.GONE);
		emotionPicker.setVisibility(View.VISIBLE);
		Static.hideSoftKeyboard(activity, webView);
	}

	private void showInsertUrlDialog() {
		View view = LayoutInflater.from(activity).inflate(R.layout.dialog_insert_url, null);
		EditText edit = (EditText) view.findViewById(R.id.edit_insert_url);
		InsertUrlOnClickListener listener = new InsertUrlOnClickListener(edit);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.editor_insert_url);
		builder.setView(view);
		builder.setNegativeButton(R.string.cancel, listener);
		builder.setPositiveButton(R.string.ok, listener);
		builder.show();
	}

	private void execCommand(String command, String value) {
		// escape the value so it stays inside the JavaScript string literal
		value = value == null ? "null" : "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'";
		webView.loadUrl("javascript:document.execCommand" + "('" + command + "', false, " + value + ");");
	}

	private void startCamera() {
		Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The path is the same on every capture, so each photo overwrites the previous one.
		intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getUploadFile()));
		startActivityForResult(intentCamera, REQUEST_CAMERA);
	}

	private void startGallery() {
		Intent intentGallery = new Intent(Intent.ACTION_GET_CONTENT);
		intentGallery.setType("image/*");
		intentGallery.addCategory(Intent.CATEGORY_OPENABLE);
		startActivityForResult(Intent.createChooser(intentGallery, null), REQUEST_GALLERY);
	}

	private void processImageAndUpload(Uri uri) {
		// The progress dialog is hidden on load failure here or in the upload's onFinish.
		showProgressDialog(R.string.uploading);
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.cacheInMemory(false);
		builder.cacheOnDisk(true);
		// Applies EXIF orientation and caches on disk only, not in memory.
		builder.considerExifParams(true);

		ImageLoader.getInstance().loadImage(uri.toString(), builder.build(), new ImageLoadingListener() {
			public void onLoadingStarted(String imageUri, View view) {}

			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				try {
					Toast.makeText(activity, R.string.upload_image_failed, Toast.LENGTH_SHORT).show();
					progress.hide();
				}
				catch (Exception e) {}
			}

			public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
				Bitmap resized = null;
				// Scales the longer side to RESIZE_TARGET and keeps the aspect ratio: 4000x3000
				// gives a ratio of 0.75 and 1024x768, and 3000x4000 gives 768x1024. Smaller images
				// are scaled up (500x400 gives 1024x819), and square ones take the else branch and
				// come out 1024x1024.
				int w = bitmap.getWidth();
				int h = bitmap.getHeight();
				if (w > h) {
					double ratio = (double) h / (double) w;
					int dh = (int) (RESIZE_TARGET * ratio);
					resized = Bitmap.createScaledBitmap(bitmap, RESIZE_TARGET, dh, false);
				}
				else {
					double ratio = (double) w / (double) h;
					int dw = (int) (RESIZE_TARGET * ratio);
					resized = Bitmap.createScaledBitmap(bitmap, dw, RESIZE_TARGET, false);
				}
				// createScaledBitmap can return the same bitmap when the size already matches, so
				// the source is recycled only when a new bitmap was made.
				if (resized != bitmap)
					bitmap.recycle();

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// Encoded as JPEG at quality 100 in memory, then sent as the upic1 stream.
				resized.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				upload(new ByteArrayInputStream(bos.toByteArray()));
			}
			
			public void onLoadingCancelled(String imageUri, View view) {}
		});	
	}

	private void upload(InputStream is) {
		RequestParams params = new RequestParams();
		params.put("upic1", is);
		params.put("vcode", Static.getCsrfVerifyCode(bahamut));
		// The timeout is raised to 60 s for the upload and restored to the default in onFinish.
		bahamut.setClientTimeout(60 * 1000);
		bahamut.post("http://api.forum.example/mobile_app/app/v2/truth_upload.php", params, new JsonHttpResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
				try {
					// A "message" field carries the server's error text; otherwise the first entry
					// of imgUrls is used.
					if (json.has("message"))
						Toast.makeText(activity, json.getString("message"),
							Toast.LENGTH_SHORT).show();
					else {
						String imageUrl = json.getJSONArray("imgUrls").getString(0);
						final String html = "<img src=\"" + imageUrl + "\"><br><br>";
						// With the toolbar open the image is inserted at the caret; otherwise it
						// is handed to the page's init function.
						if (toolbar.getVisibility() == View.VISIBLE)
							execCommand("inserthtml", html);
						else
							webView.loadUrl("javascript:init('" +
								html.replace("\\", "\\\\").replace("'", "\\'") + "');");
					}
				}
				catch (Exception e) {
					// Missing fields or other errors while reading the response show the same
					// failure toast.
					onFailure(statusCode, headers, e, json);
					e.printStackTrace();
				}
			}

			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Toast.makeText(activity, R.string.upload_image_failed, Toast.LENGTH_SHORT).show();
			}

			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				onFailure(statusCode, headers, throwable, (JSONObject) null);
			}

			public void onFinish() {
				// Wrapped in try because progress can be null once the view has been destroyed.
				try {
					bahamut.setClientTimeout(BahamutAccount.DEFAULT_TIMEOUT);
					progress.hide();
				}
				catch (Exception e) {}
			}
		});
	}

	private void showProgressDialog(int resId) {
		// One dialog is created and reused, with only its message changing.
		if (progress == null) {
			progress = new ProgressDialog(activity);
			progress.setIndeterminate(true);
		}
		progress.setMessage(getString(resId));
		progress.show();
	}

	private void postContent(String content) {
		String title = titleEdit.getText().toString();
		if (title.replaceAll("[ \u3000]", "").isEmpty()) {
			titleEdit.requestFocus();
			Toast.makeText(activity, R.string.no_title_notice, Toast.LENGTH_SHORT).show();
		}
		else if (content.isEmpty())
			Toast.makeText(activity, R.string.no_content_notice, Toast.LENGTH_SHORT).show();
		else {
			RequestParams params = new RequestParams();
			params.put("code", code);
			params.put("pwd", pwd);
			params.put("bsn", String.valueOf(bsn));
			params.put("rtecontent", content);

			switch (postType) {
				case 1:
					// Position 0 is the prompt entry that SubboardAdapter inserts, so a real
					// subboard must be chosen.
					if (subboardSpinner.getSelectedItemPosition() == 0) {
						Toast.makeText(activity, R.string.no_subboard_notice, Toast.LENGTH_SHORT).show();
						subboardSpinner.performClick();
						return;
					}
					else {
						params.put("type", "1");
						params.put("title", title);
						// getSelectedItemId returns the subboard's sn through
						// SubboardAdapter.getItemId.
						params.put("nsubbsn", String.valueOf(subboardSpinner.getSelectedItemId()));
						// Tag positions start at 0 but are sent from 1, so the first tag is sent
						// as 1.
						params.put("subject", String.valueOf(tagSpinner.getSelectedItemPosition() + 1));
					}
					break;

				case 2:
					params.put("type", "2");
					params.put("snA", String.valueOf(snA));
					params.put("title", title);
					break;

				case 3:
					// An edit keeps the original subboard unless the spinner is visible, meaning
					// subbsn_editable was true.
					int subboard = subboardId;
					if (subboardSpinner.getVisibility() == View.VISIBLE) {
						if (subboardSpinner.getSelectedItemPosition() == 0) {
							Toast.makeText(activity, R.string.no_subboard_notice, Toast.LENGTH_SHORT).show();
							subboardSpinner.performClick();
							return;
						}
						subboard = (int) subboardSpinner.getSelectedItemId();
					}
					params.put("snA", String.valueOf(snA));
					params.put("snB", String.valueOf(snB));
					params.put("type", "3");
					params.put("title", title);
					params.put("nsubbsn", String.valueOf(subboard));
					break;

				// An unknown type sends nothing.
				default: return;
			}

			// The cookie carries the pwd value and is added to the account before the request.
			BasicClientCookie cookie = new BasicClientCookie("ckFROUM_MPOST", String.valueOf(pwd));
			cookie.setDomain(".forum.example");
			cookie.setPath("/");
			bahamut.addRequestCookie(cookie);

			showProgressDialog(R.string.progressText);
			// Disabled until onFinish, so the post cannot be sent twice while a request is
			// running.
			postMenu.setEnabled(false);
			bahamut.post("http://api.forum.example/mobile_app/forum/v1/post2.php", params, new JsonHttpResponseHandler() {
				public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
					try {
						if (json.has("message"))
							Toast.makeText(activity, json.getString("message"), Toast.LENGTH_SHORT).show();
						else {
							switch (postType) {
								case 1:
									Intent dataNew = new Intent();
									dataNew.putExtra("topic", new Topic(json));
									activity.setResult(Activity.RESULT_OK, dataNew);
									gaSendEvent(R.string.ga_category_interactive, R.string.ga_action_post, R.string.ga_label_post);
									break;

								case 2:
									Intent dataReply = new Intent();
									dataReply.putExtra("content", new Content(json));
									activity.setResult(Activity.RESULT_OK, dataReply);
									gaSendEvent(R.string.ga_category_interactive, R.string.ga_action_post, R.string.ga_label_reply);
									break;

								case 3:
									Intent dataEdit = new Intent();
									dataEdit.putExtra("content", new Content(json));
									dataEdit.putExtra("position", position);
									activity.setResult(Activity.RESULT_OK, dataEdit);
									break;
							}
							// The draft is cleared only after a successful post, just before
							// finishing.
							prefs.edit().remove(PREFS_KEY_DRAFTS).commit();
							activity.finish();
						}
					}
					catch (Exception e) {
						onFailure(statusCode, headers, e, json);
						e.printStackTrace();
					}
				}

				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					Toast.makeText(activity, R.string.server_busy, Toast.LENGTH_SHORT).show();
				}

				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					onFailure(statusCode, headers, throwable, (JSONObject) null);
				}

				public void onFinish() {
					postMenu.setEnabled(true);
					if (progress != null)
						progress.hide();
				}
			});
		}
	}

	private File getUploadFile() {
		File dir;
		// Uses external storage when it is mounted and the cache directory otherwise; the file
		// name is always the same.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			dir = new File(Environment.getExternalStorageDirectory(), "bahamut");
		else
			dir = activity.getCacheDir();
		if (!dir.exists())
			dir.mkdirs();
		return new File(dir, "truth_upload");
	}

	class InsertUrlOnClickListener implements DialogInterface.OnClickListener {
		private EditText edit;

		public InsertUrlOnClickListener(EditText edit) {
			this.edit = edit;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					String url = edit.getText().toString();
					Matcher matcher = Patterns.WEB_URL.matcher(url);
					if (!matcher.matches())
						Toast.makeText(activity, R.string.editor_insert_url_warning, Toast.LENGTH_SHORT).show();
					else {
						if (url.matches("^https?://(?:.+?)\\.(?i:jpg|jpeg|png|gif)$")) {
							String img = "<img src=\"" + url + "\"><br><br>";
							execCommand("inserthtml", img);
						}
						else
							execCommand("createlink", url);
					}
					break;
			}
		}
	}

	/**
	 * Inserts a prompt entry at index 0 of the list it is given, changing the caller's list, so
	 * spinner positions run one ahead of the JSON order. Locked subboards are disabled and drawn
	 * disabled in the dropdown, and each item id is the subboard's sn.
	 */
	class SubboardAdapter extends ArrayAdapter<String> {
		private List<Subboard> subboards;

		public SubboardAdapter(Context context, List<Subboard> subboards) {
			super(context, android.R.layout.simple_spinner_item);

			subboards.add(0, new Subboard(context.getString(R.string.subboard_prompt)));
			this.subboards = subboards;
			for (int i = 0; i < subboards.size(); i++)
				add(subboards.get(i).title);
			setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		}

		@Override
		public boolean isEnabled(int position) {
			return !subboards.get(position).locked;
		}

		@Override
		public long getItemId(int position) {
			return subboards.get(position).sn;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			View view = super.getDropDownView(position, convertView, parent);
			view.setEnabled(isEnabled(position));
			return view;
		}
	}

	/**
	 * Created on the main thread in onViewCreated, so every branch runs there; MESSAGE_SAVE_DRAFTS
	 * schedules itself again, so the loop ends only when messages are removed.
	 */
	class PostHandler extends Handler {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MESSAGE_POST:
					String bahacode = (String) msg.obj;
					postContent(bahacode);
					break;

				case MESSAGE_CLICK:
					showToolbar();
					break;

				case MESSAGE_SAVE_DRAFTS:
					PostFragment.this.saveDrafts();
					sendEmptyMessageDelayed(MESSAGE_SAVE_DRAFTS, DRAFTS_SAVE_TICK);
					break;
			}
		}
	}

	/**
	 * Its methods are called from the page; post and click only send Handler messages, so UI work
	 * happens on the Handler's thread.
	 */
	class ForumPostJavascriptInterface {
		private Handler handler;
		private SharedPreferences prefs;

		public ForumPostJavascriptInterface(Handler handler, SharedPreferences prefs) {
			this.handler = handler;
			this.prefs = prefs;
		}

		@JavascriptInterface
		public void post(String bahacode) {
			// The converted content travels as the message obj and reaches postContent.
			Message msg = handler.obtainMessage(MESSAGE_POST, bahacode);
			handler.sendMessage(msg);
		}

		@JavascriptInterface
		public void click() {
			handler.sendEmptyMessage(MESSAGE_CLICK);
		}

		@JavascriptInterface
		public void drafts(String html, boolean emptyContent) {
			// Only non-empty content is saved, so an empty editor never clears a stored draft.
			if (!emptyContent && !html.trim().isEmpty())
				prefs.edit().putString(PREFS_KEY_DRAFTS, html).commit();
		}
	}
}
