// Small stand-in for the styled-dialogs library (eu.inmite.android.lib.dialogs), written from this
// project's callers: only the members they use.
package eu.inmite.android.lib.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

/**
 * A title, a message and up to two buttons. A button calls the ISimpleDialogListener of the target
 * fragment, else of the activity, with the request code, then closes the dialog. Everything it
 * shows is kept in its arguments.
 */
public class SimpleDialogFragment extends BaseDialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_POSITIVE_TEXT = "positive_text";
    private static final String ARG_NEGATIVE_TEXT = "negative_text";

    public static SimpleDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
        return new SimpleDialogBuilder(context, fragmentManager);
    }

    @Override
    protected Builder build(Builder builder) {
        Bundle args = getArguments();
        builder.setTitle(args.getString(ARG_TITLE));
        builder.setMessage(args.getString(ARG_MESSAGE));
        String positiveText = args.getString(ARG_POSITIVE_TEXT);
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, new ButtonListener(true));
        }
        String negativeText = args.getString(ARG_NEGATIVE_TEXT);
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, new ButtonListener(false));
        }
        return builder;
    }

    private class ButtonListener implements View.OnClickListener {

        private final boolean positive;

        ButtonListener(boolean positive) {
            this.positive = positive;
        }

        @Override
        public void onClick(View view) {
            ISimpleDialogListener listener = findListener(ISimpleDialogListener.class);
            if (listener != null) {
                if (positive) {
                    listener.onPositiveButtonClicked(getRequestCode());
                } else {
                    listener.onNegativeButtonClicked(getRequestCode());
                }
            }
            dismiss();
        }
    }

    /**
     * Offers no neutral button text, unlike the library's builder, so onNeutralButtonClicked is
     * never called in this stub.
     */
    public static class SimpleDialogBuilder {

        private final Context context;
        private final FragmentManager fragmentManager;
        private final Bundle args = new Bundle();
        private Fragment targetFragment;
        private int requestCode;

        SimpleDialogBuilder(Context context, FragmentManager fragmentManager) {
            this.context = context;
            this.fragmentManager = fragmentManager;
        }

        public SimpleDialogBuilder setTitle(String title) {
            args.putString(ARG_TITLE, title);
            return this;
        }

        public SimpleDialogBuilder setMessage(String message) {
            args.putString(ARG_MESSAGE, message);
            return this;
        }

        public SimpleDialogBuilder setPositiveButtonText(int textId) {
            return setPositiveButtonText(context.getString(textId));
        }

        public SimpleDialogBuilder setPositiveButtonText(String text) {
            args.putString(ARG_POSITIVE_TEXT, text);
            return this;
        }

        public SimpleDialogBuilder setNegativeButtonText(int textId) {
            return setNegativeButtonText(context.getString(textId));
        }

        public SimpleDialogBuilder setNegativeButtonText(String text) {
            args.putString(ARG_NEGATIVE_TEXT, text);
            return this;
        }

        public SimpleDialogBuilder setTargetFragment(Fragment fragment, int requestCode) {
            this.targetFragment = fragment;
            this.requestCode = requestCode;
            return this;
        }

        /**
         * Throws IllegalStateException when the host has already saved its state.
         */
        public void show() {
            showDialog(new SimpleDialogFragment(), fragmentManager, args, targetFragment,
                    requestCode);
        }
    }
}
