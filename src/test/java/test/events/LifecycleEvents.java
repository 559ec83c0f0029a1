/*
 * Records framework lifecycle callbacks as text. Each annotated static handler passes its event
 * name and arguments to log, which appends one line per call to events.log in the process's
 * working folder. The file is opened with CREATE and APPEND and is never truncated here, so lines
 * keep the order of the calls and build up across them.
 */
package test.events;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.stream.Collectors;

import ta.annotations.events.AfterCucumber;
import ta.annotations.events.AfterMain;
import ta.annotations.events.AfterScenario;
import ta.annotations.events.AfterStep;
import ta.annotations.events.BeforeCucumber;
import ta.annotations.events.BeforeMain;
import ta.annotations.events.BeforeReportCreation;
import ta.annotations.events.BeforeScenario;
import ta.annotations.events.BeforeStep;
import ta.annotations.events.OnAnyFailure;
import ta.annotations.events.OnScenarioFailed;

/** Writes each lifecycle event with its arguments to events.log in the working folder */
public class LifecycleEvents {

    /**
     * Builds "event arg1 arg2". The joining prefix is a space only when there are arguments, so
     * log("BeforeMain") writes BeforeMain alone. A Throwable prints as its simple class name and
     * anything else goes through String.valueOf, so log("OnAnyFailure", new
     * IllegalStateException(), 3) writes OnAnyFailure IllegalStateException 3.
     */
    private static void log(String event, Object... args) {
        String line = event + Arrays.stream(args)
                .map(a -> a instanceof Throwable ? ((Throwable) a).getClass().getSimpleName() : String.valueOf(a))
                .collect(Collectors.joining(" ", args.length == 0 ? "" : " ", "")) + "\n";
        try {
            Files.writeString(Paths.get("events.log"), line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            // A failed write becomes an unchecked IllegalStateException, so the handler's caller
            // sees the failure instead of silently losing a line.
            throw new IllegalStateException(e);
        }
    }

    @BeforeMain
    public static void beforeMain() {
        log("BeforeMain");
    }

    @AfterMain
    public static void afterMain() {
        log("AfterMain");
    }

    @BeforeCucumber
    public static void beforeCucumber() {
        log("BeforeCucumber");
    }

    @AfterCucumber
    public static void afterCucumber() {
        log("AfterCucumber");
    }

    @BeforeScenario
    public static void beforeScenario(String feature, java.util.List<String> tags) {
        log("BeforeScenario", feature, tags);
    }

    @AfterScenario
    public static void afterScenario(String feature, java.util.List<String> tags, Throwable error) {
        log("AfterScenario", feature, tags, error);
    }

    @BeforeStep
    public static void beforeStep() {
        log("BeforeStep");
    }

    @AfterStep
    public static void afterStep(Throwable error) {
        // A single null Throwable is still wrapped into a one-element array, so a step without an
        // error logs AfterStep null.
        log("AfterStep", error);
    }

    @OnScenarioFailed
    public static void onScenarioFailed(String feature, java.util.List<String> tags, Throwable error) {
        log("OnScenarioFailed", feature, tags, error);
    }

    @OnAnyFailure
    public static void onAnyFailure(Throwable error, int failCode) {
        log("OnAnyFailure", error, failCode);
    }

    @BeforeReportCreation
    public static void beforeReportCreation() {
        log("BeforeReportCreation");
    }
}
