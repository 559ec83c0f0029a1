/*
 * Pairs a file name with its encoded content; the annotations make Gson write the content under
 * the key content_encoded instead of the field name.
 */
package ta.reporters;

import com.google.gson.annotations.SerializedName;

class PTFile {
    @SerializedName("filename")
    private String filename;

    @SerializedName("content_encoded")
    private String contentEncoded;

    public PTFile(String filename, String contentEncoded) {

        this.filename = filename;
        this.contentEncoded = contentEncoded;
    }
}
