/*
 * Draws rows from a list of maps keyed title, date, user and message. Each value is read through
 * toString, so every map needs all four keys with non-null values. getView inflates the given
 * layout only when no view is recycled, then fills the four text views. isEnabled returns false
 * for every position, so rows are shown but can't be selected or clicked.
 */
package jp.melvono.hiron.Diagrams.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import jp.melvono.hiron.Diagrams.R;

public class ListAdapter extends SimpleAdapter {    
    private LayoutInflater mInflater;    
    private int resource;    
    private List<? extends Map<String, Object>> list_data;  

    public ListAdapter(Context context, List<? extends Map<String, Object>> list_data,
							                    int resource, 
							                    String[] from, 
							                    int[] to) {        

    	super(context, list_data, resource, from, to);

    	this.resource = resource;
    	this.list_data = list_data;
    	mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public View getView(int position, View convertView, ViewGroup parent) {        
	    View v;        
	    if (convertView == null) {            
		    v = mInflater.inflate(resource, null);        
	    } else {            
		    v = convertView;        
	    }


	    Map<String, Object> map = list_data.get(position);

	    String title = map.get("title").toString();
        // A title of "-" is not written, so the title view keeps whatever text it already had.
        if (!"-".equals(title)) {
            ((TextView) v.findViewById(R.id.title)).setText(title);
        }

	    String str_date = map.get("date").toString();
	    ((TextView) v.findViewById(R.id.date)).setText(str_date);

	    String str_user = map.get("user").toString();
	    ((TextView) v.findViewById(R.id.user)).setText(str_user);

        String message = map.get("message").toString();
        // An empty message hides the view with GONE, so it takes no space. Any other text makes it
        // visible again, which matters when a recycled row was hidden earlier.
        if (message.length() > 0) {
            ((TextView) v.findViewById(R.id.message)).setText(message);
            ((TextView) v.findViewById(R.id.message)).setVisibility(View.VISIBLE);
        } else {
            ((TextView) v.findViewById(R.id.message)).setVisibility(View.GONE);
        }

	    return v;    
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }
}
