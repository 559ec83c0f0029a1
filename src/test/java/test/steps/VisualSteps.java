/*
 * Step definitions for visual checks of web pages and app screens: preparing a baseline, comparing
 * the current view with it through a new VisualService, and saving the checkout image. The
 * comparison mode is the word captured from the step text.
 */
package test.steps;

import cucumber.api.java.en.When;

import main.java.visual.services.impl.VisualService;
import ta.entities.visual.AppVisual;
import ta.entities.visual.WebVisual;

/** User steps that call the visual comparisons of Automix */
public class VisualSteps {

    @When("^I prepare the visual baseline$")
    public static void prepareBaseline() throws Exception {
        WebVisual.prepareBaseline();
    }

    @When("^I compare the page with the baseline in (\\w+) mode$")
    public static void comparePage(String mode) throws Exception {
        // The captured word, e.g. strict from "in strict mode", is passed unchanged, with 0 as the
        // last argument.
        WebVisual.comparePageB2B(new VisualService(), mode, 0);
    }

    @When("^I save the visual checkout$")
    public static void saveCheckout() throws Exception {
        WebVisual.saveCheckout();
    }

    @When("^I download the Figma frame$")
    public static void prepareFigma() throws Exception {
        // The web baseline can also come from a downloaded design frame rather than a captured
        // page.
        WebVisual.prepareFigma();
    }

    @When("^I prepare the app baseline$")
    public static void prepareAppBaseline() throws Exception {
        AppVisual.prepareBaseline();
    }

    @When("^I compare the app screen with the baseline in (\\w+) mode$")
    public static void compareApp(String mode) throws Exception {
        // The app comparison also names the screen, here home, and passes 0 as the last argument
        // like the web comparison.
        AppVisual.comparePageA2A(new VisualService(), mode, "home", 0);
    }

    @When("^I save the app checkout$")
    public static void saveAppCheckout() throws Exception {
        AppVisual.saveCheckout();
    }
}
