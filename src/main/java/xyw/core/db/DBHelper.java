/*
 * Holds the shared configuration. A static initializer reads /sqlconfig.xml, looks up the JNDI
 * data source java:comp/env/mysql, and loads the driver class named there. getDoc finds a class's
 * mapping document by parsing each listed mapping file until the root class name matches, and
 * caches the hit by class name. Failures during initialization are only printed, which leaves the
 * affected fields null.
 */
package xyw.core.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class DBHelper {

	private static Document doc = null;
	private static SAXReader reader = null;
	private static DataSource ds = null;
	/**
	 * Used as a plain map from class name to its parsed mapping Document.
	 */
	private static Properties mappingDocPool = new Properties();

	static {
		reader = new SAXReader();
		try {
			doc = reader.read(DBHelper.class
					.getResourceAsStream("/sqlconfig.xml"));
			ds = (DataSource) new InitialContext()
					.lookup("java:comp/env/mysql");

			// If the JNDI lookup throws, this line is skipped, so the driver class is not loaded.
			Class.forName(getPropertyByAttributeName("driver"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	private static String getPropertyByAttributeName(String attrName) {
		Element element = (Element) doc
				.selectSingleNode("/properties/property[@name='"
						+ attrName + "']");
		return element.getTextTrim();
	}

	/**
	 * Returns null when the data source cannot supply a connection, or was not found at start.
	 */
	public static Connection getConnection() {
		Connection conn = null;
		try {
			if (ds != null) {
				conn = ds.getConnection();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return conn;

	}

	public static Document getDoc(Class c) {
		System.out.println("查找:"+c.getName());
		Object o = mappingDocPool.get(c.getName());
		if(o != null){
			return (Document) o;
		}
		Document document = null;
		// Only a matching file is cached, so looking up an unmapped class parses every listed file
		// on each call.
		List<Node> nodes = doc.selectNodes("/properties/mappings/mapping");
		try {
			for (Node node : nodes) {
				Attribute attr = (Attribute) node.selectSingleNode("@path");
				document = reader.read(DBHelper.class
						.getResourceAsStream("/" + attr.getValue()));
				Element element = (Element) document
						.selectSingleNode("/class[@name]");
				if (element.attributeValue("name").equals(c.getName())) {
					mappingDocPool.put(c.getName(), document);
					return document;
				}
			}
			// null means no listed mapping file names this class.
			return null;
		} catch (Exception e) {
			e.printStackTrace();		
			System.out.println(e.getMessage() + "文件查找错误");
		}
		return document;
	}

	public static Boolean disConnect(Connection conn) {
		boolean success = true;
		try {
			// A null or already closed connection is skipped and still counts as success.
			if (conn != null && !conn.isClosed()) {
				conn.close();
			}
		} catch (SQLException e) {
			success = false;
			e.printStackTrace();
		}
		return success;
	}
	
	public static Integer size(String privilegs){
		// The key is compared ignoring case. Any other argument gives null instead of the cache
		// size.
		if("PRIVILEGE_KEY_PLACEHOLDER".equalsIgnoreCase(privilegs)){
			return mappingDocPool.size();
		}
		return null;
	}
	
	public static void showMappingFile(String privilegs){
		if("PRIVILEGE_KEY_PLACEHOLDER".equalsIgnoreCase(privilegs)){
			// Prints the cached class names, and only for the same key as size.
			Iterator<Object> it = mappingDocPool.keySet().iterator();
			while(it.hasNext()){
				System.out.println(it.next());
			}
		}
	}
}
