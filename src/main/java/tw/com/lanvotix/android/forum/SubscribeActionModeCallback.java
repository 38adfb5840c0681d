/*
 * Runs an action mode for one board that offers either a subscribe or an unsubscribe action, fixed
 * by the type given at construction. onCreateActionMode inflates both items and hides the one that
 * doesn't match the type. A click posts the board's bsn and a verify code through the account
 * object and closes the mode at once, so the reply is handled after the mode is gone. A JSON reply
 * with a "message" field is shown as a toast. Any other JSON reply posts an update Intent on the
 * default EventBus and shows a confirmation toast, and failures show a server-busy toast.
 */
package tw.com.lanvotix.android.forum;

import android.content.Context;
import android.content.Intent;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import de.greenrobot.event.EventBus;

import org.apache.http.Header;
import org.json.JSONObject;

import tw.com.lanvotix.android.account.BahamutAccount;
import tw.com.lanvotix.android.forum.data.Board;

public class SubscribeActionModeCallback implements ActionMode.Callback {

    private Context context;
    private Board board;
    private Type type;

    private BahamutAccount bahamut;

    public static enum Type {
        SUBSCRIBE,
        UNSUBSCRIBE
    }

    public SubscribeActionModeCallback(Context context, Board board, Type type) {
        this.context = context;
        this.board = board;
        this.type = type;

        // The account is looked up once per callback and serves both the verify code and the HTTP
        // post.
        bahamut = BahamutAccount.getInstance(context);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.subscribe_actionmode, menu);

        // Only the item matching the type stays visible, so the user sees a single action.
        switch (type) {
            case SUBSCRIBE:
                MenuItem unsubscribeItem = menu.findItem(R.id.itemUnsubscribe);
                unsubscribeItem.setVisible(false);
                break;
            case UNSUBSCRIBE:
                MenuItem subscribeItem = menu.findItem(R.id.itemSubscribe);
                subscribeItem.setVisible(false);
                break;
        }

        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false reports that the menu was not changed here.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean consume = false;
        switch (item.getItemId()) {
            case R.id.itemSubscribe:
            // Both item ids share this path, and the URL below is chosen by the type, not by which
            // item was clicked.
            case R.id.itemUnsubscribe:
                RequestParams params = new RequestParams();
                params.put("bsn", String.valueOf(board.bsn));
                params.put("vcode", Static.getCsrfVerifyCode(bahamut));
                String url = null;
                switch (type) {
                    case SUBSCRIBE:
                        url = "https://api.forum.example/mobile_app/forum/v2/bookmark_add.php";
                        break;
                    case UNSUBSCRIBE:
                        url = "https://api.forum.example/mobile_app/forum/v2/bookmark_del.php";
                        break;
                    default:
                        // Unreachable with the two enum values, but it leaves the click unconsumed
                        // without sending a request.
                        return consume;
                }
                AsyncHttpResponseHandler subscribeHandler = new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            // A reply carrying "message" only shows that text, with no update
                            // event and no confirmation toast.
                            if (response.has("message")) {
                                Toast.makeText(context, response.getString("message"), Toast.LENGTH_SHORT).show();
                            } else {
                                Intent intent = new Intent("tw.com.lanvotix.android.action.UPDATE_MYBOARD");
                                intent.putExtra("board", board);
                                int stringId = 0;
                                switch (type) {
                                    case SUBSCRIBE:
                                        stringId = R.string.subscribed;
                                        break;
                                    case UNSUBSCRIBE:
                                        stringId = R.string.unsubscribed;
                                        // Only the unsubscribe case adds this extra, so for a
                                        // subscribe the flag is absent from the Intent.
                                        intent.putExtra("unsubscribe", true);
                                        break;
                                    default:
                                        return;
                                }
                                // The Intent goes through EventBus, not through a system
                                // broadcast, so only EventBus subscribers receive it.
                                EventBus.getDefault().post(intent);
                                Toast.makeText(context, stringId, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        Toast.makeText(context, R.string.server_busy, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) { // Invalid response
                        // A non-JSON reply is passed to the JSON failure overload with a null
                        // body, so both failures show the same toast.
                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                    }
                };
                bahamut.post(url, params, subscribeHandler);
                // The mode closes as soon as the request is queued, and the handler still uses the
                // context and board fields when the reply comes.
                mode.finish();
                consume = true;
                break;
            default:
                break;
        }
        return consume;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {

    }
}
