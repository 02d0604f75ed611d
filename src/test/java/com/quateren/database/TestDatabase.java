package com.quateren.database;

import com.quateren.database.util.DatabaseConfigurator;
import com.quateren.util.PropertiesParameters;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * The library's pool, set up as a caller does, on this machine's MariaDB or on the Oracle stand-in in front
 * of it. User quateren/quateren: the library refuses a blank password.
 */
public class TestDatabase {

    /** db.type=mysql on MariaDB. */
    public static IDatabaseManager mariadb() throws Exception {
        return init("mysql", "org.mariadb.jdbc.Driver", "jdbc:mariadb://127.0.0.1:3306/test");
    }

    /** db.type=oracle on the Oracle stand-in. */
    public static IDatabaseManager oracleStandIn() throws Exception {
        return init("oracle", "oraclestandin.OracleStandInDriver", "jdbc:oraclestandin://127.0.0.1:3306/test");
    }

    private static IDatabaseManager init(String type, String driver, String url) throws Exception {
        Properties p = new Properties();
        p.setProperty("db.type", type);
        p.setProperty("db.count", "1");
        p.setProperty("db.0.driver", driver);
        p.setProperty("db.0.url", url);
        p.setProperty("db.0.uid", "quateren");
        p.setProperty("db.0.password", "quateren");
        p.setProperty("db.0.maxconn", "4");
        p.setProperty("db.0.minconn", "1");
        p.setProperty("db.0.incconn", "1");
        return DatabaseManagerFactory.init(DatabaseConfigurator.buildDatabaseProperties(
                new PropertiesParameters(p), DatabaseManagerFactory.DEFAULT_POOL_KEY, false));
    }

    /** Runs each statement on a connection of the factory's pool. */
    public static void sql(String... statements) throws SQLException {
        IDatabaseManager manager = DatabaseManagerFactory.getInstance();
        Connection c = manager.getConnection();
        try (Statement st = c.createStatement()) {
            for (String s : statements) {
                st.execute(s);
            }
            if (!c.getAutoCommit()) {
                c.commit();
            }
        } finally {
            manager.release(c);
        }
    }

    /** The first column of the first row as a number. */
    public static long count(String query) throws SQLException {
        IDatabaseManager manager = DatabaseManagerFactory.getInstance();
        Connection c = manager.getConnection();
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(query)) {
            rs.next();
            return rs.getLong(1);
        } finally {
            manager.release(c);
        }
    }
}
