package oraclestandin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.rowset.serial.SerialBlob;

/**
 * Stand-in for an Oracle database, for the library's Oracle-only SQL (alert queue, sequences).
 * No Oracle server can be had here, so this JDBC driver hands each connection on to MariaDB in
 * its Oracle mode (sql_mode=ORACLE takes sysdate, NVL, seq.nextval and dual) and does only what
 * MariaDB does differently for that SQL:
 * <ul>
 * <li>day arithmetic on sysdate (sysdate+?, sysdate-365, sysdate - 15/(24*60)) is turned into
 * date arithmetic in whole seconds, as Oracle's DATE keeps it;</li>
 * <li>whole numbers come back as BigDecimal, as Oracle's NUMBER does;</li>
 * <li>BLOB columns come back as java.sql.Blob.</li>
 * </ul>
 * URL: {@code jdbc:oraclestandin://host:port/database}, the rest as MariaDB's driver takes it.
 */
public class OracleStandInDriver implements Driver {

    public static final String URL_PREFIX = "jdbc:oraclestandin:";

    static {
        try {
            DriverManager.registerDriver(new OracleStandInDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Connection conn = DriverManager.getConnection("jdbc:mariadb:" + url.substring(URL_PREFIX.length()), info);
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("SET SESSION sql_mode='ORACLE'");
        }
        return (Connection) wrap(conn, Connection.class);
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(URL_PREFIX);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Rewrites {@code sysdate + term} and {@code sysdate - term}, where term is a number, a
     * parameter or a parenthesised expression, optionally multiplied or divided by more of them,
     * into MariaDB date arithmetic in whole seconds.
     */
    static String translate(String sql) {
        StringBuilder out = new StringBuilder();
        String lower = sql.toLowerCase();
        int from = 0;
        int at;
        while ((at = lower.indexOf("sysdate", from)) >= 0) {
            int end = at + "sysdate".length();
            boolean word = (at == 0 || !Character.isLetterOrDigit(sql.charAt(at - 1)))
                    && (end == sql.length() || !Character.isLetterOrDigit(sql.charAt(end)));
            int op = skipBlanks(sql, end);
            int termEnd = (word && op < sql.length() && (sql.charAt(op) == '+' || sql.charAt(op) == '-'))
                    ? term(sql, skipBlanks(sql, op + 1)) : -1;
            if (termEnd < 0) {
                out.append(sql, from, end);
                from = end;
                continue;
            }
            out.append(sql, from, at)
                    .append(sql.charAt(op) == '+' ? "DATE_ADD" : "DATE_SUB")
                    .append("(sysdate, INTERVAL ROUND((")
                    .append(sql, skipBlanks(sql, op + 1), termEnd)
                    .append(")*86400) SECOND)");
            from = termEnd;
        }
        return out.append(sql.substring(from)).toString();
    }

    /** End of the term starting at i (primaries joined by * or /), or -1 when there is none. */
    private static int term(String sql, int i) {
        int end = primary(sql, i);
        while (end > 0) {
            int next = skipBlanks(sql, end);
            if (next >= sql.length() || (sql.charAt(next) != '*' && sql.charAt(next) != '/')) {
                break;
            }
            int more = primary(sql, skipBlanks(sql, next + 1));
            if (more < 0) {
                break;
            }
            end = more;
        }
        return end;
    }

    private static int primary(String sql, int i) {
        if (i >= sql.length()) {
            return -1;
        }
        char c = sql.charAt(i);
        if (c == '?') {
            return i + 1;
        }
        if (c == '(') {
            int depth = 0;
            for (int j = i; j < sql.length(); j++) {
                if (sql.charAt(j) == '(') {
                    depth++;
                } else if (sql.charAt(j) == ')' && --depth == 0) {
                    return j + 1;
                }
            }
            return -1;
        }
        int j = i;
        while (j < sql.length() && (Character.isDigit(sql.charAt(j)) || sql.charAt(j) == '.')) {
            j++;
        }
        return j > i ? j : -1;
    }

    private static int skipBlanks(String sql, int i) {
        while (i < sql.length() && Character.isWhitespace(sql.charAt(i))) {
            i++;
        }
        return i;
    }

    private static Object wrap(Object target, Class type) {
        return Proxy.newProxyInstance(OracleStandInDriver.class.getClassLoader(), new Class[] {type},
                new Handler(target));
    }

    /**
     * Hands every call on: SQL text is translated on the way in, statements and result sets are
     * wrapped on the way out, and result values are given Oracle's types.
     */
    private static class Handler implements InvocationHandler {
        private final Object target;

        Handler(Object target) {
            this.target = target;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (args != null && args.length > 0 && args[0] instanceof String
                    && !(target instanceof ResultSet) && method.getName().matches("prepare.*|execute.*|addBatch")) {
                args[0] = translate((String) args[0]);
            }
            Object result;
            try {
                result = method.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            if (target instanceof ResultSet && method.getName().equals("getObject") && args.length == 1) {
                return oracleValue((ResultSet) target, args[0], result);
            }
            Class type = method.getReturnType();
            if (result != null && type.isInterface()
                    && (Statement.class.isAssignableFrom(type) || type == ResultSet.class)) {
                return wrap(result, type);
            }
            return result;
        }

        private static Object oracleValue(ResultSet rs, Object column, Object value) throws SQLException {
            if (value instanceof Integer || value instanceof Long || value instanceof Short
                    || value instanceof Byte) {
                return BigDecimal.valueOf(((Number) value).longValue());
            }
            if (value instanceof BigInteger) {
                return new BigDecimal((BigInteger) value);
            }
            if (value instanceof byte[]) {
                int index = (column instanceof Integer) ? ((Integer) column).intValue() : rs.findColumn((String) column);
                if (rs.getMetaData().getColumnTypeName(index).toUpperCase().contains("BLOB")) {
                    return new SerialBlob((byte[]) value);
                }
            }
            return value;
        }
    }
}
