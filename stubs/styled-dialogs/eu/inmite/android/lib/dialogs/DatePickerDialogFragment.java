// Small stand-in for the styled-dialogs library (eu.inmite.android.lib.dialogs), written from this
// project's callers: only the members they use.
package eu.inmite.android.lib.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * A title, a DatePicker and two buttons. A button calls the IDateDialogListener of the target
 * fragment, else of the activity, with the request code and the picked date, then closes the dialog.
 */
public class DatePickerDialogFragment extends BaseDialogFragment {

    private static final String ARG_DATE = "date";
    private static final String ARG_TITLE = "title";
    private static final String ARG_POSITIVE_TEXT = "positive_text";
    private static final String ARG_NEGATIVE_TEXT = "negative_text";

    public static DatePickerDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
        return new DatePickerDialogBuilder(context, fragmentManager);
    }

    @Override
    protected Builder build(Builder builder) {
        Bundle args = getArguments();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(args.getLong(ARG_DATE, calendar.getTimeInMillis()));

        DatePicker datePicker = new DatePicker(getActivity());
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), null);

        builder.setTitle(args.getString(ARG_TITLE));
        builder.setView(datePicker);
        String positiveText = args.getString(ARG_POSITIVE_TEXT);
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, new ButtonListener(datePicker, true));
        }
        String negativeText = args.getString(ARG_NEGATIVE_TEXT);
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, new ButtonListener(datePicker, false));
        }
        return builder;
    }

    private static Date toDate(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day);
        return calendar.getTime();
    }

    private class ButtonListener implements View.OnClickListener {

        private final DatePicker datePicker;
        private final boolean positive;

        ButtonListener(DatePicker datePicker, boolean positive) {
            this.datePicker = datePicker;
            this.positive = positive;
        }

        @Override
        public void onClick(View view) {
            Date date = toDate(datePicker.getYear(), datePicker.getMonth(),
                    datePicker.getDayOfMonth());
            IDateDialogListener listener = findListener(IDateDialogListener.class);
            if (listener != null) {
                if (positive) {
                    listener.onPositiveButtonClicked(getRequestCode(), date);
                } else {
                    listener.onNegativeButtonClicked(getRequestCode(), date);
                }
            }
            dismiss();
        }
    }

    public static class DatePickerDialogBuilder {

        private final Context context;
        private final FragmentManager fragmentManager;
        private final Bundle args = new Bundle();
        private Fragment targetFragment;
        private int requestCode;

        DatePickerDialogBuilder(Context context, FragmentManager fragmentManager) {
            this.context = context;
            this.fragmentManager = fragmentManager;
        }

        public DatePickerDialogBuilder setDate(Date date) {
            args.putLong(ARG_DATE, date.getTime());
            return this;
        }

        public DatePickerDialogBuilder setTitle(String title) {
            args.putString(ARG_TITLE, title);
            return this;
        }

        public DatePickerDialogBuilder setPositiveButtonText(int textId) {
            args.putString(ARG_POSITIVE_TEXT, context.getString(textId));
            return this;
        }

        public DatePickerDialogBuilder setNegativeButtonText(int textId) {
            args.putString(ARG_NEGATIVE_TEXT, context.getString(textId));
            return this;
        }

        public DatePickerDialogBuilder setTargetFragment(Fragment fragment, int requestCode) {
            this.targetFragment = fragment;
            this.requestCode = requestCode;
            return this;
        }

        /**
         * Throws IllegalStateException when the host has already saved its state.
         */
        public void show() {
            showDialog(new DatePickerDialogFragment(), fragmentManager, args, targetFragment,
                    requestCode);
        }
    }
}
