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

    private void output(byte[] bytes, boolean isStdout) {
        DoryPuppy.StdListener listener;
        synchronized (this) {
            listener = isStdout ? stdoutListener : stderrListener;
            if (listener == null) {
                (isStdout ? pendingStdout : pendingStderr).add(bytes);
                return;
            }
        }
        listener.listener(bytes);
    }

    private void exited(int code, int signal) {
        synchronized (this) {
            pendingExit = new int[]{code, signal};
        }
        deliverExit();
    }

    /** The exit goes out once its listener is set and no output waits for one. */
    private void deliverExit() {
        DoryPuppy.ExitListener listener;
        int[] exit;
        synchronized (this) {
            listener = exitListener;
            exit = pendingExit;
            if (listener == null || exit == null || !pendingStdout.isEmpty() || !pendingStderr.isEmpty()) return;
            pendingExit = null;
        }
        listener.listener(pid, exit[0], exit[1]);
    }

    private void timedOut() {
        DoryPuppy.TimeoutListener listener;
        synchronized (this) {
            listener = timeoutListener;
            if (listener == null) {
                pendingTimeout = true;
                return;
            }
        }
        listener.listener(pid);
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
        List<byte[]> pending;
        synchronized (this) {
            stdoutListener = listener;
            pending = new ArrayList<>(pendingStdout);
            pendingStdout.clear();
        }
        for (byte[] bytes : pending) if (listener != null) listener.listener(bytes);
        deliverExit();
    }

    public void setOnStderrListener(DoryPuppy.StdListener listener) {
        List<byte[]> pending;
        synchronized (this) {
            stderrListener = listener;
            pending = new ArrayList<>(pendingStderr);
            pendingStderr.clear();
        }
        for (byte[] bytes : pending) if (listener != null) listener.listener(bytes);
        deliverExit();
    }

    public void setOnExitListener(DoryPuppy.ExitListener listener) {
        synchronized (this) {
            exitListener = listener;
        }
        deliverExit();
    }

    public void setOnTimeoutListener(DoryPuppy.TimeoutListener listener) {
        boolean pending;
        synchronized (this) {
            timeoutListener = listener;
            pending = pendingTimeout;
            pendingTimeout = false;
        }
        if (pending && listener != null) listener.listener(pid);
    }
}
