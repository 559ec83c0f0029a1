/*
 * Source of locator pages, and it may throw when retrieval fails.
 */
package ta.entities;

import java.util.List;

public interface ILocatorsProvider {
    List<MongoLocatorPage> getLocators() throws Exception;
}
