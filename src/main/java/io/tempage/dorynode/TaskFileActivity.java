/*
 * Lets the user edit and run the tasks stored in a local SQLite "tasks" table, and shows their
 * output. At start a background loader opens the database into tasksDb, reads every row (id, name,
 * type, source) into a spinner sorted by id, and only then starts and binds the Messenger service.
 * Choosing a task swaps in a fragment tagged with the task id, then loads the editor from the
 * task's file, from package.json in its directory, or from the script text kept in the database. A
 * run is a handshake: the run button asks the service to stop the task, and the MSG_TASK_STOPPED
 * reply makes taskStopped save the editor and send MSG_START_TASK. Task and npm output arrive as
 * "taskLog" and "npmLog" broadcasts and are appended to the selected task's log view, while menu
 * items save, save as, or start npm child tasks through MSG_ADD_TASK. Most steps read the current
 * spinner item and find the fragment by its tag, so they do nothing or stop early while no task is
 * selected.
 */
package io.tempage.dorynode;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.InputType;
import android.text.Spannable;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ThemedSpinnerAdapter;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * Holds the shared state for one editing screen: the spinner selection decides which task every
 * button, menu item and broadcast acts on, and mService/mIsBound decide whether service requests
 * can be sent.
 */
public class TaskFileActivity extends AppCompatActivity {

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private Spinner spinner;
    /**
     * Null until the background loader in onCreate opens it with getWritableDatabase;
     * reloadTaskFile and saveFile query and update it, and onDestroy closes it only when it was
     * opened.
     */
    private SQLiteDatabase tasksDb;
    private FirebaseAnalytics mFirebaseAnalytics;
    private SimpleDateFormat dateFormatUtc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Formats the loggedAt milliseconds of "taskLog" broadcasts in the device's default time zone,
     * since no zone is set on it; it is only used from onReceive.
     */
    private SimpleDateFormat dateFormatLocal = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /** Messenger for communicating with the service. */
    Messenger mService = null;
    /** Flag indicating whether we are bound to the service. */
    boolean mIsBound;
    /** True from bindService until unbindService, also while waiting for the connection. */
    boolean mShouldUnbind;
    /**
     * When binding to the service, we create a Messenger to send messages to the server
     * (see mService), and use the mMessenger as the replyTo parameter.
     * This allows the service to respond to our messages.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    /**
     * Bound in connectToService with BIND_AUTO_CREATE; its callbacks keep mIsBound and mService in
     * step so the rest of the activity can check mIsBound before sending.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        /**
         * Called when the connection with the service is established
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Set before any message is sent, so the run button and the menu actions can reach the
            // service as soon as this callback has run.
            mIsBound = true;
            // This is called when the connection with the service has been established,
            // giving us the service object we can use to interact with the service.
            mService = new Messenger(service);
            // register the task activity with the message handler of the service, so it can receive log.
            try {
                // Registration goes first and carries mMessenger as replyTo, giving the service
                // the channel on which it later sends MSG_TASK_STOPPED and the other notices
                // handled by IncomingHandler.
                Message msg = Message.obtain(null, MessengerService.MSG_REGISTER_CLIENT);
                msg.replyTo = mMessenger;
                mService.send(msg);
                // arg1 carries the hash code of the anonymous ServiceConnection, because "this"
                // here is the connection object, not the activity.
                msg = Message.obtain(null, MessengerService.MSG_SET_VALUE, this.hashCode(), 0);
                mService.send(msg);
                // When the activity was opened with startOnOpen, MSG_START_TASK is sent right after
                // registration, with the id extra (0 when absent).
                if (getIntent().getBooleanExtra("startOnOpen", false)) {
                    Bundle bundle = new Bundle();
                    bundle.putLong("id", getIntent().getLongExtra("id", 0));
                    msg = Message.obtain(null, MessengerService.MSG_START_TASK);
                    msg.replyTo = mMessenger;
                    msg.setData(bundle);
                    try {
                        mService.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
            catch (RemoteException e) {
                // In this case the service has crashed before we could even do anything with it
            }
        }

        // Clears the binding state and calls connectToService again, which restarts the service
        // and rebinds; mShouldUnbind is then replaced by the new bindService result.
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mIsBound = false;
            mService = null;
            connectToService();
        }
    };

    /**
     * handle messages from the service. We receive messages from the server.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Only MSG_TASK_STOPPED leads to work; register, value, add, remove and start notices
            // are consumed without effect, and unknown codes are passed to the base Handler.
            switch (msg.what) {
                case MessengerService.MSG_REGISTER_CLIENT:
                    break;
                case MessengerService.MSG_SET_VALUE:
                    String str1 = msg.getData().getString("stdout");
                    break;
                case MessengerService.MSG_TASK_ADDED:
                case MessengerService.MSG_TASK_REMOVED:
                case MessengerService.MSG_TASK_STARTED:
                    break;
                case MessengerService.MSG_TASK_STOPPED: {
                    taskStopped(msg.getData());
                    break;
                }
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * When the selected task has stopped for execution, save its content and ask the service to run it.
     * @param data
     */
    private void taskStopped(Bundle data) {
        // Second half of the run handshake; the three guards drop the stop unless a task is
        // selected, the stop is for that same task, and the bundle carries the
        // TaskFileActivity_ExecuteCode flag.
        if (spinner.getSelectedItem() == null) return;
        // The spinner keeps ids as strings, so the selected id is parsed to a long before it is
        // compared with the long in the reply bundle.
        if (Long.valueOf(((Map<String, String>) spinner.getSelectedItem()).get("id")) != data.getLong("id")) return;
        // The flag is put into the stop request only by the run button, so stops started elsewhere
        // do not restart the task here.
        if (!data.getBoolean("TaskFileActivity_ExecuteCode", false)) return;
        long id = Long.valueOf(((Map<String, String>) spinner.getSelectedItem()).get("id"));
        Task.TaskType type = Task.TaskType.fromInteger(Integer.valueOf(((Map<String, String>) spinner.getSelectedItem()).get("type")));
        // The fragment was added with the task id as its tag in onItemSelected, so this lookup
        // finds the view of the task that is currently shown.
        View rootView = getSupportFragmentManager().findFragmentByTag(String.valueOf(id)).getView();
        final TextView logbox = (TextView) rootView.findViewById(R.id.textView);
        EditText filebox = (EditText) rootView.findViewById(R.id.editText);
        // A missing log view is taken as a fragment that is not ready yet; the user is told to
        // retry and nothing is saved or started.
        if (logbox == null) {
            Snackbar.make(rootView, "device is busy. please try again.", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
            return;
        }
        // For file and directory tasks this stays null, so saveFile falls back to the source path
        // of the selected spinner item.
        String sourceOfExecution = null;
        if (type == Task.TaskType.SCRIPT) {
            // scripts are executed from the content of the editor
            sourceOfExecution = filebox.getText().toString();
        }
        // Saving comes before starting so the service runs what the editor shows; when saveFile
        // returns false it has already shown its own snackbar and no start request is sent.
        if (saveFile(sourceOfExecution, type)) {
            if (mIsBound) {
                Bundle bundle = new Bundle();
                bundle.putLong("id", id);
                // Only scripts send their text along, since file and directory tasks are run from
                // what saveFile just wrote to disk.
                if (type == Task.TaskType.SCRIPT) {
                    bundle.putString("source", sourceOfExecution);
                }
                Message msg = Message.obtain(null, MessengerService.MSG_START_TASK);
                msg.replyTo = mMessenger;
                msg.setData(bundle);
                try {
                    mService.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            else {
                Snackbar.make(rootView, "service is not ready. please try again.", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        }
    }

    /**
     * Asks the service to clean up every task tied to the selected id; it returns silently when
     * nothing is selected and only shows a snackbar when the service is not bound.
     */
    private void cleanUp() {
        if (mIsBound) {
            if (spinner.getSelectedItem() == null) return;
            long id = Long.valueOf(((Map<String, String>) spinner.getSelectedItem()).get("id"));
            Bundle bundle = new Bundle();
            bundle.putLong("id", id);
            Message msg = Message.obtain(null, MessengerService.MSG_CLEANUP_ALL_TASK);
            msg.replyTo = mMessenger;
            msg.setData(bundle);
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else {
            Snackbar.make(findViewById(android.R.id.content), "Service is not ready", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }
    }

    @Override
    protected void onDestroy() {
        // The database is closed first, once the background loading has opened it; cleanUp only
        // talks to the service.
        if (tasksDb != null) tasksDb.close();
        // Must run before the unbinding below, because it needs mService and mIsBound to still be
        // set to send its request.
        cleanUp();
        // unbind the service
        if (mShouldUnbind) {
            if (mService != null) {
                try {
                    // MSG_UNREGISTER_CLIENT is sent with replyTo while the binding still exists,
                    // before unbindService detaches it.
                    Message msg = Message.obtain(null, MessengerService.MSG_UNREGISTER_CLIENT);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } catch (RemoteException e) {
                    // There is nothing special we need to do if the service has crashed.
                }
            }
            // Detach our existing connection.
            unbindService(mConnection);
            // Reset so later code sees the activity as unbound, even though mService keeps its
            // last value.
            mIsBound = false;
            mShouldUnbind = false;
        }
        // The receiver is registered in every onCreate, so it is unregistered here
        // unconditionally.
        unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_file);
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
        // Kept in a field because nearly every action reads the selected item, a Map with the keys
        // id, name, type and source.
        spinner = (Spinner) findViewById(R.id.spinner);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Title and up button are hidden; the spinner in the toolbar serves as the task picker.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Generate data to populate list of tasks
        final List<Map<String, String>> taskList = new ArrayList<Map<String,String>>();

        // Opening the database and reading every row happens off the main thread; onPostExecute
        // then fills the spinner and only after that connects to the service, so a startOnOpen
        // request is sent once the list exists.
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                // get all tasks to display on spinner
                tasksDb = (new TasksDbHelper(getApplicationContext())).getWritableDatabase();
                // DISTINCT applies to all four columns together, and no ORDER BY is used, which is
                // why the rows are sorted afterwards.
                Cursor cursor = tasksDb.rawQuery("SELECT distinct id, name, type, source FROM tasks", null);
                if (cursor != null)
                {
                    if (cursor.moveToFirst())
                    {
                        do
                        {
                            // Every value is stored as a string; type goes through TaskType and
                            // back to its integer value, so it is read later with Integer.valueOf
                            // and fromInteger.
                            String id = cursor.getString(cursor.getColumnIndex("id"));
                            String name = cursor.getString(cursor.getColumnIndex("name"));
                            Task.TaskType type = Task.TaskType.fromInteger(cursor.getInt(cursor.getColumnIndex("type")));
                            String source = cursor.getString(cursor.getColumnIndex("source"));
                            Map<String, String> datum = new HashMap<String, String>();
                            datum.put("id", id);
                            datum.put("name", name);
                            datum.put("type", String.valueOf(type.getValue()));
                            datum.put("source", source);
                            taskList.add(datum);
                        }
                        while(cursor.moveToNext());
                    }
                    cursor.close();
                }

                // sort list by task id
                Comparator<Map<String, String>> comparator = new Comparator<Map<String, String>>() {
                    @Override
                    public int compare(final Map<String, String> object1, final Map<String, String> object2) {
                        return (int) (
                                Long.valueOf(object1.get("id"))
                                - Long.valueOf(object2.get("id"))
                        );
                    }
                };
                Collections.sort(taskList, comparator);
                return null;
            }

            // Runs on the main thread only after onCreate has returned, so the selection listener
            // registered below is already in place when the adapter and selection are set.
            protected void onPostExecute(Void result) {
                // update the content of spinner
                spinner.setAdapter(new MyAdapter(toolbar.getContext(), taskList));
                // A nonzero id extra preselects that task; the loop has no break, so with repeated
                // ids the last matching row is the one selected.
                if (getIntent().getLongExtra("id", 0) != 0) {
                    SimpleAdapter adapter = (SimpleAdapter) spinner.getAdapter();
                    for(int i = 0; i < adapter.getCount(); i++){
                        long id = Long.parseLong(((Map<String, String>) adapter.getItem(i)).get("id"));
                        if (id ==  getIntent().getLongExtra("id", 0)) {
                            spinner.setSelection(i);
                        }
                    }
                }
                // Connect to service
                connectToService();
            }
        }.execute();

        // Each selection rebuilds the main content for the chosen task and reloads its text from
        // disk or the database, which drops unsaved edits of the previous task.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (spinner.getSelectedItem() == null) return;
                final long selectedId = Long.valueOf(((Map<String, String>) spinner.getSelectedItem()).get("id"));
                // update the main content by replacing fragments, tagged with the task ID.
                // index starts from 1.
                Fragment myfrag = PlaceholderFragment.newInstance(position + 1);
                FragmentManager fm = getSupportFragmentManager();
                fm.beginTransaction().
                        replace(R.id.container, myfrag, String.valueOf(selectedId)).
                        commit();
                // A commit is otherwise applied later, so this forces the fragment view to exist
                // now, before reloadTaskFile calls getView on it.
                fm.executePendingTransactions();
                // populate content
                reloadTaskFile(selectedId);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // run the selected task
        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Running starts with MSG_STOP_TASK carrying TaskFileActivity_ExecuteCode; the
                // service's MSG_TASK_STOPPED reply brings control to taskStopped, which saves and
                // starts the task.
                if (mIsBound) {
                    if (spinner.getSelectedItem() == null) return;
                    long id = Long.valueOf(((Map<String, String>)spinner.getSelectedItem()).get("id"));
                    Bundle bundle = new Bundle();
                    bundle.putLong("id", id);
                    bundle.putBoolean("TaskFileActivity_ExecuteCode", true);
                    bundle.putBoolean("isUserEvent", true);
                    Message msg = Message.obtain(null, MessengerService.MSG_STOP_TASK);
                    msg.replyTo = mMessenger;
                    msg.setData(bundle);
                    try {
                        mService.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    // The analytics event is logged after the send attempt, whether or not the
                    // send threw.
                    Bundle params = new Bundle();
                    params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "code");
                    params.putString(FirebaseAnalytics.Param.ITEM_ID, "executeCode");
                    params.putString(FirebaseAnalytics.Param.ITEM_NAME, "execute user JavaScript code");
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                }
                else {
                    Snackbar.make(view, "service is not ready. please try again.", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
            }
        });

        // Both actions feed mMessageReceiver: "taskLog" carries output of the selected task,
        // "npmLog" output of npm child tasks started by runNpm.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("taskLog");
        intentFilter.addAction("npmLog");
        registerReceiver(mMessageReceiver, intentFilter);
    }

    /**
     * Needs the fragment tagged with id to exist, which onItemSelected ensures with
     * executePendingTransactions; the read runs in the background and the text reaches the editor
     * through onProgressUpdate.
     */
    private void reloadTaskFile(final long id) {
        View rootView = getSupportFragmentManager().findFragmentByTag(String.valueOf(id)).getView();
        final EditText code = (EditText) rootView.findViewById(R.id.editText);

        new AsyncTask<Void, String, Void>() {
            // Runs on the main thread for each publishProgress call, and each branch below
            // publishes once, so the editor is replaced by the whole text in one step.
            protected void onProgressUpdate(String... values) {
                String buf = values[0];

                // update the editable textbox. user modification is enabled.
                code.setText(buf);
            }

            protected Void doInBackground(Void... params) {
                Cursor cursor;
                // read task
                cursor = tasksDb.rawQuery("SELECT * FROM tasks where id = ?", new String[] { String.valueOf(id) });
                if (cursor != null && cursor.getCount() == 1)
                {
                    cursor.moveToFirst();
                    String projectName = cursor.getString(cursor.getColumnIndex("name"));
                    Task.TaskType taskType = Task.TaskType.fromInteger(cursor.getInt(cursor.getColumnIndex("type")));
                    String source = cursor.getString(cursor.getColumnIndex("source"));
                    cursor.close();
                    // retrieve contents of the task
                    if (taskType == Task.TaskType.FILE || taskType == Task.TaskType.TMPFILE) {
                        // file to open is source
                        try {
                            // readLine drops line terminators and a newline is added after each
                            // line, so "a\r\nb" is shown as "a\nb\n".
                            File f = new File(source);
                            StringBuilder text = new StringBuilder();
                            BufferedReader br = new BufferedReader(new FileReader(f));
                            String line;
                            while ((line = br.readLine()) != null) {
                                text.append(line);
                                text.append('\n');
                            }
                            br.close();
                            // replace data with default one if it's empty and type is temporary file.
                            if (taskType == Task.TaskType.TMPFILE && text.length() == 0) {
                                String buf = "console.log('hello world');";
                                // draw buf
                                publishProgress(buf);
                            }
                            else {
                                // draw text
                                publishProgress(text.toString());
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            Snackbar.make(rootView, "unable to open the task " + id + ". " + source, Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                        }
                    } else if (taskType == Task.TaskType.DIRECTORY) {
                        // retrieve "package.json"
                        try {
                            // A directory task is edited through its package.json, so the
                            // directory itself is the source and the file name is added here.
                            File f = new File(source + "/package.json");
                            StringBuilder text = new StringBuilder();
                            BufferedReader br = new BufferedReader(new FileReader(f));
                            String line;
                            while ((line = br.readLine()) != null) {
                                text.append(line);
                                text.append('\n');
                            }
                            br.close();
                            // update editable.
                            publishProgress(text.toString());
                        } catch (IOException e) {
                            e.printStackTrace();
                            Snackbar.make(rootView, "unable to open the task " + id + ". " + source, Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                        }
                    } else if (taskType == Task.TaskType.SCRIPT) {
                        // db stores "source"
                        // draw editable
                        publishProgress(source);
                    }
                }
                else
                {
                    // The cursor may hold several rows here, so it is closed on this path too.
                    if (cursor != null) cursor.close();
                    // A toast is shown from the main thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "This task is deleted. please try other one.", Toast.LENGTH_LONG).show();
                        }
                    });
                }

                return null;
            }
        }.execute();

        // set view options
        // make textview scrollable
        TextView tv = rootView.findViewById(R.id.textView);
        tv.setMovementMethod(new ScrollingMovementMethod());

        // allow user to select log
        tv.setTextIsSelectable(true);
        tv.setFocusable(true);
        tv.setFocusableInTouchMode(true);
    }

    /**
     * Start the messenger service and bind to it.
     */
    private void connectToService() {
        // The service is started as well as bound, so it keeps running after the activity unbinds;
        // API 26 and later need startForegroundService for that.
        Intent intent = new Intent(this, MessengerService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            /** * Use startForegroundService which is new on API level 26 */
            startForegroundService(intent);
        }
        else {
            /** * start service in normal ways for the platform API level lower than 26 */
            startService(intent);
        }
        // bindService returns true when the binding was requested, and onDestroy only unbinds when
        // this flag is set.
        mShouldUnbind = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * save the content of editable to file
     *
     * @param externalSource : location (or script) to save to. if it's null, use the source of the selected item.
     * @param type : type to save. if type is null, use navigation bar's task type.
     * @return return false when saving failed.
     */
    private boolean saveFile(String externalSource, Task.TaskType type) {
        // Returns true on success and false on any failure it detects; the selection, editor text
        // and fragment view are read on the calling thread before the background work starts.
        if (spinner.getSelectedItem() == null) return false;
        long id = Long.valueOf(((Map<String, String>) spinner.getSelectedItem()).get("id"));
        final Task.TaskType selectedType = Task.TaskType.fromInteger(Integer.valueOf(((Map<String, String>) spinner.getSelectedItem()).get("type")));
        String selectedSource = ((Map<String, String>) spinner.getSelectedItem()).get("source");
        View rootView = getSupportFragmentManager().findFragmentByTag(String.valueOf(id)).getView();
        EditText filebox = (EditText) rootView.findViewById(R.id.editText);
        // The text to write is always the editor content, whatever externalSource holds; for
        // scripts the caller passes this same text as the source.
        final String buf = filebox.getText().toString();
        // Example: the run path passes null for a file task, so source becomes the selected item's
        // path, while save-as passes the new path and writes the editor there.
        final String source = (externalSource == null) ? selectedSource : externalSource;
        final Task.TaskType taskType = (type == null) ? selectedType : type;
        int rc;
        try {
            // get() blocks the calling thread until doInBackground returns, so the save is
            // synchronous and rc is known before this method returns.
            rc = new AsyncTask<Void, Void, Integer>() {
                @Override
                protected Integer doInBackground(Void... params) {
                    // The result codes are -1 for a file write error, -2 for a package.json write
                    // error, -3 for a too long source, -4 for a database error, -5 for an unknown
                    // type, and 0 for success.
                    if (taskType == Task.TaskType.FILE || taskType == Task.TaskType.TMPFILE) {
                        // file to open is source
                        try {
                            File f = new File(source);
                            FileOutputStream os = new FileOutputStream(f);
                            // getBytes() without arguments encodes in the platform default
                            // charset, and the FileOutputStream replaces the whole file.
                            os.write(buf.getBytes());
                            os.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                            return -1;
                        }
                    } else if (taskType == Task.TaskType.DIRECTORY) {
                        // write "package.json"
                        try {
                            // A directory task writes the editor into package.json inside the
                            // source directory, matching what reloadTaskFile reads.
                            File f = new File(source + "/package.json");
                            FileOutputStream os = new FileOutputStream(f);
                            os.write(buf.getBytes());
                            os.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                            return -2;
                        }
                    } else if (taskType == Task.TaskType.SCRIPT) {
                        // scripts are only stored in the database
                    } else {
                        return -5;
                    }
                    // write to db for child task of script tasks also
                    if (taskType == Task.TaskType.SCRIPT || selectedType == Task.TaskType.SCRIPT) {
                        // limit length of source.
                        if (source.length() > 1024 * 1024) {
                            return -3;
                        }
                        else {
                            // write to db
                            ContentValues values = new ContentValues();
                            values.put("source", source);
                            try {
                                // The id is a long, so the concatenated where clause is always a
                                // plain number such as "id = 7".
                                tasksDb.update("tasks", values, "id = " + id, null);
                            } catch (Exception e) {
                                e.printStackTrace();
                                return -4;
                            }
                        }
                    }
                    return 0;
                }
            }.execute().get();
        } catch (InterruptedException e) {
            e.printStackTrace();
            rc = 0;
        } catch (ExecutionException e) {
            e.printStackTrace();
            rc = 0;
        }
        // Each known failure code shows a snackbar naming the selected item's source, not the
        // target path; -5 returns false without any message.
        if (rc < 0) {
            if (rc == -1) {
                Snackbar.make(rootView, "unable to write - task " + id + ", " + selectedSource, Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
            if (rc == -2) {
                Snackbar.make(rootView, "unable to write - task " + id + ", " + selectedSource, Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
            if (rc == -3) {
                Snackbar.make(rootView, "eval script length must be less than 1 MB", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
            if (rc == -4) {
                Snackbar.make(rootView, "unable to write - task " + id + ", " + selectedSource, Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
            return false;
        }
        return true;
    }

    /**
     * show messages from the background task
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Output is shown only for the selected task; broadcasts for other tasks are dropped
            // here.
            if (spinner.getSelectedItem() == null) return;
            long id = Long.valueOf(((Map<String, String>) spinner.getSelectedItem()).get("id"));
            if (intent.getAction().equals("taskLog"))
            {
                if (id != intent.getLongExtra("id", 0)) return;
                // logType 0 marks a start and clears the log before writing a colored "started"
                // line, 3 marks an exit and appends a colored "exited" line, and any other value
                // appends the raw contents.
                int type = intent.getIntExtra("logType", 0);
                String message = intent.getStringExtra("contents");
                // A missing loggedAt extra gives 0, which formats as the start of the epoch in the
                // local zone.
                String startTime = dateFormatLocal.format(intent.getLongExtra("loggedAt", 0));
                // The log view is looked up in the current fragment inside the container, which
                // belongs to the selected task checked above.
                View rootView = findViewById(R.id.container).findViewById(R.id.textView);
                TextView logbox = ((TextView) rootView);
                if (logbox != null) {
                    // Taken before appending so the span covers only the new text: with 120
                    // characters already shown and a 40 character message it spans 120 to 160.
                    int baseOffset = logbox.getText().length();
                    if (type == 0) {
                        // clear log
                        logbox.setText("");

                        message = startTime + " : " + "pid " + intent.getIntExtra("pid", 0) + " started\n";
                        logbox.append(message);
                        // After the clear the line starts at 0, so the span starts there instead
                        // of at baseOffset.
                        logbox.getEditableText().setSpan(new ForegroundColorSpan(0xFF959383), 0, message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    else if (type == 3) {
                        message = startTime + " : " + "pid " + intent.getIntExtra("pid", 0) + " exited\n" + "with " + message + "\n";
                        logbox.append(message);
                        logbox.getEditableText().setSpan(new ForegroundColorSpan(0xFF959383), baseOffset + 0, baseOffset + message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    else
                    {
                        logbox.append(message);
                    }
                }
            }
            else if (intent.getAction().equals("npmLog"))
            {
                long taskId = intent.getLongExtra("id", 0);
                // npm child tasks are matched by their parentId, which runNpm sets to the selected
                // task id, so their output lands in the parent's log view.
                if (id != intent.getLongExtra("parentId", 0)) return;
                int type = intent.getIntExtra("logType", 0);
                String message = intent.getStringExtra("contents");
                TextView tv = ((TextView) findViewById(R.id.container).findViewById(R.id.textView));
                tv.append(message);
            }
        }
    };

    /**
     * run npm.
     *
     * @param arguments
     * @param logbox is a textview of running task.
     */
    private void runNpm(ArrayList<String> arguments, TextView logbox)
    {
        // Creates an npm child task for the selected task; nothing is sent when the service is
        // unbound or the fragment has no log view.
        if (mIsBound) {
            if (spinner.getSelectedItem() == null) return;
            long id = Long.valueOf(((Map<String, String>)spinner.getSelectedItem()).get("id"));
            String source = ((Map<String, String>)spinner.getSelectedItem()).get("source");
            View view =  getSupportFragmentManager().findFragmentByTag(String.valueOf(id)).getView();
            // clean log
            TextView tv = ((TextView) view.findViewById(R.id.textView));
            // The log is cleared before the request so the npm output that follows starts on an
            // empty view.
            if (tv != null) {
                tv.setText("");
            } else {
                return;
            }

            // The child takes the parent's source as its working location and parentId for log
            // routing, and start asks the service to run it right after adding it.
            Bundle bundle = new Bundle();
            bundle.putSerializable("type", Task.TaskType.NPM);
            bundle.putString("source", source);
            bundle.putLong("parentId", id);
            bundle.putStringArrayList("arguments", arguments);
            bundle.putBoolean("start", true);
            Message msg = Message.obtain(null, MessengerService.MSG_ADD_TASK);
            msg.replyTo = mMessenger;
            msg.setData(bundle);
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else
        {
            Snackbar.make(findViewById(android.R.id.content), "Service is not ready", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }
    }

    /**
     * Create an activity menu
     * @param menu
     * @return
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_task_file, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    /**
     * handle menu actions for the selected task
     *
     * @param item in a menu
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Without a selected task every menu item is consumed and nothing happens.
        if (spinner.getSelectedItem() == null) return true;
        long taskId = Long.valueOf(((Map<String, String>)spinner.getSelectedItem()).get("id"));
        final Task.TaskType taskType = Task.TaskType.fromInteger(Integer.valueOf(((Map<String, String>)spinner.getSelectedItem()).get("type")));
        final String source = ((Map<String, String>)spinner.getSelectedItem()).get("source");
        // All branches below act on the fragment of the selected task, found by its id tag.
        View rootView = getSupportFragmentManager().findFragmentByTag(String.valueOf(taskId)).getView();
        final TextView logbox = ((TextView) rootView.findViewById(R.id.textView));
        // input values of the dialogs: [0] entered text, [1] target path
        final String m_Text[] = {"", ""};
        // Opens the log screen for the selected task and returns at once; most other handled
        // branches fall through to the final return true.
        if (id == R.id.standard_log) {
            Intent intent = new Intent(getBaseContext(), TaskLogActivity.class);
            intent.putExtra("id", taskId);
            startActivity(intent);
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "activity");
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "openStdLogInFile");
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "standard log a task in TaskFileActivity");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
            return true;
        }
        else if (id == R.id.clear_output) {
            // Only clears the view; nothing is removed from the service or any stored log.
            logbox.setText("");
        }
        else if (id == R.id.task_setting) {
            Intent intent = new Intent(getBaseContext(), TaskSettingActivity.class);
            intent.putExtra("id", taskId);
            startActivity(intent);
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "activity");
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "openTaskSettingInFile");
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "open task setting in TaskFileActivity");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
        }
        else if (id == R.id.save_file) {
            // As for a run, a script is saved from the content of the editor.
            saveFile(taskType == Task.TaskType.SCRIPT ? ((EditText) rootView.findViewById(R.id.editText)).getText().toString() : null, null);
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "file");
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "saveFile");
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "save file");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
        }
        else if (id == R.id.npm_install) {
            // Runs npm install for the selected task's source with --no-bin-links; output arrives
            // through "npmLog" broadcasts.
            String[] args = {"install", "--no-bin-links"};
            runNpm(new ArrayList<String>(Arrays.asList(args)), logbox);
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "file");
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "npmInstall");
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "npm install");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
        }
        else if (id == R.id.npm_update) {
            String[] args = {"update", "--no-bin-links"};
            runNpm(new ArrayList<String>(Arrays.asList(args)), logbox);
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "file");
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "npmUpdate");
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "npm update");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
        }
        else if (id == R.id.npm_list) {
            String[] args = {"list"};
            runNpm(new ArrayList<String>(Arrays.asList(args)), logbox);
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "file");
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "npmList");
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "npm list");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
        }
        else if (id == R.id.npm_list_global) {
            String[] args = {"list", "-g"};
            runNpm(new ArrayList<String>(Arrays.asList(args)), logbox);
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "file");
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "npmListGlobal");
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "npm list global");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
            return true;
        }
        else if (id == R.id.save_as_new_file) {
            // ask for location, then for a new file name
            if (ActivityCompat.checkSelfPermission(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Access denied to External Storage.", Toast.LENGTH_SHORT).show();
                return true;
            } else {
                File root = Environment.getExternalStorageDirectory();
                // The dialog starts at the external storage root and reports only directory
                // choices, as set by setSelectDirectoryOption(true) below.
                FileDialog fileDialog = new FileDialog(this, root);
                fileDialog.addDirectoryListener(new FileDialog.DirectorySelectedListener() {
                    public void directorySelected(File directory) {
                        // A directory task moves to the chosen directory: saveFile writes
                        // package.json there, then the spinner item and the service task take the
                        // new path as name and source.
                        if (taskType == Task.TaskType.DIRECTORY) {
                            m_Text[1] = directory.getAbsolutePath();

                            if (saveFile(m_Text[1], null)) {
                                ((Map<String, String>)spinner.getSelectedItem()).put("source", m_Text[1]);
                                ((Map<String, String>)spinner.getSelectedItem()).put("name", m_Text[1]);
                                spinner.refreshDrawableState();
                                ((SimpleAdapter)spinner.getAdapter()).notifyDataSetChanged();
                                // let the service update the task.
                                if (mIsBound) {
                                    Bundle bundle = new Bundle();
                                    bundle.putLong("id", taskId);
                                    bundle.putString("source", m_Text[1]);
                                    Message msg = Message.obtain(null, MessengerService.MSG_UPDATE_TASK);
                                    msg.replyTo = mMessenger;
                                    msg.setData(bundle);
                                    try {
                                        mService.send(msg);
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    Snackbar.make(rootView, "Service is not ready", Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();
                                }
                            }
                        } else if (taskType == Task.TaskType.FILE || taskType == Task.TaskType.TMPFILE || taskType == Task.TaskType.SCRIPT) {
                            // Chain the dialogs
                            final AlertDialog.Builder[] builder = {new AlertDialog.Builder(TaskFileActivity.this)};
                            builder[0].setTitle("file name");

                            // Set up the input
                            final EditText input = new EditText(getApplicationContext());
                            // Specify the type of input expected
                            input.setInputType(InputType.TYPE_CLASS_TEXT);
                            input.setTextColor(Color.BLACK);
                            builder[0].setView(input);

                            // Set up the buttons
                            builder[0].setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    m_Text[0] = input.getText().toString();
                                    // Example: directory /sdcard/proj and name app.js give the new
                                    // source /sdcard/proj/app.js.
                                    m_Text[1] = directory.getAbsolutePath() + '/' + m_Text[0];
                                    // Saved as FILE whatever the old type; for a script task,
                                    // saveFile also stores the new path in the database row
                                    // because the selected type is SCRIPT.
                                    if (saveFile(m_Text[1], Task.TaskType.FILE)) {
                                        ((Map<String, String>) spinner.getSelectedItem()).put("source", m_Text[1]);
                                        ((Map<String, String>) spinner.getSelectedItem()).put("name", m_Text[1]);
                                        ((SimpleAdapter)spinner.getAdapter()).notifyDataSetChanged();
                                        // file type should be changed to normal one.
                                        final Task.TaskType underlyingType = (taskType == Task.TaskType.TMPFILE || taskType == Task.TaskType.SCRIPT) ? Task.TaskType.FILE : taskType;
                                        ((Map<String, String>) spinner.getSelectedItem()).put("type", String.valueOf(underlyingType.getValue()));

                                        if (mIsBound) {
                                            Bundle bundle = new Bundle();
                                            bundle.putLong("id", taskId);
                                            bundle.putSerializable("type", underlyingType);
                                            bundle.putString("source", ((Map<String,String>)spinner.getSelectedItem()).get("source"));
                                            // Only a script gets a new name, the file path, sent
                                            // to the service; the spinner item's name was already
                                            // changed above for every type.
                                            if (taskType == Task.TaskType.SCRIPT) {
                                                bundle.putString("name", ((Map<String,String>)spinner.getSelectedItem()).get("source"));
                                            }
                                            Message msg = Message.obtain(null, MessengerService.MSG_UPDATE_TASK);
                                            msg.replyTo = mMessenger;
                                            msg.setData(bundle);
                                            try {
                                                mService.send(msg);
                                            } catch (RemoteException e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            Snackbar.make(rootView, "Service is not ready", Snackbar.LENGTH_LONG)
                                                    .setAction("Action", null).show();
                                        }
                                    }
                                }
                            });
                            builder[0].setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });

                            // The dialog is shown first, then the input gets focus and the
                            // keyboard is forced open so the name can be typed at once.
                            builder[0].show();
                            // set focus to input
                            input.requestFocus();
                            // force show keyboard
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                        } else {
                            // Any other type, such as an npm task, reaching save as ends here.
                            throw new AssertionError("unknown task type.");
                        }
                    }
                });
                fileDialog.setSelectDirectoryOption(true);
                fileDialog.showDialog();
            }
            // Logged when the directory dialog has been shown, whether or not the user finishes
            // the save.
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "file");
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "saveAs");
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "save as new file");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
            return true;
        }
        else if (id == R.id.npm_install_global) {
            // The typed name is passed as one argument to npm install -g, so text with spaces
            // stays a single argument.
            final AlertDialog.Builder[] builder = {new AlertDialog.Builder(this)};
            builder[0].setTitle("npm install -g <libraryName>");

            // Set up the input
            final EditText input = new EditText(this);
            // Specify the type of input expected
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            builder[0].setView(input);

            // Set up the buttons
            builder[0].setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    m_Text[0] = input.getText().toString();
                    String[] args = {"install", "-g", m_Text[0]};
                    runNpm(new ArrayList<String>(Arrays.asList(args)), logbox);
                }
            });
            builder[0].setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder[0].show();
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "file");
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "npmInstallGlobal");
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "npm install global");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
            return true;
        }
        else if (id == R.id.npm_uninstall_global) {
            // Same flow as global install, but the typed name goes to npm uninstall -g.
            final AlertDialog.Builder[] builder = {new AlertDialog.Builder(this)};
            builder[0].setTitle("npm uninstall -g <libraryName>");

            // Set up the input
            final EditText input = new EditText(this);
            // Specify the type of input expected
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            builder[0].setView(input);

            // Set up the buttons
            builder[0].setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    m_Text[0] = input.getText().toString();
                    String[] args = {"uninstall", "-g", m_Text[0]};
                    runNpm(new ArrayList<String>(Arrays.asList(args)), logbox);
                }
            });
            builder[0].setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder[0].show();
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "file");
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "npmUninstallGlobal");
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "npm uninstall global");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
            return true;
        }
        else if (id == R.id.npm_command) {
            final AlertDialog.Builder[] builder = {new AlertDialog.Builder(this)};
            builder[0].setTitle("npm <command>");

            // Set up the input
            final EditText input = new EditText(this);
            // Specify the type of input expected
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            builder[0].setView(input);

            // Set up the buttons
            builder[0].setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    m_Text[0] = input.getText().toString();
                    // Splits on runs of whitespace: "install  lodash" gives ["install", "lodash"],
                    // while leading whitespace yields an empty first argument, as " list" gives
                    // ["", "list"].
                    String[] args = m_Text[0].split("\\s+");
                    runNpm(new ArrayList<String>(Arrays.asList(args)), logbox);
                }
            });
            builder[0].setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder[0].show();
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "file");
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "npmCommand");
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "npm command");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
        }
        else {
            // Items not handled here, such as home, go to the default handling.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * The framework needs a public no-argument constructor to re-create the fragment, which is
         * why the number is passed through arguments rather than a constructor.
         */
        public PlaceholderFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            // Stored in the arguments bundle so the number survives re-creation and is read back
            // in onCreateView.
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_task_file, container, false);
            TextView textView = (TextView) rootView.findViewById(R.id.section_label);
            // The label shows the spinner position plus one, formatted through the section_format
            // string.
            textView.setText(getString(R.string.section_format, getArguments().getInt(ARG_SECTION_NUMBER)));
            return rootView;
        }
    }

    /**
     * Spinner adapter over the task maps; closed rows come from SimpleAdapter's mapping of id and
     * name, and drop-down rows are inflated through the themed helper.
     */
    private static class MyAdapter extends SimpleAdapter implements ThemedSpinnerAdapter {
        private final ThemedSpinnerAdapter.Helper mDropDownHelper;

        public MyAdapter(Context context, List<Map<String, String>> data) {
            // The keys id and name are bound in order to text1 and text2 of the app's own
            // simple_list_item_2 layout, used for the closed spinner.
            super(context, data, R.layout.simple_list_item_2, new String[] {"id", "name"}, new int[] {R.id.text1, R.id.text2});
            mDropDownHelper = new ThemedSpinnerAdapter.Helper(context);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view;

            // Recycled rows are reused; new drop-down rows use the platform two-line layout
            // inflated with the helper's themed inflater.
            if (convertView == null) {
                // Inflate the drop down using the helper's LayoutInflater
                LayoutInflater inflater = mDropDownHelper.getDropDownViewInflater();
                view = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
            } else {
                view = convertView;
            }

            TextView idTextView = (TextView) view.findViewById(android.R.id.text1);
            TextView nameTextView = (TextView) view.findViewById(android.R.id.text2);

            // Both lines are set on every call, so a reused row never keeps the text of the task
            // it showed before.
            idTextView.setText(((Map<String, String>) getItem(position)).get("id"));
            nameTextView.setText(((Map<String, String>) getItem(position)).get("name"));

            return view;
        }

        @Override
        public Resources.Theme getDropDownViewTheme() {
            // Theme calls are passed to the helper so drop-down rows can follow the theme the
            // spinner sets.
            return mDropDownHelper.getDropDownViewTheme();
        }

        @Override
        public void setDropDownViewTheme(Resources.Theme theme) {
            mDropDownHelper.setDropDownViewTheme(theme);
        }

    }
}
