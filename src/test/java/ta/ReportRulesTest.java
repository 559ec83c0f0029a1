/*
 * Checks two helpers directly, without starting a run: FailCodes.nameFromCode turns each exit-code
 * constant back into its constant name, and ReportFormatter.getStepTable turns a list of row maps
 * into columns.
 */
package ta;

import static org.testng.Assert.assertEquals;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.testng.annotations.Test;

import ta.entities.constants.FailCodes;
import ta.formatters.ReportFormatter;

/**
 * The fail-code names and the table layout that the reports rest on
 */
public class ReportRulesTest {

    @Test
    public void failCodesHaveTheirNamesAndUnknownCodesAreNamedSo() {
        assertEquals(FailCodes.nameFromCode(FailCodes.WRONG_ARGUMENTS), "WRONG_ARGUMENTS");
        assertEquals(FailCodes.nameFromCode(FailCodes.DRIVER_FAILURE), "DRIVER_FAILURE");
        assertEquals(FailCodes.nameFromCode(FailCodes.CUCUMBER_CRASH_FAILURE), "CUCUMBER_CRASH_FAILURE");
        assertEquals(FailCodes.nameFromCode(FailCodes.NO_EXECUTION), "NO_EXECUTION");
        // The test treats 42 as a code with no name of its own, which is expected to map to the
        // fallback name.
        assertEquals(FailCodes.nameFromCode(42), "UNKNOWN_FAILURE");
    }

    @Test
    public void stepTableTurnsRowsIntoColumnsHeadedByTheirKey() {
        Map<String, String> first = new LinkedHashMap<>();
        first.put("name", "apple");
        first.put("color", "red");
        Map<String, String> second = new LinkedHashMap<>();
        second.put("name", "pear");
        second.put("color", "green");
        // Each key becomes one column list: the key first, then that key's value from each row in
        // row order. So two rows of two keys give two lists of three, for example name, apple,
        // pear.
        List<List<String>> table = ReportFormatter.getStepTable(List.of(first, second));
        assertEquals(table.size(), 2);
        // contains is used, so the test does not fix the order of the columns in the result, only
        // the order inside each column.
        assertEquals(table.contains(List.of("name", "apple", "pear")), true);
        assertEquals(table.contains(List.of("color", "red", "green")), true);
    }
}
