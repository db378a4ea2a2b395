/*
 * Binds the card payment screen by first running the base binder, which sets the amount field, the
 * fields layout and the Next handler. It then adds a touch listener on the amount field that
 * passes the touched view to onTouch and drops the MotionEvent.
 */
package org.fendarel.satellite.ui.fragments.payments;

import android.view.MotionEvent;
import android.view.View;

import butterknife.ButterKnife;

import org.fendarel.satellite.R;

public class PayByCreditCardFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final PayByCreditCardFragment target, Object source) {
    BasePaymentByTypeScreen$$ViewInjector.inject(finder, target, source);
    View view;
    view = finder.findRequiredView(source, R.id.etPaymentAmount, "method 'onTouch'");
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View p0, MotionEvent p1) {
        // Returning true consumes the touch before the field's own touch handling runs; false
        // leaves that handling in place.
        return target.onTouch(p0);
      }
    });
  }

  public static void reset(PayByCreditCardFragment target) {
    BasePaymentByTypeScreen$$ViewInjector.reset(target);
  }
}
