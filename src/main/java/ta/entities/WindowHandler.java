/*
 * Switches the shared browser driver between windows by comparing window handles with a remembered
 * main window. The static mainWindow is set by saveMainWindow or switchToAnotherWindow, and it is
 * the handle that switchToAWindowHaving skips and returnToMainWindow goes back to, so one of those
 * must run first. Each switch waits a fixed time first so a newly opened window has a chance to
 * appear.
 */
package ta.entities;

import static ta.common.CommonPage.getDriver;
import static ta.entities.Util.Wait;

import ta.entities.elements.PageElement;

public class WindowHandler {

    public static String mainWindow = null;

    public static boolean switchToAnotherWindow() {

        mainWindow = getDriver().getWindowHandle();
        int maxTry = 10;

        // Tries at most 11 times, each attempt waiting about three seconds, until the focused
        // handle differs from the main one.
        do {
            switchToNewWindow(mainWindow);
            Wait(1000);
        } while (mainWindow.equals(getDriver().getWindowHandle()) && maxTry-- > 0);

        return !mainWindow.equals(getDriver().getWindowHandle());
    }

    public static void saveMainWindow() {
        mainWindow = getDriver().getWindowHandle();
    }

    public static boolean switchToAWindowHaving(PageElement element) {
        int maxTry = 10;
        do {
            // Visits every non-main window and stays on the first where the element becomes
            // visible; if mainWindow is null, no handle is skipped. After all tries fail, it
            // returns to the main window.
            for (String winHandle : getDriver().getWindowHandles()) {
                if (!winHandle.equals(mainWindow)) {
                    getDriver().switchTo().window(winHandle);
                    if(element.isVisible(10)) {
                        getDriver().manage().window().maximize(); //Maximize window where we switch it to.
                        return true;
                    }
                }
            }
            Wait(1000);
        } while(maxTry-- > 0);

        returnToMainWindow();
        return false;
    }

    public static void switchToNewDifferentWindow(String currentWindow) {
        Wait(2000);

        // With several other windows open, the loop ends on the last one the driver lists.
        for (String winHandle : getDriver().getWindowHandles()) {
            //Switch to the new or different window.
            if (!winHandle.equals(currentWindow))
                getDriver().switchTo().window(winHandle);
        }

        getDriver().manage().window().maximize(); //Maximize window where we switch it to.
    }

    public static boolean returnToMainWindow() {
        Wait(2000);
        for (String winHandle : getDriver().getWindowHandles()) {
            //Return to the main window.
            if (winHandle.equals(mainWindow)) {
                getDriver().switchTo().window(winHandle);
                return true;
            }
        }
        return false;
    }

    public static void switchToNewWindow(String currentWindow) {
        Wait(2000);

        for (String winHandle : getDriver().getWindowHandles()) {
            //Switch to the new or different window.
            if (!winHandle.equals(currentWindow))
                getDriver().switchTo().window(winHandle);
        }

        getDriver().manage().window().maximize(); //Maximize window where we switch it to.
    }
}
