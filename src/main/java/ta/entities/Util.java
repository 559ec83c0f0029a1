package ta.entities;

import com.aventstack.extentreports.MediaEntityBuilder;
import com.aventstack.extentreports.MediaEntityModelProvider;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import cucumber.api.CucumberOptions;
import cucumber.api.Result;
import cucumber.api.Scenario;
import cucumber.api.TestStep;
import cucumber.api.testng.PickleEventWrapper;
import gherkin.events.PickleEvent;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.HasCapabilities;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ta.annotations.Screenshot;
import ta.annotations.events.OnAnyFailure;
import ta.common.CommonPage;
import ta.common.CommonTest;
import ta.drivers.DriverManager;
import ta.drivers.DriverType;
import ta.entities.constants.FailCodes;
import ta.utilities.CommandExecutor;
import ta.utilities.Configuration;
import ta.utilities.ReflectionUtils;
import ta.utilities.ZipUtils;

/**
 * Helpers shared by the whole framework: driver start, failures, screenshots,
 * Cucumber step data, test folders and reports, system facts
 */
public class Util {

    private static final Logger LOG = LoggerFactory.getLogger(Util.class);

    private static final String OUTPUT_FOLDER = "test-output";
    private static final String REPORT_FOLDER = OUTPUT_FOLDER + "/report";
    private static final String REPORTS_FOLDER = OUTPUT_FOLDER + "/reports";

    /**
     * Counts screenshots over the whole run, so file names stay unique even when a feature name
     * repeats; the first one is numbered 1.
     */
    private static int screenshotCount = 0;

    //---------------------------------------------------------------------
    // DRIVER AND FAILURES
    //---------------------------------------------------------------------

    /**
     * Starts the driver named by the first parameter and loads it into CommonPage.
     * A name with no driver manager (API) starts no driver.
     */
    public static void firstInitDriver() {
        String driverName = AutomixArgs.getDriverName();
        try {
            DriverManager manager = DriverType.getManagerFromString(driverName);
            // No manager for the name means no driver to start, which is not a failure.
            if (manager == null) {
                LOG.info("No driver to start for {}", driverName);
                return;
            }
            CommonPage.loadDriver(DriverType.getTypeFromString(driverName), manager.getDriver());
        } catch (Throwable e) {
            LOG.error("Cannot start the driver {}", driverName, e);
            // This ends the program, so nothing after the catch runs on a driver failure.
            handleAutomixFailure(FailCodes.DRIVER_FAILURE, e);
        }
    }

    /**
     * Runs the OnAnyFailure methods, then ends the program with the fail code
     */
    public static void handleAutomixFailure(int failCode, Throwable e) {
        LOG.error("Automix failed: {}", FailCodes.nameFromCode(failCode));
        // An error in an OnAnyFailure method is only logged, so the exit below always happens with
        // the given fail code.
        try {
            ReflectionUtils.executeEveryMethodAnnotatedWith(OnAnyFailure.class, e, failCode);
        } catch (Throwable t) {
            LOG.error("Failed executing OnAnyFailure", t);
        }
        System.exit(failCode);
    }

    public static void Wait(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it; the sleep ends early.
            Thread.currentThread().interrupt();
        }
    }

    //---------------------------------------------------------------------
    // SCREENSHOTS
    //---------------------------------------------------------------------

    /**
     * Saves a screenshot of the driver under test-output/report
     *
     * @return its path relative to test-output/report, or null when none is taken
     */
    public static String screenshot(String featureName, WebDriver driver, Screenshot settings) {
        // No screenshot without a driver, when screenshots are off for the run, or when the
        // settings disable them.
        if (driver == null || AutomixArgs.isNoScreenshots() || (settings != null && settings.disabled())) {
            return null;
        }
        try {
            // A driver that cannot take screenshots fails this cast; the catch below then returns
            // null.
            byte[] image = ((TakesScreenshot) driver).getScreenshotAs(OutputType.BYTES);
            // With run identifier "run7" and feature "login", the third screenshot goes to
            // "run7/screenshots/login-3.png".
            String path = getRunIdentifier() + "screenshots/" + (featureName == null ? "run" : featureName)
                    + "-" + (++screenshotCount) + ".png";
            Path file = Paths.get(REPORT_FOLDER, path);
            // The screenshots folder may not exist yet, and writing into it would fail.
            Files.createDirectories(file.getParent());
            Files.write(file, image);
            return path;
        } catch (Exception e) {
            LOG.warn("Cannot take screenshot: {}", e.getMessage());
            return null;
        }
    }

    public static String takeScreenshot() {
        return screenshot(AutomixArgs.getFeatureName(), CommonPage.getDriver(), null);
    }

    /**
     * @param screenshotPath a path returned by screenshot, or null
     * @return the report media of the screenshot, relative to the report's index.html
     */
    public static MediaEntityModelProvider getMedia(String screenshotPath) {
        if (screenshotPath == null) {
            return null;
        }
        try {
            // The report's index.html sits inside the run identifier folder, so that prefix is
            // cut: "run7/screenshots/login-3.png" becomes "screenshots/login-3.png". The path must
            // start with the current run identifier.
            return MediaEntityBuilder.createScreenCaptureFromPath(
                    screenshotPath.substring(getRunIdentifier().length())).build();
        } catch (IOException e) {
            LOG.warn("Cannot attach screenshot {}", screenshotPath);
            return null;
        }
    }

    //---------------------------------------------------------------------
    // CUCUMBER STEPS
    //---------------------------------------------------------------------

    private static Object getField(Object object, String name) {
        try {
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot read " + name + " of " + object.getClass().getName(), e);
        }
    }

    private static List<?> getListField(Object object, String name) {
        return (List<?>) getField(object, name);
    }

    public static PickleEvent getPickleEvent(Object[] scenario) {
        // Null unless the first argument is a PickleEventWrapper.
        if (scenario == null || scenario.length == 0 || !(scenario[0] instanceof PickleEventWrapper)) {
            return null;
        }
        return ((PickleEventWrapper) scenario[0]).getPickleEvent();
    }

    public static List<String> getTagsFromScenario(Scenario scenario) {
        // A copy, so the caller may change it freely.
        return new ArrayList<>(scenario.getSourceTagNames());
    }

    /**
     * @param stepNumber the number of the step in the scenario, from 1
     * @return the index of the step among the test steps of the scenario, which hold the hooks too
     * and match the scenario's results one to one; -1 past the last step
     */
    private static int getTestStepIndex(Scenario scenario, int stepNumber) {
        List<TestStep> steps = ((cucumber.api.TestCase) getField(scenario, "testCase")).getTestSteps();
        int count = 0;
        for (int i = 0; i < steps.size(); i++) {
            // Hook steps are not PickleStepTestStep and are not counted. With steps [hook, step,
            // step], stepNumber 2 gives index 2; a stepNumber of 0 or less never matches.
            if (steps.get(i) instanceof cucumber.api.PickleStepTestStep && ++count == stepNumber) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @param stepNumber the number of the step in the scenario, from 1
     * @return the step, or null past the last one
     */
    public static TestStep getTestStep(Scenario scenario, int stepNumber) {
        int index = getTestStepIndex(scenario, stepNumber);
        return index < 0 ? null : ((cucumber.api.TestCase) getField(scenario, "testCase")).getTestSteps().get(index);
    }

    private static Result getStepResult(Scenario scenario, int stepNumber) {
        int index = getTestStepIndex(scenario, stepNumber);
        List<?> results = getListField(scenario, "stepResults");
        // Results grow as steps finish, so a step that has not run yet has no result.
        return index >= 0 && index < results.size() ? (Result) results.get(index) : null;
    }

    public static Long getStepDuration(Scenario scenario, int stepNumber) {
        Result result = getStepResult(scenario, stepNumber);
        // Nanoseconds cut to whole milliseconds: 2_500_000 gives 2.
        return result == null || result.getDuration() == null ? null : result.getDuration() / 1_000_000;
    }

    /**
     * @return the last error among the results of the scenario so far, or null
     */
    public static Throwable getThrowableIfPresent(Scenario scenario) {
        List<?> results = getListField(scenario, "stepResults");
        // Walks backwards so the latest error wins.
        for (int i = results.size() - 1; i >= 0; i--) {
            Throwable error = ((Result) results.get(i)).getError();
            if (error != null) {
                return error;
            }
        }
        return null;
    }

    /**
     * @return the Java method that the step runs
     */
    public static Method getMethodFromStep(TestStep testStep) {
        // Follows definitionMatch, then stepDefinition, then method; any link missing on the
        // concrete classes throws IllegalStateException.
        Object match = getField(testStep, "definitionMatch");
        Object definition;
        try {
            Field field = match.getClass().getDeclaredField("stepDefinition");
            field.setAccessible(true);
            definition = field.get(match);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot read the step definition", e);
        }
        return (Method) getField(definition, "method");
    }

    /**
     * Reads the step as written in the feature file: offset 0 gives the step's line,
     * offset 1 the line after the step and its doc string or table
     *
     * @return the text, or null when there is no such line
     */
    public static String getStepDefinition(Scenario scenario, int stepNumber, int offset) {
        TestStep step = getTestStep(scenario, stepNumber);
        if (!(step instanceof cucumber.api.PickleStepTestStep)) {
            return null;
        }
        List<String> lines;
        try {
            // The "file:" or "classpath:" prefix is dropped, so the rest is read as a path from
            // the working folder.
            lines = Files.readAllLines(Paths.get(scenario.getUri().replaceFirst("^(file|classpath):", "")));
        } catch (IOException e) {
            LOG.warn("Cannot read feature {}", scenario.getUri());
            return null;
        }
        // Step lines count from 1, the list from 0.
        int first = ((cucumber.api.PickleStepTestStep) step).getStepLine() - 1;
        int last = first;
        String docString = null;
        // Moves last over the table rows and doc string lines that belong to the step. A doc
        // string closes only on the same fence that opened it, and any line inside it, blank or
        // not, is kept; outside one, the first line that is not a table row ends the step.
        while (last + 1 < lines.size()) {
            String next = lines.get(last + 1).trim();
            if (docString == null && (next.startsWith("\"\"\"") || next.startsWith("```"))) {
                docString = next.substring(0, 3);
            } else if (docString != null && next.startsWith(docString)) {
                docString = null;
            } else if (docString == null && !next.startsWith("|")) {
                break;
            }
            last++;
        }
        // Only the step's own line is trimmed; the other lines come back as written.
        if (offset == 0) {
            return lines.get(first).trim();
        }
        int line = last + offset;
        return line < lines.size() ? lines.get(line) : null;
    }

    //---------------------------------------------------------------------
    // TEST FOLDERS AND REPORTS
    //---------------------------------------------------------------------

    /**
     * Deletes the files directly in the folder, leaving its sub folders
     */
    public static void deleteFolderFiles(String folder) {
        // Only plain files are listed; a missing folder gives null and nothing is deleted.
        File[] files = new File(folder).listFiles(File::isFile);
        if (files != null) {
            for (File file : files) {
                if (!file.delete()) {
                    LOG.warn("Cannot delete {}", file);
                }
            }
        }
    }

    /**
     * Deletes the working report folder of the run; the report zips stay
     */
    public static void deleteTestFolders() {
        try {
            FileUtils.deleteDirectory(new File(REPORT_FOLDER));
        } catch (IOException e) {
            LOG.warn("Cannot delete {}", REPORT_FOLDER, e);
        }
    }

    /**
     * @return true when the report folders exist
     */
    public static boolean createTestFolders() {
        // With run identifier "run7" this is test-output/report/run7.
        File report = new File(REPORT_FOLDER + getInterpolatedRunIdentifier());
        File reports = new File(REPORTS_FOLDER);
        // The reports folder is not made when the report folder cannot be.
        return (report.isDirectory() || report.mkdirs()) && (reports.isDirectory() || reports.mkdirs());
    }

    /**
     * @return the run identifier as a folder prefix ("id/"), empty when the setting report.runIdentifier is not set
     */
    public static String getRunIdentifier() {
        String id = Configuration.get("report.runIdentifier", "");
        // Read from the configuration on every call, so a changed setting changes every path built
        // from it.
        return id.isEmpty() ? "" : id + "/";
    }

    /**
     * @return the run identifier as a folder suffix ("/id"), empty when not set
     */
    public static String getInterpolatedRunIdentifier() {
        String id = getRunIdentifier();
        // "run7/" becomes "/run7".
        return id.isEmpty() ? "" : "/" + id.substring(0, id.length() - 1);
    }

    public static void compress(String folder, String zipFile) throws IOException {
        ZipUtils.compressFolderContents(zipFile, Paths.get(folder));
    }

    /**
     * Writes a report page with the fail message and zips it among the reports
     */
    public static void generateFailHtmlZip(String failMessage) throws IOException {
        createTestFolders();
        String folder = REPORT_FOLDER + getInterpolatedRunIdentifier();
        // The page goes into the run's report folder, where the zip below picks it up.
        Files.write(Paths.get(folder, "index.html"), ("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<title>Automix</title></head><body>" + failMessage + "</body></html>")
                .getBytes(StandardCharsets.UTF_8));
        // The millisecond time in the name keeps each zip apart from earlier ones.
        compress(folder, REPORTS_FOLDER + "/ExtentReport-" + System.currentTimeMillis() + ".zip");
    }

    /**
     * @return the file of the json plugin named in CommonTest's CucumberOptions
     */
    public static String getCucumberReportPath() {
        // Only the first "json:" plugin counts; null when there is none.
        return Arrays.stream(CommonTest.class.getAnnotation(CucumberOptions.class).plugin())
                .filter(p -> p.startsWith("json:")).map(p -> p.substring("json:".length()))
                .findFirst().orElse(null);
    }

    public static boolean cucumberOutputExists() {
        String path = getCucumberReportPath();
        return path != null && Files.exists(Paths.get(path));
    }

    /**
     * Adds each entry to every feature of the Cucumber JSON report
     */
    public static void addAdditionalOutputToCucumberJson(Map<String, String> output) throws IOException {
        Path path = Paths.get(getCucumberReportPath());
        // The report must be a JSON array of features.
        JsonArray features = JsonParser.parseString(Files.readString(path)).getAsJsonArray();
        for (JsonElement feature : features) {
            // addProperty replaces a key the feature already has.
            output.forEach((key, value) -> feature.getAsJsonObject().addProperty(key, value));
        }
        // The whole file is rewritten without pretty printing.
        Files.writeString(path, new Gson().toJson(features));
    }

    //---------------------------------------------------------------------
    // SYSTEM
    //---------------------------------------------------------------------

    /**
     * @return true when a network interface other than the loopback one is up
     */
    public static boolean isNetworkUp() {
        try {
            for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Any interface that is up and not loopback counts, virtual ones too.
                if (nic.isUp() && !nic.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            LOG.error("Cannot read the network interfaces", e);
        }
        // Also false when the interfaces cannot be read.
        return false;
    }

    /**
     * @return the device of --udid, else the env variable udid, else the setting devid
     */
    public static String getDeviceUdid() {
        // Order: the --udid argument, then the udid env variable, then the devid setting.
        if (AutomixArgs.getDeviceId() != null) {
            return AutomixArgs.getDeviceId();
        }
        String udid = System.getenv("udid");
        return udid != null ? udid : Configuration.get("devid", null);
    }

    /**
     * @return the exit code of the command
     */
    public static int execCommand(String command) {
        return new CommandExecutor().executeCommand(command).getCode();
    }

    public static String readFileLineByLine(String file) throws IOException {
        StringBuilder content = new StringBuilder();
        for (String line : Files.readAllLines(Paths.get(file))) {
            // Every line, the last too, ends with the system line separator, whatever the file
            // used.
            content.append(line).append(System.lineSeparator());
        }
        return content.toString();
    }

    /**
     * Sets a variable in the environment of this process and of the processes it starts.
     * It needs java.base/java.util and java.base/java.lang opened to it (the jar's manifest does that).
     */
    @SuppressWarnings("unchecked")
    public static void setEnv(String key, String value) {
        try {
            // Updates the map behind System.getenv first, then the copy new processes start from.
            Map<String, String> env = System.getenv();
            Field field = env.getClass().getDeclaredField("m");
            field.setAccessible(true);
            ((Map<String, String>) field.get(env)).put(key, value);
            Class<?> processEnvironment = Class.forName("java.lang.ProcessEnvironment");
            Field theEnvironment = processEnvironment.getDeclaredField("theEnvironment");
            theEnvironment.setAccessible(true);
            Map<Object, Object> processEnv = (Map<Object, Object>) theEnvironment.get(null);
            Method variable = Class.forName("java.lang.ProcessEnvironment$Variable").getDeclaredMethod("valueOf", String.class);
            Method val = Class.forName("java.lang.ProcessEnvironment$Value").getDeclaredMethod("valueOf", String.class);
            variable.setAccessible(true);
            val.setAccessible(true);
            processEnv.put(variable.invoke(null, key), val.invoke(null, value));
        } catch (Exception e) {
            // A failure is only logged; one after the first put leaves the variable visible to
            // getenv but not to child processes.
            LOG.warn("Cannot set env variable {}: {}", key, e.toString());
        }
    }

    public static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase().contains("win");
    }

    public static String getProcessorArchitecture() {
        return System.getProperty("os.arch");
    }

    public static String getOsVersion() {
        return System.getProperty("os.name") + " " + System.getProperty("os.version");
    }

    /**
     * @return the size of the driver's window, else of the screen, as WIDTHxHEIGHT
     */
    public static String getScreenSizeString() {
        try {
            // Drivers without a window size throw here and fall back to the screen size.
            if (CommonPage.getDriver() != null) {
                Dimension size = CommonPage.getDriver().manage().window().getSize();
                return size.getWidth() + "x" + size.getHeight();
            }
        } catch (Exception e) {
            LOG.debug("No window size from the driver: {}", e.getMessage());
        }
        // Asking a headless toolkit for the screen size throws, so an empty string is returned
        // instead.
        if (GraphicsEnvironment.isHeadless()) {
            return "";
        }
        java.awt.Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        return screen.width + "x" + screen.height;
    }

    /**
     * @return the browser version of the driver's session, empty without a driver
     */
    public static String getDriverVersion() {
        WebDriver driver = CommonPage.getDriver();
        if (driver instanceof HasCapabilities) {
            return String.valueOf(((HasCapabilities) driver).getCapabilities().getBrowserVersion());
        }
        return "";
    }
}
