package jp.melvono.hiron.Diagrams.database;

/**
 * One row of the dbversion table: the name of an update script already applied.
 */
public class DBVersion {
	private long id;
	private String version;

	public void setId(long id) {
		this.id = id;
	}
	public void setVersion(String version) {
		this.version = version;
	}
}
