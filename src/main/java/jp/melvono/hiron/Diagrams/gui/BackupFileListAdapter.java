/*
 * Shows FileInfo entries for the backup file screen, one filelist_row per entry with its file name
 * and an icon chosen by the entry's type. The list passed in is held both by the ArrayAdapter and
 * in fileList, and getView reads from fileList by position. Up, folder and convert rows share the
 * folder icon, file and create rows share the backup file icon, and the Google Drive row has its
 * own.
 */
package jp.melvono.hiron.Diagrams.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import jp.melvono.hiron.Diagrams.R;
import jp.melvono.hiron.Diagrams.util.FileInfo;

public class BackupFileListAdapter extends ArrayAdapter<FileInfo> {


	private Context mContext;
	private List<FileInfo> fileList;

	public BackupFileListAdapter(Context context,List<FileInfo> file_list) {
		super(context, R.layout.filelist_row, file_list);
		this.fileList = file_list;
		mContext = context;
	}


	public View getView(int position, View convertView, ViewGroup parent) {
	    View view = convertView;
	    // A recycled row is reused as it is; a new one is inflated only when the list has none to
	    // offer.
	    if(view==null){
	        // Viewがnullの場合、Viewを生成し、オブジェクトを設定
	        LayoutInflater inflater;
	        inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        view = inflater.inflate(R.layout.filelist_row, null);
	    }

	    // データを設定
	    FileInfo file_info = fileList.get(position);
	    ( (TextView)view.findViewById(R.id.name) ).setText(file_info.filename);


	    // 種類に応じてアイコンを設定
	    switch (file_info.type) {
	    // Up, folder and convert rows show the folder icon.
	    case FileInfo.FILEINFO_UP:
	    case FileInfo.FILEINFO_DIR:
	    case FileInfo.FILEINFO_CONVERT:
	    	(  (TextView)view.findViewById(R.id.icon) ).setBackgroundResource(R.drawable.folder);
	    	break;
	    // File and create rows show the backup file icon.
	    case FileInfo.FILEINFO_FILE:
	    case FileInfo.FILEINFO_CREATE:
	    	(  (TextView)view.findViewById(R.id.icon) ).setBackgroundResource(R.drawable.backupfile);
	    	break;
	    // The Google Drive row shows its icon.
	    case FileInfo.FILEINFO_GOOGLEDRIVE:
	    	(  (TextView)view.findViewById(R.id.icon) ).setBackgroundResource(R.drawable.googledrive);
	    	break;
	    }

	    return view;
	}
}
