/*
 * Schedules and removes the repeating alarm that broadcasts an app-widget update to
 * WidgetUpdateReceiver for one widget id. Both setAlarm and deleteAlarm rebuild the PendingIntent
 * through getPendingAlarmIntent with the same receiver, action and request code. Because of that,
 * deleteAlarm gets a matching intent that cancels the alarm set for that widget.
 */
package jp.melvono.hiron.Diagrams.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import jp.melvono.hiron.Diagrams.WidgetConfigure;
import jp.melvono.hiron.Diagrams.WidgetUpdateReceiver;

public class WidgetTimer {

	// widget更新タイマーの設定
	public void setAlarm(Context con, int appid){

        // ----------------------------------------------------------------------------------
        // 該当 AppWidget の 設定が無い場合は何もしない
        if (WidgetConfigure.loadSettings(con, appid) < 0) return;
        // ----------------------------------------------------------------------------------

		//ウィジェットの更新間隔
		int minute = WidgetConfigure.loadIntervalMin(con, appid);

		// AlarmManagerインスタンスを取得
        AlarmManager am = (AlarmManager)con.getSystemService(Context.ALARM_SERVICE);

        // リピートするAlarmを作成
        PendingIntent alarmIntent = getPendingAlarmIntent(con, appid);

        // The first fire is now on the boot-relative clock, so the widget updates at once and its
        // timing ignores wall-clock changes. The WAKEUP type wakes the device.
        long firstRepeat = SystemClock.elapsedRealtime(); //端末を起動した経過時間
        // The product is computed in int before widening to long, for example 15 minutes gives
        // 900000 ms.
        long repeat = minute * 60000;
        	//ミリ秒に変換

        try {
            am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstRepeat, repeat, alarmIntent);
        }catch (Exception e){
            // After a failure, the alarm for this intent is cancelled and scheduling is tried once
            // more. A second exception propagates to the caller.
            am.cancel(alarmIntent);
            am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstRepeat, repeat, alarmIntent);
        }

    }

    // widget更新タイマーの削除
    public  void deleteAlarm(Context con, int appid){

        // AlarmManagerインスタンスを取得
        AlarmManager am = (AlarmManager)con.getSystemService(Context.ALARM_SERVICE);

        // リピートするAlarmを取得
        PendingIntent alarmIntent = getPendingAlarmIntent(con, appid);

        // リピートするAlarmをAlarmManagerから解除
        am.cancel(alarmIntent);

        // The PendingIntent itself is also cancelled, after which the widget's stored settings are
        // removed.
        alarmIntent.cancel();

        WidgetConfigure.deleteWidget(con, appid);
    }

    private PendingIntent getPendingAlarmIntent(Context con, int appid){

    	 // リピートするAlarmを作成
        Intent intent = new Intent(con, WidgetUpdateReceiver.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appid);
        // The request code appid gives each widget its own PendingIntent, and the flags come from
        // MyPref.pendingFlags().
        PendingIntent alarmIntent = PendingIntent.getBroadcast(con,
        							appid,
        			                intent,
        			                MyPref.pendingFlags() );

        return alarmIntent;
    }
}
