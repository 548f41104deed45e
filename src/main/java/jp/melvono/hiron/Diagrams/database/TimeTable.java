package jp.melvono.hiron.Diagrams.database;

/**
 * One row of the timetable table: a train of a setting, for week 0 (weekday), 1 (Saturday) or 2
 * (holiday), with its line and its "H:MM" time.
 */
public class TimeTable {
	private int id;
	private int settingId;
	private int week;
	private String line = "";
	private String time;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getSettingId() {
		return settingId;
	}
	public void setSettingId(int settingId) {
		this.settingId = settingId;
	}
	public int getWeek() {
		return week;
	}
	public void setWeek(int week) {
		this.week = week;
	}
	public String getLine() {
		return line;
	}
	public void setLine(String line) {
		this.line = line;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
}
