/*
 * The main screen starts and binds MessengerService, then mirrors the service's tasks as cards in
 * R.id.linearLayout. Button taps and the floating menu become request Messages such as
 * MSG_ADD_TASK or MSG_START_TASK, each sent with replyTo set to mMessenger. The service answers
 * through IncomingHandler, which calls addTask, updateTask, removeTask, taskStarted or stopTask to
 * change the cards. Drawer switches save flags in the "settings" SharedPreferences, and some of
 * them also broadcast lock or SSH commands. The options menu opens download and git clone dialogs
 * that do their work in AsyncTasks, and onDestroy unregisters from the service before unbinding.
 */
package io.tempage.dorynode;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

import jackpal.androidterm.Term;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutionException;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.ProgressMonitor;

/**
 * Implements the navigation listener so that onNavigationItemSelected, registered in onCreate,
 * handles taps on drawer items that are not switches.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Request code passed to requestPermissions by the add-file and add-directory buttons, and
     * matched again in onRequestPermissionsResult.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Both storage permissions are requested in one call. onRequestPermissionsResult looks only at
     * grantResults[0], which is the READ_EXTERNAL_STORAGE entry because of this order.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Only onBackPressed reads this flag. When it is true, Back sends the task to the background
     * instead of finishing the activity.
     */
    Boolean isServerRunning = false;
    /**
     * Messenger to the bound service. onServiceConnected sets it, and it is null after a
     * disconnect. Every send is guarded by mIsBound rather than by a null check.
     */
    Messenger mService = null;
    /**
     * Console output view: MSG_SET_VALUE appends one line to it and the MSG_REGISTER_CLIENT reply
     * clears it.
     */
    TextView mCallbackText;
    /**
     * True from onServiceConnected until onServiceDisconnected or onDestroy. Every button that
     * sends a request checks it, and shows a "service is not ready" snackbar instead when it is
     * false.
     */
    boolean mIsBound;
    /** True from bindService until unbindService, also while waiting for the connection. */
    boolean mShouldUnbind;
    /**
     * Analytics handle set in onCreate. Most button handlers log a SELECT_CONTENT event through it
     * after they act.
     */
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Created in onCreate. The reinstall menu item calls installNodejs(true) on it.
     */
    private InstallNodejs libNode;
    /**
     * Pull-to-refresh container. Its listener rebuilds the task list through refreshAllTasks.
     */
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /* broadcast receiver */
    private BroadcastReceiver mRuntimeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A connectivity change re-reads the device IP with Utils.getIPAddress(true) and
            // writes it into the drawer header, so the address shown follows network switches
            // while the activity lives.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
                View header = navigationView.getHeaderView(0);
                TextView tvIPAddress = (TextView) header.findViewById(R.id.ip);
                tvIPAddress.setText("ip : " + Utils.getIPAddress(true).toString());
            }
            /* SSH Server */
            else if (intent.getAction().equals("sshStarted")) {
                // pid falls back to 0 when the broadcast carries no "pid" extra, so the toast then
                // shows pid 0.
                int pid = intent.getIntExtra("pid", 0);
                Toast.makeText(getApplicationContext(), "ssh server started. pid : " + pid, Toast.LENGTH_SHORT).show();
            } else if (intent.getAction().equals("sshStopped")) {
                int pid = intent.getIntExtra("pid", 0);
                Toast.makeText(getApplicationContext(), "ssh server stopped. pid : " + pid, Toast.LENGTH_SHORT).show();
            } else if (intent.getAction().equals("sshFailed")) {
                // The error text comes from the broadcast's "error" extra and is shown on a second
                // line of the toast.
                String error = intent.getStringExtra("error");
                Toast.makeText(getApplicationContext(), "ssh server failed.\n" + error, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * 서비스에서 보내는 메세지를 받으려고 만든 Messenger
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    /**
     * 서비스에서 핸들러를 바인드하여 메세지를 받아 처리하는 핸들러.
     */
    class IncomingHandler extends Handler {
        /**
         * Runs on the main thread, so each task handler below may touch the card views directly.
         */
        @Override
        public void handleMessage(Message msg) {
            // MSG_TASK_ADDED to MSG_TASK_STOPPED carry a task Bundle keyed by "id". MSG_SET_VALUE
            // carries one console line under "stdout", and MSG_REGISTER_CLIENT clears the console.
            switch (msg.what) {
                case MessengerService.MSG_SET_VALUE:
                    Bundle data = msg.getData();
                    String consoleLog = data.getString("stdout");
                    // A newline is added after each message, so every MSG_SET_VALUE payload
                    // becomes its own console line.
                    mCallbackText.append(consoleLog + "\n");
                    break;
                case MessengerService.MSG_TASK_ADDED:
                    addTask(msg.getData());
                    break;
                case MessengerService.MSG_TASK_REMOVED:
                    removeTask(msg.getData());
                    break;
                case MessengerService.MSG_TASK_UPDATED:
                    updateTask(msg.getData());
                    break;
                case MessengerService.MSG_TASK_STARTED:
                    taskStarted(msg.getData());
                    break;
                case MessengerService.MSG_TASK_STOPPED:
                    stopTask(msg.getData());
                    break;
                case MessengerService.MSG_REGISTER_CLIENT:
                    mCallbackText.setText("");
                    break;
                // Message types not listed here go to Handler's default handling and change no UI.
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Finds the card whose hidden taskId text equals the id, then copies across only the fields
     * present in the bundle. For example, a bundle with id 42 and only "name" renames card "42"
     * and leaves its source alone. If no card matches, nothing in the list changes.
     */
    private void updateTask(Bundle data) {
        long taskId = data.getLong("id");
        // Bundle.getLong returns 0 when "id" is absent, so 0 counts as a missing id. The
        // AssertionError then propagates out of handleMessage.
        if (taskId == 0) throw new AssertionError("taskId is null");

        LinearLayout listView = (LinearLayout) findViewById(R.id.linearLayout);
        // Cards are matched by comparing text, because the id is stored as String.valueOf(long) in
        // each card. The scan is linear and stops at the first match.
        for (int j = 0; j < listView.getChildCount(); j++) {
            View v = listView.getChildAt(j);
            TextView textView = (TextView) v.findViewById(R.id.taskId);
            if (textView.getText().toString().equals(String.valueOf(taskId))) {

                if (data.containsKey("type")) {
                    // A card hidden by addTask becomes visible again only for FILE, DIRECTORY or
                    // TMPFILE types. A hidden SCRIPT card stays hidden even when updated.
                    if (v.getVisibility() != View.VISIBLE) {
                        if (data.getSerializable("type") == Task.TaskType.FILE || data.getSerializable("type") == Task.TaskType.DIRECTORY || data.getSerializable("type") == Task.TaskType.TMPFILE) {
                            v.setVisibility(View.VISIBLE);
                        }
                    }
                }

                if (data.containsKey("source")) {
                    TextView tvSource = (TextView) v.findViewById(R.id.source);
                    tvSource.setText(data.getString("source"));
                }

                if (data.containsKey("name")) {
                    TextView tvName = (TextView) v.findViewById(R.id.name);
                    tvName.setText(data.getString("name"));
                }
                return;
            }
        }

        if (data.containsKey("type")) {
            if (data.getSerializable("type") == Task.TaskType.NPM) {

            } else if (data.getSerializable("type") == Task.TaskType.SCRIPT) {

            }
        }
    }

    /**
     * Removes the first card whose taskId text matches the id. Later cards with the same id, if
     * any, remain in the list.
     */
    private void removeTask(Bundle data) {
        long taskId = data.getLong("id");
        if (taskId == 0) throw new AssertionError("taskId is null");

        LinearLayout listView = (LinearLayout) findViewById(R.id.linearLayout);
        for (int j = 0; j < listView.getChildCount(); j++) {
            View v = listView.getChildAt(j);
            TextView textView = (TextView) v.findViewById(R.id.taskId);
            if (textView.getText().toString().equals(String.valueOf(taskId))) {
                // The return right after removeView matters: it stops the loop before a shifted
                // child index is read.
                listView.removeView(v);
                return;
            }
        }

        if (data.containsKey("type")) {
            if (data.getSerializable("type") == Task.TaskType.NPM) {

            } else if (data.getSerializable("type") == Task.TaskType.SCRIPT) {

            }
        }
    }

    /**
     * Sets a card's buttons to the running state: Start off, Stop on. This is the same pair
     * addTask sets when isRunning is true.
     */
    private void taskStarted(Bundle data) {
        final long taskId = data.getLong("id");
        if (taskId == 0) throw new AssertionError("taskId is null");
        LinearLayout listView = (LinearLayout) findViewById(R.id.linearLayout);
        // An empty list ends the call here. The type checks further down are not reached in that
        // case.
        if (listView.getChildCount() == 0) return;

        for (int j = 0; j < listView.getChildCount(); j++) {
            View v = listView.getChildAt(j);
            TextView textView = (TextView) v.findViewById(R.id.taskId);

            if (textView.getText().toString().equals(String.valueOf(taskId))) {
                v.findViewById(R.id.taskStart).setEnabled(false);
                v.findViewById(R.id.taskStop).setEnabled(true);
                return;
            }
        }

        if (data.containsKey("type")) {
            if (data.getSerializable("type") == Task.TaskType.NPM) {

            } else if (data.getSerializable("type") == Task.TaskType.SCRIPT) {

            }
        }
    }

    /**
     * Sets a card's buttons to the stopped state: Start on, Stop off. This mirrors taskStarted.
     */
    private void stopTask(Bundle data) {
        final long taskId = data.getLong("id");
        if (taskId == 0) throw new AssertionError("taskId is null");

        LinearLayout listView = (LinearLayout) findViewById(R.id.linearLayout);
        for (int j = 0; j < listView.getChildCount(); j++) {
            View v = listView.getChildAt(j);
            TextView textView = (TextView) v.findViewById(R.id.taskId);

            if (textView.getText().toString().equals(String.valueOf(taskId))) {
                v.findViewById(R.id.taskStart).setEnabled(true);
                v.findViewById(R.id.taskStop).setEnabled(false);
                return;
            }
        }

        if (data.containsKey("type")) {
            if (data.getSerializable("type") == Task.TaskType.NPM) {

            } else if (data.getSerializable("type") == Task.TaskType.SCRIPT) {

            }
        }

    }

    /**
     * TaskDashList의 데이터를 받아 addTaskList UI를 만드는 함수.
     */
    private void addTask(Bundle data) {
        // Builds one card from a MSG_TASK_ADDED bundle, wires its six buttons, and appends it
        // unless the type is NPM. Optionally it also opens the task's file editor. Its keys are
        // id, type, name, source, isRunning, openFile and startOnOpen, and the last three default
        // to false.
        final long taskId = data.getLong("id");
        if (taskId == 0) throw new AssertionError("taskId is null");

        // Bundle.get returns null when "type" is missing, so type can be null. A null type is not
        // NPM, so the card is still added.
        Task.TaskType type = (Task.TaskType) data.get("type");

        LinearLayout listView = (LinearLayout) findViewById(R.id.linearLayout);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent. The card gets attached only through listView.addView further
        // down.
        View v = inflater.inflate(R.layout.card_task_dash_list, null);

        //태스트 아이디 :텍스트
        TextView tvTaskId = (TextView) v.findViewById(R.id.taskId);
        // This text is the key that updateTask, removeTask, taskStarted and stopTask match on, so
        // it must stay the plain decimal form of the id.
        tvTaskId.setText(String.valueOf(data.getLong("id")));

        //태스트 이름 :텍스트
        TextView tvName = (TextView) v.findViewById(R.id.name);
        // An absent name shows as an empty string.
        tvName.setText(data.getString("name", ""));
        //태스트 주소 :텍스트
        TextView tvSource = (TextView) v.findViewById(R.id.source);
        tvSource.setText(data.getString("source"));

        // getBoolean returns false when isRunning is absent, so a new card starts with Start
        // enabled and Stop disabled.
        v.findViewById(R.id.taskStart).setEnabled(!data.getBoolean("isRunning"));
        v.findViewById(R.id.taskStop).setEnabled(data.getBoolean("isRunning"));

        // The listeners capture the final taskId, so each card keeps sending its own id even after
        // other cards are added or removed.
        v.findViewById(R.id.taskStart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsBound) {
                    Bundle data = new Bundle();
                    // The Start, Stop and Remove buttons only send requests (MSG_START_TASK,
                    // MSG_STOP_TASK and MSG_REMOVE_TASK). The row itself changes only when the
                    // service answers with MSG_TASK_STARTED, MSG_TASK_STOPPED or MSG_TASK_REMOVED.
                    data.putLong("id", taskId);

                    Message msg = Message.obtain(null, MessengerService.MSG_START_TASK);
                    // The card itself is not changed here. Its buttons switch only when the
                    // service answers with MSG_TASK_STARTED.
                    msg.replyTo = mMessenger;
                    msg.setData(data);
                    try {
                        mService.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else {
                    Snackbar.make(v, "service is not ready. please try again.", Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                }
                // The analytics event is logged whether or not the request was sent.
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "task");
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "startInMain");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "start a task in MainActivity");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
        });

        v.findViewById(R.id.taskStop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsBound) {
                    Bundle data = new Bundle();
                    data.putLong("id", taskId);
                    // isUserEvent marks this stop as coming from the Stop button. The other stop
                    // paths in this file do not send this key.
                    data.putBoolean("isUserEvent", true);

                    Message msg = Message.obtain(null, MessengerService.MSG_STOP_TASK);
                    msg.replyTo = mMessenger;
                    msg.setData(data);
                    try {
                        mService.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else {
                    Snackbar.make(v, "service is not ready. please try again.", Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                }
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "task");
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "stopInMain");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "stop a task in MainActivity");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
        });

        v.findViewById(R.id.taskRemove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A confirmation dialog sits in front of the removal. setCancelable(false) means
                // only Yes or No can close it.
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage("Do you want to remove?")
                        .setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (mIsBound) {
                                    Bundle data = new Bundle();
                                    data.putLong("id", taskId);

                                    Message msg = Message.obtain(null, MessengerService.MSG_REMOVE_TASK);
                                    msg.replyTo = mMessenger;
                                    msg.setData(data);
                                    try {
                                        mService.send(msg);
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    // v here is the Remove button passed to the enclosing onClick,
                                    // so the snackbar anchors to that card's view.
                                    Snackbar.make(v, "service is not ready. please try again.", Snackbar.LENGTH_LONG)
                                                .setAction("Action", null).show();
                                }
                                Bundle bundle = new Bundle();
                                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "task");
                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "removeInMain");
                                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "remove a task in MainActivity");
                                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        v.findViewById(R.id.taskOpen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open, Log and Setting each start their activity with the task id in the "id"
                // extra. They do not depend on the service being bound.
                Intent intent = new Intent(getBaseContext(), TaskFileActivity.class);
                intent.putExtra("id", taskId);
                startActivity(intent);

                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "activity");
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "openFileInMain");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "open a task in MainActivity");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
        });

        v.findViewById(R.id.taskStdLog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), TaskLogActivity.class);
                intent.putExtra("id", taskId);
                startActivity(intent);

                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "activity");
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "openStdLogInMain");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "open the standard log in MainActivity");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
        });

        v.findViewById(R.id.taskSetting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), TaskSettingActivity.class);
                intent.putExtra("id", taskId);
                startActivity(intent);

                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "activity");
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "openTaskSettingInMain");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "open taskSetting in MainActivity");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
        });

        // A SCRIPT task that opens its editor gets a hidden card. The editor opened below is where
        // the user sees it, and updateTask does not reveal SCRIPT cards later.
        if (type == Task.TaskType.SCRIPT && data.getBoolean("openFile", false)) {
            v.setVisibility(View.GONE);
        }

        // NPM tasks never get a card, so the handlers that later look for their id find nothing
        // and leave the list alone.
        if (type != Task.TaskType.NPM) {
            listView.addView(v);
        }

        // openFile opens the editor as soon as the card exists. For example, the eval-script
        // button sends SCRIPT with openFile and startOnOpen both true, giving a hidden card plus
        // an editor started with startOnOpen true. The temp-file button sets openFile only, giving
        // a visible card and startOnOpen false.
        if (data.getBoolean("openFile", false)) {
            Intent intent = new Intent(getBaseContext(), TaskFileActivity.class);
            intent.putExtra("id", taskId);
            intent.putExtra("startOnOpen", data.getBoolean("startOnOpen", false));
            startActivity(intent);
        }
    }

    /**
     * 서비스에 연결해주는 함수.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        // mIsBound and mService are set before anything is sent, so that refreshAllTasks, called
        // last, sees the bound state. MSG_REGISTER_CLIENT goes first so the service already holds
        // mMessenger when the later requests arrive.
        public void onServiceConnected(ComponentName className, IBinder service) {
            mIsBound = true;
            mService = new Messenger(service);
            try {
                //서비스에서 해당 액티비티의 핸들러를 호출할 수 있도록 메세지를 보낸다.
                Message msg = Message.obtain(null, MessengerService.MSG_REGISTER_CLIENT);
                msg.replyTo = mMessenger;

                mService.send(msg);

                //서비스에서 이 액티비티 핸들러의 해시코드를 호출할 수 있도록 메세지를 보낸다.
                msg = Message.obtain(null, MessengerService.MSG_SET_VALUE, this.hashCode(), 0);
                mService.send(msg);

                // Clears the card list and asks the service to resend every task as
                // MSG_TASK_ADDED.
                refreshAllTasks();
            } catch (RemoteException e) {
                // In this case the service has crashed before we could even do anything with it
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mIsBound = false;
            mService = null;

            // Reconnecting starts the service again and binds a new connection. mShouldUnbind is
            // overwritten with the new bindService result.
            connectToService();
        }
    };

    /**
     * Starts the service before binding, so it keeps running after this activity unbinds. On
     * Android O and later a background start must use startForegroundService, and the service must
     * then call startForeground promptly.
     */
    private void connectToService() {
        //Service 생성
        Intent serviceintent = new Intent(MainActivity.this, MessengerService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceintent);
        } else {
            startService(serviceintent);
        }

        //서비스 Bind
        mShouldUnbind = bindService(new Intent(MainActivity.this, MessengerService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Only the storage request is handled. The click that asked for permission had already
     * returned, so the toast tells the user to tap again once access is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Access granted. please try again.", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Access denied to External Storage.", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * The list is cleared before the request goes out, and rows are rebuilt one by one from
     * MSG_TASK_ADDED replies. When not bound, the list stays empty.
     */
    private void refreshAllTasks() {
        LinearLayout listView = (LinearLayout) findViewById(R.id.linearLayout);
        // Clearing first means cards for tasks the service no longer reports disappear, and
        // replies can then append without creating duplicates.
        listView.removeAllViews();

        if (mIsBound) {
            Bundle data = new Bundle();
            // The refresh request carries an empty bundle. Only its what code and replyTo matter
            // to the service.
            Message msg = Message.obtain(null, MessengerService.MSG_REFRESH_ALL_TASK);
            msg.replyTo = mMessenger;
            msg.setData(data);
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 액티비티의 Create
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is enabled before setContentView, so the vector drawables in the inflated layouts
        // resolve through the compat loader.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.activity_main);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this.getApplicationContext());

        /* node.js 설치 */
        libNode = new InstallNodejs(this.getApplicationContext());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        View navigationHeader = navigationView.getHeaderView(0);
        TextView tvIPAddress = (TextView) navigationHeader.findViewById(R.id.ip);
        tvIPAddress.setTextIsSelectable(true);        // ip textview로 drag select가 가능하도록
        tvIPAddress.setFocusable(true);               // ^
        tvIPAddress.setFocusableInTouchMode(true);
        // The header shows the address at creation time. Connectivity broadcasts replace it later.
        tvIPAddress.setText("IP : " + Utils.getIPAddress(true).toString());

        TextView tvSshServerInfo = (TextView) navigationHeader.findViewById(R.id.id);
        // Fixed SSH connection hint shown in the drawer header.
        tvSshServerInfo.setText("ssh server. \nport : 2222, id : (any)");

        /* Broadcast Receiver */
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction("taskLog");
        /* SSH Server */
        intentFilter.addAction("sshStarted");
        intentFilter.addAction("sshStopped");
        intentFilter.addAction("sshFailed");
        // Registered here and unregistered in onDestroy. The IP and SSH status updates therefore
        // arrive only while this activity exists.
        registerReceiver(mRuntimeReceiver, intentFilter);

        /** Service 바인드하는 함수 */
        connectToService();

        // refreshAllTasks only sends a request, and the cards come back asynchronously. The
        // spinner is therefore stopped at once instead of waiting for the replies.
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        refreshAllTasks();
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }
        );

        final FrameLayout frameLayout = (FrameLayout) findViewById(R.id.frame_layout);
        // The overlay starts fully transparent. When the floating menu expands it becomes nearly
        // opaque (alpha 240 of 255), and its touch listener collapses the menu and returns true,
        // so that touch never reaches the cards below. Collapsing removes the listener and
        // restores transparency.
        frameLayout.getBackground().setAlpha(0);

        final com.getbase.floatingactionbutton.FloatingActionsMenu fabMenu =
                (com.getbase.floatingactionbutton.FloatingActionsMenu) findViewById(R.id.fab_menu);
        fabMenu.setOnFloatingActionsMenuUpdateListener(
                new com.getbase.floatingactionbutton.FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
                    @Override
                    public void onMenuExpanded() {
                        frameLayout.getBackground().setAlpha(240);
                        frameLayout.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                fabMenu.collapse();
                                return true;
                            }
                        });
                    }

                    @Override
                    public void onMenuCollapsed() {
                        frameLayout.getBackground().setAlpha(0);
                        frameLayout.setOnTouchListener(null);
                    }
                });
        final com.getbase.floatingactionbutton.FloatingActionButton fabAddFile =
                (com.getbase.floatingactionbutton.FloatingActionButton) findViewById(R.id.fab_add_file);
        // Flow for adding a file: collapse the menu, check that storage is mounted, check the
        // write permission, find the storage root, let the user pick a .js file, then send
        // MSG_ADD_TASK with type FILE and the file's absolute path.
        fabAddFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                fabMenu.collapse();
                /* 외부스토리지 접근가능 확인*/
                String state = "";
                // execute().get() runs the lookup on a worker thread but blocks until it returns.
                // If it is interrupted or fails, state stays "" and the not-ready snackbar below
                // is shown.
                try {
                    state = new AsyncTask<Void, Void, String>() {
                        @Override
                        protected String doInBackground(Void... params) {
                            return Environment.getExternalStorageState();
                        }
                    }.execute().get();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }

                if (!Environment.MEDIA_MOUNTED.equals(state)) {
                    Snackbar.make(v, "External Storage is not ready.", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    return;
                }

                /* 권한 체크 */
                if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    // We don't have permission so prompt the user
                    ActivityCompat.requestPermissions(
                            MainActivity.this,
                            PERMISSIONS_STORAGE,
                            REQUEST_EXTERNAL_STORAGE
                    );
                    // Without the permission the click ends here. onRequestPermissionsResult only
                    // reports the outcome, so the user has to tap the button again.
                    return;
                }

                // "/" is the fallback starting directory if the background lookup throws.
                File rootDir = new File("/");
                try {
                    rootDir = new AsyncTask<Void, Void, File>() {
                        @Override
                        protected File doInBackground(Void... params) {
                            return Environment.getExternalStorageDirectory();
                        }
                    }.execute().get();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }

                FileDialog fileDialog = new FileDialog(MainActivity.this, rootDir, ".js");
                fileDialog.addFileListener(new FileDialog.FileSelectedListener() {
                    public void fileSelected(File file) {
                        // mIsBound is checked when the user picks the file, not when the dialog
                        // opened, so a connection lost in between produces the snackbar.
                        if (mIsBound) {
                            Bundle data = new Bundle();
                            data.putSerializable("type", Task.TaskType.FILE);
                            data.putString("source", file.getAbsolutePath());

                            Message msg = Message.obtain(null, MessengerService.MSG_ADD_TASK);
                            msg.replyTo = mMessenger;
                            msg.setData(data);
                            try {
                                mService.send(msg);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Snackbar.make(v, "Service is not ready", Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                        }
                    }
                });
                fileDialog.showDialog();

                // The analytics event is logged when the dialog opens, even if the user later
                // cancels it.
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "task");
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "addFileInMain");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "add a file in MainActivity");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
        });

        final com.getbase.floatingactionbutton.FloatingActionButton fabAddDirectory =
                (com.getbase.floatingactionbutton.FloatingActionButton) findViewById(R.id.fab_add_directory);
        // Same flow as adding a file, except that the storage lookups run directly on the main
        // thread and the dialog is switched to choosing directories. The task is sent as type
        // DIRECTORY.
        fabAddDirectory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                fabMenu.collapse();
                /* 외부스토리지 접근가능 확인*/
                String state = Environment.getExternalStorageState();
                if (!Environment.MEDIA_MOUNTED.equals(state)) {
                    Snackbar.make(v, "External Storage is not ready.", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    return;
                }

                /* 권한 체크 */
                if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    // We don't have permission so prompt the user
                    ActivityCompat.requestPermissions(
                            MainActivity.this,
                            PERMISSIONS_STORAGE,
                            REQUEST_EXTERNAL_STORAGE
                    );
                    return;
                }

                /* 외부 스토리지 접근 */
                File rootDir = Environment.getExternalStorageDirectory();

                FileDialog fileDialog = new FileDialog(MainActivity.this, rootDir);
                fileDialog.addDirectoryListener(new FileDialog.DirectorySelectedListener() {
                    public void directorySelected(File directory) {
                        if (mIsBound) {
                            Bundle data = new Bundle();
                            data.putSerializable("type", Task.TaskType.DIRECTORY);
                            data.putString("source", directory.getAbsolutePath());

                            Message msg = Message.obtain(null, MessengerService.MSG_ADD_TASK);
                            msg.replyTo = mMessenger;
                            msg.setData(data);
                            try {
                                mService.send(msg);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Snackbar.make(v, "Service is not ready", Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                        }

                    }
                });
                fileDialog.setSelectDirectoryOption(true);
                fileDialog.showDialog();

                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "task");
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "addDirectoryInMain");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "add a directory in MainActivity");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
        });

        final com.getbase.floatingactionbutton.FloatingActionButton fabTmpfile =
                (com.getbase.floatingactionbutton.FloatingActionButton) findViewById(R.id.fab_tmp_file);
        fabTmpfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                fabMenu.collapse();

                // This work runs on a new thread so that creating the file does not block the main
                // thread. It checks mIsBound from that thread.
                Thread requestThread = new Thread(new Runnable() {
                    public void run() {
                        if (mIsBound) {
                            File tempDir = getApplicationContext().getCacheDir();
                            File tempFile;
                            try {
                                // createTempFile adds a unique part between "dory-" and ".js", so
                                // each tap creates a new file in the app cache directory.
                                // deleteOnExit removes it only if the VM shuts down normally.
                                tempFile = File.createTempFile("dory-", ".js", tempDir);
                                tempFile.deleteOnExit();
                            } catch (IOException e) {
                                e.printStackTrace();
                                Snackbar.make(v, "unable to create a temp file", Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();
                                return;
                            }
                            Bundle data = new Bundle();
                            data.putSerializable("type", Task.TaskType.TMPFILE);
                            // openFile asks addTask to open the editor for this task when it comes
                            // back in a MSG_TASK_ADDED message.
                            data.putBoolean("openFile", true);
                            data.putString("source", tempFile.getAbsolutePath());

                            Message msg = Message.obtain(null, MessengerService.MSG_ADD_TASK);
                            msg.replyTo = mMessenger;
                            msg.setData(data);
                            try {
                                mService.send(msg);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Snackbar.make(v, "Service is not ready", Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                        }
                    }
                });
                requestThread.start();

                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "task");
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "addTmpfileInMain");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "add a tmpfile in MainActivity");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
        });

        final com.getbase.floatingactionbutton.FloatingActionButton fabEvalScript =
                (com.getbase.floatingactionbutton.FloatingActionButton) findViewById(R.id.fab_eval_script);
        // Adds a SCRIPT task whose initial source is "1+2". openFile and startOnOpen make addTask
        // open the editor with the script set to start.
        fabEvalScript.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                fabMenu.collapse();
                /* service에서 처리*/
                if (mIsBound) {
                    Bundle data = new Bundle();
                    data.putSerializable("type", Task.TaskType.SCRIPT);
                    data.putBoolean("openFile", true);
                    data.putString("source", "1+2");
                    data.putBoolean("startOnOpen", true);

                    Message msg = Message.obtain(null, MessengerService.MSG_ADD_TASK);
                    msg.replyTo = mMessenger;
                    msg.setData(data);
                    try {
                        mService.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else {
                    Snackbar.make(v, "Service is not ready", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }

                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "task");
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "addScriptInMain");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "add a script in MainActivity");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
        });

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        // syncState matches the toolbar's drawer icon to the drawer's current open or closed
        // state.
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        {
            // Each drawer switch follows the same pattern. The SwitchCompat is the menu item's
            // action view, and its change listener saves the flag with commit(). Tapping the item
            // row toggles the switch, which fires that same listener, so both ways of changing it
            // are saved.
            final SwitchCompat startOnBoot = (SwitchCompat) navigationView.getMenu().findItem(R.id.startOnBoot).getActionView();
            startOnBoot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("startOnBoot", isChecked);
                    // commit() writes synchronously on the main thread and returns whether the
                    // write succeeded. The result is not checked.
                    editor.commit();
                }
            });
            navigationView.getMenu().findItem(R.id.startOnBoot).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    startOnBoot.toggle();
                    return true;
                }
            });
        }

        {
            final SwitchCompat startOnUpdate = (SwitchCompat) navigationView.getMenu().findItem(R.id.startOnUpdate).getActionView();
            startOnUpdate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("startOnUpdate", isChecked);
                    editor.commit();
                }
            });
            navigationView.getMenu().findItem(R.id.startOnUpdate).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    startOnUpdate.toggle();
                    return true;
                }
            });
        }

        {
            final SwitchCompat wifiLock = (SwitchCompat) navigationView.getMenu().findItem(R.id.wifiLock).getActionView();
            wifiLock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The lock command is broadcast before the flag is saved. Each change
                    // therefore both acts at once and is remembered for the next launch.
                    sendBroadcast(new Intent(isChecked ? "WIFI_LOCK_ON" : "WIFI_LOCK_OFF"));

                    SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("wifiLock", isChecked);
                    editor.commit();
                }
            });
            navigationView.getMenu().findItem(R.id.wifiLock).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    wifiLock.toggle();
                    return true;
                }
            });
        }

        {
            final SwitchCompat wakeLock = (SwitchCompat) navigationView.getMenu().findItem(R.id.wakeLock).getActionView();
            wakeLock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    sendBroadcast(new Intent(isChecked ? "WAKE_LOCK_ON" : "WAKE_LOCK_OFF"));

                    SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("wakeLock", isChecked);
                    editor.commit();
                }
            });
            navigationView.getMenu().findItem(R.id.wakeLock).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    wakeLock.toggle();
                    return true;
                }
            });
        }

        {
            final SwitchCompat sshServerStartOnBoot = (SwitchCompat) navigationView.getMenu().findItem(R.id.sshServerStartOnBoot).getActionView();
            sshServerStartOnBoot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("sshServerStartOnBoot", isChecked);
                    editor.commit();
                }
            });
            navigationView.getMenu().findItem(R.id.sshServerStartOnBoot).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    sshServerStartOnBoot.toggle();
                    return true;
                }
            });
        }

        {
            // The SSH server switch only broadcasts SSH_SERVER_ON or SSH_SERVER_OFF. It saves no
            // flag, so the restore step below does not include it and it starts unchecked.
            final SwitchCompat sshServer = (SwitchCompat) navigationView.getMenu().findItem(R.id.sshServer).getActionView();
            sshServer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    sendBroadcast(new Intent(isChecked ? "SSH_SERVER_ON" : "SSH_SERVER_OFF"));

                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ssh");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "sshServerStartStop");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Start/Stop in MainActivity");
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                }
            });
            navigationView.getMenu().findItem(R.id.sshServer).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    sshServer.toggle();
                    return true;
                }
            });
        }


        /* check state*/
        final SwitchCompat startOnBoot = (SwitchCompat) navigationView.getMenu().findItem(R.id.startOnBoot).getActionView();
        final SwitchCompat startOnUpdate = (SwitchCompat) navigationView.getMenu().findItem(R.id.startOnUpdate).getActionView();
        final SwitchCompat wifiLock = (SwitchCompat) navigationView.getMenu().findItem(R.id.wifiLock).getActionView();
        final SwitchCompat wakeLock = (SwitchCompat) navigationView.getMenu().findItem(R.id.wakeLock).getActionView();
        final SwitchCompat sshServerStartOnBoot = (SwitchCompat) navigationView.getMenu().findItem(R.id.sshServerStartOnBoot).getActionView();
        // Views are only changed on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Missing keys read as false. setChecked fires a switch's listener only when the
                // state actually changes. So a saved wifiLock of true broadcasts WIFI_LOCK_ON
                // again and rewrites the flag, while false values fire nothing.
                SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
                startOnBoot.setChecked(settings.getBoolean("startOnBoot", false));
                startOnUpdate.setChecked(settings.getBoolean("startOnUpdate", false));
                wifiLock.setChecked(settings.getBoolean("wifiLock", false));
                wakeLock.setChecked(settings.getBoolean("wakeLock", false));
                sshServerStartOnBoot.setChecked(settings.getBoolean("sshServerStartOnBoot", false));
            }
        });

        TextView tvOpensource = (TextView) findViewById(R.id.opensource);
        tvOpensource.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent updateActivityIntent = new Intent(getBaseContext(), OpensourceActivity.class);
                startActivity(updateActivityIntent);
            }
        });
    }

    /**
     * 실행중이던 액티비티가 종료될 때 호출되는 함수
     */
    @Override
    protected void onDestroy() {
        // MSG_UNREGISTER_CLIENT is sent before unbinding so the service can drop this activity's
        // Messenger. After unbindService, mService must not be used.
        if (mShouldUnbind) {
            // If we have received the service, and hence registered with it, then now is the time to unregister.
            if (mService != null) {
                try {
                    Message msg = Message.obtain(null, MessengerService.MSG_UNREGISTER_CLIENT);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } catch (RemoteException e) {
                    // There is nothing special we need to do if the service has crashed.
                }
            }
            // Detach our existing connection.
            unbindService(mConnection);
            // Both flags are reset so no code later treats the released connection as usable.
            mIsBound = false;
            mShouldUnbind = false;
        }

        // This broadcast goes out on every destroy, whether or not the activity was bound.
        sendBroadcast(new Intent("MainActivityOnDestory"));

        /* unregister receiver */
        unregisterReceiver(mRuntimeReceiver);

        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Back is handled in priority order: close an open drawer, else collapse an expanded floating
     * menu, else move the task to the background if isServerRunning is set, else finish normally.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        final com.getbase.floatingactionbutton.FloatingActionsMenu fabMenu =
                (com.getbase.floatingactionbutton.FloatingActionsMenu) findViewById(R.id.fab_menu);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (fabMenu.isExpanded()) {
            fabMenu.collapse();
        } else {
            if (isServerRunning) {
                moveTaskToBack(true);
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if (id == R.id.reinstall_settings) {
            // Passes true to installNodejs on the helper created in onCreate.
            libNode.installNodejs(true);
            return true;
        }

        if (id == R.id.action_task_log) {
            Intent intent = new Intent(getBaseContext(), TaskLogActivity.class);
            startActivity(intent);

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "activity");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "openTaskLogInMain");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "open task log in MainActivity");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            return true;
        }

        if (id == R.id.action_doc_api) {
            Intent intent = new Intent(getBaseContext(), DocApiActivity.class);
            startActivity(intent);

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "activity");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "openDocApiInMain");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "open api doc in MainActivity");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            return true;
        }

        if (id == R.id.action_shell) {
            Intent i = new Intent(this, Term.class);
            // FLAG_ACTIVITY_NEW_TASK starts the terminal in a separate task from this activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "activity");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "openShellInMain");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "open shell in MainActivity");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        } else if (id == R.id.action_settings) {
            Intent intent = new Intent(getBaseContext(), SettingsActivity.class);
            startActivity(intent);

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "activity");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "openSettingsInMain");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "open settings in MainActivity");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            return true;
        } else if (id == R.id.action_download_file) {
            // Unlike the add-file buttons, this path does not ask for the permission. It only
            // shows a toast and keeps the menu event consumed.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Access denied to External Storage.", Toast.LENGTH_SHORT).show();
                return true;
            }

            View view = getLayoutInflater().inflate(R.layout.dialog_download_file, null);
            // The OK button gets a null listener here and its real listener in onShow. An
            // AlertDialog button set that way stays open after a click, so the dialog closes only
            // after a successful download.
            final AlertDialog dialog = new AlertDialog.Builder(this)
                    .setView(view)
                    .setTitle(R.string.download_file)
                    .setPositiveButton(android.R.string.ok, null)
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();

            final EditText edtUrl = (EditText) view.findViewById(R.id.url);
            final EditText edtPath = (EditText) view.findViewById(R.id.path);
            final EditText edtFileName = (EditText) view.findViewById(R.id.fileName);
            final RadioGroup grpPathType = (RadioGroup) view.findViewById(R.id.pathType);
            final RadioButton optAppfiles = (RadioButton) view.findViewById(R.id.appfiles);
            final RadioButton optSdcard = (RadioButton) view.findViewById(R.id.sdcard);
            final CheckBox chkExecutable = (CheckBox) view.findViewById(R.id.executable);
            final CheckBox chkOverwrite = (CheckBox) view.findViewById(R.id.overwrite);

            final TextView tvProgress = (TextView) view.findViewById(R.id.progress);
            final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.loading);

            // The App files choice points at the files directory's bin folder and allows the
            // executable box. The sdcard choice points at the external storage root and forces the
            // executable box off.
            grpPathType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    switch (i) {
                        case R.id.appfiles:
                            edtPath.setText(getFilesDir().getAbsolutePath() + "/bin/");
                            chkExecutable.setEnabled(true);
                            break;
                        case R.id.sdcard:
                            edtPath.setText(Environment.getExternalStorageDirectory().getAbsolutePath() + "/");
                            chkExecutable.setChecked(false);
                            chkExecutable.setEnabled(false);
                            break;
                    }
                }
            });
            // The radio listener is registered first, so this setChecked call triggers it and
            // fills in the sdcard path.
            optSdcard.setChecked(true);

            edtUrl.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                // The file name follows the URL's last path segment. For example, a URL whose path
                // ends in /dist/tool.tar fills in tool.tar. Parse errors are logged and leave the
                // name unchanged.
                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        String url = edtUrl.getText().toString();
                        String filename = Uri.parse(url).getLastPathSegment();
                        edtFileName.setText(filename);
                    } catch (Exception e) {
                        Dory.e(e.getMessage());
                    }
                }
            });

            // The URL field is prefilled from the clipboard. An empty clipboard makes getText
            // return null, and the resulting exception is swallowed, so the dialog opens with an
            // empty URL.
            try {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                Uri uri = Uri.parse(clipboard.getText().toString());
                edtUrl.setText(clipboard.getText());
            } catch (Exception e) {
                ;
            }

            ImageButton btnOpenDirectory = (ImageButton) view.findViewById(R.id.btnOpenDirectory);
            btnOpenDirectory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    File rootDir = Environment.getExternalStorageDirectory();
                    // The directory browser starts in the files directory when App files is
                    // selected, and at the external storage root otherwise.
                    File dir = optAppfiles.isChecked() ? getFilesDir() : rootDir;

                    FileDialog fileDialog = new FileDialog(MainActivity.this, dir);
                    fileDialog.addDirectoryListener(new FileDialog.DirectorySelectedListener() {
                        public void directorySelected(File directory) {
                            edtPath.setText(directory.getAbsolutePath());
                        }
                    });
                    fileDialog.setSelectDirectoryOption(true);
                    fileDialog.showDialog();
                }
            });

            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    Button button = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                final String url = edtUrl.getText().toString();
                                // The path and the name are always joined with "/". For example,
                                // "/storage/emulated/0/" and "a.js" give
                                // "/storage/emulated/0//a.js", and java.io.File treats the
                                // repeated separator as one.
                                final String filepath = edtPath.getText().toString() + "/" + edtFileName.getText().toString();
                                final Boolean executable = chkExecutable.isChecked();
                                // An existing file is replaced only when overwrite is ticked.
                                if (!chkOverwrite.isChecked() && new File(filepath).exists()) {
                                    Snackbar.make(v, "file already exists", Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();
                                    return;
                                }

                                // onPreExecute, onProgressUpdate and onPostExecute run on the main
                                // thread. doInBackground runs on a worker thread and uses the
                                // final copies of url, filepath and executable taken above.
                                AsyncTask<Void, Integer, Boolean> downloadFile = new AsyncTask<Void, Integer, Boolean>() {
                                    @Override
                                    protected void onPreExecute() {
                                        progressBar.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    protected void onProgressUpdate(Integer... progress) {
                                        tvProgress.setText(progress[0] + "/100");
                                    }

                                    @Override
                                    protected Boolean doInBackground(Void... params) {
                                        OutputStream output = null;
                                        HttpURLConnection connection = null;
                                        InputStream input = null;
                                        try {
                                            URL u = new URL(url);
                                            connection = (HttpURLConnection) u.openConnection();
                                            connection.connect();
                                            // Any status other than 200 becomes an exception whose
                                            // message holds the code and reason. The catch below
                                            // turns it into a false result.
                                            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                                                throw new Exception(connection.getResponseCode() + " " + connection.getResponseMessage());
                                            // getContentLength returns -1 when the length is
                                            // unknown.
                                            int fileSize = connection.getContentLength();

                                            input = connection.getInputStream();
                                            output = new FileOutputStream(filepath);
                                            byte data[] = new byte[4096];
                                            long total = 0;
                                            int count;
                                            // Reads in 4096-byte chunks until read returns -1 at
                                            // end of stream.
                                            while ((count = input.read(data)) != -1) {
                                                // A cancelled task returns null. AsyncTask then
                                                // calls onCancelled instead of onPostExecute, so the
                                                // progress bar is left as it was.
                                                if (this.isCancelled()) {
                                                    input.close();
                                                    return null;
                                                }
                                                total += count;
                                                // Progress is published only when the size is known.
                                                // total is a long, so total * 100 cannot overflow:
                                                // for a 2,000,000-byte file, 500,000 bytes read
                                                // gives 25, shown as "25/100".
                                                if (fileSize > 0) // only if total length is known
                                                    publishProgress((int) (total * 100 / fileSize));
                                                output.write(data, 0, count);
                                            }
                                        } catch (Exception e) {
                                            Snackbar.make(v, e.getMessage(), Snackbar.LENGTH_LONG)
                                                    .setAction("Action", null).show();
                                            Dory.e(e.getStackTrace().toString());
                                            return false;
                                        } finally {
                                            try {
                                                if (output != null)
                                                    output.close();
                                                if (input != null)
                                                    input.close();
                                            } catch (IOException ignored) {
                                            }

                                            if (connection != null)
                                                connection.disconnect();
                                        }

                                        // The executable bit is set only after a complete
                                        // download, and only when the box was ticked, which the
                                        // App files choice allows.
                                        if (executable) {
                                            try {
                                                new File(filepath).setExecutable(true);
                                            } catch (Exception e) {
                                                return false;
                                            }
                                        }
                                        return true;
                                    }

                                    @Override
                                    protected void onPostExecute(Boolean result) {
                                        progressBar.setVisibility(View.GONE);
                                        // On false the dialog stays open with the progress bar
                                        // hidden, so the user can edit the fields and tap OK
                                        // again.
                                        if (result) {
                                            Toast.makeText(MainActivity.this, "file downloaded", Toast.LENGTH_LONG).show();
                                            dialog.dismiss();
                                        }
                                    }
                                }.execute();
                            } catch (Exception e) {
                                Snackbar.make(v, e.getMessage(), Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();
                                Dory.e(e.getStackTrace().toString());
                            }
                        }
                    });
                }
            });

            dialog.show();

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "activity");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "openDownloadFileDialogInMain");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "open download file dialog in MainActivity");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        } else if (id == R.id.action_git_clone) {
            View view = getLayoutInflater().inflate(R.layout.dialog_git_clone, null);
            final AlertDialog dialog = new AlertDialog.Builder(this)
                    .setView(view)
                    .setTitle(R.string.git_clone)
                    .setPositiveButton(android.R.string.ok, null)
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();

            final EditText edtRepository = (EditText) view.findViewById(R.id.repository);
            final EditText edtDirectory = (EditText) view.findViewById(R.id.directory);
            final EditText edtSubDirectory = (EditText) view.findViewById(R.id.subDirectory);

            final TextView tvProgress = (TextView) view.findViewById(R.id.progress);
            final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.loading);

            // The clone target directory starts as "/sdcard". The folder picker replaces it with
            // an absolute path.
            edtDirectory.setText("/sdcard");

            edtRepository.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        String url = edtRepository.getText().toString();
                        // The subdirectory name is the last path segment with its final extension
                        // cut off. For example, "repo.git" gives "repo", and "a.b.git" gives "a.b"
                        // because lastIndexOf finds the last dot.
                        String filename = Uri.parse(url).getLastPathSegment();
                        if (filename.contains(".")) {
                            filename = filename.substring(0, filename.lastIndexOf('.'));
                        }
                        edtSubDirectory.setText(filename);
                    } catch (Exception e) {
                        Dory.e(e.getMessage());
                    }
                }
            });
            // Prefilled from the clipboard like the download dialog. Any failure leaves the
            // repository field empty.
            try {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                Uri uri = Uri.parse(clipboard.getText().toString());
                edtRepository.setText(clipboard.getText());
            } catch (Exception e) {
                ;
            }

            ImageButton btnOpenDirectory = (ImageButton) view.findViewById(R.id.btnOpenDirectory);
            btnOpenDirectory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    File rootDir = Environment.getExternalStorageDirectory();

                    FileDialog fileDialog = new FileDialog(MainActivity.this, rootDir);
                    fileDialog.addDirectoryListener(new FileDialog.DirectorySelectedListener() {
                        public void directorySelected(File directory) {
                            edtDirectory.setText(directory.getAbsolutePath());
                        }
                    });
                    fileDialog.setSelectDirectoryOption(true);
                    fileDialog.showDialog();
                }
            });

            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    Button button = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                final String repositoryPath = edtRepository.getText().toString();
                                // The clone goes into the chosen directory plus the derived
                                // subdirectory name, joined with "/".
                                final String filepath = edtDirectory.getText().toString() + "/" + edtSubDirectory.getText().toString();

                                AsyncTask<Void, String, Boolean> gitClone = new AsyncTask<Void, String, Boolean>() {
                                    // This bundle is shared between the clone's worker thread,
                                    // which writes through the ProgressMonitor, and the main
                                    // thread, which reads it in onProgressUpdate. Both sides lock
                                    // on it.
                                    Bundle bundle = new Bundle();

                                    @Override
                                    protected void onPreExecute() {
                                        progressBar.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    protected void onProgressUpdate(String... progress) {
                                        String result;
                                        synchronized (bundle) {
                                            // Shows "title count/total", for example "Receiving
                                            // objects 120/480" after updates totalling 120 within
                                            // a task of 480 units.
                                            result = bundle.getString("title") + " " + bundle.getInt("count") + "/" + bundle.getInt("totalWork");
                                        }
                                        Dory.i(result);
                                        tvProgress.setText(result);
                                    }

                                    @Override
                                    protected Boolean doInBackground(Void... params) {
                                        try {
                                            // call() performs the whole clone. close() releases
                                            // the Git object it returns, and any failure goes to
                                            // the catch.
                                            Git.cloneRepository()
                                                    .setURI(repositoryPath)
                                                    .setDirectory(new File(filepath))
                                                    .setProgressMonitor(new ProgressMonitor() {
                                                        @Override
                                                        public void start(int totalTasks) {
                                                        }

                                                        @Override
                                                        public void beginTask(String title, int totalWork) {
                                                            // publishProgress carries no values.
                                                            // onProgressUpdate reads the title, count and total
                                                            // from this shared bundle instead, under its lock.
                                                            synchronized (bundle) {
                                                                bundle.putString("title", title);
                                                                bundle.putInt("totalWork", totalWork);
                                                                bundle.putInt("count", 0);
                                                            }
                                                            publishProgress();
                                                        }

                                                        @Override
                                                        public void update(int completed) {
                                                            // completed is the number of units done since the
                                                            // last call, so the display shows units done over
                                                            // totalWork.
                                                            synchronized (bundle) {
                                                                bundle.putInt("count", bundle.getInt("count", 0) + completed);
                                                            }
                                                            publishProgress();
                                                        }

                                                        @Override
                                                        public void endTask() {

                                                        }

                                                        @Override
                                                        public boolean isCancelled() {
                                                            // Always returning false means the clone cannot be
                                                            // stopped through the monitor once it has started.
                                                            return false;
                                                        }
                                                    })
                                                    .call()
                                                    .close();
                                        } catch (Exception e) {
                                            Snackbar.make(v, e.getMessage(), Snackbar.LENGTH_LONG)
                                                    .setAction("Action", null).show();
                                            Dory.e(e.getStackTrace().toString());
                                            return false;
                                        }
                                        return true;
                                    }

                                    @Override
                                    protected void onPostExecute(Boolean result) {
                                        progressBar.setVisibility(View.GONE);
                                        // A failed clone leaves the dialog open so the fields can
                                        // be corrected and retried.
                                        if (result) {
                                            Toast.makeText(MainActivity.this, "git cloned", Toast.LENGTH_LONG).show();
                                            dialog.dismiss();
                                        }
                                    }
                                }.execute();
                            } catch (Exception e) {
                                Snackbar.make(v, e.getMessage(), Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();
                                Dory.e(e.getStackTrace().toString());
                            }
                        }
                    });
                }
            });

            dialog.show();

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "activity");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "openGitCloneDialogInMain");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "open git clone dialog in MainActivity");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Asks for an SSH password. On OK, the text from Utils.bytesToHex(Utils.getHash(...)) of
        // the input replaces the doryauth file in the app home's .ssh directory, which mkdirs
        // creates first if missing. Write failures are only printed.
        if (id == R.id.sshServerPassword) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Password");

            final EditText input = new EditText(this);
            input.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_VARIATION_PASSWORD);
            builder.setView(input);
            /* 비밀번호 입력창에 포커스 */
            input.requestFocus();

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    try {
                        String str = Utils.bytesToHex(Utils.getHash(input.getText().toString()));

                        new File("/data/data/io.tempage.dorynode/app_HOME/.ssh").mkdirs();
                        File f = new File("/data/data/io.tempage.dorynode/app_HOME/.ssh", "doryauth");
                        // false opens the file for overwrite, so only the latest password result
                        // is kept.
                        FileOutputStream fos = new FileOutputStream(f, false);
                        try {
                            fos.write(str.getBytes());
                        } finally {
                            fos.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ssh");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "sshServerPassword");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "password in MainActivity");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }

        // The authorized_keys editor is loaded with the file's current lines, each ending in a
        // newline. If the read fails, for example because the file does not exist yet, the field
        // starts empty.
        if (id == R.id.sshServerAuthorisedKeys) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Authorised Keys");

            final EditText input = new EditText(this);
            input.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_FLAG_MULTI_LINE |
                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            File f = new File("/data/data/io.tempage.dorynode/app_HOME/.ssh", "authorized_keys");
            StringBuilder text = new StringBuilder();
            try {
                BufferedReader br = new BufferedReader(new FileReader(f));
                String line;
                while ((line = br.readLine()) != null) {
                    text.append(line);
                    text.append('\n');
                }
                br.close();
                input.setText(text.toString());
            } catch (IOException e) {
            }
            builder.setView(input);

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    try {
                        String str = input.getText().toString();

                        new File("/data/data/io.tempage.dorynode/app_HOME/.ssh").mkdirs();
                        File f = new File("/data/data/io.tempage.dorynode/app_HOME/.ssh", "authorized_keys");
                        // Saving replaces the whole authorized_keys file with the edited text.
                        // Clearing the field therefore leaves an empty file.
                        FileOutputStream fos = new FileOutputStream(f, false);
                        try {
                            fos.write(str.getBytes());
                        } finally {
                            fos.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ssh");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "sshServerAuthorisedKeys");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "authorisedKeys in MainActivity");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }

        // The drawer closes after any navigation item. Returning true shows the item as handled.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
}
