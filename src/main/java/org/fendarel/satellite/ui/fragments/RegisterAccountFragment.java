/*
 * Reuses the account-choice layout but creates the account directly: a tap sends a
 * CreateAccountRequest of type "mt4" or "mt4-market" with the session id, behind a progress
 * dialog. A returned Account with code 0 is not ready yet, so a Handler re-asks with
 * GetAccountInfoRequest after five seconds, using this fragment as the listener again, until a
 * nonzero code arrives. Then the dialog closes, widgets get the new code if a widget was last
 * clicked, and the success screen receives the code, password and server title. Leaving the view
 * or pressing back removes the pending poll.
 */
package org.fendarel.satellite.ui.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.view.View;

import org.fendarel.satellite.R;
import org.fendarel.satellite.bean.Account;
import org.fendarel.satellite.requests.CreateAccountRequest;
import org.fendarel.satellite.requests.GetAccountInfoRequest;
import org.fendarel.satellite.utils.AppPreferences;
import org.fendarel.satellite.utils.Util;
import org.fendarel.satellite.utils.WidgetUtils;

public class RegisterAccountFragment extends BaseFragment implements View.OnClickListener, CreateAccountRequest.OnSuccessAccountRegisterListener {

    /**
     * Milliseconds between polls: 5000 is five seconds.
     */
    private static final int DELAY_BETWEEN_TRIES = 5000;

    /**
     * Replaced on each not-ready answer, so they hold the latest scheduled poll, which
     * cancelGetAccountInfoHandling removes.
     */
    private Handler getAccountInfoHandler;
    private Runnable getAccountInfoRunnable;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.llOpenInstantAccount).setOnClickListener(this);
        view.findViewById(R.id.llOpenMarketAccount).setOnClickListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the poll here stops it from sending requests after the view is gone.
        cancelGetAccountInfoHandling();
    }

    @Override
    public int getLayout() {
        return R.layout.fragment_account_choose;
    }

    @Override
    public void setupActionBar(ActionBar bar) {
        super.setupActionBar(bar);
        bar.show();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setTitle(R.string.choose_account_screen_title);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.llOpenInstantAccount:
                openAccount("mt4");
                break;
            case R.id.llOpenMarketAccount:
                openAccount("mt4-market");
                break;

            default:
                break;
        }
    }

    private void openAccount(String type) {
        showProgressDialog(true);

        CreateAccountRequest request = new CreateAccountRequest();
        request.setType(type);
        request.setSessionId(Util.getSessionId());
        request.setOnSuccessAccountRegister(this);
        api.execute(request);
    }

    @Override
    public void onSuccessAccountRegister(final Account account) {
        // Trace: create returns code 0, a poll runs at 5 s; if that also returns 0, another runs
        // at 10 s, and so on until a nonzero code.
        if (account.getCode() == 0L) {
            // Account not ready yet: poll its info again after a delay
            getAccountInfoHandler = new Handler();
            getAccountInfoRunnable = new Runnable() {
                @Override
                public void run() {
                    GetAccountInfoRequest request = new GetAccountInfoRequest();
                    request.setAccountId(account.getId());
                    request.setSessionId(Util.getSessionId());
                    request.setOnSuccessAccountRegisterListener(RegisterAccountFragment.this);
                    api.execute(request);

                }
            };
            getAccountInfoHandler.postDelayed(getAccountInfoRunnable, DELAY_BETWEEN_TRIES);
        } else {
            dismissProgressDialog();

            boolean isFromWidget = false;
            // -1 is both the default and the "no widget" marker; any other stored id means the
            // flow started from a widget.
            if (AppPreferences.getInstance().getLastClickedWidgetId(-1) != -1) {
                // Opened from a widget
                WidgetUtils.updateWidgets(getActivity(), account.getCode());
                isFromWidget = true;
            }
            getUIMediator().showSuccessAccountRegistrationFragment(account.getCode(), isFromWidget, account.getPassword(), account.getServerTitle());
        }
    }

    private void cancelGetAccountInfoHandling() {
        // Nothing to remove when no not-ready answer ever scheduled a poll.
        if(getAccountInfoHandler != null && getAccountInfoRunnable != null) {
            getAccountInfoHandler.removeCallbacks(getAccountInfoRunnable);
        }
    }

    @Override
    public void onBackPressed() {
        // Polling and the dialog are stopped before the base back handling runs; with no dialog
        // showing, only the base handling runs.
        if(progressDialogIsShowing()) {
            cancelGetAccountInfoHandling();
            dismissProgressDialog();
        }
        super.onBackPressed();
    }
}
