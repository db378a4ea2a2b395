// Small stand-in for the styled-dialogs library (eu.inmite.android.lib.dialogs), written from this
// project's callers: only the members they use.
package eu.inmite.android.lib.dialogs;

/**
 * Button callbacks of a SimpleDialogFragment, given the request code it was shown with.
 */
public interface ISimpleDialogListener {

    void onPositiveButtonClicked(int requestCode);

    void onNegativeButtonClicked(int requestCode);

    void onNeutralButtonClicked(int requestCode);
}
