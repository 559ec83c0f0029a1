/*
 * Holds an element's location and a mutable map of string attributes, and removes unwanted entries
 * from that map in place. Attributes are added one key and value at a time, either directly or
 * from "key: value" lines. Filtering removes whole attributes by key, single words from the
 * "class" value, or whole declarations from the "style" value. The map passed to the constructor
 * or setter is the one the getter returns, so filtering changes it for every holder of that
 * reference. A null map counts as having no attributes until addAttribute creates one.
 */
package ta.entities.visual;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Element {
    private static final Logger LOG = LoggerFactory.getLogger(Element.class);
    private Location location;
    private Map<String, String> attributes;

    public Element() {
    }

    public Element(Location location, Map<String, String> attributes) {
        this.location = location;
        this.attributes = attributes;
    }

    public Location getLocation() {
        return location;
    }

    /**
     * Removes each listed key from the map. Null entries in the list are skipped with a warning,
     * and keys absent from the map are ignored.
     */
    public void filterAttributes(List<String> blacklistAttribs) {
        if(attributes == null) return;
        for (String attrib : blacklistAttribs) {
            if(attrib == null) {
                LOG.warn("Null attribute found, skipping it");
                continue;
            }
            if(this.attributes.remove(attrib) != null) {
                LOG.info("Removed attribute {}", attrib);
            }
        }
    }

    /**
     * Splits the class value on single spaces and removes the first occurrence of each listed
     * name. For example, "btn active btn" filtered by ["btn"] becomes "active btn".
     */
    public void filterClasses(List<String> classes) {
        if(attributes == null) {
            LOG.debug("Found Element without classes");
            return;
        }
        if (!this.attributes.containsKey("class")){
            return;
        }
        String attribClassStr = this.attributes.get("class");
        // The list is copied into an ArrayList because List.of returns an immutable list, and
        // remove on it would throw.
        List<String> attribClassList = new ArrayList<>(List.of(attribClassStr.split(" ")));
        for (String bClass : classes) {
            if(attribClassList.remove(bClass)) {
                LOG.info("Removed class {}", bClass);
            }
        }
        // The value is written back even when nothing was removed.
        this.attributes.put("class", String.join(" ", attribClassList));
    }

    /**
     * A blacklist entry must match a whole declaration after trimming. For example, "color: red"
     * removes it from "color: red; margin: 0", which leaves "margin: 0".
     */
    public void filterStyles(List<String> classes) {
        if(attributes == null) {
            LOG.warn("Found Element without styles");
            return;
        }
        if (!this.attributes.containsKey("style")){
            return;
        }
        String attribStyleStr = this.attributes.get("style");
        List<String> attribStyleList = Stream.of(attribStyleStr.split(";"))
                .map(String::trim)
                .collect(Collectors.toList());
        for (String bClass : classes) {
            if(attribStyleList.remove(bClass)) {
                LOG.info("Removed style {}", bClass);
            }
        }
        // Separators are normalised to "; " even when no declaration was removed.
        this.attributes.put("style", String.join("; ", attribStyleList));
    }


    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    public void addAttribute(String key, String value){
        if(this.attributes == null){
            this.attributes = new HashMap<>();
        }
        this.attributes.put(key, value);
    }

    /**
     * Splits on the first ": " only, so the value may itself contain ": ". For example, "style:
     * color: red" gives key "style" and value "color: red".
     */
    public void addAttributeFromLine(String line) {
        String[] parts = line.split(": ", 2);
        if (parts.length != 2) {
            LOG.warn("Skipping malformed line: {}", line);
            return;
        }
        addAttribute(parts[0], parts[1]);
    }

    /**
     * An empty string still counts as text. Only a missing key or a null value gives false.
     */
    public boolean hasTextAttribute(){
        if(attributes == null) return false;
        return attributes.containsKey("text") && attributes.get("text") != null;
    }
}
