/*
 * Cucumber step definitions for mobile sessions that drive the shared CommonPage driver with
 * swipes, taps at points, keyboard hiding and an app restart. The scroll steps share one geometry:
 * the window height is split into thirds, and a swipe at a fixed x runs between the two-thirds and
 * one-third marks, with the order set by UP or DOWN. Every step is static and fetches the driver
 * from CommonPage on each call, so a session must already be open. The three scroll steps check
 * for a mobile driver type first; if it is not mobile, they log an error and return instead of
 * failing.
 */
package ta.steps;

import cucumber.api.java.en.And;
import cucumber.api.java.en.When;

import io.appium.java_client.HidesKeyboard;
import io.appium.java_client.InteractsWithApps;
import io.appium.java_client.PerformsTouchActions;
import io.appium.java_client.TouchAction;
import io.appium.java_client.touch.offset.PointOption;

import org.openqa.selenium.Dimension;
import org.openqa.selenium.InvalidElementStateException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.Assert;

import ta.common.CommonPage;
import ta.drivers.mobile.AndroidDriverManager;
import ta.drivers.mobile.IOSDriverManager;
import ta.entities.Util;
import ta.entities.elements.PageElement;
import ta.extra.adb.Adb;
import ta.utilities.Configuration;
import ta.utilities.ReflectionUtils;

public class MobileSteps {
    private static final  Logger LOG = LoggerFactory.getLogger(MobileSteps.class);

    /**
     * The window height is divided by this factor, and the two multipliers below pick the start
     * and end of a swipe in those units. For a height of 1920, one unit is 640, so a DOWN swipe
     * runs from y 1280 to y 640.
     */
    private static int screenScaleFactor = 3;
    private static int fromMultiplier = 2;
    private static int toMultiplier = 1;
    /**
     * Fixed x, in pixels from the left edge, at which every swipe in this class runs.
     */
    private static int xScrollPosition = 100;




    /**
     * Fails the scenario when CommonPage reports that the back press did not succeed.
     */
    @When("I press the back button")
    public static void pressBack(){
        Assert.assertTrue(CommonPage.pressBack(), "Cannot press back");
    }

    @And("^I scroll \"(UP|DOWN)\" for (\\d+) times$")
    public static void scrollForTimes(String direction, int times){
        // A non-mobile driver only gets an error log, so the scenario does not fail at this step.
        if (!CommonPage.getDriverType().isMobile()){
            LOG.error("I scroll for times is only available on mobile tests");
            return;
        }
        Dimension windowSize = CommonPage.getDriver().manage().window().getSize();
        int scalePixels = windowSize.height / screenScaleFactor;
        // DOWN moves the finger from the lower mark up to the upper one, so content further down
        // comes into view. Any other value, which the step pattern limits to UP, swaps the two
        // points.
        int yFrom = scalePixels * (direction.equals("DOWN") ? fromMultiplier : toMultiplier);
        int yTo = scalePixels * (direction.equals("DOWN") ? toMultiplier : fromMultiplier);

        for (int i = 0; i < times; i++) {
            // A failed swipe is only logged and the loop goes on, so the step completes even if
            // every swipe fails.
            try{
                new TouchAction<>((PerformsTouchActions) CommonPage.getDriver())
                        .longPress(PointOption.point(xScrollPosition, yFrom))
                        .moveTo(PointOption.point(xScrollPosition, yTo))
                        .release()
                        .perform();
            } catch(InvalidElementStateException e){
                LOG.warn("Scroll failed: " + e.getMessage());
            }
        }
    }

    /**
     * Takes the device id for the session from Util.
     */
    @And("^I scroll \"(UP|DOWN)\" for (\\d+) times with ADB$")
    public static void scrollForTimesADB(String direction, int times){
        scrollForTimesADB(Util.getDeviceUdid(), direction, times);
    }

    /**
     * Uses the same geometry as the touch-action scroll, but each swipe goes through Adb to the
     * given device with 2000 as its duration argument. A fixed 2000 ms sleep follows each swipe,
     * so n swipes spend at least 2n seconds sleeping.
     */
    public static void scrollForTimesADB(String udid, String direction, int times){
        if (!CommonPage.getDriverType().isMobile()){
            LOG.error("I scroll for times is only available on mobile tests");
            return;
        }
        Dimension windowSize = CommonPage.getDriver().manage().window().getSize();
        int scalePixels = windowSize.height / screenScaleFactor;
        int yFrom = scalePixels * (direction.equals("DOWN") ? fromMultiplier : toMultiplier);
        int yTo = scalePixels * (direction.equals("DOWN") ? toMultiplier : fromMultiplier);

        for (int i = 0; i < times; i++) {
            // Any exception, including an interrupted sleep, is logged and the next swipe is
            // tried.
            try{
                Adb.swipe(udid, xScrollPosition, yFrom, xScrollPosition, yTo, 2000L);
                Thread.sleep(2000L);
            } catch(Exception e){
                LOG.warn("Scroll failed: " + e.getMessage());
            }
        }
    }

    @And("^I scroll \"(UP|DOWN)\" until i find the element (\\w+)\\.(\\w+)$")
    public static void scrollFindElement(String direction, String clazz, String field) throws Exception {
        // The element is resolved before the mobile check, so an unknown class or field throws
        // even on a non-mobile run.
        PageElement elem = ReflectionUtils.getPageElementByString(clazz, field);

        if (!CommonPage.getDriverType().isMobile()){
            LOG.error("I scroll until i find element "+ clazz+"."+field  +" is only available on mobile tests");
            return;
        }
        Dimension windowSize = CommonPage.getDriver().manage().window().getSize();
        int scalePixels = windowSize.height / screenScaleFactor;
        int yFrom = scalePixels * (direction.equals("DOWN") ? fromMultiplier : toMultiplier);
        int yTo = scalePixels * (direction.equals("DOWN") ? toMultiplier : fromMultiplier);

        int tryTimeout = 1;
        int retries = 10;

        // Visibility is checked once before any swipe, so an element already on screen needs no
        // scrolling. At most 10 swipes follow, each with its own check, for up to 11 checks in
        // all.
        boolean found = elem.isVisible(tryTimeout);

        for (int i = 0; i < retries && !found; i++) {

            // Unlike scrollForTimes, a swipe failure here is not caught and ends the step.
            new TouchAction<>((PerformsTouchActions) CommonPage.getDriver())
                    .longPress(PointOption.point(xScrollPosition, yFrom))
                    .moveTo(PointOption.point(xScrollPosition, yTo))
                    .release()
                    .perform();

            found = elem.isVisible(tryTimeout);
        }
        Assert.assertTrue(found, "Element not found after 10 reties");

    }

    @And("^I click by coordinates (\\d+),(\\d+)$")
    public static void clickByCoordinates(int x, int y){
        // There is no mobile check, so a driver that does not implement PerformsTouchActions makes
        // the cast throw ClassCastException. The coordinates are used exactly as given.
        new TouchAction<>((PerformsTouchActions) CommonPage.getDriver())
                .tap(PointOption.point(x, y))
                .perform();
    }


    @And("^I close the keyboard$")
    public static void closeKeyboard(){
        LOG.debug("Closing keyboard...");
        ((HidesKeyboard)CommonPage.getDriver()).hideKeyboard();
    }

    @And("^I tap the center of the screen$")
    public static void clickScreenCenter(){
        LOG.debug("Tapping screen center");
        Dimension windowSize = CommonPage.getDriver().manage().window().getSize();
        // Integer halving rounds down, so a window 1081 pixels wide is tapped at x 540.
        int xCenter = windowSize.getWidth()/2;
        int yCenter = windowSize.getHeight()/2;

        new TouchAction<>((PerformsTouchActions) CommonPage.getDriver())
                .tap(PointOption.point(xCenter, yCenter))
                .perform();
    }

    @And("^I tap the vertical center of the screen$")
    public static void clickScreenVerticalCenter(){
        LOG.debug("Tapping screen vertical center");
        Dimension windowSize = CommonPage.getDriver().manage().window().getSize();
        int yCenter = windowSize.getHeight() / 2;

        // Taps 10 pixels from the left edge at half the window height.
        new TouchAction<>((PerformsTouchActions) CommonPage.getDriver())
                .tap(PointOption.point(10, yCenter))
                .perform();
    }

    /**
     * The app is terminated before it is activated, so it is launched again rather than only
     * brought to the front. Both calls need the same non-null id.
     */
    @And("^I restart the app$")
    public static void restartApp() {
        LOG.info("Restarting app...");
        String appPackage;
        // the app of the session, as the managers take it
        if (CommonPage.getDriverType().isAndroid()) {
            appPackage = AndroidDriverManager.getAppPackage();
            if (appPackage == null) appPackage = Configuration.get("app.package"); // named nowhere: the restart fails
        } else {
            // Any driver that is not Android is treated as iOS and uses the bundle id.
            appPackage = IOSDriverManager.getBundleId();
        }
        ((InteractsWithApps) CommonPage.getDriver()).terminateApp(appPackage);
        ((InteractsWithApps) CommonPage.getDriver()).activateApp(appPackage);
        LOG.info("Restarting app done!");
    }
}
