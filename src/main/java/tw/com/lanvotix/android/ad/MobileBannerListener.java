package tw.com.lanvotix.android.ad;

/**
 * Both callbacks are no-ops by default, so override only the needed ones.
 */
public abstract class MobileBannerListener {
    /**
     * 廣告下載完成，並顯示在螢幕上
     */
    public void onAdLoaded() {}
    /**
     * 當廣告無法下載，或廣告下載後無法顯示在螢幕上
     * @param throwable Throwable or null
     */
    public void onAdFailedToLoad(Throwable throwable) {}
}
