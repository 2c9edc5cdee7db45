/*
 * Part of the game server stand-in (see GameServer): one client connection. Reads the client's
 * 'T' frames, answers each command with 'T' messages, 'P' MapScreen packets, 'M' maps, 'C' sprites.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

final class Session implements Runnable {
	/** "#N": dx, dy, facing phase (0 down, 2 up, 4 left, 6 right), as Character.moveTo sends them. */
	private static final int[][] MOVE = {null, {0, -1, 2}, {0, 1, 0}, {-1, 0, 4}, {1, 0, 6}, {-1, 0, 2}, {1, 0, 2},
			{0, 0, 2}, {-1, 0, 0}, {1, 0, 0}, {0, 0, 0}, {0, -1, 4}, {0, 1, 4}, {0, 0, 4}, {0, -1, 6}, {0, 1, 6}, {0, 0, 6}};
	/** The other player's round in packet 5 steps: 5 up, 6 down, 7 left, 8 right. */
	private static final String PATROL = "88667755";
	private static final String NPC_MENU = "<menu>" + World.NPC_NAME + "|[npc 1001 a]交谈|[npc 1001 j]传送|[npc 1001 q]挑战"
			+ "|[npc 1001 r]离开|[npc 1001 photo]拍照上传|[npc 1001 fu]大富翁";

	private final GameServer srv;
	private final Socket sock;
	private final Random rnd = new Random();
	/** Replies of the current frame: {type, body}; neighbouring 'T' and 'P' items share a frame. */
	private final List<Object[]> out = new ArrayList<Object[]>();
	private OutputStream os;
	private GameServer.Account acc;
	/** The role played: {sprite, name, exp, gold}. */
	private String[] role;
	private int pid, map, x, y, face, moves, patrol, botX = 14, botY = 5, fuGold;
	private int[] fuFrom;
	private boolean auto, greeted;
	private Fight fight;

	Session(GameServer srv, Socket sock) {
		this.srv = srv;
		this.sock = sock;
	}

	void close() {
		try {
			sock.close();
		} catch (IOException ignored) {
		}
	}

	public void run() {
		try {
			DataInputStream in = new DataInputStream(sock.getInputStream());
			os = sock.getOutputStream();
			byte[] h = new byte[6];
			while (true) {
				in.readFully(h);
				if ((h[0] | h[1] | h[2] | h[3] | h[4] | h[5]) == 0) {
					// keep-alive: answered with one; the other player may take a step meanwhile
					os.write(h);
					if (role != null && map == World.TOWN && fight == null) {
						botStep();
					}
				} else {
					byte[] b = new byte[((h[4] & 255) | (h[5] & 255) << 8) ^ 42405];
					in.readFully(b);
					GameServer.unchain(b, h[4]);
					if (h[0] == 'T') {
						handle(new String(b, StandardCharsets.UTF_8));
					}
				}
				flush();
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			srv.sessions.remove(this);
			close();
		}
	}

	/** Commands are joined by '\n'; the login's own lines run up to its "#maps 60". */
	private void handle(String text) {
		String[] lines = text.split("\n");
		for (int i = 0; i < lines.length; i++) {
			String c = lines[i];
			if (c.equals("new") || c.indexOf('\u001f') >= 0 && c.indexOf('\u001e') > c.indexOf('\u001f')) {
				while (i + 1 < lines.length && !lines[i + 1].startsWith("#maps")) {
					i++;
				}
				login(c);
			} else if (c.length() > 0) {
				try {
					command(c);
				} catch (RuntimeException e) {
					e.printStackTrace();
					t("<r>cnt");
				}
			}
		}
	}

	private void login(String auth) {
		String user = "\u001fguest" + srv.nextId(), pass = "";
		if (!auth.equals("new")) {
			int a = auth.indexOf('\u001f');
			user = auth.substring(0, a);
			pass = auth.substring(a + 1, auth.indexOf('\u001e', a));
		}
		synchronized (srv.accounts) {
			acc = srv.accounts.get(user);
			if (acc == null) {
				acc = new GameServer.Account(pass);
				srv.accounts.put(user, acc);
			} else if (!acc.password.equals(pass)) {
				acc = null;
				t("<pmg>密码错误");
				return;
			}
		}
		role = null;
		fight = null;
		roles();
		if (!greeted) {
			greeted = true;
			t(im(World.BOT_NAME, "欢迎来到" + World.TITLE[World.TOWN] + "，有事随时发消息给我。"));
		}
	}

	private void command(String c) {
		String[] a = c.split(" ");
		String v = a[0];
		if (c.startsWith("#maps") || c.startsWith("#chs") || v.equals("eft") && fight == null) {
			return;
		} else if (v.equals("#map") && a.length > 2) {
			byte[] data = World.map(a[2]);
			if (data != null) {
				file('M', a[2], data);
			}
		} else if (v.equals("#ch") && a.length > 2) {
			file('C', a[2], World.sprite(a[2]));
		} else if (acc == null) {
			t("<r>cnt");
		} else if (c.startsWith("<create>")) {
			create(c.substring(8));
		} else if (v.equals("del") || v.equals("sel")) {
			int n = number(a, 1) - 1;
			if (n < 0 || n >= acc.roles.size()) {
				t("<pmg>没有这个角色");
			} else if (v.equals("del")) {
				acc.roles.remove(n);
			} else {
				role = acc.roles.get(n);
				pid = 101 + srv.nextId() % 800;
				pid += pid == World.BOT ? 1 : 0;
				map = World.TOWN;
				x = 5;
				y = 8;
				face = 0;
				fight = null;
				enterMap(false);
				t("<cid s" + pid + Integer.toHexString(rnd.nextInt(4096)));
				return;
			}
			roles();
		} else if (role == null) {
			t("<r>cnt");
		} else if (v.startsWith("#")) {
			int n = number(new String[] {v.substring(1)}, 0);
			if (n > 0 && n < MOVE.length) {
				x = Math.max(0, Math.min(World.SIZE[map][0] - 1, x + MOVE[n][0]));
				y = Math.max(0, Math.min(World.SIZE[map][1] - 1, y + MOVE[n][1]));
				face = MOVE[n][2];
				if (map == World.TOWN && ++moves % 4 == 0) {
					botStep();
				}
			}
		} else if (v.equals("im") && c.indexOf(" say ") > 3) {
			int k = c.indexOf(" say ");
			t(im(c.substring(3, k), "收到：" + c.substring(k + 5)));
		} else if (v.equals("imAcc") && a.length > 2) {
			friend(a[1], a[2]);
		} else if (v.equals("cache") && a.length > 1) {
			cache(a[1]);
		} else if (v.equals("f9")) {
			auto = !auto;
			t("<r>auto " + (auto ? 1 : 0));
			if (auto && fight != null && fight.waiting && !fight.over) {
				send(fight.command("attack 0", true));
			}
		} else if (v.equals("f3")) {
			t(fight != null ? fight.status() : "<pmg>人物状态\u001d" + role[1] + "\u001a等级" + level() + "  经验" + role[2]
					+ "\u001a银两" + role[3] + "\u001a" + World.TITLE[map] + "(" + x + "," + y + ")");
		} else if (fight != null) {
			fightCommand(c, v);
		} else if (v.equals("kill")) {
			startFight(false);
		} else if (v.equals("5")) {
			// the action key: the NPC the player faces, if any
			int fx = x + (face == 4 ? -1 : face == 6 ? 1 : 0), fy = y + (face == 0 ? 1 : face == 2 ? -1 : 0);
			t(map == World.TOWN && fx == World.NPC_X && fy == World.NPC_Y ? NPC_MENU : "<r>cnt");
		} else if (v.equals("o") && a.length > 2) {
			t(map == World.TOWN && number(a, 2) == World.NPC ? NPC_MENU : "<r>cnt");
		} else if (v.equals("npc") && a.length > 2 && map == World.TOWN && number(a, 1) == World.NPC) {
			npc(a[2]);
		} else if (c.startsWith("t l ") && map != World.BOARD && World.destination(number(a, 2)) != null) {
			int[] d = World.destination(number(a, 2));
			map = d[0];
			x = d[1];
			y = d[2];
			enterMap(false);
		} else if (map == World.BOARD && (v.equals("award") || v.equals("income") || v.equals("quitfuweng"))) {
			board(v, number(a, 1));
		} else {
			t("<r>cnt");
		}
	}

	private void fightCommand(String c, String v) {
		if (v.equals("eft")) {
			if (fight.over) {
				Fight f = fight;
				fight = null;
				role[2] = String.valueOf(Integer.parseInt(role[2]) + f.exp);
				role[3] = String.valueOf(Integer.parseInt(role[3]) + f.gold);
				enterMap(true);
				t("<msg>" + (f.won ? "战斗胜利！获得经验" + f.exp + "，银两" + f.gold + "。"
						: f.me.hp > 0 ? "你逃离了战斗。" : "你被打败了，休息片刻后恢复了元气。"));
			} else {
				fight.waiting = true;
				if (auto) {
					send(fight.command("attack 0", true));
				}
			}
		} else if (!fight.over && (v.equals("attack") || v.equals("skill") || v.equals("item") || v.equals("escape")
				|| v.startsWith("pet"))) {
			send(fight.command(c, auto));
		} else if (!v.equals("kill")) {
			t("<r>cnt");
		}
	}

	private void startFight(boolean guards) {
		if (map == World.BOARD) {
			t("<r>walk " + pid);
			return;
		}
		fight = new Fight(pid, role[1], role[0], level(), guards, rnd);
		send(fight.start());
		if (auto) {
			send(fight.command("attack 0", true));
		}
	}

	private void npc(String key) {
		if (key.equals("photo")) {
			t("<r>photo");
		} else if (key.equals("fu")) {
			// the dice board: the map, the player on its first cell, then fu0 and the opening fu2
			fuFrom = new int[] {map, x, y};
			fuGold = 0;
			map = World.BOARD;
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			World.string(o, "board.mp");
			p(World.packet(1, o));
			o = new ByteArrayOutputStream();
			sprite(o, role[1], Integer.parseInt(role[0]), 0, pid, 1, 1);
			p(World.packet(4, o));
			t("<r>walk " + pid);
			t("<r>fu0 " + pid + ",1,1");
			t("<r>fu2 <pmg>大富翁\u001d骰子自动掷出，停在金色格子上可得银两。左键查看收益，右键退出。");
			return;
		} else if (key.equals("q")) {
			startFight(true);
			return;
		} else if (key.equals("a")) {
			t("<pmg>" + World.NPC_NAME + "\u001d" + role[1] + "，欢迎来到" + World.TITLE[World.TOWN] + "。东边出城是"
					+ World.TITLE[World.FIELD] + "，那里常有山贼出没，小心行事。");
		} else if (key.equals("j")) {
			t("<menu>" + World.NPC_NAME + "：要去哪里？|[t l 1002]" + World.TITLE[World.FIELD] + "|[t l 1001]"
					+ World.TITLE[World.TOWN]);
		} else if (!key.equals("r")) {
			t("<pmg>" + World.NPC_NAME + "\u001d这件事老夫帮不上忙。");
		}
		t("<r>cnt");
	}

	private void board(String v, int value) {
		if (v.equals("award")) {
			int gain = (value >> 4 & 15) * 10;
			fuGold += gain;
			role[3] = String.valueOf(Integer.parseInt(role[3]) + gain);
			t("<r>fu2 <pmg>大富翁\u001d" + (gain > 0 ? "恭喜，获得" + gain + "两银子！" : "这一格没有奖励。"));
		} else if (v.equals("income")) {
			t("<r>fu3 <pmg>收益\u001d本局获得" + fuGold + "两银子，共有" + role[3] + "两。");
			t("<r>fu4");
		} else {
			t("<r>fu1");
			map = fuFrom[0];
			x = fuFrom[1];
			y = fuFrom[2];
			enterMap(false);
		}
	}

	private void cache(String key) {
		String menu;
		if (key.equals("xy_flist")) {
			StringBuilder s = new StringBuilder("<menu(x:\u001b<imMsg )>好友列表");
			for (String f : acc.friends) {
				s.append("|[").append(f).append("1]").append(f);
			}
			menu = acc.friends.isEmpty() ? "<pmg>好友列表\u001d你还没有好友。" : s.toString();
		} else if (key.equals("3")) {
			menu = "<menu>传送|[t l 1001]" + World.TITLE[World.TOWN] + "|[t l 1002]" + World.TITLE[World.FIELD];
		} else if (key.startsWith("f")) {
			menu = "<menu>战斗|[f3]战况|[f9]自动战斗";
		} else {
			menu = "<menu>功能菜单|[f3]人物状态|[\u001c3]传送|[\u001cxy_flist]好友列表|[\u001b<imshow]私聊记录";
		}
		t("<cache>" + menu);
	}

	private void friend(String name, String what) {
		String owner = srv.ownerOf(name);
		boolean known = owner != null || name.equals(World.BOT_NAME);
		String s;
		if (!known) {
			s = "查无此人：" + name;
		} else if (what.equals("info")) {
			s = "交友信息\u001d" + name + (owner == null ? "：逍遥派弟子，等级10" : "：等级" + levelOf(owner, name));
		} else if (what.equals("photo")) {
			int n = 0;
			for (String k : srv.photos.keySet()) {
				n += owner != null && k.startsWith(owner + "/") ? 1 : 0;
			}
			s = "交友相册\u001d" + name + "有" + n + "张照片。";
		} else if (acc.friends.contains(name)) {
			s = name + "已经是你的好友。";
		} else {
			acc.friends.add(name);
			s = "已将" + name + "加为好友。";
		}
		t("<pmg>" + s);
	}

	private void create(String s) {
		int k = s.indexOf(':');
		String name = k < 0 ? "" : s.substring(k + 1);
		if (acc.roles.size() >= 3) {
			t("<pmg>最多只能创建3个角色");
		} else if (k < 1 || !s.substring(0, k).matches("\\d{1,4}") || !name.matches("[^|\\[\\]:;,<>()\\s\\p{Cntrl}]{1,8}")) {
			t("<pmg>角色名不合适，请换一个");
			t("<r>create");
			return;
		} else if (srv.ownerOf(name) != null || name.equals(World.BOT_NAME) || name.equals(World.NPC_NAME)) {
			t("<pmg>这个名字已经有人用了");
			t("<r>create");
			return;
		} else {
			acc.roles.add(new String[] {s.substring(0, k), name, "0", "0"});
		}
		roles();
	}

	/**
	 * "<r>charset|" + roles joined by "|", each "[" + level (2 digits) + sprite + ":" + name: the
	 * client's tokenizer splits at "|[" but keeps the '[', so every role has the same 3-char prefix.
	 */
	private void roles() {
		if (acc.roles.isEmpty()) {
			t("<r>create");
			return;
		}
		StringBuilder s = new StringBuilder("<r>charset");
		for (String[] r : acc.roles) {
			s.append("|[").append(String.format("%02d", 1 + Integer.parseInt(r[2]) / 100))
					.append(r[0]).append(':').append(r[1]);
		}
		t(s.toString());
	}

	/** The current map: packet 1 (name), packet 4 (sprites), the map's lines, <r>walk. */
	private void enterMap(boolean afterFight) {
		if (afterFight) {
			t("<r>walk " + pid);
		}
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		World.string(o, World.FILE[map] + ".mp");
		p(World.packet(1, o));
		o = new ByteArrayOutputStream();
		sprite(o, role[1], Integer.parseInt(role[0]), face, pid, x, y);
		if (map == World.TOWN) {
			sprite(o, World.NPC_NAME, 500, 0, World.NPC, World.NPC_X, World.NPC_Y);
		}
		p(World.packet(4, o));
		if (map == World.TOWN) {
			o = new ByteArrayOutputStream();
			sprite(o, World.BOT_NAME, 95, 0, World.BOT, botX, botY);
			p(World.packet(4, o));
			t("<r>npc 1001:ajqr;[photo]拍照上传;[fu]大富翁");
		}
		t("<r>monster " + (map == World.TOWN ? 3 : 2));
		t("<r>walk " + pid);
	}

	private static void sprite(ByteArrayOutputStream o, String label, int resource, int phase, int id, int column, int row) {
		World.string(o, label);
		World.varint(o, resource);
		World.varint(o, phase);
		World.varint(o, id);
		World.varint(o, column);
		World.varint(o, row);
	}

	/** One step of the other player on the town map, as packet 5. */
	private void botStep() {
		char step = PATROL.charAt(patrol++ % PATROL.length());
		botX += step == '7' ? -1 : step == '8' ? 1 : 0;
		botY += step == '5' ? -1 : step == '6' ? 1 : 0;
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		World.varint(o, 0);
		World.varint(o, World.BOT);
		World.varint(o, step - '0');
		p(World.packet(5, o));
	}

	/** An IM line from NAME as ChatManager.parseMessage reads it. */
	private String im(String name, String text) {
		return "<imold(im:" + srv.nextTime() + "\u001d" + name + "\u001d" + name + "\u001d"
				+ (name.equals(World.BOT_NAME) ? "逍遥派" : "玩家") + ")>" + text.replace('\n', ' ');
	}

	private int level() {
		return 1 + Integer.parseInt(role[2]) / 100;
	}

	private int levelOf(String user, String name) {
		for (String[] r : srv.accounts.get(user).roles) {
			if (r[1].equals(name)) {
				return 1 + Integer.parseInt(r[2]) / 100;
			}
		}
		return 1;
	}

	private static int number(String[] a, int i) {
		try {
			return Integer.parseInt(a[i]);
		} catch (RuntimeException e) {
			return -1;
		}
	}

	private void send(List<String> lines) {
		for (String s : lines) {
			t(s);
		}
	}

	private void t(String s) {
		add('T', s.getBytes(StandardCharsets.UTF_8), true);
	}

	private void p(byte[] packet) {
		add('P', packet, false);
	}

	/** 'M' / 'C': name, 0, data; always a frame of its own. */
	private void file(char type, String name, byte[] data) {
		byte[] n = name.getBytes(StandardCharsets.UTF_8);
		byte[] b = new byte[n.length + 1 + data.length];
		System.arraycopy(n, 0, b, 0, n.length);
		System.arraycopy(data, 0, b, n.length + 1, data.length);
		out.add(new Object[] {type, b});
	}

	private void add(char type, byte[] data, boolean newline) {
		Object[] last = out.isEmpty() ? null : out.get(out.size() - 1);
		if (last == null || (Character)last[0] != type || !(last[1] instanceof ByteArrayOutputStream)) {
			out.add(last = new Object[] {type, new ByteArrayOutputStream()});
		} else if (newline) {
			((ByteArrayOutputStream)last[1]).write('\n');
		}
		((ByteArrayOutputStream)last[1]).write(data, 0, data.length);
	}

	/** Sends the pending replies, a frame each (GameServer.frame). */
	private void flush() throws IOException {
		for (Object[] item : out) {
			byte[] p = item[1] instanceof byte[] ? (byte[])item[1] : ((ByteArrayOutputStream)item[1]).toByteArray();
			os.write(GameServer.frame((Character)item[0], p));
		}
		out.clear();
		os.flush();
	}
}
