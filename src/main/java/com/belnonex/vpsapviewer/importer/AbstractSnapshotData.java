/*
 * Reads a string field from a JSON object and returns the default when the key is absent,
 * getString throws, or it yields null.
 */
package com.belnonex.vpsapviewer.importer;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractSnapshotData {

    public String getJSONString(JSONObject jso, String name, String def) {
        try {
            String val = jso.getString(name);
            if (val != null) {
                return val;
            }
        } catch (JSONException e) {
        }
        return def;
    }

}
