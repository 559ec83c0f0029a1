/*
 * Wraps a Report under the JSON key report, set up with the given Activity, and serializes the
 * whole tree with Gson.
 */
package ta.entities.tafreport;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class TafReport {
    @SerializedName("report")
    private Report report = new Report();

    public TafReport(Activity act) {
        this.report.setActivity(act);
    }

    public Report getReport() {
        return report;
    }

    public String toJson()  {
        return new Gson().toJson(this);
    }
}
