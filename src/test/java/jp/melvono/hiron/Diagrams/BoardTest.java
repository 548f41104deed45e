/*
 * Runs BBSActivity against the stub server. pagesToTheEndAndPosts scrolls to the last row again
 * and again until the footer goes away, waiting each time for more posts. It then posts and checks
 * the reloaded first page and the saved user name. emptyFieldsAreRefused checks each blank field
 * in the post dialog and the server's own refusal.
 */
package jp.melvono.hiron.Diagrams;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import jp.melvono.hiron.Diagrams.util.BBS;
import jp.melvono.hiron.Diagrams.util.MyPref;

/** J10 the user board against the stub server: paging and posting. */
@RunWith(RobolectricTestRunner.class)
public class BoardTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void pagesToTheEndAndPosts() throws Exception {
        BBSActivity board = Robolectric.buildActivity(BBSActivity.class).setup().get();
        ListView list = board.findViewById(R.id.list);
        // The first page holds 10 posts, and the footer shows that more can be loaded.
        assertEquals(10, board.posts.size());
        assertEquals(1, list.getFooterViewsCount());

        // A one-element array lets the lambda read a count that changes on each pass.
        int[] shown = {0};
        while (list.getFooterViewsCount() > 0) {
            shown[0] = board.posts.size();
            // Selecting the last row asks for the next page; the wait ends when posts grow or the
            // footer is removed.
            list.setSelection(list.getCount() - 1);
            shadowOf(Looper.getMainLooper()).idle();
            Fixtures.waitFor(() -> board.posts.size() > shown[0] || list.getFooterViewsCount() == 0);
        }
        // Over all pages there are at least 13 posts, and the last one is "はじめまして".
        assertTrue(board.posts.size() >= 13);
        assertEquals("はじめまして", board.posts.get(board.posts.size() - 1).get("title"));

        // System.nanoTime makes the title unique, so the new post can be told apart from earlier
        // runs on the same server.
        AlertDialog dialog = openPost(board, "さくら", "テスト投稿 " + System.nanoTime(), "よろしく");
        String title = ((EditText) dialog.findViewById(R.id.title)).getText().toString();
        dialog.findViewById(R.id.insert).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("さくら", MyPref.loadUser(context));
        // After posting, the list reloads to one page of 10 with the new post first.
        assertEquals(10, board.posts.size());
        assertEquals(title, board.posts.get(0).get("title"));
        assertEquals("さくら", board.posts.get(0).get("user"));

        board.onClickPost(null);
        // Opening the dialog again fills in the user name saved by the post.
        assertEquals("さくら", ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.user)).getText().toString());
    }

    private static AlertDialog openPost(BBSActivity board, String user, String title, String message) {
        board.onClickPost(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.user)).setText(user);
        ((EditText) dialog.findViewById(R.id.title)).setText(title);
        ((EditText) dialog.findViewById(R.id.message)).setText(message);
        return dialog;
    }

    @Test
    public void emptyFieldsAreRefused() {
        BBSActivity board = Robolectric.buildActivity(BBSActivity.class).setup().get();
        // Each case blanks one field. The dialog stays open with a message, and no user name is
        // saved.
        String[][] cases = {{"", "t", "m", "お名前を入力してください"}, {"u", "", "m", "タイトルを入力してください"},
                {"u", "t", "", "内容を入力してください"}};
        for (String[] c : cases) {
            AlertDialog dialog = openPost(board, c[0], c[1], c[2]);
            dialog.findViewById(R.id.insert).performClick();
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
        }
        assertEquals("", MyPref.loadUser(context));

        // the server's own refusal: "0", then the message it shows
        assertEquals(-1, new BBS().insert(context, "u", "t", ""));
        assertEquals("message is missing", ShadowToast.getTextOfLatestToast());
    }
}
