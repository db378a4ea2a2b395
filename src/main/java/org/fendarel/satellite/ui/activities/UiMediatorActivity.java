/*
 * Activity base that creates one ScreenMediator per instance, bound to this activity and its
 * support fragment manager, and exposes it through getUIMediator.
 */
package org.fendarel.satellite.ui.activities;

import android.support.v7.app.ActionBarActivity;

import org.fendarel.satellite.core.ScreenMediator;

public class UiMediatorActivity extends ActionBarActivity {

    protected final ScreenMediator screenMediator;

    public UiMediatorActivity() {
        super();
        screenMediator = new ScreenMediator(this, getSupportFragmentManager());
    }

    public ScreenMediator getUIMediator() {
        return screenMediator;
    }

}
