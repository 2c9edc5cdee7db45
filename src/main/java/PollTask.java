/*
 * Timer task that sends one command per run from a ResourcePoller's queue, cycling through the
 * entries by the attempt number the poller hands out.
 */
import java.util.TimerTask;

/**
 * 定时器任务，用于轮询发送指令
 */
class PollTask extends TimerTask {
    /**
     * 外部类实例，用于访问外部类的成员
     */
    private final ResourcePoller owner;

    /**
     * 构造方法，传入外部类实例
     *
     * @param owner 外部类实例
     */
    PollTask(ResourcePoller owner) {
        this.owner = owner;
    }

    /**
     * 定时器任务的执行方法，按轮询序号发送队列中的指令
     */
    public void run() {
        // The modulo wraps the attempt count onto the queue, so with three entries attempts 0, 1,
        // 2, 3 send items 0, 1, 2, 0; the queue must be non-empty.
        GameScreen.sendCommand(ResourcePoller.queueOf(this.owner).elementAt(ResourcePoller.takeAttempt(this.owner) % ResourcePoller.queueOf(this.owner).size()).toString());
    }
}
