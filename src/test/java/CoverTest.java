import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The first start, the cover menu and its local items, messages and the history window. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CoverTest {
	@BeforeClass
	public static void host() throws Exception {
		Emu.start();
	}

	@Test
	public void a_firstStartShowsTheRulesThenTheCover() throws Exception {
		ChatLine rules = Emu.window("玩家守则");
		assertNull(GameScreen.currentScreen);
		assertEquals(2, rules.kind);
		assertEquals("进入", rules.softKeyLabels[1]);
		assertEquals("退出", rules.softKeyLabels[3]);
		Emu.tap(-6, () -> GameScreen.currentScreen instanceof CharacterSelect);
		assertNull(Emu.top());
	}

	@Test
	public void b_cursorWrapsBothWays() throws Exception {
		CharacterSelect cs = Emu.cursor(0);
		Emu.tap(Emu.key(Canvas.UP), () -> cs.cursor != 0);
		assertEquals(5, cs.cursor);
		Emu.tap(Emu.key(Canvas.DOWN), () -> cs.cursor != 5);
		assertEquals(0, cs.cursor);
	}

	@Test
	public void c_networkMenuShowsTheSavedChoiceAndSavesTheNewOne() throws Exception {
		Emu.choose(3, () -> Emu.top() != null);
		ChatLine menu = Emu.window("网络B");
		assertEquals(GameScreen.settingValue, menu.selectedOffset);
		while (menu.selectedOffset != 1) {
			int at = menu.selectedOffset;
			Emu.tap(Emu.key(Canvas.UP), () -> menu.selectedOffset != at);
		}
		Emu.tap(Emu.key(Canvas.FIRE), () -> Emu.top() == null);
		Emu.waitFor(() -> GameScreen.settingValue == 1, 5000);
		Vector live = GameScreen.savedData;
		GameScreen.savedData = new Vector();
		GameScreen.loadRecords();
		String saved = GameScreen.getSavedValue("setting");
		GameScreen.savedData = live;
		assertEquals("1", saved);
	}

	@Test
	public void d_helpShowsTheHelpText() throws Exception {
		Emu.choose(4, () -> Emu.top() != null);
		String help = Emu.text(Emu.window("帮助信息"));
		assertTrue(help, help.indexOf("\n【基本操作】\n") > 0 && help.indexOf("\n【战斗】\n") > 0);
		Emu.tap(-6, () -> Emu.top() == null);

		// a longer box, two pages on and one back: that page shows every row up to where the last began
		StringBuffer text = new StringBuffer("<pmg>第0行");
		for (int i = 1; i < 40; i++) {
			text.append('\u001a').append("第").append(i).append("行");
		}
		GameScreen.messages.addElement(text.toString());
		ChatLine box = Emu.window("第39行");
		Emu.tap(Emu.key(Canvas.RIGHT), () -> box.firstVisible > 0);
		int second = box.firstVisible;
		Emu.tap(Emu.key(Canvas.RIGHT), () -> box.firstVisible > second);
		int third = box.firstVisible;
		Emu.tap(Emu.key(Canvas.LEFT), () -> box.firstVisible < third);
		Emu.frames(1);
		assertEquals(third - 1, box.lastDrawnIndex);
		Emu.tap(Emu.key(Canvas.FIRE), () -> Emu.top() == null);
	}

	@Test
	public void e_settingsSaveCapacityAndNameMode() throws Exception {
		Emu.choose(5, () -> GameScreen.currentDisplayable instanceof Form);
		Form form = (Form)GameScreen.currentDisplayable;
		((TextField)form.get(0)).setString("12");
		((ChoiceGroup)form.get(1)).setSelectedIndex(3, true);
		Emu.command(Command.OK);
		assertEquals("12", GameScreen.getSavedValue("capacity"));
		assertEquals(3, GameScreen.mode);

		Emu.choose(5, () -> GameScreen.currentDisplayable instanceof Form);
		Form again = (Form)GameScreen.currentDisplayable;
		assertEquals("12", ((TextField)again.get(0)).getString());
		((TextField)again.get(0)).setString("");
		((ChoiceGroup)again.get(1)).setSelectedIndex(1, true);
		Emu.command(Command.OK);
		assertEquals("12", GameScreen.getSavedValue("capacity"));
		assertEquals(1, GameScreen.mode);
	}

	@Test
	public void f_messageShowsABannerAndGoesToTheHistory() throws Exception {
		CharacterSelect cs = Emu.cover();
		StringBuffer msg = new StringBuffer("<msg>第0行");
		for (int i = 1; i < 16; i++) {
			msg.append('\u001a').append("第").append(i).append("行");
		}
		GameScreen.messages.addElement(msg.toString());
		Emu.waitFor(() -> GameScreen.hud.textRenderer != null && "第15行".equals(GameScreen.hud.textRenderer.rawText), 5000);
		NetworkClient hud = GameScreen.hud;
		assertTrue(Emu.text(hud.history).indexOf("第0行\n第1行\n") >= 0);

		Emu.tap('#', () -> Emu.top() == hud.history);
		assertEquals(5, hud.history.kind);
		int shown = hud.displayOffset[0];
		assertTrue(shown > 0);
		Emu.tap(Emu.key(Canvas.UP), () -> hud.displayOffset[0] == shown - 1);
		Emu.tap('#', () -> Emu.top() == null);
		Emu.tap('#', () -> Emu.top() == hud.history);
		Emu.tap(-7, () -> Emu.top() == null);
		assertSame(cs, GameScreen.currentScreen);
	}
}
