/*
 * Lets a multiple-choice grid check this image through Checkable. setChecked updates the drawable
 * state and redraws. onCreateDrawableState adds state_checked, and onDraw paints the wash and
 * border over the picture.
 */
package tw.com.lanvotix.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

import tw.com.lanvotix.android.forum.R;

/**
 * Image that a multiple-choice grid can check. A checked image carries state_checked and is drawn
 * under a translucent wash with a border in the app colour.
 */
public class CheckableImageView extends ImageView implements Checkable {

	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

	private boolean checked;
	private Paint fillPaint;
	private Paint borderPaint;

	public CheckableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// Both paints share this colour and are built once here, so onDraw creates no objects.
		int color = getResources().getColor(R.color.bahamut_color);

		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(color);
		// about 40% opaque, so the picture stays visible under it
		fillPaint.setAlpha(0x66);

		borderPaint = new Paint();
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(color);
		// The border is four density-independent pixels wide, so density 2 gives an 8-pixel
		// stroke.
		borderPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void setChecked(boolean checked) {
		// An unchanged value is skipped, so re-applying the same state costs no refresh or redraw.
		if (this.checked != checked) {
			this.checked = checked;
			refreshDrawableState();
			invalidate();
		}
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// Asks for one spare slot, which mergeDrawableStates fills with state_checked.
		int[] state = super.onCreateDrawableState(extraSpace + 1);
		if (checked) {
			mergeDrawableStates(state, CHECKED_STATE_SET);
		}
		return state;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (checked) {
			// A stroke is centred on its rectangle, so insetting by half its width keeps the
			// border inside the view. An 8-pixel stroke starts 4 pixels in.
			float inset = borderPaint.getStrokeWidth() / 2;
			// This draws after super.onDraw, so the wash lies over the image.
			canvas.drawRect(0, 0, getWidth(), getHeight(), fillPaint);
			canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, borderPaint);
		}
	}
}
