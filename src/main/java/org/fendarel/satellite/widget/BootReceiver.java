/*
 * Restarts widget updating through WidgetUtils whenever this receiver gets a broadcast, whatever
 * its action.
 */
package org.fendarel.satellite.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.fendarel.satellite.utils.WidgetUtils;

public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        WidgetUtils.restartUpdating(context);
    }
}
