/*
 * Holds one catalog app's id, its computed rank and its phrase-to-relevance matches.
 */
package app.recom;

import java.util.HashMap;

public class AppRank {

    int appId;
    float rank;
    HashMap<String, Float> matches;

    public AppRank(int appId) {
        this.appId = appId;
        matches = new HashMap<String, Float>();
    }
}
