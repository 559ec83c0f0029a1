/*
 * Cucumber step definitions for layout checks that hand their work to CommonVisual. One step runs
 * a named spec and fails the scenario through a TestNG assertion unless the returned error count
 * is zero. The other writes a page dump using objects from a gspec file.
 */
package ta.extra.layout;

import cucumber.api.java.en.Then;
import cucumber.api.java.en.When;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.Assert;

public class GalenSteps {
    private static final Logger LOG = LoggerFactory.getLogger(GalenSteps.class);

    @When("I generate the final result for the layout described in {string}")
    public static void executeSpec(String name) throws IOException {
        int errors = CommonVisual.executeSpec(name);

        // Any nonzero count, negative included, fails the step, and the message carries that
        // count.
        Assert.assertTrue(errors == 0, "Galen reported " + errors + " errors");
    }

    @Then("I create a page dump of current page with name {string} using objects in {word}.gspec")
    public static void iCreateAPageDumpOfCurrentPage(String fileName, String specFileWithObjects) throws IOException {
        CommonVisual.generateSpecOfCurrentPage(fileName, specFileWithObjects);
    }
}
