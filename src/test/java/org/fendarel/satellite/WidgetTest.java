/*
 * Robolectric tests of the home-screen widget: choosing an account per placed widget after login,
 * configuring one widget through ConfigureWidgetActivity, the texts and click links that
 * UpdateWidgetService draws, and the alarms that repeat the updates. Every test starts the broker
 * server first, places widgets through ShadowAppWidgetManager, and drives the app with
 * TestSupport.waitFor and settle so that network replies reach the main looper. Results are read
 * back from the Widgets and Account content URIs as space-joined rows via query, from the widget
 * views via shown and click, and from the service's log lines.
 */
package org.fendarel.satellite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import org.fendarel.satellite.db.ContentDescriptor;
import org.fendarel.satellite.ui.activities.ConfigureWidgetActivity;
import org.fendarel.satellite.ui.activities.MainActivity;
import org.fendarel.satellite.ui.fragments.AccountsFragment;
import org.fendarel.satellite.ui.fragments.SelectAccountForWidgetFragment;
import org.fendarel.satellite.ui.fragments.dialogs.NotAuthorizedFragment;
import org.fendarel.satellite.ui.fragments.payments.ChoosePaymentTypeFragment;
import org.fendarel.satellite.utils.AppPreferences;
import org.fendarel.satellite.utils.Util;
import org.fendarel.satellite.utils.WidgetUtils;
import org.fendarel.satellite.widget.SatelliteWidgetProvider;
import org.fendarel.satellite.widget.UpdateWidgetService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * Login whose accounts the tests expect to include codes 2041198 and 2057734 and a balance
     * shown as "$ 250.00".
     */
    private static final String DEMO = "demo.trader@mail.example";

    /**
     * Used for the content resolver, for the shadow's record of started services and activities,
     * and for the alarm service.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Login, configuration and balance requests all go over the network, so the broker must be
        // running before each test.
        TestSupport.startBroker();
    }

    @Test
    public void loginAsksAnAccountForEachWidgetThenShowsAccounts() {
        int[] ids = place(2);
        MainActivity activity = logIn(DEMO);
        DialogFragment first = dialogFor(activity, ids[0]);
        // Done with nothing picked keeps the picker open and stores no widget row.
        press(first, "Done");
        assertTrue(first.isAdded());
        assertTrue(widgetRows().isEmpty());
        // Clearing the record means the check below sees only a service started by the pick.
        shadowOf(app).clearStartedServices();
        // Position 1 of the picker is account 2041198, the code expected in the stored row.
        pick(first, 1);
        press(first, "Done");
        assertNotNull(shadowOf(app).getNextStartedService());
        // Cancelling the second widget's picker leaves it without a row, so exactly one row is
        // expected.
        press(dialogFor(activity, ids[1]), "Cancel");
        TestSupport.waitFor("the accounts screen", () -> current(activity) instanceof AccountsFragment
                && TestSupport.screen(activity).contains("$ 250.00"));
        // A row reads code, widget id, user id and hash; 1001 is the user id stored for this
        // login, and the hash is looked up in the Account table for the same code.
        assertEquals(Arrays.asList("2041198 " + ids[0] + " 1001 " + hash(2041198)), widgetRows());
        assertEquals(3, Util.getAccountCount());
    }

    @Test
    public void loginSkipsWidgetsThisClientHasAssigned() {
        int[] ids = place(2);
        // The first widget is assigned to user 1001, the same user id the first test stores for
        // this login, and the second to user 1002.
        addWidgetRow(ids[0], 1001, 2041173, "h1");
        addWidgetRow(ids[1], 1002, 3100452, "h2");
        MainActivity activity = logIn(DEMO);
        // Only the second widget's picker is answered; reaching the accounts screen afterwards
        // shows that no picker was opened for the first.
        press(dialogFor(activity, ids[1]), "Cancel");
        TestSupport.waitFor("the accounts screen", () -> current(activity) instanceof AccountsFragment);
    }

    @Test
    public void configureWithAccountsStoresThePickAndFinishes() {
        // The session left by this login is the one ConfigureWidgetActivity uses below.
        MainActivity main = logIn("second.client@mail.example");
        TestSupport.waitFor("the accounts screen", () -> TestSupport.screen(main).contains("$ 980.20"));
        int id = place(1)[0];
        ConfigureWidgetActivity activity = configure(id);
        TestSupport.waitFor("the accounts", () -> activity.findViewById(R.id.list) != null
                && ((ListView) activity.findViewById(R.id.list)).getCount() == 1);
        ListView list = (ListView) activity.findViewById(R.id.list);
        // Ready with no account selected must leave the activity open.
        activity.findViewById(R.id.btnReady).performClick();
        assertFalse(activity.isFinishing());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        activity.findViewById(R.id.btnReady).performClick();
        assertTrue(activity.isFinishing());
        assertResult(activity, Activity.RESULT_OK, id);
        // User id 1002 is stored for this client, together with the hash of its only account.
        assertEquals(Arrays.asList("3100452 " + id + " 1002 " + hash(3100452)), widgetRows());
    }

    @Test
    public void configureWithoutAValidSessionCancelsOrShowsTheError() {
        // With no session the activity shows NotAuthorizedFragment and has already set
        // RESULT_CANCELED for widget 5.
        ConfigureWidgetActivity activity = configure(5);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof NotAuthorizedFragment);
        assertResult(activity, Activity.RESULT_CANCELED, 5);
        // A session the server does not know yields an error dialog, and the activity stays open
        // behind it.
        Util.setSessionId("unknown-session");
        ConfigureWidgetActivity second = configure(7);
        TestSupport.waitFor("the error dialog", () -> TestSupport.dialogs().contains("Something went wrong"));
        assertFalse(second.isFinishing());
    }

    @Test
    public void configureForClientWithoutAccountsFinishesAtOnce() throws Exception {
        // The client has no active account, so configuration ends with RESULT_OK but stores no
        // widget row.
        Util.setSessionId(newClientSession());
        ConfigureWidgetActivity activity = configure(6);
        TestSupport.waitFor("the end of the configuration", activity::isFinishing);
        assertResult(activity, Activity.RESULT_OK, 6);
        assertTrue(widgetRows().isEmpty());
    }

    @Test
    public void widgetShowsItsAccountWithAFreshBalanceAndItsLinks() {
        int[] ids = place(2);
        MainActivity activity = logIn(DEMO);
        DialogFragment first = dialogFor(activity, ids[0]);
        // Position 2 of the picker is account 2057734, which the widget text and the deposit extra
        // check below.
        pick(first, 2);
        press(first, "Done");
        press(dialogFor(activity, ids[1]), "Cancel");
        TestSupport.waitFor("the balances", () -> current(activity) instanceof AccountsFragment
                && TestSupport.screen(activity).contains("$ 250.00"));
        ContentValues noBalance = new ContentValues();
        noBalance.putNull("balance");
        // Clearing every stored balance means the balance drawn on the widget must come from the
        // service's own request.
        app.getContentResolver().update(ContentDescriptor.Account.CONTENT_URI, noBalance, null, null);

        UpdateWidgetService service = runService();
        // shown joins the visible texts with " | ", so this compares the whole widget at once;
        // waiting on isStoppedBySelf makes sure the service has finished.
        TestSupport.waitFor("the fresh balance", () -> shadowOf(service).isStoppedBySelf()
                && shown(ids[0]).equals("Account 2057734 | Balance: 15000.75 | Deposit"));
        Intent deposit = click(ids[0], R.id.widgetButton);
        // Actions are compared by prefix only, both here and in assertLink.
        assertTrue(deposit.getAction().startsWith("deposit_param"));
        assertEquals(2057734L, deposit.getLongExtra("deposit_id_param", 0));
        assertTrue(click(ids[0], R.id.account_container).getAction().startsWith("open_account_screen_action_param"));
        // A widget without an account row shows only the prompt, and its button links back to the
        // picker for that widget id.
        assertEquals("Choose an account for the widget", shown(ids[1]));
        assertLink(click(ids[1], R.id.widget_new_account_button), "select_account_action_param", ids[1]);
    }

    @Test
    public void widgetAsksToLogInOrToOpenAnAccount() {
        int id = place(1)[0];
        // Without a session the widget asks for a login, and the service stops itself after
        // drawing it.
        assertTrue(shadowOf(runService()).isStoppedBySelf());
        assertEquals("Log in to the app", shown(id));
        assertLink(click(id, R.id.widget_new_account_button), "login_action_param", id);
        Util.setSessionId("session");
        // A session with zero accounts switches the prompt and the link to opening an account.
        Util.setAccountCount(0);
        assertTrue(shadowOf(runService()).isStoppedBySelf());
        assertEquals("Open an account", shown(id));
        assertLink(click(id, R.id.widget_new_account_button), "open_new_account_param", id);
    }

    @Test
    public void balancesAreAskedInBatchesOfFiveAndUnknownOnesShowNotAvailable() {
        Util.setSessionId("session");
        int[] ids = place(6);
        // Six widgets get accounts h0 to h5, each with a stored balance of 7.
        addAccountsFor(ids);
        // Clearing the log keeps batch lines from earlier runs out of the check below.
        ShadowLog.clear();
        UpdateWidgetService service = runService();
        TestSupport.waitFor("both batches", () -> shadowOf(service).isStoppedBySelf()
                && shown(ids[0]).equals("Account 100 | Balance: Not available | Deposit")
                && shown(ids[5]).equals("Account 105 | Balance: Not available | Deposit"));
        // The service logs each batch of hashes as a list; six hashes give one batch of five and
        // one of one, and lines starting with "[" are taken to be those batches.
        assertEquals(Arrays.asList("[h0, h1, h2, h3, h4]", "[h5]"), ShadowLog.getLogsForTag(UpdateWidgetService.TAG)
                .stream().map(item -> item.msg).filter(msg -> msg.startsWith("[")).collect(Collectors.toList()));
    }

    @Test
    public void eachWidgetsDepositLinkOpensThePaymentScreenOfItsOwnAccount() {
        Util.setSessionId("session");
        int[] ids = place(2);
        addAccountsFor(ids);
        runService();
        for (int i = 0; i < ids.length; i++) {
            Intent deposit = click(ids[i], R.id.widgetButton);
            // Launching MainActivity with the widget's deposit intent must open the payment screen
            // for code 100 + i, so widget 0 gets 100 and widget 1 gets 101.
            Fragment screen = current(Robolectric.buildActivity(MainActivity.class, deposit).setup().get());
            assertTrue(screen instanceof ChoosePaymentTypeFragment);
            assertEquals(100L + i, screen.getArguments().getLong("account_code"));
        }
    }

    @Test
    public void updatingRunsAtTheStoredDelayWhileWidgetsExist() {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // With no widgets placed, restarting schedules nothing.
        WidgetUtils.restartUpdating(app);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        AppPreferences.getInstance().setUpdatingDelay(300000);
        place(1);
        // Placing a widget schedules a repeating alarm at the stored delay of 300000 ms and starts
        // a service.
        assertEquals(300000, alarms.peekNextScheduledAlarm().getIntervalMs());
        assertNotNull(shadowOf(app).getNextStartedService());

        WidgetUtils.stopUpdating(app);
        // After updating has been stopped, the boot broadcast must schedule exactly one RTC_WAKEUP
        // alarm again.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // settle(0) delivers the broadcast on the main looper before the alarms are read.
        TestSupport.settle(0);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(AlarmManager.RTC_WAKEUP, alarms.peekNextScheduledAlarm().getType());

        // Disabling the provider's last widget must cancel the alarm.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app, SatelliteWidgetProvider.class));
        TestSupport.settle(0);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    private ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(app));
    }

    private int[] place(int count) {
        // Returns the ids of the newly created widgets, all of the provider's widget layout.
        return widgets().createWidgets(SatelliteWidgetProvider.class, R.layout.widget_layout, count);
    }

    private MainActivity logIn(String login) {
        // Returns right after the click; callers wait for the network reply themselves.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.etLogin)).setText(login);
        ((TextView) activity.findViewById(R.id.etLoginPassword)).setText("secret1");
        activity.findViewById(R.id.btnLogin).performClick();
        return activity;
    }

    private static Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Waits for the account picker of the given widget, with its accounts loaded. */
    private static DialogFragment dialogFor(MainActivity activity, int widgetId) {
        // A one-element array lets the lambda hand its result out of waitFor.
        DialogFragment[] dialog = new DialogFragment[1];
        TestSupport.waitFor("the picker of widget " + widgetId, () -> {
            Fragment fragment = current(activity);
            // The picker is a child fragment found under the DIALOG tag, and only while
            // SelectAccountForWidgetFragment is the current screen.
            dialog[0] = fragment instanceof SelectAccountForWidgetFragment ? (DialogFragment) fragment
                    .getChildFragmentManager().findFragmentByTag(SelectAccountForWidgetFragment.DIALOG) : null;
            // Pickers for several widgets appear one after another, so the wait needs this
            // widget's id and a list that already has rows.
            return dialog[0] != null && dialog[0].getView() != null && dialog[0].getArguments().getInt("id") == widgetId
                    && ((ListView) dialog[0].getView().findViewById(R.id.list)).getCount() > 0;
        });
        return dialog[0];
    }

    private static void pick(DialogFragment dialog, int position) {
        ListView list = (ListView) dialog.getView().findViewById(R.id.list);
        // The position is passed as both the position and the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static void press(DialogFragment dialog, String text) {
        ArrayList<View> buttons = new ArrayList<>();
        // The first view whose text matches is clicked, and settle(0) then runs whatever the click
        // posted.
        dialog.getView().findViewsWithText(buttons, text, View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
        TestSupport.settle(0);
    }

    private ConfigureWidgetActivity configure(int widgetId) {
        Intent intent = new Intent(app, ConfigureWidgetActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return Robolectric.buildActivity(ConfigureWidgetActivity.class, intent).setup().get();
    }

    private static void assertResult(Activity activity, int code, int widgetId) {
        assertEquals(code, shadowOf(activity).getResultCode());
        // The default of -1 makes a result intent without the widget id fail the check.
        assertEquals(widgetId, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    private static UpdateWidgetService runService() {
        // The service is created and started once with flags 0 and start id 1.
        return Robolectric.buildService(UpdateWidgetService.class).create().startCommand(0, 1).get();
    }

    /** The visible texts of a widget as its RemoteViews draw it. */
    private String shown(int widgetId) {
        List<String> texts = new ArrayList<>();
        texts(widgets().getViewFor(widgetId), texts);
        return String.join(" | ", texts);
    }

    private static void texts(View view, List<String> texts) {
        // Texts are collected depth first, and a group that is not visible contributes none of its
        // children.
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view.getVisibility() == View.VISIBLE && view instanceof ViewGroup
                && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    private Intent click(int widgetId, int viewId) {
        widgets().getViewFor(widgetId).findViewById(viewId).performClick();
        // Taking the next started activity consumes it, so each click must be followed by its own
        // read.
        return shadowOf(app).getNextStartedActivity();
    }

    private static void assertLink(Intent intent, String action, int widgetId) {
        // On failure the message shows the actual action.
        assertTrue(intent.getAction(), intent.getAction().startsWith(action));
        assertEquals(widgetId, intent.getIntExtra("widget_id_param", -1));
    }

    /** Account 100 + i, with a balance, for the i-th widget. */
    private void addAccountsFor(int[] ids) {
        for (int i = 0; i < ids.length; i++) {
            ContentValues account = new ContentValues();
            // For i = 5 this gives code 105 and hash "h5", and the widget row links widget ids[5]
            // to that account for user 1001.
            account.put("code", 100 + i);
            account.put("hash", "h" + i);
            account.put("balance", 7);
            app.getContentResolver().insert(ContentDescriptor.Account.CONTENT_URI, account);
            addWidgetRow(ids[i], 1001, 100 + i, "h" + i);
        }
    }

    private void addWidgetRow(int widgetId, long userId, long code, String hash) {
        ContentValues values = new ContentValues();
        values.put("code", code);
        values.put("widgetId", widgetId);
        values.put("userId", userId);
        values.put("hash", hash);
        app.getContentResolver().insert(ContentDescriptor.Widgets.CONTENT_URI, values);
    }

    private List<String> widgetRows() {
        return query(ContentDescriptor.Widgets.CONTENT_URI, null, "code", "widgetId", "userId", "hash");
    }

    private String hash(long code) {
        // get(0) throws when no account has this code.
        return query(ContentDescriptor.Account.CONTENT_URI, "code = " + code, "hash").get(0);
    }

    private List<String> query(Uri uri, String selection, String... columns) {
        List<String> rows = new ArrayList<>();
        // Each row's columns are read as strings in the order requested and joined with single
        // spaces.
        try (Cursor cursor = app.getContentResolver().query(uri, columns, selection, null, null)) {
            while (cursor.moveToNext()) {
                List<String> row = new ArrayList<>();
                for (int i = 0; i < columns.length; i++) {
                    row.add(cursor.getString(i));
                }
                rows.add(String.join(" ", row));
            }
        }
        return rows;
    }

    /** A new client of the stand-in, whose only account is not active yet: its session. */
    private static String newClientSession() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "https://secure.broker.example/rest/reg/registerClient").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // The registration request uses Basic authentication built from fixed test credentials.
        connection.setRequestProperty("Authorization",
                "Basic " + Base64.getEncoder().encodeToString("widget:secret1".getBytes(StandardCharsets.UTF_8)));
        // The nano time makes the email differ on every run, and the single quotes become double
        // quotes before sending.
        String client = "{'firstName':'A','lastName':'B','email':'w" + System.nanoTime() + "@mail.example',"
                + "'factCountryIso3':'MNE','factCity':'C','phone':'1','birthDay':'1980-01-01','docNumber':'1'}";
        connection.getOutputStream().write(("{'account':{'type':'mt4'},'client':" + client + "}")
                .replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        // The server must answer 200, and the new session is read from the X-Fx-Session-Id
        // response header.
        assertEquals(200, connection.getResponseCode());
        return connection.getHeaderField("X-Fx-Session-Id");
    }
}
