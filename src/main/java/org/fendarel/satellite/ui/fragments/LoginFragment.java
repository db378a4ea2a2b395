/*
 * Lets a user sign in, toggle a stored environment flag, or open registration, password recovery
 * or the about dialog. login rejects a blank field, then authorizeClient sends a LoginRequest
 * carrying the login and a hash of login plus password, behind a progress dialog. On success,
 * onLoginSuccess saves the profile, restarts widget updating and opens widget account selection;
 * onHttpError closes the dialog and shows the error. Pressing Enter in the login field moves to
 * the password field, and in the password field submits.
 */
package org.fendarel.satellite.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;

import butterknife.InjectView;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;
import butterknife.OnTouch;

import org.fendarel.satellite.R;
import org.fendarel.satellite.bean.Profile;
import org.fendarel.satellite.monitoring.TrackerManager;
import org.fendarel.satellite.requests.LoginRequest;
import org.fendarel.satellite.utils.AppPreferences;
import org.fendarel.satellite.utils.Util;
import org.fendarel.satellite.utils.WidgetUtils;
import org.fendarel.satellite.widget.LoginEditText;

public class LoginFragment extends BaseFragment implements LoginRequest.OnLoginSuccessListener, View.OnKeyListener {

    @InjectView(R.id.etLogin)
    LoginEditText etLogin;

    @InjectView(R.id.etLoginPassword)
    LoginEditText etPassword;

    @InjectView(R.id.testEnvSwitcher)
    Switch envSwitcher;

    @InjectView(R.id.llLoginFields)
    LinearLayout llLoginFields;

    @Override
    public int getLayout() {
        return R.layout.fragment_login;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        etLogin.setOnKeyListener(this);
        etPassword.setOnKeyListener(this);

        // The switch starts checked when no "environment" value was ever stored; its change
        // handler writes the value back.
        envSwitcher.setChecked(AppPreferences.getInstance().getBoolean("environment", true));
        initLoginField();
    }

    /**
     * An unfocused field gets the keyboard through the helper and the touch is consumed by
     * returning true; a touch on an already focused field returns false so the field handles it
     * normally.
     */
    @OnTouch({R.id.etLoginPassword, R.id.etLogin})
    public boolean onTouchPasswordField(View view) {
        boolean result = false;

        if (!view.isFocused()) {
            Util.showKeyboardHack(llLoginFields, view);
            result = true;
        }
        return result;
    }

    @Override
    public void setupActionBar(ActionBar bar) {
        bar.hide();
        bar.setDisplayHomeAsUpEnabled(false);
    }

    @Override
    public void onBackPressed() {
        // While a login is pending, back cancels it and keeps the screen open; otherwise back
        // closes the activity.
        if(progressDialogIsShowing()) {
            dismissProgressDialog();
            api.cancelRequest(LoginRequest.class);
        } else
            getActivity().finish();
    }

    @OnClick(R.id.btnLogin)
    public void onLoginButtonClick() {
        login();
    }

    /**
     * Old errors are cleared first so a fixed field loses its message. Only the first failing
     * check is reported: with both fields blank, only the login field gets an error.
     * Whitespace-only input such as "  " counts as blank after trim.
     */
    private void login() {
        clearFocus();
        etLogin.setError(null);
        etPassword.setError(null);

        if (etLogin.getText().toString().trim().isEmpty()) {
            etLogin.setError(getString(R.string.login_cannot_be_empty));

        } else if (etPassword.getText().toString().trim().isEmpty()) {
            etPassword.setError(getString(R.string.password_cannot_be_empty));

        } else {
            Util.hideKeyboard(getActivity());
            authorizeClient();
        }

    }

    @OnClick(R.id.btnRegisterClient)
    public void onRegisterButtonClick() {
        clearFocus();
        getUIMediator().showChooseAccountsScreen();
    }

    @OnClick(R.id.tvRecoverPassword)
    public void onRecoverButtonClick() {
        clearFocus();
        Util.openLinkInBrowser(getActivity(),  R.string.recover_password_link);
    }

    @OnClick(R.id.ivAbout)
    public void onAboutIconClick() {
        clearFocus();
        getUIMediator().showAboutDialog();
    }

    @OnCheckedChanged(R.id.testEnvSwitcher)
    public void onEnvSelectorStateChanged(boolean isChecked) {
        AppPreferences.getInstance().setBoolean("environment", isChecked);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        // Acting only on key release makes one Enter press trigger once rather than on both down
        // and up; returning false still lets the field process the key.
        if (KeyEvent.ACTION_UP == event.getAction() && KeyEvent.KEYCODE_ENTER == keyCode) {
            switch (v.getId()) {
                case R.id.etLogin:
                    Util.showKeyboard(etPassword);
                    break;

                case R.id.etLoginPassword:
                    login();
                    break;
            }
        }
        return false;
    }

    @Override
    public void onLoginSuccess(Profile profile) {
        // Order on success: close the dialog, store the profile, restart widget updates, record
        // the authorization, then navigate.
        dismissProgressDialog();

        Util.saveClientInfo(profile);
        WidgetUtils.restartUpdating(getActivity());
        TrackerManager.getInstance().trackAuthorization();
        getUIMediator().showSelectAccountsForWidgetScreen();
    }

    private void authorizeClient() {
        Context context = getActivity().getApplicationContext();
        String login = getTextFromField(R.id.etLogin);
        String pass = getTextFromField(R.id.etLoginPassword);
        // Only this hash goes into the request; the raw password is never set on it.
        String hash = Util.getAuthPasswordHash(login, pass);

        LoginRequest request = new LoginRequest();
        request.setLogin(login);
        request.setPasswordHash(hash);
        request.setLangIso3(Util.getRequestLanguage(context));
        request.setDeviceType(Util.getDeviceType(context));
        // The listener is set before execute so the success callback reaches this fragment.
        request.setOnLoginSuccessListener(this);
        // The dialog is shown before execute so onBackPressed can tell a login is pending and
        // cancel it.
        showProgressDialog();
        api.execute(request);
    }

    private void initLoginField() {
        String login = Util.getLogin();

        // TextUtils.isEmpty covers both null and "", so without a stored login the field is left
        // as it is.
        if (!TextUtils.isEmpty(login)) {
            etLogin.setText(login);
        }
    }

    @Override
    public void onHttpError(int statusCode, int errorRes) {
        // The dialog is closed before the error is shown; errorRes is a string resource id
        // resolved to the message.
        dismissProgressDialog();
        getUIMediator().
                showErrorDialog(getString(R.string.error_dialog_title), getString(errorRes));
    }

}
