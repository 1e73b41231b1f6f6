/*
 * Checks a task's settings screen: the fields start out filled from the stored settings, the
 * preview line reflects what is typed, and saving through the fab writes the settings JSON and the
 * tasks row. A save with a non-numeric number field is refused: it shows an error, focuses the
 * field and sends nothing.
 */
package io.tempage.dorynode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

/** A task's settings screen, its preview, checks and save. */
public class TaskSettingTest extends AppCase {

    private View openSettings(long id) {
        TaskSettingActivity screen = open(TaskSettingActivity.class, new Intent().putExtra("id", id));
        // A non-empty name field shows the fragment, tagged with the task id, has loaded the
        // stored task.
        waitFor("the settings", () -> screen.mIsBound && screen.getSupportFragmentManager().findFragmentByTag(String.valueOf(id)) != null
                && text(screen.findViewById(R.id.container), R.id.taskName).length() > 0);
        return screen.getWindow().getDecorView();
    }

    /**
     * Sets the text directly, with no key events.
     */
    private static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    @Test
    public void showsStoredSettingsAndSavesChanges() throws Exception {
        Bundle data = new Bundle();
        data.putStringArrayList("nodeOptions", new ArrayList<>(Arrays.asList("--no-warnings")));
        data.putBoolean("liveReload", true);
        data.putLong("liveReloadDelay", 4);
        long id = addTask(Task.TaskType.FILE, "/sd/app.js", data);
        View root = openSettings(id);
        // Given no name, the screen shows the source as the task's name.
        assertEquals("/sd/app.js", text(root, R.id.taskName));
        assertEquals("--no-warnings", text(root, R.id.taskNodeOption1));
        assertEquals("4", text(root, R.id.taskLiveReloadDelay));
        assertTrue(((SwitchCompat) root.findViewById(R.id.taskLiveReload)).isChecked());

        type(root, R.id.taskName, "web");
        type(root, R.id.taskArg1, "8080");
        type(root, R.id.taskArg2, "a b");
        type(root, R.id.taskEnvKey1, "MODE");
        type(root, R.id.taskEnvValue1, "dev server");
        type(root, R.id.taskTimeoutSeconds, "30");
        ((SwitchCompat) root.findViewById(R.id.taskTimeout)).setChecked(true);
        // The preview puts environment assignments first, single-quotes values containing a space
        // and follows every argument with a space.
        assertEquals("$ MODE='dev server' node --no-warnings /sd/app.js 8080 'a b' ", text(root, R.id.example));

        root.findViewById(R.id.fab).performClick();
        // The toast confirms the save finished, so the stored JSON and tasks row can then be read.
        waitFor("the toast", () -> toasted("task " + id + " saved."));
        JSONObject json = new JSONObject(taskSetting(id));
        assertEquals("[\"8080\",\"a b\"]", json.getJSONArray("ARGUMENTS").toString());
        assertEquals(30, json.getJSONObject("TIMEOUT").getLong("timeout_seconds"));
        assertEquals("dev server", json.getJSONArray("ENVIRONMENTS").getJSONObject(0).getString("value"));
        assertEquals("web", query(new TasksDbHelper(app).getReadableDatabase(), "SELECT name FROM tasks WHERE id = ?", String.valueOf(id)));
    }

    @Test
    public void numberFieldsRefuseOtherText() throws Exception {
        long id = addTask(Task.TaskType.FILE, "/sd/n.js", new Bundle());
        View root = openSettings(id);
        // Counting replies shows a refused save sends nothing to the service.
        int before = replies.size();
        type(root, R.id.taskName, "changed");
        type(root, R.id.taskRestartRemainingLimits, "three");
        root.findViewById(R.id.fab).performClick();
        idle();
        assertTrue(find(root, TextView.class, "Enter only numbers") != null);
        assertTrue(root.findViewById(R.id.taskRestartRemainingLimits).hasFocus());
        // The name typed before the refused save must not reach the tasks row.
        assertEquals("/sd/n.js", query(new TasksDbHelper(app).getReadableDatabase(), "SELECT name FROM tasks WHERE id = ?", String.valueOf(id)));
        assertEquals(before, replies.size());
    }
}
