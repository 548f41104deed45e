/*
 * Downloads a station's timetable from a web service and replaces the rows stored for one setting.
 * get checks connectivity, then inside one database transaction deletes the setting's rows and
 * calls get_one for weekday, Saturday and holiday (week codes 0, 1, 2); each get_one reads the
 * reply with a custom newline reader and inserts line/time pairs. The shared fetched flag is
 * passed to endTransaction, and cantConnect posts failure toasts to the main thread.
 */
package jp.melvono.hiron.Diagrams.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import jp.melvono.hiron.Diagrams.R;
import jp.melvono.hiron.Diagrams.database.TimeTable;
import jp.melvono.hiron.Diagrams.database.TimeTableDataSource;

public class GetTable {

	String get_from = "http://diagrams-host.example/ekitan/gettable.php";

	String url = null;
	/** Set false when a download fails; the timetable stored before is then kept. */
	Boolean fetched = true;

    private final String USER_AGENT = "Mozilla/5.0";
	/**
	 * Relaxes StrictMode only for the constructing thread, so network use on it is not flagged.
	 */
	public GetTable() {
        // ベリーションによって処理を切り替える
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
	}

	/**
	 * With no active network, or one that is not connected, only the toast is shown and stored
	 * rows are untouched.
	 */
	public void get(Context context,String station,int settingId) {

		ConnectivityManager cmgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ninfo = cmgr.getActiveNetworkInfo();

		if (ninfo != null) {
			if (ninfo.isConnected()) {

				TimeTableDataSource datasource;
				datasource = new TimeTableDataSource(context);
				datasource.open();
				// The delete and all three downloads run inside this one transaction, whose
				// outcome is decided by the fetched value given to endTransaction.
				datasource.beginTransaction();
				datasource.deleteTimeTable(settingId);

				get_one(datasource, context, station,settingId, 0);
				get_one(datasource, context, station,settingId, 1);
				get_one(datasource, context, station,settingId, 2);
				datasource.endTransaction(fetched);
				datasource.close();
			} else {
				cantConnect(context);
			}
		} else {
			cantConnect(context);
		}
	}

	/** Shows the failure on the main thread, since get also runs on a worker thread. */
	private void cantConnect(final Context context) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, context.getString(R.string.cant_connect), Toast.LENGTH_LONG).show();
			}
		});
	}

	private void get_one(TimeTableDataSource datasource,Context context, String station, int settingId, int get_week) {

		ExtensionBufferedReader in;
		HttpURLConnection http;
		// get_week maps to the server's dateGroup names; any other value leaves week empty.
		String week = "";
        switch (get_week) {
        case 0:
       		week = "weekday";
       		break;
        case 1:
       		week = "saturday";
       		break;
        case 2:
       		week = "holiday";
       		break;
        }
		station = station + "&dateGroup=" + week;
        // result - サーバーから送られた文字列のまま
        List<String> res_all = new ArrayList<String>();
		// URLに接続
		try {
            // The dateGroup suffix is part of the encoded string, so it travels inside the sta
            // value with & and = percent-encoded.
            url = get_from + "?sta=" + URLEncoder.encode(station, "UTF-8");

            URL uurl = new URL(url);
            http = (HttpURLConnection) uurl.openConnection();

            // HTTPリクエスト送信の開始
            http.setRequestMethod("GET");

            // リクエストのヘッダー
            http.setRequestProperty("User-Agent", USER_AGENT);
            http.setRequestProperty("Accept-Charset", "UTF-8");
            // サーバーから結果をもらう
            in = new ExtensionBufferedReader(new InputStreamReader( http.getInputStream()) );
            // 行区切りで文字列を取得
            String res_line;
            while ((res_line = in.readLine('\n')) != null) {
                    res_all.add(res_line);
            }
            in.close();

		} catch (Exception e) {
			// Returns before inserting anything for this week code.
			fetched = false;
			cantConnect(context);
			return;
		}

		String line;
		String time;
        // 路線と時刻が交互に並んでいる
        for ( int i=0; i < res_all.size(); i++ ) {

        	// Elements are consumed in pairs, line then time, by advancing i inside the body; with
        	// an odd count the last get(++i) throws, the empty catch drops the item and the loop
        	// ends. Insert errors are swallowed the same way.
        	TimeTable item = new TimeTable();
            try {
                line = res_all.get(i);
                item.setLine(line);

                time = res_all.get(++i);
                item.setTime(time);

                item.setSettingId(settingId);
                item.setWeek(get_week);
                datasource.createTimeTable(item);

            } catch (Exception e) {

            }
        }

	}


    /**
     * Unlike the usual readLine, readLine(terminal) drops the terminal and returns an empty string
     * between two terminals, e.g. 'a\n\nb' yields 'a', '', 'b', then null.
     */
    class ExtensionBufferedReader extends BufferedReader {
        public ExtensionBufferedReader(Reader in) {
            super(in);
        }
        public ExtensionBufferedReader(Reader in, int sz) {
            super(in, sz);
        }
        // 区切り文字を指定できるreadLine
        public String readLine(char terminal) throws IOException {
            StringBuffer bufStr = new StringBuffer();
            try {
                int charInt;
                // １文字ずつ取得し、指定された文字の場合は終端記号として、
                // 文字列を返す。
                while ((charInt = this.read()) >= 0) {
                    char charCode = (char) charInt;
                    if (charCode == terminal){
                        return bufStr.toString();
                    } else {
                        bufStr.append(charCode);
                    }
                }
            } catch (IOException e) {
                throw e;
            }
            // Text after the last terminal is still returned; null only once the stream is
            // exhausted with nothing read.
            if (bufStr.length() == 0) {
                return null;
            } else {
                return bufStr.toString();
            }
        }
    }
}
