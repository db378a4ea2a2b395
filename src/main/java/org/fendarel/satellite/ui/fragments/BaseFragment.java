/*
 * Base for screen fragments. It inflates the layout named by getLayout and injects views with
 * ButterKnife. In onActivityCreated it creates an Api that reports request and HTTP errors back to
 * this fragment, then takes the ScreenMediator from the host UiMediatorActivity. It owns one
 * reusable progress dialog with an optional 30-second timeout that shows an error when it fires.
 * It routes HTTP errors by status code to relogin, unknown-resource or link dialogs, and has
 * focus, keyboard and touch helpers for text fields.
 */
package org.fendarel.satellite.ui.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.util.ArrayList;

import org.fendarel.satellite.R;
import org.fendarel.satellite.core.Api;
import org.fendarel.satellite.core.BackPressedAware;
import org.fendarel.satellite.core.ScreenMediator;
import org.fendarel.satellite.requests.Request;
import org.fendarel.satellite.requests.RequestError;
import org.fendarel.satellite.ui.activities.UiMediatorActivity;
import org.fendarel.satellite.ui.fragments.dialogs.LinkDialogFragment;
import org.fendarel.satellite.utils.AppPreferences;
import org.fendarel.satellite.utils.Util;

public abstract class BaseFragment extends Fragment implements Request.OnRequestErrorListener, Request.OnHttpErrorListener, BackPressedAware, ISimpleDialogListener {

    public static final String DIALOG_TAG = "dialog_tag";
    private ProgressDialog progressDialog;
    public ScreenMediator screenMediator;
    public Api api;

    /**
     * Handler and runnable of the current progress timeout; replaced on each timed show and
     * removed on dismiss.
     */
    private Handler progressHandler;

    private Runnable progressRunnable;

    /**
     * Request code of the relogin dialog, answered in onPositiveButtonClicked.
     */
    public static final int BAD_SESSION_CODE = 101;

    /**
     * Subclasses must override this: 0 is not a layout resource, so inflating it throws.
     */
    public int getLayout() {
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayout(), container, false);
        ButterKnife.inject(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host activity must be a UiMediatorActivity, and an ActionBarActivity for
        // getActionBar; the casts fail otherwise.
        api = new Api(getActivity());
        api.setOnRequestErrorListener(this);
        api.setOnHttpErrorListener(this);
        screenMediator = ((UiMediatorActivity) getActivity()).getUIMediator();
        // Runs after api and screenMediator are set, so setupActionBar overrides can use them.
        setupActionBar(getActionBar());
    }

    @Override
    public void onResume() {
        super.onResume();
        clearFocus();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Util.hideKeyboard(getActivity().getCurrentFocus());
        // Dismissing also cancels the timeout, which would otherwise fire on a detached fragment.
        dismissProgressDialog();
    }

    protected void clearFocus() {
        // The guard is needed because listeners can call this after the fragment has left its
        // activity.
        if (getActivity() != null) {
            View focusedView = getActivity().getCurrentFocus();
            if (focusedView != null) {
                focusedView.clearFocus();
                focusedView.setFocusable(false);
                focusedView.setFocusableInTouchMode(true);
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Uses the focused view's window token, which exists only while that view is
                // attached.
                imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
            }
        }
    }

    /**
     * On each global layout it compares the root view's height with the visible display frame, and
     * a difference of at most 100 pixels clears focus. Example: a root 1920 high with a frame from
     * 0 to 1900 gives 20, so focus is cleared. A frame ending at 1100 gives 820, so focus is kept.
     */
    private void initKeyboardShowListener() {
        View view = getActivity().findViewById(R.id.touch_interceptor);
        if (view != null) {
            final View rootView = view;
            ViewTreeObserver viewTreeObserver = rootView.getViewTreeObserver();
            if (viewTreeObserver != null) {
                viewTreeObserver.addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                Rect r = new Rect();
                                rootView.getWindowVisibleDisplayFrame(r);
                                int heightDiff = rootView.getRootView().getHeight() - (r.bottom - r.top);
                                if (heightDiff <= 100) {
                                    clearFocus();
                                }
                            }
                        });
            }
        }
    }

    private void initTouchInterceptor() {
        FrameLayout touchInterceptor = (FrameLayout) getActivity().findViewById(R.id.touch_interceptor);
        touchInterceptor.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN on the touch_interceptor view is handled.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (getActivity() != null) {
                        View view = getActivity().getCurrentFocus();
                        if (view instanceof EditText) {
                            // Focus is cleared only when the touch hits neither the focused
                            // EditText nor any other EditText in this fragment's view tree.
                            if (!isPointInsideView(event.getRawX(), event.getRawY(), view)) {
                                if (!isTouchOnEditText(event.getRawX(), event.getRawY(), getView())) {
                                    Log.v("initTouchInterceptor", "view " + v.getClass().getSimpleName() + " " + v.getId());
                                    clearFocus();
                                }
                            }
                        }
                    }
                }
                // Returning false leaves the touch unconsumed, so the touched view still receives
                // it.
                return false;
            }
        });
    }

    protected ScreenMediator getUIMediator() {
        return screenMediator;
    }

    public String getTextFromField(int fieldId) {
        // Requires the fragment view to exist and the id to name a TextView.
        return ((TextView) getView().findViewById(fieldId)).getText().toString();
    }

    public void onBackPressed() {
        getFragmentManager().popBackStack();
    }

    @Override
    public void onRequestError(ArrayList<RequestError> requestErrors) {
        String errorMsg = createErrorMsg(requestErrors);
        dismissProgressDialog();
        getUIMediator().showErrorDialog(getString(R.string.error_dialog_title),
                errorMsg
        );
    }

    @Override
    public void onHttpError(int statusCode, int errorId) {
        try {
            DialogFragment dialogFragment = null;
            // Progress is dismissed first for every status code, so a failed request never leaves
            // the spinner up.
            dismissProgressDialog();
            switch (statusCode) {
                // 401 clears the stored session and asks for a new login; the dialog's button
                // leads to the login screen through BAD_SESSION_CODE.
                case 401:
                    AppPreferences.getInstance().clearUserSession();
                    showNeedReloginDialog();
                    break;
                case 403:
                case 404:
                    getUIMediator().showUnknownResourceError();
                    break;
                default:
                    // Reuses a dialog already shown under DIALOG_TAG, so a burst of errors opens a
                    // single link dialog, built from errorId.
                    FragmentManager fragmentManager = getFragmentManager();
                    dialogFragment = (DialogFragment)
                            fragmentManager.findFragmentByTag(DIALOG_TAG);
                    if (dialogFragment == null) {
                        dialogFragment = LinkDialogFragment.newInstance(errorId);
                        dialogFragment.show(fragmentManager, DIALOG_TAG);
                    }
            }
        } catch (Exception e) {
            // Any exception during dispatch, such as a null fragment manager, is logged and
            // swallowed.
            Log.e(getClass().getName(), "onHttpError", e);
        }
    }

    private void showNeedReloginDialog() {
        SimpleDialogFragment.createBuilder(getActivity(), getChildFragmentManager())
                .setTitle(getString(R.string.error_dialog_title))
                .setMessage(getString(R.string.bad_session))
                .setPositiveButtonText(getString(R.string.error_dialog_close_btn))
                .setTargetFragment(this, BAD_SESSION_CODE).show();
    }

    private String createErrorMsg(ArrayList<RequestError> requestErrors) {
        return RequestError.errorsToString(requestErrors, getActivity());
    }

    public void setupActionBar(ActionBar actionBar) {
    }

    public ActionBar getActionBar() {
        return ((ActionBarActivity) getActivity()).getSupportActionBar();
    }

    public void showProgressDialog() {
        // The no-argument form always arms the timeout.
        showProgressDialogBase(true);
    }

    public void showProgressDialog(boolean handleProgressTime) {
        showProgressDialogBase(handleProgressTime);
    }

    private void showProgressDialogBase(boolean handleProgressTime) {
        if (progressDialog == null) {
            progressDialog = createProgressDialog();
        }
        // The early return also keeps a second call from arming another timeout while the dialog
        // is up.
        if (progressDialog.isShowing()) {
            return;
        }
        progressDialog.show();
        // Set after show() because ProgressDialog builds its own content when first shown, which
        // would replace a layout set earlier.
        progressDialog.setContentView(R.layout.progress_dialog);
        if (handleProgressTime) {
            handleProgressTimeExpired();
        }
    }

    private ProgressDialog createProgressDialog() {
        progressDialog = new ProgressDialog(getActivity());
        // Touches outside do not close it, but the back key still does through the key listener,
        // which also cancels the timeout.
        progressDialog.setCancelable(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                if (KeyEvent.KEYCODE_BACK == keyCode) {
                    dismissProgressDialog();
                }
                return false;
            }
        });
        return progressDialog;
    }

    public void dismissProgressDialog() {
        // The timeout is cancelled only when the dialog is showing; for a hidden dialog nothing
        // happens.
        if (progressDialog != null && progressDialog.isShowing()) {
            cancelProgressTimeExpiredHandler();
            progressDialog.dismiss();
        }
    }

    public boolean progressDialogIsShowing() {
        if (progressDialog == null) {
            return false;
        } else {
            return progressDialog.isShowing();
        }
    }

    public void hideKeyboard() {
        Util.hideKeyboard(getActivity().getCurrentFocus());
    }

    public void clearFocusAndHideKeyboard() {
        hideKeyboard();
        clearFocus();
    }

    public void showHideFields(boolean hide, int... fields) {
        for (int field : fields) {
            // Hiding uses GONE, so hidden fields take no space in the layout.
            getView().findViewById(field).setVisibility(hide ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Depth-first search of root's descendants. Nested groups are searched before later siblings,
     * and the first EditText under the point returns true.
     */
    private boolean isTouchOnEditText(float x, float y, View root) {
        View child;
        if (root instanceof ViewGroup) {
            for (int n = 0; n < ((ViewGroup) root).getChildCount(); n++) {
                child = ((ViewGroup) root).getChildAt(n);
                if (child instanceof ViewGroup) {
                    if (isTouchOnEditText(x, y, child)) {
                        return true;
                    }
                } else if (child instanceof EditText) {
                    if (isPointInsideView(x, y, child)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean isPointInsideView(float x, float y, View view) {
        // The casts below truncate the raw coordinates toward zero before they are tested against
        // the view's global visible rectangle.
        Rect location = new Rect();
        view.getGlobalVisibleRect(location);
        // point is inside view bounds
        return (location.contains((int)x, (int)y));
    }

    private void handleProgressTimeExpired() {
        // Each call creates a fresh handler and runnable, so only the latest timeout can be
        // cancelled.
        progressHandler = new Handler();
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();
                screenMediator.showErrorDialog(getString(R.string.error_dialog_title), getString(R.string.auth_time_expired_error_msg));
            }
        };
        // The delay is 30000 ms, 30 seconds. It then dismisses the dialog and shows the
        // time-expired error.
        progressHandler.postDelayed(progressRunnable, 30000);
    }

    private void cancelProgressTimeExpiredHandler() {
        if (progressHandler != null && progressRunnable != null) {
            progressHandler.removeCallbacks(progressRunnable);
        }
    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        // Subclasses that override this call super so that BAD_SESSION_CODE keeps leading to the
        // login screen.
        if (requestCode == BAD_SESSION_CODE) {
            getUIMediator().showLoginScreen();
        }
    }

    @Override
    public void onNegativeButtonClicked(int requestCode) {

    }

    @Override
    public void onNeutralButtonClicked(int requestCode) {

    }
}
