/*
 * Keeps a name with a JSON object stored as text so the setting serializes; getJson reparses that
 * text on every call.
 */
package app.ultrasound;

import java.io.Serializable;

import org.json.JSONObject;

public class JsonSetting implements Serializable {
	public String name;
	public String json;
	
	public JsonSetting(String name, JSONObject json) {
		this.name = name;
		if (json != null) {
			this.json = json.toString();
		}
	}

	public JSONObject getJson() {
		JSONObject r = null;
		try {
			r = new JSONObject(json);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return r;
	}

	public void setJson(JSONObject json) {
		// An empty string fails to parse, so getJson then returns null.
		this.json = json == null ? "" : json.toString();
	}
}
