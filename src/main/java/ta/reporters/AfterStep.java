/*
 * Holds the embeddings attached after a step; the list starts empty rather than null.
 */
package ta.reporters;

import java.util.ArrayList;
import java.util.List;

class AfterStep {
    private List<Embedding> embeddings = new ArrayList<>();

    public List<Embedding> getEmbeddings() {
        return embeddings;
    }
}
