/*
 * Initializes process-wide services once per application start. It configures the shared
 * ImageLoader with a weak-reference memory cache and an age-limited disk cache in the app cache
 * directory, and initializes MobileBannerView. It also lazily creates two Google Analytics
 * trackers on first request: one from the XML config and one from a property id. The synchronized
 * getters ensure concurrent first calls share a single tracker instance each.
 */
package tw.com.lanvotix.android.forum;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

import tw.com.lanvotix.android.ad.MobileBannerView;

public class ForumApplication extends Application {

    private Tracker tracker;
    private Tracker adTracker;

    @Override
    public void onCreate() {
        super.onCreate();

        // init universalimageloader
        File cacheDir = StorageUtils.getCacheDirectory(getApplicationContext());
        ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(
                getApplicationContext());
        configBuilder.defaultDisplayImageOptions(Static.defaultDisplayImageOptions());
        configBuilder.memoryCache(new WeakMemoryCache());
        // The age limit is in seconds: 24 * 60 * 60 = 86400, so cached images older than one day
        // are treated as expired.
        configBuilder.diskCache(new LimitedAgeDiscCache(cacheDir, 24 * 60 * 60));
        ImageLoader.getInstance().init(configBuilder.build());

        MobileBannerView.initialize(getApplicationContext());
    }

    public synchronized Tracker getTracker() {
        if (tracker == null) {
            GoogleAnalytics ga = GoogleAnalytics.getInstance(this);
            tracker = ga.newTracker(R.xml.ga_tracker);
        }
        return tracker;
    }

    public synchronized Tracker getAdTracker() {
        if (adTracker == null) {
            GoogleAnalytics ga = GoogleAnalytics.getInstance(getApplicationContext());
            // Built from a literal property id rather than the XML config used by getTracker.
            adTracker = ga.newTracker("UA-XXXXXXX-X");
        }
        return adTracker;
    }
}
