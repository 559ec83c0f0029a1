/*
 * Gson-mapped link with an image, rel, href and class.
 */
package ta.entities.tafreport;

import com.google.gson.annotations.SerializedName;

public class A {
    @SerializedName("img")
    public Img img;

    @SerializedName("rel")
    public String rel;

    @SerializedName("href")
    public String href;

    /**
     * The underscore avoids the Java keyword class.
     */
    @SerializedName("class")
    public String _class;
}
