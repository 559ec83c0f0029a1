/*
 * Part with one element matching li.fruit, embedded by HomePage and SecondPage through their @Part
 * fields.
 */
package test.fragments.parts;

import ta.annotations.elements.Element;
import ta.common.CommonPart;
import ta.entities.elements.PageElement;

public class FruitsPart extends CommonPart {

    @Element(desc = "Fruits", css = "li.fruit")
    public static PageElement fruit;
}
