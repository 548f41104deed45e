/*
 * Shows a paged message board, loading row_count entries at a time through BBS.list into the
 * shared posts list the adapter displays. The first page loads synchronously in showList.
 * Scrolling to the bottom calls additionalReading, which waits a random delay on a background task
 * and then loads the next page on the UI thread. start holds the offset of the next page, and a
 * value of 0 means there are no more pages, so the footer is removed and loading stops.
 * onClickPost validates and posts a new entry, then rebuilds the list from the first page.
 */
package jp.melvono.hiron.Diagrams;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

import jp.melvono.hiron.Diagrams.gui.ListAdapter;
import jp.melvono.hiron.Diagrams.gui.MyDialog;
import jp.melvono.hiron.Diagrams.util.BBS;
import jp.melvono.hiron.Diagrams.util.MyAdMob;
import jp.melvono.hiron.Diagrams.util.MyPref;

public class BBSActivity extends Activity {
	ListAdapter adapter;
	/**
	 * Shared with the adapter. BBS.list appends each page to this same instance, so
	 * notifyDataSetChanged is enough to show new rows.
	 */
	ArrayList<Map<String, Object>> posts;
	int page = 1;
	/**
	 * Offset of the next page to fetch. It is 10 after the first page and 20 after the second, and
	 * it is reset to 0 when a fetch reports nothing more.
	 */
	int start = 0;
	int row_count = 10;
	MyDialog my_dialog;
	/**
	 * Kept so that a new load does not start while the previous one is still running.
	 */
	AsyncTask<Long, Void, Void> mTask;
	private View mFooter = null;
	MyAdMob myAdMob = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bbs_list);
		setTitle(getString(R.string.app_name) +"ユーザー掲示板");

		showList();
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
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

	/**
	 * リスト初期化
	 */
	public void showList() {
		// Resetting start and posts drops earlier rows and offsets, so a rebuild after posting
		// starts again from the first page.
		start = 0;
		posts = new ArrayList<Map<String, Object>>();
		new BBS().list(BBSActivity.this, posts, start, row_count);
		if (posts == null) {
			finish();
			return;
		}
		// With row_count 10, the first page covers offsets 0 to 9 and the next load starts at
		// offset 10.
		start += row_count;

        // NOTE: フッター要素を追加
        mFooter = getLayoutInflater().inflate(R.layout.listview_footer, null);

		// リストに表示する
		adapter = new ListAdapter(
				BBSActivity.this,
				posts,
				R.layout.bbs_list_row,
				new String[] {"title", "date", "user", "message" },
				new int[] {R.id.title, R.id.date, R.id.user, R.id.message});
		
		ListView list = (ListView) findViewById(R.id.list);
        // NOTE: アダプタを設定する前に呼び出す必要あり
		list.addFooterView(getFooter());
		list.setAdapter(adapter);
		
		// This fires repeatedly while scrolling, which is why additionalReading has guards.
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
		        // True when the last visible row is the last row, footer included, so reaching the
		        // loading footer triggers the next page.
		        if(totalItemCount == firstVisibleItem +visibleItemCount){
		        	// 最後までスクロールした時の処理
		        	additionalReading();
		        }
			}
		});
	}

	/**
	 * スクロールイベント
	 */
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // NOTE: 最終行に到達したか確認
		if(totalItemCount == firstVisibleItem +visibleItemCount){
            // NOTE: 最終行で実行する処理をここに記載
			additionalReading();
		}
    }

    /**
     * 実行されるタスク
     */
    private void additionalReading() {
    	// start is 0 once a load has returned false, so further scrolling only removes the footer.
    	if (start == 0) {
    		invisibleFooter();
    		return;
    	}
        // NOTE: すでに実行中の場合は実行しない
		if(mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }
        // NOTE: タスクを作成
        mTask = new AsyncTask<Long, Void, Void>() {
            // params[0] is the delay in milliseconds passed to execute. A random long taken modulo
            // 3000 lies between -2999 and 2999, and its absolute value gives 0 to 2999.
            @Override
            protected Void doInBackground(Long... params) {
                // NOTE: 非同期で実行する処理をここに記載
                try {
                    // NOTE: スリープ
                    Thread.sleep(params[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void v) {
    			// onPostExecute runs on the UI thread, so posts and the adapter change here and
    			// not in doInBackground, which only sleeps. An exception removes the footer but
    			// leaves start unchanged, so a later scroll to the bottom retries the same offset.
    			try {
    				if (! new BBS().list(BBSActivity.this, posts, start, row_count)) {
    		    		invisibleFooter();
    		    		// Marks the end of the data, so the next call to additionalReading only
    		    		// removes the footer.
    		    		start = 0;
    					return;
    				}
					start += row_count;
                    // NOTE: データ追加を画面に反映
                    adapter.notifyDataSetChanged();
    			}
    			catch(Exception e){
                    // NOTE: フラグを終了にする
    				invisibleFooter();
    			}
            }
        };
        // NOTE: タスクを実行
        mTask.execute(Math.abs(new Random(System.currentTimeMillis()).nextLong()%3000));
    }

    /**
     * フッター取得
     * @return フッター要素
     */
    private View getFooter() {
    	// showList already inflated mFooter, so this usually returns that same view.
    	// removeFooterView needs the exact instance that was added.
    	if (start > 0) {
    		if (mFooter == null) {
    			mFooter = getLayoutInflater().inflate(R.layout.listview_footer, null);
    		}
    	}
        return mFooter;
    }

    /**
     * 読み込み中のフッターを非表示にします。
     */
    public void invisibleFooter() {
		ListView list = (ListView) findViewById(R.id.list);
		// Removing the old footer before showList adds a new one keeps the list from showing two.
		list.removeFooterView(getFooter());
    }

	/*
	 * 掲示板への投稿
	 */
	public void onClickPost (View v){
        LayoutInflater inflater = LayoutInflater.from(this);
        final View layout = inflater.inflate(R.layout.bbs_dialog, (ViewGroup)findViewById(R.id.upload_dialog), false);

        // EditText にユーザー名をセット
        String user = MyPref.loadUser(this);
        final EditText user_view =(EditText) layout.findViewById(R.id.user);
        user_view.setText(user);

        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogCustomTheme);
        builder.setView(layout);
        builder.setTitle("掲示板へ書き込み");

		final Button insertButton = (Button) layout.findViewById(R.id.insert);
		insertButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String user = user_view.getText().toString();
				// Fields are checked in the order user, title, message. The first empty field
				// shows a toast and returns, leaving the dialog open for correction.
				if (user.length() == 0) {
					Toast.makeText(BBSActivity.this, "お名前を入力してください", Toast.LENGTH_LONG).show();
					return;
				}
				String title = ((EditText) layout.findViewById(R.id.title)).getText().toString();
				if (title.length() == 0) {
					Toast.makeText(BBSActivity.this, "タイトルを入力してください", Toast.LENGTH_LONG).show();
					return;
				}
				String message = ((EditText) layout.findViewById(R.id.message)).getText().toString();
				if (message.length() == 0) {
					Toast.makeText(BBSActivity.this, "内容を入力してください", Toast.LENGTH_LONG).show();
					return;
				}

				// Posts the entry, then saves the name with an empty password so the next dialog
				// fills it in.
				new BBS().insert(BBSActivity.this, user, title, message);
				// Preference にUSERIDを保存
				MyPref.saveUserAndPass(BBSActivity.this, user, "");

				// リスト更新
				invisibleFooter();
				// The invisibleFooter call above removes the current footer first, because
				// showList adds a freshly inflated one.
				showList();
				// my_dialog is assigned before show is called below, so it is set by the time this
				// button can be pressed.
				my_dialog.dismiss();
			}
		});

        AlertDialog alertDialog = builder.create();
        my_dialog = new MyDialog(alertDialog);
        my_dialog.setOnShowListener(new MyDialog.OnShowListener() {
			@Override
			public void onShow(DialogInterface arg0) {
				InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				// Opens the keyboard on the name field once the dialog is visible.
				inputMethodManager.showSoftInput(user_view, 0);
			}
		});

        my_dialog.show();
	}
	
	// メニュー表示(Back)
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    int id = item.getItemId();
	    switch (id) {
	    // The Up arrow enabled in onCreate arrives as android.R.id.home and simply closes the
	    // board.
	    case android.R.id.home:
	        finish();
	        return true;
	    }
	    return super.onOptionsItemSelected(item);
	}
}
