package ta;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.testng.annotations.Test;

/**
 * The drivers whose hosts these machines lack, each through the real start on the driver stand-in of stubs/
 */
public class StandInDriversTest {

    /**
     * Absolute, so it still points at the script when used from config or a process working in a
     * run's own directory.
     */
    static final Path STAND_IN = Paths.get("stubs/driver/driver-stand-in.js").toAbsolutePath();

    /**
     * Binding port 0 lets the system pick a free port. The socket is closed before returning so
     * the server can bind it, though another process could take the port in between.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts the stand-in as a server on a free port of 127.0.0.1, logging to the run's folder */
    static Process startStandIn(AutomixRun run, int port, String... extra) throws Exception {
        // The command is the script itself, then its port and log file, then any extra arguments.
        java.util.List<String> command = new java.util.ArrayList<>(java.util.List.of(STAND_IN.toString(),
                "--port=" + port, "--log=" + run.dir.resolve("stand-in.log")));
        command.addAll(java.util.List.of(extra));
        Process process = new ProcessBuilder(command).directory(run.dir.toFile()).redirectErrorStream(true)
                .redirectOutput(run.dir.resolve("stand-in.out").toFile()).start();
        // the output file exists from the start (it is redirected to); the wait is bounded at 10 seconds
        for (int i = 0; i < 100
                && !new String(java.nio.file.Files.readAllBytes(run.dir.resolve("stand-in.out"))).contains("listening"); i++) {
            // Polls every 100 ms for the word listening. If it never appears, the process is
            // returned anyway and the test fails later when it connects.
            Thread.sleep(100);
        }
        return process;
    }

    @Test
    public void firefoxRunsThroughItsServiceAndThroughItsUrl() throws Exception {
        AutomixRun run = new AutomixRun("web");
        // Appended config: the driver path points at the script, with headless mode, a user agent
        // and one extra argument.
        run.appendConfig("firefox.driver.path=" + STAND_IN + "\nfirefox.headless=true\nfirefox.userAgent=automix-agent"
                + "\nfirefox.additionalArguments=[\"-safe-mode\"]");
        // Tells the script where to log when the program starts it as the driver.
        run.env.put("DRIVER_STAND_IN_LOG", run.dir.resolve("stand-in.log").toString());
        // -Ddim=1000x800 is expected to become the --width=1000 and --height=800 arguments checked
        // below.
        run.run("FIREFOX", "ui", "-Ddim=1000x800");
        assertEquals(run.exitCode, 0, run.output);
        String session = run.file("stand-in.log");
        assertTrue(session.contains("\"browserName\":\"firefox\"") && session.contains("\"--headless\"")
                && session.contains("\"-safe-mode\"") && session.contains("\"--width=1000\"") && session.contains("\"--height=800\""), session);
        // The first logged line is the new-session request. Its moz:firefoxOptions profile is a
        // base64 zip, and the first zip entry must carry the user-agent preference from config.
        String profile = com.google.gson.JsonParser.parseString(session.lines().findFirst().get()).getAsJsonObject()
                .getAsJsonObject("capabilities").getAsJsonObject("moz:firefoxOptions").get("profile").getAsString();
        try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(
                new java.io.ByteArrayInputStream(java.util.Base64.getDecoder().decode(profile)))) {
            zip.getNextEntry();
            assertTrue(new String(zip.readAllBytes()).contains("\"general.useragent.override\", \"automix-agent\""));
        }

        // Second half: the same browser over a URL, with gecko.driver.url pointing at a server on
        // a free port.
        int port = freePort();
        AutomixRun remote = new AutomixRun("web");
        Process standIn = startStandIn(remote, port);
        try {
            remote.appendConfig("gecko.driver.url=http://127.0.0.1:" + port);
            assertEquals(remote.run("FIREFOX", "remote").exitCode, 0, remote.output);
            assertTrue(remote.file("stand-in.log").contains("\"browserName\":\"firefox\""));
            assertTrue(remote.output.contains("Quitting driver..."), remote.output);
            // The session must be deleted when the run ends, after the driver is quit.
            assertTrue(remote.file("stand-in.log").contains("\"event\":\"deleteSession\""), remote.output);
        } finally {
            // The server is destroyed in finally, so it does not outlive a failing assertion.
            standIn.destroy();
        }
    }

    @Test
    public void edgeRunsThroughItsDriverPathAndThroughItsUrl() throws Exception {
        AutomixRun run = new AutomixRun("web");
        // Config gives a user data directory inside the run and one extra argument, each checked
        // in the logged session.
        run.appendConfig("edge.driver.path=" + STAND_IN + "\nedge.userDataDir=" + run.dir.resolve("edge-profile")
                + "\nedge.additionalArguments=[\"--edge-argument\"]");
        run.env.put("DRIVER_STAND_IN_LOG", run.dir.resolve("stand-in.log").toString());
        run.run("EDGE", "ui");
        assertEquals(run.exitCode, 0, run.output);
        String session = run.file("stand-in.log");
        // start-maximized is present when nothing in config turns it off.
        assertTrue(session.contains("\"browserName\":\"MicrosoftEdge\"") && session.contains("\"start-maximized\"")
                && session.contains("user-data-dir=" + run.dir.resolve("edge-profile")) && session.contains("\"--edge-argument\""), session);

        int port = freePort();
        AutomixRun remote = new AutomixRun("web");
        Process standIn = startStandIn(remote, port);
        try {
            remote.appendConfig("edge.driver.url=http://127.0.0.1:" + port + "\nedge.startMaximized=false");
            assertEquals(remote.run("EDGE", "remote").exitCode, 0, remote.output);
            assertTrue(!remote.file("stand-in.log").contains("start-maximized"));
            assertTrue(remote.file("stand-in.log").contains("\"event\":\"deleteSession\""), remote.output);
        } finally {
            standIn.destroy();
        }
    }

    @Test
    public void safariRunsThroughTheDriverOfItsSystemProperty() throws Exception {
        AutomixRun run = new AutomixRun("web");
        run.env.put("DRIVER_STAND_IN_LOG", run.dir.resolve("stand-in.log").toString());
        // JAVA_TOOL_OPTIONS is read by a JVM started with this environment, so the driver is found
        // through the webdriver.safari.driver system property and not through config.
        run.env.put("JAVA_TOOL_OPTIONS", "-Dwebdriver.safari.driver=" + STAND_IN);
        run.run("SAFARI", "ui");
        assertEquals(run.exitCode, 0, run.output);
        assertTrue(run.file("stand-in.log").contains("\"browserName\":\"safari\""));
    }

    @Test
    public void desktopWinAppAndBrowserStackRunOnTheStandInServer() throws Exception {
        int port = freePort();
        AutomixRun run = new AutomixRun("web");
        // --root passes the path of pages/desktop.html to the script.
        Process standIn = startStandIn(run, port, "--root=" + run.dir.resolve("pages/desktop.html"));
        try {
            String url = "http://127.0.0.1:" + port;
            // One server takes all three driver types: the desktop driver, WinApp, and the
            // BrowserStack hub under /wd/hub.
            run.appendConfig("desktopDriver.url=" + url + "\ndesktopDriver.applicationPath=pages/index.html"
                    + "\ndesktopDriver.args=--fruit\ndesktopDriver.connectToRunningApp=true"
                    + "\nwinAppDriver.url=" + url + "\nwinAppDriver.applicationPath=C:/Windows/notepad.exe"
                    + "\nwinAppDriver.appArguments=notes.txt\nwinAppDriver.platformName=Windows"
                    + "\nbrowserstack.hub.url=" + url + "/wd/hub");
            assertEquals(run.run("DESKTOP", "app").exitCode, 0, run.output);
            assertEquals(run.run("WINAPP", "desktop").exitCode, 0, run.output);
            assertEquals(run.run("BS_WEB", "remote").exitCode, 0, run.output);
            String sessions = run.file("stand-in.log");
            // The desktop session carries the application path, its arguments and the
            // connect-to-running flag as winium capabilities.
            assertTrue(sessions.contains("\"winium:app\":\"pages/index.html\"") && sessions.contains("\"winium:args\":\"--fruit\"")
                    && sessions.contains("\"winium:debugConnectToRunningApp\":true"), sessions);
            // The WinApp sessions log two appium:app values, the configured path and Root, and two
            // appTopLevelWindow values.
            assertTrue(sessions.contains("\"appium:app\":\"C:/Windows/notepad.exe\"") && sessions.contains("\"appium:app\":\"Root\"")
                    && sessions.contains("\"appium:appTopLevelWindow\":\"1092\"") && sessions.contains("\"appium:appTopLevelWindow\":\"309\""), sessions);
            assertTrue(sessions.contains("\"bstack:options\":{\"source\":\"cucumber-java:sample-master:v1.2\"}"), sessions);
            // the BS_WEB session, the last one opened, is ended at the end of its run
            assertTrue(sessions.substring(sessions.lastIndexOf("newSession")).contains("\"event\":\"deleteSession\""), run.output);
            assertTrue(run.output.contains("Could not load javaagent"), run.output);
        } finally {
            standIn.destroy();
        }
    }
}
