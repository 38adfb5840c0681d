/*
 * Draws a coloured corner flag: a filled right triangle that covers half the view along a
 * diagonal, with a style icon in the quarter at that corner. The corner comes from the direction
 * attribute read by the attribute constructors, or from setDirection. The colour and icon come
 * from the style set by setFlagStyle. Both setters invalidate the view, so onDraw repaints with
 * the new values. With no style, or EMPTY, nothing is drawn.
 */
package tw.com.lanvotix.android.forum.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import tw.com.lanvotix.android.forum.R;

public class FlagView extends View {
	/**
	 * One of the DIRECTION_ constants; it stays DIRECTION_TOP_RIGHT (0) when no attribute is
	 * given, and any other value makes onDraw draw nothing.
	 */
	private int direction;
	/**
	 * Null until setFlagStyle is called, because no XML attribute sets it; null draws nothing.
	 */
	private FlagStyle flagStyle;
	
	public static final int DIRECTION_TOP_RIGHT = 0;
	public static final int DIRECTION_BOTTOM_RIGHT = 1;
	public static final int DIRECTION_TOP_LEFT = 2;
	public static final int DIRECTION_BOTTOM_LEFT = 3;
	
	public static enum FlagStyle {
		EMPTY
		, 
		ON_TOP
		,
		EXTRACT
	}
	
	public FlagView(Context context) {
		super(context);
	}
	
	public FlagView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getAttr(attrs);
	}
	
	public FlagView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		getAttr(attrs);
	}
	
	private void getAttr(AttributeSet attrs) {
		if(attrs != null) {
			Context context = getContext();
	        
	        // The TypedArray has to be recycled after reading, so the finally block frees it even
	        // when reading fails.
	        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.FlagView, 0, 0);
	        try {
	        	direction = ta.getInteger(R.styleable.FlagView_direction, DIRECTION_TOP_RIGHT);
	        } finally {
	            ta.recycle();
	        }    
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if(flagStyle != null && flagStyle != FlagStyle.EMPTY) {
			// Uses the measured size, so the triangle and icon scale to whatever space the layout
			// gave the view.
			int w = getMeasuredWidth();
			int h = getMeasuredHeight();
			
			Paint paint = new Paint();
	        Path path = new Path();
	        Drawable drawable;
	        switch(flagStyle) {
	        case ON_TOP:
				drawable = getResources().getDrawable(R.drawable.ic_top);
	        	paint.setARGB(204, 0, 156, 173);
	        	break;
	        case EXTRACT:
				drawable = getResources().getDrawable(R.drawable.ic_extract);
	        	paint.setARGB(204, 235, 97, 0);
	        	break;
	        default:
	        	return;
	        }
	        
	        // Each case traces a triangle through three corners of the view and puts the icon in
	        // the quarter at its right angle; for a 40 by 40 view with DIRECTION_TOP_RIGHT the
	        // triangle is (0,0), (40,0), (40,40) and the icon bounds are (20,0) to (40,20).
	        switch(direction) {
	        case DIRECTION_TOP_RIGHT:
	        	path.moveTo(0, 0);
	        	path.lineTo(w, 0);
	        	path.lineTo(w, h);
	        	path.lineTo(0, 0);
	        	
	        	drawable.setBounds(w / 2, 0, w, h / 2);
	        	break;
	        case DIRECTION_BOTTOM_RIGHT:
	        	path.moveTo(w, 0);
	        	path.lineTo(w, h);
	        	path.lineTo(0, h);
	        	path.lineTo(w, 0);
	        	
	        	drawable.setBounds(w / 2, h / 2, w, h);
	        	break;
	        case DIRECTION_TOP_LEFT:
	        	path.moveTo(0, 0);
	        	path.lineTo(w, 0);
	        	path.lineTo(0, h);
	        	path.lineTo(0, 0);
	        	
	        	drawable.setBounds(0, 0, w / 2, h / 2);
	        	break;
	        case DIRECTION_BOTTOM_LEFT:
	        	path.moveTo(0, 0);
	        	path.lineTo(w, h);
	        	path.lineTo(0, h);
	        	path.lineTo(0, 0);
	        	
	        	drawable.setBounds(0, h / 2, w / 2, h);
	        	break;
	        default:
	        	return;
	        }

	        paint.setStyle(Paint.Style.FILL);
	        canvas.drawPath(path, paint);
	        
	        // Drawn after the path so the icon sits on top of the triangle.
	        drawable.draw(canvas);
		}
	}
	
	public void setDirection(int direction) {
		this.direction = direction;
		invalidate();
	}
	
	public void setFlagStyle(FlagStyle flagStyle) {
		this.flagStyle = flagStyle;
		invalidate();
	}
}
