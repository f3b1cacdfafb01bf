/*
 * Holds one process-wide FIFO queue of Runnable tasks that any thread may add to or take from. The
 * queue is non-blocking, and getNextTask returns null when it is empty.
 */
package pl.meldalia.autostop.mobile;

import android.util.Log;

import java.util.concurrent.ConcurrentLinkedQueue;

public class FinishTasksManager {
    private static final String TAG = FinishTasksManager.class.getSimpleName();
    private final ConcurrentLinkedQueue<Runnable> mTaskQueue = new ConcurrentLinkedQueue<>();

    /**
     * The holder class is initialised on the first getManager call, and class initialisation
     * guarantees a single instance.
     */
    private static class SingletonHolder {
        private static final FinishTasksManager INSTANCE = new FinishTasksManager();
    }

    public static FinishTasksManager getManager() {
        return SingletonHolder.INSTANCE;
    }

    private FinishTasksManager() {
    }

    public void addTaskToQueue(Runnable task) {
        Log.d(TAG, "added task to finish tasks queue");
        this.mTaskQueue.add(task);
    }

    public Runnable getNextTask() {
        Log.d(TAG, "removed task from finish tasks queue");
        // poll returns null on an empty queue, even though the removal message is still logged.
        return this.mTaskQueue.poll();
    }
}
