/*
 * Holds three string lists (classes, styles, attributes) and offers a factory that fills them from
 * the comma-separated configuration keys under visual.blacklist. The getters return the stored
 * lists as they are.
 */
package ta.entities.visual;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ta.utilities.Configuration;

public class ComparisonBlacklist {

    private List<String> classes;
    private List<String> styles;
    private List<String> attributes;

    /**
     * The lists are kept by reference, so later changes by the caller show through the getters.
     */
    public ComparisonBlacklist(List<String> classes, List<String> styles, List<String> attributes) {
        this.classes = classes;
        this.styles = styles;
        this.attributes = attributes;
    }

    public static ComparisonBlacklist fromAutomixProperties() {
        return new ComparisonBlacklist(
                propKeyToListString("visual.blacklist.classes"),
                propKeyToListString("visual.blacklist.styles"),
                propKeyToListString("visual.blacklist.attributes")
        );
    }

    private static List<String> propKeyToListString(String key) {

        // A missing key gives null here and so yields an empty list.
        String blacklist = Configuration.get(key, null);
        if (blacklist == null) {
            return Collections.emptyList();
        }

        // Entries are split on commas, blank entries are dropped and the rest trimmed, so " a ,
        // ,b" gives [a, b].
        return Stream.of(blacklist.split(","))
                .filter(s -> !s.isBlank())
                .map(String::trim)
                .collect(Collectors.toList());
    }

    public List<String> getClasses() {
        return classes;
    }

    public List<String> getStyles() {
        return styles;
    }

    public List<String> getAttributes() {
        return attributes;
    }
}
