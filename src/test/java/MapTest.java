import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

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
}
