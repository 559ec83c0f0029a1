/*
 * Represents one module run inside a test case: the leaf level of the report tree, which carries
 * the step items. The constructor fills durationms, its "ms" text and the result, and keeps the
 * given step list as the items. Module name, module type, parameters, variable bindings and detail
 * keep their fixed defaults unless a setter changes them. Unlike the levels above it, this class
 * passes counts no further, and its activity field stays null until setActivity is called.
 */
package ta.entities.tafreport;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class TestModuleActivity {
    @SerializedName("activity")
    private ModuleItemActivity activity;

    @SerializedName("duration")
    public String duration;

    @SerializedName("result")
    public String result;

    @SerializedName("detail")
    public String detail = "";   //""

    @SerializedName("totalerrorcount")
    public Integer totalerrorcount = 0;

    @SerializedName("totalwarningcount")
    public Integer totalwarningcount = 0;

    @SerializedName("totalblockedcount")
    public Integer totalblockedcount = 0;

    @SerializedName("totalfailedcount")
    public Integer totalfailedcount = 0;

    @SerializedName("totalsuccesscount")
    public Integer totalsuccesscount = 0;

    @SerializedName("type")
    public String type = "test module";  // test module

    @SerializedName("params")
    public String params = "";  // ""

    @SerializedName("durationms")
    public Long durationms;

    /**
     * Serialized under the singular key item even though it holds the whole list of steps; the
     * constructor replaces this empty list with the one it receives.
     */
    @SerializedName("item")
    public List<Item> item = new ArrayList<>();

    @SerializedName("varbindings")
    public String varbindings = "";  // ""

    @SerializedName("moduletype")
    public String moduletype = "UserCode";   // UserCode

    @SerializedName("modulename")
    public String modulename = "Test Execution";    // Test Execution

    public TestModuleActivity(long durationms, String result, List<Item> steps) {
        this.durationms = durationms;
        // 1500 gives durationms 1500 and duration "1500ms". The two are not linked afterwards, so
        // setDuration and setDurationms must both be called to keep them consistent.
        this.duration = durationms + "ms";
        this.result = result;
        // Keeps a reference to the caller's list rather than a copy, so later changes to that list
        // show up in the report.
        this.item = steps;
    }

    public ModuleItemActivity getActivity() {
        return activity;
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

    public Integer getTotalwarningcount() {
        return totalwarningcount;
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

    public String getType() {
        return type;
    }

    public String getParams() {
        return params;
    }

    public Long getDurationms() {
        return durationms;
    }

    public void setActivity(ModuleItemActivity activity) {
        this.activity = activity;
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

    public void setTotalwarningcount(Integer totalwarningcount) {
        this.totalwarningcount = totalwarningcount;
    }

    public void setTotalblockedcount(Integer totalblockedcount) {
        this.totalblockedcount = totalblockedcount;
    }

    public void setTotalfailedcount(Integer totalfailedcount) {
        this.totalfailedcount = totalfailedcount;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setTotalsuccesscount(Integer totalsuccesscount) {
        this.totalsuccesscount = totalsuccesscount;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public void setDurationms(Long durationms) {
        this.durationms = durationms;
    }

    public void setVarbindings(String varbindings) {
        this.varbindings = varbindings;
    }

    /**
     * Replaces the whole list; passing null leaves the item field null.
     */
    public void setItems(List<Item> items) {
        this.item = items;
    }

    public void setModuletype(String moduletype) {
        this.moduletype = moduletype;
    }

    public void setModulename(String modulename) {
        this.modulename = modulename;
    }
}
