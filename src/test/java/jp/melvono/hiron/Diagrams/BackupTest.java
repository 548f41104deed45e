/*
 * Robolectric tests of BackupActivity. Each test starts with mounted storage and one station that
 * has a train in every week, saved as the current station. The helpers work together: rows reads
 * the adapter's items, tap clicks the first matching row, and confirm presses the dialog's
 * positive button and runs the main looper. The tests cover a backup-and-restore round trip
 * through DiagramActivity, a .sql file removed while the confirmation dialog is open, unmounted
 * storage, and replaying an .sql backup from a subfolder.
 */
package jp.melvono.hiron.Diagrams;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import jp.melvono.hiron.Diagrams.database.Setting;
import jp.melvono.hiron.Diagrams.database.SettingDataSource;
import jp.melvono.hiron.Diagrams.util.FileInfo;
import jp.melvono.hiron.Diagrams.util.MyPref;

/** J11 the backup screen: back up to a file, browse folders, restore a .db copy or an .sql backup. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private Setting station;

    @Before
    public void setUp() {
        // Mounted storage lets the storage check in createBackup pass; only
        // refusesWhenStorageIsNotMounted changes this.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        station = Fixtures.station(context, "新宿", 0, 1, 0);
        Fixtures.trains(context, station.getId(), Fixtures.ALL_WEEKS, "各停", "10:00");
        MyPref.saveCurrent(context, station.getId());
    }

    private static List<FileInfo> rows(BackupActivity backup) {
        ListView list = backup.findViewById(R.id.list);
        java.util.ArrayList<FileInfo> rows = new java.util.ArrayList<>();
        // The rows are read from the adapter because the activity's fileList is private.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add((FileInfo) list.getAdapter().getItem(i));
        return rows;
    }

    private static void tap(BackupActivity backup, int type, String name) {
        List<FileInfo> rows = rows(backup);
        for (int i = 0; i < rows.size(); i++) {
            // A null name matches the first row of the given type, which suits the single create
            // and Drive rows.
            if (rows.get(i).type == type && (name == null || rows.get(i).filename.equals(name))) {
                shadowOf((ListView) backup.findViewById(R.id.list)).performItemClick(i);
                return;
            }
        }
        fail("no row " + type + " " + name);
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the click, so the restore has finished before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backsUpAndRestores() {
        DiagramActivity main = Robolectric.buildActivity(DiagramActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_backup);
        Intent toBackup = shadowOf(main).getNextStartedActivityForResult().intent;
        BackupActivity backup = Robolectric.buildActivity(BackupActivity.class, toBackup).setup().get();
        assertEquals(FileInfo.FILEINFO_CREATE, rows(backup).get(0).type);
        assertEquals(FileInfo.FILEINFO_GOOGLEDRIVE, rows(backup).get(1).type);
        // At the root of an empty storage only the two fixed rows show: no ".." and no backup
        // files yet.
        assertEquals(2, rows(backup).size());

        tap(backup, FileInfo.FILEINFO_CREATE, null);
        // createBackup rebuilds the list, so the new .db file becomes the third row.
        assertEquals(3, rows(backup).size());
        FileInfo copy = rows(backup).get(2);
        assertEquals(FileInfo.FILEINFO_FILE, copy.type);
        assertTrue(copy.filename.endsWith(".db"));
        assertEquals(copy.filename + " にバックアップしました", ShadowToast.getTextOfLatestToast());

        // The station is renamed after the backup, so a successful restore shows up as the old
        // name 新宿 coming back.
        Fixtures.rename(context, station, "渋谷");
        tap(backup, FileInfo.FILEINFO_FILE, copy.filename);
        confirm();
        assertTrue(backup.isFinishing());
        // The result is passed on to DiagramActivity so that it reloads after the restore.
        shadowOf(main).receiveResult(toBackup, shadowOf(backup).getResultCode(), shadowOf(backup).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(backup).getResultCode());
        assertTrue(((TextView) main.findViewById(R.id.name)).getText().toString().startsWith("新宿("));
        // The restored station still has exactly its one train.
        assertEquals(1, ((ListView) main.findViewById(R.id.list)).getAdapter().getCount());
    }

    @Test
    public void vanishedSqlBackupKeepsTheData() throws Exception {
        File sql = new File(Environment.getExternalStorageDirectory(), "gone.sql");
        // The file holds a single delete statement; it is removed before the user confirms, so
        // restoreBackup fails and the statement never runs.
        Files.write(sql.toPath(), "delete from setting;\n".getBytes(Charset.forName("Shift_JIS")));
        BackupActivity backup = Robolectric.buildActivity(BackupActivity.class).setup().get();
        tap(backup, FileInfo.FILEINFO_FILE, "gone.sql");
        sql.delete(); // removed while the dialog asks
        confirm();
        assertEquals("復元に失敗しました", ShadowToast.getTextOfLatestToast());
        // A failed restore keeps the screen open, and the stored station keeps its name.
        assertFalse(backup.isFinishing());
        SettingDataSource source = new SettingDataSource(context);
        source.open();
        assertEquals("新宿", source.getSetting(station.getId()).getName());
        source.close();
    }

    @Test
    public void refusesWhenStorageIsNotMounted() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        BackupActivity backup = Robolectric.buildActivity(BackupActivity.class).setup().get();
        tap(backup, FileInfo.FILEINFO_CREATE, null);
        assertEquals("SDカードが装着されていません", ShadowToast.getTextOfLatestToast());
        // After the refusal the list is not rebuilt, so only the two fixed rows remain.
        assertEquals(2, rows(backup).size());
    }

    @Test
    public void replaysAnSqlBackupFromASubfolder() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "old");
        folder.mkdirs();
        Files.write(new File(folder, "backup.sql").toPath(), ("insert into setting (name, url, delay, priority, color) "
                + "values ('横浜', '&stationCode=300&code=3001', 0, 1, 2);\n").getBytes(Charset.forName("Shift_JIS")));
        // memo.txt has neither suffix, so the folder lists create, Drive, ".." and backup.sql:
        // four rows.
        Files.write(new File(folder, "memo.txt").toPath(), new byte[] {1});
        // Saving -1 as the current station means no station is on display.
        MyPref.saveCurrent(context, -1); // a new install: no station viewed yet
        DiagramActivity main = Robolectric.buildActivity(DiagramActivity.class).setup().get();

        BackupActivity backup = Robolectric.buildActivity(BackupActivity.class).setup().get();
        tap(backup, FileInfo.FILEINFO_DIR, "old");
        assertEquals(FileInfo.FILEINFO_UP, rows(backup).get(2).type);
        assertEquals(4, rows(backup).size());
        tap(backup, FileInfo.FILEINFO_FILE, "backup.sql");
        confirm();
        assertTrue(backup.isFinishing());
        assertEquals(1, shadowOf(backup).getResultIntent().getIntExtra("action", -1));
        // onActivityResult is called directly with request code 1 and the result the backup screen
        // set.
        main.onActivityResult(1, shadowOf(backup).getResultCode(), shadowOf(backup).getResultIntent());
        // With no station on display, the settings menu starts nothing.
        shadowOf(main).clickMenuItem(R.id.menu_setting); // no station on display: nothing opens
        assertNull(shadowOf(main).getNextStartedActivity());

        SettingDataSource source = new SettingDataSource(context);
        source.open();
        List<Setting> settings = source.getAllSetting();
        source.close();
        // After the replay exactly one setting remains, the one the file inserts; the 新宿 fixture
        // is gone.
        assertEquals(1, settings.size());
        assertEquals("横浜", settings.get(0).getName());
    }
}
