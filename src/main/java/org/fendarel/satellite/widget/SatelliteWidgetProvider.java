/*
 * Ties the widget broadcasts to WidgetUtils. Every update, whichever ids it names, restarts the
 * periodic updating, and onDisabled, which the system sends when the last widget of this provider
 * is removed, stops it.
 */
package org.fendarel.satellite.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import org.fendarel.satellite.utils.WidgetUtils;

/**
 * Updates restart the periodic widget updating; removing the last widget stops it.
 */
public class SatelliteWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        WidgetUtils.restartUpdating(context);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        WidgetUtils.stopUpdating(context);
    }
}
