/*
 * Lists Setting rows in list_row_group views, showing each name with text and background colors
 * that ColorResource derives from the setting's color value. getTextColor's result is used
 * directly as a color. getColor's result is passed to Resources.getColor, so it must be a color
 * resource id.
 */
package jp.melvono.hiron.Diagrams.gui;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import jp.melvono.hiron.Diagrams.ColorResource;
import jp.melvono.hiron.Diagrams.R;
import jp.melvono.hiron.Diagrams.database.Setting;

public class StationListAdapter extends ArrayAdapter<Setting>{

    private int mSelectedItem = -1;

    public StationListAdapter(Context context,  List<Setting> data) {
        super(context, R.layout.list_row_group, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if(view == null){
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.list_row_group, null);

        }

        Setting item = getItem(position);
        TextView textView = (TextView)view.findViewById(R.id.name);
        CheckableLinearLayout checkableLayout = (CheckableLinearLayout)view.findViewById(R.id.list_row);
        textView.setText(item.getName());

        // データの色に合わせてテキストカラー変化
        textView.setTextColor(ColorResource.getTextColor(item.getColor()));

	    Resources res = view.getContext().getResources();
        checkableLayout.setBackgroundColor(res.getColor(ColorResource.getColor(item.getColor())));
        return view;
    }

    /**
     * Stores the given position and calls notifyDataSetChanged, so every visible row is rebuilt.
     */
    public void select(int select) {
        mSelectedItem = select;
        notifyDataSetChanged();
    }
}
