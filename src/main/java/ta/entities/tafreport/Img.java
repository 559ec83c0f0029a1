/*
 * Gson-mapped image with its src and alt attribute values.
 */
package ta.entities.tafreport;

import com.google.gson.annotations.SerializedName;

public class Img {
    @SerializedName("src")
    public String src;

    @SerializedName("alt")
    public String alt;
}
