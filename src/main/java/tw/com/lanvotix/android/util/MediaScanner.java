/*
 * Asks the system media scanner to index one file. The constructor connects, the connect callback
 * starts the scan and the completion callback disconnects. No MIME type is passed, so the scanner
 * infers it from the file extension.
 */
package tw.com.lanvotix.android.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

	private File image;
	private MediaScannerConnection msConnection;
	
	public MediaScanner(Context context, File image) {
		
		this.image = image;
		msConnection = new MediaScannerConnection(context, this);
		msConnection.connect();
	}
	
	@Override
	public void onMediaScannerConnected() {
		msConnection.scanFile(image.getAbsolutePath(), null);
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		msConnection.disconnect();	
	}
}
