package com.quateren.core.database;

import static org.junit.jupiter.api.Assertions.*;

import com.quateren.core.lang.QuaterenException;
import com.quateren.database.DatabaseManagerFactory;
import com.quateren.database.DatabaseProperties;
import com.quateren.database.util.DatabaseConfigurator;
import com.quateren.util.JNIConfig;
import com.quateren.util.PropertiesParameters;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class CompositeFailoverDatabaseManagerTest {

    static final String ROOT_URL = "jdbc:mariadb://127.0.0.1:3306/test?user=root";

    @Test
    @Timeout(60)
    void primaryDownHandsOutBackupConnectionsUntilClosed() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        Properties props = new Properties();
        props.setProperty("db.type", "mysql");
        props.setProperty("db.count", "2");
        props.setProperty("dbpoolgroup.0.dbs", "0");
        props.setProperty("dbpoolgroup.1.dbs", "1");
        props.setProperty("maxTriesForGettingConnection", "1");
        props.setProperty("connRetrySleepTimeForGettingConnection", "50");
        props.setProperty("maxTriesForNewConnection", "1");
        props.setProperty("connRetrySleepTimeForNewConnection", "50");
        props.setProperty("autoRevert", "0");
        for (int i = 0; i < 2; i++) {
            props.setProperty("db." + i + ".driver", "org.mariadb.jdbc.Driver");
            props.setProperty("db." + i + ".uid", "root");
            props.setProperty("db." + i + ".password", "");
            props.setProperty("db." + i + ".minconn", "1");
            props.setProperty("db." + i + ".incconn", "1");
            props.setProperty("db." + i + ".maxconn", "2");
        }
        props.setProperty("db.0.url", "jdbc:mariadb://127.0.0.1:" + port + "/test");
        props.setProperty("db.1.url", "jdbc:mariadb://127.0.0.1:3306/test");

        String key = "test-" + UUID.randomUUID();
        String savedFactoryKey = DatabaseManagerFactory.DEFAULT_POOL_KEY;
        boolean savedJni = JNIConfig.jniAvailable;
        // no default manager in the factory: the manager must release through its own pools
        DatabaseManagerFactory.DEFAULT_POOL_KEY = key;
        try (Connection root = DriverManager.getConnection(ROOT_URL); Statement st = root.createStatement();
                InputStream schema = getClass().getResourceAsStream("/sql/ardberrcodes.sql")) {
            st.execute(new String(schema.readAllBytes(), StandardCharsets.UTF_8));
            try {
                CompositeFailoverDatabaseManager manager = new CompositeFailoverDatabaseManager(
                        DatabaseConfigurator.buildDatabaseProperties(new PropertiesParameters(props), key, false));

                Connection conn = manager.getConnection();
                assertFalse(conn.getMetaData().getURL().contains(":" + port + "/"), conn.getMetaData().getURL());
                try (Statement q = conn.createStatement(); ResultSet rs = q.executeQuery("SELECT 1")) {
                    assertTrue(rs.next());
                }
                Connection physical = conn.unwrap(Connection.class);
                conn.close();
                assertFalse(physical.isClosed());
                manager.close();
                assertTrue(physical.isClosed());
            } finally {
                st.execute("DROP TABLE ARDBERRCODES");
            }
        } finally {
            DatabaseManagerFactory.DEFAULT_POOL_KEY = savedFactoryKey;
            DatabaseProperties.getDbPropertiesPool().remove(key);
            JNIConfig.jniAvailable = savedJni;
        }
    }

    @Test
    @Timeout(60)
    void poolRecreatedWhileItsDatabaseIsDownLendsAgainOnceItIsUp() throws Exception {
        boolean[] down = { false };
        ConnectionFactory factory = new DefaultConnectionFactory(new ConnectionInfo(
                "jdbc:mariadb://127.0.0.1:3306/test", "root", "", null, -1, "org.mariadb.jdbc.Driver")) {
            public Connection makeConnection() throws SQLException {
                if (down[0]) {
                    throw new SQLException("database is down");
                }
                return super.makeConnection();
            }
        };
        DatabaseConfig config = new DatabaseConfig();
        config.setMaxConnections(2);
        config.setInitialConnections(1);
        config.setIncrementConnections(1);
        config.setMaxTriesForNewConnection(1);
        DefaultConnectionPool pool = new DefaultConnectionPool("recreated", config, factory);
        pool.initialize();
        try {
            down[0] = true;
            assertThrows(QuaterenException.class, pool::recreate);
            down[0] = false;
            Connection conn = pool.borrowConnection();
            assertFalse(conn.isClosed());
            pool.returnConnection(conn);
        } finally {
            pool.close();
        }
    }
}
