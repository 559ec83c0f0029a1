/*
 * Fetches all locator pages from a provider and indexes them by page title for lookup.
 */
package ta.entities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenericLocatorsManager implements ILocatorsManager{
    private final Logger LOG = LoggerFactory.getLogger(GenericLocatorsManager.class);
    
    @Override
    public Map<String,MongoLocatorPage> downloadLocators(ILocatorsProvider provider) throws Exception {
        List<MongoLocatorPage> locatorPages = provider.getLocators();
        Map<String,MongoLocatorPage> locatorPageMap = new HashMap<>();

        // A later page with the same title replaces an earlier one. An empty list yields an empty
        // map, and exceptions from the provider propagate unchanged.
        for(MongoLocatorPage locatorPage : locatorPages){
            locatorPageMap.put(locatorPage.getPageTitle() ,locatorPage);
        }

        return locatorPageMap;
    }

}
