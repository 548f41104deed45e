/*
 * Lists Setting rows for choosing one, highlighting the row whose id equals the stored selection.
 * select takes a setting id, not a list position, and redraws the list. The selection starts at
 * -1.
 */
package jp.melvono.hiron.Diagrams.gui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import jp.melvono.hiron.Diagrams.R;
import jp.melvono.hiron.Diagrams.database.Setting;

public class WidgetConfigListAdapter extends ArrayAdapter<Setting>{

    private long mSelectedItem = -1;

    public WidgetConfigListAdapter(Context context,  List<Setting> data) {
        super(context, R.layout.list_row_line, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if(view == null){
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.list_row_line, null);
        }

        Setting item = getItem(position);
        TextView textView = (TextView)view.findViewById(R.id.name);
        textView.setText(item.getName());

        // Each branch sets both the background and the text color, so a recycled row loses the
        // highlight of the item it showed before. The selected row gets a main_background2
        // background with white text; the others get a white background with main_background2
        // text.
        if(mSelectedItem == item.getId()){
            // 色つける

            int color = view.getContext().getResources().getColor(R.color.main_background2);
            CheckableLinearLayout checkableLayout = (CheckableLinearLayout)view.findViewById(R.id.list_row);
            checkableLayout.setBackgroundColor(color);
            ((TextView) view.findViewById(R.id.name)).setTextColor(Color.WHITE);

        }else{

            // 色戻す
            CheckableLinearLayout checkableLayout = (CheckableLinearLayout)view.findViewById(R.id.list_row);
            checkableLayout.setBackgroundColor(Color.WHITE);

            int color = view.getContext().getResources().getColor(R.color.main_background2);
            ((TextView) view.findViewById(R.id.name)).setTextColor(color);
        }

        return view;
    }

    public void select(long select) {
        mSelectedItem = select;
        notifyDataSetChanged();
    }
}
