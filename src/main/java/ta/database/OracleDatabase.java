/*
 * Wraps one Oracle JDBC connection, opened in the constructor, and runs inserts, raw SQL updates
 * and queries on it. An insert hands this wrapper to an IInsertable, which prepares its statement
 * against the shared connection. Queries turn each result row into an object, either through a
 * caller-supplied CheckedFunction or through ObjectMapper into a given class. Every statement and
 * result set is closed after use, while the connection stays open until close() is called.
 */
package ta.database;

import java.io.Closeable;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ta.models.CheckedFunction;

/**
 * This class is used to setup oracle data source
 */
public class OracleDatabase implements Closeable {
    private static final Logger LOG = LoggerFactory.getLogger(OracleDatabase.class);
    private static final String DB_DRIVER = "oracle.jdbc.driver.OracleDriver";
    private static final String DB_CONNECTION_STRING = "jdbc:oracle:thin:@%s:%s:%s";

    private Connection connection = null;

    public OracleDatabase(String username, String password, String ip, String port, String sid) throws ClassNotFoundException, SQLException {
        try {
            // Loading the driver class registers it with JDBC's DriverManager. A failure is logged
            // and rethrown, so construction fails instead of leaving a null connection.
            Class.forName(DB_DRIVER);
        } catch (ClassNotFoundException e) {
            LOG.error("Missing OracleDriver class from classpath", e);
            throw e;
        }

        String dbConnectionString = String.format(DB_CONNECTION_STRING, ip, port, sid);
        try {
            this.connection = DriverManager.getConnection(dbConnectionString, username, password);
        } catch (SQLException e) {
            LOG.error("Cannot open connection", e);
            throw e;
        }
    }

    public Connection getConnection() {
        return this.connection;
    }

    public <T extends IInsertable> int insert(T insertable) throws Exception {
        // The statement built by the insertable is closed here after it runs, and the affected row
        // count is returned.
        try (PreparedStatement prepSt = insertable.getInsert(this)) {
            return prepSt.executeUpdate();
        }
    }

    public int update(String sql) throws SQLException {
        try (Statement st = this.getConnection().createStatement()) {
            return st.executeUpdate(sql);
        }
    }

    /**
     * Each row is passed to checker while the cursor sits on it, so the function must read the
     * current row and not advance rs. An empty result gives an empty list.
     */
    public <T> List<T> fetch(String sql, CheckedFunction<ResultSet, T> checker) throws Exception {
        List<T> results = new ArrayList<>();
        LOG.debug("Executing statement");
        try (Statement stmt = this.getConnection().createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                results.add(checker.apply(rs));
            }
        }
        return results;
    }

    /**
     * Iterates like the other fetch, but each row is mapped into a new instance of clazz by
     * ObjectMapper.
     */
    public <T> List<T> fetch(String sql, Class<T> clazz) throws SQLException {
        List<T> results = new ArrayList<>();
        LOG.debug("Executing statement");
        try (Statement stmt = this.getConnection().createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                results.add(ObjectMapper.map(rs, clazz));
            }
        }
        return results;
    }

    @Override
    public void close() throws IOException {
        try {
            // A SQLException on close is logged and swallowed, never wrapped into the declared
            // IOException.
            this.connection.close();
        } catch (SQLException e) {
            LOG.error("Cannot close database connection", e);
        }
    }
}
