/*
 * Card payment version of the amount screen, with its own layout, "CreditCard" as the tracked
 * payment type, and custom keyboard handling on the first touch of the amount field.
 */
package org.fendarel.satellite.ui.fragments.payments;

import android.view.View;

import butterknife.OnTouch;

import org.fendarel.satellite.R;
import org.fendarel.satellite.utils.Util;

public class PayByCreditCardFragment extends BasePaymentByTypeScreen {

  @Override
  public int getLayout() {
    return R.layout.fragment_pay_credit_card;
  }

  @OnTouch(R.id.etPaymentAmount)
  public boolean onTouch(View v) {
    boolean touchCancel = false;
    // An unfocused field gets the keyboard through Util.showKeyboardHack and the touch is
    // consumed; once the field is focused, returning false lets it handle touches normally.
    if (!v.isFocused()) {
      Util.showKeyboardHack(llPayFields, v);
      touchCancel = true;
    }
    return touchCancel;
  }

  @Override
  public String getPaymentType() {
    return "CreditCard";
  }
}
