import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import server.GameServer;

/** The map and its downloads, walking, the NPC, exits, hot-key menus, a failed connection. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
	@BeforeClass
	public static void host() throws Exception {
		Emu.start();
	}

	private static int count(Vector pairs, String name) {
		int n = 0;
		for (int i = 0; i < pairs.size(); i += 2) {
			n += name.equals(pairs.elementAt(i)) ? 1 : 0;
		}
		return n;
	}

	private static Object cached(Vector pairs, String name) {
		for (int i = 0; i < pairs.size(); i += 2) {
			if (name.equals(pairs.elementAt(i))) {
				return pairs.elementAt(i + 1);
			}
		}
		return null;
	}

	@Test
	public void a_mapFileAndUnknownSpritesAreDownloaded() throws Exception {
		MapScreen map = Emu.map();
		assertEquals(24, map.mapWidth);
		assertEquals(1, count(GameScreen.mapCache, "town.sj"));
		Character npc = null;
		for (int i = 0; i < map.sprites.size(); i++) {
			Character c = (Character)map.sprites.elementAt(i);
			npc = c.npcId >= 1000 ? c : npc;
		}
		String sprite = npc.name;
		assertNull(GameScreen.loadChunk(sprite));
		Emu.waitFor(() -> Character.cacheEntries != null && cached(Character.cacheEntries, sprite) != null, 10000);
		assertNotNull(Character.loadResource(sprite));
	}

	@Test
	public void b_heroWalksWithTheArrowsAndTheServerFollows() throws Exception {
		MapScreen map = Emu.map();
		int column = map.hero.column, row = map.hero.row;
		Emu.step(map, Canvas.RIGHT, 5);
		Emu.step(map, Canvas.UP, 1);
		assertEquals(column + 5, map.hero.x / 2);
		assertEquals(row - 1, map.hero.y / 2);
		GameScreen.sendCommand("f3");
		Emu.window("(" + (column + 5) + "," + (row - 1) + ")");
		Emu.tap(Emu.key(Canvas.FIRE), () -> Emu.top() == null);
	}

	@Test
	public void c_walkingIntoTheNpcOpensItsMenu() throws Exception {
		MapScreen map = Emu.map();
		Emu.step(map, Canvas.UP, 0);
		Emu.tap(Emu.key(Canvas.UP), () -> Emu.top() != null);
		ChatLine menu = Emu.window("交谈");
		Emu.tap(Emu.key(Canvas.FIRE), () -> Emu.top() != menu);
		Emu.window("欢迎来到");
		Emu.tap(Emu.key(Canvas.FIRE), () -> Emu.top() == null);
	}

	@Test
	public void d_exitTeleportsAndTheTownComesFromTheCache() throws Exception {
		MapScreen map = Emu.map();
		Object town = cached(GameScreen.mapCache, "town.sj");
		Emu.step(map, Canvas.DOWN, 1);
		Emu.step(map, Canvas.RIGHT, map.mapWidth - 1 - map.hero.x / 2);
		Emu.tap(Emu.key(Canvas.RIGHT), () -> GameScreen.paused || map.mapWidth == 20);
		Emu.waitFor(() -> map.mapWidth == 20 && map.hero != null && map.hero.column == 1 && GameScreen.animPhase < 0, 20000);
		assertEquals(1, count(GameScreen.mapCache, "field.sj"));

		Emu.step(map, Canvas.LEFT, 1);
		Emu.tap(Emu.key(Canvas.LEFT), () -> GameScreen.paused || map.mapWidth == 24);
		Emu.waitFor(() -> map.mapWidth == 24 && map.hero.column == 22 && GameScreen.animPhase < 0, 20000);
		assertEquals(1, count(GameScreen.mapCache, "town.sj"));
		assertSame(town, cached(GameScreen.mapCache, "town.sj"));
	}

	@Test
	public void e_hotKeyMenuIsAskedOnceThenShownFromTheSavedCopy() throws Exception {
		Emu.map();
		assertNull(GameScreen.getSavedValue("1"));
		Emu.tap(-6, () -> GameScreen.animPhase > 0 || Emu.top() != null);
		Emu.window("功能菜单");
		assertTrue(GameScreen.getSavedValue("1").startsWith("<menu>功能菜单"));
		Emu.tap(-7, () -> Emu.top() == null);

		// with the server gone the menu still comes up: it is not asked for again
		Emu.stopServer();
		Emu.waitFor(() -> GameScreen.connection == null, 10000);
		Emu.tap(-6, () -> Emu.top() != null);
		Emu.window("功能菜单");
		Emu.server();
		Emu.tap(-7, () -> Emu.top() == null); // closing tells the server "?"
		Emu.waitFor(() -> GameScreen.connection != null && GameScreen.connection.isOpen() && GameScreen.pendingMessages.size() == 0, 10000);
	}

	@Test
	public void f_failedConnectionIsShownAndTheNextCommandTriesAgain() throws Exception {
		Emu.map();
		Emu.stopServer();
		Emu.waitFor(() -> GameScreen.connection == null, 10000);
		int retries = GameScreen.retries;
		GameScreen.sendCommand("f3");
		Emu.window("无法建立网络连接");
		assertNull(GameScreen.connection);
		assertEquals(retries + 1, GameScreen.retries);
		Emu.tap(Emu.key(Canvas.FIRE), () -> Emu.top() == null);

		Emu.server();
		GameScreen.sendCommand("f3");
		Emu.waitFor(() -> GameScreen.connection != null && GameScreen.connection.isOpen(), 10000);
		Emu.waitFor(() -> GameScreen.pendingMessages.size() == 0, 10000);
		assertNull(Emu.top());
	}

	/** Packet 7: puts sprite id on a cell. */
	private static byte[] place(int id, int column, int row) {
		return new byte[] {0, 9, 7, 127, (byte)id, (byte)(id >> 8), (byte)column, (byte)row, 0, 0, 0};
	}

	private static int[] pixels(Image image) {
		int[] rgb = new int[image.getWidth() * image.getHeight()];
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return rgb;
	}

	@Test
	public void g_unknownSpritesMenuIsSkippedAndAJumpOnBothAxesRedrawsTheMap() throws Exception {
		MapScreen map = Emu.map();
		// packet 41, a menu for sprite 99, which is not on the map: the messages after it still come
		GameScreen.messages.addElement(new byte[] {0, 5, 41, 99, (byte)130, 'x', 0});
		GameScreen.messages.addElement("<pmg>之后的消息");
		Emu.window("之后的消息");
		Emu.closeAll();

		// the hero put far off: the view moves on both axes and shows what drawing every cell shows
		int column = map.hero.column, row = map.hero.row, viewX = map.viewX, viewY = map.viewY;
		GameScreen.messages.addElement(place(map.playerId, column < 12 ? 20 : 2, row < 8 ? 13 : 1));
		Emu.waitFor(() -> map.viewX != viewX && map.viewY != viewY && map.lastViewX == map.viewX && map.lastViewY == map.viewY, 5000);
		Emu.frames(1); // the last view fields are set before the cells are drawn and the images swapped
		int[] jumped = pixels(map.mapImage);
		map.lastViewX = map.viewX + 10000; // so far on one axis that every cell is drawn again
		Emu.waitFor(() -> map.lastViewX == map.viewX, 5000);
		Emu.frames(1);
		assertArrayEquals(jumped, pixels(map.mapImage));
		GameScreen.messages.addElement(place(map.playerId, column, row));
		Emu.waitFor(() -> map.viewX == viewX && map.lastViewX == viewX, 5000);
	}

	@Test
	public void h_headerInTwoPartsMakesOneFrame() throws Exception {
		Emu.map();
		Emu.stopServer();
		Emu.waitFor(() -> GameScreen.connection == null, 10000);
		try (ServerSocket split = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			String host = "localhost:" + split.getLocalPort();
			GameScreen.putSavedValue("newproxy", "#1_h" + host + "|sdshx1#2_h" + host + "|sdshx2");
			GameScreen.sendCommand("f3");
			try (Socket s = split.accept()) {
				byte[] frame = GameServer.frame('T', "<pmg>分两次到达".getBytes("UTF-8"));
				OutputStream out = s.getOutputStream();
				out.write(frame, 0, 3);
				out.flush();
				Thread.sleep(300);
				out.write(frame, 3, frame.length - 3);
				out.flush();
				Emu.window("分两次到达");
			}
		}
		Emu.closeAll();
		Emu.server();
	}
}
