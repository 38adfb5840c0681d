package tw.com.lanvotix.android.account;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaStore;

/**
 * Test support, registered for every test in robolectric.properties: does the media provider's
 * part of MediaStore.scanFile, which Robolectric cannot run (no "media" provider answers its
 * "scan_file" call): the framework asks it for an EXTRA_OUTPUT file URI when an app that targets
 * below 30 starts ACTION_IMAGE_CAPTURE, and this answers with the file's own URI, so the camera
 * writes where the app asked.
 */
@Implements(MediaStore.class)
public class HostMediaStore extends ShadowMediaStore {

    @Implementation
    protected static Uri scanFile(ContentResolver resolver, File file) {
        return Uri.fromFile(file);
    }
}
