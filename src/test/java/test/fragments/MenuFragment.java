/*
 * Menu fragment of static elements found by the ids menu and second-link. isFragmentVisible asks
 * the menu element isVisible(2).
 */
package test.fragments;

import ta.annotations.elements.Element;
import ta.common.CommonFragment;
import ta.entities.elements.PageElement;

public class MenuFragment extends CommonFragment {

    @Element(desc = "Menu", id = "menu")
    public static PageElement menu;

    @Element(desc = "Link to the second page", id = "second-link")
    public static PageElement secondLink;

    public static boolean isFragmentVisible() {
        return menu.isVisible(2);
    }
}
