/*
 * Binds three step phrases to the Windows app driver helper: one opens a desktop session, and two
 * attach to a top-level window, chosen either by a quoted title or by a numeric handle.
 */
package test.steps;

import cucumber.api.java.en.When;

import ta.drivers.winapp.WindowsAppDriverUtil;

/** User steps that call the WinAppDriver helpers */
public class DesktopSteps {

    @When("^I open the desktop session$")
    public static void desktopSession() throws Exception {
        WindowsAppDriverUtil.createDesktopSession();
    }

    @When("^I attach to the top level window \"([^\"]*)\"$")
    public static void attachByTitle(String title) throws Exception {
        WindowsAppDriverUtil.attachToTopLevelWindows(title);
    }

    /**
     * The (\d+) group makes Cucumber hand over an int, so this call passes a handle rather than
     * the title string of the step above.
     */
    @When("^I attach to the top level window (\\d+)$")
    public static void attachByHandle(int handle) throws Exception {
        WindowsAppDriverUtil.attachToTopLevelWindows(handle);
    }
}
