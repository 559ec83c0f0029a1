/*
 * Captures the current mobile app screen into a checkout folder and compares it with an unpacked
 * baseline in one of several modes, failing the test with FailException on a mismatch.
 * prepareBaseline finds a baseline archive and unzips it into baseline/. comparePageA2A then
 * writes page.png, cropped images, an element listing and device details under checkout/content,
 * and compares them by element diff, by per-image service calls or by one whole-page service call.
 * saveCheckout zips the checkout and deletes both folders. The static comparison value and result
 * strings are shared state that the image and compare modes overwrite and that callers read
 * through the getters.
 */
package ta.entities.visual;

import com.github.difflib.DiffUtils;
import com.github.difflib.text.DiffRow;
import com.github.difflib.text.DiffRowGenerator;
import com.google.gson.Gson;

import io.appium.java_client.android.AndroidDriver;
import io.appium.java_client.ios.IOSDriver;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import main.java.visual.services.impl.VisualService;

import org.json.JSONObject;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

import ta.common.CommonPage;
import ta.entities.AutomixArgs;
import ta.exceptions.FailException;
import ta.extra.adb.Adb;
import ta.steps.MobileSteps;
import ta.utilities.ZipUtils;

/**
 * Holds only static members, so all state lives in the static fields and in the checkout and
 * baseline folders on disk.
 */
public class AppVisual {
    private static final Logger LOG = LoggerFactory.getLogger(AppVisual.class);

    /**
     * Both folders are relative to the working directory. checkout/content receives each run's
     * files, and baseline/content is expected to hold the same layout unpacked from the archive.
     */
    private static final Path CHECKOUT_PATH = Paths.get("checkout");
    private static final Path BASELINE_PATH = Paths.get("baseline");
    private static final Path STANDARD_BASELINE_FILE = Paths.get("baseline.checkout");
    /**
     * Shared mutable results. The value holds the last score from the visual service, and the
     * result holds a passed/total count or a mismatch message; only the image and compare modes
     * write them.
     */
    private static String COMPARISON_VALUE = "0.0";
    /**
     * Used by the compare mode when no visualThreshold parameter is given, so by default only a
     * score of at least 1.0 passes.
     */
    private static String DEFAULT_THRESHOLD = "1.0";
    private static String COMPARISON_RESULT = "0/0";
    private static final Gson GSON = new Gson();
    /**
     * Left out of the attribute lines because the location line already carries the element's
     * position and size.
     */
    private static final List<String> GEOMETRY_ATTRIBUTES = List.of("bounds", "x", "y", "width", "height");
    /**
     * Element classes whose screen region is cut out as a separate image: one Android class name
     * and one iOS class name.
     */
    private static final List<String> IMAGE_TYPES = List.of("android.widget.ImageView", "XCUIElementTypeImage");

    public static String getComparisonValue() {
        return COMPARISON_VALUE;
    }

    public static void setComparisonValue(String comparisonValue) {
        COMPARISON_VALUE = comparisonValue;
    }

    public static String getComparisonResult() {
        return COMPARISON_RESULT;
    }

    public static void setComparisonResult(String comparisonResult) {
        COMPARISON_RESULT = comparisonResult;
    }

    /**
     * Decodes the screenshot and, on Android only, drops a visible status bar from the top by
     * copying the rows below it at 1:1 scale into a new ARGB image. Example: a 1080x2400
     * screenshot with a 63-pixel status bar gives a 1080x2337 image whose row 0 is source row 63.
     * Other drivers and a missing statusBar entry return the decoded image itself.
     */
    private static BufferedImage getScreenshotWithoutStatusBar(byte[] bytes) throws IOException {
        LOG.info("Loading screenshot bytes");
        BufferedImage original;
        try (var bais = new ByteArrayInputStream(bytes)) {
            original = ImageIO.read(bais);
        }
        var driver = CommonPage.getDriver();
        if (driver instanceof AndroidDriver) {
            var systemBars = ((AndroidDriver)driver).getSystemBars();
            if(!systemBars.containsKey("statusBar")) {
                LOG.info("Status bar not present in device system bars");
                return original;
            }
            int statusBarHeight = 0;
            int navBarHeight = 0;

            var statusBarProps = systemBars.get("statusBar");
            if(statusBarProps != null) {
                boolean visible = (Boolean) statusBarProps.get("visible");
                if (visible) {
                    // Math.toIntExact throws if the reported height does not fit in an int.
                    statusBarHeight = Math.toIntExact((Long) statusBarProps.get("height"));
                    LOG.info("Status bar is visible, height: {}", statusBarHeight);
                }
            }

            int newWidth = original.getWidth();
            int newHeight = original.getHeight() - navBarHeight - statusBarHeight;

            LOG.info("Creating target image of {}x{}", newWidth, newHeight);
            BufferedImage target = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_ARGB);

            LOG.info("Drawing without status bar");
            target.getGraphics().drawImage(original, 0, 0, target.getWidth(), target.getHeight(), 0, statusBarHeight,
                    original.getWidth(), original.getHeight()-navBarHeight, null);
            return target;
        }
        return original;
    }

    /**
     * Builds the element listing straight from the driver's current page source, in the same text
     * format that the layout mode writes to elements.chk.
     */
    public static  List<String> getPageSourceCheckpoint() throws Exception {
        return getPageSourceCheckpoint(getPageSourceElements());
    }

    /**
     * Turns each element into a block of lines: "Element at x, y, w, h", "Attributes", one "name:
     * value" line per non-empty, non-geometry attribute, an optional text line, "Styles" and a
     * "-------" separator. compareLayout depends on exactly these markers to split and read the
     * blocks. Example: an element at 0, 63 of size 1080x147 with text Login gives "Element at 0,
     * 63, 1080, 147", "Attributes", "text: Login" among its attribute lines, "Styles", "-------".
     */
    private static List<String> getPageSourceCheckpoint(Map<org.w3c.dom.Element, int[]> sourceElements) {
        var domCheckpoint = new ArrayList<String>();
        for (var entry : sourceElements.entrySet()) {
            int[] r = entry.getValue();
            domCheckpoint.add(String.format("Element at %d, %d, %d, %d", r[0], r[1], r[2], r[3]));
            domCheckpoint.add("Attributes");
            var attributes = entry.getKey().getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                var attribute = attributes.item(i);
                if (!attribute.getNodeValue().isEmpty() && !GEOMETRY_ATTRIBUTES.contains(attribute.getNodeName())) {
                    domCheckpoint.add(attribute.getNodeName() + ": " + attribute.getNodeValue());
                }
            }
            // iOS names the text of an element its label
            String label = entry.getKey().getAttribute("label");
            // getAttribute returns an empty string for a missing attribute. So the label is copied
            // only when it is present and non-empty and the element has no text attribute.
            if (!entry.getKey().hasAttribute("text") && !label.isEmpty()) {
                domCheckpoint.add("text: " + label);
            }
            domCheckpoint.add("Styles");
            domCheckpoint.add("-------");
        }
        return  domCheckpoint;
    }

    /**
     * The elements of the page source that have bounds, in source order, each with its x, y, w, h:
     * Android gives bounds="[x1,y1][x2,y2]", iOS x, y, width and height
     */
    private static Map<org.w3c.dom.Element, int[]> getPageSourceElements() throws Exception {
        // Parses the whole page source as XML; a source that is not well-formed makes the parse
        // throw.
        var source = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(CommonPage.getDriver().getPageSource())));
        var elements = new LinkedHashMap<org.w3c.dom.Element, int[]>();
        // The wildcard tag name returns every element in document order. The LinkedHashMap keeps
        // that order for both the listing and the image numbering.
        var nodes = source.getElementsByTagName("*");
        for (int i = 0; i < nodes.getLength(); i++) {
            var node = (org.w3c.dom.Element) nodes.item(i);
            if (node.hasAttribute("bounds")) {
                // Splitting on runs of brackets and commas leaves a leading empty piece, which the
                // filter removes. Example: "[0,63][1080,210]" gives 0, 63, 1080, 210, stored as x
                // 0, y 63, width 1080, height 147.
                int[] b = Arrays.stream(node.getAttribute("bounds").split("[\\[\\],]+")).filter(s -> !s.isEmpty())
                        .mapToInt(Integer::parseInt).toArray();
                elements.put(node, new int[] { b[0], b[1], b[2] - b[0], b[3] - b[1] });
            } else if (node.hasAttribute("x")) {
                elements.put(node, new int[] { Integer.parseInt(node.getAttribute("x")), Integer.parseInt(node.getAttribute("y")),
                        Integer.parseInt(node.getAttribute("width")), Integer.parseInt(node.getAttribute("height")) });
            }
        }
        return elements;
    }

    /** Cuts the image elements of the page source from the screenshot, as 1.jpg ... n.jpg */
    private static void saveImages(Path imagesCheckoutPath, byte[] screenshot, Map<org.w3c.dom.Element, int[]> elements) throws Exception {
        // Uses the screenshot as taken, status bar included, because element coordinates are
        // measured from the top of the full screen.
        BufferedImage screen = ImageIO.read(new ByteArrayInputStream(screenshot));
        // the first element spans the screen: iOS counts in points, its screenshot in pixels
        double scale = elements.isEmpty() ? 1 : (double) screen.getWidth() / elements.values().iterator().next()[2];
        int count = 1;
        for (var entry : elements.entrySet()) {
            String type = entry.getKey().hasAttribute("type") ? entry.getKey().getAttribute("type") : entry.getKey().getAttribute("class");
            int[] r = entry.getValue();
            // Each element rectangle is scaled and then clipped to the screenshot, so a region
            // partly off screen is cut short and one wholly off screen is empty. Example at scale
            // 3.0: 10, 20, 100, 50 becomes 30, 60, 300, 150.
            var cut = new Rectangle((int) (r[0] * scale), (int) (r[1] * scale), (int) (r[2] * scale), (int) (r[3] * scale))
                    .intersection(new Rectangle(screen.getWidth(), screen.getHeight()));
            // The counter advances only when an image is written, so the files are numbered 1..n
            // without gaps. compareModeImage relies on this when it pairs baseline and checkout
            // files by number.
            if (IMAGE_TYPES.contains(type) && !cut.isEmpty()) {
                // The image has no alpha channel, matching the JPEG format it is written in.
                BufferedImage image = new BufferedImage(cut.width, cut.height, BufferedImage.TYPE_INT_RGB);
                image.getGraphics().drawImage(screen, 0, 0, cut.width, cut.height, cut.x, cut.y, cut.x + cut.width, cut.y + cut.height, null);
                Files.write(Paths.get(imagesCheckoutPath.toString(), (count++) + ".jpg"), toByteArray(image, "jpg"));
            }
        }
    }

    /**
     * Looks only in the working directory. A file ending in -baseline.checkout wins over the
     * standard baseline.checkout, which does not itself match that suffix. When several files
     * match, the first in listFiles order is used, and that order is not defined. Returns null
     * when the directory cannot be listed or no baseline exists.
     */
    public static String findBaselineZipName() {
        File[] filesList = new File(".").listFiles();
        if(filesList == null) {
            LOG.warn("File list is null");
            return null;
        }
        for (File f : filesList) {
            if(f.isFile() && f.getName().endsWith("-baseline.checkout")) {
                LOG.info("Found baseline named {}", f.getName());
                return f.getName();
            }
        }
        if (STANDARD_BASELINE_FILE.toFile().exists()) {
            return STANDARD_BASELINE_FILE.getFileName().toString();
        }
        return null;
    }

    public static void cleanupFolders() throws IOException {
        if (BASELINE_PATH.toFile().exists()) {
            try (var stream = Files.walk(BASELINE_PATH)) {
                // Reverse path order puts every file ahead of its parent directory, so each
                // directory is already empty by the time it is deleted.
                stream.sorted(Comparator.reverseOrder())
                        .map(Path::toFile)
                        .forEach(File::delete);
            }
        }
        if (CHECKOUT_PATH.toFile().exists()) {
            try (var stream = Files.walk(CHECKOUT_PATH)) {
                stream.sorted(Comparator.reverseOrder())
                        .map(Path::toFile)
                        .forEach(File::delete);
            }
        }
    }

    /**
     * Encodes the image in memory. If ImageIO has no writer for the format, nothing is written and
     * the result is an empty array.
     */
    public static byte[] toByteArray(BufferedImage bi, String format) throws IOException {
        var baos = new ByteArrayOutputStream();
        ImageIO.write(bi, format, baos);
        var bytes = baos.toByteArray();
        return bytes;
    }

    /**
     * Zips the contents of the checkout folder into test-output.checkout, then removes both
     * working folders. It must therefore run after the comparison has read everything it needs
     * from them.
     */
    public static void saveCheckout() throws IOException {
        String checkoutFileName = "test-output.checkout";
        ZipUtils.compressFolderContents(checkoutFileName, CHECKOUT_PATH);
        cleanupFolders();
    }

    /**
     * Clears old unpacked folders first so a previous run's baseline cannot be compared against. A
     * found archive with another name replaces any existing baseline.checkout and is then unzipped
     * into baseline/, where the mode methods look under content.
     */
    public static void prepareBaseline() throws IOException {
        cleanupFolders();
        String zipName = findBaselineZipName();
        if (zipName == null) {
            LOG.info("No baseline file found");
            return;
        }
        LOG.info("Renaming baseline file {} to baseline.checkout", zipName);
        // When baseline has been renamed by the user it will not match its name, when it is the standard name
        // with a directory it matches enough to prevent moving it
        if (!zipName.equals(STANDARD_BASELINE_FILE.getFileName().toString())) {
            Files.deleteIfExists(STANDARD_BASELINE_FILE);
            Files.move(Paths.get(zipName), STANDARD_BASELINE_FILE);
        }

        LOG.info("Unzipping baseline...");
        ZipUtils.unzipFile(STANDARD_BASELINE_FILE, BASELINE_PATH);
    }

    /**
     * Writes the current listing to checkout/content/elements.chk before looking for a baseline,
     * so a run without a baseline still produces a listing that can later serve as one. Returns
     * null when baseline/content/elements.chk is missing. Otherwise the raw diff is passed on with
     * the screenshot size, the blacklist from the run's properties and the mode name.
     */
    private static LayoutComparison compareModeLayout(String modeType, Path pageCheckoutPath, int width, int height,
            Map<org.w3c.dom.Element, int[]> sourceElements) throws IOException {
        List<String> pageSource = getPageSourceCheckpoint(sourceElements);
        var pageCheckoutFilePath = Paths.get(pageCheckoutPath.toString(), "elements.chk");
        Files.write(pageCheckoutFilePath, pageSource);
        var pageBaselineFilePath = Paths.get(BASELINE_PATH.toString(), "content", "elements.chk");
        if (!pageBaselineFilePath.toFile().exists()) {
            LOG.info("No baseline found");
            return null;
        }
        var baselineLines = Files.readAllLines(pageBaselineFilePath);
        return compareLayout(baselineLines, pageSource)
                .withVisibleDifferences(width, height)
                .withBlacklistApplied(ComparisonBlacklist.fromAutomixProperties())
                .forModeType(modeType);
    }

    /**
     * Sends the baseline and checkout page.png, both re-encoded as PNG bytes, to the visual
     * service and returns its JSON reply. Returns null when the baseline screenshot is missing,
     * and an empty string when the service call throws, which comparePageA2A treats as a failure.
     * The checkout page.png must already have been written.
     */
    private static String compareModeCompare(VisualService visualService, String driver) throws Exception {
        var pageScreenshotBaselineFilePath = Paths.get(BASELINE_PATH.toString(), "content", "page.png");
        if (!pageScreenshotBaselineFilePath.toFile().exists()) {
            LOG.info("No baseline found");
            return null;
        }
        var pageCheckoutPath = Paths.get(CHECKOUT_PATH.toString(), "content");
        var pageScreenshotCheckoutFilePath = Paths.get(pageCheckoutPath.toString(), "page.png");
        var bimgCheckout = ImageIO.read(new File(String.valueOf(pageScreenshotCheckoutFilePath)));
        byte[] bytesCheckout = toByteArray(bimgCheckout, "png");
        var bimgBaseline = ImageIO.read(new File(String.valueOf(pageScreenshotBaselineFilePath)));
        byte[] bytesBaseline = toByteArray(bimgBaseline, "png");
        try {
            LOG.info("Sending visual service request");
            return visualService.compareImagesUIUX(driver, bytesBaseline, bytesCheckout);
        } catch (Exception e) {
            LOG.error("Visual error - compareImagesUIUX {}", e.getMessage(), e);
        }
        return "";
    }

    /**
     * Returns null when the baseline has no imagesPages folder and false when the two folders hold
     * different numbers of files. Otherwise it returns true only if every pair scored exactly
     * "1.0".
     */
    private static Boolean compareModeImage(VisualService visualService, String driver) throws Exception {
        var allImagesBaselineFilePath = Paths.get(BASELINE_PATH.toString(), "content", "imagesPages");
        if (!allImagesBaselineFilePath.toFile().exists()) {
            LOG.info("No baseline found");
            return null;
        }

        var allImagesCheckoutFilePath = Paths.get(CHECKOUT_PATH.toString(), "content", "imagesPages");
        String res;
        JSONObject jsonObject;
        Boolean resultsComparison= true;
        var countFileCheckout = allImagesCheckoutFilePath.toFile().listFiles(File::isFile).length;
        var countFileBaseline = allImagesBaselineFilePath.toFile().listFiles(File::isFile).length;
        int countPassComparison = 0;
        // Pairs are compared only when both sides hold the same number of files. With zero files
        // on each side the loop does nothing, the result is "0/0" and the method returns true.
        if (countFileBaseline == countFileCheckout) {
            // images are named 1.jpg .. n.jpg
            for (int i = 0; i < countFileCheckout; i++) {
                var imgCheckoutFilePath = Paths.get(allImagesCheckoutFilePath.toString(), (i + 1) + ".jpg");
                var bimgCheckout = ImageIO.read(new File(String.valueOf(imgCheckoutFilePath)));
                byte[] bytesCheckout = toByteArray(bimgCheckout, "jpg");
                var imgBaselineFilePath = Paths.get(allImagesBaselineFilePath.toString(), (i + 1) + ".jpg");
                var bimgBaseline = ImageIO.read(new File(String.valueOf(imgBaselineFilePath)));
                byte[] bytesBaseline = toByteArray(bimgBaseline, "jpg");
                try {
                    // Each reply must be JSON with a value field. A failed call, a bad reply or a
                    // missing field counts as a failed pair, but the remaining pairs are still
                    // compared, and COMPARISON_VALUE ends up holding the last pair's value.
                    res = visualService.compareImagesUIUX(driver, bytesBaseline, bytesCheckout);
                    jsonObject = new JSONObject(res);
                    COMPARISON_VALUE = jsonObject.get("value").toString();
                    LOG.info("Value: " + COMPARISON_VALUE);
                    // The value is compared as text, so a reply such as "0.999" or "1" counts as a
                    // failed pair.
                    if (!COMPARISON_VALUE.equals("1.0")) {
                        resultsComparison = false;
                    } else {
                        countPassComparison++;
                    }
                } catch (Exception e) {
                    LOG.info("Visual error - compareImagesUIUX. " + e.getMessage());
                    resultsComparison = false;
                }
            }

            // Example: 3 passing pairs out of 4 gives "3/4".
            COMPARISON_RESULT = countPassComparison + "/" + countFileCheckout ;
            // An empty differences list is written on both the matching and the mismatching count
            // path, so image mode always leaves a layout-comparison.json in the checkout.
            String layoutComparison = "{\"differences\":[]}";
            var comparisonJsonPath = Paths.get(CHECKOUT_PATH.toString(), "content", "layout-comparison.json");
            Files.writeString(comparisonJsonPath, layoutComparison);

            return resultsComparison;
        }
        String layoutComparison = "{\"differences\":[]}";
        var comparisonJsonPath = Paths.get(CHECKOUT_PATH.toString(), "content", "layout-comparison.json");
        Files.writeString(comparisonJsonPath, layoutComparison);
        // The mismatch message replaces the passed/total count, and no pair is sent to the
        // service.
        COMPARISON_RESULT = "Number of images different from the baseline. Baseline: "+countFileBaseline +" Last Run: "+countFileCheckout;
        LOG.error("Number of images different from the baseline");
        return false;
    }

    /**
     * Captures the page and compares it with the baseline in the given mode, which is upper-cased
     * so the mode name is case-insensitive. The steps run in a fixed order: create folders,
     * scroll, screenshot, page source, image cuts, device details, then the mode comparison. So
     * every mode finds page.png, imagesPages and infoDetails.json already written. Returns quietly
     * when no baseline exists, and throws FailException on any difference, an empty service reply
     * or an unknown mode.
     */
    @SuppressWarnings("DuplicatedCode")
    public static void comparePageA2A(VisualService visualService, String modeType, String pageIdentifier, int scroll) throws Exception {
        modeType = modeType.toUpperCase();
        LOG.info("Creating checkout for current page ({})...", pageIdentifier);
        var pageCheckoutPath = Paths.get(CHECKOUT_PATH.toString(), "content");
        Files.createDirectories(pageCheckoutPath);

        var imagesCheckoutPath = Paths.get(CHECKOUT_PATH.toString(), "content", "imagesPages");
        Files.createDirectories(imagesCheckoutPath);

        // Scrolling happens before the screenshot so the captured page is the scrolled one. On
        // Android the device UDID from the session capabilities is passed to the ADB scroll step.
        if (scroll > 0) {
            LOG.info("Scrolling for {} times", scroll);
            if (CommonPage.getDriver() instanceof AndroidDriver) {
                AndroidDriver andDriver = ((AndroidDriver)CommonPage.getDriver());
                String udid = (String)andDriver.getCapabilities().getCapability("appium:deviceUDID");
                MobileSteps.scrollForTimesADB(udid, "DOWN", scroll);
            } else if (CommonPage.getDriver() instanceof IOSDriver) {

            }
        }

        // One raw screenshot feeds both the cropped page.png and the image cuts. The cuts use the
        // raw bytes because element coordinates include the status bar area.
        byte[] screenshot = ((TakesScreenshot) CommonPage.getDriver()).getScreenshotAs(OutputType.BYTES);
        BufferedImage pageScreenshot = getScreenshotWithoutStatusBar(screenshot);
        var pageScreenshotCheckoutFilePath = Paths.get(pageCheckoutPath.toString(), "page.png");
        ImageIO.write(pageScreenshot, "png", pageScreenshotCheckoutFilePath.toFile());
        // The page source is read once and shared by the image cuts and the layout mode, so both
        // see the same elements.
        var sourceElements = getPageSourceElements();
        saveImages(imagesCheckoutPath, screenshot, sourceElements);
        // The recorded size is that of the cropped screenshot, which is also what the layout mode
        // receives.
        int width = pageScreenshot.getWidth();
        int height = pageScreenshot.getHeight();

        // A HashMap, so the key order in infoDetails.json is not fixed.
        HashMap<String, String> infoDetails = new HashMap<>();
        infoDetails.put("Size", width + "x" + height);
        infoDetails.put("Driver", CommonPage.getDriverType().name());

        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
        LocalDateTime now = LocalDateTime.now();
        infoDetails.put("Run_Execution", dtf.format(now));


        if (CommonPage.getDriver() instanceof AndroidDriver) {
            AndroidDriver andDriver = ((AndroidDriver)CommonPage.getDriver());
            // Each device query below goes through ADB for this UDID; the version queries also
            // take the current package.
            String udid = (String)andDriver.getCapabilities().getCapability("appium:deviceUDID");
            infoDetails.put("App", andDriver.currentActivity());
            infoDetails.put("App-VersionCode", Adb.getVersionCodeAPK(udid, andDriver.getCurrentPackage()));
            infoDetails.put("App-VersionName", Adb.getVersionNameAPK(udid, andDriver.getCurrentPackage()));
            infoDetails.put("Device", Adb.getDevice(udid));
            infoDetails.put("Brand", Adb.getBrand(udid));
            infoDetails.put("Manufacturer", Adb.getManufacturer(udid));
            infoDetails.put("Model", Adb.getModel(udid));
            infoDetails.put("Os", Adb.getOs(udid));
            infoDetails.put("Build-Number", Adb.getBuildNumber(udid));

        } else if (CommonPage.getDriver() instanceof IOSDriver) {
            IOSDriver iosDriver = (IOSDriver) CommonPage.getDriver();
            // iOS runs record "?" for app, OS and device.
            infoDetails.put("App", "?");
            infoDetails.put("Os", "?");
            infoDetails.put("Device", "?");
        }

        var infoDetailsJson = GSON.toJson(infoDetails);
        var infoDetailsPath = Paths.get(CHECKOUT_PATH.toString(), "content", "infoDetails.json");
        Files.writeString(infoDetailsPath, infoDetailsJson);

        // These three mode names share the element diff and differ only in the mode name passed
        // on. A non-empty difference list fails the test only after the JSON has been written, so
        // the report exists either way.
        if (List.of("LAYOUT", "STRICT", "TEXT").contains(modeType)) {
            LayoutComparison comparison = compareModeLayout(modeType, pageCheckoutPath, width, height, sourceElements);
            if (comparison == null) {
                LOG.warn("Comparison returned no result, no baseline available");
                return;
            }
            String comparisonJson = GSON.toJson(comparison);
            var comparisonJsonPath = Paths.get(CHECKOUT_PATH.toString(), "content", "layout-comparison.json");
            Files.writeString(comparisonJsonPath, comparisonJson);
            if (!comparison.getDifferences().isEmpty()) {
                throw new FailException("There are " + comparison.getDifferences().size() + " differences, test failed");
            }

        } else if ("IMAGE".equals(modeType)) {
            // The image mode passes the browser name from the common page's browser information to
            // the service, while the compare mode below passes the driver name from the run
            // arguments.
            Boolean allImagesComparison = compareModeImage(visualService, CommonPage.getBrowserInformation().get("BrowserName"));
            if (allImagesComparison == null) {
                LOG.warn("AllImagesComparison returned no result, no baseline available");
                return;
            }
            if (!allImagesComparison) {
                throw new FailException("Visual error! Test failed");
            }

        } else if ("COMPARE".equals(modeType)) {
            String imageComparison = compareModeCompare(visualService, AutomixArgs.getDriverName());
            if (imageComparison == null) {
                LOG.warn("ImageComparison returned no result, no baseline available");
                return;
            }
            if (imageComparison.isEmpty()) {
                throw new FailException("Visual error! Test failed");
            }
            // The reply must carry value and layout_comparison fields; org.json throws when either
            // is missing. The layout_comparison part is stored as the page's
            // layout-comparison.json.
            var jsonObject = new JSONObject(imageComparison);
            COMPARISON_VALUE = jsonObject.get("value").toString();
            var layoutComparison = jsonObject.get("layout_comparison").toString();

            var comparisonJsonPath = Paths.get(CHECKOUT_PATH.toString(), "content", "layout-comparison.json");
            Files.writeString(comparisonJsonPath, layoutComparison);

            LOG.info("Value: {}", COMPARISON_VALUE);

            // The threshold comes from the visualThreshold dynamic parameter or defaults to 1.0,
            // and the test fails when the score is below it. Example: a score of 0.97 fails with
            // the default but passes with visualThreshold 0.95.
            String threshold = AutomixArgs.getDynamicParams().get("visualThreshold");
            if (threshold == null) {
                threshold = DEFAULT_THRESHOLD;
            }
            float fThreshold = Float.parseFloat(threshold);
            LOG.info("Threshold: {} found value: {}", fThreshold, COMPARISON_VALUE);
            if (Float.parseFloat(COMPARISON_VALUE) < fThreshold) {
                throw new FailException("There are some differences, test failed");
            }
        } else {
            throw new FailException("Unknown compare mode: " + modeType);
        }

    }

    /**
     * Compares two element listings line by line. Elements are separated by "-------" lines; each element
     * has an "Element at ..." location line and "key: value" attribute lines.
     */
    public static LayoutComparison compareLayout(List<String> l1, List<String> l2) {
        // The plain diff only decides whether there is any difference at all; an identical pair
        // returns the empty comparison without building rows.
        var patch = DiffUtils.diff(l1, l2);
        boolean hasDifferences = !patch.getDeltas().isEmpty();
        if (!hasDifferences) {
            return LayoutComparison.empty();
        }

        // Unchanged lines are kept as rows so the walk below can follow element blocks through
        // unchanged parts, and whitespace differences are ignored when lines are paired.
        DiffRowGenerator generator = DiffRowGenerator
                .create()
                .reportLinesUnchanged(true)
                .showInlineDiffs(false)
                .inlineDiffByWord(false)
                .ignoreWhiteSpaces(true)
                .build();
        List<DiffRow> rows = generator.generateDiffRows(l1, l2);

        var differences = new ArrayList<Difference>();
        // State for the block being read: the old element, the new element and the last difference
        // type seen. A later row in the same block overwrites an earlier type, so an ADDED line
        // followed by a changed line leaves CHANGED.
        Element oldElement = null;
        Element newElement = null;
        DifferenceType type = null;
        for (DiffRow row : rows) {
            String oldL = row.getOldLine().trim();
            String newL = row.getNewLine().trim();
            if ("".equals(oldL) && "".equals(newL)) {
                // ignore, sometimes the list contains empty lines
                continue;
            }
            if ("-------".equals(newL) && "-------".equals(oldL)) {
                // A separator on both sides closes a block. Unchanged rows also create elements
                // and fill in their locations, so the check that a type was set is what keeps
                // unchanged blocks out of the result.
                boolean oldElemDiff = oldElement != null && (oldElement.getAttributes() != null || oldElement.getLocation() != null);
                boolean newElemDiff = newElement != null && (newElement.getAttributes() != null || newElement.getLocation() != null);
                if (type != null && (oldElemDiff || newElemDiff)) {
                    var diff = new Difference(type, oldElement, newElement);
                    differences.add(diff);
                }
                type = null;
                oldElement = null;
                newElement = null;
                continue;
            } else if (oldL.equals("Attributes") || oldL.equals("Styles")) {
                continue;
            }
            // A row that is empty on the old side is a line present only in the new listing, so it
            // builds the new element as ADDED. The mirror case below builds the old element as
            // REMOVED.
            if ("".equals(oldL)) {
                type = DifferenceType.ADDED;
                if (newElement == null) {
                    newElement = new Element();
                }
                if (newL.startsWith("Element at ")) {
                    newElement.setLocation(Location.fromDiffRow(newL));
                } else if (newL.contains(": ")) {
                    newElement.addAttributeFromLine(newL);
                } else {
                    LOG.warn("Unknown line: {}", newL);
                }
            } else if ("".equals(newL)) {
                type = DifferenceType.REMOVED;
                if (oldElement == null) {
                    oldElement = new Element();
                }
                if (oldL.startsWith("Element at ")) {
                    oldElement.setLocation(Location.fromDiffRow(oldL));
                } else if (oldL.contains(": ")) {
                    oldElement.addAttributeFromLine(oldL);
                } else {
                    LOG.warn("Unknown line: {}", oldL);
                }
            } else {
                // Rows with text on both sides fill both elements. Locations are always copied, so
                // a changed attribute is reported together with where its element sits, while
                // attribute lines are added only when they differ. Example: old "text: Login"
                // against new "text: Sign in" marks the block CHANGED and adds each line to its
                // own element.
                boolean isChanged = !newL.equals(oldL);
                if (isChanged) {
                    type = DifferenceType.CHANGED;
                }
                if (newElement == null) {
                    newElement = new Element();
                }
                if (oldElement == null) {
                    oldElement = new Element();
                }
                if (newL.startsWith("Element at ") && oldL.startsWith("Element at ")) {
                    newElement.setLocation(Location.fromDiffRow(newL));
                    oldElement.setLocation(Location.fromDiffRow(oldL));
                } else if (isChanged){
                    if (newL.contains(": ") && oldL.contains(": ")) {
                        newElement.addAttributeFromLine(newL);
                        oldElement.addAttributeFromLine(oldL);
                    } else {
                        LOG.warn("Unknown line: {}", oldL);
                    }
                }
            }
        }
        // an element that differs at the end of the page has no separator row after it
        if (type != null && (oldElement != null || newElement != null)) {
            differences.add(new Difference(type, oldElement, newElement));
        }
        return new LayoutComparison(differences);
    }
    
    
    /**
     * Returns the lines that differ as consecutive old, new pairs, or an empty list when the
     * inputs are equal. Inline word diffs are on, so changed lines carry the generator's markers
     * around the changed words, and a line present on only one side is paired with an empty
     * string.
     */
    public static List<String> compare(List<String> l1, List<String> l2) {
        var patch = DiffUtils.diff(l1, l2);
        boolean hasDifferences = !patch.getDeltas().isEmpty();
        if (!hasDifferences) {
            return Collections.emptyList();
        }

        DiffRowGenerator generator = DiffRowGenerator
                .create()
                .showInlineDiffs(true)
                .inlineDiffByWord(true)
                .build();
        List<DiffRow> rows = generator.generateDiffRows(l1, l2);
        var differences = new ArrayList<String>();
        for (DiffRow row : rows) {
            String oldL = row.getOldLine().trim();
            String newL = row.getNewLine().trim();
            if (!newL.equals(oldL)) {
                differences.add(oldL);
                differences.add(newL);
            }
        }
        return differences;
    }

}
