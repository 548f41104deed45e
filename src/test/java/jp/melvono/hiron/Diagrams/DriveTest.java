package jp.melvono.hiron.Diagrams;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import jp.melvono.hiron.Diagrams.database.Setting;
import jp.melvono.hiron.Diagrams.util.MyPref;

/** J12 Google Drive backup and restore from the backup screen, against the Drive stub. */
@RunWith(RobolectricTestRunner.class)
public class DriveTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private Setting station;

    @Before
    public void setUp() {
        shadowOf(AccountManager.get(context)).addAccount(new Account("user@example.com", "com.google"));
        station = Fixtures.station(context, "新宿", 0, 1, 0);
        Fixtures.trains(context, station.getId(), Fixtures.ALL_WEEKS, "各停", "10:00");
        MyPref.saveCurrent(context, station.getId());
    }

    /** Backup screen → Google Drive → the given choice → the picker answered; returns the Drive screen. */
    private GoogleDriveActivity drive(BackupActivity backup, int choice, boolean pick) throws Exception {
        shadowOf((ListView) backup.findViewById(R.id.list)).performItemClick(1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        Intent toDrive = shadowOf(backup).getNextStartedActivityForResult().intent;
        assertEquals(choice + 1, toDrive.getIntExtra("mode", -1));
        GoogleDriveActivity drive = Robolectric.buildActivity(GoogleDriveActivity.class, toDrive).setup().get();
        Intent picker = shadowOf(drive).getNextStartedActivityForResult().intent;
        if (pick) {
            shadowOf(drive).receiveResult(picker, Activity.RESULT_OK,
                    new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "user@example.com"));
        } else {
            shadowOf(drive).receiveResult(picker, Activity.RESULT_CANCELED, null);
        }
        Fixtures.waitFor(drive::isFinishing);
        shadowOf(backup).receiveResult(toDrive, shadowOf(drive).getResultCode(), shadowOf(drive).getResultIntent());
        return drive;
    }

    @Test
    public void backsUpToDriveAndRestores() throws Exception {
        DiagramActivity main = Robolectric.buildActivity(DiagramActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_backup);
        Intent toBackup = shadowOf(main).getNextStartedActivityForResult().intent;
        BackupActivity backup = Robolectric.buildActivity(BackupActivity.class, toBackup).setup().get();

        Fixtures.rename(context, station, "渋谷");
        assertEquals(0, shadowOf(drive(backup, 0, true)).getResultIntent().getIntExtra("action", -1));
        Fixtures.rename(context, station, "新宿");
        assertEquals(0, shadowOf(drive(backup, 0, true)).getResultIntent().getIntExtra("action", -1));
        assertEquals("Google Driveにバックアップしました", ShadowToast.getTextOfLatestToast());
        assertFalse(backup.isFinishing());

        Fixtures.rename(context, station, "池袋");
        assertEquals(1, shadowOf(drive(backup, 1, true)).getResultIntent().getIntExtra("action", -1));
        assertTrue(backup.isFinishing());
        shadowOf(main).receiveResult(toBackup, shadowOf(backup).getResultCode(), shadowOf(backup).getResultIntent());
        // the second upload replaced the first
        assertTrue(((TextView) main.findViewById(R.id.name)).getText().toString().startsWith("新宿("));
    }

    @Test
    public void cancelledPickerFails() throws Exception {
        BackupActivity backup = Robolectric.buildActivity(BackupActivity.class).setup().get();
        GoogleDriveActivity drive = drive(backup, 0, false);
        assertEquals(-1, shadowOf(drive).getResultIntent().getIntExtra("action", 0));
        assertEquals("Google Driveとの通信に失敗しました", ShadowToast.getTextOfLatestToast());
    }
}
