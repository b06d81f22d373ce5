/*
 * Sends the user actions stored in ActionLog to a report endpoint on a background thread and, when
 * the server confirms, asks ActionLog to clear them. The constructor takes a snapshot of the log.
 * sendReport starts the task only if that snapshot holds actions. doInBackground turns the
 * snapshot into JSON, posts it through HttpPoster, reads the reply and passes the snapshot's
 * length to ActionLog.clear.
 */
package app.recom;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import net.HttpPoster;
import util.ActionLog;

public class ActionReportTask extends AsyncTask<Void, Void, Void> {

    private Context context;
    /**
     * Snapshot taken once in the constructor; actions logged after construction are not part of
     * this report.
     */
    private UserAction actions[];

    private final String reportUrl = "https://service.example/mobile/action_report.php";
    private static String userAgent = "APPLIB/APPS 4 YOU";


    /**
     * Creates a task reporting the stored user actions
     */
    public ActionReportTask(Context context)
    {
        this.context = context;
        this.actions = ActionLog.getActions(context);
    }

    @Override
    protected Void doInBackground(Void... params) {

        try {

            JSONObject jObjReport = new JSONObject();
            JSONObject jObj = new JSONObject();
            JSONArray jActions = new JSONArray();

            // A null or empty snapshot still yields {"report":{}} with no actions key, though
            // sendReport never starts the task in that case.
            if(actions != null && actions.length > 0) {

                for(UserAction action: actions) {
                    JSONObject jAct = new JSONObject();
                    jAct.put("Method", action.method);
                    jAct.put("Action", action.action);
                    jAct.put("Package", action.packageName);
                    jActions.put(jAct);
                }

                jObj.put("actions", jActions);
            }

            jObjReport.put("report", jObj);


            HashMap<String, String> postParams = new HashMap<String, String>();
            // The whole report travels as one form field named report, e.g.
            // {"report":{"actions":[{"Method":...,"Action":...,"Package":...}]}}.
            postParams.put("report", jObjReport.toString());


            InputStream reply = HttpPoster.post(reportUrl, userAgent, postParams);

            if(reply != null) {
                // The reply is decoded as ISO-8859-1 and rebuilt line by line with newline
                // separators so it can be parsed as one JSON object.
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
                JSONObject result = new JSONObject(sb.toString());
                // The reported actions leave the log only when the reply is a JSON object whose
                // result is 1. Any other reply, or any exception, keeps them for a later report;
                // actions logged since the snapshot stay either way.
                if(result.has("result") && result.getInt("result") == 1)
                    ActionLog.clear(context, actions.length);

            }

        }
        catch (JSONException | IOException e)
        {
            e.printStackTrace();

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Starts the task only when the snapshot holds actions; as with any AsyncTask, a second call
     * on the same instance throws IllegalStateException.
     */
    public void sendReport()
    {
        if(actions != null && actions.length > 0)
            this.execute();
    }
}
