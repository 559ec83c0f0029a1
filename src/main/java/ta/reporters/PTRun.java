/*
 * The top-level run object that combines attributes, steps and files; Gson writes it as a JSON
 * object whose type is "instances", since no constructor changes that field.
 */
package ta.reporters;

import com.google.gson.annotations.SerializedName;

class PTRun {
    @SerializedName("type")
    private String type = "instances";
    @SerializedName("attributes")
    private PTRunAttributes attributes;
    @SerializedName("steps")
    private PTSteps steps;
    @SerializedName("files")
    private PTFiles files;

    public PTRun(PTRunAttributes attributes, PTSteps steps, PTFiles files) {
        this.attributes = attributes;
        this.steps = steps;
        this.files = files;
    }
}
