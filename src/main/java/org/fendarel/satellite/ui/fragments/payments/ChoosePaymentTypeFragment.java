/*
 * Shows which payment methods are available for an account and opens the matching amount screen.
 * onActivityCreated reads the account code and, if no method list is held yet, shows progress and
 * requests payment parameters. onSuccessGetParams stores the list, derives one flag per method and
 * refreshes the visibility of the buttons and labels. A click looks up the chosen method and hands
 * its plugin, bounds and currency, along with the account code, to the screen mediator.
 */
package org.fendarel.satellite.ui.fragments.payments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import org.fendarel.satellite.R;
import org.fendarel.satellite.bean.PaymentMethod;
import org.fendarel.satellite.monitoring.TrackerManager;
import org.fendarel.satellite.requests.GetPaymentParamsRequest;
import org.fendarel.satellite.ui.fragments.BaseFragment;

public class ChoosePaymentTypeFragment extends BaseFragment implements View.OnClickListener,
    GetPaymentParamsRequest.OnSuccessGetPayParamsListener {

  /**
   * BasePaymentByTypeScreen reads its arguments under these keys, so renaming a key affects both
   * screens.
   */
  public static final String PAY_PLUGIN_ARG = "pay_plugin_code";
  public static final String MAX_AMOUNT_ARG = "max_amount_code";
  public static final String MIN_AMOUNT_ARG = "min_amount_code";
  public static final String CURRENCY_ARG = "currency_code";
  public static final String ACCOUNT_CODE_ARG = "account_code";

  private Button btnPayCreditCard;
  private Button btnPayQiwiWallet;
  private TextView tvPaymentLabel;
  private TextView tvSecurityLabel;

  /**
   * Null until the parameters request succeeds; it stays set on the same instance when the view is
   * recreated, so the request is not repeated.
   */
  private List<PaymentMethod> paymentMethods;

  /**
   * Both flags start false, so all method buttons and both labels stay hidden until the parameters
   * arrive.
   */
  private boolean creditCardMethodAllowed;
  private boolean qiwiWalletMethodAllowed;
  private long accountCode;

  @Override
  public int getLayout() {
    return R.layout.fragment_choose_payment_type;
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    btnPayCreditCard = (Button) view.findViewById(R.id.btnCreditCard);
    btnPayQiwiWallet = (Button) view.findViewById(R.id.btnQiwiWallet);
    tvPaymentLabel = (TextView) view.findViewById(R.id.tvChoosePaymentTypeLabel);
    tvSecurityLabel = (TextView) view.findViewById(R.id.tvSecureLabel);

    btnPayCreditCard.setOnClickListener(this);
    btnPayQiwiWallet.setOnClickListener(this);

    // onViewCreated runs before onActivityCreated, so on first display everything is hidden; on a
    // recreated view this call restores visibility from the flags already held.
    configurePaymentButtons();

    TrackerManager.getInstance().trackOpenPayment();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    Bundle extras = getArguments();
    accountCode = extras.getLong(ACCOUNT_CODE_ARG);

    // Skipping the request when the list already exists avoids a second fetch and progress dialog,
    // for example when this fragment is shown again from the back stack.
    if (paymentMethods == null) {
      GetPaymentParamsRequest request = new GetPaymentParamsRequest();
      request.setOnSuccessGetPayParamsListener(this);

      showProgressDialog();
      api.execute(request);
    }
  }

  @Override
  public void setupActionBar(ActionBar bar) {
    super.setupActionBar(bar);
    bar.show();
    bar.setDisplayHomeAsUpEnabled(true);
    bar.setTitle(R.string.payments_screen_title);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btnCreditCard:
        // A method button becomes visible only after containsMethod has reported that method, so
        // clicks come only once the list has loaded.
        PaymentMethod creditMethod =
            PaymentMethod.getPaymentMethod(paymentMethods, PaymentMethod.METHOD_CREDIT_CARD);

        // creditMethod's minimum and maximum become the inclusive bounds that
        // BasePaymentByTypeScreen checks.
        screenMediator.showPayByCreditCardScreen(accountCode, creditMethod.getPayPlugin(),
            creditMethod.getMinAmount(), creditMethod.getMaxAmount(),
            creditMethod.getCurrency());
        break;
      case R.id.btnQiwiWallet:

        PaymentMethod qiwiMethod =
            PaymentMethod.getPaymentMethod(paymentMethods, PaymentMethod.METHOD_QIWI_WALLET);

        screenMediator.showPayQiwiWallet(accountCode, qiwiMethod.getPayPlugin(),
            qiwiMethod.getMinAmount(), qiwiMethod.getMaxAmount(),
            qiwiMethod.getCurrency());
        break;
      default:
        break;
    }
  }

  @Override
  public void onSuccessGetParams(List<PaymentMethod> result) {
    paymentMethods = result;
    // Closes the progress dialog shown in onActivityCreated.
    dismissProgressDialog();
    creditCardMethodAllowed =
        PaymentMethod.containsMethod(paymentMethods, PaymentMethod.METHOD_CREDIT_CARD);
    qiwiWalletMethodAllowed =
        PaymentMethod.containsMethod(paymentMethods, PaymentMethod.METHOD_QIWI_WALLET);
    configurePaymentButtons();
  }

  private void configurePaymentButtons() {
    // The labels show when at least one method is allowed: with only Qiwi allowed, both labels and
    // the Qiwi button show, and the card button is gone.
    tvPaymentLabel.setVisibility(
        (creditCardMethodAllowed || qiwiWalletMethodAllowed) ? View.VISIBLE : View.GONE);
    tvSecurityLabel.setVisibility(
        (creditCardMethodAllowed || qiwiWalletMethodAllowed) ? View.VISIBLE : View.GONE);
    btnPayCreditCard.setVisibility(creditCardMethodAllowed ? View.VISIBLE : View.GONE);
    btnPayQiwiWallet.setVisibility(qiwiWalletMethodAllowed ? View.VISIBLE : View.GONE);
  }
}
