/*
 * Checks how MainActivity routes intents that arrive while it runs. After login, each call to open
 * puts the settings screen on top and delivers an intent with a given action and extra through
 * onNewIntent. It then asserts which screen is current and that the back stack names only the
 * expected screen classes. Null and unknown actions must fall back to the accounts screen.
 */
package org.fendarel.satellite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.fendarel.satellite.ui.activities.MainActivity;
import org.fendarel.satellite.ui.fragments.AccountsFragment;
import org.fendarel.satellite.ui.fragments.HowToStartTradingFragment;
import org.fendarel.satellite.ui.fragments.LoginFragment;
import org.fendarel.satellite.ui.fragments.RegisterAccountFragment;
import org.fendarel.satellite.ui.fragments.SelectAccountForWidgetFragment;
import org.fendarel.satellite.ui.fragments.payments.ChoosePaymentTypeFragment;
import org.fendarel.satellite.utils.AppPreferences;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    /**
     * Kept in a field so that current() and open() reach the same activity and can deliver new
     * intents to it.
     */
    private ActivityController<MainActivity> controller;

    @Test
    public void eachLinkOpensItsScreenOnACleanStack() {
        TestSupport.startBroker();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ((TextView) activity.findViewById(R.id.etLogin)).setText("demo.trader@mail.example");
        ((TextView) activity.findViewById(R.id.etLoginPassword)).setText("secret1");
        activity.findViewById(R.id.btnLogin).performClick();
        TestSupport.waitFor("the accounts", () -> current() instanceof AccountsFragment);

        open("login_action_param1", 3, LoginFragment.class);
        Fragment select = open("select_account_action_param2", 4, SelectAccountForWidgetFragment.class);
        assertEquals(4, select.getArguments().getInt("widget_id_param"));
        TestSupport.waitFor("the picker of widget 4", () -> select.getChildFragmentManager().findFragmentByTag(
                SelectAccountForWidgetFragment.DIALOG) != null);
        open("open_new_account_param3", 5, RegisterAccountFragment.class);
        // The open-new-account link also records widget 5 as the last clicked widget; -1 is the
        // default that would show nothing was recorded.
        assertEquals(5, AppPreferences.getInstance().getLastClickedWidgetId(-1));
        assertEquals(2041173L, open("deposit_param4", 2041173L, ChoosePaymentTypeFragment.class)
                .getArguments().getLong("account_code"));
        // 3000000001 is above the int maximum of 2147483647, so the code only arrives intact if
        // the deposit id travels as a long end to end.
        assertEquals(3000000001L, open("deposit_param6", 3000000001L, ChoosePaymentTypeFragment.class)
                .getArguments().getLong("account_code"));
        open("open_account_screen_action_param5", null, AccountsFragment.class);
        open("show_hot_tot_trade_param", null, HowToStartTradingFragment.class, AccountsFragment.class);
        // The trading link keeps the accounts screen under it, so Back returns there.
        activity.onBackPressed();
        TestSupport.settle(0);
        assertTrue(current() instanceof AccountsFragment);
        open(null, null, AccountsFragment.class);
        open("unknown", null, AccountsFragment.class);
    }

    private Fragment current() {
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Opens settings, then the link: its screen shows, and the back stack holds only the link's screens. */
    private Fragment open(String action, Object extra, Class<?>... screens) {
        // Settings goes on the stack first, so the back stack check shows that the link cleared
        // it.
        controller.get().getUIMediator().showSettingsScreen();
        TestSupport.settle(0);
        Intent intent = new Intent(controller.get(), MainActivity.class).setAction(action);
        // An Integer becomes the widget id extra and a Long the deposit id extra; null sends
        // neither.
        if (extra instanceof Integer) {
            intent.putExtra("widget_id_param", (Integer) extra);
        } else if (extra instanceof Long) {
            intent.putExtra("deposit_id_param", (Long) extra);
        }
        controller.newIntent(intent);
        TestSupport.settle(0);
        assertEquals(screens[0], current().getClass());
        List<Class<?>> allowed = Arrays.asList(screens);
        FragmentManager fragments = controller.get().getSupportFragmentManager();
        // Every back stack entry name must equal the name of one of the given classes.
        for (int i = 0; i < fragments.getBackStackEntryCount(); i++) {
            String name = fragments.getBackStackEntryAt(i).getName();
            assertTrue(action + ": " + name, allowed.stream().anyMatch(c -> c.getName().equals(name)));
        }
        return current();
    }
}
