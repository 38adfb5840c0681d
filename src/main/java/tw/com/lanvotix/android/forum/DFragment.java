/*
 * Shows the comment list for one forum post, identified by bsn and snB, in a dialog, and lets the
 * user add, delete or report comments. fetchData loads the list and the otherInfo flags into the
 * ListView and the master and code fields. The send button, the multi-choice action mode and the
 * confirm dialog each post a request through the account object. After a successful add or delete,
 * a ForumView.Event carrying the reply-count change goes out on the default EventBus. The first
 * visible row is stored in LastPositionTable when the view is destroyed, and scrollToPosition
 * reads it back after the next load.
 */
package tw.com.lanvotix.android.forum;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import de.greenrobot.event.EventBus;

import java.nio.charset.Charset;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.lanvotix.android.account.BahamutAccount;
import tw.com.lanvotix.android.forum.data.Comment;
import tw.com.lanvotix.android.forum.sql.LastPositionTable;
import tw.com.lanvotix.android.forum.sql.SqliteHelper;
import tw.com.lanvotix.android.forum.view.ForumView;
import tw.com.lanvotix.android.util.BaseActivity;
import tw.com.lanvotix.android.view.EmptyView;

/**
 * Acts as its own click, focus and multi-choice listener, so all the wiring in onViewCreated
 * points back at this instance.
 */
public class DFragment extends DialogFragment implements View.OnClickListener, View.OnFocusChangeListener,
		AbsListView.MultiChoiceModeListener {
	public static final String TAG = "forum_d";
	
	/**
	 * Set in onCreateView, so onStart and every network callback rely on onCreateView having run
	 * first.
	 */
	private BaseActivity activity;
	private SqliteHelper sqlite;
	private BahamutAccount bahamut;
	private SharedPreferences prefs;
	
	private EmptyView emptyView;
	private ListView listView;
	private EditText commentEdit;
	private ImageButton sendButton;
	
	/**
	 * Kept from onCreateActionMode so the delete and report callbacks can close the selection bar
	 * after they succeed.
	 */
	private ActionMode actionMode;
	
	private long bsn;
	private long snB;
	
	/**
	 * Set from otherInfo.isBM2 in fetchData; it controls whether itemBMDelete is shown and
	 * allowed.
	 */
	private boolean master;
	/**
	 * Used once: scrollToPosition clears it after jumping to the last row, so later loads restore
	 * the stored position instead.
	 */
	private boolean scrollToBottom;
	/**
	 * Token taken from otherInfo.code in fetchData and sent with the delete and report requests;
	 * it stays empty until a fetch succeeds.
	 */
	private String code;
	
	/**
	 * The arguments are expected to hold the long values "bsn" and "snB" and the boolean
	 * "scrollToBottom"; onViewCreated reads them on first creation.
	 */
	public static final DFragment newInstance(Bundle args) {
		DFragment fragment = new DFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, getTheme());
    }
    
    @Override
    public void onStart() {
        super.onStart();
        activity.gaSendScreen(R.string.ga_d);
    }

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		activity = (BaseActivity) getActivity();
		bahamut = activity.getBahamut();
		sqlite = SqliteHelper.getInstance(activity);
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		return inflater.inflate(R.layout.forum_d, container, false);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
        // The row position is stored before sqlite is closed, because the insert needs an open
        // helper.
        int position = listView.getFirstVisiblePosition();
        LastPositionTable.insert(sqlite, LastPositionTable.Table.D, bsn, snB, position);
		sqlite.close();
	}
	
	@SuppressWarnings("ConstantConditions")
    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getDialog().getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		listView = (ListView) view.findViewById(R.id.list_view);
		emptyView = (EmptyView) view.findViewById(R.id.empty_view);
		commentEdit = (EditText) view.findViewById(R.id.comment);
		sendButton = (ImageButton) view.findViewById(R.id.send_button);
		sendButton.setOnClickListener(this);
		commentEdit.setOnFocusChangeListener(this);
		listView.setEmptyView(emptyView);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setMultiChoiceModeListener(this);
		// On first creation the ids come from the arguments and a fetch starts. On restore they
		// come from the saved bundle, and the saved comment list is reused when present. That list
		// is absent when no adapter existed at save time, so a fresh fetch runs instead.
		if (savedInstanceState == null) {
			bsn = getArguments().getLong("bsn");
			snB = getArguments().getLong("snB");
			scrollToBottom = getArguments().getBoolean("scrollToBottom");
			master = false;
			code = "";
			fetchData();
		}
		else {
			bsn = savedInstanceState.getLong("bsn");
			snB = savedInstanceState.getLong("snB");
			scrollToBottom = savedInstanceState.getBoolean("scrollToBottom");
			master = savedInstanceState.getBoolean("master");
			code = savedInstanceState.getString("code");
			ArrayList<Comment> data = savedInstanceState.getParcelableArrayList("data");
			if (data != null) {
				listView.setAdapter(new DAdapter(activity, data));
			}
			else {
				fetchData();
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("bsn", bsn);
		outState.putLong("snB", snB);
		outState.putBoolean("master", master);
		outState.putBoolean("scrollToBottom", scrollToBottom);
		outState.putString("code", code);
		// The adapter is null if no fetch has succeeded yet, so nothing is saved and the next
		// restore fetches again.
		DAdapter adapter = (DAdapter) Static.getAdapter(listView);
		if (adapter != null) {
			outState.putParcelableArrayList("data", adapter.getData());
		}
	}
	
	@Override
	public void onClick(View view) {
        switch (view.getId()) {
            case R.id.send_button:
                String comment = commentEdit.getText().toString();
                if (comment.replaceAll("[ 　]", "").isEmpty()) {
                    Toast.makeText(activity, R.string.empty_comment, Toast.LENGTH_SHORT).show();
                    return;
                }
                else if (comment.getBytes(Charset.forName("UTF-8")).length > 255) {
                    Toast.makeText(activity, R.string.comment_length_exceed, Toast.LENGTH_SHORT).show();
                    return;
                }
                else {
                    // The button is disabled to block a second send while this request is pending;
                    // onFinish turns it back on after either success or failure.
                    sendButton.setEnabled(false);
                }
                RequestParams params = new RequestParams();
                params.put("bsn", String.valueOf(bsn));
                params.put("snB", String.valueOf(snB));
                params.put("c", comment);
                params.put("vcode", Static.getCsrfVerifyCode(bahamut));
                bahamut.post("http://api.board.example/mobile_app/forum/v2/comment.php", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                        try {
                            // A "message" key marks a server-side refusal whose text is shown as
                            // is; any other body is parsed as the new comment.
                            if (json.has("message")) {
                                Toast.makeText(activity, json.getString("message"), Toast.LENGTH_SHORT).show();
                            } else {
                                Comment comment = new Comment(json);
                                DAdapter adapter = (DAdapter) Static.getAdapter(listView);
                                // When no list exists yet, because the post had no comments or the
                                // fetch failed, a new adapter is made around the single new
                                // comment.
                                if (adapter == null) {
                                    ArrayList<Comment> data = new ArrayList<>();
                                    data.add(comment);
                                    listView.setAdapter(new DAdapter(activity, data));
                                } else {
                                    adapter.add(comment);
                                }
                                // Posted to the view queue so the selection runs after the list
                                // has taken in the added row. Otherwise getCount could still be
                                // the old size.
                                listView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listView.setSelection(listView.getCount() - 1);
                                    }
                                });
                                commentEdit.setText(null);
                                Static.hideSoftKeyboard(activity, commentEdit);
                                ForumView.Event event = new ForumView.Event("tw.com.lanvotix.android.action.UPDATE_REPLY_COUNT");
                                event.putExtra("bsn", bsn);
                                event.putExtra("snB", snB);
                                // A value of +1 tells listeners to raise the reply count of this
                                // post by one.
                                event.putExtra("value", 1);
                                EventBus.getDefault().post(event);
                                activity.gaSendEvent(R.string.ga_category_interactive, R.string.ga_action_light_interactive, R.string.ga_label_comment);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        Toast.makeText(activity, R.string.server_busy, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // Routes a non-JSON failure to the JSON overload, so both paths show the
                        // same toast.
                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                    }

                    @Override
                    public void onFinish() {
                        sendButton.setEnabled(true);
                    }
                });
                break;
        }
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		// Focusing the comment box while logged out opens the login flow before the user can type.
		if (hasFocus && !bahamut.isLogged()) {
			bahamut.login(activity);
		}
	}
	
	/**
	 * Loads the post's comments with the current bsn and snB. Those ids must be set before this is
	 * called, as onViewCreated does.
	 */
	public void fetchData() {
		RequestParams params = new RequestParams();
		params.put("bsn", String.valueOf(bsn));
		params.put("snB", String.valueOf(snB));
		emptyView.showProgressBar();
		bahamut.get("http://api.board.example/mobile_app/forum/v2/D.php", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
				try {
					if (json.has("message")) {
						emptyView.showToastr(json.getString("message"));
					}
					else {
                        JSONObject info = json.getJSONObject("otherInfo");
                        // Only the value 1 sets master; any other value clears it, which hides
                        // itemBMDelete on the next action mode.
                        master = (info.getInt("isBM2") == 1);
                        code = info.getString("code");
						JSONArray list = json.getJSONArray("list");
						// An empty list leaves no adapter in place, so a later send builds one
						// from scratch and onSaveInstanceState saves no data.
						if (list.length() == 0) {
							emptyView.showToastr(R.string.nodata_comment);
						}
						else {
							ArrayList<Comment> data = new ArrayList<>();
							for (int i = 0; i < list.length(); i++) {
								data.add(new Comment(list.getJSONObject(i)));
							}
							DAdapter adapter = new DAdapter(activity, data);
							listView.setAdapter(adapter);
							scrollToPosition();
						}
					}
				}
				catch (Exception e) {
					// Parse errors are sent to the failure path, so a malformed body shows the
					// same busy message as a network error.
					onFailure(statusCode, headers, e, json);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Toast.makeText(activity, R.string.server_busy, Toast.LENGTH_SHORT).show();
				// Guards the case where the view has been torn down before the response arrives.
				if (emptyView != null) {
					emptyView.showToastr(R.string.server_busy);
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				onFailure(statusCode, headers, throwable, (JSONObject) null);
			}
			
			@Override
			public void onFinish() {
			}
		});
	}
	
    /**
     * Posted to the view queue so getCount reflects the new adapter. A stored position of -1 or
     * less, or an empty list, makes position negative and no jump happens.
     */
    private void scrollToPosition() {
        listView.post(new Runnable() {
            @Override
            public void run() {
                if (listView != null) {
                    int position;
                    if (scrollToBottom) {
                        scrollToBottom = false;
                        position = listView.getCount() - 1;
                    } else {
                        position = LastPositionTable.getPosition(sqlite, LastPositionTable.Table.D, bsn, snB);
                    }
                    if (position >= 0) {
                        listView.setSelection(position);
                    }
                }
            }
        });
    }
	
	/**
	 * The message resource also decides the action: delete_comment_confirm sends a delete, and any
	 * other resource sends a report. Both the user delete and the itemBMDelete option use the
	 * delete prompt.
	 */
	private void showConfirmDialog(final ArrayList<Comment> comments, final int res) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCancelable(false);
		builder.setMessage(res);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (res == R.string.delete_comment_confirm) {
					deleteComment(comments);
				}
				else {
					report(comments);
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * All selected comments are sent in one request. bsn and snB come from the first comment, and
	 * each comment's sn goes into the "del" list. The list must not be empty, since
	 * comments.get(0) is read.
	 */
	private void deleteComment(final ArrayList<Comment> comments) {
		Comment first = comments.get(0);
		RequestParams params = new RequestParams();
		params.put("bsn", String.valueOf(first.bsn));
		params.put("snB", String.valueOf(first.snB));
		params.put("code", code);
		ArrayList<Long> list = new ArrayList<>();
		for (Comment comment : comments) {
			list.add(comment.sn);
		}
		params.put("del", list);
        bahamut.post("http://api.board.example/mobile_app/forum/v1/comment_del.php", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                try {
                    if (json.has("message")) {
                        Toast.makeText(activity, json.getString("message"), Toast.LENGTH_SHORT).show();
                    } else {
                        DAdapter adapter = (DAdapter) Static.getAdapter(listView);
                        adapter.remove(comments);
                        ForumView.Event event = new ForumView.Event("tw.com.lanvotix.android.action.UPDATE_REPLY_COUNT");
                        event.putExtra("bsn", bsn);
                        event.putExtra("snB", snB);
                        // Sends the negative count, so deleting three comments lowers the reply
                        // count by 3.
                        event.putExtra("value", comments.size() * -1);
                        EventBus.getDefault().post(event);
                        if (actionMode != null) {
                            actionMode.finish();
                        }
                        // Removing the last comment leaves an empty adapter, so the empty view is
                        // given the no-comments message.
                        if (adapter.getCount() == 0) {
                            emptyView.showToastr(R.string.nodata_comment);
                        }
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(activity, R.string.server_busy, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }
	
	/**
	 * Builds the same request as deleteComment, but the sn values go under "sn" and the success
	 * path leaves the list unchanged.
	 */
	private void report(final ArrayList<Comment> comments) {
		Comment first = comments.get(0);
		RequestParams params = new RequestParams();
		params.put("bsn", String.valueOf(first.bsn));
		params.put("snB", String.valueOf(first.snB));
		params.put("code", code);
		ArrayList<Long> list = new ArrayList<>();
		for (Comment comment : comments) {
			list.add(comment.sn);
		}
		params.put("sn", list);
        bahamut.post("http://api.board.example/mobile_app/forum/v2/comment_accuse.php", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response.has("message")) {
                        Toast.makeText(activity, response.getString("message"), Toast.LENGTH_SHORT).show();
                    } else {
                        if (actionMode != null) {
                            actionMode.finish();
                        }
                        Toast.makeText(activity, R.string.comment_reported, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(activity, R.string.server_busy, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		boolean result;
		// Returning false when logged out keeps the selection mode from starting and opens the
		// login flow instead.
		if (!bahamut.isLogged()) {
			bahamut.login(activity);
			result = false;
		}
		else {
			mode.getMenuInflater().inflate(R.menu.forum_d_actionmode, menu);
			// The itemBMDelete option is hidden unless the last fetch set master.
			menu.findItem(R.id.itemBMDelete).setVisible(master);
			actionMode = mode;
			result = true;
		}
		return result;
	}
	
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		ArrayList<Comment> items = new ArrayList<>();
		// Checked positions are found by scanning every index from 0 to getCount() - 1. A single
		// comment whose deletable flag is false blocks the plain delete for the whole selection.
		SparseBooleanArray checked = listView.getCheckedItemPositions();
		int count = listView.getCount();
		boolean allDeletable = true;
		for (int i = 0; i < count; i++) {
			if (checked.get(i)) {
				Comment comment = (Comment) listView.getItemAtPosition(i);
                items.add(comment);
                if (!comment.deletable) {
                    allDeletable = false;
                }
			}
		}
		switch (item.getItemId()) {
		case R.id.itemDelete:
			if (!allDeletable) {
				Toast.makeText(activity, R.string.admin_comment_delete_permission_denied, Toast.LENGTH_SHORT).show();
			}
			else {
				showConfirmDialog(items, R.string.delete_comment_confirm);
			}
			break;
		case R.id.itemReport:
			showConfirmDialog(items, R.string.report_post_confirm);
			break;
		case R.id.itemBMDelete:
			if (master) {
                // Even when master is true, the confirm dialog opens only if Static.verifyBM
                // returns true for this bsn.
                if (Static.verifyBM(getChildFragmentManager(), prefs, bsn)) {
                    showConfirmDialog(items, R.string.delete_comment_confirm);
                }
            }
			break;
		}
		return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
	}
}
