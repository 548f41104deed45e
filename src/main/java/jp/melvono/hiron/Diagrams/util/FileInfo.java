/*
 * Plain holder pairing an integer type code with a file name, plus public constants that such type
 * codes can be compared against.
 */
package jp.melvono.hiron.Diagrams.util;

public class FileInfo {
	public int type;
	public String filename;

	public static final int FILEINFO_DEFAULT0 = 0;
	public static final int FILEINFO_DEFAULT1 = 1;
	public static final int FILEINFO_DEFAULT2 = 2;
	public static final int FILEINFO_DEFAULT3 = 3;
	public static final int FILEINFO_UP = 6;
	public static final int FILEINFO_DIR = 7;
	public static final int FILEINFO_FILE = 8;

	public static final int FILEINFO_CREATE = 9;
	public static final int FILEINFO_GOOGLEDRIVE = 10;
	public static final int FILEINFO_CONVERT = 11;
}
