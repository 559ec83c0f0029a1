/*
 * Step definitions that drive a browser page through the HomePage and SecondPage objects and the
 * CommonPage, iFrameHandler and WindowHandler helpers, checking results with TestNG assertions.
 * The steps act on the driver that CommonPage.getDriver returns, so a frame, alert or window
 * switch made in one step stays in force for later steps unless switched back, as the frame steps
 * do at their end. The restart and close steps replace that driver for every step after them.
 * Expected texts and titles fit one test page with ids such as title, outer-frame and inner-frame.
 */
package test.steps;

import cucumber.api.java.en.Then;
import cucumber.api.java.en.When;

import org.openqa.selenium.By;
import org.testng.Assert;

import ta.annotations.Screenshot;
import ta.common.CommonPage;
import ta.entities.WindowHandler;
import ta.utilities.iFrameHandler;
import test.pages.HomePage;
import test.pages.SecondPage;

/** User steps that call the page helpers of Automix */
public class WebSteps {

    @Screenshot(disabled = true)
    @When("^I do something without a screenshot$")
    public static void noScreenshot() {
        // a step whose screenshot is disabled
    }

    @Then("^the pages share one fruits part$")
    public static void sharedPart() {
        Assert.assertNotNull(HomePage.fruits);
        // assertSame checks identity, so both page classes must hold the very same fruits object,
        // not two equal ones.
        Assert.assertSame(HomePage.fruits, SecondPage.fruits);
    }

    @When("^I use the element helpers$")
    public static void elementHelpers() {
        Assert.assertTrue(HomePage.tab.isSelected(), "tab selected");
        Assert.assertEquals(HomePage.nameInput.getAttribute("name"), "username");
        // A missing attribute and an element without a name must both give null, through the
        // wrapper and through GetElementName on the raw element with id title.
        Assert.assertNull(HomePage.title.getAttribute("data-missing"));
        Assert.assertNull(HomePage.title.getName());
        Assert.assertNull(CommonPage.GetElementName(CommonPage.getDriver().findElement(By.id("title"))));
        // isClickable gets 1 as its argument and must report false for the disabled button.
        Assert.assertFalse(HomePage.disabledButton.isClickable(1), "disabled button clickable");
        Assert.assertTrue(HomePage.fruits.fruit.clickByText("pear"), "click by text");
        Assert.assertTrue(HomePage.hoverTarget.hover(), "hover");
        Assert.assertEquals(HomePage.hoverTarget.getText(), "Hovered");
        // rightClick returns nothing to check, so the changed text is the only proof it worked.
        HomePage.contextTarget.rightClick();
        Assert.assertEquals(HomePage.contextTarget.getText(), "Right clicked");
        Assert.assertTrue(HomePage.jsTarget.clickJS(), "click JS");
        Assert.assertEquals(HomePage.jsTarget.getText(), "JS clicked");
    }

    @When("^I use the page helpers$")
    public static void pageHelpers() throws Exception {
        Assert.assertEquals(CommonPage.getPagePath(), CommonPage.getDriver().getCurrentUrl()
                .replaceFirst("^file://", "").replace("/", "_").substring(1));
        Assert.assertTrue(CommonPage.ExecuteJavascript("document.title = arguments[0]", "Scripted"));
        Assert.assertEquals(CommonPage.getDriver().getTitle(), "Scripted");
        // The script only renamed the title in memory, so a real reload brings back Home.
        CommonPage.refreshPage();
        Assert.assertEquals(CommonPage.getDriver().getTitle(), "Home");
        HomePage.alertButton.click();
        // switchToAlert is called twice, once to read and once to accept, so each call must reach
        // the same open alert.
        Assert.assertEquals(CommonPage.switchToAlert().getText(), "Fruit alert");
        CommonPage.switchToAlert().accept();
        Assert.assertTrue(HomePage.outerFrame.switchTo(), "switch to frame");
        Assert.assertEquals(HomePage.frameText.getText(), "In the frame");
        // Without returning to the main document, the title lookup below would search inside the
        // frame.
        Assert.assertTrue(CommonPage.SwitchToMainFrame(), "main frame");
        Assert.assertEquals(HomePage.title.getText(), "Welcome Home");
        CommonPage.focus();
    }

    @Then("^the base URL should be \"([^\"]*)\"$")
    public static void baseUrl(String expected) {
        Assert.assertEquals(CommonPage.GetBaseUrl(), expected);
    }

    @When("^I go through the nested frames$")
    public static void nestedFrames() {
        // The XPaths go outer first, so the search enters outer-frame and then inner-frame within
        // it.
        Assert.assertTrue(iFrameHandler.searchIFrameAndSwitchFromMapUsingIFrameXPATH(
                "//iframe[@id='outer-frame']", "//iframe[@id='inner-frame']"), "frames by xpath");
        Assert.assertEquals(HomePage.innerText.getText(), "In the inner frame");
        // Back to the top document so the next search starts again from the outer frame.
        iFrameHandler.switchToDefaultContent();
        Assert.assertTrue(iFrameHandler.enterMultipleiFrameByFrameElement(
                By.id("outer-frame"), By.id("inner-frame")), "frames by element");
        Assert.assertEquals(HomePage.innerText.getText(), "In the inner frame");
        iFrameHandler.switchToDefaultContent();
        // an iframe that cannot be switched into ends the search with false
        Assert.assertFalse(iFrameHandler.searchIFrameAndSwitchFromMapUsingIFrameXPATH("//iframe[@id='blank-frame']"));
        // The search by a plain element XPath must likewise return false for this empty box.
        Assert.assertFalse(iFrameHandler.searchIFrameAndSwitchFromMapUsingXPATH("//div[@id='blank-box']"));
        iFrameHandler.switchToDefaultContent();
    }

    @When("^I switch to the new window and back$")
    public static void windows() {
        // Each window switch is checked by which page is visible after it.
        Assert.assertTrue(WindowHandler.switchToAnotherWindow(), "new window");
        Assert.assertTrue(SecondPage.isPageVisible(), "second page");
        Assert.assertTrue(WindowHandler.returnToMainWindow(), "main window");
        Assert.assertTrue(HomePage.isPageVisible(), "home page");
    }

    @When("^I restart the driver$")
    public static void restart() throws Exception {
        // The driver's toString is compared before and after, so the restart must give a driver
        // whose text differs, such as one with a new session id.
        String before = CommonPage.getDriver().toString();
        CommonPage.restartDriver();
        Assert.assertNotEquals(CommonPage.getDriver().toString(), before);
        // useCreatedDriver with startDriver must return true and leave a driver with a window
        // handle.
        Assert.assertTrue(CommonPage.useCreatedDriver("startDriver"));
        Assert.assertNotNull(CommonPage.getDriver().getWindowHandle());
    }

    @When("^I close every driver and load the first again$")
    public static void closeAndReload() throws Throwable {
        CommonPage.closeAllDriver();
        // After every driver is closed, the first one must be brought back and usable, checked
        // through its window handle.
        CommonPage.loadFirstDriverIfClosed();
        Assert.assertNotNull(CommonPage.getDriver().getWindowHandle());
    }

    @When("^I type \"([^\"]*)\" with the robot in HomePage.typed$")
    public static void robotType(String text) throws Exception {
        // The robot helpers take only the text and no target, so the field is clicked first to
        // receive the keystrokes.
        HomePage.typed.tryClick();
        CommonPage.robotTypeString(text);
    }

    @When("^I paste \"([^\"]*)\" with the robot in HomePage.typed$")
    public static void robotPaste(String text) throws Exception {
        HomePage.typed.tryClick();
        CommonPage.robotPasteString(text);
    }

    @Then("^HomePage.typed holds \"([^\"]*)\"$")
    public static void typedHolds(String text) {
        // The value attribute is read, so the text is checked as the input holds it after typing
        // or pasting.
        Assert.assertEquals(HomePage.typed.getAttribute("value"), text);
    }
}
