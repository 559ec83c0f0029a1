/*
 * Cucumber steps for an in-memory basket, a POST with no body and a configuration check. The put
 * and holds steps share one static list.
 */
package test.steps;

import cucumber.api.java.en.Given;
import cucumber.api.java.en.Then;
import cucumber.api.java.en.When;

import java.util.ArrayList;
import java.util.List;

import org.testng.Assert;

import ta.utilities.Configuration;

public class BasketSteps {
    /**
     * Static and never cleared here, so it lasts as long as the class and the counts add up:
     * putting 2 and then 3 makes holds expect 5.
     */
    private static final List<String> basket = new ArrayList<>();

    @Given("^I put (\\d+) \"([^\"]*)\" in the basket$")
    public static void put(int count, String fruit) {
        for (int i = 0; i < count; i++) {
            basket.add(fruit);
        }
    }

    @Then("^the basket holds (\\d+) fruits$")
    public static void holds(int count) {
        Assert.assertEquals(basket.size(), count, "Fruits in the basket");
    }

    /**
     * The URL goes through StepUtils.findFunctionAndReplace before the request. The answer's body
     * must be exactly POST followed by a trailing space.
     */
    @When("^I make a \"POST\" request with no body to (.+)$")
    public static void postNoBody(String url) throws Exception {
        Assert.assertEquals(ta.common.CommonEndpoint.request("POST", ta.utilities.StepUtils.findFunctionAndReplace(url),
                null, null).body().string(), "POST ");
    }

    @Then("^the setting \"([^\"]*)\" is \"([^\"]*)\"$")
    public static void setting(String key, String value) {
        Assert.assertEquals(Configuration.get(key, null), value);
    }
}
