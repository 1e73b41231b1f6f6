/*
 * Reads a task's stdlog rows on an AsyncTask thread and puts the text into the TextView in
 * onPostExecute, on the main thread. Times are stored as UTC text: the first format parses them
 * and the second prints them in the device's zone. Each row's own trailing newline is dropped and
 * one is appended, so every row takes one line. The database is opened and closed within the
 * background call.
 */
package io.tempage.dorynode;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Every stdlog row of the task given by the "id" extra, oldest first, each with its local time,
 * pid and contents as TaskLogActivity shows them.
 */
public class TaskLogFullActivity extends AppCompatActivity {
    /**
     * Both formats share one pattern and differ only in zone; 12:00:00 stored in UTC prints as
     * 21:00:00 in a UTC+9 zone.
     */
    private final SimpleDateFormat dateFormatUtc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final SimpleDateFormat dateFormatLocal = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_log_full);
        // Without the extra the id is 0, and the title and query both use 0.
        final long taskId = getIntent().getLongExtra("id", 0);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("task " + taskId);

        // The zones are set before the task starts, because both formats are made with the default
        // zone.
        dateFormatUtc.setTimeZone(TimeZone.getTimeZone("UTC"));
        dateFormatLocal.setTimeZone(TimeZone.getDefault());
        final TextView textView = (TextView) findViewById(R.id.textView);

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                SQLiteDatabase stdLog = new TaskStdLogDbHelper(getApplicationContext()).getReadableDatabase();
                // idx is the autoincrement key, so this order is the order the rows were written
                // in.
                Cursor cursor = stdLog.rawQuery("SELECT * FROM stdlog WHERE id = ? order by idx ASC",
                        new String[]{String.valueOf(taskId)});
                StringBuilder text = new StringBuilder();
                while (cursor.moveToNext()) {
                    // Stays "" when loggedAt can't be parsed, and the row is still shown without
                    // its time.
                    String localLoggedAt = "";
                    try {
                        localLoggedAt = dateFormatLocal.format(dateFormatUtc.parse(cursor.getString(cursor.getColumnIndex("loggedAt"))));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    String contents = cursor.getString(cursor.getColumnIndex("contents"));
                    // Drops one newline only: "a\n" gives "a" and "a\n\n" gives "a\n".
                    if (contents.endsWith("\n")) {
                        contents = contents.substring(0, contents.length() - 1);
                    }
                    // A row reads "<local time> pid : <pid> <contents>".
                    text.append(localLoggedAt).append(" pid : ").append(cursor.getInt(cursor.getColumnIndex("pid")))
                            .append(" ").append(contents).append('\n');
                }
                cursor.close();
                stdLog.close();
                return text.toString();
            }

            @Override
            protected void onPostExecute(String text) {
                textView.setText(text);
            }
        }.execute();
    }
}
