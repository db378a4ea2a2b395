/*
 * Configures an app widget. It shows progress, then, if the user is logged in, clears the cached
 * accounts and fetches them again through Api; otherwise it reports cancellation and shows a
 * not-authorized screen. On success it either shows an account picker for this widget id or, when
 * no accounts were stored, confirms the widget and refreshes all widgets. HTTP and request errors
 * appear in one dialog tagged TAG, whose negative button closes the activity.
 */
package org.fendarel.satellite.ui.activities;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;

import java.util.ArrayList;

import org.fendarel.satellite.R;
import org.fendarel.satellite.core.Api;
import org.fendarel.satellite.db.ContentDescriptor;
import org.fendarel.satellite.requests.GetAccountsRequest;
import org.fendarel.satellite.requests.Request;
import org.fendarel.satellite.requests.RequestError;
import org.fendarel.satellite.ui.fragments.dialogs.LinkDialogFragment;
import org.fendarel.satellite.ui.fragments.dialogs.NotAuthorizedFragment;
import org.fendarel.satellite.ui.fragments.dialogs.ProgressFragment;
import org.fendarel.satellite.ui.widget.SelectAccountFragment;
import org.fendarel.satellite.utils.Util;
import org.fendarel.satellite.utils.WidgetUtils;

public class ConfigureWidgetActivity extends FragmentActivity implements
        Request.OnSuccessRequestListener, Request.OnHttpErrorListener,
        Request.OnRequestErrorListener, ISimpleDialogListener {

    /**
     * Shared fragment tag that lets showError detect a dialog already on screen.
     */
    public static final String TAG = "tag";

    private int widgetId;
    private Intent resultValue;

    private Api api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.configure_activty);

        api = new Api(this);
        api.setOnHttpErrorListener(this);
        api.setOnRequestErrorListener(this);

        showFragment(new ProgressFragment());

        Bundle extras = getIntent().getExtras();
        // getExtras() is used without a null check, so the launching intent must carry extras; a
        // missing id becomes INVALID_APPWIDGET_ID.
        widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);

        // Built before the login check because both the cancel path and the success path return
        // it.
        resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

        if (Util.isLoggedIn()) {
            requestAccounts();
        } else {
            // A cancelled result tells the widget host not to keep the widget if the user leaves
            // this screen.
            setResult(RESULT_CANCELED, resultValue);
            showFragment(new NotAuthorizedFragment());
        }
    }

    private void requestAccounts() {
        // Emptying the account table first means the count checked in onSuccessRequest reflects
        // only rows written after this point.
        getContentResolver().delete(ContentDescriptor.Account.CONTENT_URI, null, null);

        String sessionId = Util.getSessionId();
        GetAccountsRequest request = new GetAccountsRequest(this, false);
        request.setSessionId(sessionId);
        request.setOnSuccessRequestListener(this);
        api.execute(request);
    }

    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment).commit();
    }

    private boolean hasAccounts() {
        // Any row in the account table counts; the cursor is closed right after counting.
        Cursor c = getContentResolver().query(ContentDescriptor.Account.CONTENT_URI, null, null, null, null);
        boolean hasAccounts = c.getCount() > 0;
        c.close();
        return hasAccounts;
    }

    @Override
    public void onSuccessRequest() {
        // With no accounts there is nothing to pick, so the widget is accepted as it is and all
        // widgets refresh.
        if (hasAccounts()) {
            SelectAccountFragment f = new SelectAccountFragment();
            Bundle args = new Bundle();
            args.putInt("widget_id_param", widgetId);
            f.setArguments(args);
            showFragment(f);
        } else {
            setResult(RESULT_OK, resultValue);
            WidgetUtils.updateWidgets(this);
            finish();
        }
    }

    @Override
    public void onHttpError(int statusCode, int stringRes) {
        // Only the message resource is shown; the status code is not used.
        String error = getString(stringRes);
        showError(error);
    }

    @Override
    public void onRequestError(ArrayList<RequestError> errors) {
        String errorMsg = createErrorMsg(errors);
        showError(errorMsg);
    }

    public void showError(final String error) {
        DialogFragment dialogFragment = (DialogFragment) getSupportFragmentManager()
                .findFragmentByTag(TAG);
        // Only one error dialog at a time: while a fragment with TAG exists, later errors are
        // dropped.
        if (dialogFragment == null) {
            LinkDialogFragment.newInstance(error).show(
                    getSupportFragmentManager(), TAG);
        }
    }

    private String createErrorMsg(ArrayList<RequestError> errors) {
        return RequestError.errorsToString(errors, this);
    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
    }

    /**
     * Only the negative button has an effect here: it closes the activity without setting a new
     * result.
     */
    @Override
    public void onNegativeButtonClicked(int requestCode) {
        finish();
    }

    @Override
    public void onNeutralButtonClicked(int requestCode) {
    }

}
