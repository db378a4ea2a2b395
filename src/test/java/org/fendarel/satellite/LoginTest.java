package org.fendarel.satellite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.fendarel.satellite.ui.activities.MainActivity;
import org.fendarel.satellite.ui.fragments.AccountsFragment;
import org.fendarel.satellite.ui.fragments.LoginFragment;
import org.fendarel.satellite.utils.Util;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        TestSupport.startBroker();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.settle(0);
    }

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private void logIn(String login, String password) {
        ((TextView) activity.findViewById(R.id.etLogin)).setText(login);
        ((TextView) activity.findViewById(R.id.etLoginPassword)).setText(password);
        activity.findViewById(R.id.btnLogin).performClick();
    }

    @Test
    public void seededClientSeesAccountsWithBalancesHighestFirst() {
        logIn("demo.trader@mail.example", "secret1");
        final List<List<String>> expected = Arrays.asList(
                Arrays.asList("2057734", "MT4 Instant", "$ 15,000.75", "Broker-Instant"),
                Arrays.asList("2041173", "MT4 Instant", "$ 1,234.50", "Broker-Instant"),
                Arrays.asList("2041198", "MT4 Market", "$ 250.00", "Broker-Market"));
        TestSupport.waitFor("the accounts with balances", () -> current() instanceof AccountsFragment
                && expected.equals(rows()));
        assertEquals(1001, Util.getClientId());
        assertEquals("demo.trader@mail.example", Util.getLogin());
        assertTrue(Util.isLoggedIn());
    }

    private List<List<String>> rows() {
        ListView list = (ListView) activity.findViewById(R.id.lvAccounts);
        return list == null || list.getAdapter() == null ? null : TestSupport.rows(list,
                R.id.tvAccountCode, R.id.tvAccountType, R.id.tvAccountBalance, R.id.tvAccountServer);
    }

    @Test
    public void unknownLoginShowsTheServersError() {
        logIn("nobody@mail.example", "secret1");
        TestSupport.waitFor("the error dialog", () -> TestSupport.dialogs().contains("Wrong login or password"));
        assertTrue(current() instanceof LoginFragment);
        assertTrue(!Util.isLoggedIn());
    }
}
