/*
 * Holds one static map from frame name to URL, in insertion order and shared by all callers until
 * clearMap empties it.
 */
package ta.utilities;

import java.util.LinkedHashMap;
import java.util.Map;

public class iFramesMap {

	private static Map<String, String>  framesMap = new LinkedHashMap<String,String>();

	public static void putIFrameURL(String frameName, String url ) {
		// A repeated name replaces its URL but keeps its first position.
		framesMap.put(frameName,url);
	}
	
	public static Map<String, String>  getFramesMap() {
		return framesMap;
	}
	
	public static void clearMap() {
		framesMap.clear();
	}
}
