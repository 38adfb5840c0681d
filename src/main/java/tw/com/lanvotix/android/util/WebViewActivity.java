/*
 * Shows the page named by the intent's "url" extra in a WebView with JavaScript, DOM storage, zoom
 * and an app cache. On a fresh start it copies the account's login cookies into the WebView's
 * cookie store, but only for http(s) URLs on allowed hosts. Links that Static.getInternalIntent
 * maps to an intent open that screen instead. Back walks the WebView history before leaving, and a
 * long back press closes the page at once.
 */
package tw.com.lanvotix.android.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.util.List;
import java.util.Locale;

import org.apache.http.cookie.Cookie;

import tw.com.lanvotix.android.forum.R;
import tw.com.lanvotix.android.forum.Static;

public class WebViewActivity extends BaseActivity {

	private WebView webView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		
		webView = (WebView)findViewById(R.id.web_view);
		webView.setWebViewClient(new InternalWebViewClient());
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
			
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setPluginState(WebSettings.PluginState.OFF);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		settings.setDisplayZoomControls(false);
		settings.setBuiltInZoomControls(true);
		settings.setSupportZoom(true);
		
		String appCachePath = getCacheDir().getAbsolutePath();
		settings.setAppCachePath(appCachePath);
		settings.setAllowFileAccess(true);
		settings.setAppCacheEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		// Skipped when the activity is recreated with saved state, so the cookie copy and first
		// load happen once.
		if(savedInstanceState == null) {
			String url = getIntent().getStringExtra("url");
			List<Cookie> cookies = getBahamut().getCookies();
			
			//將登入cookie同步至WebView
			CookieSyncManager.createInstance(this);
			CookieManager cm = CookieManager.getInstance();
			
			if(isForumUrl(url)) {
				for(int i = 0; i < cookies.size(); i++) {
					
					Cookie cookie = cookies.get(i);
					String cookieString = cookie.getName() + "=" + cookie.getValue() + ";domain=" + Uri.parse(url).getHost() + ";path=/;";
					cm.setCookie(url, cookieString);
				}
			}
			
			// Requests a sync of the cookie store before the page loads.
			CookieSyncManager.getInstance().sync();
			
			webView.loadUrl(url);
		}
	}
	
	private static boolean isForumUrl(String url) {
		
		if(url == null)
			return false;
		
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		String host = uri.getHost();
		if(scheme == null || host == null)
			return false;
		
		host = host.toLowerCase(Locale.US);
		return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
				&& (host.endsWith(".example") || host.endsWith(".lanvotix.com.tw"));
	}
	
	@Override
	public void onBackPressed() {
		
		if(webView.canGoBack())
			webView.goBack();
		else
			super.onBackPressed();
	}
	
	/**
	 * 長按返回鍵直接關閉頁面。
	 */
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		
		// The superclass result is still returned after finish.
		if(keyCode == KeyEvent.KEYCODE_BACK)
			finish();
		
		return super.onKeyLongPress(keyCode, event);
	}
	
	@Override
	public boolean onScrollBottomUp() {
		// Scrolling hides the action bar in one direction and shows it in the other; the
		// superclass result is returned.
		getActionBar().hide();
		return super.onScrollBottomUp();
	}
	
	@Override
	public boolean onScrollTopDown() {
		getActionBar().show();
		return super.onScrollTopDown();
	}
	
	class InternalWebViewClient extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			boolean value = false;
			Context context = view.getContext();
			// When getInternalIntent gives an intent, that activity starts and true stops the
			// WebView's own load. Otherwise hosts ending in ".forum.example" or ".portal.example"
			// are loaded here and true is returned. A URL with no host throws
			// NullPointerException, which is caught, so the method returns false.
			Intent intent = Static.getInternalIntent(context, url);
			if(intent == null) {
				try {
					Uri uri = Uri.parse(url);
					if(uri.getHost().endsWith(".forum.example") || uri.getHost().endsWith(".portal.example")) {
						view.loadUrl(url);
						value = true;
					}
				} catch(NullPointerException e) {}
			} else {
				context.startActivity(intent);
				value = true;
			}
			
	        return value;
	    }
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			
			try {
				ViewGroup vgParent = (ViewGroup)view.getParent();
				// Expects the progress bar to be the second child of the WebView's parent and
				// hides it when a page finishes. With any other layout it does nothing.
				View progress = vgParent.getChildAt(1);
				if(progress instanceof ProgressBar)
					progress.setVisibility(View.INVISIBLE);
			} catch(Exception e) {}
		}
	}
}
