/*
 * Tests TaskQueue's waiting list with zero free slots, so every enqueued task waits. A cancel
 * succeeds only once, moves the head on and leaves the list. Restarting a cancelled node must not
 * put it back, and the list stays circular.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The waiting list of TaskQueue: cancelling and restarting waiting tasks. */
public class TaskQueueTest {
    @Test
    public void aCancelledTaskLeavesTheListOnceAndIsNotRestarted() {
        // With no free slot every task waits.
        TaskQueue queue = new TaskQueue(0);
        TaskQueue.TaskNode first = (TaskQueue.TaskNode) queue.enqueue(() -> { }, false);
        TaskQueue.TaskNode second = (TaskQueue.TaskNode) queue.enqueue(() -> { }, false);
        assertTrue(first.cancel());
        assertSame(second, queue.head);
        assertFalse(first.cancel());
        first.restart();
        assertSame(second, queue.head);
        // A single remaining node points to itself, which shows the waiting list is circular.
        assertSame(second, second.next);
        assertTrue(second.cancel());
        assertNull(queue.head);
    }
}
