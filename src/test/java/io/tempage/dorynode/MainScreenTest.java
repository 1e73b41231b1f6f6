/*
 * Tests the main screen end to end under Robolectric: the task cards, the add and eval floating
 * buttons, the drawer switches and ssh entries, and the options menu. Each test opens MainActivity
 * and waits until it is bound to the service, then clicks views or menu items and waits on the
 * looper for the outcome. Outcomes are checked in the tasks database, the stored logs, files under
 * the app's data and external folders, toasts, and the intents of started activities. Network
 * tests run a local HTTP server, a local git repository and sshd on localhost, and each of them
 * tears its resource down in a finally block.
 */
package io.tempage.dorynode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

import org.eclipse.jgit.api.Git;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import jackpal.androidterm.Term;

/** The main screen, its cards, FABs, drawer and menu. */
public class MainScreenTest extends AppCase {

    /**
     * Waits for mIsBound because the cards and buttons talk to the service through the binding,
     * and clicks made before it is set would have no service to reach.
     */
    private MainActivity openMain() {
        final MainActivity main = open(MainActivity.class, new Intent());
        waitFor("the service to be bound", () -> main.mIsBound);
        return main;
    }

    private LinearLayout cards(MainActivity main) {
        return main.findViewById(R.id.linearLayout);
    }

    /**
     * Finds a card by the task id shown in its taskId view, and returns null when no card shows
     * that id, e.g. after a removal.
     */
    private View card(MainActivity main, long id) {
        LinearLayout list = cards(main);
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            if (text(card, R.id.taskId).equals(String.valueOf(id))) return card;
        }
        return null;
    }

    /**
     * The file chooser is a platform AlertDialog, unlike the appcompat dialogs that latestDialog
     * returns, so the two are fetched through different shadows.
     */
    private static android.app.AlertDialog fileDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Clicks a list item by its label rather than its position, and fails with the name when the
     * label is not listed.
     */
    private static void choose(android.app.AlertDialog dialog, String name) {
        int index = Arrays.asList(shadowOf(dialog).getItems()).indexOf(name);
        assertTrue(name + " listed", index >= 0);
        shadowOf(dialog).clickOnItem(index);
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void listsStoredTasksAndRefreshesOnSwipe() throws Exception {
        long id = addTask(Task.TaskType.FILE, external("a.js").getPath(), new Bundle());
        MainActivity main = openMain();
        waitFor("the card", () -> card(main, id) != null);
        View card = card(main, id);
        // A file task's card shows its path both as the name and as the source.
        assertEquals(external("a.js").getPath(), text(card, R.id.name));
        assertEquals(external("a.js").getPath(), text(card, R.id.source));
        // A task that is not running can be started but not stopped.
        assertTrue(card.findViewById(R.id.taskStart).isEnabled());
        assertFalse(card.findViewById(R.id.taskStop).isEnabled());

        long second = addTask(Task.TaskType.DIRECTORY, external("b").getPath(), new Bundle());
        // SwipeRefreshLayout has no public getter for its listener, so the private field is read
        // by reflection and onRefresh is called directly, as a finished swipe would do.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.swiperefresh))).onRefresh();
        waitFor("both cards", () -> cards(main).getChildCount() == 2 && card(main, second) != null);
    }

    @Test
    public void addsAJsFileChosenInTheFileDialog() throws Exception {
        write(external("hello.js"), "console.log(1)");
        write(external("notes.txt"), "text");
        external("folder").mkdirs();
        MainActivity main = openMain();
        main.findViewById(R.id.fab_add_file).performClick();
        // The dialog lists ".." first, then the folder and the .js file; notes.txt is left out of
        // the list.
        assertEquals(Arrays.asList("..", "folder", "hello.js"), Arrays.asList(shadowOf(fileDialog()).getItems()));
        choose(fileDialog(), "hello.js");
        waitFor("the card", () -> cards(main).getChildCount() == 1);
        assertEquals(external("hello.js").getPath(), text(cards(main).getChildAt(0), R.id.source));
        // The added file task is stored with type 2.
        assertEquals("2", query(new TasksDbHelper(app).getReadableDatabase(), "SELECT type FROM tasks"));
    }

    @Test
    public void addsAFolderAndRunsNodeOnIt() throws Exception {
        File dir = external("site");
        write(new File(dir, "index.js"), "console.log('folder ran')");
        MainActivity main = openMain();
        main.findViewById(R.id.fab_add_directory).performClick();
        choose(fileDialog(), "site");
        // For a folder, choosing the item only selects it, and the positive button confirms the
        // choice.
        fileDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        waitFor("the card", () -> cards(main).getChildCount() == 1);
        View card = cards(main).getChildAt(0);
        assertEquals(dir.getPath(), text(card, R.id.source));
        long id = Long.parseLong(text(card, R.id.taskId));
        card.findViewById(R.id.taskStart).performClick();
        waitFor("the output", () -> logged(id, "1:folder ran\n"));
    }

    @Test
    public void tmpFileOpensTheEditorWithHelloWorld() throws Exception {
        MainActivity main = openMain();
        main.findViewById(R.id.fab_tmp_file).performClick();
        // Waits until the button has asked for an activity, because openNext needs a started
        // intent to build from.
        waitFor("the editor to be asked for", () -> shadowOf(main).peekNextStartedActivity() != null);
        Activity editor = openNext(main);
        assertTrue(editor instanceof TaskFileActivity);
        View card = cards(main).getChildAt(0);
        // The temporary script is created in the cache directory under a name matching dory-*.js.
        assertTrue(new File(text(card, R.id.source)).getName().matches("dory-.*\\.js"));
        assertEquals(app.getCacheDir().getPath(), new File(text(card, R.id.source)).getParent());
        waitFor("the code", () -> "console.log('hello world');".equals(text(editor.findViewById(R.id.container), R.id.editText)));
    }

    @Test
    public void evalScriptOpensTheEditorAndRunsIt() throws Exception {
        MainActivity main = openMain();
        main.findViewById(R.id.fab_eval_script).performClick();
        waitFor("the editor to be asked for", () -> shadowOf(main).peekNextStartedActivity() != null);
        Activity editor = openNext(main);
        waitFor("3 in the output", () -> text(editor.findViewById(R.id.container), R.id.textView).contains("\n3\n"));
        // The eval task's card stays in the list but is hidden.
        assertEquals(View.GONE, cards(main).getChildAt(0).getVisibility());
    }

    @Test
    public void startStopAndRemoveFromACard() throws Exception {
        // setInterval keeps the node process alive, so Stop stays enabled until it is clicked
        // instead of the run ending on its own.
        long id = addTask(Task.TaskType.FILE, write(external("s.js"), "setInterval(() => {}, 1000)").getPath(), new Bundle());
        MainActivity main = openMain();
        waitFor("the card", () -> card(main, id) != null);
        card(main, id).findViewById(R.id.taskStart).performClick();
        waitFor("Stop enabled", () -> card(main, id).findViewById(R.id.taskStop).isEnabled());
        assertFalse(card(main, id).findViewById(R.id.taskStart).isEnabled());
        card(main, id).findViewById(R.id.taskStop).performClick();
        waitFor("Start enabled", () -> card(main, id).findViewById(R.id.taskStart).isEnabled());

        card(main, id).findViewById(R.id.taskRemove).performClick();
        // Declining the remove dialog must leave both the card and the stored task in place.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(card(main, id) != null);
        card(main, id).findViewById(R.id.taskRemove).performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the card removed", () -> card(main, id) == null);
        // Confirming removes the row from the tasks table as well as the card.
        assertEquals("0", query(new TasksDbHelper(app).getReadableDatabase(), "SELECT count(*) FROM tasks"));
    }

    @Test
    public void cardOpensEditorLogAndSettings() throws Exception {
        long id = addTask(Task.TaskType.FILE, external("o.js").getPath(), new Bundle());
        MainActivity main = openMain();
        waitFor("the card", () -> card(main, id) != null);
        // The buttons and screens arrays are matched by index, and each click must start its
        // screen with the card's task id as the "id" extra.
        int[] buttons = {R.id.taskOpen, R.id.taskStdLog, R.id.taskSetting};
        Class<?>[] screens = {TaskFileActivity.class, TaskLogActivity.class, TaskSettingActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            card(main, id).findViewById(buttons[i]).performClick();
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            assertEquals(id, intent.getLongExtra("id", 0));
        }
    }

    @Test
    public void drawerRowsToggleAndSaveTheirSwitches() {
        MainActivity main = openMain();
        NavigationView navigation = main.findViewById(R.id.nav_view);
        // The rows and keys arrays are matched by index. Each click must check the row's switch
        // and store true under its key in the "settings" preferences.
        int[] rows = {R.id.startOnBoot, R.id.startOnUpdate, R.id.wifiLock, R.id.wakeLock, R.id.sshServerStartOnBoot};
        String[] keys = {"startOnBoot", "startOnUpdate", "wifiLock", "wakeLock", "sshServerStartOnBoot"};
        SharedPreferences settings = app.getSharedPreferences("settings", 0);
        for (int i = 0; i < rows.length; i++) {
            navigation.getMenu().performIdentifierAction(rows[i], 0);
            assertTrue(((SwitchCompat) navigation.getMenu().findItem(rows[i]).getActionView()).isChecked());
            assertTrue(keys[i], settings.getBoolean(keys[i], false));
        }
        idle();
        // The wakeLock row has been switched on by the loop above, so after the looper runs a wake
        // lock is held; switching it again stores false and releases the lock.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        navigation.getMenu().performIdentifierAction(R.id.wakeLock, 0);
        idle();
        assertFalse(settings.getBoolean("wakeLock", true));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        String ip = text(navigation.getHeaderView(0), R.id.ip);
        // The header shows a dotted IPv4 address that is not a loopback address.
        assertTrue(ip, ip.matches("IP : \\d+\\.\\d+\\.\\d+\\.\\d+") && !ip.startsWith("IP : 127."));
    }

    @Test
    public void sshServerSwitchStartsSshdOnPort2222() throws Exception {
        // Waits for the host key file to be written before sshd is started from the drawer.
        waitFor("host keys", () -> new File(files, "etc/ssh/ssh_host_ed25519_key").exists());
        MainActivity main = openMain();
        NavigationView navigation = main.findViewById(R.id.nav_view);
        navigation.getMenu().performIdentifierAction(R.id.sshServer, 0);
        idle();
        String toast = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith("ssh server started. pid : "));
        // The pid is parsed from the start toast so the process can be destroyed later.
        long pid = Long.parseLong(toast.substring("ssh server started. pid : ".length()));
        try {
            waitFor("sshd to listen", () -> {
                // sshd counts as listening once a connection on port 2222 reads a banner line
                // starting with "SSH-2.0-"; refused connections just retry.
                try (Socket socket = new Socket("127.0.0.1", 2222)) {
                    return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine().startsWith("SSH-2.0-");
                } catch (Exception e) {
                    return false;
                }
            });
            // Killing sshd from outside must make the app toast the stop with the same pid; the
            // finally block destroys it again so no process outlives a failed assertion.
            ProcessHandle.of(pid).ifPresent(ProcessHandle::destroy);
            waitFor("the stop", () -> toasted("ssh server stopped. pid : " + pid));
        } finally {
            ProcessHandle.of(pid).ifPresent(ProcessHandle::destroy);
        }
    }

    @Test
    public void sshServerReportsAFailedStart() {
        MainActivity main = openMain();
        // With the sshd binary deleted, the start throws an IOException, whose text follows "ssh
        // server failed." in the toast.
        assertTrue(new File(files, "bin/sshd").delete());
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.sshServer, 0);
        idle();
        String toast = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith("ssh server failed.\njava.io.IOException"));
    }

    @Test
    public void sshDialogsWritePasswordHashAndAuthorisedKeys() throws Exception {
        MainActivity main = openMain();
        NavigationView navigation = main.findViewById(R.id.nav_view);
        navigation.getMenu().performIdentifierAction(R.id.sshServerPassword, 0);
        AlertDialog dialog = latestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class, null).setText("secret");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        StringBuilder hex = new StringBuilder();
        // The saved password is the lower-case hex of its SHA-256 digest, compared with the whole
        // content of the doryauth file.
        for (byte b : MessageDigest.getInstance("SHA-256").digest("secret".getBytes("UTF-8"))) hex.append(String.format("%02x", b));
        assertEquals(hex.toString(), new String(Files.readAllBytes(new File(Host.APP_DATA, "app_HOME/.ssh/doryauth").toPath())));

        File keys = write(new File(Host.APP_DATA, "app_HOME/.ssh/authorized_keys"), "ssh-ed25519 AAAA one");
        navigation.getMenu().performIdentifierAction(R.id.sshServerAuthorisedKeys, 0);
        dialog = latestDialog();
        EditText editor = find(dialog.getWindow().getDecorView(), EditText.class, null);
        // The dialog loads the existing keys with a newline added after the last line.
        assertEquals("ssh-ed25519 AAAA one\n", editor.getText().toString());
        editor.setText("ssh-ed25519 BBBB two\n");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("ssh-ed25519 BBBB two\n", new String(Files.readAllBytes(keys.toPath())));
    }

    @Test
    public void menuReinstallsNodeAndOpensTheOtherScreens() throws Exception {
        MainActivity main = openMain();
        File node = new File(files, "bin/node");
        assertTrue(node.delete());
        shadowOf(main).clickMenuItem(R.id.reinstall_settings);
        // Reinstalling must recreate bin/node as a symbolic link and toast "installed.".
        waitFor("node linked again", () -> Files.isSymbolicLink(node.toPath()) && toasted("installed."));

        int[] items = {R.id.action_task_log, R.id.action_doc_api, R.id.action_shell, R.id.action_settings};
        Class<?>[] screens = {TaskLogActivity.class, DocApiActivity.class, Term.class, SettingsActivity.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(main).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void downloadsAFileIntoAppFilesAsExecutable() throws Exception {
        // Port 0 lets the system pick a free port, which is then read back into the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tool.sh", exchange -> {
            byte[] body = "echo downloaded\n".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            MainActivity main = openMain();
            shadowOf(main).clickMenuItem(R.id.action_download_file);
            idle();
            AlertDialog dialog = latestDialog();
            ((EditText) dialog.findViewById(R.id.url)).setText("http://127.0.0.1:" + server.getAddress().getPort() + "/tool.sh");
            // The file name is filled in from the last segment of the typed URL.
            assertEquals("tool.sh", ((TextView) dialog.findViewById(R.id.fileName)).getText().toString());
            // The executable box stays disabled until the app-files destination is chosen.
            assertFalse(dialog.findViewById(R.id.executable).isEnabled());
            dialog.findViewById(R.id.appfiles).performClick();
            dialog.findViewById(R.id.executable).performClick();
            File tool = write(new File(files, "bin/tool.sh"), "old");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            // An existing file is not overwritten without the overwrite box; the dialog stays open
            // with a notice and the old contents remain.
            assertNotNull(find(dialog.getWindow().getDecorView(), TextView.class, "file already exists"));
            assertEquals("old", new String(Files.readAllBytes(tool.toPath())));
            dialog.findViewById(R.id.overwrite).performClick();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor("the download", () -> toasted("file downloaded"));
            assertEquals("echo downloaded\n", new String(Files.readAllBytes(tool.toPath())));
            assertTrue(tool.canExecute());
            // After a successful download, the file is executable and the dialog is closed.
            assertFalse(dialog.isShowing());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void clonesAGitRepository() throws Exception {
        File origin = new File(app.getCacheDir(), "origin");
        // A local repository with a single commit lets the clone run without a network.
        try (Git git = Git.init().setDirectory(origin).call()) {
            write(new File(origin, "server.js"), "console.log('cloned')");
            git.add().addFilepattern("server.js").call();
            git.commit().setMessage("first").setAuthor("t", "t@example.com").setCommitter("t", "t@example.com").call();
        }
        MainActivity main = openMain();
        shadowOf(main).clickMenuItem(R.id.action_git_clone);
        idle();
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.repository)).setText(origin.toURI().toString() + "project.git");
        // The suggested subdirectory is the last URL segment with ".git" removed.
        assertEquals("project", ((TextView) dialog.findViewById(R.id.subDirectory)).getText().toString());
        ((EditText) dialog.findViewById(R.id.repository)).setText(origin.toURI().toString());
        ((EditText) dialog.findViewById(R.id.directory)).setText(android.os.Environment.getExternalStorageDirectory().getPath());
        ((EditText) dialog.findViewById(R.id.subDirectory)).setText("copy");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the clone", () -> toasted("git cloned"));
        assertEquals("console.log('cloned')", new String(Files.readAllBytes(external("copy/server.js").toPath())));
    }

    @Test
    public void opensourceOpensTheLicences() {
        MainActivity main = openMain();
        View menu = main.findViewById(R.id.nav_view), opensource = main.findViewById(R.id.opensource);
        int[] menuAt = new int[2], opensourceAt = new int[2];
        menu.getLocationOnScreen(menuAt);
        opensource.getLocationOnScreen(opensourceAt);
        // The drawer menu must end above the opensource link without covering it.
        assertTrue(menu.getHeight() > 0 && menuAt[1] + menu.getHeight() <= opensourceAt[1]);
        View backed = opensource;
        while (backed.getBackground() == null) backed = (View) backed.getParent();
        assertEquals(255, backed.getBackground().getAlpha());
        opensource.performClick();
        Activity licences = openNext(main);
        assertTrue(text(licences.getWindow().getDecorView(), R.id.opensourceTextView).contains("node.js - https://github.com/nodejs/node"));
    }
}
