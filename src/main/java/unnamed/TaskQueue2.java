package unnamed;

import java.util.Vector;

/**
 * One background worker that runs the submitted tasks one after another, in the order given.
 */
public final class TaskQueue2 implements Runnable {
    private static TaskQueue2 instance = null;
    private Vector tasks = new Vector();
    private Thread worker = null;

    private TaskQueue2() {
    }

    public static synchronized TaskQueue2 getInstance() {
        if (instance == null) {
            instance = new TaskQueue2();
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
