/*
 * These Robolectric tests cover signing in, signing out, the check at start-up and signing in
 * again. They drive the real activities against the server from Screen.server(), use
 * Screen.waitFor for anything that happens asynchronously, and then check AccountManager,
 * BahamutAccount and what the screens show.
 */
package tw.com.lanvotix.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import forumstub.ForumServer;
import tw.com.lanvotix.android.forum.ForumActivity;
import tw.com.lanvotix.android.forum.Screen;
import tw.com.lanvotix.android.setting.SettingActivity;
import tw.com.lanvotix.android.setting.SettingTest;

/** A1 log in through AccountManager and the authenticator, A2 log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private ForumServer server;

    @Before
    public void setUp() {
        // The tests read this server back through registrations and reset it to change its
        // answers.
        server = Screen.server();
    }

    @Test
    public void logsInFromTheDrawerHeader() {
        ForumActivity home = Robolectric.buildActivity(ForumActivity.class).setup().get();
        ((ViewPager) home.findViewById(tw.com.lanvotix.android.forum.R.id.pager)).setCurrentItem(3);
        // Page 3 lists the user's boards, and while logged out it shows this sign-in hint instead.
        Screen.waitFor(() -> Screen.text(home).contains("Sign in to see your boards."));
        // the user opens the left drawer and taps its header
        Screen.openLeftDrawer(home);
        ListView nav = home.findViewById(tw.com.lanvotix.android.forum.R.id.nav_list_view);
        // performItemClick needs a laid-out row view, which is why the drawer is opened first.
        nav.performItemClick(nav.getChildAt(0), 0, 0);

        // AccountManager asks the authenticator, which sends it to the sign-in screen
        Intent intent = Screen.loginStarted(home);
        AuthenticatorActivity login = Robolectric.buildActivity(AuthenticatorActivity.class, intent).setup().get();
        View button = login.findViewById(R.id.ba_login);
        // The login button appears only after setup, so its margins and clicks wait until it is
        // visible.
        Screen.waitFor(() -> button.getVisibility() == View.VISIBLE);
        // The margins are recorded so the failed attempt below can be seen to move the button.
        int left = ((FrameLayout.LayoutParams) button.getLayoutParams()).leftMargin;
        int top = ((FrameLayout.LayoutParams) button.getLayoutParams()).topMargin;

        EditText id = login.findViewById(R.id.ba_userid);
        EditText password = login.findViewById(R.id.ba_password);
        // The id is checked before the password, and both checks are answered by a toast without
        // any request.
        button.performClick();
        assertEquals("Please enter your user ID.", ShadowToast.getTextOfLatestToast());
        id.setText("alice");
        button.performClick();
        assertEquals("Please enter your password.", ShadowToast.getTextOfLatestToast());

        password.setText("wrong");
        button.performClick();
        // A wrong password needs a server round trip, so the toast is awaited rather than asserted
        // at once.
        Screen.waitFor(() -> "Wrong user id or password.".equals(ShadowToast.getTextOfLatestToast()));
        FrameLayout.LayoutParams moved = (FrameLayout.LayoutParams) button.getLayoutParams();
        // After a failed login at least one margin of the button differs.
        assertTrue(moved.leftMargin != left || moved.topMargin != top);

        login.findViewById(R.id.ba_forget_password).performClick();
        // Each link starts an activity, and getNextStartedActivity takes these intents one at a
        // time.
        assertEquals("http://user.portal.example/myPasswd_ssl.php", shadowOf(login).getNextStartedActivity().getDataString());
        login.findViewById(R.id.ba_sign_up).performClick();
        assertEquals("https://user.portal.example/regS1.php", shadowOf(login).getNextStartedActivity().getDataString());

        password.setText("alice-pass");
        button.performClick();
        // Success closes the sign-in screen and shows a welcome toast built from the user id and
        // nickname.
        Screen.waitFor(login::isFinishing);
        Screen.waitFor(() -> "Welcome, alice (Alice)!".equals(ShadowToast.getTextOfLatestToast()));

        BahamutAccount bahamut = home.getBahamut();
        assertTrue(bahamut.isLogged());
        AccountManager accounts = AccountManager.get(home);
        Account alice = new Account("alice", BahamutAccount.ACCOUNT_TYPE);
        // Only the first stored account of the type is compared.
        assertEquals(alice, accounts.getAccountsByType(BahamutAccount.ACCOUNT_TYPE)[0]);
        assertEquals("Alice", accounts.getUserData(alice, BahamutAccount.KEY_NICKNAME));
        // The account's auth token equals the rune BahamutAccount holds, which ties both stores to
        // one session.
        assertEquals(bahamut.getRune(), accounts.peekAuthToken(alice, BahamutAccount.AUTH_TOKEN_TYPE));
        assertTrue(bahamut.getCookies().toString().contains("MB_BAHARUNE"));

        // My boards, waiting for the login, lists alice's two boards with the server-issued rune
        ListView myBoards = Screen.page(home, 3).findViewById(tw.com.lanvotix.android.forum.R.id.list_view);
        // Header rows are subtracted, so only the two board rows are counted.
        Screen.waitFor(() -> myBoards.getCount() - myBoards.getHeaderViewsCount() == 2);
        // the login registers the device for push
        Screen.waitFor(() -> !server.registrations("alice").isEmpty());
        // the open drawer's header shows the profile
        View nickname = nav.findViewById(tw.com.lanvotix.android.forum.R.id.nickname);
        // The header must be shown and show the nickname, not merely have the text.
        Screen.waitFor(() -> nickname.isShown() && "Alice".equals(((TextView) nickname).getText().toString()));
    }

    @Test
    public void logsOutFromSettings() {
        // Screen.logIn starts the test already signed in, without going through the sign-in
        // screen.
        BahamutAccount bahamut = Screen.logIn("alice");
        ForumActivity home = Robolectric.buildActivity(ForumActivity.class).setup().get();
        ((ViewPager) home.findViewById(tw.com.lanvotix.android.forum.R.id.pager)).setCurrentItem(3);
        ListView myBoards = Screen.page(home, 3).findViewById(tw.com.lanvotix.android.forum.R.id.list_view);
        Screen.waitFor(() -> myBoards.getCount() - myBoards.getHeaderViewsCount() == 2);
        View badge = badge(home);
        // While signed in the bell badge is shown, and after logout it must be hidden.
        Screen.waitFor(() -> badge.isShown());
        Screen.openLeftDrawer(home);
        Screen.waitFor(() -> Screen.text(home).contains("Alice"));

        shadowOf(home).clickMenuItem(tw.com.lanvotix.android.forum.R.id.itemSetting);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        SettingTest.click(settings, SettingActivity.PREFS_KEY_LOGOUT);
        assertEquals("You have signed out.", ShadowToast.getTextOfLatestToast());
        // With no session left, the logout preference is disabled.
        assertFalse(SettingTest.preference(settings, SettingActivity.PREFS_KEY_LOGOUT).isEnabled());

        assertFalse(bahamut.isLogged());
        assertTrue(bahamut.getCookies().isEmpty());
        // Gives the logout's asynchronous updates time to reach the home screen before its text is
        // read.
        Screen.settle(200, 2000);
        String shown = Screen.text(home);
        assertTrue(shown, shown.contains("Sign in to see your boards."));
        // The list of boards is emptied, not just hidden.
        assertEquals(0, myBoards.getChildCount());
        assertFalse(shown, shown.contains("Alice"));
        assertFalse(badge.isShown());
    }

    @Test
    public void startKeepsOrEndsTheLoginAsTheServerAnswers() {
        BahamutAccount bahamut = Screen.logIn("alice");
        // On a first start the server still knows the rune, so the login survives.
        Robolectric.buildActivity(ForumActivity.class).setup();
        Screen.settle(1000, 5000);
        assertTrue(bahamut.isLogged());

        // the server forgets every rune it issued: app_create.php answers login:false
        server.reset();
        ForumActivity home = Robolectric.buildActivity(ForumActivity.class).setup().get();
        // A fresh start asks the server again, and this time its answer ends the login.
        Screen.waitFor(() -> !bahamut.isLogged());
        assertTrue(bahamut.getCookies().isEmpty());
    }

    @Test
    public void signingInAgainAfterLogoutAsksForThePasswordOfTheStoredAccount() {
        BahamutAccount bahamut = Screen.logIn("alice");
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        Account alice = new Account("alice", BahamutAccount.ACCOUNT_TYPE);
        // as an earlier sign-in left it
        Bundle userdata = new Bundle();
        userdata.putString(BahamutAccount.KEY_USERID, "alice");
        userdata.putString(BahamutAccount.KEY_NICKNAME, "Alice");
        // The account is stored with a null password, so signing in again must ask for one.
        accounts.addAccountExplicitly(alice, null, userdata);
        accounts.setAuthToken(alice, BahamutAccount.AUTH_TOKEN_TYPE, bahamut.getRune());
        ForumActivity home = Robolectric.buildActivity(ForumActivity.class).setup().get();

        bahamut.logout();
        // Logout removes the auth token but leaves the account in place.
        assertNull(accounts.peekAuthToken(alice, BahamutAccount.AUTH_TOKEN_TYPE));
        bahamut.login(home);
        AuthenticatorActivity login = Robolectric.buildActivity(AuthenticatorActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        EditText password = login.findViewById(R.id.ba_password);
        // The sign-in screen fills in the id from the stored account and puts focus on the
        // password.
        assertEquals("alice", ((EditText) login.findViewById(R.id.ba_userid)).getText().toString());
        assertTrue(password.isFocused());
        View button = login.findViewById(R.id.ba_login);
        Screen.waitFor(() -> button.getVisibility() == View.VISIBLE);
        password.setText("alice-pass");
        button.performClick();
        Screen.waitFor(bahamut::isLogged);
        // Signing in again reuses the stored account instead of adding a second one.
        assertEquals(1, accounts.getAccountsByType(BahamutAccount.ACCOUNT_TYPE).length);
        assertEquals(bahamut.getRune(), accounts.peekAuthToken(alice, BahamutAccount.AUTH_TOKEN_TYPE));
    }

    /** The notification bell's count badge. */
    static View badge(ForumActivity home) {
        // Menu item 0 is the bell, and its action view holds the icon inside a frame.
        View bell = shadowOf(home).getOptionsMenu().findItem(0).getActionView();
        ViewGroup frame = (ViewGroup) bell.findViewById(tw.com.lanvotix.android.forum.R.id.notification_icon).getParent();
        // The badge is the frame's last child.
        return frame.getChildAt(frame.getChildCount() - 1);
    }
}
