/*
 * Stand-in for the game's server. The real server is not rebuilt: this is a plain desktop program
 * (own code, state in memory, localhost only) that speaks the client's wire protocol so every job of
 * the client can run end to end. Game port 5926 (frames), HTTP port 5927
 * (GET /ua, POST /photo). Session answers the game commands, Fight plays fights, World holds the
 * maps and sprites it draws itself.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class GameServer {
	/** An account: its password, roles {sprite, name, exp, gold}, friends (role names). */
	public static final class Account {
		public final String password;
		public final List<String[]> roles = new CopyOnWriteArrayList<String[]>();
		public final List<String> friends = new CopyOnWriteArrayList<String>();

		Account(String password) {
			this.password = password;
		}
	}

	/** Accounts by user name ("new" logins get a generated name starting with \u001f). */
	public final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();
	/** Uploaded photos (PNG bytes) by "user/photo name". */
	public final Map<String, byte[]> photos = new ConcurrentHashMap<String, byte[]>();

	final List<Session> sessions = new CopyOnWriteArrayList<Session>();
	private final int gamePortWanted, httpPortWanted;
	private ServerSocket game;
	private HttpServer http;
	private int ids;
	private long lastTime;

	public GameServer(int gamePort, int httpPort) {
		this.gamePortWanted = gamePort;
		this.httpPortWanted = httpPort;
	}

	public void start() {
		try {
			InetAddress local = InetAddress.getByName("127.0.0.1");
			game = new ServerSocket(gamePortWanted, 50, local);
			http = HttpServer.create(new InetSocketAddress(local, httpPortWanted), 0);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		http.createContext("/", this::serveHttp);
		http.start();
		Thread accept = new Thread(new Runnable() {
			public void run() {
				while (!game.isClosed()) {
					try {
						Socket s = game.accept();
						Session session = new Session(GameServer.this, s);
						sessions.add(session);
						Thread t = new Thread(session, "session");
						t.setDaemon(true);
						t.start();
					} catch (IOException e) {
						// closed by stop()
					}
				}
			}
		}, "accept");
		accept.setDaemon(true);
		accept.start();
	}

	public void stop() {
		try {
			game.close();
		} catch (IOException ignored) {
		}
		http.stop(0);
		for (Session s : sessions) {
			s.close();
		}
	}

	public int gamePort() {
		return game.getLocalPort();
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	synchronized int nextId() {
		return ++ids;
	}

	/** Message times for the IM entries: unique and rising. */
	synchronized long nextTime() {
		lastTime = Math.max(lastTime + 1, System.currentTimeMillis());
		return lastTime;
	}

	/** The user owning the role with this name, or null. */
	String ownerOf(String roleName) {
		for (Map.Entry<String, Account> e : accounts.entrySet()) {
			for (String[] r : e.getValue().roles) {
				if (r[1].equals(roleName)) {
					return e.getKey();
				}
			}
		}
		return null;
	}

	private void serveHttp(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		int code = 400;
		String answer = "bad request";
		if (path.endsWith("/ua") && "GET".equals(ex.getRequestMethod())) {
			String ua = ex.getRequestHeaders().getFirst("User-Agent");
			code = 200;
			answer = ua == null || ua.trim().length() == 0 ? "MicroEmulator" : ua;
		} else if (path.equals("/photo") && "POST".equals(ex.getRequestMethod())) {
			if (storePhoto(readAll(ex.getRequestBody()))) {
				code = 200;
				answer = "OK";
			}
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(code, body.length);
		OutputStream o = ex.getResponseBody();
		o.write(body);
		o.close();
	}

	/**
	 * PhotoUploader's body: user, 29, password, 26, photo name, 0, PNG length (2 bytes LE), PNG,
	 * run through GameScreen.xorDecode (a running XOR keyed by the length's low byte).
	 */
	boolean storePhoto(byte[] b) {
		unchain(b, (byte)b.length);
		int u = indexOf(b, 29, 0), p = indexOf(b, 26, u + 1), n = indexOf(b, 0, p + 1);
		if (u < 0 || p < 0 || n < 0 || n + 3 > b.length) {
			return false;
		}
		String user = new String(b, 0, u, StandardCharsets.UTF_8);
		String pass = new String(b, u + 1, p - u - 1, StandardCharsets.UTF_8);
		String name = new String(b, p + 1, n - p - 1, StandardCharsets.UTF_8);
		int length = (b[n + 1] & 255) | (b[n + 2] & 255) << 8;
		Account acc = accounts.get(user);
		if (acc == null || !acc.password.equals(pass) || name.length() < 4 || name.length() > 16
				|| length != b.length - n - 3 || length < 8 || (b[n + 4] & 255) != 'P' || (b[n + 5] & 255) != 'N'
				|| (b[n + 6] & 255) != 'G') {
			return false;
		}
		byte[] png = new byte[length];
		System.arraycopy(b, n + 3, png, 0, length);
		photos.put(user + "/" + name, png);
		return true;
	}

	/**
	 * A frame: header type, 0, 0, 0, (length ^ 42405) LE; the body a running XOR keyed by header
	 * byte 4, which GameScreen.applyDiffXor undoes.
	 */
	public static byte[] frame(char type, byte[] body) {
		int masked = body.length ^ 42405;
		byte[] f = new byte[6 + body.length];
		f[0] = (byte)type;
		f[4] = (byte)masked;
		f[5] = (byte)(masked >> 8);
		byte prev = f[4];
		for (int i = 0; i < body.length; i++) {
			prev = f[6 + i] = (byte)(body[i] ^ prev);
		}
		return f;
	}

	/** Undoes, in place, a running XOR whose chain starts from key (what GameScreen.applyDiffXor does). */
	static void unchain(byte[] b, byte key) {
		for (int i = b.length - 1; i > 0; i--) {
			b[i] ^= b[i - 1];
		}
		if (b.length > 0) {
			b[0] ^= key;
		}
	}

	private static int indexOf(byte[] b, int value, int from) {
		for (int i = Math.max(from, 0); i < b.length; i++) {
			if (b[i] == value) {
				return i;
			}
		}
		return -1;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			o.write(buf, 0, n);
		}
		return o.toByteArray();
	}

	public static void main(String[] args) {
		GameServer s = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 5926,
				args.length > 1 ? Integer.parseInt(args[1]) : 5927);
		s.start();
		System.out.println("game server stand-in: game port " + s.gamePort() + ", http port " + s.httpPort());
		try {
			Thread.currentThread().join();
		} catch (InterruptedException ignored) {
		}
	}
}
