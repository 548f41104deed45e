package jp.melvono.hiron.Diagrams.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class MyStrage {
	/**
	 * Cached SD mount point, empty until getMount_sd fills it, and stored without a trailing
	 * slash.
	 */
	private String SDpath = "";
	/**
	 * Cached primary external storage path, empty until getExStorage fills it.
	 */
	private String ExStrage = "";

	public String getExStorage(){
		// Computed once per instance; the length check keeps a bare "/" intact while trimming e.g.
		// "/sdcard/" to "/sdcard".
		if(ExStrage.length()==0){
			ExStrage = Environment.getExternalStorageDirectory().getPath();
			if(ExStrage.length()>1){
				if ("/".equals(ExStrage.substring(ExStrage.length()-1))) {
					ExStrage = ExStrage.substring(0, ExStrage.length()-1);
				}
			}
		}
		return ExStrage;
	}
	/**
	 * 内部・外部ストレージの判定処理
	 *   Android バージョンに応じて処理を変更する
	 *
	 * @return MountPoint
	 */
	public String getMount_sd(){
		List<String> list = new ArrayList<String>();

		// Parsing happens only when nothing is cached; later calls return the stored SDpath
		// directly.
		if(SDpath.length()==0){

			Scanner scanner = null;
			try {
					File file = new File("/system/etc/vold.fstab");
					scanner = new Scanner(new FileInputStream(file));

					while (scanner.hasNextLine()) {
						String line = scanner.nextLine();

					// "dev_mount"/"fuse_mount"で始まる場合、3つ目がマウントポイントとなる
						if (line.startsWith("dev_mount") || line.startsWith("fuse_mount")) {
							// Tabs become spaces before splitting, so the third field is the mount
							// point, e.g. "dev_mount sdcard /mnt/sdcard auto" gives /mnt/sdcard;
							// repeated mount points are added once.
							String[] words = line.replaceAll("\t", " ").split(" ");
							String mountPoint = words[2];
							if (!list.contains(mountPoint)) {
								list.add(mountPoint);
							}
						}
					}
			} catch (FileNotFoundException e) {
				// ファイルが無い場合は外部ストレージを使う
				SDpath = getExStorage();

				// Returns before the mount checks, and the cached value makes later calls return
				// the same path.
				return SDpath;
			} finally {
				if (scanner != null) {
					scanner.close();
				}
			}

			//取り外せない getExternalStorageDirectory はSDカードではないので削除
			if (android.os.Build.VERSION.SDK_INT >= 9
					&& !Environment.isExternalStorageRemovable()) {
				list.remove(Environment.getExternalStorageDirectory().getPath());
			}

			//実際のマウントポイントだけを返す
			for (int i = 0; i < list.size(); i++) {
				// A candidate is kept if its path appears in any /proc/mounts line; i steps back
				// after a removal so the element shifted into slot i is not skipped.
				if (isMounted(list.get(i)) == false) {
					list.remove(i);
					i--;
				}
			}
			// The first remaining mount point wins; if none remain, SDpath stays empty and falls
			// back to external storage below.
			if(list.size() > 0) SDpath = list.get(0);
			// パスの最後の'/'を取り除く
			if(SDpath.length()>1){
				if ("/".equals(SDpath.substring(SDpath.length()-1))) {
					SDpath = SDpath.substring(0, SDpath.length()-1);
				}
			}
		}

		if(SDpath.length()==0) {
			SDpath = getExStorage();
		}
		return SDpath;
	}

	public boolean isMounted(String path){
		boolean test = false;
		Scanner scanner = null;
		try {
				File file = new File("/proc/mounts");
				scanner = new Scanner(new FileInputStream(file));

				while(scanner.hasNextLine()) {
					String line = scanner.nextLine();
					// This is a substring match, so "/mnt/sd" also matches a line that contains
					// "/mnt/sdcard".
					if (line.contains(path)) {
						test = true;
						break;
					}
				}
		} catch (FileNotFoundException e) {
			// A missing /proc/mounts counts as not mounted.
			test = false;
		} finally {
			if (scanner != null) {
				scanner.close();
			}
		}
		return test;
	}

	public String pathCheck(String inpath, Boolean checkw){
		// An absolute path splits with an empty first element, e.g. "/sdcard/a/b.png" gives ["",
		// "sdcard", "a", "b.png"], which lines up with the split root in checkStrage.
		String[] inpaths = inpath.split("/");
		String outpath = "";
		int sdRoot;

		// Tries the external root first, then the SD root; a positive result is the number of
		// leading segments the root covers, e.g. root "/sdcard" against the path above gives 2, so
		// rebuilding starts at "a".
		sdRoot = checkStrage(inpaths, ExStrage);
		if(sdRoot > 0){
			outpath = ExStrage + "/";
		}else{
			sdRoot = checkStrage(inpaths, SDpath);
			if(sdRoot > 0){
				outpath = SDpath + "/";
			}else{
				// If neither root matches, the path is treated as relative: from API 19 the SD
				// root is used only when the file already exists under it and external storage is
				// used otherwise, while below 19 the SD root is always used.
				if(android.os.Build.VERSION.SDK_INT >= 19){
					if(!(new File(SDpath + inpath).exists())){
						outpath = ExStrage + "/";
					}else{
						outpath = SDpath + "/";
					}
				}else{
					outpath = SDpath + "/";
				}
			}
		}

		// Rebuilds each directory segment under the chosen root, skipping empty segments from
		// doubled slashes; with checkw true it creates each missing directory one level at a time,
		// and the last segment is appended as the file name without being created.
		for(int i = sdRoot; i < inpaths.length - 1; i++){
			if(inpaths[i].length() != 0){
				outpath = outpath + inpaths[i] + "/";
				File nowPath = new File(outpath);
				if((!nowPath.exists()) && checkw) nowPath.mkdir();
			}
		}
		outpath = outpath + inpaths[inpaths.length -1];
		return outpath;
	}

	private int checkStrage(String[] st, String mstrage){
		String[] mst = mstrage.split("/");
		// Returns 0 when the root has more segments than the path; index 0 is skipped because both
		// splits begin with the empty string before the leading slash.
		if(mst.length > st.length) return 0;
		int i;
		for(i=1 ; i < mst.length; i++){
			if(!mst[i].equals(st[i])) return 0;
		}
		return mst.length;
	}
    /**
     * 渡されたUriからパスに変換
     *
     * @param context コンテキスト
     * @param urlPath content:// または file:// で始まる文字列
     *
     * @return String
     */
    public String UriToPath(Context context, String urlPath) {
    	String fileName = "";
    	if(urlPath.length() > 10 && "content://".equals(urlPath.substring(0, 10))){
	        Uri uri = Uri.parse(urlPath);

	        try{
	        	// The MediaStore DATA column gives the file's absolute path, which is then made
	        	// relative to the SD mount; any exception on the way yields "".
	        	Cursor uriCursor = context.getContentResolver().query(uri, null, null, null, null);
	        	uriCursor.moveToFirst();
	        	String strImgPath = uriCursor.getString(uriCursor.getColumnIndex(MediaStore.Images.Media.DATA));
	        	fileName = omitSdPath(strImgPath);
        	}catch(Exception ex){
        		fileName = "";
	        }
    	}else if(urlPath.length() > 7 && "file://".equals(urlPath.substring(0, 7))){
    		fileName = urlPath.substring(7);
    	}
		return fileName;
    }

    /**
     * 渡されたパスからMountPointをカットしたパスに変換
     *
     * @param spFileName MountPointを含むパス文字列
     *
     * @return String
     */
	private String omitSdPath(String spFileName){
		String mountPoint = getMount_sd(); //ここでマウントポイント取得
		if((spFileName.length() > mountPoint.length())
			&& (mountPoint.equals(spFileName.substring(0, mountPoint.length())))){
			return spFileName.substring(mountPoint.length(), spFileName.length());
		}
		return omitFileScheme(spFileName);
	}

    /**
     * 渡されたパスからFileSchemeをカットしたパスに変換
     *
     * @param spFileName FileSchemeを含むパス文字列
     *
     * @return String
     */
	private String omitFileScheme(String spFileName){
		if(spFileName.length() > 7 && "file://".equals(spFileName.substring(0, 7))){
			return spFileName.substring(7);
		}
		return spFileName;
	}
    /**
     * 渡されたパスをUriに変換
     *
     * @param acPath 見つからない場合に返す文字列
     * @param spFileName ローカルファイルパス文字列
     *
     * @return String
     */
    public String PathToUri(Context context, String acPath, String spFileName) {

    	try{
            ContentResolver resolver = context.getContentResolver();
            // First looks the path up among MediaStore images with LIKE, so % or _ in the name act
            // as wildcards; a hit returns a content URI built from that row's _ID.
            Cursor cursor = resolver.query( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
              MediaStore.Images.Media.DATA + " LIKE ?", new String[] {spFileName}, null);
            // With no matching row, moveToFirst fails and the following read throws, which leads
            // to the catch below.
            cursor.moveToFirst();
            int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
            return "content://media/external/images/media/" + cursor.getInt(index);
    	} catch(Exception e) {
    		// データベースに無い場合はファイルのUriを返す
    		File filedata = new File(spFileName);
    		if(filedata.exists()){
    			Uri uri = Uri.fromFile(filedata);
    			if(uri!=null) return uri.toString();
    		}
    	}

    	// Next tries SD root + path, external root + path, external root + upper-cased path and SD
    	// root + upper-cased path in that order, each by exact DATA match with a file URI as that
    	// candidate's fallback; if none exists, acPath is returned unchanged.
    	String rPath = getMount_sd();
		File filedata1 = new File(rPath + spFileName);
		if(filedata1.exists()){
	    	try{
	            ContentResolver resolver = context.getContentResolver();
	            Cursor cursor = resolver.query( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
	              MediaStore.Images.Media.DATA + " =?", new String[] {rPath + spFileName}, null);
	            cursor.moveToFirst();
	            int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
	            return "content://media/external/images/media/" + cursor.getInt(index);
			} catch(Exception e) {
				// データベースに無い場合はファイルのUriを返す
				Uri uri = Uri.fromFile(filedata1);
				if(uri!=null) return uri.toString();
			}
		}

		rPath = getExStorage();
		File filedata2 = new File(rPath + spFileName);
		if(filedata2.exists()){
	    	try{
	            ContentResolver resolver = context.getContentResolver();
	            Cursor cursor = resolver.query( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
	              MediaStore.Images.Media.DATA + " =?", new String[] {rPath + spFileName}, null);
	            cursor.moveToFirst();
	            int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
	            return "content://media/external/images/media/" + cursor.getInt(index);
			} catch(Exception e) {
				// データベースに無い場合はファイルのUriを返す
				Uri uri = Uri.fromFile(filedata2);
				if(uri!=null) return uri.toString();
			}
		}

		// rPath still holds the external storage root at this point.
		File filedata3 = new File(rPath + spFileName.toUpperCase());
		if(filedata3.exists()){
	    	try{
	            ContentResolver resolver = context.getContentResolver();
	            Cursor cursor = resolver.query( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
	              MediaStore.Images.Media.DATA + " =?", new String[] {rPath + spFileName.toUpperCase()}, null);
	            cursor.moveToFirst();
	            int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
	            return "content://media/external/images/media/" + cursor.getInt(index);
			} catch(Exception e) {
				// データベースに無い場合はファイルのUriを返す
				Uri uri = Uri.fromFile(filedata3);
				if(uri!=null) return uri.toString();
			}
		}

		rPath = getMount_sd();
		File filedata4 = new File(rPath + spFileName.toUpperCase());
		if(filedata4.exists()){
	    	try{
	            ContentResolver resolver = context.getContentResolver();
	            Cursor cursor = resolver.query( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
	              MediaStore.Images.Media.DATA + " =?", new String[] {rPath + spFileName.toUpperCase()}, null);
	            cursor.moveToFirst();
	            int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
	            return "content://media/external/images/media/" + cursor.getInt(index);
			} catch(Exception e) {
				// データベースに無い場合はファイルのUriを返す
				Uri uri = Uri.fromFile(filedata4);
				if(uri!=null) return uri.toString();
			}
		}
    	return acPath;
    }

	/**
	 * Probes the same order as PathToUri, but returns the first existing file path instead of a
	 * URI; when nothing exists, the input is returned unchanged.
	 */
	public String getBackupPath(String spFileName) {
		File filedata1 = new File(spFileName);
		if(filedata1.exists()) return spFileName;

		String rPath = getMount_sd();
		File filedata2 = new File(rPath + spFileName);
		if(filedata2.exists()) return rPath + spFileName;

		rPath = getExStorage();
		File filedata3 = new File(rPath + spFileName);
		if(filedata3.exists()) return rPath + spFileName;

		File filedata4 = new File(rPath + spFileName.toUpperCase());
		if(filedata4.exists()) return rPath + spFileName.toUpperCase();
		
		rPath = getMount_sd();
		File filedata5 = new File(rPath + spFileName.toUpperCase());
		if(filedata5.exists()) return rPath + spFileName.toUpperCase();
		return spFileName;
	}
}
