/*
 * Contract for turning a provider's pages into a map, which GenericLocatorsManager keys by page
 * title.
 */
package ta.entities;

import java.util.Map;

public interface ILocatorsManager {
    Map<String,MongoLocatorPage> downloadLocators(ILocatorsProvider provider) throws Exception;
}
