package ta;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.testng.annotations.Test;

/**
 * Mobile drivers, steps and device tools, through the real start on the driver and device stand-ins of stubs/
 */
public class MobileTest {

    /**
     * Appends the Appium and BrowserStack hub URLs, both on the given port, plus a chromedriver
     * path to the copied config, and sets PATH and TP_AGENT_URL for the child.
     */
    static AutomixRun mobileRun(int standInPort) throws Exception {
        AutomixRun run = new AutomixRun("mobile");
        run.appendConfig("appium.hub.url=http://127.0.0.1:" + standInPort + "\nbrowserstack.hub.url=http://127.0.0.1:"
                + standInPort + "/wd/hub\nchromedriver.path=/usr/bin/chromedriver");
        run.env.put("PATH", Paths.get("stubs/bin").toAbsolutePath() + ":" + System.getenv("PATH"));
        run.env.put("TP_AGENT_URL", "http://127.0.0.1:" + standInPort);
        return run;
    }

    @Test
    public void androidRunsEveryMobileStepWithItsCapabilities() throws Exception {
        int port = StandInDriversTest.freePort();
        AutomixRun run = mobileRun(port);
        Process standIn = StandInDriversTest.startStandIn(run, port);
        try {
            // appWaitActivity arrives as an environment variable, while the package and udid come
            // as command-line options. The session log must show both sources along with the
            // project's own activity, app and platform.
            run.env.put("appWaitActivity", ".Splash");
            run.run("ANDROID", "android", "--app-package", "com.cli.fruits", "--udid", "cli-device");
            assertEquals(run.exitCode, 0, run.output);
            String session = run.file("stand-in.log");
            assertTrue(session.contains("\"appium:appPackage\":\"com.cli.fruits\"") && session.contains("\"appium:udid\":\"cli-device\"")
                    && session.contains("\"appium:appActivity\":\".MainActivity\"") && session.contains("\"appium:appWaitActivity\":\".Splash\"")
                    && session.contains("\"appium:app\":\"pages/app.html\"") && session.contains("\"platformName\":\"ANDROID\""), session);
            // The swipe must go through the device tool with -s naming the udid given on the
            // command line.
            assertTrue(run.file("device-stand-in.log").contains("[\"-s\", \"cli-device\", \"shell\", \"input\", \"swipe\""));

            // with the Appium URL in APPIUM_URL only
            Files.writeString(run.dir.resolve("resources/config.properties"),
                    run.file("resources/config.properties").replace("appium.hub.url=", "#appium.hub.url="));
            // With appium.hub.url commented out above, APPIUM_URL is the only source of the hub
            // address for this run.
            run.env.put("APPIUM_URL", "http://127.0.0.1:" + port);
            run.run("ANDROID", "android", "-na");
            assertEquals(run.exitCode, 0, run.output);
            // Only the last newSession line counts, because the log keeps earlier runs. With -na,
            // that session must not carry appPackage.
            assertFalse(run.file("stand-in.log").lines().filter(l -> l.contains("newSession")).reduce((a, b) -> b).get().contains("appPackage"));

            // A third run on the same copy. --web asks for a browser session, so the session must
            // name Chrome and the configured chromedriver path.
            run.run("ANDROID", "browserstack", "--web");
            assertEquals(run.exitCode, 0, run.output);
            String web = run.file("stand-in.log").lines().filter(l -> l.contains("newSession")).reduce((a, b) -> b).get();
            assertTrue(web.contains("\"browserName\":\"Chrome\"") && web.contains("\"appium:chromedriverExecutable\":\"/usr/bin/chromedriver\""), web);
        } finally {
            standIn.destroy();
        }
    }

    @Test
    public void iosRunsTheMobileStepsAndRecordsTheScreen() throws Exception {
        int port = StandInDriversTest.freePort();
        AutomixRun run = mobileRun(port);
        Process standIn = StandInDriversTest.startStandIn(run, port);
        try {
            // The value 9100 must come back as the mjpegServerPort capability as a JSON number,
            // not a string.
            run.env.put("SCREENSHOT_STREAM_PORT", "9100");
            // with the Appium URL in APPIUM_URL only
            Files.writeString(run.dir.resolve("resources/config.properties"),
                    run.file("resources/config.properties").replace("appium.hub.url=", "#appium.hub.url="));
            run.env.put("APPIUM_URL", "http://127.0.0.1:" + port);
            run.run("IOS", "ios", "--app-bundle-id", "com.cli.ios");
            assertEquals(run.exitCode, 0, run.output);
            String session = run.file("stand-in.log");
            assertTrue(session.contains("\"appium:bundleId\":\"com.cli.ios\"") && session.contains("\"appium:mjpegServerPort\":9100")
                    && session.contains("\"platformName\":\"IOS\""), session);
            // the recording stops while the session is still open
            assertTrue(run.output.contains("Stopping screen recording") && !run.output.contains("Driver already closed"), run.output);
        } finally {
            standIn.destroy();
        }
    }

    @Test
    public void browserStackDevicesRunThroughThePatchedExecutor() throws Exception {
        int port = StandInDriversTest.freePort();
        AutomixRun run = mobileRun(port);
        Process standIn = StandInDriversTest.startStandIn(run, port);
        try {
            for (String driver : new String[] { "BS_ANDROID", "BS_IOS" }) {
                run.run(driver, "browserstack");
                assertEquals(run.exitCode, 0, run.output);
            }
            // Splitting on bstack:options and subtracting one counts its occurrences. The
            // BS_ANDROID and BS_IOS runs must each add exactly one.
            assertEquals(run.file("stand-in.log").split("bstack:options").length - 1, 2);
        } finally {
            standIn.destroy();
        }
    }

    @Test
    public void deviceToolsAndTestProjectAnswerUserSteps() throws Exception {
        int port = StandInDriversTest.freePort();
        AutomixRun run = mobileRun(port);
        // The project's tools steps need this script inside the project copy, so it is copied in
        // before the run.
        Files.copy(Paths.get("stubs/scr2mpeg.py"), run.dir.resolve("scr2mpeg.py"));
        Process standIn = StandInDriversTest.startStandIn(run, port);
        try {
            run.run("API", "tools");
            assertEquals(run.exitCode, 0, run.output);
            String tools = run.file("device-stand-in.log");
            // The tools run must start and force-stop the app on the device named in the log and
            // tap at 100,200.
            assertTrue(tools.contains("[\"-s\", \"STANDIN-DEVICE\", \"shell\", \"am\", \"start\", \"-n\", \"com.automix.fruits/.MainActivity\"]")
                    && tools.contains("\"am\", \"force-stop\", \"com.automix.fruits\"") && tools.contains("\"ui\", \"tap\", \"100\", \"200\""), tools);
            // The same split count: the tap at 40,80 on ios-1 must appear exactly twice.
            assertEquals(tools.split("\\[\"ui\", \"tap\", \"40\", \"80\", \"--udid\", \"ios-1\"\\]").length - 1, 2, tools);
            assertTrue(tools.contains("[\"ui\", \"text\", \"two pears\", \"--udid\", \"ios-1\"]")
                    && tools.contains("[\"ui\", \"text\", \"three apples\", \"--udid\", \"ios-1\"]"), tools);
            // A single key-sequence call must carry fifty copies of the same key argument,
            // followed by --udid.
            assertTrue(tools.contains("[\"ui\", \"key-sequence\"" + ", \"42\"".repeat(50) + ", \"--udid\""), tools);
            String sessions = run.file("stand-in.log");
            // The TestProject session must carry the device token and the iOS bundle id.
            assertTrue(sessions.contains("\"testproject:devToken\":\"dev-token-1\"") && sessions.contains("\"appium:bundleId\":\"com.automix.fruits.ios\""), sessions);
        } finally {
            standIn.destroy();
        }
    }
}
