/*
 * Stand-in for the Hansel-and-Gretel library's FragmentBreadCrumbs (the support-library port of
 * the framework's bread crumbs widget), which no registry serves. It uses that library's resources
 * through the committed com.jakewharton.hanselandgretel.R. Only the members the app calls are here,
 * written from the app's calls.
 */
package android.support.v4.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jakewharton.hanselandgretel.R;

/**
 * A row of crumbs: the parent title first, then the bread crumb title of each back stack entry of
 * the activity's support FragmentManager, oldest first. It follows the back stack as it changes.
 * A tap on an entry's crumb pops the back stack back to that entry; a tap on the parent crumb
 * calls the listener given with the parent title.
 *
 * Layouts: hag__fragment_bread_crumbs is the row (a LinearLayout), hag__fragment_bread_crumb_item
 * one crumb (a TextView). The style attributes hagDividerVertical (drawn between crumbs) and
 * hagSelectableItemBackground (crumb background) are optional.
 */
public class FragmentBreadCrumbs extends ViewGroup implements FragmentManager.OnBackStackChangedListener {

    private final LayoutInflater inflater;
    private final LinearLayout container;
    private Drawable itemBackground;

    private FragmentActivity activity;
    private CharSequence parentTitle;
    private CharSequence parentShortTitle;
    private View.OnClickListener parentClickListener;

    public FragmentBreadCrumbs(Context context) {
        this(context, null);
    }

    public FragmentBreadCrumbs(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FragmentBreadCrumbs(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflater = LayoutInflater.from(context);

        TypedArray a;
        try {
            a = context.obtainStyledAttributes(attrs, R.styleable.FragmentBreadCrumb, defStyle,
                    R.style.Widget_HanselAndGretel_FragmentBreadCrumb);
        } catch (RuntimeException e) {
            // no such style in the resources: the layouts' own look is used
            a = context.obtainStyledAttributes(attrs, R.styleable.FragmentBreadCrumb);
        }
        Drawable divider = a.getDrawable(R.styleable.FragmentBreadCrumb_hagDividerVertical);
        itemBackground = a.getDrawable(R.styleable.FragmentBreadCrumb_hagSelectableItemBackground);
        a.recycle();

        View row = inflater.inflate(R.layout.hag__fragment_bread_crumbs, null);
        container = row instanceof LinearLayout ? (LinearLayout) row : new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        if (divider != null) {
            container.setDividerDrawable(divider);
            container.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        }
        addView(container, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Follows this activity's back stack from now on.
     */
    public void setActivity(FragmentActivity activity) {
        if (this.activity != null) {
            this.activity.getSupportFragmentManager().removeOnBackStackChangedListener(this);
        }
        this.activity = activity;
        activity.getSupportFragmentManager().addOnBackStackChangedListener(this);
        updateCrumbs();
    }

    /**
     * The first crumb, shown before the back stack entries. shortTitle is shown only when title is
     * null.
     */
    public void setParentTitle(CharSequence title, CharSequence shortTitle, View.OnClickListener listener) {
        parentTitle = title;
        parentShortTitle = shortTitle;
        parentClickListener = listener;
        updateCrumbs();
    }

    @Override
    public void onBackStackChanged() {
        updateCrumbs();
    }

    private void updateCrumbs() {
        container.removeAllViews();

        CharSequence parent = parentTitle != null ? parentTitle : parentShortTitle;
        if (parent != null) {
            TextView crumb = addCrumb(parent);
            crumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (parentClickListener != null) {
                        parentClickListener.onClick(v);
                    }
                }
            });
        }

        if (activity == null) {
            return;
        }
        final FragmentManager fm = activity.getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        for (int i = 0; i < count; i++) {
            FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(i);
            CharSequence title = entry.getBreadCrumbTitle();
            if (title == null) {
                title = entry.getBreadCrumbShortTitle();
            }
            if (title == null) {
                continue;
            }
            final int entryId = entry.getId();
            TextView crumb = addCrumb(title);
            crumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Pops everything above this entry; the entry itself stays.
                    fm.popBackStack(entryId, 0);
                }
            });
        }
    }

    private TextView addCrumb(CharSequence text) {
        TextView crumb = (TextView) inflater.inflate(R.layout.hag__fragment_bread_crumb_item, null);
        crumb.setText(text);
        if (crumb.getBackground() == null && itemBackground != null) {
            Drawable.ConstantState state = itemBackground.getConstantState();
            crumb.setBackgroundDrawable(state != null ? state.newDrawable() : itemBackground);
        }
        container.addView(crumb, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        return crumb;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChild(container, widthMeasureSpec, heightMeasureSpec);
        int width = container.getMeasuredWidth() + getPaddingLeft() + getPaddingRight();
        int height = container.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
        width = Math.max(width, getSuggestedMinimumWidth());
        height = Math.max(height, getSuggestedMinimumHeight());
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        container.layout(left, top, left + container.getMeasuredWidth(), top + container.getMeasuredHeight());
    }
}
