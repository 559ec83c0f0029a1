/*
 * Read-only holder of a status string and a long duration.
 */
package ta.reporters;

class Result {
    private String status;

    private long duration;

    public String getStatus() {
        return status;
    }

    public long getDuration() {
        return duration;
    }
}
