/*
 * Builds an object of a given class from the row a JDBC ResultSet currently points at, matching
 * column names to the values of fields' SerializedName annotations. map creates the object with
 * its public no-argument constructor and collects the annotated fields. It then walks the row's
 * columns, reads each one through getValueFromRS according to its SQL type, and writes non-null
 * values into the matching field by reflection. Columns with no matching field, an unhandled type
 * or a null value leave that field at its default.
 */
package ta.database;

import com.google.gson.annotations.SerializedName;

import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectMapper {
    private static final Logger LOG = LoggerFactory.getLogger(ObjectMapper.class);

    /**
     * Only fields declared on the class itself are considered, not inherited ones; if two fields
     * carry the same serialized name, the one met later in the array replaces the earlier in the
     * map.
     */
    private static <T> Map<String, Field> getSerializedFields(Class<T> clazz) {
        Field[] fields = clazz.getDeclaredFields();
        Map<String, Field> serializedFields = new HashMap<>();
        for (Field field : fields) {
            SerializedName sn = field.getAnnotation(SerializedName.class);
            if (sn == null) {
                continue;
            }
            serializedFields.put(sn.value(), field);
        }
        return serializedFields;
    }

    /**
     * Only VARCHAR, NUMERIC and DATE columns are read; any other type logs a warning and returns
     * null, so the caller leaves the field unset.
     */
    private static Object getValueFromRS(ResultSet rs, int type, String typeName, String column, Class<?> fieldType) throws SQLException {
        Object value = null;
        switch (type) {
            case Types.VARCHAR:
                value = rs.getString(column);
                break;
            // For example, an int field gives Integer.class, so the driver is asked for an Integer
            // and a SQL NULL comes back as null instead of 0.
            case Types.NUMERIC:
                // the field's own number type, boxed, keeps decimals, longs and nulls
                value = rs.getObject(column, MethodType.methodType(fieldType).wrap().returnType());
                break;
            case Types.DATE:
                value = rs.getDate(column);
                break;
            default:
                LOG.warn("Unknown Type for {}: n° {} - name {}", column, type, typeName);
                break;
        }
        return value;
    }

    /**
     * The cursor is never moved here, so the caller must already have positioned rs on a row, for
     * example with next().
     */
    public static <T> T map(ResultSet rs, Class<T> clazz) throws SQLException {
        if (clazz == null) {
            throw new NullPointerException("Clazz cannot be null");
        }
        T finalObj;

        try {
            Constructor<T> constructor = clazz.getConstructor();
            finalObj = constructor.newInstance();
        } catch (Exception e) {
            LOG.error("Clazz must have a public constructor with no parameters", e);
            throw new IllegalArgumentException("Clazz must have a public constructor with no parameters", e);
        }

        Map<String, Field> serFields = getSerializedFields(clazz);
        LOG.debug("Found {} fields", serFields.size());

        // getting the ResultSet metadata to retrieve column data and values
        ResultSetMetaData rsmd = rs.getMetaData();
        int numberOfColumns = rsmd.getColumnCount();

        for (int i = 1; i <= numberOfColumns; i++) {
            // retrieve needed metadata from column
            int colType = rsmd.getColumnType(i);
            String colName = rsmd.getColumnName(i);
            String colTypeName = rsmd.getColumnTypeName(i);

            // check if serialized fields contains column name
            if (serFields.containsKey(colName)) {
                Object value = getValueFromRS(rs, colType, colTypeName, colName, serFields.get(colName).getType());
                // Skipping nulls keeps primitive fields at their default, since setting null on a
                // primitive field would throw.
                if (value != null) {
                    try {
                        // setting result value into final object
                        Field f = serFields.get(colName);
                        // This allows private fields to be written.
                        f.setAccessible(true);
                        f.set(finalObj, value);
                    } catch (IllegalArgumentException | IllegalAccessException e) {
                        // A value whose type does not fit the field is only logged, and the
                        // remaining columns are still mapped.
                        LOG.debug("Cannot set object's value of key {}", colName);
                        e.printStackTrace();
                    }
                }
            } else {
                LOG.debug("Ignoring {} of type {}", colName, colTypeName);
            }
        }
        return finalObj;
    }
}
