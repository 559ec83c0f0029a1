/*
 * Gson maps a report's JSON key activity to the Activity field, which is read and replaced through
 * its accessors.
 */
package ta.entities.tafreport;

import com.google.gson.annotations.SerializedName;

public class Report {
    @SerializedName("activity")
    private Activity activity;

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
