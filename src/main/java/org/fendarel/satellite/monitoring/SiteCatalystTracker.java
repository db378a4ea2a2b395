/*
 * Reports the four ITracker events to Adobe Mobile Analytics through Analytics.trackAction, using
 * ITracker category constants as the action names. Each method starts from getBaseMap, which holds
 * shared context data: login, locale country, first-install date, fixed platform labels and "D="
 * references. The method then adds its own page and event keys, and any key it repeats, such as
 * s.hier1 or s.prop3, replaces the base value. The constructor hands the application context to
 * Config, so the library is set up before any event is tracked.
 */
package org.fendarel.satellite.monitoring;

import android.content.Context;
import android.content.pm.PackageManager;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.fendarel.satellite.utils.Util;

public class SiteCatalystTracker implements ITracker {
    public static final String PAYMENT_TYPE = "paymentType";
    /**
     * Kept so getBaseMap can reach the package manager and resources on every call.
     */
    private Context context;

    public SiteCatalystTracker(final Context context) {
        this.context = context;
        Config.setContext(context.getApplicationContext());
    }

    @Override
    public void trackAuthorization() {
        // Overwrites the base s.hier1 value "D=c6" with this page's hierarchy.
        final HashMap<String, Object> map = getBaseMap();
        map.put("s.pageName", "Main : Main");
        map.put("s.channel", "Main");
        map.put("s.hier1", "Main | Main");
        map.put("s.prop1", "Main");
        map.put("s.prop2", "Main : Main");
        map.put("s.events", "event9,event4");

        Analytics.trackAction(AUTHORIZATION, map);
    }

    @Override
    public void trackCreationAccount(long type) {
        final HashMap<String, Object> map = getBaseMap();
        map.put("s.pageName", "Trading Accounts : Open Additional Account");
        map.put("s.channel", "Trading Accounts");
        map.put("s.hier1", "Trading Accounts | Open Additional Account");
        map.put("s.prop1", "Trading Accounts");
        map.put("s.prop2", "Trading Accounts : Open Additional Account");
        map.put("s.eVar32", "code");
        map.put("s.eVar34", "MetaTrader4");
        map.put("s.events", "purchase,event12,event4");
        // The account type becomes a suffix, so type 3 gives "mt4sat-A-3".
        map.put("s.eVar7", "mt4sat-A-" + type);
        map.put("s.products", "Live account; MetaTrader4 Live Account");
        Analytics.trackAction(NEW_ACCOUNT, map);
    }

    @Override
    public void trackOpenPayment() {
        final HashMap<String, Object> map = getBaseMap();
        map.put("s.pageName", "Deposits/Withdrawals : Deposit");
        map.put("s.channel", "Deposits/Withdrawals");
        map.put("s.hier1", "Deposits/Withdrawals | Deposit");
        map.put("s.prop1", "Deposits/Withdrawals");
        map.put("s.prop2", "Deposits/Withdrawals : Deposit");
        map.put("s.prop3", "Deposits/Withdrawals : Deposit");
        map.put("s.events", "event9,event4");
        Analytics.trackAction(OPEN_REPLENISHMENT, map);
    }

    @Override
    public void trackPayment(final String paymentType) {
        final HashMap<String, Object> map = getBaseMap();
        // Calling equals on paymentType means null throws NullPointerException. Any type other
        // than the two constants gets only the base keys plus s.events and paymentType;
        // TrackerManager rejects such types before they reach this method.
        if(paymentType.equals(CREDIT_CARD_PAYMENT)) {
            map.put("s.pageName", "Deposits/Withdrawals : Deposit : Payment via credit card");
            map.put("s.channel", "Deposits/Withdrawals");
            map.put("s.hier1", "Deposits/Withdrawals | Deposit | Payment via credit card");
            map.put("s.prop1", "Deposits/Withdrawals");
            map.put("s.prop2", "Deposits/Withdrawals : Deposit");
            map.put("s.prop3", "Deposits/Withdrawals : Deposit : Payment via credit card");
            map.put("s.prop3", "Deposits/Withdrawals : Deposit : Payment via credit card");
            map.put("s.friendlyName", "Depositing - scAdd");
        }
        if(paymentType.equals(QIWI_PAYMENT)) {
            map.put("s.pageName", "Deposits/Withdrawals : Deposit : Pay over Qiwi");
            map.put("s.channel", "Deposits/Withdrawals");
            map.put("s.hier1", "Deposits/Withdrawals | Deposit | Pay over Qiwi");
            map.put("s.prop1", "Deposits/Withdrawals");
            map.put("s.prop2", "Deposits/Withdrawals : Deposit");
            map.put("s.prop3", "Deposits/Withdrawals : Deposit : Pay over Qiwi");
            map.put("s.prop3", "Deposits/Withdrawals : Deposit : Pay over Qiwi");
            map.put("s.friendlyName", "Depositing - scAdd");
        }

        // Set after both branches, so every payment event carries the same events string and the
        // raw paymentType under the key "paymentType".
        map.put("s.events", "event9,event4");
        map.put(PAYMENT_TYPE, paymentType);
        Analytics.trackAction(REFILL_ACCOUNT, map);
    }

    /**
     * Builds a new map on every call, so events never share mutable context data.
     */
    private HashMap<String, Object> getBaseMap() {
        long installTime = 0L;
        try {
            installTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, installTime stays 0 and eVar13 receives the epoch date.
            e.printStackTrace();
        }
        final String userId = Util.getLogin();
        // Two-letter country from the current locale, for example "US". It is empty when the
        // locale has no country.
        final String countryCode = context.getResources().getConfiguration().locale.getCountry();

        final HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("s.prop4", "D=c2");
        map.put("s.eVar9", "D=c9");
        map.put("s.eVar21", "D=c21");
        map.put("s.eVar22", "D=c22");
        map.put("s.prop22", userId);
        map.put("s.prop9", countryCode);
        map.put("s.prop21", "Logged in");
        map.put("s.eVar23", "+1");
        map.put("s.prop10", "android");
        map.put("s.prop11", "SatelliteMT");
        map.put("s.prop12", "");
        // Formats the first-install time as day/month/year, with two-digit day and month and a
        // four-digit year.
        map.put("s.eVar13", new SimpleDateFormat("dd/MM/yyyy").format(new Date(installTime)));
        map.put("s.prop3", "D=User-Agent");
        map.put("s.prop6", "D=c10%2b%22:%22%2bc11%2b%22:%22%2bgn");
        map.put("s.hier1", "D=c6");
        map.put("s.eVar1", "D=c1");
        map.put("s.eVar4", "D=c4");
        map.put("s.eVar5", "D=c5");
        map.put("s.eVar6", "D=c6");
        map.put("s.eVar12", "D=c12");
        return map;
    }
}
