/*
 * Talks to a message-board web service over HTTP: list fetches posts and turns each tab-ended
 * record into a map with date, user, title and message, while insert form-posts a new message and
 * reports the server's numeric answer. Both send the fixed application number and User-Agent held
 * in the fields below; list reads the reply through the tab-splitting reader at the end of the
 * class, insert through readInputStream. Neither throws to the caller: list answers false and
 * insert answers -1, with a toast where it can show one.
 */
package jp.melvono.hiron.Diagrams.util;

import android.content.Context;
import android.os.Build;
import android.os.StrictMode;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.melvono.hiron.Diagrams.R;

public class BBS {

    /**
     * Sent as the application parameter by both list and insert, so posts are written and listed
     * under this number.
     */
    String APPLICATION_NO = "90";

    String insert_to = "http://diagrams-host.example/AndroidTweet8/Mssg/insert";
    String list_from = "http://diagrams-host.example/AndroidTweet8/Mssg/list";

    String url = null;

    private final String USER_AGENT = "Mozilla/5.0";

    /**
     * StrictMode thread policy is per thread, so permitting all here only affects the thread that
     * builds the object, letting list and insert open connections on it without a StrictMode
     * violation.
     */
    public BBS() {
        // ベリーションによって処理を切り替える
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
    }

    /**
     * Appends one map per parsed record to data and answers true when the reply held at least one
     * record; false for an empty reply or any connection or read error. start and row_count go
     * straight into the query, e.g. start=20 and row_count=10 ask the server for ten rows from
     * offset 20.
     */
    public Boolean list(Context context, ArrayList<Map<String, Object>> data, int start, int row_count) {

        BufferedReader in;
        HttpURLConnection http;

        try {

            StringBuilder sb = new StringBuilder(list_from);
            sb.append("?application=").append(APPLICATION_NO +
                    "&start=" + String.valueOf(start) +
                    "&row_count=" + String.valueOf(row_count));
            URL url = new URL(sb.toString());
            http = (HttpURLConnection) url.openConnection();

            // HTTPリクエスト送信の開始
            http.setRequestMethod("GET");
            http.setRequestProperty("User-Agent", USER_AGENT);
            http.setRequestProperty("Accept-Charset", "UTF-8");

            // サーバーから結果をもらう
            in = new ExtensionBufferedReader(new InputStreamReader(
                    http.getInputStream()));

            // 行区切りで文字列を取得
            List<String> listResult = new ArrayList<String>();
            String res_line;
            // Each call yields one tab-ended record with the tab kept, so one entry can hold
            // several newline-separated fields.
            while ((res_line = in.readLine()) != null) {
                listResult.add(res_line);
            }
            in.close();

            // 処理に必要な結果データか確認する
            if (listResult.size() == 0) {// データがなければ終了
                return false;
            }

            // アイテムのリスト
            for (int i = 0; i < listResult.size(); i++) {
                // データを分解
                String mess[] = listResult.get(i).split("\n");

                // Fields are newline-separated: date, user, title, then the message; a record with
                // fewer than four fields throws ArrayIndexOutOfBoundsException and is skipped here
                // without stopping the loop.
                try {
                    HashMap<String, Object> item = new HashMap<String, Object>();
                    item.put("date", mess[0]);
                    item.put("user", mess[1]);
                    item.put("title", mess[2]);

                    // Everything from the fourth field on is joined back with newlines so
                    // multi-line messages survive the split; the record's closing tab stays at the
                    // end of the last field.
                    String message = mess[3];
                    for ( int i1 = 4; i1 < mess.length; i1++ )
                        message += "\n" + mess[i1];
                    item.put("message", message);
                    data.add(item);
                } catch (Exception e) {
                    continue;// 不正なデータは読み飛ばす
                }
            }
            return true;

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the server's first reply line as a number when it is above 0, otherwise -1. A first
     * line of 0 or less shows the second line, if any, as a toast; a non-200 status leaves result
     * empty and returns -1 silently; any exception, including a non-numeric first line, shows the
     * cant_connect toast.
     */
    public int insert(Context context, String user, String title, String message) {

        String result = "";
        OutputStreamWriter out;
        HttpURLConnection http;
        int resultNo = -1;
        Calendar cl = Calendar.getInstance();
        // Local time to the minute with seconds fixed at 00; Calendar.MONTH is zero-based, so
        // MONTH 2, DATE 9 at 14:07 formats as 03-09 14:07:00 after the year.
        String time = String.format("%4d-%02d-%02d %02d:%02d:00",
                cl.get(Calendar.YEAR),
                cl.get(Calendar.MONTH) + 1,
                cl.get(Calendar.DATE),
                cl.get(Calendar.HOUR_OF_DAY),
                cl.get(Calendar.MINUTE));

        try {
            String time_data   = "&time=" + time;
            String app_data    = "&application=" + APPLICATION_NO;
            // Only user, password, title and message are URL-encoded; time and application are
            // appended as built.
            String user_data   = URLEncoder.encode(user, "UTF-8");
            String pass_data   = URLEncoder.encode("","UTF-8");
            String title_data  = URLEncoder.encode(title, "UTF-8");
            String msg_data    = URLEncoder.encode(message, "UTF-8");

            URL url = new URL(insert_to);
            http = (HttpURLConnection) url.openConnection();

            // HTTPリクエスト送信の開始
            http.setRequestMethod("POST");
            http.setRequestProperty("User-Agent", USER_AGENT);
            http.setRequestProperty("Accept-Language", "UTF-8");
            // Must be set before getOutputStream so the POST body can be written.
            http.setDoOutput(true);



            // 書き込み
            out = new OutputStreamWriter(http.getOutputStream());

            StringBuilder out_builder = new StringBuilder();
            out_builder.append("type=1")
                    .append(app_data)
                    .append(time_data)
                    .append("&user=").append(user_data)
                    .append("&password=").append(pass_data)
                    .append("&title=").append(title_data)
                    .append("&message=").append(msg_data);
            out.write(out_builder.toString());

            out.flush();
            out.close();

            // サーバーへ送信
            http.connect();

            // 応答を受け取る
            if (http.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // The body is read only for HTTP 200; readInputStream ends every line with \n, so
                // the split below drops the trailing empty string.
                InputStream iStream = http.getInputStream();
                result = readInputStream(iStream);
            }

            // サーバーから書き込み確認
            if (result.length() > 0) {
                String res[] = result.split("\n");

                if ((resultNo = Integer.valueOf(res[0])) > 0)
                    return  resultNo;

                if (res.length > 1)
                    Toast.makeText(context, res[1], Toast.LENGTH_LONG)
                            .show();


            }
        } catch (Exception e) {
            Toast.makeText(context, context.getString(R.string.cant_connect), Toast.LENGTH_LONG).show();
        }
        return -1;
    }


    // InputStream → String
    private String readInputStream(InputStream in) throws IOException {

        // 渡された引数をもとにInputStreamReaderオブジェクトを生成する
        StringBuffer sb = new StringBuffer();
        // Decodes as UTF-8 and rebuilds the text with \n after each line, so \r\n endings become
        // \n and a last line without a newline gains one.
        BufferedReader objReader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

        // 1行ずつテキストを読み込む
        String tempStr;
        while((tempStr = objReader.readLine()) != null) {
            sb.append(tempStr).append("\n");
        }

        // InputStreamを閉じる
        try {
            // Only the raw stream is closed; a close failure is printed and the text already read
            // is still returned.
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sb.toString();
    }


    /**
     * Reader used by list: readLine is redefined to cut at tab characters instead of line breaks,
     * so newlines inside a record pass through.
     */
    class ExtensionBufferedReader extends BufferedReader {
        public ExtensionBufferedReader(Reader in) {
            super(in);
        }

        public ExtensionBufferedReader(Reader in, int sz) {
            super(in, sz);
        }

        // タブまでを1件として返す(タブを含む)
        @Override
        public String readLine() throws IOException {
            StringBuffer bufStr = new StringBuffer();
            try {
                int charInt;
                while ((charInt = this.read()) >= 0) {
                    char charCode = (char) charInt;
                    bufStr.append(charCode);
                    // The tab stays in the returned string, e.g. input 'a\nb\tc' yields 'a\nb\t'
                    // and then 'c'.
                    if (charCode == '\t')
                        return bufStr.toString();
                }
            } catch (IOException e) {
                throw e;
            }
            // Leftover text without a closing tab is still returned; null comes only when nothing
            // was read, which ends the caller's loop.
            if (bufStr.length() == 0) {
                return null;
            } else {
                return bufStr.toString();
            }
        }
    }

}
