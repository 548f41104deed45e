/*
 * Robolectric tests that drive the home-screen widget through its whole life: configuration, the
 * repeating refresh alarm, the remote list factory, taps and removal, plus re-arming on boot and
 * on package replacement, the version upgrade and the after-restore broadcast. Each test builds
 * its timetable data through Fixtures and places a widget through the shadow AppWidgetManager. It
 * then reads back what the provider drew through the shadow's view for that widget id. Broadcasts
 * sent through the context are run on the main looper, so every step that sends one calls idle()
 * before asserting.
 */
package jp.melvono.hiron.Diagrams;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import jp.melvono.hiron.Diagrams.database.MySQLiteHelper;
import jp.melvono.hiron.Diagrams.database.Setting;
import jp.melvono.hiron.Diagrams.util.MyPref;
import jp.melvono.hiron.Diagrams.util.VersionUp;

/** J13 the widget and its alarms, J14 upgrades and system backup. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own handles on the
     * application, the widget manager and the alarm shadow.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(context);
    /**
     * The shadow records every alarm the app code sets, so tests can read an alarm's interval and
     * type, fire it, or check that it was cancelled.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

    /**
     * Runs what is queued on the main looper; the assertions after a broadcast only hold once its
     * receiver has run here.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String title(int widgetId) {
        // Reads the title from the views last applied for that widget id, which shows what the
        // provider's latest redraw put there.
        return ((TextView) shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.widget_title)).getText().toString();
    }

    /** A placed widget showing the station, refreshed every 30 minutes, as WidgetConfigure saves it. */
    private int placed(Setting setting) {
        // Only the widget and its stored settings are made here; no alarm is scheduled, as the
        // first assertion of the boot test relies on.
        int id = shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.widget_listview);
        WidgetConfigure.saveSettings(context, id, setting.getId());
        WidgetConfigure.saveIntervalMin(context, id, 30);
        return id;
    }

    @Test
    public void placesAndUsesWidget() {
        // Two stations are stored, so the configure list below has two rows, and only the second
        // gets trains.
        Fixtures.station(context, "東京", 3, 1, 0);
        Setting shinjuku = Fixtures.station(context, "新宿", 7, 2, 0);
        // The three trains leave at 6:00, 12:30 and 23:59 on every kind of day.
        Fixtures.trains(context, shinjuku.getId(), Fixtures.ALL_WEEKS, "各停", "6:00", "快速", "12:30", "終電", "23:59");
        int id = shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.widget_listview);

        Intent configure = new Intent(context, WidgetConfigure.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        WidgetConfigure config = Robolectric.buildActivity(WidgetConfigure.class, configure).setup().get();
        ListView stations = config.findViewById(R.id.widget_list);
        // One row for each of the two stations stored above.
        assertEquals(2, stations.getAdapter().getCount());
        // Position 1 is the second station, the one with trains.
        shadowOf(stations).performItemClick(1);
        ((EditText) config.findViewById(R.id.interval)).setText("15");
        // The OK handler is called directly rather than through a button click.
        config.onClickOk(null);
        assertTrue(config.isFinishing());
        // The result intent must carry back the same widget id the activity was started with.
        assertEquals(id, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // The title is the station name followed by the day kind in brackets. Which day kind
        // appears depends on the day the test runs, so the pattern accepts any of the three.
        assertTrue(title(id).matches("新宿\\((平日|土曜|休日)\\)"));
        // 0xffffffff is opaque white, as an ARGB int, which is the form getCurrentTextColor
        // returns.
        assertEquals(0xffffffff, ((TextView) shadowOf(widgets).getViewFor(id).findViewById(R.id.widget_title)).getCurrentTextColor());

        // the alarm is armed at the entered interval, and its broadcast redraws
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(15 * 60000L, alarm.getIntervalMs());
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // Renaming before the alarm fires shows that the redraw reads the station name afresh.
        Fixtures.rename(context, shinjuku, "新宿駅");
        alarms.fireAlarm(alarm);
        idle();
        assertTrue(title(id).startsWith("新宿駅("));

        // the coming trains, through the service's factory
        Intent list = new Intent(context, ListViewAppWidgetRemoteViewsService.class).putExtra("table_no", shinjuku.getId())
                .putExtra("getweek", 0).putExtra("time", 1200).putExtra("appWidgetId", id);
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(ListViewAppWidgetRemoteViewsService.class)
                .create().get().onGetViewFactory(list);
        // The factory loads its rows only here, so getCount before this call would not see the
        // trains.
        factory.onDataSetChanged();
        assertEquals(2, factory.getCount());
        // Inflates the row's remote views into a real view, with no parent, so its text can be
        // read.
        android.view.View row = factory.getViewAt(0).apply(context, null);
        assertEquals("12:30", ((TextView) row.findViewById(R.id.time)).getText().toString());
        assertEquals("快速", ((TextView) row.findViewById(R.id.name)).getText().toString());

        // title tap opens the app on that station
        shadowOf(widgets).getViewFor(id).findViewById(R.id.widget_title).performClick();
        // The click fires the title's pending intent, which Robolectric records as an activity
        // started on the application.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DiagramActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(shinjuku.getId(), opened.getIntExtra("table_no", -1));

        // a row tap vibrates and redraws that widget
        Fixtures.rename(context, shinjuku, "新宿");
        // Sends the broadcast a row tap would send. The station was renamed back first, so a
        // changed title proves this broadcast caused a redraw.
        context.sendBroadcast(new Intent(context, UpdateWidgetProvider.class).putExtra("appWidgetId", id));
        idle();
        assertTrue(shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertTrue(title(id).startsWith("新宿("));

        // removal cancels the alarm and forgets the settings
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setClass(context, WidgetProvider.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        idle();
        // After the deletion broadcast, the repeating alarm for the widget is gone.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // loadSettings gives -1 once nothing is stored for the id.
        assertEquals(-1, WidgetConfigure.loadSettings(context, id));
    }

    @Test
    public void withoutStationOkOpensTheApp() {
        // Widget id 5 is arbitrary, and no station is stored, so the activity shows its
        // empty-database message.
        Intent configure = new Intent(context, WidgetConfigure.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5);
        WidgetConfigure config = Robolectric.buildActivity(WidgetConfigure.class, configure).setup().get();
        assertEquals("最初にアプリを起動して時刻表を登録してください。", ((TextView) config.findViewById(R.id.message)).getText().toString());
        config.onClickOk(null);
        // With no station to choose, OK starts the app itself instead of saving a setting.
        assertEquals(DiagramActivity.class.getName(), shadowOf(config).getNextStartedActivity().getComponent().getClassName());
        assertTrue(config.isFinishing());
        assertEquals(-1, WidgetConfigure.loadSettings(context, 5));
    }

    /** Robolectric registers a manifest receiver's filters without their data scheme, so a
     *  PACKAGE_REPLACED broadcast, which carries "package:...", is handed to the receiver here. */
    private void packageReplaced(String packageName) {
        // The receiver is built and called directly, so only it sees this broadcast.
        new WidgetTimerReceiver().onReceive(context, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + packageName)));
    }

    @Test
    public void bootAndOwnPackageReplacementReArmAlarms() {
        // One widget, stored with a 30-minute interval.
        placed(Fixtures.station(context, "新宿", 0, 1, 0));
        packageReplaced("com.example.other");
        // Replacement of some other package must leave the alarms untouched.
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // Boot re-arms the stored widget at 30 × 60000 = 1800000 ms.
        assertEquals(30 * 60000L, alarms.peekNextScheduledAlarm().getIntervalMs());
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(alarms.peekNextScheduledAlarm().operation);
        // The alarm is cleared so the next count shows only what the own-package replacement arms.
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // 140 stands for an older installed version; after the replacement below, the stored code
        // becomes 150.
        prefs.edit().putInt("VersionCode", 140).commit();
        packageReplaced(context.getPackageName());
        assertEquals(150, prefs.getInt("VersionCode", -1));
        // Exactly one alarm, matching the one placed widget.
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void upgradeBelow110AddsLineInfoAndRestoreRedraws() {
        Setting setting = Fixtures.station(context, "新宿", 0, 1, 0);
        int id = placed(setting);
        MySQLiteHelper helper = new MySQLiteHelper(context);
        // Dropping lineinfo imitates a database from a version before that table existed.
        helper.getWritableDatabase().execSQL("drop table lineinfo");
        helper.close();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // 105 is below 110, so the upgrade step that recreates lineinfo must run.
        prefs.edit().putInt("VersionCode", 105).commit();
        // Returns true here because the stored code moved from 105 to 150.
        assertTrue(new VersionUp().checkVersionUp(context));
        assertEquals(150, prefs.getInt("VersionCode", -1));
        // A count of 1 from sqlite_master means the table exists again.
        Cursor tables = helper.getReadableDatabase().rawQuery("select name from sqlite_master where name = ?", new String[] {"lineinfo"});
        assertEquals(1, tables.getCount());
        tables.close();
        helper.close();
        // The upgrade also redraws the placed widget.
        assertTrue(title(id).startsWith("新宿("));

        // the backup agent is the app's, and its after-restore broadcast redraws the widgets
        assertEquals("jp.melvono.hiron.Diagrams.util.FileBackupAgent", context.getApplicationInfo().backupAgentName);
        Fixtures.rename(context, setting, "復元後");
        // Sends the after-restore broadcast; the rename before it shows that the widget redrew
        // from the database.
        MyPref.sendBroadcast(context);
        idle();
        assertTrue(title(id).startsWith("復元後("));
    }
}
