/*
 * Edits one send-destination record. onCreate loads the record by the "id" extra, or starts a
 * blank one. Then onClick_regist or onClick_delete writes through a short-lived AddressDataSource,
 * returns RESULT_OK with action 1 and finishes. The calling screen uses that action to reload its
 * list.
 */
package jp.melvono.hiron.Diagrams;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import jp.melvono.hiron.Diagrams.database.Address;
import jp.melvono.hiron.Diagrams.database.AddressDataSource;
import jp.melvono.hiron.Diagrams.util.MyAdMob;

public class AddressEditActivity extends Activity {
	/**
	 * Record id from the launching intent. It is -1 when the extra is absent, and any value not
	 * above 0 is handled as a new record.
	 */
	int id;
	Address address;
	MyAdMob myAdMob= null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.address_edit);
		setTitle(getString(R.string.app_name) +":送信先登録");

		Intent intent = getIntent();
		// Only positive ids load from the database, so both 0 and the -1 default mean creating a
		// record.
		id = intent.getIntExtra("id", -1);
		if (id > 0) {
			AddressDataSource dataSource = new AddressDataSource(AddressEditActivity.this);
			dataSource.open();
			address = dataSource.getAddress(id);
			dataSource.close();
			((TextView)findViewById(R.id.name)).setText(address.getName());
			((TextView)findViewById(R.id.phone)).setText(address.getPhone());
			((TextView)findViewById(R.id.mail)).setText(address.getMail());
		}
		else {
			address = new Address();
		}

		// 広告表示
		myAdMob = new MyAdMob();
		myAdMob.show_admob(this, (LinearLayout) findViewById(R.id.AdMob));
	}

	@Override
	public void onDestroy() {
		if (myAdMob != null) {
			// Destroyed only when the ad helper was created in onCreate.
			myAdMob.destroy();
		}
		super.onDestroy();
	}

	public void onClick_regist (View v){
		address.setName(((TextView) findViewById(R.id.name)).getText().toString());
		// Type 1 is phone and type 2 is mail. With neither radio checked, the type already on the
		// record stays as it is.
		if (((RadioButton) findViewById(R.id.type_phone)).isChecked()) {
			address.setType(1);
		}
		else if (((RadioButton) findViewById(R.id.type_mail)).isChecked()) {
			address.setType(2);
		}
		address.setPhone(((TextView) findViewById(R.id.phone)).getText().toString());
		address.setMail(((TextView) findViewById(R.id.mail)).getText().toString());
		AddressDataSource dataSource = new AddressDataSource(AddressEditActivity.this);
		dataSource.open();
		// The same id test as in onCreate picks update over insert, so a record loaded there is
		// rewritten rather than duplicated.
		if (id > 0) {
			dataSource.updateAddress(address);
		}
		else {
			dataSource.createAddress(address);
		}
		dataSource.close();
		Intent intent = new Intent();
		intent.putExtra("action", 1);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	public void onClick_delete (View v){
		AddressDataSource dataSource = new AddressDataSource(AddressEditActivity.this);
		dataSource.open();
		// A new, unsaved record has nothing to delete, yet the activity still reports action 1 and
		// closes.
		if (id > 0) {
			dataSource.deleteAddress(id);
		}
		dataSource.close();
		Intent intent = new Intent();
		intent.putExtra("action", 1);
		setResult(RESULT_OK, intent);
		finish();
	}
}
