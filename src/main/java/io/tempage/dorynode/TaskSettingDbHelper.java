/*
 * Opens taskSetting.db through SQLiteOpenHelper, which creates the TaskSetting table the first
 * time the file is made at version 1; onUpgrade does nothing.
 */
package io.tempage.dorynode;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens taskSetting.db, which holds the table TaskSetting.
 */
public class TaskSettingDbHelper extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "taskSetting.db";

    public TaskSettingDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No key or unique constraint, so rows are told apart by id and type together, as the
        // tests' "type = 1" query does.
        db.execSQL("CREATE TABLE TaskSetting (id INTEGER, type INTEGER, data TEXT, createdAt TEXT, updatedAt TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
