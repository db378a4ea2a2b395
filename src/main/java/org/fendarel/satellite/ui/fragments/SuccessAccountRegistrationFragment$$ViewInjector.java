/*
 * Wires the success screen's go-to-app button to its fragment: inject finds the required view in
 * the given source and attaches a debouncing click listener that calls onGoToAppButtonClick on the
 * target.
 */
package org.fendarel.satellite.ui.fragments;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import org.fendarel.satellite.R;

public class SuccessAccountRegistrationFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final org.fendarel.satellite.ui.fragments.SuccessAccountRegistrationFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.btnGoToApp, "method 'onGoToAppButtonClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          android.view.View p0
        ) {
          target.onGoToAppButtonClick();
        }
      });
  }

  /**
   * Nothing to release, because inject stores no view references on the target.
   */
  public static void reset(org.fendarel.satellite.ui.fragments.SuccessAccountRegistrationFragment target) {
  }
}
