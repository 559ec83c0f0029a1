/*
 * Prints the scenarios found under "features" as one comma-separated line without running them. A
 * before-test hook builds a dry-run Cucumber runner and prints index 1 of each scenario row, and
 * an after-class hook finishes that shared static runner.
 */
package ta.common;

import cucumber.api.CucumberOptions;
import cucumber.api.testng.CucumberFeatureWrapper;
import cucumber.api.testng.PickleEventWrapper;
import cucumber.api.testng.TestNGCucumberRunner;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.ITestContext;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeTest;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

@CucumberOptions(features = "features", monochrome = true, strict = true, dryRun = true)
public class ScenarioListGenerator {

    private static final Logger LOGGER = LoggerFactory.getLogger(ScenarioListGenerator.class);

    private static TestNGCucumberRunner testNGCucumberRunner;

    @Test(description = "Runs Cucumber Scenarios", dataProvider = "scenarios")
    public static void scenario(PickleEventWrapper pkEvent, CucumberFeatureWrapper feature) {
    }

    @DataProvider
    public static Object[][] scenarios() {
        // Returning no rows means TestNG calls scenario zero times.
        return new Object[][] {};
    }

    @BeforeTest(alwaysRun = true)
    public static void beforeTest(ITestContext context) {
        testNGCucumberRunner = new TestNGCucumberRunner(ScenarioListGenerator.class);
        // Rows appear to pair the pickle at index 0 with its feature at index 1, matching
        // scenario's parameters, so a feature repeats once per scenario.
        String featureList = Arrays.stream(testNGCucumberRunner.provideScenarios())
                .map(e -> e[1].toString()).collect(Collectors.joining(","));
        System.out.println(featureList);
    }

    @AfterClass(alwaysRun = true)
    public static void afterClass() {
        // Relies on beforeTest having assigned the static runner first.
        testNGCucumberRunner.finish();
    }
}
