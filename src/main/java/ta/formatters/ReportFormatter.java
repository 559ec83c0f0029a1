/*
 * Builds an Extent report (a JSON archive plus a Spark HTML page) and a run-summary JSON from
 * Cucumber step events, then zips the HTML folder and can upload it to PractiTest. testSourceRead
 * reads the feature file once and creates the shared ExtentReports. testCaseStarted then binds an
 * ExtentTest to the calling thread, and the step handlers record each step into stepsList, the
 * counters and that test. Info, tables and markup logged during a step are queued and written
 * beneath the step by flushAdditionalInfo. testRunFinished must come last: it writes the summary,
 * flushes Extent, runs BeforeReportCreation hooks and zips the output. Apart from the ExtentTest,
 * all state is static and shared by every thread.
 */
package ta.formatters;

import com.aventstack.extentreports.ExtentReports;
import com.aventstack.extentreports.ExtentTest;
import com.aventstack.extentreports.Status;
import com.aventstack.extentreports.markuputils.Markup;
import com.aventstack.extentreports.reporter.ExtentReporter;
import com.aventstack.extentreports.reporter.ExtentSparkReporter;
import com.aventstack.extentreports.reporter.JsonFormatter;
import com.aventstack.extentreports.reporter.configuration.Theme;

import cucumber.api.PickleStepTestStep;
import cucumber.api.Result;
import cucumber.api.TestStep;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ta.annotations.events.BeforeReportCreation;
import ta.entities.AutomixArgs;
import ta.entities.Util;
import ta.entities.tafreport.Activity;
import ta.entities.tafreport.ReportTestStep;
import ta.entities.tafreport.TafReport;
import ta.reporters.PractitestReporter;
import ta.utilities.ReflectionUtils;

public class ReportFormatter {

    private static final Logger LOG = LoggerFactory.getLogger(ReportFormatter.class);

    /**
     * Set by testCaseStarted, so every call below that logs through test.get() needs a test case
     * started on the same thread.
     */
    private static ThreadLocal<ExtentTest> test = new ThreadLocal<>();

    /**
     * These three queues collect entries until flushAdditionalInfo writes them to the current test
     * and empties them; they are shared across threads, not per thread.
     */
    private static List<Markup> markdownElementsQueue = new ArrayList<>();
    private static List<String> stringInfoElementsQueue = new ArrayList<>();
    private static List<ExtentTestLogItem> logElementsQueue = new ArrayList<>();

    /**
     * Keyed by name, so a later value for the same key replaces the earlier one.
     */
    private static Map<String, String> additionalCucumberOutputs = new HashMap<>();
    /**
     * HTML of a pending table, consumed by whichever comes first: the next finished step or the
     * next flushed info entry.
     */
    private static String stepTable = null;

    private static final String NO_LINE_ERROR = "Unknown error...";
    private static final String REPORT_FOLDER = "test-output/";
    private static final String REPORTS_FOLDER = REPORT_FOLDER + "reports/";
    private static final String REPORT_JSON_NAME = "report.json";

    /**
     * Taken from the first successful initExtent call; when true, a failed step also logs the
     * throwable itself.
     */
    private static boolean withStackTrace = false;
    /**
     * Stays null until a matching feature file is read, which also makes it the once-only guard in
     * testSourceRead.
     */
    private static List<String> testSource = null;
    private static ExtentReports extent = null;
    private static long startTime = 0;

    /**
     * Only the step-finish handlers change these counts, and a failedCount of zero marks the whole
     * activity as passed.
     */
    private static int passedCount = 0;
    private static int failedCount = 0;
    private static int skippedCount = 0;
    /**
     * Created by stepStartedHandler and set back to null once it is added to stepsList, so the
     * duration and end calls need a started step.
     */
    private static ReportTestStep currentTestStep = null;
    private static List<ReportTestStep> stepsList = new ArrayList<>();

    public static boolean isReady() {
        return extent != null;
    }

    private static String getSourceByLine(int line) {
        return testSource.stream().skip(line - 1).findFirst().orElse(NO_LINE_ERROR).trim();
    }

    private static String getGherkinKeywordByLine(int line) {
        return getSourceByLine(line).split(" ")[0];
    }

    private static void initExtent(boolean showStackTrace) throws IOException {
        try {
            // A second call returns here and keeps the first call's withStackTrace value.
            if (extent != null) {
                return;
            }

            withStackTrace = showStackTrace;
            // testRunFinished zips this same folder expression, so the two must stay identical.
            String folderName = "test-output/report" + Util.getInterpolatedRunIdentifier();
            // The JSON archive goes either to the configured existing path or into the report
            // folder.
            JsonFormatter json = new JsonFormatter(AutomixArgs.isUseExistingExtentJson()
                    ? AutomixArgs.getExtentJson()
                    : folderName + "/extent.json");
            ExtentSparkReporter htmlReporter = new ExtentSparkReporter(folderName + "/index.html");
            htmlReporter.config().setTheme(Theme.STANDARD);
            htmlReporter.config().setDocumentTitle(folderName + "/index.html");
            htmlReporter.config().setEncoding("utf-8");
            htmlReporter.config().setReportName(folderName + "/index.html");
            // reportJsReplacer later reloads this configuration from an edited temporary copy.
            htmlReporter.loadXMLConfig("resources/spark-config.xml");

            extent = new ExtentReports();

            // The archive is loaded before the reporters are attached, so the report includes its
            // earlier tests alongside the new ones.
            if (AutomixArgs.isUseExistingExtentJson()) {
                extent.createDomainFromJsonArchive(AutomixArgs.getExtentJson());
            }

            extent.attachReporter(json, htmlReporter);
        } catch(Throwable e) {
            // The error is logged and rethrown unchanged, so testSourceRead fails as well.
            LOG.error("Could not init the extent report", e);
            throw e;
        }
    }

    public static void testSourceRead(String uri, boolean withStackTrace) throws Throwable {
        // only do it once, even if called multiple times
        if (testSource != null) {
            return;
        }

        try {
            // Runs when no feature name is set, or when the uri ends with "<name>.feature". For
            // any other uri nothing happens and testSource stays null, so a later call can still
            // start the report.
            if (uri.endsWith(AutomixArgs.getFeatureName() + ".feature") || AutomixArgs.getFeatureName() == null) {
                LOG.info("Starting report");
                initExtent(withStackTrace);
                // The uri must contain a colon; the part after the first one is the path, so
                // "file:features/login.feature" becomes "features/login.feature".
                testSource = Files.readAllLines(Paths.get(uri.split(":", 2)[1]));
                // The run duration in testRunFinished is measured from this moment.
                startTime = System.currentTimeMillis();
            }
        } catch (NoSuchFileException e) {
            LOG.error("No feature file with that name found in path", e);
            throw e;
        } catch (IOException e) {
            LOG.error("Something went wrong while trying to read the feature file", e);
            throw e;
        }
    }

    public static void testRunFinished() {
        try {
            // Duration is the current time minus startTime, and success is failedCount == 0.
            Activity activity = new Activity(AutomixArgs.getFeatureName(), System.currentTimeMillis() - startTime, failedCount == 0, stepsList);
            activity.setResultCounts(passedCount, skippedCount, failedCount);
            TafReport tReport = new TafReport(activity);
            // The path is test-output/report/ followed by the run identifier and report.json, with
            // no separator between those last two.
            File file = new File(REPORT_FOLDER + "report/" + Util.getRunIdentifier() + REPORT_JSON_NAME);
            try {
                Files.write(file.toPath(), tReport.toJson().getBytes(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            } catch (IOException e) {
                // the Extent report is still flushed, zipped and uploaded
                LOG.error("Cannot write the run summary {}", file, e);
            }

            if (extent != null) {
                // Flushing first writes the HTML and JSON to disk before the hooks run and before
                // the folder is zipped.
                extent.flush();
                try {
                    // A failing hook is only logged, so the zip and upload still happen.
                    ReflectionUtils.executeEveryMethodAnnotatedWith(BeforeReportCreation.class);
                } catch (Throwable e) {
                    LOG.error("Failed executing BeforeReportCreation", e);
                }

                // Removes the temporary config written by reportJsReplacer, which is needed only
                // until the flush.
                Path tmpReportXmlFile = Paths.get("resources/spark-config-tmp.xml");
                if (tmpReportXmlFile.toFile().exists() && !tmpReportXmlFile.toFile().delete()) {
                    LOG.warn("Could not delete temporary xml file");
                }

                LOG.info("Creating zip file");
                // The current millisecond in the name keeps successive zips from overwriting each
                // other.
                String reportFileName = "ExtentReport-" + System.currentTimeMillis() + ".zip";
                Util.compress("test-output/report" + Util.getInterpolatedRunIdentifier(), REPORTS_FOLDER + reportFileName);
                LOG.info("Report generated");

                // The upload only happens when a PractiTest instance id is configured.
                if (AutomixArgs.getPractiTestInstanceId() != null) {
                    PractitestReporter.uploadReportToPractiTest(REPORTS_FOLDER, reportFileName);
                }

            } else {
                LOG.warn("Cannot generate report: The test failed to start");
            }
        } catch (Exception e) {
            // Every exception from the finishing steps is printed and swallowed, so the run's
            // caller never sees it.
            e.printStackTrace();
        }
    }

    /*
     * From here on, we are handling the reporting events
     */
    public static void testCaseStarted(String testName, String testUri) {
        // extent must already be created by testSourceRead.
        ExtentTest extentTest = extent.createTest(testName, testUri);
        test.set(extentTest);

        if (AutomixArgs.getDynamicParams().containsKey("extentReportLabels")) {
            // The labels value is comma-separated, so "android,ios" assigns two devices.
            String[] devices = AutomixArgs.getDynamicParams().get("extentReportLabels").split(",");
            test.get().assignDevice(devices);
        }
    }

    public static void addCategory(String tag) {
        test.get().assignCategory(tag);
    }

    /**
     * A null duration leaves the step's duration as it is.
     */
    public static void setStepDuration(Long millisDuration) {
        if (millisDuration != null) {
            currentTestStep.setDuration(millisDuration);
        }
    }

    public static void stepStartedHandler() {
        currentTestStep = new ReportTestStep();
    }

    public static void setStepEnd() {
        currentTestStep.end();
    }

    public static void forceStepEnd() {
        currentTestStep.forceEnd();
    }

    public static void stepFinishedHandler(TestStep iTestStep, String stepText, Result.Type status, Throwable err, String screenshotPath) {

        // Only Gherkin steps are recorded. Hook steps skip everything here, including the flush,
        // so their queued info waits for the next Gherkin step.
        if (iTestStep instanceof PickleStepTestStep) {
            setStepEnd();
            currentTestStep.setText(stepText);
            // The step enters the summary list whatever its status; after the reset, the next step
            // needs stepStartedHandler again.
            stepsList.add(currentTestStep);
            currentTestStep = null;

            // The opening div is closed in the passed and skipped branches, or in handleFailedStep
            // for failures.
            stepText = "<div style=\"float: left;\">" + stepText;

            if (stepTable != null) {
                stepText = stepText + "<br><br>" + stepTable;
                stepTable = null;
            }

            // Statuses other than failed, passed and skipped are neither logged to Extent nor
            // counted.
            if (status == Result.Type.FAILED) {
                handleFailedStep(err, stepText, screenshotPath);
                addAdditionalCucumberOutput("failedStep", stepText);
                failedCount++;
            } else if (status == Result.Type.PASSED) {
                stepText += "</div>";
                test.get().pass(stepText, Util.getMedia(screenshotPath));
                passedCount++;
            } else if (status == Result.Type.SKIPPED) {
                stepText += "</div>";
                test.get().skip(stepText);
                skippedCount++;
            }

            // Runs after the step entry, so queued info appears beneath that step.
            flushAdditionalInfo();
        }
    }

    /**
     * Same flow as stepFinishedHandler, but without the step-type check. On failure it stores
     * err.getMessage() under failedStep, so err must be non-null when status is FAILED.
     */
    public static void stepFinishedTimeout(String stepText, Result.Type status, Throwable err, String screenshotPath) {
        setStepEnd();
        currentTestStep.setText(stepText);
        stepsList.add(currentTestStep);
        currentTestStep = null;

        stepText = "<div style=\"float: left;\">" + stepText;

        if (stepTable != null) {
            stepText = stepText + "<br><br>" + stepTable;
            stepTable = null;
        }

        if (status == Result.Type.FAILED) {
            handleFailedStep(err, stepText, screenshotPath);
            addAdditionalCucumberOutput("failedStep", err.getMessage());
            failedCount++;
        } else if (status == Result.Type.PASSED) {
            stepText += "</div>";
            test.get().pass(stepText, Util.getMedia(screenshotPath));
            passedCount++;
        } else if (status == Result.Type.SKIPPED) {
            stepText += "</div>";
            test.get().skip(stepText);
            skippedCount++;
        }

        flushAdditionalInfo();
    }

    private static void handleFailedStep(Throwable err, String reportString, String screenshotPath) {
        String errorMessage = "";

        if (err != null) {
            LOG.info("Handling fail exception: {}", err.getMessage());
            errorMessage = err.getMessage();

            if (err instanceof AssertionError && errorMessage != null) {
                // Assertion messages are cut at " expected [true" or " expected [false", so "Login
                // shown expected [true] but found [false]" becomes "Login shown".
                errorMessage = "<br><b>Fail reason:</b> " + errorMessage.split(" expected \\[(true|false)")[0];
            } else if (errorMessage != null) {
                // if there was an exception
                errorMessage = "<br><b>Fail reason:</b> " + errorMessage;
            }
        }

        // Closes the div opened by the caller; errorMessage stays empty when err or its message is
        // null.
        test.get().fail(reportString + errorMessage + "</div>", Util.getMedia(screenshotPath));

        if (err != null) {
            addAdditionalCucumberOutput("errorMessage", errorMessage);
            // Stack frames are joined with a newline and a tab.
            addAdditionalCucumberOutput("stacktrace", Arrays.stream(err.getStackTrace())
                    .map(Object::toString)
                    .collect(Collectors.joining("\n\t")));

            if (withStackTrace) {
                // Adds the throwable as a separate info entry after the fail entry.
                test.get().info(err);
            }
        }
    }

    public static void addAdditionalCucumberOutput(String key, String value) {
        additionalCucumberOutputs.put(key, value);
    }

    public static Map<String, String> getAdditionalCucumberOutput() {
        // Returns the live map itself, so callers see later additions.
        return additionalCucumberOutputs;
    }

    /**
     * Each throwable is logged as its own fail entry right away, not queued.
     */
    public static void addException(Throwable... throwables) {
        for(Throwable t : throwables) {
            test.get().fail(t);
        }
    }

    public static void addMarkup(Markup markup) {
        LOG.debug("Adding markup element to report");
        markdownElementsQueue.add(markup);
    }

    public static void addInfo(String info) {
        stringInfoElementsQueue.add(info);
    }

    /**
     * Logs a fail entry immediately through handleFailedStep, but does not change failedCount.
     */
    public static void logError(String error, Throwable e) {
        handleFailedStep(e, error, null);
    }

    public static void logError(String error, String screenshot, Throwable e) {
        handleFailedStep(e, error, screenshot);
    }

    public static void logInfo(String info) {
        // Queued until flushAdditionalInfo, which logs each item to the current test.
        logElementsQueue.add(new ExtentTestLogItem(info));
    }

    public static void logWarning(String info) {
        logElementsQueue.add(new ExtentTestLogItem(Status.WARNING, info));
    }

    public static void logInfo(String info, String screenshot) {
        logElementsQueue.add(new ExtentTestLogItem(info, Util.getMedia(screenshot)));
    }

    /**
     * Turns rows into columns, each led by its key. For example, [{a=1,b=2},{a=3,b=4}] gives
     * [[a,1,3],[b,2,4]]. The LinkedHashMap keeps keys in first-seen order, and a row without a key
     * makes that column shorter.
     */
    public static List<List<String>> getStepTable(List<Map<String, String>> data) {
        Map<String, List<String>> table = new LinkedHashMap<>();

        for (Map<String, String> rawEntries : data) {
            for (Map.Entry<String, String> rawEntry : rawEntries.entrySet()) {
                String key = rawEntry.getKey();
                String value = rawEntry.getValue();

                if (!table.containsKey(key)) {
                    List<String> list = new ArrayList<>();
                    list.add(key);
                    table.put(key, list);
                }

                table.get(key).add(value);
            }
        }

        return new ArrayList<>(table.values());
    }

    public static void logTable(String info, List<Map<String, String>> table) {
        // The rendered table is queued as info, and a pending step table gets attached after it at
        // flush.
        stringInfoElementsQueue.add(logFullTable(info, getStepTable(table)));
    }

    public static void setStepTable(Map<String, String> data) {
        // Replaces any pending table that no step or flush has consumed yet.
        stepTable = logSmallTable("", data);
    }

    public static void setStepTable(List<String> data) {
        stepTable = logSingleColumnTable("", data);
    }

    private static String logSingleColumnTable(String info, List<String> data) {
        // A null info renders as an empty bold tag, and the line breaks are added only for
        // non-empty info.
        StringBuilder builder = new StringBuilder("<b>" + (info == null ? "" : info) + "</b>");

        if (info != null && !info.equals("")) {
            builder.append("<br><br>");
        }

        builder.append("<table style=\"width:50%\">");

        for (String entry : data) {
            builder.append("<tr><td>");
            builder.append(entry);
            builder.append("</td></tr>");
        }

        builder.append("</table>");

        return builder.toString();
    }

    private static String logSmallTable(String info, Map<String, String> data) {
        StringBuilder builder = new StringBuilder("<b>" + (info == null ? "" : info) + "</b>");

        if (info != null && !info.equals("")) {
            builder.append("<br><br>");
        }

        builder.append("<table style=\"width:50%\">");
        builder.append("<tr>");
        builder.append("<th>Key</th>");
        builder.append("<th>Value</th>");
        builder.append("</tr>");

        for (Map.Entry<String, String> entry : data.entrySet()) {
            builder.append("<tr>");
            builder.append("<th>");
            builder.append(entry.getKey());
            builder.append("</th>");
            builder.append("<td>");
            builder.append(entry.getValue());
            builder.append("</td>");
            builder.append("</tr>");
        }

        builder.append("</table>");

        return builder.toString();
    }

    private static String logFullTable(String info, List<List<String>> table) {
        StringBuilder builder = new StringBuilder("<b>" + (info == null ? "" : info) + "</b>");

        if (info != null && !info.equals("")) {
            builder.append("<br><br>");
        }

        builder.append("<table style=\"width:50%\">");
        // The row count comes from the first column; row 0 is the header row. Every other column
        // needs at least that many entries, or entry.get(i) fails.
        int valueCount = table.stream().findFirst().map(List::size).orElse(0);

        for (int i = 0 ; i < valueCount ; ++i) {
            builder.append("<tr>");

            for (List<String> entry : table) {
                builder.append(i == 0 ? "<th>" : "<td>");
                builder.append(entry.get(i));
                builder.append(i == 0 ? "</th>" : "</td>");
            }

            builder.append("</tr>");
        }

        builder.append("</table>");

        return builder.toString();
    }

    public static void flushAdditionalInfo() {
        for (ExtentTestLogItem item : logElementsQueue) {
            item.log(test.get());
        }

        for (String info : stringInfoElementsQueue) {
            // The pending step table is attached to the first queued info entry only.
            if (stepTable != null) {
                info = info + "<br><br>" + stepTable;
                stepTable = null;
            }

            test.get().info(info);
        }

        // If no info entry was queued, the pending table is logged on its own.
        if (stepTable != null) {
            test.get().info(stepTable);
            stepTable = null;
        }

        for (Markup markup : markdownElementsQueue) {
            test.get().info(markup);
        }

        // The queues are cleared only after all entries are written, so an exception while logging
        // leaves them filled.
        markdownElementsQueue.clear();
        stringInfoElementsQueue.clear();
        logElementsQueue.clear();
    }

    public static void reportJsReplacer(String keyword, String value) throws Exception {
        LOG.info("Replacing keyword {} in report xml", keyword);
        Path tmpReportXmlFile = Paths.get("resources/spark-config-tmp.xml");
        Path xmlFile = Paths.get("resources/spark-config.xml");

        // Reading the temporary copy when it exists lets successive calls build up their
        // replacements instead of starting over from the original.
        if (tmpReportXmlFile.toFile().exists()) {
            xmlFile = tmpReportXmlFile;
        }

        String xmlFileContent = new String(Files.readAllBytes(xmlFile), StandardCharsets.UTF_8);
        xmlFileContent = xmlFileContent.replace(keyword, value);

        Files.write(tmpReportXmlFile, xmlFileContent.getBytes());
        LOG.debug("Done replacing {}", keyword);

        // The Spark reporter is found by a case-insensitive name match; extent must already exist.
        ExtentReporter sparkReporter = extent.getStartedReporters().stream()
                .filter(e -> e.getReporterName().equalsIgnoreCase("spark"))
                .findAny()
                .orElse(null);

        if (sparkReporter == null) {
            throw new Exception("Spark HTML reporter not found!");
        }

        // The reporter is reloaded with the edited config, passing false as the second argument.
        if (sparkReporter instanceof ExtentSparkReporter) {
            ((ExtentSparkReporter) sparkReporter).loadXMLConfig(tmpReportXmlFile.toFile(), false);
        } else {
            throw new Exception("Found reporter is not an ExtentSparkReporter, was " + sparkReporter.getClass().getSimpleName());
        }
    }
}
