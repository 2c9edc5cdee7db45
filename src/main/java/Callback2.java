/**
 * Passed to the public TimeoutWatcher constructor; the game hands null.
 */
public final class Callback2 {
}
