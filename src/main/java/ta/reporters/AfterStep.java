package ta.reporters;

import java.util.List;

class AfterStep {
    private List<Embedding> embeddings;

    public List<Embedding> getEmbeddings() {
        return embeddings;
    }
}
