/*
 * Switches a WebDriver session down through a chain of nested iframes, one level per given
 * locator, and records each level in the shared iFramesMap under keys Frame1 (the top page URL),
 * Frame2 and so on. Each entry method finds the iframe for each level, takes its src, name or id
 * as an identifier, stores it and passes the target depth to switchToFrameFromMap. That method
 * works out the current depth by matching the browser's location against the map. It then climbs
 * to parent frames or steps into child frames through switchToIFrame until it reaches the target,
 * retrying when the result does not match. The lookup helpers return null instead of throwing, and
 * callers treat that as not found.
 */
package ta.utilities;

import java.time.Duration;
import java.util.Iterator;
import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ta.common.CommonPage;

public class iFrameHandler {
	private static final Logger LOGGER = LoggerFactory.getLogger(iFrameHandler.class);

	// Each xpath locates an element that contains the iframe of the next
	// nesting level, given in order from the outermost frame inwards
	public static boolean searchIFrameAndSwitchFromMapUsingXPATH(String... xpath) {
		int level = xpath.length;
		WebDriver driver = CommonPage.getDriver();
		// Frame1 is reset to the page the driver is on now, which is the base that
		// switchToFrameFromMap uses to recognise depth 0.
		iFramesMap.putIFrameURL("Frame1", driver.getCurrentUrl());
		int count = 0;
		int success = 0;
		// The loop goes on only while every earlier level succeeded (success == count), and each
		// xpath is evaluated inside the frame entered at the previous level. A missing container
		// makes getWebElementBy(WebElement, By) return null, which ends the loop.
		while (count < level && success == count && getWebElementBy(getWebElementBy(By.xpath(xpath[count]), 15),
				By.tagName("iframe")) != null) {
			List<WebElement> iframes = getWebElementsBy(
					getWebElementBy(By.xpath(xpath[count]), 15), By.tagName("iframe"));
			for (WebElement iframe : iframes) {
				// The identifier is the src, or the name if src is empty, or the id if both are
				// empty; property records which attribute it came from, so the switch and the
				// later checks compare the right thing.
				String iFrameUrl = iframe.getAttribute("src").trim();
				String property = "src";
				if (iFrameUrl.equals("")) {
					iFrameUrl = iframe.getAttribute("name").trim();
					property = "name";
					if (iFrameUrl.equals("")) {
						iFrameUrl = iframe.getAttribute("id").trim();
						property = "id";
					}
				}
				// An iframe whose identifier contains "blank" is skipped, so the next candidate is
				// tried.
				if (iFrameUrl != null && !iFrameUrl.contains("blank")) {
					// Level count maps to key Frame(count+2) and depth count+1; for example, the
					// first xpath fills Frame2 and asks for depth 1. Only the first iframe that
					// switches successfully counts.
					iFramesMap.putIFrameURL("Frame" + (count + 2), iFrameUrl);
					if (switchToFrameFromMap((count + 1), property, iFrameUrl)) {
						success++;
						break;
					}
				}
			}
			count++;
		}
		// True only when every level was entered; stopping early leaves the driver in whatever
		// frame was last reached.
		return success == level;
	}

	/**
	 * position is a nesting depth where 0 is the top page and depth n has key Frame(n+1). Up to 10
	 * attempts are made, and a WebDriverException ends them with false.
	 */
	public static boolean switchToFrameFromMap(int position, String property, String passedValue) {
		WebDriver driver = CommonPage.getDriver();
		JavascriptExecutor jsExecutor = (JavascriptExecutor) driver;
		int tries = 10;
		while (tries-- > 0) {
			int i = 0;
			try {
				String currentFrame = jsExecutor.executeScript("return document.location.href").toString();
				// i becomes the index of the first map entry whose value the current location
				// contains, or, for name and id, whose value equals passedValue. It is used as the
				// current depth, which holds when the map iterates in Frame-number order. If
				// nothing matches, i ends equal to the map size.
				for (String key : iFramesMap.getFramesMap().keySet()) {
					if (currentFrame.contains(iFramesMap.getFramesMap().get(key))) {
						break;
					} else if (property.equals("name")) {
						if (passedValue.equals(iFramesMap.getFramesMap().get(key))) {
							break;
						}
					} else if (property.equals("id")) {
						if (passedValue.equals(iFramesMap.getFramesMap().get(key))) {
							break;
						}
					}
					i++;
				}
				if (i < iFramesMap.getFramesMap().size()) {
					if (i == position) {
						// do nothing
					} else if (i > position) {
						// Above the target, climb one parent per level; for example, going from
						// depth 3 to depth 1 takes two switchToParent calls.
						for (int j = i; j > position; j--) {
							switchToParent();
						}
					} else {
						// Below the target, enter each deeper frame in turn, using the value
						// stored under Frame(j+1). A failed step is only logged, and the check
						// below decides the result.
						for (int j = i + 1; j <= position; j++) {
							String key = "Frame" + (j + 1);
							String value = iFramesMap.getFramesMap().get(key);
							if (!switchToIFrame(property, value, key)) {
								LOGGER.info("Switch to " + key + " with value " + value + " failed."
										+ "\nTries left = " + tries);
							}
						}
					}
					if (property.equals("src")) {
						currentFrame = jsExecutor.executeScript("return document.location.href").toString();
						// For src, the result is whether the location now contains the stored
						// value for the target depth.
						return (currentFrame.contains(iFramesMap.getFramesMap().get("Frame" + (position + 1))));
					} else if (property.equals("name")) {
						// If an iframe with that name is still found in the current document
						// within 6 seconds, the switch has not taken effect, so the attempt is
						// repeated.
						if (getWebElementsBy(By.xpath("//iframe[@name=\"" + passedValue + "\"]"), 6) != null) {
							continue;
						}
						currentFrame = jsExecutor.executeScript("return document.location.href").toString();
						// The stored name is replaced by the real location, so later depth
						// matching can work from the href.
						iFramesMap.putIFrameURL("Frame" + (position + 1), currentFrame);
						return true;
					} else if (property.equals("id")) {
						if (getWebElementsBy(By.xpath("//iframe[@id=\"" + passedValue + "\"]"), 6) != null) {
							continue;
						}
						currentFrame = jsExecutor.executeScript("return document.location.href").toString();
						iFramesMap.putIFrameURL("Frame" + (position + 1), currentFrame);
						return true;
					}
				} else {
					// The location is unknown to the map, so return to the top page and retry from
					// there, where Frame1 should match.
					switchToDefaultContent();
				}
			} catch (WebDriverException e) {
				LOGGER.warn("Could not switch to frame!");
				return false;
			}
		}
		return false;
	}

	public static void switchToDefaultContent() {
		WebDriver driver = CommonPage.getDriver();
		try {
			driver.switchTo().defaultContent();
		} catch (Exception e) {
			LOGGER.warn("Switch to default content failed");
		}
		LOGGER.info("Switched to default content");
	}

	public static boolean switchToParent() {
		WebDriver driver = CommonPage.getDriver();
		try {
			driver.switchTo().parentFrame();
			return true;
		} catch (WebDriverException e) {
			LOGGER.warn("Could not switch to parent frame!");
			return false;
		}
	}

	/**
	 * Enters the first iframe in the current document whose given attribute contains partialName
	 * and that passes the check for its property; for src, the location must reach the value
	 * stored under frameName. Returns false when no iframe is present, none matches, or a
	 * WebDriverException occurs.
	 */
	public static boolean switchToIFrame(String property, String partialName, String frameName) {
		WebDriver driver = CommonPage.getDriver();
		JavascriptExecutor jsExecutor = (JavascriptExecutor) driver;
		String currentFrame;
		try {
			List<WebElement> iFrame = getWebElementsBy(By.tagName("iframe"));
			if (iFrame == null || iFrame.isEmpty()) {
				return false;
			}
			// iterate over list of iframes
			Iterator<WebElement> it = iFrame.iterator();
			while (it.hasNext()) {
				WebElement frame = it.next();
				String prop = frame.getAttribute(property);
				if (prop != null && !prop.equals("")) {
					if (prop.contains(partialName)) {
						driver.switchTo().frame(frame);
						LOGGER.info("Frame selected: " + prop);
						if (property.equals("src")) {
							currentFrame = jsExecutor.executeScript("return document.location.href").toString();
							LOGGER.info("Current location: " + currentFrame);
							if (currentFrame.contains(iFramesMap.getFramesMap().get(frameName))) {
								return true;
							} else {
								LOGGER.info("Current location: \t" + currentFrame + "\nExpected location: \t"
										+ iFramesMap.getFramesMap().get(frameName));
								// Wrong location, so step back out and try the next candidate
								// iframe from the same document.
								driver.switchTo().parentFrame();
							}
						} else if (property.equals("name")) {
							// For name or id, success means the matching iframe is no longer found
							// from inside, which can cost up to a 6-second wait.
							return getWebElementsBy(By.xpath("//iframe[@name=\"" + prop + "\"]"), 6) == null;
						} else if (property.equals("id")) {
							return getWebElementsBy(By.xpath("//iframe[@id=\"" + prop + "\"]"), 6) == null;
						}

					}
				}
			}
		} catch (WebDriverException e) {
			e.printStackTrace();
			return false;
		}
		return false;
	}

	/**
	 * Searches below startingElement; any exception, including one from a null startingElement,
	 * yields null, so lookups can be chained.
	 */
	public static WebElement getWebElementBy(WebElement startingElement, By by) {
		WebElement element;
		try {
			element = startingElement.findElement(by);
		} catch (Exception e) {
			return null;
		}
		return element;
	}

	public static List<WebElement> getWebElementsBy(WebElement startingElement, By by) {
		List<WebElement> elements;
		try {
			elements = startingElement.findElements(by);
		} catch (Exception e) {
			return null;
		}
		return elements;
	}

	/**
	 * Waits up to Constants.TIMEOUT seconds for at least one match, then returns all matches; a
	 * timeout gives null rather than an empty list.
	 */
	public static List<WebElement> getWebElementsBy(By by) {
		WebDriver driver = CommonPage.getDriver();
		List<WebElement> elements;
		try {
			WebDriverWait wait = new WebDriverWait(driver, Duration.ofSeconds(Constants.TIMEOUT));
			wait.until(ExpectedConditions.presenceOfElementLocated(by));
			elements = driver.findElements(by);
		} catch (Exception e) {
			return null;
		}
		return elements;
	}

	public static List<WebElement> getWebElementsBy(By by, int seconds) {
		WebDriver driver = CommonPage.getDriver();
		List<WebElement> elements;
		try {
			WebDriverWait wait = new WebDriverWait(driver, Duration.ofSeconds(seconds));
			wait.until(ExpectedConditions.presenceOfElementLocated(by));
			elements = driver.findElements(by);
		} catch (Exception e) {
			return null;
		}
		return elements;
	}

	/**
	 * Waits up to the given seconds for the element to be present and returns the first match, or
	 * null on timeout or any other exception.
	 */
	public static WebElement getWebElementBy(By by, int seconds) {
		WebDriver driver = CommonPage.getDriver();
		WebElement element;
		try {
			WebDriverWait wait = new WebDriverWait(driver, Duration.ofSeconds(seconds));
			wait.until(ExpectedConditions.presenceOfElementLocated(by));
			element = driver.findElement(by);
		} catch (Exception e) {
			return null;
		}
		return element;
	}

	// Each xpath locates the iframe element itself of the next nesting level,
	// given in order from the outermost frame inwards
	public static boolean searchIFrameAndSwitchFromMapUsingIFrameXPATH(String... xpath) {
		// Uses the same level-by-level flow as searchIFrameAndSwitchFromMapUsingXPATH, except that
		// each xpath matches the iframes directly in the current frame's document, and the matches
		// are tried in order.
		int level = xpath.length;
		WebDriver driver = CommonPage.getDriver();
		iFramesMap.putIFrameURL("Frame1", driver.getCurrentUrl());
		int count = 0;
		int success = 0;
		while (count < level && success == count && getWebElementBy(By.xpath(xpath[count]), 15) != null) {
			List<WebElement> iframes = getWebElementsBy(By.xpath(xpath[count]), 15);
			for (WebElement iframe : iframes) {
				String iFrameUrl = iframe.getAttribute("src").trim();
				String property = "src";
				if (iFrameUrl.equals("")) {
					iFrameUrl = iframe.getAttribute("name").trim();
					property = "name";
					if (iFrameUrl.equals("")) {
						iFrameUrl = iframe.getAttribute("id").trim();
						property = "id";
					}
				}
				if (iFrameUrl != null && !iFrameUrl.contains("blank")) {
					iFramesMap.putIFrameURL("Frame" + (count + 2), iFrameUrl);
					if (switchToFrameFromMap((count + 1), property, iFrameUrl)) {
						success++;
						break;
					}
				}
			}
			count++;
		}
		return success == level;
	}

	/**
	 * Uses the same level-by-level flow with By locators, but the identifier prefers id, then
	 * name, then src, and no candidate is skipped for containing "blank".
	 */
	public static boolean enterMultipleiFrameByFrameElement(By... elementBy) {
		int level = elementBy.length;
		WebDriver driver = CommonPage.getDriver();
		iFramesMap.putIFrameURL("Frame1", driver.getCurrentUrl());
		int count = 0;
		int success = 0;
		while (count < level && success == count && getWebElementBy(elementBy[count], 15) != null) {
			List<WebElement> iframes = getWebElementsBy(elementBy[count], 15);
			for (WebElement iframe : iframes) {
				String iFrameUrl = iframe.getAttribute("id").trim();
				String property = "id";
				if (iFrameUrl.equals("")) {
					iFrameUrl = iframe.getAttribute("name").trim();
					property = "name";
					if (iFrameUrl.equals("")) {
						iFrameUrl = iframe.getAttribute("src").trim();
						property = "src";
					}
				}
				if (iFrameUrl != null) {
					iFramesMap.putIFrameURL("Frame" + (count + 2), iFrameUrl);
					if (switchToFrameFromMap((count + 1), property, iFrameUrl)) {
						success++;
						break;
					}
				}
			}
			count++;
		}
		return success == level;
	}
}
