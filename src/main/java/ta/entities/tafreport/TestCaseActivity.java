/*
 * Represents the test case level of the report tree and holds a list of module nodes under the
 * JSON key activity. The constructor records the name, the milliseconds as both a number and an
 * "ms" text, and the result. It then creates exactly one TestModuleActivity from the same time,
 * result and steps. The success, failed and blocked setters write their own field and then the
 * first module's, so the case and that module report the same totals; modules added later through
 * addActivity are not updated.
 */
package ta.entities.tafreport;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class TestCaseActivity {
    @SerializedName("activity")
    private List<TestModuleActivity> activities = new ArrayList<>();

    @SerializedName("testcasename")
    public String testcasename;

    @SerializedName("type")
    public String type = "test case";  // test case

    @SerializedName("params")
    public String params = "";  // ""

    @SerializedName("duration")
    public String duration;

    @SerializedName("result")
    public String result;

    @SerializedName("detail")
    public String detail = "";   //""

    @SerializedName("totalwarningcount")
    public Integer totalwarningcount = 0;

    @SerializedName("totalerrorcount")
    public Integer totalerrorcount = 0;

    @SerializedName("totalblockedcount")
    public Integer totalblockedcount = 0;

    @SerializedName("totalfailedcount")
    public Integer totalfailedcount = 0;

    @SerializedName("totalsuccesscount")
    public Integer totalsuccesscount = 0;

    @SerializedName("durationms")
    public Long durationms;

    /**
     * For 1500 ms the case gets durationms 1500 and duration "1500ms", and its first module gets
     * the same two values.
     */
    public TestCaseActivity(String testcasename, long durationms, String result, List<Item> steps) {
        this.testcasename = testcasename;
        this.durationms = durationms;
        this.duration = durationms + "ms";
        this.result = result;
        this.activities.add(new TestModuleActivity(durationms, result, steps));
    }

    /**
     * Returns the live list, so changes made through it change what is serialized.
     */
    public List<TestModuleActivity> getActivities() {
        return activities;
    }

    public String getTestcasename() {
        return testcasename;
    }

    public Integer getTotalwarningcount() {
        return totalwarningcount;
    }

    public String getType() {
        return type;
    }

    public String getParams() {
        return params;
    }

    public String getDuration() {
        return duration;
    }

    public String getResult() {
        return result;
    }

    public Integer getTotalerrorcount() {
        return totalerrorcount;
    }

    public Integer getTotalblockedcount() {
        return totalblockedcount;
    }

    public Integer getTotalfailedcount() {
        return totalfailedcount;
    }

    public String getDetail() {
        return detail;
    }

    public Integer getTotalsuccesscount() {
        return totalsuccesscount;
    }

    public Long getDurationms() {
        return durationms;
    }

    public void addActivity(TestModuleActivity activity) {
        this.activities.add(activity);
    }

    public void setTestcasename(String testcasename) {
        this.testcasename = testcasename;
    }

    public void setTotalwarningcount(Integer totalwarningcount) {
        this.totalwarningcount = totalwarningcount;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setTotalerrorcount(Integer totalerrorcount) {
        this.totalerrorcount = totalerrorcount;
    }

    public void setTotalblockedcount(Integer totalblockedcount) {
        this.totalblockedcount = totalblockedcount;
        // Updates only index 0; if the list was emptied through getActivities, this throws
        // IndexOutOfBoundsException.
        this.activities.get(0).setTotalblockedcount(totalblockedcount);
    }

    public void setTotalfailedcount(Integer totalfailedcount) {
        this.totalfailedcount = totalfailedcount;
        this.activities.get(0).setTotalfailedcount(totalfailedcount);
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setTotalsuccesscount(Integer totalsuccesscount) {
        this.totalsuccesscount = totalsuccesscount;
        this.activities.get(0).setTotalsuccesscount(totalsuccesscount);
    }

    public void setDurationms(Long durationms) {
        // Changes only the number, leaving duration at its earlier text.
        this.durationms = durationms;
    }
}
