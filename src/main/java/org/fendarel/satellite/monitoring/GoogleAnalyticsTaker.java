/*
 * Reports each ITracker event to Google Analytics as one event hit. Each hit carries a category
 * constant from ITracker, the shared SUCCESS_ACTION, and a label. The constructor sets the library
 * logger to verbose and builds the Tracker from the R.xml.tracker configuration. trackOpenPayment
 * sends nothing from this class.
 */
package org.fendarel.satellite.monitoring;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

import org.fendarel.satellite.R;

public class GoogleAnalyticsTaker implements ITracker {
    public static final String SUCCESS_AUTHORIZATION = "Success authorization";
    private final GoogleAnalytics analytics;
    private final Tracker tracker;
    public static final String CREATION_ACCOUNT_SUCCESS = "Creation account success";

    /**
     * GoogleAnalytics.getInstance returns the library's shared object, but every constructor call
     * makes a new Tracker from it.
     */
    public GoogleAnalyticsTaker(final Context context) {
        analytics = GoogleAnalytics.getInstance(context);
        analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
        tracker = analytics.newTracker(R.xml.tracker);
    }

    @Override
    public void trackAuthorization() {
        final Map<String, String> params = new HitBuilders.EventBuilder()
                .setCategory(AUTHORIZATION)
                .setAction(SUCCESS_ACTION)
                .setLabel(SUCCESS_AUTHORIZATION)
                .build();
        send(params);
    }

    /**
     * Single point through which all events reach the tracker.
     */
    private void send(final Map<String, String> params) {
        tracker.send(params);
    }

    @Override
    public void trackCreationAccount(long type) {
        final Map<String, String> params = new HitBuilders.EventBuilder()
                .setCategory(NEW_ACCOUNT)
                .setAction(SUCCESS_ACTION)
                .setLabel(CREATION_ACCOUNT_SUCCESS)
                .build();
        send(params);
    }

    @Override
    public void trackOpenPayment() {

    }

    @Override
    public void trackPayment(final String paymentType) {
        // For example, "CreditCard" produces category Replenishment, action SUCCESS_ACTION and
        // label CreditCard.
        final Map<String, String> params = new HitBuilders.EventBuilder()
                .setCategory(REFILL_ACCOUNT)
                .setAction(SUCCESS_ACTION)
                .setLabel(paymentType)
                .build();
        send(params);
    }
}
