/*
 * Asks the forum server where a board serial and post serial sit, then hosts the topic fragment
 * that shows that position. onCreate takes bsn, sn and showComment from the launching intent or,
 * after recreation, from the saved state, and onSaveInstanceState writes the same three keys back.
 * onPostCreate sends bsn and sn behind a cancelable progress dialog and, on a good reply, builds
 * the fragment's arguments from it. Later result, search and scroll callbacks either forward to
 * that fragment or pass bsn along.
 */
package tw.com.lanvotix.android.forum;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

import tw.com.lanvotix.android.account.BahamutAccount;
import tw.com.lanvotix.android.forum.data.Topic;
import tw.com.lanvotix.android.util.DrawerActivity;
import tw.com.lanvotix.android.view.CollapseSearchView;

public class CoActivity extends DrawerActivity implements DialogInterface.OnCancelListener
{
	/**
	 * Board serial; besides the request, it is attached as app data to every search started from
	 * this screen.
	 */
	private long bsn;
	private long sn;
	/**
	 * Not used here except to pass it unchanged into the fragment arguments.
	 */
	private boolean showComment;
	/**
	 * Stays null until the server answers without a message, so every callback that forwards to it
	 * skips until then.
	 */
	private CFragment fragment;
	private ProgressDialog progress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Null only on a first launch; missing extras default to 0 and false.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			bsn = intent.getLongExtra("bsn", 0);
			sn = intent.getLongExtra("sn", 0);
			showComment = intent.getBooleanExtra("showComment", false);
		}
		else {
			bsn = savedInstanceState.getLong("bsn");
			sn = savedInstanceState.getLong("sn");
			showComment = savedInstanceState.getBoolean("showComment");
		}
		
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		
		// Runs on every creation, including recreation after a configuration change, so the
		// request is sent again each time.
		RequestParams params = new RequestParams();
		params.put("bsn", String.valueOf(bsn));
		params.put("sn", String.valueOf(sn));
		
		progress = new ProgressDialog(this);
        progress.setIndeterminate(true);
        progress.setMessage(getString(R.string.loading));
        // Cancelling the dialog goes to onCancel, which finishes, so backing out of loading leaves
        // the screen.
        progress.setOnCancelListener(this);
        progress.show();
		
		BahamutAccount.getInstance(this).get("http://api.board.example/mobile_app/forum/v1/CotoC.php", params, new JsonHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response)
			{
				try {
					// A message field means the server gave no position; its text is shown and the
					// activity closes without adding a fragment.
					if (response.has("message")) {
						Toast.makeText(CoActivity.this, response.getString("message"), Toast.LENGTH_SHORT).show();
						finish();
					}
					else {
						// This local shadows the field; the fragment gets the server's board
						// serial and snA, not the ones from the intent.
						long bsn = response.getLong("bsn");
						long snA = response.getLong("snA");
						int index = response.getInt("index");
						
						Bundle args = new Bundle();
						args.putParcelable("topic", new Topic(bsn, snA));
						args.putInt("index", index);
						args.putBoolean("showComment", showComment);
						args.putBoolean("backToList", true);
						
						FragmentManager fm = getSupportFragmentManager();
						// After recreation the fragment manager has already restored the fragment
						// under this tag, so reusing it avoids adding a second copy and rebinds
						// the field.
						fragment = (CFragment) fm.findFragmentByTag(CFragment.TAG);
						if (fragment == null) {
							fragment = CFragment.newInstance(args);
							fm.beginTransaction().add(R.id.content, fragment, CFragment.TAG).commit();
						}
					}
				}
				catch (Exception e) {
					// A missing key or wrong JSON type lands here and shows the same busy toast as
					// a network error, while the activity stays open.
					onFailure(statusCode, headers, e, response);
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
			{
				Toast.makeText(CoActivity.this, R.string.server_busy, Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
			{
				// Plain-text failures are routed to the JSON overload so one toast covers both
				// kinds.
				onFailure(statusCode, headers, throwable, (JSONObject) null);
			}
			
			@Override
			public void onFinish()
			{
				// Called after success or failure; the null check covers onDestroy having already
				// cleared the dialog.
				if (progress != null) progress.dismiss();
			}
			
			
		});
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		gaSendScreen(R.string.ga_co);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (progress != null ) {
			progress.dismiss();
			// Clearing the field makes a later onFinish skip the dismiss.
			progress = null;
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putLong("bsn", bsn);
		outState.putLong("sn", sn);
		outState.putBoolean("showComment", showComment);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Results reach the fragment only through this field, so any result arriving before the
		// server answers is not passed on.
		if (fragment != null) fragment.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.forum_main, menu);
		
		SearchManager manager = (SearchManager) getSystemService(SEARCH_SERVICE);
		MenuItem searchMenuItem = menu.findItem(R.id.itemSearch);
		Bundle appData = new Bundle();
		// Lets the search screen read which board the search came from.
		appData.putLong("bsn", bsn);
		
		CollapseSearchView collapseSearchView = (CollapseSearchView) searchMenuItem.getActionView();
		collapseSearchView.setSearchableInfo(manager.getSearchableInfo(getComponentName()));
		collapseSearchView.setSearchMenuItem(searchMenuItem);
		collapseSearchView.setAppData(appData);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		final int id = item.getItemId();
		// Returning false for home leaves it unhandled here, so the menu dispatch can offer it to
		// attached fragments.
		return id == android.R.id.home ? false : super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onSearchRequested()
	{
		Bundle appSearchData = new Bundle();
		appSearchData.putLong("bsn", bsn);
		// No initial query, nothing preselected, not a global search; bsn rides along as app data.
		startSearch(null, false, appSearchData, false);
		return true;
	}
	
	@Override
	public void onCancel(DialogInterface dialog)
	{
		finish();
	}
	
	@Override
	public boolean onScrollBottomUp()
	{
		// The gesture reaches the fragment only when neither drawer is open and the fragment
		// exists; the return value always comes from the superclass.
		if (!drawerLayout.isDrawerOpen(Gravity.RIGHT) && !drawerLayout.isDrawerOpen(Gravity.LEFT) && fragment != null) {
			fragment.onScrollBottomUp();
		}
		return super.onScrollBottomUp();
	}
	
	@Override
	public boolean onScrollTopDown()
	{
		if (!drawerLayout.isDrawerOpen(Gravity.RIGHT) && !drawerLayout.isDrawerOpen(Gravity.LEFT) && fragment != null) {
			fragment.onScrollTopDown();
		}
		return super.onScrollTopDown();
	}
}
