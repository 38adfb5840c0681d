package tw.com.lanvotix.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import tw.com.lanvotix.android.forum.R;

/**
 * Row root that a multiple-choice list can check. Its drawable state carries state_checked when
 * checked and the app's state_listitem_deleted when the row's topic is deleted, so a selector
 * background can show both.
 */
public class CheckableRelativeLayout extends RelativeLayout implements Checkable {

	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };
	private static final int[] DELETED_STATE_SET = { R.attr.state_listitem_deleted };

	private boolean checked;
	private boolean deleted;

	public CheckableRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void setChecked(boolean checked) {
		if (this.checked != checked) {
			this.checked = checked;
			refreshDrawableState();
		}
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}

	public void setDeleted(boolean deleted) {
		if (this.deleted != deleted) {
			this.deleted = deleted;
			refreshDrawableState();
		}
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		int[] state = super.onCreateDrawableState(extraSpace + 2);
		if (deleted) {
			mergeDrawableStates(state, DELETED_STATE_SET);
		}
		if (checked) {
			mergeDrawableStates(state, CHECKED_STATE_SET);
		}
		return state;
	}
}
