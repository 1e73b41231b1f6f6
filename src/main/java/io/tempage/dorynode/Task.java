/*
 * Models one runnable node.js job and runs it as a child process. The task's type decides how
 * start() builds the command line and which working directory it uses; an NPM task borrows its
 * directory from a parent task looked up in the shared map given by setTasks. Output, exit and
 * timeout listeners and the timeout should be set before start(), which hands them to the process.
 * With live reload on, a file watcher on the source path broadcasts a "stopTask" intent with the
 * task id on each change, then a "startTask" intent after a delay. The watcher, timer and
 * isLiveReloading flag are shared by that watcher, its timer thread and the exit listener.
 */
package io.tempage.dorynode;

import android.content.Context;
import android.content.Intent;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import io.tempage.dorypuppy.DoryProcess;
import io.tempage.dorypuppy.DoryPuppy;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class Task {
    private static final String TAG = "DORYNODE";
    /**
     * Static, so every constructor call rewrites them for all tasks; each points inside the app's
     * files directory, e.g. filesDir/bin/node.
     */
    private static String nodePath;
    private static String npmPath;
    /**
     * Identifies the task in the stop and start broadcasts sent by live reload; as the parentId of
     * an NPM task, it is the key under which this task is found in the tasks map.
     */
    private long id = 0;
    private long parentId = 0;
    private String name = null;
    private TaskType type = null;
    private String directory = null;
    private Map<String, String> environments = null;
    private String source = null;
    private List<String> nodeOptions = null;
    private List<String> arguments = null;
    @SuppressWarnings("unused")
    private int pid = 0;
    /**
     * Passed to the process at start; the unit is milliseconds, as the setter's parameter name
     * states.
     */
    private long timeout = 0;
    private long restartRemainingLimits = 0;
    private boolean startOnBoot = false;
    @SuppressWarnings("unused")
    private boolean alwaysOn = false;
    /**
     * liveReload is the user setting; liveReloadDelay is in seconds, since it is multiplied by
     * 1000 when the restart is scheduled.
     */
    private boolean liveReload = false;
    private long liveReloadDelay = 0;
    private Date createdAt = null;
    private Date executedAt = null;

    // maintain a map of current tasks to support npm tasks
    private Map<Long, Task> tasks = null;

    private Context context;

    private DoryProcess p;

    private DoryPuppy.StdListener stdoutListener;
    private DoryPuppy.StdListener stderrListener;
    private DoryPuppy.ExitListener exitListener;
    private DoryPuppy.TimeoutListener timeoutListener;

    /**
     * Live-reload state: observer watches the source path, timer holds the pending restart, and
     * isLiveReloading is true from a detected change until that restart fires. lastObserverFired
     * is the time of the last relevant file event and is used to drop bursts.
     */
    private FileObserver observer = null;
    private Timer timer = null;
    private boolean isLiveReloading = false;
    private Date lastObserverFired = null;

    public enum TaskType {
        SCRIPT(1),
        FILE(2),
        DIRECTORY(3),
        TMPFILE(4),
        NPM(5);
        private final int value;

        TaskType(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Maps a stored numeric code back to its type; any code outside 1 to 5, such as 0 or 6,
         * falls back to SCRIPT.
         */
        public static TaskType fromInteger(int value) {
            switch (value) {
                case 1:
                    return SCRIPT;
                case 2:
                    return FILE;
                case 3:
                    return DIRECTORY;
                case 4:
                    return TMPFILE;
                case 5:
                    return NPM;
            }
            return SCRIPT;
        }
    }

    /**
     * Only sets up identity and empty option, argument and environment collections; directory,
     * parent, timeout, listeners and live-reload settings come from later setter calls.
     */
    Task(Context ctx, long id, String name, TaskType type, String source) {
        this.context = ctx;

        nodePath = ctx.getFilesDir().getPath() + "/bin/node";
        npmPath = ctx.getFilesDir().getPath() + "/npm/bin/npm-cli.js";

        this.environments = new Hashtable<String, String>();
        this.nodeOptions = new ArrayList<String>();
        this.arguments = new ArrayList<String>();

        this.id = id;

        if (name == null)
            this.name = "untitled";
        else
            this.name = name;
        this.type = type;
        this.source = source;
    }

    public long getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public TaskType getType() {
        return this.type;
    }

    public void setType(TaskType type) {
        this.type = type;
    }

    /**
     * Returns the live map, so callers add variables by putting entries into it; start() reads it
     * again on every launch.
     */
    public Map<String, String> environments(){
        return this.environments;
    }

    public String getDirectory(){
        return this.directory;
    }

    public void setDirectory(String directory){
        this.directory = directory;
    }

    public void setStartOnBoot(boolean enabled) {
        this.startOnBoot = enabled;
    }

    public boolean getStartOnBoot() {
        return this.startOnBoot;
    }

    public String getSource() {
        return this.source;
    }

    public void setSource(String source){
        this.source = source;
    }

    public long getParentId() {
        return this.parentId;
    }

    public void setParentId(long ppid) {
        this.parentId = ppid;
    }

    /**
     * Both lists are returned live and edited in place by callers; start() skips entries that are
     * blank after trimming.
     */
    public List<String> getArguments() {
        return this.arguments;
    }

    public List<String> getNodeOptions() {
        return this.nodeOptions;
    }

    /**
     * Needed before start() of an NPM task, which looks its parent up in this map and throws if
     * the map was never set.
     */
    public void setTasks(Map<Long, Task> tasks) {
        this.tasks = tasks;
    }

    public void setTimeout(long milli_seconds) {
        this.timeout = milli_seconds;
    }

    public long getRestartRemainingLimits() {
        return this.restartRemainingLimits;
    }

    /**
     * Negative limits are stored as 0, e.g. -2 becomes 0.
     */
    public void setRestartRemainingLimits(long limit) {
        if (limit < 0) limit = 0;
        this.restartRemainingLimits = limit;
    }

    public Task setOnStdoutListener(DoryPuppy.StdListener listener) {
        this.stdoutListener = listener;
        return this;
    }

    public Task setOnStderrListener(DoryPuppy.StdListener listener) {
        this.stderrListener = listener;
        return this;
    }

    public Task setOnExitListener(DoryPuppy.ExitListener listener) {
        this.exitListener = listener;
        return this;
    }

    public Task setOnTimeoutListener(DoryPuppy.TimeoutListener listener) {
        this.timeoutListener = listener;
        return this;
    }

    /**
     * Clearing the flag and cancelling the timer drops any restart a file change has already
     * scheduled; nulling both lets setupLiveReload build fresh ones.
     */
    public void stopLiveReload() {
        this.isLiveReloading = false;

        if (observer != null) {
            observer.stopWatching();
            observer = null;
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public boolean getLiveReload(){
        return this.liveReload;
    }

    /**
     * Any existing watcher is torn down first, so turning the setting off takes effect at once;
     * when the task is not running, start() sets the watcher up later instead.
     */
    public void setLiveReload(boolean enabled){
        this.stopLiveReload();

        this.liveReload = enabled;

        if (enabled && this.isRunning()) {
            this.setupLiveReload();
        }
    }

    public Long getLiveReloadDelay(){
        return this.liveReloadDelay;
    }

    /**
     * A running task gets a new watcher; a restart that is already scheduled keeps the delay it
     * was scheduled with.
     */
    public void setLiveReloadDelay(Long newLiveReloadDelay){
        this.liveReloadDelay = newLiveReloadDelay;

        if (this.liveReload && this.isRunning()) {
            this.setupLiveReload();
        }
    }

    public boolean isLiveReloading() {
        return this.isLiveReloading;
    }
    public boolean isRunning() {
        if (this.p == null) return false;
        return this.p.isRunning();
    }

    /**
     * Only valid after start() has created a process; before that the process field is null.
     */
    public int getPid(){
        return this.p.pid();
    }

    public void stop() {
        if (this.p != null) this.p.kill();
    }

    public void start() {
        // Relaunching kills the previous process first, so one task owns at most one running
        // process.
        if (this.p != null && this.p.isRunning()) this.p.kill();

        ArrayList<String> args = new ArrayList<>();

        // argv per type: FILE/TMPFILE/DIRECTORY give node [opts] source [args], SCRIPT gives node
        // [opts] -p -e source [args], NPM gives node [opts] npm-cli.js [args]. Blank entries are
        // dropped, so options ["", "--inspect"] add only "--inspect".
        if (this.type == TaskType.FILE || this.type == TaskType.TMPFILE) {
            args.add(nodePath);

            for (String opt : this.nodeOptions) {
                if (!opt.trim().isEmpty())
                    args.add(opt);
            }

            args.add(this.source);

            for (String arg : this.arguments) {
                if (!arg.trim().isEmpty())
                    args.add(arg);
            }
        }
        else if (this.type == TaskType.DIRECTORY) {
            args.add(nodePath);

            for (String opt : this.nodeOptions) {
                if (!opt.trim().isEmpty())
                    args.add(opt);
            }

            args.add(this.source);

            for (String arg : this.arguments) {
                if (!arg.trim().isEmpty())
                    args.add(arg);
            }
        }
        else if (this.type == TaskType.SCRIPT) {
            args.add(nodePath);

            for (String opt : this.nodeOptions) {
                if (!opt.trim().isEmpty())
                    args.add(opt);
            }

            args.add("-p");     // eval and print result
            args.add("-e");     // script
            args.add(this.source);

            for (String arg : this.arguments) {
                if (!arg.trim().isEmpty())
                    args.add(arg);
            }
        }
        else if (this.type == TaskType.NPM) {
            args.add(nodePath);
            for (String opt : this.nodeOptions) {
                if (!opt.trim().isEmpty())
                    args.add(opt);
            }

            args.add(npmPath);

            for (String arg : this.arguments) {
                if (!arg.trim().isEmpty())
                    args.add(arg);
            }
        } else {
            // should never reach here
            throw new AssertionError();
        }

        this.p = new DoryProcess(args);

        for (Map.Entry<String, String> e : this.environments.entrySet()) {
            // keep variables the process already has
            if (this.p.environment().containsKey(e.getKey())) continue;
            if (e.getKey().trim().isEmpty()) continue;

            // expand references in the task's value
            String envValue = Utils.replaceEnvString(e.getValue());
            this.p.environment().put(e.getKey(), envValue);
        }
        // These are set after the loop, so they always override task entries of the same name; a
        // task value for HOME, for instance, is replaced.
        this.p.environment().put("HOME", InstallNodejs.APP_HOME);
        this.p.environment().put("TMPDIR", context.getCacheDir().getPath());
        this.p.environment().put("NODE_PATH", context.getFilesDir().getPath() + "/lib/node_modules/");

        // set process's dir next
        if (this.type == TaskType.SCRIPT) {
            this.p.directory(new File(context.getFilesDir().getPath()));
        } else if (this.type == TaskType.FILE || this.type == TaskType.TMPFILE) {
            // set current dir to it's directory
            this.p.directory(new File(this.source).getParentFile());
        } else if (this.type == TaskType.DIRECTORY) {
            this.p.directory(new File(this.source));
        } else if (this.type == TaskType.NPM) {
            // get parent's dir
            if (this.tasks == null) throw new AssertionError("tasks is null");

            // start() runs on the service's background thread, so the toast is shown from the
            // main thread, and the throw tells the caller that nothing was started.
            if (this.tasks.containsKey(parentId) == false){
                final String message = "task("+parentId+") is removed. unable to run npm.";
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    }
                });
                throw new IllegalStateException(message);
            }

            // A SCRIPT parent has no folder of its own, so npm then runs in the cache directory
            // rather than the files directory that a SCRIPT task itself uses; an NPM parent fails
            // the assertion.
            if (this.tasks.get(parentId).type == TaskType.FILE || this.tasks.get(parentId).type == TaskType.TMPFILE) {
                this.p.directory( new File(this.tasks.get(parentId).getSource()).getParentFile() );
            } else if (this.tasks.get(parentId).type == TaskType.DIRECTORY) {
                this.p.directory(new File(this.tasks.get(parentId).source));
            } else if (this.tasks.get(parentId).type == TaskType.SCRIPT) {
                this.p.directory(new File(context.getCacheDir().getPath()));
            } else {
                throw new AssertionError("unknown parent's TaskType");
            }
        } else {
            throw new AssertionError("unknown TaskType");
        }

        try {
            this.p.start(this.timeout);

            // Wraps the caller's exit listener. On a normal exit the watcher and any pending timer
            // are dropped, but during a live reload they are kept so the scheduled restart still
            // fires.
            this.p.setOnExitListener(new DoryPuppy.ExitListener() {
                @Override
                public void listener(int _pid, long _codeOrSignum, int _codeOrSigbit) {

                    if (!isLiveReloading) {
                        if (observer != null)
                            observer.stopWatching();
                        observer = null;

                        if (timer != null)
                            timer.cancel();
                        timer = null;
                    }

                    exitListener.listener(_pid, _codeOrSignum, _codeOrSigbit);
                }
            });

            this.p.setOnTimeoutListener(timeoutListener);

            this.p.setOnStdoutListener(stdoutListener);
            this.p.setOnStderrListener(stderrListener);

            // The watcher is only set up once the process has launched, so a launch failure leaves
            // no watcher behind.
            if (this.liveReload) {
                setupLiveReload();
            }

        }catch(IOException e){
            // A process that could not be launched is reported to the caller, which then logs
            // no start and tells no client.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds a watcher on the source path whose events stop the task at once and schedule its
     * restart; it is called only when liveReload is on and the process is running or has just
     * started.
     */
    private void setupLiveReload() {
        // A watcher already set up, e.g. before a new delay, stops; otherwise both would fire.
        if (observer != null) observer.stopWatching();
        observer = new FileObserver(this.source, FileObserver.ALL_EVENTS) {
            @Override
            public void onEvent(int event, String path) {
                // react only to changes of the watched files
                if (event != FileObserver.ATTRIB && event != FileObserver.CREATE
                        && event != FileObserver.DELETE && event != FileObserver.MODIFY
                        && event != FileObserver.DELETE_SELF && event != FileObserver.MOVED_FROM
                        && event != FileObserver.MOVED_TO && event != FileObserver.MOVE_SELF) {
                    return;
                }

                // Debounce: an event closer than LIVE_RELOAD_DELAY_MINIMUM ms to the previous one
                // is dropped but still moves the timestamp, so a steady burst triggers once. For
                // example, if the minimum were 500 ms, events at 0, 300 and 600 ms would cause
                // only one reload.
                Date current = new Date();
                if (lastObserverFired != null) {
                    long gap = current.getTime() - lastObserverFired.getTime();  //difference in millisecond
                    if (gap < Dory.LIVE_RELOAD_DELAY_MINIMUM) {
                        lastObserverFired = current;
                        return;
                    }
                }
                lastObserverFired = current;

                // Set before the stop broadcast so that the exit listener, when the process dies,
                // keeps the watcher and timer alive.
                isLiveReloading = true;

                Intent stopTaskIntent = new Intent("stopTask");
                stopTaskIntent.putExtra("id", id);
                stopTaskIntent.putExtra("isLiveReload", true);
                context.sendBroadcast(stopTaskIntent);

                // A newer change cancels the pending restart and schedules a fresh one, so the
                // restart follows the last change.
                if (timer != null) timer.cancel();
                timer = new Timer();
                // The delay is liveReloadDelay seconds plus the minimum gap, e.g. a setting of 2
                // gives 2000 ms plus LIVE_RELOAD_DELAY_MINIMUM.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the timer thread; stopping the current watcher leaves it to the
                        // next start() with liveReload on to create a new one.
                        isLiveReloading = false;

                        if (observer != null) {
                            observer.stopWatching();
                        }

                        Intent startTaskIntent = new Intent("startTask");
                        startTaskIntent.putExtra("id", id);
                        startTaskIntent.putExtra("isLiveReload", true);
                        context.sendBroadcast(startTaskIntent);
                    }
                }, (liveReloadDelay*1000) + Dory.LIVE_RELOAD_DELAY_MINIMUM);
            }
        };

        // FileObserver delivers events on its own background thread, so onEvent runs off the main
        // thread.
        observer.startWatching();
    }
}
