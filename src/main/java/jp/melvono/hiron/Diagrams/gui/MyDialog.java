package jp.melvono.hiron.Diagrams.gui;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Wraps an AlertDialog. The show listener is set on the wrapped dialog, so it also fires when the
 * caller shows the AlertDialog itself.
 */
public class MyDialog {
	public interface OnShowListener {
		void onShow(DialogInterface dialog);
	}

	private AlertDialog dialog;

	public MyDialog(AlertDialog dialog) {
		this.dialog = dialog;
	}

	public void setOnShowListener(final OnShowListener listener) {
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface d) {
				listener.onShow(d);
			}
		});
	}

	public void show() {
		dialog.show();
	}

	public void dismiss() {
		dialog.dismiss();
	}
}
