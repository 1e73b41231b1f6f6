/*
 * Drives TaskFileActivity against the service AppCase starts: each test adds tasks through
 * MSG_ADD_TASK, opens the editor on one, and waits for it to bind. It then works the spinner, the
 * run button, menu items and dialogs, and checks the editor's text, files on external storage and
 * the tasks table. Loading, running and npm take place in the service and node, so such checks
 * poll with waitFor. Dialogs are taken as the latest ShadowAlertDialog, and idle() runs the main
 * looper after a button click so the next dialog or save can happen.
 */
package io.tempage.dorynode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The editor (TaskFileActivity). */
public class EditorTest extends AppCase {

    /**
     * The editor binds to the service asynchronously, so this waits for mIsBound before a test
     * drives it.
     */
    private TaskFileActivity openEditor(long id) {
        TaskFileActivity editor = open(TaskFileActivity.class, new Intent().putExtra("id", id));
        waitFor("the service to be bound", () -> editor.mIsBound);
        return editor;
    }

    private static String code(TaskFileActivity editor) {
        // Code and output views sit inside the container view and are looked up within it.
        return text(editor.findViewById(R.id.container), R.id.editText);
    }

    private static String output(TaskFileActivity editor) {
        return text(editor.findViewById(R.id.container), R.id.textView);
    }

    /**
     * Selects the spinner row whose "id" entry is the task id as a string; with no match the
     * selection stays where it was.
     */
    private static void select(TaskFileActivity editor, long id) {
        Spinner spinner = editor.findViewById(R.id.spinner);
        SimpleAdapter adapter = (SimpleAdapter) spinner.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((Map<?, ?>) adapter.getItem(i)).get("id").equals(String.valueOf(id))) spinner.setSelection(i);
        }
    }

    /** Removes a task through the service, as the main screen does while the editor is open. */
    private void removeElsewhere(long id) {
        Bundle remove = new Bundle();
        remove.putLong("id", id);
        send(MessengerService.MSG_REMOVE_TASK, remove);
        // count(*) comes back as text, so the removal is done once the query reads "0".
        waitFor("the row removed", () -> "0".equals(query(new TasksDbHelper(app).getReadableDatabase(),
                "SELECT count(*) FROM tasks WHERE id = ?", String.valueOf(id))));
    }

    @Test
    public void showsTheContentOfTheChosenTask() throws Exception {
        // One task of each type: a file, a folder with a package.json, and a script.
        long file = addTask(Task.TaskType.FILE, write(external("f.js"), "console.log('file')").getPath(), new Bundle());
        File dir = external("pkg");
        write(new File(dir, "package.json"), "{\"name\": \"pkg\"}");
        long folder = addTask(Task.TaskType.DIRECTORY, dir.getPath(), new Bundle());
        long script = addTask(Task.TaskType.SCRIPT, "6*7", new Bundle());
        TaskFileActivity editor = openEditor(file);
        waitFor("the file", () -> code(editor).equals("console.log('file')\n"));
        select(editor, folder);
        waitFor("package.json", () -> code(editor).equals("{\"name\": \"pkg\"}\n"));
        select(editor, script);
        waitFor("the script", () -> code(editor).equals("6*7"));

        // a task removed elsewhere while the editor is open
        removeElsewhere(file);
        // The removed task is still a spinner row, and choosing it gives the toast instead of
        // content.
        select(editor, file);
        waitFor("the message", () -> toasted("This task is deleted. please try other one."));
    }

    @Test
    public void runSavesTheCodeAndShowsItsOutput() throws Exception {
        File script = write(external("run.js"), "console.log('old')");
        long id = addTask(Task.TaskType.FILE, script.getPath(), new Bundle());
        TaskFileActivity editor = openEditor(id);
        waitFor("the file", () -> code(editor).startsWith("console.log('old')"));
        ((EditText) editor.findViewById(R.id.container).findViewById(R.id.editText)).setText("console.log('new')");
        editor.findViewById(R.id.fab).performClick();
        // Waits for the exit line, because the output arrives in parts while node runs.
        waitFor("the exit line", () -> output(editor).contains("exited\nwith code : 0 / signal : 0"));
        // "(?s)" lets "." cross lines; the output must be a started line, "new", then an exited
        // line with code 0.
        assertTrue(output(editor), output(editor).matches("(?s).* : pid \\d+ started\nnew\n.* : pid \\d+ exited\nwith code : 0 / signal : 0\n"));
        // Running saved the edited text to the file first.
        assertEquals("console.log('new')", new String(Files.readAllBytes(script.toPath())));
    }

    @Test
    public void saveAsMakesTheTaskAFileAtTheChosenPath() throws Exception {
        long id = addTask(Task.TaskType.SCRIPT, "'saved'", new Bundle());
        TaskFileActivity editor = openEditor(id);
        waitFor("the script", () -> code(editor).equals("'saved'"));
        File dir = external("out");
        dir.mkdirs();
        // The menu opens a folder dialog; choosing "out" replaces it, so the latest dialog's
        // positive button selects "out".
        shadowOf(editor).clickMenuItem(R.id.save_as_new_file);
        AlertDialog folders = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(folders).clickOnItem(Arrays.asList(shadowOf(folders).getItems()).indexOf("out"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the name dialog appear before it is fetched.
        idle();
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(name).getView()).setText("kept.js");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        File saved = new File(dir, "kept.js");
        assertEquals("'saved'", new String(Files.readAllBytes(saved.toPath())));
        // The script task now has type 2 and the saved path as its source, written by the service,
        // so it is polled for.
        waitFor("the task to become a file", () -> "2".equals(query(new TasksDbHelper(app).getReadableDatabase(),
                "SELECT type FROM tasks WHERE id = ? AND source = ?", String.valueOf(id), saved.getPath())));
        ((EditText) editor.findViewById(R.id.container).findViewById(R.id.editText)).setText("'again'");
        editor.findViewById(R.id.fab).performClick();
        waitFor("the exit line", () -> output(editor).contains("exited\nwith code : 0 / signal : 0"));
        // Later runs write to the new file.
        assertEquals("'again'", new String(Files.readAllBytes(saved.toPath())));
        assertEquals(saved.getPath(), query(new TasksDbHelper(app).getReadableDatabase(), "SELECT source FROM tasks WHERE id = ?", String.valueOf(id)));

        // a folder keeps its type; its package.json goes to the chosen folder, whose path the spinner shows
        File pkg = external("pkg");
        write(new File(pkg, "package.json"), "{}");
        long folder = addTask(Task.TaskType.DIRECTORY, pkg.getPath(), new Bundle());
        TaskFileActivity folderEditor = openEditor(folder);
        waitFor("package.json", () -> code(folderEditor).equals("{}\n"));
        shadowOf(folderEditor).clickMenuItem(R.id.save_as_new_file);
        folders = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(folders).clickOnItem(Arrays.asList(shadowOf(folders).getItems()).indexOf("out"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(new File(dir, "package.json").exists());
        Spinner spinner = folderEditor.findViewById(R.id.spinner);
        // The selected spinner row shows the task's new path in text2.
        assertEquals(dir.getPath(), ((TextView) spinner.getSelectedView().findViewById(R.id.text2)).getText().toString());
    }

    @Test
    public void saveClearAndTheOtherScreens() throws Exception {
        File script = write(external("save.js"), "1");
        long id = addTask(Task.TaskType.FILE, script.getPath(), new Bundle());
        long eval = addTask(Task.TaskType.SCRIPT, "1", new Bundle());
        TaskFileActivity editor = openEditor(id);
        waitFor("the file", () -> code(editor).equals("1\n"));
        ((EditText) editor.findViewById(R.id.container).findViewById(R.id.editText)).setText("2");
        shadowOf(editor).clickMenuItem(R.id.save_file);
        // Save writes the file before the click returns, so it is checked with no wait.
        assertEquals("2", new String(Files.readAllBytes(script.toPath())));
        select(editor, eval);
        waitFor("the script", () -> code(editor).equals("1"));
        ((EditText) editor.findViewById(R.id.container).findViewById(R.id.editText)).setText("3");
        shadowOf(editor).clickMenuItem(R.id.save_file);
        // For a script task Save stores the text as the task's source.
        assertEquals("3", query(new TasksDbHelper(app).getReadableDatabase(), "SELECT source FROM tasks WHERE id = ?", String.valueOf(eval)));
        ((TextView) editor.findViewById(R.id.container).findViewById(R.id.textView)).setText("old output");
        shadowOf(editor).clickMenuItem(R.id.clear_output);
        // Clear empties the output view.
        assertEquals("", output(editor));
        shadowOf(editor).clickMenuItem(R.id.standard_log);
        // Only the started intent is checked; the log and setting screens are not built.
        assertEquals(TaskLogActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        shadowOf(editor).clickMenuItem(R.id.task_setting);
        assertEquals(TaskSettingActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void scriptsOverOneMegabyteAreNotSavedOrRun() throws Exception {
        long id = addTask(Task.TaskType.SCRIPT, "1", new Bundle());
        TaskFileActivity editor = openEditor(id);
        waitFor("the script", () -> code(editor).equals("1"));
        // 1024 * 1024 + 1 = 1048577 characters, one over the limit.
        char[] big = new char[1024 * 1024 + 1];
        Arrays.fill(big, '1');
        ((EditText) editor.findViewById(R.id.container).findViewById(R.id.editText)).setText(new String(big));
        editor.findViewById(R.id.fab).performClick();
        // The message is looked for as a TextView anywhere in the window.
        waitFor("the message", () -> find(editor.getWindow().getDecorView(), TextView.class,
                "eval script length must be less than 1 MB") != null);
        // The source is unchanged and no logType 0 output was broadcast, so the script was neither
        // saved nor run.
        assertEquals("1", query(new TasksDbHelper(app).getReadableDatabase(), "SELECT source FROM tasks WHERE id = ?", String.valueOf(id)));
        assertEquals("", broadcastText(id, 0));
    }

    @Test
    public void npmCommandsRunInTheTaskFolder() throws Exception {
        File dir = external("npmapp");
        write(new File(dir, "package.json"), "{\"name\": \"npmapp\", \"version\": \"1.0.0\"}");
        // The package sits in the cache folder, so npm installs it from a local path.
        File lib = new File(app.getCacheDir(), "greet");
        write(new File(lib, "package.json"), "{\"name\": \"greet\", \"version\": \"2.0.0\"}");
        long id = addTask(Task.TaskType.DIRECTORY, dir.getPath(), new Bundle());
        TaskFileActivity editor = openEditor(id);
        waitFor("package.json", () -> code(editor).contains("npmapp"));

        // npm list prints name@version and the canonical folder path, so the check is independent
        // of links in the external path.
        String listed = "npmapp@1.0.0 " + dir.getCanonicalPath();
        shadowOf(editor).clickMenuItem(R.id.npm_list);
        waitFor("npm list", () -> output(editor).contains(listed));

        shadowOf(editor).clickMenuItem(R.id.npm_install_global);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(lib.getPath());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Global installs go under the app's files folder in lib/node_modules.
        File installed = new File(files, "lib/node_modules/greet");
        waitFor("the global install", () -> installed.exists());

        shadowOf(editor).clickMenuItem(R.id.npm_command);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("--version");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The npm command's output is just the version line followed by its exit line.
        waitFor("npm's version", () -> output(editor).matches("10\\.\\d+\\.\\d+\ncode : 0 / signal : 0"));

        shadowOf(editor).clickMenuItem(R.id.npm_uninstall_global);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("greet");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        waitFor("the global uninstall", () -> !installed.exists());

        // the task removed elsewhere while its editor is open: npm has no folder to run in
        removeElsewhere(id);
        // With the task gone, npm has no folder and the editor shows a toast naming the task id.
        shadowOf(editor).clickMenuItem(R.id.npm_list);
        waitFor("the message", () -> toasted("task(" + id + ") is removed. unable to run npm."));
    }
}
