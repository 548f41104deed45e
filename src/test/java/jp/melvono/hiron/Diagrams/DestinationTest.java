/*
 * Robolectric tests of AddressListActivity and AddressEditActivity. destinations starts the list
 * with a station, line, time and message. edit fills the editor's fields. back passes an editor's
 * result to the list, and longPress sends a real touch sequence. The tests add, edit, send and
 * delete an address, switch mobile data by menu and automatically around sending, and check that
 * LINE is used only when its app is installed.
 */
package jp.melvono.hiron.Diagrams;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import jp.melvono.hiron.Diagrams.database.Address;
import jp.melvono.hiron.Diagrams.database.AddressDataSource;

/** J6 destinations and sending by SMS, with mobile data switched; J7 LINE from the destinations. */
@RunWith(RobolectricTestRunner.class)
public class DestinationTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private ActivityController<AddressListActivity> destinations() {
        // These extras make up the message body checked later: "新宿(平日)" + "10:05" + "発" + "快速" +
        // "電車に" + "乗るよ".
        Intent intent = new Intent(context, AddressListActivity.class).putExtra("station", "新宿(平日)")
                .putExtra("line_name", "快速").putExtra("line_time", "10:05").putExtra("message", "乗るよ");
        return Robolectric.buildActivity(AddressListActivity.class, intent).setup();
    }

    private AddressEditActivity edit(Intent toEdit, String name, String phone) {
        AddressEditActivity edit = Robolectric.buildActivity(AddressEditActivity.class, toEdit).setup().get();
        ((EditText) edit.findViewById(R.id.name)).setText(name);
        ((EditText) edit.findViewById(R.id.phone)).setText(phone);
        return edit;
    }

    private static void back(AddressListActivity list, Intent request, Activity child) {
        // The child's result code and intent are passed to the list as if the child had finished.
        shadowOf(list).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** A finger held on the row past the long-press timeout, then lifted. */
    private static void longPress(ListView rows, int position) {
        shadowOf(Looper.getMainLooper()).idle(); // the rows laid out
        View row = rows.getChildAt(position);
        // The touch lands at the centre of the row.
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding for one second passes the long-press timeout, so the long click fires before
        // ACTION_UP.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        rows.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Address stored() {
        AddressDataSource source = new AddressDataSource(context);
        source.open();
        // Returns the first stored address, or null when the table is empty.
        Address address = source.getAllAddress().isEmpty() ? null : source.getAllAddress().get(0);
        source.close();
        return address;
    }

    @Test
    public void addsEditsSendsAndDeletes() {
        // The window is given focus before the touch sequence used in this test.
        AddressListActivity list = destinations().windowFocusChanged(true).get();
        ListView rows = list.findViewById(R.id.list);
        assertEquals(0, rows.getAdapter().getCount());

        list.onClick_add(null);
        Intent toAdd = shadowOf(list).getNextStartedActivityForResult().intent;
        AddressEditActivity add = edit(toAdd, "母", "09012345678");
        ((RadioButton) add.findViewById(R.id.type_phone)).setChecked(true);
        add.onClick_regist(null);
        back(list, toAdd, add);
        assertEquals(1, rows.getAdapter().getCount());

        // a long press opens the editor alone: no SMS chooser when the finger lifts
        longPress(rows, 0);
        Intent toEdit = shadowOf(list).getNextStartedActivityForResult().intent;
        // Only the editor was started; lifting the finger after the long press did not also send.
        assertNull(shadowOf(list).getNextStartedActivityForResult());
        assertFalse(list.isFinishing());
        assertEquals(AddressEditActivity.class.getName(), toEdit.getComponent().getClassName());
        // editing keeps the stored type when neither radio is checked
        AddressEditActivity edit = edit(toEdit, "お母さん", "09087654321");
        // The editor leaves both radios unchecked, yet the stored type stays 1 after saving.
        assertEquals(1, stored().getType());
        edit.onClick_regist(null);
        back(list, toEdit, edit);
        assertEquals("お母さん", stored().getName());
        assertEquals(1, stored().getType());
        assertEquals("09087654321", stored().getPhone());

        shadowOf(rows).performItemClick(0);
        Intent chooser = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the SMS intent, whose target and body are checked next.
        Intent sms = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("sms:09087654321", sms.getDataString());
        assertEquals("新宿(平日)10:05発快速電車に乗るよ", sms.getStringExtra("sms_body"));
        // Sending without automatic mobile data closes the list.
        assertTrue(list.isFinishing());

        AddressListActivity again = destinations().get();
        ListView againRows = again.findViewById(R.id.list);
        // The long-click listener is called directly, so no touch sequence is needed here.
        againRows.getOnItemLongClickListener().onItemLongClick(againRows, null, 0, 0);
        Intent toDelete = shadowOf(again).getNextStartedActivityForResult().intent;
        AddressEditActivity delete = Robolectric.buildActivity(AddressEditActivity.class, toDelete).setup().get();
        delete.onClick_delete(null);
        back(again, toDelete, delete);
        assertNull(stored());
        assertEquals(0, againRows.getAdapter().getCount());
    }

    @Test
    public void autoMobileDataIsOnWhileSendingAndOffOnReturn() {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        Address address = new Address();
        address.setName("父");
        // A type-2 address with only a mail value; its "sms:" target below uses that mail value.
        address.setType(2);
        address.setMail("father@example.com");
        AddressDataSource source = new AddressDataSource(context);
        source.open();
        source.createAddress(address);
        source.close();

        ActivityController<AddressListActivity> controller = destinations();
        AddressListActivity list = controller.get();
        shadowOf(list).clickMenuItem(R.id.network_on);
        // The menu items switch data through TelephonyManager, so the manager's state shows the
        // result.
        assertEquals("3G 接続しました", ShadowToast.getTextOfLatestToast());
        assertTrue(telephony.isDataEnabled());
        shadowOf(list).clickMenuItem(R.id.network_off);
        assertFalse(telephony.isDataEnabled());

        // In automatic mode, data is switched on while sending, the list stays open, and data goes
        // off when the activity restarts, with a toast.
        shadowOf(list).clickMenuItem(R.id.auto3Gon);
        ListView rows = list.findViewById(R.id.list);
        shadowOf(rows).performItemClick(0);
        Intent sms = shadowOf(list).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("sms:father@example.com", sms.getDataString());
        assertTrue(telephony.isDataEnabled());
        assertFalse(list.isFinishing());
        controller.pause().stop().restart();
        assertFalse(telephony.isDataEnabled());
        assertEquals("3G 切断しました", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lineNeedsTheLineApp() {
        AddressListActivity list = destinations().get();
        list.onClick_line(null);
        assertEquals("LINEアプリのインストールが必要です", ShadowToast.getTextOfLatestToast());
        // Without the LINE package installed, nothing is started.
        assertNull(shadowOf(list).getNextStartedActivity());

        PackageInfo line = new PackageInfo();
        line.packageName = "jp.naver.line.android";
        shadowOf(context.getPackageManager()).installPackage(line);
        list.onClick_line(null);
        // Once the package is installed, the message travels as the last path segment of the
        // started intent's data.
        assertEquals("新宿(平日)10:05発快速電車に乗るよ", shadowOf(list).getNextStartedActivity().getData().getLastPathSegment());
    }
}
