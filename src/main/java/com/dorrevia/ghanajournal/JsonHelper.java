package com.dorrevia.ghanajournal;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns JSON objects into maps.
 */
public class JsonHelper {

	/** The object under key as a map of its members, each as a String. */
	public static Map<String, Object> getMap(JSONObject obj, String key) throws JSONException {
		JSONObject inner = obj.getJSONObject(key);
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = inner.keys();
		while (keys.hasNext()) {
			String k = keys.next();
			map.put(k, inner.getString(k));
		}
		return map;
	}
}
