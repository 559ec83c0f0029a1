/*
 * Runs the events project, whose hooks write one line per lifecycle event to events.log, with
 * different arguments, and compares those lines in order. The project has two scenarios: first,
 * tagged @smoke, passes, and second, tagged @slow, fails. A run that includes both therefore exits
 * with 1.
 */
package ta;

import static org.testng.Assert.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.testng.annotations.Test;

/**
 * Feature selection, tags, ordered features and the lifecycle events, through the real start
 */
public class OptionsTest {

    /**
     * The lines of events.log that start with the prefix, in file order; an empty prefix keeps
     * every line.
     */
    private static List<String> events(AutomixRun run, String prefix) throws Exception {
        return run.file("events.log").lines().filter(l -> l.startsWith(prefix)).collect(Collectors.toList());
    }

    @Test
    public void everyFeatureRunsInFileOrderAndEachEventOnceWithItsArguments() throws Exception {
        AutomixRun run = new AutomixRun("events").run("API");
        assertEquals(run.exitCode, 1, run.output);
        // Each hook must fire once per occurrence. null marks a step or scenario without error,
        // and OnScenarioFailed comes before the AfterScenario of the failing scenario.
        assertEquals(events(run, ""), List.of(
                "BeforeMain", "BeforeCucumber",
                "BeforeScenario first [@smoke]",
                "BeforeStep", "AfterStep null", "BeforeStep", "AfterStep null",
                "AfterScenario first [@smoke] null",
                "BeforeScenario second [@slow]",
                "BeforeStep", "AfterStep null", "BeforeStep", "AfterStep AssertionError",
                "OnScenarioFailed second [@slow] AssertionError",
                "AfterScenario second [@slow] AssertionError",
                "BeforeReportCreation", "AfterCucumber", "AfterMain"));
    }

    @Test
    public void secondParameterRunsOneFeature() throws Exception {
        AutomixRun run = new AutomixRun("events").run("API", "first");
        assertEquals(run.exitCode, 0, run.output);
        assertEquals(events(run, "BeforeScenario"), List.of("BeforeScenario first [@smoke]"));
    }

    @Test
    public void tagsRunOnlyTheMatchingScenarios() throws Exception {
        // The tag expression arrives as separate arguments, and only the scenario without @smoke
        // remains.
        AutomixRun run = new AutomixRun("events").run("API", "--tags", "not", "@smoke");
        assertEquals(events(run, "BeforeScenario"), List.of("BeforeScenario second [@slow]"));
    }

    @Test
    public void orderedFeaturesRunByScenarioName() throws Exception {
        // Ordering by scenario name reverses the file order here, so second runs before first.
        AutomixRun run = new AutomixRun("events").run("API", "--ordered-features");
        assertEquals(events(run, "BeforeScenario"),
                List.of("BeforeScenario second [@slow]", "BeforeScenario first [@smoke]"));
    }

    @Test
    public void failureOfTheStartRunsOnAnyFailureWithTheFailCode() throws Exception {
        // An unknown option fails argument parsing, so no run events appear. Only OnAnyFailure is
        // logged, with the exception name and code -1.
        AutomixRun run = new AutomixRun("events").run("API", "--unknown");
        assertEquals(events(run, ""), List.of("OnAnyFailure ParameterException -1"));
    }
}
