/*
 * A read-only parsed step with a name, a result and its after entries; PTStep.fromStep reads all
 * three.
 */
package ta.reporters;

import java.util.List;

class Step {
    private String name;
    private Result result;
    private List<AfterStep> after;

    public String getName() {
        return name;
    }

    public Result getResult() {
        return result;
    }

    public List<AfterStep> getAfter() {
        return after;
    }
}
