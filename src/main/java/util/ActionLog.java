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
            return new UserAction[0];
        }
    }

    public static void add(Context context, UserAction action) {
        try {
            JSONArray stored = load(context);
            stored.put(new JSONObject().put("Method", action.method).put("Action", action.action).put("Package", action.packageName));
            DeviceUtils.getPreferences(context).edit().putString(KEY, stored.toString()).commit();
        } catch (JSONException e) {
        }
    }

    public static void clear(Context context) {
        DeviceUtils.getPreferences(context).edit().remove(KEY).commit();
    }

    private static JSONArray load(Context context) throws JSONException {
        return new JSONArray(DeviceUtils.getPreferences(context).getString(KEY, "[]"));
    }
}
