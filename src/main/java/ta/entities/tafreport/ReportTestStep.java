/*
 * Times one report step: construction stamps the start, then end, forceEnd or setDuration fixes
 * the end, and getElapsedMillis subtracts them.
 */
package ta.entities.tafreport;

import com.google.gson.annotations.SerializedName;

public class ReportTestStep {
    @SerializedName("startMillis")
    private long startMillis;

    @SerializedName("endMillis")
    private long endMillis = -1;

    @SerializedName("text")
    private String text;

    public ReportTestStep() {
        startMillis = System.currentTimeMillis();
    }

    public void setDuration(long millisDuration) {
        endMillis = startMillis + millisDuration;
    }

    public void end() {
        // Keeps an end set earlier, e.g. by setDuration(500), instead of overwriting it.
        if (endMillis == -1)
            endMillis = System.currentTimeMillis();
    }

    public void forceEnd() {
        endMillis = System.currentTimeMillis();
    }

    public void setText(String text) {
        this.text = text.trim();
    }

    public long getElapsedMillis() {
        return endMillis - startMillis;
    }

    public String getText() {
        return text;
    }

    public long getStartMillis() {
        return startMillis;
    }
}
