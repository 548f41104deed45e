/*
 * Fetches a timetable search over HTTP and turns the text reply into a list of maps for display.
 * The constructor relaxes the thread policy so that get can do network I/O on the calling thread.
 * get checks connectivity, builds a GET query from the encoded name and an optional code, and
 * reads the body split on newlines with the inner reader. It then reads the first line as a mode
 * marker and groups the remaining lines in threes. Network or read failures show a toast and
 * return null.
 */
package jp.melvono.hiron.Diagrams.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.StrictMode;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.melvono.hiron.Diagrams.R;

public class TimeSearch{
    String get_from="http://diagrams.example/ekitan/timesearch.php";

    /**
     * Holds the last request built by get and is overwritten on every call.
     */
    String url=null;

    private final String USER_AGENT="Mozilla/5.0";

    public TimeSearch(){
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
    }

    public List<Map<String, String>> get(Context con, String name, int sfcode, TextView headerMessage){

        ConnectivityManager connectivityManager = (ConnectivityManager)con.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info =connectivityManager.getActiveNetworkInfo();

        if (info == null || ! info.isConnected() ){
            Toast.makeText(con, con.getString(R.string.cant_connect), Toast.LENGTH_LONG).show();
            return null;
        }

        ExtensionBufferedReader in = null;
        List<String> lines = new ArrayList<String>();

        try {
            // The name is percent-encoded from its Shift_JIS bytes, so each non-ASCII character
            // becomes several escapes.
            url=get_from+"?SFNAME="+URLEncoder.encode(name, "Shift_JIS");

            // A code of 0 or below leaves SFCODE out of the query.
            if (sfcode > 0) {
                url += "&SFCODE=" + String.valueOf(sfcode);
            }

            URL obj = new URL(url);

            HttpURLConnection conn = (HttpURLConnection) obj.openConnection();

            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", USER_AGENT);
            conn.setRequestProperty("Accept-Charset", "UTF-8");
            in= new ExtensionBufferedReader(
                         new InputStreamReader(conn.getInputStream()));

            String line;

            // A blank line inside the body is kept as "". Only an empty segment at the end of the
            // stream stops the loop, so a trailing newline adds no line.
            while ((line = in.readLine('\n')) != null) {
                lines.add(line);
            }

            in.close();

        }catch (Exception e){
            Toast.makeText(con, con.getString(R.string.cant_connect), Toast.LENGTH_LONG).show();
            return null;
        }

        // An empty body returns null without a toast.
        if (lines.size() == 0){
            return null;
        }

        List<Map<String, String>> results = new ArrayList<Map<String, String>>();

        int start = 1;

        // 1行目が "select" なら候補一覧、"result" なら2行目が見出し
        if ("select".equals(lines.get(0))){
            headerMessage.setTag("-1");
        }else if ("result".equals(lines.get(0))){
            headerMessage.setTag(String.valueOf(sfcode));
            headerMessage.setText(lines.get(1));
            start =2;
        }


        // 以降は name, direction, result の3行で1件
        for (int i = start ; i < lines.size() ; i++){
            try {
                Map<String, String> item=new HashMap<String, String>();
                item.put("name", lines.get(i));
                i++;
                item.put("direction", lines.get(i));
                i++;
                item.put("result", lines.get(i));
                results.add(item);
            }catch (Exception e){

            }
        }

        return results;
    }

    class ExtensionBufferedReader extends BufferedReader
    {
        public ExtensionBufferedReader(Reader in)
        {

            super(in);
        }

        public ExtensionBufferedReader(Reader in, int size)
        {
            super(in, size);
        }



        // 指定した区切り文字までを1行として読む（終端で空ならnull）
        public String readLine(char delim) throws IOException
        {
            int ch;
            StringBuffer line =new StringBuffer();

            try
            {
                while( (ch=read()) >= 0 )
                {
                    // The delimiter is consumed but not kept. Characters come from the
                    // InputStreamReader, which decodes with the platform default charset.
                    if( ch==delim  ){return line.toString();}
                    else
                    {
                        line.append((char)ch);
                    }
                }
            }
            catch (IOException e)
            {
                throw e;
            }

            // Text left without a final delimiter is still returned as the last line.
            if (line.length() == 0){
                return null;
            } else{
                return line.toString();
            }

        }
    }

}
