/*
 * A list-row view that shows the signed-in user's avatar, id, nickname, gold and GP, or a
 * not-logged-in panel. fetchData requests the profile JSON through the shared BahamutAccount. On
 * success it packs five values into a list for setData, which fills the views and marks the row
 * initialized. getData reads the same five values back from the views in the same order, so its
 * list can later be passed to setData. A click on the avatar opens the user's home page.
 */
package tw.com.lanvotix.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONObject;

import tw.com.lanvotix.android.account.BahamutAccount;
import tw.com.lanvotix.android.forum.R;
import tw.com.lanvotix.android.forum.Static;

public class ProfileView extends FrameLayout implements View.OnClickListener {
	private BahamutAccount bahamut;
	private Context context;
	/**
	 * True only after setData has filled the views from a non-null list; init and setData(null)
	 * reset it to false.
	 */
	private boolean initialized;
	private View profileView;
	private View nologinView;
	private ImageView avatarView;
	private TextView useridView;
	private TextView nicknameView;
	private TextView goldView;
	private TextView gpView;

	public ProfileView(Context context) {
		super(context);
		init(context);
	}

	public ProfileView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ProfileView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		this.context = context;
		bahamut = BahamutAccount.getInstance(context);

		// Uses AbsListView params, which a list view expects from the rows it holds.
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
		setLayoutParams(params);

		LayoutInflater.from(context).inflate(R.layout.profile_listitem, this);
		profileView = findViewById(R.id.profile_view);
		nologinView = findViewById(R.id.nologin_view);
		avatarView = (ImageView) findViewById(R.id.avatar);
		useridView = (TextView) findViewById(R.id.userid);
		nicknameView = (TextView) findViewById(R.id.nickname);
		goldView = (TextView) findViewById(R.id.gold);
		gpView = (TextView) findViewById(R.id.gp);

		avatarView.setOnClickListener(this);
		initialized = false;
	}

	@Override
	public void onClick(View v) {
		// The URL is built from the account's current userid at click time, whether or not the
		// profile has been loaded.
		Static.openUrl(context,
				"http://m.forum.example/home/home.php?owner="
						+ bahamut.getUserid());
	}

	public void fetchData() {
		// When logged out, only the panels switch; initialized and the text fields keep their
		// earlier values.
		if (!bahamut.isLogged()) {
			profileView.setVisibility(View.GONE);
			nologinView.setVisibility(View.VISIBLE);
		} else {
			bahamut.get("http://api.forum.example/mobile_app/app/v1/profile.php", new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
					try {
						// A response with a message key is not treated as profile data and leaves
						// the view unchanged. A missing field or a non-integer gold or gp value
						// throws into the empty catch, which also leaves the view unchanged.
						if (!json.has("message")) {
							// The order is fixed: 0 avatar URL, 1 userid, 2 nickname, 3 gold, 4
							// gp, matching setData and getData. For example, gold 120 is stored as
							// "120".
							ArrayList<String> data = new ArrayList<>();

							data.add(json.getString("avatar"));
							data.add(json.getString("userid"));
							data.add(json.getString("nickname"));
							data.add(String.valueOf(json.getInt("gold")));
							data.add(String.valueOf(json.getInt("gp")));

							ProfileView.this.setData(data);
						}
					} catch (Exception e) {
						
					}
				}
			});
		}
	}

	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * A null list shows the no-login panel. A non-null list needs at least five entries, or get
	 * throws IndexOutOfBoundsException.
	 */
	public void setData(ArrayList<String> data) {
		if (data == null) {
			profileView.setVisibility(View.GONE);
			nologinView.setVisibility(View.VISIBLE);
			initialized = false;
		} else {
			ImageLoader imageloader = ImageLoader.getInstance();
			imageloader.displayImage(data.get(0), avatarView);
			// The avatar URL is kept in the tag because the ImageView cannot return it, and
			// getData reads it back from there.
			avatarView.setTag(data.get(0));
			useridView.setText(data.get(1));
			nicknameView.setText(data.get(2));
			goldView.setText(data.get(3));
			gpView.setText(data.get(4));

			profileView.setVisibility(View.VISIBLE);
			nologinView.setVisibility(View.GONE);
			initialized = true;
		}
	}

	public ArrayList<String> getData() {
		ArrayList<String> data = null;

		// Returns null when the row was never filled or the account has logged out since, so
		// getData does not return a logged-out user's profile.
		if (initialized && bahamut.isLogged()) {
			data = new ArrayList<>();
			data.add((String) avatarView.getTag());
			data.add(useridView.getText().toString());
			data.add(nicknameView.getText().toString());
			data.add(goldView.getText().toString());
			data.add(gpView.getText().toString());
		}

		return data;
	}
}
