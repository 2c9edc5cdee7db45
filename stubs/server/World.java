/*
 * Part of the game server stand-in (see GameServer): the fixed world data. Its tiles and sprites
 * are one-colour placeholder PNGs, packed into the client's map (.sj) and sprite (.chj) layouts.
 */
package server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

final class World {
	static final int TOWN = 0, FIELD = 1, BOARD = 2;
	static final String[] FILE = {"town", "field", "board"};
	static final String[] TITLE = {"临安城", "城外郊野", "大富翁"};
	static final int[][] SIZE = {{24, 16}, {20, 14}, {13, 14}};
	/** The town's NPC and the other player walking about the town. */
	static final int NPC = 1001, NPC_X = 10, NPC_Y = 6, BOT = 201;
	static final String NPC_NAME = "老村长", BOT_NAME = "逍遥子";

	private static final byte[][] maps = new byte[3][];
	private static final Map<String, byte[]> sprites = new HashMap<String, byte[]>();

	/** Trigger target: {map, column, row} for "t l N", or null. */
	static int[] destination(int n) {
		switch (n) {
		case 12001: return new int[] {FIELD, 1, 7};
		case 8001: return new int[] {TOWN, 22, 8};
		case 1001: return new int[] {TOWN, 5, 8};
		case 1002: return new int[] {FIELD, 10, 7};
		default: return null;
		}
	}

	/** The .sj data asked for by "#map 60 NAME", or null for a name this world does not have. */
	static synchronized byte[] map(String name) {
		for (int m = 0; m < FILE.length; m++) {
			if (name.equals(FILE[m] + ".sj")) {
				if (maps[m] == null) {
					maps[m] = build(m);
				}
				return maps[m];
			}
		}
		return null;
	}

	private static byte[] build(int m) {
		int w = SIZE[m][0], h = SIZE[m][1];
		// per cell: tile set | height<<4, tile, overlay tile, flags
		byte[] cells = new byte[w * h * 4];
		ByteArrayOutputStream trig = new ByteArrayOutputStream();
		int ring = 0;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int set = 0, tile = 0, over = 255, flags = 15;
				boolean edge = x == 0 || y == 0 || x == w - 1 || y == h - 1;
				if (m == BOARD) {
					tile = 7;
					flags = 0;
					// a ring of cells from (1,1) to (w-2,h-2), walked clockwise
					int r = w - 2, b = h - 2;
					int way = y == 1 && x >= 1 && x < r ? 1 : x == r && y >= 1 && y < b ? 4
							: y == b && x > 1 && x <= r ? 2 : x == 1 && y > 1 && y <= b ? 8 : 0;
					if (way > 0) {
						// bits 0-3: the way on (right, left, down, up); bits 4-7: an award
						int award = ring % 4 == 2 ? (ring / 4 % 3 + 1) << 4 : 0;
						tile = award > 0 ? 4 : 3;
						flags = 15;
						trigger(trig, x, y, way | award);
						ring++;
					}
				} else if (m == TOWN && y == 8 && x > 0) {
					tile = 1;
					if (x == w - 1) {
						trigger(trig, x, y, 12001);
					} else if (x == 12) {
						over = 4;
						flags = 15 | 128;
					}
				} else if (m == FIELD && y == 7 && x < 9) {
					tile = 1;
					if (x == 0) {
						trigger(trig, x, y, 8001);
					}
				} else if (edge || m == FIELD && (x * 7 + y * 3) % 11 == 0) {
					over = 0;
					flags = 0;
				} else if (m == TOWN && x >= 3 && x <= 7 && y >= 2 && y <= 5) {
					tile = 2;
					flags = 0;
				} else if (m == TOWN && x >= 15 && x <= 19 && y >= 11 && y <= 13) {
					set = 1;
					flags = 0;
				} else if (m == TOWN && x == 12 && y == 11) {
					over = 2;
					flags = 0;
				} else if (m == TOWN && x == 2 && y == 13 || m == FIELD && x == 10 && y == 3) {
					tile = 5;
					trigger(trig, x, y, m == TOWN ? 1002 : 1001);
				} else if ((x * 5 + y * 3) % 13 == 0) {
					over = 1;
				} else if (m == FIELD) {
					tile = 6;
				}
				int c = (y * w + x) * 4;
				cells[c] = (byte)set;
				cells[c + 1] = (byte)tile;
				cells[c + 2] = (byte)over;
				cells[c + 3] = (byte)flags;
			}
		}
		// set 0, one frame each: grass, road, wall, board cell, award cell, pad, dirt, floor
		byte[] set0 = png(block(128, 16, 0x3a8a3a, 0xb08a50, 0x8a5a3a, 0xe0d090, 0xe0a040, 0x6070e0, 0x9a8a4a, 0x303050));
		// set 1: water, two animation steps
		byte[] set1 = png(block(32, 16, 0x3060c0));
		// overlay tiles: tree, flowers, fountain (two steps), gate arch drawn above sprites
		byte[] overlay = png(block(256, 16, 0x1a5a1a, 0xe080a0, 0xa0d0ff, 0xa0d0ff, 0xa03020));
		byte[] roof = m == TOWN ? png(block(96, 32, 0x404a70)) : null;
		byte[] triggers = trig.toByteArray();

		int setTable = 20 + cells.length;
		int set0At = setTable + 8;
		int set1At = set0At + 1 + set0.length;
		int anim = set1At + 1 + set1.length;
		int images = anim + 16;
		int overlayAt = images + 4;
		int objects = overlayAt + overlay.length;
		int roofAt = objects + (roof == null ? 0 : 12);
		int trigAt = roofAt + (roof == null ? 0 : roof.length);

		ByteArrayOutputStream o = new ByteArrayOutputStream();
		byte[] head = new byte[20];
		head[2] = 2;
		le(head, 4, setTable);
		head[6] = 16;
		le(head, 8, anim);
		head[10] = (byte)(roof == null ? 0 : 1);
		le(head, 12, objects);
		head[14] = (byte)(triggers.length / 4);
		le(head, 16, trigAt);
		head[18] = (byte)w;
		head[19] = (byte)h;
		o.write(head, 0, 20);
		o.write(cells, 0, cells.length);
		// tile-set table: offset, length (the animFrames byte and the PNG)
		byte[] table = new byte[8];
		le(table, 0, set0At);
		le(table, 2, 1 + set0.length);
		le(table, 4, set1At);
		le(table, 6, 1 + set1.length);
		o.write(table, 0, 8);
		o.write(1);
		o.write(set0, 0, set0.length);
		o.write(2);
		o.write(set1, 0, set1.length);
		// overlay tiles: animation steps (tile 2 alternates with 3), then one image of 16 tiles
		byte[] frames = new byte[16];
		frames[2] = 1;
		o.write(frames, 0, 16);
		byte[] image = new byte[4];
		le(image, 0, overlayAt);
		le(image, 2, overlay.length);
		o.write(image, 0, 4);
		o.write(overlay, 0, overlay.length);
		if (roof != null) {
			// overlay object: image offset, length, x, y, width, height, visible, id
			byte[] obj = new byte[12];
			le(obj, 0, roofAt);
			le(obj, 2, roof.length);
			le(obj, 4, 40);
			le(obj, 6, 16);
			obj[8] = 96;
			obj[9] = 32;
			obj[10] = 1;
			obj[11] = 1;
			o.write(obj, 0, 12);
			o.write(roof, 0, roof.length);
		}
		o.write(triggers, 0, triggers.length);
		return o.toByteArray();
	}

	private static void trigger(ByteArrayOutputStream o, int x, int y, int value) {
		o.write(x);
		o.write(y);
		o.write(value & 255);
		o.write(value >> 8 & 255);
	}

	private static void le(byte[] b, int at, int v) {
		b[at] = (byte)v;
		b[at + 1] = (byte)(v >> 8);
	}

	/** A one-colour block of w x h; given more colours, one 16x16 tile each from the left, the rest clear. */
	private static BufferedImage block(int w, int h, int... colour) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		for (int t = 0; t < colour.length; t++) {
			g.setColor(new Color(colour[t]));
			g.fillRect(t * 16, 0, colour.length == 1 ? w : 16, h);
		}
		g.dispose();
		return img;
	}

	/**
	 * A .chj sprite for any name, a colour each: byte w, h, frames n, phases p, then a PNG of
	 * (w*n) x (h*p). Row = phase (even standing, odd walking; down, up, left, right), column = frame.
	 */
	static synchronized byte[] sprite(String name) {
		byte[] data = sprites.get(name);
		if (data != null) {
			return data;
		}
		int w = 16, h = 24, n = 2, p = 8;
		byte[] image = png(block(w * n, h * p, Color.getHSBColor((name.hashCode() & 255) / 255f, 0.7f, 0.9f).getRGB()));
		data = new byte[4 + image.length];
		data[0] = (byte)w;
		data[1] = (byte)h;
		data[2] = (byte)n;
		data[3] = (byte)p;
		System.arraycopy(image, 0, data, 4, image.length);
		sprites.put(name, data);
		return data;
	}

	private static byte[] png(BufferedImage img) {
		try {
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			ImageIO.write(img, "png", o);
			return o.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A MapScreen packet: [len hi, len lo, type, payload], len = bytes after the first two. */
	static byte[] packet(int type, ByteArrayOutputStream payload) {
		byte[] p = payload.toByteArray();
		byte[] b = new byte[3 + p.length];
		b[0] = (byte)((p.length + 1) >> 8);
		b[1] = (byte)(p.length + 1);
		b[2] = (byte)type;
		System.arraycopy(p, 0, b, 3, p.length);
		return b;
	}

	/** MapScreen.readVarInt: below 127 one byte, else 127 and a little-endian short. */
	static void varint(ByteArrayOutputStream o, int v) {
		if (v >= 0 && v < 127) {
			o.write(v);
		} else {
			o.write(127);
			o.write(v & 255);
			o.write(v >> 8 & 255);
		}
	}

	/** MapScreen.readString: 128 + byte count + 1, the UTF-8 bytes, a 0 the reader skips. */
	static void string(ByteArrayOutputStream o, String s) {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		o.write(128 + b.length + 1);
		o.write(b, 0, b.length);
		o.write(0);
	}
}
