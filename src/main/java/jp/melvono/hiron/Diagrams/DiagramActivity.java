/*
 * Shows one registered timetable at a time as a scrollable list of departures, with a bar of
 * buttons across the top to switch between timetables. onCreate works out which timetable to show,
 * from a widget extra or the stored current id, and hands it to updateList. updateList fills the
 * shared values list and adapter, stores the id, and scrolls to the next departure. The tap
 * handlers, the edit dialog and the mail and message actions all read rows from values by list
 * position. Child activities started with request code 1 report back through an "action" extra: 1
 * rebuilds the bar and the list, and 2 refreshes the tap labels.
 */
package jp.melvono.hiron.Diagrams;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.melvono.hiron.Diagrams.database.Setting;
import jp.melvono.hiron.Diagrams.database.SettingDataSource;
import jp.melvono.hiron.Diagrams.database.TimeTable;
import jp.melvono.hiron.Diagrams.database.TimeTableDataSource;
import jp.melvono.hiron.Diagrams.gui.DiagramAdapter;
import jp.melvono.hiron.Diagrams.gui.MyDialog;
import jp.melvono.hiron.Diagrams.util.GetTableTime;
import jp.melvono.hiron.Diagrams.util.MyAdMob;
import jp.melvono.hiron.Diagrams.util.MyPref;
import jp.melvono.hiron.Diagrams.util.StringUtil;
import jp.melvono.hiron.Diagrams.util.VersionUp;

public class DiagramActivity extends Activity {
	/**
	 * Holds the last non-null Setting passed to updateList and stays null until a list has been
	 * shown. gotoSetting uses it to decide which timetable's settings screen to open.
	 */
	Setting active_setting;
	/**
	 * Rebuilt over values by every updateList call. toEdit changes a row map in place and then
	 * calls notifyDataSetChanged on this adapter so the list redraws.
	 */
	DiagramAdapter adapter;
	Boolean dialog_flag = false;
	/**バナー広告 */
	MyAdMob myAdMob = null;
	MyDialog dialog_win = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.diagram);
        setTitle(getString(R.string.app_name));
        
        // The version check runs on every creation, before the button bar or any list is built.
        VersionUp versionUp = new VersionUp();
        versionUp.checkVersionUp(DiagramActivity.this);
        
        //ボタン描画
        setButtonBar();
        
        //引数確認(Widgetタッチの場合、駅名のIDをもらう)
        Intent intent = this.getIntent();
        // -1 means the extra is absent. A widget tap supplies the id of the timetable to open.
        int table_no = intent.getIntExtra("table_no",-1);

        // With no extra, the activity falls back to the id that updateList saved the last time it
        // showed a list.
        if( table_no < 0 ){
        	//引数無しの場合
    		//最後に見た駅名を取得
    		table_no = MyPref.loadCurrent(this);
        }
		// Only a positive id loads anything. Otherwise updateList is not called here, and values
		// stays null until a button in the bar is tapped.
		if( table_no > 0 ){
	        //駅名のIDから駅名リストを取得
			SettingDataSource datasource = new SettingDataSource(this);
			datasource.open();
			//駅名情報
			Setting setting = datasource.getSetting(table_no);
			// A stored id that no longer matches a row falls back to the first registered
			// timetable. If none are registered, setting stays null and updateList hides the list.
			if( setting == null ){
				//異常の場合は登録されている先頭の駅名
				List<Setting> list = datasource.getAllSetting();
				if( list.size() > 0 ){
					setting = list.get(0);
				}
			}
			datasource.close();
			updateList(setting);
			//Widgetの設定
			int appWidgetId = intent.getIntExtra("appWidgetId",-1);
			// The widget is refreshed only when a widget id above zero came with the intent.
			if(appWidgetId > 0){
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
				int[] appWidgetIds = new int[] { appWidgetId };
				// appWidgetId の更新
				new WidgetProvider().onUpdate(this, appWidgetManager, appWidgetIds);
			}
		}
		
        //リストの取得
		final ListView listview = (ListView)findViewById(R.id.list);
		listview.setItemsCanFocus(true);
		// A short tap runs the action chosen by the short-tap preference: 0 opens the timer, 1
		// opens mail and 2 sends a message. Any other value does nothing.
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
            	//短押し
            	switch(MyPref.loadShortTap(DiagramActivity.this)){
            	case 0:
            		toTimer(index);
            		break;
            	case 1:
            		toMail(index);
            		break;
            	case 2:
            		toLine(index,false);
            		break;
            	}
        	}
    	});
		// A long tap uses its own preference, which adds code 3 for editing the row. Returning
		// true marks the long press as handled.
		listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
		    @Override
		    public boolean onItemLongClick(AdapterView<?> parent, View view, int index, long id) {
		    	//長押し
            	switch(MyPref.loadLongTap(DiagramActivity.this)){
	        	case 0:
	        		toTimer(index);
	        		break;
	        	case 1:
	        		toMail(index);
	        		break;
	        	case 2:
	        		toLine(index,true);
	        		break;
            	case 3:
            		toEdit(index);
            		break;
	        	}
	            return true;
		    }
		});

		// 短押し長押しの設定反映
		setListTap();
		
		//バナー広告
    	myAdMob = new MyAdMob();
    	// The banner is initialised first and then shown inside the AdMob container in the layout.
    	myAdMob.init(DiagramActivity.this);
		myAdMob.show(DiagramActivity.this,(LinearLayout) findViewById(R.id.AdMob));
    }
    
    @Override
    public void onDestroy() {
    	// The banner helper is released before the activity is torn down.
    	if(myAdMob!=null){ myAdMob.destroy();}
    	super.onDestroy();
    }

    /**
     * Each map holds "id", "line" and "time" as strings, in the same order as the list rows, so a
     * tap index can be used directly. Until updateList builds it, this is null.
     */
    private List<Map<String,String>> values;
    
    /** 時刻編集 */
    private void toEdit(int index){
    	// "time" is assumed to contain a colon, so split gives the hour in part[0] and the minutes
    	// in part[1]. For example, "7:05" gives "7" and "05".
    	final Map<String,String> value = values.get(index);
		String[] part = value.get("time").split(":");

    	//レイアウト設定
    	LayoutInflater inflater = LayoutInflater.from(this);
    	// The inflated view takes its layout parameters from the dialog root but is not attached
    	// to it; the dialog adds it through setView.
    	final View layout = inflater.inflate(R.layout.edit_timeline_dialog, (ViewGroup) findViewById(R.id.edit_timeline_dialog), false);
    	final EditText nameEdit = (EditText) layout.findViewById(R.id.name);
    	final TextView hourEdit = (TextView) layout.findViewById(R.id.hour);
    	final TextView minEdit = (TextView) layout.findViewById(R.id.min);
    	nameEdit.setText(value.get("line"));
    	hourEdit.setText(part[0]);
    	minEdit.setText(part[1]);
    	
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.DialogCustomTheme);
        alertDialogBuilder.setView(layout);
        alertDialogBuilder.setTitle("時刻表修正");

        //時
		Button button = (Button)layout.findViewById(R.id.up_btn_hour);//UP
		// Up raises the hour by one. A result outside 0..28 is ignored, so 28 stays 28, and hours
		// above 23 can be entered.
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View return_v) {
				// hour編集
				TextView tv = (TextView) layout.findViewById(R.id.hour);
				int hour = Integer.valueOf(tv.getText().toString());
				hour++;
				if( hour > 28 || hour < 0 )return;
				tv.setText(String.valueOf(hour));
			}
		});
		button = (Button)layout.findViewById(R.id.down_btn_hour);//DOWN
		// Down lowers the hour by one. From 0 the result would be -1, which is rejected, so the
		// text stays "0".
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View return_v) {
				// hour編集
				TextView tv = (TextView) layout.findViewById(R.id.hour);
				int hour = Integer.valueOf(tv.getText().toString());
				hour--;
				if( hour > 28 || hour < 0 )return;
				tv.setText(String.valueOf(hour));
			}
		});
		//分
		button = (Button)layout.findViewById(R.id.up_btn_min);//UP
		// Minutes go up to 59 and are always written with two digits, so 4 becomes "05". From 59
		// the result 60 is rejected.
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View return_v) {
				// min編集
				TextView tv = (TextView) layout.findViewById(R.id.min);
				int min = Integer.valueOf(tv.getText().toString());
				min++;
				if( min >= 60 || min < 0 )return;
				tv.setText(String.format("%02d",min));
			}
		});
		button = (Button)layout.findViewById(R.id.down_btn_min);//DOWN
		// Down from "00" would give -1, which is rejected, so the minutes never wrap around to 59.
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View return_v) {
				// min編集
				TextView tv = (TextView) layout.findViewById(R.id.min);
				int min = Integer.valueOf(tv.getText().toString());
				min--;
				if( min >= 60 || min < 0 )return;
				tv.setText(String.format("%02d",min));
			}
		});
        
     	// The OK listener is left null here so the builder does not dismiss the dialog
     	// automatically. The real handler is attached after show, because getButton returns the
     	// button only once the dialog has been shown.
     	alertDialogBuilder.setPositiveButton("OK",null);
        alertDialogBuilder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        final AlertDialog dialog = alertDialogBuilder.create();

		//EditText処理
		final MyDialog md = new MyDialog(dialog);
	    md.setOnShowListener(new MyDialog.OnShowListener() {
	        @Override
	        public void onShow(DialogInterface dialog) {
	        	InputMethodManager inputMethodManager  = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    	 	inputMethodManager.showSoftInput( nameEdit, 0);
	        }
	     });
		dialog.show();
		
		//OKボタン
		Button btnPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		btnPositive.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
	        	String name = nameEdit.getText().toString().trim();
	    		EditText et = (EditText)layout.findViewById(R.id.name);
	    		TextView th = (TextView)layout.findViewById(R.id.hour);
	    		TextView tm = (TextView)layout.findViewById(R.id.min);
	    		// A blank name puts the old line name back and leaves the dialog open without
	    		// saving anything.
	    		if( name.length() == 0 ){
	    			et.setText(value.get("line"));
	    			return;
	    		}
	    		// The time is joined from the two fields; for example, "7" and "05" give "7:05".
	    		String time = th.getText().toString() + ":" + tm.getText().toString();
	    		//変更
        		value.put("line", name);
            	value.put("time", time);
            	int id = Integer.valueOf(value.get("id"));
            	TimeTableDataSource tdatasource = new TimeTableDataSource(DiagramActivity.this);
        		tdatasource.open();
        		TimeTable timeTable = tdatasource.get(id);
        		timeTable.setLine(name);
        		timeTable.setTime(time);
        		tdatasource.update(timeTable);
        		tdatasource.close();
            	adapter.notifyDataSetChanged();
            	dialog.dismiss();
            	// Widgets are refreshed after the database write has finished.
            	new Widget().updateAllWidgets(DiagramActivity.this);
			}
		});
    }
    
    /** タイマーへ移動 */
    private void toTimer(int index){
    	// The station extra is the title text, which updateList sets to the timetable name
    	// followed by the week name.
    	Map<String,String> map = values.get(index);
		Intent intent = new Intent(DiagramActivity.this,TimerActivity.class);
		intent.putExtra("station",((TextView)findViewById(R.id.name)).getText().toString());
		intent.putExtra("line_name",map.get("line"));
		intent.putExtra("line_time",map.get("time"));
		startActivity(intent);
    }
    
    /** メール作成画面へ移動 */
    private void toMail(int index){
    	Map<String,String> map = values.get(index);
    	
    	// Times are compared as plain numbers with their non-digit characters removed. "7:05"
    	// becomes 705, and 7:10 now becomes 710, so 710 >= 705 selects the first message. A row
    	// such as "25:10" gives 2510, which the current time never reaches.
    	int time1 = Integer.valueOf(map.get("time").replaceAll("[^0-9]",""));
		Calendar now = Calendar.getInstance();
		int h = now.get(Calendar.HOUR_OF_DAY);
		int m = now.get(Calendar.MINUTE);
		int time2 = Integer.valueOf(String.format("%d%02d",h,m));
		
    	//メール作成
		Intent intent = new Intent(DiagramActivity.this,AddressListActivity.class);
		intent.putExtra("station",((TextView)findViewById(R.id.name)).getText().toString());
    	intent.putExtra("line_name",map.get("line"));
    	intent.putExtra("line_time",map.get("time"));
    	
    	if( time2>= time1 ){
    		intent.putExtra("message","乗ったよ");
    	}else{
    		intent.putExtra("message","乗るよ");
    	}
    	startActivity(intent);
    }
    
    /** LINEへ */
    private void toLine(int index, Boolean longTap){
    	// The message text depends on whether the departure time has passed, using the same digit
    	// comparison as toMail.
    	try
    	{
	    	Map<String,String> map = values.get(index);
			int time1 = Integer.valueOf(map.get("time").replaceAll("[^0-9]",""));
			Calendar now = Calendar.getInstance();
			int h = now.get(Calendar.HOUR_OF_DAY);
			int m = now.get(Calendar.MINUTE);
			int time2 = Integer.valueOf(String.format("%d%02d",h,m));
			
	    	//メッセージ作成
	    	String station = ((TextView)findViewById(R.id.name)).getText().toString();
	    	String time = map.get("time");
	    	String message = station + " " + map.get("line") + " " + time + "発 電車に";
	    	
	    	if( time2>= time1 ){
	    		message = message + "乗ったよ";
	    	}else{
	    		message = message + "乗るよ";
	    	}
	    	Uri uri = Uri.parse("line://msg/text/" + Uri.encode(message));
			Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
			//LINE起動
	        startActivity(intent);
	    	
    	}catch(ActivityNotFoundException e){
    		// ActivityNotFoundException means no app handles the URI, so a toast is shown. Any
    		// other exception, such as a time without digits, is silently dropped.
    		Toast.makeText(DiagramActivity.this, "LINEアプリのインストールが必要です", Toast.LENGTH_SHORT).show();
    	}catch(Exception e){
    	}
    }
    
    /** 列車を更新する */
    private void updateList(Setting setting){
		//タイトル更新
    	if( setting == null ){
    		((TextView)findViewById(R.id.name)).setText("");
            ((ListView)findViewById(R.id.list)).setVisibility(View.INVISIBLE);
    		// With no timetable, the title is cleared and the list is hidden. active_setting and
    		// values keep their earlier contents.
    		return;
    	}
        ((ListView)findViewById(R.id.list)).setVisibility(View.VISIBLE);

        //表示中の駅
        active_setting = setting;
    	//起動時の日時取得
    	Calendar todayFix = Calendar.getInstance();
        //遅延調整
    	todayFix.add(Calendar.MINUTE, setting.getDelay() );//遅延調整
		//時刻表行の取得
    	GetTableTime gtt = new GetTableTime(this,todayFix,setting.getId());

    	// GetTableTime is built from the adjusted time and supplies both the week label shown here
    	// and the week key used in the query below.
    	final TextView main_title = (TextView) findViewById(R.id.name);
        main_title.setText(setting.getName() + gtt.getWeekName());
    	
    	int backcolor = setting.getColor();
		// A negative color index leaves the title background unchanged.
		if(backcolor>=0)main_title.setBackgroundResource(ColorResource.getColor(backcolor));
		// The listed color indices get white text and every other index gets black. setButtonBar
		// uses the same set of indices.
		switch(backcolor){
		case 0:
		case 6:
		case 7:
		case 8:
		case 14:
		case 15:
		case 16:
		case 18:
			main_title.setTextColor(Color.WHITE);
			break;
		default:
			main_title.setTextColor(Color.BLACK);
			break;
		}
        
    	// Storing the id lets a later launch without an extra reopen this timetable.
    	MyPref.saveCurrent(this,setting.getId());
    	
    	//特別処理追加
    	main_title.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View v) {
            	Calendar today = Calendar.getInstance();
            	int month = today.get(Calendar.MONTH)+1;
        		int day = today.get(Calendar.DAY_OF_MONTH);
            	MyPref.setSpecialTable(DiagramActivity.this,month,day,setting.getId(),gtt.getWeek());
            	updateList(setting);
        		return false;
            }
        });

        //リスト再構築
    	TimeTableDataSource tdatasource = new TimeTableDataSource(this);
		tdatasource.open();
		List<TimeTable> timeTable = tdatasource.getAllTimeTable(setting.getId(),gtt.getWeek());
		tdatasource.close();

    	// A null result stops here after the title has already changed, so the previous values and
    	// adapter stay in place.
    	if( timeTable == null ) return;
    	
		Boolean last = false;
		// checkLast also writes the explain text.
		if(checkLast(timeTable,todayFix.get(Calendar.HOUR_OF_DAY),todayFix.get(Calendar.MINUTE))) last = true;

		values = new ArrayList<Map<String,String>>();
		int selection = -1;
		int before = 0; 
        for(int i=0; i<timeTable.size(); i++) {
        	TimeTable tt = timeTable.get(i);
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("id",String.valueOf(tt.getId()));
            map.put("line",tt.getLine());
            map.put("time",tt.getTime());
            values.add(map);
            int line_time = Integer.valueOf(tt.getTime().replaceAll("[^0-9]",""));
            int now_time = Integer.valueOf(String.format("%d%02d",todayFix.get(Calendar.HOUR_OF_DAY),todayFix.get(Calendar.MINUTE)));
            // In "last" mode, rows are skipped until the times drop, which is where the table
            // crosses midnight. For example, with rows 5:00 … 23:50, 0:30 and now 0:10, the drop
            // from 2350 to 30 clears last. Then 30 >= 10 selects the 0:30 row instead of 5:00.
            if( last && before > line_time) last = false;
            // Only the first qualifying row is kept. If no row is at or after now, selection stays
            // -1.
            if( !last && selection<0 ){
            	if( line_time >= now_time ){
            		selection = i;
            	}
            }
            before = line_time;
        }
        //リスト更新
        adapter = new DiagramAdapter(this, values);
        final ListView listview = (ListView)findViewById(R.id.list);
    	listview.setAdapter(adapter);
    	// The list is scrolled to the next departure found by the loop above.
    	listview.setSelection(selection);
    }
    
    /**
     * Returns true when the table wraps past midnight and the current time is not later than its
     * last row. The list must then start from the rows after the wrap.
     */
    private Boolean checkLast(List<TimeTable> timeTable,int hour,int min){
    	//終電判別
    	((TextView)findViewById(R.id.explain)).setText("データがありません");
    	
     	// An empty table returns false before any parsing.
     	if( timeTable.size() == 0) return false;
    	//データあり
    	TimeTable f = timeTable.get(0);
    	TimeTable t = timeTable.get(timeTable.size()-1);
    	
    	try
    	{
    		int time1 = Integer.valueOf(f.getTime().replaceAll("[^0-9]",""));
    		int time2 = Integer.valueOf(t.getTime().replaceAll("[^0-9]",""));
    		int now = Integer.valueOf(String.format("%d%02d",hour,min));

    		// The first row being numerically larger than the last row shows the table wraps. For
    		// example, 500 > 30; with now at 10, the check 30 >= 10 returns true.
    		if( time1 > time2 ){
    			if( time2 >= now) return true;//終電
    		}
    		// When the table does not wrap, or now is later than the last row, the ordinary
    		// first-row-at-or-after-now search in updateList applies.
    		return false;
    	}catch(Exception e){
    		//エラー時はtrueとする
    		return true;
    	}
    }

    /** 駅一覧のボタン一覧を設定 */
    public void setButtonBar(){
        // The bar is cleared first because this method runs again after child screens return, and
        // it would otherwise add duplicate buttons.
        LinearLayout ll = (LinearLayout)findViewById(R.id.button_bar);
        ll.removeAllViews();
        
        //画面密度
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

    	SettingDataSource datasource = new SettingDataSource(this);
		datasource.open();
		List<Setting> list = datasource.getAllSetting();
		datasource.close();

		//ボタンのレイアウト定義
        // Heights are given for a scaled density of 1.5. On a 1.5 screen, 52 gives 52 px; on a 3.0
        // screen it gives 104 px.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,(int)(52*dm.scaledDensity/1.5));
        lp.setMargins(2, 2, 0, 0);
        // Each registered timetable gets one tappable label. A tap shows that timetable's list,
        // and a long press opens its settings screen with request code 1.
        for(int i=0;i<list.size();i++){
        	final Setting setting = list.get(i);
        	final TextView v = new TextView(this);
        	v.setPadding(15,5,15,5);
        	v.setGravity(Gravity.CENTER);
        	v.setTextSize(16);
        	v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	updateList(setting);
                }
            });
        	v.setOnLongClickListener(new View.OnLongClickListener(){
                @Override
                public boolean onLongClick(View v) {
	    			Intent intent = new Intent(DiagramActivity.this,SettingActivity.class);
	    			intent.putExtra("id",setting.getId());
	    			startActivityForResult(intent,1);//戻り値を待つ
            		return false;
                }
            });
        	int backcolor = setting.getColor();
    		// The bar uses ColorResource.getDrawable, while the title uses ColorResource.getColor
    		// for the same index.
    		if(backcolor>=0) v.setBackgroundResource(ColorResource.getDrawable(backcolor));
    		switch(backcolor){
			case 0:
			case 6:
			case 7:
			case 8:
			case 14:
			case 15:
			case 16:
			case 18:
			v.setTextColor(Color.WHITE);
			break;
			default:
				v.setTextColor(Color.BLACK);
				break;
			}
        	// Names are passed through StringUtil.limit with 12 so that long names fit on the
        	// button.
        	v.setText(StringUtil.limit(setting.getName(),12));
        	// The tag stores the timetable id as a string.
        	v.setTag(String.valueOf(setting.getId()));//tag is id.
        	ll.addView(v, lp);
        }
        	
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,(int) (64 * dm.scaledDensity/1.5));
        lp2.setMargins(2, 0, 0, 7);
        // The registration button is always added last, so the bar holds at least this one button
        // even when no timetables exist.
        Button b = new Button(this);
    	b.setTextColor(Color.WHITE);
    	b.setBackgroundResource(R.drawable.button_l);
    	b.setPadding(10,5,10,5);
    	b.setTextSize(14);
        b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        onClick_setting(v);
			}
        });
        b.setText(" 時刻表登録 ");
        ll.addView(b,lp2);
        
        // The tap explanation is hidden while no timetables are registered.
        if( list.size()==0 ){
        	((LinearLayout)findViewById(R.id.tap_explain)).setVisibility(View.GONE);
        }else{
        	((LinearLayout)findViewById(R.id.tap_explain)).setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * The labels follow the same codes as the tap handlers in onCreate. Codes that are not listed
     * leave the text as it is.
     */
    public void setListTap(){
    	TextView t = (TextView)findViewById(R.id.shorttap);
    	switch(MyPref.loadShortTap(DiagramActivity.this)){
    	case 0:
    		t.setText(getString(R.string.to_timer));
    		break;
    	case 1:
    		t.setText(getString(R.string.to_mail));
    		break;
    	case 2:
    		t.setText(getString(R.string.to_line));
    		break;
    	}
    	t = (TextView)findViewById(R.id.longtap);
    	switch(MyPref.loadLongTap(DiagramActivity.this)){
    	case 0:
    		t.setText(getString(R.string.to_timer));
    		break;
    	case 1:
    		t.setText(getString(R.string.to_mail));
    		break;
    	case 2:
    		t.setText(getString(R.string.to_line));
    		break;
    	case 3:
    		t.setText(getString(R.string.to_edit));
    		break;
    	}
    }

    /** 駅登録ボタン*/
    public void onClick_setting(View v){
    	// The argument is not read, so gotoSetting can call this with null.
    	final AlertDialog dialog;
    	
    	//レイアウト設定
    	LayoutInflater inflater = LayoutInflater.from(this);
    	final View layout = inflater.inflate(R.layout.keyword_dialog, (ViewGroup) findViewById(R.id.keyword_dialog), false);

    	final EditText textEdit = (EditText) layout.findViewById(R.id.uim_text);
    	
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.DialogCustomTheme);
        alertDialogBuilder.setView(layout);
        alertDialogBuilder.setTitle("駅名を入力してください");
        // As in toEdit, the search button's handler is attached after show so that an empty entry
        // can keep the dialog open.
        alertDialogBuilder.setPositiveButton("検索", null);
        alertDialogBuilder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog = alertDialogBuilder.create();
		//EditText処理
		final MyDialog md = new MyDialog(dialog);
	    md.setOnShowListener(new MyDialog.OnShowListener() {
	        @Override
	        public void onShow(DialogInterface dialog) {
                InputMethodManager inputMethodManager  = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput( textEdit, 0);
	        }
	     });
		dialog.show();
		Button btnPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		btnPositive.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
	    		String keyword = textEdit.getText().toString();
	    		// An empty keyword shows a toast and keeps the dialog open. Any other text opens
	    		// the search screen with request code 1 and closes the dialog.
	    		if( keyword.length() == 0 ){
		    		Toast.makeText(DiagramActivity.this, "駅名が入力されていません", Toast.LENGTH_LONG).show();
	    			return;
	    		}
	    		//検索画面へ
    			Intent intent = new Intent(DiagramActivity.this,SearchActivity.class);
    			intent.putExtra("keyword",keyword);
    			startActivityForResult(intent,1);//戻り値を待つ
    			dialog.dismiss();
			}
		});
    }

    
    // menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
        // このアプリについて
        case R.id.about:
        	show_about();
        	return true;
        // 設定
        case R.id.menu_setting:
        	gotoSetting();
			break;
        // バックアップ
        case R.id.menu_backup:
    		// Backup and tap settings both use request code 1. Their results are handled by the
    		// "action" extra in onActivityResult.
    		startActivityForResult(new Intent(this, BackupActivity.class),1);
			return true;
		case R.id.menu_listtap:
			startActivityForResult(new Intent(this,SettingListTapActivity.class),1);//戻り値を待つ
			return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    /** about */
    private void show_about(){
    	//ダイアログ設定
    	final AlertDialog dialog;
    	
    	//レイアウト設定
    	LayoutInflater inflater = LayoutInflater.from(this);
    	final View layout = inflater.inflate(R.layout.about_dialog, (ViewGroup) findViewById(R.id.info_dialog), false);

    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this,R.style.DialogCustomTheme);
        alertDialogBuilder.setView(layout);
        //アプリ名参照
        String application_name = getString(R.string.app_name);
        //ver参照
        PackageInfo packageInfo;
		try {
			// The title is set only when the package lookup succeeds. Otherwise the dialog is
			// shown without a title.
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
			String ver = packageInfo.versionName;
			alertDialogBuilder.setTitle(application_name + " Ver." + ver);
		} catch (PackageManager.NameNotFoundException e) {
		}
    	
    	TextView tv = (TextView)layout.findViewById(R.id.text1);
    	tv.setText(application_name+
        		"をご利用ありがとうございます。");
        
        // Browser launch failures are caught and reported with a toast instead of closing the
        // activity.
        alertDialogBuilder.setPositiveButton("Play Storeへ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
        		try{
	        		Uri uri = Uri.parse("http://play.google.com/store/apps/details?id=jp.melvono.hiron.Diagrams");
	                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	                startActivity(intent);
                }catch(Exception e){
                	Toast.makeText(DiagramActivity.this, "ブラウザを起動できませんでした", Toast.LENGTH_SHORT).show();
                }
            }
        });
        alertDialogBuilder.setNeutralButton("使い方", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
        		try{
                    Uri uri = Uri.parse("http://howto.example/diagrams/usage.html");
                	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                	startActivity(intent);
                }catch(Exception e){
                	Toast.makeText(DiagramActivity.this, "ブラウザを起動できませんでした", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The board button opens an in-app activity rather than a browser, so it is not wrapped in
        // a try.
        alertDialogBuilder.setNegativeButton("掲示板へ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(DiagramActivity.this,BBSActivity.class);
            	startActivity(intent);
            }
        });

        dialog = alertDialogBuilder.create();
        dialog.show();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // Only RESULT_OK is handled, and the request code is not checked. The "action" extra
        // decides what to refresh.
        switch (resultCode) {
        case RESULT_OK:
        	int return_Val = resultIntent.getExtras().getInt("action",-1);
			if(return_Val == 1){
	    		//最後に見た駅名
	        	//行き先タイトル更新
	        	setButtonBar();
	        	// After a change, the stored current id is reloaded. If that timetable was
	        	// removed, getSetting's result goes to updateList, and a null result hides the
	        	// list.
	        	int table_no = MyPref.loadCurrent(this);
	    		if( table_no > 0 ){
	    			SettingDataSource datasource = new SettingDataSource(this);
	    			datasource.open();
	    			//駅名情報
	    			Setting setting = datasource.getSetting(table_no);
	    			datasource.close();
	    			updateList(setting);
	    		}
			}else if(return_Val == 2){
				setListTap();//タップ初期設定
			}
        }
    }

 	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		// A long press on back finishes the activity before the default handling runs.
		if( event.getKeyCode() == KeyEvent.KEYCODE_BACK ){
    		finish();
		}
		return super.onKeyLongPress(keyCode, event);
	}
 	
 	/** 設定（時刻表の削除・編集） */
 	public void gotoSetting(){
		//登録されていないと行き場所がないので選択ダイアロダ無しで直接登録画面
    	SettingDataSource datasource = new SettingDataSource(this);
		datasource.open();
		final List<Setting> list = datasource.getAllSetting();
		datasource.close();
		
		// With nothing registered there is no settings screen to open, so the registration dialog
		// is shown instead.
		if(list.size()==0) {
			onClick_setting(null);
			return;
		}
		
		// The settings screen opens only if the timetable currently shown is still among the
		// registered ones. Otherwise nothing happens.
		for(Setting setting:list){
			if( active_setting != null && setting.getId() == active_setting.getId() ){
				Intent intent = new Intent(DiagramActivity.this,SettingActivity.class);
				intent.putExtra("id",active_setting.getId());
				startActivityForResult(intent,1);
				break;
			}
		}
    }
 	
	protected void onPause() {
		super.onPause();
		// Runs each time the activity pauses, but the helper acts only when asked to by the launch
		// intent.
		moveActivityToBack(this);	
	}

	/* ActivityをBackの状態にする */
	private void moveActivityToBack(Activity activity){
		//引数で指定された場合のみ
		Intent prev = getIntent();
		// Only intents that carry moveActivityToBack=true trigger the preference call. A missing
		// extra defaults to false.
		boolean resume = prev.getBooleanExtra("moveActivityToBack",false);
		if(resume){
			MyPref.moveActivityToBack(activity);
		}
	}
}
