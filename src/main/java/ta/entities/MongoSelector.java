/*
 * Holds one named XPath selector with its status, visibility and enabled flags, plus an optional
 * list of child selectors that forms a tree.
 */
package ta.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * A selector of a locator page, with its child selectors
 */
public class MongoSelector {

    private String name;
    private String xpath;
    private String status;
    private Boolean visible;
    private Boolean enabled;
    private List<MongoSelector> children;

    public MongoSelector(String name, String xpath, String status, Boolean visible, Boolean enabled) {
        this.name = name;
        this.xpath = xpath;
        this.status = status;
        this.visible = visible;
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public String getXpath() {
        return xpath;
    }

    /**
     * @return the children of this selector and all their descendants
     */
    public List<MongoSelector> getAllChildren() {
        // Pre-order walk where each child comes just before its own descendants: A with children B
        // (which has child C) and D gives [B, C, D], and a null children list gives an empty list.
        List<MongoSelector> all = new ArrayList<>();
        if (children != null) {
            for (MongoSelector child : children) {
                all.add(child);
                all.addAll(child.getAllChildren());
            }
        }
        return all;
    }
}
