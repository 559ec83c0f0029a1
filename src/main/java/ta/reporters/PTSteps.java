/*
 * Wraps a list of PTStep objects so that Gson serializes them under a data key.
 */
package ta.reporters;

import com.google.gson.annotations.SerializedName;

import java.util.List;

class PTSteps {
    @SerializedName("data")
    private List<PTStep> data;

    public PTSteps(List<PTStep> data) {
        this.data = data;
    }
}
