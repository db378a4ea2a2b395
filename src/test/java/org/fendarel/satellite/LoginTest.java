/*
 * Drives the login screen of MainActivity against the broker that TestSupport.startBroker starts.
 * Each test gets a freshly built activity from setUp, enters text through logIn or field, and then
 * either asserts at once or polls with TestSupport.waitFor until a condition holds. The screen in
 * view is read through current(), and the account list through rows(). Idling the main looper
 * between clicks matters, because posted work such as dialogs and click re-enabling runs only
 * then.
 */
package org.fendarel.satellite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import com.adobe.mobile.Config;

import org.fendarel.satellite.ui.activities.MainActivity;
import org.fendarel.satellite.ui.fragments.AccountsFragment;
import org.fendarel.satellite.ui.fragments.LoginFragment;
import org.fendarel.satellite.utils.AppPreferences;
import org.fendarel.satellite.utils.Util;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * A new activity is built before each test, and every helper reads its views from it.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        // The broker is started before the activity is built, so any request sent during startup
        // finds it answering.
        TestSupport.startBroker();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.settle(0);
    }

    /**
     * This is the fragment in the container, which the tests use to tell the login screen from the
     * accounts screen.
     */
    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * This only sets the fields and clicks. It does not wait for the answer, so callers follow it
     * with waitFor.
     */
    private void logIn(String login, String password) {
        ((TextView) activity.findViewById(R.id.etLogin)).setText(login);
        ((TextView) activity.findViewById(R.id.etLoginPassword)).setText(password);
        activity.findViewById(R.id.btnLogin).performClick();
    }

    @Test
    public void seededClientSeesAccountsWithBalancesHighestFirst() {
        // This lets debug lines under GAv4 reach ShadowLog, and setDebugLogging makes the
        // ADBMobile messages appear, so the last waitFor can read both tags.
        ShadowLog.setLoggable("GAv4", Log.DEBUG);
        Config.setDebugLogging(true);
        logIn("demo.trader@mail.example", "secret1");
        // Each row holds code, type, balance and server. The rows are ordered by balance:
        // 15,000.75 comes first, then 1,234.50, then 250.00, even though the codes are not in that
        // order.
        final List<List<String>> expected = Arrays.asList(
                Arrays.asList("2057734", "MT4 Instant", "$ 15,000.75", "Broker-Instant"),
                Arrays.asList("2041173", "MT4 Instant", "$ 1,234.50", "Broker-Instant"),
                Arrays.asList("2041198", "MT4 Market", "$ 250.00", "Broker-Market"));
        // rows() gives null until the list exists and has an adapter, so the equals stays false
        // and waitFor keeps polling.
        TestSupport.waitFor("the accounts with balances", () -> current() instanceof AccountsFragment
                && expected.equals(rows()));
        assertEquals(1001, Util.getClientId());
        assertEquals("demo.trader@mail.example", Util.getLogin());
        assertTrue(Util.isLoggedIn());
        // SelectAccountForWidgetFragment counted the accounts on its way to this screen.
        assertEquals(3, Util.getAccountCount());
        // Both trackers got the authorization event; Google Analytics with the tracker of R.xml.tracker.
        TestSupport.waitFor("the tracked authorization", () -> logged("GAv4", "Hit delivery requested")
                .matches(".*ec=Success_authorization.*tid=UA-00000000-0.*")
                && logged("ADBMobile", "Request Queued").contains("action=Success_authorization"));
    }

    /**
     * Returns the first message under the tag that contains the text, or an empty string when
     * there is none. The callers can then call matches or contains without a null check, and the
     * empty string matches neither test, so waiting continues.
     */
    private static String logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return item.msg;
            }
        }
        return "";
    }

    @Test
    public void emptyLoginThenBlankPasswordShowTheFieldErrorAndSendNothing() {
        // With the login empty, only the login error is expected, even though the password is
        // valid.
        logIn("", "secret1");
        assertEquals(activity.getString(R.string.login_cannot_be_empty), field(R.id.etLogin).getError());
        // Posted work is run here, including the click debouncing that the first click closed, so
        // the second performClick is not dropped.
        shadowOf(Looper.getMainLooper()).idle();
        // A password of two spaces counts as empty. The login is now valid, so its earlier error
        // must be cleared.
        logIn("demo.trader@mail.example", "  ");
        assertEquals(null, field(R.id.etLogin).getError());
        assertEquals(activity.getString(R.string.password_cannot_be_empty), field(R.id.etLoginPassword).getError());
        // The test waits a short while and only then checks that neither attempt reached
        // /auth/login on the broker.
        TestSupport.settle(300);
        assertEquals(0, TestSupport.requests("/auth/login"));
        assertTrue(current() instanceof LoginFragment);
    }

    @Test
    public void testEnvironmentSwitchSendsTheLoginToTheTestHost() {
        ((CompoundButton) activity.findViewById(R.id.testEnvSwitcher)).setChecked(false);
        // The stored value defaults to true, so reading false proves that unchecking the switch
        // wrote the preference.
        assertFalse(AppPreferences.getInstance().getBoolean("environment", true));
        logIn("second.client@mail.example", "secret1");
        TestSupport.waitFor("the accounts", () -> current() instanceof AccountsFragment
                && Arrays.asList(Arrays.asList("3100452", "MT4 Market", "$ 980.20", "Broker-Market")).equals(rows()));
        // Exactly one login went to the test host, and no request at all went to the production
        // host.
        assertEquals(1, TestSupport.requests("https://secure-test.broker.example/rest/auth/login"));
        assertEquals(0, TestSupport.requests("https://secure.broker.example/"));
    }

    @Test
    public void recoverLinkAboutDialogAndEnterKeys() {
        activity.findViewById(R.id.tvRecoverPassword).performClick();
        // The recover link is started as an ACTION_VIEW intent on the link string.
        // getNextStartedActivity takes it off the list of started activities.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(activity.getString(R.string.recover_password_link), intent.getDataString());
        // Pending tasks run here so the next click is accepted.
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.ivAbout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The about text is formatted with version 1.0. The dialog texts are passed as the failure
        // message so a mismatch shows what was on screen.
        assertTrue(TestSupport.dialogs(), TestSupport.dialogs().contains(
                activity.getString(R.string.about_program_text, "1.0")));
        // The dialog is dismissed so the key events that follow go to the activity's fields.
        ShadowDialog.getLatestDialog().dismiss();

        field(R.id.etLogin).setText("demo.trader@mail.example");
        // Enter on the login field moves focus to the password field, and Enter there submits as
        // the button does.
        enter(R.id.etLogin);
        assertTrue(field(R.id.etLoginPassword).isFocused());
        field(R.id.etLoginPassword).setText("secret1");
        enter(R.id.etLoginPassword);
        TestSupport.waitFor("the accounts", () -> current() instanceof AccountsFragment);
    }

    private TextView field(int id) {
        return (TextView) activity.findViewById(id);
    }

    private void enter(int id) {
        // Both down and up are sent, because a key listener may act on either one.
        field(id).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field(id).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    private List<List<String>> rows() {
        ListView list = (ListView) activity.findViewById(R.id.lvAccounts);
        // The result is null rather than an exception while the list is still missing, which is
        // the case until the accounts screen is up.
        return list == null || list.getAdapter() == null ? null : TestSupport.rows(list,
                R.id.tvAccountCode, R.id.tvAccountType, R.id.tvAccountBalance, R.id.tvAccountServer);
    }

    @Test
    public void unknownLoginShowsTheServersError() {
        logIn("nobody@mail.example", "secret1");
        // The dialog shows the server's own error text, and the app stays on the login screen
        // without a session.
        TestSupport.waitFor("the error dialog", () -> TestSupport.dialogs().contains("Wrong login or password"));
        assertTrue(current() instanceof LoginFragment);
        assertTrue(!Util.isLoggedIn());
    }

    @Test
    public void httpErrorShowsTheMessageItCameWith() {
        ((LoginFragment) current()).onHttpError(500, R.string.unknown_error);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TestSupport.dialogs(), TestSupport.dialogs().contains(activity.getString(R.string.unknown_error)));
    }
}
