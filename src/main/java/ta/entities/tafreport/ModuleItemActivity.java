/*
 * Declares a flat report node with public fields for one item, module details, duration, result
 * and totals, each serialized under its @SerializedName key. It has only the default constructor
 * and no setters, so every field starts as null. Fields are filled only by assigning them directly
 * or by reflection, as Gson does when reading JSON. Among these classes only TestModuleActivity
 * refers to it, through its activity field, and that class's constructor does not set one.
 */
package ta.entities.tafreport;

import com.google.gson.annotations.SerializedName;

public class ModuleItemActivity {
    @SerializedName("item")
    public Item item;

    @SerializedName("totalwarningcount")
    public Integer totalwarningcount;

    @SerializedName("type")
    public String type;

    @SerializedName("params")
    public String params;

    @SerializedName("duration")
    public String duration;

    @SerializedName("result")
    public String result;

    @SerializedName("varbindings")
    public String varbindings;

    @SerializedName("totalerrorcount")
    public Integer totalerrorcount;

    @SerializedName("moduletype")
    public String moduletype;

    @SerializedName("modulename")
    public String modulename;

    @SerializedName("totalblockedcount")
    public Integer totalblockedcount;

    @SerializedName("totalfailedcount")
    public Integer totalfailedcount;

    @SerializedName("detail")
    public String detail;

    @SerializedName("totalsuccesscount")
    public Integer totalsuccesscount;

    /**
     * An Integer here, while TestModuleActivity keeps durationms as a Long.
     */
    @SerializedName("durationms")
    public Integer durationms;

    public Item getItem() {
        return item;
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

    public String getVarbindings() {
        return varbindings;
    }

    public Integer getTotalerrorcount() {
        return totalerrorcount;
    }

    public String getModuletype() {
        return moduletype;
    }

    public String getModulename() {
        return modulename;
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

    public Integer getDurationms() {
        return durationms;
    }
}
