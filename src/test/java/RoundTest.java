import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A fight from the map, its menu, lists, targets and pet; auto fight; the '*' form and 挂机. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoundTest {
	@BeforeClass
	public static void host() throws Exception {
		Emu.play();
	}

	interface Match {
		boolean ok(Effect e);
	}

	/** Walks to and fro with random fights on until one starts. */
	private static CombatScreen fight(MapScreen map) throws Exception {
		GameScreen.messages.addElement("<r>killcycle 0");
		Emu.waitFor(() -> MapScreen.killCycleLimit == 0, 5000);
		for (int i = 0; !(GameScreen.currentScreen instanceof CombatScreen); i++) {
			assertTrue(i < 60);
			int marker = MapScreen.lastFightFrame;
			Emu.step(map, i % 2 == 0 ? Canvas.LEFT : Canvas.RIGHT, 1);
			if (MapScreen.lastFightFrame != marker) {
				Emu.waitFor(() -> GameScreen.currentScreen instanceof CombatScreen, 10000);
			}
		}
		MapScreen.killCycleLimit = 666660; // as <r>killcycle 99999
		CombatScreen c = (CombatScreen)GameScreen.currentScreen;
		Emu.waitFor(() -> c.persons.size() > 2 && c.itemName != null, 10000);
		return c;
	}

	/** Waits for an effect on the fight screen that matches. */
	private static Effect effect(CombatScreen c, Match match) throws Exception {
		Effect[] found = new Effect[1];
		Emu.waitFor(() -> {
			Vector effects = new Vector(c.effects);
			for (int i = 0; i < effects.size(); i++) {
				found[0] = match.ok((Effect)effects.elementAt(i)) ? (Effect)effects.elementAt(i) : found[0];
			}
			return found[0] != null;
		}, 20000);
		return found[0];
	}

	private static Character person(CombatScreen c, int i) {
		return (Character)c.persons.elementAt(i);
	}

	/** Escapes, the pet guarding, until the fight is over; returns the map the player is back on. */
	private static MapScreen escape(CombatScreen c) throws Exception {
		for (int i = 0; GameScreen.currentScreen == c; i++) {
			assertTrue(i < 12);
			// the menu open for good: no round playing, no opening still counted down
			Emu.waitFor(() -> c.menuCursor == 0 && c.pendingActions.size() == 0 && c.delayFrames <= 0 || GameScreen.currentScreen != c, 30000);
			if (GameScreen.currentScreen == c) {
				assertFalse(c.petMode);
				Emu.tap(Emu.key(Canvas.UP), () -> c.menuCursor == 3);
				Emu.tap(Emu.key(Canvas.FIRE), () -> c.petMode);
				Emu.tap(Emu.key(Canvas.UP), () -> c.menuCursor == 3);
				Emu.tap(Emu.key(Canvas.FIRE), () -> c.menuCursor == -1);
				assertFalse("the pet's turn is over", c.petMode);
				Emu.waitFor(() -> c.pendingActions.size() > 0 || GameScreen.currentScreen != c, 20000);
			}
		}
		Emu.waitFor(() -> GameScreen.currentScreen instanceof MapScreen && ((MapScreen)GameScreen.currentScreen).hero != null
				&& GameScreen.animPhase < 0, 20000);
		return (MapScreen)GameScreen.currentScreen;
	}

	/**
	 * The '*' form (CommandRouter.route(42)): own skill, pet skill (index 0 = none), the character's
	 * group option (是否群攻技能: 人物) and 挂机, then OK.
	 */
	private static void form(int skill, int petSkill, boolean group, boolean hangUp) throws Exception {
		Emu.tap('*', () -> Emu.shown() instanceof Form);
		Form form = (Form)Emu.shown();
		((ChoiceGroup)form.get(1)).setSelectedIndex(skill, true);
		((ChoiceGroup)form.get(2)).setSelectedIndex(petSkill, true);
		((ChoiceGroup)form.get(3)).setSelectedIndex(0, group);
		((ChoiceGroup)form.get(4)).setSelectedIndex(0, hangUp);
		Emu.press(null, "确定");
		Emu.waitFor(() -> Emu.shown() == GameScreen.instance, 10000);
	}

	@Test
	public void a_fightFromTheMapPlaysARoundAndEndsOnTheSameMap() throws Exception {
		MapScreen map = Emu.play();
		CombatScreen c = fight(map);
		int column = map.hero.x / 2, row = map.hero.y / 2;
		Emu.waitFor(() -> c.menuCursor == 0, 10000);
		Emu.tap(Emu.key(Canvas.UP), () -> c.menuCursor == 3);
		Emu.tap(Emu.key(Canvas.DOWN), () -> c.menuCursor == 0);

		// attack marks an enemy; the right soft key cancels back to the menu
		Emu.tap(Emu.key(Canvas.FIRE), () -> c.selectedAction == 1);
		Character enemy = person(c, c.targetIndex);
		assertEquals(1, enemy.spriteTimer);
		assertTrue(enemy.targeted);
		Emu.tap(-7, () -> c.selectedAction == -1 && c.menuCursor == 0);
		assertFalse(enemy.targeted);

		// the item list shows; closing it brings the menu back
		Emu.tap(Emu.key(Canvas.DOWN), () -> c.menuCursor == 1);
		Emu.tap(Emu.key(Canvas.FIRE), () -> Emu.top() != null);
		Emu.window("金创药");
		Emu.tap(-7, () -> Emu.top() == null && c.menuCursor == 0);

		// a skill for one of the own side: the target is chosen forward and back, then sent
		Emu.tap(Emu.key(Canvas.UP), () -> c.menuCursor == 3);
		Emu.tap(Emu.key(Canvas.UP), () -> c.menuCursor == 2);
		Emu.tap(Emu.key(Canvas.FIRE), () -> Emu.top() != null);
		Emu.window("疗伤术");
		Emu.tap('3', () -> c.selectedAction == 0);
		int first = c.targetIndex;
		Emu.tap(Emu.key(Canvas.DOWN), () -> c.targetIndex != first);
		assertEquals(0, person(c, c.targetIndex).spriteTimer);
		Emu.tap(Emu.key(Canvas.UP), () -> c.targetIndex == first);
		Character healed = person(c, first);
		assertEquals(0, healed.spriteTimer);

		// then the pet's turn: it attacks an enemy
		Emu.tap(Emu.key(Canvas.FIRE), () -> c.petMode && c.menuCursor == 0);
		Character pet = person(c, 1);
		Emu.tap(Emu.key(Canvas.FIRE), () -> c.selectedAction == 1);
		Character target = person(c, c.targetIndex);
		Emu.tap(Emu.key(Canvas.FIRE), () -> !c.petMode);

		// the round plays: the heal lands on the chosen one, the pet rushes over, damage shows, bars shrink
		Effect heal = effect(c, e -> e.kind == 1 && e.payload.startsWith("+"));
		assertEquals(healed.column - 8, heal.x);
		Emu.waitFor(() -> pet.lastX > pet.column + 10, 10000);
		effect(c, e -> e.kind == 2 && e.payload.startsWith("-"));
		Emu.waitFor(() -> target.pixelX < 100, 10000);

		// the round ends and the menu opens again; an empty bag only gets a notice
		Emu.waitFor(() -> c.menuCursor == 0 && c.pendingActions.size() == 0, 20000);
		GameScreen.messages.addElement("<r>item");
		Emu.waitFor(() -> c.itemName == null, 5000);
		Emu.tap(Emu.key(Canvas.DOWN), () -> Emu.top() != null || c.menuCursor == 1);
		Emu.tap(Emu.key(Canvas.FIRE), () -> Emu.top() != null);
		Emu.window("你查看了");
		Emu.tap(Emu.key(Canvas.FIRE), () -> Emu.top() == null && c.menuCursor == 0);

		MapScreen back = escape(c);
		assertEquals(24, back.mapWidth);
		assertEquals(column, back.hero.x / 2);
		assertEquals(row, back.hero.y / 2);
	}

	@Test
	public void b_autoFightKeepsTheMenuClosedUntilTurnedOff() throws Exception {
		Emu.npc(Emu.play(), "q"); // the NPC's 挑战: two guards, a fight of several rounds
		Emu.waitFor(() -> GameScreen.currentScreen instanceof CombatScreen, 10000);
		CombatScreen c = (CombatScreen)GameScreen.currentScreen;
		Emu.waitFor(() -> c.menuCursor == 0 && c.persons.size() == 4, 10000);
		Emu.tap('9', () -> GameScreen.autoFighting && c.menuCursor == -1);
		// the server answers <r>auto 1 and plays the rounds by itself; the menu stays closed
		Emu.waitFor(() -> c.delayFrames == 6, 20000);
		assertTrue(Emu.text(GameScreen.hud.history).indexOf("开始自动战斗") >= 0);
		Emu.frames(8);
		assertEquals(-1, c.menuCursor);

		Emu.tap('9', () -> !GameScreen.autoFighting);
		Emu.waitFor(() -> Emu.text(GameScreen.hud.history).indexOf("自动战斗已经关闭") >= 0, 10000);
		escape(c);
		assertFalse(GameScreen.autoFighting);
	}

	@Test
	public void c_starFormFightsByItselfAndHangUpStartsTheNextFight() throws Exception {
		MapScreen map = Emu.play();
		form(2, 1, false, true); // 人物技能 第2个 (skill 1: all enemies), 宠物技能 第1个 (pets 0), 挂机
		assertTrue(SkillMenu.useSkill && SkillMenu.usePetSkill && SkillMenu.actionMode);
		CombatScreen c = fight(map);
		long start = System.currentTimeMillis();
		int column = map.hero.x / 2, row = map.hero.y / 2;

		// the rounds go by themselves with the chosen skills, until the enemies fall
		effect(c, e -> "狂风诀".equals(e.text));
		effect(c, e -> "撕咬".equals(e.text));
		Emu.waitFor(() -> GameScreen.currentScreen instanceof MapScreen, 60000);
		for (int i = 2; i < c.persons.size(); i++) {
			assertTrue(person(c, i).attacking);
		}
		MapScreen back = (MapScreen)GameScreen.currentScreen;
		Emu.waitFor(() -> back.hero != null, 10000);
		assertEquals(24, back.mapWidth);
		assertEquals(column, back.hero.x / 2);
		assertEquals(row, back.hero.y / 2);

		// 挂机: 20 s after the last fight began the next one starts by itself
		Emu.waitFor(() -> GameScreen.currentScreen instanceof CombatScreen, 30000);
		long waited = System.currentTimeMillis() - start;
		assertTrue(waited > 15000);
		form(2, 1, false, false); // 挂机 off: this fight too goes by itself, and no other follows
		Emu.waitFor(() -> GameScreen.currentScreen instanceof MapScreen, 60000);
		form(0, 0, false, false);
	}

	@Test
	public void d_starFormGroupOptionsEachShapeTheirOwnCommand() throws Exception {
		Emu.play();
		form(2, 1, true, false); // 是否群攻技能: 人物 only
		// what a round of the fight sends (the network thread waits while the queue is held)
		synchronized (GameScreen.pendingMessages) {
			int at = GameScreen.pendingMessages.size();
			SkillMenu.sendActions();
			assertEquals("skill 1", GameScreen.pendingMessages.elementAt(at));
			assertEquals("pets 0 20", GameScreen.pendingMessages.elementAt(at + 1));
			GameScreen.pendingMessages.setSize(at);
		}
		form(0, 0, false, false);
	}
}
