/*
 * Unit checks of the layout comparison in ta.entities.visual. Pages are built as plain text lines:
 * an "Element at x, y, w, h" row, an Attributes line, one line for each attribute, then a dashed
 * end line. WebVisual.compareLayout takes the baseline page and the current page and returns a
 * LayoutComparison of typed differences. That comparison can then be narrowed by mode, by visible
 * area or by a blacklist.
 */
package ta;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.testng.annotations.Test;

import ta.entities.visual.ComparisonBlacklist;
import ta.entities.visual.Difference;
import ta.entities.visual.DifferenceType;
import ta.entities.visual.LayoutComparison;
import ta.entities.visual.Location;
import ta.entities.visual.WebVisual;

/**
 * The rules of the layout comparison of two page checkpoints
 */
public class VisualRulesTest {

    /**
     * Builds one element block: the location row, the Attributes header, the given attribute
     * lines, then the ------- separator.
     */
    private static List<String> element(String at, String... lines) {
        List<String> element = new java.util.ArrayList<>(List.of("Element at " + at, "Attributes"));
        element.addAll(List.of(lines));
        element.add("-------");
        return element;
    }

    /**
     * Joins element blocks into one page listing, in the given order.
     */
    private static List<String> page(List<List<String>> elements) {
        return elements.stream().flatMap(List::stream).collect(Collectors.toList());
    }

    /**
     * The kinds of the differences in order, for comparing against an expected list.
     */
    private static List<DifferenceType> types(LayoutComparison comparison) {
        return comparison.getDifferences().stream().map(Difference::getType).collect(Collectors.toList());
    }

    @Test
    public void addedRemovedAndChangedElementsAreTold() {
        List<String> title = element("0, 0, 100, 20", "tag: h1", "text: Apples");
        List<String> box = element("0, 30, 50, 50", "tag: div", "class: box red");
        // The same page on both sides gives no difference.
        assertTrue(WebVisual.compareLayout(page(List.of(title, box)), page(List.of(title, box))).getDifferences().isEmpty());
        // An element only in the current page (the second argument) is ADDED; an element only in
        // the baseline is REMOVED.
        assertEquals(types(WebVisual.compareLayout(page(List.of(title)), page(List.of(title, box)))), List.of(DifferenceType.ADDED));
        assertEquals(types(WebVisual.compareLayout(page(List.of(title, box)), page(List.of(title)))), List.of(DifferenceType.REMOVED));
        // The same attributes with y moved from 30 to 40 give one CHANGED difference, not a
        // removal plus an addition. Its current element holds the new y.
        LayoutComparison moved = WebVisual.compareLayout(page(List.of(title, box)),
                page(List.of(title, element("0, 40, 50, 50", "tag: div", "class: box red"))));
        assertEquals(types(moved), List.of(DifferenceType.CHANGED));
        assertEquals(moved.getDifferences().get(0).getCurrentElement().getLocation().getY(), 40);
    }

    @Test
    public void modesKeepTheirKindOfDifferenceAndOffscreenOnesAreDropped() {
        List<String> moved = element("0, 40, 50, 50", "tag: div");
        List<String> retitled = element("0, 0, 100, 20", "tag: h1", "text: Pears");
        LayoutComparison comparison = WebVisual.compareLayout(
                page(List.of(element("0, 0, 100, 20", "tag: h1", "text: Apples"), element("0, 30, 50, 50", "tag: div"))),
                page(List.of(retitled, moved)));
        // One element changed its text and the other moved, so there are two differences.
        assertEquals(comparison.getDifferences().size(), 2);
        // LAYOUT keeps only the move, TEXT keeps the text change, and STRICT keeps both.
        assertEquals(comparison.forModeType("LAYOUT").getDifferences().size(), 1);
        assertEquals(comparison.forModeType("TEXT").getDifferences().get(0).getCurrentElement().getAttributes().get("text"), "Pears");
        assertEquals(comparison.forModeType("STRICT").getDifferences().size(), 2);
        // Within a 120 by 60 area, one difference is left. The title at 0,0 of 100 by 20 fits,
        // while the moved box reaches y 40+50=90, past 60.
        assertEquals(comparison.withVisibleDifferences(120, 60).getDifferences().size(), 1);
    }

    @Test
    public void blacklistedClassesStylesAndAttributesAreNoDifference() {
        List<String> baseline = element("0, 0, 10, 10", "class: box red", "style: color: red; margin: 0", "data-id: 1");
        LayoutComparison comparison = WebVisual.compareLayout(page(List.of(baseline)),
                page(List.of(element("0, 0, 10, 10", "class: box blue", "style: color: blue; margin: 0", "data-id: 2"))));
        // Classes red and blue and the data-id attribute are ignored, and so is the style color:
        // red. color: blue is not ignored, so the element still differs by its style and one
        // difference stays.
        assertEquals(comparison.withBlacklistApplied(new ComparisonBlacklist(List.of("red", "blue"), List.of("color: red"),
                List.of("data-id"))).getDifferences().size(), 1);
        comparison = WebVisual.compareLayout(page(List.of(baseline)),
                page(List.of(element("0, 0, 10, 10", "class: box blue", "style: color: blue; margin: 0", "data-id: 2"))));
        // With both colour styles ignored as well, nothing differs and the difference is dropped.
        assertEquals(comparison.withBlacklistApplied(new ComparisonBlacklist(List.of("red", "blue"),
                List.of("color: red", "color: blue"), List.of("data-id"))).getDifferences().size(), 0);
    }

    @Test
    public void locationsAreReadFromTheirRowAndCompared() {
        // Coordinates are cut to int: 594.6 becomes 594, so the next row, with 594, is not
        // different.
        Location location = Location.fromDiffRow("Element at 250, 594.6, 112, 10");
        assertEquals(List.of(location.getX(), location.getY(), location.getW(), location.getH()), List.of(250, 594, 112, 10));
        assertFalse(location.isDifferent(Location.fromDiffRow("Element at 250, 594, 112, 10")));
        // The whole box must fit the area. 250+112=362 fits in 400 and 594+10=604 fits in 700, but
        // 362 exceeds 300, and the zero-width box below is not visible.
        assertTrue(location.isVisible(400, 700));
        assertFalse(location.isVisible(300, 600));
        assertFalse(Location.fromDiffRow("Element at 1, 1, 0, 10").isVisible(400, 700));
    }

    @Test
    public void differenceStaysOnlyWhileSomethingStillDiffers() {
        // A CHANGED difference stays only while the location or the attributes still differ: an
        // extra attribute or an x moved by 1 keeps it.
        ta.entities.visual.Element same = new ta.entities.visual.Element(new Location(0, 0, 5, 5), new java.util.HashMap<>(java.util.Map.of("a", "1")));
        assertFalse(new Difference(DifferenceType.CHANGED, same, new ta.entities.visual.Element(new Location(0, 0, 5, 5),
                new java.util.HashMap<>(java.util.Map.of("a", "1")))).isStillDifferent());
        assertTrue(new Difference(DifferenceType.CHANGED, same, new ta.entities.visual.Element(new Location(0, 0, 5, 5),
                new java.util.HashMap<>(java.util.Map.of("a", "1", "b", "2")))).isStillDifferent());
        assertTrue(new Difference(DifferenceType.CHANGED, same, new ta.entities.visual.Element(new Location(1, 0, 5, 5),
                new java.util.HashMap<>(java.util.Map.of("a", "1")))).isStillDifferent());
        // An ADDED difference stays even when both elements are the same.
        assertTrue(new Difference(DifferenceType.ADDED, same, same).isStillDifferent());
    }
}
