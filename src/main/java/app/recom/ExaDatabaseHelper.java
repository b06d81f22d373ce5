/*
 * Opens the exawords.sqlite database at schema version 1 through DatabaseHelper.
 */
package app.recom;

import android.content.Context;

import db.DatabaseHelper;

public class ExaDatabaseHelper extends DatabaseHelper {

    public ExaDatabaseHelper(Context context)
    {
        super(context, "exawords.sqlite", null, 1);

    }

}
