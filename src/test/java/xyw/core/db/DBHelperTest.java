/*
 * Tests DBHelper's connection handling and its cache of mapping documents. Closing is expected to
 * succeed on an open connection, an already closed one and null. getDoc must return the same
 * cached Document for Student and null for a class with no mapping. Pool lookups with a wrong or
 * null key must return null and print nothing.
 */
package xyw.core.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.ResultSet;

import org.dom4j.Document;
import org.junit.Test;

import xyw.core.pojo.Student;

public class DBHelperTest {

	@Test
	public void connectionWorksAndCloses() throws Exception {
		Connection conn = DBHelper.getConnection();
		ResultSet rs = conn.createStatement().executeQuery("select 1");
		assertTrue(rs.next());
		assertTrue(DBHelper.disConnect(conn));
		assertTrue(conn.isClosed());
		// A second close on the same connection and a close on null are both still expected to
		// report true.
		assertTrue(DBHelper.disConnect(conn));
		assertTrue(DBHelper.disConnect(null));
	}

	@Test
	public void getDocFindsAndCachesTheMapping() {
		Document doc = DBHelper.getDoc(Student.class);
		assertEquals("student", doc.getRootElement().attributeValue("table"));
		// The same instance comes back on a second call, so the document is cached rather than
		// parsed again.
		assertSame(doc, DBHelper.getDoc(Student.class));
		assertNull(DBHelper.getDoc(String.class));
	}

	@Test
	public void poolReportRefusesAWrongKey() throws Exception {
		// This loads the Student mapping first, so the pool is not empty when the wrong keys are
		// tried.
		DBHelper.getDoc(Student.class);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			assertNull(DBHelper.size("wrong"));
			assertNull(DBHelper.size(null));
			DBHelper.showMappingFile("wrong");
		} finally {
			System.setOut(out);
		}
		// Nothing at all may have been written to standard output by the calls with bad keys.
		assertEquals("", printed.toString("UTF-8"));
	}
}
