/*
 * Action-mode menu for one image URL that shares the link or saves the image to a "forumapp"
 * folder on external storage. A save copies from the image loader's disk cache when the image is
 * there. Otherwise it downloads with the account's HTTP client and shows a progress dialog until
 * the request finishes. Each saved file is passed to MediaScanner. The dialog is made in
 * onCreateActionMode, so downloads depend on that having run.
 */
package tw.com.lanvotix.android.util;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ShareActionProvider;
import android.widget.Toast;

import com.loopj.android.http.BinaryHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.http.Header;

import tw.com.lanvotix.android.forum.R;

public class ImageActionMode implements ActionMode.Callback {

	private BaseActivity activity;
	private String url;
	private File image;
	private ProgressDialog progress;
	
	public ImageActionMode(BaseActivity activity, String url) {
		this.activity = activity;
		this.url = url;
	}
	
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// The share provider gets a plain-text intent holding the URL itself, not the image bytes.
		mode.getMenuInflater().inflate(R.menu.image_actionmode, menu);
		
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, url);
		intent.setType("text/plain");
		MenuItem item = menu.findItem(R.id.itemShare);
		ShareActionProvider actionProvider = (ShareActionProvider)item.getActionProvider();
		actionProvider.setShareIntent(intent);
		
		//init progress dialog
		progress = new ProgressDialog(activity);
		progress.setMessage(activity.getString(R.string.downloading));
		progress.setCancelable(false);
		progress.setIndeterminate(true);
		
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Returning false tells the framework the menu was not changed.
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		
		boolean value = false;
		
		switch(item.getItemId()) {
		
			// Only download is handled here. Share is served by its action provider, so other
			// items return false.
			case R.id.itemDownload:
				downloadImage(url);
				value = true;
		}
		
		return value;
	}
	
	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// progress is nulled here while a download may still be running, which is why onFinish
		// wraps its cancel in a try.
		progress.cancel();
		progress = null;
	}
	
	/**
	 * Copies src into the folder in 8 KB chunks under fileName, then scans the result. An
	 * unmounted storage or any IO exception shows a failure toast, and try-with-resources closes
	 * both streams even on error.
	 */
	public void downloadImage(File src, String fileName) {
		
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))	{
			Toast.makeText(activity, R.string.download_fail, Toast.LENGTH_SHORT).show();
			return;
		}
		
		try {
			File dir = new File(Environment.getExternalStorageDirectory(), "forumapp");
			if(!dir.exists())
				dir.mkdirs();

			byte buffer[] = new byte[8192];
			File image = new File(dir, fileName);
			
			try (FileInputStream in = new FileInputStream(src);
					FileOutputStream out = new FileOutputStream(image)) {
				int size;
				
				while((size = in.read(buffer, 0, buffer.length)) != -1)
					out.write(buffer, 0, size);
			}
			new MediaScanner(activity, image);
			Toast.makeText(activity, R.string.download_complete, Toast.LENGTH_SHORT).show();
			
		} catch (Exception e) {
			Toast.makeText(activity, R.string.download_fail, Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}	
	}
	
	/**
	 * The file name is the URL's last path segment, so ".../a/b/pic.jpg" saves as "pic.jpg" and
	 * overwrites any file with that name.
	 */
	public void downloadImage(String imageUrl) {
		
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))	{
			Toast.makeText(activity, R.string.download_fail, Toast.LENGTH_SHORT).show();
			return;
		}
		
		//已在快取中則直接複製，否則重新下載
		File cache = DiskCacheUtils.findInCache(imageUrl, ImageLoader.getInstance().getDiscCache());
		if(cache != null) {
			Uri uri = Uri.parse(imageUrl);
			downloadImage(cache, uri.getLastPathSegment());
			
		} else {
			// The target goes into the image field so the async callback can write to it.
			progress.show();
			
			try {
				File dir = new File(Environment.getExternalStorageDirectory(), "forumapp");
				if(!dir.exists())
					dir.mkdirs();
				
				Uri uri = Uri.parse(imageUrl);
				String fileName = uri.getLastPathSegment();
				image = new File(dir, fileName);
				
			} catch(Exception e) {
				progress.cancel();
				Toast.makeText(activity, R.string.download_fail, Toast.LENGTH_SHORT).show();
				return;
			}
		
			// Responses with any other content type are rejected by the handler and end in
			// onFailure.
			String[] allowedContentTypes = { "image/png", "image/jpeg", "image/gif" };
			activity.getBahamut().get(imageUrl, new BinaryHttpResponseHandler(allowedContentTypes) {
	    	    
	    	    @Override
	    	    public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
	    	        try {
	        	        // The body arrives whole in memory, so it is written in one call.
	        	        try (FileOutputStream out = new FileOutputStream(image)) {
	        	        	out.write(binaryData);
	        	        }
	        	        new MediaScanner(activity, image);
	        	        Toast.makeText(activity, R.string.download_complete, Toast.LENGTH_SHORT).show();
	        	        
	    	        } catch (Exception e) {
	    	        	Toast.makeText(activity, R.string.download_fail, Toast.LENGTH_SHORT).show();
	    	        	e.printStackTrace();
	    	        }
	    	    }
	    	    
	    	    @Override
	    	    public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
	    	    	Toast.makeText(activity, R.string.download_fail, Toast.LENGTH_SHORT).show();
	    	    }
	    	    
	    	    @Override
	    	    public void onFinish() {
	    	    	// onFinish runs after success or failure. The try covers progress having been
	    	    	// nulled by onDestroyActionMode.
	    	    	try {
	    	    		progress.cancel();
	    	    	} catch (Exception e) {}
	    	    }
	    	});
		}
	}
}
