/*
 * Plays short sound effects and sets the ringer stream volume through the system AudioManager.
 * timer and pon share one gate: they play only when the ringer mode is neither silent nor vibrate,
 * and then at half the player's volume on both channels.
 */
package jp.melvono.hiron.Diagrams.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import jp.melvono.hiron.Diagrams.R;

public class Sound {

    /** Releases each player once its sound has played. */
    private static final MediaPlayer.OnCompletionListener RELEASE = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            mp.release();
        }
    };

    /*
     * 着信音の音量を50%に設定
     */
    public static void setVolume(Context con){
        AudioManager am = (AudioManager )con.getSystemService(Context.AUDIO_SERVICE);

        // Half of the stream's highest volume index; flag 0 asks for no volume UI or sound
        // feedback.
        am.setStreamVolume(AudioManager.STREAM_RING, am.getStreamMaxVolume(AudioManager.STREAM_RING) / 2, 0);
    }

    /*
     * タイマー等で来る音
     * 指定した音を50%の音量で鳴らす（マナーモード時は鳴らさない）
     */
    public static void timer(Context con, int rawId){
        AudioManager am = (AudioManager) con.getSystemService(Context.AUDIO_SERVICE);

        int ringer = am.getRingerMode();

        if (ringer != AudioManager.RINGER_MODE_SILENT && ringer != AudioManager.RINGER_MODE_VIBRATE){
            MediaPlayer mp = MediaPlayer.create(con, rawId);
            // This scales only this player's output for left and right; no system stream volume is
            // changed.
            mp.setVolume(0.5f, 0.5f);
            mp.setOnCompletionListener(RELEASE);
            mp.start();
        }
    }

    /*
     * 確定音
     */
    public static void pon(Context con){
        AudioManager am = (AudioManager) con.getSystemService(Context.AUDIO_SERVICE);

        int ringer = am.getRingerMode();

        if (ringer != AudioManager.RINGER_MODE_SILENT && ringer != AudioManager.RINGER_MODE_VIBRATE){
            MediaPlayer mp = MediaPlayer.create(con, R.raw.pon);
            mp.setVolume(0.5f, 0.5f);
            mp.setOnCompletionListener(RELEASE);
            mp.start();
        }
    }
}
