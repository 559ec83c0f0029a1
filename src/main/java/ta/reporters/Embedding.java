/*
 * A read-only holder for an embedded payload's data string and its MIME type.
 */
package ta.reporters;

class Embedding {
    private String data;

    private String mimeType;

    public String getData() {
        return data;
    }

    public String getMimeType() {
        return mimeType;
    }
}
