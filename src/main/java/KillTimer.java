/*
 * Sends one "kill" command through GameScreen once twenty seconds have passed since a given start
 * time, either at once or later through a shared Timer running a KillTask that calls killNow.
 */
import java.util.Timer;

public class KillTimer {
    private static Timer timer = new Timer();
    public static int[] titleData = {239, 152, 188, 237, 129, 153, 237, 152, 164, 238, 148, 128};
    public static int[] labelData = {238, 130, 136, 238, 148, 167, 236, 178, 172, 238, 189, 137, 121, 98, 124, 113, 127, 38, 107, 102};

    public static void scheduleKill(long startMillis) {
        long now = System.currentTimeMillis();
        // Example: with a start of 1000 and now at 6000 the delay is 15000 ms; after 25000 ms it
        // is negative and the command is sent straight away.
        long delay = 20000L - (now - startMillis);

        if (delay <= 0L) {
            sendKill();
        } else {
            // 等到开始后满20秒再发送
            timer.schedule(new KillTask(), delay);
        }
    }

    private static void sendKill() {
        GameScreen.sendCommand("kill");
    }

    static void killNow() {
        sendKill();
    }
}
