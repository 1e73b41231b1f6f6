/*
 * Shows the standard-output log of one selected task, read from a local SQLite log table and then
 * extended live from broadcasts. On create, a background task opens both databases and builds the
 * spinner's task list. Choosing a task swaps in a fragment tagged with the task id, and
 * reloadTaskLog streams that task's newest 100 rows into it as cards. appendCard groups
 * consecutive rows with the same pid into one card through the shared lastCardView and lastPid
 * fields. Live "taskLog" broadcasts are dropped until isReadyToProcess is set when a reload
 * finishes, so they never mix with rows still loading.
 */
package io.tempage.dorynode;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ThemedSpinnerAdapter;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class TaskLogActivity extends AppCompatActivity {
    private LayoutInflater inflater;

    private SQLiteDatabase tasksDb;
    private SQLiteDatabase stdLog;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private Runnable scrollToBottom;
    private FloatingActionButton fab;
    private SimpleDateFormat dateFormatUtc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private SimpleDateFormat dateFormatLocal = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private Animation animation = new AlphaAnimation(1.0f, 0.0f);

    /**
     * Card that currently takes new rows; reset to null (with lastPid 0) wherever the list is
     * cleared, so the next row starts a fresh card.
     */
    private View lastCardView = null;
    private int lastPid = 0;
    /**
     * False while a reload is running and true once it finishes; the broadcast receiver ignores
     * every intent while it is false.
     */
    private boolean isReadyToProcess = false;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Builds one row view from the log type's layout and puts it in the table of the current card
     * or of a new card. Rows from the reload task and from the receiver both pass through here on
     * the main thread and share lastCardView and lastPid.
     */
    void appendCard(ViewGroup layout, int pid, int logType, String contents, String localLoggedAt) {
        if (layout == null) return;
        boolean isNewPidCard = true;
        // A new card starts when there is none yet, when the pid changes, or on type 4 even with
        // the same pid. For example, rows with pids 100, 100, 200 give two cards, the first
        // holding two rows.
        if (lastCardView == null || lastPid != pid || logType == 4) {
            lastCardView = inflater.inflate(R.layout.card_task_log_pid, null);
        } else {
            isNewPidCard = false;
        }
        TableLayout tableLayout = lastCardView.findViewById(R.id.table);
        View item;
        // Each of the types 0 to 7 has its own row layout; any other value throws AssertionError
        // instead of being shown.
        if (logType == 0) {
            item = inflater.inflate(R.layout.card_task_log_start, null);
        } else if (logType == 1) {
            item = inflater.inflate(R.layout.card_task_log_stdout, null);
        } else if (logType == 2) {
            item = inflater.inflate(R.layout.card_task_log_stderr, null);
        } else if (logType == 3) {
            item = inflater.inflate(R.layout.card_task_log_exit, null);
        } else if (logType == 4) {
            item = inflater.inflate(R.layout.card_task_log_restart, null);
        } else if (logType == 5) {
            item = inflater.inflate(R.layout.card_task_log_livereload_detected, null);
        } else if (logType == 6) {
            item = inflater.inflate(R.layout.card_task_log_livereload_delay_complete, null);
        } else if (logType == 7) {
            item = inflater.inflate(R.layout.card_task_log_timeout, null);
        } else {
            throw new AssertionError("unknown log type.");
        }
        // Only one trailing newline is stripped, so "abc\n" becomes "abc" and "abc\n\n" becomes
        // "abc\n".
        if (contents.endsWith("\n")) {
            contents = contents.substring(0, contents.length() - 1);
        }
        ((TextView) item.findViewById(R.id.line)).setText(contents);
        ((TextView) item.findViewById(R.id.pid)).setText(" pid : " + String.valueOf(pid) + " ");
        ((TextView) item.findViewById(R.id.loggedAt)).setText(localLoggedAt);
        tableLayout.addView(item);
        // A reused card is already attached to the layout, so only a freshly inflated card is
        // added.
        if (isNewPidCard) {
            layout.addView(lastCardView);
        }
        lastPid = pid;
        // keep only the most recent cards on screen
        if (layout.getChildCount() > 10) {
            // The limit counts cards, not rows, and the no-data card also counts. With 10
            // children, adding an 11th removes the oldest at index 0.
            layout.removeViewAt(0);
        }
    }

    /**
     * Receives live log lines. The intent's "id" matches the tag of the fragment for that task, so
     * lines for tasks other than the one on screen are skipped.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isReadyToProcess) {
                return;
            }
            if (intent.getAction().equals("taskLog")) {
                long id = intent.getLongExtra("id", 0);
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(String.valueOf(id));

                if (fragment != null && fragment.isVisible()) {
                    // Missing extras fall back to pid 0, log type 0 and time 0. The long time is
                    // formatted as milliseconds since the epoch in the device time zone.
                    int pid=intent.getIntExtra("pid", 0);
                    int logType=intent.getIntExtra("logType", 0);
                    long loggedAt=intent.getLongExtra("loggedAt", 0);
                    String contents=intent.getStringExtra("contents");
                    View view = fragment.getView();
                    LinearLayout layout = view.findViewById(R.id.linearLayout);
                    appendCard(layout, pid, logType, contents, dateFormatLocal.format(loggedAt));
                    NestedScrollView scrollView = findViewById(R.id.container);
                    // True when the bottom of the content is within the visible area, meaning the
                    // user is already at the end, so the view follows the new line. Otherwise the
                    // button blinks to show that lines were added below.
                    if (layout.getMeasuredHeight() <= scrollView.getScrollY() + scrollView.getHeight()) {
                        scrollToBottom();
                    } else {
                        fab.clearAnimation();
                        fab.startAnimation(animation);
                    }
                }
            }
        }
    };
    @Override
    protected void onDestroy() {
        try {
            // unregisterReceiver throws if the receiver is not registered; the error is only
            // logged, so destruction goes on.
            unregisterReceiver(mMessageReceiver);
        } catch (Exception e) {
            Dory.e(e.getMessage());
        }
        // The databases are closed off the main thread, so destroying the activity does not wait
        // on them. AsyncTask's serial queue runs the close after any load or reload still queued.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (tasksDb != null && tasksDb.isOpen()) {
                        tasksDb.close();
                    }
                    if (stdLog != null && stdLog.isOpen()) {
                        stdLog.close();
                    }
                } catch (Exception e) {
                    Dory.e(e.getMessage());
                }
            }
        });
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_log);

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this.getApplicationContext());

        // Stored times are parsed as UTC and shown in the device's zone with the same pattern.
        dateFormatUtc.setTimeZone(TimeZone.getTimeZone("UTC"));
        dateFormatLocal.setTimeZone(TimeZone.getDefault());
        mSwipeRefreshLayout = findViewById(R.id.swiperefresh);

        final Spinner spinner = findViewById(R.id.spinner);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Fades the button out over 300 ms and then reverses once, so it blinks back to full
        // opacity.
        animation.setDuration(300);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(1);
        animation.setRepeatMode(Animation.REVERSE);

        // Shared runnable so that scrollToBottom can cancel a pending scroll before it posts a new
        // one.
        scrollToBottom = new Runnable() {
            public void run() {
                NestedScrollView layout = findViewById(R.id.container);
                layout.fullScroll(View.FOCUS_DOWN);
            }
        };

        // Filled on the background thread and read in onPostExecute after doInBackground has
        // returned.
        final List<Map<String, String>> taskList = new ArrayList<Map<String, String>>();

        // Opens both databases that reloadTaskLog and the menu use. The spinner has no adapter
        // until onPostExecute, so no selection, and therefore no reload, can reach the databases
        // before they are open.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                stdLog = new TaskStdLogDbHelper(getApplicationContext()).getWritableDatabase();
                tasksDb = new TasksDbHelper(getApplicationContext()).getWritableDatabase();

                Map<String, String> hashMap = new Hashtable<String, String>();
                // Every id that has log rows is first labeled "(removed)"; the tasks query below
                // overwrites the label with the real name. Only ids with logs but no task row keep
                // that label, and tasks with no logs are still listed.
                Cursor c = stdLog.rawQuery("SELECT distinct id FROM stdlog", null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        do {
                            hashMap.put(c.getString(c.getColumnIndex("id")), "(removed)");
                        } while (c.moveToNext());
                    }
                    c.close();
                }
                c = tasksDb.rawQuery("SELECT id,name FROM tasks", null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        do {
                            hashMap.put(c.getString(c.getColumnIndex("id")), c.getString(c.getColumnIndex("name")));
                        } while (c.moveToNext());
                    }
                    c.close();
                }

                for (String key : hashMap.keySet()) {
                    Map<String, String> m = new Hashtable<String, String>();
                    m.put("id", key);
                    m.put("name", hashMap.get(key));
                    taskList.add(m);
                }
                // Sorts numerically by id, so "9" comes before "10", unlike a string sort.
                Collections.sort(taskList, new Comparator<Map<String, String>>() {
                    @Override
                    public int compare(Map<String, String> m1, Map<String, String> m2) {
                        return (int) (Long.valueOf(m1.get("id")) - Long.valueOf(m2.get("id")));
                    }
                });
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                spinner.setAdapter(new MyAdapter(toolbar.getContext(), taskList));
                // When the activity was opened with a task id, the matching entry is selected, and
                // the selection listener then loads its log.
                if (getIntent().getLongExtra("id", 0) != 0) {
                    SimpleAdapter simpleAdapter = ((SimpleAdapter) spinner.getAdapter());
                    for (int i = 0; i < simpleAdapter.getCount(); i++) {
                        if (Long.parseLong(((Map<String, String>) simpleAdapter.getItem(i)).get("id")) == getIntent().getLongExtra("id", 0)) {
                            spinner.setSelection(i);
                        }
                    }
                }
            }
        }.execute();

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Replaces the container's fragment with one tagged by the task id, which both
                // reloadTaskLog and the receiver use to find it. executePendingTransactions makes
                // the fragment's view exist before reloadTaskLog looks it up synchronously.
                if (spinner.getSelectedItem() == null) return;
                long taskId = Long.valueOf(((Map<String, String>) spinner.getSelectedItem()).get("id"));
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, PlaceholderFragment.newInstance(position + 1), String.valueOf(taskId))
                        .commit();
                getSupportFragmentManager().executePendingTransactions();
                reloadTaskLog(taskId);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scrollToBottom();
            }
        });

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe indicator is stopped at once because the reload shows its own progress
                // dialog.
                mSwipeRefreshLayout.setRefreshing(false);

                if (spinner.getSelectedItem() == null) return;

                lastCardView = null;
                lastPid = 0;

                long taskId = Long.valueOf(((Map<String, String>) spinner.getSelectedItem()).get("id"));
                reloadTaskLog(taskId);
            }
        });

        // The receiver is registered only after all views and listeners used in onReceive are set
        // up.
        IntentFilter filter = new IntentFilter();
        filter.addAction("taskLog");
        registerReceiver(mMessageReceiver, filter);
    }

    /**
     * Reloads the visible list for a task. The fragment tagged with taskId must already have a
     * view. Live lines are turned off first, the list is cleared, rows are streamed in, and live
     * lines are turned on again in onPostExecute.
     */
    private void reloadTaskLog(final long taskId) {
        isReadyToProcess = false;
        View view = getSupportFragmentManager().findFragmentByTag(String.valueOf(taskId)).getView();
        final LinearLayout linearLayout = view.findViewById(R.id.linearLayout);
        // Indeterminate dialog that stays up until onPostExecute dismisses it.
        final ProgressDialog loading = ProgressDialog.show(TaskLogActivity.this, getResources().getString(R.string.loading), getResources().getString(R.string.dotdotdot), true);
        loading.show();
        new AsyncTask<Void, Bundle, Integer>() {
            @Override
            protected void onPreExecute() {
                // The clearing is posted to the list's message queue, and each row is posted the
                // same way later, so the queue keeps the clearing ahead of every appended row.
                linearLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        // The old card must not receive the reloaded lines.
                        lastCardView = null;
                        lastPid = 0;
                        linearLayout.removeAllViews();
                    }
                });
            }
            @Override
            protected Integer doInBackground(Void... voids) {
                // A null cursor ends the load with a null result. Otherwise the task row is only
                // read, and its values do not affect what is shown.
                Cursor task = tasksDb.rawQuery("SELECT * FROM tasks where id = " + taskId, null);
                if (task != null) {
                    if (task.getCount() == 1) {
                        task.moveToFirst();
                        String name = task.getString(task.getColumnIndex("name"));
                        String source = task.getString(task.getColumnIndex("source"));
                    }
                    task.close();
                } else {
                    return null;
                }
                List<String> data = new ArrayList<String>();
                // The inner query takes the newest 100 rows by idx, and the outer query puts them
                // back in ascending order. With idx 1 to 250, rows 151 to 250 are shown, oldest
                // first.
                Cursor stdLogCursor = stdLog.rawQuery("select * from (SELECT * FROM stdlog WHERE id = ?  order by idx DESC limit 100) order by idx ASC", new String[]{String.valueOf(taskId)});
                if (stdLogCursor.moveToFirst()) {
                    do {
                        int pid = stdLogCursor.getInt(stdLogCursor.getColumnIndex("pid"));
                        int logType = stdLogCursor.getInt(stdLogCursor.getColumnIndex("logType"));
                        String contents = stdLogCursor.getString(stdLogCursor.getColumnIndex("contents"));
                        String loggedAt = stdLogCursor.getString(stdLogCursor.getColumnIndex("loggedAt"));
                        String localLoggedAt = "";

                        // A time that fails to parse leaves an empty time label, and the row is
                        // still shown.
                        try {
                            Date d = dateFormatUtc.parse(loggedAt);
                            localLoggedAt = dateFormatLocal.format(d);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        // Each row is published as its own bundle, so cards appear while the
                        // cursor is still being read.
                        Bundle bundle = new Bundle();
                        bundle.putInt("pid", pid);
                        bundle.putInt("logType", logType);
                        bundle.putString("contents", contents);
                        bundle.putString("localLoggedAt", localLoggedAt);
                        publishProgress(bundle);
                    } while (stdLogCursor.moveToNext());
                }
                // Between 0 and 100 because of the query limit; 0 makes onPostExecute show the
                // no-data card.
                int count = stdLogCursor.getCount();
                stdLogCursor.close();
                return count;
            }
            @Override
            protected void onProgressUpdate(final Bundle... bundles) {
                if (bundles == null) return;
                final Bundle bundle = bundles[0];
                // Posted rather than appended directly, to keep its place in the queue behind the
                // posted clearing.
                linearLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        appendCard(linearLayout, bundle.getInt("pid"), bundle.getInt("logType"), bundle.getString("contents"), bundle.getString("localLoggedAt"));
                    }
                });
            }
            @Override
            protected void onPostExecute(Integer count) {
                // The dialog went with a destroyed activity and can no longer be dismissed.
                if (isDestroyed()) return;
                // Also posted, so the no-data card lands after the clearing posted in
                // onPreExecute.
                if (count == 0) {
                    linearLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            View item = inflater.inflate(R.layout.card_no_data, null);
                            linearLayout.addView(item);
                        }
                    });
                }
                // Scrolls to the newest rows once loading ends, before live lines are accepted
                // again.
                scrollToBottom();
                loading.dismiss();
                isReadyToProcess = true;
            }
        }.execute();
    }

    /**
     * Debounces scrolling: a pending scroll is cancelled and a new one runs 300 ms later. Several
     * calls within 300 ms give one scroll after the last call, once the new cards have been laid
     * out.
     */
    private void scrollToBottom() {
        findViewById(R.id.container).removeCallbacks(scrollToBottom);
        findViewById(R.id.container).postDelayed(scrollToBottom, 300L);
    }

    /**
     * Holds the task's log list. onCreateView inflates the layout that holds the linearLayout that
     * rows are added to, without attaching it to the container.
     */
    public static class PlaceholderFragment extends Fragment {
        private static final String ARG_SECTION_NUMBER = "section_number";

        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_task_log, container, false);
            int sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);
            return rootView;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_task_log, menu);
        return true;
    }

    /**
     * Every action needs a selected task and its fragment's list. Without them the call goes to
     * the superclass. The two clearing actions also end by returning the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        Spinner spinner = findViewById(R.id.spinner);
        if (spinner.getSelectedItem() == null) {
            return super.onOptionsItemSelected(item);
        }
        final long taskId = Long.valueOf(((Map<String, String>) spinner.getSelectedItem()).get("id"));
        View view = getSupportFragmentManager().findFragmentByTag(String.valueOf(taskId)).getView();
        final LinearLayout linearLayout = view.findViewById(R.id.linearLayout);
        if (linearLayout == null) {
            return super.onOptionsItemSelected(item);
        }
        // Opens the full log for the same task id in another activity and records an analytics
        // event.
        if (id == R.id.action_task_log_full) {
            Intent intent = new Intent(getBaseContext(), TaskLogFullActivity.class);
            intent.putExtra("id", taskId);
            startActivity(intent);
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "activity");
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "openStdLogFullInLog");
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "standard full log a task in TaskLogActivity");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
            return true;
        } else if (id == R.id.action_task_log_init) {
            lastCardView = null;
            lastPid = 0;
            linearLayout.removeAllViews();
            stdLog.delete("stdlog", "id = ?", new String[]{String.valueOf(taskId)});
            View item2 = inflater.inflate(R.layout.card_no_data, null);
            linearLayout.addView(item2);
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "log");
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "initTaskStdLog");
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "init a task standard log");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
        } else if (id == R.id.action_task_log_init_all) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("delete all?")
                    .setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            lastCardView = null;
                            lastPid = 0;
                            linearLayout.removeAllViews();
                            stdLog.delete("stdlog", null, null);
                            View item2 = inflater.inflate(R.layout.card_no_data, null);
                            linearLayout.addView(item2);
                            Bundle params = new Bundle();
                            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "log");
                            params.putString(FirebaseAnalytics.Param.ITEM_ID, "initAllTasksStdLog");
                            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "init all tasks standard log");
                            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The closed spinner shows id and name through SimpleAdapter's mapping of the "id" and "name"
     * keys to text1 and text2. The helper supplies the theme for the dropdown; it is built from
     * the toolbar's context, which onPostExecute passes in.
     */
    private static class MyAdapter extends SimpleAdapter implements ThemedSpinnerAdapter {
        private final ThemedSpinnerAdapter.Helper mDropDownHelper;
        public MyAdapter(Context context, List<Map<String, String>> data) {
            super(context, data, R.layout.simple_list_item_2, new String[]{"id", "name"}, new int[]{R.id.text1, R.id.text2});
            mDropDownHelper = new ThemedSpinnerAdapter.Helper(context);
        }
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Inflates with the helper's themed inflater only when there is no view to reuse;
            // recycled views just get new text.
            if (convertView == null) {
                LayoutInflater inflater = mDropDownHelper.getDropDownViewInflater();
                convertView = inflater.inflate(android.R.layout.simple_list_item_2, parent,false);
            }
            final TextView t1 = convertView.findViewById(android.R.id.text1);
            final TextView t2 = convertView.findViewById(android.R.id.text2);
            // Reads the same map keys as the closed view, so each dropdown row shows the task id
            // above its name.
            t1.setText(((Map<String, String>) getItem(position)).get("id"));
            t2.setText(((Map<String, String>) getItem(position)).get("name"));
            return convertView;
        }
        @Override
        public Resources.Theme getDropDownViewTheme() {
            return mDropDownHelper.getDropDownViewTheme();
        }
        @Override
        public void setDropDownViewTheme(Resources.Theme theme) {
            mDropDownHelper.setDropDownViewTheme(theme);
        }
    }
}
