/*
 * Locks or unlocks a batch of topics that another screen passes in through the launching intent. A
 * switch chooses lock or unlock, and the reason field is enabled only while the switch is on. The
 * accept menu sends the request straight away, with no confirmation. On success it posts a board
 * refresh event and finishes.
 */
package tw.com.lanvotix.android.forum.admin;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONObject;

import tw.com.lanvotix.android.forum.R;
import tw.com.lanvotix.android.forum.Static;
import tw.com.lanvotix.android.forum.data.Topic;
import tw.com.lanvotix.android.util.BaseActivity;

public class AdminLockActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
	private ArrayList<Topic> items;
	private Switch lockSwitch;
	private EditText lockReason;
	private ListView listView;
	private long bsn;
	private String listType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.admin_lock);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		lockSwitch = (Switch)findViewById(R.id.lock_switch);
		lockReason = (EditText)findViewById(R.id.lock_reason);
		listView = (ListView)findViewById(R.id.list_view);
		lockSwitch.setOnCheckedChangeListener(this);
		
		if(savedInstanceState == null) {
			// On first launch the topics and board come from the intent; after recreation they
			// come from the bundle saved in onSaveInstanceState.
			items = getIntent().getParcelableArrayListExtra("items");
			bsn = getIntent().getLongExtra("bsn", 0);
			listType = getIntent().getStringExtra("listType");
		} else {
			items = savedInstanceState.getParcelableArrayList("items");
			bsn = savedInstanceState.getLong("bsn");
			listType = savedInstanceState.getString("listType");
		}

		// Each topic is shown through its toString, since simple_list_item_1 only binds text.
		ArrayAdapter<Topic> adapter = new ArrayAdapter<Topic>(this,
				android.R.layout.simple_list_item_1, items);
		listView.setAdapter(adapter);
		
		String title = String.format(getString(R.string.admin_lock_title), items.size());
		setTitle(title);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelableArrayList("items", items);
		outState.putLong("bsn", bsn);
		outState.putString("listType", listType);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.accept, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) { 
		boolean result = true;
		switch(item.getItemId()) {
		case R.id.itemAccept: {
			int subbsn = 0;
			// A list type such as "subbsn_5" gives sub-board 5, taken from after the
			// seven-character prefix; any other list type sends 0.
			if(listType.startsWith("subbsn_")) subbsn = Integer.valueOf(listType.substring(7));
			RequestParams params = new RequestParams();
			params.put("vcode", Static.getAdminVerifyCode(getBahamut()));
			params.put("bsn", bsn);
			params.put("subbsn", subbsn);
			// 1 requests a lock and 2 an unlock. The reason text is sent in both cases, even when
			// the field is disabled.
			params.put("iflock", lockSwitch.isChecked() ? 1 : 2);
			params.put("lockreason", lockReason.getText().toString());
			ArrayList<Long> sns = new ArrayList<Long>();
			for(Topic topic:items) sns.add(topic.snA);
			params.put("jsn", sns);
			setProgressBarIndeterminateVisibility(true);
			// Re-enabled in onFinish, so only one request is in flight at a time.
			item.setEnabled(false);
			getBahamut().post("http://api.forum.example/mobile_app/forum/v1/BM_lock.php", params, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					try {
						// A "message" key is the server's reply to a rejected request; it is shown
						// and the screen stays open.
						if(response.has("message"))
							Toast.makeText(AdminLockActivity.this, response.getString("message"), Toast.LENGTH_SHORT).show();
						else {
							Intent event = new Intent("tw.com.lanvotix.android.action.REFRESH_B");
							event.putExtra("bsn", bsn);
							EventBus.getDefault().post(event);
							// The switch is read when the reply arrives, so the toast follows its
							// state at that moment.
							int message = lockSwitch.isChecked() ? R.string.admin_lock_done : R.string.admin_unlock_done;
							Toast.makeText(AdminLockActivity.this, message, Toast.LENGTH_SHORT).show();
							finish();
						}
					} catch(Exception e) { onFailure(statusCode, headers, e, response); }
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseString, Throwable throwable) {
					onFailure(statusCode, headers, throwable, (JSONObject)null);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable,
						JSONObject errorResponse) {
					Toast.makeText(AdminLockActivity.this, R.string.server_busy, Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onFinish() {
					setProgressBarIndeterminateVisibility(false);
					if(item != null) item.setEnabled(true);
				}
			});
			break;
		}
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Fires only when the switch changes, so the field's starting enabled state comes from the
		// layout.
		lockReason.setEnabled(isChecked);
	}
}
