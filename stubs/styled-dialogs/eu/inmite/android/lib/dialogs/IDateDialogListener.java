// Small stand-in for the styled-dialogs library (eu.inmite.android.lib.dialogs), written from this
// project's callers: only the members they use.
package eu.inmite.android.lib.dialogs;

import java.util.Date;

/**
 * Button callbacks of a DatePickerDialogFragment, given the request code and the picked date.
 */
public interface IDateDialogListener {

    void onPositiveButtonClicked(int requestCode, Date date);

    void onNegativeButtonClicked(int requestCode, Date date);
}
