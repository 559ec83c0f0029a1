package ta.utilities;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility Class for zipping folders and unzipping files
 */
public class ZipUtils {

    private static final Logger LOG = LoggerFactory.getLogger(ZipUtils.class);

    /**
     * Zips every file below a folder, with paths relative to it; a missing folder writes no zip
     *
     * @param zipFileName the zip file to write
     * @param folder      the folder whose contents are zipped
     */
    public static void compressFolderContents(String zipFileName, Path folder) throws IOException {
        // A missing folder is logged and skipped, and no zip file is created.
        if (!Files.isDirectory(folder)) {
            LOG.info("No folder {} to zip into {}", folder, zipFileName);
            return;
        }
        LOG.debug("Zipping {} into {}", folder, zipFileName);
        Path zipPath = Paths.get(zipFileName);
        // A bare file name has no parent, and the zip then lands in the working directory.
        if (zipPath.getParent() != null) {
            Files.createDirectories(zipPath.getParent());
        }
        List<Path> files;
        // The walk is collected and closed before the zip is opened. Only regular files become
        // entries, so empty directories are not kept.
        try (Stream<Path> walk = Files.walk(folder)) {
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(zipPath))) {
            for (Path file : files) {
                // Zip entry names need '/'. On Windows relativize gives '\', so it is replaced.
                zip.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace('\\', '/')));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
    }

    /**
     * Unzips a file into a folder
     *
     * @param zipFile     the zip file
     * @param destination the folder to unzip into
     */
    public static void unzipFile(Path zipFile, Path destination) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // normalize folds "..". An entry such as "../x" then resolves outside destination
                // and is refused with an IOException before anything is written.
                Path target = destination.resolve(entry.getName()).normalize();
                if (!target.startsWith(destination.normalize())) {
                    throw new IOException("Zip entry " + entry.getName() + " is outside of " + destination);
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    // Entries may come without their directory entries, so parents are created for
                    // each file.
                    Files.createDirectories(target.getParent());
                    // Copies only the current entry's bytes and overwrites a file already there.
                    Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
