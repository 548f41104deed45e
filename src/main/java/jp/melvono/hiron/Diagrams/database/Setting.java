/*
 * Holds one setting row in memory with plain getters and setters. Delay and color start at 0 and
 * priority at 1; name and url stay null until they are set.
 */
package jp.melvono.hiron.Diagrams.database;

/**
 * One row of the setting table: a registered station and its display options.
 */
public class Setting {
	private int id;
	private String name;
	/**
	 * In the SQL backup test this column holds a query fragment such as
	 * '&stationCode=300&code=3001' rather than a full address.
	 */
	private String url;
	private int delay = 0;
	private int priority = 1;
	private int color = 0;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public int getDelay() {
		return delay;
	}
	public void setDelay(int delay) {
		this.delay = delay;
	}
	public int getPriority() {
		return priority;
	}
	public void setPriority(int priority) {
		this.priority = priority;
	}
	public int getColor() {
		return color;
	}
	public void setColor(int color) {
		this.color = color;
	}
}
