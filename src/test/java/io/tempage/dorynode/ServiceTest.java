/*
 * Drives the task service end to end: each test stores tasks with addTask, sends service messages
 * or app broadcasts, then waits on the service's replies, the log intents and the stored log rows
 * until the expected output, exit row or database state shows up. Stored log rows are text
 * prefixed with a log type, and the cases here use 0 for the start row, 1 for stdout, 2 for
 * stderr, 3 for the exit row, 4 for remaining restart limits, 5 and 6 for live reload and 7 for a
 * timeout. Replies and logs are counted before a send, so only answers that arrive after it are
 * looked at.
 */
package io.tempage.dorynode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

/** The install, the service's task commands, and running node. */
public class ServiceTest extends AppCase {

    /**
     * Sends MSG_START_TASK with the task id and returns at once, so callers follow it with waitFor
     * or waitForExit.
     */
    private void start(long id) {
        Bundle data = new Bundle();
        data.putLong("id", id);
        send(MessengerService.MSG_START_TASK, data);
    }

    /** Sends MSG_UPDATE_TASK and waits for its MSG_TASK_UPDATED. */
    private void sendUpdate(Bundle data) {
        // Counting replies first keeps a MSG_TASK_UPDATED left by an earlier update from being
        // taken as this update's answer.
        int before = replies.size();
        send(MessengerService.MSG_UPDATE_TASK, data);
        waitForReply(MessengerService.MSG_TASK_UPDATED, before);
    }

    /**
     * The exit row, log type 3, reads "code : <n> / signal : <n>", so its appearance in the
     * broadcast text means the process has ended.
     */
    private void waitForExit(long id) {
        waitFor("task " + id + " to exit", () -> broadcastText(id, 3).contains("code : "));
    }

    /**
     * Returns an ArrayList because Bundle.putStringArrayList accepts only that type.
     */
    private static ArrayList<String> list(String... values) {
        return new ArrayList<>(Arrays.asList(values));
    }

    /**
     * Builds the environments list in the shape the service reads, one map with "key" and "value"
     * entries, held in an ArrayList so it can go into a Bundle as Serializable.
     */
    private static ArrayList<Map<String, String>> env(String key, String value) {
        Map<String, String> entry = new HashMap<>();
        entry.put("key", key);
        entry.put("value", value);
        return new ArrayList<>(Collections.singletonList(entry));
    }

    @Test
    public void installLinksNodeAndUnpacksNpm() throws Exception {
        // bin/node must be a symlink to the versioned library in usr/lib, and usr/lib itself a
        // link to the absolute stubs/native folder.
        File node = new File(files, "bin/node");
        assertEquals(new File(files, "usr/lib/lib_node_v16.so").getPath(), Files.readSymbolicLink(node.toPath()).toString());
        assertEquals(new File("stubs/native").getAbsolutePath(), Files.readSymbolicLink(new File(files, "usr/lib").toPath()).toString());
        assertTrue(new File(files, "etc/ssl/cacert.pem").length() > 0);
        assertTrue(new File(files, "etc/ssh/sshd_config").length() > 0);
        // The host key and npm's prefix are polled for rather than asserted, since they may appear
        // after the linked files.
        waitFor("host keys", () -> new File(files, "etc/ssh/ssh_host_ed25519_key").exists());
        File npmrc = new File(InstallNodejs.APP_HOME, ".npmrc");
        waitFor("npm's prefix", () -> {
            try {
                // After trimming, .npmrc must hold exactly "prefix=<files folder>"; a read error
                // counts as not ready yet, so the wait goes on instead of failing.
                return new String(Files.readAllBytes(npmrc.toPath())).trim().equals("prefix=" + files.getPath());
            } catch (java.io.IOException e) {
                return false;
            }
        });
        waitFor("the toast", () -> toasted("installed."));
    }

    @Test
    public void fileTaskRunsNodeInItsFolderAndLogsOutputAndExit() throws Exception {
        File script = write(external("hello.js"), "console.log('hi from ' + process.cwd()); console.error('warned')");
        Bundle data = new Bundle();
        // The blank option " " and blank argument "" are expected to be dropped from the command
        // line.
        data.putStringArrayList("nodeOptions", list(" ", "--no-warnings"));
        data.putStringArrayList("arguments", list("", "two"));
        long id = addTask(Task.TaskType.FILE, script.getPath(), data);
        start(id);
        // The output rows are checked only once the exit row is stored.
        waitFor("the exit row", () -> logged(id, "3:code : 0 / signal : 0"));
        // Row 0 is the start row, always the first stored for the task.
        assertEquals("0:task " + id + " has been started.", stdlog(id).get(0));
        // Compared with the canonical path because process.cwd() reports the folder with links
        // resolved; this shows a FILE task runs in its script's folder.
        assertTrue(stdlog(id).contains("1:hi from " + script.getParentFile().getCanonicalPath() + "\n"));
        assertTrue(stdlog(id).contains("2:warned\n"));
    }

    @Test
    public void eachTypeBuildsItsCommandLine() throws Exception {
        // SCRIPT: node <options> -p -e <source> <args>; blank options and arguments are dropped
        Bundle data = new Bundle();
        data.putStringArrayList("nodeOptions", list("", "--no-deprecation"));
        data.putStringArrayList("arguments", list("", "x", " "));
        // Prints the first exec option, the user arguments joined by commas and the cwd; with ""
        // and " " dropped, this gives "--no-deprecation:x:<files folder>".
        long script = addTask(Task.TaskType.SCRIPT, "process.execArgv[0] + ':' + process.argv.slice(1).join(',') + ':' + process.cwd()", data);
        start(script);
        waitForExit(script);
        // -p prints the expression's value, which adds the trailing newline; the cwd part shows a
        // SCRIPT task runs in the app's files folder.
        assertEquals("--no-deprecation:x:" + files.getCanonicalPath() + "\n", broadcastText(script, 1));
        assertEquals("code : 0 / signal : 0", broadcastText(script, 3));

        // DIRECTORY: node <folder>, run in that folder
        File dir = external("app");
        // node loads index.js when given the folder, and the script prints the basename of its
        // working folder, "app".
        write(new File(dir, "index.js"), "console.log(require('path').basename(process.cwd()))");
        long folder = addTask(Task.TaskType.DIRECTORY, dir.getPath(), new Bundle());
        start(folder);
        waitForExit(folder);
        assertEquals("app\n", broadcastText(folder, 1));

        // NPM: node npm-cli.js <args> in the parent's folder, reported as npmLog with parentId
        Bundle npm = new Bundle();
        // parentId ties the npm task to the folder task, and "start" makes one MSG_ADD_TASK both
        // add and start it.
        npm.putLong("parentId", folder);
        npm.putStringArrayList("arguments", list("prefix"));
        npm.putBoolean("start", true);
        // Remembers where the log intents end so the checks only read the npm run's entries.
        int before = logs.size();
        send(MessengerService.MSG_ADD_TASK, withType(npm, Task.TaskType.NPM, dir.getPath()));
        waitFor("npm's exit", () -> {
            // Iterates over a copy, since log intents can be appended while the loop runs.
            for (Intent log : new ArrayList<>(logs.subList(before, logs.size()))) {
                if (log.getAction().equals("npmLog") && log.getIntExtra("logType", 0) == 3) return true;
            }
            return false;
        });
        StringBuilder out = new StringBuilder();
        for (Intent log : logs.subList(before, logs.size())) {
            // Only stdout rows are joined, and each must carry the folder task's id as parentId;
            // "npm prefix" printing the folder shows npm ran in the parent's folder.
            if (log.getIntExtra("logType", 0) == 1) {
                assertEquals(folder, log.getLongExtra("parentId", 0));
                out.append(log.getStringExtra("contents"));
            }
        }
        assertEquals(dir.getCanonicalPath() + "\n", out.toString());
    }

    /**
     * Adds the type as a Serializable enum and the source to the given bundle and returns that
     * same bundle so it can be passed inline.
     */
    private static Bundle withType(Bundle data, Task.TaskType type, String source) {
        data.putSerializable("type", type);
        data.putString("source", source);
        return data;
    }

    @Test
    public void aTaskThatCannotLaunchIsNotReportedStarted() throws Exception {
        // "gone" is never written, so this DIRECTORY task points at a folder that does not exist.
        long gone = addTask(Task.TaskType.DIRECTORY, external("gone").getPath(), new Bundle());
        long script = addTask(Task.TaskType.SCRIPT, "1", new Bundle());
        int before = replies.size();
        start(gone);
        start(script);
        // starts are handled in order, so the folder's start is done once the script's is reported
        waitForReply(MessengerService.MSG_TASK_STARTED, before);
        // Any MSG_TASK_STARTED after the sends must belong to the script, never to the missing
        // folder.
        for (Message reply : replies.subList(before, replies.size())) {
            assertTrue(reply.what != MessengerService.MSG_TASK_STARTED || reply.getData().getLong("id") != gone);
        }
        // The failed launch must not leave a start row either.
        assertTrue(stdlog(gone).isEmpty());
    }

    @Test
    public void environmentPlaceholdersAreExpanded() throws Exception {
        Bundle data = new Bundle();
        // ${EXTERNAL_DOWNLOADS} must be replaced by its entry in Dory.ENVIRONMENT_VALUE_TARGETS,
        // with the "/x" after it kept.
        data.putSerializable("environments", env("TARGET", "${EXTERNAL_DOWNLOADS}/x"));
        long id = addTask(Task.TaskType.SCRIPT, "process.env.TARGET", data);
        start(id);
        waitForExit(id);
        assertEquals(Dory.ENVIRONMENT_VALUE_TARGETS().get("${EXTERNAL_DOWNLOADS}") + "/x\n",
                broadcastText(id, 1));
    }

    @Test
    public void tasksAndTheirSettingsComeBackInANewService() throws Exception {
        Bundle data = new Bundle();
        data.putString("name", "kept");
        data.putSerializable("environments", env("WHO", "again"));
        long id = addTask(Task.TaskType.SCRIPT, "process.env.WHO", data);

        // Replies are counted after the restart, so the MSG_TASK_ADDED checked is the new
        // service's answer to the refresh.
        restartService();
        int before = replies.size();
        send(MessengerService.MSG_REFRESH_ALL_TASK, new Bundle());
        Message added = waitForReply(MessengerService.MSG_TASK_ADDED, before);
        assertEquals(id, added.getData().getLong("id"));
        assertEquals("kept", added.getData().getString("name"));
        assertEquals("process.env.WHO", added.getData().getString("source"));
        // Running the task again shows the stored environment came back as well as the name and
        // source.
        start(id);
        waitForExit(id);
        assertEquals("again\n", broadcastText(id, 1));
    }

    @Test
    public void updateMergesItsSectionsAndKeepsTheOthers() throws Exception {
        Bundle data = new Bundle();
        data.putStringArrayList("arguments", list("a"));
        data.putBoolean("restart", true);
        data.putLong("restartRemainingLimits", 3);
        // These arguments and restart settings must survive the later update, which does not
        // mention them.
        long id = addTask(Task.TaskType.FILE, external("u.js").getPath(), data);

        Bundle update = new Bundle();
        update.putLong("id", id);
        update.putString("name", "renamed");
        update.putBoolean("timeout", true);
        update.putLong("timeoutSeconds", 5);
        sendUpdate(update);

        // Settings are stored as JSON sections keyed ARGUMENTS, RESTART and TIMEOUT, with
        // snake_case fields inside.
        JSONObject json = new JSONObject(taskSetting(id));
        assertEquals("[\"a\"]", json.getJSONArray("ARGUMENTS").toString());
        assertEquals(3, json.getJSONObject("RESTART").getLong("remaining_limits"));
        assertEquals(5, json.getJSONObject("TIMEOUT").getLong("timeout_seconds"));
        // The name goes to the tasks table rather than the settings JSON.
        assertEquals("renamed", query(new TasksDbHelper(app).getReadableDatabase(),
                "SELECT name FROM tasks WHERE id = ?", String.valueOf(id)));

        // settings alone, as when only a setting changed: the tasks row stays as it is
        Bundle settingsOnly = new Bundle();
        settingsOnly.putLong("id", id);
        settingsOnly.putStringArrayList("arguments", list("b"));
        sendUpdate(settingsOnly);
        // A new argument list replaces the old one instead of being appended, giving ["b"], not
        // ["a","b"].
        assertEquals("[\"b\"]", new JSONObject(taskSetting(id)).getJSONArray("ARGUMENTS").toString());
    }

    @Test
    public void cleanupAndRemoveDropTasks() throws Exception {
        // setInterval keeps this FILE task running until it is stopped.
        long file = addTask(Task.TaskType.FILE, write(external("r.js"), "setInterval(() => {}, 1000)").getPath(), new Bundle());
        addTask(Task.TaskType.SCRIPT, "1", new Bundle());
        addTask(Task.TaskType.SCRIPT, "2", new Bundle());

        int before = replies.size();
        // Cleanup is expected to remove the two SCRIPT tasks and leave the FILE task.
        send(MessengerService.MSG_CLEANUP_ALL_TASK, new Bundle());
        waitForReply(MessengerService.MSG_TASK_REMOVED, before);
        // The test counts rows of type 1 as the scripts, so waiting for zero confirms both are
        // gone.
        waitFor("both scripts removed", () -> query(new TasksDbHelper(app).getReadableDatabase(),
                "SELECT count(*) FROM tasks WHERE type = 1").equals("0"));

        start(file);
        waitFor("the start", () -> hasLog(file, 0));
        Bundle remove = new Bundle();
        remove.putLong("id", file);
        // Removing a running task must stop its process, shown by the exit row, and then delete
        // both its tasks row and its settings.
        send(MessengerService.MSG_REMOVE_TASK, remove);
        waitForExit(file);
        waitFor("the row removed", () -> query(new TasksDbHelper(app).getReadableDatabase(), "SELECT count(*) FROM tasks").equals("0"));
        assertNull(taskSetting(file));
    }

    /**
     * Scans a copy of the log intents for one with this id and log type; a missing logType reads
     * as -1, so it never passes for type 0.
     */
    private boolean hasLog(long id, int logType) {
        for (Intent log : new ArrayList<>(logs)) {
            if (log.getLongExtra("id", 0) == id && log.getIntExtra("logType", -1) == logType) return true;
        }
        return false;
    }

    @Test
    public void broadcastsAddStartAndStopTasks() throws Exception {
        File script = write(external("b.js"), "console.log('up'); setInterval(() => {}, 1000)");
        int before = replies.size();
        app.sendBroadcast(new Intent("addTask").setPackage(app.getPackageName())
                .putExtra("type", Task.TaskType.FILE).putExtra("source", script.getPath()).putExtra("start", true));
        // The id comes from the MSG_TASK_ADDED reply because the broadcast carries none.
        long id = waitForReply(MessengerService.MSG_TASK_ADDED, before).getData().getLong("id");
        waitFor("its output", () -> broadcastText(id, 1).equals("up\n"));

        app.sendBroadcast(new Intent("stopTask").setPackage(app.getPackageName()).putExtra("id", id));
        waitForExit(id);
        // A stop ends the process with signal 15 (SIGTERM) and reports code 0.
        assertEquals("code : 0 / signal : 15", broadcastText(id, 3));

        app.sendBroadcast(new Intent("startTask").setPackage(app.getPackageName()).putExtra("id", id));
        // Broadcast stdout accumulates across runs, so a second start makes the text "up\nup\n".
        waitFor("a second run", () -> broadcastText(id, 1).equals("up\nup\n"));
    }

    @Test
    public void killallStopsEveryTask() throws Exception {
        long id = addTask(Task.TaskType.FILE, write(external("k.js"), "setInterval(() => {}, 1000)").getPath(), new Bundle());
        start(id);
        waitFor("the start", () -> hasLog(id, 0));
        send(MessengerService.MSG_KILLALL_TASK, new Bundle());
        waitForExit(id);
        // MSG_KILLALL_TASK ends the running task the same way a single stop does, with signal 15.
        assertEquals("code : 0 / signal : 15", broadcastText(id, 3));
    }

    @Test
    public void restartCountsTheStoredLimitDown() throws Exception {
        Bundle data = new Bundle();
        data.putBoolean("restart", true);
        data.putLong("restartRemainingLimits", 2);
        long id = addTask(Task.TaskType.FILE, write(external("once.js"), "console.log('run')").getPath(), data);
        start(id);
        // With a limit of 2 the script runs three times, the first run plus two restarts, with
        // remaining-limit rows counting 1 then 0.
        waitFor("two restarts", () -> logged(id, "4:remaining limits : 0") && Collections.frequency(stdlog(id), "3:code : 0 / signal : 0") == 3);
        assertTrue(logged(id, "4:remaining limits : 1"));
        assertEquals(3, Collections.frequency(stdlog(id), "1:run\n"));
        // The decremented limit is written back to the stored settings, ending at 0.
        assertEquals(0, new JSONObject(taskSetting(id)).getJSONObject("RESTART").getLong("remaining_limits"));
        // After 1.5 seconds still three runs, so a limit of 0 stops further restarts.
        Thread.sleep(1500);
        assertEquals(3, Collections.frequency(stdlog(id), "1:run\n"));
    }

    @Test
    public void timeoutStopsTheProcess() throws Exception {
        Bundle data = new Bundle();
        data.putBoolean("timeout", true);
        data.putLong("timeoutSeconds", 1);
        long id = addTask(Task.TaskType.FILE, write(external("long.js"), "setInterval(() => {}, 1000)").getPath(), data);
        start(id);
        // A one-second timeout ends the endless script with signal 15 and logs row 7.
        waitFor("the exit row", () -> logged(id, "3:code : 0 / signal : 15"));
        assertTrue(logged(id, "7:timeout fired."));
    }

    @Test
    public void liveReloadStopsAndStartsAgainOnAChange() throws Exception {
        File script = write(external("live.js"), "console.log('v1'); setInterval(() => {}, 1000)");
        Bundle data = new Bundle();
        data.putBoolean("liveReload", true);
        // A delay of 0 lets the restart follow the change straight away.
        data.putLong("liveReloadDelay", 0);
        long id = addTask(Task.TaskType.FILE, script.getPath(), data);
        start(id);
        waitFor("the first run", () -> broadcastText(id, 1).equals("v1\n"));
        // Rewriting the watched file must log rows 5 and 6 and rerun the script, which now prints
        // v2.
        write(script, "console.log('v2'); setInterval(() => {}, 1000)");
        waitFor("the second run", () -> broadcastText(id, 1).equals("v1\nv2\n"));
        assertTrue(logged(id, "5:LiveReload detected"));
        assertTrue(logged(id, "6:LiveReload delay complete"));

        // the settings screen saves live reload with its delay while the task runs, then turns it off
        Bundle update = new Bundle();
        update.putLong("id", id);
        update.putBoolean("liveReload", true);
        update.putLong("liveReloadDelay", 0);
        sendUpdate(update);
        // The same bundle is sent again with only liveReload switched off, after which a change
        // must cause no restart.
        update.putBoolean("liveReload", false);
        sendUpdate(update);
        write(script, "console.log('v3'); setInterval(() => {}, 1000)");
        // Waits a fixed two seconds through waitFor, then the output must still lack v3.
        long settled = System.currentTimeMillis() + 2000;
        waitFor("any restart", () -> System.currentTimeMillis() > settled);
        assertEquals("v1\nv2\n", broadcastText(id, 1));
    }

    @Test
    public void notificationCountsRunningTasks() throws Exception {
        long id = addTask(Task.TaskType.FILE, write(external("n.js"), "setInterval(() => {}, 1000)").getPath(), new Bundle());
        start(id);
        waitFor("the notification", () -> {
            // Host.service holds the running service, whose last foreground notification must
            // report one running task.
            Notification notification = shadowOf(Host.service.get()).getLastForegroundNotification();
            return "1 task is running".equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        });
        assertEquals(R.drawable.ic_node_green, shadowOf(Host.service.get()).getLastForegroundNotification().getSmallIcon().getResId());
    }

    @Test
    public void loggingSettingDecidesWhichScriptRunsAreStored() throws Exception {
        // Without TASK_LOGGING_SCRIPT a SCRIPT run still broadcasts its output but stores no rows.
        long quiet = addTask(Task.TaskType.SCRIPT, "1+2", new Bundle());
        start(quiet);
        waitForExit(quiet);
        assertEquals("3\n", broadcastText(quiet, 1));
        assertTrue(stdlog(quiet).isEmpty());

        app.sendBroadcast(new Intent("SETTINGS").setPackage(app.getPackageName()).putExtra("TASK_LOGGING_SCRIPT", true));
        // Idling lets the settings receiver run before the next task is added.
        idle();
        long logged = addTask(Task.TaskType.SCRIPT, "1+2", new Bundle());
        start(logged);
        waitFor("the exit row", () -> logged(logged, "3:code : 0 / signal : 0"));
        assertTrue(logged(logged, "1:3\n"));
    }

    @Test
    public void unknownTypesFallBackToScript() {
        // fromInteger maps 5 to NPM, while 0 and 9 both fall back to SCRIPT.
        assertEquals(Task.TaskType.SCRIPT, Task.TaskType.fromInteger(0));
        assertEquals(Task.TaskType.SCRIPT, Task.TaskType.fromInteger(9));
        assertEquals(Task.TaskType.NPM, Task.TaskType.fromInteger(5));
    }
}
