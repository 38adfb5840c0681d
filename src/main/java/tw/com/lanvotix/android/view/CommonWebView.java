/*
 * A WebView that applies one fixed set of settings from every constructor. It turns on JavaScript
 * and DOM storage, keeps the app cache in the context's cache directory, allows file access, and
 * scales the default font size by the system font scale. It then installs a CommonWebViewClient
 * and a CommonWebChromeClient, so the context it is built with must be an Activity.
 */
package tw.com.lanvotix.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class CommonWebView extends WebView {

	public CommonWebView(Context context) {
		super(context);
		init();
	}

	public CommonWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
		
	public CommonWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	protected void init() {
		Context context = getContext();
		
		WebSettings webSetting = getSettings();
		webSetting.setJavaScriptEnabled(true);
		webSetting.setDomStorageEnabled(true);

		webSetting.setPluginState(WebSettings.PluginState.OFF);
		webSetting.setLoadWithOverviewMode(true);
		webSetting.setNeedInitialFocus(false);
		
		String appCachePath = context.getCacheDir().getAbsolutePath();
		webSetting.setAppCachePath(appCachePath);
		
		webSetting.setAllowFileAccess(true);
		webSetting.setAppCacheEnabled(true);
		
		webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
		
		// scale the default font size by the user's system font scale
		int defaultSize = webSetting.getDefaultFontSize();
		Configuration configuration = context.getResources().getConfiguration();
		// The compound assignment truncates the float product: with a default of 16 and a font
		// scale of 1.15, 16 × 1.15 = 18.4 becomes 18.
		defaultSize *= configuration.fontScale;
		webSetting.setDefaultFontSize(defaultSize);
		
		setWebViewClient(new CommonWebViewClient(((Activity)context)));
		setWebChromeClient(new CommonWebChromeClient());
		setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
	}
}
