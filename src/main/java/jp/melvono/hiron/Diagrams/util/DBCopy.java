/*
 * Copies the app's data.db database file out to a given file (fromDB) or over it from a given file
 * (toDB), both through one byte-copy routine.
 */
package jp.melvono.hiron.Diagrams.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DBCopy {

	public void fromDB(Context context, File file) throws IOException{
		File srcFile = new File(context.getDatabasePath("data.db").getAbsolutePath());
		copy(srcFile, file);
	}

	public void toDB(Context context, File file) throws IOException{
		File dstFile = new File(context.getDatabasePath("data.db").getAbsolutePath());
		copy(file, dstFile);
	}


	/**
	 * Streams 1024 bytes at a time until read returns -1; FileOutputStream truncates an existing
	 * destination first.
	 */
	private void copy(File srcFile, File dstFile) throws IOException{
		InputStream in = new FileInputStream(srcFile);
		OutputStream out = new FileOutputStream(dstFile);

		// Transfer bytes from in to out
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();

	}
}
