import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import server.GameServer;

/** Test set-up: runs the Heart MIDlet once in MicroEmulator, headless, with in-memory stores. */
final class Emu {
	private static boolean started;
	static GameServer server;

	static synchronized void start() throws Exception {
		if (!started) {
			started = true;
			Headless.main(new String[] { "--usesystemclassloader", "--quiet", "Heart" });
		}
		waitFor(() -> GameScreen.hud != null, 20000);
	}

	interface Check {
		boolean ok();
	}

	static void waitFor(Check check, long ms) throws Exception {
		if (!within(check, ms)) {
			throw new AssertionError("timed out");
		}
	}

	static boolean within(Check check, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
		return true;
	}

	/** Waits until the game loop has begun n + 1 more frames, so the frame under way when called has ended. */
	static void frames(int n) throws Exception {
		int frame = GameScreen.frameCount;
		waitFor(() -> GameScreen.frameCount > frame + n, 5000);
	}

	static int key(int gameAction) {
		return GameScreen.instance.getKeyCode(gameAction);
	}

	/** A short press: down and up before the next frame, which takes it (or drops it: see tap(code, check)). */
	static void tap(int code) throws Exception {
		waitFor(() -> GameScreen.animPhase < 0 && GameScreen.frameCount > 0 && GameScreen.keyCode == -1000, 30000);
		GameScreen.instance.keyPressed(code);
		GameScreen.instance.keyReleased(code);
		waitFor(() -> GameScreen.keyCode != code, 10000);
	}

	/**
	 * Taps until check holds, which it must within three frames: a press landing while the loop writes
	 * keyCode back is lost, as on a phone, and is pressed again.
	 */
	static void tap(int code, Check check) throws Exception {
		for (int i = 0; i < 3; i++) {
			tap(code);
			int frame = GameScreen.frameCount;
			waitFor(() -> check.ok() || GameScreen.frameCount > frame + 3, 20000);
			if (check.ok()) {
				return;
			}
		}
		throw new AssertionError("key " + code + " had no effect");
	}

	static ChatLine top() {
		Vector w = GameScreen.hud.openWindows;
		return w.size() == 0 ? null : (ChatLine)w.lastElement();
	}

	/** The rows of a window, one a line. */
	static String text(ChatLine line) {
		StringBuffer s = new StringBuffer();
		for (int i = 0; line != null && i < line.items.size(); i++) {
			s.append(((TextRenderer)line.items.elementAt(i)).rawText).append('\n');
		}
		return s.toString();
	}

	/** Waits for a window whose text holds part. */
	static ChatLine window(String part) throws Exception {
		waitFor(() -> text(top()).indexOf(part) >= 0, 20000);
		return top();
	}

	/** Fires a command of the shown TextBox/Form through the host, as its soft key would. */
	static void command(int type) throws Exception {
		waitFor(() -> GameScreen.currentDisplayable != GameScreen.instance, 10000);
		Displayable shown = GameScreen.currentDisplayable;
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		Command[] found = new Command[1];
		// the host switches screens on its own thread
		waitFor(() -> (found[0] = display.getCurrent() == shown ? find(display.getCurrentUI().getCommandsUI(), type) : null) != null, 10000);
		display.commandAction(found[0], shown);
		waitFor(() -> GameScreen.currentDisplayable == GameScreen.instance, 10000);
	}

	private static Command find(Vector commands, int type) {
		for (int i = 0; i < commands.size(); i++) {
			Command c = ((CommandUI)commands.elementAt(i)).getCommand();
			if (c.getCommandType() == type) {
				return c;
			}
		}
		return null;
	}

	/** Types text into the shown input box and presses OK (null: presses back). */
	static void input(String text) throws Exception {
		waitFor(() -> GameScreen.currentDisplayable instanceof TextBox, 20000);
		if (text == null) {
			command(Command.BACK);
		} else {
			((TextBox)GameScreen.currentDisplayable).setString(text);
			command(Command.OK);
		}
	}

	/** The shared server stand-in on free ports (a new one after stopServer); the saved addresses and the HTTP proxy point at it. */
	static synchronized GameServer server() {
		if (server == null) {
			server = new GameServer(0, 0);
			server.start();
		}
		String host = "localhost:" + server.gamePort();
		GameScreen.putSavedValue("newproxy", "#1_h" + host + "|sdshx1#2_h" + host + "|sdshx2");
		GameScreen.putSavedValue("uaurl", "http://localhost:" + server.httpPort() + "/ua");
		// the photo's 网络A goes to the gateway address PhotoUploader names: Java's proxy setting sends it here
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(server.httpPort()));
		return server;
	}

	static synchronized void stopServer() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	static CharacterSelect cover() throws Exception {
		start();
		if (GameScreen.currentScreen == null) {
			tap(-6, () -> GameScreen.currentScreen != null);
		}
		CharacterSelect cs = (CharacterSelect)GameScreen.currentScreen;
		waitFor(() -> cs.mode == 0 && top() == null, 10000);
		return cs;
	}

	/** Moves the cover cursor to item and chooses it; check tells that it was taken. */
	static CharacterSelect choose(int item, Check check) throws Exception {
		CharacterSelect cs = cursor(item);
		tap(key(Canvas.FIRE), check);
		return cs;
	}

	static CharacterSelect cursor(int item) throws Exception {
		CharacterSelect cs = cover();
		while (cs.cursor != item) {
			int at = cs.cursor;
			tap(key(Canvas.DOWN), () -> cs.cursor != at);
		}
		return cs;
	}

	/** Cover item 1, the status box, account and password, then 一区; ends at the role list or the box. */
	static CharacterSelect login(String user, String password) throws Exception {
		server();
		// the first time the network test runs first (progress bar), then the status box shows
		CharacterSelect cs = choose(1, () -> top() != null || GameScreen.animPhase > 0);
		window("设置信息");
		tap(-6, () -> GameScreen.currentDisplayable instanceof TextBox);
		input(user);
		input(password);
		window("选择服务器");
		tap(key(Canvas.FIRE), () -> top() == null);
		return cs;
	}

	static void name(String role) throws Exception {
		CharacterSelect cs = (CharacterSelect)GameScreen.currentScreen;
		waitFor(() -> cs.mode == 60, 20000);
		tap(key(Canvas.FIRE), () -> GameScreen.currentDisplayable instanceof TextBox);
		input(role);
		waitFor(() -> cs.mode == 80, 20000);
	}

	/** On the map with the hero placed; logs in and enters with the first role when not there yet. */
	static MapScreen map() throws Exception {
		if (!(GameScreen.currentScreen instanceof MapScreen)) {
			CharacterSelect cs = login("walker", "pw");
			waitFor(() -> cs.mode == 80 || cs.mode == 60, 20000);
			if (cs.mode == 60) {
				name("行者");
			}
			tap(key(Canvas.FIRE), () -> cs.mode == 90);
			tap(key(Canvas.FIRE), () -> cs.mode == -2);
		}
		waitFor(() -> GameScreen.currentScreen instanceof MapScreen, 20000);
		MapScreen map = (MapScreen)GameScreen.currentScreen;
		waitFor(() -> map.hero != null && map.tileMap != null && GameScreen.animPhase < 0, 20000);
		// no random fights while the tests walk
		GameScreen.messages.addElement("<r>killcycle 99999");
		waitFor(() -> MapScreen.killCycleLimit > 100000, 5000);
		return map;
	}

	/** Steps with an arrow; a tap that finds the hero facing elsewhere only turns it. */
	static void step(MapScreen map, int gameAction, int n) throws Exception {
		if (map.hero.dir != gameAction) {
			tap(key(gameAction), () -> map.hero.dir == gameAction);
		}
		for (int i = 0; i < n; i++) {
			int x = map.hero.x, y = map.hero.y;
			tap(key(gameAction), () -> map.hero.x != x || map.hero.y != y);
		}
	}

	/** A PNG whose pixel (x, y) has the colour x * 256 + y, so a drawn pixel tells where it came from. */
	static byte[] png(int w, int h) throws Exception {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				image.setRGB(x, y, x * 256 + y);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	static byte[] concat(byte[] head, byte[] tail) {
		byte[] all = new byte[head.length + tail.length];
		System.arraycopy(head, 0, all, 0, head.length);
		System.arraycopy(tail, 0, all, head.length, tail.length);
		return all;
	}

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	// ---- helpers of MessageTest, PhotoTest, PollerTest, RoundTest ----

	/** On the map with an account the current server knows; after a server restart logs in again from the cover. */
	static MapScreen play() throws Exception {
		start();
		GameServer s = server();
		String user = GameScreen.getSavedValue("usr");
		if (GameScreen.currentScreen instanceof MapScreen && (user == null || !s.accounts.containsKey(user))) {
			GameScreen.messages.addElement("<rule1"); // the rules box's 进入: back to the cover
			waitFor(() -> GameScreen.currentScreen instanceof CharacterSelect, 10000);
		}
		return map();
	}

	/** Waits for a screen (not after) offering the command label, presses it as its soft key would; returns that screen. */
	static Displayable press(Displayable after, String label) throws Exception {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		Displayable[] shown = new Displayable[1];
		Command[] found = new Command[1];
		waitFor(() -> {
			shown[0] = display.getCurrent();
			found[0] = null;
			Vector commands = shown[0] == after || shown[0] == GameScreen.instance ? new Vector() : display.getCurrentUI().getCommandsUI();
			for (int i = 0; i < commands.size(); i++) {
				Command c = ((CommandUI)commands.elementAt(i)).getCommand();
				found[0] = label.equals(c.getLabel()) ? c : found[0];
			}
			return found[0] != null && display.getCurrent() == shown[0];
		}, 10000);
		display.commandAction(found[0], shown[0]);
		return shown[0];
	}

	/** What the host's display shows (the game's own forms do not all go through GameScreen.setScreen). */
	static Displayable shown() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
	}

	/** Walks along the town's road to the NPC, opens its menu and picks the item whose command ends with item. */
	static void npc(MapScreen map, String item) throws Exception {
		if (map.hero.x / 2 != 10 || map.hero.y / 2 != 7) {
			int row = map.hero.y / 2;
			if (row != 8) {
				step(map, row < 8 ? Canvas.DOWN : Canvas.UP, Math.abs(8 - row));
			}
			int column = map.hero.x / 2;
			if (column != 10) {
				step(map, column < 10 ? Canvas.RIGHT : Canvas.LEFT, Math.abs(10 - column));
			}
			step(map, Canvas.UP, 1);
		}
		step(map, Canvas.UP, 0);
		tap(key(Canvas.UP), () -> top() != null);
		ChatLine menu = window("交谈");
		for (int i = 0; i + menu.fixedCount < menu.items.size(); i++) {
			if (((TextRenderer)menu.items.elementAt(i + menu.fixedCount)).text.endsWith(" " + item)) {
				tap('1' + i, () -> top() != menu);
				return;
			}
		}
		throw new AssertionError("no item " + item);
	}

	/** Closes the open windows one by one with the right soft key. */
	static void closeAll() throws Exception {
		while (top() != null) {
			ChatLine line = top();
			tap(-7, () -> top() != line);
		}
	}
}
