/**
 * Thread that watches a Connection2 that has a timeout set. It polls every 150 ms. Once the
 * connection has stayed running past the timeout, it marks the connection as no longer running. It
 * then either clears a "CLIENTUA" client type or queues a "<jump>timeout" message for GameScreen.
 */
public final class TimeoutWatcher extends Thread {
    private final Connection2 connection;

    private TimeoutWatcher(Connection2 connection) {
        super();
        this.connection = connection;
    }

    public final void run() {
        // Nothing to watch when the connection has no timeout configured.
        if (this.connection.timeoutMs == 0L) {
            return;
        }
        long startTime = System.currentTimeMillis();
        do {
            try {
                // An interrupted sleep is ignored, and the loop simply checks again.
                Thread.sleep(150L);
            } catch (Exception e) {
            }
            // If the connection stops running elsewhere, the watch ends early and no timeout
            // action is taken.
            if (!this.connection.running) {
                return;
            }
        } while (System.currentTimeMillis() - startTime <= this.connection.timeoutMs);

        this.connection.running = false;
        String clientType = Connection2.getClientType(this.connection);
        if ("CLIENTUA".equals(clientType)) {
            Connection2.setClientType(this.connection, null);
        } else {
            GameScreen.messages.addElement("<jump>timeout");
        }
    }

    public TimeoutWatcher(Connection2 connection2, Callback2 callback) {
        this(connection2);
    }
}
