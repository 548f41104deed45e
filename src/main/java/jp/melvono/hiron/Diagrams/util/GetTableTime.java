/*
 * Works out, in the constructor, which stored timetable (0 weekday, 1 Saturday, 2 holiday) applies
 * at a given moment for one setting, and the moment as an HHMM integer; the getters only return
 * those results. A per-date value from MyPref wins over the calendar, and holidays come from
 * Holiday.
 */
package jp.melvono.hiron.Diagrams.util;

import android.content.Context;

import java.util.Calendar;

import jp.melvono.hiron.Diagrams.database.TimeTableDataSource;

public class GetTableTime {

	String weekname = "";
	int getweek = 0;
	int time = 0;

	public GetTableTime(Context context, Calendar calTime, int settingId){

    	int hour = calTime.get(Calendar.HOUR_OF_DAY);
    	int min = calTime.get(Calendar.MINUTE);
    	int week = calTime.get(Calendar.DAY_OF_WEEK);
		int month = calTime.get(Calendar.MONTH)+1;
		int day = calTime.get(Calendar.DAY_OF_MONTH);
		int year = calTime.get(Calendar.YEAR);
		getweek = 0;

    	int specialTable = MyPref.getSpecialTable(context,month, day,settingId);

		// Any value other than -1 is used directly as the week code, skipping the holiday and
		// weekday checks.
		if (specialTable != -1) {
			getweek = specialTable;
		} else {
			if ( Holiday.isHoliday(year, month, day) != null ) {
		        getweek = 2;
		    } else if ( Holiday.isSubstituteHoliday(calTime) ) {
		    	getweek = 2;
	        } else if ( week == Calendar.SUNDAY ) {
		        getweek = 2;
	        } else if ( week == Calendar.SATURDAY ) {
		        getweek = 1;
	        }
		}

        TimeTableDataSource datasource = new TimeTableDataSource(context);
        datasource.open();
        int firstTimeTable = datasource.getFirstTimeTable(settingId, getweek);
        int lastTimeTable = datasource.getLastTimeTable(settingId, getweek);
        datasource.close();

        // Hour followed by two-digit minute, e.g. 9:05 becomes 905 and 23:40 becomes 2340,
        // compared as integers with the first and last values below.
        time = Integer.valueOf(String.format("%d%02d", hour, min));

        // When first is greater than last, a time before last, e.g. 30 against first 500 and last
        // 45, is looked up in the previous day's timetable. calTime.add changes the caller's
        // Calendar, and the MyPref value is not consulted for that day.
        if (firstTimeTable > lastTimeTable) {
        	if (time < lastTimeTable) {
        		// 前日のダイヤを検索
        		calTime.add(Calendar.DATE,-1);
            	week = calTime.get(Calendar.DAY_OF_WEEK); // 前日の曜日
       		if ( Holiday.isHoliday(calTime.get(Calendar.YEAR), calTime.get(Calendar.MONTH)+1, calTime.get(Calendar.DAY_OF_MONTH) ) != null ) {
       			getweek = 2;
       		} else if ( Holiday.isSubstituteHoliday(calTime) ) {
       			getweek = 2;
       		} else if ( week == Calendar.SUNDAY ) {
       			getweek = 2;
       		} else if ( week == Calendar.SATURDAY ) {
       			getweek = 1;
       		} else {
       			getweek = 0;
       		}
        	}
        }

        switch (getweek) {
        case 1:
        	weekname = "(土曜)";
        	break;
        case 2:
        	weekname = "(休日)";
        	break;
        default:
        	weekname = "(平日)";
        	break;
        }
	}
	public String getWeekName() {
		return weekname;
	}
	public int getWeek() {
		return getweek;
	}
	public int getTime() {
		return time;
	}



}
