/*
 * Lets a moderator delete a batch of topics or posts that another screen passes in through the
 * launching intent, after choosing a deletion reason. The items, board number, list type and API
 * path come from the intent on first launch and from the saved bundle after recreation. The reason
 * list is fetched from the server unless a saved copy exists. The accept menu opens a confirmation
 * dialog, and confirming calls delete, which posts to the given API. On success it broadcasts an
 * EventBus event so other screens can update, then finishes.
 */
package tw.com.lanvotix.android.forum.admin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.lanvotix.android.forum.R;
import tw.com.lanvotix.android.forum.Static;
import tw.com.lanvotix.android.forum.data.Content;
import tw.com.lanvotix.android.forum.data.Topic;
import tw.com.lanvotix.android.forum.view.ForumView;
import tw.com.lanvotix.android.util.BaseActivity;

public class AdminDeleteActivity extends BaseActivity implements AdapterView.OnItemSelectedListener {
	/**
	 * Either Topic or Content objects; which one is decided by the api path, and delete casts each
	 * element to match it.
	 */
	private ArrayList<Parcelable> items;
	private CheckBox chkDoubles;
	private ListView listView;
	private Spinner spinnerDeleteReason;
	private EditText deleteReason;
	/**
	 * Spinner entries: the default resource reasons with the server titles placed before the last
	 * default entry. It stays null until the fetch succeeds, and onItemSelected checks it for
	 * that.
	 */
	private ArrayList<String> reasons;
	private String api;
	private long bsn;
	private String listType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.admin_delete);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Views are bound here rather than in onCreate, so they exist only after the layout set in
		// onCreate is in place.
		listView = (ListView)findViewById(R.id.list_view);
		spinnerDeleteReason = (Spinner)findViewById(R.id.delete_reason_spinner);
		chkDoubles = (CheckBox)findViewById(R.id.doubles);
		deleteReason = (EditText)findViewById(R.id.delete_reason);
		spinnerDeleteReason.setOnItemSelectedListener(this);

		if(savedInstanceState == null) {
			items = getIntent().getParcelableArrayListExtra("items");
			bsn = getIntent().getLongExtra("bsn", 0);
			listType = getIntent().getStringExtra("listType");
			api = getIntent().getStringExtra("api");
			fetchSpinnerItems();
		} else {
			items = savedInstanceState.getParcelableArrayList("items");
			bsn = savedInstanceState.getLong("bsn");
			listType = savedInstanceState.getString("listType");
			api = savedInstanceState.getString("api");
			// If the reason fetch never finished before recreation, the saved list is null and the
			// fetch is repeated below.
			reasons = savedInstanceState.getStringArrayList("reasons");
			if(reasons != null) {
				int position = savedInstanceState.getInt("selectedItem", 0);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, reasons);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinnerDeleteReason.setAdapter(adapter);
				spinnerDeleteReason.setSelection(position);
			} else fetchSpinnerItems();
		}

		// The list shows each item through its toString, since simple_list_item_1 only binds text.
		ArrayAdapter<Parcelable> adapter = new ArrayAdapter<Parcelable>(this, android.R.layout.simple_list_item_1, items);
		listView.setAdapter(adapter);
		
		// The title format takes the item count, for example 3 selected items fill a count of 3.
		String title = String.format(getString(R.string.admin_delete_title), items.size());
		setTitle(title);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelableArrayList("items", items);
		outState.putLong("bsn", bsn);
		outState.putString("listType", listType);
		outState.putString("api", api);
		outState.putStringArrayList("reasons", reasons);
		// Saved so the spinner selection can be restored together with the reasons list in
		// onPostCreate.
		outState.putInt("selectedItem", spinnerDeleteReason.getSelectedItemPosition());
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
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The confirmation cannot be dismissed by back or an outside tap; only OK or Cancel
			// closes it.
			builder.setCancelable(false);
			builder.setMessage(R.string.delete_post_confirm);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					delete(item);
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			builder.create().show();
			break;
		}
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// The last spinner entry means a custom reason, so only that entry shows the text field
		// and keyboard; any other entry hides both.
		if(reasons != null)
			if(spinnerDeleteReason.getSelectedItemPosition() == spinnerDeleteReason.getCount() - 1) {
				deleteReason.setVisibility(View.VISIBLE);
				deleteReason.requestFocus();
				Static.showSoftKeyboard(this, deleteReason);
			} else {
				deleteReason.setVisibility(View.GONE);
				Static.hideSoftKeyboard(this, deleteReason);
			}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {}
	
	private void delete(final MenuItem item) {
		// Position 0 counts as no reason chosen, so the request is not sent.
		if(spinnerDeleteReason.getSelectedItemPosition() == 0) Toast.makeText(this, R.string.admin_delete_empty_reason, Toast.LENGTH_SHORT).show();
		else {
			int subbsn = 0;
			// For a list type of the form "subbsn_N", the seven-character prefix is stripped, so
			// "subbsn_12" gives sub-board 12; any other list type sends 0.
			if(listType.startsWith("subbsn_")) subbsn = Integer.valueOf(listType.substring(7));
			String reason = deleteReason.getText().toString().trim();
			RequestParams params = new RequestParams();
			params.put("vcode", Static.getAdminVerifyCode(getBahamut()));
			params.put("bsn", bsn);
			params.put("subbsn", subbsn);
			params.put("doubles", chkDoubles.isChecked() ? 1 : 0);
			// With the custom entry, the typed text is sent as dreason and an empty text stops
			// here, before the menu item is disabled. With any other entry, its spinner index is
			// sent instead of its text.
			if(spinnerDeleteReason.getSelectedItemPosition() == spinnerDeleteReason.getCount() - 1)
				if(reason.isEmpty()) {
					Toast.makeText(this, R.string.admin_delete_empty_reason, Toast.LENGTH_SHORT).show();
					return;
				} else params.put("dreason", reason);
			else params.put("dreason", spinnerDeleteReason.getSelectedItemPosition());
			ArrayList<Long> sns = new ArrayList<Long>();
			// Topics contribute snA and posts contribute sn. With an API path matching neither
			// suffix, nothing is added and jsn is sent empty.
			for(Parcelable parcel:items)
				if(api.endsWith("/BM_delete_b.php")) sns.add(((Topic)parcel).snA);
				else if(api.endsWith("/BM_delete_c.php")) sns.add(((Content)parcel).sn);
			params.put("jsn", sns);
			setProgressBarIndeterminateVisibility(true);
			// The accept item stays disabled until onFinish, which keeps a second tap from sending
			// the same request again.
			item.setEnabled(false);
			getBahamut().post(api, params, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					try {
						// A "message" key is the server's reply to a rejected request; it is shown
						// and the screen stays open so the user can retry.
						if(response.has("message"))
							Toast.makeText(AdminDeleteActivity.this, response.getString("message"), Toast.LENGTH_SHORT).show();
						else {
							if(api.endsWith("/BM_delete_c.php")) {
								// Only the first item's sn goes into the event, together with the
								// reason text the server sends back.
								Content content = (Content)items.get(0);
								ForumView.Event event = new ForumView.Event("tw.com.lanvotix.android.action.DELETE_C");
								event.putExtra("bsn", bsn);
								event.putExtra("reason", response.getString("dreason"));
								event.putExtra("snB", content.sn);
								EventBus.getDefault().post(event);
							} else if(api.endsWith("/BM_delete_b.php")) {
								Intent event = new Intent("tw.com.lanvotix.android.action.REFRESH_B");
								event.putExtra("bsn", bsn);
								EventBus.getDefault().post(event);
							}
							Toast.makeText(AdminDeleteActivity.this, R.string.admin_delete_done, Toast.LENGTH_SHORT).show();
							finish();
						}
					} catch(Exception e) { onFailure(statusCode, headers, e, response); }
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseString, Throwable throwable) {
					// Sends the text-response failure to the JSON overload so both failure paths
					// show the same toast.
					onFailure(statusCode, headers, throwable, (JSONObject)null);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable,
						JSONObject errorResponse) {
					Toast.makeText(AdminDeleteActivity.this, R.string.server_busy, Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onFinish() {
					setProgressBarIndeterminateVisibility(false);
					if(item != null) item.setEnabled(true);
				}
			});
		}
	}
	
	/**
	 * Loads the board's delete reasons and rebuilds the spinner. It is called on first launch and
	 * after a recreation that saved no reasons.
	 */
	public void fetchSpinnerItems(){
		setProgressBarIndeterminateVisibility(true);
	    RequestParams params = new RequestParams();
	    params.put("bsn", bsn);
		getBahamut().get("http://api.forum.example/mobile_app/forum/v1/BM_delete_reason.php", params, new JsonHttpResponseHandler() {
			@Override
        	public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				try {
					String[] defaultReasons = getResources().getStringArray(R.array.admin_delete_reason);
		    		reasons = new ArrayList<String>(Arrays.asList(defaultReasons));
					for(int i=0; i<response.length(); i++) {
						JSONObject json = response.getJSONObject(i);
						// Inserting at size-1 keeps the last default entry at the end. For
						// example, defaults [A, B, Other] with server titles X and Y become [A, B,
						// X, Y, Other].
						reasons.add(reasons.size()-1, json.getString("title"));
					}
	
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(AdminDeleteActivity.this, android.R.layout.simple_spinner_item, reasons);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spinnerDeleteReason.setAdapter(adapter);
					// Opens the dropdown at once so the moderator picks a reason right after
					// loading.
					spinnerDeleteReason.performClick();
				} catch(Exception e) { }
			}

			@Override
        	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					if(response.has("message"))
						Toast.makeText(AdminDeleteActivity.this, response.getString("message"), Toast.LENGTH_SHORT).show();
				} catch(Exception e) { }
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				onFailure(statusCode, headers, throwable, (JSONObject)null);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				Toast.makeText(AdminDeleteActivity.this, R.string.server_busy, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFinish() {
				setProgressBarIndeterminateVisibility(false);
			}
		});
	}
}
