/*
 * Reports whether external storage is mounted read-write, returning true only in that case. For
 * every other state it shows a long toast describing that state in Japanese and returns false.
 */
package jp.melvono.hiron.Diagrams.util;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

/*
 * SDカード関連チェック
 */
public class SDCheck {

    public boolean check(Context con){
        boolean ret=false;

        String state = Environment.getExternalStorageState();

        // The state string is compared ignoring case, and the branches exclude each other, so at
        // most one toast is shown per call.
        if(state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)){
            ret=true;
        }else if(state.equalsIgnoreCase(Environment.MEDIA_MOUNTED_READ_ONLY)){
            Toast.makeText(con, "SDカードが装着されていますが、読み取り専用・書き込み不可です", Toast.LENGTH_LONG).show();
        }else if(state.equalsIgnoreCase(Environment.MEDIA_REMOVED)){
            Toast.makeText(con, "SDカードが装着されていません", Toast.LENGTH_LONG).show();
        }else if(state.equalsIgnoreCase(Environment.MEDIA_SHARED)){
            Toast.makeText(con, "SDカードが装着されていますが、USBストレージとしてPCなどにマウント中です", Toast.LENGTH_LONG).show();
        }else if(state.equalsIgnoreCase(Environment.MEDIA_BAD_REMOVAL)){
            Toast.makeText(con, "SDカードのアンマウントをする前に、取り外しました", Toast.LENGTH_LONG).show();
        }else if(state.equalsIgnoreCase(Environment.MEDIA_CHECKING)){
            Toast.makeText(con, "SDカードのチェック中です", Toast.LENGTH_LONG).show();
        }else if(state.equalsIgnoreCase(Environment.MEDIA_NOFS)){
            Toast.makeText(con, "SDカードは装着されていますが、サポートされていないファイルシステムを利用しています", Toast.LENGTH_LONG).show();
        }else if(state.equalsIgnoreCase(Environment.MEDIA_UNMOUNTABLE)){
            Toast.makeText(con, "SDカードは装着されていますが、マウントすることができません", Toast.LENGTH_LONG).show();
        }else if(state.equalsIgnoreCase(Environment.MEDIA_UNMOUNTED)){
            Toast.makeText(con, "SDカードは存在していますが、マウントすることができません", Toast.LENGTH_LONG).show();
        }else{
            // Any state not matched by the branches above ends here, and the result still stays
            // false.
            Toast.makeText(con, "SDカードは利用不可能です", Toast.LENGTH_LONG).show();
        }

        // ret is set only in the first branch, so a false result covers both read-only and absent
        // storage.
        return ret;
    }
}
