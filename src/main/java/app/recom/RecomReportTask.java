/*
 * Posts the statistics of one recommendation run to a report endpoint on a background thread. The
 * constructor copies the run's figures and ranked apps, and send starts the task. doInBackground
 * builds a JSON report, posts it through HttpPoster and reads the reply without acting on it.
 * RecomService creates one instance per run and sends it right after saving its recommendations.
 */
package app.recom;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import net.HttpPoster;

public class RecomReportTask extends AsyncTask<Void, Void, Void> {

    private int method;
    /**
     * Ranked apps to list in the report; a null or empty list omits the AppsRanks array, as in the
     * random method-0 run.
     */
    private LinkedList<AppRank> apps;

    private int notInstalledCount;
    private int matchingCount;
    private float avgRelevance;
    private long durationMs;
    private float minRelevance;
    private float maxRelevance;

    private final String reportUrl = "https://service.example/mobile/recom_report.php";
    private static String userAgent = "APPLIB/APPS 4 YOU";


    /**
     * Creates a task reporting the result of one recommendation run
     */
    public RecomReportTask(int method, int matchingCount, int notInstalledCount, long durationMs, float maxRelevance, float avgRelevance, float minRelevance, LinkedList<AppRank> apps)
    {
        this.method = method;
        this.matchingCount = matchingCount;
        this.notInstalledCount = notInstalledCount;
        this.durationMs = durationMs;
        this.maxRelevance = maxRelevance;
        this.avgRelevance = avgRelevance;
        this.minRelevance = minRelevance;
        this.apps = apps;
    }

    @Override
    protected Void doInBackground(Void... params) {

        try {

            JSONObject jObjReport = new JSONObject();
            JSONObject jObj = new JSONObject();
            JSONArray jArrRes = new JSONArray();

            // Summary fields come first, e.g.
            // {"report":{"Method":2,"Matching":4,...,"Duration":120,"AppsRanks":[...]}}; Duration
            // is in milliseconds.
            jObj.put("Method", method);
            jObj.put("Matching", matchingCount);
            jObj.put("NotInstalled", notInstalledCount);
            jObj.put("MinRelev", minRelevance);
            jObj.put("AvgRelev", avgRelevance);
            jObj.put("MaxRelev", maxRelevance);
            jObj.put("Duration", durationMs);

            if(apps != null && apps.size() > 0) {

                for(AppRank app: apps) {
                    JSONObject jRes = new JSONObject();
                    jRes.put("AppId", app.appId);
                    jRes.put("Rank", app.rank);
                    // MatchCnt is the size of the match map after RecomService has narrowed it to
                    // phrases shared with the user, so it counts matched phrases.
                    jRes.put("MatchCnt", app.matches.size());
                    jArrRes.put(jRes);
                }

                jObj.put("AppsRanks", jArrRes);
            }

            jObjReport.put("report", jObj);

            HashMap<String, String> postParams = new HashMap<String, String>();
            postParams.put("report", jObjReport.toString());


            InputStream reply = HttpPoster.post(reportUrl, userAgent, postParams);

            if(reply != null) {
                // The reply is only drained and closed; its content is not inspected, so a
                // rejected report is neither retried nor detected.
                BufferedReader reader = new BufferedReader(new InputStreamReader(reply, "iso-8859-1"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                try {
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                } finally {
                    reply.close();
                }
            }

        }
        catch (JSONException | UnsupportedEncodingException e) {

            e.printStackTrace();
        }
        catch (IOException e) {

            e.printStackTrace();
        }

        return null;
    }

    /**
     * Runs the task unconditionally; an AsyncTask instance runs once, so each report needs a new
     * RecomReportTask.
     */
    public void send()
    {
        this.execute();
    }
}
