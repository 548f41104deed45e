/*
 * Draws one widget's contents. It loads the timetable setting for the given table number and sets
 * the title to the setting name plus the weekday, with matching text and background colours. It
 * binds the list view to ListViewAppWidgetRemoteViewsService, passing table, weekday and time as
 * extras, and routes row taps to UpdateWidgetProvider through a pending-intent template. The
 * finished RemoteViews is then pushed with updateAppWidget.
 */
package jp.melvono.hiron.Diagrams;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import java.util.Calendar;

import jp.melvono.hiron.Diagrams.database.Setting;
import jp.melvono.hiron.Diagrams.database.SettingDataSource;
import jp.melvono.hiron.Diagrams.util.GetTableTime;
import jp.melvono.hiron.Diagrams.util.MyPref;

public class WidgetBaseProvider extends AppWidgetProvider {

	public void drawWidgetContents(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId,
			RemoteViews rv, final int table_no) {

        Setting setting = null;

		// settingテーブルからタイトル名取得と背景色設定
		SettingDataSource datasource = new SettingDataSource(context);
		datasource.open();
		setting = datasource.getSetting(table_no);
		datasource.close();

		// With no setting for this table, nothing is drawn or pushed and the widget keeps its
		// previous views.
		if (setting == null) {
			return;
		}
		//delayが-のときは、現在時刻を-にして、表示の曜日を前日にする
		Calendar cal = Calendar.getInstance();
		// Only negative delays are applied. For example, -30 at 00:10 moves the calendar to 23:40
		// of the previous day, so GetTableTime is built from that earlier day and time.
		if (setting.getDelay() < 0) {
			cal.add(Calendar.MINUTE, setting.getDelay());
		}

		GetTableTime getTableTime = new GetTableTime(context, cal, setting.getId());

        if (setting != null) {
			rv.setTextViewText(R.id.widget_title, setting.getName()
					+ getTableTime.getWeekName());
			rv.setTextColor(R.id.widget_title, ColorResource.getTextColor(setting.getColor()));
			rv.setInt(R.id.widget_frame, "setBackgroundResource", ColorResource.getDrawable(setting.getColor()));
        }

        // Set up the intent that starts the ListViewService, which will provide
        // the views for this collection.
        Intent intent = new Intent(context, ListViewAppWidgetRemoteViewsService.class);
        // Add the table, time and app widget ID to the intent extras.
        intent.putExtra("table_no", table_no);
        intent.putExtra("getweek", getTableTime.getWeek());
        intent.putExtra("time", getTableTime.getTime());
        intent.putExtra("appWidgetId", appWidgetId);
        // Intent equality ignores extras, so storing the intent's own URI as its data keeps
        // intents for different widgets or tables distinct and stops the host reusing one
        // adapter's factory.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

        rv.setRemoteAdapter(appWidgetId, R.id.listview, intent);
        rv.setEmptyView(R.id.listview, R.id.empty);
        // Asks the host to reload the list rows from the service so the new weekday and time take
        // effect.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.listview);

        // Set up the pending intent template that will hold all
        // of the collection items.
        rv.setPendingIntentTemplate(R.id.listview,
                PendingIntent.getBroadcast(
                        context,
                        0,
                        new Intent(context, UpdateWidgetProvider.class),
                        MyPref.pendingActivityFlags()
                ));
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.listview);

        appWidgetManager.updateAppWidget(appWidgetId, rv);
	}
}
