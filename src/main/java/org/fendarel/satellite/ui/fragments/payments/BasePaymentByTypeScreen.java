/*
 * Shared screen for entering a payment amount; subclasses supply the payment type name and, as
 * PayByCreditCardFragment does, the layout. onActivityCreated reads the plugin, amount bounds,
 * currency and account code stored under ChoosePaymentTypeFragment's keys. Next runs an
 * empty-field check, parsing and a bounds check, and only if all pass sends a PayRequest. The
 * request calls back onPaySuccessLink, which closes the progress dialog opened in pay and opens
 * the web screen with the returned redirect.
 */
package org.fendarel.satellite.ui.fragments.payments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;

import butterknife.InjectView;
import butterknife.OnClick;

import org.fendarel.satellite.R;
import org.fendarel.satellite.monitoring.TrackerManager;
import org.fendarel.satellite.requests.PayRequest;
import org.fendarel.satellite.ui.fragments.BaseFragment;
import org.fendarel.satellite.utils.Util;
import org.fendarel.satellite.widget.LoginEditText;

public abstract class BasePaymentByTypeScreen extends BaseFragment implements PayRequest.OnPaySuccessListener {
  private final static String USD = "USD";
  private final static String RUB = "RUB";

  /**
   * currency is the code sent with the request; localizedCurrency only feeds the hint and the
   * error messages.
   */
  private String currency;
  private String localizedCurrency;
  private String payPlugin;
  private double maxAmount;
  private double minAmount;
  private long code;

  public abstract String getPaymentType();

  public PayRequest request;

  @InjectView(R.id.etPaymentAmount)
  LoginEditText etPaymentAmount;

  @InjectView(R.id.llPayFields)
  LinearLayout llPayFields;

  @Override
  public void setupActionBar(ActionBar bar) {
    super.setupActionBar(bar);
    bar.setDisplayHomeAsUpEnabled(true);
    bar.setTitle(R.string.payments_screen_title);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    Bundle extras = getArguments();

    payPlugin = extras.getString(ChoosePaymentTypeFragment.PAY_PLUGIN_ARG);
    maxAmount = extras.getDouble(ChoosePaymentTypeFragment.MAX_AMOUNT_ARG);
    minAmount = extras.getDouble(ChoosePaymentTypeFragment.MIN_AMOUNT_ARG);
    currency = extras.getString(ChoosePaymentTypeFragment.CURRENCY_ARG);

    localizedCurrency = currency;
    // Matching ignores case, so "usd" or "Usd" gets the USD string; any other code, such as "EUR",
    // is shown as received.
    if (currency.toUpperCase().equals(USD)) {
      localizedCurrency = getString(R.string.currency_usd);
    } else if (currency.toUpperCase().equals(RUB)) {
      localizedCurrency = getString(R.string.currency_rub);
    }

    code = extras.getLong(ChoosePaymentTypeFragment.ACCOUNT_CODE_ARG);

    // The hint shows the currency name in the field before any input.
    String paymentHint = String.format(getString(R.string.payment_amount_hint), localizedCurrency);
    etPaymentAmount.setHint(paymentHint);
  }

  /**
   * Returns to the payment type choice, or closes the activity when this is the only screen.
   */
  @Override
  public void onBackPressed() {
    FragmentManager fm = getFragmentManager();
    int stackSize = fm.getBackStackEntryCount();

    // A single back-stack entry means this is the only screen, so the activity closes instead of
    // leaving an empty container.
    if (stackSize == 1) {
      getActivity().finish();
    } else {
      // Pops every entry down to and including the one recorded under ChoosePaymentTypeFragment's
      // class name.
      fm.popBackStack(ChoosePaymentTypeFragment.class.getName(),
          FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

  }

  /**
   * Replaces request with a new instance on each call and registers this screen as its success
   * listener.
   */
  public void configurePayRequest(double amount) {
    request = new PayRequest();
    request.setCode(code);
    request.setAmount(amount);
    request.setSessionId(Util.getSessionId());
    request.setPayPlugin(payPlugin);
    request.setCurrency(currency);
    request.setOnPaySuccessListener(this);
  }

  private void pay(double amount) {
    // The progress dialog opened here is closed in onPaySuccessLink.
    showProgressDialog();
    configurePayRequest(amount);
    api.execute(request);
  }

  private boolean validatedAmount(double amount) {
    boolean validated = true;

    // Both bounds are inclusive: with minAmount 10 and maxAmount 15000, both 10 and 15000 pass,
    // 9.99 gets the minimum error and 15000.01 the maximum error. Each call sets at most one
    // error.
    if (amount < minAmount) {
      validated = false;
      etPaymentAmount.setError(String.format(getString(R.string.min_amount_error),
          minAmount,
          localizedCurrency));
    } else if (amount > maxAmount) {
      validated = false;
      etPaymentAmount.setError(String.format(getString(R.string.max_amount_error),
          maxAmount,
          localizedCurrency));
    }

    return validated;
  }

  public boolean validatedFields() {
    return validatedField(etPaymentAmount);
  }

  public boolean validatedField(EditText et) {
    boolean validated = true;

    // Only emptiness is checked here; text such as "abc" passes and is handled by the parsing step
    // in onNextButtonClick.
    if (TextUtils.isEmpty(et.getText().toString())) {
      et.setError(getString(R.string.empty_field_error_msg));
      validated = false;
    }
    return validated;
  }

  @OnClick(R.id.btnNext)
  public void onNextButtonClick() {
    if (validatedFields()) {
      // A value that fails to parse stays 0.0 and is then checked against minAmount like any typed
      // amount.
      double amount = 0.0;
      try {
        // Double.valueOf accepts only "." as the decimal separator, so a "," typed as one is
        // replaced first.
        amount = Double.valueOf(etPaymentAmount.getText().toString().replace(',', '.'));
      } catch (NumberFormatException e) {
        // the amount is left to validatedAmount
      }

      if (validatedAmount(amount)) {
        pay(amount);
      }
    }
  }

  @Override
  public void onPaySuccessLink(String redirectTo) {
    // Hides the keyboard from the amount field before the web screen replaces this one;
    // getPaymentType labels the tracked event.
    dismissProgressDialog();
    TrackerManager.getInstance().trackPayment(getPaymentType());
    Util.hideKeyboard(etPaymentAmount);

    getUIMediator().showPayWebScreen(redirectTo);
  }

}
