/*
 * Static helpers that read and write the recommendation database through ExaDatabaseHelper,
 * opening a new helper in each call and closing it before returning. ExaAppPackages maps catalog
 * AppIds to package names, and ExaAppConcepts holds each app's weighted phrases. UserConcepts
 * holds weighted phrases fetched for the user's installed packages. RecomService fills these
 * tables with insertRows and reads them back through the query methods to rank apps.
 */
package app.recom;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import db.DatabaseHelper;

public class RecomDatabase {


    /**
     * Builds one AppRank per catalog app with its phrase map, running one concepts query per app
     * inside the outer cursor loop; a phrase listed twice for an app keeps the last relevance
     * read.
     */
    public static List<AppRank> loadApps(Context context) {

        DatabaseHelper helper = new ExaDatabaseHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();

        List<AppRank> result = new LinkedList<AppRank>();

        Cursor cursor = db.rawQuery("SELECT AppId FROM ExaAppPackages;", null);

        while (cursor.moveToNext()) {

            AppRank app = new AppRank(cursor.getInt(0));

            Cursor innerCursor = db.rawQuery("SELECT Phrase, Relevance FROM ExaAppConcepts WHERE AppId=" + app.appId, null);

            while(innerCursor.moveToNext())
            {
                app.matches.put(innerCursor.getString(0), innerCursor.getFloat(1));
            }
            innerCursor.close();
            result.add(app);
        }
        cursor.close();
        helper.close();

        return result;
    }

    public static int getMaxAppId(Context context) {

        DatabaseHelper helper = new ExaDatabaseHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT MAX(AppId) FROM ExaAppPackages;", null);
        cursor.moveToFirst();

        int maxId = 0;
        // maxId stays 0 when the cursor has no row, and updateExaDb then sends 0 as the last id.
        if(cursor.getCount() > 0)
            maxId = cursor.getInt(0);

        cursor.close();
        helper.close();
        db.close();

        return maxId;
    }

    public static String getAppPackage(Context context, int appId) {

        DatabaseHelper helper = new ExaDatabaseHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT AppPackage FROM ExaAppPackages WHERE AppId=" + appId + ";", null);
        cursor.moveToFirst();

        String result = cursor.getString(0);
        cursor.close();
        helper.close();

        return result;
    }

    /**
     * Sums relevance per phrase over all given packages, e.g. phrase x at 0.3 for one package and
     * 0.5 for another gives x=0.8.
     */
    public static HashMap<String, Float> getRelevanceMap(Context context, List<String> packages) {

        DatabaseHelper helper = new ExaDatabaseHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        HashMap<String, Float> result = new HashMap<String, Float>();

        for(String pack: packages) {

            Cursor cursor = db.rawQuery("SELECT Phrase, Relevance FROM UserConcepts WHERE AppPackage=?", new String[] {pack});

            while(cursor.moveToNext()) {

                Float relevance = result.get(cursor.getString(0));

                if(relevance == null)
                    relevance = cursor.getFloat(1);
                else
                    relevance += cursor.getFloat(1);

                result.put(cursor.getString(0), relevance);
            }
            cursor.close();
        }

        helper.close();
        return result;
    }

    /**
     * Rows are inserted one by one with no transaction; SQLiteDatabase.insert returns -1 for a row
     * it cannot store, and the remaining rows are still inserted.
     */
    public static void insertRows(Context context, String table, ContentValues[] values) {

        if(values == null)
            return;

        DatabaseHelper helper = new ExaDatabaseHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();

        for(ContentValues cv: values)
        {
            db.insert(table, null, cv);
        }

        helper.close();
    }

    public static List<String> getUserPackages(Context context) {

        DatabaseHelper helper = new ExaDatabaseHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();

        // GROUP BY yields each package once, and syncConcepts uses this list to skip packages
        // whose concepts are already stored.
        Cursor cursor = db.rawQuery("SELECT AppPackage FROM UserConcepts GROUP BY AppPackage" , null);

        List<String> result = new LinkedList<String>();
        while(cursor.moveToNext()) {

            result.add(cursor.getString(0));
        }
        cursor.close();
        helper.close();
        return result;
    }



}
