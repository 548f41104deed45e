/*
 * Receives timer and package broadcasts. When the app's own package was replaced it runs
 * VersionUp.checkVersionUp, and unless the broadcast concerned some other package it then rearms
 * every widget's alarm through Widget.updateAllTimers.
 */
package jp.melvono.hiron.Diagrams;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.melvono.hiron.Diagrams.util.VersionUp;

public class WidgetTimerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
        try {
			String action = intent.getAction();
			// The data may arrive as "package:name", so both forms are compared below.
			String packageName = intent.getDataString();
			if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
				// Another package was replaced: nothing to do
				if (!packageName.equals(context.getPackageName())
                        && !packageName.equals("package:" + context.getPackageName())) {
					// Returning here also skips the timer rearming at the end.
					return;
				}
				new VersionUp().checkVersionUp(context);
			}
		} catch(Exception e) {
		}
        // Runs even if the version check threw, since that exception is caught and ignored above.
        new Widget().updateAllTimers(context);
	}
}
