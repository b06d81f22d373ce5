/*
 * Sends a form POST through HttpURLConnection and hands back the open reply stream, which the
 * caller must read and close.
 */
package net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HttpPoster {

    /**
     * Posts params as a URL-encoded UTF-8 form and returns the reply body; an error reply throws.
     */
    public static InputStream post(String url, String userAgent, HashMap<String, String> params) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // Pairs are joined with '&' in the HashMap's iteration order, so their order on the
            // wire is not fixed. Example: {a=1, b="x y"} gives a=1&b=x+y in either order.
            if (form.length() > 0)
                form.append('&');
            form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        // setDoOutput must be set before getOutputStream so that a request body can be sent.
        connection.setDoOutput(true);
        connection.setRequestProperty("User-Agent", userAgent);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        OutputStream out = connection.getOutputStream();
        out.write(form.toString().getBytes("UTF-8"));
        out.close();
        // HttpURLConnection.getInputStream throws IOException for 4xx and 5xx replies.
        return connection.getInputStream();
    }
}
