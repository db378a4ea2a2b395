/*
 * Collects a new client's details, sends a registration request, then polls the created account
 * until it leaves its waiting state and shows a success screen. onCreate reads the account type,
 * clears the activity's shared data holder and refreshes the locations file in the background.
 * Each onResume pulls the chosen location back from that holder and reconfigures the country,
 * region and city fields. The register button builds and sends a RegisterClientRequest; its
 * success callback saves the session data and starts account-info requests, which repeat every
 * five seconds while the status is "WAIT_DEALING". Validation errors are shown on the matching
 * fields, while HTTP and request errors re-enable the form and cancel pending callbacks.
 */
package org.fendarel.satellite.ui.fragments.client_registration;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import eu.inmite.android.lib.dialogs.IDateDialogListener;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.fendarel.satellite.R;
import org.fendarel.satellite.bean.Account;
import org.fendarel.satellite.bean.City;
import org.fendarel.satellite.bean.Country;
import org.fendarel.satellite.bean.Location;
import org.fendarel.satellite.bean.Profile;
import org.fendarel.satellite.bean.Region;
import org.fendarel.satellite.bean.ValidationError;
import org.fendarel.satellite.network.LocationManager;
import org.fendarel.satellite.requests.CreateAccountRequest;
import org.fendarel.satellite.requests.GetAccountInfoRequest;
import org.fendarel.satellite.requests.RegisterClientRequest;
import org.fendarel.satellite.requests.RequestError;
import org.fendarel.satellite.ui.activities.MainActivity;
import org.fendarel.satellite.ui.fragments.BaseFragment;
import org.fendarel.satellite.utils.Util;
import org.fendarel.satellite.widget.NoSuggestionsEditText;

public class RegisterClientFragment extends BaseFragment implements RegisterClientRequest.OnRegistrationSuccessListener, IDateDialogListener, CreateAccountRequest.OnSuccessAccountRegisterListener, RegisterClientRequest.OnValidationErrorListener {

    /**
     * Yields year-month-day text such as "1990-03-07" from onPositiveButtonClicked.
     */
    private static final String DATE_PATTERN = "%s-%s-%s";
    /**
     * The DecimalFormat pattern pads to two digits: 3 becomes "03", 12 stays "12".
     */
    private static final String MONTH_DAY_FORMAT = "00";

    private static final int REGISTER_ACCOUNT_DELAY = 30 * 1000;
    /**
     * Milliseconds between account-info polls while the account is waiting: 5 * 1000 = 5000.
     */
    private static final int VERIFY_ACCOUNT_DELAY = 5 * 1000;

    /**
     * Read from the "account_type" argument and sent with the registration request as its type.
     */
    private String accountType;

    /**
     * Both are set in onClientRegistrationSuccess. verifyAccountRegistration dereferences both, so
     * it must not run before that callback.
     */
    private Profile profile;
    private Account account;

    private Handler registerHandler;
    private Runnable registerRunnable;

    /**
     * Replaced on every onResume. The configure methods and registerClient call methods on its
     * country, region and city, so they rely on the holder returning non-null parts.
     */
    private Location location;

    /**
     * A new handler and runnable are created for each waiting response; cancelAccountHandling
     * removes only the most recently posted runnable.
     */
    private Handler accountHandler;
    private Runnable accountRunnable;


    @InjectView(R.id.etFirstName)
    EditText etFirstName;

    @InjectView(R.id.etLastName)
    EditText etLastName;

    @InjectView(R.id.etEmail)
    EditText etEmail;

    @InjectView(R.id.tvCountry)
    TextView tvCountry;

    @InjectView(R.id.tvRegion)
    TextView tvRegion;

    @InjectView(R.id.etCity)
    NoSuggestionsEditText etCity;

    @InjectView(R.id.tvCity)
    TextView tvCity;

    @InjectView(R.id.etPhoneNumber)
    EditText etPhone;

    @InjectView(R.id.tvBirthday)
    TextView tvBirthday;

    @InjectView(R.id.etDocument)
    TextView etDocument;

    @InjectView(R.id.etRegistrationPassword)
    TextView etPassword;

    @InjectView(R.id.btnRegisterClient)
    Button btnRegister;

    @InjectView(R.id.pbRegister)
    ProgressBar pbRegister;

    @InjectView(R.id.llRegion)
    LinearLayout llRegion;

    @Override
    public int getLayout() {
        return R.layout.fragment_registration;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs arguments carrying "account_type"; a fragment created without arguments fails here
        // with a NullPointerException.
        accountType = getArguments().getString("account_type");
        ((MainActivity) getActivity()).getDataHolder().clear();
        // Shows a progress dialog and checks for a newer locations file off the UI thread.
        refreshLocationsFile();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels pending polls so no posted runnable starts a verifyAccountRegistration after the
        // views are gone.
        dismissProgressDialog();
        cancelAccountHandling();
        cancelRegistrationHandling();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();
        // Prefills email and phone once the activity exists, since Util needs a context and the
        // injected views must be present.
        setUserAccount(activity);
        setUserPhoneNumber(activity);
    }

    @Override
    public void onBackPressed() {
        // Cancels outstanding registration and account-info requests before leaving, so their
        // listeners do not fire into this fragment.
        api.cancelRequest(RegisterClientRequest.class);
        api.cancelRequest(GetAccountInfoRequest.class);
        getUIMediator().showLoginScreen();
    }

    @Override
    public void setupActionBar(ActionBar actionBar) {
        super.setupActionBar(getActionBar());
        actionBar.show();
        actionBar.setTitle(R.string.acc_registration_screen_title);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The location chooser stores its selection in the data holder, so reading it here picks
        // up the choice on return.
        location = ((MainActivity) getActivity()).getDataHolder().getLocation();
        configureLocationFields();
    }

    @OnClick(R.id.btnRegisterClient)
    public void onRegisterClientBtnClick() {
        clearFocusAndHideKeyboard();
        registerClient();
    }

    @OnClick(R.id.tvCountry)
    public void showCountryList() {
        clearFocusAndHideKeyboard();
        // The first tap on a field with a validation error forces its error popup.
        // forceShowErrorPopup sets the tag before any reflection, so even if the reflection
        // throws, the next tap opens the chooser.
        if (fieldHasError(tvCountry) && tvCountry.getTag() == null) {
            //noinspection EmptyCatchBlock
            try {
                forceShowErrorPopup(tvCountry);
            } catch (Exception e) {
                // no use. Just ignore
            }
        } else {
            screenMediator.showLocationChooserScreen(LocationChooserFragment.COUNTRY_STRATEGY);
        }
    }

    @OnClick(R.id.tvRegion)
    public void showRegionList() {
        clearFocusAndHideKeyboard();
        // The region chooser opens without any error check.
        screenMediator.showLocationChooserScreen(LocationChooserFragment.REGION_STRATEGY);
    }

    @OnClick(R.id.tvCity)
    public void showCityList() {
        clearFocusAndHideKeyboard();
        // Opens the city chooser only when both country and region are chosen. Otherwise it shows
        // the error popup once, and later taps do nothing until a location is picked.
        if (countryAndRegionNotEmpty()) {
            screenMediator.showLocationChooserScreen(LocationChooserFragment.CITY_STRATEGY);
        } else if (fieldHasError(tvCity) && tvCity.getTag() == null) {
            //noinspection EmptyCatchBlock
            try {
                forceShowErrorPopup(tvCity);
            } catch (Exception e) {
                // no use. Just ignore
            }
        }
    }

    @OnClick(R.id.tvBirthday)
    public void showDatePickerDialog() {
        clearFocusAndHideKeyboard();
        // Same once-only error popup as the country field. setBirthDate clears the error, after
        // which taps open the picker.
        if (fieldHasError(tvBirthday) && tvBirthday.getTag() == null) {
            //noinspection EmptyCatchBlock
            try {
                forceShowErrorPopup(tvBirthday);
            } catch (Exception e) {
                // no use. Just ignore
            }
        } else {
            screenMediator.showDatePickerDialog(this);
        }
    }

    private boolean countryAndRegionNotEmpty() {
        // Calls methods on both location parts, so it relies on onResume having loaded a location
        // with non-null country and region.
        return !location.getCountry().isEmpty() && !location.getRegion().isEmpty();
    }

    private boolean fieldHasError(View input) {
        // The instanceof check lets non-TextView views report no error instead of failing the
        // cast.
        return input instanceof TextView && !TextUtils.isEmpty(((TextView) input).getError());
    }

    // Shows the error popup of a non-focusable field through the hidden Editor API;
    // the tag marks the field so the popup is forced only once.
    private static synchronized void forceShowErrorPopup(final TextView input) throws Exception {
        Field editorField = null;
        Method showErrorMethod = null;

        // The tag only has to be non-null; callers treat any tag as "popup already forced".
        input.setTag(new Byte("-128"));

        try {
            // When TextView declares an mEditor field, showError is looked up on that editor
            // object. If the field is absent, the NoSuchFieldException branch looks for showError
            // declared directly on the view's runtime class.
            editorField = TextView.class.getDeclaredField("mEditor");
            assert editorField != null;
            editorField.setAccessible(true);

            final Object editor = editorField.get(input);
            assert editor != null;

            showErrorMethod = editor.getClass().getDeclaredMethod("showError");
            assert showErrorMethod != null;
            showErrorMethod.setAccessible(true);

            showErrorMethod.invoke(editor);
        } catch (final NoSuchFieldException e) {
            showErrorMethod = input.getClass().getDeclaredMethod("showError");
            assert showErrorMethod != null;
            showErrorMethod.setAccessible(true);
            showErrorMethod.invoke(input);
        } finally {
            if (editorField != null) {
                editorField.setAccessible(false);
            }
            if (showErrorMethod != null) {
                showErrorMethod.setAccessible(false);
            }
        }
    }

    private void registerClient() {
        // Disables every input and shows the progress bar. Only the validation, HTTP and request
        // error callbacks switch the form back.
        switchRegisterButton(true);

        Country country = location.getCountry();
        Context context = getActivity().getApplicationContext();

        String firstName = getTextFromField(R.id.etFirstName);
        String lastName = getTextFromField(R.id.etLastName);
        String email = getTextFromField(R.id.etEmail);
        // An empty ISO3 code is sent when no country is set.
        String countryIso3 = country == null ? "" : country.getIso3();
        // Uses either the picked city name or the typed text, depending on hasCities.
        String city = getCityName();
        String phone = getTextFromField(R.id.etPhoneNumber);
        String birthday = getTextFromField(R.id.tvBirthday);
        String document = getTextFromField(R.id.etDocument);
        String password = getTextFromField(R.id.etRegistrationPassword);
        // The hash is derived from both email and password, so changing either changes it.
        String passwordHash = Util.getAuthPasswordHash(email, password);

        final RegisterClientRequest registerClientRequest = new RegisterClientRequest();

        // Fill the request with needed data.
        registerClientRequest.setFirstName(firstName);
        registerClientRequest.setLastName(lastName);
        registerClientRequest.setEmail(email);
        registerClientRequest.setFactCountryIso3(countryIso3);
        registerClientRequest.setFactCity(city);
        registerClientRequest.setPhoneNumber(phone);
        registerClientRequest.setBirthday(birthday);
        registerClientRequest.setDocNumber(document);
        registerClientRequest.setPassword(password);
        registerClientRequest.setPasswordHash(passwordHash);
        registerClientRequest.setLangIso3(Util.getRequestLanguage(context));
        registerClientRequest.setType(accountType);
        registerClientRequest.setDeviceType(Util.getDeviceType(context));

        // The region id is sent only for countries that have regions, and as 0 when no region is
        // set.
        if (country.hasRegions()) {
            Region region = location.getRegion();
            registerClientRequest.setFactRegionId(region == null ? 0 : region.getFxBankId());
        }

        // Set listeners for success or error actions.
        registerClientRequest.setOnRegistrationSuccessListener(this);
        registerClientRequest.setOnValidationErrorListener(this);

        handleAccountRegistration();
        // Finally execute the request.
        api.execute(registerClientRequest);
        // Stores the first name as the username as soon as the request is dispatched, before any
        // response.
        Util.setUsername(firstName);
    }

    @Override
    public void onClientRegistrationSuccess(Profile profile, Account account) {
        this.profile = profile;
        // Kept for the account-info requests that follow.
        this.account = account;

        Util.setLogin(profile.getLogin());

        Util.setClientId(profile.getClientId());

        Util.setSessionId(profile.getSessionId());
        // The first poll starts immediately; onSuccessAccountRegister decides whether to repeat
        // it.
        verifyAccountRegistration();
    }

    @Override
    public void onSuccessAccountRegister(Account account) {
        // Each response decides again. With responses "WAIT_DEALING", "WAIT_DEALING" and then
        // another status with code 12345, requests go out at 0 s, 5 s and 10 s, and the success
        // screen appears after the third. A non-waiting status with a code of 0 or less does
        // nothing, and the form stays disabled.
        if (account.getStatus() != null && account.getStatus().equals("WAIT_DEALING")) {
            accountHandler = new Handler();
            accountRunnable = new Runnable() {
                @Override
                public void run() {
                    verifyAccountRegistration();
                }
            };
            accountHandler.postDelayed(accountRunnable, VERIFY_ACCOUNT_DELAY);
        } else if (account.getCode() > 0) {
            screenMediator.showSuccessAccountRegistrationFragment(profile.getLogin(), profile.getPassword(), account.getCode(), account.getPassword(), account.getServerTitle());
        }
    }

    @Override
    public void onValidationError(ArrayList<ValidationError> validationErrors) {
        switchRegisterButton(false);
        for (ValidationError error : validationErrors) {
            // Unboxes the mapped id, so every parameter name reported by the server needs an entry
            // in ValidationError.map.
            int viewId = ValidationError.map.get(error.getParameterName());
            TextView field = (TextView) getView().findViewById(viewId);
            if (field != null) {
                field.setError(error.getErrorMessage());
                // The city can be entered through either the picker or the text field, so its
                // error is also copied to the picker when that is the visible one.
                if (R.id.etCity == viewId) {
                    if (tvCity.getVisibility() == View.VISIBLE) {
                        tvCity.setError(error.getErrorMessage());
                    }
                }
            }
        }
    }

    @Override
    public void onHttpError(int statusCode, int stringRes) {
        // Besides the base handling, this re-enables the form and stops any scheduled callbacks.
        super.onHttpError(statusCode, stringRes);
        switchRegisterButton(false);
        cancelRegistrationHandling();
        cancelAccountHandling();
    }

    @Override
    public void onRequestError(ArrayList<RequestError> requestErrors) {
        super.onRequestError(requestErrors);
        switchRegisterButton(false);
        cancelRegistrationHandling();
        cancelAccountHandling();
    }

    private void handleAccountRegistration() {
    }

    public void verifyAccountRegistration() {
        GetAccountInfoRequest getAccountInfoRequest = new GetAccountInfoRequest();
        getAccountInfoRequest.setSessionId(profile.getSessionId());
        getAccountInfoRequest.setAccountId(account.getId());
        getAccountInfoRequest.setOnSuccessAccountRegisterListener(this);
        api.execute(getAccountInfoRequest);
    }

    public void cancelAccountHandling() {
        if (accountHandler != null && accountRunnable != null) {
            accountHandler.removeCallbacks(accountRunnable);
        }
    }

    public void cancelRegistrationHandling() {
        if (registerHandler != null && registerRunnable != null) {
            registerHandler.removeCallbacks(registerRunnable);
        }
    }

    private void configureCountryField() {
        Country country = location.getCountry();
        // The error is cleared only once a country is chosen, so a validation error stays visible
        // while the field is empty. The region row is hidden for countries without regions.
        tvCountry.setText(country.getName());
        if (!country.isEmpty()) {
            tvCountry.setError(null);
        }
        llRegion.setVisibility(country.hasRegions() ? View.VISIBLE : View.GONE);
    }

    private void configureRegionField() {
        Region region = location.getRegion();
        tvRegion.setText(region.getName());
        if (!region.isEmpty()) {
            tvRegion.setError(null);
        }
        // City visibility is recalculated here because hasCities depends on the region name.
        configureCitiesFields();
    }

    private void configureCityField() {
        City city = location.getCity();
        tvCity.setText(city.getName());
        if (!city.isEmpty()) {
            tvCity.setError(null);
        }
    }


    private void configureCitiesFields() {
        boolean countryIsEmpty = location.getCountry().isEmpty();
        boolean hasCities = hasCities();
        // With an empty country, the picker is shown and the text field hidden. With a country and
        // cities available, the same. With a country but no cities, only the text field is shown.
        tvCity.setVisibility(!hasCities && !countryIsEmpty ? View.GONE : View.VISIBLE);
        etCity.setVisibility(hasCities || location.getCountry().isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void configureLocationFields() {
        // Region configuration also sets city visibility, so it runs before the city text is
        // filled.
        configureCountryField();
        configureRegionField();
        configureCityField();
    }

    public void setBirthDate(String birthDate) {
        // Clearing the error makes the next tap open the picker instead of the error popup.
        tvBirthday.setError(null);
        tvBirthday.setText(birthDate);
    }

    public void refreshLocationsFile() {
        // onPreExecute and onPostExecute run on the UI thread, while doInBackground runs on a
        // worker thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgressDialog();
            }

            @Override
            protected Void doInBackground(Void... params) {
                Context context = getActivity().getApplicationContext();
                // The download happens only when the value from getLastModifiedUrl differs from
                // the stored timestamp. The new value is stored only after a successful download,
                // so a failed download is retried on the next creation.
                String timestamp = LocationManager.getLastModifiedUrl();
                String currentTimeStamp = Util.getTimeStamp();
                if (!currentTimeStamp.equals(timestamp)) {
                    boolean fileDownloaded = LocationManager.downloadFile(context);
                    if (fileDownloaded) {
                        Util.setTimeStamp(timestamp);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                dismissProgressDialog();
            }
        }.execute();
    }

    @Override
    public void onPositiveButtonClicked(int requestCode, Date date) {
        // Calendar months are zero-based, hence the + 1. For 7 March 1990, MONTH is 2, which
        // becomes "03", and the day becomes "07", giving "1990-03-07"; the year is not padded.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        DecimalFormat format = new DecimalFormat(MONTH_DAY_FORMAT);
        setBirthDate(String.format(DATE_PATTERN, calendar.get(Calendar.YEAR), format.format(calendar.get(Calendar.MONTH) + 1), format.format(calendar.get(Calendar.DAY_OF_MONTH))));
    }

    @Override
    public void onNegativeButtonClicked(int requestCode, Date date) {

    }

    private void setUserAccount(Context context) {
        String userAccount = Util.getUserAccount(context);
        // Keeps any existing text when Util has no value.
        if (!TextUtils.isEmpty(userAccount)) {
            etEmail.setText(userAccount);
        }
    }

    private void setUserPhoneNumber(Context context) {
        String userPhone = Util.getUserPhoneNumber(context);
        if (!TextUtils.isEmpty(userPhone)) {
            etPhone.setText(userPhone);
        }
    }

    private String getCityName() {
        City city = location.getCity();
        // Matches configureCitiesFields: picker text when cities are available, typed text
        // otherwise.
        return hasCities() ? city.getName() : etCity.getText().toString();
    }

    private void switchRegisterButton(boolean registerInProgress) {
        // Toggles the button, the progress bar and every input together, so no field can be edited
        // while a request is running.
        btnRegister.setText(getString(registerInProgress ? R.string.open_trading_account_in_progress : R.string.open_trading_account));
        btnRegister.setEnabled(!registerInProgress);
        pbRegister.setVisibility(registerInProgress ? View.VISIBLE : View.GONE);
        etFirstName.setEnabled(!registerInProgress);
        etLastName.setEnabled(!registerInProgress);
        etEmail.setEnabled(!registerInProgress);
        tvCountry.setEnabled(!registerInProgress);
        tvRegion.setEnabled(!registerInProgress);
        etCity.setEnabled(!registerInProgress);
        tvCity.setEnabled(!registerInProgress);
        etPhone.setEnabled(!registerInProgress);
        tvBirthday.setEnabled(!registerInProgress);
        etDocument.setEnabled(!registerInProgress);
        etPassword.setEnabled(!registerInProgress);
    }

    private boolean hasCities() {
        // True only when a region name is set and Util reports Russian language for the activity.
        // A chosen region under another language gives false, so the city is typed.
        return !TextUtils.isEmpty(location.getRegion().getName()) && Util.isRussianLanguage(getActivity());
    }
}
