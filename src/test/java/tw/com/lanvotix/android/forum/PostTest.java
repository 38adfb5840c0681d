/*
 * Drives PostActivity's editor and the screens that open it, under Robolectric. Robolectric's
 * WebView runs no script, so the tests play editor.html's part. They fire onPageFinished, then
 * call the ForumPostJavascriptInterface registered under PostFragment.JS_INTERFACE_NAME as the
 * page would, and read what the Java side sends back as the last loaded javascript: URL. Results
 * go back to the opener by passing the editor's result intent to receiveResult with the recorded
 * request. After that, the opener's screen and the ForumServer's topics, floors and uploads are
 * checked. shownBoard carries the board screen from puzzleBoard into p9, which posts from it
 * again.
 */
package tw.com.lanvotix.android.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Header;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import forumstub.ForumServer;
import tw.com.lanvotix.android.forum.data.Board;
import tw.com.lanvotix.android.forum.data.Topic;
import tw.com.lanvotix.android.forum.view.ForumView;
import tw.com.lanvotix.android.truth.TruthChooserActivity;
import tw.com.lanvotix.android.truth.data.Truth;

/** Posting jobs P1-P10: the editor's Java side, driven as editor.html would drive it. */
@RunWith(RobolectricTestRunner.class)
public class PostTest {

    /**
     * Board id used by puzzleBoard and topic(), and in the checks of what the server stored.
     */
    private static final long PUZZLE = 60076;
    /**
     * What the Java side loads when Post is chosen. It only asks the page for content; each
     * page(editor).post(...) call then plays the page's answer.
     */
    private static final String POST_JS = "javascript:BahamutJs.post(emptyContent ? '' : new Bahacode().convert())";

    private ForumServer server;

    @Before
    public void setUp() {
        server = Screen.server();
    }

    @Test
    public void p1PostsANewTopicBelowThePinnedOnes() {
        Screen.logIn("alice");
        BActivity board = puzzleBoard();
        board.findViewById(R.id.post).performClick();
        // The post button starts the editor for result; started() waits for that start and hands
        // back the intent and request code.
        IntentForResult start = started(board);
        PostActivity editor = editor(start.intent);
        assertEquals("Post on Puzzle Games", editor.getTitle().toString());
        Spinner tag = editor.findViewById(R.id.tag);
        // The tag spinner offers one entry per forum_tag string.
        assertEquals(editor.getResources().getStringArray(R.array.forum_tag).length, tag.getCount());

        // Choosing Post only sends POST_JS; the checks run in post(), which is fed below by hand.
        shadowOf(editor).clickMenuItem(R.id.itemPost);
        assertEquals(POST_JS, lastJs(editor));
        // The checks run in order: title, then content, then subboard. Each post() stops at the
        // first missing field with a toast.
        page(editor).post("");
        assertToast("Please enter a title.");
        ((EditText) editor.findViewById(R.id.title)).setText("Mirror puzzles");
        page(editor).post("");
        assertToast("Please write some content.");
        page(editor).post("[b]Mirrors[/b] everywhere");
        assertToast("Please choose a subboard.");

        ((Spinner) editor.findViewById(R.id.subboard)).setSelection(2);   // Guides (sn 2)
        // Tag index 1 is stored as subject 2, as checked on the server below.
        tag.setSelection(1);
        page(editor).post("[b]Mirrors[/b] everywhere");
        // The editor finishes only once the server has taken the post.
        Screen.waitFor(editor::isFinishing);

        List<Map<String, Object>> topics = server.topics(PUZZLE);
        // The new topic is the last one in the board's topic list on the server.
        Map<String, Object> topic = topics.get(topics.size() - 1);
        assertEquals("Mirror puzzles", topic.get("title"));
        assertEquals(2L, topic.get("subboard"));
        assertEquals(2L, topic.get("subject"));
        assertEquals("[b]Mirrors[/b] everywhere", server.floors(PUZZLE, (Long) topic.get("snA")).get(0).get("content"));

        // Returning RESULT_OK makes the board reload. The new topic must sit below the pinned
        // "Board rules and welcome" and above the older guide.
        shadowOf(board).receiveResult(start.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        Screen.settle(300, 3000);
        String text = Screen.text(board);
        assertTrue(text, text.indexOf("Board rules and welcome") < text.indexOf("Mirror puzzles"));
        assertTrue(text, text.indexOf("Mirror puzzles") < text.indexOf("Guide: solving the lighthouse level"));
    }

    @Test
    public void p2RepliesFromTheTopicBarAndFromAFloorMenu() {
        Screen.logIn("carol");
        CActivity topic = topic(1002);
        topic.findViewById(R.id.reply).performClick();
        IntentForResult start = started(topic);
        PostActivity editor = editor(start.intent);
        // A reply's title is "Re: " plus the topic's title.
        assertEquals("Re: Best puzzle games of the year?", ((EditText) editor.findViewById(R.id.title)).getText().toString());
        page(editor).post("Sliding gardens, again.");
        Screen.waitFor(editor::isFinishing);
        shadowOf(topic).receiveResult(start.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        // Topic 1002 had four floors, so the reply becomes #5 and the last-page button reads "Last
        // (5)". get(4) is that fifth floor on the server.
        Screen.waitFor(() -> Screen.text(topic).contains("#5"));
        assertTrue(Screen.text(topic).contains("Last (5)"));
        assertEquals("Sliding gardens, again.", server.floors(PUZZLE, 1002).get(4).get("content"));

        // a floor's menu quotes that floor
        floorMenu(topic, 5).onMenuItemClick(menuItem(R.id.itemReply));
        // A reply from a floor's menu uses request code 20, and the editor opens with that floor
        // quoted in a blockquote through init.
        start = started(topic);
        assertEquals(20, start.requestCode);
        editor = editor(start.intent);
        assertTrue(lastJs(editor), lastJs(editor).startsWith("javascript:init('<blockquote>Carol wrote: Sliding gardens, again."));
        page(editor).post("[quote]Carol wrote: Sliding gardens, again.[/quote]\nAnd mirrors.");
        Screen.waitFor(editor::isFinishing);
        shadowOf(topic).receiveResult(start.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        Screen.waitFor(() -> Screen.text(topic).contains("#6"));
        assertTrue(Screen.text(topic).contains("Last (6)"));
        assertEquals(6, server.floors(PUZZLE, 1002).size());
    }

    @Test
    public void p3EditingTheFirstFloorRetitlesTheTopic() {
        Screen.logIn("alice");
        CActivity topic = topic(1002);
        // Editing floor 1 uses request code 30 and leaves the title field enabled, so the topic's
        // title can change with it.
        floorMenu(topic, 1).onMenuItemClick(menuItem(R.id.itemEdit));
        IntentForResult start = started(topic);
        assertEquals(30, start.requestCode);
        PostActivity editor = editor(start.intent);
        EditText title = editor.findViewById(R.id.title);
        assertTrue(title.isEnabled());
        assertTrue(lastJs(editor).startsWith("javascript:init('Which puzzle games"));
        title.setText("Best puzzle games of 2015");
        page(editor).post("Which puzzle games did you enjoy most in 2015?");
        Screen.waitFor(editor::isFinishing);
        shadowOf(topic).receiveResult(start.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        Screen.waitFor(() -> Screen.text(topic).contains("Best puzzle games of 2015"));
        // Topic 1002 is at index 1 of the board's topic list on the server; both its title and its
        // first floor's content are replaced.
        assertEquals("Best puzzle games of 2015", server.topics(PUZZLE).get(1).get("title"));
        assertEquals("Which puzzle games did you enjoy most in 2015?", server.floors(PUZZLE, 1002).get(0).get("content"));
    }

    @Test
    public void p4FormatsTextAndInsertsLinks() {
        PostActivity editor = newTopicEditor();
        View toolbar = editor.findViewById(R.id.toolbar);
        // A click from the page shows the formatting toolbar and hides the container.
        page(editor).click();
        Screen.settle(100, 1000);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.container).getVisibility());

        editor.findViewById(R.id.editor_bold).performClick();
        // Each format button loads a document.execCommand call as a javascript: URL.
        assertEquals("javascript:document.execCommand('bold', false, null);", lastJs(editor));
        editor.findViewById(R.id.editor_textsize).performClick();
        PopupMenu size = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(size).getOnMenuItemClickListener().onMenuItemClick(size.getMenu().findItem(R.id.itemLarge));
        // The Large menu item maps to fontsize '4'.
        assertEquals("javascript:document.execCommand('fontsize', false, '4');", lastJs(editor));

        // An image URL becomes inserthtml of an img tag followed by two br. Its apostrophe is
        // escaped with a backslash so the single-quoted script string stays intact.
        insertUrl(editor, "http://img.forum.example/pic/it's.png");
        assertEquals("javascript:document.execCommand('inserthtml', false, '<img src=\"http://img.forum.example/pic/it\\'s.png\"><br><br>');", lastJs(editor));
        // A URL that does not end as an image becomes createlink; "abc" is refused with a toast.
        insertUrl(editor, "http://www.forum.example/rules");
        assertEquals("javascript:document.execCommand('createlink', false, 'http://www.forum.example/rules');", lastJs(editor));
        insertUrl(editor, "abc");
        assertToast("Please enter a link.");

        // Back closes the toolbar first, then asks before leaving
        editor.onBackPressed();
        // The first Back only hides the toolbar and shows no dialog; the second asks before
        // leaving.
        assertEquals(View.GONE, toolbar.getVisibility());
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        editor.onBackPressed();
        assertTrue(dialog("Leave the editor? Your draft will be saved.").isShowing());
    }

    @Test
    public void p5ColourPickerColoursTheSelection() {
        PostActivity editor = newTopicEditor();
        page(editor).click();
        editor.findViewById(R.id.editor_textcolor).performClick();
        GridView colours = editor.findViewById(R.id.color_picker);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.picker_container).getVisibility());
        assertEquals(View.VISIBLE, colours.getVisibility());
        String[] table = editor.getResources().getStringArray(R.array.color_table);
        // Red is looked up by value in color_table, so its grid position follows the table.
        int red = java.util.Arrays.asList(table).indexOf("#FF0000");
        assertEquals(table.length, colours.getAdapter().getCount());
        // Picking a colour sends forecolor with that table value and closes picker_container.
        tap(colours, red);
        assertEquals("javascript:document.execCommand('forecolor', false, '#FF0000');", lastJs(editor));
        assertEquals(View.GONE, editor.findViewById(R.id.picker_container).getVisibility());
    }

    @Test
    public void p6EmotionPickerInsertsTheIcon() {
        PostActivity editor = newTopicEditor();
        page(editor).click();
        editor.findViewById(R.id.editor_emotion).performClick();
        GridView emotions = editor.findViewById(R.id.emotion_picker);
        assertEquals(View.VISIBLE, emotions.getVisibility());
        // 43 icons, with resource names running e01 to e43 by index + 1: index 2 is e03 and index
        // 42 is e43.
        assertEquals(43, emotions.getAdapter().getCount());
        assertEquals("e03", editor.getResources().getResourceEntryName((Integer) emotions.getAdapter().getItem(2)));
        assertEquals("e43", editor.getResources().getResourceEntryName((Integer) emotions.getAdapter().getItem(42)));
        // Tapping index 2 inserts emotion 3.gif, again index + 1, with no trailing br.
        tap(emotions, 2);
        assertEquals("javascript:document.execCommand('inserthtml', false, '<img src=\"http://img.forum.example/editor/emotion/3.gif\">');", lastJs(editor));
        assertEquals(View.GONE, editor.findViewById(R.id.picker_container).getVisibility());
    }

    /**
     * Native graphics mode makes Bitmap encode and decode real pixels, which the scaled sizes
     * below rely on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void p7GalleryPhotoIsScaledUploadedAndInserted() throws Exception {
        PostActivity editor = newTopicEditor();
        page(editor).click();
        editor.findViewById(R.id.editor_image).performClick();
        PopupMenu image = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(image).getOnMenuItemClickListener().onMenuItemClick(image.getMenu().findItem(R.id.itemPicture));
        IntentForResult gallery = started(editor);
        Intent pick = gallery.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        File photo = new File(editor.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 3000×2000 photo is uploaded as 1024×682: the long side becomes 1024 and 2000 ×
            // 1024 / 3000 = 682.67 keeps its whole part.
            Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(editor).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Scaling and upload run asynchronously; the wait ends once the img is inserted.
        Screen.waitFor(() -> lastJs(editor).contains("inserthtml"));

        Map<String, Object> upload = server.uploads("alice").get(0);
        assertEquals("javascript:document.execCommand('inserthtml', false, '<img src=\"" + upload.get("url") + "\"><br><br>');", lastJs(editor));
        assertEquals(1024L, upload.get("width"));
        assertEquals(682L, upload.get("height"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void p7CameraPhotoIsScaledUploadedAndInserted() throws Exception {
        // Declares a camera on the device before the editor is built, ahead of choosing the Camera
        // item.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        PostActivity editor = newTopicEditor();
        page(editor).click();
        editor.findViewById(R.id.editor_image).performClick();
        PopupMenu image = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(image).getOnMenuItemClickListener().onMenuItemClick(image.getMenu().findItem(R.id.itemCamera));
        IntentForResult camera = started(editor);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera writes to the EXTRA_OUTPUT Uri, so the photo is put there and the result
        // intent is null.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            Bitmap.createBitmap(2000, 3000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(editor).receiveResult(camera.intent, Activity.RESULT_OK, null);
        Screen.waitFor(() -> lastJs(editor).contains("inserthtml"));

        Map<String, Object> upload = server.uploads("alice").get(0);
        assertEquals("javascript:document.execCommand('inserthtml', false, '<img src=\"" + upload.get("url") + "\"><br><br>');", lastJs(editor));
        // A portrait 2000×3000 photo scales the same way with the sides swapped, giving 682×1024.
        assertEquals(682L, upload.get("width"));
        assertEquals(1024L, upload.get("height"));
    }

    @Test
    public void p8AlbumPickerInsertsTheChosenUploads() {
        PostActivity editor = newTopicEditor();
        // 21 uploads: one more than the 20 the first page shows, so page 2 holds one.
        uploadPictures(21);
        page(editor).click();
        editor.findViewById(R.id.editor_image).performClick();
        PopupMenu image = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(image).getOnMenuItemClickListener().onMenuItemClick(image.getMenu().findItem(R.id.itemTruth));
        IntentForResult start = started(editor);
        assertEquals(TruthChooserActivity.class.getName(), start.intent.getComponent().getClassName());

        // recreated (a rotation) while page 1 is in flight: the new chooser fetches it again
        ActivityController<TruthChooserActivity> controller = Robolectric.buildActivity(TruthChooserActivity.class, start.intent);
        // Screen.whileServerWaits holds the request while setup and recreate run, so the rebuilt
        // chooser must fetch page 1 itself.
        Screen.whileServerWaits(() -> controller.setup().recreate());
        TruthChooserActivity chooser = controller.get();
        GridView grid = chooser.findViewById(R.id.grid_view);
        Screen.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 20);
        // scrolling to the end fetches page 2
        chooser.onScrollStateChanged(grid, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        // With first 15, 5 visible and 20 total, 15 + 5 reaches the end, which fetches page 2.
        chooser.onScroll(grid, 15, 5, 20);
        Screen.waitFor(() -> grid.getAdapter().getCount() == 21);

        Screen.settle(100, 1000);
        // Grid positions 0 and 2 hold uploads 20 and 18, the newest first; the result keeps the
        // order of selection.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        assertTrue(Screen.text(chooser).contains("2 selected"));
        chooser.getActionBar().getCustomView().findViewById(R.id.done).performClick();
        assertTrue(chooser.isFinishing());
        Intent result = shadowOf(chooser).getResultIntent();
        ArrayList<Truth> chosen = result.getParcelableArrayListExtra("list");
        List<Map<String, Object>> uploads = server.uploads("alice");
        assertEquals(uploads.get(20).get("url"), chosen.get(0).url);
        assertEquals(uploads.get(18).get("url"), chosen.get(1).url);

        shadowOf(editor).receiveResult(start.intent, Activity.RESULT_OK, result);
        // Each chosen picture becomes an img with two br, in the order chosen.
        assertEquals("javascript:document.execCommand('inserthtml', false, '<img src=\"" + chosen.get(0).url
                + "\"><br><br><img src=\"" + chosen.get(1).url + "\"><br><br>');", lastJs(editor));
    }

    @Test
    public void p9DraftsAreKeptOfferedAndDroppedAfterPosting() {
        PostActivity editor = newTopicEditor();
        // Back with no toolbar open asks; its positive button asks the page for its drafts through
        // saveDrafts().
        editor.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("javascript:saveDrafts();", lastJs(editor));
        // The page's answer with false finishes the editor.
        page(editor).drafts("It's <b>mine</b>", false);   // as the page answers saveDrafts()
        assertTrue(editor.isFinishing());
        // A later empty answer with true must not wipe the draft stored under editor_drafts.
        page(editor).drafts("", true);                     // an empty editor keeps the draft
        assertEquals("It's <b>mine</b>", PreferenceManager.getDefaultSharedPreferences(editor).getString("editor_drafts", null));

        // The board screen from newTopicEditor, kept by puzzleBoard.
        BActivity board = shownBoard;
        board.findViewById(R.id.post).performClick();
        IntentForResult start = started(board);
        PostActivity again = editor(start.intent);
        // The offer is looked up among all shown dialogs, since the sub-board chooser opens too.
        AlertDialog offer = dialog("Load the saved draft?");   // under the sub-board chooser
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting loads the draft through init, with its apostrophe escaped.
        assertEquals("javascript:init('It\\'s <b>mine</b>');", lastJs(again));

        ((EditText) again.findViewById(R.id.title)).setText("Mine");
        ((Spinner) again.findViewById(R.id.subboard)).setSelection(1);
        page(again).post("It's [b]mine[/b]");
        Screen.waitFor(again::isFinishing);
        // A successful post removes editor_drafts.
        assertNull(PreferenceManager.getDefaultSharedPreferences(again).getString("editor_drafts", null));
    }

    @Test
    public void p9OpenEditorSavesItsDraftEveryTick() {
        PostActivity editor = newTopicEditor();
        // Idling the main looper for one DRAFTS_SAVE_TICK sends saveDrafts(). The second idle,
        // after a bold command, shows it repeats, and the editor stays open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PostFragment.DRAFTS_SAVE_TICK));
        assertEquals("javascript:saveDrafts();", lastJs(editor));
        editor.findViewById(R.id.editor_bold).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PostFragment.DRAFTS_SAVE_TICK));
        assertEquals("javascript:saveDrafts();", lastJs(editor));
        assertFalse(editor.isFinishing());
    }

    @Test
    public void p10SharedLinkOpensTheEditorOnTheChosenBoard() {
        Screen.logIn("alice");
        // Shared text with a short video link, which must arrive in the editor as an embed.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "see https://youtu.be/abcdefghijk");
        MyBoardChooserActivity chooser = Robolectric.buildActivity(MyBoardChooserActivity.class, share).setup().get();
        Screen.waitFor(() -> Screen.text(chooser).contains("Anime Talk"));
        android.widget.ListView list = Screen.find(chooser.getWindow().getDecorView(), android.widget.ListView.class);
        // The board row is found by its text; row stays -1 if no laid-out child shows Puzzle
        // Games.
        int row = -1;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains("Puzzle Games")) row = i;
        }
        // The child index plus the first visible position gives the adapter position.
        list.performItemClick(list.getChildAt(row), row + list.getFirstVisiblePosition(), 0);
        Intent boardIntent = started(chooser).intent;
        BActivity board = Robolectric.buildActivity(BActivity.class, boardIntent).setup().get();
        // The board screen started from the chooser opens the editor on its own; started(board)
        // waits for that.
        PostActivity editor = editor(started(board).intent);
        assertEquals("Post on Puzzle Games", editor.getTitle().toString());
        // The link becomes an img with a data-movie embed URL and a thumbnail, both built from the
        // id abcdefghijk, at 560×349.
        assertEquals("javascript:init('see <img data-movie=\"http://www.youtube.com/embed/abcdefghijk\" "
                + "src=\"http://i1.ytimg.com/vi/abcdefghijk/hqdefault.jpg\" height=\"349\" width=\"560\">');", lastJs(editor));
    }

    // ---------------------------------------------------------------- helpers

    private BActivity shownBoard;

    /**
     * Builds the board screen for PUZZLE from a "board" extra and waits for its pinned topic. It
     * then keeps the screen in shownBoard for p9.
     */
    private BActivity puzzleBoard() {
        Board board = new Board(PUZZLE);
        board.title = "Puzzle Games";
        Intent intent = new Intent().putExtra("board", board);
        BActivity activity = Robolectric.buildActivity(BActivity.class, intent).setup().get();
        Screen.waitFor(() -> Screen.text(activity).contains("Board rules and welcome"));
        shownBoard = activity;
        return activity;
    }

    /** alice's new-topic editor, opened from the board's post button. */
    private PostActivity newTopicEditor() {
        // Logs alice in before the board is built, so that the editor opens under alice.
        Screen.logIn("alice");
        BActivity board = puzzleBoard();
        board.findViewById(R.id.post).performClick();
        return editor(started(board).intent);
    }

    private CActivity topic(long snA) {
        // Opens the topic screen with the board title as "title" and waits for floor #1.
        Intent intent = new Intent().putExtra("topic", new Topic(PUZZLE, snA)).putExtra("title", "Puzzle Games");
        CActivity activity = Robolectric.buildActivity(CActivity.class, intent).setup().get();
        Screen.waitFor(() -> Screen.text(activity).contains("#1"));
        return activity;
    }

    private static IntentForResult started(Activity activity) {
        // peek does not consume, so polling leaves the start in place until get takes it.
        Screen.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** The editor, with its page loaded (Robolectric's WebView loads nothing, so its client is told). */
    private static PostActivity editor(Intent intent) {
        PostActivity editor = Robolectric.buildActivity(PostActivity.class, intent).setup().get();
        WebView web = editor.findViewById(R.id.web_view);
        // The editor must load the bundled editor.html; since nothing loads, onPageFinished is
        // called by hand.
        assertEquals("file:///android_asset/editor.html", shadowOf(web).getLastLoadedUrl());
        web.getWebViewClient().onPageFinished(web, "file:///android_asset/editor.html");
        Screen.settle(100, 1000);
        return editor;
    }

    /** The object editor.html calls as BahamutJs. */
    private static PostFragment.ForumPostJavascriptInterface page(PostActivity editor) {
        WebView web = editor.findViewById(R.id.web_view);
        // The object registered on the WebView under JS_INTERFACE_NAME; calling its methods plays
        // the page's calls into Java.
        return (PostFragment.ForumPostJavascriptInterface) shadowOf(web).getJavascriptInterface(PostFragment.JS_INTERFACE_NAME);
    }

    private static String lastJs(PostActivity editor) {
        // Settles first so that any load queued on the main looper has run before the last URL is
        // read.
        Screen.settle(50, 1000);
        return shadowOf((WebView) editor.findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    private static void assertToast(String text) {
        Screen.settle(50, 1000);
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    private static AlertDialog dialog(String message) {
        // Searches every shown dialog, not just the latest, and compares messages as strings.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) return (AlertDialog) d;
        }
        throw new AssertionError("no dialog " + message);
    }

    private static void insertUrl(PostActivity editor, String url) {
        editor.findViewById(R.id.editor_insert_url).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Insert a link", shadowOf(dialog).getTitle().toString());
        ((EditText) dialog.findViewById(R.id.edit_insert_url)).setText(url);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void tap(GridView grid, int position) {
        // The cell is built from the adapter with no convertView, so the tap does not need the
        // grid's children; the id passed equals the position.
        View view = grid.getAdapter().getView(position, null, grid);
        grid.performItemClick(view, position, position);
    }

    /** Opens the overflow menu of the floor at a position; returns the listener it calls. */
    private static PopupMenu.OnMenuItemClickListener floorMenu(CActivity topic, int position) {
        // Matches each ForumView by the position in its data, the floor number shown as #n, and
        // opens that floor's overflow popup.
        for (ForumView floor : Screen.findAll(topic.getWindow().getDecorView(), ForumView.class)) {
            if (floor.getData() != null && floor.getData().position == position) {
                floor.findViewById(R.id.overflow).performClick();
                return shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener();
            }
        }
        throw new AssertionError("no floor #" + position);
    }

    private static android.view.MenuItem menuItem(int id) {
        // Reads the latest popup, so it must follow the floorMenu call that opened it.
        return ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(id);
    }

    private static String texts(View view) {
        StringBuilder b = new StringBuilder();
        // Joins the text of every TextView Screen.findAll returns, empty ones included.
        for (TextView t : Screen.findAll(view, TextView.class)) b.append(t.getText()).append('\n');
        return b.toString();
    }

    /** Uploads small pictures for the logged-in user through the app's own client, as P7 does. */
    private static void uploadPictures(int count) {
        // Counts successful callbacks; the loop waits for each before sending the next, so the
        // server stores them in order of i.
        AtomicInteger done = new AtomicInteger();
        for (int i = 0; i < count; i++) {
            RequestParams params = new RequestParams();
            // Each three-byte body differs only in its last byte, i.
            params.put("upic1", new ByteArrayInputStream(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) i}));
            tw.com.lanvotix.android.account.BahamutAccount.getInstance(RuntimeEnvironment.getApplication())
                    .post("http://api.forum.example/mobile_app/app/v2/truth_upload.php", params, new AsyncHttpResponseHandler() {
                        public void onSuccess(int status, Header[] headers, byte[] body) {
                            done.incrementAndGet();
                        }

                        public void onFailure(int status, Header[] headers, byte[] body, Throwable error) {
                            // A failed upload throws an AssertionError from the callback.
                            throw new AssertionError(error);
                        }
                    });
            // An effectively final copy for the lambda, since i itself changes.
            int expected = i + 1;
            Screen.waitFor(() -> done.get() == expected);
        }
    }
}
