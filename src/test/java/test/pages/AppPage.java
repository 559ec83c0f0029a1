/*
 * App screen as static PageElement fields, mostly located by id, with isPageVisible checking the
 * title through isVisible(2). Two fields add per-platform locators. platformText has a CSS default
 * with AndroidBy and IOSBy alternatives. greet, found by accessibility id, gets an IOSBy XPath
 * that matches the same label through aria-label.
 */
package test.pages;

import ta.annotations.elements.AndroidBy;
import ta.annotations.elements.Element;
import ta.annotations.elements.IOSBy;
import ta.common.CommonPage;
import ta.entities.elements.PageElement;

public class AppPage extends CommonPage {

    @Element(desc = "App title", id = "app-title")
    public static PageElement title;

    @Element(desc = "Label of the platform", css = "#generic-label")
    @AndroidBy(css = "#android-label")
    @IOSBy(xpath = "//p[@id='ios-label']")
    public static PageElement platformText;

    @Element(desc = "Greet button", accessibilityID = "Greet button")
    @IOSBy(xpath = "//button[@aria-label='Greet button']")
    public static PageElement greet;

    @Element(desc = "Greeting", id = "greeting")
    public static PageElement greeting;

    @Element(desc = "Counter button", id = "counter")
    public static PageElement counter;

    @Element(desc = "Count", id = "count")
    public static PageElement count;

    @Element(desc = "Top zone", id = "top-zone")
    public static PageElement topZone;

    @Element(desc = "Taps in the middle", id = "middle-taps")
    public static PageElement middleTaps;

    @Element(desc = "Bottom", id = "bottom")
    public static PageElement bottom;

    @Element(desc = "Shown once the screen is swiped", id = "swiped")
    public static PageElement swiped;

    public static boolean isPageVisible() {
        return title.isVisible(2);
    }
}
