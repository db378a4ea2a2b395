/*
 * Forwards every ITracker call first to the Google Analytics tracker and then to the SiteCatalyst
 * tracker, through a single process-wide instance. init must run before getInstance is used,
 * otherwise getInstance returns null. Calling init again replaces the instance and builds new
 * trackers.
 */
package org.fendarel.satellite.monitoring;

import android.content.Context;

import java.util.ArrayList;

public class TrackerManager implements ITracker {
    /**
     * Order of calls follows insertion order. An exception from the first tracker stops the second
     * one from receiving the event.
     */
    private final ArrayList<ITracker> trackerList = new ArrayList<ITracker>();
    private static TrackerManager instance;

    /**
     * Stores the application context, which lives as long as the process, so the static instance
     * holds no Activity.
     */
    public static void init(final Context context) {
        instance = new TrackerManager(context.getApplicationContext());
    }

    public static synchronized TrackerManager getInstance() {
        return instance;
    }

    private TrackerManager(final Context context) {
        trackerList.add(new GoogleAnalyticsTaker(context));
        trackerList.add(new SiteCatalystTracker(context));
    }

    @Override
    public void trackAuthorization() {
        for(final ITracker tracker : trackerList) {
            tracker.trackAuthorization();
        }
    }

    @Override
    public void trackCreationAccount(long type) {
        for(final ITracker tracker : trackerList) {
            tracker.trackCreationAccount(type);
        }
    }

    @Override
    public void trackOpenPayment() {
        for(final ITracker tracker : trackerList) {
            tracker.trackOpenPayment();
        }
    }

    @Override
    public void trackPayment(final String paymentType) {
        // Only CREDIT_CARD_PAYMENT or QIWI_PAYMENT pass this check. For example, "Card" throws
        // IllegalArgumentException before any tracker runs, and null throws NullPointerException.
        if(!(paymentType.equals(CREDIT_CARD_PAYMENT) || paymentType.equals(QIWI_PAYMENT))) {
            throw new IllegalArgumentException("wrong deposit type " + paymentType);
        }

        for(final ITracker tracker : trackerList) {
            tracker.trackPayment(paymentType);
        }
    }
}
