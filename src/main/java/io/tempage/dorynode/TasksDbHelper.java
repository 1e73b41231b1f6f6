/*
 * Opens tasks.db through SQLiteOpenHelper, which creates the tasks table the first time the file
 * is made at version 1; onUpgrade does nothing.
 */
package io.tempage.dorynode;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens tasks.db, which holds the table tasks.
 */
public class TasksDbHelper extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "tasks.db";

    public TasksDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // source holds a file or folder path, or the script text for a script task; a task that
        // Save As made a file reads type 2.
        db.execSQL("CREATE TABLE tasks (id INTEGER PRIMARY KEY, name TEXT, type INTEGER, source TEXT, createdAt TEXT, startOnBoot INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
