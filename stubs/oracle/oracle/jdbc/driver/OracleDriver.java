/*
 * STAND-IN for Oracle's JDBC driver and server, which these machines lack (no Oracle server runs here).
 * It is not Oracle: under the driver class name that OracleDatabase loads, it takes
 * jdbc:oracle:thin:@HOST:PORT:SID and hands it on to the H2 database server at HOST:PORT (database SID,
 * in H2's Oracle mode). H2's Oracle mode keeps Oracle's DATE as TIMESTAMP(0); the stand-in's result set
 * metadata tells such columns as DATE, as Oracle does. It is compiled with the tests only, so that it never
 * hides a real Oracle driver; a run that uses it needs stubs/oracle compiled and H2 on the class path.
 */
package oracle.jdbc.driver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleDriver implements Driver {

    private static final Pattern URL = Pattern.compile("jdbc:oracle:thin:@([^:]+):(\\d+):(\\w+)");

    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static boolean isDate(ResultSetMetaData metaData, Object[] args) throws SQLException {
        int column = (Integer) args[0];
        return metaData.getColumnType(column) == Types.TIMESTAMP && metaData.getScale(column) == 0;
    }

    /** Wraps what H2 answers, so that statements, result sets and their metadata speak of DATE as Oracle does */
    private static Object oracleLike(Object target, Class<?> type) {
        return Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            if (target instanceof ResultSetMetaData && args != null && args.length == 1 && isDate((ResultSetMetaData) target, args)) {
                if (method.getName().equals("getColumnType")) {
                    return Types.DATE;
                }
                if (method.getName().equals("getColumnTypeName")) {
                    return "DATE";
                }
            }
            Object result;
            try {
                result = method.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            for (Class<?> wrapped : List.of(Statement.class, ResultSet.class, ResultSetMetaData.class)) {
                if (method.getReturnType() == wrapped && result != null) {
                    return oracleLike(result, wrapped);
                }
            }
            return result;
        });
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        Matcher matcher = URL.matcher(url);
        if (!matcher.matches()) {
            return null;
        }
        Connection h2 = new org.h2.Driver().connect("jdbc:h2:tcp://" + matcher.group(1) + ":" + matcher.group(2) + "/mem:"
                + matcher.group(3) + ";MODE=Oracle;DB_CLOSE_DELAY=-1", info);
        return (Connection) oracleLike(h2, Connection.class);
    }

    @Override
    public boolean acceptsURL(String url) {
        return URL.matcher(url).matches();
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
