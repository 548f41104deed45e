/*
 * Detects a first launch or an upgrade by comparing the installed versionCode with the one stored
 * under "VersionCode" in the default shared preferences. On first install it restores preferences
 * and returns early. On an upgrade from a code below 110 it adds the line-info table and refreshes
 * all widgets. Every other path that reads the package info goes on to make a storage backup.
 */
package jp.melvono.hiron.Diagrams.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import jp.melvono.hiron.Diagrams.Widget;
import jp.melvono.hiron.Diagrams.database.LineInfoDataSource;

public class VersionUp {

    /*
     * 初回起動 or VersionUP していたかチェック
     * ＜戻り値＞
     *  true  ... パッケージ情報を取得できた
     *  false ... パッケージ情報を取得できなかった
     */
    public Boolean checkVersionUp(Context con){

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
        // -1 means no code has been stored yet, so the first-install branch is taken.
        int old_code = pref.getInt("VersionCode", -1);

        PackageInfo packageInfo = null;

        try {
            packageInfo = con.getPackageManager().getPackageInfo(con.getPackageName(), PackageManager.GET_META_DATA);
        }catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }

        if (packageInfo != null){

            // An equal or lower code skips migration but still reaches the backup below.
            if (packageInfo.versionCode > old_code) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt("VersionCode", packageInfo.versionCode);
                // The new code is stored before the steps below run, so they do not run again on
                // the next launch.
                editor.commit();

                // 新規インストール or Versionup
                if (old_code <=0){
                    // 新規インストール
                    MyPref pref2 = new MyPref();
                    pref2.setRestore(con);
                    // This return skips the backup step.
                    return true;
                }else{
                    // Versionup
                    if (old_code < 110){
                        // Example: upgrading from 105 to 120 adds the table, while upgrading from
                        // 110 to 120 skips it.
                        addLineInfoDB(con);
                    }
                }

            }

            // ストレージのバックアップを作成
            MyPref.setBackup(con);

            return true;


        }else{
            return false;
        }

    }

    /**
     * 新機能対応のためのテーブル追加
     * 追加後、全ウィジェットを更新する
     */
    private void addLineInfoDB(Context con){
        // The table is added between open and close, and the widgets are refreshed only after the
        // database is closed.
        LineInfoDataSource lineInfo = new LineInfoDataSource(con);
        lineInfo.open();

        lineInfo.addTable();

        lineInfo.close();

        Widget widget = new Widget();
        widget.updateAllWidgets(con);
    }

}
