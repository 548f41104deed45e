/*
 * Edits or creates one timetable setting: its name, delay, priority and colour index, plus the
 * timetable fetched from the setting's URL. The launching intent chooses the mode: an "id" extra
 * above zero loads that record and its line list, and anything else starts a new record from the
 * "url" and "name" extras. Saving a new record first inserts it to obtain an id, then fetches the
 * timetable for that id on a background thread behind a spinner. Every exit that changes data
 * returns RESULT_OK with "action" 1 and refreshes the home-screen widgets.
 */
package jp.melvono.hiron.Diagrams;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.melvono.hiron.Diagrams.database.LineInfo;
import jp.melvono.hiron.Diagrams.database.LineInfoDataSource;
import jp.melvono.hiron.Diagrams.database.Setting;
import jp.melvono.hiron.Diagrams.database.SettingDataSource;
import jp.melvono.hiron.Diagrams.database.TimeTable;
import jp.melvono.hiron.Diagrams.database.TimeTableDataSource;
import jp.melvono.hiron.Diagrams.gui.MyDialog;
import jp.melvono.hiron.Diagrams.gui.SettingListAdapter;
import jp.melvono.hiron.Diagrams.util.GetTable;
import jp.melvono.hiron.Diagrams.util.MyAdMob;
import jp.melvono.hiron.Diagrams.util.MyPref;

public class SettingActivity extends Activity {
    /**
     * Holds the form values between onCreate and saving; in create mode it carries only the URL
     * until onClick_regist fills in the rest.
     */
    private Setting setting = null;
    /**
     * Record id; -1 or any value up to zero means the record is not stored yet, which drives the
     * create/edit branches everywhere below.
     */
    private int id = -1;
    private ProgressDialog progressDialog;
    /**
     * Colour preview view that setColor paints; it must be assigned before the first setColor call
     * in onCreate.
     */
    TextView select_view;
    MyDialog dialog_win;
    MyAdMob myAdMob = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.setting);
        setTitle(getString(R.string.app_name)+":時刻表登録");
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        String name = intent.getStringExtra("name");
        id = intent.getIntExtra("id", -1);
        select_view = ((TextView)findViewById(R.id.subject_color_view));
        setColorTextview();
        // 設定情報を読み込み
        SettingDataSource settingDataSource = new SettingDataSource(this);
        settingDataSource.open();
        
        setting = new Setting();
        // Edit mode: fill the form from the stored record and show its line list.
        if (id > 0) {
            setting = settingDataSource.getSetting(id);
            ((EditText)findViewById(R.id.name)).setText(setting.getName());
            ((EditText)findViewById(R.id.delay)).setText(String.valueOf(setting.getDelay()));
            ((TextView)findViewById(R.id.priority)).setText(String.valueOf(setting.getPriority()));
            setColor(this,setting.getColor());
            setTableInfo(id);
        } else{
            setting.setUrl(url);
            ((EditText)findViewById(R.id.name)).setText(name);
            // A new record is placed one priority step above the current highest.
            int max=settingDataSource.getMaxPriority();
            ((TextView)findViewById(R.id.priority)).setText(String.valueOf(max+1));
            ((Button)findViewById(R.id.update)).setVisibility(Button.GONE);
            
            // New records start with colour index 0.
            setColor(this,0);
        }
        // The data source is opened only for these reads; saving opens its own connection.
        settingDataSource.close();
        
        getActionBar().setDisplayHomeAsUpEnabled(true);
        myAdMob = new MyAdMob();
        myAdMob.show_admob(this, (LinearLayout)findViewById(R.id.AdMob));

        
    }
    @Override
    public void onDestroy() {
        if (myAdMob != null) { myAdMob.destroy(); }
        super.onDestroy();
    }
    
    /**
     * Shows the line list for a stored record. If no LineInfo rows exist yet, it builds them from
     * every timetable of the record through insertIfNot, and skips any entry that returns null.
     */
    private void setTableInfo(int id){
        (((RelativeLayout)findViewById(R.id.list_parent))).setVisibility(RelativeLayout.VISIBLE);
        
        LineInfoDataSource lineInfoDataSource = new LineInfoDataSource(SettingActivity.this);
        lineInfoDataSource.open();
        List<LineInfo> lineinfos = lineInfoDataSource.getLineInfos(id);
        if ( lineinfos.size() == 0)
        {
            // lineInfosがまだ登録されていない場合は、
            // TimeTableから取得
            lineinfos = new ArrayList<LineInfo>();
            TimeTableDataSource timeTableDataSource = new TimeTableDataSource(SettingActivity.this);
            timeTableDataSource.open();
            // The -1 argument is passed through to getAllTimeTable unchanged.
            List<TimeTable> timetables =timeTableDataSource.getAllTimeTable(id, -1);
            timeTableDataSource.close();
            for(TimeTable timetable:timetables){
                LineInfo info = lineInfoDataSource.insertIfNot(timetable, id);
                if ( info != null) {
                    lineinfos.add(info);
                }
            }
        }
        SettingListAdapter adapter = new SettingListAdapter(this, lineinfos);
        ListView listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(adapter);
        // Closed only after the adapter is built, because insertIfNot above still uses this
        // source.
        lineInfoDataSource.close();

        ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
        double scr_den = getResources().getDisplayMetrics().density;
        double h = 30.0 * scr_den; // 1行分の高さ(30dp)
        // The cast applies to h before the multiply, so the list holds every row plus one extra 30
        // dp row: at density 1.5, h is 45.0, and 4 rows give 45 * 5 = 225 px.
        layoutParams.height = (int)h * (adapter.getCount()+1 );
        listView.setLayoutParams(layoutParams);
        listView.requestLayout();

        return;
    }
    
    /**
     * Opens a dialog of 20 colour swatches when the preview is tapped; tapping a swatch goes
     * through setListener to setColor, which also closes the dialog.
     */
    public void setColorTextview(){
        TextView tv = (TextView)findViewById(R.id.subject_color_view);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looks the preview up again through the grandparent of the tapped view and stores
                // it as the target that setColor will paint.
                View view = (View)v.getParent().getParent();
                select_view = (TextView)view.findViewById(R.id.subject_color_view);

                LayoutInflater inflater = LayoutInflater.from(v.getContext());
                final View colorSelectView = inflater.inflate(R.layout.color_select_dialog, (ViewGroup)v.findViewById(R.id.color_select_dialog),false);

                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext(), R.style.DialogCustomTheme);
                builder.setView(colorSelectView);
                builder.setTitle("色を選択してください");
                setListener(colorSelectView, R.id.color0,0);
                setListener(colorSelectView, R.id.color1,1);
                setListener(colorSelectView, R.id.color2,2);
                setListener(colorSelectView, R.id.color3,3);
                setListener(colorSelectView, R.id.color4,4);
                setListener(colorSelectView, R.id.color5,5);
                setListener(colorSelectView, R.id.color6,6);
                setListener(colorSelectView, R.id.color7,7);
                setListener(colorSelectView, R.id.color8,8);
                setListener(colorSelectView, R.id.color9,9);
                setListener(colorSelectView, R.id.color10,10);
                setListener(colorSelectView, R.id.color11,11);
                setListener(colorSelectView, R.id.color12,12);
                setListener(colorSelectView, R.id.color13,13);
                setListener(colorSelectView, R.id.color14,14);
                setListener(colorSelectView, R.id.color15,15);
                setListener(colorSelectView, R.id.color16,16);
                setListener(colorSelectView, R.id.color17,17);
                setListener(colorSelectView, R.id.color18,18);
                setListener(colorSelectView, R.id.color19,19);
                AlertDialog dialog = builder.create();
                dialog_win = new MyDialog(dialog);
                dialog_win.show();
            }
        });
    }
    
    /**
     * Binds one swatch to colour index no, so swatch colorN selects index N.
     */
    private void setListener(final View colorSelectView,final int colorId,final int no){
        TextView tvTmp = (TextView)colorSelectView.findViewById(colorId);
        tvTmp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setColor(v.getContext(),no);
            }
        });
    }
    /**
     * Paints the preview with the text and background colours for index no and writes the index
     * into the subject_color view. onClick_regist reads that text back as the saved colour, so the
     * view always holds the current choice.
     */
    private void setColor(Context context,int no){
        select_view.setTextColor(ColorResource.getTextColor(no));
        select_view.setBackgroundResource(ColorResource.getColor(no));
        
        TextView tv = (TextView)findViewById(R.id.subject_color);
        tv.setText(String.valueOf(no));
        if(dialog_win!=null)
            dialog_win.dismiss();
    }
    /**
     * Copies the form into setting and saves it. Editing updates the record and closes the screen;
     * creating inserts the record, takes its new id and goes on to fetch the timetable.
     */
    public void onClick_regist(View view){
        String tmp;
        tmp = ((EditText)findViewById(R.id.name)).getText().toString();
        setting.setName(tmp);

        tmp = ((EditText)findViewById(R.id.delay)).getText().toString();
        // An empty or non-numeric delay leaves the previous delay unchanged, because the exception
        // is ignored.
        try{
            if ( tmp.length()>0 )
                setting.setDelay(Integer.valueOf(tmp));
        }catch( Exception ex ){}

        tmp = ((TextView)findViewById(R.id.priority)).getText().toString();
        // The priority text is set only by onCreate and the up/down buttons, so it always holds an
        // integer.
        setting.setPriority(Integer.valueOf(tmp));

        
        tmp = ((TextView)findViewById(R.id.subject_color)).getText().toString();
        setting.setColor( Integer.parseInt(tmp));
        

        SettingDataSource settingDataSource = new SettingDataSource(this);
        settingDataSource.open();
        if (id > 0) {
            // 古いレコードがあるので、update
            settingDataSource.updateSetting(setting);
            updateAfterFinish();
            finish();
        } else {
            // 古いレコードが無いので、新規追加
            Setting newSetting = settingDataSource.createSetting(setting);
            // The id must be set before onClick_update, because the fetch thread stores the
            // timetable under it.
            id = newSetting.getId();
            onClick_update(view);
        }
        settingDataSource.close();
        
        // Runs on both branches, even after finish() has been requested.
        new Widget().updateAllWidgets(this);
    }
    
    /**
     * Fetches the timetable for the current setting on a worker thread. Called from the button for
     * a stored record, and from onClick_regist right after a new record is inserted.
     */
    public void onClick_update(View view){
        // "./TimeStation"形式の時刻表は更新できない
        if ( setting.getUrl().contains("./TimeStation") == true){
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogCustomTheme);
            builder.setMessage("仕様変更のため、この時刻表は更新できません。\n一旦削除して、作成し直してください。");
            builder.setPositiveButton(
                    "OK" ,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                        }
                    } );
            builder.create().show();
            return;
        }
        
        try {
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("時刻表を取得しています");
            // Not cancelable, so the user cannot leave while the worker thread runs; the runnable
            // dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
            new Thread(runnable).start();
        } catch( Exception ex ){}
    }
    /**
     * Worker-thread body: calls GetTable.get for the URL and id, then records the id as current
     * through MyPref.saveCurrent and returns "action" 1. Any exception skips those steps, but the
     * spinner is still dismissed, widgets refreshed and the screen closed.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                GetTable getTable = new GetTable();
                getTable.get(SettingActivity.this, setting.getUrl(), id);
                MyPref.saveCurrent(SettingActivity.this,id);
                Intent intent = new Intent();
                intent.putExtra("action", 1); // 全て再表示
                setResult(RESULT_OK, intent);
                finish();
            } catch( Exception ex ){
            }
            progressDialog.dismiss();
            (new Widget()).updateAllWidgets(SettingActivity.this);
            finish();
        }
    };
    
    /**
     * Only stored records can be deleted, and only after the user confirms.
     */
    public void onClick_delete(View view){
        if ( id>0 ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogCustomTheme);
            builder.setTitle( "確認" );
            builder.setMessage("削除していいですか？");
            builder.setPositiveButton(
                    "削除" ,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            // The timetable rows for the id are deleted before the setting record
                            // itself.
                            TimeTableDataSource timeTableDataSource = new TimeTableDataSource(SettingActivity.this);
                            timeTableDataSource.open();
                            timeTableDataSource.deleteTimeTable(id);
                            timeTableDataSource.close();
                            
                            SettingDataSource settingDataSource = new SettingDataSource(SettingActivity.this);
                            settingDataSource.open();
                            settingDataSource.deleteSetting(id);
                            settingDataSource.close();
                            
                            Intent intent = new Intent();
                            intent.putExtra("action", 1); // 全て再表示
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    } );
            builder.setNegativeButton(
                    "キャンセル" ,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                        }
                    } );
            builder.setCancelable(true);

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }
    /**
     * Raises the priority shown in the form; it is stored only when the record is saved.
     */
    public void onClick_up_btn(View view){
        String tmp;
        tmp = ((TextView)findViewById(R.id.priority)).getText().toString();
        int priority = Integer.parseInt(tmp);
        priority++;
        tmp = String.valueOf(priority);
        ((TextView)findViewById(R.id.priority)).setText(tmp);
    }
    public void onClick_down_btn(View view){
        String tmp;
        tmp = ((TextView)findViewById(R.id.priority)).getText().toString();
        int priority = Integer.parseInt(tmp);
        // Priority never goes below 1.
        if ( priority <= 1)
            return;
        priority--;
        tmp = String.valueOf(priority);
        ((TextView)findViewById(R.id.priority)).setText(tmp);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // When MyPref reports a new timetable, the caller is told to redisplay everything
                // and the widgets are refreshed before closing.
                if ( MyPref.isTimeTableNew(SettingActivity.this))
                {
                    updateAfterFinish();
                }
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ) {
        // Back follows the same path as the action-bar Up button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if ( MyPref.isTimeTableNew(SettingActivity.this))
            {
                updateAfterFinish();
            }
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sets result "action" 1 (redisplay everything) and refreshes every widget; the caller still
     * calls finish().
     */
    private void updateAfterFinish() {
        Intent intent = new Intent();
        intent.putExtra("action", 1); // 全て再表示
        setResult(RESULT_OK, intent);
        
        Widget widget = new Widget();
        widget.updateAllWidgets(SettingActivity.this);
    }

}
