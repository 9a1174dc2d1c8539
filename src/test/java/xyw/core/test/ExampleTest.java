/*
 * Runs the static entry points of xyw.core.test.Test and checks their visible effects. A helper
 * captures standard output, and main runs against a student table seeded with two rows. test is
 * checked by reading back a file at a fixed path and deleting it afterwards, and sweep is checked
 * by its printed line.
 */
package xyw.core.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;

import org.junit.Test;

import xyw.core.db.DBHelper;

public class ExampleTest {

	/**
	 * Swaps System.out for a UTF-8 buffer while run executes and restores it in finally, so a
	 * failure inside run cannot leave output redirected.
	 */
	private static String printed(Runnable run) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			run.run();
		} finally {
			System.setOut(out);
		}
		return printed.toString("UTF-8");
	}

	@Test
	public void mainPrintsTheMatchingStudent() throws Exception {
		Connection conn = DBHelper.getConnection();
		conn.createStatement().executeUpdate("truncate table student");
		conn.createStatement().executeUpdate(
				"insert into student(sex,address) values('男','hello world'),('女','hello world')");
		// The seeding connection is closed before main runs, since main is given no connection.
		DBHelper.disConnect(conn);
		String out = printed(() -> {
			try {
				xyw.core.test.Test.main(new String[0]);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// Of the two seeded rows, only row 1 (sex "男") is expected in what main prints.
		assertTrue(out, out.contains("[Student [id=1, sex=男, address=hello world]]"));
	}

	@Test
	public void testWritesHelloToItsPath() throws Exception {
		Path path = Path.of("G:\\courseLessons\\code\\java_web\\myframe\\src\\main\\java\\xyw\\core\\pojo\\mapping\\StudentMapping.xml");
		try {
			xyw.core.test.Test.test();
			assertEquals("hello", Files.readString(path));
		} finally {
			// The file is removed whether or not the read or the assertion succeeded.
			Files.deleteIfExists(path);
		}
	}

	@Test
	public void sweepPrintsTheValuesReversed() throws Exception {
		// sweep("a", "b") is expected to print the values in reverse order, separated by a space,
		// followed by one line separator.
		assertEquals("b a" + System.lineSeparator(), printed(() -> xyw.core.test.Test.sweep("a", "b")));
	}
}
