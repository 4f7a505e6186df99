package ru.talvovan.metaltorg.utils;

import org.json.JSONObject;

/**
 * Null-safe reads from a JSONObject: a missing key or a JSON null gives the default.
 */
public class JsonEx {

    public static Object getObjectDef(JSONObject object, String name, Object defValue) {
        if (object == null || name == null || object.isNull(name))
            return defValue;
        return object.opt(name);
    }

    public static JSONObject getJSONObjectDef(JSONObject object, String name, JSONObject defValue) {
        Object value = getObjectDef(object, name, null);
        if (value instanceof JSONObject)
            return (JSONObject) value;
        return defValue;
    }

    /**
     * Numbers and booleans come back as their text, so an id sent as 5 reads as "5".
     */
    public static String getString(JSONObject object, String name, String defValue) {
        Object value = getObjectDef(object, name, null);
        if (value == null)
            return defValue;
        return String.valueOf(value);
    }
}
