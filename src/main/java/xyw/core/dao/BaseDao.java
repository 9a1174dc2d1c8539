/*
 * Declares persistence for any object: save and selectAll work from a class's mapping alone, while
 * insert, select, update and delete run mapped statements named by id on a given connection.
 */
package xyw.core.dao;

import java.sql.Connection;
import java.util.List;

public interface BaseDao {
	
	public boolean save(Object o);
	
	public List<Object> selectAll(Class c) throws Exception;
	
	public boolean insert(String id,Object o,Connection conn) throws Exception;
	public List<Object> select(String id,Object o,Connection conn) throws Exception;
	public boolean update(String id,Object o,Connection conn) throws Exception;
	public boolean delete(String id,Object o,Connection conn) throws Exception;

}
