/*
 * A fragment that only inflates fragment_not_authorized; attachToRoot is false because the
 * fragment manager adds the returned view to the container itself.
 */
package org.fendarel.satellite.ui.fragments.dialogs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.fendarel.satellite.R;

/**
 * Tells the user to log in to the app before adding a widget.
 */
public class NotAuthorizedFragment extends Fragment {

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_not_authorized, container, false);
  }
}
