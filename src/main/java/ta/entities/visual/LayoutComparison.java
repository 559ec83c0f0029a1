/*
 * Wraps a list of differences and narrows it through chainable filters. Each filter returns a new
 * comparison with a fresh list rather than shrinking this one. Visibility filtering keeps
 * differences whose elements lie inside a canvas. Blacklist filtering runs each difference's
 * attribute, style and class filters and then keeps those still reported as different. The mode
 * filters keep only layout or text differences. A null or empty list makes every filter return
 * this same instance.
 */
package ta.entities.visual;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LayoutComparison {
    private static final Logger LOG = LoggerFactory.getLogger(LayoutComparison.class);

    private List<Difference> differences;

    public LayoutComparison(List<Difference> differences) {
        this.differences = differences;
    }

    /**
     * Backed by the shared immutable empty list. Every filter returns this instance for it instead
     * of building a new list.
     */
    public static LayoutComparison empty() {
        return new LayoutComparison(Collections.emptyList());
    }

    public List<Difference> getDifferences() {
        return differences;
    }

    public void setDifferences(List<Difference> differences) {
        // Set the differences list
        this.differences = differences;
    }


    /**
     * A difference survives only if each element it holds is fully inside the width-by-height
     * canvas anchored at the origin and has positive size. A null element on either side passes
     * that side's check, so such a difference is judged by its other element alone.
     */
    public LayoutComparison withVisibleDifferences(int width, int height) {
        if (differences == null || differences.isEmpty()) {
            LOG.info("LayoutComparison has no difference");
            return this;
        }
        LOG.info("Differences before filtering visible differences: {}", differences.size());
        List<Difference> diff = differences.stream()
                .filter(d -> d.getCurrentElement() == null || d.getCurrentElement().getLocation().isVisible(width, height))
                .filter(d -> d.getBaselineElement() == null || d.getBaselineElement().getLocation().isVisible(width, height))
                .collect(Collectors.toList());
        LOG.info("Differences after filtering visible differences: {}", diff.size());
        return new LayoutComparison(diff);
    }

    /**
     * Each category pass runs only when its list is non-empty. isStillDifferent is evaluated only
     * after all three passes, so it sees each difference after its blacklisted parts were
     * filtered.
     */
    public LayoutComparison withBlacklistApplied(ComparisonBlacklist blackList) {
        if (blackList == null) {
            LOG.info("No blacklist defined");
            return this;
        }
        if (differences == null || differences.isEmpty()) {
            LOG.info("LayoutComparison has no difference");
            return this;
        }

        if (!blackList.getAttributes().isEmpty()) {
            LOG.info("Filtering {} blacklisted attributes", blackList.getAttributes().size());
            for (Difference difference : differences) {
                difference.filterBlacklistedAttributes(blackList.getAttributes());
            }
        }
        if (!blackList.getStyles().isEmpty()) {
            LOG.info("Filtering {} blacklisted styles", blackList.getStyles().size());
            for (Difference difference : differences) {
                difference.filterBlacklistedStyles(blackList.getStyles());
            }
        }
        if (!blackList.getClasses().isEmpty()) {
            LOG.info("Filtering {} blacklisted classes", blackList.getClasses().size());
            for (Difference difference : differences) {
                difference.filterBlacklistedClasses(blackList.getClasses());
            }
        }
        // This count is still the full list, because the passes above call methods on the
        // differences without removing any from the list.
        LOG.info("Differences before filtering blacklist: {}", differences.size());
        List<Difference> diff = differences.stream()
                .filter(Difference::isStillDifferent)
                .collect(Collectors.toList());
        LOG.info("Differences after filtering blacklist: {}", diff.size());
        return new LayoutComparison(diff);

    }

    public LayoutComparison onlyLayoutDifferences() {
        if (differences == null || differences.isEmpty()) {
            LOG.info("LayoutComparison has no difference");
            return this;
        }
        LOG.info("Differences before filtering layout differences: {}", differences.size());
        List<Difference> diff = differences.stream()
                .filter(Difference::isLayout)
                .collect(Collectors.toList());
        LOG.info("Differences after filtering layout differences: {}", diff.size());
        return new LayoutComparison(diff);
    }

    public LayoutComparison onlyTextDifferences() {
        if (differences == null || differences.isEmpty()) {
            LOG.info("LayoutComparison has no difference");
            return this;
        }
        LOG.info("Differences before filtering text differences: {}", differences.size());
        List<Difference> diff = differences.stream()
                .filter(Difference::isText)
                .collect(Collectors.toList());
        LOG.info("Differences after filtering text differences: {}", diff.size());
        return new LayoutComparison(diff);
    }

    /**
     * Matching is case-sensitive. "STRICT" and every other string, for example "layout", fall to
     * the default and return this comparison unfiltered.
     */
    public LayoutComparison forModeType(String modeType) {
        switch (modeType) {
            case "LAYOUT":
                return onlyLayoutDifferences();
            case "TEXT":
                return onlyTextDifferences();
            case "STRICT":
            default:
                return this;
        }
    }

}
