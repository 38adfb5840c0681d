/*
 * Takes every URL load away from the WebView. A Google redirect link is first reduced to its q
 * target, and the URL then goes to an internal Intent from Static when one exists, or to
 * Static.openUrl otherwise. It also hides a ProgressBar sibling when a page finishes and shows
 * load errors as a toast.
 */
package tw.com.lanvotix.android.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.net.URLDecoder;

import tw.com.lanvotix.android.forum.Static;

public class CommonWebViewClient extends WebViewClient {
	public final static int REQ_START_STANDALONE_PLAYER = 12345;
	public final static int REQ_RESOLVE_SERVICE_MISSING = 23456;

	private Activity activity;

	public CommonWebViewClient(Activity activity) {
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		try {
			// unwrap Google redirect links to their real target
			Uri uri = Uri.parse(url);
			// A URL with no host or path makes getHost() or getPath() return null; the exception
			// is caught and the URL is used unchanged.
			if (
				uri.getHost().equals("www.google.com")
					&&
				uri.getPath().equals("/url")
					&&
				uri.getQueryParameter("q") != null
			) {
				url = URLDecoder.decode(uri.getQueryParameter("q"), "UTF-8");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		Intent intent = Static.getInternalIntent(activity, url);
		if (intent == null) {
			Static.openUrl(activity, url);
		} else {
			activity.startActivity(intent);
		}

		// Returning true keeps the WebView from loading the URL itself.
		return true;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);

		try {
			ViewGroup parent = (ViewGroup) view.getParent();
			// Expects the progress bar as the second child of the WebView's parent; any other
			// layout is skipped silently by the empty catch.
			View progress = parent.getChildAt(1);
			if (progress instanceof ProgressBar)
				progress.setVisibility(View.INVISIBLE);
		} catch (Exception e) {

		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		Toast.makeText(activity, description, Toast.LENGTH_SHORT).show();
	}
}
