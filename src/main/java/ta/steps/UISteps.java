/*
 * Cucumber step definitions for page-object UI checks and actions. Each element step names a page
 * class and field, resolves them through ReflectionUtils to a PageElement, then asserts on the
 * element's text, name, visibility or presence, or on whether a click, fill or scroll succeeded.
 * Only some steps pass their string through StepUtils.findFunctionAndReplace: the exact-text
 * check, navigation and the three input steps; the others use the string as written. The page and
 * fragment checks call a boolean method by name on the named class. Any failed TestNG assertion
 * fails the scenario.
 */
package ta.steps;

import cucumber.api.java.en.And;
import cucumber.api.java.en.Then;
import cucumber.api.java.en.When;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.Assert;

import ta.annotations.Screenshot;
import ta.common.CommonPage;
import ta.entities.elements.PageElement;
import ta.utilities.ReflectionUtils;
import ta.utilities.StepUtils;

public class UISteps {
    private static final  Logger LOG = LoggerFactory.getLogger(UISteps.class);

    /**
     * Asserts that the text can be read and differs from the given string. The comparison is exact
     * and case-sensitive, with no function replacement.
     */
    @And("^(\\w+).(\\w+) text should not be \"(.+)\"$")
    public static void checkNotText(String className, String fieldName, String matchString) throws Exception {
        PageElement elem = ReflectionUtils.getPageElementByString(className, fieldName);
        String text = elem.getText();
        Assert.assertNotNull(text, "Cannot get element text");
        Assert.assertNotEquals(elem.getText(), matchString, "Element text does match the given one");

    }

    @And("^(\\w+).(\\w+) text should be \"(.+)\"$")
    public static void checkText(String className, String fieldName, String matchString) throws Exception {
        // The expected value is resolved first, then compared with the element text exactly and
        // case-sensitively.
        String finalText = StepUtils.findFunctionAndReplace(matchString);

        PageElement elem = ReflectionUtils.getPageElementByString(className, fieldName);
        String text = elem.getText();
        Assert.assertNotNull(text, "Cannot get element text");
        Assert.assertEquals(text, finalText, "Element text does not match the given one");
    }

    /**
     * Both sides are lowercased with the default locale before comparing. A null text fails the
     * not-null assertion before toLowerCase can be reached.
     */
    @And("^(\\w+).(\\w+) text should be \"(.+)\" ignorecase$")
    public static void checkTextIgnoreCase(String className, String fieldName, String matchString) throws Exception {
        PageElement elem = ReflectionUtils.getPageElementByString(className, fieldName);

        String foundString = elem.getText();
        Assert.assertNotNull(foundString, "Cannot find element text");
        Assert.assertEquals(foundString.toLowerCase(), matchString.toLowerCase(), "Element text does not match the given one");

    }

    /**
     * Compares the element's name, not its text, with both sides lowercased as in the ignorecase
     * text check.
     */
    @And("^(\\w+).(\\w+) name should be \"(.+)\"$")
    public static void checkName(String className, String fieldName, String matchString) throws Exception {
        PageElement elem = ReflectionUtils.getPageElementByString(className, fieldName);

        String foundString = elem.getName();
        Assert.assertNotNull(foundString, "Cannot find element name");
        Assert.assertEquals(foundString.toLowerCase(), matchString.toLowerCase(), "Element name does not match the given one");

    }

    /**
     * The URL goes through function replacement before CommonPage opens it.
     */
    @When("^I navigate to \"(.+)\"$")
    public static void connectToUrl(String url) {
        String finalUrl = StepUtils.findFunctionAndReplace(url);
        CommonPage.goToPage(finalUrl);
    }

    /**
     * The pattern accepts only class names ending in Page, and the result is whatever
     * isPageVisible returns for that class.
     */
    @Then("^I should be on (.+Page)$")
    public static void checkPage(String className) throws Exception {
        Assert.assertTrue(ReflectionUtils.callBooleanMethod(className, "isPageVisible"), className + " is not visible");
    }

    /**
     * Visibility and presence are separate PageElement checks; this step uses isVisible with no
     * arguments.
     */
    @When("^(\\w+)\\.(\\w+) should be visible")
    public static void checkElementVisibility(String className, String fieldName) throws Exception {

        PageElement elem = ReflectionUtils.getPageElementByString(className, fieldName);
        Assert.assertTrue(elem.isVisible(), "Element " + fieldName + " in page " + className + " is not visible");
    }

    @When("^(\\w+).(\\w+) should be present")
    public static void checkElementPresence(String className, String fieldName) throws Exception {
        PageElement elem = ReflectionUtils.getPageElementByString(className, fieldName);
        Assert.assertTrue(elem.isPresent(), "Element " + fieldName + " in page " + className + " is not present");
    }

    /**
     * The pattern accepts only names ending in Fragment, and the result comes from
     * isFragmentVisible on that class.
     */
    @Then("^(.+Fragment) should be visible$")
    public static void checkPart(String className) throws Exception {
        Assert.assertTrue(ReflectionUtils.callBooleanMethod(className, "isFragmentVisible"), className + " is not visible");
    }

    /**
     * Fails when scrollTo returns false.
     */
    @And("^I scroll to (\\w+).(\\w+)$")
    public static void scrollToElement(String className, String fieldName) throws Exception {
        PageElement elem = ReflectionUtils.getPageElementByString(className, fieldName);
        Assert.assertTrue(elem.scrollTo(), "Cannot scroll to "+ fieldName + " of page " + className);
    }

    /**
     * Uses the single-argument fillText. The two input variants below pass extra arguments for the
     * without-cleaning and with-enter wordings.
     */
    @When("^I input \"(.+)\" in (\\w+).(\\w+)$")
    public static void fillInputBox(String value, String className, String fieldName) throws Exception {
        String finalValue = StepUtils.findFunctionAndReplace(value);
        PageElement elem = ReflectionUtils.getPageElementByString(className, fieldName);
        Assert.assertTrue(elem.fillText(finalValue), "Cannot input text into " + fieldName + " in page " + className);
    }

    @When("^I input \"(.+)\" in (\\w+).(\\w+) without cleaning$")
    public static void fillInputBoxNoClean(String value, String className, String fieldName) throws Exception {
        String finalValue = StepUtils.findFunctionAndReplace(value);
        PageElement elem = ReflectionUtils.getPageElementByString(className, fieldName);
        Assert.assertTrue(elem.fillText(finalValue,false, 0, false), "Cannot input text into " + fieldName + " in page " + className);
    }

    @When("^I input \"(.+)\" in (\\w+).(\\w+) with enter$")
    public static void fillInputBoxEnter(String value, String className, String fieldName) throws Exception {
        String finalValue = StepUtils.findFunctionAndReplace(value);
        PageElement elem = ReflectionUtils.getPageElementByString(className, fieldName);
        Assert.assertTrue(elem.fillText(finalValue, true, 1000), "Cannot input text (with enter) into " + fieldName + " in page " + className);
    }

    /**
     * The plain click uses tryClick with no arguments. The variants below pass (true, false) for
     * "even if not visible", click through tryClickCoordinates, or pass (false) for "without
     * scroll".
     */
    @When("^I click (\\w+).(\\w+)$")
    public static void clickElement(String className, String fieldName) throws Exception {
        PageElement elem = ReflectionUtils.getPageElementByString(className, fieldName);
        Assert.assertTrue(elem.tryClick(), "Cannot click element " + fieldName + " in page " + className);
    }

    @When("^I click (\\w+).(\\w+) even if not visible$")
    public static void clickElementNotVisible(String className, String fieldName) throws Exception {
        PageElement elem = ReflectionUtils.getPageElementByString(className, fieldName);
        Assert.assertTrue(elem.tryClick(true, false), "Cannot click element " + fieldName + " in page " + className);
    }

    @When("^I click (\\w+).(\\w+) by coordinates$")
    public static void clickElementByCoordinates(String className, String fieldName) throws Exception {
        PageElement elem = ReflectionUtils.getPageElementByString(className, fieldName);
        Assert.assertTrue(elem.tryClickCoordinates(), "Cannot click element " + fieldName + " in page " + className);
    }

    @When("^I click (\\w+).(\\w+) without scroll$")
    public static void clickElementNoScroll(String className, String fieldName) throws Exception {
        PageElement elem = ReflectionUtils.getPageElementByString(className, fieldName);
        Assert.assertTrue(elem.tryClick(false), "Cannot click element " + fieldName + " in page " + className);
    }

    /**
     * Marked with Screenshot disabled, and it prints the source to standard output rather than
     * through LOG.
     */
    @Screenshot(disabled = true)
    @Then("^I print the page source$")
    public static void printSource(){
        System.out.println(CommonPage.getDriver().getPageSource());
    }

    /**
     * Scrolls the page by yOffset pixels in small JavaScript steps spread over the given seconds.
     * For any positive seconds there are 16 steps: for 1 second, 1000/16 = 62.5 truncates to 62
     * ms, and 1000/62 = 16.1 truncates to 16, so 16 steps of 62 ms run for 992 ms.
     */
    @Then("^I scroll by (\\d+) pixels in (\\d+) seconds$")
    public static void scrollYInSeconds(int yOffset, int seconds) throws InterruptedException {
        double millis = seconds * 1000.0;
        double divisor = 16.0;
        // With 0 seconds this is 0, so the count below divides 0.0 by 0 and gets NaN. NaN casts to
        // 0, Math.max lifts that to 1, and the single step sleeps 0 ms.
        long millisPerScroll = (long) (millis / divisor);
        // zero seconds make one scroll
        long scrollsCount = Math.max(1, (long) (millis / millisPerScroll));
        // Integer division truncates toward zero, so 100 pixels over 16 steps gives 6 per step and
        // 96 in all. A negative offset splits the same way and leaves a negative remainder.
        int pixelsPerScroll = (int) (yOffset / scrollsCount);

        long totalMillis = 0;
        int totalPixels = 0;

        for(int i = 0; i < scrollsCount; i++) {
            // window.scrollBy(0, n) moves the document vertically by n pixels from its current
            // position.
            PageElement.getPageElementHelper().ExecuteJavascript("window.scrollBy(0," + pixelsPerScroll + ")");
            Thread.sleep(millisPerScroll);
            totalMillis += millisPerScroll;
            totalPixels += pixelsPerScroll;
        }
        // the pixels that the scrolls do not divide evenly
        PageElement.getPageElementHelper().ExecuteJavascript("window.scrollBy(0," + (yOffset - totalPixels) + ")");
        // The remainder call above brings the sum up to yOffset; for 100 pixels it scrolls the
        // last 4. The logged time covers only the stepped scrolls.
        totalPixels = yOffset;

        LOG.info("Scrolled for {} millis by {} pixels", totalMillis, totalPixels);

    }

}
