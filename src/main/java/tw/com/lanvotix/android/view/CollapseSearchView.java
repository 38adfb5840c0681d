/*
 * A SearchView that, while attached to a window, acts as its own query, suggestion and query-focus
 * listener, and clears its focus after a submit or a suggestion click. When the query field loses
 * focus, it also collapses the menu item passed to setSearchMenuItem, if one was set.
 */
package tw.com.lanvotix.android.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;

import java.lang.reflect.Method;

/**
 * 多帶了一個clearFocus()，避免因焦點在SearchView鍵盤收不下去
 */
public class CollapseSearchView extends SearchView implements
		SearchView.OnQueryTextListener, SearchView.OnSuggestionListener, View.OnFocusChangeListener {
	
	private MenuItem searchMenuItem;

	public CollapseSearchView(Context context) {
		super(context);
	}

	public CollapseSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		setOnQueryTextListener(this);
		setOnSuggestionListener(this);
		setOnQueryTextFocusChangeListener(this);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		setOnQueryTextListener(null);
		setOnSuggestionListener(null);
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		
		// Returning false in these callbacks lets SearchView run its default handling, so a submit
		// still reaches the search action after focus is cleared.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		clearFocus();
		return false;
	}

	@Override
	public boolean onSuggestionClick(int position) {
		clearFocus();
		return false;
	}

	@Override
	public boolean onSuggestionSelect(int position) {
		
		return false;
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (!hasFocus) {
			
			clearFocus();
			
			// If no menu item was set, losing focus only clears the focus and nothing collapses.
			if (searchMenuItem != null) {
				searchMenuItem.collapseActionView();
			}
		}
	}
	
	public void setAppData(Bundle appData) {
		try {
			// Looks up setAppSearchData by reflection on the runtime class; a failed lookup or
			// call is printed and otherwise ignored.
			Method setAppSearchData = getClass().getMethod("setAppSearchData", Bundle.class);
			setAppSearchData.invoke(this, appData);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setSearchMenuItem(MenuItem searchMenuItem) {
		this.searchMenuItem = searchMenuItem;
	}
}
