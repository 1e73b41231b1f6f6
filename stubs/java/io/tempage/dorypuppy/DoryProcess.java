/*
 * Stand-in (stubs/) for the maker's native process library io.tempage.dorypuppy, which no
 * registry serves: a small process runner on java.lang.ProcessBuilder with the members the app
 * calls. Events that come before their listener is set are kept and handed to it when it is set,
 * since Task sets its listeners only after start().
 */
package io.tempage.dorypuppy;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class DoryProcess {
    private final ProcessBuilder builder;
    private Process process;
    private int pid = 0;

    private DoryPuppy.StdListener stdoutListener;
    private DoryPuppy.StdListener stderrListener;
    private DoryPuppy.ExitListener exitListener;
    private DoryPuppy.TimeoutListener timeoutListener;
    private final List<byte[]> pendingStdout = new ArrayList<>();
    private final List<byte[]> pendingStderr = new ArrayList<>();
    private int[] pendingExit;
    private boolean pendingTimeout;

    public DoryProcess(List<String> argv) {
        builder = new ProcessBuilder(argv);
    }

    /** The environment of the process, starting from the inherited one. */
    public Map<String, String> environment() {
        return builder.environment();
    }

    public DoryProcess directory(File directory) {
        builder.directory(directory);
        return this;
    }

    public void start() throws IOException {
        start(0);
    }

    /** Starts the process; with a timeout above 0 it is stopped after that many milliseconds. */
    public synchronized void start(final long timeoutMillis) throws IOException {
        final Process p = builder.start();
        process = p;
        pid = (int) p.pid();
        final Thread out = pump(p.getInputStream(), true);
        final Thread err = pump(p.getErrorStream(), false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int value = p.waitFor();
                    out.join();
                    err.join();
                    // Java reports a process ended by signal N as 128 + N
                    exited(value > 128 ? 0 : value, value > 128 ? value - 128 : 0);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }, "DoryProcess-" + pid).start();
        if (timeoutMillis > 0) {
            Thread timer = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!p.waitFor(timeoutMillis, java.util.concurrent.TimeUnit.MILLISECONDS)) {
                            timedOut();
                            p.destroy();
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            });
            timer.setDaemon(true);
            timer.start();
        }
    }

    private Thread pump(final InputStream stream, final boolean isStdout) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[4096];
                int n;
                try {
                    while ((n = stream.read(buffer)) != -1) {
                        output(Arrays.copyOf(buffer, n), isStdout);
                    }
                } catch (IOException e) {
                    // the stream closes when the process is gone
                }
            }
        });
        thread.start();
        return thread;
    }

    // Every event is handed on under this object's lock, so each listener sees them in order.
    private synchronized void output(byte[] bytes, boolean isStdout) {
        DoryPuppy.StdListener listener = isStdout ? stdoutListener : stderrListener;
        if (listener == null) {
            (isStdout ? pendingStdout : pendingStderr).add(bytes);
        } else {
            listener.listener(bytes);
        }
    }

    private synchronized void exited(int code, int signal) {
        pendingExit = new int[]{code, signal};
        deliverExit();
    }

    /** The exit goes out once its listener is set and no output waits for one. */
    private synchronized void deliverExit() {
        if (exitListener == null || pendingExit == null || !pendingStdout.isEmpty() || !pendingStderr.isEmpty()) return;
        int[] exit = pendingExit;
        pendingExit = null;
        exitListener.listener(pid, exit[0], exit[1]);
    }

    private synchronized void timedOut() {
        if (timeoutListener == null) {
            pendingTimeout = true;
        } else {
            timeoutListener.listener(pid);
        }
    }

    /** 0 before a start. */
    public int pid() {
        return pid;
    }

    public boolean isRunning() {
        return process != null && process.isAlive();
    }

    public void kill() {
        if (process != null) process.destroy();
    }

    public void setOnStdoutListener(DoryPuppy.StdListener listener) {
        setStdListener(listener, true);
    }

    public void setOnStderrListener(DoryPuppy.StdListener listener) {
        setStdListener(listener, false);
    }

    /** Sets the listener, hands it the output that came before it, then any exit held for that. */
    private synchronized void setStdListener(DoryPuppy.StdListener listener, boolean isStdout) {
        if (isStdout) stdoutListener = listener;
        else stderrListener = listener;
        List<byte[]> pending = isStdout ? pendingStdout : pendingStderr;
        for (byte[] bytes : pending) listener.listener(bytes);
        pending.clear();
        deliverExit();
    }

    public synchronized void setOnExitListener(DoryPuppy.ExitListener listener) {
        exitListener = listener;
        deliverExit();
    }

    public synchronized void setOnTimeoutListener(DoryPuppy.TimeoutListener listener) {
        timeoutListener = listener;
        if (pendingTimeout) {
            pendingTimeout = false;
            listener.listener(pid);
        }
    }
}
