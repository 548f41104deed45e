/*
 * Configuration activity shown when a widget is placed. It lists the saved timetables, lets the
 * user pick one, and on OK stores the chosen table number and an optional refresh interval in
 * default shared preferences, keyed by widget id. The result stays CANCELED until finishConfigure,
 * which redraws all widgets, rearms their timers and returns RESULT_OK with the widget id. The
 * static load, save and delete helpers are the shared storage that WidgetProvider reads.
 */
package jp.melvono.hiron.Diagrams;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import jp.melvono.hiron.Diagrams.database.Setting;
import jp.melvono.hiron.Diagrams.database.SettingDataSource;
import jp.melvono.hiron.Diagrams.gui.WidgetConfigListAdapter;

/**
 * The configuration screen for the WidgetProvider widget.
 */
public class WidgetConfigure extends Activity {

	/**
	 * Prefix for the per-widget table key; widget id 42, for example, stores under "widget_42".
	 */
	private static final String PREF_WIDGET_KEY = "widget_";
	WidgetConfigListAdapter adapter;
	/**
	 * Static, so the choice is held per process rather than per activity; -1 means nothing chosen,
	 * which onClickOk treats as a no-op.
	 */
	private static int table_no = -1;
	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	List<Setting> values  = null;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if they press the back button.
		setResult(RESULT_CANCELED);

		// ソフトキーボードを常に非表示にする
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setContentView(R.layout.widget_config);

		// Find the widget id from the intent. 
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Without extras the id stays INVALID_APPWIDGET_ID and the check below closes the screen.
        if (extras != null) {
        	mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

			// Return RESULT_CANCELED with the widget id until configuration is done.
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			setResult(RESULT_CANCELED, resultValue);
        }

        // If they gave us an intent without the widget id, just bail.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // finish only schedules closing; the rest of onCreate still runs after it.
            finish();
        }

		// 時刻表DBより取得
        try {
			SettingDataSource datasource = new SettingDataSource(this);
			datasource.open();
			values = datasource.getAllSetting();
			datasource.close();
		}catch (Exception e) {
		    // On a database error the placement is cancelled; no widget is saved without a table.
		    finish();
		}

		// Both fallback branches show a message and hide the list, interval input and help,
		// leaving only the OK button to act.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ){
			((TextView)findViewById(R.id.message)).setText(
					"ごめんなさい。\nAndroid 4.x以上のみ対応です。");
			((LinearLayout) findViewById(R.id.widget_list_layout)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.interval_layout)).setVisibility(View.GONE);
			((TextView) findViewById(R.id.interval_message)).setVisibility(View.GONE);
			((ImageView) findViewById(R.id.widget_help)).setVisibility(View.GONE);
		}else if (values == null || values.size() == 0) {
			((TextView)findViewById(R.id.message)).setText(
					"最初にアプリを起動して時刻表を登録してください。");
			((LinearLayout) findViewById(R.id.widget_list_layout)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.interval_layout)).setVisibility(View.GONE);
			((TextView) findViewById(R.id.interval_message)).setVisibility(View.GONE);
			((ImageView) findViewById(R.id.widget_help)).setVisibility(View.GONE);
		} else {
			ListView listView = (ListView) findViewById(R.id.widget_list);
			adapter = new WidgetConfigListAdapter(this, values);
			listView.setAdapter(adapter);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

			listView.setItemsCanFocus(false);
			//最初の1件目をデフォルト選択
			table_no = values.get(0).getId();
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View _view, int position,
										long id) {
					// The adapter was built from the same values list, so the clicked position
					// indexes it directly.
					table_no = values.get(position).getId();
					adapter.select(table_no);
				}
			});
        }
	}

	/**
	 * OKボタン処理
	 */
	public void onClickOk(View view) {
		// Three outcomes: on old platforms just close; with no timetables open the main screen and
		// close, leaving the result CANCELED; with a choice, save and finish.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ){
			finish();
		} else if (values == null || values.size() == 0) {
			Intent intent = new Intent(this, DiagramActivity.class);
			startActivity(intent);
			finish();
		} else if (table_no < 0) {
			// もしも、choiceItemが空でしたら、do nothing
		} else {
            finishConfigure();
		}
	}

    private void finishConfigure() {
        saveSettings(WidgetConfigure.this, mAppWidgetId, table_no);

        // An empty field saves no interval, so loadIntervalMin keeps returning -1; non-numeric
        // text such as "abc" makes valueOf throw, and 120 is stored instead.
        String text = ((EditText)findViewById(R.id.interval)).getText().toString();
        if (text.length() > 0) {
			try{
				saveIntervalMin(WidgetConfigure.this, mAppWidgetId, Integer.valueOf(text));
			} catch (Exception e) {
				saveIntervalMin(WidgetConfigure.this, mAppWidgetId, 120);
			}
		}

        // It is the responsibility of the configuration activity to update the app widget
        new Widget().updateAllWidgets(this);
        // and to arm its refresh alarm at the entered interval
        new Widget().updateAllTimers(this);

        // Make sure we pass back the original appWidgetId
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }

	/**
	 * commit writes synchronously, so the value is readable by the redraw that follows.
	 */
	static void saveSettings(Context context, int appWidgetId, int table_no) {
		SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
		prefs.putInt(PREF_WIDGET_KEY + appWidgetId, table_no );
		prefs.commit();
	}

	public static void deleteWidget(Context context, int appWidgetId) {
		SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
		prefs.remove(PREF_WIDGET_KEY + appWidgetId);
		prefs.commit();
	}

	/**
	 * Returns -1 for a widget never configured or already deleted, which WidgetProvider skips.
	 */
	public static int loadSettings(Context context, int appWidgetId) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getInt(PREF_WIDGET_KEY + appWidgetId, -1);
	}


	/**
	 * Uses a separate key family, "min_interval_min" plus the widget id, alongside the table key.
	 */
	static void saveIntervalMin(Context context, int appWidgetId, int min) {
		SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
		prefs.putInt("min_interval_min" + appWidgetId, min);
		prefs.commit();
	}
	
	public static int loadIntervalMin(Context context, int appWidgetId) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getInt("min_interval_min" + appWidgetId, -1);
	}

}
