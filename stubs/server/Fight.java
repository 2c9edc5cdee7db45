/*
 * Part of the game server stand-in (see GameServer): one fight, in the terms CombatScreen reads
 * (<r>person, <r>skill, <r>item, <r>ownpet, <r>pets, <r>fight, <r>act..., <r>lm, <r>endfight).
 */
package server;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

final class Fight {
	static final class Unit {
		final int id, side, level, maxHp, maxMp, atk, def;
		final String name, sprite;
		int hp, mp;
		boolean guard;

		Unit(int id, int side, String name, String sprite, int level, int hp, int mp, int atk, int def) {
			this.id = id;
			this.side = side;
			this.name = name;
			this.sprite = sprite;
			this.level = level;
			this.maxHp = this.hp = hp;
			this.maxMp = this.mp = mp;
			this.atk = atk;
			this.def = def;
		}
	}

	/** Own skills: name, mp, target (1 one enemy, 2 all enemies, 0 one of own side). */
	static final String[] SKILL = {"火球术", "狂风诀", "疗伤术"};
	static final int[] SKILL_MP = {10, 20, 15};
	static final int[] SKILL_TARGET = {1, 2, 0};
	static final String ITEM = "金创药", PET_SKILL = "撕咬";

	final List<Unit> units = new ArrayList<Unit>();
	final Unit me, pet;
	private final Random rnd;
	/** The actions chosen for the coming round. */
	String act, petAct;
	/** Waiting for the round's actions (not while the client plays a round). */
	boolean waiting = true, over, won;
	int exp, gold;
	private int t;

	Fight(int pid, String name, String sprite, int level, boolean guards, Random rnd) {
		this.rnd = rnd;
		me = new Unit(pid, 0, name, sprite, level, 180 + 20 * level, 60, 26 + 4 * level, 8);
		pet = new Unit(30, 0, "小白", "401", level, 110, 0, 18 + 2 * level, 5);
		units.add(me);
		units.add(pet);
		int n = guards ? 2 : 1 + rnd.nextInt(3);
		for (int i = 0; i < n; i++) {
			int lv = level + rnd.nextInt(2);
			units.add(guards ? new Unit(21 + i, 1, "护卫", "310", lv + 1, 90 + 12 * lv, 0, 20 + 3 * lv, 6)
					: new Unit(21 + i, 1, i == 0 ? "山贼头目" : "山贼", "30" + (1 + i), lv, 60 + 10 * lv, 0, 16 + 3 * lv, 4));
		}
	}

	List<String> start() {
		List<String> r = new ArrayList<String>();
		int enemies = units.size() - 2;
		r.add("<r>combat " + units.get(2).id);
		for (int i = 0; i < units.size(); i++) {
			Unit u = units.get(i);
			// side, rows on that side, row (1-based); a label starting with ':' stands beside its owner
			String place = u.side == 0 ? "011" : "1" + enemies + (i - 1);
			r.add("<r>person " + place + ", " + (u == pet ? ":" : "") + u.name + "," + u.sprite + "," + u.id + ","
					+ percent(u.hp, u.maxHp) + "," + percent(u.mp, u.maxMp) + ",0");
		}
		StringBuilder skills = new StringBuilder("<r>skill 技能");
		for (int i = 0; i < SKILL.length; i++) {
			// "\u0018sN": the client picks a target with filter N (0 own side, 1 enemies; 2 none)
			skills.append("|[skill ").append(i).append(']').append(SKILL[i]).append(" 法力").append(SKILL_MP[i])
					.append("\u0018s").append(SKILL_TARGET[i]);
		}
		r.add(skills.toString());
		r.add("<r>item 行囊|[item 0]" + ITEM + "\u0018s0");
		r.add("<r>ownpet1");
		r.add("<r>pets宠物技能|[pets 0]" + PET_SKILL + "\u0018s1");
		r.add("<r>fight");
		return r;
	}

	/** A fight command; returns the lines to send (empty while an action is still missing). */
	List<String> command(String c, boolean auto) {
		List<String> r = new ArrayList<String>();
		String[] a = c.split(" ");
		String verb = a[0];
		if (verb.equals("peta") || verb.equals("pets") || verb.equals("pete")) {
			petAct = c;
		} else {
			act = c;
		}
		if (act != null && (petAct != null || pet.hp <= 0 || auto)) {
			round(r);
		}
		return r;
	}

	/** Plays one round: the player, the pet, then each enemy; events, bars, the round end. */
	void round(List<String> r) {
		waiting = false;
		t = 0;
		perform(me, act == null ? "attack 0" : act, r);
		if (!over && pet.hp > 0) {
			perform(pet, petAct == null ? "peta 0" : petAct, r);
		}
		for (int i = 2; i < units.size() && !over; i++) {
			Unit e = units.get(i);
			if (e.hp > 0) {
				Unit target = pet.hp > 0 && rnd.nextInt(3) == 0 ? pet : me;
				hit(e, target, damage(e, target, 1), false, "", r);
			}
		}
		act = petAct = null;
		pet.guard = false;
		for (Unit u : units) {
			r.add("<r>lm " + u.id + "," + percent(u.hp, u.maxHp) + "," + percent(u.mp, u.maxMp));
		}
		if (over) {
			r.add("<r>endfight");
		}
		r.add(event('9', me.id, 0, 0, t + 2, "", "", ""));
	}

	private void perform(Unit u, String c, List<String> r) {
		String[] a = c.split(" ");
		String verb = a[0];
		if (verb.equals("escape")) {
			boolean away = rnd.nextInt(10) < 6;
			r.add(event('0', u.id, 0, 0, t, "", "", away ? "逃跑成功" : "逃跑失败"));
			t += 4;
			over = away;
		} else if (verb.equals("pete")) {
			u.guard = true;
			r.add(event('0', u.id, 0, 0, t, "", "", "防御"));
			t += 3;
		} else if (verb.equals("item") || verb.equals("skill") && number(a, 1) == 2) {
			boolean item = verb.equals("item");
			Unit target = unit(number(a, 2), 0);
			if (!item && !pay(u, 2, r)) {
				return;
			}
			int heal = Math.min(item ? 80 : 60 + u.level * 5, target.maxHp - target.hp);
			target.hp += heal;
			r.add(event('2', target.id, 0, 0, t, "", "+" + heal, item ? ITEM : SKILL[2]));
			t += 8;
		} else if (verb.equals("skill") && number(a, 1) == 1) {
			if (!pay(u, 1, r)) {
				return;
			}
			r.add(event('3', u.id, 0, 0, t, "", "", SKILL[1]));
			t += 6;
			List<Unit> hit = new ArrayList<Unit>();
			for (Unit e : units) {
				if (e.side == 1 && e.hp > 0) {
					reel(e, damage(u, e, 1.2), "", r);
					hit.add(e);
				}
			}
			t += 4;
			for (Unit e : hit) {
				fall(e, r);
			}
		} else if (verb.equals("skill") || verb.equals("pets")) {
			if (verb.equals("skill") && !pay(u, 0, r)) {
				return;
			}
			Unit target = unit(number(a, 2), 1);
			r.add(event('3', u.id, target.id, 0, t, "", "", verb.equals("skill") ? SKILL[0] : PET_SKILL));
			t += 6;
			hit(null, target, damage(u, target, 1.8), false, "", r);
		} else {
			// attack / peta and anything else: a plain blow, now and then a critical one
			Unit target = unit(number(a, 1), 1);
			boolean crit = rnd.nextInt(10) == 0;
			hit(u, target, damage(u, target, crit ? 1.5 : 1), true, crit ? "暴击" : "", r);
		}
	}

	private boolean pay(Unit u, int skill, List<String> r) {
		if (u.mp < SKILL_MP[skill]) {
			r.add(event('0', u.id, 0, 0, t, "", "", "法力不足"));
			t += 3;
			return false;
		}
		u.mp -= SKILL_MP[skill];
		return true;
	}

	/** Events of one blow: the attacker rushes over (melee), the target reels, maybe falls. */
	private void hit(Unit from, Unit target, int damage, boolean melee, String note, List<String> r) {
		if (melee) {
			r.add(event('1', from.id, target.id, 0, t, "", "", ""));
			t += 4;
		}
		reel(target, damage, note, r);
		t += 4;
		fall(target, r);
	}

	private void reel(Unit target, int damage, String note, List<String> r) {
		target.hp = Math.max(0, target.hp - damage);
		r.add(event('0', target.id, 0, 0, t, "-" + damage, "", note));
	}

	/** A unit at 0 falls (kind 4: no longer a target); the fight is over when a side is out. */
	private void fall(Unit target, List<String> r) {
		if (target.hp > 0) {
			return;
		}
		r.add(event('4', target.id, 0, 0, t, "", "", ""));
		t += 1;
		over |= target == me;
		boolean left = false;
		for (Unit e : units) {
			left |= e.side == 1 && e.hp > 0;
		}
		if (!left && !won) {
			over = won = true;
			for (Unit e : units) {
				exp += e.side == 1 ? e.level * 12 : 0;
				gold += e.side == 1 ? e.level * 5 : 0;
			}
		}
	}

	private int damage(Unit a, Unit d, double times) {
		int v = (int)((a.atk + rnd.nextInt(a.atk / 3 + 1)) * times) - d.def;
		return Math.max(1, d.guard ? v / 2 : v);
	}

	/** The living unit with this id on this side, else the first living one there. */
	private Unit unit(int id, int side) {
		Unit first = null;
		for (Unit u : units) {
			if (u.side == side && u.hp > 0) {
				if (u.id == id) {
					return u;
				}
				first = first == null ? u : first;
			}
		}
		return first != null ? first : side == 0 ? me : units.get(2);
	}

	String status() {
		StringBuilder s = new StringBuilder("<pmg>战况\u001d");
		for (Unit u : units) {
			s.append(u.name).append(" 气血").append(u.hp).append('/').append(u.maxHp).append("\u001a");
		}
		return s.toString();
	}

	private static int percent(int v, int max) {
		return max <= 0 ? 0 : (v * 100 + max - 1) / max;
	}

	private static int number(String[] a, int i) {
		try {
			return Integer.parseInt(a[i]);
		} catch (RuntimeException e) {
			return -1;
		}
	}

	/** "<r>actK,person,target,sprite,delay,top,bottom,center" (ActionEvent.parse). */
	private static String event(char kind, int person, int target, int sprite, int delay, String top, String bottom,
			String center) {
		return "<r>act" + kind + "," + person + "," + target + "," + sprite + "," + delay + "," + top + "," + bottom + ","
				+ center;
	}
}
