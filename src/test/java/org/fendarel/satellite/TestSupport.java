/*
 * Helpers for Robolectric tests: starting the broker server, pumping the main looper while network
 * replies arrive on other threads, and turning list rows, logged requests, dialogs and whole
 * screens into plain strings for assertions. waitFor and settle both alternate an idle of the
 * shadow main looper with a 20 ms sleep; waitFor stops when its condition holds or fails after 15
 * seconds, while settle stops after a fixed time. screen and dialogs share the recursive texts
 * walker, and screen appends the dialogs text after the activity's own views.
 */
package org.fendarel.satellite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * What the tests and Launch share: the stand-in broker, letting the main looper run while the
 * network answers, and reading what a screen shows.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static void startBroker() {
        broker.BrokerServer.start();
    }

    /** Runs the main looper, with the network's answers coming in, until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is wall-clock time, so a slow machine gets fewer loop passes rather than
        // more time.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked only after an idle, so a condition that is already true
            // still costs one idle pass.
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // The sleep lets background threads post their results before the next idle runs them.
            sleep(20);
        }
    }

    /** Runs the main looper for the given time, so that requests in flight can answer. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
        // With millis 0 the loop body never runs because end equals the start time, so this final
        // idle is what makes settle(0) drain the queue once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Interruption becomes an unchecked exception so that callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** The texts of the given views in each row of a list, as its adapter binds them. */
    public static List<List<String>> rows(ListView list, int... ids) {
        List<List<String>> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // Positions skip headers at the start and footers at the end; for example, 1 header, 5
        // items and 0 footers give adapter count 6 and positions 1 to 5.
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++) {
            View row = adapter.getView(i, null, list);
            List<String> texts = new ArrayList<>();
            for (int id : ids) {
                // Every id must name a TextView inside the row, or the cast or the null result
                // fails the test.
                texts.add(((TextView) row.findViewById(id)).getText().toString());
            }
            rows.add(texts);
        }
        return rows;
    }

    /** How many requests the app has built whose URL contains the given text (Request.build logs each). */
    public static int requests(String url) {
        int count = 0;
        // Only entries under the "BasicAuth" tag count, and the count covers everything logged
        // since ShadowLog was last cleared.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BasicAuth")) {
            count += item.msg.contains(url) ? 1 : 0;
        }
        return count;
    }

    /** The texts of the dialogs now shown, one line each. */
    public static String dialogs() {
        StringBuilder sb = new StringBuilder();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The shown list can still hold dialogs that have been dismissed, so only those still
            // showing are read.
            if (dialog.isShowing()) {
                texts(dialog.getWindow().getDecorView(), sb, "  ");
            }
        }
        return sb.toString();
    }

    /** What the activity shows: the action bar's title, each visible text, field and button, and any dialog. */
    public static String screen(Activity activity) {
        StringBuilder sb = new StringBuilder();
        if (activity instanceof AppCompatActivity) {
            ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
            if (bar != null && bar.isShowing()) {
                sb.append("[action bar] ").append(bar.getTitle()).append('\n');
            }
        }
        // The content view holds only the activity's layout, which is why the action bar title is
        // read separately above.
        texts(activity.findViewById(android.R.id.content), sb, "");
        String dialogs = dialogs();
        if (!dialogs.isEmpty()) {
            sb.append("[dialog]\n").append(dialogs);
        }
        return sb.toString();
    }

    private static void texts(View view, StringBuilder sb, String indent) {
        // A view that is not VISIBLE hides its whole subtree, so no child of a gone group is
        // printed.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            String text = tv.getText().toString();
            // An empty field with a hint prints the hint in parentheses, for example "(Password)".
            if (text.isEmpty() && tv.getHint() != null) {
                text = "(" + tv.getHint() + ")";
            }
            if (view instanceof CompoundButton) {
                text += ((CompoundButton) view).isChecked() ? " (on)" : " (off)";
            }
            if (tv.getError() != null) {
                text += "  ! " + tv.getError();
            }
            // EditText fields are printed even when empty with no hint, so that every field shows
            // up; other empty texts are dropped.
            if (!text.isEmpty() || view instanceof EditText) {
                sb.append(indent).append('[').append(view.getClass().getSimpleName()).append("] ")
                        .append(text).append('\n');
            }
        } else if (view instanceof ListView) {
            ListView list = (ListView) view;
            ListAdapter adapter = list.getAdapter();
            // Rows come from the adapter rather than from laid-out children, so rows off screen
            // appear too; a null adapter yields no rows.
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                sb.append(indent).append("[row ").append(i).append("]\n");
                texts(adapter.getView(i, null, list), sb, indent + "  ");
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), sb, indent);
            }
        }
    }
}
