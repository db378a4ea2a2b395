/*
 * Hosts the screens that screenMediator switches between. The launch intent goes to the mediator
 * once, on first creation, and every later intent goes to it through onNewIntent. Back presses go
 * first to whichever BackPressedAware screen the mediator reports.
 */
package org.fendarel.satellite.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import org.fendarel.satellite.R;
import org.fendarel.satellite.core.BackPressedAware;
import org.fendarel.satellite.core.DataHolder;

public class MainActivity extends UiMediatorActivity {

    /**
     * Created with each activity instance, so a recreated activity gets a new holder, which
     * screens reach through getDataHolder.
     */
    private final DataHolder dataHolder = new DataHolder();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // After a recreation the fragment manager restores the screens by itself.
        if (savedInstanceState == null) {
            screenMediator.handleIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        screenMediator.handleIntent(intent);
    }

    public DataHolder getDataHolder() {
        return dataHolder;
    }

    @Override
    public void onBackPressed() {
        // Null means no screen takes the back press, so the default behaviour runs instead.
        BackPressedAware current = screenMediator.getBackPressedAware();
        if (current != null) {
            current.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow is handled exactly as Back, so screens that enable it need no handling
            // of their own.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
