/*
 * Checks the command-line start end to end: a passing and a failing API run and their totals in
 * report.json, the options that print and exit, encrypting and then decrypting a settings file,
 * and an unknown option. Exit code 0 marks success, and the tests expect 255 for wrong arguments
 * and misused options.
 */
package ta;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNotEquals;
import static org.testng.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;

import org.testng.annotations.Test;

/**
 * The command-line start: a run with its reports, a failing run, the options that do not run features
 */
public class StartTest {

    /**
     * Walks report.json down report.activity.activity to the object holding the suite totals and
     * result.
     */
    private static JsonObject suite(String reportJson) {
        return JsonParser.parseString(reportJson).getAsJsonObject().getAsJsonObject("report")
                .getAsJsonObject("activity").getAsJsonObject("activity");
    }

    @Test
    public void apiRunPassesAndLeavesTheReportZip() throws Exception {
        AutomixRun run = new AutomixRun("basic").run("API", "pass");
        assertEquals(run.exitCode, 0, run.output);
        assertTrue(run.reportEntries().containsAll(java.util.List.of("index.html", "extent.json", "report.json")));
        JsonObject suite = suite(run.reportEntry("report.json"));
        // The pass feature must count four successes and no failures.
        assertEquals(suite.get("totalsuccesscount").getAsInt(), 4);
        assertEquals(suite.get("totalfailedcount").getAsInt(), 0);
        assertTrue(run.reportEntry("extent.json").contains("I wait 1 seconds"));
        assertTrue(run.reportEntry("index.html").contains("Filling the basket"));
    }

    @Test
    public void failingScenarioEndsNonZeroAndIsReported() throws Exception {
        AutomixRun run = new AutomixRun("basic").run("API", "fail");
        // Only a non-zero exit is required, not any particular code.
        assertNotEquals(run.exitCode, 0);
        JsonObject suite = suite(run.reportEntry("report.json"));
        assertEquals(suite.get("totalfailedcount").getAsInt(), 1);
        assertEquals(suite.get("result").getAsString(), "FAILED");
        assertTrue(run.reportEntry("extent.json").contains("Fruits in the basket expected [5] but found [2]"));
    }

    @Test
    public void helpAndFeatureListPrintWithoutRunning() throws Exception {
        AutomixRun help = new AutomixRun("basic").run("--help");
        assertEquals(help.exitCode, 0);
        assertTrue(help.output.contains("--light-report") && help.output.contains("--tags"), help.output);

        AutomixRun list = new AutomixRun("basic").run("--feature-list");
        assertEquals(list.exitCode, 0);
        assertTrue(list.output.contains("\"Basket\"") && list.output.contains("\"Wrong basket\""), list.output);
        // With no reports folder under test-output, the feature list was printed without running
        // any feature.
        assertTrue(!Files.exists(list.dir.resolve("test-output/reports")));
    }

    @Test
    public void encryptedSettingsAreReadableAfterDecrypt() throws Exception {
        AutomixRun run = new AutomixRun("basic");
        // The file holds one plain-text property. After --encrypt, its value must not appear in
        // secret.enc.
        Files.writeString(run.dir.resolve("secret.properties"), "db.password=s3cret\n");
        run.run("--encrypt", "-DsecretKey=0123456789abcdef", "-DpathToFileToEncrypt=secret.properties");
        assertEquals(run.exitCode, 0, run.output);
        assertTrue(!run.file("secret.enc").contains("s3cret"));

        // Decrypting with the same key lets the secret feature read the property and pass.
        run.run("API", "secret", "--decrypt", "-DsecretKey=0123456789abcdef");
        assertEquals(run.exitCode, 0, run.output);

        // --encrypt together with a feature run and no key ends with 255.
        run.run("API", "secret", "--encrypt", "-DpathToFileToEncrypt=secret.properties");
        assertEquals(run.exitCode, 255, run.output);
    }

    @Test
    public void unknownOptionEndsWithWrongArgumentsAndAFailReport() throws Exception {
        AutomixRun run = new AutomixRun("basic").run("API", "pass", "--bogus");
        // Even a wrong-arguments start writes a report, and its index.html names the failure.
        assertEquals(run.exitCode, 255, run.output);
        assertTrue(run.reportEntry("index.html").contains("WRONG_ARGUMENTS"));
    }
}
