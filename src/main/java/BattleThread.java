/**
 * Runs NetworkClient.runClient on the given client on a separate thread.
 */
public final class BattleThread extends Thread {
   private final NetworkClient client;

   public BattleThread(NetworkClient client) {
      this.client = client;
   }

   public final void run() {
      NetworkClient.runClient(this.client);
   }
}
