/*
 * Tests the task log screen and the full-log screen by writing rows straight into the stdlog
 * table, then opening the screen for a task id and reading its cards and table rows back from the
 * view tree. openLog blocks until loading has finished, so every assertion reads a filled layout.
 * Live lines are checked by starting the task through the service and waiting for a second card to
 * appear after the stored one.
 */
package io.tempage.dorynode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The log screen and the full log. */
public class LogTest extends AppCase {

    /**
     * Waits for both the fragment tagged with the task id and a first card. The fragment can exist
     * before its rows are shown, so reading the cards any earlier could see an empty layout.
     */
    private TaskLogActivity openLog(long id) {
        TaskLogActivity log = open(TaskLogActivity.class, new Intent().putExtra("id", id));
        waitFor("the log of task " + id, () -> {
            Fragment fragment = log.getSupportFragmentManager().findFragmentByTag(String.valueOf(id));
            return fragment != null && cards(log).getChildCount() > 0;
        });
        return log;
    }

    /**
     * The card list sits inside the container view. Card 0 holds the stored rows, and a started
     * run adds the next card.
     */
    private static LinearLayout cards(TaskLogActivity log) {
        return log.findViewById(R.id.container).findViewById(R.id.linearLayout);
    }

    /**
     * The table is looked up inside one card. A card without a table gives null, which is how the
     * empty-log test recognises the no-data card.
     */
    private static TableLayout rows(LinearLayout cards, int index) {
        return cards.getChildAt(index).findViewById(R.id.table);
    }

    private static String line(TableLayout rows, int index) {
        return ((TextView) rows.getChildAt(index).findViewById(R.id.line)).getText().toString();
    }

    /**
     * Creates one FILE task and inserts count rows for it. Every row has pid 7 and logType 1, and
     * the contents are numbered from 0, so a shown line tells which row it came from.
     */
    private long addLoggedRows(int count) {
        long id = addTask(Task.TaskType.FILE, external("many.js").getPath(), new Bundle());
        SQLiteDatabase db = new TaskStdLogDbHelper(app).getWritableDatabase();
        for (int i = 0; i < count; i++) {
            ContentValues values = new ContentValues();
            values.put("id", id);
            values.put("pid", 7);
            values.put("logType", 1);
            values.put("loggedAt", "2026-01-02 03:04:05");
            values.put("contents", "line " + i + "\n");
            db.insert("stdlog", null, values);
        }
        db.close();
        return id;
    }

    @Test
    public void showsTheLastHundredRowsAndAppendsLiveLines() throws Exception {
        long id = addLoggedRows(150);
        TaskLogActivity log = openLog(id);
        TableLayout rows = rows(cards(log), 0);
        assertEquals(100, rows.getChildCount());
        assertEquals("line 50", line(rows, 0));
        // The pid cell is padded with a space on each side.
        assertEquals(" pid : 7 ", ((TextView) rows.getChildAt(0).findViewById(R.id.pid)).getText().toString());

        // Rewrites the task's script so that starting it prints a single live line.
        write(external("many.js"), "console.log('live')");
        Bundle start = new Bundle();
        start.putLong("id", id);
        send(MessengerService.MSG_START_TASK, start);
        // The live card's table is expected to hold exactly three rows, with the printed line at
        // index 1; the assertion below depends on that position.
        waitFor("the live card", () -> cards(log).getChildCount() == 2 && rows(cards(log), 1).getChildCount() == 3);
        assertEquals("live", line(rows(cards(log), 1), 1));
    }

    @Test
    public void emptyLogShowsNoDataAndClearingEmptiesIt() throws Exception {
        long empty = addTask(Task.TaskType.FILE, external("none.js").getPath(), new Bundle());
        TaskLogActivity log = openLog(empty);
        // A task with no stored rows still shows one card, but that card has no table.
        assertEquals(null, cards(log).getChildAt(0).findViewById(R.id.table));

        long id = addLoggedRows(3);
        // A second task with its own rows shows that clearing one log removes only that task's 3
        // rows, leaving the other task's 2 rows in place.
        long other = addLoggedRows(2);
        log = openLog(id);
        shadowOf(log).clickMenuItem(R.id.action_task_log_init);
        assertTrue(stdlog(id).isEmpty());
        assertEquals(2, stdlog(other).size());
        assertEquals(1, cards(log).getChildCount());

        // Clearing every log first asks for confirmation; the other task's rows go only after the
        // positive button is pressed and the looper has run.
        shadowOf(log).clickMenuItem(R.id.action_task_log_init_all);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(stdlog(other).isEmpty());
    }

    @Test
    public void fullLogShowsEveryRow() {
        long id = addLoggedRows(150);
        TaskLogActivity log = openLog(id);
        shadowOf(log).clickMenuItem(R.id.action_task_log_full);
        // The full-log screen is the activity the menu item starts. It shows all 150 rows as
        // newline-separated text, each ending in " pid : 7 " followed by its contents.
        TaskLogFullActivity full = (TaskLogFullActivity) openNext(log);
        waitFor("the rows", () -> text(full.getWindow().getDecorView(), R.id.textView).length() > 0);
        String[] lines = text(full.getWindow().getDecorView(), R.id.textView).split("\n");
        assertEquals(150, lines.length);
        assertTrue(lines[0], lines[0].endsWith(" pid : 7 line 0"));
        assertTrue(lines[149].endsWith(" pid : 7 line 149"));
    }
}
