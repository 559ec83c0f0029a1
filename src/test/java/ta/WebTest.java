/*
 * Runs the web project end to end with driver CHROME and checks each run from outside: exit code,
 * console output, report entries, the cucumber JSON, and side effects such as proxy traffic, a
 * profile folder or a chromedriver log. Each test builds an AutomixRun on the web project and may
 * first change its env, config or class path. It then calls run and reads exitCode and output from
 * the same object. Two tests run one object twice, so their later checks read what the second run
 * left. Xvfb and chromedriver processes started here are destroyed in finally, even after a failed
 * assertion.
 */
package ta;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNotEquals;
import static org.testng.Assert.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

import javax.tools.ToolProvider;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.testng.annotations.Test;

/**
 * Web UI jobs on a headless Chromium, through the real start with driver CHROME
 */
public class WebTest {

    @Test
    public void everyUiStepPassesOnChrome() throws Exception {
        AutomixRun run = new AutomixRun("web").run("CHROME", "ui");
        // Passing output as the message puts the whole console of the run into the failure report
        // when the exit code is not 0.
        assertEquals(run.exitCode, 0, run.output);
        // the session ends before its chromedriver stops
        assertFalse(run.output.contains("Driver already closed"), run.output);
    }

    @Test
    public void pageHelpersWorkFromUserSteps() throws Exception {
        AutomixRun run = new AutomixRun("web").run("CHROME", "helpers");
        assertEquals(run.exitCode, 0, run.output);
    }

    @Test
    public void secondDriverStartsAndTheFirstComesBack() throws Exception {
        AutomixRun run = new AutomixRun("web").run("CHROME", "drivers");
        assertEquals(run.exitCode, 0, run.output);
    }

    /**
     * Needs a real display. Xvfb serves display :77 with a 1280x1024 screen at 24-bit depth, and
     * the 1200x900 window given by -Ddim fits inside it.
     */
    @Test
    public void robotTypesAndPastesIntoChromiumOnADisplay() throws Exception {
        Process xvfb = new ProcessBuilder("Xvfb", ":77", "-screen", "0", "1280x1024x24").start();
        try {
            Thread.sleep(1000);
            AutomixRun run = new AutomixRun("web");
            run.env.put("DISPLAY", ":77");
            // Rewrites the copied config without the exact text "--headless=new", including its
            // comma, so the browser opens a real window that typing and pasting can reach. Any
            // other spelling of that entry would be left unchanged by replace.
            java.nio.file.Files.writeString(run.dir.resolve("resources/config.properties"), run.file("resources/config.properties")
                    .replace("\"--headless=new\",", ""));
            run.run("CHROME", "robot", "-Ddim=1200x900");
            assertEquals(run.exitCode, 0, run.output);
        } finally {
            xvfb.destroy();
        }
    }

    /**
     * The failing step must show up in extent.json with both the expected and the found text, not
     * only as a nonzero exit code.
     */
    @Test
    public void wrongExpectationFailsWithTheStepMessage() throws Exception {
        AutomixRun run = new AutomixRun("web").run("CHROME", "wrong");
        assertNotEquals(run.exitCode, 0);
        assertTrue(run.reportEntry("extent.json").contains(
                "Element text does not match the given one expected [Goodbye] but found [Welcome Home]"), run.output);
    }

    @Test
    public void screenshotsLandInTheReportsUnlessDisabled() throws Exception {
        AutomixRun run = new AutomixRun("web").run("CHROME", "screens");
        assertEquals(run.exitCode, 0, run.output);
        assertEquals(run.reportEntries().stream().filter(e -> e.startsWith("screenshots/")).count(), 2);
        // Counting by split: a text that holds the marker twice splits into three pieces, so
        // length - 1 gives 2.
        assertEquals(run.reportEntry("extent.json").split("\"path\":\"screenshots/").length - 1, 2);
        String cucumberJson = run.file("target/cucumber-report-feature-composite.json");
        assertEquals(cucumberJson.split("\"image/png\"").length - 1, 2);

        // Same run object and folder, now with --no-screenshots. The checks below read the report
        // and cucumber JSON that this second run leaves.
        run.run("CHROME", "screens", "--no-screenshots");
        assertEquals(run.exitCode, 0, run.output);
        assertTrue(run.reportEntries().stream().noneMatch(e -> e.startsWith("screenshots/")));
        assertFalse(run.file("target/cucumber-report-feature-composite.json").contains("image/png"));
    }

    @Test
    public void chromeSettingsReachTheBrowser() throws Exception {
        // The mock server stands in for the proxy. Every request is recorded and answered with one
        // HTML page whose second-title heading is what SecondPage looks for.
        try (MockWebServer proxy = new MockWebServer()) {
            // A copy-on-write list, because the dispatcher adds to it from the server's threads
            // while the test thread reads it after the run.
            List<String> requestLines = new java.util.concurrent.CopyOnWriteArrayList<>();
            proxy.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    requestLines.add(request.getRequestLine());
                    return new MockResponse().setHeader("Content-Type", "text/html")
                            .setBody("<html><body><h1 id=\"second-title\">Through the proxy</h1></body></html>");
                }
            });
            proxy.start();
            AutomixRun run = new AutomixRun("web");
            // Two properties in one append, split by a newline: the proxy address with the mock
            // server's port, and a user data folder inside the run folder.
            run.appendConfig("browser.proxy=127.0.0.1:" + proxy.getPort() + "\nchrome.userDataDir=" + run.dir.resolve("profile"));
            run.run("CHROME", "proxied", "-Ddim=900x700");
            assertEquals(run.exitCode, 0, run.output);
            // A request line with the absolute URL is the form a client sends to a proxy, so this
            // shows the browser reached that address through the mock server.
            assertTrue(requestLines.contains("GET http://automix.test:8080/proxied HTTP/1.1"), requestLines.toString());
            assertTrue(Files.isDirectory(run.dir.resolve("profile/Default")));
            assertTrue(run.reportEntry("report.json").contains("\"screenresolution\":\"900x700\""));
        }
    }

    @Test
    public void remoteDriversReachAChromedriverOnThisMachine() throws Exception {
        int port;
        // Port 0 lets the system pick a free port. The socket closes at the end of the try so that
        // chromedriver can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // chromedriver writes its command log here. The final check counts the distinct bracketed
        // words before Quit or CloseWindow commands, so two such commands under one word count
        // once, and 3 needs three different words.
        java.nio.file.Path log = Files.createTempFile("chromedriver", ".log");
        Process chromedriver = new ProcessBuilder("/usr/bin/chromedriver", "--port=" + port, "--log-path=" + log).start();
        try {
            Thread.sleep(1000);
            String url = "http://127.0.0.1:" + port;
            AutomixRun byUrl = new AutomixRun("web");
            byUrl.appendConfig("chrome.driver.url=" + url);
            assertEquals(byUrl.run("CHROME", "remote").exitCode, 0, byUrl.output);
            assertTrue(byUrl.output.contains("Using remote chrome driver " + url));

            AutomixRun remote = new AutomixRun("web");
            remote.appendConfig("remoteChromeDriverHub=" + url);
            remote.env.put("AUTOMIX_REMOTE", "true");
            assertEquals(remote.run("CHROME", "remote").exitCode, 0, remote.output);
            assertTrue(remote.output.contains("remote hub " + url));

            AutomixRun e34 = new AutomixRun("web");
            e34.appendConfig("e34hub=" + url);
            e34.env.put("E34", "enabled");
            assertEquals(e34.run("CHROME", "remote").exitCode, 0, e34.output);
            assertTrue(e34.output.contains("Selenium Box"));
            // each of the three runs ends its session (quit, or close of its last window) from the shutdown hook
            assertEquals(java.util.regex.Pattern.compile("\\[(\\w+)\\] COMMAND (Quit|CloseWindow)").matcher(Files.readString(log))
                    .results().map(m -> m.group(1)).distinct().count(), 3L);
        } finally {
            chromedriver.destroy();
        }
    }

    @Test
    public void fileLocatorsOfTheMatchingProjectReplaceAndAddElements() throws Exception {
        AutomixRun run = new AutomixRun("web");
        run.appendConfig("selector.mode=FILE");
        run.env.put("PROJECT", "automix");
        run.run("CHROME", "locators");
        assertEquals(run.exitCode, 0, run.output);

        // The second run on the same object, with another PROJECT, must fail. Its report shows the
        // page text the step saw instead.
        run.env.put("PROJECT", "other");
        run.run("CHROME", "locators");
        assertNotEquals(run.exitCode, 0);
        assertTrue(run.reportEntry("extent.json").contains("but found [Welcome Home]"));
    }

    @Test
    public void elementWithNoOrTwoSelectorsStopsTheRun() throws Exception {
        // Two cases, each on a fresh run: an empty argument list and two selectors at once. The
        // expected message is chosen by whether selectors is empty.
        for (String selectors : List.of("", "css = \"h1\", id = \"title\"")) {
            AutomixRun run = new AutomixRun("web");
            Files.createDirectories(run.dir.resolve("extra/test/pages"));
            Files.writeString(run.dir.resolve("extra/test/pages/BrokenPage.java"), "package test.pages;\n"
                    + "public class BrokenPage {\n  @ta.annotations.elements.Element(" + selectors + ")\n"
                    + "  public static ta.entities.elements.PageElement broken;\n}\n");
            // The system Java compiler, run on the test class path, must return 0. With no -d
            // option the class file lands beside its source under extra/test/pages, which matches
            // its package, and extra goes first on the run's class path below.
            assertEquals(ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"),
                    run.dir.resolve("extra/test/pages/BrokenPage.java").toString()), 0);
            run.classPath = run.dir.resolve("extra") + java.io.File.pathSeparator + run.classPath;
            run.run("CHROME", "remote");
            assertNotEquals(run.exitCode, 0);
            assertTrue(run.output.contains(selectors.isEmpty() ? "Field broken has no by string declared"
                    : "Field broken declares more than one by"), run.output);
        }
    }
}
