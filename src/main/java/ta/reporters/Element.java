/*
 * Read-only holder of a name and its list of Step entries.
 */
package ta.reporters;

import java.util.List;

class Element {
    private String name;

    private List<Step> steps;

    public String getName() {
        return name;
    }

    public List<Step> getSteps() {
        return steps;
    }
}
