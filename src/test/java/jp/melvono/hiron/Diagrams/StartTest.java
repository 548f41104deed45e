/*
 * Launches the main activity twice: first with nothing stored, then with one station stored and
 * saved as current. The test checks which views show in each case.
 */
package jp.melvono.hiron.Diagrams;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.melvono.hiron.Diagrams.database.Setting;
import jp.melvono.hiron.Diagrams.util.MyPref;

/** The start: the launcher activity, with an empty database and with a stored station. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsWithEmptyDatabase() {
        // With no station stored, the bar holds only the register button, and the list and tap
        // explanation stay hidden.
        DiagramActivity main = Robolectric.buildActivity(DiagramActivity.class).setup().get();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.list).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.tap_explain).getVisibility());
        LinearLayout bar = main.findViewById(R.id.button_bar);
        assertEquals(1, bar.getChildCount());
        // The label keeps its leading and trailing spaces.
        assertEquals(" 時刻表登録 ", ((TextView) bar.getChildAt(0)).getText().toString());
    }

    @Test
    public void startsWithStoredStation() {
        // The delay moves the clock to Saturday 8:10, hence the (土曜) title.
        Setting setting = Fixtures.station(RuntimeEnvironment.getApplication(), "京王線 新宿", 7, 1,
                Fixtures.delayTo(2027, 6, 12, 8, 10));
        // The four trains are stored on every week code, so the list has four rows whatever the
        // day type.
        Fixtures.trains(RuntimeEnvironment.getApplication(), setting.getId(), Fixtures.ALL_WEEKS,
                "各停", "7:50", "急行", "8:05", "特急", "8:20", "各停", "8:35");
        MyPref.saveCurrent(RuntimeEnvironment.getApplication(), setting.getId());

        DiagramActivity main = Robolectric.buildActivity(DiagramActivity.class).setup().get();
        ListView list = main.findViewById(R.id.list);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("京王線 新宿(土曜)", ((TextView) main.findViewById(R.id.name)).getText().toString());
        assertEquals(4, list.getAdapter().getCount());
        // The first start shows the AdMob banner (ad status 1), which leaves the list room.
        assertTrue(list.getHeight() > 0);
    }
}
