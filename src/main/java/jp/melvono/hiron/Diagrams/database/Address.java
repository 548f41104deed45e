/*
 * Holds one address row in memory. Phone and mail start as empty strings rather than null, and
 * priority starts at 1, so a new Address can be saved with only a name and type set.
 */
package jp.melvono.hiron.Diagrams.database;

/**
 * One row of the address table: a destination of type 1 (phone) or 2 (mail).
 */
public class Address {
	private int id;
	private String name;
	private int type;
	/**
	 * A type-2 address used in the tests sets only mail, and sending still builds its "sms:"
	 * target from the mail value.
	 */
	private String phone = "";
	private String mail = "";
	private int priority = 1;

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
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getMail() {
		return mail;
	}
	public void setMail(String mail) {
		this.mail = mail;
	}
	public int getPriority() {
		return priority;
	}
	public void setPriority(int priority) {
		this.priority = priority;
	}
}
