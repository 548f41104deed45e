/*
 * Redraws widgets. For each id with a stored table number, it builds the widget_listview layout,
 * makes the title and list area open DiagramActivity for that table, and hands the views to
 * drawWidgetContents. On deletion it cancels each removed widget's alarm and rearms the alarms of
 * the widgets that remain.
 */
package jp.melvono.hiron.Diagrams;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import jp.melvono.hiron.Diagrams.util.MyPref;
import jp.melvono.hiron.Diagrams.util.WidgetTimer;

public class WidgetProvider extends WidgetBaseProvider {

    /**
	 * AppWidgetManager onUpdate
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
        for(int appWidgetId : appWidgetIds){
			//Widgetに付随している時刻表ID取得
			int table_no = WidgetConfigure.loadSettings(context, appWidgetId);
			// Unconfigured widgets load -1 and are left undrawn, as is a stored 0.
			if (table_no > 0) {
				final Intent intent = new Intent(context, DiagramActivity.class);
				intent.putExtra("table_no", table_no);
                intent.putExtra("appWidgetId", appWidgetId);
                // CLEAR_TOP reuses an existing DiagramActivity in the task instead of stacking
                // another on top of it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Using the widget id as request code keeps each widget's PendingIntent separate;
				// otherwise equal intents would share one, along with its extras.
				PendingIntent pendingIntent = PendingIntent.getActivity(
                        context,
                        appWidgetId,
                        intent,
                        MyPref.pendingActivityFlags());

				// Get the layout for the App Widget and attach the click
				// intent to the title and the list layout
				RemoteViews views = new RemoteViews(context.getPackageName(),
						R.layout.widget_listview);
                views.setOnClickPendingIntent(R.id.widget_title, pendingIntent);
				views.setOnClickPendingIntent(R.id.listview_layout, pendingIntent);

                drawWidgetContents(context, appWidgetManager, appWidgetId,  views, table_no);
			}
		}
	};

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
        for(int appWidgetId : appWidgetIds){
        	new WidgetTimer().deleteAlarm(context, appWidgetId);
		}
		// Rearms the alarms of the widgets still placed after the removed ones were cancelled.
		new Widget().updateAllTimers(context);
		super.onDeleted(context, appWidgetIds);
	}
}
