/*
 * Adapts a Runnable to a TimerTask so a java.util.Timer can schedule it, running the wrapped task
 * each time the timer fires.
 */
import java.util.TimerTask;

final class RunnableTask extends TimerTask {
    private final Runnable task;

    RunnableTask(Runnable task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.run();
    }
}
