package io.tempage.dorynode;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Each test starts the app as the start does (Host) and talks to it as a client would: through
 * the service's Messenger, its broadcasts, and the screens built with Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    protected Application app;
    protected File files;
    /** Messages the service sent to this test's registered client. */
    protected final List<Message> replies = new ArrayList<>();
    /** taskLog and npmLog broadcasts. */
    protected final List<Intent> logs = new ArrayList<>();
    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Message copy = new Message();
            copy.copyFrom(msg);
            replies.add(copy);
        }
    });
    private final List<ActivityController<?>> activities = new ArrayList<>();

    @Before
    public void startApp() throws Exception {
        app = Host.start();
        files = app.getFilesDir();
        waitFor("node to be installed", () -> new File(files, "npm/bin/npm-cli.js").exists());
        IntentFilter filter = new IntentFilter("taskLog");
        filter.addAction("npmLog");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                logs.add(intent);
            }
        }, filter);
        send(MessengerService.MSG_REGISTER_CLIENT, new Bundle());
    }

    @After
    public void stopApp() {
        send(MessengerService.MSG_KILLALL_TASK, new Bundle());
        idle();
        for (ActivityController<?> controller : activities) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already gone
            }
        }
        // Tasks, the install's npm and ssh-keygen and the shell screen's sh must all have ended
        // before the next test moves the data folder's link, or they write where it stood. The
        // main looper is not run meanwhile: Android hands no broadcast to an unregistered receiver.
        ProcessHandle.current().descendants().forEach(process -> process.onExit().orTimeout(60, TimeUnit.SECONDS).join());
    }

    /** A new MessengerService, as after the app's process was ended, with this client registered. */
    protected void restartService() {
        Host.startService();
        send(MessengerService.MSG_REGISTER_CLIENT, new Bundle());
    }

    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        return controller.get();
    }

    /** The activity the given one asked to start, built as Android would. */
    protected Activity openNext(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) throw new AssertionError("no activity started");
        try {
            return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected void send(int what, Bundle data) {
        Message msg = Message.obtain(null, what);
        msg.replyTo = client;
        msg.setData(data);
        try {
            new Messenger(Host.service.get().onBind(null)).send(msg);
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
    }

    /** Adds a task through MSG_ADD_TASK and returns its id from the MSG_TASK_ADDED reply. */
    protected long addTask(Task.TaskType type, String source, Bundle data) {
        data.putSerializable("type", type);
        data.putString("source", source);
        int from = replies.size();
        send(MessengerService.MSG_ADD_TASK, data);
        while (true) {
            Message added = waitForReply(MessengerService.MSG_TASK_ADDED, from);
            // a new service announces the tasks it restores the same way, marked _startupCountDown
            if (!added.getData().getBoolean("_startupCountDown")) return added.getData().getLong("id");
            from = replies.indexOf(added) + 1;
        }
    }

    protected Message waitForReply(int what, int from) {
        final Message[] found = {null};
        waitFor("reply " + what, () -> {
            for (int i = from; i < replies.size(); i++) {
                if (replies.get(i).what == what) {
                    found[0] = replies.get(i);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    protected File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    protected File external(String name) {
        return new File(android.os.Environment.getExternalStorageDirectory(), name);
    }

    /** The stdlog rows of a task as "logType:contents", oldest first. */
    protected List<String> stdlog(long id) {
        SQLiteDatabase db = new TaskStdLogDbHelper(app).getReadableDatabase();
        List<String> rows = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT logType, contents FROM stdlog WHERE id = ? ORDER BY idx", new String[]{String.valueOf(id)})) {
            while (c.moveToNext()) rows.add(c.getInt(0) + ":" + c.getString(1));
        }
        db.close();
        return rows;
    }

    protected String query(SQLiteDatabase db, String sql, String... args) {
        try (Cursor c = db.rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            db.close();
        }
    }

    protected String taskSetting(long id) {
        return query(new TaskSettingDbHelper(app).getReadableDatabase(),
                "SELECT data FROM TaskSetting WHERE id = ? AND type = 1", String.valueOf(id));
    }

    protected boolean logged(long id, String row) {
        return stdlog(id).contains(row);
    }

    protected String broadcastText(long id, int logType) {
        StringBuilder text = new StringBuilder();
        for (Intent intent : new ArrayList<>(logs)) {
            if (intent.getLongExtra("id", 0) == id && intent.getIntExtra("logType", -1) == logType) {
                text.append(intent.getStringExtra("contents"));
            }
        }
        return text.toString();
    }

    protected boolean toasted(String text) {
        return ShadowToast.showedToast(text);
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The first view of the type under root, or the first TextView showing the text. */
    protected static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null || ((TextView) root).getText().toString().equals(text))) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void waitFor(String what, BooleanSupplier condition) {
        Host.waitFor(what, condition);
    }
}
