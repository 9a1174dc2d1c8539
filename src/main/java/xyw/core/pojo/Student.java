/*
 * Data holder for one student row: an id, a sex and an address with getters and setters, plus a
 * toString whose exact text the tests compare against.
 */
package xyw.core.pojo;

public class Student {

	private int id;
	private String sex;
	private String address;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	@Override
	public String toString() {
		return "Student [id=" + id + ", sex=" + sex + ", address=" + address + "]";
	}
}
