/*
 * Lists the LineInfo rows of a setting, each showing its line, its alias after an arrow, and a
 * checkbox image for its show flag. Tapping a row opens a dialog where the alias can be edited and
 * the flag toggled. OK writes the LineInfo through LineInfoDataSource, redraws the list and sets
 * the MyPref timetable flag. TimeTableDataSource.checkLineInfo uses the show flag and alias to
 * hide lines and replace their names. The context must be an Activity, because the dialog's parent
 * is looked up through a cast.
 */
package jp.melvono.hiron.Diagrams.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.melvono.hiron.Diagrams.R;
import jp.melvono.hiron.Diagrams.database.LineInfo;
import jp.melvono.hiron.Diagrams.database.LineInfoDataSource;
import jp.melvono.hiron.Diagrams.util.MyPref;

public class SettingListAdapter extends ArrayAdapter<LineInfo>{
	Context con;

	public SettingListAdapter(Context context, List<LineInfo> data) {
		super(context, R.layout.setting_list_row, data);
		con = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

	    if(view == null){
	        LayoutInflater inflater = LayoutInflater.from(con);
	        view = inflater.inflate(R.layout.setting_list_row, null);
	    }

		final LineInfo value = getItem(position);
		
		( (TextView) view.findViewById(R.id.line)).setText(value.getLine());
		// Both branches set the alias text, so a recycled row never keeps another line's alias.
		if (value.getAlias().length()> 0) {
			( (TextView) view.findViewById(R.id.alias)).setText(" ⇒ " + value.getAlias());
		} else {
			( (TextView) view.findViewById(R.id.alias)).setText("");
		}

		if (value.getShow() > 0)  {
			( (ImageView)view.findViewById(R.id.checkbox)).setImageResource(R.drawable.checkbox_on);
		} else {
			( (ImageView)view.findViewById(R.id.checkbox)).setImageResource(R.drawable.checkbox_off);
		}

		// The listener captures this row's LineInfo, so each time a view is reused it gets a new
		// listener bound to its current item.
		view.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	// 代替文字を入力するダイアログを表示
		    	onClickRow(value);
		    }
		});
		return view;
	}


	//
	//行をクリックした
	//
	private void onClickRow(final LineInfo value) {
	    LayoutInflater inflater = LayoutInflater.from(con);
	    // With attachToRoot false, the inflated view is not added to the parent looked up here;
	    // that parent only supplies layout parameters.
	    View alertDialogView = inflater.inflate(R.layout.setting_lineinfo_dialog,
	    										(ViewGroup) ((Activity) con).findViewById(R.id.setting_lineinfo_dialog)
	    										, false);

		AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(con, R.style.DialogCustomTheme);
		alertDlgBuilder.setView(alertDialogView);
		alertDlgBuilder.setMessage("「" + value.getLine() + "」の代わりに指定した代替文字を表示できます。");
	    final EditText textEdit = ( (EditText)alertDialogView.findViewById(R.id.alias));
	    final ImageView imageView = ( (ImageView)alertDialogView.findViewById(R.id.checkbox));
	    
	    String alias = value.getAlias();
	    // With no alias yet, the field starts with the line itself, so pressing OK without changes
	    // stores the line as its own alias.
	    if (alias.length() == 0) {
	        textEdit.setText(value.getLine());		    	
	    } else {
	        textEdit.setText(alias);
	    }

	    if (value.getShow() > 0)  {
			imageView.setImageResource(R.drawable.checkbox_on);
		} else {
			imageView.setImageResource(R.drawable.checkbox_off);
		}

	    //表示するしないのチェックボックスをクリックしたとき
		imageView.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	// The toggle changes the LineInfo object at once; the database is written only
		    	// when OK is pressed.
		    	if (value.getShow() > 0) {
		    		value.setShow(0);
					imageView.setImageResource(R.drawable.checkbox_off);
		    	} else {
		    		value.setShow(1);
					imageView.setImageResource(R.drawable.checkbox_on);
		    	}
		    }
		});


	    //リスト表示のOKボタンを押したとき
		alertDlgBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The text is stored as typed; an empty field clears the alias, so the plain line
				// name is shown again.
				value.setAlias(textEdit.getText().toString());
				LineInfoDataSource linesource = new LineInfoDataSource(con);
				linesource.open();
				linesource.update(value);
				linesource.close();
				// Redraws the list so the row shows the new alias and checkbox state.
				notifyDataSetChanged();
				
				// Sets the timetable flag in MyPref to true after each save.
				MyPref.setTimeTableNew(con, true);
			}
		});

	    //キャンセルボタンを押したとき
		alertDlgBuilder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// 何もしない
			}
		});

  	   	//ダイアログを開く
		final AlertDialog dialog = alertDlgBuilder.create();
		new MyDialog(dialog).show();
	}
}
