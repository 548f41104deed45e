/*
 * Builds test data through the app's own data sources and waits for background work. Each write
 * opens its own data source, stores the rows and closes it again. station returns the stored
 * Setting, and the tests pass its id on to trains, MyPref and intents. delayTo gives station a
 * delay that shifts the app's clock, and waitFor pumps the main looper while worker threads
 * finish.
 */
package jp.melvono.hiron.Diagrams;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.Calendar;
import java.util.function.BooleanSupplier;

import jp.melvono.hiron.Diagrams.database.Setting;
import jp.melvono.hiron.Diagrams.database.SettingDataSource;
import jp.melvono.hiron.Diagrams.database.TimeTable;
import jp.melvono.hiron.Diagrams.database.TimeTableDataSource;

/** Test data stored through the project's own data sources, and waiting for worker threads. */
final class Fixtures {
    /**
     * Only static helpers, so no instances.
     */
    private Fixtures() {
    }

    /**
     * The url is always the same fixed parameters; a test that needs another url updates the row
     * afterwards. Keep the returned object, because its id is the one the database assigned.
     */
    static Setting station(Context context, String name, int color, int priority, int delay) {
        Setting setting = new Setting();
        setting.setName(name);
        setting.setUrl("&stationCode=200&code=2003");
        setting.setColor(color);
        setting.setPriority(priority);
        setting.setDelay(delay);
        SettingDataSource source = new SettingDataSource(context);
        source.open();
        Setting stored = source.createSetting(setting);
        source.close();
        return stored;
    }

    /**
     * The setting must carry the id of a stored row, such as one returned by station, or
     * updateSetting has nothing to match.
     */
    static void rename(Context context, Setting setting, String name) {
        setting.setName(name);
        SettingDataSource source = new SettingDataSource(context);
        source.open();
        source.updateSetting(setting);
        source.close();
    }

    /** Stores the trains ("line", "H:MM", ...) for each of the given weeks. */
    static void trains(Context context, int settingId, int[] weeks, String... lineAndTime) {
        // Values are read in pairs, so an odd count fails on the final line name. With ALL_WEEKS
        // and five pairs, 15 rows are stored.
        TimeTableDataSource source = new TimeTableDataSource(context);
        source.open();
        for (int week : weeks) {
            for (int i = 0; i < lineAndTime.length; i += 2) {
                TimeTable train = new TimeTable();
                train.setSettingId(settingId);
                train.setWeek(week);
                train.setLine(lineAndTime[i]);
                train.setTime(lineAndTime[i + 1]);
                source.createTimeTable(train);
            }
        }
        source.close();
    }

    /**
     * The three week codes the tests store trains under, so a station shows the same trains
     * whatever day type applies.
     */
    static final int[] ALL_WEEKS = {0, 1, 2};

    /** Minutes from now to the given moment, as a station delay that moves "now" there. */
    static int delayTo(int year, int month, int day, int hour, int minute) {
        Calendar target = Calendar.getInstance();
        // Calendar months start at zero, hence month - 1. The 30 seconds put the target
        // mid-minute, so the rounded delay still lands inside the intended minute. For example,
        // target 0:20:30 with now at 0:00:10 gives 20.33 minutes, rounded to 20.
        target.set(year, month - 1, day, hour, minute, 30);
        return (int) Math.round((target.getTimeInMillis() - System.currentTimeMillis()) / 60000.0);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for at most 15 seconds. Each round idles the main looper so callbacks
        // posted by worker threads can run.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Runs anything posted during the last sleep before the final check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }
}
