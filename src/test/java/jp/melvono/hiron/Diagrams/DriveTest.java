/*
 * Robolectric tests of the Google Drive path from BackupActivity to GoogleDriveActivity and back,
 * against the Drive stub. drive taps the Drive row, picks an item, answers the account picker,
 * waits for the Drive screen to finish, and passes its result back to the backup screen. route and
 * droppingProxy reroute chosen requests through a proxy selector that is set for the whole
 * process, so each test puts the old selector back. The tests cover a backup that replaces an
 * earlier one, failed lookup and failed download, and a cancelled picker.
 */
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

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import jp.melvono.hiron.Diagrams.database.Setting;
import jp.melvono.hiron.Diagrams.database.SettingDataSource;
import jp.melvono.hiron.Diagrams.util.MyPref;

/** J12 Google Drive backup and restore from the backup screen, against the Drive stub. */
@RunWith(RobolectricTestRunner.class)
public class DriveTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private Setting station;

    @Before
    public void setUp() {
        // A Google account has to exist so that the picker can be answered with its name.
        shadowOf(AccountManager.get(context)).addAccount(new Account("user@example.com", "com.google"));
        station = Fixtures.station(context, "新宿", 0, 1, 0);
        Fixtures.trains(context, station.getId(), Fixtures.ALL_WEEKS, "各停", "10:00");
        MyPref.saveCurrent(context, station.getId());
    }

    /** Backup screen → Google Drive → the given choice → the picker answered; returns the Drive screen. */
    private GoogleDriveActivity drive(BackupActivity backup, int choice, boolean pick) throws Exception {
        // Position 1 is always the fixed Google Drive row.
        shadowOf((ListView) backup.findViewById(R.id.list)).performItemClick(1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        Intent toDrive = shadowOf(backup).getNextStartedActivityForResult().intent;
        // Item index 0 or 1 becomes mode 1 or 2.
        assertEquals(choice + 1, toDrive.getIntExtra("mode", -1));
        GoogleDriveActivity drive = Robolectric.buildActivity(GoogleDriveActivity.class, toDrive).setup().get();
        // The Drive screen first starts the account picker.
        Intent picker = shadowOf(drive).getNextStartedActivityForResult().intent;
        if (pick) {
            shadowOf(drive).receiveResult(picker, Activity.RESULT_OK,
                    new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "user@example.com"));
        } else {
            shadowOf(drive).receiveResult(picker, Activity.RESULT_CANCELED, null);
        }
        // The Drive work runs off the main thread, so the test waits until the activity is
        // finishing.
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
        // Two uploads are made, with 渋谷 and then 新宿; restoring later gives 新宿, which shows that
        // the second upload replaced the first.
        assertEquals(0, shadowOf(drive(backup, 0, true)).getResultIntent().getIntExtra("action", -1));
        assertEquals("Google Driveにバックアップしました", ShadowToast.getTextOfLatestToast());
        assertFalse(backup.isFinishing());

        Fixtures.rename(context, station, "池袋");
        assertEquals(1, shadowOf(drive(backup, 1, true)).getResultIntent().getIntExtra("action", -1));
        // A Drive result with action 1 closes the backup screen, as a local restore does.
        assertTrue(backup.isFinishing());
        shadowOf(main).receiveResult(toBackup, shadowOf(backup).getResultCode(), shadowOf(backup).getResultIntent());
        // the second upload replaced the first
        assertTrue(((TextView) main.findViewById(R.id.name)).getText().toString().startsWith("新宿("));
    }

    /** Sends the requests whose address holds the given text to the given proxy port, the rest to the stub. */
    private static void route(String text, int port) {
        ProxySelector stub = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only URIs containing the text go to the proxy; all others use the selector that
                // was set before.
                return uri.toString().contains(text)
                        ? List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port))) : stub.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    /** A proxy port that passes one tunnel on to the stub server and drops it after the given number of bytes back. */
    private static int droppingProxy(long bytesBack) throws IOException {
        // Port 0 picks any free port; the socket listens on loopback with a backlog of 1.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // One connection is accepted and joined to the server at the https.proxyPort system
            // property; when the try block ends, all three sockets close, which drops the tunnel.
            try (server; Socket app = server.accept();
                 Socket stub = new Socket("127.0.0.1", Integer.getInteger("https.proxyPort"))) {
                // Bytes towards the server flow without limit on their own thread, while bytes
                // coming back stop at bytesBack.
                new Thread(() -> pass(app, stub, Long.MAX_VALUE)).start();
                pass(stub, app, bytesBack);
            } catch (IOException e) {
                // the tunnel is dropped
            }
        }).start();
        return server.getLocalPort();
    }

    private static void pass(Socket from, Socket to, long limit) {
        try {
            byte[] buffer = new byte[1024];
            int n;
            // Each read asks only for what is left under the limit: with a limit of 1500, the
            // first read takes up to 1024 bytes and the next up to 476. The loop also stops when a
            // read returns no bytes.
            for (long passed = 0; passed < limit
                    && (n = from.getInputStream().read(buffer, 0, (int) Math.min(buffer.length, limit - passed))) > 0; passed += n) {
                to.getOutputStream().write(buffer, 0, n);
            }
        } catch (IOException e) {
            // one side closed
        }
    }

    @Test
    public void failuresReportAndKeepTheData() throws Exception {
        BackupActivity backup = Robolectric.buildActivity(BackupActivity.class).setup().get();
        ProxySelector stub = ProxySelector.getDefault();
        try {
            // the backup folder cannot be looked up: nothing is uploaded
            route("/children", 1);
            GoogleDriveActivity failed = drive(backup, 0, true);
            // The pause gives any wrongly started upload time to happen before the result is
            // checked.
            Thread.sleep(1000); // time enough for an upload that should not follow
            assertEquals(-1, shadowOf(failed).getResultIntent().getIntExtra("action", 0));
            ProxySelector.setDefault(stub);
            // With the normal selector back, the same backup succeeds, so the earlier failure came
            // from the routing.
            assertEquals(0, shadowOf(drive(backup, 0, true)).getResultIntent().getIntExtra("action", -1));

            // the download drops partway: the database on the phone stays as it was
            route("alt=media", droppingProxy(context.getDatabasePath("data.db").length()));
            Fixtures.rename(context, station, "渋谷");
            assertEquals(-1, shadowOf(drive(backup, 1, true)).getResultIntent().getIntExtra("action", 0));
        } finally {
            // The selector is process-wide, so it is put back even when an assertion fails.
            ProxySelector.setDefault(stub);
        }
        SettingDataSource source = new SettingDataSource(context);
        source.open();
        // The local rename made before the failed restore is still there.
        assertEquals("渋谷", source.getSetting(station.getId()).getName());
        source.close();
    }

    @Test
    public void cancelledPickerFails() throws Exception {
        BackupActivity backup = Robolectric.buildActivity(BackupActivity.class).setup().get();
        GoogleDriveActivity drive = drive(backup, 0, false);
        assertEquals(-1, shadowOf(drive).getResultIntent().getIntExtra("action", 0));
        // A cancelled picker gives action -1, which BackupActivity reports with its default
        // failure message.
        assertEquals("Google Driveとの通信に失敗しました", ShadowToast.getTextOfLatestToast());
    }
}
