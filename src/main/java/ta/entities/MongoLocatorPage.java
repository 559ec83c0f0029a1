/*
 * Describes one page of UI locators: its title, page, project and list of selectors. Gson maps the
 * JSON key page_title onto pageTitle. capability, env, level and market have no constructor
 * parameter or setter here, so they stay null unless set by deserialization. getSelectorsMap
 * builds a name-keyed index of every selector and its children on its first call and caches it.
 * After that first call, changes to the selector list no longer show up in the map.
 */
package ta.entities;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Metadata stored with each locator page
 */
public class MongoLocatorPage {

    @SerializedName("page_title")
    private String pageTitle;
    private String page;
    private String project;
    private String capability, env, level, market;
    private Map<String, MongoSelector> selectorsMap;
    private List<MongoSelector> selectors;

    public MongoLocatorPage(String page, String project, String pageTitle, List<MongoSelector> selectors) {
        this.page = page;
        this.project = project;
        this.pageTitle = pageTitle;
        this.selectors = selectors;
    }

    public String getPage() {
        return page;
    }

    public String getProject() {
        return project;
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public Map<String, MongoSelector> getSelectorsMap() {
        if (selectorsMap == null) {
            selectorsMap = new HashMap<>();
            // Throws if selectors is null. Each child is inserted after its parent, so on a name
            // clash the later entry wins. Selector A with children A1 and A2 yields keys A, A1 and
            // A2.
            for (MongoSelector sel : selectors) {
                selectorsMap.put(sel.getName(), sel);
                for (MongoSelector selChild : sel.getAllChildren()) {
                    selectorsMap.put(selChild.getName(), selChild);
                }
            }
        }
        return selectorsMap;
    }

    public String getCapability() {
        return capability;
    }

    public String getEnv() {
        return env;
    }

    public String getLevel() {
        return level;
    }

    public String getMarket() {
        return market;
    }

    public List<MongoSelector> getSelectors() {
        return selectors;
    }
}
