package tw.com.lanvotix.android.forum.admin;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Date;

import org.apache.http.Header;
import org.json.JSONObject;

import tw.com.lanvotix.android.forum.R;
import tw.com.lanvotix.android.forum.Static;
import tw.com.lanvotix.android.util.BaseActivity;

public class VerifyDialogFragment extends DialogFragment implements Button.OnClickListener, SwipeRefreshLayout.OnRefreshListener, EditText.OnEditorActionListener {
    public static final String TAG = "verify_dialog";

    private SharedPreferences prefs;
    private BaseActivity activity;
    private EditText editRocid;
    private Button btnOk;
    private int[] xy;

    public static final VerifyDialogFragment newInstance() {
        return new VerifyDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (BaseActivity) getActivity();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        return inflater.inflate(R.layout.verify_dialog, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getDialog().setTitle(R.string.verify_dialog_title);
        editRocid = (EditText) view.findViewById(R.id.edit_rocid);
        btnOk = (Button) view.findViewById(R.id.btn_ok);

        editRocid.setOnEditorActionListener(this);
        btnOk.setOnClickListener(this);

        if (savedInstanceState == null) {
            initButtonPosition();
        } else {
            xy = savedInstanceState.getIntArray("xy");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putIntArray("xy", xy);
    }

    @Override
    public void onClick(final View view) {
        if (xy != null) {
            String rocid = editRocid.getText().toString();
            if (rocid.length() != 4) {
                Toast.makeText(activity, R.string.verify_dialog_empty_alert, Toast.LENGTH_SHORT).show();
            } else {
                int x = Static.randInt(xy[0] - 5, xy[0] + 5);
                int y = Static.randInt(xy[1] - 5, xy[1] + 5);

                RequestParams params = new RequestParams();
                params.put("id", rocid);
                params.put("token", getAndroidId());
                params.put("code", encodeCoordinate(x, y));

                btnOk.setEnabled(false);
                btnOk.setText(R.string.loading);
                activity.getBahamut().post("https://user.forum.example/api/APP_bmVerify.php", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            if (response.has("message")) {
                                Toast.makeText(activity, response.getString("message"), Toast.LENGTH_SHORT).show();
                                xy = decodeCoordinate(response.getString("captcha"));
                            } else {
                                boolean verify = response.getBoolean("verify");
                                int res;
                                if (verify) {
                                    prefs.edit().putLong("last_verify", new Date().getTime()).commit();
                                    res = R.string.verify_dialog_succeed;
                                } else {
                                    res = R.string.verify_dialog_failed;
                                }
                                Toast.makeText(activity, res, Toast.LENGTH_SHORT).show();

                                dismiss();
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
                        Toast.makeText(activity, R.string.server_busy, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFinish() {
                        btnOk.setEnabled(true);
                        btnOk.setText(R.string.ok);
                    }
                });
            }
        }
    }

    @Override
    public void onRefresh() {
        initButtonPosition();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return (actionId == EditorInfo.IME_ACTION_SEND) ? btnOk.performClick() : false;
    }

    private void initButtonPosition() {
        RequestParams params = new RequestParams();
        params.put("token", getAndroidId());

        btnOk.setEnabled(false);
        activity.getBahamut().post("https://user.forum.example/api/APP_login.php", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response.has("message")) {
                        Toast.makeText(activity, R.string.verify_dialog_init_warning, Toast.LENGTH_SHORT).show();
                    } else {
                        xy = decodeCoordinate(response.getString("code"));
                        btnOk.setEnabled(true);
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
                Toast.makeText(activity, R.string.server_busy, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {}
        });
    }

    private String encodeCoordinate(int x, int y) {
        String xx = String.format("%02d", x);
        String yy = String.format("%02d", y);
        String r1 = String.format("%04d", (int) (Math.random() * 9999 + 1));
        String r2 = String.format("%02d", (int) (Math.random() * 99 + 1));
        String r3 = String.format("%02d", (int) (Math.random() * 99 + 1));
        String code = xx + r1 + r2 + r3 + yy;
        code = Base64.encodeToString(code.getBytes(), Base64.DEFAULT);
        return code.substring(9, 16) + code.substring(4, 9) + code.substring(0, 4);
    }

    private int[] decodeCoordinate(String code) {
        int[] result = {-1, -1}; // x, y
        code = code.substring(12, 16) + code.substring(7, 12) + code.substring(0, 7);
        code = new String(Base64.decode(code, Base64.DEFAULT));
        if (code.matches("^[0-9]{12}$")) {
            result[0] = Integer.valueOf(code.substring(4, 6));
            result[1] = Integer.valueOf(code.substring(8, 10));
        }
        return result;
    }

    private String getAndroidId() {
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
