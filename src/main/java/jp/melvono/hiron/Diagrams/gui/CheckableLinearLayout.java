/*
 * Keeps its own checked flag so a ListView in choice mode can mark the row. Each change calls
 * refreshDrawableState so the drawable state is recomputed.
 */
package jp.melvono.hiron.Diagrams.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * A list row that a ListView in choice mode can check.
 */
public class CheckableLinearLayout extends LinearLayout implements Checkable {
	private boolean checked = false;

	public CheckableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		refreshDrawableState();
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}
}
