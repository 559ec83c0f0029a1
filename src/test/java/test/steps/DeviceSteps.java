/*
 * Step definitions that call Android and iOS device command helpers, a screen-capture helper and
 * mobile driver managers, and check each answer with TestNG assertions. The Android and iOS steps
 * query device facts, tap and capture the screen. The iOS step also enters text and runs raw
 * commands. The expected values fit one particular pair of devices, dev-1 and ios-1, and one app
 * package.
 */
package test.steps;

import cucumber.api.java.en.When;

import org.testng.Assert;

import ta.drivers.DriverManager;
import ta.drivers.computerVision.ComputerVisionAndroidDriverManager;
import ta.drivers.testproject.TestProjectAndroidDriverManager;
import ta.drivers.testproject.TestProjectIOSDriverManager;
import ta.extra.adb.Adb;
import ta.extra.idb.Idb;
import ta.extra.scrcpy.Scrcpy;

/** User steps that call the device tools of Automix */
public class DeviceSteps {

    /**
     * Every PNG file starts with one byte followed by the ASCII letters PNG, so bytes 1 to 3 read
     * as text equal "PNG"; an array shorter than four bytes makes the String constructor throw
     * instead.
     */
    private static void assertPng(byte[] image) {
        Assert.assertEquals(new String(image, 1, 3), "PNG");
    }

    @When("^I click AppPage.counter with the JS page helper$")
    public static void clickJs() {
        // The element with id counter is taken from CommonPage's current driver; the true argument
        // is the one the assertion message calls scrolling.
        Assert.assertTrue(ta.common.CommonPage.ClickElementJS(ta.common.CommonPage.getDriver()
                .findElement(org.openqa.selenium.By.id("counter")), true), "JS click with scroll");
    }

    @When("^I ask the Android device tools$")
    public static void androidTools() {
        Assert.assertEquals(Adb.getModel("dev-1").trim(), "Stand-in One");
        Assert.assertEquals(Adb.getOs("dev-1").trim(), "14");
        // The expected text keeps the versionName= prefix, so the helper's answer must carry that
        // prefix and only surrounding whitespace is trimmed.
        Assert.assertEquals(Adb.getVersionNameAPK("dev-1", "com.automix.fruits").trim(), "versionName=1.4.2");
        Adb.tap("dev-1", 10, 20);
        // The screenshot comes after the tap and must decode as PNG bytes.
        assertPng(Adb.screenshot("dev-1"));
    }

    @When("^I ask the iOS device tools$")
    public static void iosTools() {
        Assert.assertEquals(Idb.getDescriptionParameter("ios-1", "name"), "Stand-in iPhone");
        // The size is compared through toString, so it must print as a bracketed list with 2532
        // before 1170.
        Assert.assertEquals(Idb.getScreenSize("ios-1").toString(), "[2532, 1170]");
        Idb.tap("ios-1", 300, 600);
        // the double tap takes the screen coordinates of tap
        Idb.doubleTap("ios-1", 120, 240);
        Idb.inputText("ios-1", "two pears");
        Idb.sendText("ios-1", "three apples");
        // Unlike the calls around it, this one takes no device id.
        Idb.deleteInputFieldTextOnIOS();
        // The raw describe command is run with 10000 as its timeout, and its output must name the
        // device.
        Assert.assertTrue(Idb.sendCommandWithTimeout("idb describe --udid ios-1", 10000).contains("Stand-in iPhone"));
        // echo prints its single argument plus a line break, which trim removes before comparing.
        Assert.assertEquals(new String(new ta.utilities.CommandExecutor().executeCommand("echo", java.util.List.of("fruit-jar-1.0.jar"))
                .getOutput()).trim(), "fruit-jar-1.0.jar");
        assertPng(Idb.screenshot("ios-1"));
    }

    @When("^I grab a frame with scrcpy$")
    public static void scrcpy() {
        assertPng(Scrcpy.screenshot("dev-1"));
    }

    @When("^I start and stop the TestProject drivers$")
    public static void testProject() throws Exception {
        // Each of the two managers must give a driver with a window handle, and its service is
        // stopped before the next manager is tried.
        for (DriverManager manager : new DriverManager[] { new TestProjectAndroidDriverManager(), new TestProjectIOSDriverManager() }) {
            Assert.assertNotNull(manager.getDriver().getWindowHandle());
            manager.stopService();
        }
    }

    @When("^I open and close the app with computer vision$")
    public static void computerVision() throws Exception {
        // The step passes only when this manager's getDriver returns null.
        Assert.assertNull(new ComputerVisionAndroidDriverManager().getDriver());
    }
}
