/*
 * Starts the test broker and MainActivity under Robolectric, optionally with an intent action
 * taken from a system property, then waits and prints the screen as TestSupport.screen renders it.
 */
package org.fendarel.satellite;

import android.content.Intent;

import org.fendarel.satellite.ui.activities.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: `mvn -q test -Dtest=Launch [-Dlaunch.action=ACTION]` starts the stand-in broker and
 * MainActivity under Robolectric, lets the network settle, and prints what the screen shows.
 * Surefire's default includes leave this class out of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() {
        TestSupport.startBroker();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        String action = System.getProperty("launch.action");
        // An empty property such as -Dlaunch.action= is treated like no property, so the intent
        // keeps no action.
        if (action != null && !action.isEmpty()) {
            intent.setAction(action);
        }
        // setup() takes the activity through create, start and resume before the wait begins.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TestSupport.settle(3000);
        System.out.println(TestSupport.screen(activity));
    }
}
