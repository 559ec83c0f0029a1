/*
 * Wraps one page element as a description plus locators keyed by platform name, and turns each
 * user action into a wait-then-act call on a helper shared by all instances. Every action first
 * resolves its locator through getCustomBy, which picks the entry for the current driver name or
 * falls back to the DEFAULT one set by the constructor. The helper then waits for the element in
 * the state the action needs, such as present, visible or clickable, and acts on it. Methods named
 * try..., is... and most others report the outcome as a boolean, while click and rightClick fail
 * the running TestNG assertion instead.
 */
package ta.entities.elements;

import io.appium.java_client.PerformsTouchActions;
import io.appium.java_client.TouchAction;
import io.appium.java_client.touch.offset.PointOption;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.Assert;

import ta.common.CommonPage;
import ta.entities.AutomixArgs;

public class PageElement {

	private static final Logger LOG = LoggerFactory.getLogger(PageElement.class);

	private String description;
	/**
	 * Keys are looked up against the upper-cased platform name; the constructors always store a
	 * DEFAULT entry, and the setters below add overrides.
	 */
	private Map<String, CustomBy> bys = new HashMap<>();

	/**
	 * Static, so a replacement set through setPageElementHelper takes effect for every PageElement
	 * at once.
	 */
	private static PageElementHelper pageElementHelper = new PageElementHelper();


	public static PageElementHelper getPageElementHelper() {
		return pageElementHelper;
	}

	public static void setPageElementHelper(PageElementHelper pageElementHelper) {
		PageElement.pageElementHelper = pageElementHelper;
	}

	public PageElement(String description, By by) {
		this.description = description;
		// The plain By is wrapped in a CustomBy with a null first argument.
		this.bys.put("DEFAULT", new CustomBy(null, by));
	}

	public PageElement(String description, CustomBy customBy) {
		this.description = description;
		this.bys.put("DEFAULT", customBy);
	}

	public boolean clickByText(String text) {
		return clickByText(text, null);
	}
	
	/**
	 * Walks the visible matches in order and clicks the first whose text, after the optional
	 * transformer, equals text ignoring case. It returns false when the helper gives null or
	 * nothing matches, and text must not be null. For example, a transformer of String::trim lets
	 * " Save " match "save".
	 */
	public boolean clickByText(String text, Function<String, String> textTransformer) {
		List<WebElement> elems = pageElementHelper.elementsToBeVisible(getBy(), description);
		if (elems != null) {
			for (WebElement elem : elems) {
				String actualText = pageElementHelper.GetElementText(elem, false);
				
				String transformedText = textTransformer != null ? textTransformer.apply(actualText) : actualText;
				
				if (text.equalsIgnoreCase(transformedText)) {
					return pageElementHelper.ClickElement(elem, false);
				}
			}
		}
		return false;
	}

	public boolean isPresent() {
		// The no-argument wait overloads all pass 10 as the timeout to the helper.
		return isPresent(10);
	}
	
	public boolean isPresent(int timeout) {
		WebElement elem = pageElementHelper.WaitElementPresence(getBy(), timeout);
		// The element reaches highlightElement before the null check, so a missed lookup also gets
		// there.
		pageElementHelper.highlightElement(elem);
		return elem != null;
	}

	public boolean isVisible() {
		return isVisible(10);
	}
	
	public boolean isVisible(int timeout) {
		WebElement elem = pageElementHelper.WaitElementVisibility(getBy(), timeout);
		pageElementHelper.highlightElement(elem);
		return elem != null;
	}

	public boolean isInvisible() {
		return isInvisible(10);
	}
	
	public boolean isInvisible(int timeout) {
		return pageElementHelper.WaitElementInvisibility(getBy(), timeout);
	}

	public boolean isClickable() {
		return isClickable(10);
	}
	
	public boolean isClickable(int timeout) {
		return pageElementHelper.WaitElementClickability(getBy(), timeout) != null;
	}

	public boolean clickJS() {
		return clickJS(true);
	}
	
	public boolean clickJS(boolean withScroll) {
		// Waits only for presence before the script click, unlike tryClick, which waits for
		// clickability.
		return pageElementHelper.ClickElementJS(pageElementHelper.elementToBePresent(getBy(), description), withScroll);
	}

	public boolean tryClick() {
		return tryClick(true);
	}

	public boolean tryClick(boolean withScroll) {
		return pageElementHelper.ClickElement(pageElementHelper.elementToBeClickable(getBy(), description), withScroll);
	}

	public void click() {
		click(true);
	}

	/**
	 * Same lookup as tryClick, but a false result fails the assertion with the description in its
	 * message.
	 */
	public void click(boolean withScroll) {
		Assert.assertTrue(
				pageElementHelper.ClickElement(pageElementHelper.elementToBeClickable(getBy(), description), withScroll),
				"Cannot click " + description);
	}

	/**
	 * visible picks the wait: clickability when true, mere presence when false.
	 */
	public boolean tryClick(boolean withScroll, boolean visible) {
		WebElement elem;
		if (visible) {
			elem = pageElementHelper.elementToBeClickable(getBy(), description);
		} else {
			elem = pageElementHelper.elementToBePresent(getBy(), description);
		}
		return pageElementHelper.ClickElement(elem, withScroll);
	}
	public boolean tryClickCoordinates() {
		// Only mobile driver types are handled; other drivers return false without any lookup.
		if(CommonPage.getDriverType().isMobile()) {
			try {
				WebElement elm = pageElementHelper.elementToBePresent(getBy(), getDescription());
				if(elm == null) {
					return false;
				}
				// tap the centre of the element
				int x = elm.getRect().getWidth()/2+elm.getLocation().getX();
				// For a rect 100 high at y=300 this gives 100/2+300 = 350; the x line does the
				// same with the width, and integer division drops the half pixel on odd sizes.
				int y = elm.getRect().getHeight()/2+elm.getLocation().getY();
				PointOption p = PointOption.point(x,y);
				// The driver is cast to PerformsTouchActions; if that cast fails, the catch below
				// logs it and returns false.
				new TouchAction((PerformsTouchActions) CommonPage.getDriver()).tap(p).perform();
				return true;
			}catch(Exception e) {
				LOG.error("Cannot click by coordinates", e);
				return false;
			}
		}else {
			return false;
		}
	}

	public void rightClick() {
		rightClick(true);
	}

	public void rightClick(boolean withScroll) {
		Assert.assertTrue(pageElementHelper
				.RightClickElement(pageElementHelper.elementToBeClickable(getBy(), description), withScroll),
				"Cannot click " + description);
	}

	public boolean tryRightClick() {
		return tryRightClick(true);
	}

	public boolean tryRightClick(boolean withScroll) {
		return pageElementHelper.RightClickElement(pageElementHelper.elementToBeClickable(getBy(), description), withScroll);
	}

	/**
	 * The shorter overloads default withEnter to false and the enter delay to 0.
	 */
	public boolean fillText(String text) {
		return fillText(text, false, 0);
	}

	public boolean fillText(String text, boolean withEnter) {
		return fillText(text, withEnter, 0);
	}

	public boolean fillText(String text, boolean withEnter, int enterDelayMill) {
		return pageElementHelper.SetInputBox(pageElementHelper.elementToBeVisible(getBy(), description), text, withEnter, enterDelayMill);
	}

	/**
	 * The extra clean flag is passed to the five-argument helper overload.
	 */
	public boolean fillText(String text, boolean withEnter, int enterDelayMill, boolean clean) {
		return pageElementHelper.SetInputBox(pageElementHelper.elementToBeVisible(getBy(), description), text, withEnter, enterDelayMill, clean);
	}

	public boolean scrollTo() {
		return pageElementHelper.ScrollToElement(pageElementHelper.elementToBePresent(getBy(), description));
	}

	public String getText() {
		return getText(false);
	}
	
	public String getName() {
		return pageElementHelper.GetElementName(pageElementHelper.elementToBePresent(getBy(), description));
	}
	
	public String getAttribute(String attribute) {
		return pageElementHelper.GetElementAttribute(pageElementHelper.elementToBePresent(getBy(), description),attribute);
	}

	public String getText(boolean visible) {
		// visible chooses both the wait, visibility or presence, and the flag passed to
		// GetElementText.
		return pageElementHelper.GetElementText(visible ? pageElementHelper.elementToBeVisible(getBy(), description) : pageElementHelper.elementToBePresent(getBy(), description), visible);
	}

	public boolean hover() {
		return pageElementHelper.HoverElement(pageElementHelper.elementToBeVisible(getBy(), description), true);
	}

	public boolean hover(boolean withScroll) {
		return pageElementHelper.HoverElement(pageElementHelper.elementToBeVisible(getBy(), description), withScroll);
	}
	
	public boolean switchTo() {
		return pageElementHelper.SwitchToFrame(getBy(), description);
	}

	public By getBy() {
		return getCustomBy().getBy();
	}
	
	public CustomBy getCustomBy() {
		// driver names of the form PREFIX_PLATFORM select by the part after the underscore
		String platform = AutomixArgs.getDriverName().toUpperCase(); 
		if(platform.contains("_")) { 
			// For mobile_android this keeps ANDROID, the key setAndroidBy uses; for a_b_c only B
			// is kept.
			platform = platform.split("_")[1]; 
		}
		if (bys.containsKey(platform)) {
			LOG.debug("Using platform specific by: {}", platform);
			return bys.get(platform);
		}
		// Used whenever no override exists for the resolved platform.
		return bys.get("DEFAULT");
	}

	/**
	 * The key must be upper case to be found, because getCustomBy looks up the upper-cased
	 * platform.
	 */
	public void setCustomBy(String platform, CustomBy customBy) {
		bys.put(platform, customBy);
	}
	
	public void setIosBy(CustomBy customBy) {
		bys.put("IOS", customBy);
	}
	
	public void setAndroidBy(CustomBy customBy) {
		bys.put("ANDROID", customBy);
	}
	
	public void setChromeBy(CustomBy customBy) {
		bys.put("CHROME", customBy);
	}
	
	public void setFirefoxBy(CustomBy customBy) {
		bys.put("FIREFOX", customBy);
	}
	
	public void setIEBy(CustomBy customBy) {
		bys.put("IE", customBy);
	}

	public String getDescription() {
		return description;
	}

	public boolean isSelected() {
		WebElement element = pageElementHelper.elementToBePresent(getBy(), description);
		if(element == null) {
			return false;
		}
		// When aria-selected is present it decides the answer, and any value other than "true"
		// (case ignored) counts as false; otherwise WebElement.isSelected is used.
		String isSelected = element.getAttribute("aria-selected");
		if(isSelected != null) {
			return Boolean.parseBoolean(isSelected);
		}else
		return element.isSelected();
	}

}
