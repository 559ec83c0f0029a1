/*
 * Checks two data rules in the test JVM itself. First, ObjectMapper.map fills a class's fields
 * from one JDBC row of an in-memory H2 database by matching @SerializedName values to column
 * labels. Second, a MongoLocatorPage built by Gson from JSON flattens its nested selectors into
 * one map keyed by name.
 */
package ta;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Map;
import java.util.TreeMap;

import org.testng.annotations.Test;

import ta.database.ObjectMapper;
import ta.entities.MongoLocatorPage;

/**
 * The column mapping of ObjectMapper and the selectors of a locator page
 */
public class DataRulesTest {

    /**
     * Target of the mapping: each SerializedName equals one column label of the query, and the
     * EXTRA column has no field. stock is a primitive long because the value 12345678901 does not
     * fit an int.
     */
    public static class Row {
        @SerializedName("NAME")
        public String name;
        @SerializedName("QTY")
        public Integer quantity;
        @SerializedName("PICKED")
        public Date day;
        @SerializedName("PRICE")
        public Double price;
        @SerializedName("WEIGHT")
        public Double weight;
        @SerializedName("STOCK")
        public long stock;
        @SerializedName("SPARE")
        public Integer left;
    }

    @Test
    public void columnsOfKnownTypesFillTheirFieldsAndOthersAreLeft() throws Exception {
        // The in-memory database lives only while this connection is open. Every column is cast so
        // that its SQL type is fixed.
        try (Connection db = DriverManager.getConnection("jdbc:h2:mem:rules");
                ResultSet rs = db.createStatement().executeQuery("SELECT CAST('pear' AS VARCHAR(9)) AS NAME, "
                        + "CAST(5 AS NUMERIC(5)) AS QTY, DATE '2026-03-04' AS PICKED, CAST(1.5 AS DOUBLE) AS PRICE, 'x' AS EXTRA, "
                        + "CAST(2.25 AS NUMERIC(5, 2)) AS WEIGHT, CAST(12345678901 AS NUMERIC(12)) AS STOCK, CAST(NULL AS NUMERIC(3)) AS SPARE")) {
            // The cursor starts before the first row, so next must be called before mapping.
            rs.next();
            Row row = ObjectMapper.map(rs, Row.class);
            assertEquals(row.name, "pear");
            assertEquals(row.quantity, Integer.valueOf(5));
            assertEquals(row.day.toString(), "2026-03-04");
            // The test expects the DOUBLE column PRICE (1.5) to leave its field null, while the
            // NUMERIC column WEIGHT fills its Double with 2.25. SPARE, a NUMERIC NULL, must leave
            // its Integer null.
            assertNull(row.price);
            assertEquals(row.weight, 2.25);
            assertEquals(row.stock, 12345678901L);
            assertNull(row.left);
        }
    }

    @Test
    public void selectorsMapHoldsEveryDescendantByName() {
        // Three levels of nesting: form holds user, which holds hint, and logo sits at the top
        // level.
        MongoLocatorPage page = new Gson().fromJson("{\"page_title\": \"LoginPage\", \"selectors\": ["
                + "{\"name\": \"form\", \"xpath\": \"//form\", \"children\": [{\"name\": \"user\", \"xpath\": \"//form//input\","
                + " \"children\": [{\"name\": \"hint\", \"xpath\": \"//form//small\"}]}]},"
                + "{\"name\": \"logo\", \"xpath\": \"//img\"}]}", MongoLocatorPage.class);
        // Copying into a TreeMap makes the comparison depend on contents only, not on the map's
        // order. The four expected entries prove that children of children are included.
        Map<String, String> xpaths = new TreeMap<>();
        page.getSelectorsMap().forEach((name, selector) -> xpaths.put(name, selector.getXpath()));
        assertEquals(xpaths, Map.of("form", "//form", "user", "//form//input", "hint", "//form//small", "logo", "//img"));
    }
}
