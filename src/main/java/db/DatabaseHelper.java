/*
 * Builds a SQLite database on first open by running the statements in an asset file named after
 * the database plus ".sql". onUpgrade does nothing, so a version bump keeps the existing tables as
 * they are.
 */
package db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;
import java.util.Scanner;

/**
 * Creates a database from the SQL asset named after it ("name.sql"), one statement per ';'.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private Context context;
    private String name;

    public DatabaseHelper(Context context, String name, CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.context = context;
        this.name = name;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // Splitting on ';' means no statement in the asset may contain a ';' inside a string
            // or a trigger body. Example: "CREATE TABLE a(x);\nINSERT INTO a VALUES(1);" runs two
            // statements.
            Scanner schema = new Scanner(context.getAssets().open(name + ".sql"), "UTF-8").useDelimiter(";");
            while (schema.hasNext()) {
                String statement = schema.next().trim();
                // Whitespace after the last ';' leaves an empty piece, which is skipped here.
                if (statement.length() > 0)
                    db.execSQL(statement);
            }
            schema.close();
        } catch (IOException e) {
            // A missing asset surfaces as SQLException, so the caller opening the database sees a
            // database error.
            throw new SQLException("No schema for " + name, e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
