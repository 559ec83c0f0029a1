/*
 * Captures a snapshot of the current browser page and compares it against a stored baseline or a
 * Figma frame. The snapshot, called a checkout, holds a full-page screenshot, downloaded page
 * images, a text dump of each element's attributes and styles, and browser details. Callers run
 * prepareBaseline at test start to clear the working folders and unzip the latest baseline
 * archive, and may run prepareFigma to fetch a design frame and resize the browser. They then call
 * comparePageB2B for each page and saveCheckout at the end to zip the checkout and figma folders.
 * Layout modes diff the text dumps through compareLayout, while image modes send bytes to the
 * visual service and treat a "value" of exactly "1.0" as a pass. The static COMPARISON_VALUE and
 * COMPARISON_RESULT fields are shared by every call and keep the latest score and pass tally for
 * other code to read.
 */
package ta.entities.visual;

import com.github.difflib.DiffUtils;
import com.github.difflib.patch.Patch;
import com.github.difflib.text.DiffRow;
import com.github.difflib.text.DiffRowGenerator;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import main.java.visual.services.impl.VisualService;

import org.json.JSONObject;
import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.yandex.qatools.ashot.AShot;
import ru.yandex.qatools.ashot.Screenshot;
import ru.yandex.qatools.ashot.shooting.ShootingStrategies;

import ta.common.CommonPage;
import ta.entities.Util;
import ta.entities.elements.PageElement;
import ta.exceptions.FailException;
import ta.steps.UISteps;
import ta.utilities.Configuration;
import ta.utilities.ZipUtils;

public class WebVisual {

	private static final Logger LOG = LoggerFactory.getLogger(WebVisual.class);
	/**
	 * All paths are relative to the process working directory: checkout holds the current run,
	 * baseline the unzipped reference, figma the design frame with its screenshot, and
	 * baseline.checkout the archive that prepareBaseline unzips.
	 */
	private static final Path CHECKOUT_PATH = Paths.get("checkout");
	private static final Path BASELINE_PATH = Paths.get("baseline");
	private static final Path FIGMA_PATH = Paths.get("figma");
	private static final Path STANDARD_BASELINE_FILE = Paths.get("baseline.checkout");
	
	/**
	 * Overwritten by compareModeImage and comparePageB2B, so after several comparisons these hold
	 * only the last score and tally; the setters let other code reset or report them.
	 */
	private static String COMPARISON_VALUE = "0.0";
	private static String COMPARISON_RESULT = "0/0";
	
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

	
	private static final Gson GSON = new Gson();

	/**
	 * Runs css_extractor.js from the working directory in the browser, passing every element
	 * matched by "*" and the mode, and expects a JSON string listing objects with index, style,
	 * items and dimension. Each object becomes an "Element at <dimension>" line, an "Attributes"
	 * header with key: value lines, a "Styles" header with key: value lines, and a "-------"
	 * separator. compareLayout parses exactly this layout.
	 */
	public static List<String> getPageHtmlCheckpoint(String mode) throws IOException {
		String scriptCss = Files.readString(Paths.get("css_extractor.js"));
		List<String> htmlCheckpoint = new ArrayList<>();
		List<WebElement> elements = PageElement.getPageElementHelper().elementsToBePresent(By.cssSelector("*"), "all");
		String attr = (String) ((JavascriptExecutor) CommonPage.getDriver()).executeScript(scriptCss, elements, mode);
		List<Map<String, Object>> elementsDetails = GSON.fromJson(attr, new TypeToken<List<Map<String, Object>>>(){}.getType());
		for (Map<String, Object> entry : elementsDetails) {
			// Gson parses untyped JSON numbers inside a Map as Double, so the index must be cast
			// to Double before it is turned into an int.
			int index = ((Double) entry.get("index")).intValue();
			WebElement element = elements.get(index);
			Map<String, String> styles = (Map<String, String>) entry.get("style");
			Map<String, String> attributes = (Map<String, String>) entry.get("items");
			String dimension = (String) entry.get("dimension");

			// The "Element at " prefix and the "-------" separator are the markers compareLayout
			// uses for locations and element boundaries; renaming them breaks layout comparison
			// against existing baselines.
			htmlCheckpoint.add(String.format("Element at %s", dimension));

			htmlCheckpoint.add("Attributes");
			// Gson's maps keep JSON key order, so these lines follow the order the script emits
			// them; a stable order keeps diffs between runs small.
			for (Map.Entry<String, String> aEntry : attributes.entrySet()) {
				htmlCheckpoint.add(String.format("%s: %s", aEntry.getKey(), aEntry.getValue()));
			}

			htmlCheckpoint.add("Styles");
			for (Map.Entry<String, String> sEntry : styles.entrySet()) {
				htmlCheckpoint.add(String.format("%s: %s", sEntry.getKey(), sEntry.getValue()));
			}

			htmlCheckpoint.add("-------");
		}

		return htmlCheckpoint;
	}

	/**
	 * Looks for a file that is named "*-baseline.checkout", returning the first match,
	 * otherwise the standard baseline file if it exists
	 */
	public static String findBaselineZipName() {
		// listFiles returns null when the working directory cannot be listed, and its order is not
		// specified, so when several "-baseline.checkout" archives exist, which one wins is not
		// fixed.
		File[] filesList = new File(".").listFiles();
		if (filesList == null) {
			LOG.warn("File list is null");
			return null;
		}

		for (File f : filesList) {
			if (f.isFile() && f.getName().endsWith("-baseline.checkout")) {
				LOG.info("Found baseline named {}", f.getName());
				return f.getName();
			}
		}

		// This fallback returns the standard name, which lets prepareBaseline skip the rename step
		// and unzip it directly.
		if (STANDARD_BASELINE_FILE.toFile().exists()) {
			return STANDARD_BASELINE_FILE.getFileName().toString();
		}

		return null;
	}

	/**
	 * Deletes the baseline, checkout and figma folders if they exist
	 */
	public static void cleanupFolders() throws IOException {
		// Walking in reverse order deletes children before their parent directories. The boolean
		// result of File.delete is ignored, so a file that cannot be removed is left behind
		// without an error.
		if (BASELINE_PATH.toFile().exists()) {
			try (Stream<Path> stream = Files.walk(BASELINE_PATH)) {
				stream
					.sorted(Comparator.reverseOrder())
					.map(Path::toFile)
					.forEach(File::delete);
			}
		}

		if (CHECKOUT_PATH.toFile().exists()) {
			try (Stream<Path> stream = Files.walk(CHECKOUT_PATH)) {
				stream
					.sorted(Comparator.reverseOrder())
					.map(Path::toFile)
					.forEach(File::delete);
			}
		}
		
		if (FIGMA_PATH.toFile().exists()) {
			try (Stream<Path> stream = Files.walk(FIGMA_PATH)) {
				stream
					.sorted(Comparator.reverseOrder())
					.map(Path::toFile)
					.forEach(File::delete);
			}
		}
	}

	/**
	 * If ImageIO has no writer that accepts the image in the given format, write returns false and
	 * an empty array is returned instead of an exception being thrown.
	 */
	public static byte[] toByteArray(BufferedImage bi, String format) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ImageIO.write(bi, format, baos);
		return baos.toByteArray();
	}

	/**
	 * Should be called at test end to zip and store the checkout
	 */
	public static void saveCheckout() throws IOException {
		// Both archives are written to the working directory before cleanupFolders deletes the
		// working folders, so anything that reads checkout or figma files must run before this
		// call.
		String checkoutFileName = "test-output.checkout";
		ZipUtils.compressFolderContents(checkoutFileName, CHECKOUT_PATH);
		String figmaFileName = "figma.checkout";
		ZipUtils.compressFolderContents(figmaFileName, FIGMA_PATH);

		cleanupFolders();
	}

	/**
	 * Should be called at test start to get the latest baseline for comparison
	 * @throws IOException
	 */
	public static void prepareBaseline() throws IOException {
		// Cleaning first keeps files from an earlier run out of this run's checkout and baseline.
		cleanupFolders();

		String zipName = findBaselineZipName();
		if (zipName == null) {
			LOG.info("No baseline file found");
			return;
		}

		LOG.info("Renaming baseline file {} to baseline.checkout", zipName);
		// For example, when login-baseline.checkout is found, any old baseline.checkout is deleted
		// and the found file is moved into its place. The equality check avoids deleting the very
		// file that is about to be unzipped when it already has the standard name.
		if (!zipName.equals(STANDARD_BASELINE_FILE.getFileName().toString())) {
			Files.deleteIfExists(STANDARD_BASELINE_FILE);
			Files.move(Paths.get(zipName), STANDARD_BASELINE_FILE);
		}

		LOG.info("Unzipping baseline...");
		ZipUtils.unzipFile(STANDARD_BASELINE_FILE, BASELINE_PATH);
	}

	/**
	 * Diffs the baseline's content/elements.chk against the checkpoint just written and returns
	 * null when no baseline exists, which comparePageB2B treats as a skip rather than a failure.
	 * The chained calls then refine the result using the screenshot's width and height, a
	 * blacklist built from properties, and the mode type.
	 */
	private static LayoutComparison compareModeLayout(String modeType, Path pageCheckoutFilePath, int width,
			int height) throws IOException {
		Path pageBaselineFilePath = Paths.get(BASELINE_PATH.toString(), "content", "elements.chk");
		if (!pageBaselineFilePath.toFile().exists()) {
			// nothing to compare against
			LOG.info("No baseline found");
			return null;
		}

		List<String> baselineLines = Files.readAllLines(pageBaselineFilePath);
		List<String> pageSourceLines = Files.readAllLines(pageCheckoutFilePath);

		return compareLayout(baselineLines, pageSourceLines) //
				.withVisibleDifferences(width, height) //
				.withBlacklistApplied(ComparisonBlacklist.fromAutomixProperties()) //
				.forModeType(modeType);
	}

	/* Compares the checkout page screenshot with the baseline one using the visual service */
	private static String compareModeCompare(VisualService visualService, String driver) throws Exception {
		// Retrieve Baseline image
		Path pageScreenshotBaselineFilePath = Paths.get(BASELINE_PATH.toString(), "content", "page.png");
		// Returns null when no baseline screenshot exists, "" when the service fails or returns
		// nothing, and otherwise the service's JSON text, which comparePageB2B parses for value
		// and layout_comparison.
		if (!pageScreenshotBaselineFilePath.toFile().exists()) {
			LOG.info("No baseline found");
			return null;
		}
		// Retrieve Checkout image
		Path pageCheckoutPath = Paths.get(CHECKOUT_PATH.toString(), "content");
		Path pageScreenshotCheckoutFilePath = Paths.get(pageCheckoutPath.toString(), "page.png");

		 // Both screenshots are decoded and re-encoded as PNG, so the service receives bytes
		 // produced by the same encoder on each side.
		 BufferedImage bimgCheckout = ImageIO.read(new File(String.valueOf(pageScreenshotCheckoutFilePath)));
		 byte[] bytesCheckout = toByteArray(bimgCheckout, "png");

		 BufferedImage bimgBaseline = ImageIO.read(new File(String.valueOf(pageScreenshotBaselineFilePath)));
		 byte[] bytesBaseline = toByteArray(bimgBaseline, "png");

		try {
			String res = visualService.compareImagesUIUX(driver, bytesBaseline, bytesCheckout);
			// A null reply is turned into an exception so it ends in the same "" result as a
			// service error, which keeps it distinct from null, the no-baseline signal.
			if (res == null) {
				throw new Exception();
			}
			return res;
		} catch (Exception e) {
			LOG.info("Visual error - compareImagesUIUX. " + e.getMessage());
			return "";
		}
	}
	
	/**
	 * Fails fast when the FIGMA_PAGE_KEY or FIGMA_ELEMENT_ID environment variables or the
	 * figma.api.key setting are missing. It then downloads the frame image, saves it as
	 * figma/content/figma.png and reads its size so the browser can be resized to match.
	 */
	public static void prepareFigma() throws Exception {
		String pageKey = System.getenv("FIGMA_PAGE_KEY");

		if (pageKey == null) {
			throw new FailException("FIGMA_PAGE_KEY environment variable not found");
		}

		String elementId = System.getenv("FIGMA_ELEMENT_ID");

		if (elementId == null) {
			throw new FailException("FIGMA_ELEMENT_ID environment variable not found");
		}

		String figmaApiKey = Configuration.get("figma.api.key");

		if (figmaApiKey == null) {
			throw new FailException("figma.api.key is not present in config.properties");
		}

		Figma figma = new Figma(figmaApiKey);
		String link = figma.getImageLink(pageKey, elementId);
		byte[] figmaImageBytes = figma.getImage(link);

		// createDirectories also succeeds when the folder already exists, and it is needed because
		// prepareBaseline's cleanup removes the figma folder.
		Files.createDirectories(Paths.get(FIGMA_PATH.toString(), "content"));

		Path pageImagePath = Paths.get(FIGMA_PATH.toString(), "content", "figma.png");

		Files.write(pageImagePath, figmaImageBytes);
		
		InputStream in = new ByteArrayInputStream(figmaImageBytes);
		BufferedImage image = ImageIO.read(in);
		int height = image.getHeight();
		int width = image.getWidth();
		LOG.info("Image saved from Figma, size: {}x{}", width, height);
		
		// The headless size variables are set before restartDriver so the newly started browser
		// process starts with them.
		setupHeadlessSize(1440, 1711);
		CommonPage.restartDriver();
		// fullscreen first: the size set after it ends fullscreen, so the window keeps the frame's size
		CommonPage.getDriver().manage().window().fullscreen();
		CommonPage.getDriver().manage().window().setSize(new Dimension(width, height));
		// the size set is the window's: grow it by what the browser takes around the page, so that the page has the frame's size
		List<Long> around = (List<Long>) ((JavascriptExecutor) CommonPage.getDriver())
				.executeScript("return [outerWidth - innerWidth, outerHeight - innerHeight];");
		// For example, a frame of 1440x900 in a browser whose window adds 0 pixels of width and 80
		// of height around the page gives a window of 1440x980, which leaves a 1440x900 page area.
		CommonPage.getDriver().manage().window().setSize(new Dimension(width + around.get(0).intValue(), height + around.get(1).intValue()));
		
	}
	
	/**
	 * Takes a screenshot of the current viewport, not the full page, saves it as
	 * figma/content/screenshot.png, and sends the Figma image first and the screenshot second.
	 * This matches the baseline-then-checkout order of the other modes. Service errors or a null
	 * reply give "", while file errors propagate.
	 */
	private static String compareModeFigma(VisualService visualService, String driver) throws IOException {
		byte[] bytesScreenshot = ((TakesScreenshot) CommonPage.getDriver()).getScreenshotAs(OutputType.BYTES);
		Path screenshotPath = Paths.get(FIGMA_PATH.toString(), "content", "screenshot.png");
		Files.write(screenshotPath, bytesScreenshot);

		Path figmaImagePath = Paths.get(FIGMA_PATH.toString(), "content", "figma.png");
		byte[] figmaImageBytes = Files.readAllBytes(figmaImagePath);

		try {
			String res = visualService.compareImagesUIUX(driver, figmaImageBytes, bytesScreenshot);
			if (res == null) {
				throw new Exception("Nothing returned by visual service");
			}
			return res;
		} catch (Exception e) {
			LOG.info("Visual error - compareImagesUIUX: {}", e.getMessage());
			return "";
		}
	}
	
	/**
	 * Compares the numbered page images saved under checkout with those in the baseline. It
	 * returns null when the baseline has no imagesPages folder, false when the image counts differ
	 * or any pair scores other than "1.0", and true otherwise.
	 */
	private static Boolean compareModeImage(VisualService visualService, String driver) throws Exception {
		// Retrieve Baseline image
		Path allImagesBaselineFilePath = Paths.get(BASELINE_PATH.toString(), "content", "imagesPages");
		if (!allImagesBaselineFilePath.toFile().exists()) {
			LOG.info("No baseline found");
			return null;
		}
		// Retrieve Checkout image
		Path allImagesCheckoutFilePath = Paths.get(CHECKOUT_PATH.toString(), "content", "imagesPages");

		Boolean resultsComparison = true;
		
		// comparePageB2B creates this folder before calling here, so the listing is not null;
		// every regular file is counted, and the loop below assumes they are named 1.jpg to n.jpg.
		int countFileCheckout = allImagesCheckoutFilePath.toFile().listFiles(File::isFile).length;
		int countFileBaseline = allImagesBaselineFilePath.toFile().listFiles(File::isFile).length;

		int countPassComparison = 0;
		
		/* Get all the images on the list and compare if both have the same number images */ 
		if(countFileBaseline == countFileCheckout) {
			 // Numbering starts at 1 because comparePageB2B saves the first downloaded image as
			 // 1.jpg.
			 for(int i = 1; i <= countFileCheckout; i++) {
				 Path imgCheckoutFilePath = Paths.get(allImagesCheckoutFilePath.toString(), i + ".jpg");
				 BufferedImage bimgCheckout = ImageIO.read(new File(String.valueOf(imgCheckoutFilePath)));
				 byte[] bytesCheckout = toByteArray(bimgCheckout, "jpg");

				 Path imgBaselineFilePath = Paths.get(allImagesBaselineFilePath.toString(), i + ".jpg");
				 BufferedImage bimgBaseline = ImageIO.read(new File(String.valueOf(imgBaselineFilePath)));
				 byte[] bytesBaseline = toByteArray(bimgBaseline, "jpg");
				 
				 try {
					 String res = visualService.compareImagesUIUX(driver, bytesBaseline, bytesCheckout);
					 JSONObject jsonObject = new JSONObject(res);
					 COMPARISON_VALUE = jsonObject.get("value").toString();
					 LOG.info("Value: " + COMPARISON_VALUE);
					 // A pair passes only when the value's text is exactly 1.0. For example, with
					 // four images scoring 1.0, 0.97, 1.0 and 1.0, the result is false,
					 // COMPARISON_RESULT becomes "3/4", and COMPARISON_VALUE keeps the last score,
					 // 1.0.
					 if(!COMPARISON_VALUE.equals("1.0")) {
						 resultsComparison = false;
					 }else {
						 countPassComparison += 1;
					 }
				 } catch (Exception e) {
					 LOG.info("Visual error - compareImagesUIUX. " + e.getMessage());
					 resultsComparison = false;
				 }
			 }
			 
			 COMPARISON_RESULT = countPassComparison + "/" + countFileCheckout;
			 
			/* adding layout_comparison.json empty */
			 String layoutComparison = "{\"differences\":[]}";
			 Path comparisonJsonPath = Paths.get(CHECKOUT_PATH.toString(), "content", "layout-comparison.json");
			 Files.writeString(comparisonJsonPath, layoutComparison);
			 
			 return resultsComparison;
		}else {
			/* adding layout_comparison.json empty */
			String layoutComparison = "{\"differences\":[]}";
			Path comparisonJsonPath = Paths.get(CHECKOUT_PATH.toString(), "content", "layout-comparison.json");
			Files.writeString(comparisonJsonPath, layoutComparison);
			
			// For example, a baseline of 5 images against 4 in this run gives "Baseline: 5 Last
			// Run: 4", and no pair is compared.
			COMPARISON_RESULT = "Number of images different from the baseline. Baseline: " + countFileBaseline + " Last Run: " + countFileCheckout;
			LOG.error("Number of images different from the baseline");
			return false;
		}
	}

	/**
	 * Should be called where no frames are required to retrieve current page
	 * checkpoint & screenshot. Then can compare this against known baseline.
	 *
	 * @param modeType one of LAYOUT, STRICT, TEXT, IMAGE, COMPARE or FIGMA
	 * @throws Exception
	 */
	public static void comparePageB2B(VisualService visualService, String modeType, int scroll) throws Exception {
		 // Builds the checkout for the current page, then dispatches on the mode, which is matched
		 // without regard to case. It fails the test through FailException on differences, returns
		 // quietly when no baseline exists, and rejects unknown modes only after all capture work
		 // and files have been written.
		 String upperModeType = modeType.toUpperCase();
		 
		 String path = CommonPage.getPagePath();

		 LOG.info("Creating checkout for current page ({})...", path);

		 Path pageCheckoutPath = Paths.get(CHECKOUT_PATH.toString(), "content");
		 Files.createDirectories(pageCheckoutPath);
		 
		 Path imagesCheckoutPath = Paths.get(CHECKOUT_PATH.toString(), "content", "imagesPages");
		 Files.createDirectories(imagesCheckoutPath);
		 
		 // With scroll at 0 both loops are skipped. Otherwise the page is scrolled down and then
		 // up the same number of times, each step waiting one second, before the screenshot is
		 // taken.
		 for(int i = 0; i < scroll; i++) {
			 UISteps.scrollYInSeconds(5000, 4);
			 Util.Wait(1000);
		 } 

		 for(int i = 0; i < scroll; i++) {
			 UISteps.scrollYInSeconds(-5000, 4);
			 Util.Wait(1000);
		 } 
		
		 // Full-page screenshot
		 byte[] pageScreenshot = null;
 
		 // Firefox can capture the full page natively; the cast relies on the driver being a
		 // FirefoxDriver whenever the reported browser name is firefox.
		 if(CommonPage.getBrowserInformation().get("BrowserName").equalsIgnoreCase("firefox")) {
			 pageScreenshot = ((FirefoxDriver) CommonPage.getDriver()).getFullPageScreenshotAs(OutputType.BYTES);
		 } else {
			 // Other browsers: stitch the full page from viewport screenshots
			 Screenshot screenshot = new AShot().shootingStrategy(ShootingStrategies.viewportPasting(100)).takeScreenshot(CommonPage.getDriver());
			 pageScreenshot = toByteArray(screenshot.getImage(), "png"); 
		 }

		 Path pageScreenshotCheckoutFilePath = Paths.get(pageCheckoutPath.toString(), "page.png");
		
		 Files.write(pageScreenshotCheckoutFilePath, pageScreenshot);
		
		 /* Retrieve images from page */
		 List<WebElement> list = PageElement.getPageElementHelper().elementsToBePresent(By.tagName("img"), "image"); //images located on page
		 int count = 1;
		 
		 // A null element list is treated as empty, so a page without images still produces a
		 // checkout.
		 for(WebElement element : list == null ? Collections.<WebElement>emptyList() : list) {
			 String src = element.getAttribute("src"); //retrieve the link for the image
			 LOG.info(src);
			 try {
				 if(src.contains(".jpg") || src.contains("https://images")) {
					 URL imageURL = new URL(src);
					 URLConnection con = imageURL.openConnection();
					 // Both connect and read time out after 5 seconds, so a slow image host delays
					 // the test by at most about that much per stage.
					 con.setConnectTimeout(5000);
					 con.setReadTimeout(5000);
					 InputStream in = con.getInputStream(); //represents the data / file received from opening a connection 

					 //Save the downloaded image 
					 BufferedImage saveImage = ImageIO.read(in);
					 in.close();
					 if(saveImage != null) {
						 byte[] bytesImageCheckout = toByteArray(saveImage, "jpg");
						 Path pageAllImagesCheckoutFilePath = Paths.get(imagesCheckoutPath.toString(), (count++) + ".jpg");
						 Files.write(pageAllImagesCheckoutFilePath, bytesImageCheckout);
					 }else {
						 throw new Exception();
					 }
				 } 
			 }catch(Exception e){
				 LOG.warn("Warning image: " + src);
			 }
		 }
		 
		 /* Save the details about the browser in a json */
		 BufferedImage bimg = ImageIO.read(new File(String.valueOf(pageScreenshotCheckoutFilePath)));
		 int width = bimg.getWidth();
		 int height = bimg.getHeight();
		 HashMap<String, String> infoDetails = new HashMap<>();
		 infoDetails.put("Driver", CommonPage.getBrowserInformation().get("BrowserName") + " " + CommonPage.getBrowserInformation().get("Version"));
		 infoDetails.put("Link", CommonPage.getUrl());
		 infoDetails.put("Os", System.getProperty("os.name"));
		 infoDetails.put("Size", width + "x" + height);
		 DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
		 LocalDateTime now = LocalDateTime.now();
		 infoDetails.put("Run_Execution", dtf.format(now));
		 
		// In figma mode the browser details and the frame details go under the figma folder, and
		// no infoDetails.json is written under checkout.
		if(modeType.equalsIgnoreCase("figma")) {
			Path screenshotFigmaPath = Paths.get(FIGMA_PATH.toString(), "content", "figma.png");
				
			BufferedImage fimg = ImageIO.read(new File(String.valueOf(screenshotFigmaPath)));
			HashMap<String, String> infoFigma = new HashMap<>();
			infoFigma.put("Driver", "Download to Figma");
			infoFigma.put("Size", fimg.getWidth() + "x" + fimg.getHeight());
			infoFigma.put("Element_ID", System.getenv("FIGMA_ELEMENT_ID"));
			infoFigma.put("Page_Key", System.getenv("FIGMA_PAGE_KEY"));
			 
			String infoFigmaJson = GSON.toJson(infoFigma);
			Path figmaDetailsPath = Paths.get(FIGMA_PATH.toString(), "content", "figmaDetails.json");
			Files.writeString(figmaDetailsPath, infoFigmaJson);
			
			String infoDetailsJson = GSON.toJson(infoDetails);
			Path infoDetailsPath = Paths.get(FIGMA_PATH.toString(), "content", "infoDetails.json");
			Files.writeString(infoDetailsPath, infoDetailsJson);			
			 
		}else {
			String infoDetailsJson = GSON.toJson(infoDetails);
			Path infoDetailsPath = Paths.get(CHECKOUT_PATH.toString(), "content", "infoDetails.json");
			Files.writeString(infoDetailsPath, infoDetailsJson);
			 
		}
		 
	    // Collect the page source as aligned text
		List<String> pageSource = getPageHtmlCheckpoint(modeType);
		Path pageCheckoutFilePath = Paths.get(pageCheckoutPath.toString(), "elements.chk");
		Files.write(pageCheckoutFilePath, pageSource);

		// A null comparison means there is no baseline, so nothing is written and the test is not
		// failed; otherwise the JSON is saved before any failure is thrown, so it is kept for the
		// report.
		if ("LAYOUT".equals(upperModeType) || "STRICT".equals(upperModeType) || "TEXT".equals(upperModeType)) {
			LayoutComparison comparison = compareModeLayout(upperModeType, pageCheckoutFilePath, width, height);

			if (comparison == null) {
				LOG.warn("Comparison returned no result, no baseline available");
				return;
			}

			String comparisonJson = GSON.toJson(comparison);
			Path comparisonJsonPath = Paths.get(CHECKOUT_PATH.toString(), "content", "layout-comparison.json");
			Files.writeString(comparisonJsonPath, comparisonJson);
			
			if (!comparison.getDifferences().isEmpty()) {
				throw new FailException("There are " + comparison.getDifferences().size() + " differences, test failed");
			}
		} else if ("IMAGE".equals(upperModeType)) {
			
			// The browser name is passed to the service as its driver argument, as in the other
			// image modes.
			Boolean allImagesComparison = compareModeImage(visualService, CommonPage.getBrowserInformation().get("BrowserName"));
			
			if (allImagesComparison == null) {
				LOG.warn("AllImagesComparison returned no result, no baseline available");
				return;
			}

			if (!allImagesComparison) {
				throw new FailException("Visual error! Test failed");
			}
		}  else if ("COMPARE".equals(upperModeType)) {
			String imageComparison = compareModeCompare(visualService, CommonPage.getBrowserInformation().get("BrowserName"));

			if (imageComparison == null) {
				LOG.warn("ImageComparison returned no result, no baseline available");
				return;
			}
			
			// "" here means the service failed or returned nothing, which fails the test, unlike
			// null, which only skips it.
			if (imageComparison.isEmpty()) {
				throw new FailException("Visual error! Test failed");
			}
			
			// The service reply must hold value and layout_comparison keys; JSONObject.get throws
			// when either is missing.
			JSONObject jsonObject = new JSONObject(imageComparison);
			COMPARISON_VALUE = jsonObject.get("value").toString();
			String layoutComparison = jsonObject.get("layout_comparison").toString();
			Path comparisonJsonPath = Paths.get(CHECKOUT_PATH.toString(), "content", "layout-comparison.json");
			Files.writeString(comparisonJsonPath, layoutComparison);
			LOG.info("Value: {}", COMPARISON_VALUE);
			if(!COMPARISON_VALUE.equals("1.0")) {
				throw new FailException("There are some differences, test failed");
			}
		} else if ("FIGMA".equals(upperModeType)) {
		
			// Unlike compare mode, the layout comparison is saved under both checkout and figma,
			// so both archives written by saveCheckout contain it.
			String imageComparison = compareModeFigma(visualService, CommonPage.getBrowserInformation().get("BrowserName"));
			if (imageComparison == null) {
				LOG.warn("Figma ImageComparison returned no result, wrong page IDs?");
				return;
			}
			
			if (imageComparison.isEmpty()) {
				throw new FailException("Visual error! Test failed");
			}
			
			JSONObject jsonObject = new JSONObject(imageComparison);
			COMPARISON_VALUE = jsonObject.get("value").toString();
			String layoutComparison = jsonObject.get("layout_comparison").toString();
			Path comparisonJsonPath = Paths.get(CHECKOUT_PATH.toString(), "content", "layout-comparison.json");
			Files.writeString(comparisonJsonPath, layoutComparison);
			Path comparisonFigmaJsonPath = Paths.get(FIGMA_PATH.toString(), "content", "layout-comparison.json");
			Files.writeString(comparisonFigmaJsonPath, layoutComparison);
			LOG.info("Value: {}", COMPARISON_VALUE);

			if(!COMPARISON_VALUE.equals("1.0")) {			
				throw new FailException("There are some differences, value is " + COMPARISON_VALUE + ", test failed");
			}
		}
		else {
			throw new FailException("Unknown compare mode: " + upperModeType);
		}
	}

	/**
	 * Turns a diff of two checkpoint line lists into per-element differences. Rows between
	 * separators build up an old and a new Element. Each block gets the difference type of the
	 * last added, removed or changed row seen in it, and is recorded at the separator only when
	 * such a row occurred. For example, rows "id: a" and "id: b" under the same "Element at"
	 * header give one CHANGED difference with id a on the old side and id b on the new side.
	 */
	public static LayoutComparison compareLayout(List<String> l1, List<String> l2) {
		Patch<String> patch = DiffUtils.diff(l1, l2);
		boolean hasDifferences = !patch.getDeltas().isEmpty();

		if (!hasDifferences) {
			return LayoutComparison.empty();
		}

		// Keeping unchanged rows means headers and separators appear on both sides, which the loop
		// needs to find element boundaries; whitespace differences are ignored.
		DiffRowGenerator generator = DiffRowGenerator.create() //
				.reportLinesUnchanged(true) //
				.showInlineDiffs(false) //
				.inlineDiffByWord(false) //
				.ignoreWhiteSpaces(true) //
				.build();

		List<DiffRow> rows = generator.generateDiffRows(l1, l2);

		List<Difference> differences = new ArrayList<>();

		Element oldElement = null;
		Element newElement = null;
		DifferenceType type = null;

		for (DiffRow row : rows) {
			String oldL = row.getOldLine().trim();
			String newL = row.getNewLine().trim();

			if ("".equals(oldL) && "".equals(newL)) {
				continue;
			}

			// Only a separator present on both sides closes a block; one on a single side falls
			// into the unknown-line warning and the block continues.
			if ("-------".equals(newL) && "-------".equals(oldL)) {
				boolean oldElemDiff = oldElement != null && (oldElement.getAttributes() != null || oldElement.getLocation() != null);
				boolean newElemDiff = newElement != null && (newElement.getAttributes() != null || newElement.getLocation() != null);
				if (type != null && (oldElemDiff || newElemDiff)) {
					Difference diff = new Difference(type, oldElement, newElement);
					differences.add(diff);
				}
				type = null;
				oldElement = null;
				newElement = null;
				continue;
			}

			if (oldL.equals("Attributes") || oldL.equals("Styles")) {
				continue;
			}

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
				// Unchanged rows still create both elements, and matching headers set both
				// locations, so a block's type decides whether it is recorded.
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
				} else if (isChanged) {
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
	 * Compare two pages line by line
	 *
	 * @param l1 Page 1
	 * @param l2 Page 2
	 * @return A List populated with rows, when difference happens the first row is a
	 *         difference at page 1 and the second row is a difference at page 2
	 */
	public static List<String> compare(List<String> l1, List<String> l2) {
		// Returns an empty list when the pages match. Otherwise, for each differing row, it adds
		// the old line and then the new one, so an added line yields "" followed by the new text.
		// Word-level inline diffs mean the lines carry the generator's change markers.
		Patch<String> patch = DiffUtils.diff(l1,l2);
		boolean hasDifferences = !patch.getDeltas().isEmpty();

		if (!hasDifferences) {
			return Collections.emptyList();
		}

		DiffRowGenerator generator = DiffRowGenerator.create()
				.showInlineDiffs(true)
				.inlineDiffByWord(true)
				.build();
		List<DiffRow> rows = generator.generateDiffRows(l1, l2);

		List<String> differences = new ArrayList<>();

		// TODO: Get the diff per Element here, not all differences? then we can tell
		//  what kind of difference it is as well, whether ADDED or REMOVED or CHANGED
		for (DiffRow row : rows) {
			String oldL = row.getOldLine().trim();
			String newL = row.getNewLine().trim();
			if (!newL.equals(oldL)) {
				differences.add(oldL); // old first
				differences.add(newL); // new is next elem
			}
		}

		return differences;
	}

	/**
	 * Firefox reads these variables for its headless window size, so only a browser started after
	 * this call picks them up.
	 */
	public static void setupHeadlessSize(int width, int height) {
		Util.setEnv("MOZ_HEADLESS_WIDTH", String.valueOf(width));
		Util.setEnv("MOZ_HEADLESS_HEIGHT", String.valueOf(height));
	}

	/**
	 * Runs the layout pipeline on two checkpoint text files from the working directory, with a
	 * fixed 1920x1080 size and STRICT mode, without starting a browser.
	 */
	public static void main(String[] args) throws IOException {
		List<String> baselineLines = Files.readAllLines(Paths.get("baseline-chk.txt"));
		List<String> pageSource = Files.readAllLines(Paths.get("checkout-chk.txt"));
		compareLayout(baselineLines, pageSource) //
				.withVisibleDifferences(1920, 1080) //
				.withBlacklistApplied(ComparisonBlacklist.fromAutomixProperties()) //
				.forModeType("STRICT");
	}
}
