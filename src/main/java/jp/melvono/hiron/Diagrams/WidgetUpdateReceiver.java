/*
 * Redraws every placed widget on any broadcast it receives, ignoring the intent's contents.
 */
package jp.melvono.hiron.Diagrams;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WidgetUpdateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		new Widget().updateAllWidgets(context);
	}	
}
