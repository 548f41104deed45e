/*
 * Decides Japanese public holidays by rule tables: isHoliday returns the holiday's Japanese name
 * for a year, month and day, or null, using isMondayHoliday for nth-Monday holidays and the two
 * equinox formulas for March and September. isSubstituteHoliday builds on isHoliday by looking
 * back up to three days within the same month.
 */
package jp.melvono.hiron.Diagrams.util;

import java.util.Calendar;

public class Holiday {

	// 振替休日か判定
    public static Boolean isSubstituteHoliday(Calendar date)  {
		Boolean ret = false;

    	int year = date.get(Calendar.YEAR);
        int month = date.get(Calendar.MONTH) + 1;
        int day = date.get(Calendar.DATE);

        // True for a Monday after a holiday, a Tuesday after two holiday days, or a Wednesday
        // after three; each further step is checked only while every earlier day is a holiday.
        int compday = day - 1;

        if (isHoliday(year,month,compday)!=null) {
        	if (date.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
        		ret = true;
        	} else {
        		compday--;
                if (isHoliday(year,month,compday)!=null) {
                	if (date.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
                		ret = true;
                	} else {
                		compday--;
                        if (isHoliday(year,month,compday)!=null) {
                        	if (date.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {
                        		ret = true;
                        	}
                        }
                	}
                }
        	}
        }
        return ret;
    }

	// 祝日か判定
    public static String isHoliday(int year,int month,int day) {
        // Month is 1-based here. Years with special rules are handled by explicit year tests
        // inside each month; months with no case, such as June, always return null.
        switch (month) {
            case 1:
                if (day == 1)/* 1/1*/            return 	  "元日";
                if (year < 2000) {
                    if (day == 15)/* 1/15*/       return      "成人の日";
                } else {
                    if (isMondayHoliday(2,year,month,day))
                                                  return      "成人の日";               					// 成人の日
                }
                break;
            case 2:
                if (day == 11)/* 2/11*/           return      "建国記念日"; 		// 建国記念日
                if (day == 23 && year > 2019) /* 2/23*/           return      "天皇誕生日"; 		// 天皇誕生日
                break;
            case 3:
		if (day == prvDayOfSpringEquinox(year)) 	return "春分の日"; 		// 春分の日
                break;
            case 4:
                if (day == 29)/*4/29*/            return        "昭和の日";   	// 昭和の日
                if (day == 30 && year == 2019) return "休日"; // 休日
                break;
            case 5:
                if (day == 1 && year == 2019) return "新天皇即位の日"; 		// 即位の日
                if (day == 2 && year == 2019) return "休日"; 	// 休日
                if (day == 3)/* 5/3*/             return       "憲法記念日";  	// 憲法記念日
                if (day == 4)/* 5/4*/             return        "みどりの日"; 	// みどりの日
                if (day == 5)/* 5/5*/             return        "こどもの日"; 	// 子どもの日
                break;
            case 7:
                // Before 1996 there is none; 1996 to 2002 use the 20th; 2020 and 2021 use fixed
                // days; all other years use the third Monday.
                if (year < 1996) {
                } else if (year < 2003) {
                    if ((year != 2020) && (year != 2021) && (day == 20))/* 7/20*/           return        "海の日"; 	// 海の日
                } else if (year == 2021) {
                    if (day == 22)/* 7/22*/           return        "海の日"; 	// 海の日
                    if (day == 23)/* 7/23*/           return        "スポーツの日"; 	// スポーツの日
                } else if (year == 2020) {
                    if (day == 23)/* 7/23*/           return        "海の日"; 	// 海の日
                    if (day == 24)/* 7/24*/           return        "スポーツの日"; 	// スポーツの日
                } else {
                    if (isMondayHoliday(3,year,month,day))/* 7月の第3月曜*/ return     "海の日";  	// 海の日
                }
                break;
            case 8:
                if (year == 2021) {
                    if (day == 8)/* 8/8*/           return      "山の日"; 	// 山の日
                } else if (year == 2020) {
                    if (day == 10)/* 8/10*/           return      "山の日"; 	// 山の日
                } else if (year >= 2016) {
                    if ((year != 2020) && (year != 2021) && (day == 11))/* 8/11*/           return      "山の日"; 	// 山の日
                }
                break;
            case 9:
                // 敬老の日
                if (year < 1966) {
                } else if (year < 2003) {
                    if ((year != 2020) && (day == 15))/* 敬老の日*/return      "敬老の日";  // 敬老の日
                } else {
                    if (isMondayHoliday(3,year,month,day))/* 9月の第3月曜*/ return     "敬老の日";  // 敬老の日
                }

                // Checked after the September Monday holiday, so a date matching both returns that
                // name. Day 22 in the three listed years returns 休日.
                if (day == prvDayOfAutumnEquinox(year)) 			 return                "秋分の日"; 				// 秋分の日
                if ((day == 22) && (year == 2009 || year == 2015 || year == 2026) ) return "休日"; 				// 休日
                break;
            case 10:
            	// For 2000 to 2019 the break leaves the switch after the second-Monday test; 2020
            	// and 2021 match neither branch below and get no October holiday; 1966 to 1999 use
            	// the 10th.
            	if ((year < 2020) && (year >= 2000)) {
            		if ((year == 2019) && (day == 22))
            							                                 return        "即位礼正殿の儀"; 				// 即位礼正殿の儀
            		if (isMondayHoliday(2,year,month,day))
                                                 return "体育の日"; 				// 体育の日
                    break;
            	}
            	if ( year > 2021 ) {
                    if (isMondayHoliday(2,year,month,day))	return "スポーツの日"; 				// スポーツの日
            	} else if ( year >= 1966 ) { // 2020は固定
                    if (year < 2000)
                        if (day == 10)/* 10/10*/           return       	"体育の日";			// 体育の日
                }
                break;
            case 11:
                if (day == 3)/* 11/3*/             return    "文化の日"; // 文化の日
                if (day == 23)/*  11/23*/          return "勤労感謝の日";  // 勤労感謝の日
                break;
            case 12:
                if ((year < 2019) && (day == 23))/* 12/23*/           return      "天皇誕生日"; 	// 天皇誕生日
                break;
        }
        return null;
    }
    private static Boolean isMondayHoliday(int cnt, int year, int month, int day) {

    	// weekcnt is the seven-day block the day falls in, e.g. day 15 gives 14/7+1 = 3, so the
    	// nth Monday is the Monday among days 7n-6 to 7n.
    	int weekcnt = (day - 1) / 7 + 1;
    	Calendar date = Calendar.getInstance();
    	// set keeps the time of day from getInstance; only DAY_OF_WEEK is read, after set makes
    	// Calendar recompute its fields.
    	date.set(year, month-1, day);		// Calendarの月は0始まり
    	if (weekcnt == cnt) {
    		if (date.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY)  return    true;
          }
	 return false;
    }

    // 春分の日
    private static int prvDayOfSpringEquinox(int year) {
    	// 99 matches no day, so years up to 1947 or after 2150 never have this holiday.
    	int prvDayOfSpringEquinox = 99;
    	if (year <= 1947) {
    		return prvDayOfSpringEquinox;
    	} else if (year <= 1979) {
		// (year - 1983) / 4 is int division truncating toward zero before the cast, e.g. 1970
		// gives 20.8357 - 2.42194 + 3 = 21.41, so day 21.
		prvDayOfSpringEquinox = (int) (20.8357 + 0.242194 * (year - 1980) - (double) ((year - 1983) / 4)); // 春分の日
	} else if (year <= 2099) {
		// e.g. 2024: 20.8431 + 10.656536 - 11 = 20.4996, which the cast truncates to 20.
		prvDayOfSpringEquinox = (int) (20.8431 + 0.242194 * (year - 1980) - (double) ((year - 1980) / 4));
	} else if (year <= 2150) {
		prvDayOfSpringEquinox = (int) (21.851 + 0.242194 * (year - 1980) - (double) ((year - 1980) / 4)); // 春分の日
	}
    	return prvDayOfSpringEquinox;
    }

    // 秋分の日
    private static int prvDayOfAutumnEquinox(int year) {
    	// Same shape as the spring formula with different constants and 99 again meaning no match;
    	// e.g. 2024 gives 23.2488 + 10.656536 - 11 = 22.905, so day 22.
    	int prvDayOfAutumnEquinox = 99;
 	if (year <= 1947) {
 		return prvDayOfAutumnEquinox;
 	} else if (year <= 1979) {
 		prvDayOfAutumnEquinox = (int) (23.2588 + 0.242194 * (year - 1980) - (double) ((year - 1983) / 4));
 	} else if (year <= 2099) {
 		prvDayOfAutumnEquinox = (int) (23.2488 + 0.242194 * (year - 1980) - (double) ((year - 1980) / 4));
 	} else if (year <= 2150) {
 		prvDayOfAutumnEquinox = (int) (24.2488 + 0.242194 * (year - 1980) - (double) ((year - 1980) / 4));
 	}
 	return prvDayOfAutumnEquinox;
    }

}
