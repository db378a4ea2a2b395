/*
 * A screen that loads a payment page, given as a URL string in its arguments, into a WebView with
 * JavaScript on. It shows the action bar with an up arrow and the payments title.
 */
package org.fendarel.satellite.ui.fragments.payments;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.fendarel.satellite.R;
import org.fendarel.satellite.ui.fragments.BaseFragment;

/**
 * Shows the payment page whose address comes in the "link" argument.
 */
public class PayWebFragment extends BaseFragment {

  /**
   * Arguments key for the page URL; the fragment must be created with a bundle holding it, because
   * onViewCreated reads getArguments() directly.
   */
  private static final String LINK_ARG = "link";

  @Override
  public int getLayout() {
    return R.layout.fragment_pay_web;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    WebView wvPay = (WebView) view.findViewById(R.id.wvPay);
    wvPay.getSettings().setJavaScriptEnabled(true);
    // Without a client, following a link would hand the page to an outside browser.
    wvPay.setWebViewClient(new WebViewClient());
    wvPay.loadUrl(getArguments().getString(LINK_ARG));
  }

  @Override
  public void setupActionBar(ActionBar bar) {
    super.setupActionBar(bar);
    bar.show();
    bar.setDisplayHomeAsUpEnabled(true);
    bar.setTitle(R.string.payments_screen_title);
  }
}
