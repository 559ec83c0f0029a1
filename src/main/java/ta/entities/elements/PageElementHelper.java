/*
 * Wraps Selenium WebDriver waits and element actions (click, right-click, hover, type, read text
 * or attributes, scroll, run JavaScript) so that failures come back as null or false instead of
 * exceptions. Waits either use a fresh WebDriverWait on CommonPage's shared driver with a timeout
 * in seconds (the WaitElement family, which only logs) or CommonPage's shared wait (the
 * elementsToBe family, which also records errorNote). Most actions scroll the element into view,
 * flash a red outline when highlighting is on, act, then pause ACTION_WAIT milliseconds. Steps
 * that go through ExecuteJavascript do nothing when AutomixArgs reports JavaScript disabled, while
 * the robot methods drive the operating system keyboard through AWT.
 */
package ta.entities.elements;

import java.awt.AWTException;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.time.Duration;
import java.util.List;
import java.util.Optional;

import org.openqa.selenium.By;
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

import ta.common.CommonPage;
import ta.entities.AutomixArgs;
import ta.entities.Util;
import ta.utilities.Constants;

public class PageElementHelper {
  
  private static final Logger LOG = LoggerFactory.getLogger(PageElementHelper.class); 
  
  /**
   * Pause in milliseconds passed to Util.Wait after most actions and after each character typed by
   * robotTypeString.
   */
  private final int ACTION_WAIT = 200;
  
  /**
   * Used by elementsToBe when the wait throws something other than a timeout; arguments in order
   * are the exception's simple class name, the mode word, the locator and the reference name.
   */
  private final String ELEMS_EX_MSG = "Exception '%s' while looking for %s element for %s<br>[Reference: %s]";
  /**
   * Used by elementsToBe on a timeout; arguments are the mode word, the locator and the reference
   * name.
   */
  private final String ELEMS_TOUT_MSG = "No %s elements for %s<br>[Elements Reference: %s]";

  /**
   * When false, highlightElement(WebElement) returns at once; changed only through
   * enableHighlight.
   */
  private boolean highlightEnabled = true;
  
  private String notes = "";
  public String getNotes() {
    return notes;
  }

  /**
   * Set by elementsToBe on each failure and never cleared on success, so it can describe an
   * earlier call.
   */
  private String errorNote = "";
  public String getErrorNote() {
    return errorNote;
  }

  private WebElement lastElement = null;
  
  /**
   * Builds a new wait on every call; time is in seconds.
   */
  protected Wait<WebDriver> generateWait(int time)
  {
    return new WebDriverWait(CommonPage.getDriver(), Duration.ofSeconds(time));
  }
  
  protected Wait<WebDriver> generateWait() {
    return generateWait(Constants.TIMEOUT);
  }
  
  /**
   * Every exception, timeout or otherwise, is logged at info level and turned into null, so
   * callers cannot tell a timeout from a driver error; by is used only in the log message.
   */
  protected <T> T WaitElement(ExpectedCondition<T> condition, By by, int time)
  {
    try {
      return generateWait(time).until(condition);
    }
    catch (Exception e) {
      LOG.info("No element present for {} in {} seconds", by, time);      
      return null;
    }
  }

  /**
   * Only TimeoutException is caught here, so other driver exceptions reach the caller; true means
   * the element is hidden or absent.
   */
  public boolean WaitElementInvisibility(By by, int time)
  {
    try {
      return generateWait(time).until(ExpectedConditions.invisibilityOfElementLocated(by));
    }
    // The element didn't turn invisible after the specified time out period
    catch (TimeoutException e) {
      LOG.info("The element didn't turn invisible after the specified time out period {}", by);
      return false;
    }
  }
  
  /**
   * Waits on CommonPage's shared wait, so its timeout is whatever that wait holds. Example:
   * elementToBeVisible(By.id("x"), "Login") timing out sets errorNote to "No visible elements for
   * By.id: x<br>[Elements Reference: Login]" and returns null.
   */
  public <T> T elementsToBe(ExpectedCondition<T> condition, String mode, By by, String refName){
    T elems;
    
    try {
      elems = CommonPage.getWait().until(condition);
      
      }
      catch (TimeoutException e) {
        LOG.warn("Failed {} - {} -> {}", mode, refName, by);
        errorNote = String.format(ELEMS_TOUT_MSG, mode, by, refName);
        return null;
      }
      catch (Exception e) {
        LOG.warn("Failed {} - {} -> {} EX: {}", mode, refName, by, e.getMessage());
        errorNote = String.format(ELEMS_EX_MSG, e.getClass().getSimpleName(), mode, by, refName);
        return null;
      }
       
      return elems;
  }
  

  public List<WebElement> elementsToBeVisible(By by, String refName){
    return elementsToBe(ExpectedConditions.visibilityOfAllElementsLocatedBy(by), "visible", by, refName);
  }

  public WebElement getCurrentElement() {
    return lastElement;
  }

  /**
   * False for a null element or any sendKeys failure; on success waits ACTION_WAIT before
   * returning true.
   */
  public boolean SendKeys(WebElement elem, Keys...keys) {
    if(elem==null)
      return false;
    
    try
    {
      elem.sendKeys(keys);
      Util.Wait(ACTION_WAIT);
      return true;
    }
    catch(Exception e)
    {
      LOG.error("Cannot send enter key to element", e);
      return false;
   
    }
  }
  
  public boolean SendEnter(WebElement elem) {
    return SendKeys(elem, Keys.ENTER);
  }

  /**
   * Reads the DOM parent through JavaScript; null when JavaScript is disabled, and exceptions from
   * executeScript are not caught here.
   */
  public WebElement GetParent(WebElement currentElement) {

    if (AutomixArgs.isJsDisabled())
    {
      LOG.warn("JavaScript is disabled!");
      return null;
    }
    
    JavascriptExecutor jse = ((JavascriptExecutor) CommonPage.getDriver());
    
      return (WebElement) jse.executeScript("return arguments[0].parentElement;", currentElement);

  }

  /**
   * Unlike ExecuteJavascript, does not check the JavaScript-disabled switch before running the
   * script.
   */
  public boolean ExecuteScript(String script, Object...args) {
    try
    {
      JavascriptExecutor jse = ((JavascriptExecutor) CommonPage.getDriver());
      
      jse.executeScript(script, args);
      
      return true;

    }
    catch(Exception e) {
      LOG.error("Cannot execute script", e);
      return false;
   
    }
    
  }

  /**
   * Returns false without running anything when JavaScript is disabled; a stale element argument
   * is logged separately at warn level.
   */
  public boolean ExecuteJavascript(String script, Object...args) {
    
    if (AutomixArgs.isJsDisabled())
      return false;
    
    try
    {
      JavascriptExecutor jse = ((JavascriptExecutor) CommonPage.getDriver());
      
      jse.executeScript(script, args);
      
      return true;
   
    }
    catch(StaleElementReferenceException sere) {
      LOG.warn("The item is not attached anymore, what are you trying to do...?");
      return false;
    }
    catch(Exception e)
    {
      LOG.error("Cannot execute javascript", e);
      return false;
   
    }
  }
  public WebElement elementToBePresent(By by, String refName) {
    return elementsToBe(ExpectedConditions.presenceOfElementLocated(by), "present", by, refName);
  }
  
  public WebElement elementToBeVisible(By by, String refName) {
    return elementsToBe(ExpectedConditions.visibilityOfElementLocated(by), "visible", by, refName);
  }

  public WebElement elementToBeClickable(By by, String refName) {
    return elementsToBe(ExpectedConditions.elementToBeClickable(by), "clickable", by, refName);
  }

  public boolean elementToBeNotVisible(By by, String refName) {
    // The invisibility condition yields a Boolean, and a failed wait yields null, which is mapped
    // to false.
    Boolean ok = elementsToBe(ExpectedConditions.invisibilityOfElementLocated(by), "invisible", by, refName);
    return ok!=null?ok.booleanValue():false;
  }

  public List<WebElement> elementsToBePresent(By by, String refName) {
    return elementsToBe(ExpectedConditions.presenceOfAllElementsLocatedBy(by), "present", by, refName);
  }

  public WebElement WaitElementPresence(By by, int time)
  {
    return WaitElement(ExpectedConditions.presenceOfElementLocated(by), by, time);
  }
  
  public WebElement WaitElementVisibility(By by, int time)
  {
    return WaitElement(ExpectedConditions.visibilityOfElementLocated(by), by, time);
  }

  
  /**
   * Puts text on the system clipboard and presses Ctrl+V, so the paste lands wherever the
   * operating system keyboard focus is, not in a chosen element.
   */
  public void robotPasteString(String text) throws AWTException {

    StringSelection stringSelection = new StringSelection(text);
    Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
    clipboard.setContents(stringSelection, stringSelection);

    Robot robot = new Robot();
    robot.keyPress(KeyEvent.VK_CONTROL);
    robot.keyPress(KeyEvent.VK_V);
    robot.keyRelease(KeyEvent.VK_V);
    robot.keyRelease(KeyEvent.VK_CONTROL);

  }

  /**
   * Each character is sent as one key code from getExtendedKeyCodeForChar with no modifier keys
   * pressed, and ACTION_WAIT is paid per character, so ten characters take at least two seconds.
   */
  public void robotTypeString(String text) throws AWTException {

    Robot robot = new Robot();
    for(int i=0; i<text.length(); i++) {
      robot.keyPress(KeyEvent.getExtendedKeyCodeForChar(text.charAt(i)));
      robot.keyRelease(KeyEvent.getExtendedKeyCodeForChar(text.charAt(i)));
      Util.Wait(ACTION_WAIT);
    }
  }
  
  public boolean HoverElement(WebElement elm)
  {
    return HoverElement(elm, true);
  }
  
  public boolean HoverElement(WebElement elm, boolean withScroll)
  {
    // Dispatches a synthetic mouseover DOM event instead of moving the pointer; the fireEvent
    // branch covers browsers without document.createEvent.
    String MOUSE_OVER_SCRIPT = "if(document.createEvent){var evObj = document.createEvent('MouseEvents');evObj.initEvent('mouseover',true, false); arguments[0].dispatchEvent(evObj);} else if(document.createEventObject) { arguments[0].fireEvent('onmouseover');}";
    if(elm!=null) 
    {
      
      if(withScroll)
        ScrollToElement(elm);
      
      // Result is ExecuteJavascript's, so false when JavaScript is disabled or the script throws.
      return ExecuteJavascript(MOUSE_OVER_SCRIPT, elm);
    }
    else
      return false;
  
  }


  public void highlightElement(WebElement element) {
    if(element==null || AutomixArgs.isJsDisabled())
      return;

    if(!highlightEnabled)
      return;
    
    // If getAttribute returns null the Optional is empty and the element is not flashed.
    Optional<String> oldStyle = Optional.ofNullable(element.getAttribute("style"));
    
    oldStyle.ifPresent(old -> highlightElement(element, old));
  
  }

  /**
   * Two rounds of red outline then saved style, about 300 ms in all, ending with the saved style
   * restored; calling this form directly skips the null and highlightEnabled checks.
   */
  public void highlightElement(WebElement element, String oldStyle) {
    for (int i = 0; i < 2; i++) 
    {
      ExecuteJavascript("arguments[0].style.outline='2px solid red'", element);
      Util.Wait(100);
      // The old style is passed as an argument so quotes in it cannot break the script
      ExecuteJavascript("arguments[0].style=arguments[1]", element, oldStyle);
      Util.Wait(50);
    }
  }

  public String GetElementText(WebElement elm)
  {
    return GetElementText(elm, true);
  }
  
  public String GetElementText(WebElement elm, boolean withScroll)
  {
    // Scrolling happens before the null check, which is harmless because ScrollToElement returns
    // false for null.
    if(withScroll)
      ScrollToElement(elm);

    if(elm!=null) 
    {
      highlightElement(elm);
      return elm.getText().trim();
    }
    else
      return null;
  
  }

  public String GetElementAttribute(WebElement elm, String attribute)
  {
    if(elm!=null) 
    {
      highlightElement(elm);
      String value = elm.getAttribute(attribute);
      // getAttribute can return null, so the value is trimmed only when present.
      return value == null ? null : value.trim();
    }
    else
      return null;
  
  }
  
  public String GetElementName(WebElement elm)
  {
    if(elm!=null) 
    {
      highlightElement(elm);
      // Reads the attribute spelled "Name", and a missing attribute is returned as null.
      String name = elm.getAttribute("Name");
      return name == null ? null : name.trim();
    }
    else
      return null;
  
  }

  /**
   * Scrolls the element to the top of the viewport, then up 250 pixels so it sits below the top
   * edge. Returns true for any non-null element, even when JavaScript is disabled and nothing
   * scrolled.
   */
  public boolean ScrollToElement(WebElement elm)
  {
    if(elm==null)
      return false;
    
    ExecuteJavascript("arguments[0].scrollIntoView(true);", elm);
    ExecuteJavascript("window.scrollBy(0, -250);");
    Util.Wait(ACTION_WAIT);
    return true;
  }
  
  /**
   * Acts only on mobile drivers: taps the box and sends two backspaces per character of its
   * current text, so "abc" gives six; failures print the stack trace and return false.
   */
  public static boolean ClearInputBoxMobile2(WebElement inpBox)
  {
    if(inpBox==null)
      return false;
    
    if(!CommonPage.getDriverType().isMobile()) {
      return false;
    }
    
    try
    {
    LOG.debug("Clearing input box...");
    String text = inpBox.getText();
    inpBox.click();
    
    String bs = "";
    for(char c: text.toCharArray())
      bs = bs + "\b\b";
    
    inpBox.sendKeys(bs);
    
    return true;
   
    }
    catch(Exception e)
    {
      e.printStackTrace();
      return false;
    }
  }


  public boolean SetInputBox(WebElement inpBox, String text, boolean withEnter, int enterDelayMill)
  {
   return  SetInputBox(inpBox, text, withEnter, enterDelayMill, true);
  }

  
  public boolean SetInputBox(WebElement inpBox, String text, boolean withEnter, int enterDelayMill, boolean clean)
  {
    if(inpBox!=null) 
    {
      try
      {
      highlightElement(inpBox);
    
      // an input holds its text in its value, so on the web it is always cleared
      if(clean && (!CommonPage.getDriverType().isMobile() || !inpBox.getText().equals("")))
      {
        if(CommonPage.getDriverType().isMobile()) {
          ClearInputBoxMobile2(inpBox);
        } else {
          // clear is called twice, followed by a 100 ms pause, before typing.
          inpBox.clear();
          inpBox.clear();
           Util.Wait(100);
        }
      }
      
      inpBox.sendKeys(text);
      Util.Wait(ACTION_WAIT);
      
      if(withEnter)
      {
        // enterDelayMill is an extra pause in milliseconds between the typed text and the Enter
        // key.
        Util.Wait(enterDelayMill);
        inpBox.sendKeys(Keys.ENTER);
        Util.Wait(ACTION_WAIT);
      }
      
      return true;
    
      }
      catch(Exception e)
      {
        LOG.warn("Cannot send keys to input box: {}", e.getClass().getSimpleName());
        return false;
      }
    }
    else
      return false;
  
  }

  public WebElement WaitElementClickability(By by, int time)
  {
    return WaitElement(ExpectedConditions.elementToBeClickable(by), by, time);
  }
  
  public List<WebElement> WaitElementsPresence(By by, int time)
  {
    return WaitElement(ExpectedConditions.presenceOfAllElementsLocatedBy(by), by, time);
  }

  public List<WebElement> WaitElementsVisibility(By by, int time)
  {
    return WaitElement(ExpectedConditions.visibilityOfAllElementsLocatedBy(by), by, time);
  }

  public boolean FillSelectOption(PageElement select, PageElement optionList, String option) {
    
    // Short-circuits, so the option list is clicked only if the select was clicked successfully.
    return select.tryClick() && optionList.clickByText(option);
    
  }

  public boolean FillSelectOptionJS(PageElement select, PageElement optionList, String option) {
    
    return select.clickJS() 
        && optionList.clickByText(option);
    
  }

      
  public boolean ClickElementJS(WebElement elem)
  {
    return ClickElementJS(elem, true);
  }

  public boolean ClickElementJS(WebElement elem, boolean withScroll)
  {
    if(elem!=null) 
    {
      boolean scrollOk = true;
      
      // With elem non-null ScrollToElement returns true, so scrollOk only gates the click when
      // scrolling is requested.
      if(withScroll)
        scrollOk = ScrollToElement(elem);
      
      if(scrollOk)
      {
        boolean ok = ExecuteJavascript("arguments[0].click();", elem);
        Util.Wait(ACTION_WAIT);
        return ok;
      }
    }
    
    return false;
  }

  public boolean ClickElement(WebElement elem)
  {
    return ClickElement(elem, true);
  }

  public boolean ClickElement(WebElement elem, boolean withScroll)
  {
    // Scrolling happens before the null check; a null element ends with false.
    if(withScroll)
      ScrollToElement(elem);
    
    if(elem!=null) {
    
      try
      {
      
      highlightElement(elem);
      elem.click();
      Util.Wait(ACTION_WAIT);
      
      return true;
      }
      
      catch(StaleElementReferenceException sere)
       {
         LOG.error("StaleElementReferenceException... what are you trying to do?");
         return false;
       }

      
      catch(Exception e)
      {
        LOG.error("Click failed on WebElement {}", e.getMessage());
        return false;
     
      }
     
    }
    
    return false;
    
  }
  


public boolean RightClickElement(WebElement elem)
{
  return RightClickElement(elem, true);
}

public boolean RightClickElement(WebElement elem, boolean withScroll)
{
  if(withScroll)
    ScrollToElement(elem);
  
  if(elem!=null) {
  
    try
    {
    
    highlightElement(elem);
    // Uses the Actions API for a real context click rather than a script event.
    new Actions(CommonPage.getDriver()).contextClick(elem).perform();
    Util.Wait(ACTION_WAIT);
    return true;
    }
    
    catch(StaleElementReferenceException sere)
     {
       LOG.error("StaleElementReferenceException... what are you trying to do?");
       return false;
     }

    
    catch(Exception e)
    {
      LOG.error("Click failed on WebElement {}", e.getMessage());
      return false;
   
    }
   
  }
  
  return false;
  
}

public void enableHighlight(boolean enabled) {
  highlightEnabled = enabled;
}

/**
 * Delegates to CommonPage, which owns the frame switching.
 */
public boolean SwitchToFrame(By frameBy, String frameRef) {
  return CommonPage.SwitchToFrame(frameBy, frameRef);
}

}
