/*
 * Pairs a queue with one of its nodes so the node's work runs on an executor thread and the queue
 * is then told which node finished, through startNext.
 */
package unnamed;

/**
 * Runs one node of a {@link TaskQueue} on the executor, then lets the queue start the next
 * waiting task, even when the task throws.
 */
public class TaskRunner implements Runnable {
    public final TaskQueue queue;
    public final TaskQueue.TaskNode node;

    public TaskRunner(TaskQueue queue, TaskQueue.TaskNode node) {
        this.queue = queue;
        this.node = node;
    }

    @Override
    public void run() {
        try {
            node.runnable.run();
        } finally {
            // Because this runs in finally, an exception from the task still advances the queue
            // and then propagates once startNext returns.
            queue.startNext(node);
        }
    }
}
