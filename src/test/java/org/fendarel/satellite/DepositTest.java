/*
 * Robolectric tests of the deposit path after logging the seeded client in: choosing a payment
 * method, entering an amount, and reaching PayWebFragment, whose loaded link is fetched and
 * searched for the amount, account and method. A deposit starts either from an account row's pay
 * button or from a new MainActivity built with the widget's deposit intent. Screen text comes from
 * TestSupport.screen, and tracker events are found in the tracker SDKs' debug log lines captured
 * by ShadowLog.
 */
package org.fendarel.satellite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.fendarel.satellite.bean.PaymentMethod;
import org.fendarel.satellite.core.ScreenMediator;
import org.fendarel.satellite.ui.activities.MainActivity;
import org.fendarel.satellite.ui.fragments.AccountsFragment;
import org.fendarel.satellite.ui.fragments.payments.BasePaymentByTypeScreen;
import org.fendarel.satellite.ui.fragments.payments.ChoosePaymentTypeFragment;
import org.fendarel.satellite.ui.fragments.payments.PayByCreditCardFragment;
import org.fendarel.satellite.ui.fragments.payments.PayByQiwiWalletFragment;
import org.fendarel.satellite.ui.fragments.payments.PayWebFragment;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Deposit, logged in as the seeded client: from an account row or the widget's deposit link. */
@RunWith(RobolectricTestRunner.class)
public class DepositTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        // The trackers' SDKs tell what they were handed in their debug logs.
        ShadowLog.setLoggable("GAv4", Log.DEBUG);
        // Turns on the Adobe Mobile SDK's debug output, which waitForTrackers reads under the
        // ADBMobile tag.
        com.adobe.mobile.Config.setDebugLogging(true);
        TestSupport.startBroker();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.settle(0);
        ((TextView) activity.findViewById(R.id.etLogin)).setText("demo.trader@mail.example");
        ((TextView) activity.findViewById(R.id.etLoginPassword)).setText("secret1");
        activity.findViewById(R.id.btnLogin).performClick();
        // A pay button on the row of 2041198 shows that the accounts list has loaded.
        TestSupport.waitFor("the accounts", () -> rowButton(2041198L) != null);
    }

    @Test
    public void depositByCardFromAccountRowAndByQiwiFromWidgetLink() throws Exception {
        rowButton(2041198L).performClick();
        waitForMethods();
        // The exact screen text, line by line, shows both methods offered and nothing else.
        assertEquals("[action bar] Deposit\n[AppCompatTextView] Choose how to pay\n[AppCompatButton] Bank card\n"
                + "[AppCompatButton] QIWI Wallet\n[AppCompatTextView] Payments go over a secure connection.\n",
                TestSupport.screen(activity));
        activity.findViewById(R.id.btnCreditCard).performClick();
        pay(PayByCreditCardFragment.class, "Amount in US dollars", "250.5");
        // 250.5 entered must appear as 250.50 on the page, in USD for the card.
        assertPage("Amount: 250.50 USD", "Account: 2041198", "Method: card");
        waitForTrackers("CreditCard");

        openFromWidget(2057734L);
        activity.findViewById(R.id.btnQiwiWallet).performClick();
        // 1500 entered in roubles must appear as 1500.00 RUB for the wallet.
        pay(PayByQiwiWalletFragment.class, "Amount in roubles", "1500");
        assertPage("Amount: 1500.00 RUB", "Account: 2057734", "Method: qiwi");
        waitForTrackers("QIWI");
    }

    @Test
    public void amountMustBeGivenAndWithinBothLimits() {
        openFromWidget(2041173L);
        activity.findViewById(R.id.btnCreditCard).performClick();
        TestSupport.waitFor("the amount screen", () -> current() instanceof PayByCreditCardFragment);
        assertEquals("This field cannot be empty", rejected(""));
        assertEquals("The minimum amount is 10.00 US dollars", rejected("9.99"));
        assertEquals("The maximum amount is 5000.00 US dollars", rejected("5000.01"));
        // 10 and 5000 must both pass, so both limits are inclusive; each needs a fresh amount
        // screen, because a passing Next leaves for the payment page.
        for (String limit : new String[]{"10", "5000"}) {
            openFromWidget(2041173L);
            activity.findViewById(R.id.btnCreditCard).performClick();
            pay(PayByCreditCardFragment.class, "Amount in US dollars", limit);
        }
    }

    @Test
    public void onlyAllowedMethodsGetAButton() {
        openFromWidget(2041173L);
        ChoosePaymentTypeFragment screen = (ChoosePaymentTypeFragment) current();
        // Calls the params callback directly, so the buttons follow only the given list: a single
        // wallet method yields only the wallet button.
        screen.onSuccessGetParams(Collections.singletonList(
                new PaymentMethod(PaymentMethod.METHOD_QIWI_WALLET, 100, 15000, "RUB")));
        assertEquals("[action bar] Deposit\n[AppCompatTextView] Choose how to pay\n[AppCompatButton] QIWI Wallet\n"
                + "[AppCompatTextView] Payments go over a secure connection.\n", TestSupport.screen(activity));
        screen.onSuccessGetParams(Collections.<PaymentMethod>emptyList());
        // An empty list leaves nothing but the action bar, not even the heading or the note.
        assertEquals("[action bar] Deposit\n", TestSupport.screen(activity));
    }

    @Test
    public void backOnAmountScreenReturnsToAccountsOrClosesTheApp() {
        rowButton(2041173L).performClick();
        waitForMethods();
        activity.findViewById(R.id.btnQiwiWallet).performClick();
        TestSupport.waitFor("the amount screen", () -> current() instanceof PayByQiwiWalletFragment);
        activity.onBackPressed();
        TestSupport.waitFor("the accounts", () -> current() instanceof AccountsFragment);
        // Opened from a row, Back pops to the accounts screen and the activity stays.
        assertFalse(activity.isFinishing());

        openFromWidget(2041173L);
        activity.findViewById(R.id.btnQiwiWallet).performClick();
        TestSupport.waitFor("the amount screen", () -> current() instanceof PayByQiwiWalletFragment);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        // Opened from the widget link, the amount screen has no accounts screen under it, so up,
        // which MainActivity treats as Back, finishes the activity.
        assertTrue(activity.isFinishing());
    }

    /** A new MainActivity for the widget's deposit link, as the widget sends it; the session stays. */
    private void openFromWidget(long code) {
        Intent intent = new Intent(activity, MainActivity.class)
                .setAction(ScreenMediator.DEPOSIT_ACTION_PARAM + code)
                .putExtra(ScreenMediator.DEPOSIT_ID_PARAM, code);
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitForMethods();
    }

    private void waitForMethods() {
        // Waits for the card button to be shown, not just for the fragment to be current, because
        // the buttons appear only after the methods arrive.
        TestSupport.waitFor("the payment methods", () -> current() instanceof ChoosePaymentTypeFragment
                && activity.findViewById(R.id.btnCreditCard).isShown());
    }

    private void pay(Class<?> screen, String hint, String amount) {
        TestSupport.waitFor("the amount screen", () -> screen.isInstance(current()));
        EditText field = (EditText) activity.findViewById(R.id.etPaymentAmount);
        // The hint tells which amount screen opened, the US dollar one or the rouble one.
        assertEquals(hint, field.getHint().toString());
        field.setText(amount);
        activity.findViewById(R.id.btnNext).performClick();
        TestSupport.waitFor("the payment page", () -> current() instanceof PayWebFragment);
    }

    /** The error Next leaves on the amount field; no payment is asked for. */
    private String rejected(String amount) {
        EditText field = (EditText) activity.findViewById(R.id.etPaymentAmount);
        // Cleared first so that an earlier error cannot be read as this one; when there is no
        // error, the result is the string null.
        field.setError(null);
        field.setText(amount);
        TestSupport.settle(0); // Next takes one click per frame
        activity.findViewById(R.id.btnNext).performClick();
        // No progress dialog means Next sent no request for the refused amount.
        assertFalse(((BasePaymentByTypeScreen) current()).progressDialogIsShowing());
        return String.valueOf(field.getError());
    }

    /** The WebView loaded the stand-in's payment link, whose page names the payment. */
    private void assertPage(String... texts) throws Exception {
        String link = shadowOf((WebView) activity.findViewById(R.id.wvPay)).getLastLoadedUrl();
        // The link must match the payment URL pattern, ending in a lowercase hex id, before its
        // page is fetched through URL.openStream.
        assertTrue(link, link.matches("https://secure\\.broker\\.example/pay/[0-9a-f]+"));
        String page;
        try (InputStream in = new URL(link).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (String text : texts) {
            assertTrue(page, page.contains(text));
        }
    }

    private void waitForTrackers(String paymentType) {
        // Each tracker must have logged one line containing all the listed parts, including this
        // payment type.
        TestSupport.waitFor("the Google Analytics event", () -> logged("GAv4", "Hit delivery requested", "ec=Replenishment", "el=" + paymentType));
        TestSupport.waitFor("the Adobe action", () -> logged("ADBMobile", "action=Replenishment", "paymentType=" + paymentType));
    }

    /**
     * True when a single log line of the tag holds every part; parts spread over separate lines do
     * not count.
     */
    private static boolean logged(String tag, String... parts) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            boolean all = true;
            for (String part : parts) {
                all &= item.msg.contains(part);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private View rowButton(long code) {
        ListView list = (ListView) activity.findViewById(R.id.lvAccounts);
        // Stops before the footer views, which the adapter counts after the account rows and which
        // have no code field; a missing list or adapter gives null.
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Each row is built afresh with a null convertView and matched on its code text.
            if (String.valueOf(code).equals(((TextView) row.findViewById(R.id.tvAccountCode)).getText().toString())) {
                return row.findViewById(R.id.btnRegisterAccount);
            }
        }
        return null;
    }
}
