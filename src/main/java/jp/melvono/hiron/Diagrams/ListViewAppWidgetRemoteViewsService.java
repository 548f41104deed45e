/*
 * Feeds rows to a home-screen list widget. onGetViewFactory copies four intent extras into a new
 * factory. The widget host then calls onDataSetChanged, which loads rows from TimeTableDataSource
 * using those values, and getViewAt, which turns each row into a line-and-time item. Each item's
 * click fill-in carries the widget id.
 */
package jp.melvono.hiron.Diagrams;

import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.Calendar;
import java.util.List;

import jp.melvono.hiron.Diagrams.database.TimeTable;
import jp.melvono.hiron.Diagrams.database.TimeTableDataSource;

public class ListViewAppWidgetRemoteViewsService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
    	ListViewAppWidgetRemoteViewsFactory factory = new ListViewAppWidgetRemoteViewsFactory();
    	// A missing extra defaults to 0 for all four values.
    	int table_no=intent.getIntExtra("table_no",0);
    	int time=intent.getIntExtra("time",0);
    	int getweek=intent.getIntExtra("getweek",0);
    	int appWidgetId=intent.getIntExtra("appWidgetId",0);
    	factory.setData(table_no,time, getweek,appWidgetId);
        return factory;
    }
    
    class ListViewAppWidgetRemoteViewsFactory implements RemoteViewsFactory {
    	private int table_no,time,getweek,appWidgetId;
    	List<TimeTable> timetables;

    	public void setData(int table_no,int time,int getweek,int appWidgetId){
    		this.table_no=table_no;
    		this.time=time;
    		this.getweek=getweek;
    		this.appWidgetId=appWidgetId;
    	}
    	
        @Override
        public void onCreate() {
        }
        
        @Override
        public void onDataSetChanged() {
			// A data source is opened and closed on each refresh, so no database handle is kept
			// between refreshes.
			TimeTableDataSource datasource = new TimeTableDataSource(getApplicationContext());
			datasource.open();
			timetables = datasource.getWidgetTimeTable(table_no,getweek,time);
			datasource.close();
			// A null result leaves timetables null, and getCount then reports zero rows.
			if (timetables==null) return;
			int nextid=0;
			if (timetables.size()>1){
				String nexttime=timetables.get(1).getTime();
				String time_tmp[]= nexttime.split(":");
				nextid=Integer.valueOf(time_tmp[0]+time_tmp[1]);
			} else {
				Calendar cal = Calendar.getInstance();
		   		cal.add(Calendar.HOUR,2);
				int hh=cal.get(Calendar.HOUR_OF_DAY);
				int mm=cal.get(Calendar.MINUTE);
				nextid=Integer.valueOf(String.format("%d%02d", hh,mm));
			}
        }
        @Override
        public void onDestroy() {
        }
        @Override
        public int getCount() {
            return timetables!=null ? timetables.size():0;
        }

        @Override
        public RemoteViews getViewAt(int position) {
            RemoteViews rv = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_listview_item);
            try{
            	// A position past the end, for example after the list shrinks between getCount and
            	// this call, gets a blank row.
            	if (timetables.size()<=position) return rv;
	            TimeTable timetable=timetables.get(position);
	            rv.setTextViewText(R.id.name, timetable.getLine());
	            rv.setTextViewText(R.id.time, timetable.getTime());
	            Intent fillInIntent = new Intent();
	            // This fill-in intent is merged into the widget's click template, so a tap carries
	            // the widget id.
	            fillInIntent.putExtra("appWidgetId", appWidgetId);  
	            rv.setOnClickFillInIntent(R.id.listitem, fillInIntent);   
            } catch (Exception e){
			} 
            return rv;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null makes the host show its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids and are declared stable.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

    }
}
