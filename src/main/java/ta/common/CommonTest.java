/*
 * Runs Cucumber scenarios as TestNG tests and turns their events into report entries and project
 * hook calls. The order is: beforeTest builds the runner, beforeClass prepares the driver, the
 * output folders and the locators, the scenarios data provider selects the rows, and scenario runs
 * each row. Inside each run, Cucumber calls before, beforeStep, afterStep and after, because
 * ta.common is in the glue. These hooks share static state with the TestNG methods: the step index
 * and count, the started-scenario counter and the buffer of unreported step texts. afterClass
 * closes the runner and the report.
 */
package ta.common;

import cucumber.api.CucumberOptions;
import cucumber.api.PickleStepTestStep;
import cucumber.api.Result;
import cucumber.api.Scenario;
import cucumber.api.java.After;
import cucumber.api.java.AfterStep;
import cucumber.api.java.Before;
import cucumber.api.java.BeforeStep;
import cucumber.api.testng.CucumberFeatureWrapper;
import cucumber.api.testng.PickleEventWrapper;
import cucumber.api.testng.TestNGCucumberRunner;

import gherkin.events.PickleEvent;
import gherkin.pickles.PickleTag;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.Assert;
import org.testng.ITestContext;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.BeforeTest;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import ta.annotations.Screenshot;
import ta.annotations.events.AfterCucumber;
import ta.annotations.events.AfterScenario;
import ta.annotations.events.BeforeCucumber;
import ta.annotations.events.BeforeScenario;
import ta.annotations.events.OnScenarioFailed;
import ta.drivers.DriverType;
import ta.entities.AutomixArgs;
import ta.entities.GenericLocatorsManager;
import ta.entities.ILocatorsManager;
import ta.entities.ILocatorsProvider;
import ta.entities.MongoLocatorPage;
import ta.entities.Util;
import ta.entities.visual.FileLocatorsProvider;
import ta.formatters.ReportFormatter;
import ta.utilities.Configuration;
import ta.utilities.ReflectionUtils;

/***********************************************************************
 * This class is the one that is meant to interact with the steps.     *
 * It handles the step definition reading and marking for events       *
 ***********************************************************************/
@CucumberOptions(features = "features", monochrome = true, strict = true, glue = {
        "test.steps", "ta.common", "ta.steps", "ta.extra.layout" }, plugin = {
                "json:target/cucumber-report-feature-composite.json" })
public class CommonTest {

    private static final Logger LOGGER = LoggerFactory.getLogger(CommonTest.class);

    // Read once when the class loads, with a default of 200; a value that is not an integer makes
    // parseInt throw and fails class initialisation.
    private static final int STEP_WAIT_TIME = Integer
            .parseInt(Configuration.get("step.waitTime", "200"));
    // Set only by beforeTest; scenarios, scenario and afterClass dereference it, so they rely on
    // beforeTest having run first.
    private static TestNGCucumberRunner testNGCucumberRunner;
    // Step texts collected since the last reported step; afterStep joins and clears them.
    private static List<String> doneStepsDefs = new ArrayList<String>();
    // Incremented by both scenario methods; afterClass treats zero as a run in which nothing
    // started.
    private static int runnedFeature = 0;
    // One-based index of the current step in the scenario, reset by before and advanced at the end
    // of afterStep.
    private static int stepNumber = 1;
    // Set only in the TestNG scenario method and used only for the progress line in beforeStep.
    private static int stepsCount = 0;
    private static boolean isRunningInTAF = false;

    public static int getRunnedFeature() {
        return runnedFeature;
    }

    public static boolean isIsRunningInTAF() {
        return isRunningInTAF;
    }

    // Runs one pickle. On failure the OnScenarioFailed handlers get the name, tags and error, the
    // error is rethrown, and the outer catch runs AfterScenario and then rethrows. On success
    // AfterScenario runs below with a null error, so either path calls it once.
    @Test(description = "Runs Cucumber Scenarios", dataProvider = "scenarios")
    public static void scenario(PickleEventWrapper pkEvent, CucumberFeatureWrapper feature) throws Throwable {
        PickleEvent pcEvent = pkEvent.getPickleEvent();
        runnedFeature++;
        ReportFormatter.testSourceRead(pcEvent.uri, !AutomixArgs.isNoStackTrace());
        LOGGER.info("Running: {}", pcEvent.pickle.getName());
        List<String> tags = pkEvent.getPickleEvent().pickle.getTags().stream().map(PickleTag::getName)
                .collect(Collectors.toList());
        String[] path = pkEvent.getPickleEvent().uri.split("/");
        // For a uri ending in "/checkout/Login.feature" the last segment is "Login.feature" and
        // name becomes "Login".
        String name = path[path.length - 1].replace(".feature", "");
        isRunningInTAF = System.getenv("TAF_EXEC") != null;
        stepsCount = pcEvent.pickle.getSteps().size();
        Throwable error = null;
        try {
            try {
                testNGCucumberRunner.runScenario(pcEvent);
                LOGGER.info("Done: {}", pcEvent.pickle.getName());
            } catch (Throwable e) {
                error = e;
                // the error is passed on to the failure handlers
                ReflectionUtils.executeEveryMethodAnnotatedWith(OnScenarioFailed.class,
                        name, tags, error);
                LOGGER.info("Failed: {}", pcEvent.pickle.getName());
                LOGGER.error("Failure reason ", e);
                // Rethrowing both fails the TestNG test and hands control to the outer catch.
                throw e;
            }
        } catch (Throwable e) {
            // Errors from AfterScenario handlers are only logged, so the scenario's own error is
            // what propagates.
            try {
                ReflectionUtils.executeEveryMethodAnnotatedWith(AfterScenario.class,
                        name, tags, error);
            } catch (Throwable e1) {
                LOGGER.error("Failed when executing After Scenario", e1);
            } finally {
                // Flushed in finally so the extra report info is written even when a handler
                // throws.
                ReportFormatter.flushAdditionalInfo();
            }
            throw e;
        }
        try {
            ReflectionUtils.executeEveryMethodAnnotatedWith(AfterScenario.class,
                    name, tags, error);
        } catch (Throwable e) {
            LOGGER.error("Failed when executing After Scenario", e);
        } finally {
            ReportFormatter.flushAdditionalInfo();
        }
    }

    // Fallback report setup, used by before when ReportFormatter is not ready;
    // "file:/features/a.feature" is passed on as "file:features/a.feature".
    private static void scenario(Scenario scenario) throws Throwable {
        try {
            runnedFeature++;
            LOGGER.info(scenario.getUri());

            ReportFormatter.testSourceRead(scenario.getUri().replace("file:/", "file:"), !AutomixArgs.isNoStackTrace());
            LOGGER.info("Running: {}", scenario.getName());

        } catch (Throwable e) {
            LOGGER.error("Cannot init scenario", e);
            throw e;
        }

    }

    // Each row from provideScenarios is a pickle wrapper and a feature wrapper, the two parameters
    // of scenario.
    @DataProvider
    public static Object[][] scenarios() {
        try {
            LOGGER.info("Getting features to run");
            Stream<Object[]> scenariosStream = Arrays.stream(testNGCucumberRunner.provideScenarios());
            if (AutomixArgs.getFeatureName() != null) {
                // With feature name "Login" the suffix is "/Login.feature", so
                // "features/Login.feature" matches but "features/MyLogin.feature" does not. If the
                // lookup returns null, requireNonNull throws and the provider fails.
                String featureName = "/" + AutomixArgs.getFeatureName() + ".feature";
                scenariosStream = scenariosStream.filter(
                        scenario -> Objects.requireNonNull(Util.getPickleEvent(scenario)).uri.endsWith(featureName));
            }
            if (AutomixArgs.isOrderedFeatures()) {
                // Sorts by scenario name; the sort is stable, so scenarios with equal names keep
                // their provider order.
                scenariosStream = scenariosStream
                        .sorted(Comparator.comparing(s -> Objects.requireNonNull(Util.getPickleEvent(s)).pickle.getName()));
            }
            Object[][] selectedScenarios = scenariosStream.toArray(Object[][]::new);
            LOGGER.info("Running {} scenarios", selectedScenarios.length);
            return selectedScenarios;
        } catch (Throwable e) {
            LOGGER.error("Cannot get scenarios", e);
            throw e;
        }
    }

    @BeforeTest(alwaysRun = true)
    public static void beforeTest(ITestContext context) {
        try {
            // Building the runner from this class applies the CucumberOptions above: features
            // folder, glue packages and the JSON report plugin.
            testNGCucumberRunner = new TestNGCucumberRunner(CommonTest.class);
        } catch (Throwable e) {
            LOGGER.error("Cannot start TestNG", e);
            throw e;
        }
    }

    @Before
    public static void before(Scenario scenario) throws Throwable {
        // The report source must be set before testCaseStarted is called.
        if (!ReportFormatter.isReady()) {
            CommonTest.scenario(scenario);
        }
        ReportFormatter.testCaseStarted(scenario.getName(), scenario.getUri());
        try {
            List<String> tags = Util.getTagsFromScenario(scenario);
            String[] path = scenario.getUri().split("/");
            String name = path[path.length - 1].replace(".feature", "");
            LOGGER.info("Executing BeforeScenario...");
            ReflectionUtils.executeEveryMethodAnnotatedWith(BeforeScenario.class,
                    name, tags);
        } catch (Throwable e) {
            ReportFormatter.logError("Cannot execute precondition: ", e);
            throw e;
        } finally {
            // Reset in finally, so the counter starts at 1 even if a BeforeScenario handler fails.
            stepNumber = 1;
            ReportFormatter.flushAdditionalInfo();
        }
    }

    @After
    public static void after(Scenario scenario) {
        Result.Type scenarioStatus = scenario.getStatus();
        LOGGER.debug("Scenario finished with status " + scenarioStatus);
        // Any status other than PASSED counts here; the page source is logged only when a driver
        // type is present and it is mobile.
        if (scenarioStatus != Result.Type.PASSED) {
            CommonPage.getDriverTypeOptional().filter(DriverType::isMobile)
                    .ifPresent(x -> LOGGER.info(CommonPage.getDriver().getPageSource()));
        }

    }

    @BeforeStep
    public static void beforeStep(Scenario scenario) throws Throwable {
        try {
            if (isRunningInTAF) {
                // Prints progress in the form "<<<3/10>>>" for the third of ten steps.
                System.out.println("<<<" + stepNumber + "/" + stepsCount + ">>>");
            }

            // A null definition is allowed here and is simply not logged.
            String definition = Util.getStepDefinition(scenario, stepNumber, 0);
            if (definition != null) {
                definition = definition.trim();
                LOGGER.info("Next step: {}", definition);
            }
            // The pause between steps is applied only once a driver exists.
            if (CommonPage.getDriver() != null) {
                Util.Wait(STEP_WAIT_TIME);
            }
            ReflectionUtils.executeEveryMethodAnnotatedWith(ta.annotations.events.BeforeStep.class);
            ReportFormatter.stepStartedHandler();
        } catch (Throwable e) {
            LOGGER.error("Cannot execute before step", e);
            throw e;
        }

    }

    /*
     * In order to evaluate and report a step result the steps may be grouped if
     * they are part of the same Step Definition in the feature file. Steps are
     * collected until the last one of the group, which reports the result with
     * the association of all the collected steps.
     */
    @AfterStep
    public static void afterStep(Scenario scenario) throws Throwable {
        // Duration, test step and step text are all looked up by the current stepNumber, so they
        // must be read before it is advanced at the end.
        ReportFormatter.setStepDuration(Util.getStepDuration(scenario, stepNumber));
        PickleStepTestStep testStep = (PickleStepTestStep) Util.getTestStep(scenario, stepNumber);
        Screenshot ss = null;
        Screenshot ssClass = null;
        try {
            // A Screenshot annotation on the step method takes precedence over one on its
            // declaring class.
            Method method = Util.getMethodFromStep(testStep);
            Class<?> clazz = method.getDeclaringClass();
            ss = method.getAnnotation(Screenshot.class);
            ssClass = clazz.getAnnotation(Screenshot.class);
        } catch (Exception e) {
            // without the step method no screenshot settings are taken
        }

        Throwable throwable = Util.getThrowableIfPresent(scenario);
        ReflectionUtils
                .executeEveryMethodAnnotatedWith(ta.annotations.events.AfterStep.class, throwable);
        // A screenshot is requested on every step, but below it is embedded only for steps that
        // report.
        String screenPath = Util.screenshot(AutomixArgs.getFeatureName(), CommonPage.getDriver(), ss != null ? ss : ssClass);
        // Newlines become an HTML break plus an em-space indent in the report text.
        String stepText = Util.getStepDefinition(scenario, stepNumber, 0).replace("\n", "<br>&emsp;");
        boolean shouldReport = true;
        if (AutomixArgs.isLightReport()) {
            // With three steps on consecutive feature lines followed by a blank line, the first
            // two are only buffered and the third reports all three texts, joined with "<br>". An
            // error reports at once.
            String nextLine = Util.getStepDefinition(scenario, stepNumber, 1);
            shouldReport = throwable != null || nextLine == null || nextLine.trim().equals("") || nextLine.trim().startsWith("#");
        }

        doneStepsDefs.add(stepText);

        if (shouldReport) {
            if (screenPath != null) {
                // The image is read from test-output/report using the returned relative path.
                scenario.embed(
                        Files.readAllBytes(Paths.get("test-output", "report", screenPath)),
                        "image/png");
            }
            ReportFormatter.stepFinishedHandler(testStep, String.join("<br>", doneStepsDefs),
                    scenario.getStatus(),
                    throwable, screenPath);
            doneStepsDefs.clear();
        }
        // Advanced last so the next step's hooks look up the following index.
        stepNumber++;
    }

    @BeforeClass(alwaysRun = true)
    public static void beforeClass() throws Throwable {
        try {
            LOGGER.info("Executing before class");
            // The steps run in order: driver init, clearing and recreating the output folders, an
            // optional network check, locator loading, element initialisation and then the
            // BeforeCucumber handlers.
            Util.firstInitDriver();
            Util.deleteFolderFiles("test-output");
            Util.deleteTestFolders();
            Assert.assertTrue(Util.createTestFolders(),
                    "Please clean test-output folder!");
            if (Boolean.parseBoolean(Configuration.get("automix.checkNetwork", "true"))) {
                LOGGER.info("Checking Connection");
                Assert.assertTrue(Util.isNetworkUp(), "Network error");
            }

            String selectorMode = Configuration.get("selector.mode", "CLASSIC");
            ILocatorsManager manager = null;
            ILocatorsProvider provider = null;
            // Only "FILE", in any case, builds a manager and provider; the default CLASSIC or any
            // other value leaves the locator map empty.
            if (selectorMode.equalsIgnoreCase("FILE")) {
                manager = new GenericLocatorsManager();
                provider = new FileLocatorsProvider();
            }

            // locators are only loaded in FILE mode, otherwise they stay empty
            Map<String, MongoLocatorPage> locators = Collections.emptyMap();
            if (manager != null && provider != null) {
                locators = manager.downloadLocators(provider);
            }
            ReflectionUtils.initElements(locators);

            ReflectionUtils
                    .executeEveryMethodAnnotatedWith(BeforeCucumber.class);
            LOGGER.info("Before class done");

        } catch (Throwable e) {
            LOGGER.error("Cannot execute before class", e);
            throw e;
        }

    }

    @AfterClass(alwaysRun = true)
    public static void afterClass() throws Throwable {
        // Run before the zero check, so the runner is closed even when no scenario started.
        testNGCucumberRunner.finish();
        // When no scenario started, both the report summary and the AfterCucumber handlers are
        // skipped.
        if (runnedFeature == 0) {
            LOGGER.info("Something went wrong and no features were ran, please refer to the output log.");
            return;
        }
        LOGGER.info("Test finished: {}", AutomixArgs.getFeatureName());
        ReportFormatter.testRunFinished();
        ReflectionUtils
                .executeEveryMethodAnnotatedWith(AfterCucumber.class);

    }

}
