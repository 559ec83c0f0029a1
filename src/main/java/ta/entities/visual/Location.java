/*
 * Represents a rectangle by top-left x and y, width w and height h in whole pixels. It can be
 * parsed from a text row, tested for lying entirely inside a canvas, and compared field by field
 * with another location. The constructor takes width before height.
 */
package ta.entities.visual;

import java.awt.Rectangle;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class Location {
    private int x;
    private int y;
    private int h;
    private int w;

    public Location(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.h = h;
        this.w = w;
    }

    /**
     * Each number is parsed as a double and truncated toward zero, so "250.7, 594, 112, 10" gives
     * x 250, width 112 and height 10. Fewer than four numbers makes get throw.
     */
    public static Location fromDiffRow(String row) {
        // Example of row : "Element at 250, 594, 112, 10"
        List<Integer> coordinates = Arrays.stream(row
                        .replace("Element at ", "")
                        .split(", "))
                .map(Double::parseDouble)
                .map(Double::intValue)
                .collect(Collectors.toList());

        return new Location(
                coordinates.get(0),
                coordinates.get(1),
                coordinates.get(2),
                coordinates.get(3)
        );
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getH() {
        return h;
    }

    public int getW() {
        return w;
    }

    /**
     * For example, x 250 with w 112 ends at 362, so it fits a 400-wide canvas but not a 300-wide
     * one.
     */
    public boolean isVisible(int width, int height) {
        Rectangle canvas = new Rectangle(0, 0, width, height);
        boolean isInsideCanvas = canvas.contains(new Rectangle(x, y, w, h));
        boolean hasSize = w > 0 && h > 0;
        return isInsideCanvas && hasSize;
    }

    public boolean isDifferent(Location location) {
        return this.x != location.x || this.y != location.y || this.h != location.h || this.w != location.w;
    }
}
