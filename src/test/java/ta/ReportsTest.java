/*
 * End-to-end checks of the report output. Each test starts the program through AutomixRun with a
 * driver type, a feature name and options, then reads the extent.json, index.html or cucumber JSON
 * it leaves behind. The helper stepDetails pulls the log details of one test out of extent.json,
 * and most assertions compare those strings. The options covered are the light report, dropping
 * stack traces, appending to an earlier extent.json and labels passed as a system property.
 */
package ta;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.testng.annotations.Test;

/**
 * The report options and what user steps log, through the real start
 */
public class ReportsTest {

    /**
     * Parses the extent JSON as a top-level array and takes the test at the given index. It
     * returns the details of each entry of its logContext list in order. An entry without details
     * adds an empty string, so positions in the result still match the log entries. It throws if
     * the index or a nested object is absent.
     */
    private static List<String> stepDetails(String extentJson, int test) {
        JsonArray logs = JsonParser.parseString(extentJson).getAsJsonArray().get(test).getAsJsonObject()
                .getAsJsonObject("logContext").getAsJsonArray("list");
        List<String> details = new ArrayList<>();
        logs.forEach(l -> details.add(l.getAsJsonObject().has("details")
                ? l.getAsJsonObject().get("details").getAsString() : ""));
        return details;
    }

    @Test
    public void lightReportGroupsTheStepsOfAParagraph() throws Exception {
        // Baseline for the next part: without the option, the first test logs 3 entries, which the
        // light report must bring down to 2.
        AutomixRun full = new AutomixRun("reports").run("API", "light");
        assertEquals(stepDetails(full.reportEntry("extent.json"), 0).size(), 3);

        AutomixRun light = new AutomixRun("reports").run("API", "light", "--light-report");
        assertEquals(light.exitCode, 0, light.output);
        List<String> details = stepDetails(light.reportEntry("extent.json"), 0);
        assertEquals(details.size(), 2, details.toString());
        // In the light report, consecutive Given and And steps share one entry joined by <br>, and
        // the Then step stands on its own.
        assertTrue(details.get(0).contains("Given I put 1 \"apple\" in the basket<br>And I put 1 \"pear\""), details.get(0));
        assertTrue(details.get(1).contains("Then the basket holds 2 fruits"));
        // The second test's first entry is compared exactly, including the float-left div wrapper,
        // so any change to that markup fails here.
        assertEquals(stepDetails(light.reportEntry("extent.json"), 1).get(0), "<div style=\"float: left;\">When I note"
                + "<br>Then the basket holds 2 fruits</div>");
    }

    @Test
    public void stackTracesShowUnlessNoStackTrace() throws Exception {
        AutomixRun withTrace = new AutomixRun("reports").run("API", "broken");
        // By default the report carries the stack frame of the failing step method.
        assertTrue(withTrace.reportEntry("extent.json").contains("at test.steps.BasketSteps.holds"));

        AutomixRun noTrace = new AutomixRun("reports").run("API", "broken", "--no-stack-trace");
        // With --no-stack-trace the frames go but the assertion message stays, as the next line
        // checks.
        assertFalse(noTrace.reportEntry("extent.json").contains("at test.steps.BasketSteps.holds"));
        assertTrue(noTrace.reportEntry("extent.json").contains("expected [4] but found [1]"));
    }

    @Test
    public void missingFileFailureEndsInAReport() throws Exception {
        AutomixRun run = new AutomixRun("reports").run("API", "missing");
        // run.output is the assertion message, so a failure shows what the program printed.
        assertTrue(run.reportEntry("extent.json").contains("java.nio.file.NoSuchFileException: missing.txt"), run.output);
    }

    @Test
    public void failingRunAddsItsFailureToTheCucumberJson() throws Exception {
        AutomixRun run = new AutomixRun("reports").run("API", "broken");
        // The composite cucumber JSON is read from target/ rather than from the report. Its first
        // feature carries the failed step text, the error message and the stack trace as separate
        // fields.
        JsonObject feature = JsonParser.parseString(run.file("target/cucumber-report-feature-composite.json"))
                .getAsJsonArray().get(0).getAsJsonObject();
        assertTrue(feature.get("failedStep").getAsString().contains("Then the basket holds 4 fruits"));
        assertTrue(feature.get("errorMessage").getAsString().contains("expected [4] but found [1]"));
        assertTrue(feature.get("stacktrace").getAsString().contains("test.steps.BasketSteps.holds"));
    }

    @Test
    public void userStepLogsLabelsAndReplacedKeywordReachTheReport() throws Exception {
        // extentReportLabels is a comma-separated list, and each label is expected to appear in
        // the JSON as its own string.
        AutomixRun run = new AutomixRun("reports").run("API", "logs", "-DextentReportLabels=lab-one,lab-two");
        String extent = run.reportEntry("extent.json");
        List<String> details = stepDetails(extent, 0);
        // The first entry holds the step text followed by a key and value table rendered as HTML.
        assertTrue(details.get(0).contains("When I log to the report<br><br><b></b><table style=\"width:50%\">"
                + "<tr><th>Key</th><th>Value</th></tr><tr><th>step-key</th><td>step-value</td></tr></table>"), details.get(0));
        // Entries 1 to 4 (the subList end of 5 is exclusive) are the user logs in the order the
        // step wrote them: info, warning, titled table, added info.
        assertEquals(details.subList(1, 5), List.of("info-line", "warning-line",
                "<b>table-title</b><br><br><table style=\"width:50%\"><tr><th>fruit</th></tr><tr><td>apple</td></tr>"
                        + "<tr><td>pear</td></tr></table>", "added-info"));
        assertTrue(extent.contains("\"fruit-category\"") && extent.contains("\"lab-one\"") && extent.contains("\"lab-two\""));
        List<String> errorDetails = stepDetails(extent, 1);
        // In the second test, the logged error is followed by the fail reason on the same entry.
        assertTrue(errorDetails.get(0).contains("logged-error<br><b>Fail reason:</b> broken-state"), errorDetails.toString());
        // Banner text set from a step must end up as a script variable in index.html.
        assertTrue(run.reportEntry("index.html").contains("var automixBanner = \"banner-from-step\""));
        // The temporary spark config under resources must be gone once the run ends.
        assertFalse(Files.exists(run.dir.resolve("resources/spark-config-tmp.xml")));
    }

    @Test
    public void extentJsonAppendsTheRunToAnEarlierOne() throws Exception {
        AutomixRun run = new AutomixRun("reports").run("API", "light");
        // A copy of the first run's extent.json is put under previous/ and passed to
        // --extent-json. The second run is expected to write the merged result back to that same
        // file.
        Files.createDirectories(run.dir.resolve("previous"));
        Files.writeString(run.dir.resolve("previous/extent.json"), run.reportEntry("extent.json"));
        run.run("API", "broken", "--extent-json", "previous/extent.json");
        String merged = run.file("previous/extent.json");
        assertTrue(merged.contains("Two paragraphs") && merged.contains("A failing check"), merged);
        // The new index.html also shows the test from the earlier run.
        assertTrue(run.reportEntry("index.html").contains("Two paragraphs"));
    }
}
