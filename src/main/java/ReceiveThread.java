/*
 * Background reader for one Connection. It reads a 6-byte header, sizes a body buffer from bytes 4
 * and 5, fills the buffer over as many reads as needed, unmasks it with GameScreen.applyDiffXor
 * keyed by header[4], stores it as a packet and queues the first four header bytes on
 * GameScreen.eventQueue. The loop runs only while GameScreen.connection still refers to this
 * connection and its input stream exists. The body buffer and read offset live on the Connection
 * object. Errors are printed and recorded with setError.
 */
import java.io.InputStream;

import javax.microedition.io.StreamConnection;

public final class ReceiveThread extends Thread {
    private final Connection connection;

    private ReceiveThread(Connection conn) {
        this.connection = conn;
    }

    public final void run() {
        try {
            byte[] header = null;
            Connection.setOffset(this.connection, 0);

            // Replacing GameScreen.connection ends this thread after its current pass.
            while(GameScreen.connection == this.connection && Connection.getInput(this.connection) != null) {
                if (Connection.getBuffer(this.connection) == null) {
                    header = new byte[6];
                    // the header may come in several reads
                    int got = 0;
                    int read;
                    while (got < header.length && (read = Connection.getInput(this.connection).read(header, got, header.length - got)) > 0) {
                        got += read;
                    }

                    // The stream ended before six header bytes arrived, so the loop ends and the
                    // streams are closed below.
                    if (got != header.length) {
                        System.out.println("header failed");
                        break;
                    }

                    // an all-zero header carries no body
                    if (header[0] == 0 && header[1] == 0 && header[2] == 0 && header[3] == 0 && header[4] == 0 && header[5] == 0) {
                        Connection.setOffset(this.connection, 0);
                        continue;
                    }

                    // bytes 4 and 5 hold the masked little-endian body length
                    int length = ((header[4] & 255) + ((header[5] & 255) << 8)) ^ 42405;
                    Connection.setBuffer(this.connection, new byte[length]);
                    Connection.setOffset(this.connection, 0);
                }

                if (Connection.getOffset(this.connection) < Connection.getBuffer(this.connection).length) {
                    do {
                        int read;
                        // Reads into the remaining part of the buffer until it is full or read
                        // returns -1 at end of stream.
                        if ((read = Connection.getInput(this.connection).read(Connection.getBuffer(this.connection), Connection.getOffset(this.connection), Connection.getBuffer(this.connection).length - Connection.getOffset(this.connection))) == -1) {
                            break;
                        }

                        Connection.advance(this.connection, read);
                    } while(Connection.getOffset(this.connection) < Connection.getBuffer(this.connection).length);
                }

                // Only a completely filled body is unmasked and delivered.
                if (Connection.getOffset(this.connection) >= Connection.getBuffer(this.connection).length) {
                    GameScreen.applyDiffXor(Connection.getBuffer(this.connection), header[4]);
                    Connection.storePacket(this.connection, Connection.getBuffer(this.connection));
                    byte[] packetHeader = new byte[4];
                    System.arraycopy(header, 0, packetHeader, 0, packetHeader.length);
                    GameScreen.eventQueue.addElement(packetHeader);
                    // After each packet the shared counter is reset and the current
                    // GameScreen.frameCount is passed to the Connection.
                    Connection.setCounter(0);
                    
                    Connection.notifyFrame(GameScreen.frameCount);
                }

                // The buffer is cleared on every pass, so the next pass starts with a new header
                // and any partial body is dropped.
                Connection.setBuffer(this.connection, (byte[])null);
                sleep(10L);
            }

            // This cleanup runs only when the loop exits normally. An exception goes straight to
            // the catch block and leaves the streams open.
            if (Connection.getInput(this.connection) != null) {
                Connection.getInput(this.connection).close();
                Connection.setInput(this.connection, (InputStream)null);
            }

            if (Connection.getConnection(this.connection) != null) {
                Connection.getConnection(this.connection).close();
                Connection.setConnection(this.connection, (StreamConnection)null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Connection.setError(this.connection, e);
        }
    }

	/**
	 * The callback is not stored; only the connection is kept.
	 */
	public ReceiveThread(Connection con, Callback callback) {
		this(con);
	}
}
