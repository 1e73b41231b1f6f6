/*
 * Lets the user pick a stored task from a spinner, shows its saved settings in a fragment, and
 * sends edited settings to MessengerService as a message. onCreate opens the tasks and TaskSetting
 * databases and reads the task list on a background thread. Only when that finishes does it fill
 * the spinner, preselect the task whose id came in the intent, and start and bind the service.
 * Selecting a task swaps in a fragment tagged with the task id, and reloadTaskSetting fills that
 * fragment's fields from the task row and from the JSON in its setting row. The save button reads
 * the same fields back into a Bundle for the service, and IncomingHandler shows a toast when the
 * service reports the task as saved.
 */
package io.tempage.dorynode;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.ThemedSpinnerAdapter;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class  TaskSettingActivity extends AppCompatActivity {

    /**
     * Opened on a background thread in onCreate and null until that work runs, which is why
     * onDestroy checks for null. reloadTaskSetting reads the selected task's row from it.
     */
    private SQLiteDatabase tasksDb;
    /**
     * Same lifecycle as tasksDb. Holds the TaskSetting rows whose data column carries the JSON
     * that reloadTaskSetting parses into the form.
     */
    private SQLiteDatabase taskSettingDb;
    private FirebaseAnalytics mFirebaseAnalytics;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private Spinner spinner;
    /**
     * Set true in onServiceConnected and false on disconnect or destroy. The save button sends
     * only while it is true; otherwise it shows a retry snackbar.
     */
    boolean mIsBound;
    /** True from bindService until unbindService, also while waiting for the connection. */
    boolean mShouldUnbind;
    /**
     * Client side of the service binder. It is null until onServiceConnected runs and is reset to
     * null when the connection drops.
     */
    Messenger mService = null;
    /**
     * Built during construction on the main thread, so its handler runs there, and every reply the
     * service sends through replyTo can show a toast directly.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    @Override
    protected void onDestroy() {
        // Both are opened in the background, which may not have run yet.
        if (tasksDb != null) tasksDb.close();
        if (taskSettingDb != null) taskSettingDb.close();

        // MSG_UNREGISTER_CLIENT carries the same replyTo that onServiceConnected registered, so
        // the pair matches. It is skipped when mService is still null because the connection never
        // completed.
        if (mShouldUnbind) {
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
            mIsBound = false;
            mShouldUnbind = false;
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_setting);

        //アナリティクスクライアントの取得
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());

        //スピナー
        spinner = findViewById(R.id.spinner);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Filled by doInBackground and read only by onPostExecute. AsyncTask runs onPostExecute
        // after the background work completes, so the list is complete before the spinner sees it.
        List<Map<String, String>> tasks= new ArrayList<>();

        //スピナーを操作するためのタスクマップを構築
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                //DB接続
                TasksDbHelper tasksDbHelper = new TasksDbHelper(getApplicationContext());
                // getWritableDatabase may create or upgrade the database file, which is why it
                // runs on the background thread.
                tasksDb = tasksDbHelper.getWritableDatabase();

                //DB接続
                TaskSettingDbHelper taskSettingDbHelper = new TaskSettingDbHelper(getApplicationContext());
                taskSettingDb = taskSettingDbHelper.getWritableDatabase();

                // distinct applies to the id and name pair, so one id stored under two names
                // yields two spinner entries.
                Cursor cr =  tasksDb.rawQuery( "SELECT distinct id,name FROM tasks", null);

                if( cr != null ){
                    // An empty table leaves the list empty. The spinner then has no entries, and
                    // the save button returns early.
                    if( cr.moveToFirst() ){
                        do {
                            String id = cr.getString(cr.getColumnIndex("id"));
                            String name = cr.getString(cr.getColumnIndex("name"));
                            Map<String, String> task = new HashMap<String, String>();
                            task.put("id", id);
                            task.put("name", name);
                            tasks.add(task);
                        } while (cr.moveToNext());
                    }
                    cr.close();
                }

                // Sorts ascending by ids parsed as long. For example, "10" and "3" give 10 - 3 =
                // 7, so "3" comes first, where a string comparison would put "10" first. An id
                // that is not a number throws NumberFormatException here.
                Collections.sort(tasks,new Comparator<Map<String, String>>() {
                    public int compare(Map<String, String> h1, Map<String, String> h2) {
                        return (int) (Long.valueOf(h1.get("id")) - Long.valueOf(h2.get("id")));
                    }
                });

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // The toolbar's context is passed so the adapter's drop-down helper is themed like
                // the toolbar.
                spinner.setAdapter(new MyAdapter(toolbar.getContext(),tasks));

                // インテントからidを取得して、スピナーを選択する
                if(getIntent().getLongExtra("id",0) != 0){
                    SimpleAdapter adapter = (SimpleAdapter)spinner.getAdapter();
                    for (int i=0; i<adapter.getCount();i++){
                        Map<String,String> map = (Map<String,String>)adapter.getItem(i);
                        if(Long.parseLong(map.get("id")) == getIntent().getLongExtra("id",0)){
                            spinner.setSelection(i);
                        }
                    }
                }

                //DBアクセスが終了したらサービスバインド
                connectToService();
            }
        }.execute();

        // Each selection, including the one the spinner reports once its adapter is set, replaces
        // the container fragment and then loads that task's settings into it.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selected item is one of the maps built in onCreate. Its id is parsed as long
                // and used both as the fragment tag and as the database query key.
                Map<String, String> task = (Map<String, String>) spinner.getSelectedItem();
                long taskId = Long.valueOf(task.get("id"));
                // The fragment is tagged with the task id as a string, and reloadTaskSetting and
                // the save button find it by that tag. The section number passed in is the spinner
                // position plus one, so position 0 gives 1.
                TaskSettingActivity.this.getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.container,PlaceholderFragment.newInstance(position + 1),String.valueOf(taskId))
                        .commit();

                // Fragment生成
                TaskSettingActivity.this.getSupportFragmentManager().executePendingTransactions();

                // Runs only after the pending transaction has been executed, because it looks up
                // the fragment by tag and reads its view immediately.
                reloadTaskSetting(taskId);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Validates the three numeric fields, collects the rest of the form and sends it to the
        // service, then logs an analytics event.
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no selection there is no tagged fragment to read from. This happens before
                // the adapter is set, or when there are no task rows.
                if(spinner.getSelectedItem() == null){
                    return;
                }

                Map<String, String> task = (Map<String, String>) spinner.getSelectedItem();
                long taskId = Long.valueOf(task.get("id"));

                // Reads from the fragment tagged with the selected id, the same view that
                // reloadTaskSetting filled.
                View rootView = TaskSettingActivity.this.getSupportFragmentManager()
                        .findFragmentByTag(String.valueOf(taskId))
                        .getView();

                SwitchCompat startOnBoot = rootView.findViewById(R.id.taskStartOnBoot);

                SwitchCompat taskRestart = rootView.findViewById(R.id.taskRestart);
                SwitchCompat taskTimeout = rootView.findViewById(R.id.taskTimeout);
                SwitchCompat taskLiveReload = rootView.findViewById(R.id.taskLiveReload);
                String taskLiveReloadDelay_ = ( (TextView) rootView.findViewById(R.id.taskLiveReloadDelay)).getText().toString();
                // Blank input counts as 0. Emptiness is tested on the trimmed text, but the
                // untrimmed text is parsed, so " 5" goes to the catch. A parse failure shows a
                // snackbar, focuses the field and returns before anything is sent or logged.
                long taskLiveReloadDelay = 0;
                if( ! taskLiveReloadDelay_.trim().isEmpty() ){
                    try {
                        taskLiveReloadDelay = Long.valueOf(taskLiveReloadDelay_);
                    }catch(Exception e){
                        Snackbar.make(view, "Enter only numbers", Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                        ( rootView.findViewById(R.id.taskLiveReloadDelay)).requestFocus();
                        return;
                    }
                }

                String taskName = ( (TextView) rootView.findViewById(R.id.taskName)).getText().toString();
                String taskNodeOption1 = ( (TextView) rootView.findViewById(R.id.taskNodeOption1)).getText().toString();
                String taskNodeOption2 = ( (TextView) rootView.findViewById(R.id.taskNodeOption2)).getText().toString();
                String taskArg1 = ( (TextView) rootView.findViewById(R.id.taskArg1)).getText().toString();
                String taskArg2 = ( (TextView) rootView.findViewById(R.id.taskArg2)).getText().toString();
                String taskEnvKey1 = ( (TextView) rootView.findViewById(R.id.taskEnvKey1)).getText().toString();
                String taskEnvValue1 = ( (TextView) rootView.findViewById(R.id.taskEnvValue1)).getText().toString();
                String taskEnvKey2 = ( (TextView) rootView.findViewById(R.id.taskEnvKey2)).getText().toString();
                String taskEnvValue2 = ( (TextView) rootView.findViewById(R.id.taskEnvValue2)).getText().toString();

                // Same rule as the live reload delay. This check runs only after the delay parsed,
                // so the first bad field in the order delay, timeout, restart limit is the one
                // focused.
                String taskTimeoutSeconds_ = ( (TextView) rootView.findViewById(R.id.taskTimeoutSeconds)).getText().toString();
                long taskTimeoutSeconds = 0;
                if( ! taskTimeoutSeconds_.trim().isEmpty() ){
                    try {
                        taskTimeoutSeconds = Long.valueOf(taskTimeoutSeconds_);
                    }catch(Exception e){
                        Snackbar.make(view, "Enter only numbers", Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                        ( rootView.findViewById(R.id.taskTimeoutSeconds)).requestFocus();
                        return;
                    }
                }

                // This is the last of the three numeric checks, so at most one snackbar appears
                // per press.
                String taskRestartRemainingLimits_ = ( (TextView) rootView.findViewById(R.id.taskRestartRemainingLimits)).getText().toString();
                long taskRestartRemainingLimits = 0;
                if( ! taskRestartRemainingLimits_.trim().isEmpty() ){
                    try {
                        taskRestartRemainingLimits =  Long.valueOf(taskRestartRemainingLimits_);
                    }catch(Exception e){
                        Snackbar.make(view, "Enter only numbers", Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                        ( rootView.findViewById(R.id.taskRestartRemainingLimits)).requestFocus();
                        return;
                    }
                }

                // Both slots are always added, even when empty. The lists therefore always hold
                // two entries in field order, matching the two-slot form that reloadTaskSetting
                // fills.
                ArrayList<String> nodeOptions=new ArrayList<>();
                nodeOptions.add(taskNodeOption1);
                nodeOptions.add(taskNodeOption2);

                ArrayList<String> arguments=new ArrayList<>();
                arguments.add(taskArg1);
                arguments.add(taskArg2);

                // Each environment entry is a key/value map. Entries with blank keys are still
                // included.
                Map<String,String> e1=new HashMap<>();
                e1.put("key",taskEnvKey1);
                e1.put("value",taskEnvValue1);

                Map<String,String> e2=new HashMap<>();
                e2.put("key",taskEnvKey2);
                e2.put("value",taskEnvValue2);

                ArrayList<Map<String,String>> environments=new ArrayList<>();
                environments.add(e1);
                environments.add(e2);

                // When unbound, nothing is sent, but the analytics event below is still logged.
                if(mIsBound == true) {
                    //mServiceに設定変更のメッセージを送付する。
                    Bundle bundle = new Bundle();
                    bundle.putLong("id", taskId);
                    bundle.putString("name",taskName);

                    bundle.putBoolean("startOnBoot",startOnBoot.isChecked());

                    bundle.putBoolean("liveReload",taskLiveReload.isChecked());
                    bundle.putLong("liveReloadDelay",taskLiveReloadDelay);

                    bundle.putStringArrayList("nodeOptions",nodeOptions);
                    bundle.putStringArrayList("arguments",arguments);

                    // An ArrayList of HashMap is Serializable, which putSerializable requires.
                    bundle.putSerializable("environments",environments);

                    bundle.putBoolean("restart",taskRestart.isChecked());
                    bundle.putLong("restartRemainingLimits",taskRestartRemainingLimits);

                    bundle.putBoolean("timeout",taskTimeout.isChecked());
                    bundle.putLong("timeoutSeconds",taskTimeoutSeconds);

                    // MSG_UPDATE_TASK carries the settings bundle. replyTo lets the service answer,
                    // and the handler shows a toast for MSG_TASK_UPDATED with the saved id.
                    Message msg = Message.obtain(null, MessengerService.MSG_UPDATE_TASK);
                    msg.replyTo = mMessenger;
                    msg.setData(bundle);

                    try {
                        // A RemoteException is only printed. No toast appears, because no
                        // MSG_TASK_UPDATED reply comes back.
                        mService.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                }else{
                    Snackbar.make(view, "service is not ready. please try again.", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();

                }

                //アナリティクスの処理
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "task");
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "saveInTaskSetting");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "save settings in TaskSettingActivity");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            }
        });
    }

    /**
     * Fills the fragment tagged with taskId. Background work reads the task row and the setting
     * row into a Bundle. onPostExecute then writes the fields, wires the command preview and
     * attaches the environment popups. It must run after the fragment's view exists, since getView
     * is dereferenced at once.
     */
    private void reloadTaskSetting(long taskId){

        View rootView = TaskSettingActivity.this.getSupportFragmentManager()
                .findFragmentByTag(String.valueOf(taskId))
                .getView();

        LinearLayout linearLayout = rootView.findViewById(R.id.linearLayout);
        AsyncTask<Void, Void, Bundle> asyncTask = new AsyncTask<Void, Void, Bundle>() {
            @Override
            protected Bundle doInBackground(Void... params) {
                Cursor cr;
                // The name, type, source and startOnBoot columns go into the Bundle. source later
                // becomes the script part of the preview command.
                cr =  tasksDb.rawQuery( "SELECT * FROM tasks where id = ?", new String[]{String.valueOf(taskId)});
                if( cr == null ){
                    return null;
                }
                cr.moveToFirst();
                String name = cr.getString(cr.getColumnIndex("name"));
                Task.TaskType type = Task.TaskType.fromInteger(cr.getInt(cr.getColumnIndex("type")));
                String source = cr.getString(cr.getColumnIndex("source"));
                // Stored as an integer; any nonzero value counts as true.
                Boolean startOnBoot = cr.getInt(cr.getColumnIndex("startOnBoot")) != 0;
                cr.close();

                Bundle bundle = new Bundle();
                bundle.putString("name", name);
                bundle.putSerializable("type", type);
                bundle.putString("source", source);
                bundle.putBoolean("startOnBoot", startOnBoot);

                // Only the setting row with type 1 is read.
                cr =  taskSettingDb.rawQuery( "SELECT * FROM TaskSetting where id = ? and type = ?", new String[]{String.valueOf(taskId),String.valueOf(1)});
                if( cr == null ){
                    return null;
                }

                // When no row matches, moveToFirst returns false and "data" is left out of the
                // Bundle.
                if (cr.moveToFirst()) {
                    String data = cr.getString(cr.getColumnIndex("data"));
                    bundle.putString("data", data);
                }
                cr.close();
                return bundle;
            }

            @Override
            protected void onPostExecute(Bundle bundle) {
                // A null Bundle leaves the fragment's fields as the layout set them.
                if( bundle == null ){
                    return;
                }

                ( (SwitchCompat) rootView.findViewById(R.id.taskStartOnBoot)).setChecked(bundle.getBoolean("startOnBoot"));

                // It is registered on the fields before they are filled below, so each setText
                // refreshes the preview. taskName is also watched, though it is not part of the
                // command.
                TextWatcher tw = new TextWatcher(){

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        String taskNodeOption1 = ((TextView) rootView.findViewById(R.id.taskNodeOption1)).getText().toString();
                        String taskNodeOption2 = ((TextView) rootView.findViewById(R.id.taskNodeOption2)).getText().toString();
                        String taskArg1 = ((TextView) rootView.findViewById(R.id.taskArg1)).getText().toString();
                        String taskArg2 = ((TextView) rootView.findViewById(R.id.taskArg2)).getText().toString();
                        String taskEnvKey1 = ( (TextView) rootView.findViewById(R.id.taskEnvKey1)).getText().toString();
                        String taskEnvValue1 = ( (TextView) rootView.findViewById(R.id.taskEnvValue1)).getText().toString();
                        String taskEnvKey2 = ( (TextView) rootView.findViewById(R.id.taskEnvKey2)).getText().toString();
                        String taskEnvValue2 = ( (TextView) rootView.findViewById(R.id.taskEnvValue2)).getText().toString();

                        // The preview is built as "$ ", then the env pairs, "node ", the options,
                        // the source and the args. Blank fields are dropped, and any value
                        // containing a space is wrapped in single quotes. For example, key A,
                        // value "x y", option --inspect, source app.js and arg foo give "$ A='x y'
                        // node --inspect app.js foo " with a trailing space.
                        String example = "$ ";

                        if(! taskEnvKey1.trim().isEmpty() ){
                            String repstr = "";
                            // Only the value is quoted, never the key. A value with no space is
                            // written bare.
                            if(taskEnvValue1.contains(" ")){
                                repstr = "'";
                            }
                            example = example + taskEnvKey1 + "=" + repstr + taskEnvValue1 + repstr + " ";
                        }

                        if(! taskEnvKey2.trim().isEmpty() ){
                            String repstr = "";
                            if(taskEnvValue2.contains(" ")){
                                repstr = "'";
                            }
                            example = example + taskEnvKey2 + "=" + repstr + taskEnvValue2 + repstr + " ";
                        }

                        example = example + "node ";

                        if(! taskNodeOption1.trim().isEmpty() ){
                            String repstr = "";
                            if(taskNodeOption1.contains(" ")){
                                repstr = "'";
                            }
                            example = example + repstr + taskNodeOption1 + repstr + " ";
                        }

                        if(! taskNodeOption2.trim().isEmpty() ){
                            String repstr = "";
                            if(taskNodeOption2.contains(" ")){
                                repstr = "'";
                            }
                            example = example + repstr + taskNodeOption2 + repstr + " ";
                        }

                        // source comes from the task row captured in this Bundle, not from a
                        // field, so it stays fixed while the user edits.
                        example = example + bundle.getString("source") + " ";

                        if(! taskArg1.trim().isEmpty() ){
                            String repstr = "";
                            if(taskArg1.contains(" ")){
                                repstr = "'";
                            }
                            example = example + repstr + taskArg1 + repstr + " ";
                        }

                        if(! taskArg2.trim().isEmpty() ){
                            String repstr = "";
                            if(taskArg2.contains(" ")){
                                repstr = "'";
                            }
                            example = example + repstr + taskArg2 + repstr + " ";
                        }

                        ((TextView) rootView.findViewById(R.id.example)).setText(example);
                    }
                };

                ((TextView) rootView.findViewById(R.id.taskName)).addTextChangedListener(tw);
                ((TextView) rootView.findViewById(R.id.taskNodeOption1)).addTextChangedListener(tw);
                ((TextView) rootView.findViewById(R.id.taskNodeOption2)).addTextChangedListener(tw);
                ((TextView) rootView.findViewById(R.id.taskArg1)).addTextChangedListener(tw);
                ((TextView) rootView.findViewById(R.id.taskArg2)).addTextChangedListener(tw);
                ((TextView) rootView.findViewById(R.id.taskEnvKey1)).addTextChangedListener(tw);
                ((TextView) rootView.findViewById(R.id.taskEnvValue1)).addTextChangedListener(tw);
                ((TextView) rootView.findViewById(R.id.taskEnvKey2)).addTextChangedListener(tw);
                ((TextView) rootView.findViewById(R.id.taskEnvValue2)).addTextChangedListener(tw);

                ( (TextView) rootView.findViewById(R.id.taskName)).setText(bundle.getString("name"));

                // Starts as an empty object, so if parsing fails every has() check below is false
                // and the fields keep their current text. A JSONException is only logged, while
                // any other exception also shows a toast.
                JSONObject json = new JSONObject();

                try{
                    json = new JSONObject(bundle.getString("data"));
                } catch (JSONException e) {
                    Dory.e( e.getMessage());
                } catch (Exception e) {
                    Dory.e( e.getMessage());
                    Toast.makeText(getApplicationContext(),
                            "JSON is corrupted. please try again." + "\n" + e.getMessage(), Toast.LENGTH_LONG).show();
                }

                // Each section has its own try, so a malformed section leaves earlier sections
                // applied and later ones still read. isNull is true for a missing index, so a
                // one-element array fills only the first field.
                if( json.has("NODE_OPTIONS" )){
                    try{
                        JSONArray nodeOptions = json.getJSONArray("NODE_OPTIONS");
                        if(! nodeOptions.isNull(0)){
                            String nodeOption1 = nodeOptions.getString(0);
                            ((TextView) rootView.findViewById(R.id.taskNodeOption1)).setText(nodeOption1);
                        }
                        if(! nodeOptions.isNull(1)){
                            String nodeOption2 = nodeOptions.getString(1);
                            ((TextView) rootView.findViewById(R.id.taskNodeOption2)).setText(nodeOption2);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if( json.has("ARGUMENTS" )){
                    try{
                        JSONArray arguments = json.getJSONArray("ARGUMENTS");
                        if(! arguments.isNull(0)){
                            String arg1 = arguments.getString(0);
                            ((TextView) rootView.findViewById(R.id.taskArg1)).setText(arg1);
                        }
                        if(! arguments.isNull(1)){
                            String arg2 = arguments.getString(1);
                            ((TextView) rootView.findViewById(R.id.taskArg2)).setText(arg2);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Each element must be an object with both key and value. A missing one throws and
                // skips the rest of this section, including the second pair when the first is bad.
                if( json.has("ENVIRONMENTS" )){
                    try{
                        JSONArray environments = json.getJSONArray("ENVIRONMENTS");
                        if(! environments.isNull(0)){
                            JSONObject e1 = environments.getJSONObject(0);
                            String key = e1.getString("key");
                            String value = e1.getString("value");

                            ((TextView) rootView.findViewById(R.id.taskEnvKey1)).setText(key);
                            ((TextView) rootView.findViewById(R.id.taskEnvValue1)).setText(value);
                        }

                        if(! environments.isNull(1)){
                            JSONObject e2 = environments.getJSONObject(1);
                            String key = e2.getString("key");
                            String value = e2.getString("value");

                            ((TextView) rootView.findViewById(R.id.taskEnvKey2)).setText(key);
                            ((TextView) rootView.findViewById(R.id.taskEnvValue2)).setText(value);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // TIMEOUT, LIVERELOAD and RESTART are objects whose flags set switches and whose
                // numbers are shown as text. That text is what the save button parses back.
                if( json.has("TIMEOUT" )){
                    try{
                        JSONObject timeout = json.getJSONObject("TIMEOUT");
                        if( timeout.has("use_timeout")){
                            Boolean use_timeout = timeout.getBoolean("use_timeout");
                            ((SwitchCompat) rootView.findViewById(R.id.taskTimeout)).setChecked(use_timeout);
                        }

                        if( timeout.has("timeout_seconds")){
                            long timeout_seconds = timeout.getLong("timeout_seconds");
                            ((TextView) rootView.findViewById(R.id.taskTimeoutSeconds)).setText(String.valueOf(timeout_seconds));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                //事前にセットしておくと設定が無い場合にデフォルトになる
                ((TextView) rootView.findViewById(R.id.taskLiveReloadDelay)).setText(String.valueOf(Dory.LIVE_RELOAD_DELAY));

                if( json.has("LIVERELOAD")){
                    try{
                        JSONObject liveReload = json.getJSONObject("LIVERELOAD");
                        if( liveReload.has("live_reload")){
                            Boolean live_reload = liveReload.getBoolean("live_reload");
                            ((SwitchCompat) rootView.findViewById(R.id.taskLiveReload)).setChecked(live_reload);
                        }

                        if( liveReload.has("live_reload_delay")){
                            Long live_reload_delay = liveReload.getLong("live_reload_delay");
                            ((TextView) rootView.findViewById(R.id.taskLiveReloadDelay)).setText(String.valueOf(live_reload_delay));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if( json.has("RESTART")){
                    try{
                        JSONObject restart = json.getJSONObject("RESTART");
                        if( restart.has("use_restart")){
                            Boolean use_restart = restart.getBoolean("use_restart");
                            ((SwitchCompat) rootView.findViewById(R.id.taskRestart)).setChecked(use_restart);
                        }

                        if( restart.has("remaining_limits")){
                            long remaining_limits = restart.getLong("remaining_limits");
                            ((TextView) rootView.findViewById(R.id.taskRestartRemainingLimits)).setText(String.valueOf(remaining_limits));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // One listener serves both environment buttons. The target is value field 1 for
                // taskEnvBtn1 and value field 2 for any other view.
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final PopupMenu popup=new PopupMenu(TaskSettingActivity.this, view);

                        popup.getMenuInflater();
                        final EditText targetEditText;

                        if(view.equals(rootView.findViewById(R.id.taskEnvBtn1))){
                            targetEditText = rootView.findViewById(R.id.taskEnvValue1);
                        }else{
                            targetEditText = rootView.findViewById(R.id.taskEnvValue2);
                        }

                        // Menu items are the titles. The clicked title's index selects the entry
                        // at the same index in ENVIRONMENT_VALUE_SOURCES, so the two arrays must
                        // stay aligned. A duplicate title always maps to its first index.
                        for (int i = 0; i < Dory.ENVIRONMENT_VALUE_TITLES.length; i++) {
                            popup.getMenu().add(Dory.ENVIRONMENT_VALUE_TITLES[i]);
                        }

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(final MenuItem item) {
                                // indexOf returns -1 when the title matches no entry, and the
                                // field is then left unchanged.
                                int index = Arrays.asList(Dory.ENVIRONMENT_VALUE_TITLES).indexOf(item.getTitle());
                                if(index != -1){
                                    targetEditText.setText(Dory.ENVIRONMENT_VALUE_SOURCES[index]);
                                }
                                return false;
                            }
                        });
                        popup.show();//Viewの表示
                    }
                };

                //イベントにリスナーを登録し、ポップアップメニューを表示する
                rootView.findViewById(R.id.taskEnvBtn1).setOnClickListener(listener);
                rootView.findViewById(R.id.taskEnvBtn2).setOnClickListener(listener);

            }
        }.execute();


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
         * The empty public constructor lets the framework recreate the fragment. Its data travels
         * in the arguments Bundle set by newInstance.
         */
        public PlaceholderFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            // The section number is stored as an argument so it survives recreation together with
            // the fragment.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(
                LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_task_setting, container, false);
            TextView textView = (TextView) rootView.findViewById(R.id.section_label);
            // Shows the number stored by newInstance, formatted through the section_format string.
            textView.setText(getString(R.string.section_format, getArguments().getInt(ARG_SECTION_NUMBER)));
            return rootView;
        }
    }
    /**
     * スピナー用のカスタムアダプター
     */
    private static class MyAdapter extends SimpleAdapter implements ThemedSpinnerAdapter {
        /**
         * Public constructor for this type.
         */
        public MyAdapter(Context context, List<Map<String, String>> tasks) {
            // The closed spinner binds "id" to text1 and "name" to text2 of the app's own two-line
            // layout.
            super(context, tasks, R.layout.simple_list_item_2, new String[]{"id", "name"},
                    new int[]{R.id.text1, R.id.text2});
            // The helper is created from the context passed in, which is the toolbar's context in
            // onCreate.
            this.mDropDownHelper = new ThemedSpinnerAdapter.Helper(context);
        }
        private final ThemedSpinnerAdapter.Helper mDropDownHelper;
        /**
         * Rows are inflated through the helper's inflater, so they take the theme set through
         * setDropDownViewTheme. A recycled row is reused and only its two texts are replaced.
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                // Inflate the drop down using the helper's LayoutInflater
                LayoutInflater inflater = mDropDownHelper.getDropDownViewInflater();
                view = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
            } else {
                view = convertView;
            }
            TextView text1 = (TextView) view.findViewById(android.R.id.text1);
            TextView text2 = (TextView) view.findViewById(android.R.id.text2);
            // Each row shows the task id above its name, read from the same map the spinner
            // returns as its selected item.
            text1.setText((String) (((Map) getItem(position)).get("id")));
            text2.setText((String) (((Map) getItem(position)).get("name")));
            return view;
        }
        @Override
        public Resources.Theme getDropDownViewTheme() {
            // Delegates to the helper, which is how the spinner passes its popup theme to
            // getDropDownView.
            return this.mDropDownHelper.getDropDownViewTheme();
        }
        @Override
        public void setDropDownViewTheme(Resources.Theme theme) {
            this.mDropDownHelper.setDropDownViewTheme(theme);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Starts the service before binding, so it is not tied to this binding alone. On API 26 and
     * later the foreground start is used. mShouldUnbind records whether bindService succeeded, and
     * onDestroy unbinds only then. Called once the task list loads and again when the connection
     * drops.
     */
    private void connectToService(){
        // Start the service, then bind to it.
        Intent intent = new Intent(this, MessengerService.class);
        if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {  // android OS 8以上
            startForegroundService( intent );
        }else{
            startService( intent );
        }

        //サービスにバインド
        mShouldUnbind = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        TextView textView = (TextView) findViewById(R.id.container).findViewById(R.id.textView);
        String[] password = {"",""};

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items, so this activity contributes no menu entries.
        return true;
    }

    /**
     * Class for interacting with the main interface of the service.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the object we can use to
            // interact with the service.  We are communicating with the
            // service using a Messenger, so here we get a client-side
            // representation of that from the raw IBinder object.
            mIsBound = true;
            // mIsBound is already set here, so it stays true even if the sends below throw
            // RemoteException.
            mService = new Messenger(service);
            try {
                Message msg = Message.obtain(null, MessengerService.MSG_REGISTER_CLIENT);
                msg.replyTo = mMessenger;
                mService.send(msg);
                // MSG_REGISTER_CLIENT carries replyTo; MSG_SET_VALUE carries this connection's
                // hashCode in arg1 and no replyTo.
                msg = Message.obtain(null, MessengerService.MSG_SET_VALUE, this.hashCode(), 0);
                mService.send(msg);
            } catch (RemoteException e) {
                // In this case the service has crashed before we could even do anything with it
            }

        }
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mIsBound = false;
            mService = null;
            // Rebinds by calling connectToService again, which also starts the service again.
            // Until onServiceConnected runs, saves show the not-ready snackbar.
            connectToService();
        }
    };
    /**
     * サービスからのコールバックを処理
     */
    class IncomingHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // MSG_REGISTER_CLIENT, MSG_TASK_ADDED, MSG_TASK_REMOVED, MSG_TASK_STARTED and
            // MSG_TASK_STOPPED are accepted and ignored. Any unlisted code goes to the default
            // Handler.
            switch (msg.what) {
                case MessengerService.MSG_REGISTER_CLIENT:

                    break;
                case MessengerService.MSG_SET_VALUE:

                    Bundle d= msg.getData();
                    // stdout is read but not displayed
                    String stdout = d.getString("stdout");
                    break;
                case MessengerService.MSG_TASK_ADDED:
                    break;
                case MessengerService.MSG_TASK_REMOVED:
                    break;
                case MessengerService.MSG_TASK_STARTED:
                    break;
                case MessengerService.MSG_TASK_STOPPED:
                    break;
                case MessengerService.MSG_TASK_UPDATED:
                    // Only the id is read from the reply. A reply without an id shows as task 0.
                    Bundle b= msg.getData();
                    long id = b.getLong("id",0);
                    Toast.makeText(TaskSettingActivity.this,"task " + String.valueOf(id) + " saved." ,Toast.LENGTH_SHORT).show();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

}
