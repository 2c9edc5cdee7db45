import java.util.TimerTask;

/**
 * 延时发送 kill 指令的任务
 * 该任务通过 Timer.schedule(task, delay) 安排调度
 */
final class KillTask extends TimerTask {

    /**
     * 任务执行逻辑，当前仅调用 KillTimer.killNow() 方法
     */
    public void run() {
        // Runs on KillTimer's Timer thread, not on the scheduling thread.
        KillTimer.killNow();
    }
}
