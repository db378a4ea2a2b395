/*
 * A fragment that only inflates fragment_progress, using the container for layout parameters
 * without attaching to it, since the fragment manager adds the returned view.
 */
package org.fendarel.satellite.ui.fragments.dialogs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.fendarel.satellite.R;

/**
 * A progress bar shown while the widget configuration loads the accounts.
 */
public class ProgressFragment extends Fragment {

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_progress, container, false);
  }
}
