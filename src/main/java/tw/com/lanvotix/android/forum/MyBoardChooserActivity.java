/*
 * Screen hosting a MyBoardFragment for choosing a board; when it is opened by a share intent, it
 * asks the user to log in first. A successful login reloads the fragment's data, and a canceled
 * login closes the screen.
 */
package tw.com.lanvotix.android.forum;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import tw.com.lanvotix.android.account.BahamutAccount;
import tw.com.lanvotix.android.util.BaseActivity;

public class MyBoardChooserActivity extends BaseActivity
{
	private BahamutAccount bahamut;
	private MyBoardFragment fragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setTitle(R.string.board_chooser_title);
		
		FragmentManager fm = getSupportFragmentManager();
		// Looks up the fragment by its tag first, so a recreated activity reuses the restored
		// fragment instead of adding a second one.
		fragment = (MyBoardFragment) fm.findFragmentByTag(MyBoardFragment.TAG);
		if (fragment == null)
		{
			fragment = MyBoardFragment.newInstance(false);
			fm.beginTransaction()
					.add(android.R.id.content, fragment, MyBoardFragment.TAG)
					.commit();
		}
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		bahamut = getBahamut();
		
		// Shared content needs a logged-in account
		if (Intent.ACTION_SEND.equals(getIntent().getAction())
				&& !bahamut.isLogged())
			bahamut.login(this);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		gaSendScreen(R.string.ga_my_board_chooser);
	}
	
	@Override
	public void onLoginCanceled()
	{
		super.onLoginCanceled();
		// Closes the chooser when the login is declined.
		finish();
	}
	
	@Override
	public void onLoginSucceed()
	{
		super.onLoginSucceed();
		// Reloads the boards now that the account is logged in.
		fragment.fetchData();
	}
}
