/*
 * Counts down to a departure time given as "HH:MM" in the "line_time" extra. It shows minutes and
 * seconds and plays a sound at 10, 5, 4, 3, 2 and 1 minutes and at zero. A Handler subclass ticks
 * roughly once a second on the main thread and calls the static updateStopwatch, so the display
 * views, context and timing state are static fields shared between them. A departure more than 12
 * hours away turns the screen into a "boarded" mail shortcut with no countdown, and onDestroy
 * stops the ticks and releases the wake lock.
 */
package jp.melvono.hiron.Diagrams;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

import jp.melvono.hiron.Diagrams.util.MyAdMob;
import jp.melvono.hiron.Diagrams.util.MyPref;
import jp.melvono.hiron.Diagrams.util.Sound;

public final class TimerActivity extends Activity{
    TextView im_date;
    TextView im_time;
    /**
     * Static so that the static updateStopwatch can write to them; they are set only when a
     * countdown starts.
     */
    static TextView timer_m;
    static TextView timer_s;
    /**
     * startDate is the wall-clock millisecond of departure; zero means no countdown, which makes
     * handleMessage stop ticking.
     */
    static Boolean chronometer_running = false;
    static Long    splittime          = 0L;
    private static long startDate = 0;
    private static long stopDate  = 0;

    private static LoopEngine loopEngine = null;
    String station;
    String line_name;
    String line_time;
    /**
     * Seconds left when the screen opened; zero means no countdown is running, and onClickSendmail
     * then sends the "boarded" message.
     */
    static int timer_default = 0;
    static TextView tv_music0,tv_music1;
    PowerManager.WakeLock wakelock = null;
    private static Context context;
    MyAdMob myAdMob = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.timer);
        context = getApplicationContext();
        loopEngine = new LoopEngine();
        
        // インテント情報を読み込み
        Intent intent = getIntent();
        station = intent.getStringExtra("station");
        line_name = intent.getStringExtra("line_name");
        line_time = intent.getStringExtra("line_time");
        setTitle(getString(R.string.app_name)+":発車時刻までカウントダウン");
        String msg = "";
        if ( line_time!= null && line_time.length()>0 )
        {
            msg = line_time + "発";
            if ( line_name != null ) {
                msg += line_name + "まであと";
            }
        }
        ((TextView)findViewById(R.id.message)).setText(msg);

        // 現在時刻
        Calendar bef_date = Calendar.getInstance();
        // 発車時刻
        String[] time = line_time.split(":");
        
        int hour =  Integer.valueOf(time[0]);
        int minute = Integer.valueOf(time[1]);
        Calendar limit_date   = Calendar.getInstance();
        if ( hour>=0)
            limit_date.set(Calendar.HOUR_OF_DAY, hour);
        if ( minute>=0)
            limit_date.set(Calendar.MINUTE, minute);
        limit_date.set(Calendar.SECOND, 0);

        // Example: at 10:00:30 with line_time "10:05", the target is 10:05:00 and the result is
        // 270 s, shown as "4" and "30".
        timer_default = (int)((limit_date.getTime().getTime() - bef_date.getTime().getTime()) / (1000));
        // A time already past today is taken as tomorrow: at 10:00 with "09:00", -3600 s becomes
        // 82800 s.
        if ( timer_default < 0){
            // 丸１日加算する
            timer_default += 3600*24;
        }
        // Anything over 12 hours, such as 82800 s, turns off the countdown and relabels the mail
        // button.
        if ( timer_default > 3600*12){
            timer_default = 0;
            ((Button)findViewById(R.id.sendmail)).setText("乗ったよメール");
        }else{
            int min = timer_default/ 60;
            
            timer_m = ((TextView)findViewById(R.id.sw_min));
            timer_m.setText(String.valueOf(min));
            timer_s = ((TextView)findViewById(R.id.sw_sec));
            timer_s.setText(String.format("%02d",timer_default - min*60));
            
            PowerManager manager = (PowerManager) getSystemService(POWER_SERVICE);
            wakelock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Diagrams");
            // A partial wake lock keeps the CPU running so the countdown and its sounds continue
            // with the screen off. It is released when the countdown stops.
            wakelock.acquire();

            // The departure moment is rebuilt from now plus the rounded seconds, so the countdown
            // lands on a whole second.
            startDate = System.currentTimeMillis() + timer_default * 1000;

            loopEngine.startStopwatch();
        }
        CheckBox stop_offscreen = ((CheckBox) findViewById(R.id.stop_offscreen));
        if (MyPref.loadStopOffScreen(this)) {
            stop_offscreen.setChecked(true);
            setOffScreen(true);
        }
        stop_offscreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (stop_offscreen.isChecked()) {
                    setOffScreen(true);
                    MyPref.saveStopOffScreen(TimerActivity.this, true);
                } else {
                    setOffScreen(false);
                    MyPref.saveStopOffScreen(TimerActivity.this, false);
                }
            }
        });

        myAdMob = new MyAdMob();
        myAdMob.show_admob(this, (LinearLayout)findViewById(R.id.AdMob));
    }
    /**
     * Keeps the screen on while on is true; the checkbox choice is stored so that the next timer
     * opens the same way.
     */
    private void setOffScreen(Boolean on) {
        if (on) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
    
    // カウント中のタイマを止める。
    public void pauseStopWatch(){
        // Does nothing when no countdown is running.
        if( timer_default == 0)
            return;
        if (loopEngine != null && loopEngine.isUpdate) {
            stopDate = System.currentTimeMillis();
            loopEngine.stopStopwatch();
        }
    }
    // メインスレッド(UIスレッド)で動く
    public static void updateStopwatch() {
        long localMilliSec = startDate - System.currentTimeMillis();
        if ( localMilliSec <= 0L )
        {
            loopEngine.stopStopwatch();
            Sound.timer(context, R.raw.timer_0);
            timer_default = 0;
        }
        
        // Java division truncates toward zero, so 270500 ms shows 4 min 30 s.
        int localMinute = (int) (localMilliSec / 1000L / 60L);
        int localSecond = (int) (localMilliSec / 1000L % 60L);

        timer_m.setText(String.valueOf(localMinute));
        timer_s.setText(String.format("%1$02d", localSecond));
        
        // Alerts fire only on the tick whose seconds part reads 0.
        if ( localSecond == 0)
        {
            // 1分前、2分前、3分前、4分前、5分前、10分前読み上げ
            if ( localMinute == 1)
                Sound.timer(context, R.raw.timer_1);
            if ( localMinute == 2)
                Sound.timer(context, R.raw.timer_2);
            if ( localMinute == 3)
                Sound.timer(context, R.raw.timer_3);
            if ( localMinute == 4)
                Sound.timer(context, R.raw.timer_4);
            if ( localMinute == 5)
                Sound.timer(context, R.raw.timer_5);
            if( localMinute == 10)
                Sound.timer(context, R.raw.timer_10);
        }
    }
    public void onClickExit(View view){
        finish();
    }
    public void onClickSendmail(View view){
        Intent intent = new Intent(this, AddressListActivity.class);
        intent.putExtra("station", station);
        intent.putExtra("line_name", line_name);
        intent.putExtra("line_time", line_time);
        if ( timer_default == 0)
            intent.putExtra("message", "乗ったよ");
        else
            intent.putExtra("message", "乗るよ");
        startActivity(intent);
    }

    /**
     * Drives the ticks on the thread that created it, which is the main thread because onCreate
     * builds it.
     */
    class LoopEngine extends Handler{

        public boolean isUpdate;
        public void startStopwatch(){
            isUpdate = true;
            // The first tick runs at once, in the caller's thread.
            this.handleMessage(new Message());
        }
        public void stopStopwatch(){
            isUpdate = false;
            // The countdown has stopped, so the CPU may sleep again.
            if (wakelock != null && wakelock.isHeld()) wakelock.release();
        }
        @Override
        public void handleMessage(Message msg) {
            // Drops any queued tick so only one is pending at a time.
            removeMessages(0);

            if ( startDate == 0){
                isUpdate = false;
            }else if (isUpdate) {
                TimerActivity.updateStopwatch();
                // Next tick in 950 ms, slightly under a second, so no displayed second is skipped.
                this.sendMessageDelayed(obtainMessage(0),1000-50);
            }
        }
    };

    /**
     * Stops the ticks and clears the static times to zero, so a stray queued tick finds startDate
     * at 0 and stops. The wake lock is released here as well as in stopStopwatch, in case the
     * engine was never created.
     */
    private void finish_task(){
        stopDate = System.currentTimeMillis();
        if (null != loopEngine){
            loopEngine.stopStopwatch();
        }
        startDate = 0;
        stopDate = 0;
        if (wakelock != null && wakelock.isHeld())
        {
            wakelock.release();
        }
    }
    @Override
    public void onDestroy(){
        finish_task();
        if (myAdMob != null) { myAdMob.destroy(); }
        super.onDestroy();
    }

}
