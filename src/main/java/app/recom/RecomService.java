/*
 * Recommends catalog apps based on the packages installed on the device and stores the result in
 * shared preferences. Each intent first pulls new catalog concepts into the local database, lists
 * the user-installed packages newest first, and picks a sampling method that is kept in
 * preferences across runs. For methods 1 to 9 it samples packages, fetches missing concepts for
 * them, scores every catalog app by the phrases it shares with the sample and keeps the positively
 * ranked apps whose package is not in the sample. Method 0 picks ten catalog apps at random. Both
 * paths save the list and method and send a RecomReportTask.
 */
package app.recom;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import device.DeviceUtils;
import util.Ids;
import util.JsonClient;


public class RecomService extends IntentService {


    /**
     * Orders newest install first: o1 comes before o2 when o1.installTime is larger.
     */
    private class InstallTimeComparator implements Comparator<InstalledPackage>
    {
        @Override
        public int compare(InstalledPackage o1, InstalledPackage o2)
        {
            if(o2.installTime > o1.installTime)
                return 1;
            if(o2.installTime < o1.installTime)
                return -1;
            return 0;
        }

    }

    private class InstalledPackage
    {
        String packageName;
        long installTime;

        public InstalledPackage(String packName, long installTime)
        {
            this.packageName = packName;
            this.installTime = installTime;
        }
    }

    /**
     * Orders by descending rank, so the best-scoring app is first after sorting.
     */
    private class RelevanceComparator implements Comparator<AppRank>
    {
        @Override
        public int compare(AppRank o1, AppRank o2)
        {
            if(o2.rank > o1.rank)
                return 1;
            if(o2.rank < o1.rank)
                return -1;
            return 0;
        }

    }

    private SharedPreferences prefs;

    public RecomService() {
        super("RecomUpdater Service");
    }

    /**
     * Fetches the server's concepts for one package and stores them in UserConcepts. Returns false
     * only when the reply has a no_req key. A null reply, or a reply without con, counts as
     * success with nothing stored. A parse error drops the whole batch, since insertion runs after
     * the loop.
     */
    private boolean fetchConcepts(String pack)
    {
        JSONObject json = new JsonClient().fetch("https://service.example/recom/get_concepts.php",
                new String[] {"Package"}, new String[] {pack});

        if(json == null)
            return true;

        if(json.has("no_req"))
            return false;

        if(json.has("con"))
        {
            JSONArray cons = null;
            ContentValues[] newCon = null;

            try {
                cons = json.getJSONArray("con");
                newCon = new ContentValues[cons.length()];
                for(int i = 0; i < cons.length(); i++)
                {
                    JSONObject con = cons.getJSONObject(i);
                    newCon[i] = new ContentValues(3);
                    newCon[i].put("AppPackage", pack);
                    newCon[i].put("Phrase", con.getString("Phrase"));
                    // Relevance arrives as a string and is parsed here; a non-numeric value throws
                    // NumberFormatException, which is caught below.
                    newCon[i].put("Relevance", Float.parseFloat(con.getString("Relevance")));
                }

                RecomDatabase.insertRows(this, "UserConcepts", newCon);

            } catch (JSONException | NumberFormatException e) {

                Log.d("Exception ex", "exce: " + e.getMessage());

            }
        }
        return true;
    }

    /**
     * Collects packages that are neither system apps nor updated system apps, with their first
     * install time; a package that cannot be looked up between listing and lookup is skipped.
     */
    private List<String> installedPackages()
    {
        PackageManager manager = getPackageManager();
        List<ApplicationInfo> apps = DeviceUtils.getInstalledApplications(this, PackageManager.GET_META_DATA);
        List<InstalledPackage> installed = new LinkedList<InstalledPackage>();

        for(ApplicationInfo app: apps)
        {
            if((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && (app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0)
                try {
                    installed.add(new InstalledPackage(app.packageName, manager.getPackageInfo(app.packageName, 0).firstInstallTime));
                } catch (PackageManager.NameNotFoundException e) {
                }
        }

        Collections.sort(installed, new InstallTimeComparator());

        List<String> packages = new LinkedList<String>();
        for(InstalledPackage inst: installed)
            packages.add(inst.packageName);

        // Above 30 packages the 11 oldest are dropped, e.g. 35 installed packages leave the 24
        // newest.
        if(packages.size() > 30)
            return packages.subList(0, packages.size()-11);
        return packages;
    }

    /**
     * Adjusts the method so that the sample size fits the number of packages. Fewer than 5
     * packages gives method 0 (no sample). With 5 to 9 packages, methods 1-6 move to the 5-package
     * methods 7-9. With 10 to 14, methods 1-3 move to the 10-package methods 4-6. With 15 or more,
     * the method is kept. E.g. 8 packages with method 2 becomes method 8, a random 5.
     */
    private List<String> selectPackages(List<String> packages, int method){

        if(method > 0) {
            if (packages.size() < 5) {
                method = 0;

            } else if (packages.size() < 10) {
                if (method > 0 && method < 4) {
                    method += 6;
                } else if (method > 3 && method < 7) {
                    method += 3;
                }
            } else if (packages.size() < 15) {
                if (method < 4)
                    method += 3;

            }
        }

        return sampleByMethod(packages, method);
    }

    /**
     * Loads the preferences lazily on first use and reuses them for the rest of this service
     * instance's life.
     */
    private SharedPreferences getPrefs()
    {
        if(prefs == null) {
            prefs = DeviceUtils.getPreferences(this);
        }

        return prefs;
    }

    /**
     * Methods come in groups of three per sample size: 15 for 1-3, 10 for 4-6 and 5 for 7-9. The
     * first of each group takes the list's tail (oldest installs), the second draws at random
     * without repeats, and the third takes the head (newest installs). Method 0 and unknown values
     * return null, which makes the caller skip ranking.
     */
    private List<String> sampleByMethod(List<String> packages, int method)
    {

        List<String> result = new LinkedList<String>();
        LinkedList<String> tmpList = new LinkedList<String>(packages);

        Random rnd = new Random();


        switch(method) {

            case 0: {
                return null;
            }
            case 1: {
                return tmpList.subList(tmpList.size()-15, tmpList.size());

                }
            case 2: {
                for (int i = 0; i < 15; i++)
                    result.add(tmpList.remove(rnd.nextInt(tmpList.size())));
                return result;
            }
            case 3: {
                return tmpList.subList(0, 15);
                }

            case 4: {return tmpList.subList(tmpList.size()-10, tmpList.size());}
            case 5: {
                for (int i = 0; i < 10; i++)
                    result.add(tmpList.remove(rnd.nextInt(tmpList.size())));
                return result;
            }

            case 6: {return tmpList.subList(0, 10);}

            case 7: {return tmpList.subList(tmpList.size()-5, tmpList.size());}
            case 8: {
                for (int i = 0; i < 5; i++)
                    result.add(tmpList.remove(rnd.nextInt(tmpList.size())));
                return result;
            }

            case 9: {return tmpList.subList(0, 5);}
            default: return  null;
        }
    }

    /**
     * Stores the apps in rank order as one string of concatenated formatted ids, plus the method;
     * an empty list returns early and leaves the previously saved list in place.
     */
    private void saveRecommendations(int method, List<AppRank> recommendation)
    {
        if(recommendation.size() <= 0)
            return;

        String recomm = "";

        for(AppRank app: recommendation)
            recomm += Ids.formatAppId(app.appId);

        getPrefs().edit().putString("APPSFORYOULIST", recomm).commit();
        getPrefs().edit().putInt("APPSFORYOUMETHOD", method).commit();
    }

    /**
     * Asks for concept rows above the highest stored AppId, or above 0 when the table is empty.
     * Each row carries one phrase, so apps are kept once per AppId while every phrase row is
     * stored. A JSON error or a relevance that is not a number drops the whole batch, since
     * inserts run after the loop.
     */
    private void updateExaDb()
    {
        int maxId = RecomDatabase.getMaxAppId(this);

        JSONObject result = new JsonClient().fetch("https://service.example/recom/update_exa_db.php", new String[]{"last_id"}, new String[] {"" + maxId});

        if(result != null && result.has("con")) {
            try {
                JSONArray cons = result.getJSONArray("con");
                ContentValues[] newCon = new ContentValues[cons.length()];
                ContentValues[] arrApps;

                HashMap<String, ContentValues> hashApps = new HashMap<String, ContentValues>();

                for(int i = 0; i < cons.length(); i++) {

                    JSONObject con = cons.getJSONObject(i);

                    if(!hashApps.containsKey(con.getString("AppId")))
                    {
                        ContentValues appVals = new ContentValues(2);
                        appVals.put("AppId", con.getString("AppId"));
                        appVals.put("AppPackage", con.getString("AppPackage"));
                        hashApps.put(con.getString("AppId"), appVals);
                    }

                    newCon[i] = new ContentValues(2);
                    newCon[i].put("AppId", con.getString("AppId"));
                    newCon[i].put("Phrase", con.getString("Phrase"));
                    newCon[i].put("Relevance", Float.parseFloat(con.getString("Relevance")));

                }

                arrApps = new ContentValues[hashApps.size()];
                hashApps.values().toArray(arrApps);

                // Packages are inserted before concepts, so ExaAppPackages gains the new ids that
                // loadApps iterates to attach the concept rows.
                RecomDatabase.insertRows(this, "ExaAppPackages", arrApps);
                RecomDatabase.insertRows(this, "ExaAppConcepts", newCon);

            }
            catch (JSONException | NumberFormatException e) {}
        }
    }

    /**
     * Fetches concepts only for sampled packages that have none stored yet, and keeps fetching
     * after a refusal. Returns false if any fetch met no_req, which makes the caller skip ranking
     * for this run. A null list counts as success.
     */
    private boolean syncConcepts(List<String> user)
    {
        boolean ok = true;
        if(user == null)
            return true;

        List<String> savedUser = RecomDatabase.getUserPackages(this);

        List<String> reqList = new LinkedList<String>(user);

        if(savedUser.size() > 0)
            reqList.removeAll(savedUser);

        for(String pack: reqList) {
            if(!fetchConcepts(pack)){
                ok = false;
            }
        }

        return ok;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        long start = System.currentTimeMillis();
        updateExaDb();
        List<String> user = installedPackages();
        int method = 0;
        Random rand = new Random();

        // The method is drawn once, from 0 to 9, and saved, so later runs reuse it; the adjustment
        // made by selectPackages is not saved, and the saved list and the report also carry the
        // unadjusted value.
        if(getPrefs().contains("method"))
            method = getPrefs().getInt("method", 0);
        else {
            method = rand.nextInt(10); // random method
        }
        getPrefs().edit().putInt("method", method).commit();

        if(method > 0) {
            List<String> sampleUser = selectPackages(user, method);
            if(sampleUser != null && syncConcepts(sampleUser)) {
                HashMap<String, Float> userConcepts = RecomDatabase.getRelevanceMap(this, sampleUser);

                List<AppRank> apps = RecomDatabase.loadApps(this);

                // Each app's rank is the sum over shared phrases of app relevance times user
                // relevance, e.g. app {a:0.5, b:0.2} and user {a:2.0, c:1.0} keep only a and give
                // rank 0.5*2.0 = 1.0.
                for (AppRank app : apps) {
                    app.matches.keySet().retainAll(userConcepts.keySet()); // user matches from all apps

                        if(app.matches.size() > 0)
                            for (String phrase : app.matches.keySet())
                                app.rank += (app.matches.get(phrase) * userConcepts.get(phrase)); // get rank for each user match in this app

                }

                Collections.sort(apps, new RelevanceComparator());

                // Duration is taken after sorting, so the per-app package lookups below are not
                // counted.
                long diff = System.currentTimeMillis() - start;

                LinkedList<AppRank> recomApps = new LinkedList<AppRank>();
                int matching = 0;
                int notExisting = 0;
                float minRelevance = 0.0f;
                float maxRelevance = 0.0f;
                float avgRel = 0.0f;
                float totalRel = 0.0f;

                for(AppRank app: apps) {


                    // Only apps with a positive rank count, and an app whose package is in the
                    // sample is left out of the list. Because the sample comes from the installed
                    // list, every app counted as not installed is also one of the recommendations.
                    if(app.rank > 0.0f) {
                        String pack = RecomDatabase.getAppPackage(this, app.appId);
                        if(!sampleUser.contains(pack)) {
                            recomApps.add(app);
                            totalRel += app.rank;
                            matching++;
                            // minRelevance uses 0 as "not set yet", which works because only
                            // positive ranks reach here.
                            if(minRelevance == 0.0f || minRelevance > app.rank)
                                minRelevance = app.rank;

                            if(maxRelevance < app.rank)
                                maxRelevance = app.rank;
                        }
                        if(!user.contains(pack))
                            notExisting++;
                    }
                }


                if(recomApps.size() > 0)
                    avgRel = totalRel / recomApps.size();
                saveRecommendations(method, recomApps);
                new RecomReportTask(method, matching, notExisting, diff, maxRelevance, avgRel, minRelevance, recomApps).send();
            }
        }
        else
        {
            LinkedList<AppRank> recomApps = new LinkedList<AppRank>();
            List<AppRank> apps = RecomDatabase.loadApps(this);
            int notExisting = 0;
            // Method 0 draws ten distinct catalog apps at random, removing each pick from the
            // loaded list, with no scoring.
            for(int i = 0; i < 10; i++)
                recomApps.add(apps.remove(rand.nextInt(apps.size())));

            long diff = System.currentTimeMillis() - start;

            for(AppRank app: recomApps) {
                String pack = RecomDatabase.getAppPackage(this, app.appId);

                 if(!user.contains(pack))
                    notExisting++;
            }

            saveRecommendations(method, recomApps);
            // No ranks or relevance statistics exist on this path, so they are reported as zero
            // and no app list is sent.
            new RecomReportTask(method, 0 , notExisting, diff, 0.0f, 0.0f, 0.0f, null).send();
        }
    }


}
