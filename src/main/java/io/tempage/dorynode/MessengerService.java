/*
 * Keeps a registry of tasks keyed by numeric id, stores their definitions and settings in SQLite,
 * and starts, stops, updates and removes them on request from bound clients (through Messenger
 * messages) or from in-package broadcasts. Each request becomes an AsyncTask whose body edits the
 * shared tasks map and databases, reports to the registered clients and refreshes the foreground
 * notification. Process callbacks from every task go through one single-thread worker. That worker
 * broadcasts log entries, writes them to stdlog when the task type is logged, and drives automatic
 * restarts. onCreate must finish loading stored tasks before an autoStart request in
 * onStartCommand goes on, and mStartupCountDown enforces this.
 */
package io.tempage.dorynode;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import io.tempage.dorypuppy.DoryProcess;
import io.tempage.dorypuppy.DoryPuppy;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessengerService extends Service {
    /**
     * Set in onCreate, where installNodejs(false) is called on it before any task is loaded.
     */
    private InstallNodejs libNode;

    /**
     * Both locks are created near the end of onCreate's background body, so they are null until
     * that body has run. The broadcast receiver and the autoStart path of onStartCommand acquire
     * and release them, and onDestroy releases any that is still held.
     */
    private PowerManager.WakeLock mWakeLock;
    private WifiManager.WifiLock mWifiLock;
    /**
     * Starts at 1, so an autoStart request that arrives before onCreate's background body has
     * counted the stored rows keeps waiting. That body then overwrites it with the row count, and
     * addTask decrements it once per stored row. It is volatile so that the polling loop in
     * onStartCommand sees writes made on the AsyncTask thread.
     */
    private volatile int mStartupCountDown = 1;

    /**
     * Live tasks by id. The AsyncTask bodies, the worker runnables, the restart threads and the
     * main thread (updateNotification, onStartCommand) all share this map. The concurrent map lets
     * one of them iterate while another adds or removes. Each Task is also handed this same map
     * through setTasks.
     */
    private final Map<Long, Task> tasks = new ConcurrentHashMap<Long, Task>();

    /**
     * Three writable databases, opened in onCreate's background body. stdLog holds per-task log
     * rows in table stdlog, tasksDb holds one row per saved task in table tasks, and taskSettingDb
     * holds a JSON settings row per task in table TaskSetting. This class always reads and writes
     * TaskSetting rows with type 1.
     */
    private SQLiteDatabase stdLog;
    private SQLiteDatabase tasksDb;
    private SQLiteDatabase taskSettingDb;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Single thread on which every exit, timeout, stdout and stderr callback of every task runs,
     * each scheduled with zero delay. Log broadcasts and stdlog inserts for all tasks therefore
     * happen one at a time, in the order the callbacks were scheduled.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();

    /**
     * The AsyncTask thread, the worker and the restart threads all format with this one instance,
     * so formatting is synchronized.
     */
    private final SimpleDateFormat dateFormatUtc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss") {
        @Override
        public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
            return super.format(date, toAppendTo, pos);
        }
    };
    private final SimpleDateFormat dateFormatLocal = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<String>();

    /**
     * Per-type switches that decide whether NPM, TMPFILE and SCRIPT task events are also written
     * to stdlog; FILE and DIRECTORY events are always written. They are loaded from default shared
     * preferences in onCreate and changed at runtime by the SETTINGS broadcast. The start, exit,
     * timeout and output broadcasts are sent whatever these say.
     */
    private boolean loggingTmpfile = false;
    private boolean loggingScript = false;
    private boolean loggingNpm = false;



    /**
     * Keeps track of all current registered clients. The main thread registers them while the
     * AsyncTask thread and the worker send to them, so the list copies itself on each change.
     */
    List<Messenger> mClients = new CopyOnWriteArrayList<Messenger>();
    /**
     * Codes 1 to 11 are requests handled by IncomingHandler. The 10x codes are replies this
     * service sends to clients, each carrying a Bundle with at least the task id. The five task
     * requests pair with replies 100 higher: ADD 4 gives TASK_ADDED 104, and STOP 8 gives
     * TASK_STOPPED 108.
     */
    static final int MSG_REGISTER_CLIENT = 1;
    static final int MSG_UNREGISTER_CLIENT = 2;
    static final int MSG_SET_VALUE = 3;
    static final int MSG_ADD_TASK = 4;
    static final int MSG_REMOVE_TASK = 5;
    static final int MSG_UPDATE_TASK = 6;
    static final int MSG_START_TASK = 7;
    static final int MSG_STOP_TASK = 8;
    static final int MSG_KILLALL_TASK = 9;
    static final int MSG_REFRESH_ALL_TASK = 10;
    static final int MSG_CLEANUP_ALL_TASK = 11;
    static final int MSG_TASK_ADDED = 104;
    static final int MSG_TASK_REMOVED = 105;
    static final int MSG_TASK_UPDATED = 106;
    static final int MSG_TASK_STARTED = 107;
    static final int MSG_TASK_STOPPED = 108;

    /**
     * Handler of incoming messages from clients.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    // Registering is what makes a client receive added, removed, updated, started
                    // and stopped messages. The list allows duplicates, so a client that registers
                    // twice gets each message twice.
                    mClients.add(msg.replyTo);
                    break;
                case MSG_UNREGISTER_CLIENT:
                    mClients.remove(msg.replyTo);
                    break;
                // Accepted and ignored.
                case MSG_SET_VALUE:
                    break;
                case MSG_ADD_TASK:
                    // A task added by message is always saved to the databases, the same as one
                    // from the addTask broadcast.
                    addTask(msg.replyTo, msg.getData(), true);
                    break;
                case MSG_REMOVE_TASK:
                    removeTask(msg.replyTo, msg.getData());
                    break;
                case MSG_UPDATE_TASK:
                    updateTask(msg.replyTo, msg.getData());
                    break;
                case MSG_START_TASK:
                    startTask(msg.replyTo, msg.getData());
                    break;
                case MSG_STOP_TASK:
                    stopTask(msg.replyTo, msg.getData());
                    break;
                case MSG_KILLALL_TASK:
                    killallTask();
                    break;
                case MSG_REFRESH_ALL_TASK:
                    refreshAllTask(msg.replyTo);
                    break;
                case MSG_CLEANUP_ALL_TASK:
                    cleanUpAllTasks(msg.replyTo);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Removes every SCRIPT task from memory and from the tasks and TaskSetting tables by handing
     * each id to removeTask with no sender; tasks of other types are kept. The synchronized lock
     * covers only creating and queueing the AsyncTask, not the background work.
     */
    private synchronized void cleanUpAllTasks(Messenger replyTo) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {

                // A snapshot of the ids, so the loop walks a fixed list. removeTask only queues
                // its own AsyncTask, which the default serial executor runs after this body.
                // updateNotification below therefore still counts the SCRIPT tasks, and each
                // removeTask body refreshes the notification again once it has run.
                ArrayList<Long> keys = new ArrayList<>(tasks.keySet());

                for (long key : keys) {
                    Task _task = tasks.get(key);

                    if (_task.getType() == Task.TaskType.SCRIPT) {
                        Bundle data = new Bundle();
                        data.putLong("id", key);
                        removeTask(null, data);
                    }
                }

                updateNotification();

                return null;
            }
        }.execute();
    }

    /**
     * Sends one MSG_TASK_ADDED per task, in ascending id order, to the requesting Messenger only,
     * so that a client can rebuild its list; other clients are not told. A RemoteException is
     * printed, and the loop goes on with the next task.
     */
    private synchronized void refreshAllTask(final Messenger sender) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                List<Long> keys = new ArrayList<Long>(tasks.keySet());
                // Ascending by id: for example, ids 7, 2 and 5 are sent as 2, 5, 7.
                Collections.sort(keys, new Comparator<Long>() {
                    @Override
                    public int compare(Long aLong, Long t1) {
                        return (int) (aLong - t1);
                    }
                });

                for(long key : keys){
                    Message msg = Message.obtain(null, MSG_TASK_ADDED);
                    Bundle data = new Bundle();

                    // The bundle uses the same keys that addTask puts in its MSG_TASK_ADDED bundle
                    // (id, name, type, source, startOnBoot, isRunning), so a client can handle a
                    // refresh entry like a freshly added task.
                    data.putLong("id", tasks.get(key).getId());
                    data.putString("name", tasks.get(key).getName());
                    data.putSerializable("type", tasks.get(key).getType());
                    data.putString("source", tasks.get(key).getSource());
                    data.putBoolean("isRunning", tasks.get(key).isRunning());
                    data.putBoolean("startOnBoot", tasks.get(key).getStartOnBoot());

                    msg.setData(data);

                    try {
                        sender.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                }

                updateNotification();

                return null;
            }
        }.execute();
    }

    /**
     * Stops every task and drops it from the map, but leaves its tasks and TaskSetting rows in
     * place, so stored tasks come back the next time onCreate loads them. This body sends no
     * client message itself.
     */
    private synchronized void killallTask() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Removing from a ConcurrentHashMap while iterating its key set is allowed; the
                // iterator is weakly consistent and does not throw
                // ConcurrentModificationException.
                for (final Long key : tasks.keySet()) {
                    final Task tempTask = tasks.get(key);

                    tempTask.stop();

                    tasks.remove(key);
                }

                updateNotification();

                return null;
            }
        }.execute();
    }

    /**
     * Stops one task by id. An id of 0 or an unknown id does nothing, not even a notification
     * refresh. The incoming bundle itself is forwarded to clients as MSG_TASK_STOPPED, so any
     * flags the caller set (isUserEvent, isLiveReload) reach them too.
     */
    private synchronized void stopTask(Messenger sender, final Bundle bundle) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {

                final long id = bundle.getLong("id");
                final Date date = new Date();

                if (id != 0 && tasks.containsKey(id)) {
                    // Only a stop flagged as a user action calls stopLiveReload; the stopTask
                    // broadcast never sets isUserEvent, so stops from it leave live reload alone.
                    if (bundle.getBoolean("isUserEvent", false) == true) {
                        tasks.get(id).stopLiveReload();
                    }

                    boolean isLiveReload = bundle.getBoolean("isLiveReload", false);
                    // Writes and broadcasts a logType 5 "LiveReload detected" entry only when
                    // isLiveReload is set and the type is logged. FILE and DIRECTORY always count;
                    // NPM, TMPFILE and SCRIPT count only with their switch on. For example, an NPM
                    // task with loggingNpm false gets neither the row nor the broadcast.
                    if ((tasks.get(id).getType() == Task.TaskType.FILE ||
                            tasks.get(id).getType() == Task.TaskType.DIRECTORY ||
                            (tasks.get(id).getType() == Task.TaskType.NPM && loggingNpm == true) ||
                            (tasks.get(id).getType() == Task.TaskType.TMPFILE && loggingTmpfile == true) ||
                            (tasks.get(id).getType() == Task.TaskType.SCRIPT && loggingScript == true)) &&
                            isLiveReload == true) {

                        ContentValues values = new ContentValues();
                        values.put("id", id);
                        values.put("pid", tasks.get(id).getPid());
                        values.put("logType", 5);
                        values.put("loggedAt", dateFormatUtc.format(date));
                        values.put("contents", "LiveReload detected");
                        stdLog.insert("stdlog", null, values);

                        // setPackage limits delivery to receivers inside this app's package; the
                        // entry carries both id and parentId.
                        Intent intent = new Intent("taskLog");
                        intent.setPackage("io.tempage.dorynode");
                        intent.putExtra("id", id);
                        intent.putExtra("parentId", tasks.get(id).getParentId());
                        intent.putExtra("logType", 5);
                        intent.putExtra("pid", tasks.get(id).getPid());
                        intent.putExtra("loggedAt", date.getTime());
                        intent.putExtra("contents", "LiveReload detected");
                        sendBroadcast(intent);

                    }

                    tasks.get(id).stop();

                    // A client whose send fails is dropped from mClients here, so later messages
                    // skip it.
                    for (int i = mClients.size()-1; i >= 0; i--) {
                        try {
                            Message msg = Message.obtain(null, MSG_TASK_STOPPED);
                            msg.setData(bundle);
                            mClients.get(i).send(msg);

                        } catch (RemoteException e) {
                            mClients.remove(i);
                        }
                    }

                    updateNotification();
                }

                return null;
            }
        }.execute();
    }

    /**
     * Starts one task by id and reports it. For a SCRIPT task, a source in the bundle replaces the
     * task's script text in memory first. If start throws, the exception is printed and the body
     * returns before any log row, client message or broadcast, so clients get no MSG_TASK_STARTED
     * for a failed start.
     */
    @SuppressWarnings("unchecked")
    private synchronized void startTask(Messenger sender, final Bundle bundle) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                Dory.i("startTask. id : " + bundle.getLong("id"));
                final long id = bundle.getLong("id");
                final Date date = new Date();

                // An id of 0 never names a task, because addTask replaces 0 with lastTaskId + 1,
                // and lastTaskId starts at 0.
                if (id != 0 && tasks.containsKey(id)) {
                    if (tasks.get(id).getType() == Task.TaskType.SCRIPT) {
                        if (bundle.containsKey("source")) {
                            tasks.get(id).setSource(bundle.getString("source"));
                        }
                    }

                    try {
                        tasks.get(id).start();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return null;
                    }

                    boolean isLiveReload = bundle.getBoolean("isLiveReload", false);
                    boolean isRestarting = bundle.getBoolean("isRestarting", false);
                    // Only used in the "remaining limits : N" text; the restart thread in
                    // addTask's exit listener sets it together with isRestarting.
                    long nextRemainingLimits = bundle.getLong("nextRemainingLimits", 0);

                    // Rows follow the same type and switch rule as in stopTask. A live-reload
                    // start writes logType 6 and then 0, and an automatic restart writes 4 and
                    // then 0. All rows of one call share the loggedAt time taken before start was
                    // called.
                    if ((tasks.get(id).getType() == Task.TaskType.FILE ||
                            tasks.get(id).getType() == Task.TaskType.DIRECTORY ||
                            (tasks.get(id).getType() == Task.TaskType.NPM && loggingNpm == true) ||
                            (tasks.get(id).getType() == Task.TaskType.TMPFILE && loggingTmpfile == true) ||
                            (tasks.get(id).getType() == Task.TaskType.SCRIPT && loggingScript == true))) {
                        if (isLiveReload == true) {
                            ContentValues values = new ContentValues();
                            values.put("id", id);
                            values.put("pid", tasks.get(id).getPid());
                            values.put("logType", 6);
                            values.put("loggedAt", dateFormatUtc.format(date));
                            values.put("contents", "LiveReload delay complete");
                            stdLog.insert("stdlog", null, values);
                        }

                        if (isRestarting) {
                            ContentValues values = new ContentValues();
                            values.put("id", id);
                            values.put("pid", tasks.get(id).getPid());
                            values.put("logType", 4);
                            values.put("loggedAt", dateFormatUtc.format(date));
                            values.put("contents", "remaining limits : " + nextRemainingLimits);
                            stdLog.insert("stdlog", null, values);
                        }

                        ContentValues values = new ContentValues();
                        values.put("id", id);
                        values.put("pid", tasks.get(id).getPid());
                        values.put("logType", 0);
                        values.put("loggedAt", dateFormatUtc.format(date));
                        values.put("contents", "task " + id + " has been started.");
                        stdLog.insert("stdlog", null, values);
                    }

                    for (int i = mClients.size()-1; i >= 0; i--) {
                        try {
                            Message msg = Message.obtain(null, MSG_TASK_STARTED);
                            msg.setData(bundle);
                            mClients.get(i).send(msg);
                        } catch (RemoteException e) {
                            // The client is dead.  Remove it from the list;
                            // we are going through the list from back to front
                            // so this is safe to do inside the loop.
                            mClients.remove(i);
                        }
                    }

                    // Unlike the rows above, these broadcasts go out for every task type, whatever
                    // the logging switches say. NPM tasks use the npmLog action and every other
                    // type uses taskLog.
                    if (isLiveReload == true) {
                        Intent intent = null;
                        if (tasks.get(id).getType() == Task.TaskType.NPM) {
                            intent = new Intent("npmLog");
                        } else {
                            intent = new Intent("taskLog");
                        }
                        intent.setPackage("io.tempage.dorynode");
                        intent.putExtra("id", id);
                        intent.putExtra("parentId", tasks.get(id).getParentId());
                        intent.putExtra("logType", 6);
                        intent.putExtra("pid", tasks.get(id).getPid());
                        intent.putExtra("loggedAt", date.getTime());
                        intent.putExtra("contents", "LiveReload delay complete");
                        sendBroadcast(intent);
                    }

                    if (isRestarting) {
                        Intent intent = null;
                        if (tasks.get(id).getType() == Task.TaskType.NPM) {
                            intent = new Intent("npmLog");
                        } else {
                            intent = new Intent("taskLog");
                        }
                        intent.setPackage("io.tempage.dorynode");
                        intent.putExtra("id", id);
                        intent.putExtra("parentId", tasks.get(id).getParentId());
                        intent.putExtra("logType", 4);
                        intent.putExtra("pid", tasks.get(id).getPid());
                        intent.putExtra("loggedAt", date.getTime());
                        intent.putExtra("contents", "remaining limits : " + nextRemainingLimits);
                        sendBroadcast(intent);
                    }

                    // The closing logType 0 broadcast, with empty contents, marks the start
                    // itself. It is sent on every successful start, after any logType 6 and 4
                    // broadcasts.
                    Intent intent = null;
                    if (tasks.get(id).getType() == Task.TaskType.NPM) {
                        intent = new Intent("npmLog");
                    } else {
                        intent = new Intent("taskLog");
                    }
                    intent.setPackage("io.tempage.dorynode");
                    intent.putExtra("id", id);
                    intent.putExtra("parentId", tasks.get(id).getParentId());
                    intent.putExtra("logType", 0);
                    intent.putExtra("pid", tasks.get(id).getPid());
                    intent.putExtra("loggedAt", date.getTime());
                    intent.putExtra("contents", "");
                    sendBroadcast(intent);

                    updateNotification();
                }

                return null;
            }
        }.execute();
    }

    /**
     * Stops the task, drops it from the map, deletes its tasks and TaskSetting rows, and echoes
     * the bundle to clients as MSG_TASK_REMOVED. An id of 0 or an unknown id does nothing and
     * sends no message.
     */
    private void removeTask(Messenger sender, Bundle bundle) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                final long id = bundle.getLong("id");

                if (id != 0 && tasks.containsKey(id)) {

                    tasks.get(id).stop();
                    tasks.remove(id);

                    // Both deletes bind the id as an argument. For a task that was never saved,
                    // such as an NPM task or one added with isSaveToDb false, they simply match no
                    // rows.
                    tasksDb.delete("tasks",
                            "id = ?",
                            new String[] { String.valueOf(id) });
                    taskSettingDb.delete("TaskSetting",
                            "id = ?",
                            new String[] { String.valueOf(id) });

                    for (int i = mClients.size()-1; i >= 0; i--) {
                        try {
                            Message msg = Message.obtain(null, MSG_TASK_REMOVED);
                            msg.setData(bundle);
                            mClients.get(i).send(msg);
                        } catch (RemoteException e) {
                            // The client is dead.  Remove it from the list;
                            // we are going through the list from back to front
                            // so this is safe to do inside the loop.
                            mClients.remove(i);
                        }
                    }

                    updateNotification();
                }

                return null;
            }
        }.execute();
    }

    /**
     * Applies a partial update: only keys present in the bundle change. Name, source, startOnBoot
     * and type go to both the Task and the tasks row. Option-style settings are merged into the
     * stored TaskSetting JSON, which is read first so that keys absent from the bundle survive.
     * The bundle is then echoed to clients as MSG_TASK_UPDATED.
     */
    @SuppressWarnings("unchecked")
    private synchronized void updateTask(Messenger sender, final Bundle bundle) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                final long id = bundle.getLong("id");

                if (id != 0 && tasks.containsKey(id)) {
                    ContentValues values = new ContentValues();

                    if (bundle.containsKey("name")) {
                        tasks.get(id).setName(bundle.getString("name"));
                        values.put("name", bundle.getString("name"));
                    }

                    if (bundle.containsKey("source")) {
                        tasks.get(id).setSource(bundle.getString("source"));
                        values.put("source", bundle.getString("source"));
                    }

                    if (bundle.containsKey("directory")) {
                        tasks.get(id).setDirectory(bundle.getString("directory"));
                    }

                    if (bundle.containsKey("startOnBoot")) {
                        tasks.get(id).setStartOnBoot(bundle.getBoolean("startOnBoot"));
                        values.put("startOnBoot", bundle.getBoolean("startOnBoot"));
                    }

                    // The bundle carries the enum itself. The row stores its integer from
                    // getValue, which onCreate turns back into the enum with fromInteger.
                    if (bundle.containsKey("type")) {
                        final Task.TaskType type = (Task.TaskType) bundle.getSerializable("type");

                        tasks.get(id).setType(type);
                        values.put("type", type.getValue());
                    }

                    // The id is a long, so building the where clause from it cannot insert
                    // arbitrary text. A bundle with settings only leaves the row as it is.
                    if (values.size() > 0) tasksDb.update("tasks", values, "id = " + id, null);

                    // A read-modify-write of the settings row; rowExists later decides between
                    // update and insert. For example, a task stored with only ARGUMENTS that
                    // receives timeout true and timeoutSeconds 30 ends up with both ARGUMENTS and
                    // TIMEOUT in its JSON.
                    Cursor cursor = taskSettingDb.rawQuery("SELECT * FROM TaskSetting where id = ? and type = ?",
                            new String[]{String.valueOf(id), String.valueOf(1)});

                    if (cursor == null) {
                        return null;
                    }

                    boolean rowExists = false;
                    if (cursor.getCount() != 0) {
                        rowExists = true;
                    }

                    JSONObject jsonObject = new JSONObject();
                    try {
                        // If the stored data is not valid JSON, the error is printed and
                        // jsonObject stays empty, so the write below replaces the old text with
                        // only the settings carried by this bundle.
                        cursor.moveToFirst();
                        if (cursor.getCount() != 0) {
                            final String data = cursor.getString(cursor.getColumnIndex("data"));
                            jsonObject = new JSONObject(data);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    cursor.close();

                    if (bundle.containsKey("nodeOptions")) {
                        try {
                            // The JSON array and the task's list both come from the same bundle
                            // list. The task's list is cleared before it is refilled, so
                            // afterwards it holds exactly the new options rather than old plus
                            // new.
                            jsonObject.put("NODE_OPTIONS", new JSONArray(bundle.getStringArrayList("nodeOptions")));
                            tasks.get(id).getNodeOptions().clear();
                            tasks.get(id).getNodeOptions().addAll(bundle.getStringArrayList("nodeOptions"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    if (bundle.containsKey("arguments")) {
                        try {
                            jsonObject.put("ARGUMENTS", new JSONArray(bundle.getStringArrayList("arguments")));
                            tasks.get(id).getArguments().clear();
                            tasks.get(id).getArguments().addAll(bundle.getStringArrayList("arguments"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Expects a serialized list of maps, each with key and value entries. Each map
                    // is stored whole as a JSON object, and the task's environment gets the key
                    // mapped to the value. The task's environment is cleared first, so it holds
                    // only the new entries.
                    if (bundle.containsKey("environments")) {
                        try {
                            tasks.get(id).environments().clear();

                            final JSONArray environments = new JSONArray();
                            for (Map<String, String> env : (ArrayList<Map<String, String>>)bundle.getSerializable("environments")) {
                                JSONObject tempJSON = new JSONObject(env);
                                tasks.get(id).environments().put(env.get("key"), env.get("value"));
                                environments.put(tempJSON);
                            }

                            jsonObject.put("ENVIRONMENTS", environments);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Seconds are kept in the JSON, but the Task gets milliseconds: timeout true
                    // with timeoutSeconds 30 sets 30000, and timeout false sets 0. The JSON keeps
                    // the seconds and the flag, so the number survives while the timeout is
                    // switched off.
                    if (bundle.containsKey("timeout")) {
                        try {
                            final boolean isUse = bundle.getBoolean("timeout", false);
                            final long timeoutSeconds  = bundle.getLong("timeoutSeconds", 0);

                            if (isUse == true) {
                                tasks.get(id).setTimeout(timeoutSeconds * 1000);
                            } else {
                                tasks.get(id).setTimeout(0);
                            }

                            JSONObject data = new JSONObject();
                            data.put("use_timeout", isUse);
                            data.put("timeout_seconds", timeoutSeconds);
                            jsonObject.put("TIMEOUT", data);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    if (bundle.containsKey("liveReload")) {
                        try {
                            final boolean isUse = bundle.getBoolean("liveReload", false);
                            // Unlike timeout and restart, the delay is stored as given whether or
                            // not live reload is on; a missing delay falls back to
                            // Dory.LIVE_RELOAD_DELAY in both the Task and the JSON.
                            final Long liveReloadDelay  = bundle.getLong("liveReloadDelay", Dory.LIVE_RELOAD_DELAY);

                            tasks.get(id).setLiveReload(isUse);
                            tasks.get(id).setLiveReloadDelay(liveReloadDelay);

                            JSONObject data = new JSONObject();
                            data.put("live_reload", isUse);
                            data.put("live_reload_delay", liveReloadDelay);
                            jsonObject.put("LIVERELOAD", data);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Turning restart off sets the Task's count to 0 but keeps the number in the
                    // JSON. The exit listener in addTask restarts only when the Task's count is
                    // above 0 and the JSON has use_restart true with remaining_limits above 0.
                    if (bundle.containsKey("restart")) {
                        try {
                            final boolean isUse = bundle.getBoolean("restart", false);
                            final long remainingLimits  = bundle.getLong("restartRemainingLimits", 0);

                            if (isUse == true) {
                                tasks.get(id).setRestartRemainingLimits(remainingLimits);
                            } else {
                                tasks.get(id).setRestartRemainingLimits(0);
                            }

                            JSONObject data = new JSONObject();
                            data.put("use_restart", isUse);
                            data.put("remaining_limits", remainingLimits);
                            jsonObject.put("RESTART", data);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // updatedAt is refreshed on every update, while createdAt is set here only
                    // when this call creates the row; rows written by addTask already have both.
                    Date date = new Date();
                    ContentValues settingValues = new ContentValues();
                    settingValues.put("id", id);
                    settingValues.put("type", 1);
                    settingValues.put("data", jsonObject.toString());
                    settingValues.put("updatedAt", dateFormatUtc.format(date));

                    if (rowExists == true) {
                        taskSettingDb.update("TaskSetting",
                                settingValues,
                                "id = ? and type = ? ",
                                new String[]{String.valueOf(id), String.valueOf(1)});
                    } else {
                        settingValues.put("createdAt", dateFormatUtc.format(date));
                        taskSettingDb.insert("TaskSetting", null, settingValues);
                    }

                    // Clients receive the request bundle itself, so they see exactly the keys that
                    // were changed.
                    for (int i = mClients.size()-1; i >= 0; i--) {
                        try {
                            Message msg = Message.obtain(null, MSG_TASK_UPDATED);
                            msg.setData(bundle);
                            mClients.get(i).send(msg);
                        } catch (RemoteException e) {
                            // The client is dead.  Remove it from the list;
                            // we are going through the list from back to front
                            // so this is safe to do inside the loop.
                            mClients.remove(i);
                        }
                    }

                    updateNotification();
                }

                return null;
            }
        }.execute();
    }

    /**
     * Creates a Task from a bundle, attaches its callbacks, optionally saves it, optionally starts
     * it, and announces it. New tasks from the addTask broadcast and MSG_ADD_TASK arrive with
     * isSaveToDb true. Stored rows replayed by onCreate arrive with isSaveToDb false and
     * _startupCountDown set. A bundle whose id already exists, or that lacks type or source,
     * creates nothing, though an id of 0 is still replaced.
     */
    @SuppressWarnings("unchecked")
    private synchronized void addTask(Messenger sender, final Bundle bundle, boolean isSaveToDb) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // An id of 0 means a new task. The last id is read from the private settings
                // preferences, incremented, and committed synchronously before it is used. For
                // example, with lastTaskId 41 the task gets 42 and 42 is saved. The new id is
                // written into the bundle, so the echo to clients carries it.
                if (bundle.getLong("id") == 0) {
                    final SharedPreferences sharedPrefSettings = getSharedPreferences("settings", Context.MODE_PRIVATE);
                    final long lastTaskId = sharedPrefSettings.getLong("lastTaskId", 0);

                    final long newId = lastTaskId + 1;
                    final SharedPreferences.Editor editor = sharedPrefSettings.edit();
                    editor.putLong("lastTaskId", newId);
                    editor.commit();

                    bundle.putLong("id", newId);
                }

                final long id = bundle.getLong("id");

                final Task.TaskType type = (Task.TaskType) bundle.get("type");
                final String source = bundle.getString("source");
                final Boolean startOnBoot = bundle.getBoolean("startOnBoot", false);

                String name = bundle.getString("name");

                // Without a name, a SCRIPT task is called "(script)" and any other type uses its
                // source. The choice is written back into the bundle so that clients see it.
                if (name == null) {
                    if (type == Task.TaskType.SCRIPT) {
                        name = "(script)";
                    } else {
                        name = bundle.getString("source");
                    }

                    bundle.putString("name", name);
                }

                // If this check fails, no task is made and no client message is sent, but the
                // startup countdown below still runs.
                if (tasks.containsKey(id) == false && type != null && source != null) {
                    final Task task = new Task(getApplicationContext(), id, name, type, source);

                    // getLong gives 0 when parentId is missing. The exit, timeout and output
                    // broadcasts below attach parentId only for NPM tasks, while startTask and
                    // stopTask attach it for every type.
                    task.setParentId(bundle.getLong("parentId"));
                    task.setStartOnBoot(startOnBoot);

                    // Collects the settings JSON in the shape that updateTask and onCreate use
                    // (NODE_OPTIONS, ARGUMENTS, ENVIRONMENTS, LIVERELOAD, TIMEOUT, RESTART). It is
                    // written only if the task is saved below.
                    JSONObject data = new JSONObject();

                    if (bundle.containsKey("nodeOptions")) {
                        task.getNodeOptions().addAll(bundle.getStringArrayList("nodeOptions"));

                        try {
                            final JSONArray tempArr = new JSONArray(bundle.getStringArrayList("nodeOptions"));
                            data.put("NODE_OPTIONS", tempArr);
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }

                    if (bundle.containsKey("arguments")) {
                        task.getArguments().addAll(bundle.getStringArrayList("arguments"));

                        try {
                            final JSONArray tempArr = new JSONArray(bundle.getStringArrayList("arguments"));
                            data.put("ARGUMENTS", tempArr);
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }

                    if (bundle.containsKey("environments")) {
                        try {
                            task.environments().clear();

                            final JSONArray environments = new JSONArray();
                            for (Map<String, String> env : (ArrayList<Map<String, String>>)bundle.getSerializable("environments")) {
                                JSONObject tempJSON = new JSONObject(env);
                                task.environments().put(env.get("key"), env.get("value"));
                                environments.put(tempJSON);
                            }

                            data.put("ENVIRONMENTS", environments);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    if (bundle.containsKey("liveReload")) {
                        try {
                            final boolean isUse = bundle.getBoolean("liveReload", false);
                            final long liveReloadDelay  = bundle.getLong("liveReloadDelay", Dory.LIVE_RELOAD_DELAY);

                            task.setLiveReload(isUse);
                            task.setLiveReloadDelay(liveReloadDelay);

                            JSONObject liveReloadObj = new JSONObject();
                            liveReloadObj.put("live_reload", isUse);
                            liveReloadObj.put("live_reload_delay", liveReloadDelay);
                            data.put("LIVERELOAD", liveReloadObj);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    if (bundle.containsKey("timeout")) {
                        try {
                            final boolean isUse = bundle.getBoolean("timeout", false);
                            final long timeoutSeconds  = bundle.getLong("timeoutSeconds", 0);

                            if (isUse == true) {
                                task.setTimeout(timeoutSeconds * 1000);
                            } else {
                                task.setTimeout(0);
                            }

                            JSONObject timeoutObj = new JSONObject();
                            timeoutObj.put("use_timeout", isUse);
                            timeoutObj.put("timeout_seconds", timeoutSeconds);
                            data.put("TIMEOUT", timeoutObj);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    if (bundle.containsKey("restart")) {
                        try {
                            final boolean isUse = bundle.getBoolean("restart", false);
                            final long remainingLimits  = bundle.getLong("restartRemainingLimits", 0);

                            if (isUse == true) {
                                task.setRestartRemainingLimits(remainingLimits);
                            } else {
                                task.setRestartRemainingLimits(0);
                            }

                            JSONObject restartObj = new JSONObject();
                            restartObj.put("use_restart", isUse);
                            restartObj.put("remaining_limits", remainingLimits);
                            data.put("RESTART", restartObj);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // The task goes into the map before its listeners are attached and before any
                    // start is queued; setTasks hands it the shared map.
                    tasks.put(id, task);
                    tasks.get(id).setTasks(tasks);

                    // NPM tasks are never stored, so they last only until the service is
                    // recreated. A saved task always gets a settings row, holding {} when the
                    // bundle had no settings.
                    if(isSaveToDb == true && type != Task.TaskType.NPM) {
                        Date date = new Date();
                        ContentValues values = new ContentValues();
                        values.put("id", id);
                        values.put("name", name);
                        values.put("type", type.getValue());
                        values.put("source", source);
                        values.put("createdAt", dateFormatUtc.format(date));
                        values.put("startOnBoot", startOnBoot ? 1 : 0);

                        tasksDb.insert("tasks", null, values);

                        ContentValues settingValues = new ContentValues();
                        settingValues.put("id", id);
                        settingValues.put("type", 1);
                        settingValues.put("data", data.toString());
                        settingValues.put("createdAt", dateFormatUtc.format(date));
                        settingValues.put("updatedAt", dateFormatUtc.format(date));

                        taskSettingDb.insert("TaskSetting", null, settingValues);
                    }

                    // On exit, moves to the worker thread. It broadcasts a logType 3 entry with
                    // the code and signal values and writes it to stdlog under the usual type
                    // rule. It sends clients MSG_TASK_STOPPED unless the task is NPM, refreshes
                    // the notification, and may then start an automatic restart. It captures task
                    // and id from addTask, so it does not depend on the bundle later.
                    task.setOnExitListener(new DoryPuppy.ExitListener() {
                        @Override
                        public void listener(final int _pid, final long _codeOrSignum, final int _codeOrSigbit) {
                            worker.schedule(new Runnable() {
                                @Override
                                public void run() {
                                    final Date date = new Date();
                                    Intent intent = null;
                                    if (task.getType() == Task.TaskType.NPM) {
                                        intent = new Intent("npmLog");
                                        intent.putExtra("parentId", task.getParentId());
                                    } else {
                                        intent = new Intent("taskLog");
                                    }
                                    intent.setPackage("io.tempage.dorynode");
                                    intent.putExtra("id", id);
                                    intent.putExtra("logType", 3);
                                    intent.putExtra("pid", _pid);
                                    intent.putExtra("code", _codeOrSignum);
                                    intent.putExtra("signal", _codeOrSigbit);
                                    intent.putExtra("loggedAt", date.getTime());
                                    intent.putExtra("contents", "code : " + _codeOrSignum + " / signal : " + _codeOrSigbit);
                                    sendBroadcast(intent);

                                    if ((task.getType() == Task.TaskType.FILE ||
                                            task.getType() == Task.TaskType.DIRECTORY ||
                                            (task.getType() == Task.TaskType.NPM && loggingNpm == true) ||
                                            (task.getType() == Task.TaskType.TMPFILE && loggingTmpfile == true) ||
                                            (task.getType() == Task.TaskType.SCRIPT && loggingScript == true))) {
                                        ContentValues values = new ContentValues();
                                        values.put("id", id);
                                        values.put("pid", _pid);
                                        values.put("logType", 3);
                                        values.put("loggedAt", dateFormatUtc.format(new Date()));
                                        values.put("contents", "code : " + _codeOrSignum + " / signal : " + _codeOrSigbit);
                                        stdLog.insert("stdlog", null, values);
                                    }

                                    // An NPM exit ends here: no client message, no notification
                                    // refresh and no restart.
                                    if (task.getType() == Task.TaskType.NPM) {
                                        return;
                                    }

                                    for (int i = mClients.size() - 1; i >= 0; i--) {
                                        try {
                                            Bundle result = new Bundle();
                                            result.putLong("id", id);
                                            result.putSerializable("type", task.getType());
                                            result.putLong("code", _codeOrSignum);
                                            result.putInt("signal", _codeOrSigbit);

                                            Message msg = Message.obtain(null, MSG_TASK_STOPPED);
                                            msg.setData(result);
                                            mClients.get(i).send(msg);

                                        } catch (RemoteException e) {
                                            // The client is dead.  Remove it from the list;
                                            // we are going through the list from back to front
                                            // so this is safe to do inside the loop.
                                            mClients.remove(i);
                                        }
                                    }

                                    updateNotification();

                                    // While the task reports live reloading, the automatic restart
                                    // below is skipped, so no restart count is spent on it.
                                    if (tasks.get(id).isLiveReloading() == true) {
                                        // LiveReloading: on.
                                        return;
                                    }

                                    // The restart runs on a new thread after a one-second sleep,
                                    // so the worker is not held up. The stored JSON count drives
                                    // it: remaining_limits 3 is written back as 2 to both the Task
                                    // and the row, then startTask runs with isRestarting true and
                                    // logs "remaining limits : 2". A limit of 3 thus gives three
                                    // restarts, logged as 2, 1 and 0.
                                    if (task.getRestartRemainingLimits() > 0) {
                                        new Thread() {
                                            @Override
                                            public void run() {
                                                try {
                                                    sleep(1000);

                                                    Cursor cursor = taskSettingDb.rawQuery("SELECT * FROM TaskSetting where id = ? and type = ?",
                                                            new String[]{String.valueOf(id), String.valueOf(1)});

                                                    if (cursor == null) {
                                                        return;
                                                    }

                                                    JSONObject jsonObject = new JSONObject();
                                                    try {
                                                        cursor.moveToFirst();
                                                        if (cursor.getCount() != 0) {
                                                            final String data = cursor.getString(cursor.getColumnIndex("data"));
                                                            jsonObject = new JSONObject(data);
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                    cursor.close();

                                                    if (jsonObject.has("RESTART") == true) {
                                                        final JSONObject restartSet = jsonObject.getJSONObject("RESTART");

                                                        if (restartSet.has("use_restart") == true &&
                                                                restartSet.getBoolean("use_restart") == true) {
                                                            final long remainingLimits = restartSet.getLong("remaining_limits");

                                                            if (remainingLimits > 0) {
                                                                long nextRemainingLimits = 0;

                                                                if (remainingLimits >= 1) {
                                                                    nextRemainingLimits = remainingLimits - 1;
                                                                }

                                                                task.setRestartRemainingLimits(nextRemainingLimits);
                                                                restartSet.put("remaining_limits", nextRemainingLimits);

                                                                Date date = new Date();
                                                                ContentValues settingValues = new ContentValues();
                                                                settingValues.put("data", jsonObject.toString());
                                                                settingValues.put("updatedAt", dateFormatUtc.format(date));
                                                                taskSettingDb.update("TaskSetting",
                                                                        settingValues,
                                                                        "id = ? and type = ? ",
                                                                        new String[]{String.valueOf(id), String.valueOf(1)});

                                                                Bundle bundle = new Bundle();
                                                                bundle.putBoolean("isRestarting", true);
                                                                bundle.putLong("nextRemainingLimits", nextRemainingLimits);
                                                                bundle.putLong("id", id);
                                                                startTask(null, bundle);
                                                            }
                                                        }
                                                    }
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }.start();

                                    }
                                }
                            }, 0, TimeUnit.MILLISECONDS);

                        }
                    });

                    // Only reports the timeout: it broadcasts a logType 7 "timeout fired." entry
                    // and stores it under the usual type rule. It does not stop the task itself.
                    task.setOnTimeoutListener(new DoryPuppy.TimeoutListener() {
                        @Override
                        public void listener(final int _pid) {
                            worker.schedule(new Runnable() {
                                @Override
                                public void run() {
                                    final Date date = new Date();

                                    Intent intent = null;
                                    if (task.getType() == Task.TaskType.NPM) {
                                        intent = new Intent("npmLog");
                                        intent.putExtra("parentId", task.getParentId());
                                    } else {
                                        intent = new Intent("taskLog");
                                    }
                                    intent.setPackage("io.tempage.dorynode");
                                    intent.putExtra("id", id);
                                    intent.putExtra("pid", _pid);
                                    intent.putExtra("logType", 7);
                                    intent.putExtra("loggedAt", date.getTime());
                                    intent.putExtra("contents", "timeout fired.");
                                    sendBroadcast(intent);

                                    if ((task.getType() == Task.TaskType.FILE ||
                                            task.getType() == Task.TaskType.DIRECTORY ||
                                            (task.getType() == Task.TaskType.NPM && loggingNpm == true) ||
                                            (task.getType() == Task.TaskType.TMPFILE && loggingTmpfile == true) ||
                                            (task.getType() == Task.TaskType.SCRIPT && loggingScript == true))) {
                                        ContentValues values = new ContentValues();
                                        values.put("id", id);
                                        values.put("pid", task.getPid());
                                        values.put("logType", 7);
                                        values.put("loggedAt", dateFormatUtc.format(date));
                                        values.put("contents", "timeout fired.");
                                        stdLog.insert("stdlog", null, values);
                                    }

                                }
                            }, 0, TimeUnit.MILLISECONDS);
                        }
                    });

                    // Each chunk of output becomes one logType 1 entry, decoded with the platform
                    // default charset. The chunk is not split into lines before it is broadcast or
                    // stored.
                    task.setOnStdoutListener(new DoryPuppy.StdListener() {
                        @Override
                        public void listener(final byte[] output) {
                            worker.schedule(new Runnable() {
                                @Override
                                public void run() {
                                    final Date date = new Date();
                                    Intent intent = null;
                                    if (task.getType() == Task.TaskType.NPM) {
                                        intent = new Intent("npmLog");
                                        intent.putExtra("parentId", task.getParentId());
                                    } else {
                                        intent = new Intent("taskLog");
                                    }
                                    intent.setPackage("io.tempage.dorynode");
                                    intent.putExtra("id", id);
                                    intent.putExtra("pid", task.getPid());
                                    intent.putExtra("logType", 1);
                                    intent.putExtra("loggedAt", date.getTime());
                                    intent.putExtra("contents", new String(output));
                                    sendBroadcast(intent);

                                    if ((task.getType() == Task.TaskType.FILE ||
                                            task.getType() == Task.TaskType.DIRECTORY ||
                                            (task.getType() == Task.TaskType.NPM && loggingNpm == true) ||
                                            (task.getType() == Task.TaskType.TMPFILE && loggingTmpfile == true) ||
                                            (task.getType() == Task.TaskType.SCRIPT && loggingScript == true))) {
                                        ContentValues values = new ContentValues();
                                        values.put("id", id);
                                        values.put("pid", task.getPid());
                                        values.put("logType", 1);
                                        values.put("loggedAt", dateFormatUtc.format(date));
                                        values.put("contents", new String(output));
                                        stdLog.insert("stdlog", null, values);
                                    }
                                }
                            }, 0, TimeUnit.MILLISECONDS);
                        }
                    });

                    // The same as the stdout listener but with logType 2. Both go through the
                    // single worker, so stdout and stderr entries keep the order in which their
                    // callbacks were scheduled.
                    task.setOnStderrListener(new DoryPuppy.StdListener() {
                        @Override
                        public void listener(final byte[] output) {
                            worker.schedule(new Runnable() {
                                @Override
                                public void run() {
                                    final Date date = new Date();
                                    Intent intent = null;
                                    if (task.getType() == Task.TaskType.NPM) {
                                        intent = new Intent("npmLog");
                                        intent.putExtra("parentId", task.getParentId());
                                    } else {
                                        intent = new Intent("taskLog");
                                    }
                                    intent.setPackage("io.tempage.dorynode");
                                    intent.putExtra("id", id);
                                    intent.putExtra("pid", task.getPid());
                                    intent.putExtra("logType", 2);
                                    intent.putExtra("loggedAt", date.getTime());
                                    intent.putExtra("contents", new String(output));
                                    sendBroadcast(intent);

                                    if ((task.getType() == Task.TaskType.FILE ||
                                            task.getType() == Task.TaskType.DIRECTORY ||
                                            (task.getType() == Task.TaskType.NPM && loggingNpm == true) ||
                                            (task.getType() == Task.TaskType.TMPFILE && loggingTmpfile == true) ||
                                            (task.getType() == Task.TaskType.SCRIPT && loggingScript == true))) {
                                        ContentValues values = new ContentValues();
                                        values.put("id", id);
                                        values.put("pid", task.getPid());
                                        values.put("logType", 2);
                                        values.put("loggedAt", dateFormatUtc.format(new Date()));
                                        values.put("contents", new String(output));
                                        stdLog.insert("stdlog", null, values);
                                    }
                                }
                            }, 0, TimeUnit.MILLISECONDS);
                        }
                    });

                    // start true queues a startTask behind this body, so the task is already in
                    // the map with every listener set when it starts. Bundles from onCreate always
                    // have start false; onStartCommand starts the startOnBoot tasks instead.
                    if (bundle.getBoolean("start", false) == true) {
                        startTask(null, bundle);
                    }

                    // startTask's body is queued behind this one, so isRunning is read before that
                    // start has run; clients learn of the start from the later MSG_TASK_STARTED.
                    bundle.putBoolean("isRunning", task.isRunning());

                    // NPM tasks are not announced to clients, just as they are left out of the
                    // notification count and of exit messages.
                    if (type != Task.TaskType.NPM) {
                        for (int i = mClients.size() - 1; i >= 0; i--) {
                            try {
                                Message msg = Message.obtain(null, MSG_TASK_ADDED);
                                msg.setData(bundle);
                                mClients.get(i).send(msg);
                            } catch (RemoteException e) {
                                // The client is dead.  Remove it from the list;
                                // we are going through the list from back to front
                                // so this is safe to do inside the loop.
                                mClients.remove(i);
                            }
                        }
                    }
                }

                // Counted for every stored row, also one skipped above, so autoStart stops waiting.
                if (bundle.getBoolean("_startupCountDown", false) == true) {
                    Dory.i("_startupCountDown");
                    mStartupCountDown--;
                }

                return null;
            }

            // Runs on the main thread after the body, so the notification is refreshed even when
            // the bundle was rejected.
            @Override
            protected void onPostExecute(Void result) {
                updateNotification();
            }
        }.execute();
    }

    /**
     * Counts running non-NPM tasks and posts the foreground notification with that count: 1 gives
     * "1 task is running" and 3 gives "3 tasks are running". On Android O and later the service
     * stays in the foreground even with 0 running. On older versions, 0 running takes it out of
     * the foreground and removes the notification. It is called from the main thread, AsyncTask
     * bodies and the worker.
     */
    private synchronized void updateNotification() {
        Intent notificationIntent = new Intent(MessengerService.this, MainActivity.class);
        final PendingIntent pendingIntent = PendingIntent.getActivity(MessengerService.this, 0, notificationIntent, 0);

        int runningTasks = 0;

        for (Long id : tasks.keySet()) {
            if (tasks.get(id).isRunning() == true &&
                    tasks.get(id).getType() != Task.TaskType.NPM) {
                runningTasks++;
            }
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "my_channel_01";
            String channelName = "Dory - node.js";

            // Creating a channel with an existing id is allowed, so this runs on every refresh
            // without adding channels.
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            Notification notification = notificationBuilder.setSmallIcon(R.drawable.ic_node_green)
                    .setContentTitle("Dory - node.js")
                    .setContentText(runningTasks == 1 ? runningTasks + " task is running" : runningTasks + " tasks are running")
                    .build();

            // The ongoing flag keeps the notification from being swiped away, and tapping it opens
            // MainActivity through pendingIntent.
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            notification.contentIntent = pendingIntent;

            // Both branches use notification id 1, so each call replaces the previous notification
            // instead of adding another.
            startForeground(1, notification);

        } else {
            if (runningTasks == 0) {
                stopForeground(true);
                return;
            }

            startForeground(1,
                    new Notification.Builder(this)
                            .setSmallIcon(R.drawable.ic_node_green)
                            .setContentTitle("Dory - node.js")
                            .setContentText(runningTasks == 1 ? runningTasks + " task is running" : runningTasks + " tasks are running")
                            .setContentIntent(pendingIntent)
                            .build());
        }
    }

    /**
     * Launches the sshd binary from the app's files directory as its own process, with the
     * arguments -r, -p 2222 and -E followed by a log file in the cache directory. On success it
     * broadcasts sshStarted with the pid; an IOException from start broadcasts sshFailed with the
     * error text. Each call starts a new process.
     */
    private void startSshServer() {
        ArrayList<String> arguments = new ArrayList<>();
        arguments.add("/data/data/io.tempage.dorynode/files/bin/sshd");
        arguments.add("-r");
        arguments.add("-p");
        arguments.add("2222");
        arguments.add("-E");
        arguments.add(getApplicationContext().getCacheDir().getPath() + "/sshserverlog");

        String PATH = System.getenv("PATH");
        String LD_LIBRARY_PATH = System.getenv("LD_LIBRARY_PATH");

        try {
            // The app's own directories come first. With files directory F and an inherited PATH
            // of /system/bin, the result is F/usr/sbin:F/usr/bin:F/sbin:F/bin:/system/bin.
            PATH = getApplicationContext().getFilesDir().getPath() + "/usr/sbin" + ":" +
                    getApplicationContext().getFilesDir().getPath() + "/usr/bin" + ":" +
                    getApplicationContext().getFilesDir().getPath() + "/sbin" + ":" +
                    getApplicationContext().getFilesDir().getPath() + "/bin" + ":" +
                    PATH;

            // An unset or empty value becomes just the native library directory. Otherwise the
            // directory is appended after a colon, so A becomes A:nativeLibraryDir.
            if (LD_LIBRARY_PATH == null) {
                LD_LIBRARY_PATH = "";
            }

            if (!LD_LIBRARY_PATH.isEmpty()) {
                LD_LIBRARY_PATH += ":";
            }

            LD_LIBRARY_PATH += getApplicationInfo().nativeLibraryDir;
        } catch (Exception e) {
            e.printStackTrace();
        }

        final DoryProcess doryProcess = new DoryProcess(arguments);

        doryProcess.environment().put("PATH", PATH);
        doryProcess.environment().put("HOME", InstallNodejs.APP_HOME);
        doryProcess.environment().put("TMPDIR", getApplicationContext().getCacheDir().getPath());
        doryProcess.environment().put("LD_LIBRARY_PATH", LD_LIBRARY_PATH);
        doryProcess.environment().put("NODE_PATH", getFilesDir().getPath() + "/lib/node_modules/");

        // An exit is broadcast as sshStopped with the pid, and output goes to logcat only; this
        // process is not tracked in tasks.
        doryProcess.setOnExitListener(new DoryPuppy.ExitListener() {
            @Override
            public void listener(int _pid, long _codeOrSignum, int _codeOrSigbit) {
                Intent intent = new Intent("sshStopped");
                intent.setPackage("io.tempage.dorynode");
                intent.putExtra("pid", _pid);
                sendBroadcast(intent);
            }
        });

        doryProcess.setOnStdoutListener(new DoryPuppy.StdListener() {
            @Override
            public void listener(final byte[] output) {
                try {
                    Log.d("Dory", new String(output, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });

        doryProcess.setOnStderrListener(new DoryPuppy.StdListener() {
            @Override
            public void listener(final byte[] output) {
                try {
                    Log.d("Dory", new String(output, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });

        try {
            doryProcess.start();

            Intent intent = new Intent("sshStarted");
            intent.setPackage("io.tempage.dorynode");
            intent.putExtra("pid", doryProcess.pid());
            sendBroadcast(intent);

        } catch (IOException ex) {
            Intent intent = new Intent("sshFailed");
            intent.setPackage("io.tempage.dorynode");
            intent.putExtra("error", ex.toString());
            sendBroadcast(intent);

            ex.printStackTrace();
        }
    }

    /**
     * Stops the SSH server by running killall sshd as a separate process rather than by pid, so it
     * targets sshd by name and not one particular process. No broadcast is sent from here.
     */
    private void stopSshServer() {
        ArrayList<String> arguments = new ArrayList<>();
        arguments.add("killall");
        arguments.add("sshd");

        final DoryProcess doryProcess = new DoryProcess(arguments);

        try {
            doryProcess.start();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed; such a restart
     * delivers a null intent, which is only logged. With autoStart true, the method polls once a
     * second on the calling thread until mStartupCountDown reaches 0. It then starts each
     * startOnBoot task and acquires the locks and the SSH server that the preferences ask for.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            Dory.e("intent was null, flags=" + flags + " bits=" + Integer.toBinaryString(flags));
            return START_STICKY;
        }

        if (intent.getBooleanExtra("autoStart", false) == true) {
            Dory.i("check autoStart in onStartCommand /  MessengerService");

            while(mStartupCountDown > 0) {
                try {
                    Dory.i("wait 1s. mStartupCountDown : " + mStartupCountDown);
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            Dory.i("mStartupCountDown : " + mStartupCountDown);

            // Each startTask only queues an AsyncTask. The starts follow the map's iteration
            // order, which is not sorted by id.
            for (Long id : tasks.keySet()) {
                Dory.i("Task " + id + " startOnBoot : " + tasks.get(id).getStartOnBoot());
                if (tasks.get(id).getStartOnBoot() == true) {
                    Bundle bundle = new Bundle();
                    bundle.putLong("id", id);
                    startTask(null, bundle);
                }
            }

            // These flags live in the private settings preferences, while the logging switches
            // come from default shared preferences.
            SharedPreferences sharedPrefSettings = getSharedPreferences("settings", Context.MODE_PRIVATE);
            if (sharedPrefSettings.getBoolean("wifiLock", false) == true) {
                mWifiLock.acquire();
            }

            if (sharedPrefSettings.getBoolean("wakeLock", false) == true) {
                mWakeLock.acquire();
            }

            if (sharedPrefSettings.getBoolean("sshServerStartOnBoot", false) == true) {
                startSshServer();
            }
        }

        return START_STICKY;
    }

    /**
     * Only quick setup runs on the main thread: the time zones, the install call and a first
     * notification. Opening the databases, loading tasks, creating the locks, reading the logging
     * switches and registering the receiver all happen in one AsyncTask. The default executor runs
     * AsyncTasks one at a time in queue order, so requests queued after it find the databases
     * open.
     */
    @Override
    public void onCreate() {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());

        // Database timestamps are written in UTC, so loggedAt, createdAt and updatedAt compare the
        // same in any device zone; broadcasts carry epoch milliseconds instead.
        dateFormatUtc.setTimeZone(TimeZone.getTimeZone("UTC"));
        dateFormatLocal.setTimeZone(TimeZone.getDefault());

        Dory.i("check installNodejs in onCreate /  MessengerService");
        libNode = new InstallNodejs(getApplicationContext());
        libNode.installNodejs(false);

        // Runs before any task is loaded, so on Android O and later the service enters the
        // foreground at once with a count of 0.
        updateNotification();

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                Dory.i("initializing in onCreate /  MessengerService");

                stdLog = new TaskStdLogDbHelper(getApplicationContext()).getWritableDatabase();
                tasksDb = new TasksDbHelper(getApplicationContext()).getWritableDatabase();
                taskSettingDb = new TaskSettingDbHelper(getApplicationContext()).getWritableDatabase();

                // Rows come in ascending id order and each becomes an addTask call, so tasks enter
                // the map in id order.
                final Cursor cursor = tasksDb.rawQuery("SELECT * FROM tasks order by id asc", null);
                if (cursor == null) {
                    // A null cursor ends this body with an error, and the setup that follows it in
                    // the body (locks, logging switches, receiver) does not run.
                    throw new AssertionError("cursor is null");
                }

                // Every row below is queued through addTask with _startupCountDown set, so the
                // count reaches 0 once addTask has handled each row. With no rows it is 0 at once,
                // and autoStart goes ahead immediately.
                mStartupCountDown = cursor.getCount();

                if (cursor.moveToFirst()) {
                    do {
                        long id = cursor.getLong(cursor.getColumnIndex("id"));
                        String name = cursor.getString(cursor.getColumnIndex("name"));
                        // The stored integer becomes the enum again through fromInteger, the
                        // reverse of the getValue used when saving.
                        Task.TaskType type = Task.TaskType.fromInteger(cursor.getInt(cursor.getColumnIndex("type")));
                        String source = cursor.getString(cursor.getColumnIndex("source"));
                        // startOnBoot is stored as an integer, and any nonzero value counts as
                        // true.
                        Boolean startOnBoot = (cursor.getInt(cursor.getColumnIndex("startOnBoot")) != 0) ? true : false;

                        Bundle bundle = new Bundle();
                        bundle.putLong("id", id);
                        bundle.putString("name", name);
                        bundle.putSerializable("type", type);
                        bundle.putString("source", source);
                        bundle.putBoolean("startOnBoot", startOnBoot);
                        bundle.putBoolean("start", false);

                        Cursor cursor2 = taskSettingDb.rawQuery("SELECT * FROM TaskSetting where id = ? and type = ?",
                                new String[]{String.valueOf(id), String.valueOf(1)});
                        if (cursor2 == null) {
                            throw new AssertionError("cursor is null");
                        }

                        // Only the first matching settings row is read. Its JSON keys are turned
                        // back into the bundle keys that addTask reads, so a reloaded task gets
                        // the settings it was saved with.
                        if (cursor2.moveToFirst()) {
                            final String data = cursor2.getString(cursor2.getColumnIndex("data"));

                            // Data that cannot be parsed leaves an empty object, so the task loads
                            // with none of the optional settings.
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject = new JSONObject(data);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Each JSON array is copied element by element into an ArrayList of
                            // strings, the form addTask reads with getStringArrayList.
                            if (jsonObject.has("NODE_OPTIONS") == true) {
                                try {
                                    JSONArray nodeOptions = jsonObject.getJSONArray("NODE_OPTIONS");

                                    ArrayList<String> al = new ArrayList<>();
                                    for (int i = 0; i < nodeOptions.length(); i++) {
                                        al.add(nodeOptions.getString(i));
                                    }
                                    bundle.putStringArrayList("nodeOptions", al);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            if (jsonObject.has("ARGUMENTS") == true) {
                                try {
                                    JSONArray arguments = jsonObject.getJSONArray("ARGUMENTS");

                                    ArrayList<String> al = new ArrayList<>();
                                    for (int i = 0; i < arguments.length(); i++) {
                                        al.add(arguments.getString(i));
                                    }
                                    bundle.putStringArrayList("arguments", al);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Every entry needs both a key string and a value string. One missing
                            // field throws and drops the whole environments list for this task.
                            if (jsonObject.has("ENVIRONMENTS") == true) {
                                try {
                                    JSONArray environments = jsonObject.getJSONArray("ENVIRONMENTS");

                                    ArrayList<Map<String, String>> al = new ArrayList<Map<String, String>>();
                                    for (int i = 0; i < environments.length(); i++) {
                                        Map<String, String> t = new HashMap<String, String>();
                                        t.put("key", environments.getJSONObject(i).getString("key"));
                                        t.put("value", environments.getJSONObject(i).getString("value"));

                                        al.add(t);
                                    }
                                    bundle.putSerializable("environments", al);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            if (jsonObject.has("LIVERELOAD") == true) {
                                try {
                                    final JSONObject liveReloadObj = jsonObject.getJSONObject("LIVERELOAD");

                                    if (liveReloadObj.has("live_reload")) {
                                        bundle.putBoolean("liveReload", liveReloadObj.getBoolean("live_reload"));
                                    }

                                    if (liveReloadObj.has("live_reload_delay")) {
                                        bundle.putLong("liveReloadDelay", liveReloadObj.getLong("live_reload_delay"));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            if (jsonObject.has("TIMEOUT") == true) {
                                try {
                                    final JSONObject timeoutObj = jsonObject.getJSONObject("TIMEOUT");

                                    if (timeoutObj.has("use_timeout") == true) {
                                        final Boolean use_timeout = timeoutObj.getBoolean("use_timeout");

                                        bundle.putBoolean("timeout", use_timeout);

                                        // timeoutSeconds is copied only when the timeout is on;
                                        // with timeout false, addTask sets 0 and does not need the
                                        // seconds. Restart below follows the same pattern.
                                        if (use_timeout == true) {
                                            bundle.putLong("timeoutSeconds", timeoutObj.getLong("timeout_seconds"));
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            if (jsonObject.has("RESTART") == true) {
                                try {
                                    final JSONObject restartObj = jsonObject.getJSONObject("RESTART");

                                    if (restartObj.has("use_restart") == true) {
                                        final Boolean use_restart = restartObj.getBoolean("use_restart");

                                        bundle.putBoolean("restart", use_restart);

                                        if (use_restart == true) {
                                            bundle.putLong("restartRemainingLimits", restartObj.getLong("remaining_limits"));
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        cursor2.close();

                        // Only these startup bundles carry this flag; additions from broadcasts
                        // and clients never set it.
                        bundle.putBoolean("_startupCountDown", true);
                        Dory.d(bundle.toString());

                        // Queued behind this body on the serial executor, so these addTask bodies
                        // run only after the loop has ended and the locks, logging switches and
                        // receiver are set up.
                        addTask(null, bundle, false);
                    } while (cursor.moveToNext());
                }

                cursor.close();

                PowerManager pm = (PowerManager)getApplicationContext().getSystemService(Context.POWER_SERVICE);
                // The partial wake lock keeps the CPU running with the screen off, and the Wi-Fi
                // lock uses high-performance mode. Neither is acquired here; the lock broadcasts
                // and autoStart do that.
                mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        "DORYNODE:" + "WakeLock");

                WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "DORYNODE");

                final SharedPreferences sharedPref =
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // When a preference has never been written, TMPFILE logging defaults to on, and
                // SCRIPT and NPM logging to off.
                loggingTmpfile = sharedPref.getBoolean("TASK_LOGGING_TMPFILE", true);
                loggingScript = sharedPref.getBoolean("TASK_LOGGING_SCRIPT", false);
                loggingNpm = sharedPref.getBoolean("TASK_LOGGING_NPM", false);

                // Only these actions reach mBroadcastReceiver. It is registered as not exported,
                // so other apps cannot deliver to it.
                IntentFilter filters = new IntentFilter();
                filters.addAction("MainActivityOnDestory");
                filters.addAction("requestServiceStatus");
                filters.addAction("addTask");
                filters.addAction("startTask");
                filters.addAction("stopTask");
                filters.addAction("SETTINGS");
                filters.addAction("WIFI_LOCK_ON");
                filters.addAction("WIFI_LOCK_OFF");
                filters.addAction("WAKE_LOCK_ON");
                filters.addAction("WAKE_LOCK_OFF");
                filters.addAction("SSH_SERVER_ON");
                filters.addAction("SSH_SERVER_OFF");

                ContextCompat.registerReceiver(MessengerService.this, mBroadcastReceiver, filters,
                        ContextCompat.RECEIVER_NOT_EXPORTED);

                return null;
            }
        }.execute();

    }

    /**
     * Maps in-app broadcasts onto the same task operations that bound clients use, and onto the
     * lock, SSH and logging switches. It runs on the main thread, and its task operations only
     * queue AsyncTasks. Actions not handled below return with nothing done.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // MainActivityOnDestory is received and ignored.
            if (intent.getAction().equals("MainActivityOnDestory")) {
                return;
            }

            // Only extras that are present change a switch. Each callback reads the switches when
            // it runs, so a change applies from the next event.
            if (intent.getAction().equals("SETTINGS")) {
                if (intent.hasExtra("TASK_LOGGING_NPM") == true) {
                    loggingNpm = intent.getBooleanExtra("TASK_LOGGING_NPM", false);
                }

                if (intent.hasExtra("TASK_LOGGING_TMPFILE") == true) {
                    loggingTmpfile = intent.getBooleanExtra("TASK_LOGGING_TMPFILE", true);
                }

                if (intent.hasExtra("TASK_LOGGING_SCRIPT") == true) {
                    loggingScript = intent.getBooleanExtra("TASK_LOGGING_SCRIPT", false);
                }

                return;
            }

            // No id is put in the bundle, so addTask allocates a new one and saves the task.
            // openFile and startOnOpen are copied along and reach clients in the MSG_TASK_ADDED
            // bundle; of these flags, addTask itself acts only on start.
            if (intent.getAction().equals("addTask")) {
                final Bundle bundle = new Bundle();
                bundle.putSerializable("type", intent.getSerializableExtra("type"));
                bundle.putString("source", intent.getStringExtra("source"));
                bundle.putBoolean("openFile", intent.getBooleanExtra("openFile", false));
                bundle.putBoolean("start", intent.getBooleanExtra("start", false));
                bundle.putBoolean("startOnOpen", intent.getBooleanExtra("startOnOpen", false));

                addTask(null, bundle, true);

                return;
            }

            // Carries only id and isLiveReload. Without isUserEvent, stopTask does not call
            // stopLiveReload, and a missing id becomes 0, which stopTask ignores.
            if (intent.getAction().equals("stopTask")) {
                final Bundle bundle = new Bundle();
                bundle.putLong("id", intent.getLongExtra("id", 0));
                bundle.putBoolean("isLiveReload", intent.getBooleanExtra("isLiveReload", false));

                stopTask(null, bundle);
                return;
            }

            // Carries only id and isLiveReload, so a live-reload start logs "LiveReload delay
            // complete" but never the restart line.
            if (intent.getAction().equals("startTask")) {
                final Bundle bundle = new Bundle();
                bundle.putLong("id", intent.getLongExtra("id", 0));
                bundle.putBoolean("isLiveReload", intent.getBooleanExtra("isLiveReload", false));

                startTask(null, bundle);
                return;
            }

            // Checking isHeld first means repeated ON or OFF broadcasts neither acquire a second
            // time nor release a lock that is not held.
            if (intent.getAction().equals("WIFI_LOCK_ON")) {
                if (mWifiLock.isHeld() == false) {
                    mWifiLock.acquire();
                }
                return;
            }

            if(intent.getAction().equals("WIFI_LOCK_OFF")) {
                if (mWifiLock.isHeld() == true) {
                    mWifiLock.release();
                }
                return;
            }

            if (intent.getAction().equals("WAKE_LOCK_ON")) {
                if (mWakeLock.isHeld() == false) {
                    mWakeLock.acquire();
                }
                return;
            }

            if(intent.getAction().equals("WAKE_LOCK_OFF")) {
                if (mWakeLock.isHeld() == true) {
                    mWakeLock.release();
                }
                return;
            }

            if (intent.getAction().equals("SSH_SERVER_ON")) {
                startSshServer();
                return;
            }

            if (intent.getAction().equals("SSH_SERVER_OFF")) {
                stopSshServer();
                return;
            }
        }
    };



    /**
     * Each database is closed only if it was opened, because the background part of onCreate,
     * which opens them, may not have run.
     */
    @Override
    public void onDestroy() {
        if (tasksDb != null) {
            if (tasksDb.isOpen()) {
                tasksDb.close();
            }
        }

        if (taskSettingDb != null) {
            if (taskSettingDb.isOpen()) {
                taskSettingDb.close();
            }
        }

        if (stdLog != null) {
            if (stdLog.isOpen()) {
                stdLog.close();
            }
        }

        // The receiver and the locks are also set up by that background part, so they may be
        // missing too.
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that was never
            // registered. It is logged here, and the locks below are still released.
            unregisterReceiver(mBroadcastReceiver);
        } catch (IllegalArgumentException e) {
            Dory.e(e.getMessage());
        }

        if (mWakeLock != null && mWakeLock.isHeld()) mWakeLock.release();
        if (mWifiLock != null && mWifiLock.isHeld()) mWifiLock.release();
    }

    /**
     * Target we publish for clients to send messages to IncomingHandler.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());


    /**
     * Every binding gets the same Messenger, so all clients talk to one IncomingHandler. Binding
     * alone does not register a client; it must send MSG_REGISTER_CLIENT with its replyTo set.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    /**
     * Returns the default, false, so onRebind is not requested. A client leaves mClients only
     * through MSG_UNREGISTER_CLIENT or when a send to it fails.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
}
