/*
 * Checks which first screen MainActivity shows, decided by whether a session id is stored, and
 * what a recreate does to an open progress dialog and its timeout. start() builds the activity and
 * idles the main looper so that pending fragment transactions have run before current() reads the
 * container.
 */
package org.fendarel.satellite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import java.time.Duration;

import org.fendarel.satellite.ui.activities.MainActivity;
import org.fendarel.satellite.ui.fragments.AccountsFragment;
import org.fendarel.satellite.ui.fragments.BaseFragment;
import org.fendarel.satellite.ui.fragments.LoginFragment;
import org.fendarel.satellite.utils.Util;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This runs the posted work, such as the fragment transaction that fills the container.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void withoutSessionShowsLoginScreen() {
        MainActivity activity = start();
        assertTrue(current(activity) instanceof LoginFragment);
        // Each of these views must exist and be shown, which means it and all its ancestors are
        // visible.
        for (int id : new int[]{R.id.etLogin, R.id.etLoginPassword, R.id.testEnvSwitcher, R.id.btnLogin, R.id.btnRegisterClient}) {
            View view = activity.findViewById(id);
            assertNotNull(view);
            assertTrue(view.isShown());
        }
    }

    @Test
    public void withStoredSessionShowsAccountsScreen() {
        // Only a session id is stored. The test never logs in, yet the start must choose the
        // accounts screen and show its title in the action bar.
        Util.setSessionId("stored-session");
        MainActivity activity = start();
        assertTrue(current(activity) instanceof AccountsFragment);
        assertEquals(activity.getString(R.string.accounts_screen_title), activity.getSupportActionBar().getTitle());
        assertTrue(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void recreatedScreenTakesItsProgressDialogAndTimeoutAlong() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((BaseFragment) current(controller.get())).showProgressDialog();
        Dialog progress = ShadowDialog.getLatestDialog();
        // recreate destroys the activity and builds a new one, and the dialog of the old screen
        // must close with it.
        controller.recreate();
        assertFalse(progress.isShowing());
        // the 30 s timeout of the gone screen must not fire
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // After 31 s of virtual time the new activity must still be on the login screen, so no
        // leftover timeout moved it.
        assertTrue(current(controller.get()) instanceof LoginFragment);
    }
}
