/*
 * Holds one report step: its level, category and message, plus a time text built from elapsed
 * milliseconds.
 */
package ta.entities.tafreport;

import com.google.gson.annotations.SerializedName;

public class Item {
    @SerializedName("level")
    public String level;

    @SerializedName("time")
    public String time;

    @SerializedName("category")
    public String category; // "CATEGORY"

    @SerializedName("message")
    public Message message;

    public Item(String category, long elapsedTimeMillis, String level, String message) {
        this.level = level;
        this.category = category;
        this.message = new Message(message);

        // Seconds and milliseconds are zero-padded but minutes are neither padded nor capped, so
        // 65432 ms gives "1:05.432".
        int minutes = (int) (elapsedTimeMillis / 1000) / 60;
        int seconds = (int) (elapsedTimeMillis / 1000 % 60);
        int leftMillis = (int) elapsedTimeMillis % 1000;
        String testNGTime = "%d:%02d.%03d";
        this.time = String.format(testNGTime, minutes, seconds, leftMillis);
    }
}
