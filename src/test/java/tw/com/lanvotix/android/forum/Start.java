package tw.com.lanvotix.android.forum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import forumstub.ForumServer;

/**
 * The start (README): runs ForumApplication and the launcher ForumActivity under Robolectric
 * against the in-process server replacement, prints the window's text and writes a screenshot.
 * With -Dstart.url=URL the activity gets that URL as an ACTION_VIEW intent; each screen the app
 * starts from there is started in turn.
 * Run: mvn -q test -Dtest=Start [-Dstart.url=URL]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        ForumServer.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForumActivity.class);
        String url = System.getProperty("start.url", "");
        if (!url.isEmpty()) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(url));
        }
        Activity activity = Robolectric.buildActivity(ForumActivity.class, intent).setup().get();
        Screen.settle(2500, 30000);
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null && next.getComponent() != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            activity = Robolectric.buildActivity(type, next).setup().get();
            Screen.settle(2500, 30000);
        }
        System.out.println("== " + activity.getClass().getSimpleName() + " shows:");
        System.out.println(Screen.text(activity));
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("start.png", "target/start.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png);
    }
}
