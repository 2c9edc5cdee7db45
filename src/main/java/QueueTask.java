/*
 * Runnable that sends the first queued command, removes it, then hands the shorter queue back to
 * ResourcePoller for the next step.
 */
import java.util.Vector;

class QueueTask implements Runnable {
    private final Vector queue;
    private final ResourcePoller owner;

    QueueTask(ResourcePoller owner, Vector queue) {
        this.owner = owner;
        this.queue = queue;
    }

    public void run() {
        GameScreen.sendCommand(queue.elementAt(0).toString());
        // Removal comes before delegateSchedule so the next step sees only the remaining entries.
        queue.removeElementAt(0);
        ResourcePoller.delegateSchedule(owner, queue);
    }
}
