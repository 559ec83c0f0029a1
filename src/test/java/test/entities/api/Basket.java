/*
 * Gson-mapped basket that holds a list of Fruit under the JSON key fruits.
 */
package test.entities.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ta.models.ICheckable;

public class Basket implements ICheckable {
    @SerializedName("fruits")
    private List<Fruit> fruits;
}
