import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The chat history, private messages and their contact menu, the dice board. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessageTest {
	private static final String FRIEND = "逍遥子"; // a name the server knows
	private static final int LOOK = 0, INFO = 1, ALBUM = 2, ADD = 3, DELETE_ALL = 4, DELETE = 5;

	@BeforeClass
	public static void host() throws Exception {
		Emu.play();
		Emu.closeAll();
	}

	private static SaveData contact(ChatManager chat, String name) {
		synchronized (chat.contacts) {
			for (int i = 0; i < chat.contacts.size(); i++) {
				SaveData c = (SaveData)chat.contacts.elementAt(i);
				if (c.title.equals(name)) {
					return c;
				}
			}
		}
		return null;
	}

	/** Lets the server write to the player as name (it answers "im NAME say TEXT" from NAME). */
	private static void receive(String name, String text) throws Exception {
		ChatManager chat = GameScreen.hud.chatManager;
		GameScreen.sendCommand("im " + name + " say " + text);
		Emu.waitFor(() -> contact(chat, name) != null && last(contact(chat, name)).equals("收到：" + text), 10000);
		// and the frame handling it is over (after a list was shown, the arrival opens it again)
		Emu.frames(1);
	}

	private static String last(SaveData c) {
		return ((String[])c.entries.lastElement())[1];
	}

	/** '#' twice: the history window, then the private message list. */
	private static void hashHash() throws Exception {
		Emu.closeAll();
		NetworkClient hud = GameScreen.hud;
		Emu.tap('#', () -> Emu.top() == hud.history);
		Emu.tap('#', () -> Emu.top() != hud.history);
	}

	/** Opens the list and picks an entry of name's sub-menu. */
	private static void act(String name, int entry) throws Exception {
		hashHash();
		ChatManager chat = GameScreen.hud.chatManager;
		Emu.waitFor(() -> Emu.top() != null && Emu.top() == chat.popup, 10000);
		ChatLine list = chat.popup;
		int item = -1;
		for (int i = 0; i + list.fixedCount < list.items.size(); i++) {
			item = name.equals(((TextRenderer)list.items.elementAt(i + list.fixedCount)).text) ? i : item;
		}
		assertTrue(name, item >= 0);
		Emu.tap('1' + item, () -> list.subMenu != null);
		while (list.subMenu.selectedOffset != entry) {
			int now = list.subMenu.selectedOffset;
			Emu.tap(Emu.key(Canvas.DOWN), () -> list.subMenu.selectedOffset != now);
		}
		Emu.tap(Emu.key(Canvas.FIRE), () -> Emu.top() != list);
	}

	@Test
	public void a_historyKeepsBothChannelsAndShowsTheSelectedLine() throws Exception {
		NetworkClient hud = GameScreen.hud;
		GameScreen.messages.addElement("<msg>甲乙丙");
		GameScreen.messages.addElement("<smg>丁戊己");
		Emu.waitFor(() -> Emu.text(hud.history).indexOf("丁戊己") >= 0, 5000);
		int last = hud.counts[0] - 1;
		assertTrue(hud.counts[1] > 0 && hud.counts[2] > 0);

		Emu.tap('#', () -> Emu.top() == hud.history);
		Emu.tap('5', () -> hud.lineSelectMode);
		for (int i = 0; hud.selectedIndex[0] < last; i++) {
			assertTrue(i < 60);
			int at = hud.selectedIndex[0];
			Emu.tap(Emu.key(Canvas.DOWN), () -> hud.selectedIndex[0] != at);
		}
		Emu.tap(Emu.key(Canvas.FIRE), () -> Emu.top() != hud.history);
		assertEquals("系统\n丁戊己\n", Emu.text(Emu.top()));
		Emu.tap(Emu.key(Canvas.FIRE), () -> Emu.top() == hud.history);
		Emu.tap(Emu.key(Canvas.UP), () -> hud.selectedIndex[0] == last - 1);
		Emu.tap(Emu.key(Canvas.FIRE), () -> Emu.top() != hud.history);
		assertEquals("消息\n甲乙丙\n", Emu.text(Emu.top()));
		Emu.tap(Emu.key(Canvas.FIRE), () -> Emu.top() == hud.history);
		Emu.tap('#', () -> Emu.top() == null);
		assertFalse(hud.lineSelectMode);
	}

	@Test
	public void b_privateMessageIsStoredCountedAndListed() throws Exception {
		ChatManager chat = GameScreen.hud.chatManager;
		int unread = chat.unreadTotal;
		receive(FRIEND, "在吗");
		assertEquals(unread + 1, chat.unreadTotal);
		SaveData stored = contact(new ChatManager(), FRIEND);
		assertEquals("收到：在吗", last(stored));
		assertEquals(contact(chat, FRIEND).unread, stored.unread);

		hashHash();
		Emu.waitFor(() -> Emu.top() != null && Emu.top() == chat.popup, 10000);
		assertEquals(2, GameScreen.hud.hudMode);
		assertEquals(3, chat.popup.kind);
		String list = Emu.text(chat.popup);
		assertTrue(list, list.indexOf("好友列表") >= 0 && list.indexOf(FRIEND) >= 0);
		Emu.tap(-7, () -> Emu.top() == null);
	}

	@Test
	public void c_contactMenuShowsRepliesAndAsksTheServer() throws Exception {
		ChatManager chat = GameScreen.hud.chatManager;
		receive(FRIEND, "一起走吧");
		act(FRIEND, LOOK);
		Emu.waitFor(() -> Emu.top() == chat.chatWindow && chat.chatWindow != null, 10000);
		ChatLine talk = chat.chatWindow;
		assertTrue(Emu.text(talk).indexOf("收到：一起走吧") >= 0);
		assertEquals(0, contact(chat, FRIEND).unread);
		assertEquals(0, contact(new ChatManager(), FRIEND).unread);

		// 回复: the text goes to the server, whose answer shows in the same conversation
		Emu.tap(-6, () -> Emu.shown() != GameScreen.instance);
		Emu.input("好的");
		Emu.waitFor(() -> Emu.text(talk).indexOf("收到：好的") >= 0, 10000);
		assertTrue(Emu.text(talk).indexOf("你回复道：好的") >= 0);
		// an empty reply goes back to the conversation
		Emu.tap(-6, () -> Emu.shown() != GameScreen.instance);
		Emu.input("");
		Emu.waitFor(() -> Emu.top() == talk, 10000);
		// 返回: the list again
		Emu.tap(-7, () -> Emu.top() == chat.popup);
		Emu.tap(-7, () -> Emu.top() == null);

		act(FRIEND, INFO);
		Emu.window("逍遥派弟子");
		act(FRIEND, ALBUM);
		Emu.window("张照片");
		act(FRIEND, ADD);
		Emu.window("加为好友");
		assertTrue(Emu.server().accounts.get(GameScreen.getSavedValue("usr")).friends.contains(FRIEND));
		Emu.closeAll();

		// the list's 好友列表 (built anew, so no contact is current): writing to a friend from it
		hashHash();
		Emu.waitFor(() -> Emu.top() != null && Emu.top() == chat.popup, 10000);
		Emu.tap('1', () -> Emu.top() != chat.popup);
		Emu.waitFor(() -> Emu.top() != chat.popup && Emu.text(Emu.top()).indexOf(FRIEND) >= 0, 10000);
		Emu.tap('1', () -> Emu.shown() != GameScreen.instance);
		Emu.input("\u540e\u4f1a");
		Emu.waitFor(() -> "\u6536\u5230\uff1a\u540e\u4f1a".equals(last(contact(chat, FRIEND))), 10000);
		Emu.frames(2);
		Emu.closeAll();
	}

	@Test
	public void d_contactsAreDeletedOneOrAll() throws Exception {
		ChatManager chat = GameScreen.hud.chatManager;
		receive("燕青", "你好");
		act("燕青", DELETE);
		Emu.waitFor(() -> Emu.top() != null && Emu.top() == chat.popup, 10000);
		assertNull(contact(chat, "燕青"));
		assertNull(contact(new ChatManager(), "燕青"));
		assertTrue(Emu.text(chat.popup).indexOf("燕青") < 0);
		Emu.tap(-7, () -> Emu.top() == null);

		// 全部删除 asks first: 取消 keeps them, 确定 deletes them all
		act(FRIEND, DELETE_ALL);
		Emu.window("全部");
		Emu.tap(-7, () -> Emu.top() == chat.popup);
		assertTrue(contact(chat, FRIEND) != null);
		Emu.tap(-7, () -> Emu.top() == null);
		act(FRIEND, DELETE_ALL);
		Emu.window("全部");
		Emu.tap(-6, () -> Emu.top() == null);
		assertEquals(0, chat.contacts.size());
		assertEquals(0, chat.unreadTotal);
		assertEquals(0, new ChatManager().contacts.size());

		// with nothing left the list says so
		hashHash();
		Emu.waitFor(() -> Emu.text(GameScreen.hud.history).indexOf("目前您没有收到") >= 0, 10000);
		assertNull(Emu.top());
	}

	@Test
	public void e_diceBoardRollsWalksPaysAndEnds() throws Exception {
		MapScreen map = Emu.play();
		Random random = GameScreen.random;
		GameScreen.random = new Random() {
			public int nextInt() {
				return 1; // the die shows 2, the first way goes right
			}
		};
		try {
			Emu.npc(map, "fu");
			Emu.waitFor(() -> map.fuwengState != null && map.mapWidth == 13 && map.hero != null, 20000);
			assertTrue(GameScreen.hud.fuwengActive);
			assertEquals(1, map.hero.x / 2);
			assertEquals(1, map.hero.y / 2);
			Emu.window("大富翁");
			DiceView dice = map.fuwengState;
			// the player's sprite gone for a while (a <r>walk for one not yet there): the board waits for it
			short player = map.playerId;
			GameScreen.messages.addElement("<r>walk 999");
			Emu.waitFor(() -> map.hero == null && dice.index == 0, 10000);
			Emu.frames(3);
			GameScreen.messages.addElement("<r>walk " + player);
			Emu.waitFor(() -> map.hero != null, 5000);
			Emu.closeAll();

			// the die rolls by itself; the hero walks 2 cells along the ways onto an award cell
			Emu.waitFor(() -> dice.frame >= 0 && dice.frame < 24, 20000);
			assertEquals(2, dice.faceCount);
			Emu.window("获得10两");
			assertEquals(3, map.hero.x / 2);
			assertEquals(1, map.hero.y / 2);
			Emu.closeAll();

			// the left soft key asks for the income (taken while the die rolls)
			Emu.waitFor(() -> dice.frame >= 0 && dice.frame < 24 && dice.result == 0, 20000);
			Emu.tap(-6, () -> Emu.text(Emu.top()).indexOf("收益") >= 0);
			Emu.window("本局获得10两");
			Emu.closeAll();

			// the right soft key quits: <r>fu1, back in town where the player left
			Emu.tap(-7, () -> map.fuwengState == null);
			Emu.waitFor(() -> map.mapWidth == 24 && map.hero != null && GameScreen.animPhase < 0, 20000);
			assertFalse(GameScreen.hud.fuwengActive);
			assertEquals(10, map.hero.x / 2);
			assertEquals(7, map.hero.y / 2);
		} finally {
			GameScreen.random = random;
		}
	}

	private static void imFrom(int i) {
		GameScreen.messages.addElement("<imold(im:" + (1000 + i) + "\u001d友" + i + "\u001d作者\u001d说明)>第" + i + "封");
	}

	@Test
	public void f_theNewestSendersAreKeptAndTheOldestOfMoreThan22Goes() throws Exception {
		ChatManager chat = GameScreen.hud.chatManager;
		int unread = chat.unreadTotal;
		for (int i = 0; i < 23; i++) {
			imFrom(i);
		}
		Emu.waitFor(() -> contact(chat, "友22") != null, 10000);
		Emu.frames(1); // and the frame handling it is over
		assertEquals(22, chat.contacts.size());
		assertNull(contact(chat, "友0"));
		assertEquals(unread + 22, chat.unreadTotal);

		// the game started again: the contacts come from the store, without the one that went
		ChatManager again = GameScreen.hud.chatManager = new ChatManager();
		assertEquals(22, again.contacts.size());
		assertNull(contact(again, "友0"));
		imFrom(23);
		Emu.waitFor(() -> contact(again, "友23") != null && contact(again, "友1") == null, 10000);
	}
}
