/*
 * Hosts PostFragment in an activity that asks for confirmation before leaving. Back and Up both
 * open the dialog; OK saves drafts and finishes, while Cancel only closes it. The fragment is
 * looked up by tag first, so a recreated activity reuses the restored fragment instead of adding a
 * second one.
 */
package tw.com.lanvotix.android.forum;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;
import android.view.Window;

public class PostActivity extends FragmentActivity implements DialogInterface.OnClickListener {
	private PostFragment fragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before any content is added, which happens with the
		// fragment transaction below.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
		
		setProgressBarIndeterminateVisibility(false);
		
		FragmentManager fm = getSupportFragmentManager();
		fragment = (PostFragment) fm.findFragmentByTag(PostFragment.TAG);
		if (fragment == null) {
			fragment = PostFragment.newInstance(getIntent().getExtras());
			fm.beginTransaction().add(android.R.id.content, fragment, PostFragment.TAG).commit();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case android.R.id.home:
			confirm();
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}
	
	@Override
	public void onBackPressed() {
		// Only a true result from the fragment opens the confirm dialog; on false, the activity
		// stays open.
		if (fragment.onBackPressed()) {
			confirm();
		}
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Both dialog buttons route here; only the positive one saves drafts and closes the
		// editor.
		dialog.cancel();
		switch (which) {
		case AlertDialog.BUTTON_POSITIVE:
			fragment.saveDrafts();
			finish();
			break;
		}
	}
	
	private void confirm() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.editor_exit_confirm);
		builder.setPositiveButton(R.string.ok, this);
		builder.setNegativeButton(R.string.cancel, this);
		builder.create().show();
	}
}
