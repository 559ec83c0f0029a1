/*
 * Second page identified by the second-title id, the same heading the proxy test's mock server
 * answers with. It also carries the shared FruitsPart and a title visibility check.
 */
package test.pages;

import ta.annotations.elements.Element;
import ta.annotations.elements.Part;
import ta.common.CommonPage;
import ta.entities.elements.PageElement;
import test.fragments.parts.FruitsPart;

public class SecondPage extends CommonPage {

    @Element(desc = "Second title", id = "second-title")
    public static PageElement title;

    @Part
    public static FruitsPart fruits;

    public static boolean isPageVisible() {
        return title.isVisible(2);
    }
}
