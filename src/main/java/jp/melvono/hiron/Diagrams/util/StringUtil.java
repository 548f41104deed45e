/*
 * Shortens strings for display by cutting them and adding an ellipsis.
 */
package jp.melvono.hiron.Diagrams.util;

/*
 * 文字列関連
 */
public class StringUtil {

    // 指定した文字数を超えるStringをカットし、“…”を付加して返すメソッド
    //    第１引数：処理したい文字列
    //    第２引数：表示したい文字数（“…”を含む）
    //
    public static String limit(String str, int maxWidth){
        // With maxWidth 5, "abcdefg" becomes "abcd…", five characters in total.
        if (str.length() > maxWidth)
            return str.substring(0 , maxWidth -1) + "…";
        else
            return str;
    }
}
