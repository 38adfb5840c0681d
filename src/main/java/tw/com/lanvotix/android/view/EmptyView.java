/*
 * A white FrameLayout that fills its parent, inflates R.layout.empty_view into itself, and
 * switches between its progress bar and its message text. Each show method makes one of the two
 * visible and hides the other with GONE, so the two never show at once.
 */
package tw.com.lanvotix.android.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import tw.com.lanvotix.android.forum.R;

// 如果有不同的toastr文字或layout content 就需要
// 各自繼承該class
public class EmptyView extends FrameLayout {
	private TextView toastr;
	private ProgressBar progressbar;
	
	public EmptyView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		onCreateView(attrs);
	}
	
	public EmptyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		onCreateView(attrs);
	}

	public EmptyView(Context context) {
		super(context);		
		// attrs is passed on here as in the other constructors, but onCreateView does not read it.
		onCreateView(null);
	}

	private void onCreateView(AttributeSet attrs) {
		Context context = getContext();

		setBackgroundColor(Color.WHITE);
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		// MATCH_PARENT in both directions is set from inside the constructor, before any parent
		// adds the view.
		setLayoutParams(params);

		LayoutInflater.from(context).inflate(R.layout.empty_view, this);

		// Both views must exist in empty_view under these ids, or the show methods fail on a null
		// field.
		toastr = (TextView) findViewById(R.id.toastr);
		progressbar = (ProgressBar) findViewById(R.id.progressbar);
	}
	
	public void showToastr(String msg) {
		toastr.setText(msg);
		progressbar.setVisibility(View.GONE);
		toastr.setVisibility(View.VISIBLE);
	}
	
	public void showToastr(int resId) {
		toastr.setText(resId);
		progressbar.setVisibility(View.GONE);
		toastr.setVisibility(View.VISIBLE);
	}

	public void showProgressBar() {
		progressbar.setVisibility(View.VISIBLE);
		toastr.setVisibility(View.GONE);
	}
}
