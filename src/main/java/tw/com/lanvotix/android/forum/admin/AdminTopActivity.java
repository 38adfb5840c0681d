package tw.com.lanvotix.android.forum.admin;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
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

public class AdminTopActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener {
    private SeekBar seekbar;
    private TextView seekbarLabel;
    private ListView listView;
    private ArrayList<Topic> items;
    private long bsn;
    private String listType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.admin_top);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        seekbar = (SeekBar) findViewById(R.id.seekbar);
        seekbarLabel = (TextView) findViewById(R.id.seekbar_label);
        listView = (ListView) findViewById(R.id.list_view);

        seekbar.setOnSeekBarChangeListener(this);
        seekbar.setProgress(1);

        if (savedInstanceState == null) {
            items = getIntent().getParcelableArrayListExtra("items");
            bsn = getIntent().getLongExtra("bsn", bsn);
            listType = getIntent().getStringExtra("listType");
        } else {
            items = savedInstanceState.getParcelableArrayList("items");
            bsn = savedInstanceState.getLong("bsn");
            listType = savedInstanceState.getString("listType");
        }

        ArrayAdapter<Topic> adapter = new ArrayAdapter<Topic>(
                this, android.R.layout.simple_list_item_1, items);
        listView.setAdapter(adapter);

        String title = String.format(getString(R.string.admin_top_title), items.size());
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
        switch (item.getItemId()) {
            case R.id.itemAccept:
                int subbsn = 0;
                if (listType.startsWith("subbsn_")) {
                    subbsn = Integer.valueOf(listType.substring(7));
                }
                RequestParams params = new RequestParams();
                params.put("vcode", Static.getAdminVerifyCode(getBahamut()));
                params.put("bsn", bsn);
                params.put("top", seekbar.getProgress());
                params.put("subbsn", subbsn);
                ArrayList<Long> sns = new ArrayList<>();
                for (Topic topic : items) sns.add(topic.snA);
                params.put("jsn", sns);

                setProgressBarIndeterminateVisibility(true);
                item.setEnabled(false);
                getBahamut().post("https://api.forum.example/mobile_app/forum/v1/BM_top.php", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(final int statusCode, final Header[] headers, final JSONObject response) {
                        try {
                            if (response.has("message")) {
                                Toast.makeText(AdminTopActivity.this, response.getString("message"), Toast.LENGTH_SHORT).show();
                            } else {
                                // post refresh board event
                                Intent event = new Intent("tw.com.lanvotix.android.action.REFRESH_B");
                                event.putExtra("bsn", bsn);
                                EventBus.getDefault().post(event);

                                Toast.makeText(AdminTopActivity.this, R.string.admin_top_done, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        } catch (Exception ex) {
                            onFailure(statusCode, headers, ex, response);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        Toast.makeText(AdminTopActivity.this, R.string.server_busy, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFinish() {
                        setProgressBarIndeterminateVisibility(false);
                        if (item != null) {
                            item.setEnabled(true);
                        }
                    }
                });
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        String label;
        if (progress == 0) {
            label = progress + " " + getString(R.string.admin_untop);
        } else {
            label = progress + " " + getString(R.string.admin_top);
        }
        seekbarLabel.setText(label);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}
}
