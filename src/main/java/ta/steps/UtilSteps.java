/*
 * Cucumber step definitions that pause a scenario or change the browser driver it uses; all three
 * steps turn screenshots off, and both driver steps fail the scenario through a TestNG assertion
 * when the switch returns false.
 */
package ta.steps;

import cucumber.api.java.en.And;
import cucumber.api.java.en.When;

import java.awt.AWTException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.Assert;

import ta.annotations.Screenshot;
import ta.common.CommonPage;
import ta.entities.Util;

public class UtilSteps {
    private static final  Logger LOG = LoggerFactory.getLogger(UtilSteps.class);




    @Screenshot(disabled = true)
    @And("^I wait (\\d+) seconds$")
    public static void waitSeconds(int seconds){
        Util.Wait(seconds*1000);
    }

    @Screenshot(disabled = true)
    @When("I switch driver to \"([^\"]*)\"")
    public static void switchDriver(String driverName) throws AWTException {
        LOG.info("Switching to driver {}", driverName);
        // Switches by driver name alone, whereas the two-argument step below calls startNewDriver
        // with a custom name.
        boolean switchOk = CommonPage.useCreatedDriver(driverName);
        Assert.assertTrue(switchOk, "Cannot switch to the selected driver, please refer to the log!");
    }

    @Screenshot(disabled = true)
    @When("I switch driver to \"([^\"]*)\" as \"([^\"]*)\"")
    public static void switchDriver(String driverName, String customName){
        LOG.info("Switching to driver {} using name {}", driverName, customName);
        boolean switchOk = CommonPage.startNewDriver(driverName, customName);
        Assert.assertTrue(switchOk, "Cannot switch to the selected driver, please refer to the log!");
    }
}
