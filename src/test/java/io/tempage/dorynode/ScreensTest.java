/*
 * Tests boot start, the app settings screen, the API documentation screen, the terminal shell, and
 * closing screens while their background loading is still queued. Settings are changed through the
 * screens or the shared preferences, and the service is restarted where a test needs it to run
 * with the changed values. Tasks are run by sending MSG_START_TASK to the service, and the test
 * then waits for stored or broadcast output.
 */
package io.tempage.dorynode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;

import jackpal.androidterm.Term;

/** Boot start, the app settings, the API docs and the shell. */
public class ScreensTest extends AppCase {

    @Test
    public void scriptLoggingSwitchIsSavedAndSentToTheService() throws Exception {
        // Clicking the switch saves its value to the default shared preferences right away; idle
        // lets the screen pass the change on to the service.
        SettingsActivity settings = open(SettingsActivity.class, new Intent());
        settings.findViewById(R.id.TASK_LOGGING_SCRIPT).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("TASK_LOGGING_SCRIPT", false));
        idle();
        long id = addTask(Task.TaskType.SCRIPT, "1+2", new Bundle());
        Bundle start = new Bundle();
        start.putLong("id", id);
        send(MessengerService.MSG_START_TASK, start);
        // With script logging on, the SCRIPT task's result 3 is stored in its log.
        waitFor("the stored output", () -> logged(id, "1:3\n"));

        settings.findViewById(R.id.TASK_LOGGING_TMPFILE).performClick();
        // TASK_LOGGING_TMPFILE reads as on before the click, so one click turns it off.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("TASK_LOGGING_TMPFILE", true));
        // The service is restarted after the change, and the TMPFILE run below must then leave its
        // log empty.
        restartService();
        long tmp = addTask(Task.TaskType.TMPFILE, write(new java.io.File(app.getCacheDir(), "dory-1.js"), "console.log(1)").getPath(), new Bundle());
        start.putLong("id", tmp);
        send(MessengerService.MSG_START_TASK, start);
        waitFor("its exit", () -> broadcastText(tmp, 3).length() > 0);
        // Output was broadcast but nothing was stored, because TMPFILE logging is off.
        assertEquals(Collections.emptyList(), stdlog(tmp));
    }

    @Test
    public void docScreenShowsTheApiIndexAndKeepsItsLinksInside() throws Exception {
        assertTrue(app.getAssets().open("doc/api/index.html").read() > 0);
        DocApiActivity doc = open(DocApiActivity.class, new Intent());
        WebView web = doc.findViewById(R.id.webView);
        assertEquals(Dory.DOC_API_HOME_PATH, shadowOf(web).getLastLoadedUrl());
        assertEquals(100, web.getSettings().getTextZoom());
        // Links under the docs path load inside the WebView.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, Dory.DOC_API_PATH + "fs.html"));
        // A file URL outside the docs path is blocked and starts no activity.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///"));
        assertNull(shadowOf(doc).getNextStartedActivity());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://nodejs.org/"));
        // An outside web link is handed to an ACTION_VIEW intent instead of being loaded in the
        // WebView.
        assertEquals(Intent.ACTION_VIEW, shadowOf(doc).getNextStartedActivity().getAction());
    }

    /** The service, the editor and the settings screen closed while their background loading still waits. */
    @Test
    public void closingBeforeTheBackgroundLoadingEnds() throws Exception {
        // The latch holds the first queued job, so any load queued afterwards cannot run until
        // countDown.
        CountDownLatch hold = new CountDownLatch(1);
        // AsyncTask's serial queue, where each of them loads, waits behind this
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        try {
            // Each one is destroyed while its load is still waiting in the queue.
            Robolectric.buildService(MessengerService.class).create().destroy();
            Robolectric.buildActivity(TaskFileActivity.class, new Intent()).setup().pause().stop().destroy();
            Robolectric.buildActivity(TaskSettingActivity.class, new Intent()).setup().pause().stop().destroy();
        } finally {
            // Released in finally so that a failure above cannot leave the queue blocked for later
            // tests.
            hold.countDown();
        }
        // their loads then end, and hand their results to the main thread before the next test
        CountDownLatch loaded = new CountDownLatch(1);
        // The serial executor runs jobs in order, so this job runs only after the earlier loads
        // have ended.
        AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
        loaded.await();
        idle();
    }

    @Test
    public void shellRunsTypedCommandsWithTheAppsBin() {
        Term term = open(Term.class, new Intent());
        EditText input = find(term.getWindow().getDecorView(), EditText.class, null);
        input.setText("command -v node; node -v; echo $HOME");
        // IME_ACTION_SEND submits the typed line to the shell.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        TextView output = find(term.getWindow().getDecorView(), TextView.class, null);
        // The output must contain a version line like "v1.2.3" and end with the HOME path, which
        // ends in app_HOME.
        waitFor("node's version", () -> output.getText().toString().matches("(?s).*\nv\\d+\\.\\d+\\.\\d+\n.*app_HOME\n"));
        // command -v must find node in the app's own bin directory.
        assertTrue(output.getText().toString().contains(files.getPath() + "/bin/node\n"));
    }

    @Test
    public void bootStartsTheServiceOnlyWhenItsSettingIsOn() throws Exception {
        Bundle data = new Bundle();
        data.putBoolean("startOnBoot", true);
        long id = addTask(Task.TaskType.SCRIPT, "'booted'", data);
        app.getSharedPreferences("settings", 0).edit().putBoolean("wakeLock", true).commit();
        restartService();

        new MyBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        new MyBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        // With startOnBoot off in the settings, neither boot nor package replacement starts the
        // service, even though the task has its own startOnBoot flag.
        assertNull(shadowOf(app).peekNextStartedService());

        app.getSharedPreferences("settings", 0).edit().putBoolean("startOnBoot", true).commit();
        new MyBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Once the setting is on, boot starts the service with autoStart set to true.
        assertTrue(shadowOf(app).peekNextStartedService().getBooleanExtra("autoStart", false));
        // Robolectric only records started services, so the start command is passed on by hand to
        // run the boot task.
        Host.deliverStartCommands();
        waitFor("the boot task's output", () -> broadcastText(id, 1).equals("booted\n"));
        // The wakeLock setting committed before the restart is applied when the service starts, so
        // the lock is held.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
