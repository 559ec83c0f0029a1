/*
 * Gson-mapped fruit read from the JSON keys name, count, ripe, notes and origin, where origin
 * nests a country and a list of cities.
 */
package test.entities.api;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import ta.models.ICheckable;

public class Fruit implements ICheckable {
    @SerializedName("name")
    private String name;
    @SerializedName("count")
    private Integer count;
    @SerializedName("ripe")
    private Boolean ripe;
    @SerializedName("notes")
    private String notes;
    @SerializedName("origin")
    private Origin origin;

    /**
     * A missing count is treated as invalid too: null or -1 yields the single message, while 0 or
     * more gives an empty list.
     */
    @Override
    public List<String> isValid() {
        List<String> errors = new ArrayList<>();
        if (count == null || count < 0) {
            errors.add("count must not be negative");
        }
        return errors;
    }

    public static class Origin {
        @SerializedName("country")
        private String country;
        @SerializedName("cities")
        private List<String> cities;
    }
}
