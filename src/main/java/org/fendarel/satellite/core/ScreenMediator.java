/*
 * Routes the app's navigation between screens and dialogs. Each show method builds a fragment or
 * dialog and packs its arguments into a Bundle under string keys that the target fragment must
 * read back. It then hands the result to the FragmentManager given at construction. Screens go
 * through setCurrentFragment, which swaps the fragment in R.id.fragment_container and by default
 * records a back-stack entry. handleIntent handles external intents: it empties the back stack,
 * picks a screen from the intent action's prefix, and falls back to the login or accounts screen.
 * The Context supplies strings, the locale and activity launches.
 */
package org.fendarel.satellite.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import eu.inmite.android.lib.dialogs.DatePickerDialogFragment;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.fendarel.satellite.R;
import org.fendarel.satellite.debug.L;
import org.fendarel.satellite.ui.activities.MainActivity;
import org.fendarel.satellite.ui.fragments.AccountsFragment;
import org.fendarel.satellite.ui.fragments.ChooseAccountFragment;
import org.fendarel.satellite.ui.fragments.HowToStartTradingFragment;
import org.fendarel.satellite.ui.fragments.LoginFragment;
import org.fendarel.satellite.ui.fragments.RegisterAccountFragment;
import org.fendarel.satellite.ui.fragments.SelectAccountForWidgetFragment;
import org.fendarel.satellite.ui.fragments.SettingsFragment;
import org.fendarel.satellite.ui.fragments.SuccessAccountRegistrationFragment;
import org.fendarel.satellite.ui.fragments.client_registration.LocationChooserFragment;
import org.fendarel.satellite.ui.fragments.client_registration.RegisterClientFragment;
import org.fendarel.satellite.ui.fragments.dialogs.AboutProgramDialogFragment;
import org.fendarel.satellite.ui.fragments.dialogs.ContactsDialogFragment;
import org.fendarel.satellite.ui.fragments.dialogs.LinkDialogFragment;
import org.fendarel.satellite.ui.fragments.payments.ChoosePaymentTypeFragment;
import org.fendarel.satellite.ui.fragments.payments.PayByCreditCardFragment;
import org.fendarel.satellite.ui.fragments.payments.PayByQiwiWalletFragment;
import org.fendarel.satellite.ui.fragments.payments.PayWebFragment;
import org.fendarel.satellite.utils.AppPreferences;
import org.fendarel.satellite.utils.Util;

public class ScreenMediator {

    /**
     * Action prefixes matched by handleIntent and the extra keys it reads. WIDGET_ID_PARAM is also
     * the argument key handed to SelectAccountForWidgetFragment.
     */
    public static final String WIDGET_ID_PARAM = "widget_id_param";
    public static final String OPEN_NEW_ACCOUNT_ACTION_PARAM = "open_new_account_param";
    public static final String DEPOSIT_ACTION_PARAM = "deposit_param";
    public static final String DEPOSIT_ID_PARAM = "deposit_id_param";
    public static final String OPEN_ACCOUNT_SCREEN_ACTION_PARAM = "open_account_screen_action_param";
    public static final String LOGIN_ACTION_PARAM = "login_action_param";
    public static final String SELECT_ACCOUNT_ACTION_PARAM = "select_account_action_param";
    public static final String SHOW_HOW_TO_TRADE_PARAM = "show_hot_tot_trade_param";

    /**
     * Years added to the current date to preset the birth-date picker; being negative, it moves
     * the date eighteen years back.
     */
    private static final int YEARS_OFFSET = -18;
    /**
     * Abbreviated weekday name, then day.month.year, used for the date picker's title.
     */
    private static final String FORMAT = "EE, dd.MM.yyyy";

    private final Context context;
    /**
     * Shared by every screen and dialog call, so all transactions and back-stack operations act on
     * this one manager.
     */
    private FragmentManager fragmentManager;

    public ScreenMediator(Context context, FragmentManager fragmentManager) {
        this.context = context;
        this.fragmentManager = fragmentManager;
    }

    /**
     * If show throws IllegalStateException, no dialog appears and the exception message goes to
     * L.e instead of reaching the caller.
     */
    public void showErrorDialog(String title, String message) {
        try {
            SimpleDialogFragment.createBuilder(context, fragmentManager)
                    .setTitle(title)
                    .setMessage(message)
                    .setNegativeButtonText(R.string.error_dialog_close_btn)
                    .show();
        } catch (IllegalStateException e) {
            L.e(this, e.getMessage());
        }

    }

    public void showAboutDialog() {
        AboutProgramDialogFragment aboutDialogFragment = new AboutProgramDialogFragment();
        aboutDialogFragment.show(fragmentManager, AboutProgramDialogFragment.class.getName());
    }

    public void showContactsInfoDialog() {
        ContactsDialogFragment dialogFragment = new ContactsDialogFragment();
        dialogFragment.show(fragmentManager, ContactsDialogFragment.class.getName());
    }

    /**
     * Unlike showErrorDialog, an IllegalStateException from show is not caught here and reaches
     * the caller.
     */
    public void showWidgetInfoDialog() {
        SimpleDialogFragment.createBuilder(context, fragmentManager)
                .setTitle(context.getString(R.string.account_menu_widget))
                .setMessage(context.getString(R.string.dialog_widget_description))
                .setPositiveButtonText(R.string.error_dialog_close_btn)
                .show();
    }

    /**
     * The picker's result goes to the given fragment through the target-fragment mechanism, with
     * request code 0.
     */
    public void showDatePickerDialog(RegisterClientFragment fragment) {
        Calendar c = Calendar.getInstance();
        // Calendar.add keeps the month and day and only shifts the year; on February 29, the
        // result is clamped to February 28 when the target year is not a leap year.
        c.add(Calendar.YEAR, YEARS_OFFSET);
        // Formatted with the device configuration's locale, so weekday names follow the user's
        // language.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(FORMAT, context.getResources().getConfiguration().locale);
        String title = simpleDateFormat.format(c.getTime());

        DatePickerDialogFragment.createBuilder(context, fragmentManager)
                .setDate(c.getTime())
                .setTargetFragment(fragment, 0)
                .setTitle(title)
                .setPositiveButtonText(R.string.configuration_ready)
                .setNegativeButtonText(R.string.configuration_cancel)
                .show();
    }

    public void showLoginScreen() {
        setCurrentFragment(new LoginFragment());
    }

    /**
     * PayWebFragment must read the URL back under the key "link".
     */
    public void showPayWebScreen(String link) {
        Bundle bundle = new Bundle();
        bundle.putString("link", link);
        Fragment fragment = new PayWebFragment();
        fragment.setArguments(bundle);
        setCurrentFragment(fragment);
    }

    public void showAccountsScreen() {
        setCurrentFragment(new AccountsFragment());
    }

    /**
     * Passing false replaces the current screen without a back-stack entry, so Back skips past it.
     */
    public void showAccountsScreen(boolean addToStack) {
        setCurrentFragment(new AccountsFragment(), addToStack);
    }

    /**
     * Defaults to adding a back-stack entry. handleIntent uses the two-argument form with false
     * instead.
     */
    public void showChoosePaymentTypeFragment(long accountCode) {
        showChoosePaymentTypeFragment(accountCode, true);
    }

    public void showChoosePaymentTypeFragment(long accountCode, boolean addToBackStack) {
        Bundle bundle = new Bundle();
        bundle.putLong("account_code", accountCode);
        Fragment fragment = new ChoosePaymentTypeFragment();
        fragment.setArguments(bundle);
        setCurrentFragment(fragment, addToBackStack);
    }

    public void showPayQiwiWallet(long accountCode,
                                  String payPlugin,
                                  double minAmount,
                                  double maxAmount,
                                  String currency) {
        Fragment fragment = new PayByQiwiWalletFragment();
        showPaymentByTypeScreen(fragment, accountCode, payPlugin, minAmount, maxAmount, currency);
    }

    public void showPayByCreditCardScreen(long accountCode,
                                          String payPlugin,
                                          double minAmount,
                                          double maxAmount,
                                          String currency) {
        Fragment fragment = new PayByCreditCardFragment();
        showPaymentByTypeScreen(fragment, accountCode, payPlugin, minAmount, maxAmount, currency);
    }

    /**
     * Shared by both payment methods. The fragment must read these exact keys, and the amounts are
     * stored as doubles with no check that minAmount is at most maxAmount.
     */
    private void showPaymentByTypeScreen(Fragment fragment,
                                         long accountCode,
                                         String payPlugin,
                                         double minAmount,
                                         double maxAmount,
                                         String currency) {
        Bundle bundle = new Bundle();
        bundle.putLong("account_code", accountCode);
        bundle.putString("pay_plugin_code", payPlugin);
        bundle.putDouble("min_amount_code", minAmount);
        bundle.putDouble("max_amount_code", maxAmount);
        bundle.putString("currency_code", currency);

        fragment.setArguments(bundle);
        setCurrentFragment(fragment);
    }

    public void showChooseAccountsScreen() {
        setCurrentFragment(new ChooseAccountFragment());
    }

    public void showChooseAccountsForRegisteredClientScreen() {
        showChooseAccountsForRegisteredClientScreen(true);
    }

    /**
     * Private, so outside callers always get a back-stack entry. Only handleIntent passes false.
     */
    private void showChooseAccountsForRegisteredClientScreen(boolean addToBackStack) {
        setCurrentFragment(new RegisterAccountFragment(), addToBackStack);
    }

    /**
     * Variant for a new client: "registered_client" is false, and the profile credentials are
     * included along with the terminal ones.
     */
    public void showSuccessAccountRegistrationFragment(String profileLogin,
                                                       String profilePassword,
                                                       long terminalLoginId,
                                                       String terminalPwd,
                                                       String serverTitle) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("registered_client", false);
        bundle.putString("profile_login", profileLogin);
        bundle.putString("profile_password", profilePassword);
        bundle.putLong("terminal_login", terminalLoginId);
        bundle.putString("terminal_pwd", terminalPwd);
        bundle.putString("server_title", serverTitle);

        Fragment fragment = new SuccessAccountRegistrationFragment();
        fragment.setArguments(bundle);
        setCurrentFragment(fragment);
    }

    /**
     * Variant for an existing client: "registered_client" is true, no profile credentials are
     * stored, and "from_widget" is added.
     */
    public void showSuccessAccountRegistrationFragment(long terminalLoginId,
                                                       boolean fromWidget,
                                                       String terminalPwd,
                                                       String serverTitle) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("registered_client", true);
        bundle.putLong("terminal_login", terminalLoginId);
        bundle.putString("terminal_pwd", terminalPwd);
        bundle.putBoolean("from_widget", fromWidget);
        bundle.putString("server_title", serverTitle);

        Fragment fragment = new SuccessAccountRegistrationFragment();
        fragment.setArguments(bundle);
        setCurrentFragment(fragment);
    }

    /**
     * The strategy id is stored as an int under "strategy" for LocationChooserFragment.
     */
    public void showLocationChooserScreen(int strategyId) {
        Bundle bundle = new Bundle();
        bundle.putInt("strategy", strategyId);
        Fragment fragment = new LocationChooserFragment();
        fragment.setArguments(bundle);
        setCurrentFragment(fragment);
    }

    public void showRegistrationScreen(String accountType) {
        Bundle bundle = new Bundle();
        bundle.putString("account_type", accountType);
        Fragment fragment = new RegisterClientFragment();
        fragment.setArguments(bundle);
        setCurrentFragment(fragment);
    }

    public void showHowToTradeScreen() {
        Fragment fragment = new HowToStartTradingFragment();
        setCurrentFragment(fragment);
    }

    /**
     * Every screen opened through this overload can be undone with Back.
     */
    private void setCurrentFragment(Fragment fragment) {
        setCurrentFragment(fragment, true);
    }

    /**
     * replace removes whatever fragment is in R.id.fragment_container, so only one screen occupies
     * the container at a time.
     */
    private void setCurrentFragment(Fragment fragment, boolean addBackStack) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, fragment);
        if (addBackStack) {
            // The entry is named after the fragment's class, so two screens of the same class
            // share the same entry name.
            fragmentTransaction.addToBackStack(fragment.getClass().getName());
        }
        // commit schedules the transaction rather than running it at once, so getCurrentFragment
        // may still return the old fragment right after this call.
        fragmentTransaction.commit();
    }

    /**
     * Returns null when nothing has been placed in the container yet.
     */
    public Fragment getCurrentFragment() {
        return fragmentManager.findFragmentById(R.id.fragment_container);
    }

    /**
     * The cast throws ClassCastException if the current fragment does not implement
     * BackPressedAware. If the container is empty, the result is null.
     */
    public BackPressedAware getBackPressedAware() {
        return (BackPressedAware) fragmentManager.findFragmentById(R.id.fragment_container);
    }

    public void showSettingsScreen() {
        setCurrentFragment(new SettingsFragment());
    }

    /**
     * A null action, or one matching none of the prefixes, falls through to openFirstScreen, so
     * some screen is always shown.
     */
    public void handleIntent(Intent intent) {
        boolean handled = false;

        // Runs before any branch, so the chosen screen becomes the base of an empty back stack.
        clearFragmentStack();

        String action = intent.getAction();
        if (action != null) {
            // startsWith rather than equals, so an action made of a known prefix plus extra
            // characters still matches. The branches are tested in this order and the first match
            // wins.
            if (action.startsWith(OPEN_NEW_ACCOUNT_ACTION_PARAM)) {
                // A missing extra yields 0, and that 0 is saved as the last clicked widget id.
                int widgetId = intent.getIntExtra(WIDGET_ID_PARAM, 0);
                AppPreferences.getInstance().saveLastClickedWidgetId(widgetId);
                // false here means the screen gets no back-stack entry, so pressing Back from it
                // leaves the activity instead of returning to an empty container.
                showChooseAccountsForRegisteredClientScreen(false);
                handled = true;
            } else if (action.startsWith(DEPOSIT_ACTION_PARAM)) {
                long accountCodeFromIntent = intent.getLongExtra(DEPOSIT_ID_PARAM, 0);
                // A missing DEPOSIT_ID_PARAM gives account code 0, which is passed on unchanged.
                showChoosePaymentTypeFragment(accountCodeFromIntent, false);
                handled = true;
            } else if (action.startsWith(OPEN_ACCOUNT_SCREEN_ACTION_PARAM)) {
                showAccountsScreen();
                handled = true;
            } else if (action.startsWith(LOGIN_ACTION_PARAM)) {
                showLoginScreen();
                handled = true;
            } else if (action.startsWith(SELECT_ACCOUNT_ACTION_PARAM)) {
                int widgetId = intent.getIntExtra(WIDGET_ID_PARAM, 0);
                showSelectAccountsForWidgetScreen(widgetId);
                handled = true;
            }
            else if(action.startsWith(SHOW_HOW_TO_TRADE_PARAM)) {
                // Both transactions add back-stack entries, with the accounts screen underneath,
                // so Back from the how-to-trade screen returns to the accounts list.
                showAccountsScreen();
                showHowToTradeScreen();
                handled = true;
            }
        }

        if (!handled) {
            openFirstScreen();
        }
    }

    /**
     * Depends only on Util.isLoggedIn(): when it returns false the login screen is shown,
     * otherwise the accounts screen.
     */
    private void openFirstScreen() {
        if (!Util.isLoggedIn()) {
            showLoginScreen();
        } else {
            showAccountsScreen();
        }
    }

    /**
     * The count is read once, and one pop is requested per entry. Each popBackStack call is queued
     * rather than run at once, so the stack only becomes empty once the queued pops execute.
     */
    public void clearFragmentStack() {
        int fragments = fragmentManager.getBackStackEntryCount();
        for (int i = 0; i < fragments; i++) {
            fragmentManager.popBackStack();
        }
    }

    /**
     * Starts MainActivity with the SHOW_HOW_TO_TRADE_PARAM action, which matches the branch in
     * handleIntent that stacks the how-to-trade screen on the accounts screen.
     */
    public void showHowToTradeScreenClearStack() {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(SHOW_HOW_TO_TRADE_PARAM);
        // With FLAG_ACTIVITY_CLEAR_TOP, if MainActivity is already in the task, the activities
        // above it are finished.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * The dialog is created from the string resource R.string.unknown_resource and tagged with its
     * class name.
     */
    public void showUnknownResourceError() {
        LinkDialogFragment linkDialogFragment = LinkDialogFragment.newInstance(R.string.unknown_resource);
        linkDialogFragment.show(fragmentManager, LinkDialogFragment.class.getName());
    }

    public void showSelectAccountsForWidgetScreen() {
        setCurrentFragment(new SelectAccountForWidgetFragment());
    }

    /**
     * Used by handleIntent with the widget id from the intent, which is 0 if the extra was absent.
     */
    public void showSelectAccountsForWidgetScreen(int widgetId) {
        SelectAccountForWidgetFragment fragment = new SelectAccountForWidgetFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(WIDGET_ID_PARAM, widgetId);
        fragment.setArguments(bundle);
        setCurrentFragment(fragment);
    }
}
