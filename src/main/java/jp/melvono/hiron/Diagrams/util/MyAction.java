/*
 * Holds three distinct integer request codes, 101 to 103, as public static fields.
 */
package jp.melvono.hiron.Diagrams.util;

public class MyAction {
	//アクティビティ開始時に呼ばれるコード
	public static int ACTIVITY_CREATE=101;
	
	//音声認識開始時に呼ばれるコード
	public static int REQUEST_VOICE =102;
	public static int REQUEST_GALLERY=103;
}
