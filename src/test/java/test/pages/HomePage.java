/*
 * Main page of the web project as static PageElement fields, each with a description and one
 * locator, mostly by id, otherwise by CSS, XPath or name. browserText adds ChromeBy and FirefoxBy
 * alternatives to its CSS default, fruits groups the li.fruit items through FruitsPart, and
 * isPageVisible checks the title with isVisible(2).
 */
package test.pages;

import ta.annotations.elements.ChromeBy;
import ta.annotations.elements.Element;
import ta.annotations.elements.FirefoxBy;
import ta.annotations.elements.Part;
import ta.common.CommonPage;
import ta.entities.elements.PageElement;
import test.fragments.parts.FruitsPart;

public class HomePage extends CommonPage {

    /**
     * DataSteps expects initElements with the Mongo locators to turn this CSS locator into an
     * XPath, so loaded locators override what is declared here.
     */
    @Element(desc = "Title", css = "h1#title")
    public static PageElement title;

    @Element(desc = "Name input", id = "name")
    public static PageElement nameInput;

    @Element(desc = "Search input", id = "search")
    public static PageElement search;

    @Element(desc = "Submitted search", id = "submitted")
    public static PageElement submitted;

    @Element(desc = "Greet button", xpath = "//button[@id='greet']")
    public static PageElement greet;

    @Element(desc = "Greeting", id = "greeting")
    public static PageElement greeting;

    @Element(desc = "Hidden button", id = "hidden-button")
    public static PageElement hiddenButton;

    /**
     * The only field here located by the name attribute.
     */
    @Element(desc = "Footer text", name = "footer-text")
    public static PageElement footer;

    /**
     * One field with three locators: a generic CSS default and one each for Chrome and Firefox.
     */
    @Element(desc = "Text for the browser", css = "#generic")
    @ChromeBy(css = "#chrome-only")
    @FirefoxBy(css = "#firefox-only")
    public static PageElement browserText;

    @Element(desc = "Outer frame", id = "outer-frame")
    public static PageElement outerFrame;

    @Element(desc = "Selected tab", id = "tab")
    public static PageElement tab;

    @Element(desc = "Agree box", id = "agree")
    public static PageElement agree;

    @Element(desc = "Hover target", id = "hover-me")
    public static PageElement hoverTarget;

    @Element(desc = "Right click target", id = "context-me")
    public static PageElement contextTarget;

    @Element(desc = "JS click target", id = "js-click")
    public static PageElement jsTarget;

    @Element(desc = "Disabled button", id = "disabled-button")
    public static PageElement disabledButton;

    @Element(desc = "Alert button", id = "alert-button")
    public static PageElement alertButton;

    @Element(desc = "Typed input", id = "typed")
    public static PageElement typed;

    @Element(desc = "Text in the outer frame", id = "frame-text")
    public static PageElement frameText;

    @Element(desc = "Text in the inner frame", id = "inner-text")
    public static PageElement innerText;

    @Part
    public static FruitsPart fruits;

    public static boolean isPageVisible() {
        return title.isVisible(2);
    }
}
