/*
 * Shows the preferences defined in R.xml.setting and reacts to clicks and changes on some of them.
 * onViewCreated stores the hosting BaseActivity and its account object, which the click and
 * ringtone handlers use later. Clicks on the validation, logout and clean keys open a web page,
 * log out, or clear search history and the image caches. Changes to the ringtone key update its
 * summary, and changes to the list-style key post an intent on the EventBus and send an analytics
 * event.
 */
package tw.com.lanvotix.android.setting;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.SearchRecentSuggestions;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import tw.com.lanvotix.android.account.BahamutAccount;
import tw.com.lanvotix.android.forum.ForumApplication;
import tw.com.lanvotix.android.forum.R;
import tw.com.lanvotix.android.forum.Static;
import tw.com.lanvotix.android.forum.SuggestionsProvider;
import tw.com.lanvotix.android.util.BaseActivity;

public class SettingFragment extends PreferenceFragment implements
    Preference.OnPreferenceChangeListener {

  public static final String TAG = "setting";

  private BahamutAccount bahamut;
  private BaseActivity activity;

  public static SettingFragment newInstance() {
    return new SettingFragment();
  }



  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.setting);
  }



  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The cast requires the host to be a BaseActivity.
    activity = (BaseActivity) getActivity();
    bahamut = activity.getBahamut();

    findPreference(SettingActivity.PREFS_KEY_SIMPLE_LIST).setOnPreferenceChangeListener(this);
    // Logout is disabled when no one is logged in, and the click handler disables it again after
    // logging out.
    findPreference(SettingActivity.PREFS_KEY_LOGOUT).setEnabled(bahamut.isLogged());

    Preference pref = findPreference(SettingActivity.PREFS_KEY_RINGTONE);
    pref.setOnPreferenceChangeListener(this);
    // Falls back to "default" when nothing is stored yet, which setRingtoneSummary resolves to the
    // system notification sound.
    setRingtoneSummary(pref, PreferenceManager.getDefaultSharedPreferences(activity)
        .getString(SettingActivity.PREFS_KEY_RINGTONE, "default"));

    pref = findPreference("prefs_version");
    try {
      // If the package lookup fails, the empty catch leaves the version summary unchanged.
      PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
      pref.setSummary(pInfo.versionName);
    } catch (PackageManager.NameNotFoundException e) {
    }

  }



  @Override
  public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
    // Keys not matched below fall through, but true is still returned for them.
    String key = preference.getKey();
    if (key.equals(SettingActivity.PREFS_KEY_VALIDATION)) {
      Static.openUrl(activity, "http://user.portal.example/cVerifyF1.php");
    } else if (key.equals(SettingActivity.PREFS_KEY_LOGOUT)) {
      bahamut.logout();
      preference.setEnabled(false);
      Toast.makeText(activity, R.string.logout_message, Toast.LENGTH_SHORT).show();
    } else if (key.equals(SettingActivity.PREFS_KEY_CLEAN)) {
      SearchRecentSuggestions suggestions =
          new SearchRecentSuggestions(activity, SuggestionsProvider.AUTHORITY, SuggestionsProvider.MODE);
      suggestions.clearHistory();
      ImageLoader.getInstance().clearMemoryCache();
      ImageLoader.getInstance().clearDiscCache();
      Toast.makeText(activity, R.string.data_cleaned, Toast.LENGTH_SHORT).show();
    }
    return true;
  }

  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue) {

    // Returning true lets the new value be stored. The summary is set from newValue because this
    // listener runs before the value is saved.
    if (preference.getKey().equals(SettingActivity.PREFS_KEY_RINGTONE)) {
      setRingtoneSummary(preference, (String) newValue);
    } else if (preference.getKey().equals(SettingActivity.PREFS_KEY_SIMPLE_LIST)) {
      Intent intent = new Intent("tw.com.lanvotix.android.action.UPDATE_LIST_STYLE");
      // newValue is cast to Boolean, so the simple_list preference must hold a boolean value.
      intent.putExtra("simpleList", (Boolean) newValue);
      EventBus.getDefault().post(intent);
      Tracker gaTracker = ((ForumApplication) getActivity().getApplication()).getTracker();
      String category = getString(R.string.ga_category_etc);
      String action = getString(R.string.ga_action_list_mode);
      HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder(category, action);
      gaTracker.send(eventBuilder.build());
    }

    return true;
  }

  /**
   * A null or empty value means silent. "default" resolves the system notification URI, and any
   * other value is parsed as a ringtone URI. If getRingtone returns null, the summary also reads
   * silent.
   */
  private void setRingtoneSummary(Preference pref, String prefsValue) {
    Ringtone ringtone = null;
    if (prefsValue != null && !prefsValue.isEmpty()) {
      if (prefsValue.equals("default")) {
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        ringtone = RingtoneManager.getRingtone(activity, notification);
      } else {
        ringtone = RingtoneManager.getRingtone(activity, Uri.parse(prefsValue));
      }
    }

    if (ringtone == null) {
      pref.setSummary(getString(R.string.ringtone_silent));
    } else {
      pref.setSummary(ringtone.getTitle(activity));
    }
  }
}
