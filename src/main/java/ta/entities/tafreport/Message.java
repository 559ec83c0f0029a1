/*
 * Gson-mapped report message; the constructor sets only content, leaving br and the link null.
 */
package ta.entities.tafreport;

import com.google.gson.annotations.SerializedName;

public class Message {
    @SerializedName("br")
    public String br;

    @SerializedName("a")
    public A a;

    @SerializedName("content")
    public String content;

    public Message(String content) {
        this.content = content;
    }
}
