/*
 * Tests BaseDaoImpl against a live student table. Each test opens its own connection, empties the
 * table first so new ids start at 1, and closes the connection afterwards. Helpers insert through
 * the "add" mapping, read rows back in id order as "id sex address" strings, and count the
 * server's open connections. Most DAO calls under test take the test's connection. The exceptions
 * are save and selectAll, and one test puts a mapping for Pupil straight into DBHelper's static
 * pool.
 */
package xyw.core.dao.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.dom4j.DocumentHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import xyw.core.dao.BaseDao;
import xyw.core.db.DBHelper;
import xyw.core.pojo.Student;

public class BaseDaoImplTest {

	/**
	 * JUnit builds a new instance per test, so each test gets its own DAO; conn is replaced in
	 * clearTable before every test.
	 */
	private BaseDao baseDao = new BaseDaoImpl();
	private Connection conn;

	@Before
	public void clearTable() throws Exception {
		conn = DBHelper.getConnection();
		// Truncating also resets the id counter: the tests expect the first row saved to get id 1.
		conn.createStatement().executeUpdate("truncate table student");
	}

	@After
	public void close() {
		DBHelper.disConnect(conn);
	}

	private static Student student(int id, String sex, String address) {
		Student s = new Student();
		s.setId(id);
		s.setSex(sex);
		s.setAddress(address);
		return s;
	}

	private int add(String sex, String address) throws Exception {
		baseDao.insert("add", student(0, sex, address), conn);
		// The table was emptied and only this test writes to it, so max(id) is the id of the row
		// just added.
		ResultSet rs = conn.createStatement().executeQuery("select max(id) from student");
		rs.next();
		return rs.getInt(1);
	}

	private List<String> rows() throws Exception {
		List<String> rows = new ArrayList<String>();
		ResultSet rs = conn.createStatement().executeQuery("select * from student order by id");
		while (rs.next()) {
			rows.add(rs.getInt("id") + " " + rs.getString("sex") + " " + rs.getString("address"));
		}
		return rows;
	}

	private int openConnections() throws Exception {
		// Threads_connected is a MySQL status row whose second column holds the count of open
		// client connections; it is used to check that selectAll closes whatever connection it
		// opens.
		ResultSet rs = conn.createStatement().executeQuery("show status like 'Threads_connected'");
		rs.next();
		return rs.getInt(2);
	}

	/** Mapped to the student table under other field names. */
	public static class Pupil {
		/**
		 * key has no getter, and the saved row's id is still expected to come from the table.
		 */
		private int key;
		private String gender = "女";
		private String home = "renamed";

		public String getGender() {
			return gender;
		}

		public String getHome() {
			return home;
		}
	}

	private List<String> select(int id, String sex, String address) throws Exception {
		List<String> found = new ArrayList<String>();
		// The "all" mapping builds its conditions from the fields of this probe Student; each
		// result is cast back to Student.
		for (Object o : baseDao.select("all", student(id, sex, address), conn)) {
			Student s = (Student) o;
			found.add(s.getId() + " " + s.getSex() + " " + s.getAddress());
		}
		return found;
	}

	@Test
	public void saveWritesTheRowWithoutTheKey() throws Exception {
		// The id 42 on the object is expected to be ignored: the stored row gets id 1.
		assertTrue(baseDao.save(student(42, "男", "hello world")));
		assertEquals(List.of("1 男 hello world"), rows());
	}

	@Test
	public void saveGivesFalseWhenTheRowIsRefused() throws Exception {
		// A sex value too long for its column makes the insert fail, and save must report that as
		// false rather than throw; an object with no mapping also gives false.
		assertFalse(baseDao.save(student(0, "far too long for the column", "x")));
		assertFalse(baseDao.save(new Object()));
		assertEquals(List.of(), rows());
	}

	@Test
	public void saveReadsGettersByFieldNameWhenColumnsDiffer() throws Exception {
		// The private static mappingDocPool is a Properties keyed by class name and holding dom4j
		// Documents; putting one in for Pupil lets save find a mapping without any file. The entry
		// stays in the pool after this test.
		Field pool = DBHelper.class.getDeclaredField("mappingDocPool");
		pool.setAccessible(true);
		((Properties) pool.get(null)).put(Pupil.class.getName(), DocumentHelper.parseText("<class name='"
				+ Pupil.class.getName() + "' table='student'><property name='key' column='id'/>"
				+ "<property name='gender' column='sex'/><property name='home' column='address'/></class>"));
		// Columns are filled from getters found by the field names in the mapping (gender to sex,
		// home to address), so the defaults "女" and "renamed" are stored.
		assertTrue(baseDao.save(new Pupil()));
		assertEquals(List.of("1 女 renamed"), rows());
	}

	@Test
	public void selectAllReadsEveryRow() throws Exception {
		add("男", "a");
		add("女", "b");
		List<String> found = new ArrayList<String>();
		int open = openConnections();
		for (Object o : baseDao.selectAll(Student.class)) {
			found.add(o.toString());
		}
		// An unchanged count shows that selectAll, which takes no connection, did not leave one
		// open.
		assertEquals(open, openConnections());
		assertEquals(List.of("Student [id=1, sex=男, address=a]", "Student [id=2, sex=女, address=b]"), found);
	}

	@Test
	public void insertBindsEachPlaceholder() throws Exception {
		// The apostrophe must survive, so values are expected to be bound rather than pasted into
		// the SQL text.
		assertTrue(baseDao.insert("add", student(0, "女", "it's here"), conn));
		assertEquals(List.of("1 女 it's here"), rows());
	}

	@Test
	public void selectAppendsOnlyTrueTests() throws Exception {
		add("男", "hello world");
		add("女", "hello world");
		add("男", "elsewhere");
		assertEquals(List.of("1 男 hello world"), select(0, "男", "hello world"));
		// a null field and a false test both leave their fragment out
		assertEquals(List.of("1 男 hello world", "3 男 elsewhere"), select(0, "男", null));
		// Empty sex and address are expected to add no condition either, so all three rows come
		// back.
		assertEquals(3, select(0, "", "").size());
	}

	@Test
	public void selectTestsNumbersAndQuotedStrings() throws Exception {
		add("男", "a");
		add("男", "it's here");
		// Only the id is set, so only row 1 matches; the id 0 in the other calls adds no
		// condition.
		assertEquals(List.of("1 男 a"), select(1, null, null));
		assertEquals(List.of("2 男 it's here"), select(0, null, "it's here"));
	}

	@Test
	public void updateChangesTheRowById() throws Exception {
		int id = add("男", "a");
		assertTrue(baseDao.update("update", student(id, "女", "b"), conn));
		assertEquals(List.of(id + " 女 b"), rows());
		// No row has this id, so the update changes nothing and is expected to return false.
		assertFalse(baseDao.update("update", student(id + 1, "女", "c"), conn));
		// it runs inside the caller's transaction
		conn.setAutoCommit(false);
		assertTrue(baseDao.update("update", student(id, "男", "d"), conn));
		// The rollback undoes the "男 d" change, which shows update did not commit on its own;
		// autocommit is then restored for the rest of the test and for close.
		conn.rollback();
		conn.setAutoCommit(true);
		assertEquals(List.of(id + " 女 b"), rows());
	}

	@Test
	public void deleteRemovesTheRowById() throws Exception {
		int id = add("男", "a");
		// Deleting a missing id must give false and leave the row in place; the next call removes
		// it.
		assertFalse(baseDao.delete("delete", student(id + 1, null, null), conn));
		assertTrue(baseDao.delete("delete", student(id, null, null), conn));
		assertEquals(List.of(), rows());
	}
}
