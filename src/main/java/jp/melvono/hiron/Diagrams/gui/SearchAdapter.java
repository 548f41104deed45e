/*
 * Binds each map in the list to a search_row view through SimpleAdapter, copying the "name",
 * "direction" and "result" values into the text views with the same ids. listData only keeps a
 * reference to the list passed in.
 */
package jp.melvono.hiron.Diagrams.gui;

import android.content.Context;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.melvono.hiron.Diagrams.R;

public class SearchAdapter extends SimpleAdapter {
    MyDialog dialog_win;
    TextView tag_color_textview;
    TextView tag_backcolor_textview;
	List<Map<String,String>> listData = new ArrayList<Map<String, String>>();

	public SearchAdapter(Context context,
			                          List<Map<String, String>> data) {

		super(context, data, R.layout.search_row, new String[]{              
                 "name",
                 "direction",
                 "result"         
         }, new int[]{
                 R.id.name,
                 R.id.direction,
                 R.id.result         
         });
		 this.listData = data;
	}

}
