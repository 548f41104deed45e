/*
 * Lets the user choose what a short tap and a long tap on a list item do, stored as integer codes
 * through MyPref. Short-tap codes are 0 timer, 1 mail, 2 line; long-tap codes are the same plus 3
 * edit. onCreate checks the radio button that matches each stored code, and onClickOk writes the
 * checked buttons back and returns RESULT_OK with "action" 2.
 */
package jp.melvono.hiron.Diagrams;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import jp.melvono.hiron.Diagrams.util.MyAdMob;
import jp.melvono.hiron.Diagrams.util.MyPref;

public class SettingListTapActivity extends Activity {
    MyAdMob myAdMob = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_listtap);
        setTitle(getString(R.string.app_name)+":動作設定");
        
        int shortTap = MyPref.loadShortTap(SettingListTapActivity.this);
        RadioGroup shorttap = (RadioGroup)findViewById(R.id.shorttap);
        // A stored code outside 0 to 2 leaves the short-tap group with nothing checked.
        switch(shortTap){
        case 0:
            shorttap.check(R.id.shorttap_to_timer);
            break;
        case 1:
            shorttap.check(R.id.shorttap_to_mail);
            break;
        case 2:
            shorttap.check(R.id.shorttap_to_line);
            break;
        }
        int longTap = MyPref.loadLongTap(SettingListTapActivity.this);
        RadioGroup longtap = (RadioGroup)findViewById(R.id.longtap);
        // A stored code outside 0 to 3 leaves the long-tap group with nothing checked.
        switch(longTap)
        {
        case 0:
            longtap.check(R.id.longtap_to_timer);
            break;
        case 1:
            longtap.check(R.id.longtap_to_mail);
            break;
        case 2:
            longtap.check(R.id.longtap_to_line);
            break;
        case 3:
            longtap.check(R.id.longtap_to_edit);
            break;
        }
        getActionBar().setDisplayHomeAsUpEnabled(true);
        myAdMob = new MyAdMob();
        myAdMob.show_admob(this, (LinearLayout)findViewById(R.id.AdMob));
    }
    @Override
    public void onDestroy() {
        if (myAdMob != null) { myAdMob.destroy(); }
        super.onDestroy();
    }
    
    public void onClickOk(View v){
        int checkedId;
        // If no button is checked, getCheckedRadioButtonId returns -1, nothing matches, and the
        // stored preference stays as it was.
        checkedId = ((RadioGroup)findViewById(R.id.shorttap)).getCheckedRadioButtonId();
        if ( checkedId == R.id.shorttap_to_timer)
            MyPref.saveShortTap(SettingListTapActivity.this,0);
        else if ( checkedId == R.id.shorttap_to_mail)
            MyPref.saveShortTap(SettingListTapActivity.this,1);
        else if ( checkedId == R.id.shorttap_to_line)
            MyPref.saveShortTap(SettingListTapActivity.this,2);
        
        checkedId = ((RadioGroup)findViewById(R.id.longtap)).getCheckedRadioButtonId();
        if ( checkedId == R.id.longtap_to_timer)
            MyPref.saveLongTap(SettingListTapActivity.this,0);
        else if ( checkedId == R.id.longtap_to_mail)
            MyPref.saveLongTap(SettingListTapActivity.this,1);
        else if ( checkedId == R.id.longtap_to_line)
            MyPref.saveLongTap(SettingListTapActivity.this,2);
        else if ( checkedId == R.id.longtap_to_edit)
            MyPref.saveLongTap(SettingListTapActivity.this,3);
        
        Intent intent = new Intent();
        // Action 2 tells the caller to register its list listeners again, unlike the setting
        // screen, which returns 1.
        intent.putExtra("action", 2); // リスナ再登録
        setResult(RESULT_OK, intent);
        finish();
    }
    /**
     * Closes without saving and without setting a result.
     */
    public void onClickCancel(View v){
        finish();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
}
