/*
 * Static helpers used across the app: credential hashing, account and phone lookups, keyboard and
 * focus control, locale-based language selection, time zone formatting, file and asset copying,
 * and opening links. Session fields such as session id, client id, login and username are read and
 * written through AppPreferences, so AppPreferences.init must already have run before those
 * helpers are called. trackAccount ties several of these together: it runs an accounts request on
 * a background thread and reports a creation event when exactly one account row is found
 * afterwards.
 */
package org.fendarel.satellite.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.TimeZone;

import org.fendarel.satellite.R;
import org.fendarel.satellite.bean.Profile;
import org.fendarel.satellite.core.Api;
import org.fendarel.satellite.core.Config;
import org.fendarel.satellite.db.ContentDescriptor;
import org.fendarel.satellite.monitoring.TrackerManager;
import org.fendarel.satellite.requests.GetAccountsRequest;
import org.fendarel.satellite.requests.Request;
import org.fendarel.satellite.security.Encryptor;

public class Util {

	private static final String ACCOUNT_PREFIX = "com.google";

	/**
	 * Milliseconds per hour: 1000 * 60 * 60 = 3,600,000.
	 */
	private static final int HOUR = 1000 * 60 * 60;

	public static final String EMPTY_RESPONSE = "[]";

	public static String getAuthPasswordHash(String login, String password) {
		// Both inputs are trimmed and joined without a separator before encryption, so surrounding
		// spaces do not change the hash. A null argument throws NullPointerException.
		return Encryptor.encrypt(login.trim() + password.trim());
	}

	public static String getBasicAuthPasswordHash(String login, String password) {
		// Builds the trimmed login:password pair used by HTTP Basic authentication and
		// Base64-encodes it.
		return Encryptor.encodeBase64(login.trim() + ":" + password.trim());
	}

	public static String getUserAccount(Context context) {
		AccountManager accountManager = AccountManager.get(context);

		Account[] accounts = accountManager.getAccountsByType(ACCOUNT_PREFIX);
		// Returns the name of the first account of that type, or an empty string when the device
		// has none.
		return (accounts.length > 0 && accounts[0] != null) ? accounts[0].name : "";
	}

	public static String getUserPhoneNumber(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getLine1Number();
	}

	public static String fileToString(Context context, String fileName) throws FileNotFoundException {

		StringBuffer stringBuffer = new StringBuffer("");
		InputStreamReader isr = null;
		try {
			FileInputStream fIn = context.openFileInput(fileName);
			isr = new InputStreamReader(fIn);
			BufferedReader bufferedReader = new BufferedReader(isr);

			String readString = bufferedReader.readLine();

			while (readString != null) {
				// Lines are appended without separators, so a file with lines "a" and "b" becomes
				// "ab".
				stringBuffer.append(readString);
				readString = bufferedReader.readLine();
			}

			isr.close();

		} catch (IOException ioe) {
			// A missing file raises FileNotFoundException, which is an IOException, so it is
			// caught here. Whatever was read so far, possibly an empty string, is returned.
			ioe.printStackTrace();
		}
		return stringBuffer.toString();
	}

	public static boolean isRussianLanguage(Context context) {
		int langId = getLanguageId(context);

		// getLanguageId also returns 0 when the locale is not in Config.LANGUAGE_MAP, so such
		// locales count as Russian here.
		return (langId == 0);
	}

	public static String getRequestLanguage(Context context) {
		String[] languageArray = context.getResources().getStringArray(R.array.requests_language);

		int languageId = getLanguageId(context);

		// The id indexes requests_language directly, so the array needs an entry for every id
		// LANGUAGE_MAP can yield.
		return languageArray[languageId];
	}

	public static void showKeyboard(View view) {
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_FORCED);
	}
	
	/**
	 * Shows the keyboard with focus on rootView, then moves focus to editableView after 300 ms.
	 * The no-argument Handler binds to the calling thread's Looper, so the caller must be on a
	 * thread that has one, such as the main thread.
	 */
	public static void showKeyboardHack(View rootView, final View editableView) {
			
		showKeyboard(rootView);
		
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				editableView.setFocusable(true);
				editableView.setFocusableInTouchMode(true);
				editableView.requestFocus();
				
			}
		}, 300);
		
	}

	public static void hideKeyboard(View editField) {
		if (editField != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) editField.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(editField.getWindowToken(), 0);
		}
	}

	public static void hideKeyboard(Activity activity) {

		View focusedView = activity.getCurrentFocus();

		if (focusedView != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) focusedView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
		}
	}

	public static boolean isKeyboardActive(View editField) {
		InputMethodManager inputMethodManager = (InputMethodManager) editField.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

		return inputMethodManager.isActive(editField);
	}

	public static int getTimeZoneOffsetInt() {
		// Integer division truncates toward zero: 19,800,000 ms (UTC+5:30) gives 5, and
		// -10,800,000 gives -3. getRawOffset ignores daylight saving time.
		return TimeZone.getDefault().getRawOffset() / HOUR;
	}

	public static String getTimeZoneOffsetString() {
		int offsetHoursCount = getTimeZoneOffsetInt();
		// Only positive values get a "+". Negatives already carry "-", and zero comes back as "0".
		return (offsetHoursCount > 0 ? "+" : "") + offsetHoursCount;
	}

	public static void copyFile(InputStream in, OutputStream out) throws IOException {
		// Copies in 1024-byte chunks until read returns -1. Neither stream is flushed or closed
		// here; the caller owns both.
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	public static void saveFileFromAssetsToPhone(Context context, String assetsFileName, File targetFile) {

		AssetManager assetManager = context.getAssets();

		// try-with-resources closes both streams whether or not the copy succeeds. An IOException,
		// such as a missing asset, is only printed.
		try (InputStream inputStream = assetManager.open(assetsFileName);
				OutputStream outputStream = new FileOutputStream(targetFile)) {
			copyFile(inputStream, outputStream);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("deprecation")
	public static void copyTextToBuffer(Context context, String text) {

		ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboardManager.setText(text);
	}

	public static String getSessionId() {
		return AppPreferences.getInstance().optString(AppPreferences.KEY_SESSION_ID);
	}

	public static long getClientId() {
		return AppPreferences.getInstance().optLong(AppPreferences.KEY_CLIENT_ID);
	}

	public static void setSessionId(String sessionId) {
		AppPreferences.getInstance().setString(AppPreferences.KEY_SESSION_ID, sessionId);
	}

	public static void setLogin(String login) {
		AppPreferences.getInstance().setString(AppPreferences.KEY_LOGIN, login);
	}

	public static void saveClientInfo(Profile profile) {
		setClientId(profile.getClientId());
		setSessionId(profile.getSessionId());
		setLogin(profile.getLogin());
	}

	public static String getLogin() {
		return AppPreferences.getInstance().optString(AppPreferences.KEY_LOGIN);
	}

	public static String getUsername() {
		return AppPreferences.getInstance().optString(AppPreferences.KEY_USERNAME);
	}

	public static void setUsername(String username) {
		AppPreferences.getInstance().setString(AppPreferences.KEY_USERNAME, username);
	}

	public static int getAccountCount() {
		return AppPreferences.getInstance().getInt(AppPreferences.KEY_ACCOUNT_COUNT, 0);
	}

	public static void setAccountCount(int count) {
		AppPreferences.getInstance().setInt(AppPreferences.KEY_ACCOUNT_COUNT, count);
	}

	public static void setClientId(long clientId) {
		AppPreferences.getInstance().setLong(AppPreferences.KEY_CLIENT_ID, clientId);
	}

	public static void setTimeStamp(String timeStamp) {
		AppPreferences.getInstance().setString(AppPreferences.KEY_LOCATION_FILE_LAST_MODIFIED, timeStamp);
	}

	public static String getTimeStamp() {
		return AppPreferences.getInstance().optString(AppPreferences.KEY_LOCATION_FILE_LAST_MODIFIED);
	}

	public static void installMt4FromMarket(Context context) {
		// Unlike baseOpenLinkInBrowser, this sets no FLAG_ACTIVITY_NEW_TASK, so the context should
		// be an Activity. startActivity throws ActivityNotFoundException when nothing handles the
		// market: scheme.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=net.metaquotes.metatrader4"));
		context.startActivity(intent);
	}

	public static boolean isLoggedIn() {
		// True only for a non-null, non-empty session id; after clearUserSession removes it, this
		// returns false.
		return !TextUtils.isEmpty(getSessionId());
	}

	public static String[] toStringArray(int[] intArray) {
		String[] stringArray = new String[intArray.length];
		for (int index = 0; index < intArray.length; index++) {
			stringArray[index] = String.valueOf(intArray[index]);
		}
		return stringArray;
	}

	public static String generateArgs(int len) {
		// Builds a parenthesised SQL placeholder list: len 3 gives "(?,?,?)" and len 1 gives
		// "(?)".
		if (len < 1) {
			throw new IllegalArgumentException("Cannot create zero size arguments");
		}
		StringBuilder sb = new StringBuilder(len * 2 - 1);
		sb.append("(?");
		for (int i = 1; i < len; i++) {
			sb.append(",?");
		}
		return sb.append(")").toString();
	}

	public static int parseNumber(String stringNumber, int defaultValue) {
		int number;
		try {
			// parseInt throws NumberFormatException for null, empty or non-numeric text and for
			// values outside int range. All of these yield defaultValue: "42" gives 42, while
			// "abc" gives defaultValue.
			number = Integer.parseInt(stringNumber);
		} catch (NumberFormatException e) {
			number = defaultValue;
		}
		return number;
	}

	public static String getDeviceType(Context context) {
		return context.getString(R.string.device_type);
	}

	public static int getLanguageId(Context context) {
		Configuration configuration = context.getResources().getConfiguration();

		// The three-letter ISO 639-2 code of the configuration locale is the key used in
		// LANGUAGE_MAP.
		String iso3 = configuration.locale.getISO3Language();
		int languageId = 0;
		try {
			languageId = Config.LANGUAGE_MAP.get(iso3);
		} catch (Exception e) {
			// unknown language keeps the default id
		}
		return languageId;
	}

	public static void clearFields(TextView... fields) {
		for (TextView textView : fields) {
			textView.setText("");
		}
	}

	public static void openLinkInBrowser(Context context, String link) {
		baseOpenLinkInBrowser(context, link);
	}

	public static void openLinkInBrowser(Context context, int resId) {
		baseOpenLinkInBrowser(context, context.getString(resId));
	}

	public static void clearFocus(Activity activity) {
		View v = activity.getCurrentFocus();
		if (v != null) {
			v.clearFocus();
		}
	}

	private static void baseOpenLinkInBrowser(Context context, String link) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// FLAG_ACTIVITY_NEW_TASK lets this start an activity from a non-Activity context such as a
		// service. A link no app can handle makes startActivity throw ActivityNotFoundException.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(Uri.parse(link));
		context.startActivity(intent);
	}

	public static void trackAccount(final Context context, final long code) {
		// The provider delete, the request and the provider query all run on this new thread
		// rather than the caller's; code is only passed on to the tracker.
		new Thread(new Runnable() {

			@Override
			public void run() {
				Api api = new Api(context);
				String sessionId = getSessionId();

				GetAccountsRequest request = new GetAccountsRequest(context);
				request.setOnSuccessRequestListener(new Request.OnSuccessRequestListener() {

					@Override
					public void onSuccessRequest() {
						Cursor cursor = context.getContentResolver().query(ContentDescriptor.Account.CONTENT_URI, null, null, null,
								null);

						// Runs after the request succeeds. Only when the Account table holds
						// exactly one row is the creation tracked with the given code.
						if (cursor != null && cursor.getCount() == 1) {
							TrackerManager.getInstance().trackCreationAccount(code);
						}

						if (cursor != null) {
							cursor.close();
						}
					}
				});

				request.setSessionId(sessionId);
				// All Account rows are deleted before the request runs, so the count checked in
				// the listener reflects only rows present after this delete.
				context.getContentResolver().delete(ContentDescriptor.Account.CONTENT_URI, null, null);
				api.execute(request);
			}
		}).start();
	}

	public static boolean isEmptyResponse(String response) {
		// null, "" and the empty JSON array "[]" all count as an empty response.
		return TextUtils.isEmpty(response) || response.equals(EMPTY_RESPONSE);
	}

}
