/*
 * Maps objects to SQL through the per-class XML document that DBHelper.getDoc returns. save and
 * selectAll build their own SQL from the class's table and its property-to-column mappings, and
 * they open and close their own connection. insert, select, update and delete instead run the
 * statement text stored under an id, on the caller's connection. In those four, each #{name}
 * placeholder is collected in order, replaced by ?, and bound to the value of the object's
 * get<Name> method, found by reflection. select also appends the text of each <if> child whose
 * test evaluates to true in a JavaScript engine, and builds objects of its returnType class from
 * the rows.
 */
package xyw.core.dao.impl;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

import xyw.core.dao.BaseDao;
import xyw.core.db.DBHelper;

public class BaseDaoImpl implements BaseDao {

	@Override
	public boolean save(Object o) {
		// getConnection may return null. The exception this causes at prepareStatement is caught
		// below, so save returns false.
		Connection conn = DBHelper.getConnection();
		try {
			StringBuffer sb = new StringBuffer(" insert into ");
			List<String> fieldNames = new ArrayList<String>();
			Class oc = o.getClass();
			Document doc = DBHelper.getDoc(oc);
			// The table name comes from the table attribute of the root class element whose name
			// equals the object's class name.
			Element table = (Element) doc.selectSingleNode("/class[@name='"+oc.getName()+"']");
			sb.append(table.attributeValue("table")+"(");
			// the first declared field is skipped
			Field[] fields = oc.getDeclaredFields();
			// Each column name is read from the property element whose name equals the field name.
			for(int i=1;i<fields.length;i++){				
				Element element = (Element) doc.selectSingleNode("/class/property[@name='"
						+ fields[i].getName()+"']");
				fieldNames.add(element.attributeValue("column"));
				// fieldNames fills from index 0 while i starts at 1, so i-1 is the column just
				// added.
				sb.append(fieldNames.get(i-1));
				// A comma follows every column except the last. Three mapped fields give
				// "col1,col2,col3".
				if(i != fields.length-1){
					sb.append(",");
				}
			}
			sb.append(") values(");
			for(int i=1;i<fields.length;i++){
				sb.append("?");
				if(i != fields.length-1){
					sb.append(",");
				}
			}
			sb.append(")");
			PreparedStatement ps = conn.prepareStatement(sb.toString());
			// The getter name is built from the field name, so the column may be named otherwise;
			// e.g. four declared fields give values(?,?,?).
			for(int i=1;i<fields.length;i++){
				Method method = oc.getDeclaredMethod(getMethodNameOfGetByFieldName(fields[i].getName()));
				// Parameter i lines up with fields[i] because both loops skip field 0, so
				// fields[1] binds to the first ?.
				ps.setObject(i,method.invoke(o));
			}
			int result = ps.executeUpdate();
			// True when at least one row was inserted.
			return result > 0 ;
		} catch (Exception e) {
			// Any failure is printed and reported as false rather than thrown: a missing mapping,
			// a missing getter or an SQL error.
			e.printStackTrace();
			return false;
		} finally {
			DBHelper.disConnect(conn);
		}
		
	}

	@Override
	public List<Object> selectAll(Class c) throws Exception {
		List<Object> list = new ArrayList<Object>();
		Connection conn = DBHelper.getConnection();
		try {
			StringBuffer sb = new StringBuffer("select * from ");
			List<String> fieldNames = new ArrayList<String>();
			Document doc = DBHelper.getDoc(c);
			Element table = (Element) doc.selectSingleNode("/class[@name='"
					+ c.getName() + "']");
			sb.append(table.attributeValue("table"));
			PreparedStatement ps = conn.prepareStatement(sb.toString());
			ResultSet rs = ps.executeQuery();
			// Unlike save, selectAll reads every declared field, including the first.
			Field[] fields = c.getDeclaredFields();
			for (Field field : fields) {
				fieldNames.add(field.getName());
			}
			while (rs.next()) {
				Object o = c.newInstance();
				// For each row, every field is filled from the column its property mapping names.
				// The setter is looked up with the field's type as its parameter type, so
				// "userName" of type String needs setUserName(String).
				for (int i = 0; i < fields.length; i++) {
					Element element = (Element) doc
							.selectSingleNode("/class/property[@name='"
									+ fieldNames.get(i) + "']");
					String columnName = element.attributeValue("column");
					Method method = c.getDeclaredMethod("set"
							+ fieldNames.get(i).substring(0, 1).toUpperCase()
							+ fieldNames.get(i).substring(1),fields[i].getType());
					// The column value is passed as returned by the driver, so its class must fit
					// the setter's parameter or invoke throws.
					method.invoke(o, rs.getObject(columnName));
				}
				list.add(o);
			}
			return list;
		} finally {
			// The connection is taken here, so it is closed here with its statement and results.
			DBHelper.disConnect(conn);
		}
	}

	@Override
	public boolean insert(String id, Object o, Connection connection) throws Exception{
		Class oc = o.getClass();
		Document doc = DBHelper.getDoc(oc);
		// The statement is the trimmed text of the insert element with the given id.
		String sql = doc.selectSingleNode("/class/insert[@id='"+id+"']").getText().trim();
		String re = "#\\{(\\w+)\\}";
		
		Pattern pattern = Pattern.compile(re);
		Matcher matcher = pattern.matcher(sql);
		List<String> fieldNames = new ArrayList<String>();
		// Names are kept in order of appearance, duplicates included, so each occurrence gets its
		// own ?. "values(#{name},#{age})" gives [name, age] and "values(?,?)".
		while(matcher.find()){
			fieldNames.add(matcher.group(1));
		}
		sql = sql.replaceAll(re,"?");
		PreparedStatement ps = connection.prepareStatement(sql);
		for(int i=0;i<fieldNames.size();i++){
			// getDeclaredMethod finds only getters declared on the object's own class, not
			// inherited ones.
			Method method = oc.getDeclaredMethod(getMethodNameOfGetByFieldName(fieldNames.get(i)));
			ps.setObject(i+1, method.invoke(o));
		}
		int result = ps.executeUpdate();
		ps.close();
		// The caller's connection is left open.
		return result > 0 ;
	}

	@Override
	public List<Object> select(String id, Object o, Connection connection)
			throws Exception {
		ScriptEngine se = new ScriptEngineManager().getEngineByName("js");
		List<Object> result = new ArrayList<Object>();
		Class oc = o.getClass();
		Document doc = DBHelper.getDoc(oc);
		Node sqlStatement = doc.selectSingleNode("/class/select[@id='"+id+"']");

		// dom4j's getText returns only this element's own text, so fragments inside <if> children
		// are added only by the tests below.
		String sql = sqlStatement.getText().trim();
			//判断
			List<Node> ifnodes = sqlStatement.selectNodes("./if");
			
			// Fields are read directly, private ones included, into a map of field name to current
			// value for the tests.
			Field[] fs = o.getClass().getDeclaredFields();
			Map<String, Object> fieldValues = new HashMap<String, Object>();
			for(int i=0;i<fs.length;i++){
				fs[i].setAccessible(true);
				fieldValues.put(fs[i].getName(),fs[i].get(o));
			}
			// A test that refers to a null field is skipped, so its fragment is never appended.
			if(ifnodes != null){
				for(Node ifnode : ifnodes){
					boolean canread = true;
					Element ifelement = (Element) ifnode;
					String expression =	ifelement.attributeValue("test");
					Pattern ifpattern = Pattern.compile("#\\{(\\w+)\\}");
					Matcher ifmatcher = ifpattern.matcher(expression);
					List<String> ifParameterNames = new ArrayList<String>();
					while(ifmatcher.find()){
						ifParameterNames.add(ifmatcher.group(1));
					}
					for(int i=0;i<ifParameterNames.size();i++){
						System.out.println(ifParameterNames.get(i));
						if(fieldValues.get(ifParameterNames.get(i))==null){
							canread = false;
							break;
						}else if((fieldValues.get(ifParameterNames.get(i))).getClass() == String.class){
							// escape the value so it stays a single script string literal
							String value = fieldValues.get(ifParameterNames.get(i)).toString().replace("\\", "\\\\").replace("'", "\\'")
									.replace("\n", "\\n").replace("\r", "\\r");
							// quoteReplacement stops a backslash or $ in the value from being read
							// as a group reference by replaceAll.
							expression = expression.replaceAll("#\\{"+ifParameterNames.get(i)+"\\}", Matcher.quoteReplacement("'"+value+"'"));
						}else{
							expression = expression.replaceAll("#\\{"+ifParameterNames.get(i)+"\\}", Matcher.quoteReplacement(fieldValues.get(ifParameterNames.get(i)).toString()));
						}
					}
					
					if(canread){
						Object ro = null;
						try {
							ro = se.eval(expression);
						} catch (ScriptException e) {					
							e.printStackTrace();
						}
						// Only a boolean true appends the fragment; any other result, or a test that
						// fails to evaluate, leaves sql unchanged.
						if(ro != null && (ro.getClass() == boolean.class || ro.getClass() == Boolean.class)){
							if((boolean) ro){
								// The fragment is padded with spaces so it does not run into the
								// preceding text. Its own #{} placeholders are bound below like
								// those of the base text.
								sql += " "+ifnode.getText().trim()+" ";
							}
						}
					}
				}
				
			}			
		
		
		System.out.println(sql);
		String re = "#\\{(\\w+)\\}";
		Pattern pattern = Pattern.compile(re);
		// Placeholders are gathered only after all fragments are appended, so their order matches
		// the ? positions in the final SQL.
		Matcher matcher = pattern.matcher(sql);
		List<String> parameterNames = new ArrayList<String>();
		while(matcher.find()){
			parameterNames.add(matcher.group(1));
		}
		sql = sql.replaceAll(re,"?");
		PreparedStatement ps = connection.prepareStatement(sql);
		for(int i=0;i<parameterNames.size();i++){
			Method method = oc.getDeclaredMethod(getMethodNameOfGetByFieldName(parameterNames.get(i)));
			ps.setObject(i+1, method.invoke(o));
		}
		ResultSet rs = ps.executeQuery();
		// The result class is named by the returnType attribute of the same select element.
		Class resultClass = Class.forName(doc.selectSingleNode("/class/select[@id='"+id+"']/@returnType").getStringValue());
		Field[] resultFields = resultClass.getDeclaredFields();
		while(rs.next()){
			Object resultObject = resultClass.newInstance();
			for(int i=0;i<resultFields.length;i++){
				// Unlike selectAll, each result field is read from a column labelled with the
				// field name itself, not from a property mapping.
				Method method = resultClass.getDeclaredMethod(getMethodNameOfSetByFieldName(resultFields[i].getName()),resultFields[i].getType());
				method.invoke(resultObject, rs.getObject(resultFields[i].getName()));
			}
			result.add(resultObject);
		}
		rs.close();
		ps.close();
		return result;
	}

	@Override
	public boolean update(String id, Object o, Connection connection) throws Exception {
		// The statement runs on the caller's connection, which is left open for the caller to close;
		// only the statement is closed in finally.
		PreparedStatement ps = null;
		try {
			Class oc = o.getClass();
			Document doc = DBHelper.getDoc(oc);
			String sql = doc.selectSingleNode("/class/update[@id='"+id+"']").getText().trim();
			String re = "#\\{(\\w+)\\}";
			Pattern pattern = Pattern.compile(re);
			Matcher matcher = pattern.matcher(sql);
			List<String> fieldNames = new ArrayList<String>();
			while(matcher.find()){
				fieldNames.add(matcher.group(1));
			}
			// update binds values the same way insert does: in order of appearance, one ? per
			// occurrence.
			sql = sql.replaceAll(re,"?");
			System.out.println(sql);
			ps = connection.prepareStatement(sql);
			for(int i=0;i<fieldNames.size();i++){
				Method method = oc.getDeclaredMethod(getMethodNameOfGetByFieldName(fieldNames.get(i)));
				ps.setObject(i+1, method.invoke(o));
			}
			int result = ps.executeUpdate();
			return result > 0 ;
		} finally {
			if (ps != null) {
				ps.close();
			}
		}
	}

	@Override
	public boolean delete(String id, Object o, Connection connection) throws Exception {
		Class oc = o.getClass();
		Document doc = DBHelper.getDoc(oc);
		// The statement is the trimmed text of the delete element with the given id. It is bound
		// like insert, and the connection is left open.
		String sql = doc.selectSingleNode("/class/delete[@id='"+id+"']").getText().trim();
		String re = "#\\{(\\w+)\\}";
		Pattern pattern = Pattern.compile(re);
		Matcher matcher = pattern.matcher(sql);
		List<String> fieldNames = new ArrayList<String>();
		while(matcher.find()){
			fieldNames.add(matcher.group(1));
		}
		sql = sql.replaceAll(re,"?");
		System.out.println(sql);
		PreparedStatement ps = connection.prepareStatement(sql);
		for(int i=0;i<fieldNames.size();i++){
			Method method = oc.getDeclaredMethod(getMethodNameOfGetByFieldName(fieldNames.get(i)));
			ps.setObject(i+1, method.invoke(o));
		}
		int result = ps.executeUpdate();
		ps.close();
		return result > 0 ;
	}
	

	
	private String getMethodNameOfGetByFieldName(String fieldName){
		// For example, "userName" gives "getUserName". Placeholder names match \w+, so they are
		// never empty.
		return "get"+fieldName.substring(0,1).toUpperCase()+fieldName.substring(1);
	}
	
	private String getMethodNameOfSetByFieldName(String fieldName){
		return "set"+fieldName.substring(0,1).toUpperCase()+fieldName.substring(1);
	}
}
