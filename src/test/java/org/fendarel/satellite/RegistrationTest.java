/*
 * Covers client registration, opening further accounts and the success screen against the broker
 * that TestSupport.startBroker starts. setUp builds MainActivity and attaches two observers before
 * any request goes out. One is a listener on the app's Volley queue that counts queued and
 * finished requests by tag. The other is an extra tracker that records the codes of new-account
 * events. The tests act through helpers that click or type and then idle the main looper. They
 * wait on those counts or screens with TestSupport.waitFor, and nextPoll advances virtual time to
 * check the 5 s polling of account info. The seeded clients are left unchanged, because the tests
 * that need a login register a fresh client through logInAsNewClient.
 */
package org.fendarel.satellite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.fendarel.satellite.core.Api;
import org.fendarel.satellite.core.ScreenMediator;
import org.fendarel.satellite.db.ContentDescriptor;
import org.fendarel.satellite.monitoring.ITracker;
import org.fendarel.satellite.monitoring.TrackerManager;
import org.fendarel.satellite.network.LocationManager;
import org.fendarel.satellite.requests.CreateAccountRequest;
import org.fendarel.satellite.requests.GetAccountInfoRequest;
import org.fendarel.satellite.ui.activities.MainActivity;
import org.fendarel.satellite.ui.fragments.AccountsFragment;
import org.fendarel.satellite.ui.fragments.HowToStartTradingFragment;
import org.fendarel.satellite.ui.fragments.RegisterAccountFragment;
import org.fendarel.satellite.ui.fragments.SuccessAccountRegistrationFragment;
import org.fendarel.satellite.ui.fragments.client_registration.LocationChooserFragment;
import org.fendarel.satellite.ui.fragments.client_registration.RegisterClientFragment;
import org.fendarel.satellite.ui.fragments.payments.ChoosePaymentTypeFragment;
import org.fendarel.satellite.utils.AppPreferences;
import org.fendarel.satellite.utils.Util;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Registering a new client, opening another account, and the success screen, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /**
     * The controller is kept so that tests can deliver intents to the running activity through
     * newIntent.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /** Requests the app queued and got answered, by request class (the Api tags them so). */
    private final Map<Object, AtomicInteger> asked = new ConcurrentHashMap<>();
    /**
     * This counts REQUEST_FINISHED events. count() reads a tag that was never seen as 0.
     */
    private final Map<Object, AtomicInteger> answered = new ConcurrentHashMap<>();
    /** Codes of the new-account events the trackers were sent. */
    private final List<Long> newAccountEvents = new CopyOnWriteArrayList<>();

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws ReflectiveOperationException {
        TestSupport.startBroker();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        TestSupport.settle(0);
        new Api(activity);
        // This is the same static field that HostApplication filled with its queue.
        Field queue = Api.class.getDeclaredField("requestQueue");
        queue.setAccessible(true);
        ((RequestQueue) queue.get(null)).addRequestEventListener((request, event) -> {
            // Only queued and finished events are counted, and every other event is ignored.
            Map<Object, AtomicInteger> counts = event == RequestQueue.RequestEvent.REQUEST_QUEUED ? asked
                    : event == RequestQueue.RequestEvent.REQUEST_FINISHED ? answered : null;
            if (counts != null) {
                // computeIfAbsent creates each counter once. The map is concurrent so the counts
                // stay right whichever thread reports an event.
                counts.computeIfAbsent(request.getTag(), tag -> new AtomicInteger()).incrementAndGet();
            }
        });
        // The tracker is appended to the manager's own list so that it receives the same calls as
        // the app's trackers.
        Field trackers = TrackerManager.class.getDeclaredField("trackerList");
        trackers.setAccessible(true);
        ((List<ITracker>) trackers.get(TrackerManager.getInstance())).add(new ITracker() {
            @Override public void trackAuthorization() { }
            // Only account-creation codes are kept, and the other tracking calls are ignored.
            @Override public void trackCreationAccount(long code) { newAccountEvents.add(code); }
            @Override public void trackOpenPayment() { }
            @Override public void trackPayment(String paymentType) { }
        });
    }

    // ---- job 1: register a new client ----

    @Test
    public void newClientRegistersThroughTheForm() {
        openForm(R.id.llOpenInstantAccount);
        click(R.id.tvBirthday);
        // Confirming the picker without changes must give the date exactly 18 years back, written
        // as LocalDate prints it.
        clickDialogButton(R.string.configuration_ready);
        String birthday = LocalDate.now().minusYears(18).toString();
        assertEquals(birthday, text(R.id.tvBirthday));
        click(R.id.tvCountry);
        // The filter keeps the countries matching "ger", and choose() picks the first of them.
        choose("ger");
        assertTrue(shown(R.id.llRegion));
        click(R.id.tvRegion);
        assertEquals(Arrays.asList("Bavaria", "Hesse"), choices());
        choose("hes");
        assertEquals("Germany", text(R.id.tvCountry));
        assertEquals("Hesse", text(R.id.tvRegion));
        // The birthday survives the trips to the chooser fragments and back.
        assertEquals("the birthday outlives the choosers", birthday, text(R.id.tvBirthday));
        // Germany's regions come without a city list, so the city is a free-text field.
        assertTrue(shown(R.id.etCity) && !shown(R.id.tvCity));
        fill("Anna", "Weber", "anna.weber@mail.example", "Wiesbaden", "AB123456", "secret1");

        click(R.id.btnRegisterClient);
        // While the request runs, the button is disabled and shows the in-progress text.
        assertFalse(activity.findViewById(R.id.btnRegisterClient).isEnabled());
        assertEquals(activity.getString(R.string.open_trading_account_in_progress), text(R.id.btnRegisterClient));
        // The first answered account-info request is the sign that registration has logged the
        // client in.
        TestSupport.waitFor("the first account info", () -> count(answered, GetAccountInfoRequest.class) == 1);
        assertTrue(Util.isLoggedIn());
        assertEquals("anna.weber@mail.example", Util.getLogin());
        // The second poll comes exactly 5 s after the first, and only after it does the success
        // screen appear.
        nextPoll();
        TestSupport.waitFor("the success screen", () -> current() instanceof SuccessAccountRegistrationFragment);
        long code = Long.parseLong(text(R.id.tvProfileLogin));
        // The password generated for the new account is 8 characters long.
        assertEquals(8, text(R.id.tvProfilePassword).length());
        assertEquals("Broker-Instant", text(R.id.tvProfileServer));
        assertEquals(activity.getString(R.string.go_to_app), text(R.id.btnGoToApp));
        // The tracker receives the same code that the success screen shows.
        TestSupport.waitFor("the new-account event", () -> newAccountEvents.contains(code));
    }

    @Test
    public void newClientAfterAnotherClientsLogoutGetsOneNewAccountEvent() {
        type(R.id.etLogin, "demo.trader@mail.example");
        type(R.id.etLoginPassword, "secret1");
        click(R.id.btnLogin);
        TestSupport.waitFor("the accounts", () -> current() instanceof AccountsFragment
                && !((AccountsFragment) current()).progressDialogIsShowing());
        // Clicking the exit menu item posts a confirmation dialog. The idle shows it, and then its
        // yes button is clicked.
        shadowOf(activity).clickMenuItem(R.id.exit);
        idle();
        clickDialogButton(R.string.yes_label);
        openForm(R.id.llOpenInstantAccount);
        // The birthday is typed directly instead of going through the date picker.
        type(R.id.tvBirthday, "1980-01-01");
        click(R.id.tvCountry);
        // "negro" leaves only Montenegro, which has no regions, so no region choice is needed.
        choose("negro");
        fill("Lena", "Novak", "lena.novak@mail.example", "Budva", "CD654321", "secret1");
        click(R.id.btnRegisterClient);
        TestSupport.waitFor("the first account info", () -> count(answered, GetAccountInfoRequest.class) == 1);
        nextPoll();
        TestSupport.waitFor("the success screen", () -> current() instanceof SuccessAccountRegistrationFragment);
        long code = Long.parseLong(text(R.id.tvProfileLogin));
        TestSupport.waitFor("the new-account event", () -> !newAccountEvents.isEmpty());
        // A list equal to one code proves there was exactly one event, and that the earlier
        // client's accounts caused none.
        assertEquals(Arrays.asList(code), newAccountEvents);
    }

    @Test
    public void locationFileIsDownloadedOnlyWhenItsDateChanged() throws Exception {
        File served = new File("src/main/assets/" + LocationManager.FILE_NAME);
        // The date is cut to whole seconds, as the served file date is compared.
        String servedDate = new Timestamp(served.lastModified() / 1000 * 1000).toString();
        // A one-country file is stored with a stamp equal to the served date. Since the dates
        // match, no download happens and the chooser lists only Atlantis.
        try (FileOutputStream out = new FileOutputStream(new File(activity.getFilesDir(), LocationManager.FILE_NAME))) {
            out.write("{\"Countries\": [{\"ID\": 9, \"ISO3\": \"ATL\", \"Name_en\": \"Atlantis\"}], \"Regions\": []}"
                    .getBytes(StandardCharsets.UTF_8));
        }
        Util.setTimeStamp(servedDate);
        openForm(R.id.llOpenInstantAccount);
        click(R.id.tvCountry);
        assertEquals(Arrays.asList("Atlantis"), choices());
        // The first back leaves the chooser and the second leaves the form, so openForm can start
        // again from the beginning.
        activity.onBackPressed();
        idle();
        activity.onBackPressed();
        idle();

        // Any stamp that differs from the served date makes opening the form download the file,
        // store the served date, and list the asset's five countries.
        Util.setTimeStamp("2024-01-15 00:00:00.0");
        openForm(R.id.llOpenInstantAccount);
        assertEquals(servedDate, Util.getTimeStamp());
        click(R.id.tvCountry);
        assertEquals(Arrays.asList("Germany", "Montenegro", "Russia", "United Kingdom", "United States"), choices());
    }

    @Test
    public void unreadableLocationFileGivesNoRegionsInsteadOfAnException() throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(activity.getFilesDir(), LocationManager.FILE_NAME))) {
            out.write("not json".getBytes(StandardCharsets.UTF_8));
        }
        // A file that is not JSON makes getRegions return null rather than throw.
        assertNull(LocationManager.getRegions(activity, "en", 1));
    }

    @Test
    public void countryChooserFiltersByNameAndRegionRowFollowsTheCountry() {
        openForm(R.id.llOpenMarketAccount);
        click(R.id.tvCountry);
        assertTrue(current() instanceof LocationChooserFragment);
        // Filtering ignores case, so "UNITED" matches both United Kingdom and United States.
        type(R.id.etSearch, "UNITED");
        assertEquals(Arrays.asList("United Kingdom", "United States"), choices());
        assertFalse(shown(R.id.tvSearchStatus));
        type(R.id.etSearch, "atlantis");
        // When nothing matches, the list is empty and the status text becomes visible.
        assertEquals(Arrays.asList(), choices());
        assertTrue(shown(R.id.tvSearchStatus));
        choose("negro");
        assertEquals("Montenegro", text(R.id.tvCountry));
        // Montenegro has no regions, so the region row is hidden. Choosing Russia shows the row
        // again with an empty region.
        assertFalse(shown(R.id.llRegion));
        click(R.id.tvCountry);
        choose("russ");
        assertTrue(shown(R.id.llRegion));
        assertEquals("", text(R.id.tvRegion));
    }

    @Test
    @Config(qualifiers = "ru")
    public void russianLanguageChoosesTheCityFromTheRegionsCities() {
        openForm(R.id.llOpenMarketAccount);
        click(R.id.tvCountry);
        choose("росс");
        click(R.id.tvRegion);
        choose("област");
        assertEquals("Московская область", text(R.id.tvRegion));
        // This region comes with a list of cities, so the city becomes a chooser instead of a text
        // field.
        assertTrue(shown(R.id.tvCity) && !shown(R.id.etCity));

        click(R.id.btnRegisterClient);
        // The button is enabled again once the answer has been handled, which is why the test
        // waits on it.
        TestSupport.waitFor("the validation answer", () -> activity.findViewById(R.id.btnRegisterClient).isEnabled());
        assertEquals("Must not be empty", error(R.id.tvCity));
        click(R.id.tvCity);
        assertEquals(Arrays.asList("Коломна", "Подольск", "Химки"), choices());
        choose("хим");
        assertEquals("Химки", text(R.id.tvCity));
        // Choosing a city clears the error that was set on the field.
        assertNull(error(R.id.tvCity));
    }

    @Test
    public void validationAnswersMarkTheirFieldsAndEnableTheFormAgain() {
        openForm(R.id.llOpenInstantAccount);
        // The first name is empty and the e-mail belongs to a seeded client. Together with the
        // under-age birthday typed next, this makes three different field errors in one answer.
        fill("", "Trader", "demo.trader@mail.example", "Podgorica", "X1", "secret1");
        type(R.id.tvBirthday, LocalDate.now().minusYears(17).toString());
        click(R.id.btnRegisterClient);
        TestSupport.waitFor("the validation answer", () -> activity.findViewById(R.id.btnRegisterClient).isEnabled());
        assertEquals("This e-mail is already registered", error(R.id.etEmail));
        assertEquals("You must be at least 18 years old", error(R.id.tvBirthday));
        assertEquals("Must not be empty", error(R.id.etFirstName));
        assertEquals("Must not be empty", error(R.id.tvCountry));
        // A valid field gets no error, and the button's label and the fields' enabled state are
        // restored.
        assertNull(error(R.id.etLastName));
        assertEquals(activity.getString(R.string.open_trading_account), text(R.id.btnRegisterClient));
        assertTrue(activity.findViewById(R.id.etFirstName).isEnabled());
        assertFalse(Util.isLoggedIn());
        // A field with an error first shows it, the next tap opens the chooser.
        click(R.id.tvCountry);
        assertTrue(current() instanceof RegisterClientFragment);
        click(R.id.tvCountry);
        assertTrue(current() instanceof LocationChooserFragment);
    }

    // ---- job 2: open another account ----

    @Test
    public void loggedInClientOpensAnotherAccount() throws IOException {
        logInAsNewClient();
        click(R.id.btnOpenNewAccount);
        long code = openAccount(R.id.llOpenMarketAccount);
        assertEquals("Broker-Market", text(R.id.tvProfileServer));
        assertEquals(activity.getString(R.string.back_to_accounts), text(R.id.btnGoToApp));
        assertTrue(newAccountEvents.contains(code));
        // An account opened without a widget leaves the widgets table empty.
        assertEquals(0, widgetRows().size());
    }

    @Test
    public void widgetsNewAccountLinkStoresTheAccountForThatWidget() throws IOException {
        logInAsNewClient();
        Intent link = new Intent(activity, MainActivity.class).setAction(ScreenMediator.OPEN_NEW_ACCOUNT_ACTION_PARAM)
                .putExtra(ScreenMediator.WIDGET_ID_PARAM, 42);
        // newIntent hands the link to the running activity, just as a tap on the widget would
        // reach it.
        controller.newIntent(link);
        idle();
        assertTrue(current() instanceof RegisterAccountFragment);
        long code = openAccount(R.id.llOpenInstantAccount);
        assertEquals(activity.getString(R.string.go_to_app), text(R.id.btnGoToApp));
        // The row links the new code to widget 42 and to the logged-in client.
        assertEquals(Arrays.asList(Arrays.asList(code, 42L, Util.getClientId())), widgetRows());
        // The stored last-clicked widget id is gone, so the given default of -1 comes back.
        assertEquals(-1, AppPreferences.getInstance().getLastClickedWidgetId(-1));
    }

    // ---- job 3: the success screen ----

    @Test
    public void successScreenCopiesDepositsTeachesAndGoesToTheAccounts() throws IOException {
        logInAsNewClient();
        long code = 7000001L;
        String password = "Kp4mQ7xz";
        // The success screen is shown directly through the mediator with fixed values instead of
        // opening a real account.
        showSuccess(code, password);

        shadowOf(activity).clickMenuItem(R.id.menuCopyToBuffer);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(activity.getString(R.string.terminal_buffer_pattern, code, password, "Broker-Instant"),
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The clipboard holds the pattern filled in with code, password and server, and a toast
        // confirms the copy.
        assertEquals(activity.getString(R.string.success_copy), ShadowToast.getTextOfLatestToast());

        click(R.id.btnRegisterAccount);
        assertTrue(current() instanceof ChoosePaymentTypeFragment);
        // The payment screen receives the account code in its arguments under "account_code".
        assertEquals(code, current().getArguments().getLong("account_code"));
        back();

        showSuccess(code, password);
        click(R.id.tvShowHowToTrade);
        // The how-to link starts an intent with the action instead of switching fragments itself,
        // so the test delivers that intent back through newIntent.
        Intent howTo = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScreenMediator.SHOW_HOW_TO_TRADE_PARAM, howTo.getAction());
        controller.newIntent(howTo);
        idle();
        assertTrue(current() instanceof HowToStartTradingFragment);
        back();

        showSuccess(code, password);
        click(R.id.btnGoToApp);
        assertTrue(current() instanceof AccountsFragment);
        showSuccess(code, password);
        // Back from the success screen itself must also land on the accounts screen.
        back();
    }

    // ---- helpers ----

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static void idle() {
        // This runs the tasks that are due now without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling after each click lets the fragment transactions and dialogs it posted take effect
        // before the next check.
        idle();
    }

    private void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String error(int id) {
        CharSequence error = ((TextView) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /**
     * isShown is true only when the view and all its ancestors are visible.
     */
    private boolean shown(int id) {
        return activity.findViewById(id).isShown();
    }

    private void back() {
        activity.onBackPressed();
        idle();
        // Every back in these tests must return to the accounts screen, and this helper asserts
        // it.
        assertTrue(current() instanceof AccountsFragment);
    }

    /** From the login screen to the registration form, once its location file check is over. */
    private void openForm(int accountType) {
        // The register button on the login screen leads to the account-type screen, and the type
        // then leads to the form.
        click(R.id.btnRegisterClient);
        click(accountType);
        assertTrue(current() instanceof RegisterClientFragment);
        // The form shows a progress dialog while it checks the location file. The test waits until
        // the latest dialog is that dialog and it has closed.
        TestSupport.waitFor("the location file check", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && !ShadowDialog.getLatestDialog().isShowing());
    }

    private void fill(String firstName, String lastName, String email, String city, String document, String password) {
        type(R.id.etFirstName, firstName);
        type(R.id.etLastName, lastName);
        type(R.id.etEmail, email);
        type(R.id.etCity, city);
        type(R.id.etPhoneNumber, "+49 611 000000");
        type(R.id.etDocument, document);
        type(R.id.etRegistrationPassword, password);
    }

    private List<String> choices() {
        List<String> names = new ArrayList<>();
        // android.R.id.text1 is read from each row, giving the names in list order.
        for (List<String> row : TestSupport.rows((ListView) activity.findViewById(R.id.listView), android.R.id.text1)) {
            names.add(row.get(0));
        }
        return names;
    }

    /** Types the filter into the open chooser and picks the first match. */
    private void choose(String filter) {
        type(R.id.etSearch, filter);
        ((ListView) activity.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        idle();
    }

    private void clickDialogButton(int textId) {
        ArrayList<View> found = new ArrayList<>();
        // The first view in the latest dialog that shows the label is clicked. The lookup fails
        // with an exception if no view shows it.
        ShadowDialog.getLatestDialog().getWindow().getDecorView()
                .findViewsWithText(found, activity.getString(textId), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle();
    }

    private static int count(Map<Object, AtomicInteger> counts, Class<?> type) {
        AtomicInteger count = counts.get(type);
        return count == null ? 0 : count.get();
    }

    /** The next account-info request goes out 5 s after the last answer, not before. */
    private void nextPoll() {
        // Trace: with before at n, idling 4900 ms must leave the count at n, and 100 ms more, for
        // 5000 in all, must bring it to n + 1. A poll that comes earlier or later fails one of the
        // two asserts.
        int before = count(asked, GetAccountInfoRequest.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals("asked again within 5 s", before, count(asked, GetAccountInfoRequest.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(before + 1, count(asked, GetAccountInfoRequest.class));
    }

    /**
     * Logs in through the login screen as a client the stand-in has just registered, so that the
     * seeded clients' accounts stay as they are for the other tests.
     */
    private void logInAsNewClient() throws IOException {
        // nanoTime gives every call a new e-mail, so the client is always new to the broker.
        String email = "client" + System.nanoTime() + "@mail.example";
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "https://secure.broker.example/rest/reg/registerClient").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // The Basic credentials are the e-mail with secret1, the same pair the login below uses.
        connection.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString((email + ":secret1").getBytes(StandardCharsets.UTF_8)));
        connection.getOutputStream().write(("{\"account\": {\"type\": \"mt4\"}, \"client\": {\"firstName\": \"A\","
                + " \"lastName\": \"B\", \"email\": \"" + email + "\", \"factCountryIso3\": \"MNE\", \"factCity\": \"C\","
                + " \"phone\": \"1\", \"birthDay\": \"1980-01-01\", \"docNumber\": \"1\"}}").getBytes(StandardCharsets.UTF_8));
        // Registration must succeed before the UI login is attempted.
        assertEquals(200, connection.getResponseCode());
        type(R.id.etLogin, email);
        type(R.id.etLoginPassword, "secret1");
        click(R.id.btnLogin);
        // The accounts screen counts as ready only once its progress dialog has closed and the
        // open-account button exists.
        TestSupport.waitFor("the accounts screen", () -> current() instanceof AccountsFragment
                && !((AccountsFragment) current()).progressDialogIsShowing()
                && activity.findViewById(R.id.btnOpenNewAccount) != null);
    }

    /** On the account type screen of a logged-in client: the type, then the polls, then the success screen. */
    private long openAccount(int accountType) {
        click(accountType);
        // Creation is answered first. After it, one poll delivers the first account info and the
        // next poll leads to the success screen.
        TestSupport.waitFor("the new account", () -> count(answered, CreateAccountRequest.class) == 1);
        nextPoll();
        TestSupport.waitFor("the first account info", () -> count(answered, GetAccountInfoRequest.class) == 1);
        nextPoll();
        TestSupport.waitFor("the success screen", () -> current() instanceof SuccessAccountRegistrationFragment);
        return Long.parseLong(text(R.id.tvProfileLogin));
    }

    private void showSuccess(long code, String password) {
        activity.getUIMediator().showSuccessAccountRegistrationFragment(code, false, password, "Broker-Instant");
        idle();
    }

    private List<List<Long>> widgetRows() {
        List<List<Long>> rows = new ArrayList<>();
        // try-with-resources closes the cursor. Each row is read as code, widget id and user id.
        try (Cursor cursor = activity.getContentResolver().query(ContentDescriptor.Widgets.CONTENT_URI, null, null, null, null)) {
            while (cursor.moveToNext()) {
                rows.add(Arrays.asList(cursor.getLong(cursor.getColumnIndexOrThrow("code")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("widgetId")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("userId"))));
            }
        }
        return rows;
    }
}
