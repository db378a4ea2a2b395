// Small stand-in for the styled-dialogs library (eu.inmite.android.lib.dialogs), written from this
// project's callers: only the members they use.
package eu.inmite.android.lib.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A support DialogFragment whose content (title, custom view or message, and a row of buttons) is
 * built in code in onCreateView from what the subclass puts into the Builder. It therefore shows
 * inline too when added to a container. As a dialog it has no separate window title.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    static final String ARG_REQUEST_CODE = "request_code";
    /**
     * Set when the target fragment hosts the FragmentManager the dialog was shown in: the target is
     * then the parent fragment, which survives recreation where a target reference would not.
     */
    static final String ARG_TARGET_IS_PARENT = "target_is_parent";

    public BaseDialogFragment() {
        setStyle(STYLE_NO_TITLE, 0);
    }

    /**
     * Fills the builder. Runs from onCreateView, so the fragment is attached to its activity.
     */
    protected abstract Builder build(Builder builder);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return build(new Builder(getActivity())).create();
    }

    /**
     * Shows the dialog with its arguments. A target fragment gets the button callbacks; when it hosts
     * the given FragmentManager it is found as the parent fragment instead.
     */
    static void showDialog(BaseDialogFragment dialog, FragmentManager fragmentManager, Bundle args,
            Fragment target, int requestCode) {
        args.putInt(ARG_REQUEST_CODE, requestCode);
        if (target != null) {
            if (target.getChildFragmentManager() == fragmentManager) {
                args.putBoolean(ARG_TARGET_IS_PARENT, true);
            } else {
                dialog.setTargetFragment(target, requestCode);
            }
        }
        dialog.setArguments(args);
        dialog.show(fragmentManager, dialog.getClass().getName());
    }

    int getRequestCode() {
        return getArguments().getInt(ARG_REQUEST_CODE);
    }

    /**
     * The target fragment if it implements the listener, else the activity if it does, else null.
     */
    <T> T findListener(Class<T> type) {
        Fragment target = getTargetFragment();
        if (target == null && getArguments().getBoolean(ARG_TARGET_IS_PARENT)) {
            target = getParentFragment();
        }
        if (type.isInstance(target)) {
            return type.cast(target);
        }
        if (type.isInstance(getActivity())) {
            return type.cast(getActivity());
        }
        return null;
    }

    /**
     * Collects the parts of the dialog. A button click only runs its listener.
     */
    public static class Builder {

        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private View view;
        private CharSequence positiveText;
        private View.OnClickListener positiveListener;
        private CharSequence negativeText;
        private View.OnClickListener negativeListener;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(int titleId) {
            return setTitle(context.getText(titleId));
        }

        Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setPositiveButton(int textId, View.OnClickListener listener) {
            return setPositiveButton(context.getText(textId), listener);
        }

        Builder setPositiveButton(CharSequence text, View.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, View.OnClickListener listener) {
            return setNegativeButton(context.getText(textId), listener);
        }

        Builder setNegativeButton(CharSequence text, View.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        /**
         * Builds plain platform widgets in code, unlike the library, which inflates its own styled
         * layouts and dialog theme.
         */
        View create() {
            int padding = dp(16);
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(padding, padding, padding, padding / 2);

            if (title != null) {
                TextView tvTitle = new TextView(context);
                tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                tvTitle.setText(title);
                tvTitle.setPadding(0, 0, 0, padding / 2);
                root.addView(tvTitle);
            }

            if (view != null) {
                root.addView(view, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            } else if (message != null) {
                TextView tvMessage = new TextView(context);
                tvMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                tvMessage.setText(message);
                root.addView(tvMessage);
            }

            if (positiveText != null || negativeText != null) {
                LinearLayout buttons = new LinearLayout(context);
                buttons.setOrientation(LinearLayout.HORIZONTAL);
                buttons.setGravity(Gravity.END);
                buttons.setPadding(0, padding / 2, 0, 0);
                addButton(buttons, negativeText, negativeListener);
                addButton(buttons, positiveText, positiveListener);
                root.addView(buttons, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            return root;
        }

        private void addButton(LinearLayout row, CharSequence text, View.OnClickListener listener) {
            if (text == null) {
                return;
            }
            Button button = new Button(context);
            button.setText(text);
            button.setOnClickListener(listener);
            row.addView(button);
        }

        private int dp(int value) {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                    context.getResources().getDisplayMetrics());
        }
    }
}
