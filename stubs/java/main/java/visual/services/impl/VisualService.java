/*
 * STAND-IN for the maker's visual comparison service (main.java.visual.services.impl.VisualService),
 * which no package registry serves. It compares the two images pixel by pixel on this machine:
 * "value" is the share of equal pixels over the larger of the two areas ("1.0" when the images are
 * the same), and "layout_comparison" holds the box around the differing pixels.
 */
package main.java.visual.services.impl;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class VisualService {

    public String compareImagesUIUX(String driver, byte[] baseline, byte[] checkout) throws IOException {
        BufferedImage base = ImageIO.read(new ByteArrayInputStream(baseline));
        BufferedImage check = ImageIO.read(new ByteArrayInputStream(checkout));
        if (base == null || check == null) {
            return null;
        }
        int width = Math.max(base.getWidth(), check.getWidth());
        int height = Math.max(base.getHeight(), check.getHeight());
        long different = 0;
        int minX = width, minY = height, maxX = -1, maxY = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean inBase = x < base.getWidth() && y < base.getHeight();
                boolean inCheck = x < check.getWidth() && y < check.getHeight();
                if (!inBase || !inCheck || base.getRGB(x, y) != check.getRGB(x, y)) {
                    different++;
                    minX = Math.min(minX, x);
                    minY = Math.min(minY, y);
                    maxX = Math.max(maxX, x);
                    maxY = Math.max(maxY, y);
                }
            }
        }
        JSONArray differences = new JSONArray();
        if (different > 0) {
            differences.put(new JSONObject().put("driver", driver).put("pixels", different)
                    .put("x", minX).put("y", minY).put("width", maxX - minX + 1).put("height", maxY - minY + 1));
        }
        double value = 1.0 - (double) different / ((long) width * height);
        return new JSONObject().put("value", String.valueOf(value))
                .put("layout_comparison", new JSONObject().put("differences", differences)).toString();
    }
}
