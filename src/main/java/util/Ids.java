/*
 * Formats an app id as one entry of a saved id list.
 */
package util;

public class Ids {

    // Saved lists join these, so 12 then 7 give "12;7;".
    public static String formatAppId(int appId) {
        return appId + ";";
    }
}
