/*
 * Stand-in (stubs/) for the maker's native process library io.tempage.dorypuppy, which no
 * registry serves: the listener types that DoryProcess reports through, written from the app's
 * callers.
 */
package io.tempage.dorypuppy;

public class DoryPuppy {
    /** Output of the process, a chunk of bytes as it arrives. */
    public interface StdListener {
        void listener(byte[] output);
    }

    /** The end of the process: its pid, its exit code (0 when a signal ended it) and the signal. */
    public interface ExitListener {
        void listener(int pid, long codeOrSignum, int codeOrSigbit);
    }

    /** The process outlived its timeout; it is then stopped and the exit listener follows. */
    public interface TimeoutListener {
        void listener(int pid);
    }
}
