/*
 * Contract for rows that build their own prepared insert statement on a given OracleDatabase.
 */
package ta.database;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface IInsertable {
    PreparedStatement getInsert(OracleDatabase db) throws SQLException;
}
