/*
 * Refreshes every home-screen widget of the app. When started, it looks up the account hash linked
 * to each widget id and sends balance requests in batches of five. It then redraws all widgets at
 * once from the content provider. Each answer to a request, success or error, raises
 * receivedResponse and triggers another full redraw, so widgets show new balances as they arrive.
 * The service stops itself once the answers reach requestCount, or at once when no widgets exist;
 * both counters are shared by the start path, the redraw and the listener.
 */
package org.fendarel.satellite.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.fendarel.satellite.R;
import org.fendarel.satellite.core.Api;
import org.fendarel.satellite.db.ContentDescriptor;
import org.fendarel.satellite.requests.GetBalanceRequest;
import org.fendarel.satellite.requests.Request;
import org.fendarel.satellite.requests.RequestError;
import org.fendarel.satellite.ui.activities.MainActivity;
import org.fendarel.satellite.utils.Util;
import org.fendarel.satellite.utils.WidgetUtils;

public class UpdateWidgetService extends Service {

    public static final String TAG = UpdateWidgetService.class.getName();

    /**
     * Number of balance requests sent in the current run; it stays zero when the user is not
     * logged in or no widget row is found, which lets the first redraw stop the service.
     */
    private int requestCount;
    /**
     * Answers counted so far, whether successful or failed.
     */
    private int receivedResponse;

    /**
     * A single listener serves every request, so all callbacks update the same two counters.
     */
    private RequestListener listener = new RequestListener();

    @Override public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Counters are reset on every start command before any request is sent.
        requestCount = 0;
        receivedResponse = 0;
        startUpdatingWidgets();
        Log.d(TAG, "startUpdatingWidgets");
        // START_STICKY asks the system to recreate the service if it is killed while started.
        return START_STICKY;
    }

    private void startUpdatingWidgets() {
        final int[] appWidgetIds = WidgetUtils.getWidgetsIds(this);
        if (appWidgetIds.length > 0) {
            // When logged out, no request is sent, but widgets are still redrawn below so they
            // show the login prompt.
            if (Util.isLoggedIn()) {
                Log.d(TAG, "appWidgetIds count " + appWidgetIds.length);
                // The widget ids are passed as selection arguments, and each returned row carries
                // a hash column.
                final Cursor cursor = getContentResolver().query(ContentDescriptor.Widgets.CONTENT_URI_WIDGETS_WITH_HASH, null, null,
                        Util.toStringArray(appWidgetIds), null);
                if (cursor != null && cursor.moveToFirst()) {
                    // balances are requested in batches of 5 account hashes
                    requestCount = (int) Math.ceil(cursor.getCount() / 5.0);
                    final int hashColumnIndex = cursor.getColumnIndex("hash");
                    final Api api = new Api(this);
                    // Example: 12 rows give ceil(12 / 5.0) = 3 requests, covering cursor positions
                    // 0–4, 5–9 and 10–11.
                    for (int i = 0; i < requestCount; i++) {
                        final GetBalanceRequest request = new GetBalanceRequest(this);
                        request.setOnSuccessRequestListener(listener);
                        request.setOnRequestErrorListener(listener);
                        // moveToPosition returns false past the last row, which ends the final,
                        // shorter batch early.
                        for (int j = 0; j < 5 && cursor.moveToPosition(i * 5 + j); j++) {
                            final String hash = cursor.getString(hashColumnIndex);
                            request.addAccountHash(hash);
                        }
                        Log.d(TAG, request.getAccountsHashList().toString());
                        // Answers come back through the listener, which counts them and redraws.
                        api.execute(request);
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Draws right away from stored data; unless requestCount is zero, the stop check in
            // updateWidgets waits for the answers.
            updateWidgets();
        } else {
            stopSelf();
        }
    }

    private void updateWidgets() {
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        final int[] appWidgetIds = WidgetUtils.getWidgetsIds(this);
        for (int widgetId : appWidgetIds) {
            updateWidget(this, appWidgetManager, widgetId);
        }
        // With zero requests this is true on the first call, so the service stops right after
        // drawing.
        if (receivedResponse >= requestCount) {
            stopSelf();
        }
    }

    /**
     * Chooses one of four states for the widget: login prompt, account with balance, account
     * selection, or new-account offer. It wires each button to a MainActivity intent.
     */
    private void updateWidget(final Context context, final AppWidgetManager appWidgetManager, final int widgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

        if (!Util.isLoggedIn()) {
            views.setViewVisibility(R.id.widget_new_account_container, View.VISIBLE);
            views.setViewVisibility(R.id.widget_account_container, View.GONE);

            views.setTextViewText(R.id.widget_new_account_button, getString(R.string.widget_need_to_authorize));

            final Intent loginIntent = getLoginIntent(widgetId, context);
            // The widget's id is the request code: actions stamped in the same millisecond are
            // alike, and FLAG_UPDATE_CURRENT would then give every widget the last one's extras.
            final PendingIntent loginPI = PendingIntent.getActivity(context, widgetId, loginIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.widget_new_account_button, loginPI);
        } else {
            // Only the first row returned for this widget id is used.
            final Cursor cursor = getContentResolver().query(ContentDescriptor.Widgets.CONTENT_URI_WIDGETS_WITH_HASH, null, null,
                    new String[]{String.valueOf(widgetId)}, null);

            if (cursor != null && cursor.moveToFirst()) {
                views.setViewVisibility(R.id.widget_new_account_container, View.GONE);
                views.setViewVisibility(R.id.widget_account_container, View.VISIBLE);

                final long accountCode = cursor.getLong(cursor.getColumnIndex("code"));
                final int balanceColumn = cursor.getColumnIndex("balance");
                // getString would give a stored real to six digits only (15000.75 as "15000.8").
                String balance = cursor.isNull(balanceColumn) ? null
                        : BigDecimal.valueOf(cursor.getDouble(balanceColumn)).stripTrailingZeros().toPlainString();

                // Example: a stored -1.0 becomes "-1" after stripTrailingZeros, so it is shown as
                // the balance error text, as is a null balance.
                if (TextUtils.isEmpty(balance) || balance.equals("-1")) {
                    balance = getString(R.string.balance_amount_error);
                }

                views.setTextViewText(R.id.widgetAccount, getString(R.string.widget_account_pattern, accountCode));
                views.setTextViewText(R.id.widgetBalance, getString(R.string.widget_balance_pattern, balance));

                final Intent depositIntent = getDepositIntent(accountCode, context);
                // This PendingIntent and the account-list one share widgetId as request code but
                // have different actions, so they remain two separate PendingIntents.
                final PendingIntent depositPI = PendingIntent.getActivity(context, widgetId, depositIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.widgetButton, depositPI);

                final Intent openAccountListIntent = getOpenAccountIntent(context);
                final PendingIntent openAccountListPI = PendingIntent.getActivity(context, widgetId, openAccountListIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.account_container, openAccountListPI);
            } else if (!hasNoAccount()) {
                views.setViewVisibility(R.id.widget_new_account_container, View.VISIBLE);
                views.setViewVisibility(R.id.widget_account_container, View.GONE);

                views.setTextViewText(R.id.widget_new_account_button, getString(R.string.widget_select_account));

                final Intent selectAccountIntent = getSelectAccountIntent(widgetId, context);
                final PendingIntent selectAccountPI = PendingIntent.getActivity(context, widgetId, selectAccountIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.widget_new_account_button, selectAccountPI);
            } else {
                views.setViewVisibility(R.id.widget_new_account_container, View.VISIBLE);
                views.setViewVisibility(R.id.widget_account_container, View.GONE);

                views.setTextViewText(R.id.widget_new_account_button, getString(R.string.configuration_new_account_button));

                final Intent newAccountIntent = getNewAccountIntent(widgetId, context);
                final PendingIntent newAccountPI = PendingIntent.getActivity(context, widgetId, newAccountIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.widget_new_account_button, newAccountPI);
            }
            if (cursor != null) {
                cursor.close();
            }
        }


        // Replaces the widget's whole view with the RemoteViews built for whichever state was
        // chosen.
        appWidgetManager.updateAppWidget(widgetId, views);
    }

    /**
     * Puts the widget id in the extra widget_id_param; the timestamped action keeps each intent
     * distinct.
     */
    private Intent getSelectAccountIntent(final int widgetId, final Context context) {
        final Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("select_account_action_param" + System.currentTimeMillis());
        intent.putExtra("widget_id_param", widgetId);
        return intent;
    }

    private boolean hasNoAccount() {
        return Util.getAccountCount() == 0;
    }

    private Intent getLoginIntent(final int widgetId, final Context context) {
        final Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("login_action_param" + System.currentTimeMillis());
        intent.putExtra("widget_id_param", widgetId);
        return intent;
    }

    private Intent getNewAccountIntent(final int widgetId, final Context context) {
        final Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("open_new_account_param" + System.currentTimeMillis());
        intent.putExtra("widget_id_param", widgetId);
        return intent;
    }

    /**
     * Carries the account code, not the widget id, in the extra deposit_id_param.
     */
    private Intent getDepositIntent(final long accountCode, final Context context) {
        final Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("deposit_param" + System.currentTimeMillis());
        intent.putExtra("deposit_id_param", accountCode);
        return intent;
    }

    private Intent getOpenAccountIntent(final Context context) {
        final Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("open_account_screen_action_param" + System.currentTimeMillis());
        return intent;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    /**
     * Both callbacks count the answer before redrawing, so a failed batch brings the service to
     * its stop condition just as a successful one does.
     */
    private class RequestListener implements Request.OnSuccessRequestListener, Request.OnRequestErrorListener {

        @Override
        public void onRequestError(final ArrayList<RequestError> requestErrors) {
            // Only the first error is logged; a null entry logs the bare tag text.
            final RequestError requestError = requestErrors.get(0);

            final String msg = requestError != null ? "onRequestError" + requestError.getErrorMsg() : "onRequestError";
            Log.e(TAG, msg);
            // An error counts as an answer, so failed requests still let receivedResponse reach
            // requestCount.
            receivedResponse++;
            updateWidgets();
        }

        @Override
        public void onSuccessRequest() {
            receivedResponse++;
            updateWidgets();
        }
    }
}
