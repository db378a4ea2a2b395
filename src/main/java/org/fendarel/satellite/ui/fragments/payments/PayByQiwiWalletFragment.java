/*
 * Fills in BasePaymentByTypeScreen with the wallet amount layout and ITracker.QIWI_PAYMENT as this
 * screen's payment type.
 */
package org.fendarel.satellite.ui.fragments.payments;

import org.fendarel.satellite.R;
import org.fendarel.satellite.monitoring.ITracker;

public class PayByQiwiWalletFragment extends BasePaymentByTypeScreen {

  @Override
  public int getLayout() {
    return R.layout.fragment_pay_qiwi_wallet;
  }

  @Override
  public String getPaymentType() {
    return ITracker.QIWI_PAYMENT;
  }
}
