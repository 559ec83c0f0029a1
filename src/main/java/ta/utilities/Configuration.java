package ta.utilities;

import com.google.common.io.Files;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Properties;

import javax.annotation.PropertyKey;

import org.openqa.selenium.InvalidArgumentException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility Class for retrieving configuration value from config.properties file
 */
public class Configuration {

    private static final Logger LOG = LoggerFactory.getLogger(Configuration.class);
    private static final String CONF_FILE_PATH = "resources/config.properties";
    private static Properties props = new Properties();

    static {
        // A non-empty AUTOMIX_CONFIG names the file. Otherwise the default path is resolved
        // against the working directory.
        String customConfig = System.getenv("AUTOMIX_CONFIG");
        if (customConfig == null || customConfig.equals("")) customConfig = CONF_FILE_PATH;
        // Reading through a UTF-8 reader keeps non-Latin-1 values intact, which loading from a raw
        // stream would not.
        try (BufferedReader reader = Files.newReader(Paths.get(customConfig).toFile(), StandardCharsets.UTF_8)) {
            LOG.info("Loading config file {}", customConfig);
            props.load(
                    reader
            );
            LOG.info("Settings loaded successfully!");
        } catch (IOException e) {
            // A missing or unreadable file is only logged, and props then stays empty until it is
            // filled elsewhere.
            LOG.error("Cannot load configuration", e);
        }
    }

    /**
     * Retrieve a value from the configuration file.
     * This method require a default value to be specified.
     *
     * @param key  the key you are looking for in the configuration
     * @param defaultValue the default value
     */
    public static String get(@PropertyKey String key, String defaultValue) {
        return props.containsKey(key) ? props.get(key).toString() : defaultValue;
    }

    /**
     * Retrieve a value from the configuration file.
     * This method does not require a default value to be specified.
     *
     * @param key  the key you are looking for in the configuration
     */
    public static String get(@PropertyKey String key) {
        // A missing key fails loudly here instead of returning null.
        if (!props.containsKey(key)) throw new InvalidArgumentException("'" + key + "' does not exist.");
        return props.get(key).toString();
    }

    public static boolean hasKey(@PropertyKey String key) {
        return props.containsKey(key);
    }
    
    /**
     * Returns the shared instance itself, so keys loaded into it are seen by every later get.
     */
    public static Properties getProps() {
    	return props;
    }
    
}
