/*
 * Wraps a list of PTFile objects so that Gson serializes them under a data key.
 */
package ta.reporters;

import com.google.gson.annotations.SerializedName;

import java.util.List;

class PTFiles {
    @SerializedName("data")
    private List<PTFile> data;

    public PTFiles(List<PTFile> data) {
        this.data = data;
    }
}
