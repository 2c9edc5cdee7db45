// A build-time tool, not part of the game: it stands in for the game's missing art and data
// files and writes them into src/main/resources. /csys/ver.dat, help.dat and list.dat come from
// ver.txt, help.txt and list.txt beside this file; every /csys/*.dat holds
// GameScreen.xorDecode(plain), which GameScreen.applyDiffXor(data, (byte)(data.length & 0xff))
// undoes; the images are one-colour placeholder PNGs; /c/*.chj sprites and /c/a.a2 are raw.
// Usage, from the project root: javac -d /tmp/p stubs/pack/ResourcePacker.java && java -cp /tmp/p pack.ResourcePacker
package pack;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

public class ResourcePacker
{
	static String root = ".";

	/** name, width, height, colour of every /csys image, at the size its drawer clips. */
	static final Object[][] IMAGES = {
		{"first", 176, 208, 0x2040a0},
		{"cover", 176, 208, 0x206040},
		{"register", 60, 20, 0xc06020},
		{"opt", 69, 31, 0xe0c040},
		{"comm", 176, 22, 0x404060},
		{"b2", 64, 46, 0x305070},
		{"tou", 176, 34, 0x6a4a2a},
		{"fback", 132, 105, 0x5a2a6a},
		{"fmenu", 80, 128, 0x2a6a6a},
		{"num", 84, 18, 0x202020},
		{"clock", 112, 16, 0x8080f0},
		{"ico", 144, 48, 0x40a0a0},
		{"si", 36, 9, 0xf08080},
		{"jd", 86, 18, 0x808080},
		{"arr", 34, 10, 0xf0f040},
		{"shu", 5, 208, 0xa06040},
		{"heng", 176, 10, 0x60a040},
		{"hang", 62, 22, 0x9040c0},
		{"saizi", 252, 22, 0xf0f0f0},
	};

	/** 3x5 glyphs for 0-9, '-', '+' (the columns of the num sheet). */
	static final String[] GLYPHS = {
		"111101101101111", "010110010010111", "111001111100111", "111001111001111",
		"101101111001001", "111100111001111", "111100111101111", "111001001001001",
		"111101111101111", "111101111001111", "000000111000000", "000010111010000",
	};

	public static void main(String[] args) throws Exception
	{
		if (args.length > 0)
		{
			root = args[0];
		}
		new File(root, "src/main/resources/csys").mkdirs();
		new File(root, "src/main/resources/c").mkdirs();

		writeDat("ver", text("ver.txt").trim().getBytes("UTF-8"));
		writeDat("help", text("help.txt").trim().replace('\n', '\u001a').getBytes("UTF-8"));
		String list = text("list.txt");
		if (!list.endsWith("\n\n") || list.split("\n\n", -1).length != 5)
		{
			throw new IOException("list.txt must hold four sections, each ended by an empty line");
		}
		writeDat("list", list.getBytes("UTF-8"));

		for (int i = 0; i < IMAGES.length; i++)
		{
			String name = (String)IMAGES[i][0];
			writeDat(name, png(placeholder(name, (Integer)IMAGES[i][1], (Integer)IMAGES[i][2], (Integer)IMAGES[i][3])));
		}

		writeRaw("c/91.chj", chj(24, 32, 2, 8, roleSheet(0x3060d0, false)));
		writeRaw("c/95.chj", chj(24, 32, 2, 8, roleSheet(0xd04060, true)));
		writeRaw("c/66.chj", chj(12, 10, 2, 8, birdSheet()));
		writeRaw("c/9.chj", chj(24, 24, 4, 8, effectSheet()));
		// 4 combat animations: row in 9.chj (+ side), frame count, moving flag.
		writeRaw("c/a.a2", new byte[] {4, 0, 4, 0, 2, 4, 1, 4, 4, 0, 6, 4, 1});

		verify();
	}

	/** Reads a plain source beside this file as UTF-8, dropping its leading // comment lines. */
	static String text(String name) throws IOException
	{
		String s = new String(Files.readAllBytes(new File(root, "stubs/pack/" + name).toPath()), "UTF-8");
		s = s.replace("\r\n", "\n");
		while (s.startsWith("//"))
		{
			s = s.substring(s.indexOf('\n') + 1);
		}
		return s;
	}

	/** The loop of GameScreen.xorDecode. */
	static byte[] encode(byte[] data)
	{
		byte decodeChar = (byte)(data.length & 0xff);
		for (int i = 0; i < data.length; i++)
		{
			data[i] ^= decodeChar;
			decodeChar = data[i];
		}
		return data;
	}

	/** The loop of GameScreen.applyDiffXor with the key the game passes. */
	static byte[] decode(byte[] data)
	{
		byte encoder = (byte)(data.length & 0xff);
		for (int i = data.length - 1; i > 0; i--)
		{
			data[i] ^= data[i - 1];
		}
		if (data.length > 0)
		{
			data[0] ^= encoder;
		}
		return data;
	}

	static void writeDat(String name, byte[] plain) throws IOException
	{
		byte[] enc = encode(plain.clone());
		if (!Arrays.equals(decode(enc.clone()), plain))
		{
			throw new IOException("round trip failed for " + name);
		}
		writeRaw("csys/" + name + ".dat", enc);
	}

	static void writeRaw(String path, byte[] data) throws IOException
	{
		FileOutputStream out = new FileOutputStream(new File(root, "src/main/resources/" + path));
		out.write(data);
		out.close();
	}

	static byte[] png(BufferedImage image) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** .chj: frame width, frame height, frames per phase, phases, then the PNG. */
	static byte[] chj(int w, int h, int n, int p, BufferedImage sheet) throws IOException
	{
		byte[] image = png(sheet);
		byte[] data = new byte[4 + image.length];
		data[0] = (byte)w;
		data[1] = (byte)h;
		data[2] = (byte)n;
		data[3] = (byte)p;
		System.arraycopy(image, 0, data, 4, image.length);
		return data;
	}

	static void glyph(BufferedImage image, int x, int y, int glyph, int scale, int rgb)
	{
		for (int i = 0; i < 15; i++)
		{
			if (GLYPHS[glyph].charAt(i) == '1')
			{
				for (int dy = 0; dy < scale; dy++)
				{
					for (int dx = 0; dx < scale; dx++)
					{
						image.setRGB(x + i % 3 * scale + dx, y + i / 3 * scale + dy, rgb);
					}
				}
			}
		}
	}

	/** One solid colour; num gets its glyphs, saizi its face numbers, jd a second-row shade, cover row numbers. */
	static BufferedImage placeholder(String name, int w, int h, int rgb)
	{
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, h);
		g.dispose();
		if (name.equals("num"))
		{
			// 7x9 cells: columns 0-9 digits, 10 '-', 11 '+'; row 0 white, row 1 red.
			for (int c = 0; c < 12; c++)
			{
				glyph(image, c * 7 + 2, 2, c, 1, 0xffffff);
				glyph(image, c * 7 + 2, 11, c, 1, 0xff4040);
			}
		}
		else if (name.equals("saizi"))
		{
			// 21-pixel faces 0..11 numbered 1..12.
			for (int f = 0; f < 12; f++)
			{
				int v = f + 1;
				if (v < 10)
				{
					glyph(image, f * 21 + 7, 6, v, 2, 0x000000);
				}
				else
				{
					glyph(image, f * 21 + 3, 6, 1, 2, 0x000000);
					glyph(image, f * 21 + 11, 6, v - 10, 2, 0x000000);
				}
			}
		}
		else if (name.equals("jd"))
		{
			// Row 9..17 is the fill strip.
			for (int y = 9; y < 18; y++)
			{
				for (int x = 0; x < w; x++)
				{
					image.setRGB(x, y, 0x40e040);
				}
			}
		}
		else if (name.equals("cover"))
		{
			// Numbers 1..6 beside the six menu rows (y = 93 + 16 * row).
			for (int r = 0; r < 6; r++)
			{
				glyph(image, 94, 93 + 16 * r + 3, r + 1, 2, 0xffffff);
			}
		}
		return image;
	}

	/** Role sheet: 2 frames x 8 phases of 24x32; phase = 2 * facing (down, up, left, right) + walking. */
	static BufferedImage roleSheet(int body, boolean female)
	{
		BufferedImage sheet = new BufferedImage(48, 256, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = sheet.createGraphics();
		for (int p = 0; p < 8; p++)
		{
			for (int f = 0; f < 2; f++)
			{
				int x = f * 24;
				int y = p * 32;
				int facing = p / 2;
				boolean walking = (p & 1) == 1;
				int bob = !walking && f == 1 ? 1 : 0;
				// legs: apart on walking frame 0, together on frame 1
				g.setColor(new Color(0x303030));
				if (walking && f == 0)
				{
					g.fillRect(x + 6, y + 23, 4, 9);
					g.fillRect(x + 14, y + 23, 4, 9);
				}
				else
				{
					g.fillRect(x + 8, y + 23, 3, 9);
					g.fillRect(x + 13, y + 23, 3, 9);
				}
				// body
				g.setColor(new Color(body));
				g.fillRect(x + 6, y + 12 + bob, 12, 12);
				if (female)
				{
					g.fillPolygon(new int[] {x + 6, x + 18, x + 21, x + 3}, new int[] {y + 20 + bob, y + 20 + bob, y + 27, y + 27}, 4);
				}
				g.setColor(Color.black);
				g.drawRect(x + 6, y + 12 + bob, 11, 11);
				// head
				g.setColor(new Color(0xf0c8a0));
				g.fillOval(x + 7, y + 1 + bob, 10, 11);
				g.setColor(Color.black);
				g.drawOval(x + 7, y + 1 + bob, 10, 11);
				if (facing == 0)
				{
					g.fillRect(x + 9, y + 6 + bob, 2, 2);
					g.fillRect(x + 13, y + 6 + bob, 2, 2);
				}
				else if (facing == 1)
				{
					g.setColor(new Color(0x402010));
					g.fillOval(x + 8, y + 2 + bob, 9, 9);
				}
				else if (facing == 2)
				{
					g.fillRect(x + 8, y + 6 + bob, 2, 2);
				}
				else
				{
					g.fillRect(x + 14, y + 6 + bob, 2, 2);
				}
			}
		}
		g.dispose();
		return sheet;
	}

	/** Bird sheet: 2 frames (wings up, down) x 8 phases of 12x10; the beak shows the facing. */
	static BufferedImage birdSheet()
	{
		BufferedImage sheet = new BufferedImage(24, 80, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = sheet.createGraphics();
		for (int p = 0; p < 8; p++)
		{
			for (int f = 0; f < 2; f++)
			{
				int x = f * 12;
				int y = p * 10;
				int facing = p / 2;
				g.setColor(new Color(0x5a3a20));
				if (f == 0)
				{
					g.fillPolygon(new int[] {x + 3, x + 9, x + 6}, new int[] {y + 5, y + 5, y}, 3);
				}
				else
				{
					g.fillPolygon(new int[] {x + 3, x + 9, x + 6}, new int[] {y + 5, y + 5, y + 10}, 3);
				}
				g.setColor(new Color(0x806040));
				g.fillOval(x + 2, y + 3, 8, 5);
				g.setColor(new Color(0xffd000));
				int bx = facing == 2 ? x : facing == 3 ? x + 10 : x + 5;
				g.fillRect(bx, y + 4, 2, 2);
			}
		}
		g.dispose();
		return sheet;
	}

	/**
	 * Combat effects: 4 animations of 4 frames, 24x24; animation k uses row 2k for side 0
	 * (acting to the right) and row 2k + 1 for side 1 (the same cell mirrored).
	 * 0 slash, 1 fireball (moving), 2 heal ring, 3 arrow (moving).
	 */
	static BufferedImage effectSheet()
	{
		BufferedImage sheet = new BufferedImage(96, 192, BufferedImage.TYPE_INT_ARGB);
		Graphics2D s = sheet.createGraphics();
		for (int k = 0; k < 4; k++)
		{
			for (int f = 0; f < 4; f++)
			{
				BufferedImage cell = new BufferedImage(24, 24, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = cell.createGraphics();
				if (k == 0)
				{
					g.setColor(f % 2 == 0 ? Color.white : Color.yellow);
					g.setStroke(new BasicStroke(2));
					int len = 6 + f * 5;
					g.drawLine(2, 2, 2 + len, 2 + len);
					g.drawLine(2, 8, 2 + len - 4, 8 + len - 4);
				}
				else if (k == 1)
				{
					int r = 4 + (f % 2) * 2;
					g.setColor(new Color(0xff6000));
					g.fillRect(10 - 2 * f, 10, 2 + 2 * f, 4);
					g.setColor(new Color(0xffa000));
					g.fillOval(16 - r, 12 - r, 2 * r, 2 * r);
					g.setColor(Color.yellow);
					g.fillOval(14, 10, 4, 4);
				}
				else if (k == 2)
				{
					int r = 3 + f * 3;
					g.setColor(new Color(0x40ff40));
					g.drawOval(12 - r, 12 - r, 2 * r, 2 * r);
					g.fillRect(11, 6, 2, 12);
					g.fillRect(6, 11, 12, 2);
				}
				else
				{
					g.setColor(f % 2 == 0 ? new Color(0xc0c0c0) : Color.white);
					g.setStroke(new BasicStroke(2));
					g.drawLine(2 + 2 * f, 12, 20, 12);
					g.fillPolygon(new int[] {23, 16, 16}, new int[] {12, 7, 17}, 3);
					g.drawLine(2 + 2 * f, 8, 5 + 2 * f, 12);
					g.drawLine(2 + 2 * f, 16, 5 + 2 * f, 12);
				}
				g.dispose();
				s.drawImage(cell, f * 24, 2 * k * 24, null);
				s.drawImage(cell, f * 24 + 24, (2 * k + 1) * 24, -24, 24, null);
			}
		}
		s.dispose();
		return sheet;
	}

	/** Reads every written file back: decodes the .dat files, loads every PNG. */
	static void verify() throws IOException
	{
		File dir = new File(root, "src/main/resources");
		String[] texts = {"ver", "help", "list"};
		for (int i = 0; i < texts.length; i++)
		{
			byte[] plain = decode(read(dir, "csys/" + texts[i] + ".dat"));
			System.out.println("csys/" + texts[i] + ".dat: " + plain.length + " bytes of text");
		}
		for (int i = 0; i < IMAGES.length; i++)
		{
			String name = (String)IMAGES[i][0];
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(decode(read(dir, "csys/" + name + ".dat"))));
			if (image == null || image.getWidth() != (Integer)IMAGES[i][1] || image.getHeight() != (Integer)IMAGES[i][2])
			{
				throw new IOException("bad image " + name);
			}
			System.out.println("csys/" + name + ".dat: " + image.getWidth() + "x" + image.getHeight());
		}
		String[] sprites = {"91", "95", "66", "9"};
		for (int i = 0; i < sprites.length; i++)
		{
			byte[] data = read(dir, "c/" + sprites[i] + ".chj");
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(data, 4, data.length - 4));
			if (image == null || image.getWidth() != data[0] * data[2] || image.getHeight() != data[1] * data[3])
			{
				throw new IOException("bad sprite " + sprites[i]);
			}
			System.out.println("c/" + sprites[i] + ".chj: " + data[0] + "x" + data[1] + ", " + data[2] + " frames, " + data[3] + " phases");
		}
		System.out.println("c/a.a2: " + read(dir, "c/a.a2")[0] + " animations");
	}

	static byte[] read(File dir, String path) throws IOException
	{
		return Files.readAllBytes(new File(dir, path).toPath());
	}
}
