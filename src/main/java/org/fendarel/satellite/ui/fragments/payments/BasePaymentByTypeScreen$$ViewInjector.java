/*
 * Binds BasePaymentByTypeScreen's amount field and fields layout from the given source, and routes
 * Next button clicks to onNextButtonClick. findRequiredView fails with the passed description when
 * an id is not found. reset clears only the two fields; the click listener stays on the button.
 */
package org.fendarel.satellite.ui.fragments.payments;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import org.fendarel.satellite.R;
import org.fendarel.satellite.widget.LoginEditText;

public class BasePaymentByTypeScreen$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final BasePaymentByTypeScreen target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.etPaymentAmount, "field 'etPaymentAmount'");
    target.etPaymentAmount = (LoginEditText) view;
    view = finder.findRequiredView(source, R.id.llPayFields, "field 'llPayFields'");
    target.llPayFields = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.btnNext, "method 'onNextButtonClick'");
    // The debouncing listener ignores repeated clicks in quick succession, so a double tap calls
    // onNextButtonClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.onNextButtonClick();
      }
    });
  }

  public static void reset(BasePaymentByTypeScreen target) {
    target.etPaymentAmount = null;
    target.llPayFields = null;
  }
}
