/*
 * Holds one detected visual difference between a baseline element and a current element, tagged
 * with a type, and classifies it as a layout or text change. Callers can strip blacklisted
 * attributes, styles and classes from both elements through the elements' own filter methods.
 * isStillDifferent then rechecks whether a CHANGED pair still differs by location or by any
 * attribute key or value.
 */
package ta.entities.visual;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Difference {
    private static final Logger LOG = LoggerFactory.getLogger(Difference.class);

    private DifferenceType type;
    private Element baselineElement;
    private Element currentElement;

    public Difference(DifferenceType type, Element baselineElement, Element currentElement) {
        this.type = type;
        this.baselineElement = baselineElement;
        this.currentElement = currentElement;
    }

    /**
     * Each filter method skips a missing side, so a difference that holds only one element is
     * filtered without failing.
     */
    public void filterBlacklistedAttributes(List<String> blacklist) {
        if (baselineElement != null) {
            this.baselineElement.filterAttributes(blacklist);
        }
        if (currentElement != null) {
            this.currentElement.filterAttributes(blacklist);
        }
    }

    public void filterBlacklistedStyles(List<String> blacklist) {
        if (baselineElement != null) {
            this.baselineElement.filterStyles(blacklist);
        }
        if (currentElement != null) {
            this.currentElement.filterStyles(blacklist);
        }
    }

    public void filterBlacklistedClasses(List<String> blacklist) {
        if (baselineElement != null) {
            this.baselineElement.filterClasses(blacklist);
        }
        if (currentElement != null) {
            this.currentElement.filterClasses(blacklist);
        }
    }

    public Element getBaselineElement() {
        return this.baselineElement;
    }

    public Element getCurrentElement() {
        return this.currentElement;
    }

    public DifferenceType getType() {
        return this.type;
    }

    public boolean isLayout() {
        // ADDED and REMOVED differences always count as layout differences
        if (this.type == DifferenceType.CHANGED) {
            // a CHANGED element is a layout difference only if its position or size changed
            return baselineElement.getLocation().isDifferent(currentElement.getLocation());
        }
        return true;
    }

    public boolean isText() {
        // the baseline element decides when present, otherwise the current one
        if (baselineElement != null) {
            return baselineElement.hasTextAttribute();
        }
        if (currentElement != null) {
            return currentElement.hasTextAttribute();
        }
        return false;
    }

    // Checks whether the baseline and current elements still differ once the blacklisted
    // attributes, styles and classes have been filtered out
    public boolean isStillDifferent() {
        // ADDED and REMOVED differences always stay
        if (this.type == DifferenceType.ADDED || this.type == DifferenceType.REMOVED) {
            return true;
        }

        // Without both elements there is nothing to compare, so the difference stays
        if (baselineElement == null || currentElement == null) {
            return true;
        }

        // If the location is different, we return true
        if (baselineElement.getLocation().isDifferent(currentElement.getLocation())) {
            return true;
        }

        // The locations are equal, so from here only the attribute maps decide; a null map counts
        // as empty, so two null maps give no difference.
        Map<String, String> baselineAttribs = baselineElement.getAttributes();
        Map<String, String> currentAttribs = currentElement.getAttributes();

        if (baselineAttribs == null) {
            LOG.info("No baseline attributes found, proceeding with an empty map");
            baselineAttribs = new HashMap<>();
        }
        if (currentAttribs == null) {
            LOG.info("No current attributes found, proceeding with an empty map");
            currentAttribs = new HashMap<>();
        }
        // Every baseline key must exist in the current map with an equal, case-sensitive value;
        // for example, baseline {id=a, role=b} against current {id=a} returns true at the missing
        // role key.
        for (Map.Entry<String, String> baselineAttribEntry : baselineAttribs.entrySet()) {
            String baselineAttribKey = baselineAttribEntry.getKey();
            String baselineAttribValue = baselineAttribEntry.getValue();
            if (!currentAttribs.containsKey(baselineAttribKey)) {
                return true;
            }
            String currentAttribValue = currentAttribs.get(baselineAttribKey);
            if (!baselineAttribValue.equals(currentAttribValue)) {
                return true;
            }
        }
        // This catches keys that exist only in the current map, which the first loop cannot see;
        // for example, baseline {id=a} against current {id=a, title=t} passes the first loop and
        // returns true here.
        for (String currentAttribKey : currentAttribs.keySet()) {
            if (!baselineAttribs.containsKey(currentAttribKey)) {
                return true;
            }
        }
        // Same location and identical attribute key sets and values, so this CHANGED pair no
        // longer counts as a difference.
        return false;
    }
}
