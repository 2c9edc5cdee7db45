/**
 * Passed to the public ReceiveThread constructor; the game hands null.
 */
public final class Callback {
}
