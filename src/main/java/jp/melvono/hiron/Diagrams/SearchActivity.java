/*
 * Searches station timetables by the "keyword" extra and lists the matches from TimeSearch.
 * Tapping a row opens SettingActivity when the header view's tag holds a station code. When the
 * tag is "-1", the tap instead reruns the search with the row's name and result. When
 * SettingActivity returns action 1, that result is passed back to this activity's caller and the
 * activity closes.
 */
package jp.melvono.hiron.Diagrams;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Map;

import jp.melvono.hiron.Diagrams.gui.SearchAdapter;
import jp.melvono.hiron.Diagrams.util.MyAdMob;
import jp.melvono.hiron.Diagrams.util.TimeSearch;

public class SearchActivity extends Activity {
	
	SearchAdapter adapter;
	Boolean dialog_flag=false;
	MyAdMob myAdMob=null;
	private List<Map<String,String>> values;
		
@Override
public void onCreate(Bundle savedInstanceState) {
   super.onCreate(savedInstanceState);
   setContentView(R.layout.search);
   setTitle(getString(R.string.app_name) + ":時刻表検索");
   String keyword=getIntent().getStringExtra("keyword");
   // -1 is passed as the result for the first search by keyword.
   updateList(keyword,-1);

   ListView list = (ListView)findViewById(R.id.list);
   list.setItemsCanFocus(true);
   list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	   @Override
	   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		   	try{
				Map<String,String> map = values.get(position);
				// The code comes from the tag on the header view, not from the tapped row;
				// TimeSearch.get receives that view in updateList.
				String stationCode = ((TextView)findViewById(R.id.name)).getTag().toString();
				if (!"-1".equals(stationCode)){
					Intent intent = new Intent(SearchActivity.this, SettingActivity.class);
					intent.putExtra("name",map.get("name")+" "+((TextView)findViewById(R.id.name)).getText()+" "+map.get("direction"));
					// The row's "result" becomes the code parameter next to the station code in a
					// query-string fragment.
					intent.putExtra("url", "&stationCode="+stationCode+"&code="+map.get("result"));
					intent.putExtra("stationCode",stationCode);
					// Request code 1; only the action extra in the reply is checked.
					startActivityForResult(intent,1);
				} else {
					// A "result" that is not numeric throws, and the empty catch drops the tap.
					updateList(map.get("name"),Integer.valueOf(map.get("result")));
				}
		   	} catch ( Exception e) {
		   	}
	   }
   });	
   myAdMob = new MyAdMob();
   myAdMob.show_admob(this, (LinearLayout)findViewById(R.id.AdMob));							
}

@Override
public void onDestroy() {
	if (myAdMob!=null) myAdMob.destroy();
	super.onDestroy();
}

private void updateList(String keyword,int result) {
	((TextView)findViewById(R.id.name)).setText("選択してください");
	TimeSearch ts= new TimeSearch();
 	values = ts.get(this,keyword,result,(TextView)findViewById(R.id.name));
 	// A null or empty result shows a toast and closes the activity, including after a narrowing
 	// search started by a tap.
 	if (values==null || values.size()==0){
    	Toast.makeText(this, "該当する駅は\nありませんでした", Toast.LENGTH_LONG).show();
    	finish();
    	return;
    }
    adapter = new SearchAdapter(this, values);
    ListView list = (ListView)findViewById(R.id.list);
    list.setAdapter(adapter);
}

@Override
public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	if (resultCode==RESULT_OK) {
		int action=intent.getExtras().getInt("action",-1);
		switch(action){
		// Only action 1 is handled; any other action leaves the search open.
		case 1:
			// The original result intent is returned, so the caller gets the same extras that
			// SettingActivity sent.
			setResult(RESULT_OK,intent);
			finish();
		}
	} 
}

}
