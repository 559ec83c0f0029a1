/*
 * Step definitions that write to the test report through ReportFormatter's static methods: info
 * and warning lines, a table, a step table, extra info, a category, an error with its exception
 * and a keyword replacement in the report. One step reads a file and ignores its content, so it
 * fails only when reading throws.
 */
package test.steps;

import cucumber.api.java.en.When;

import java.util.List;
import java.util.Map;

import ta.formatters.ReportFormatter;

public class ReportSteps {

    @When("^I log to the report$")
    public static void logToTheReport() {
        ReportFormatter.logInfo("info-line");
        ReportFormatter.logWarning("warning-line");
        // Each map is one row with a single fruit column, so the table gets two rows: apple and
        // pear.
        ReportFormatter.logTable("table-title", List.of(Map.of("fruit", "apple"), Map.of("fruit", "pear")));
        ReportFormatter.setStepTable(Map.of("step-key", "step-value"));
        ReportFormatter.addInfo("added-info");
        ReportFormatter.addCategory("fruit-category");
    }

    @When("^I note$")
    public static void note(String text) {
        ReportFormatter.logInfo(text);
    }

    @When("^I log an error to the report$")
    public static void logErrorToTheReport() {
        ReportFormatter.logError("logged-error", new IllegalStateException("broken-state"));
    }

    @When("^I read the file \"([^\"]*)\"$")
    public static void readFile(String name) throws Exception {
        // The content is dropped; readString throws on a missing file or on bytes that are not
        // valid UTF-8, which fails the step.
        java.nio.file.Files.readString(java.nio.file.Paths.get(name));
    }

    @When("^I replace \"([^\"]*)\" in the report with \"([^\"]*)\"$")
    public static void replaceInReport(String keyword, String value) throws Exception {
        ReportFormatter.reportJsReplacer(keyword, value);
    }
}
