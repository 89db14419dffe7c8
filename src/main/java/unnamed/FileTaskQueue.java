/*
 * A single instance, created on first use, owns one worker thread that the first submit starts;
 * each later submit appends to the shared Vector and wakes the waiting worker with notify. The
 * worker removes the front task while holding the monitor but runs it after releasing it, so
 * submit never waits for a task that is running.
 */
package unnamed;

import java.util.Vector;

/**
 * One background worker that runs the submitted tasks one after another, in the order given.
 */
public final class FileTaskQueue implements Runnable {
    private static FileTaskQueue instance = null;
    private Vector tasks = new Vector();
    private Thread worker = null;

    private FileTaskQueue() {
    }

    public static synchronized FileTaskQueue getInstance() {
        if (instance == null) {
            instance = new FileTaskQueue();
        }
        return instance;
    }

    public final synchronized void submit(Runnable task) {
        if (task == null) {
            return;
        }
        this.tasks.addElement(task);
        if (this.worker == null) {
            this.worker = new Thread(this);
            this.worker.start();
        } else {
            notify();
        }
    }

    public final void run() {
        while (true) {
            Runnable task;
            synchronized (this) {
                // The size is checked again after every wake-up, so a spurious or interrupted wait
                // just waits again.
                while (this.tasks.size() == 0) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                }
                task = (Runnable) this.tasks.elementAt(0);
                this.tasks.removeElementAt(0);
            }
            // A failing task must not stop the ones queued behind it.
            try {
                task.run();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
}
