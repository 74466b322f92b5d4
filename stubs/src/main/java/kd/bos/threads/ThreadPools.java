// Stand-in for the host platform: background tasks, run at once on the calling thread.
package kd.bos.threads;

import java.util.ArrayList;
import java.util.List;

public final class ThreadPools {

    private static final List<RuntimeException> FAILURES = new ArrayList<>();

    private ThreadPools() {
    }

    /**
     * Runs the task now, so that its results are there when the caller returns. As with a real background
     * task, its failure does not reach the caller; it is kept in {@link #getFailures()}.
     */
    public static void executeOnceIncludeRequestContext(String taskName, Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            synchronized (FAILURES) {
                FAILURES.add(e);
            }
        }
    }

    /** For whoever drives the host: exceptions thrown by background tasks (modifiable, to clear). */
    public static List<RuntimeException> getFailures() {
        return FAILURES;
    }
}
