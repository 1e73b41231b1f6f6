/*
 * Opens stdlog.db through SQLiteOpenHelper, which creates the stdlog table the first time the file
 * is made at version 1; onUpgrade does nothing.
 */
package io.tempage.dorynode;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens stdlog.db, which holds the table stdlog.
 */
public class TaskStdLogDbHelper extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "stdlog.db";

    public TaskStdLogDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // idx grows with each insert and gives the rows their order; id is the task the row
        // belongs to.
        db.execSQL("CREATE TABLE stdlog (idx INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, pid INTEGER, logType INTEGER, loggedAt TEXT, contents TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
