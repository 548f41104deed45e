/*
 * Each test starts from setUp: one current station, 新宿, with trains at 0:00 and 10:05 on every
 * week code. setUp also registers the app's sound resources with ShadowMediaPlayer, and every
 * player created is recorded. Tests cover the one-train edit dialog, the TimerActivity countdown,
 * the list tap settings, the about dialog and the banner. TimerActivity keeps its target time in a
 * static field, which countdownAt sets by reflection and then drives updateStopwatch directly.
 */
package jp.melvono.hiron.Diagrams;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import jp.melvono.hiron.Diagrams.database.Setting;
import jp.melvono.hiron.Diagrams.database.TimeTable;
import jp.melvono.hiron.Diagrams.database.TimeTableDataSource;
import jp.melvono.hiron.Diagrams.util.AdMobStatus;
import jp.melvono.hiron.Diagrams.util.MyPref;

/** J4 editing a train, J5 the countdown, J7 LINE from the list, J8 tap actions, J9 about, J15 ads. */
@RunWith(RobolectricTestRunner.class)
public class TrainActionsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private Setting station;
    /**
     * Shadows in creation order; the index assertions in the sound test depend on that order.
     */
    private final List<ShadowMediaPlayer> sounds = new ArrayList<>();

    @Before
    public void setUp() {
        station = Fixtures.station(context, "新宿", 0, 1, 0);
        // Stored and listed in time order, so index 0 is 0:00 and index 1 is 10:05.
        Fixtures.trains(context, station.getId(), Fixtures.ALL_WEEKS, "各停", "0:00", "快速", "10:05");
        MyPref.saveCurrent(context, station.getId());
        // Each raw sound gets media info so ShadowMediaPlayer accepts its resource URI as a data
        // source.
        for (int raw : new int[] {R.raw.timer_0, R.raw.timer_1, R.raw.timer_2, R.raw.timer_3,
                R.raw.timer_4, R.raw.timer_5, R.raw.timer_10, R.raw.pon}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + raw),
                    new ShadowMediaPlayer.MediaInfo());
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
    }

    /**
     * A new main activity on each call, so settings saved earlier in a test are read again.
     */
    private DiagramActivity main() {
        return Robolectric.buildActivity(DiagramActivity.class).setup().get();
    }

    private static String title(DiagramActivity main) {
        return ((TextView) main.findViewById(R.id.name)).getText().toString();
    }

    /**
     * Dialog button clicks are delivered through the main looper's handler, so their effects show
     * only after idling.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Calls the long-click listener directly on a fresh activity's list with a null view. The
     * dialog it opens is then read back.
     */
    private AlertDialog longTap(int position) {
        ListView list = main().findViewById(R.id.list);
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void longTapEditsOneTrain() {
        // Row 1 is 快速 at 10:05. Hour up gives 11 and minute down gives 04, padded to two digits.
        AlertDialog dialog = longTap(1);
        TextView hour = dialog.findViewById(R.id.hour);
        TextView min = dialog.findViewById(R.id.min);
        EditText name = dialog.findViewById(R.id.name);
        assertEquals("快速", name.getText().toString());
        dialog.findViewById(R.id.up_btn_hour).performClick();
        dialog.findViewById(R.id.down_btn_min).performClick();
        assertEquals("11", hour.getText().toString());
        assertEquals("04", min.getText().toString());

        // an empty name is put back, and nothing is saved
        name.setText("  ");
        // A blank name is rejected: the old name comes back, the dialog stays open, and the row
        // still says 10:05.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("快速", name.getText().toString());
        assertTrue(dialog.isShowing());
        assertEquals("10:05", stored(1).getTime());

        name.setText("急行");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("11:04", stored(1).getTime());
        assertEquals("急行", stored(1).getLine());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void editLimitsHourAndMinute() {
        // Row 0 is 0:00. Down at 0 and 00 changes nothing. Up at 28 and 59 also changes nothing,
        // so hours run from 0 to 28 and minutes from 0 to 59.
        AlertDialog dialog = longTap(0);
        TextView hour = dialog.findViewById(R.id.hour);
        TextView min = dialog.findViewById(R.id.min);
        dialog.findViewById(R.id.down_btn_hour).performClick();
        dialog.findViewById(R.id.down_btn_min).performClick();
        assertEquals("0", hour.getText().toString());
        assertEquals("00", min.getText().toString());
        hour.setText("28");
        min.setText("59");
        dialog.findViewById(R.id.up_btn_hour).performClick();
        dialog.findViewById(R.id.up_btn_min).performClick();
        assertEquals("28", hour.getText().toString());
        assertEquals("59", min.getText().toString());
    }

    /**
     * Reads one row of week 0 by position, relying on the stored order 0:00 then 10:05.
     */
    private TimeTable stored(int index) {
        TimeTableDataSource source = new TimeTableDataSource(context);
        source.open();
        TimeTable train = source.getAllTimeTable(station.getId(), 0).get(index);
        source.close();
        return train;
    }

    /**
     * Formats now plus the offset as H:MM with no leading zero on the hour, as train times are
     * stored. For example, 9:58 plus 30 gives "10:28". Calendar.add carries across midnight.
     */
    private static String hhmm(int minutesFromNow) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, minutesFromNow);
        return String.format("%d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
    }

    /**
     * The same three extras the list's short tap passes.
     */
    private TimerActivity timer(String time) {
        Intent intent = new Intent(context, TimerActivity.class)
                .putExtra("station", "新宿(平日)").putExtra("line_name", "快速").putExtra("line_time", time);
        return Robolectric.buildActivity(TimerActivity.class, intent).setup().get();
    }

    private static int shownMinutes(TimerActivity timer) {
        return Integer.parseInt(((TextView) timer.findViewById(R.id.sw_min)).getText().toString());
    }

    @Test
    public void shortTapCountsDownAndMails() {
        DiagramActivity main = main();
        ListView list = main.findViewById(R.id.list);
        // By default a short tap opens the timer with the shown title and the train's time.
        shadowOf(list).performItemClick(1);
        Intent toTimer = shadowOf(main).getNextStartedActivity();
        assertEquals(TimerActivity.class.getName(), toTimer.getComponent().getClassName());
        assertEquals(title(main), toTimer.getStringExtra("station"));
        assertEquals("10:05", toTimer.getStringExtra("line_time"));

        TimerActivity timer = timer(hhmm(30));
        // hhmm drops the seconds, so the target can be up to a minute short of 30.
        assertTrue(shownMinutes(timer) == 29 || shownMinutes(timer) == 30);
        timer.findViewById(R.id.sendmail).performClick();
        Intent mail = shadowOf(timer).getNextStartedActivity();
        assertEquals(AddressListActivity.class.getName(), mail.getComponent().getClassName());
        assertEquals("新宿(平日)", mail.getStringExtra("station"));
        assertEquals("快速", mail.getStringExtra("line_name"));
        assertEquals("乗るよ", mail.getStringExtra("message"));
        // Checking the keep-screen-on box is saved, and the next timer reads it back and sets the
        // window flag.
        timer.findViewById(R.id.stop_offscreen).performClick();
        timer.onClickExit(null);
        assertTrue(timer.isFinishing());

        // the keep-screen-on box is remembered
        TimerActivity next = timer(hhmm(30));
        assertTrue(((CheckBox) next.findViewById(R.id.stop_offscreen)).isChecked());
        assertTrue((next.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void pastTimeCountsToNextDayAndOver12HoursIsDeparted() {
        // 13 h ago is 11 h away tomorrow
        int minutes = shownMinutes(timer(hhmm(-13 * 60)));
        // 13 hours back is read as tomorrow, 11 hours (660 minutes) ahead. The seconds dropped by
        // hhmm and the clock moving can take off up to two minutes.
        assertTrue(minutes >= 11 * 60 - 2 && minutes <= 11 * 60);

        // One hour past is inside 12 hours, so the train counts as departed, with the past-tense
        // button label and message.
        TimerActivity departed = timer(hhmm(-60));
        assertEquals("乗ったよメール", ((Button) departed.findViewById(R.id.sendmail)).getText().toString());
        departed.onClickSendmail(null);
        assertEquals("乗ったよ", shadowOf(departed).getNextStartedActivity().getStringExtra("message"));
    }

    /**
     * startDate is static, so setLong takes null. It is set to now plus millisLeft, and one
     * updateStopwatch call then acts on that remaining time.
     */
    private static void countdownAt(long millisLeft) throws Exception {
        Field start = TimerActivity.class.getDeclaredField("startDate");
        start.setAccessible(true);
        start.setLong(null, System.currentTimeMillis() + millisLeft);
        TimerActivity.updateStopwatch();
    }

    @Test
    public void soundsAtMinuteMarksUnlessSilent() throws Exception {
        TimerActivity timer = timer(hhmm(30));
        sounds.clear();
        // The extra 500 ms keeps each whole-minute mark in place despite the time that passes
        // before the update. Marks at 5 and 10 minutes create players; 6 minutes creates none, so
        // there are two players.
        countdownAt(5 * 60000 + 500);
        countdownAt(6 * 60000 + 500);
        countdownAt(10 * 60000 + 500);
        assertEquals(2, sounds.size());
        assertEquals(R.raw.timer_5, sounds.get(0).getSourceResId());
        assertEquals(R.raw.timer_10, sounds.get(1).getSourceResId());
        // A finished sound releases its player, which the shadow reports as END.
        sounds.get(0).invokeCompletionListener(); // the sound has played
        assertEquals(ShadowMediaPlayer.State.END, sounds.get(0).getState());

        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // In vibrate mode the 1-minute mark creates no player.
        countdownAt(60000 + 500);
        assertEquals(2, sounds.size());

        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // Past the target the zero sound plays, as the third player. The mail then says the train
        // has gone.
        countdownAt(-1);
        assertEquals(R.raw.timer_0, sounds.get(2).getSourceResId());
        timer.onClickSendmail(null);
        assertEquals("乗ったよ", shadowOf(timer).getNextStartedActivity().getStringExtra("message"));
    }

    @Test
    public void lineFromTheList() {
        // With short tap value 2, the tap starts an intent whose data URI ends in the message:
        // title, line, time and 発 電車に乗ったよ.
        MyPref.saveShortTap(context, 2);
        DiagramActivity main = main();
        shadowOf((ListView) main.findViewById(R.id.list)).performItemClick(0);
        Intent line = shadowOf(main).getNextStartedActivity();
        assertEquals(title(main) + " 各停 0:00発 電車に乗ったよ", line.getData().getLastPathSegment());
    }

    @Test
    public void tapActionsAreSavedOrCancelled() {
        DiagramActivity main = main();
        // The default labels: timer for a short tap, time edit for a long one.
        assertEquals("タイマー", ((TextView) main.findViewById(R.id.shorttap)).getText().toString());
        assertEquals("時刻修正", ((TextView) main.findViewById(R.id.longtap)).getText().toString());
        shadowOf(main).clickMenuItem(R.id.menu_listtap);
        Intent toTaps = shadowOf(main).getNextStartedActivityForResult().intent;

        SettingListTapActivity taps = Robolectric.buildActivity(SettingListTapActivity.class, toTaps).setup().get();
        assertEquals(R.id.shorttap_to_timer, ((RadioGroup) taps.findViewById(R.id.shorttap)).getCheckedRadioButtonId());
        assertEquals(R.id.longtap_to_edit, ((RadioGroup) taps.findViewById(R.id.longtap)).getCheckedRadioButtonId());
        ((RadioGroup) taps.findViewById(R.id.shorttap)).check(R.id.shorttap_to_mail);
        ((RadioGroup) taps.findViewById(R.id.longtap)).check(R.id.longtap_to_line);
        // OK saves the choices and sets a result. Handing it to main relabels both taps.
        taps.onClickOk(null);
        shadowOf(main).receiveResult(toTaps, shadowOf(taps).getResultCode(), shadowOf(taps).getResultIntent());
        assertEquals("メール", ((TextView) main.findViewById(R.id.shorttap)).getText().toString());
        assertEquals("LINE", ((TextView) main.findViewById(R.id.longtap)).getText().toString());
        ListView list = main.findViewById(R.id.list);
        shadowOf(list).performItemClick(1);
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(AddressListActivity.class.getName(), mail.getComponent().getClassName());
        // Which message is sent depends on whether 10:05 has already passed on the real clock, so
        // either is accepted.
        assertTrue(mail.getStringExtra("message").matches("乗るよ|乗ったよ"));

        SettingListTapActivity cancelled = Robolectric.buildActivity(SettingListTapActivity.class).setup().get();
        ((RadioGroup) cancelled.findViewById(R.id.shorttap)).check(R.id.shorttap_to_line);
        // Cancel returns RESULT_CANCELED, and the short tap keeps the value it had before the
        // cancelled change.
        cancelled.onClickCancel(null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        assertEquals(1, MyPref.loadShortTap(context));
    }

    @Test
    public void aboutDialogOpensStoreUsageAndBoard() {
        DiagramActivity main = main();
        shadowOf(main).clickMenuItem(R.id.about);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("電車時刻表 Ver.1.5.0", shadowOf(about).getTitle().toString());
        // Each button's handler starts its activity through the main looper, so each click is
        // followed by an idle before the intent is read.
        about.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("http://play.google.com/store/apps/details?id=jp.melvono.hiron.Diagrams",
                shadowOf(main).getNextStartedActivity().getDataString());
        about.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
        about.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(BBSActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bannersAlternateBetweenNetworks() {
        // The first banner load shows one child and sets the order status to 2. The next activity
        // then shows an empty banner and sets it back to 1, so the status alternates between
        // loads.
        LinearLayout first = main().findViewById(R.id.AdMob);
        assertEquals(View.VISIBLE, first.getVisibility());
        assertEquals(1, first.getChildCount());
        assertEquals(2, AdMobStatus.loadListOrderStatus(context));
        LinearLayout second = Robolectric.buildActivity(SettingListTapActivity.class).setup().get().findViewById(R.id.AdMob);
        assertEquals(0, second.getChildCount());
        assertEquals(1, AdMobStatus.loadListOrderStatus(context));

        // A null active network means offline, and the banner container is then hidden and left
        // empty.
        shadowOf((android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LinearLayout offline = main().findViewById(R.id.AdMob);
        assertEquals(View.GONE, offline.getVisibility());
        assertEquals(0, offline.getChildCount());
    }
}
