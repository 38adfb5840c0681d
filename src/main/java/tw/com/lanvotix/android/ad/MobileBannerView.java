/*
 * Fetches a list of banner ads as JSON, picks one per load by a rotating counter kept in default
 * shared preferences, and shows its image in this frame, which stays GONE until the image has
 * loaded. loadAd() starts the request, setAdData() chooses the entry and advances the counter, and
 * displayAd() hands the image to the image loader, whose callbacks make the view visible and
 * notify the listener. A click opens the chosen link. The image and link URLs are saved and
 * restored with the view state, and restoring shows the ad again without a new request.
 */
package tw.com.lanvotix.android.ad;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Browser;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.lanvotix.android.forum.ForumApplication;
import tw.com.lanvotix.android.forum.R;
import tw.com.lanvotix.android.forum.Static;
import tw.com.lanvotix.android.util.BaseActivity;

public class MobileBannerView extends FrameLayout implements View.OnClickListener {
    private static final String PLATFORM = "Android";
    private static final String API = "https://ads.example/JS/ad/mobileBigBanner.json";
    private static final String PREFS_AD_COUNTER = "ad_counter";

    /**
     * Static, so every banner instance shares one HTTP client; init() creates it on first use.
     */
    private static AsyncHttpClient client;
    private ImageLoader imageLoader;
    private SharedPreferences prefs;

    private Tracker tracker;
    private MobileBannerListener listener;
    private DisplayImageOptions displayImageOptions;

    private ImageView imageView;
    /**
     * Both stay null until an ad is chosen or restored; onClick() and displayAd() check for null.
     */
    private String imageUrl, adUrl;

    /**
     * Seeds the rotation counter with Static.randInt(1, 100), so separate launches can begin the
     * rotation at different entries. If this never runs, setAdData() starts the counter at 1.
     */
    public static void initialize(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putInt(PREFS_AD_COUNTER, Static.randInt(1, 100)).apply();
    }

    public MobileBannerView(Context context) {
        super(context);
        init();
    }

    public MobileBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MobileBannerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public MobileBannerView(Context context, ViewGroup.LayoutParams params) {
        super(context);
        setLayoutParams(params);
        init();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.imageUrl = imageUrl;
        ss.adUrl = adUrl;
        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
        } else {
            SavedState ss = (SavedState) state;
            super.onRestoreInstanceState(ss.getSuperState());
            imageUrl = ss.imageUrl;
            adUrl = ss.adUrl;
            displayAd();
        }
    }

    private void init() {
        // Starts hidden and becomes visible only in onLoadingComplete(), so a failed or skipped
        // load takes no space.
        setVisibility(GONE);
        setOnClickListener(this);
        LayoutInflater.from(getContext()).inflate(R.layout.mobile_banner_view, this, true);
        imageView = (ImageView) findViewById(R.id.mobile_banner);

        if (client == null) {
            client = new AsyncHttpClient();
        }
        imageLoader = ImageLoader.getInstance();
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Memory and disk caching let displayAd() show the same image again after a restore
        // without downloading it again.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        displayImageOptions = builder.build();

        // The tracker is only fetched when the context is a BaseActivity; with any other context
        // it stays null and setAdData() sends no event.
        if (getContext() instanceof BaseActivity) {
            ForumApplication application = (ForumApplication) ((BaseActivity) getContext()).getApplication();
            tracker = application.getAdTracker();
        }
    }

    @Override
    public void onClick(View v) {
        // adUrl is null until an ad is chosen or restored, so clicks before that do nothing.
        if (adUrl != null) {
            Context context = getContext();

            Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(adUrl));
            // The new-task flag lets the link start even when the view's context is not an
            // activity.
            linkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Passing the package name as the browser application id asks the browser to reuse one
            // window for links from this app.
            linkIntent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
            context.startActivity(linkIntent);
        }
    }

    public void loadAd() {
        Resources resources = getContext().getResources();
        int orientation = resources.getConfiguration().orientation;
        // Nothing is requested in landscape, and displayAd() applies the same rule, so the banner
        // stays GONE there.
        if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH", Locale.US);
            // The "v" parameter is the current hour in GMT+8, for example "2015061309", so the
            // request URL changes once per hour.
            sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            RequestParams params = new RequestParams();
            params.put("v", sdf.format(new Date()));
            client.get(API, params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // Keys look like "Android_TW_" for a device in country TW. When that key
                        // is absent, the shared key "Android__" is used. If that is also missing,
                        // getJSONArray throws, and the catch below reports the exception to the
                        // listener.
                        String country = Locale.getDefault().getCountry().toUpperCase();
                        String key = getAdKey(PLATFORM, country, "");
                        if (response.has(key)) {
                            setAdData(response.getJSONArray(key));
                        } else {
                            key = getAdKey(PLATFORM, "", "");
                            setAdData(response.getJSONArray(key));
                        }
                        displayAd();
                    } catch (Exception e) {
                        if (listener != null) {
                            listener.onAdFailedToLoad(e);
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (listener != null) {
                        listener.onAdFailedToLoad(throwable);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // The text-body failure is sent to the JSON variant with a null body, so each
                    // failure reaches the listener through one path.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }
            });
        }
    }

    private void setAdData(JSONArray dataList) throws JSONException {
        // Rejecting an empty array here keeps the modulo below from dividing by zero and sends the
        // error to the listener through the catch in loadAd().
        if (dataList.length() == 0) {
            throw new JSONException("empty ad array");
        }

        int counter = prefs.getInt(PREFS_AD_COUNTER, 1);
        // Example: with a stored counter of 7 and three entries, 7 % 3 picks index 1. The counter
        // is then saved as 8, so the next load picks index 2.
        JSONObject data = dataList.getJSONObject(counter % dataList.length());

        imageUrl = data.getString("pic");
        adUrl = data.getString("link");

        prefs.edit().putInt(PREFS_AD_COUNTER, ++counter).apply();

        // The analytics event uses the entry's "position" as its category and its "schedule" as
        // its action. It is sent when the entry is chosen, before the image has loaded.
        if (tracker != null) {
            String label = data.getString("position");
            String action = String.valueOf(data.getInt("schedule"));
            tracker.send(new HitBuilders.EventBuilder(label, action).build());
        }
    }

    private String getAdKey(String platform, String country, String lang) {
        return platform + "_" + country + "_" + lang;
    }

    private void displayAd() {
        Resources resources = getContext().getResources();
        int orientation = resources.getConfiguration().orientation;
        // Called both after a successful fetch and after a restore. With no chosen image, or in
        // landscape, it does nothing and the view keeps its current visibility.
        if (imageUrl != null && orientation != Configuration.ORIENTATION_LANDSCAPE) {
            imageLoader.displayImage(imageUrl, imageView, displayImageOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    if (listener != null) {
                        // getCause() may be null, which the listener's contract allows. The view
                        // stays hidden.
                        listener.onAdFailedToLoad(failReason.getCause());
                    }
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    setVisibility(VISIBLE);
                    if (listener != null) {
                        listener.onAdLoaded();
                    }
                }
            });
        }
    }

    /**
     * Only one listener is kept. A later call replaces the earlier one, and null stops
     * notifications.
     */
    public void setListener(MobileBannerListener listener) {
        this.listener = listener;
    }

    static class SavedState extends BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        public String imageUrl, adUrl;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel source) {
            super(source);
            // Fields must be read in the same order writeToParcel() writes them.
            imageUrl = source.readString();
            adUrl = source.readString();
        }

        @Override
        public void writeToParcel(@NonNull Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(imageUrl);
            dest.writeString(adUrl);
        }
    }
}
