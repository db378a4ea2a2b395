/*
 * A screen whose layout shows the steps and whose install button passes the hosting activity to
 * Util.installMt4FromMarket. Its action bar is shown with an up arrow and its own title.
 */
package org.fendarel.satellite.ui.fragments;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;

import org.fendarel.satellite.R;
import org.fendarel.satellite.utils.Util;

/**
 * Steps to start trading, with a button that opens the trading terminal in the market.
 */
public class HowToStartTradingFragment extends BaseFragment {

    @Override
    public int getLayout() {
        return R.layout.fragment_how_to_start_trading;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The layout must contain btnInstallMt4; otherwise findViewById returns null and setting
        // the listener throws.
        view.findViewById(R.id.btnInstallMt4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.installMt4FromMarket(getActivity());
            }
        });
    }

    @Override
    public void setupActionBar(ActionBar bar) {
        super.setupActionBar(bar);
        bar.show();
        // The up arrow reaches MainActivity.onOptionsItemSelected, which treats it as Back.
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setTitle(R.string.how_to_trade_screen_title);
    }
}
