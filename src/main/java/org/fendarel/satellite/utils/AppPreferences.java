/*
 * Wraps the app's default SharedPreferences in a process-wide singleton with typed getters and
 * setters keyed by the constants declared here. init must run once with a Context before
 * getInstance is used. Every accessor looks up the default preferences from that stored context on
 * each call, and every setter commits synchronously. Helpers built on these accessors handle the
 * widget refresh interval, the last clicked widget id and the user session; clearing the session
 * notifies one optional logout listener.
 */
package org.fendarel.satellite.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppPreferences {

    public static final String KEY_USERNAME = "key_username";
    public static final String KEY_ACCOUNT_COUNT = "key_has_accounts";

    public static final String KEY_LOCATION_FILE_LAST_MODIFIED = "loc_file_last_modified";

    public static final String KEY_SESSION_ID = "session_id";
    public static final String KEY_CLIENT_ID = "client_id";

    public static final String LAST_WIDGET_ID = "last_widget_id";

    public static final String KEY_UPDATE_WIDGET = "update_widget";

    /**
     * Fallback refresh interval in milliseconds: 600000 is ten minutes. WidgetUtils passes it to
     * AlarmManager as the repeat interval.
     */
    public static final int DEFAULT_UPDATING_DELAY = 600000;

    public static final String KEY_ENV = "environment";
    public static final String KEY_LOGIN = "login";

    /**
     * Defaults returned by optString and optLong when the key was never stored or has been
     * removed.
     */
    private static final String OPT_STRING_VALUE = "";
    private static final long OPT_LONG_VALUE = 0L;

    private Context context;
    /**
     * Assigned by the constructor, so getInstance returns null until init has run.
     */
    private static AppPreferences INSTANCE;
    private OnLogoutListener onLogoutListener;

    private AppPreferences(Context context) {
        this.context = context;
        INSTANCE = this;
    }

    /**
     * Only the first call creates the instance; later calls keep it, even when given a different
     * Context.
     */
    public static void init(Context context) {
        if (INSTANCE == null) {
            new AppPreferences(context);
        }
    }

    public static AppPreferences getInstance() {
        return INSTANCE;
    }

    public void setLong(String key, long value) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sPref.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public long getLong(String key, long defaultValue) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sPref.getLong(key, defaultValue);
    }

    public long optLong(String key) {
        return getLong(key, OPT_LONG_VALUE);
    }

    public void setString(String key, String value) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sPref.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public String getString(String key, String defaultValue) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sPref.getString(key, defaultValue);
    }

    public String optString(String key) {
        return getString(key, OPT_STRING_VALUE);
    }

    public void setInt(String key, int value) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sPref.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public int getInt(String key, int defaultValue) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sPref.getInt(key, defaultValue);
    }

    public void setBoolean(String key, boolean value) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sPref.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sPref.getBoolean(key, defaultValue);
    }

    public int getUpdatingDelay() {
        // The interval is stored as a string. A missing key hands parseNumber a null,
        // Integer.parseInt throws NumberFormatException for it, and the result falls back to
        // DEFAULT_UPDATING_DELAY, as it does for any non-numeric text.
        return Util.parseNumber(getString(KEY_UPDATE_WIDGET, null), DEFAULT_UPDATING_DELAY);
    }

    public void setUpdatingDelay(int delay) {
        setString(KEY_UPDATE_WIDGET, String.valueOf(delay));
    }

    public void clearUserSession() {
        // putString with null removes the key, so optString and Util.isLoggedIn then see an empty
        // session id. The client id is reset to 0, the same value optLong returns for an absent
        // key.
        setString(KEY_SESSION_ID, null);
        setLong(KEY_CLIENT_ID, 0L);

        if (onLogoutListener != null) {
            onLogoutListener.onLogout();
        }
    }

    public void saveLastClickedWidgetId(int widgetId) {
        setInt(LAST_WIDGET_ID, widgetId);
    }

    public int getLastClickedWidgetId(int defaultValue) {
        return getInt(LAST_WIDGET_ID, defaultValue);
    }

    /**
     * Only one listener is kept: a new one replaces the previous one, and null turns notification
     * off.
     */
    public void setOnLogoutListener(OnLogoutListener onLogoutListener) {
        this.onLogoutListener = onLogoutListener;
    } 

    public interface OnLogoutListener {
        void onLogout();
    }

}
