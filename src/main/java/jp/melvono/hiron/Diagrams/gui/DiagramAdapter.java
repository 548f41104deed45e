/*
 * Binds each map in the given list to a diagram_row view through SimpleAdapter, copying its "line"
 * value into the R.id.line text and its "time" value into R.id.time. listData only keeps a
 * reference to the same list.
 */
package jp.melvono.hiron.Diagrams.gui;

import android.content.Context;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.melvono.hiron.Diagrams.R;

public class DiagramAdapter extends SimpleAdapter {
    MyDialog dialog_win;
    TextView tag_color_textview;
    TextView tag_backcolor_textview;
	List<Map<String,String>> listData = new ArrayList<Map<String, String>>();

	public DiagramAdapter(Context context,
			                          List<Map<String, String>> data) {

		super(context, data, R.layout.diagram_row, new String[]{              
                 "line",
                 "time"
         }, new int[]{
                 R.id.line,
                 R.id.time         
         });
		 this.listData = data;
	}

}
