/*
 * Drives station registration and editing from the main screen. Robolectric does not run started
 * activities by itself, so each test takes the intent an activity started, builds the next
 * activity from it, and hands results back with receiveResult. The path is: keyword dialog, then
 * SearchActivity, then SettingActivity. Fetches run on worker threads and are awaited with
 * Fixtures.waitFor. The refresh test breaks connections by changing the http.proxyPort system
 * property.
 */
package jp.melvono.hiron.Diagrams;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import jp.melvono.hiron.Diagrams.database.Setting;
import jp.melvono.hiron.Diagrams.database.SettingDataSource;
import jp.melvono.hiron.Diagrams.database.TimeTable;
import jp.melvono.hiron.Diagrams.database.TimeTableDataSource;
import jp.melvono.hiron.Diagrams.util.MyPref;

/** J2 registering a station through the search server, J3 editing it; the stub server runs. */
@RunWith(RobolectricTestRunner.class)
public class StationTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The last bar button is the register button, whether or not stations exist. The dialog is
     * returned so callers can check whether it stayed open.
     */
    private static AlertDialog keywordDialog(DiagramActivity main, String keyword) {
        LinearLayout bar = main.findViewById(R.id.button_bar);
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.uim_text)).setText(keyword);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    /**
     * The intent the activity passed to setResult, which is handed on to the activity that started
     * it.
     */
    private static Intent result(Activity activity) {
        return shadowOf(activity).getResultIntent();
    }

    /**
     * All rows of one station for one week code, read through a fresh data source.
     */
    private List<TimeTable> trains(int settingId, int week) {
        TimeTableDataSource source = new TimeTableDataSource(context);
        source.open();
        List<TimeTable> list = source.getAllTimeTable(settingId, week);
        source.close();
        return list;
    }

    @Test
    public void registersStationFromSearch() throws Exception {
        DiagramActivity main = Robolectric.buildActivity(DiagramActivity.class).setup().get();
        keywordDialog(main, "新宿");
        // Main started SearchActivity for a result; its intent builds the search activity here.
        Intent toSearch = shadowOf(main).getNextStartedActivityForResult().intent;

        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, toSearch).setup().get();
        ListView candidates = search.findViewById(R.id.list);
        // Two candidates first. Picking one shows its name and replaces the list with three
        // entries. Picking the second entry starts SettingActivity with the url and name extras.
        assertEquals(2, candidates.getAdapter().getCount());
        shadowOf(candidates).performItemClick(0);
        assertEquals("新宿", ((TextView) search.findViewById(R.id.name)).getText().toString());
        assertEquals(3, candidates.getAdapter().getCount());
        shadowOf(candidates).performItemClick(1);
        Intent toSetting = shadowOf(search).getNextStartedActivityForResult().intent;
        assertEquals("&stationCode=200&code=2002", toSetting.getStringExtra("url"));
        assertEquals("小田急小田原線 新宿 小田原方面", toSetting.getStringExtra("name"));

        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, toSetting).setup().get();
        // Registering fetches on a worker thread, and the activity finishes when the fetch is
        // done.
        setting.onClick_regist(null);
        Fixtures.waitFor(setting::isFinishing);
        // Search finishes once it gets the setting's result, and then passes its own result on to
        // main.
        shadowOf(search).receiveResult(toSetting, Activity.RESULT_OK, result(setting));
        assertTrue(search.isFinishing());
        shadowOf(main).receiveResult(toSearch, Activity.RESULT_OK, result(search));

        LinearLayout bar = main.findViewById(R.id.button_bar);
        // The new station plus the register button.
        assertEquals(2, bar.getChildCount());
        assertEquals("小田急小田原線 新宿 …", ((TextView) bar.getChildAt(0)).getText().toString());
        assertTrue(((TextView) main.findViewById(R.id.name)).getText().toString().startsWith("小田急小田原線 新宿 小田原方面("));
        // Each station button's tag holds its id as a String.
        int id = Integer.parseInt((String) bar.getChildAt(0).getTag());
        // The fetch stored trains for all three week codes.
        for (int week = 0; week < 3; week++) {
            assertFalse(trains(id, week).isEmpty());
        }
        assertEquals("急行 小田原", trains(id, 0).get(0).getLine());
        assertEquals("5:00", trains(id, 0).get(0).getTime());
        ListView list = main.findViewById(R.id.list);
        assertTrue(list.getAdapter().getCount() > 10);
    }

    @Test
    public void emptyKeywordIsRefused() {
        DiagramActivity main = Robolectric.buildActivity(DiagramActivity.class).setup().get();
        // An empty keyword shows a toast, keeps the dialog open and starts nothing.
        AlertDialog dialog = keywordDialog(main, "");
        assertEquals("駅名が入力されていません", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void unknownStationClosesSearch() {
        // SearchActivity reads the keyword extra itself, so it can be built without the main
        // screen.
        Intent intent = new Intent(context, SearchActivity.class).putExtra("keyword", "存在しない駅");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        assertEquals("該当する駅は\nありませんでした", ShadowToast.getTextOfLatestToast());
        assertTrue(search.isFinishing());
    }

    /**
     * A long press on a bar button starts SettingActivity for a result. The editor is built from
     * that intent.
     */
    private SettingActivity openSetting(DiagramActivity main, int position) {
        LinearLayout bar = main.findViewById(R.id.button_bar);
        bar.getChildAt(position).performLongClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
    }

    /**
     * getView builds a fresh row, and its click opens the line dialog. A null alias leaves the
     * alias as it is, and toggleShow flips the checkbox once. Idling lets the work posted after OK
     * run.
     */
    private static void editLine(ListView lines, int position, String alias, boolean toggleShow) {
        lines.getAdapter().getView(position, null, lines).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (alias != null) ((EditText) dialog.findViewById(R.id.alias)).setText(alias);
        if (toggleShow) dialog.findViewById(R.id.checkbox).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns null once the station is deleted, as the refresh test asserts.
     */
    private Setting stored(int id) {
        SettingDataSource source = new SettingDataSource(context);
        source.open();
        Setting setting = source.getSetting(id);
        source.close();
        return setting;
    }

    @Test
    public void editsStationAndItsLines() {
        // 新宿 has priority 1 and 東京 priority 2, so 新宿 starts first in the bar.
        Setting shinjuku = Fixtures.station(context, "新宿", 0, 1, 0);
        Fixtures.station(context, "東京", 3, 2, 0);
        Fixtures.trains(context, shinjuku.getId(), Fixtures.ALL_WEEKS, "各停", "10:00", "快速", "10:30");
        MyPref.saveCurrent(context, shinjuku.getId());
        DiagramActivity main = Robolectric.buildActivity(DiagramActivity.class).setup().get();

        SettingActivity edit = openSetting(main, 0);
        assertEquals("新宿", ((EditText) edit.findViewById(R.id.name)).getText().toString());
        ((EditText) edit.findViewById(R.id.name)).setText("新宿駅");
        ((EditText) edit.findViewById(R.id.delay)).setText("5");
        // Two presses raise the priority from 1 to 3. That puts 新宿駅 behind 東京 (2) in the bar.
        edit.onClick_up_btn(null);
        edit.onClick_up_btn(null);
        edit.findViewById(R.id.subject_color_view).performClick();
        // The sixth colour swatch is stored as color 6.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.color6).performClick();
        edit.onClick_regist(null);
        assertTrue(edit.isFinishing());
        // Handing the result to main rebuilds its bar from the database.
        shadowOf(main).receiveResult(edit.getIntent(), Activity.RESULT_OK, result(edit));

        Setting saved = stored(shinjuku.getId());
        assertEquals("新宿駅", saved.getName());
        assertEquals(5, saved.getDelay());
        assertEquals(3, saved.getPriority());
        assertEquals(6, saved.getColor());
        LinearLayout bar = main.findViewById(R.id.button_bar);
        assertEquals("東京", ((TextView) bar.getChildAt(0)).getText().toString());
        assertEquals("新宿駅", ((TextView) bar.getChildAt(1)).getText().toString());
        assertEquals(0xffffffff, ((TextView) bar.getChildAt(1)).getCurrentTextColor());

        // line list: an alias for 各停, 快速 hidden
        edit = openSetting(main, 1);
        // The station has trains, so its line list is shown with its two lines, 各停 and 快速.
        assertEquals(android.view.View.VISIBLE, edit.findViewById(R.id.list_parent).getVisibility());
        ListView lines = edit.findViewById(R.id.list);
        assertEquals(2, lines.getAdapter().getCount());
        // Row 0 (各停) gets the alias 普通, and row 1 (快速) has its show box flipped off.
        editLine(lines, 0, "普通", false);
        editLine(lines, 1, null, true);
        // Back finishes the editor with a result. Main then lists only the 10:00 train, under the
        // alias 普通.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(edit.isFinishing());
        shadowOf(main).receiveResult(edit.getIntent(), Activity.RESULT_OK, result(edit));
        ListView list = main.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("普通", ((java.util.Map<?, ?>) list.getAdapter().getItem(0)).get("line"));
    }

    @Test
    public void refreshFetchesAgainAndDeleteRemoves() throws Exception {
        // One old train on each week code, which the tests check for after the failed refresh.
        Setting keio = Fixtures.station(context, "京王線", 0, 1, 0);
        Fixtures.trains(context, keio.getId(), Fixtures.ALL_WEEKS, "古い列車", "10:00");
        MyPref.saveCurrent(context, keio.getId());
        DiagramActivity main = Robolectric.buildActivity(DiagramActivity.class).setup().get();

        // the server cannot be reached: the trains stay, and the failure is told
        SettingActivity edit = openSetting(main, 0);
        // The current value is kept. Port 1 makes the refresh fail to connect, and the finally
        // block restores the value so the next refresh gets through.
        String stub = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1");
        try {
            edit.onClick_update(null);
            Fixtures.waitFor(edit::isFinishing);
        } finally {
            System.setProperty("http.proxyPort", stub);
        }
        assertEquals(context.getString(R.string.cant_connect), ShadowToast.getTextOfLatestToast());
        // Even a failed refresh finishes the editor, with action 1 in its result.
        assertEquals(1, result(edit).getIntExtra("action", -1));
        for (int week = 0; week < 3; week++) {
            assertEquals("古い列車", trains(keio.getId(), week).get(0).getLine());
        }

        edit = openSetting(main, 0);
        // With the port restored the refresh succeeds and replaces the old rows: the first is now
        // 特急 京王八王子 and the last leaves at 0:21.
        edit.onClick_update(null);
        Fixtures.waitFor(edit::isFinishing);
        assertEquals("特急 京王八王子", trains(keio.getId(), 0).get(0).getLine());
        assertEquals("0:21", trains(keio.getId(), 0).get(trains(keio.getId(), 0).size() - 1).getTime());

        edit = openSetting(main, 0);
        // Deleting asks for confirmation. Its handler runs on the main looper, hence the idle.
        edit.onClick_delete(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(edit.isFinishing());
        shadowOf(main).receiveResult(edit.getIntent(), Activity.RESULT_OK, result(edit));
        assertNull(stored(keio.getId()));
        assertTrue(trains(keio.getId(), -1).isEmpty());
        // Only the register button is left.
        assertEquals(1, ((LinearLayout) main.findViewById(R.id.button_bar)).getChildCount());
    }

    @Test
    public void oldTimeStationUrlIsNotFetched() {
        Setting old = Fixtures.station(context, "旧形式", 0, 1, 0);
        // station always stores the code-style url, so the row is rewritten in the old path form.
        old.setUrl("./TimeStation/123.html");
        SettingDataSource source = new SettingDataSource(context);
        source.open();
        source.updateSetting(old);
        source.close();
        Fixtures.trains(context, old.getId(), Fixtures.ALL_WEEKS, "各停", "10:00");

        Intent intent = new Intent(context, SettingActivity.class).putExtra("id", old.getId());
        SettingActivity edit = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        // The old url is refused with a dialog, synchronously. The editor stays open and the
        // stored trains are not touched.
        edit.onClick_update(null);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("仕様変更のため"));
        assertFalse(edit.isFinishing());
        assertEquals("各停", trains(old.getId(), 0).get(0).getLine());
    }
}
