package ta.entities.visual;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import ta.entities.ILocatorsProvider;
import ta.entities.MongoLocatorPage;
import ta.utilities.Configuration;

public class FileLocatorsProvider implements ILocatorsProvider {

    private String getEnvIgnoreCase(String envVar) {
        // Try to get the env var as is
        String envValue = System.getenv(envVar);
        // If it is null, try to get the env var in lowercase
        if (envValue == null) {
            envValue = System.getenv(envVar.toLowerCase());
        }
        return envValue;
    }

    @Override
    public List<MongoLocatorPage> getLocators() throws Exception {
        Map<String, Function<MongoLocatorPage, String>> queryInfo = new HashMap<>();
        queryInfo.put("CAPABILITY", MongoLocatorPage::getCapability);
        queryInfo.put("MARKET", MongoLocatorPage::getMarket);
        queryInfo.put("ENVIRONMENT", MongoLocatorPage::getEnv);
        queryInfo.put("PROJECT", MongoLocatorPage::getProject);
        // Get locator json file path from config, defaulting to locators.json relative to the working directory
        String locatorsFilePathString = Configuration.get("selector.file.source", "locators.json");
        Path locatorsFilePath = Paths.get(locatorsFilePathString);
        if (!locatorsFilePath.toFile().exists()) {
            throw new FileNotFoundException("File " + locatorsFilePathString + " not found!");
        }
        // Read the json file
        String locatorsString = Files.readString(locatorsFilePath);
        // Convert the json to a list of MongoLocatorPage
        List<MongoLocatorPage> locatorPages = new Gson().fromJson(locatorsString, new TypeToken<List<MongoLocatorPage>>(){}.getType());
        // Filter the locators based on the env vars
        List<MongoLocatorPage> matchingLocatorPages = new ArrayList<>();
        for(MongoLocatorPage locatorPage : locatorPages){
            boolean add = true;
            for(Map.Entry<String, Function<MongoLocatorPage, String>> entry : queryInfo.entrySet()){
                if (!add) {
                    continue;
                }
                String envVar = entry.getKey();
                Function<MongoLocatorPage, String> valueGetter = entry.getValue();
                String envValue = getEnvIgnoreCase(envVar);
                if(envValue != null && !envValue.equalsIgnoreCase(valueGetter.apply(locatorPage))){
                    add = false;
                }
            }
            if(add){
                matchingLocatorPages.add(locatorPage);
            }
        }
        return matchingLocatorPages;
    }
}
