/*
 * A read-only feature with an id, a description and a list of elements; nothing here assigns these
 * fields, so the getters can return null.
 */
package ta.reporters;

import java.util.List;

class Feature {
    private String id;

    private String description;

    private List<Element> elements;

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public List<Element> getElements() {
        return elements;
    }
}
