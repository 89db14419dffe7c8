package unnamed;

import java.util.Vector;

/**
 * Singleton queue that runs one ResponseLoader at a time. A URL already pending or active is not
 * queued twice.
 */
public final class TaskQueue {
   private static TaskQueue INSTANCE = new TaskQueue();
   private final Vector pending = new Vector();
   private Vector active = new Vector();
   private static boolean scheduled = false;

   private TaskQueue() {
   }

   public static TaskQueue getInstance() {
      return INSTANCE;
   }

   public final synchronized void add(ResponseLoader loader) {
      if (loader == null) {
         return;
      } else {
         int isNew = 1;

         int pendingCount = this.pending.size();
         for(int i = 0; i < pendingCount; ++i) {
            // Duplicates are detected by URL equality only.
            if (((ResponseLoader)this.pending.elementAt(i)).url.equals(loader.url)) {
               isNew = 0;
               break;
            }
         }

         int activeCount = this.active.size();
         for(int i = 0; i < activeCount; ++i) {
            if (((ResponseLoader)this.active.elementAt(i)).url.equals(loader.url)) {
               isNew = 0;
               break;
            }
         }

         if (isNew != 0) {
            this.pending.addElement(loader);
         }

         // Called even for a duplicate, so the queue still advances.
         this.processNext();
      }
   }

   /**
    * Starts the oldest pending loader once none is active. An idle queue instead triggers
    * NoticeScreen on first idle or once an hour after the last sync. This assumes the caller runs
    * the finished loader through remove.
    */
   private void processNext() {
      if (this.pending.size() > 0) {
         // One at a time: while a loader is active the next waits for its remove.
         if (this.active.size() > 0) {
            return;
         }
         synchronized(this) {
            ResponseLoader next = (ResponseLoader)this.pending.elementAt(0);
            this.pending.removeElementAt(0);
            this.active.addElement(next);
            next.start();
         }
      } else if (!scheduled || System.currentTimeMillis() - AppConfig.lastSyncTime > 3600000L) {
         // queue is idle: run the background check at most once an hour
         scheduled = true;
         new NoticeScreen();
      }
   }

   /**
    * Each finished loader must be removed here, or its URL stays blocked as active.
    */
   public final synchronized void remove(ResponseLoader loader) {
      this.active.removeElement(loader);
      this.processNext();
   }
}
