/*
 * Checks the page in the shared WebDriver against Galen spec files under "specs", and writes
 * generated specs there. executeSpec runs the check and re-reads the same spec to map each failing
 * object name to its locator. It outlines those elements in red, reports the messages with one
 * screenshot per failed result, and restores the saved inline styles in a finally block.
 * generateSpecOfCurrentPage calls createDumpOfCurrentPage first, because the generator then reads
 * the dumps/page.json written into the "dumps" folder by that step.
 */
package ta.extra.layout;

import com.galenframework.api.Galen;
import com.galenframework.api.GalenPageDump;
import com.galenframework.browser.Browser;
import com.galenframework.browser.SeleniumBrowser;
import com.galenframework.config.GalenConfig;
import com.galenframework.generator.PageSpecGenerationResult;
import com.galenframework.generator.SpecGenerator;
import com.galenframework.generator.builders.SpecGeneratorOptions;
import com.galenframework.reports.model.LayoutReport;
import com.galenframework.speclang2.pagespec.PageSpecReader;
import com.galenframework.speclang2.pagespec.SectionFilter;
import com.galenframework.specs.page.Locator;
import com.galenframework.specs.page.PageSpec;
import com.galenframework.utils.GalenUtils;
import com.galenframework.validation.ValidationError;
import com.galenframework.validation.ValidationObject;
import com.galenframework.validation.ValidationResult;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.openqa.selenium.WebElement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ta.common.CommonPage;
import ta.entities.Util;
import ta.entities.elements.PageElement;
import ta.entities.visual.CustomGalenPageDump;
import ta.formatters.ReportFormatter;

public class CommonVisual {
    private static final Logger LOG = LoggerFactory.getLogger(CommonVisual.class);
    private static final Properties EMPTY_PROPERTIES = new Properties();
    private static final List<String> EMPTY_TAGS = Collections.emptyList();
    private static final Map<String, Object> EMPTY_VARS = Collections.emptyMap();

    /**
     * Returns Galen's error count from the report. An exception while handling one failed result
     * is logged there and does not stop the loop over the remaining results.
     */
    public static int executeSpec(String name) throws IOException {
        String specPath = Paths.get("specs", name + ".gspec").toAbsolutePath().toString();
        // Only sections tagged "desktop" are checked, and the same filter is reused for the
        // re-read so both views of the spec match.
        List<String> includedTags = Collections.singletonList("desktop");
        LayoutReport report = Galen.checkLayout(CommonPage.getDriver(), specPath, includedTags);

        // The report carries only object names, so the spec is read again to get a PageSpec whose
        // getObjectLocator turns those names back into locators.
        PageSpecReader reader = new PageSpecReader();
        PageSpec pageSpec = reader.read(specPath, new SeleniumBrowser(CommonPage.getDriver()).getPage(),
                new SectionFilter(includedTags, EMPTY_TAGS), EMPTY_PROPERTIES, EMPTY_VARS, null);

        for (ValidationResult result : report.getValidationErrorResults()) {
            ValidationError error = result.getError();

            // Keeps each outlined element's style attribute as it was before outlining, so the
            // finally block can put it back; a new map is made for each failed result.
            Map<WebElement, String> oldStyleMap = new HashMap<>();
            try {

                for (ValidationObject res : result.getValidationObjects()) {
                    Locator locator = pageSpec.getObjectLocator(res.getName());
                    // css, id or xpath, as the spec declares it
                    WebElement elem = GalenUtils.findWebElement(CommonPage.getDriver(), locator);
                    // If the lookup yields null, getAttribute throws a NullPointerException here,
                    // which the first catch turns into plain info entries.
                    oldStyleMap.put(elem, elem.getAttribute("style"));
                    // Centring the element first puts it in view for the screenshot taken below.
                    PageElement.getPageElementHelper().ExecuteJavascript("arguments[0].scrollIntoView({behavior: \"smooth\", block: \"center\", inline: \"nearest\"});", elem);
                    PageElement.getPageElementHelper().ExecuteJavascript("arguments[0].style.outline='2px solid red'", elem);
                }

                boolean screenshotTaken = false;

                // Only the first message carries a screenshot, taken after all of this result's
                // objects are outlined. For example, three messages give one error entry with an
                // image and two info entries, while all three go to the log as errors.
                for (String message : error.getMessages()) {
                    if (!screenshotTaken) {
                        ReportFormatter.logError(message, Util.takeScreenshot(), null);
                        screenshotTaken = true;
                    } else {
                        ReportFormatter.logInfo(message);
                    }

                    LOG.error(message);
                }

            } catch (NullPointerException e) {
                for (String message : error.getMessages()) {
                    ReportFormatter.logInfo(message);
                    LOG.error(message);
                }
            } catch (Exception e) {
                LOG.error("The layout is not compliant");
                for (String message : error.getMessages()) {
                    ReportFormatter.logInfo(message);
                    LOG.error(message);
                }
            } finally {
                // the outlines go, whatever happened after they were drawn
                for (Map.Entry<WebElement, String> elemOldStyle : oldStyleMap.entrySet()) {
                    // escape the old style so it stays a single JS string literal
                    String oldStyle = String.valueOf(elemOldStyle.getValue()).replace("\\", "\\\\").replace("'", "\\'");
                    PageElement.getPageElementHelper().ExecuteJavascript("arguments[0].style='" + oldStyle + "'", elemOldStyle.getKey());
                }
            }
        }

        return report.errors();
    }

    /**
     * Reads the spec with no tag filter, using the given properties and locators, and dumps the
     * current page with it into the "dumps" folder.
     */
    public static void createDumpOfCurrentPage(String specFileWithObjects, String specPath, Properties props,
                                               Map<String, Locator> objects) throws IOException {
        GalenPageDump dump = new CustomGalenPageDump(specFileWithObjects).setOnlyImages(false)
                .setMaxWidth(1000).setProperties(props).setJsVariables(EMPTY_VARS);
        Browser browser = new SeleniumBrowser(CommonPage.getDriver());
        PageSpecReader reader = new PageSpecReader();
        dump.dumpPage(browser, reader.read(specPath, browser.getPage(), new SectionFilter(EMPTY_TAGS, EMPTY_TAGS),
            props, EMPTY_VARS, objects), "dumps");
    }

    public static void generateSpecOfCurrentPage(String fileName, String specFileWithObjects) throws IOException {
        Map<String, Locator> objects = null;
        String specPath = Paths.get("specs", specFileWithObjects + ".gspec").toAbsolutePath().toString();

        Properties props = GalenConfig.getConfig().getProperties();
        // Full-page screenshots are switched on in these properties, and the same Properties
        // object is then handed to the dump.
        props.setProperty("galen.browser.screenshots.fullPage", "true");

        createDumpOfCurrentPage(specFileWithObjects, specPath, props, objects);

        SpecGenerator specGenerator = new SpecGenerator();
        SpecGeneratorOptions specGeneratorOptions = new SpecGeneratorOptions();
        specGeneratorOptions.setUseGalenExtras(false);

        PageSpecGenerationResult result = specGenerator.generate(GalenUtils.findFileOrResourceAsStream("dumps/page.json"),
                specGeneratorOptions);

        // The generated spec begins by importing the objects spec. For example, fileName "home"
        // with objects "homeObjects" writes specs/home.gspec starting with "@import
        // homeObjects.gspec".
        String text = "@import " + specFileWithObjects + ".gspec" + System.lineSeparator()
                + SpecGenerator.generatePageSpec(result, specGeneratorOptions);

        // Every occurrence of "height" is prefixed, so a generated line "height 300px" becomes "%
        // height 300px".
        text = text.replaceAll("height", "% height");

        File outputFile = new File("specs/" + fileName + ".gspec");
        // createNewFile leaves an existing file alone, and writeStringToFile then replaces its
        // whole content.
        outputFile.createNewFile();
        FileUtils.writeStringToFile(outputFile, text, StandardCharsets.UTF_8);
    }
}
