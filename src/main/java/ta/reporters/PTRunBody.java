/*
 * Wraps a PTRun so that Gson writes it under a field named data.
 */
package ta.reporters;

class PTRunBody {
    private PTRun data;

    public PTRunBody(PTRun data) {
        this.data = data;
    }
}
