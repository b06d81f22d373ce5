/*
 * Stores actions as one JSON array string under USER_ACTIONS. add appends, getActions parses the
 * array back, and clear removes only a leading run of entries. A reader that clears exactly as
 * many as it read therefore keeps any actions added in between.
 */
package util;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.recom.UserAction;
import device.DeviceUtils;

/**
 * The user's actions waiting for the next report, kept as one JSON array in the default preferences.
 */
public class ActionLog {

    private static final String KEY = "USER_ACTIONS";

    public static UserAction[] getActions(Context context) {
        try {
            JSONArray stored = load(context);
            UserAction[] actions = new UserAction[stored.length()];
            for (int i = 0; i < actions.length; i++) {
                JSONObject action = stored.getJSONObject(i);
                actions[i] = new UserAction(action.getInt("Method"), action.getString("Action"), action.getString("Package"));
            }
            return actions;
        } catch (JSONException e) {
            // One malformed entry makes the whole log read as empty, while the stored string is
            // left unchanged.
            return new UserAction[0];
        }
    }

    /**
     * add and clear are synchronized on the class, so their read-modify-write of the one string
     * cannot interleave and lose an action.
     */
    public static synchronized void add(Context context, UserAction action) {
        try {
            JSONArray stored = load(context);
            stored.put(new JSONObject().put("Method", action.method).put("Action", action.action).put("Package", action.packageName));
            // commit writes synchronously, so a report started right after this sees the new
            // action.
            DeviceUtils.getPreferences(context).edit().putString(KEY, stored.toString()).commit();
        } catch (JSONException e) {
        }
    }

    /** Drops the first count actions, the ones a report took; actions added since stay. */
    public static synchronized void clear(Context context, int count) {
        try {
            JSONArray stored = load(context);
            JSONArray rest = new JSONArray();
            // Example: with five entries stored and count 3, entries 3 and 4 remain; a count past
            // the length leaves an empty array.
            for (int i = count; i < stored.length(); i++)
                rest.put(stored.get(i));
            DeviceUtils.getPreferences(context).edit().putString(KEY, rest.toString()).commit();
        } catch (JSONException e) {
        }
    }

    private static JSONArray load(Context context) throws JSONException {
        // A missing key reads as an empty array.
        return new JSONArray(DeviceUtils.getPreferences(context).getString(KEY, "[]"));
    }
}
