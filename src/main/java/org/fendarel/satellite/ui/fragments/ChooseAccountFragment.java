/*
 * Offers two account types and, on a tap, asks the screen mediator to open registration with the
 * matching type string: "mt4" for the instant option or "mt4-market" for the market option.
 */
package org.fendarel.satellite.ui.fragments;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;

import org.fendarel.satellite.R;

public class ChooseAccountFragment extends BaseFragment implements View.OnClickListener {

    public static final String ACCOUNT_TYPE_ARG = "account_type";

    @Override
    public int getLayout() {
        return R.layout.fragment_account_choose;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // Both rows send their clicks to this fragment's single onClick, which switches on the
        // view id, so any new row needs its own case there; clicks from other views reach the
        // empty default.
        view.findViewById(R.id.llOpenInstantAccount).setOnClickListener(this);
        view.findViewById(R.id.llOpenMarketAccount).setOnClickListener(this);
    }

    @Override
    public void setupActionBar(ActionBar bar) {
        super.setupActionBar(bar);
        bar.show();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setTitle(R.string.choose_account_screen_title);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.llOpenInstantAccount:
                screenMediator.showRegistrationScreen("mt4");
                break;
            case R.id.llOpenMarketAccount:
                screenMediator.showRegistrationScreen("mt4-market");
                break;

            default:
                break;
        }
    }
}
