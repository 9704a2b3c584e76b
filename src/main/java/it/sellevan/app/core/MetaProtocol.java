/*
 * Wraps a parsed JSON protocol description and answers lookups on it: its name, its feature
 * objects by name, named data structures, and whether functionalities or capabilities are on.
 * Every reader starts from getJson and tolerates a null root or missing keys, returning an empty
 * value, null or true instead of failing. Each feature lookup calls readJsonFeatures, which
 * rebuilds the feature list on every call.
 */
package it.sellevan.app.core;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MetaProtocol {
	/**
	 * May be null; every reader below then treats the protocol as empty.
	 */
	private JSONObject protocol;

	/**
	 * Construct the metaprotocol
	 * 
	 * @param protocol
	 */
	public MetaProtocol(JSONObject protocol) {
		this.protocol = protocol;
	}

	public JSONObject getJson() {
		return protocol;
	}

	public String readName() {
		JSONObject jsobj = this.getJson();
		return (jsobj != null) ? jsobj.optString("name", "") : "";
	}

	/**
	 * Keeps only the entries of the top-level "features" array that are JSON objects, giving an
	 * empty list when the root or the array is missing.
	 */
	private ArrayList<JSONObject> readJsonFeatures() {
		ArrayList<JSONObject> features = new ArrayList<JSONObject>();
		JSONObject jsobj = this.getJson();
		if (jsobj != null) {
			JSONArray jsarr = jsobj.optJSONArray("features");
			if (jsarr != null) {
				for (int i = 0; i < jsarr.length(); i++) {
					JSONObject feature = jsarr.optJSONObject(i);
					if (feature != null) {
						features.add(feature);
					}
				}
			}
		}
		return features;
	}

	/**
	 * Returns the first feature whose "name" equals the argument, or null; a later feature with
	 * the same name is never reached.
	 */
	public JSONObject getFeature(final String name) {
		for (JSONObject jsobj : readJsonFeatures()) {
			if (jsobj.optString("name") != null && jsobj.optString("name").equals(name)) {
				return jsobj;
			}
		}
		return null;
	}
	
	public ArrayList<String> getFeatures() {
		
		ArrayList<String> features = new ArrayList<String>();
		for (JSONObject jsobj : readJsonFeatures()) {
			String name = jsobj.optString("name");
			if (name != null) {
				features.add(name);
			}
		}
		return features;
	}

	/**
	 * Returns the "data" array of the first "datastructures" entry with a matching name; null when
	 * the root, the array, a match or an array-valued "data" is missing.
	 */
	public JSONArray getDataStructure(String datastructureName) {
		JSONArray jsarr = null;

		JSONObject jsobj = this.getJson();
		if (jsobj != null) {
			JSONArray jsonDatastructures = jsobj.optJSONArray("datastructures");

			if (jsonDatastructures != null) {
				JSONObject jsobjResult = null;

				for (int i = 0; i < jsonDatastructures.length(); i++) {
					JSONObject jsobjInterno = jsonDatastructures.optJSONObject(i);

					if (jsobjInterno != null && jsobjInterno.optString("name", "").equals(datastructureName)) {
						jsobjResult = jsobjInterno;
						break;
					}
				}
				if (jsobjResult != null) {
					jsarr = jsobjResult.optJSONArray("data");
				}
			}
		}
		return jsarr;
	}

	/**
	 * Enabled by default: false only when configuration.excludedfunctionalities holds an object
	 * with a matching name.
	 */
	public boolean isFunctionalityEnabled(String functionalityName) {
		JSONObject jsobj = this.getJson();
		if (jsobj != null) {
			JSONObject cfgObj = jsobj.optJSONObject("configuration");
			if (cfgObj != null) {
				JSONArray jsarr = cfgObj.optJSONArray("excludedfunctionalities");
				if (jsarr != null) {
					for (int i = 0; i < jsarr.length(); i++) {
						JSONObject modulejs = jsarr.optJSONObject(i);
						if (modulejs != null && modulejs.optString("name", "").equals(functionalityName)) {
							return false;
						}
					}
					return true;
				} else {
					return true;
				}
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	/**
	 * True whenever the root, its "configuration" object or the top-level "capabilities" array is
	 * absent; once that array exists, true only if one of its objects has a matching name.
	 */
	public boolean hasCapability(String capabilityName) {
		JSONObject jsobj = this.getJson();
		if (jsobj != null) {
			JSONObject cfgObj = jsobj.optJSONObject("configuration");
			if (cfgObj != null) {
				JSONArray jsarr = jsobj.optJSONArray("capabilities");
				if (jsarr != null) {
					for (int i = 0; i < jsarr.length(); i++) {
						JSONObject modulejs = jsarr.optJSONObject(i);
						if (modulejs != null && modulejs.optString("name", "").equals(capabilityName)) {
							return true;
						}
					}
					return false;
				} else {
					return true;
				}
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	/**
	 * Null when the feature or its object under key is missing.
	 */
	private DataToken getDataToken(final String featureName, final String key) {
		JSONObject jsobj = this.getFeature(featureName);

		if (jsobj != null) {
			JSONObject configurationjs = jsobj.optJSONObject(key);

			if (configurationjs != null) {
				return new DataToken(configurationjs);
			}
		}
		return null;
	}

	public DataToken getConfigurationToken(String featureName) {
		return getDataToken(featureName, "configuration");
	}
}
