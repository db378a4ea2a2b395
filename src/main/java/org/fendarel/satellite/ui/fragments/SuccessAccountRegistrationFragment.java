/*
 * Shows the login, password and server of a newly opened account and offers the next steps.
 * onViewCreated reads these values and a client flag from the fragment arguments, fills the text
 * views, reports the account for tracking and restarts widget updating. The stored values then
 * feed the copy-to-clipboard menu item and the register-account button. Back navigation and the
 * go-to-app button both lead to the accounts screen, while the how-to-trade link opens its own
 * screen.
 */
package org.fendarel.satellite.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.OnClick;

import org.fendarel.satellite.R;
import org.fendarel.satellite.monitoring.TrackerManager;
import org.fendarel.satellite.utils.Util;
import org.fendarel.satellite.utils.WidgetUtils;

public class SuccessAccountRegistrationFragment extends BaseFragment implements View.OnClickListener {

    public static final String PROFILE_LOGIN_ARG = "profile_login";
    public static final String PROFILE_PASSWORD_ARG = "profile_password";
    public static final String SERVER_TITLE = "server_title";
    public static final String TERMINAL_LOGIN_ARG = "terminal_login";
    public static final String TERMINAL_PASSWORD_ARG = "terminal_pwd";
    public static final String REGISTERED_CLIENT_ARG = "registered_client";
    public static final String FROM_WIDGET = "from_widget";

    /**
     * Filled from the arguments in onViewCreated; Bundle.getLong returns 0 when the key is absent,
     * and the register button treats 0 as having no account to pay for.
     */
    private long terminalLogin;
    private String terminalPassword;
    private String serverTitle;
    private boolean registeredClient;

    public SuccessAccountRegistrationFragment() {
        super();
    }

    @Override
    public int getLayout() {
        return R.layout.fragment_success_account_open_fragment;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        registeredClient = args.getBoolean(REGISTERED_CLIENT_ARG);

        // Unregistered clients, and registered clients arriving from the widget, get the go_to_app
        // label; a registered client arriving any other way keeps the label set in the layout.
        if (!registeredClient) {
            ((TextView) view.findViewById(R.id.btnGoToApp)).setText(getString(R.string.go_to_app));
        } else {
            if (args.getBoolean(FROM_WIDGET, false)) {
                ((TextView) view.findViewById(R.id.btnGoToApp)).setText(getString(R.string.go_to_app));
            }
        }
        // These fields are read before they are displayed, tracked and used by the menu and button
        // handlers, which rely on them later.
        terminalLogin = args.getLong(TERMINAL_LOGIN_ARG);
        terminalPassword = args.getString(TERMINAL_PASSWORD_ARG);
        serverTitle = args.getString(SERVER_TITLE);

        ((TextView) view.findViewById(R.id.tvProfileLogin)).setText(String.valueOf(terminalLogin));
        ((TextView) view.findViewById(R.id.tvProfilePassword)).setText(terminalPassword);
        ((TextView) view.findViewById(R.id.tvProfileServer)).setText(serverTitle);

        view.findViewById(R.id.btnRegisterAccount).setOnClickListener(this);
        view.findViewById(R.id.tvShowHowToTrade).setOnClickListener(this);

        // Unregistered clients are tracked through Util with the application context, registered
        // ones through the TrackerManager singleton.
        if (!registeredClient) {
            Util.trackAccount(getActivity().getApplicationContext(), terminalLogin);
        } else {
            TrackerManager.getInstance().trackCreationAccount(terminalLogin);
        }

        WidgetUtils.restartUpdating(getActivity());
    }

    @Override
    public void onBackPressed() {
         getUIMediator().showAccountsScreen();
    }

    @Override
    public void setupActionBar(ActionBar actionBar) {
        super.setupActionBar(actionBar);

        // Without setHasOptionsMenu(true) the fragment's onCreateOptionsMenu and
        // onOptionsItemSelected are not called, so the copy item would not appear.
        setHasOptionsMenu(true);
        actionBar.show();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.success_open_account_screen_header);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.success_registration, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuCopyToBuffer:
                // Copies the formatted credentials, then confirms with a short toast; the method
                // still returns the superclass result.
                Util.copyTextToBuffer(getActivity(), getAccountDataBufferString());
                Toast.makeText(getActivity(), getString(R.string.success_copy), Toast.LENGTH_SHORT).show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @OnClick(R.id.btnGoToApp)
    public void onGoToAppButtonClick() {
        getUIMediator().showAccountsScreen();
    }

    /**
     * Fills the terminal_buffer_pattern resource with login, password and server in that order, so
     * its first placeholder must accept a long, such as %d.
     */
    private String getAccountDataBufferString() {
        return String.format(getString(R.string.terminal_buffer_pattern), terminalLogin, terminalPassword, serverTitle);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tvShowHowToTrade:
                getUIMediator().showHowToTradeScreenClearStack();
                break;

            case R.id.btnRegisterAccount:
                // A login of 0 means none was passed, and the click does nothing; otherwise the
                // accounts screen is shown and then the payment type chooser is opened for this
                // login.
                if (terminalLogin != 0) {
                    getUIMediator().showAccountsScreen();
                    getUIMediator().showChoosePaymentTypeFragment(terminalLogin);
                }
                break;
        }
    }
}
