/*
 * Runs queued Runnables on a shared executor, with at most maxConcurrent at a time. Pending tasks
 * sit in a circular doubly linked list starting at head, and started ones in a second circular
 * list at running; lock guards both lists and runningCount. enqueue links a node and calls
 * startNext. startNext moves the head node to the running list when a slot is free and hands it to
 * the executor outside the lock. A slot is freed only when startNext is called with the finished
 * node.
 */
package unnamed;

import java.util.concurrent.Executor;

public class TaskQueue {
    public final Object lock = new Object();

    public final int maxConcurrent;
    public final Executor executor;
    public TaskNode head;
    public TaskNode running = null;
    public int runningCount = 0;

    public TaskQueue(int maxConcurrent) {
        executor = AppContext.getExecutor();
        this.maxConcurrent = maxConcurrent;
    }

    public Handle enqueue(Runnable runnable, boolean start) {
        TaskNode node = new TaskNode(runnable);

        synchronized (lock) {
            // With start true the node becomes the new head and runs next; otherwise it goes to
            // the tail.
            head = node.link(head, start);
        }

        startNext(null);
        return node;
    }

    public final void startNext(TaskNode finished) {
        TaskNode next;

        synchronized (lock) {
            if (finished != null) {
                running = finished.unlink(running);
                --runningCount;
            }

            // Only one task is started per call, so each enqueue or finish starts at most one
            // more.
            if (runningCount < maxConcurrent && (next = head) != null) {
                //Start the next task
                head = next.unlink(head);
                running = next.link(running, false);
                ++runningCount;
                // Marked done once started, so cancel and restart no longer touch it while it sits
                // in the running list.
                next.done = true;
            } else {
                //We're at max throughput or there are no more tasks
                next = null;
            }
        }

        if (next != null) {
            // Submitted after leaving the lock, so the lock is not held while the executor accepts
            // the task.
            executor.execute(new TaskRunner(this, next));
        }
    }

    public interface Handle {
    }

    public class TaskNode implements Handle {
        public final Runnable runnable;
        public TaskNode prev;
        public TaskNode next;
        public boolean done;

        public TaskNode(Runnable runnable) {
            this.runnable = runnable;
        }

        public void restart() {
            synchronized (lock) {
                if (!done) {
                    //Remove from parent list
                    head = unlink(head);
                    //Reinsert at start
                    head = link(head, true);
                }
            }
        }

        public boolean cancel() {
            synchronized (lock) {
                if (!done) {
                    //Remove from parent list
                    head = unlink(head);
                    // A cancelled node is off the list, so a second cancel or a restart leaves it.
                    done = true;
                    return true;
                } else {
                    return false;
                }
            }
        }

        /**
         * Inserts this node just before parent, which in a circular list is the tail. Example:
         * with A then B and head A, linking C gives A, B, C and returns A; with atFront it returns
         * C, so the order reads C, A, B.
         */
        public TaskNode link(TaskNode parent, boolean atFront) {
            if (parent == null) {
                parent = prev = next = this;
            } else {
                next = parent;
                prev = parent.prev;
                prev.next = this;
                parent.prev = this;
            }
            return atFront ? this : parent;
        }

        public TaskNode unlink(TaskNode parent) {
            // Removing the head moves it to the next node, or to null when this was the only node.
            // The node must be in a list, since next and prev are read unconditionally.
            if (parent == this) {
                parent = next == this ? null : next;
            }
            next.prev = prev;
            prev.next = next;
            next = prev = null;
            return parent;
        }
    }
}
