import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The first-run network test, account login, the server list and the roles. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest {
	@BeforeClass
	public static void host() throws Exception {
		Emu.start();
		Emu.server();
	}

	/** Closes the status box; with the cursor on 1 that opens the account box, whose back returns to the cover. */
	private static void closeStatus(CharacterSelect cs) throws Exception {
		Emu.window("设置信息");
		Emu.tap(-6, () -> GameScreen.currentDisplayable instanceof TextBox);
		Emu.input(null);
		Emu.waitFor(() -> cs.mode == 0 && Emu.top() == null, 10000);
	}

	/** The test's banner (shown on every screen) is showing or queued behind an earlier one. */
	private static boolean testBannerShown() {
		NetworkClient hud = GameScreen.hud;
		synchronized (hud.lines) {
			Vector banners = new Vector(hud.lines);
			banners.addElement(hud.textRenderer);
			for (int i = 0; i < banners.size(); i++) {
				Object b = banners.elementAt(i);
				if (b instanceof HudLine && ((HudLine)b).target == null && ((HudLine)b).rawText.indexOf("请耐心等待") >= 0) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void a_firstChoiceRunsTheNetworkTest() throws Exception {
		assertNull(GameScreen.getSavedValue("ua_finish"));
		CharacterSelect cs = Emu.choose(1, () -> GameScreen.animPhase > 0);
		assertFalse(GameScreen.hud.enabled);
		Emu.waitFor(LoginTest::testBannerShown, 5000);
		closeStatus(cs);
		assertEquals("1", GameScreen.getSavedValue("ua_finish"));
		String ua = GameScreen.getSavedValue("uaver");
		assertTrue(ua, ua.startsWith("3.0.0.940.") && ua.length() > 10);
	}

	@Test
	public void b_networkTestEndsWithoutAnAnswer() throws Exception {
		CharacterSelect cs = Emu.cursor(1);
		int closed;
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		GameScreen.putSavedValue("ua_finish", "0");
		NetworkClient.connect(0, "http://localhost:" + closed + "/ua");
		closeStatus(cs);
		assertEquals("1", GameScreen.getSavedValue("ua_finish"));

		// a server that takes the connection and never answers: the watcher ends the test
		try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			GameScreen.putSavedValue("ua_finish", "0");
			Connection2 get = new Connection2("http://localhost:" + silent.getLocalPort() + "/ua", "CLIENTUA", 500L);
			get.start();
			new TimeoutWatcher(get, null).start();
			closeStatus(cs);
			assertNull(Connection2.getClientType(get));
			assertEquals("1", GameScreen.getSavedValue("ua_finish"));
		}
	}

	@Test
	public void c_accountLoginAsksAccountAndPasswordThenTheServer() throws Exception {
		CharacterSelect cs = Emu.choose(1, () -> Emu.top() != null);
		Emu.tap(-6, () -> GameScreen.currentDisplayable instanceof TextBox);
		Emu.input("lee");
		Emu.input("");
		Emu.waitFor(() -> cs.mode == 0 && cs.username == null, 10000);
		assertNull(GameScreen.getSavedValue("usr"));

		Emu.login("lee", "secret");
		Emu.waitFor(() -> cs.mode == 60, 20000);
		assertEquals("lee", GameScreen.getSavedValue("usr"));
		assertEquals("secret", GameScreen.getSavedValue("pwd"));
		assertEquals("dshx#1", GameScreen.serverName);
		assertTrue(Emu.server().accounts.containsKey("lee"));
	}

	@Test
	public void d_rolesAreCreatedListedAndDeleted() throws Exception {
		CharacterSelect cs = (CharacterSelect)GameScreen.currentScreen;
		Emu.name("侠客");
		assertEquals(2, cs.slotCount);
		assertEquals("95:侠客", cs.roleEntries[0].substring(3));

		Emu.tap(Emu.key(Canvas.DOWN), () -> cs.cursor == 1);
		Emu.tap(Emu.key(Canvas.FIRE), () -> cs.mode == 60);
		Emu.tap(Emu.key(Canvas.UP), () -> cs.cursor == 0);
		Emu.name("剑客");
		assertEquals(3, cs.slotCount);
		assertEquals("91:剑客", cs.roleEntries[1].substring(3));

		Emu.tap(Emu.key(Canvas.DOWN), () -> cs.cursor == 1);
		Emu.tap(Emu.key(Canvas.FIRE), () -> cs.mode == 90);
		Emu.tap(Emu.key(Canvas.DOWN), () -> cs.cursor == 1);
		Emu.tap(Emu.key(Canvas.FIRE), () -> cs.mode == -2);
		Emu.waitFor(() -> cs.mode == 80, 20000);
		assertEquals(2, cs.slotCount);
		assertNull(cs.roleEntries[1]);
		assertEquals(1, Emu.server().accounts.get("lee").roles.size());
		Emu.tap(-7, () -> cs.mode == 0);
	}

	@Test
	public void e_wrongPasswordShowsTheServersError() throws Exception {
		CharacterSelect cs = Emu.login("lee", "wrong");
		Emu.window("密码错误");
		Emu.tap(Emu.key(Canvas.FIRE), () -> Emu.top() == null);
		assertEquals(0, cs.mode);
	}

	@Test
	public void f_selectingARoleEntersTheMap() throws Exception {
		CharacterSelect cs = Emu.login("lee", "secret");
		Emu.waitFor(() -> cs.mode == 80, 20000);
		Emu.tap(Emu.key(Canvas.FIRE), () -> cs.mode == 90);
		Emu.tap(Emu.key(Canvas.FIRE), () -> cs.mode == -2);
		Emu.waitFor(() -> GameScreen.currentScreen instanceof MapScreen, 20000);
		MapScreen map = Emu.map();
		assertTrue(GameScreen.hud.online);
		assertEquals("侠客", map.hero.options[0]);
		assertSame(map, GameScreen.currentScreen);
	}
}
