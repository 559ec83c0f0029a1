package test.steps;

import cucumber.api.java.en.When;

import ta.annotations.Screenshot;

/**
 * Class-level flag covering every step here, unlike the one-method flag in WebSteps.
 */
@Screenshot(disabled = true)
public class QuietSteps {

    @When("^I do something quietly$")
    public static void quietly() {
        // a step of a class whose screenshots are disabled
    }
}
