package ta.entities.visual;

import com.galenframework.api.GalenPageDump;

/**
 * The Galen page dump that the spec generation of CommonVisual reads
 */
public class CustomGalenPageDump extends GalenPageDump {

    public CustomGalenPageDump(String pageName) {
        super(pageName);
    }
}
