package tw.com.lanvotix.android.view;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

/**
 * Shows the page's load progress on the ProgressBar that is the web view's parent's second child,
 * the same bar CommonWebViewClient hides when the page finishes. Any other layout is silently
 * ignored.
 */
public class CommonWebChromeClient extends WebChromeClient {

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		super.onProgressChanged(view, newProgress);

		try {
			ViewGroup parent = (ViewGroup) view.getParent();
			View child = parent.getChildAt(1);
			if (child instanceof ProgressBar) {
				ProgressBar progress = (ProgressBar) child;
				progress.setProgress(newProgress);
				progress.setVisibility(newProgress < 100 ? View.VISIBLE : View.INVISIBLE);
			}
		} catch (Exception e) {

		}
	}
}
