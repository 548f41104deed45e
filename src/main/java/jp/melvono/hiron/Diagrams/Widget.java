/*
 * Helpers that look up every placed instance of WidgetProvider. They either redraw all of them in
 * a single onUpdate call or arm a WidgetTimer alarm for each one. The configuration screen, widget
 * deletion and both receivers call them.
 */
package jp.melvono.hiron.Diagrams;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import jp.melvono.hiron.Diagrams.util.WidgetTimer;

public class Widget {
	public void updateAllWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager
                .getInstance(context);
		
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(
                context, WidgetProvider.class));
		
		// With no widgets placed the redraw is skipped; updateAllTimers simply loops zero times in
		// the same case.
		if (allWidgetIds.length > 0) {
	        new WidgetProvider().onUpdate(context, appWidgetManager,
	        		allWidgetIds);
		}
	}
	
	public void updateAllTimers(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager
                .getInstance(context);
		
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(
                context, WidgetProvider.class));
		
        for (int widgetId : allWidgetIds) {
        	new WidgetTimer().setAlarm(context, widgetId);
    	}
    }
}
