/*
 * Checks the main activity's station bar, title and train list, and the rules behind them.
 * Stations are stored through Fixtures, and a station's delay moves the clock to a chosen date.
 * MyPref.saveCurrent decides which station a new activity opens on. The last two tests call
 * GetTableTime and TimeTableDataSource directly with fixed dates and times.
 */
package jp.melvono.hiron.Diagrams;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.melvono.hiron.Diagrams.database.LineInfo;
import jp.melvono.hiron.Diagrams.database.LineInfoDataSource;
import jp.melvono.hiron.Diagrams.database.Setting;
import jp.melvono.hiron.Diagrams.database.TimeTable;
import jp.melvono.hiron.Diagrams.database.TimeTableDataSource;
import jp.melvono.hiron.Diagrams.util.GetTableTime;
import jp.melvono.hiron.Diagrams.util.Holiday;
import jp.melvono.hiron.Diagrams.util.MyPref;

/** J1: the main screen, and the day-type and midnight rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A station whose trains run past midnight, every day type alike. */
    private Setting nightStation(String name, int priority, int delay) {
        Setting setting = Fixtures.station(context, name, 6, priority, delay);
        // Every day type ends with the 0:30 train, and the after-midnight dayType checks depend on
        // that last train.
        Fixtures.trains(context, setting.getId(), Fixtures.ALL_WEEKS,
                "普通", "23:00", "快速", "23:50", "各停", "0:10", "回送", "0:15", "最終", "0:30");
        return setting;
    }

    /**
     * Stores a per-line display row. An alias replaces the line name in the list, and show 0 drops
     * the line, as the first test's list shows.
     */
    private void lineInfo(int settingId, String line, String alias, int show) {
        LineInfo info = new LineInfo();
        info.setSettingId(settingId);
        info.setLine(line);
        info.setAlias(alias);
        info.setShow(show);
        LineInfoDataSource source = new LineInfoDataSource(context);
        source.open();
        source.create(info);
        source.close();
    }

    /**
     * The title holds the station name followed by the day type in parentheses.
     */
    private static String title(DiagramActivity main) {
        return ((TextView) main.findViewById(R.id.name)).getText().toString();
    }

    @Test
    public void showsStationsAndTheComingTrains() {
        // "now" moved by the delay to Monday 0:20, after midnight but before the last train
        Setting tokyo = Fixtures.station(context, "東京", 6, 2, Fixtures.delayTo(2027, 6, 14, 0, 20));
        // Ten trains are stored; hiding 回送 leaves nine rows. Row 1 is 快速, shown under its alias
        // 急行. Row 3 is 0:30, the first one after 0:20, after 23:00, 23:50 and 0:10.
        Fixtures.trains(context, tokyo.getId(), Fixtures.ALL_WEEKS, "普通", "23:00", "快速", "23:50",
                "各停", "0:10", "回送", "0:15", "各停", "0:30", "各停", "0:40", "各停", "0:50", "各停", "1:00",
                "各停", "1:10", "最終", "1:20");
        lineInfo(tokyo.getId(), "快速", "急行", 1);
        lineInfo(tokyo.getId(), "回送", "", 0);
        // Priority 1 puts this station before 東京 (priority 2) in the bar. The assertions show
        // labels cut to their first 11 characters followed by "…".
        Setting yokohama = Fixtures.station(context, "横浜駅から品川方面行きの電車", 14, 1, 0);
        // Chooses 東京 as the station shown at start, even though it is second in the bar.
        MyPref.saveCurrent(context, tokyo.getId());

        DiagramActivity main = Robolectric.buildActivity(DiagramActivity.class).setup().get();
        LinearLayout bar = main.findViewById(R.id.button_bar);
        assertEquals("横浜駅から品川方面行き…", ((TextView) bar.getChildAt(0)).getText().toString());
        assertEquals("東京", ((TextView) bar.getChildAt(1)).getText().toString());
        // The current station's button is drawn in white.
        assertEquals(0xffffffff, ((TextView) bar.getChildAt(1)).getCurrentTextColor());
        // the night's trains belong to Sunday, the previous day
        assertEquals("東京(休日)", title(main));
        ListView list = main.findViewById(R.id.list);
        assertEquals(9, list.getAdapter().getCount());
        assertEquals("急行", ((Map<?, ?>) list.getAdapter().getItem(1)).get("line"));
        assertEquals("最終", ((Map<?, ?>) list.getAdapter().getItem(8)).get("line"));
        // the next train after 0:20 is the 0:30, not the 23:00 of the evening before
        assertEquals(3, list.getFirstVisiblePosition());

        // This station has no trains, so the list empties. The choice is saved, and a fresh
        // activity opens on it.
        bar.getChildAt(0).performClick();
        assertTrue(title(main).startsWith("横浜駅から品川方面行きの電車("));
        assertEquals(0, list.getAdapter().getCount());

        DiagramActivity again = Robolectric.buildActivity(DiagramActivity.class).setup().get();
        assertTrue(title(again).startsWith("横浜駅から品川方面行きの電車("));

        // The table_no extra takes precedence over the saved current station.
        Intent fromWidget = new Intent(context, DiagramActivity.class).putExtra("table_no", tokyo.getId());
        DiagramActivity opened = Robolectric.buildActivity(DiagramActivity.class, fromWidget).setup().get();
        assertEquals("東京(休日)", title(opened));
    }

    /**
     * Seconds are zeroed. GetTableTime needs the station id because the day type after midnight
     * depends on that station's last train.
     */
    private String dayType(int settingId, int year, int month, int day, int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.set(year, month - 1, day, hour, minute, 0);
        return new GetTableTime(context, cal, settingId).getWeekName();
    }

    @Test
    public void dayTypeFollowsCalendarHolidaysAndLastTrain() {
        int id = nightStation("新宿", 1, 0).getId();
        assertEquals("(平日)", dayType(id, 2027, 6, 9, 12, 0));
        assertEquals("(土曜)", dayType(id, 2027, 6, 12, 12, 0));
        assertEquals("(休日)", dayType(id, 2027, 6, 13, 12, 0));
        assertEquals("(休日)", dayType(id, 2027, 1, 1, 12, 0));    // New Year's Day, a Friday
        assertEquals("(休日)", dayType(id, 2027, 1, 11, 12, 0));   // Coming of Age Day, 2nd Monday
        assertEquals("(休日)", dayType(id, 2025, 11, 24, 12, 0));  // substitute for Sunday 11/23
        // before the last train after midnight the previous day's type holds
        assertEquals("(土曜)", dayType(id, 2027, 6, 13, 0, 10));
        assertEquals("(休日)", dayType(id, 2027, 6, 14, 0, 10));
        // At 0:40 the 0:30 last train has gone, so Monday's own weekday type applies.
        assertEquals("(平日)", dayType(id, 2027, 6, 14, 0, 40));
        // Mountain Day began in 2016
        assertNull(Holiday.isHoliday(2015, 8, 11));
        // isHoliday returns null on an ordinary day and the holiday's name on a holiday.
        assertEquals("山の日", Holiday.isHoliday(2016, 8, 11));
    }

    /**
     * Joins the departure times with spaces so a whole result compares as one string; an empty
     * list gives "".
     */
    private static String times(List<TimeTable> trains) {
        StringBuilder sb = new StringBuilder();
        for (TimeTable t : trains) sb.append(t.getTime()).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void comingTrainsWrapPastMidnight() {
        int id = nightStation("新宿", 1, 0).getId();
        TimeTableDataSource source = new TimeTableDataSource(context);
        source.open();
        // The third argument is the time as hour * 100 + minute. After 23:30 the result runs on
        // past midnight; at 0:12 (12) only 0:15 and 0:30 remain. At 12:00 (1200) all five come
        // back, with the after-midnight trains after the evening ones.
        assertEquals("23:50 0:10 0:15 0:30", times(source.getWidgetTimeTable(id, 0, 2330)));
        assertEquals("0:15 0:30", times(source.getWidgetTimeTable(id, 0, 12)));
        assertEquals("23:00 23:50 0:10 0:15 0:30", times(source.getWidgetTimeTable(id, 0, 1200)));
        source.close();
    }
}
