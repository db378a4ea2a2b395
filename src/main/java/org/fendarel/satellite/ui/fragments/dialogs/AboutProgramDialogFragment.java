/*
 * Builds the about dialog through the dialog library's builder. The layout's text view gets
 * about_program_text with the installed version name as its format argument, and the positive
 * button dismisses the dialog.
 */
package org.fendarel.satellite.ui.fragments.dialogs;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;

import org.fendarel.satellite.R;

/**
 * About text with the app's version name and a close button.
 */
public class AboutProgramDialogFragment extends BaseDialogFragment {

  @Override
  protected Builder build(Builder builder) {
    // No parent is given, so the layout attributes of the XML root are not applied at inflation.
    View view = LayoutInflater.from(getActivity()).inflate(R.layout.about_dialog, null);
    TextView tvText = (TextView) view.findViewById(R.id.text);
    tvText.setText(getString(R.string.about_program_text, getVersionName()));

    builder.setView(view);
    builder.setTitle(R.string.about_program_title);
    builder.setPositiveButton(R.string.error_dialog_close_btn, new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dismiss();
      }
    });

    return builder;
  }

  private String getVersionName() {
    String versionName = null;
    try {
      PackageInfo info = getActivity().getPackageManager()
          .getPackageInfo(getActivity().getPackageName(), 0);
      versionName = info.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      // the version is left empty
    }
    // Falls back to an empty string both when the package lookup fails and when the package has no
    // version name, so the text never shows null.
    return versionName != null ? versionName : "";
  }
}
