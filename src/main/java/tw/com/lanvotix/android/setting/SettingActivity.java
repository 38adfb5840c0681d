/*
 * Hosts the settings screen by placing a SettingFragment in the activity's content view, and holds
 * the preference key strings that the fragment matches against.
 */
package tw.com.lanvotix.android.setting;

import android.os.Bundle;

import tw.com.lanvotix.android.forum.R;
import tw.com.lanvotix.android.util.BaseActivity;

public class SettingActivity extends BaseActivity {
  public static final String PREFS_KEY_VALIDATION = "prefs_validation";
  public static final String PREFS_KEY_LOGOUT = "prefs_logout";
  public static final String PREFS_KEY_CLEAN = "prefs_clean";
  public static final String PREFS_KEY_SIMPLE_LIST = "simple_list";

  public static final String PREFS_KEY_MYBOARD_AS_HOME = "myboard_as_home";
  public static final String PREFS_KEY_USE_VIBRATOR = "use_vibrator";
  public static final String PREFS_KEY_SHOW_NOTIFICATION = "show_notification";
  public static final String PREFS_KEY_AUTOLOAD_IMAGE = "autoload_image";
  public static final String PREFS_KEY_RINGTONE = "ringtone";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // After a configuration change the fragment manager restores the earlier fragment under TAG,
    // so checking first avoids adding a second copy on top of it.
    if (getFragmentManager().findFragmentByTag(SettingFragment.TAG) == null) {
      SettingFragment fragment = SettingFragment.newInstance();
      getFragmentManager().beginTransaction().add(android.R.id.content, fragment,
          SettingFragment.TAG).commit();
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Runs on every start, including returns from other screens, and passes the ga_setting string
    // resource to gaSendScreen.
    gaSendScreen(R.string.ga_setting);
  }
}
