/*
 * Static Selenium helper that keeps one active WebDriver, its type, alias and a shared wait, plus
 * a map of every named driver so tests can start, switch, restart and close browsers. Driver calls
 * (start, load, override, switch, restart) reassign these static fields together, so every later
 * helper acts on whichever driver was selected last. Element helpers wait for locators, scroll,
 * flash a red outline, click, type, hover and read text, mostly returning false or null instead of
 * throwing. The wait-based finders also write a formatted message into errorNote when they fail.
 */
package ta.common;

import java.awt.AWTException;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.openqa.selenium.Alert;
import org.openqa.selenium.By;
import org.openqa.selenium.Capabilities;
import org.openqa.selenium.HasCapabilities;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.Wait;
import org.openqa.selenium.support.ui.WebDriverWait;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ta.drivers.DriverManager;
import ta.drivers.DriverManagerFactory;
import ta.drivers.DriverType;
import ta.entities.AutomixArgs;
import ta.entities.Util;
import ta.entities.elements.PageElement;
import ta.utilities.Constants;

public class CommonPage {

    private static final Logger LOG = LoggerFactory.getLogger(CommonPage.class);

    /**
     * Maps each alias to its (driver type, driver) pair; loadDriver registers under "startDriver",
     * and an empty map is what loadFirstDriverIfClosed treats as every driver being closed.
     */
    private static Map<String, Map.Entry<DriverType, WebDriver>> driverInstances = new HashMap<>();
    private static DriverType driverType = null;
    private static WebDriver driver = null;
    private static String driverAlias = null;
    private static String url = null;
    /**
     * Bound to the current driver with Constants.TIMEOUT seconds, so every method that changes the
     * driver builds a new one; otherwise waits would poll the previous browser.
     */
    private static Wait<WebDriver> wait = null;

    public static Wait<WebDriver> getWait() {
        return wait;
    }

    public static void setWait(Wait<WebDriver> wait) {
        CommonPage.wait = wait;
    }

    private static String notes = "";
    /**
     * Holds the last failure text from elementsToBe and keeps it until the next failure overwrites
     * it.
     */
    private static String errorNote = "";
    private static WebElement lastElement = null;
    /**
     * Filled as (exception simple name, mode, locator, reference name); the <br> suggests the text
     * ends up in HTML output.
     */
    private static final String ELEMS_EX_MSG = "Exception '%s' while looking for %s element for %s<br>[Reference: %s]";
    /**
     * Filled as (mode, locator, reference name), e.g. ("visible", a By, "Login") gives "No visible
     * elements for <By><br>[Elements Reference: Login]".
     */
    private static final String ELEMS_TOUT_MSG = "No %s elements for %s<br>[Elements Reference: %s]";

    /**
     * Passed to Util.Wait after most clicks, typing and scrolling so the page can react before the
     * next step.
     */
    private static final int ACTION_WAIT = 200;

    //--------------------------------------------------------------------- 
    // DRIVER
    //--------------------------------------------------------------------- 
    public static void restartDriver() throws Exception {
        // The old reference is kept because replaceAll below compares by identity, so every alias
        // that pointed to the quit driver gets the new one; aliases of other drivers are left as
        // they were and driverAlias is unchanged.
        WebDriver quitDriver = driver;
        driver.quit();
        // Needs driver and driverType already set by a load, start or switch; the new driver comes
        // from the manager for the same type.
        driver = DriverManagerFactory.getManager(driverType).getDriver();
        driverInstances.replaceAll((alias, entry) -> entry.getValue() == quitDriver
                ? new AbstractMap.SimpleImmutableEntry<>(driverType, driver) : entry);
        wait = new WebDriverWait(driver, Duration.ofSeconds(Constants.TIMEOUT));
        LOG.info("Driver restarted successfully");
    }

    /**
     * Makes the given driver current and stores it under "startDriver", overwriting any earlier
     * entry with that alias; driverAlias itself is not set here.
     */
    public static void loadDriver(DriverType dType, WebDriver driver) {
        driverType = dType;
        CommonPage.driver = driver;
        wait = new WebDriverWait(driver, Duration.ofSeconds(Constants.TIMEOUT));
        driverInstances.put("startDriver", new AbstractMap.SimpleImmutableEntry<>(dType, driver));
    }

    /**
     * The parameter driverAlias shadows the field, so the current alias is not updated;
     * Map.replace only acts when the alias already exists, yet the active driver is switched
     * either way.
     */
    public static void overrideDriver(DriverType dType, WebDriver driver, String driverAlias) {
        driverType = dType;
        CommonPage.driver = driver;
        wait = new WebDriverWait(driver, Duration.ofSeconds(Constants.TIMEOUT));
        driverInstances.replace(driverAlias, new AbstractMap.SimpleImmutableEntry(dType, driver));
    }

    /**
     * Quits every registered driver; a failure to quit one is logged and the loop goes on, and the
     * info message is logged once per driver.
     */
    public static void closeAllDriver() {
        for (Map.Entry<DriverType, WebDriver> driver : driverInstances.values()) {
            try {
                driver.getValue().quit();
            } catch (Exception e) {
                LOG.error("Cannot Close Driver: {}", e.getMessage());
            }
            LOG.info("Drivers closed successfully");
        }
        // A fresh map empties the registry, but the driver, driverType and wait fields still refer
        // to the last active driver.
        driverInstances = new HashMap<>();
    }

    /**
     * Starts the first driver again only when no alias is registered, which is the state
     * closeAllDriver leaves behind.
     */
    public static void loadFirstDriverIfClosed() throws Throwable {
        if (driverInstances.isEmpty()) {
            // If the current driver has been closed, we re-start it
            Util.firstInitDriver();
            LOG.info("First driver was closed and has been started successfully");
        }
    }

    /**
     * Returns false for an unknown alias; switching to the alias already active returns true
     * without rebuilding the wait.
     */
    public static boolean useCreatedDriver(String driverAlias) throws AWTException {
        if (!driverInstances.containsKey(driverAlias)) {
            LOG.error("There is no driver named as {}", driverAlias);
            return false;
        }

        if (driverAlias.equals(CommonPage.driverAlias)) {
            LOG.info("trying to switch to the same driver");
            return true;
        }

        Map.Entry<DriverType, WebDriver> pair = driverInstances.get(driverAlias);
        driver = pair.getValue();
        driverType = pair.getKey();
        wait = new WebDriverWait(driver, Duration.ofSeconds(Constants.TIMEOUT));
        CommonPage.driverAlias = driverAlias;
        return true;
    }

    /**
     * Null arguments throw at once; an unknown type name, a taken alias, a missing manager or a
     * failure while creating the driver all return false and leave the current driver untouched.
     */
    public static boolean startNewDriver(String driverName, String alias) {
        if (driverName == null || alias == null) {
            throw new NullPointerException();
        }

        DriverType dType = DriverType.getTypeFromString(driverName);
        if (dType == null) {
            LOG.error("Driver named {} does not exist", driverName);
            return false;
        }

        if (driverInstances.containsKey(alias)) {
            LOG.error("A driver named {} is already present, cannot create a new one with the same name.", alias);
            return false;
        }

        DriverManager manager = DriverManagerFactory.getManager(dType);
        if (manager == null) {
            LOG.error("DriverManager for driver type {} is null!", dType);
            return false;
        }

        try {
            WebDriver newDriver = manager.getDriver();
            LOG.info("Driver of type {} instantiated successfully", dType);
            // The new driver is registered first and then made current, so later calls to
            // useCreatedDriver with this alias find it.
            driverInstances.put(alias, new AbstractMap.SimpleImmutableEntry<>(dType, newDriver));
            driver = newDriver;
            driverType = dType;
            wait = new WebDriverWait(driver, Duration.ofSeconds(Constants.TIMEOUT));
            driverAlias = alias;
            LOG.debug("New driver saved in CommonPage and ready to use");
        } catch (Exception e) {
            LOG.error("Cannot instantiate driver of type {}, returning false...", dType, e);
            return false;
        }
        return true;
    }

    public static void focus() {
        // Switches to the current window handle, bringing that window to the front for the driver.
        driver.switchTo().window(driver.getWindowHandle());
    }

    public static WebDriver getDriver() {
        return driver;
    }

    public static DriverType getDriverType() {
        return driverType;
    }

    /**
     * Returns an empty map when the driver does not expose capabilities; otherwise name, version
     * and platform are read from them.
     */
    public static HashMap<String, String> getBrowserInformation() {
        HashMap<String, String> infoBrowser = new HashMap<>();
        if (driver instanceof HasCapabilities) {
            Capabilities capabilities = ((HasCapabilities) driver).getCapabilities();
            infoBrowser.put("BrowserName", capabilities.getBrowserName());
            infoBrowser.put("Version", capabilities.getBrowserVersion());
            infoBrowser.put("Platform", capabilities.getPlatformName().toString());
        }
        return infoBrowser;
    }

    //--------------------------------------------------------------------- 
    // COMMON
    //--------------------------------------------------------------------- 
    public static String getUrl() {
        return CommonPage.url;
    }

    public static void setUrl(String url) {
        CommonPage.url = url;

    }

    public static Optional<DriverType> getDriverTypeOptional() {
        return Optional.ofNullable(driverType);
    }

    public static String getDriverAlias() {
        return driverAlias;
    }

    @Deprecated
    public static String getNotes() {
        return CommonPage.notes;
    }

    @Deprecated
    public static String getErrorNote() {
        return CommonPage.errorNote;
    }

    public static String getPageSource() {
        return driver.getPageSource();
    }

    @Deprecated
    public static WebElement getCurrentElement() {
        return CommonPage.lastElement;
    }

    public static void refreshPage() {
        driver.navigate().refresh();
        Util.Wait(3000);
    }

    public static void goToPage(String url) {
        // Stores the target before navigating so getUrl reports the last page asked for, not where
        // redirects ended.
        CommonPage.setUrl(url);
        driver.navigate().to(url);
    }

    public static String GetBaseUrl() {
        return driver.getCurrentUrl().replaceFirst("^https?://", "").split("/")[0];
    }

    public static boolean WaitPageUrl(String pageUrl) {
        try {
            // Substring match on the current address, polled through the shared wait for up to
            // Constants.TIMEOUT seconds; a timeout or any other error yields false.
            wait.until(d -> d.getCurrentUrl().contains(pageUrl));
            return true;
        } catch (TimeoutException e) {
            LOG.warn("WaitPageUrl timeout - {}", e.getMessage());
        } catch (Exception e) {
            LOG.warn("WaitPageUrl exception - {}", e.getMessage());
        }

        return false;
    }

    /**
     * Used to send Keys to an elem
     *
     * @param elem The elem on which you want to send the keys
     * @param keys The keys to send
     * @return true if the keys were sent
     */
    @Deprecated
    // TECH DEBT
    public static boolean SendKeys(WebElement elem, Keys... keys) {
        // Null element returns false without touching the driver; a send failure is logged and
        // also returns false.
        if (elem == null) {
            return false;
        }

        try {
            elem.sendKeys(keys);
            Util.Wait(ACTION_WAIT);
            return true;
        } catch (Exception e) {
            LOG.error("Cannot send enter key to element", e);
        }

        return false;
    }

    /**
     * Sends the ENTER key to the given elem
     *
     * @param elem The elem on which you want to send the key
     */
    @Deprecated
    public static boolean SendEnter(WebElement elem) {
        return SendKeys(elem, Keys.ENTER);
    }

    public static boolean ContainsPartUrl(String urlPart) {
        // A null part returns false before the driver is asked for the current address.
        return urlPart != null && driver.getCurrentUrl().contains(urlPart);
    }

    @Deprecated
    // TECH DEBT
    public static WebElement GetParent(WebElement currentElement) {
        // Returns null when JavaScript use is turned off by the run arguments; otherwise the DOM
        // parentElement, which is null for the root html element.
        if (AutomixArgs.isJsDisabled()) {
            LOG.warn("JavaScript is disabled!");
            return null;
        }

        return (WebElement) ((JavascriptExecutor) driver).executeScript(
                "return arguments[0].parentElement;", currentElement);
    }

    @Deprecated
    // TECH DEBT
    public static boolean ExecuteScript(String script, Object... args) {
        // Unlike ExecuteJavascript this runs even when JavaScript is disabled in the run
        // arguments, and it reports every error the same way.
        try {
            ((JavascriptExecutor) driver).executeScript(script, args);
        } catch (Exception e) {
            LOG.error("Cannot execute script", e);

            return false;
        }

        return true;
    }

    @Deprecated
    // DEBT ??
    public static boolean ExecuteJavascript(String script, Object... args) {
        // Every JavaScript-based helper that calls this (clicks, hovers, scrolling, highlighting)
        // becomes a no-op returning false when JavaScript is disabled.
        if (AutomixArgs.isJsDisabled()) {
            return false;
        }

        try {
            ((JavascriptExecutor) driver).executeScript(script, args);
        } catch (StaleElementReferenceException e) {
            LOG.warn("The item is not attached anymore, what are you trying to do...?"); // TODO: we must refresh the element list
            return false;
        } catch (Exception e) {
            LOG.error("Cannot execute javascript", e);
            return false;
        }

        return true;
    }

    @Deprecated
    public static <T> T elementsToBe(ExpectedCondition<T> condition, String mode, By by, String refName) {
        try {
            return wait.until(condition);
        } catch (TimeoutException e) {
            LOG.warn("Failed {} - {} -> {}", mode, refName, by);
            errorNote = String.format(ELEMS_TOUT_MSG, mode, by, refName);
        } catch (Exception e) {
            LOG.warn("Failed {} - {} -> {} EX: {}", mode, refName, by, e.getMessage());
            errorNote = String.format(ELEMS_EX_MSG, e.getClass().getSimpleName(), mode, by, refName);
        }
        return null;
    }

    @Deprecated
        // TODO: do we want to even use this?  delete if not.
    public static <T> T WaitElement(ExpectedCondition<T> condition, By by, int time) {
        try {
            return new WebDriverWait(driver, Duration.ofSeconds(time)).until(condition);
        } catch (Exception e) {
            return null;
        }
    }

    @Deprecated
        // TODO: do we want to even use this?  delete if not.
    public static WebElement elementToBePresent(By by, String refName) {
        return elementsToBe(ExpectedConditions.presenceOfElementLocated(by), "present", by, refName);
    }

    @Deprecated
        // TODO: do we want to even use this?  delete if not.
    public static WebElement elementToBeVisible(By by, String refName) {
        return elementsToBe(ExpectedConditions.visibilityOfElementLocated(by), "visible", by, refName);
    }

    @Deprecated
        // TODO: do we want to even use this?  delete if not.
    public static WebElement elementToBeClickable(By by, String refName) {
        return elementsToBe(ExpectedConditions.elementToBeClickable(by), "clickable", by, refName);
    }

    @Deprecated
        // TODO: do we want to even use this?  delete if not.
    public static boolean elementToBeNotVisible(By by, String refName) {
        Boolean ok = elementsToBe(ExpectedConditions.invisibilityOfElementLocated(by), "invisible", by, refName);
        // The wait yields Boolean, and null from a failed wait is turned into false.
        return ok != null ? ok : false;
    }

    @Deprecated
        // TODO: do we want to even use this?  delete if not.
    public static List<WebElement> elementsToBePresent(By by, String refName) {
        return elementsToBe(ExpectedConditions.presenceOfAllElementsLocatedBy(by), "present", by, refName);
    }

    @Deprecated
        // TODO: do we want to even use this?  delete if not.
    public static List<WebElement> elementsToBeVisible(By by, String refName) {
        return elementsToBe(ExpectedConditions.visibilityOfAllElementsLocatedBy(by), "visible", by, refName);
    }

    @Deprecated
        // TODO: do we want to even use this?  delete if not.
    public static WebElement WaitElementPresence(By by, int time) {
        return WaitElement(ExpectedConditions.presenceOfElementLocated(by), by, time);
    }

    @Deprecated
        // TODO: do we want to even use this?  delete if not.
    public static WebElement WaitElementVisibility(By by, int time) {
        return WaitElement(ExpectedConditions.visibilityOfElementLocated(by), by, time);
    }

    @Deprecated
        // TODO: do we want to even use this?  delete if not.
    public static boolean WaitElementInvisibility(By by, int time) {
        try {
            // Only a timeout is caught here, so other exceptions from the wait reach the caller.
            return new WebDriverWait(driver, Duration.ofSeconds(time))
                    .until(ExpectedConditions.invisibilityOfElementLocated(by));

        } catch (TimeoutException e) {
            LOG.info("The element didn't turn invisible after the specified time out period {}", by);
            return false;
        }
    }

    @Deprecated
        // TODO: do we want to even use this?  delete if not.
    public static WebElement WaitElementClickability(By by, int time) {
        return WaitElement(ExpectedConditions.elementToBeClickable(by), by, time);
    }

    @Deprecated
        // TODO: do we want to even use this?  delete if not.
    public static List<WebElement> WaitElementsPresence(By by, int time) {
        return WaitElement(ExpectedConditions.presenceOfAllElementsLocatedBy(by), by, time);
    }

    @Deprecated
        // TODO: do we want to even use this?  delete if not.
    public static List<WebElement> WaitElementsVisibility(By by, int time) {
        return WaitElement(ExpectedConditions.visibilityOfAllElementsLocatedBy(by), by, time);
    }


    public static boolean SwitchToFrame(By frameBy, String frameRef) {
        try {
            // Frame lookup goes through the shared wait, so a missing frame fails after
            // Constants.TIMEOUT seconds and leaves errorNote set.
            WebElement frame = elementToBePresent(frameBy, frameRef);
            if (frame == null) {
                return false;
            }
            // The field takes the driver returned by the switch, which is then focused on the
            // frame for all later helpers.
            driver = driver.switchTo().frame(frame);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public static boolean SwitchToMainFrame() {
        try {
            // Under the WebDriver standard, parentFrame at top level stays there, so ten calls
            // reach the main document from up to ten nested frames; the loop stops early only on
            // an exception.
            for (int i = 0; i < 10; i++) {
                driver = driver.switchTo().parentFrame();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Deprecated
    //	DEBT
    public static boolean FillSelectOption(PageElement select, PageElement optionList, String option) {
        // Opens the select, and only if that click worked, picks the option whose text matches.
        return select.tryClick() && optionList.clickByText(option);
    }

    @Deprecated
    //	DEBT
    public static boolean FillSelectOptionJS(PageElement select, PageElement optionList, String option) {
        // Same steps as FillSelectOption: click the select, then the option by text.
        return select.tryClick() && optionList.clickByText(option);
    }

    @Deprecated
    //	DEBT
    public static boolean ClickElementJS(WebElement elem) {
        return ClickElementJS(elem, true);
    }

    /**
     * Used to highlight and click an element using Javascript
     *
     * @param elem       The element you want to click
     * @param withScroll Boolean to set if you want to scroll to the element
     * @return true if the click script ran
     */
    @Deprecated
    //	DEBT
    public static boolean ClickElementJS(WebElement elem, boolean withScroll) {
        // Null element or a failed scroll returns false without clicking; the click itself runs as
        // a script, so it also returns false when JavaScript is disabled.
        if (elem != null) {
            boolean scrollOk = true;
            if (withScroll) {
                scrollOk = ScrollToElement(elem);
            }

            if (scrollOk) {
                boolean ok = ExecuteJavascript("arguments[0].click();", elem);
                Util.Wait(ACTION_WAIT);
                return ok;
            }
        }
        return false;
    }

    /**
     * Used to click an element
     *
     * @param elem The element you want to click
     * @return true if the element was clicked
     */
    @Deprecated
        // DEBT
    public static boolean ClickElement(WebElement elem) {
        return ClickElement(elem, true);
    }

    /**
     * Used highlight and click an element
     *
     * @param elem       The element you want to click
     * @param withScroll Boolean to set if you want to scroll to the element
     * @return true if the element was clicked
     */
    @Deprecated
        // DEBT
    public static boolean ClickElement(WebElement elem, boolean withScroll) {
        // ScrollToElement handles null itself, so calling it before the null check is harmless.
        if (withScroll) {
            ScrollToElement(elem);
        }

        if (elem != null) {
            try {
                // Highlighting runs before the native click, adding about two short flashes of
                // delay.
                highlightElement(elem);
                elem.click();
                Util.Wait(ACTION_WAIT);
                return true;
            } catch (StaleElementReferenceException e) {
                LOG.error("StaleElementReferenceException... what are you trying to do?");
                return false;
            } catch (Exception e) {
                LOG.error("Click failed on WebElement {}", e.getMessage());
            }
        }
        return false;
    }

    /**
     * Returns false on non-mobile drivers, where nothing is cleared; SetInputBox ignores that
     * result and clears with clear() afterwards.
     */
    public static boolean ClearInputBoxMobile(WebElement inpBox) {
        if (inpBox == null) {
            return false;
        }

        // ad-hoc clearing logic for mobile devices
        if(getDriverType().isMobile()){
            try {
                LOG.debug("Clearing input box...");
                // The current text is read before focusing so its length fixes how many backspaces
                // are sent, e.g. "abc" gives three.
                String text = inpBox.getText();
                inpBox.click();
                // delete character by character
                for(char c: text.toCharArray()){
                    inpBox.sendKeys("\b");
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    @Deprecated
        // DEBT
    public static boolean SetInputBox(WebElement inpBox, String text, boolean withEnter, int enterDelayMill) {
        // Steps run in order: highlight, mobile backspace clearing, two clear() calls, a short
        // pause, typing, and an optional Enter after an extra enterDelayMill pause; any exception
        // is logged and gives false.
        if (inpBox != null) {
            try {
                highlightElement(inpBox);
                ClearInputBoxMobile(inpBox);
                inpBox.clear();
                // Clear again in case the input modifies itself after the first clear
                inpBox.clear();
                Util.Wait(100);
                inpBox.sendKeys(text);
                Util.Wait(ACTION_WAIT);
                if (withEnter) {
                    Util.Wait(enterDelayMill);
                    inpBox.sendKeys(Keys.ENTER);
                    Util.Wait(ACTION_WAIT);
                }

                return true;
            } catch(Exception e){
                LOG.warn("Cannot send keys to input box: {}", e.getClass().getSimpleName());
            }
        }
        return false;
    }

    @Deprecated
        // DEBT
    public static boolean ScrollToElement(WebElement elm) {
        if (elm == null) {
            return false;
        }

        // On mobile, Android and iOS move the pointer to the element with Actions; any other
        // mobile type returns true without moving.
        if (getDriverType().isMobile()) {
            LOG.info("Mobile scrolling....");
            if (getDriverType().equals(DriverType.ANDROID)) {
                Actions actions = new Actions(driver);
                actions.moveToElement(elm).perform();
            } else if (getDriverType().equals(DriverType.IOS)) {
                Actions actions = new Actions(driver);
                actions.moveToElement(elm).perform();
            }
            return true;
        }

        // scrollIntoView(true) puts the element at the top of the viewport, then the page scrolls
        // back 250 pixels so the element sits that far below the top; true is returned whatever
        // the scripts report.
        ExecuteJavascript("arguments[0].scrollIntoView(true);", elm);
        ExecuteJavascript("window.scrollBy(0, -250);"); // scroll up 250 pixels from the current position
        Util.Wait(ACTION_WAIT);
        return true;
}

    @Deprecated
        // DEBT
    public static String GetElementText(WebElement elm) {
        return GetElementText(elm, true);
    }

    @Deprecated
        // DEBT
    public static String GetElementText(WebElement elm, boolean withScroll) {
        // Returns trimmed visible text, or null when the element is null.
        if (withScroll) {
            ScrollToElement(elm);
        }

        if (elm != null) {
            highlightElement(elm);
            return elm.getText().trim();
        }
        return null;
    }

    @Deprecated
        // DEBT
    public static String GetElementName(WebElement elm) {
        if (elm != null) {
            highlightElement(elm);
            // Reads the attribute "Name"; a missing attribute stays null and any other value is
            // trimmed.
            String name = elm.getAttribute("Name");
            return name == null ? null : name.trim();
        }
        return null;
    }

    @Deprecated
        // TODO: do we want to even use this?  delete if not.
    public static boolean HoverElement(WebElement elm) {
        return HoverElement(elm, true);
    }

    @Deprecated
        // DEBT
    public static boolean HoverElement(WebElement elm, boolean withScroll) {
        if (elm != null) {
            // Builds a bubbling, non-cancelable mouseover event and dispatches it on the element,
            // falling back to fireEvent where createEvent is absent.
            String mouseOverScript = "if(document.createEvent){var evObj = document.createEvent('MouseEvents');"
                    + "evObj.initEvent('mouseover',true, false); arguments[0].dispatchEvent(evObj);} "
                    + "else if(document.createEventObject) { arguments[0].fireEvent('onmouseover');}";

            if (withScroll) {
                ScrollToElement(elm);
            }

            return ExecuteJavascript(mouseOverScript, elm);
        }

        return false;
    }

    @Deprecated
        // DEBT
    public static void highlightElement(WebElement element) {
        // Skips entirely for a null element or when JavaScript is disabled, so callers can always
        // call it.
        if (element == null || AutomixArgs.isJsDisabled()) {
            // TODO: implement non js logic
            return;
        }

        // The inline style is saved first so each flash can put the element back to its earlier
        // look.
        String oldStyle = element.getAttribute("style");
        // Two cycles of red outline then restore, about 300 units of Util.Wait in total.
        for (int i = 0; i < 2; i++) {
            ExecuteJavascript("arguments[0].style.outline='2px solid red'", element);
            Util.Wait(100);
            // restore the previous style, passed as an argument rather than spliced into the script
            ExecuteJavascript("arguments[0].style=arguments[1]", element, oldStyle);
            Util.Wait(50);
        }
    }

    public static boolean isPageVisible() {

        return false;
    }

    public static Alert switchToAlert() {
        return driver.switchTo().alert();
    }

    @Deprecated
        // DEBT
    public static void robotPasteString(String text) throws AWTException {
        // Places the text on the system clipboard and presses Ctrl+V through the operating system,
        // so it pastes into whatever window has OS focus and needs a desktop session rather than a
        // WebDriver call.
        StringSelection stringSelection = new StringSelection(text);
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        clipboard.setContents(stringSelection, stringSelection);
        Robot robot = new Robot();
        robot.keyPress(KeyEvent.VK_CONTROL);
        robot.keyPress(KeyEvent.VK_V);
        robot.keyRelease(KeyEvent.VK_V);
        robot.keyRelease(KeyEvent.VK_CONTROL);
    }

    @Deprecated
        // DEBT
    public static void robotTypeString(String text) throws AWTException {
        // Only the key for each character is pressed and released, with no modifier keys, and
        // Util.Wait(ACTION_WAIT) runs between characters.
        Robot robot = new Robot();
        for (int i = 0; i < text.length(); i++) {
            robot.keyPress(KeyEvent.getExtendedKeyCodeForChar(text.charAt(i)));
            robot.keyRelease(KeyEvent.getExtendedKeyCodeForChar(text.charAt(i)));
            // pause between keystrokes
            Util.Wait(ACTION_WAIT);
        }
    }

    public static String getPagePath() throws URISyntaxException {
        URI uri = new URI(CommonPage.getDriver().getCurrentUrl());
        String path = uri.getPath();
        // An empty or root path becomes "/index" so the result is never empty.
        if (path == null || path.isEmpty() || path.equals("/")) path = "/index";
        // Slashes turn into underscores and one leading underscore is dropped, e.g. "/shop/cart"
        // gives "shop_cart" and "/" gives "index".
        path = path.replace("/", "_");
        // wipe out leading underscore
        return path.startsWith("_") ? path.substring(1) : path;
    }

    public static boolean pressBack() {
        try {
            // Any navigation error is logged with its stack trace and reported as false.
            driver.navigate().back();
        } catch (Exception e) {
            LOG.error("Cannot navigate back", e);
            return false;
        }
        return true;
    }

}
