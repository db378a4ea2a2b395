/*
 * Shows the user's trading accounts in a list fed by a CursorLoader over the account content URI,
 * sorted by balance. A refresh clears the stored accounts, makes sure the loader exists and sends
 * a GetAccountsRequest; its listener closes the progress dialog on success or error, and
 * onLoadFinished swaps the new cursor into AccountsAdapter. Menu items, footer links, a delayed
 * refresh and a logout dialog route through the screen mediator. onDestroyView cancels requests,
 * the loader and the pending refresh.
 */
package org.fendarel.satellite.ui.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.util.ArrayList;

import org.fendarel.satellite.R;
import org.fendarel.satellite.db.ContentDescriptor;
import org.fendarel.satellite.requests.GetAccountsRequest;
import org.fendarel.satellite.requests.GetBalanceRequest;
import org.fendarel.satellite.requests.Request;
import org.fendarel.satellite.requests.RequestError;
import org.fendarel.satellite.ui.adapters.AccountsAdapter;
import org.fendarel.satellite.utils.AppPreferences;
import org.fendarel.satellite.utils.Util;
import org.fendarel.satellite.utils.WidgetUtils;

public class AccountsFragment extends BaseFragment implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor>,
        AccountsAdapter.OnPayAccountListener, ISimpleDialogListener {

    /**
     * Request code of the logout dialog. It differs from BaseFragment.BAD_SESSION_CODE so both
     * dialogs can share onPositiveButtonClicked.
     */
    public static final int LOGOUT_REQUEST_CODE = 0;

    private static final int ACCOUNT_LOADER_ID = 100;

    private AccountsAdapter adapter;
    private ListView lvAccounts;
    private AccountListener accountListener = new AccountListener();

    /**
     * Reset on each refresh so that at most one HTTP error dialog appears per refresh, even when
     * several requests fail.
     */
    private boolean balanceErrorShowed;

    private Handler balanceUpdateHandler;
    private Runnable balanceUpdateRunnable;

    public AccountsFragment() {
    }

    @Override
    public int getLayout() {
        return R.layout.fragment_accounts;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.account_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.settings:
                getUIMediator().showSettingsScreen();
                break;
            case R.id.widget:
                getUIMediator().showWidgetInfoDialog();
                break;
            case R.id.refresh:
                getAccounts();
                break;
            case R.id.contacts:
                getUIMediator().showContactsInfoDialog();
                break;
            case R.id.exit:
                showLogoutDialog();
                break;
            // Returning false for unknown items lets the framework offer them to other handlers.
            default:
                handled = false;
        }
        return handled;
    }

    private void showLogoutDialog() {
        SimpleDialogFragment.createBuilder(getActivity(), getChildFragmentManager())
                .setTitle(getString(R.string.account_menu_exit))
                .setMessage(getString(R.string.account_log_out_dialog_label))
                .setPositiveButtonText(getString(R.string.yes_label))
                .setNegativeButtonText(getString(R.string.no_label))
                .setTargetFragment(this, LOGOUT_REQUEST_CODE).show();
    }

    @Override
    public void onBackPressed() {
        // Replaces BaseFragment's back-stack pop by finishing the host activity.
        getActivity().finish();
    }

    @Override
    public void setupActionBar(ActionBar actionBar) {
        super.setupActionBar(actionBar);
        actionBar.show();
        actionBar.setTitle(R.string.accounts_screen_title);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lvAccounts = (ListView) view.findViewById(R.id.lvAccounts);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops in-flight requests, the loader and the pending refresh so that no callback reaches
        // this fragment after its view is gone.
        cancelRequests();
        getActivity().getSupportLoaderManager().destroyLoader(ACCOUNT_LOADER_ID);
        cancelBalanceUpdate();
        dismissProgressDialog();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // super must run first because it creates api and screenMediator, which getAccounts and
        // the click handlers use.
        super.onActivityCreated(savedInstanceState);
        // The order must match the CODE, TYPE, BALANCE and TITLE indices in AccountsAdapter, and
        // each column pairs with the view id at the same position in to.
        final String[] from = {"code",
                "accountTypeTitle",
                "balance",
                "serverTitle"};

        final int[] to = {R.id.tvAccountCode, R.id.tvAccountType, R.id.tvAccountBalance, R.id.tvAccountServer};

        // Starts with a null cursor; rows appear when onLoadFinished swaps in the loaded one.
        adapter = new AccountsAdapter(getActivity(),
                R.layout.item_accounts,
                null, from, to);

        adapter.setOnPayAccountListener(this);
        addFooter();
        lvAccounts.setAdapter(adapter);
        getAccounts();
        setupBalanceUpdate();
    }

    private void addFooter() {
        View footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_acounts, null, true);
        footerView.findViewById(R.id.btnOpenNewAccount).setOnClickListener(this);
        footerView.findViewById(R.id.tvShowHowToTrade).setOnClickListener(this);
        footerView.findViewById(R.id.tvOpenProfile).setOnClickListener(this);
        lvAccounts.addFooterView(footerView);
    }

    /**
     * Runs getAccounts a single time after the delay read from AppPreferences; the runnable does
     * not post itself again.
     */
    private void setupBalanceUpdate() {
        final long updateDelay = AppPreferences.getInstance().getUpdatingDelay();
        balanceUpdateHandler = new Handler();
        balanceUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                getAccounts();
            }
        };
        balanceUpdateHandler.postDelayed(balanceUpdateRunnable, updateDelay);
    }


    /**
     * The null checks cover a view destroyed before setupBalanceUpdate ran.
     */
    private void cancelBalanceUpdate() {
        if (balanceUpdateHandler != null && balanceUpdateRunnable != null) {
            balanceUpdateHandler.removeCallbacks(balanceUpdateRunnable);
        }
    }

    private void getAccounts() {
        balanceErrorShowed = false;

        FragmentActivity activity = getActivity();

        // Deletes every stored account before the request, so the list empties and refills from
        // the response instead of mixing old and new rows.
        activity.getContentResolver().delete(ContentDescriptor.Account.CONTENT_URI, null, null);
        // initLoader builds the loader on the first call and reuses it on later refreshes.
        activity.getSupportLoaderManager().initLoader(ACCOUNT_LOADER_ID, null, this);

        final String sessionId = Util.getSessionId();

        GetAccountsRequest request = new GetAccountsRequest(activity);
        request.setOnRequestErrorListener(accountListener);
        request.setOnSuccessRequestListener(accountListener);
        request.setSessionId(sessionId);

        api.execute(request);
        // Shown with BaseFragment's 30-second timeout; AccountListener dismisses it when the
        // request ends.
        showProgressDialog();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnOpenNewAccount:
                screenMediator.showChooseAccountsForRegisteredClientScreen();
                break;
            case R.id.tvShowHowToTrade:
                getUIMediator().showHowToTradeScreen();
                break;
            case R.id.tvOpenProfile:
                Util.openLinkInBrowser(getActivity(), getString(R.string.open_profile_link));
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Returns null for unknown ids; only ACCOUNT_LOADER_ID is requested here.
        CursorLoader cl = null;

        switch (id) {
            case ACCOUNT_LOADER_ID:
                String sortOrder = "balance DESC";
                cl = new CursorLoader(getActivity(), ContentDescriptor.Account.CONTENT_URI, null, null, null, sortOrder);
                break;
        }
        return cl;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor loadedCursor) {
        switch (loader.getId()) {
            case ACCOUNT_LOADER_ID:
                adapter.swapCursor(loadedCursor);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * AccountsAdapter calls this with the code from the clicked row's pay button.
     */
    @Override
    public void onPay(long accountCode) {
        screenMediator.showChoosePaymentTypeFragment(accountCode);
    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        // super runs first so that BAD_SESSION_CODE still leads to the login screen.
        super.onPositiveButtonClicked(requestCode);
        if (requestCode == LOGOUT_REQUEST_CODE) {
            // Logout clears the stored session and restarts widget updating, then shows the login
            // screen.
            AppPreferences.getInstance().clearUserSession();
            WidgetUtils.restartUpdating(getActivity());
            getUIMediator().showLoginScreen();
        }
    }

    private class AccountListener implements Request.OnRequestErrorListener, Request.OnSuccessRequestListener {
        @Override
        public void onRequestError(ArrayList<RequestError> requestErrors) {
            dismissProgress();
        }

        @Override
        public void onSuccessRequest() {
            dismissProgress();
        }

        /**
         * The isVisible check keeps a response that arrives while the fragment is hidden or
         * detached from touching the dialog.
         */
        private void dismissProgress() {
            if (isVisible()) {
                AccountsFragment.this.dismissProgressDialog();
            }
        }
    }

    /**
     * Cancels by request class, so every pending accounts request and balance request is dropped.
     */
    private void cancelRequests() {
        api.cancelRequest(GetAccountsRequest.class);
        api.cancelRequest(GetBalanceRequest.class);
    }

    @Override
    public void onHttpError(int statusCode, int errorId) {
        // Only the first HTTP error after a refresh reaches BaseFragment's handler. Later ones are
        // dropped until getAccounts resets the flag.
        if (!balanceErrorShowed) {
            balanceErrorShowed = true;
            super.onHttpError(statusCode, errorId);
        }
    }
}
