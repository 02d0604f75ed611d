package com.quateren.database;

import static org.junit.jupiter.api.Assertions.*;

import com.quateren.crypto.api.CryptoFactory;
import com.quateren.database.util.DatabaseConfigurator;
import com.quateren.util.JNIConfig;
import com.quateren.util.PropertiesParameters;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;
import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.mariadb.jdbc.MariaDbDataSource;

/**
 * The managers of database/ on MariaDB (db.type=mysql), set up the way a caller does. DatabaseConnection
 * refuses a blank password, so the tests use their own MariaDB user.
 */
@Timeout(90)
class DatabaseManagerFactoryTest {

    /**
     * This root URL has no password; it serves the setup statements and the connection that holds
     * a row lock.
     */
    static final String ROOT_URL = "jdbc:mariadb://127.0.0.1:3306/test?user=root";
    static final String URL = "jdbc:mariadb://127.0.0.1:3306/test";
    static final String USER = "quaterendbtest";
    static final String PASSWORD = "Db-test-pw1";

    /**
     * key is this test's default pool key; the saved fields hold the statics that restore puts
     * back.
     */
    String key;
    String savedFactoryKey;
    String savedPropertiesKey;
    boolean savedJni;

    @BeforeAll
    static void createUser() throws SQLException {
        // IF NOT EXISTS lets a run proceed if an earlier run left the user behind. The grant
        // covers every table in test, ARDBERRCODES included.
        root("CREATE USER IF NOT EXISTS '" + USER + "'@'127.0.0.1' IDENTIFIED BY '" + PASSWORD + "'",
                "GRANT ALL ON test.* TO '" + USER + "'@'127.0.0.1'");
    }

    @AfterAll
    static void dropUser() throws SQLException {
        root("DROP USER IF EXISTS '" + USER + "'@'127.0.0.1'");
    }

    /** Each test gets its own default pool key, so no manager is left under the shared one. */
    @BeforeEach
    void ownDefaultKey() {
        // A random suffix means no two tests share a pool key, even if an earlier test's manager
        // still exists.
        key = "test-" + UUID.randomUUID();
        savedFactoryKey = DatabaseManagerFactory.DEFAULT_POOL_KEY;
        savedPropertiesKey = DatabaseProperties.DEFAULT_POOL_KEY;
        savedJni = JNIConfig.jniAvailable;
        // The factory and DatabaseProperties each keep their own default key, so both are
        // switched.
        DatabaseManagerFactory.DEFAULT_POOL_KEY = key;
        DatabaseProperties.DEFAULT_POOL_KEY = key;
    }

    @AfterEach
    void restore() throws SQLException {
        DatabaseManagerFactory.DEFAULT_POOL_KEY = savedFactoryKey;
        DatabaseProperties.DEFAULT_POOL_KEY = savedPropertiesKey;
        // Removes the properties entry that this test's init registered under key.
        DatabaseProperties.getDbPropertiesPool().remove(key);
        JNIConfig.jniAvailable = savedJni;
        // The pool is closed before the reference is dropped; otherwise its connections would stay
        // open on the server.
        if (JNDIDatasourceDatabaseManager.getDatasource() instanceof BasicDataSource) {
            ((BasicDataSource) JNDIDatasourceDatabaseManager.getDatasource()).close();
        }
        JNDIDatasourceDatabaseManager.setDatasource(null);
        System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
        // Drops the error-code table after each test so it can't affect later ones.
        root("DROP TABLE IF EXISTS ARDBERRCODES");
    }

    @Test
    void handsOutPooledConnectionsFailsOverToDb1AndRevertsToDb0() throws Exception {
        // db.0 points at a port where nothing listens, so the manager must fall over to db.1 on
        // the default URL.
        int port = closedPort();
        IDatabaseManager manager = DatabaseManagerFactory.init(DatabaseConfigurator.buildDatabaseProperties(
                params(2, "autoRevert", "1", "db.0.url", url(port),
                        // the monitor thread's own retries of db.0 then still run when db.0 comes up below
                        "maxTriesForNewConnection", "3", "connRetrySleepTimeForNewConnection", "1000"), key, false), key);
        assertInstanceOf(DatabaseManager.class, manager);

        Connection conn = manager.getConnection();
        // The URL lacks the closed port, so this connection came from db.1.
        assertFalse(conn.getMetaData().getURL().contains(":" + port + "/"), conn.getMetaData().getURL());
        assertEquals(1, selectOne(conn));
        manager.release(conn);
        Connection again = manager.getConnection();
        // The released connection is handed out again rather than a new one being opened.
        assertSame(conn, again);
        manager.release(again);

        // db.0 comes up; the monitor thread brings its pool back and reverts to it
        try (Forwarder db0 = new Forwarder(port)) {
            String url;
            // Polls every 500 ms for up to 45 s. Each connection is released at once, so the pool
            // stays free to switch back.
            long deadline = System.currentTimeMillis() + 45000;
            do {
                Thread.sleep(500);
                Connection c = manager.getConnection();
                url = c.getMetaData().getURL();
                manager.release(c);
            } while (!url.contains(":" + port + "/") && System.currentTimeMillis() < deadline);
            // Within the deadline, a connection must carry db.0's port, which proves the revert.
            assertTrue(url.contains(":" + port + "/"), url);
        }
    }

    @Test
    void withoutAutoRevertAPoolThatWasDownAtStartIsBroughtUpByGetConnection() throws Exception {
        // db.0 is down at init and comes up before the first getConnection, which must then
        // succeed without autoRevert.
        int port = closedPort();
        IDatabaseManager manager = DatabaseManagerFactory.init(DatabaseConfigurator.buildDatabaseProperties(
                params(1, "db.0.url", url(port)), key, false), key);
        try (Forwarder db0 = new Forwarder(port)) {
            Connection conn = manager.getConnection();
            assertNotNull(conn);
            assertEquals(1, selectOne(conn));
            manager.release(conn);
        }
    }

    @Test
    void loadBalancedPoolTypeGoesRoundRobinInTheGroupThatCameUp() throws Exception {
        // There are three databases in two groups. Group 0 holds db.1 on a closed port with a
        // bogus user; group 1 holds db.0 and db.2.
        IDatabaseManager manager = DatabaseManagerFactory.init(DatabaseConfigurator.buildDatabaseProperties(
                params(3, "dbpoolgroup.0.dbs", "1", "dbpoolgroup.1.dbs", "0,2", "db.1.url", url(closedPort()),
                        "db.1.uid", "nobody"), key, false), key);
        assertInstanceOf(MultiPoolDatabaseManager.class, manager);

        // Borrows alternate between db.0 and db.2 and then wrap around: the stamps read 0, 2, 0.
        DatabaseConnection first = (DatabaseConnection) manager.getConnection();
        DatabaseConnection second = (DatabaseConnection) manager.getConnection();
        assertEquals(1, selectOne(second));
        manager.release(first);
        manager.release(second);
        DatabaseConnection third = (DatabaseConnection) manager.getConnection();
        manager.release(third);
        assertEquals(List.of(0, 2, 0),
                List.of(first.getPoolManagerStamp(), second.getPoolManagerStamp(), third.getPoolManagerStamp()));
        // group 1 is active: its first pool is db.0, not db.1 of group 0
        assertEquals(USER, manager.getDBUser());
    }

    @Test
    void basicDatasourceFromPlainPropertiesWithCrypterEncryptedPassword() throws Exception {
        // this route keeps the JNI switch as it is; with no $QUATEREN_HOME the secure store can't load
        JNIConfig.jniAvailable = false;
        // The plain route only gets an encrypted password (Sun crypter, master key), so it must
        // decrypt it to log in.
        Properties props = props(1);
        props.remove("db.0.password");
        props.setProperty("db.0.encPassword", CryptoFactory.getSunCrypter().encryptUsingMasterKeyb64(PASSWORD));
        IDatabaseManager manager = DatabaseManagerFactory.initBasicDatasource(
                DatabaseConfigurator.buildPlainDatabaseProperties(new PropertiesParameters(props), key));
        assertInstanceOf(DBCPDatasourceManager.class, manager);
        // initBasicDatasource also installs the manager as the factory's instance.
        assertSame(manager, DatabaseManagerFactory.getInstance());

        Connection conn = manager.getConnection();
        assertEquals(1, selectOne(conn));
        manager.release(conn);
        assertTrue(manager.getDBUser().startsWith(USER), manager.getDBUser());
    }

    @Test
    void outsideDataSourceDirectlyAndByJndiName() throws Exception {
        MariaDbDataSource ds = new MariaDbDataSource(URL);
        ds.setUser(USER);
        ds.setPassword(PASSWORD);

        // addToDBPool takes a DataSource the caller built itself; getInstance then returns a
        // DBFODataSourceManager around it.
        DatabaseManagerFactory.addToDBPool(ds);
        IDatabaseManager manager = DatabaseManagerFactory.getInstance();
        assertInstanceOf(DBFODataSourceManager.class, manager);
        Connection conn = manager.getConnection();
        assertEquals(1, selectOne(conn));
        manager.release(conn);
        // Releasing a connection of the outside DataSource closes it instead of keeping it pooled.
        assertTrue(conn.isClosed());

        // The name is bound in TestContextFactory, and the system property makes JNDI use that
        // factory; restore clears the property.
        TestContextFactory.bindings.put("jdbc/quaterenTest", ds);
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, TestContextFactory.class.getName());
        Properties props = new Properties();
        props.setProperty("db.type", "mysql");
        props.setProperty("db.count", "1");
        props.setProperty("db.0.AppServerConnectionPoolName", "jdbc/quaterenTest");
        manager = DatabaseManagerFactory.initDatasource(
                DatabaseConfigurator.buildDatabaseProperties(new PropertiesParameters(props), key, false));
        assertSame(manager, DatabaseManagerFactory.getInstance());
        // The manager must hold the very DataSource bound under the name.
        assertSame(ds, JNDIDatasourceDatabaseManager.getDatasource());
        conn = manager.getConnection();
        assertEquals(1, selectOne(conn));
        manager.release(conn);

        // An unbound name must make initDatasource throw. Its own key keeps the failed attempt
        // away from the first manager's properties, and the entry is removed by hand.
        props.setProperty("db.0.AppServerConnectionPoolName", "jdbc/unbound");
        assertThrows(DatabaseException.class, () -> DatabaseManagerFactory.initDatasource(
                DatabaseConfigurator.buildDatabaseProperties(new PropertiesParameters(props), key + "-2", false)));
        DatabaseProperties.getDbPropertiesPool().remove(key + "-2");
    }

    @Test
    void errorCodeTableDecidesFailoverOrTransactionRetry() throws Exception {
        try (InputStream in = getClass().getResourceAsStream("/sql/ardberrcodes.sql")) {
            root(new String(in.readAllBytes(), StandardCharsets.UTF_8),
                    // 1927: connection killed, fail over; 1205: lock wait timeout, retry the transaction
                    "INSERT INTO ARDBERRCODES (ERRCODE, ERRSTATE, TYPE, ACTION) VALUES (1927, '70100', 1, 0), (1205, NULL, 1, 1)");
        }
        // MaxTransactionRetries 2 caps the retries failedDatabaseConnection allows, with 10 ms
        // sleeps between them.
        IDatabaseManager manager = DatabaseManagerFactory.init(DatabaseConfigurator.buildDatabaseProperties(
                params(1, "MaxTransactionRetries", "2", "TransactionRetrySleepTime", "10"), key, false), key);
        // Loads the error-code rows; without this, failedDatabaseConnection has no actions for
        // 1205 or 1927.
        assertTrue(AbstractDatabaseManager.loadAllDBFailOverInfoWithRetry());

        // a transaction that waits for a row lock held by another connection
        DatabaseConnection conn = (DatabaseConnection) manager.getConnection();
        SQLException lockWait;
        try (Connection holder = DriverManager.getConnection(ROOT_URL)) {
            // The holder's FOR UPDATE lock stays held because it does not commit until the
            // rollback below.
            holder.setAutoCommit(false);
            holder.createStatement().executeQuery("SELECT * FROM ARDBERRCODES WHERE ERRCODE = 1205 FOR UPDATE");
            try (Statement st = conn.createStatement()) {
                // With a 1 s lock wait, the update fails quickly with error 1205.
                st.execute("SET SESSION innodb_lock_wait_timeout = 1");
                lockWait = assertThrows(SQLException.class,
                        () -> st.executeUpdate("UPDATE ARDBERRCODES SET ACTION = 2 WHERE ERRCODE = 1205"));
            }
            holder.rollback();
        }
        assertEquals(1205, lockWait.getErrorCode());
        // 1205 is a retry code. Attempts 1 and 2 fall within the limit of 2 and return true;
        // attempt 3 exceeds it and returns false.
        assertTrue(manager.failedDatabaseConnection(conn, lockWait, 1));
        assertTrue(manager.failedDatabaseConnection(conn, lockWait, 2));
        assertFalse(manager.failedDatabaseConnection(conn, lockWait, 3));
        // A retry leaves the pool intact, so the next borrow shows the same pool stamp.
        int stamp = conn.getPoolStamp();
        manager.release(conn);
        DatabaseConnection next = (DatabaseConnection) manager.getConnection();
        assertEquals(stamp, next.getPoolStamp());

        // the connection is killed: the pool is marked dead, and the next borrow gets a rebuilt pool
        SQLException killed;
        try (Statement st = next.createStatement()) {
            // Killing its own session makes the driver report 1927 on this connection.
            killed = assertThrows(SQLException.class, () -> st.execute("KILL CONNECTION_ID()"));
        }
        assertEquals(1927, killed.getErrorCode());
        // 1927 is a failover code: the call returns true and marks the pool dead.
        assertTrue(manager.failedDatabaseConnection(next, killed, 1));
        manager.release(next);
        DatabaseConnection rebuilt = (DatabaseConnection) manager.getConnection();
        // The rebuilt pool carries the next stamp, for example 1 after 0, and it works.
        assertEquals(stamp + 1, rebuilt.getPoolStamp());
        assertEquals(1, selectOne(rebuilt));
        manager.release(rebuilt);
    }

    /** Settings for count databases on MariaDB, small pools and short sleeps; pairs override. */
    static PropertiesParameters params(int count, String... pairs) {
        Properties props = props(count);
        // pairs are read as name, value, name, value..., so their count must be even.
        for (int i = 0; i < pairs.length; i += 2) {
            props.setProperty(pairs[i], pairs[i + 1]);
        }
        return new PropertiesParameters(props);
    }

    static Properties props(int count) {
        Properties props = new Properties();
        props.setProperty("db.type", "mysql");
        props.setProperty("db.count", String.valueOf(count));
        // Single tries with 50 ms sleeps keep failures fast. Each pool holds 1 to 2 connections
        // and grows by one.
        props.setProperty("maxTriesForGettingConnection", "1");
        props.setProperty("connRetrySleepTimeForGettingConnection", "50");
        props.setProperty("maxTriesForNewConnection", "1");
        props.setProperty("connRetrySleepTimeForNewConnection", "50");
        props.setProperty("autoRevert", "0");
        for (int i = 0; i < count; i++) {
            props.setProperty("db." + i + ".driver", "org.mariadb.jdbc.Driver");
            props.setProperty("db." + i + ".url", URL);
            props.setProperty("db." + i + ".uid", USER);
            props.setProperty("db." + i + ".password", PASSWORD);
            props.setProperty("db." + i + ".minconn", "1");
            props.setProperty("db." + i + ".incconn", "1");
            props.setProperty("db." + i + ".maxconn", "2");
        }
        return props;
    }

    static String url(int port) {
        // connectTimeout caps each connection attempt at 2000 ms.
        return "jdbc:mariadb://127.0.0.1:" + port + "/test?connectTimeout=2000";
    }

    static int selectOne(Connection conn) throws SQLException {
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT 1")) {
            // SELECT 1 returns exactly one row, so next() is not checked.
            rs.next();
            return rs.getInt(1);
        }
    }

    static void root(String... sql) throws SQLException {
        try (Connection conn = DriverManager.getConnection(ROOT_URL); Statement st = conn.createStatement()) {
            for (String s : sql) {
                st.execute(s);
            }
        }
    }

    /** A loopback port that nothing listens on. */
    static int closedPort() throws IOException {
        // Port 0 makes the OS pick a free port, and closing the socket leaves nothing listening on
        // it.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    /** Forwards a loopback port to MariaDB: a database coming up on that port. */
    static final class Forwarder implements AutoCloseable {
        final ServerSocket server;
        final List<Socket> sockets = new CopyOnWriteArrayList<>();

        Forwarder(int port) throws IOException {
            // The port must be free. Each accepted socket is paired with a new connection to 3306,
            // and bytes are copied both ways on daemon threads.
            server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            daemon(() -> {
                while (true) {
                    // accept throws once close() shuts the server socket; daemon's catch then ends
                    // the loop quietly.
                    Socket in = server.accept();
                    Socket out = new Socket(InetAddress.getLoopbackAddress(), 3306);
                    sockets.add(in);
                    sockets.add(out);
                    // transferTo returns at end of stream, or throws when either side is closed;
                    // both end the thread.
                    daemon(() -> in.getInputStream().transferTo(out.getOutputStream()));
                    daemon(() -> out.getInputStream().transferTo(in.getOutputStream()));
                }
            });
        }

        interface IoTask {
            void run() throws IOException;
        }

        static void daemon(IoTask task) {
            Thread t = new Thread(() -> {
                try {
                    task.run();
                } catch (IOException closed) {
                }
            });
            // Daemon threads don't keep the JVM alive while a copy is still blocked.
            t.setDaemon(true);
            t.start();
        }

        public void close() throws IOException {
            // The server is closed first so no new sockets join the list, then every tracked
            // socket is cut.
            server.close();
            for (Socket s : sockets) {
                s.close();
            }
        }
    }

    /** The application server's part: a JNDI context that knows the names bound here. */
    public static class TestContextFactory implements InitialContextFactory {
        /**
         * The map is static, so bindings made in a test are seen by every context this factory
         * creates.
         */
        static final Map<String, DataSource> bindings = new ConcurrentHashMap<>();

        public Context getInitialContext(Hashtable<?, ?> environment) {
            // Context is answered by a dynamic proxy: lookup searches bindings, close does
            // nothing, and every other method throws.
            return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] { Context.class },
                    (proxy, method, args) -> {
                        if (method.getName().equals("lookup")) {
                            Object found = bindings.get(String.valueOf(args[0]));
                            if (found == null) {
                                // An unknown name throws NameNotFoundException; the unbound-name
                                // case relies on this.
                                throw new NameNotFoundException(String.valueOf(args[0]));
                            }
                            return found;
                        }
                        if (method.getName().equals("close")) {
                            return null;
                        }
                        throw new UnsupportedOperationException(method.getName());
                    });
        }
    }
}
