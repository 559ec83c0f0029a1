/*
 * Converts a parsed Step into its serializable form, collecting every embedding from the step's
 * after entries into numbered file entries.
 */
package ta.reporters;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

class PTStep {
    @SerializedName("name")
    private String name;
    @SerializedName("status")
    private String status;
    @SerializedName("files")
    private PTFiles files;

    public PTStep(String name, String status, PTFiles files) {
        this.name = name;
        this.status = status;
        this.files = files;
    }

    /**
     * Requires a non-null after list and result; a status of "passed" becomes "PASSED", and the
     * conversion uses the default locale.
     */
    public static PTStep fromStep(Step step) {
        List<Embedding> files = step.getAfter().stream()
                .flatMap(a -> a.getEmbeddings().stream())
                .collect(Collectors.toList());

        // The counter starts at 1, so three embeddings become embedding1.png, embedding2.png and
        // embedding3.png; every name ends in .png whatever the MIME type, and AtomicInteger lets
        // the lambda mutate it.
        final AtomicInteger index = new AtomicInteger(1);
        List<PTFile> namedFiles = files.stream().map(e -> new PTFile("embedding" + index.getAndIncrement() + ".png", e.getData())).collect(Collectors.toList());
        return new PTStep(
                step.getName(),
                step.getResult().getStatus().toUpperCase(),
                new PTFiles(namedFiles)
        );
    }
}
