/*
 * End-to-end visual checks through the CHROME and ANDROID runs. visualRun prepares a run with
 * css_extractor.js and a generated orange picture. baselineThenChangedPage writes two feature
 * files and runs the check feature twice. The first run saves test-output.checkout, which is
 * renamed to shop-baseline.checkout; the second compares against it. The page and picture are then
 * edited so the changed feature fails. Other tests use a Figma frame served by a local script,
 * Galen layout specs, and an app screen on the device server started through StandInDriversTest.
 */
package ta;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNotEquals;
import static org.testng.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import org.testng.annotations.Test;

/**
 * Visual comparisons and layout checks from features, through the real start: a baseline from one run,
 * a check in the next
 */
public class VisualTest {

    /**
     * The default picture is 60 by 40.
     */
    private static void picture(Path file, Color color) throws Exception {
        picture(file, color, 60, 40);
    }

    /**
     * Writes an image filled with one colour. The format follows the file name: png for .png, jpg
     * otherwise.
     */
    private static void picture(Path file, Color color, int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics graphics = image.getGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, width, height);
        ImageIO.write(image, file.toString().endsWith(".png") ? "png" : "jpg", file.toFile());
    }

    private static AutomixRun visualRun() throws Exception {
        AutomixRun run = new AutomixRun("visual");
        // css_extractor.js is copied from the working directory into the run.
        Files.copy(Paths.get("css_extractor.js"), run.dir.resolve("css_extractor.js"));
        picture(run.dir.resolve("pages/fruit.jpg"), Color.ORANGE);
        return run;
    }

    /**
     * Takes a baseline of the page in the modes, checks the same page against it, then a changed page
     * (one scenario a mode)
     *
     * @return the run of the changed page
     */
    private static AutomixRun baselineThenChangedPage(String... modes) throws Exception {
        AutomixRun run = visualRun();
        // check.feature navigates, prepares a baseline, then compares once for each mode.
        // changed.feature has one scenario for each mode.
        StringBuilder check = new StringBuilder("Feature: Check\n\n  Scenario: Checkout\n"
                + "    When I navigate to \"$Pages::url(visual.html)\"\n    And I prepare the visual baseline\n");
        StringBuilder changed = new StringBuilder("Feature: Changed\n");
        for (String mode : modes) {
            check.append("    And I compare the page with the baseline in ").append(mode).append(" mode\n");
            changed.append("\n  Scenario: ").append(mode).append(" of the changed page\n    When I navigate to "
                    + "\"$Pages::url(visual.html)\"\n    And I prepare the visual baseline\n"
                    + "    And I compare the page with the baseline in ").append(mode).append(" mode\n");
        }
        // Only check.feature saves its checkout, which provides the baseline file.
        Files.writeString(run.dir.resolve("features/check.feature"), check + "    And I save the visual checkout\n");
        Files.writeString(run.dir.resolve("features/changed.feature"), changed);

        // The first run writes test-output.checkout. Renamed to shop-baseline.checkout, it becomes
        // the baseline that the second run unzips.
        assertEquals(run.run("CHROME", "check").exitCode, 0, run.output);
        Files.move(run.dir.resolve("test-output.checkout"), run.dir.resolve("shop-baseline.checkout"));
        // The unchanged page compared with its own baseline must pass.
        assertEquals(run.run("CHROME", "check").exitCode, 0, run.output);
        assertTrue(run.output.contains("Unzipping baseline"), run.output);

        Path page = run.dir.resolve("pages/visual.html");
        // The page changes in three ways: the text left becomes right, a width grows from 200px to
        // 250px, and a colour's red channel rises from 20 to 200. The picture also turns blue, so
        // the changed feature must fail.
        Files.writeString(page, Files.readString(page).replace(">left<", ">right<").replace("width: 200px", "width: 250px")
                .replace("rgb(20, 20, 20)", "rgb(200, 20, 20)"));
        picture(run.dir.resolve("pages/fruit.jpg"), Color.BLUE);
        assertNotEquals(run.run("CHROME", "changed").exitCode, 0);
        return run;
    }

    @Test
    public void layoutImageAndCompareModesFailOnAChangedPageOnly() throws Exception {
        AutomixRun run = baselineThenChangedPage("LAYOUT", "IMAGE", "COMPARE");
        String report = run.reportEntry("extent.json");
        // Each mode fails with its own message, but the test does not tie each message to a mode.
        assertTrue(report.contains("Visual error! Test failed") && report.contains("There are some differences, test failed")
                && report.contains("There are 1 differences, test failed"), report);
    }

    @Test
    public void strictModeListsTheChangedStyles() throws Exception {
        AutomixRun run = baselineThenChangedPage("STRICT");
        assertTrue(run.reportEntry("extent.json").contains("differences, test failed"));
        // Differences are read from checkout/content in the run directory, and STRICT records the
        // new colour.
        String differences = run.file("checkout/content/layout-comparison.json");
        assertTrue(differences.contains("\"type\":\"CHANGED\"") && differences.contains("\"color\":\"rgb(200, 20, 20)\""), differences);
    }

    @Test
    public void textModeListsTheChangedTexts() throws Exception {
        AutomixRun run = baselineThenChangedPage("TEXT");
        String differences = run.file("checkout/content/layout-comparison.json");
        // TEXT records the new text and leaves the colour change out.
        assertTrue(differences.contains("\"text\":\"right\"") && !differences.contains("rgb(200, 20, 20)"), differences);
    }

    @Test
    public void pageWithoutPicturesIsCheckedOut() throws Exception {
        AutomixRun run = visualRun();
        // A page with no pictures must still pass an IMAGE comparison.
        Files.writeString(run.dir.resolve("pages/plain.html"), "<html><body><p>No pictures</p></body></html>");
        Files.writeString(run.dir.resolve("features/plain.feature"), "Feature: Plain\n\n  Scenario: Plain\n"
                + "    When I navigate to \"$Pages::url(plain.html)\"\n    And I compare the page with the baseline in IMAGE mode\n");
        assertEquals(run.run("CHROME", "plain").exitCode, 0, run.output);
    }

    @Test
    public void figmaFrameFromTheStandInIsComparedWithThePage() throws Exception {
        AutomixRun run = visualRun();
        // An 800 by 500 green frame, unlike the orange page.
        picture(run.dir.resolve("frame.png"), Color.GREEN, 800, 500);
        int port = StandInDriversTest.freePort();
        // The script logs its requests to figma.log. A fixed one-second wait lets it start, with
        // no poll for readiness.
        Process figma = new ProcessBuilder(Paths.get("stubs/figma/figma-stand-in.js").toAbsolutePath().toString(),
                "--port=" + port, "--image=" + run.dir.resolve("frame.png")).redirectErrorStream(true)
                .redirectOutput(run.dir.resolve("figma.log").toFile()).start();
        try {
            Thread.sleep(1000);
            // Config gives the API URL and key, and the environment names the file and the
            // element.
            run.appendConfig("figma.api.url=http://127.0.0.1:" + port + "\nfigma.api.key=figma-token");
            run.env.put("FIGMA_PAGE_KEY", "shop-file");
            run.env.put("FIGMA_ELEMENT_ID", "1:2");
            run.run("CHROME", "figma");
            assertNotEquals(run.exitCode, 0);
            // The green frame against the page is a difference with value 0.
            assertTrue(run.reportEntry("extent.json").contains("There are some differences, value is 0."), run.output);
            // The request path carries the file key and ids from the environment, and the token
            // from config.
            assertTrue(run.file("figma.log").contains("GET /v1/images/shop-file?format=png&ids=1:2 token=figma-token"));
            assertTrue(run.file("figma/content/layout-comparison.json").contains("\"differences\":[{"));
            // a frame made from the page's own screenshot, of the frame's size, compares equal
            BufferedImage page = ImageIO.read(run.dir.resolve("figma/content/screenshot.png").toFile());
            assertEquals(page.getWidth() + "x" + page.getHeight(), "800x500");
            // Replacing the frame with the page's own screenshot of the same size gives value 1.0
            // and a passing run.
            Files.copy(run.dir.resolve("figma/content/screenshot.png"), run.dir.resolve("frame.png"),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            assertEquals(run.run("CHROME", "figma").exitCode, 0, run.output);
            assertTrue(run.output.contains("Value: 1.0"), run.output);
        } finally {
            figma.destroy();
        }
    }

    @Test
    public void galenChecksTheLayoutAndDumpsTheSpecOfThePage() throws Exception {
        AutomixRun run = visualRun();
        run.run("CHROME", "galen");
        String report = run.reportEntry("extent.json");
        assertTrue(report.contains("Galen reported 2 errors"), report);
        assertTrue(report.contains("height is 80px instead of 50px"), report);
        // the object of a css locator is found, and its error reported
        assertTrue(report.contains("width is 200px instead of 300px"), report);
        assertTrue(run.file("specs/dumped.gspec").startsWith("@import objects.gspec"));
    }

    @Test
    public void appScreenWithoutItsStatusBarIsComparedWithinTheThreshold() throws Exception {
        int port = StandInDriversTest.freePort();
        // The app run and the server started next share the same free port.
        AutomixRun run = MobileTest.mobileRun(port);
        Process standIn = StandInDriversTest.startStandIn(run, port);
        Path page = run.dir.resolve("pages/app.html");
        // A picture is inserted before the generic-label paragraph so the app screen has an image.
        Files.writeString(page, Files.readString(page).replace("<p id=\"generic-label\">", "<img src=\"fruit.png\"><p id=\"generic-label\">"));
        picture(run.dir.resolve("pages/fruit.png"), Color.ORANGE);
        try {
            // As with the page baseline, the first run's checkout is renamed to
            // app-baseline.checkout and the second run compares against it.
            assertEquals(run.run("ANDROID", "app-visual").exitCode, 0, run.output);
            Files.move(run.dir.resolve("test-output.checkout"), run.dir.resolve("app-baseline.checkout"));
            assertEquals(run.run("ANDROID", "app-visual").exitCode, 0, run.output);
            // The output must report the status bar with its height of 24 and a found value of
            // 1.0.
            assertTrue(run.output.contains("Status bar is visible, height: 24") && run.output.contains("found value: 1.0"), run.output);
            String details;
            try (java.util.zip.ZipFile checkout = new java.util.zip.ZipFile(run.dir.resolve("test-output.checkout").toFile())) {
                details = new String(checkout.getInputStream(checkout.getEntry("content/infoDetails.json")).readAllBytes());
                // The checkout holds a single page image, 1.jpg, and no 2.jpg.
                assertTrue(checkout.getEntry("content/imagesPages/1.jpg") != null && checkout.getEntry("content/imagesPages/2.jpg") == null);
            }
            assertTrue(details.contains("\"Model\":\"Stand-in One\"") && details.contains("\"App\":\".MainActivity\""), details);
            // Device details were read through getprop on STANDIN-DEVICE.
            assertTrue(run.file("device-stand-in.log").contains("[\"-s\", \"STANDIN-DEVICE\", \"shell\", \"getprop\""));

            // A background colour change fails by default, but passes with -DvisualThreshold=0.2.
            Files.writeString(page, Files.readString(page).replace("background:#ddd", "background:#d2d"));
            assertNotEquals(run.run("ANDROID", "app-visual").exitCode, 0);
            assertTrue(run.reportEntry("extent.json").contains("There are some differences, test failed"));
            assertEquals(run.run("ANDROID", "app-visual", "-DvisualThreshold=0.2").exitCode, 0, run.output);

            // a renamed title, a moved and changed picture: one TEXT and one LAYOUT difference, and a failed IMAGE
            Files.writeString(page, Files.readString(page).replace(">Fruit app</h1>", ">Fruit shop</h1>")
                    .replace("<img src", "<img style=\"margin-left:40px\" src"));
            picture(run.dir.resolve("pages/fruit.png"), Color.BLUE);
            assertNotEquals(run.run("ANDROID", "app-modes").exitCode, 0);
            String report = run.reportEntry("extent.json");
            assertTrue(report.contains("Visual error! Test failed"), report);
            // Splitting on the exact message gives one more piece than there are occurrences. Two
            // occurrences are expected: one TEXT and one LAYOUT difference.
            assertEquals(report.split("\"privMessage\":\"There are 1 differences, test failed\"").length - 1, 2, report);
        } finally {
            // The server is destroyed in finally, so it does not outlive a failing assertion.
            standIn.destroy();
        }
    }
}
