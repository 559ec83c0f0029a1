/*
 * Builds the root of a nested report tree that Gson can write as JSON under the names given by
 * each @SerializedName. The constructor turns one test run into report objects: its name, elapsed
 * time, pass flag and step list. The steps become Item entries that pass down through
 * TestSuiteActivity, which creates a TestCaseActivity, which creates a single TestModuleActivity
 * holding them. Environment details are read once at construction. The count setters pass each
 * value down the same chain, so the root, suite, case and first module all end up with the same
 * totals.
 */
package ta.entities.tafreport;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import ta.entities.AutomixArgs;
import ta.entities.Util;

public class Activity {
    @SerializedName("activity")
    private TestSuiteActivity activity;

    @SerializedName("totalwarningcount")
    private Integer totalwarningcount = 0;

    @SerializedName("language")
    private String language = "it-IT";

    @SerializedName("screenresolution")
    private String screenresolution;

    @SerializedName("type")
    private String type = "root";     // root

    @SerializedName("duration")
    private String duration;

    @SerializedName("result")
    private String result;

    @SerializedName("totalerrorcount")
    private Integer totalerrorcount = 0;

    @SerializedName("browserVersion")
    private String browserVersion;

    @SerializedName("host")
    private String host = "HOST";

    @SerializedName("procarch")
    private String procarch;

    @SerializedName("browserName")
    private String browserName;

    @SerializedName("totalblockedcount")
    private Integer totalblockedcount = 0;

    @SerializedName("totalfailedcount")
    private Integer totalfailedcount = 0;

    @SerializedName("detail")
    private String detail = "Report";     // Report

    @SerializedName("osversion")
    private String osversion;

    @SerializedName("totalsuccesscount")
    private Integer totalsuccesscount = 0;

    @SerializedName("durationms")
    private String durationms;

    @SerializedName("user")
    private String user = "USER";

    /**
     * Taken once when the object is built, not when it is serialized; MMM gives the month's short
     * name in the JVM default locale, and hours and minutes are joined by a dash rather than a
     * colon.
     */
    @SerializedName("timestamp")
    private String timestamp = new SimpleDateFormat("yyyy-MMM-dd HH-mm").format(new Date());

    public Activity(String testName, long takenTime, boolean passed, List<ReportTestStep> stepList) {
        // Two spellings of the outcome: the upper-case one becomes the result at every level of
        // the tree, and the mixed-case one becomes the level of every step.
        String result = passed ? "SUCCESS" : "FAILED";
        String compResult = passed ? "Success" : "Failure";
        // Every step gets the same category and the same level, taken from the overall pass flag
        // rather than from the step itself. Each step keeps its own elapsed time and text, in list
        // order. An empty list gives a module with no items, and a null list throws.
        List<Item> steps = stepList.stream().map(e -> new Item("CATEGORY", e.getElapsedMillis(), compResult, e.getText())).collect(Collectors.toList());
        // a duration, not a clock time: all of its minutes, in no time zone
        String timeString = String.format("%02d:%02d.%03d", takenTime / 60000, takenTime / 1000 % 60, takenTime % 1000);

        // Stores the time twice, so 1500 becomes duration "1500ms" and durationms "1500".
        this.setDuration(takenTime);
        this.setResult(result);

        // The suite receives both the raw milliseconds and the formatted text: 125043 ms gives
        // "02:05.043", and because minutes are not capped, 3600000 ms gives "60:00.000". The suite
        // passes the same name, raw time, result and items on to the case it builds.
        activity = new TestSuiteActivity(testName, takenTime, timeString, result, steps);
        // Replaces the suite's default name with the test name, so the suite and the case carry
        // the same name.
        activity.setTestsuitename(testName);

        // Platform and browser details are copied from Util and AutomixArgs here, once; later
        // changes to what those return reach the report only through the setters.
        this.procarch = Util.getProcessorArchitecture();
        this.screenresolution = Util.getScreenSizeString();
        this.browserVersion = Util.getDriverVersion();
        this.browserName = AutomixArgs.getDriverName().toLowerCase();
        this.osversion = Util.getOsVersion();
    }

    public TestSuiteActivity getActivity() {
        return activity;
    }

    public void setActivity(TestSuiteActivity activity) {
        this.activity = activity;
    }

    public Integer getTotalwarningcount() {
        return totalwarningcount;
    }

    public void setTotalwarningcount(Integer totalwarningcount) {
        this.totalwarningcount = totalwarningcount;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getScreenresolution() {
        return screenresolution;
    }

    public void setScreenresolution(String screenresolution) {
        this.screenresolution = screenresolution;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDuration() {
        return duration;
    }

    /**
     * Takes a raw millisecond count even though the getter returns text. It rewrites duration and
     * durationms together, whereas setDurationms changes only one of them.
     */
    public void setDuration(long duration) {
        this.duration = duration + "ms";
        this.durationms = "" + duration;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public Integer getTotalerrorcount() {
        return totalerrorcount;
    }

    public void setTotalerrorcount(Integer totalerrorcount) {
        this.totalerrorcount = totalerrorcount;
    }

    public String getBrowserVersion() {
        return browserVersion;
    }

    public void setBrowserVersion(String browserVersion) {
        this.browserVersion = browserVersion;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getProcarch() {
        return procarch;
    }

    public void setProcarch(String procarch) {
        this.procarch = procarch;
    }

    public String getBrowserName() {
        return browserName;
    }

    public void setBrowserName(String browserName) {
        this.browserName = browserName;
    }

    public Integer getTotalblockedcount() {
        return totalblockedcount;
    }

    public void setTotalblockedcount(Integer totalblockedcount) {
        this.totalblockedcount = totalblockedcount;
        // Passes the count to the suite, which passes it to its case and on to the case's first
        // module; this throws if the suite has been set to null.
        this.activity.setTotalblockedcount(totalblockedcount);
    }

    public Integer getTotalfailedcount() {
        return totalfailedcount;
    }

    public void setTotalfailedcount(Integer totalfailedcount) {
        this.totalfailedcount = totalfailedcount;
        // Same downward pass as the blocked count.
        this.activity.setTotalfailedcount(totalfailedcount);
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getOsversion() {
        return osversion;
    }

    public void setOsversion(String osversion) {
        this.osversion = osversion;
    }

    public Integer getTotalsuccesscount() {
        return totalsuccesscount;
    }

    public void setTotalsuccesscount(Integer totalsuccesscount) {
        this.totalsuccesscount = totalsuccesscount;
        // Same downward pass as the blocked count.
        this.activity.setTotalsuccesscount(totalsuccesscount);
    }

    /**
     * Skipped tests are recorded as the blocked count. Each of the three setters updates all four
     * levels, so (5, 1, 2) leaves success 5, blocked 1 and failed 2 at the root, suite, case and
     * first module. Warning and error counts are not touched.
     */
    public void setResultCounts(int success, int skipped, int failed) {
        setTotalsuccesscount(success);
        setTotalblockedcount(skipped);
        setTotalfailedcount(failed);
    }

    public String getDurationms() {
        return durationms;
    }

    public void setDurationms(String durationms) {
        // Changes only durationms, leaving duration at its earlier text.
        this.durationms = durationms;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
