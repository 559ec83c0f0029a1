/*
 * Run attributes that Gson writes under hyphenated keys such as instance-id, exit-code and
 * run-duration; the duration is kept as a string, so the caller chooses its format.
 */
package ta.reporters;

import com.google.gson.annotations.SerializedName;

class PTRunAttributes {
    @SerializedName("instance-id")
    private int instanceId;
    @SerializedName("exit-code")
    private int exitCode;
    @SerializedName("automated-execution-output")
    private String automatedExecutionOutput;
    @SerializedName("run-duration")
    private String runDuration;

    /**
     * Stores each argument unchanged; nothing here checks ids, exit codes or null strings.
     */
    public PTRunAttributes(int instanceId, int exitCode, String automatedExecutionOutput, String runDuration) {
        this.instanceId = instanceId;
        this.exitCode = exitCode;
        this.automatedExecutionOutput = automatedExecutionOutput;
        this.runDuration = runDuration;
    }
}
