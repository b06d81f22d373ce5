/*
 * Posts form parameters through HttpPoster under a fixed user agent and parses the whole reply as
 * a single JSON object.
 */
package util;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Scanner;

import org.json.JSONObject;

import net.HttpPoster;

public class JsonClient {

    private static String userAgent = "APPLIB/APPS 4 YOU";

    /**
     * Posts names[i]=values[i] and returns the reply as a JSON object, or null on any failure.
     */
    public JSONObject fetch(String url, String[] names, String[] values) {
        HashMap<String, String> params = new HashMap<String, String>();
        // names and values are paired by index, and a repeated name keeps its last value.
        for (int i = 0; i < names.length; i++)
            params.put(names[i], values[i]);

        try {
            InputStream reply = HttpPoster.post(url, userAgent, params);
            // The \A delimiter makes next() return the whole stream at once. An empty reply
            // becomes "", which then fails to parse, so the method returns null.
            Scanner scanner = new Scanner(reply, "UTF-8").useDelimiter("\\A");
            String body = scanner.hasNext() ? scanner.next() : "";
            scanner.close();
            return new JSONObject(body);
        } catch (Exception e) {
            return null;
        }
    }
}
