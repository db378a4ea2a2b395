/*
 * Robolectric tests that drive MainActivity against the backend started by
 * TestSupport.startBroker, log the seeded client in, and check the accounts list against ROWS.
 * Each test acts through the menu, clicks or the looper clock, then waits with TestSupport.waitFor
 * until the rows, the current fragment or the shown dialogs match. Helpers read state back from
 * the fragment container, the accounts list view and the decor views of showing dialogs, so the
 * assertions check what the screen shows.
 */
package org.fendarel.satellite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.fendarel.satellite.db.ContentDescriptor;
import org.fendarel.satellite.requests.GetBalanceRequest;
import org.fendarel.satellite.ui.activities.MainActivity;
import org.fendarel.satellite.ui.fragments.AccountsFragment;
import org.fendarel.satellite.ui.fragments.HowToStartTradingFragment;
import org.fendarel.satellite.ui.fragments.LoginFragment;
import org.fendarel.satellite.ui.fragments.RegisterAccountFragment;
import org.fendarel.satellite.ui.fragments.SettingsFragment;
import org.fendarel.satellite.ui.fragments.payments.ChoosePaymentTypeFragment;
import org.fendarel.satellite.utils.AppPreferences;
import org.fendarel.satellite.utils.Util;
import org.fendarel.satellite.widget.SatelliteWidgetProvider;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** The accounts screen of a logged-in client: its rows, menu, footer, dialogs, settings and errors. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * Expected rows in list order, as code, type and balance text read from tvAccountCode,
     * tvAccountType and tvAccountBalance; tests compare whole lists, so order and formatting both
     * count.
     */
    private static final List<List<String>> ROWS = Arrays.asList(
            Arrays.asList("2057734", "MT4 Instant", "$ 15,000.75"),
            Arrays.asList("2041173", "MT4 Instant", "$ 1,234.50"),
            Arrays.asList("2041198", "MT4 Market", "$ 250.00"));

    /**
     * Request path whose count TestSupport.requests gives, compared before and after to tell
     * whether a reload reached the backend.
     */
    private static final String LIST = "/rest/account/list";

    private MainActivity activity;

    @Before
    public void setUp() {
        // Called before every test, ahead of any activity, so the activity's first requests find
        // the backend running.
        TestSupport.startBroker();
    }

    private void start() {
        // setup() takes the activity through create, start and resume, so onCreate hands the
        // launch intent to the screen mediator; settle(0) runs before the test touches any view.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.settle(0);
    }

    /** Logs the seeded client in and waits for its accounts with their balances. */
    private void logIn() {
        start();
        ((TextView) activity.findViewById(R.id.etLogin)).setText("demo.trader@mail.example");
        ((TextView) activity.findViewById(R.id.etLoginPassword)).setText("secret1");
        activity.findViewById(R.id.btnLogin).performClick();
        // Waits until the rows match ROWS and no progress dialog is up, so later clicks do not
        // land while a load is running.
        TestSupport.waitFor("the accounts", () -> ROWS.equals(rows()) && !accounts().progressDialogIsShowing());
    }

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private AccountsFragment accounts() {
        // Null when another screen is current; rows() is then null too, so conditions that test
        // ROWS.equals(rows()) first never call a method on a null accounts().
        return current() instanceof AccountsFragment ? (AccountsFragment) current() : null;
    }

    private List<List<String>> rows() {
        ListView list = accounts() == null ? null : (ListView) accounts().getView().findViewById(R.id.lvAccounts);
        // Also null while the list view or its adapter is missing, so a wait sees no match yet
        // instead of failing.
        return list == null || list.getAdapter() == null ? null
                : TestSupport.rows(list, R.id.tvAccountCode, R.id.tvAccountType, R.id.tvAccountBalance);
    }

    /** Clicks a view and lets the main looper run, as a tap would. */
    private void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void menu(int id) {
        // Goes through the activity's options-item path, then idles the main looper so that posted
        // work such as fragment transactions and dialogs has run.
        shadowOf(activity).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches only dialogs still showing, since the shadow's list keeps every dialog ever shown;
     * the failure message lists the text of all dialogs.
     */
    private View dialogView(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View view = dialog.isShowing() ? find(dialog.getWindow().getDecorView(), text) : null;
            if (view != null) {
                return view;
            }
        }
        throw new AssertionError("no dialog shows " + text + ":\n" + TestSupport.dialogs());
    }

    /**
     * Depth-first search for the first TextView whose whole text equals the given text; buttons
     * match too, since they are TextViews.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private Intent nextStarted() {
        // Each call takes the next started intent off the shadow's queue, so every intent is read
        // once.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void menuOpensEachScreenAndDialogAndExitLogsOut() {
        logIn();
        // Counted before the refresh, so the check holds however many list requests the login
        // itself made.
        int lists = TestSupport.requests(LIST);
        menu(R.id.refresh);
        assertEquals(lists + 1, TestSupport.requests(LIST));
        TestSupport.waitFor("the reloaded accounts", () -> ROWS.equals(rows()) && !accounts().progressDialogIsShowing());

        menu(R.id.widget);
        assertTrue(TestSupport.dialogs().contains(activity.getString(R.string.dialog_widget_description)));
        click(dialogView("Close"));

        menu(R.id.settings);
        assertTrue(current() instanceof SettingsFragment);
        activity.onBackPressed();
        TestSupport.waitFor("the accounts", () -> ROWS.equals(rows()));

        menu(R.id.exit);
        click(dialogView("Yes"));
        assertTrue(current() instanceof LoginFragment);
        // After Exit is confirmed with Yes, the login state is cleared: Util reports not logged in
        // and client id 0.
        assertFalse(Util.isLoggedIn());
        assertEquals(0, Util.getClientId());
    }

    @Test
    public void footerAndPayButtonLeadOn() {
        logIn();
        ListView list = (ListView) activity.findViewById(R.id.lvAccounts);
        // Position 1 is the second row, so its pay button must open ChoosePaymentTypeFragment with
        // that row's code, 2041173, as ACCOUNT_CODE_ARG.
        View row = list.getAdapter().getView(1, null, list);
        click(row.findViewById(R.id.btnRegisterAccount));
        assertTrue(current() instanceof ChoosePaymentTypeFragment);
        assertEquals(2041173L, current().getArguments().getLong(ChoosePaymentTypeFragment.ACCOUNT_CODE_ARG));
        activity.onBackPressed();
        TestSupport.waitFor("the accounts", () -> ROWS.equals(rows()) && !accounts().progressDialogIsShowing());

        click(activity.findViewById(R.id.tvOpenProfile));
        assertEquals(activity.getString(R.string.open_profile_link), nextStarted().getDataString());
        click(activity.findViewById(R.id.btnOpenNewAccount));
        assertTrue(current() instanceof RegisterAccountFragment);
        activity.onBackPressed();
        TestSupport.waitFor("the accounts", () -> ROWS.equals(rows()));

        click(activity.findViewById(R.id.tvShowHowToTrade));
        assertTrue(current() instanceof HowToStartTradingFragment);
        assertTrue(TestSupport.screen(activity).contains(activity.getString(R.string.how_to_trade_steps)));
        click(activity.findViewById(R.id.btnInstallMt4));
        Intent market = nextStarted();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=net.metaquotes.metatrader4", market.getDataString());
    }

    @Test
    public void sessionTheServerDoesNotKnowAsksToLogInAgain() {
        // A session id the backend never issued: starting must end in the bad_session dialog and a
        // logged-out state, and after Close, the login screen.
        Util.setSessionId("never-issued");
        start();
        TestSupport.waitFor("the relogin dialog",
                () -> TestSupport.dialogs().contains(activity.getString(R.string.bad_session)));
        assertFalse(Util.isLoggedIn());
        click(dialogView("Close"));
        assertTrue(current() instanceof LoginFragment);
    }

    @Test
    public void balanceErrorEntriesShowTheErrorTextAndOneDialog() {
        logIn();
        // Two rows whose hashes the balance server does not know, asked in one balance request.
        GetBalanceRequest request = new GetBalanceRequest(activity);
        for (String code : new String[]{"2041173", "2041198"}) {
            ContentValues values = new ContentValues();
            values.put("hash", "unknown-" + code);
            // The stored hash is set to the same string the request asks for, so each error entry
            // in the reply belongs to one listed row.
            activity.getContentResolver().update(ContentDescriptor.Account.CONTENT_URI, values, "code=?", new String[]{code});
            request.addAccountHash("unknown-" + code);
        }
        accounts().api.execute(request);
        String error = activity.getString(R.string.balance_amount_error);
        // Only the two changed rows show the error text; 2057734 keeps its balance.
        TestSupport.waitFor("the balance errors", () -> Arrays.asList(
                Arrays.asList("2057734", "MT4 Instant", "$ 15,000.75"),
                Arrays.asList("2041173", "MT4 Instant", error),
                Arrays.asList("2041198", "MT4 Market", error)).equals(rows()));
        String dialogs = TestSupport.dialogs();
        String message = activity.getString(R.string.balance_error);
        // Equal first and last indexes mean the message appears at most once; the next assertion
        // rules out both being -1.
        assertEquals(dialogs, dialogs.indexOf(message), dialogs.lastIndexOf(message));
        assertTrue(dialogs.contains(message));
    }

    @Test
    public void timedRefreshFiresAfterTheStoredDelay() {
        // 300000 ms is stored before login, so the schedule made on the accounts screen uses it.
        AppPreferences.getInstance().setUpdatingDelay(300000);
        logIn();
        int lists = TestSupport.requests(LIST);
        // After 299000 ms nothing is due yet; the next 1000 ms reach 300000, and exactly one list
        // request must follow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(299000));
        assertEquals(lists, TestSupport.requests(LIST));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(lists + 1, TestSupport.requests(LIST));
        TestSupport.waitFor("the refreshed accounts", () -> ROWS.equals(rows()) && !accounts().progressDialogIsShowing());
    }

    @Test
    public void settingsStoreThePickedFrequencyAndRescheduleTheWidgetAlarm() {
        logIn();
        AppPreferences.getInstance().setUpdatingDelay(1800000);
        // Places a widget, so the settings change has a widget alarm to reschedule.
        shadowOf(AppWidgetManager.getInstance(activity)).createWidget(SatelliteWidgetProvider.class, R.layout.widget_layout);
        menu(R.id.settings);
        Spinner spinner = (Spinner) activity.findViewById(R.id.update_spinner);
        // 1800000 ms is 30 minutes, the entry the spinner must preselect.
        assertEquals("30 minutes", spinner.getSelectedItem());

        // Entry 0 must store 300000 ms and leave a single repeating alarm with that interval, not
        // a second alarm beside the old one.
        spinner.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(300000, AppPreferences.getInstance().getUpdatingDelay());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(300000, alarms.getNextScheduledAlarm().interval);
    }

    @Test
    public void contactsDialogLinksAndFillsTheChatLink() {
        logIn();
        // Set after login, so the chat link built when the dialog opens must carry both the login
        // and this name as query parameters.
        Util.setUsername("Anna");
        menu(R.id.contacts);
        TextView email = (TextView) dialogView("support@broker.example");
        assertEquals("mailto:support@broker.example", email.getUrls()[0].getURL());
        TextView phone = (TextView) dialogView("+1 555 0101");
        assertTrue(phone.getUrls()[0].getURL().startsWith("tel:"));
        click(dialogView("Online chat"));
        Intent chat = nextStarted();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        assertEquals("https://chat.example/start?login=demo.trader@mail.example&name=Anna", chat.getDataString());
    }
}
