/*
 * Handles broadcasts from taps on widget list rows. It vibrates briefly, reads the widget id from
 * the "appWidgetId" extra and redraws only that widget through WidgetProvider.onUpdate, then
 * passes the intent to the base receiver. WidgetBaseProvider's list pending-intent template is
 * what points row taps here.
 */
package jp.melvono.hiron.Diagrams;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class UpdateWidgetProvider extends AppWidgetProvider {
	@Override
	public void onReceive(Context context, Intent intent) {
		vibrate(context, 10);

        AppWidgetManager appWidgetManager = AppWidgetManager
                .getInstance(context);
		int[] appWidgetIds = new int[] { intent
				.getIntExtra("appWidgetId", -1) };

		// A missing extra yields -1, and any id of zero or below is skipped, so such a broadcast
		// only vibrates.
		if (appWidgetIds[0] > 0) {
			new WidgetProvider().onUpdate(context, appWidgetManager,
					appWidgetIds);
		}
		super.onReceive(context, intent);
	}

    private void vibrate(Context context, int milliSecond) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // VibrationEffect exists from API 26 (O) on; older devices fall back to the deprecated
        // millisecond overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            VibrationEffect vibrationEffect = VibrationEffect.createOneShot(milliSecond, VibrationEffect.DEFAULT_AMPLITUDE);
            vibrator.vibrate(vibrationEffect);
        } else {
            vibrator.vibrate(milliSecond);
        }
    }
}
