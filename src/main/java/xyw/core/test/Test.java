/*
 * Ad hoc driver code: main fills a Student and prints what BaseDao.select returns for it over a
 * new DBHelper connection, test writes text to a fixed file path, and sweep prints two values
 * swapped.
 */
package xyw.core.test;

import java.io.FileWriter;

import xyw.core.dao.BaseDao;
import xyw.core.dao.impl.BaseDaoImpl;
import xyw.core.db.DBHelper;
import xyw.core.pojo.Student;

public class Test {
    public static void main(String args[]) throws Exception {
        BaseDao baseDao = new BaseDaoImpl();

        Student student = new Student();
        student.setSex("男");
        student.setId(0);
        student.setAddress("hello world");

        System.out.println(baseDao.select("all", student, DBHelper.getConnection()));

    }


    public static void test() {
        FileWriter fileWriter = null;
        try {
            String path = "G:\\courseLessons\\code\\java_web\\myframe\\src\\main\\java\\xyw\\core\\pojo\\mapping\\StudentMapping.xml";
            // Without an append flag, FileWriter truncates any existing file at this path.
            fileWriter = new FileWriter(path);
            fileWriter.write("hello");
            fileWriter.close();

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    public static void sweep(Object a, Object b) {
        Object temp = a;
        // Java passes references by value, so this swap changes only these parameters and the
        // caller's variables keep their values.
        a = b;
        b = temp;
        System.out.println(a + " " + b);
    }
}
