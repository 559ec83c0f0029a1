/*
 * Represents the test suite level of the report tree, sitting between the root Activity and the
 * single test case it creates. The constructor takes both the raw milliseconds and a preformatted
 * duration text. It sets its own duration fields from the text and passes the raw milliseconds,
 * case name, result and steps to a new TestCaseActivity. Its success, failed and blocked setters
 * store the value and forward it to the case, which forwards it to its first module.
 */
package ta.entities.tafreport;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TestSuiteActivity {
    @SerializedName("activity")
    private TestCaseActivity activity;

    @SerializedName("totalwarningcount")
    public Integer totalwarningcount;

    @SerializedName("type")
    public String type = "test suite";  // test suite

    @SerializedName("params")
    public String params = "";  // ""

    @SerializedName("duration")
    public String duration;

    @SerializedName("result")
    public String result;

    /**
     * This default survives only if setTestsuitename is never called; Activity calls it with the
     * test name right after construction.
     */
    @SerializedName("testsuitename")
    public String testsuitename = "Test Report";    // Test Report

    @SerializedName("totalerrorcount")
    public Integer totalerrorcount = 0;

    @SerializedName("totalblockedcount")
    public Integer totalblockedcount = 0;

    @SerializedName("totalfailedcount")
    public Integer totalfailedcount = 0;

    @SerializedName("detail")
    public String detail = "";   // ""

    @SerializedName("totalsuccesscount")
    public Integer totalsuccesscount = 0;

    @SerializedName("durationms")
    public String durationms;

    /**
     * The raw count goes only to the new case, while this suite's own two duration fields are both
     * built from the text argument.
     */
    public TestSuiteActivity(String testCaseName, long durationms, String duration, String result, List<Item> steps) {
        this.durationms = duration;
        this.duration = duration + "ms";
        this.result = result;
        this.activity = new TestCaseActivity(testCaseName, durationms, result, steps);
    }

    public TestCaseActivity getActivity() {
        return activity;
    }

    /**
     * After the case is replaced, later count setters update the new case, not the one built by
     * the constructor.
     */
    public void setActivity(TestCaseActivity activity) {
        this.activity = activity;
    }

    public Integer getTotalwarningcount() {
        return totalwarningcount;
    }

    public void setTotalwarningcount(Integer totalwarningcount) {
        this.totalwarningcount = totalwarningcount;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getTestsuitename() {
        return testsuitename;
    }

    public void setTestsuitename(String testsuitename) {
        this.testsuitename = testsuitename;
    }

    public Integer getTotalerrorcount() {
        return totalerrorcount;
    }

    public void setTotalerrorcount(Integer totalerrorcount) {
        this.totalerrorcount = totalerrorcount;
    }

    public Integer getTotalblockedcount() {
        return totalblockedcount;
    }

    public void setTotalblockedcount(Integer totalblockedcount) {
        this.totalblockedcount = totalblockedcount;
        // Throws NullPointerException if setActivity was given null; otherwise the value reaches
        // the case and its first module.
        this.activity.setTotalblockedcount(totalblockedcount);
    }

    public Integer getTotalfailedcount() {
        return totalfailedcount;
    }

    public void setTotalfailedcount(Integer totalfailedcount) {
        this.totalfailedcount = totalfailedcount;
        this.activity.setTotalfailedcount(totalfailedcount);
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public Integer getTotalsuccesscount() {
        return totalsuccesscount;
    }

    public void setTotalsuccesscount(Integer totalsuccesscount) {
        this.totalsuccesscount = totalsuccesscount;
        this.activity.setTotalsuccesscount(totalsuccesscount);
    }

    public String getDurationms() {
        return durationms;
    }

    public void setDurationms(String durationms) {
        this.durationms = durationms;
    }
}
