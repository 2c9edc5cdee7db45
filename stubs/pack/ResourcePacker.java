// A build-time tool, not part of the game: it stands in for the game's missing art and data
// files and writes them into src/main/resources. /csys/ver.dat, help.dat and list.dat come from
// ver.txt, help.txt and list.txt beside this file; every /csys/*.dat holds
// GameScreen.xorDecode(plain), which GameScreen.applyDiffXor(data, (byte)(data.length & 0xff))
// undoes; the images and the /c/*.chj sprites are one-colour placeholder PNGs, a colour each;
// /c/*.chj and /c/a.a2 are not encoded.
// Usage, from the project root: javac -d /tmp/p stubs/pack/ResourcePacker.java && java -cp /tmp/p pack.ResourcePacker
package pack;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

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
			writeDat(name, png(block((Integer)IMAGES[i][1], (Integer)IMAGES[i][2], (Integer)IMAGES[i][3])));
		}

		writeRaw("c/91.chj", chj(24, 32, 2, 8, 0x3060d0));
		writeRaw("c/95.chj", chj(24, 32, 2, 8, 0xd04060));
		writeRaw("c/66.chj", chj(12, 10, 2, 8, 0x806040));
		writeRaw("c/9.chj", chj(24, 24, 4, 8, 0xffa000));
		// 4 combat animations: row in 9.chj (+ side), frame count, moving flag.
		writeRaw("c/a.a2", new byte[] {4, 0, 4, 0, 2, 4, 1, 4, 4, 0, 6, 4, 1});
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

	static void writeDat(String name, byte[] plain) throws IOException
	{
		writeRaw("csys/" + name + ".dat", encode(plain));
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

	/** .chj: frame width, frame height, frames per phase, phases, then the PNG of (w*n) x (h*p). */
	static byte[] chj(int w, int h, int n, int p, int rgb) throws IOException
	{
		byte[] image = png(block(w * n, h * p, rgb));
		byte[] data = new byte[4 + image.length];
		data[0] = (byte)w;
		data[1] = (byte)h;
		data[2] = (byte)n;
		data[3] = (byte)p;
		System.arraycopy(image, 0, data, 4, image.length);
		return data;
	}

	/** A one-colour block. */
	static BufferedImage block(int w, int h, int rgb)
	{
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, h);
		g.dispose();
		return image;
	}
}
