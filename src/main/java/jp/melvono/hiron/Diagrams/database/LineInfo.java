package jp.melvono.hiron.Diagrams.database;

/**
 * One row of the lineinfo table. A new one starts as the column defaults do: no alias, shown.
 */
public class LineInfo {
	private int id;
	private int settingId;
	private String line = "";
	private String alias = "";
	private int show = 1;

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
	public String getLine() {
		return line;
	}
	public void setLine(String line) {
		this.line = line;
	}
	public String getAlias() {
		return alias;
	}
	public void setAlias(String alias) {
		this.alias = alias;
	}
	public int getShow() {
		return show;
	}
	public void setShow(int show) {
		this.show = show;
	}
}
