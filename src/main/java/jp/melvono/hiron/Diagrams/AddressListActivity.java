/*
 * Lists saved destinations and sends a composed notice by SMS to the one tapped, building the text
 * from the station, departure time, line name and message extras. A long tap or the add button
 * opens AddressEditActivity with request 1, and onActivityResult reloads the list when action 1
 * comes back. It can also switch mobile data. With auto3G set, a tap turns data on and keeps the
 * activity open, so onRestart can turn data off when the user returns. network_state is the shared
 * record of whether data is believed to be on.
 */
package jp.melvono.hiron.Diagrams;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import jp.melvono.hiron.Diagrams.database.AddressDataSource;
import jp.melvono.hiron.Diagrams.gui.SearchAdapter;
import jp.melvono.hiron.Diagrams.util.MobileNetwork;
import jp.melvono.hiron.Diagrams.util.MyAdMob;
import jp.melvono.hiron.Diagrams.util.MyPref;

public class AddressListActivity extends Activity {
	String station;
	String line_name;
	String line_time;
	String message;
	SearchAdapter adapter;
	Boolean dialog_flag = false;
	/**
	 * Starts false and stays false if the state query throws, in which case onRestart will not
	 * switch data off.
	 */
	Boolean network_state = false;
	Boolean auto3G = false;
	MyAdMob myAdMob = null;
	/**
	 * Rows from getSendList. The click listeners index this by list position, so it must be the
	 * same list the adapter shows.
	 */
	private List<Map<String, String>> values;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.address_list);
		setTitle(getString(R.string.app_name) +":送信先選択");

		Intent intent = getIntent();
		station = intent.getStringExtra("station");
		line_name = intent.getStringExtra("line_name");
		line_time = intent.getStringExtra("line_time");
		message = intent.getStringExtra("message");

		// Preference から 3G over ON/OFFの情報を取得
		auto3G = MyPref.isAuto3G(AddressListActivity.this);

        try {
            network_state = MobileNetwork.is3GEnabled(AddressListActivity.this);
        }
        catch (Exception e) {}

		// Must run before any listener reads values, and it also sets the adapter.
		updateList();

		ListView list = (ListView) findViewById(R.id.list);
		list.setItemsCanFocus(true);
		list.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 3G auto over ON ならば
	    		if (auto3G) {
	    			network_on();
	    		}
				Map<String, String> item = values.get(position);
				// The phone number is kept under the "direction" key of each row map.
				String phone = item.get("direction");
				// The body is the station, then the departure time, then the line name, joined by
				// fixed Japanese words and followed by the message.
				String body = station + line_time + "発" + line_name + "電車に" + message;

				Intent intent = new Intent(Intent.ACTION_SENDTO);
				intent.setData(Uri.parse("sms:"+phone));
				intent.putExtra("sms_body", body);

				startActivityForResult(Intent.createChooser(intent, "Pick a SMS App"), 1);
				
				// When data is on, for instance after being switched on above, the activity stays
				// open so onRestart can switch it back off. Otherwise it closes once the send
				// screen is launched.
				if (! network_state) {
					finish();
				}
			}
		});
		list.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Map<String, String> item = values.get(position);
				Intent intent = new Intent(AddressListActivity.this, AddressEditActivity.class);
				// The row's "result" value is the record id and must parse as an integer.
				// AddressEditActivity treats it as an existing record only if it is positive.
				intent.putExtra("id", Integer.valueOf(item.get("result")));
				startActivityForResult(intent, 1);
				// Consumed, so lifting the finger does not also send as a tap would.
				return true;
			}
		});
		// 広告表示
		myAdMob = new MyAdMob();
		myAdMob.show_admob(this, (LinearLayout) findViewById(R.id.AdMob));
	}

	@Override
	public void onDestroy() {
		if (myAdMob != null) {
			myAdMob.destroy();
		}
		super.onDestroy();
	}

	/*
	 * リスト書き換え
	 */
	private void updateList() {
		AddressDataSource dataSource;

	    dataSource = new AddressDataSource(AddressListActivity.this);
	    dataSource.open();
		// Each call replaces values with a fresh list and builds a new adapter over it, so the
		// positions used by the listeners follow the latest reload.
		values = dataSource.getSendList();
		ListView list = (ListView) findViewById(R.id.list);
		adapter = new SearchAdapter(AddressListActivity.this, values);
		list.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		dataSource.close();
	}

	/*
	 * LINE専用起動
	 */
	public void onClick_line (View v){
		PackageManager packageManager = getPackageManager();
		try {
			// Throws NameNotFoundException when that package is not installed, which jumps to the
			// toast. The message is built only once the package is found.
			packageManager.getPackageInfo("jp.naver.line.android", PackageManager.GET_ACTIVITIES);
			try {
				String msg = station + line_time + "発" + line_name + "電車に" + message;
				// The message text is percent-encoded into the URI. A parse failure is swallowed and
				// nothing is launched.
				Intent i = Intent.parseUri("line://msg/text/" + Uri.encode(msg), Intent.URI_INTENT_SCHEME);
				startActivity(i);
			} catch (URISyntaxException urie) {
			}
		} catch (PackageManager.NameNotFoundException e1) {
			Toast.makeText(this, "LINEアプリのインストールが必要です", Toast.LENGTH_SHORT).show();
		}
	}

	/*
	 * 送信先追加
	 */
	public void onClick_add (View v){
		startActivityForResult(new Intent(this, AddressEditActivity.class), 1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_address_list, menu);
		return true;
	}

    /*
     * メニューの変化
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Only the item that would change the setting is shown; with auto3G on, that is auto3Goff
    	// alone.
    	if (auto3G) {
        	menu.findItem(R.id.auto3Gon).setVisible(false);
        	menu.findItem(R.id.auto3Goff).setVisible(true);
    	} else {
        	menu.findItem(R.id.auto3Gon).setVisible(true);
        	menu.findItem(R.id.auto3Goff).setVisible(false);
    	}
    	return super.onPrepareOptionsMenu(menu);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.auto3Gon:
			// Persisting the choice carries it to the next onCreate, which reads it back through
			// MyPref.isAuto3G.
			MyPref.saveAuto3G(AddressListActivity.this, true);
			auto3G = true;
			break;
		case R.id.auto3Goff:
			MyPref.saveAuto3G(AddressListActivity.this, false);
			auto3G = false;
			break;
		case R.id.network_on:
			network_on();
			break;
		case R.id.network_off:
			network_off();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 3G接続
	 */
	private void network_on() {
		try {
			MobileNetwork.change3gState(AddressListActivity.this, true);
			// Set only after change3gState returns without throwing, so a failure leaves the
			// previous state.
			network_state = true;
			Toast.makeText(
				getApplicationContext(),
				"3G 接続しました",
				Toast.LENGTH_LONG).show();
		}
		catch (Exception e1) {
			Toast.makeText(
				getApplicationContext(),
				"3G 接続に失敗しました",
				Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * 3G切断
	 */
	private void network_off() {
		try {
			MobileNetwork.change3gState(AddressListActivity.this, false);
			network_state = false;
			Toast.makeText(
				getApplicationContext(),
				"3G 切断しました",
				Toast.LENGTH_LONG).show();
		}
		catch (Exception e1) {
			Toast.makeText(
				getApplicationContext(),
				"3G 切断に失敗しました",
				Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onRestart() {
		// 3G auto over ON ならば
		if (auto3G) {
			// Both checks are needed. Without auto mode, data stays as the user set it, and if
			// data is not believed on there is nothing to switch off.
			if (network_state) {
				network_off();
			}
		}
		super.onRestart();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (resultCode == RESULT_OK) {
			// The request code is not checked. Every result carrying action 1, whether from
			// adding, editing or deleting, reloads the list.
			switch (intent.getExtras().getInt("action", -1)) {
			case 1:	//　送信先登録
				// 戻ってきたらリストを更新
				updateList();
				break;
			}
		}
	}
}
