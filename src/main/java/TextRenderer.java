import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 一段排好版的文字：一行（parseText）或多行（layout）。
 * 文字中 \u001b 加一个字符换颜色（数字为调色板，'a' 为窗口的默认颜色），
 * {名字} 或 {@N} 为 ico 图中的第 N 个 16x16 图标，\u0018 之后为菜单项的动作，不显示。
 */
public class TextRenderer
{
	/** 调色板，\u001b0 到 \u001b9 */
	private static final int[] PALETTE = { 0x000000, 0xff0000, 0x00a000, 0xffff00, 0x0000ff, 0xff00ff, 0x00ffff, 0xff8000, 0x808080, 0xffffff };

	/** 有名字的图标，下标即图标号 */
	private static final String[] ICON_NAMES = { "chat", "link", ":-)", "p", "f", "nb", "b" };

	/** 上一次排版结束时的颜色字符 */
	public static char carryChar;

	public int height;

	public int width;

	/** 菜单项的命令，普通文字行为 null */
	public String text;

	/** 菜单项的原文（含 \u0018 动作），普通文字行为该行的原文 */
	public String rawText;

	public char channel;

	public int localIndex = -1;

	public int globalIndex = -1;

	/** 每行：首字符为该行开始时的颜色，其后为要显示的原文 */
	private Vector rows = new Vector();

	/** 每行的高度 */
	private Vector rowHeights = new Vector();

	/** 每行的宽度 */
	private Vector rowWidths = new Vector();

	private void clear()
	{
		this.rows.removeAllElements();
		this.rowHeights.removeAllElements();
		this.rowWidths.removeAllElements();
		this.height = 0;
		this.width = 0;
	}

	/**
	 * 从 s 的 i 处排一行，返回下一行开始的位置。
	 */
	public final int parseText(String s, int i, int width, char colour)
	{
		clear();
		return parseRow(s, i, width, colour);
	}

	/**
	 * 从 s 的 i 处排完整段文字（多行）。
	 */
	public final void layout(String s, int i, int width, char colour)
	{
		clear();
		while (i < s.length())
		{
			i = parseRow(s, i, width, colour);
			colour = carryChar;
		}
	}

	private int parseRow(String s, int i, int maxWidth, char colour)
	{
		int length = s.length();
		int end;
		String shown;

		if (i < length && s.charAt(i) == '|')
		{
			// 菜单项 |[cmd]label：整项排在一行，过宽时由 drawRow 滚动显示
			i++;
			if (i < length && s.charAt(i) == '[')
			{
				int close = s.indexOf(']', i);
				if (close < 0)
				{
					close = length;
				}
				this.text = s.substring(i + 1, close);
				i = close + 1 > length ? length : close + 1;
			}
			else
			{
				this.text = "";
			}

			end = itemEnd(s, i);
			this.rawText = s.substring(i, end);
			shown = this.rawText;
		}
		else
		{
			// 普通文字：到 \u001a、下一个菜单项的 | 或宽度为止
			this.text = null;
			end = i;
			int x = 0;
			char c = colour;
			while (end < length)
			{
				char ch = s.charAt(end);
				if (ch == '|' || ch == '\u001a' || ch == '\u001d' || ch == '\u0018')
				{
					break;
				}
				int step = 1;
				int w;
				if (ch == '\u001b')
				{
					step = 2;
					w = 0;
				}
				else if (ch == '{' && iconAt(s, end) >= 0)
				{
					step = s.indexOf('}', end) + 1 - end;
					w = 16;
				}
				else
				{
					w = GameScreen.font.charWidth(ch);
				}
				// 每行至少放下一个字
				if (x + w > maxWidth && x > 0)
				{
					break;
				}
				x += w;
				end += step;
				if (end > length)
				{
					end = length;
				}
			}
			shown = s.substring(i, end);
			this.rawText = shown;
		}

		int rowWidth = measure(shown);
		this.rows.addElement(new StringBuffer().append(colour).append(shown).toString());
		int rowHeight = GameScreen.fontHeight + 2;
		if (hasIcon(shown) && rowHeight < 16)
		{
			rowHeight = 16;
		}
		this.rowHeights.addElement(new Integer(rowHeight));
		this.rowWidths.addElement(new Integer(rowWidth));
		this.height += rowHeight;
		if (rowWidth > this.width)
		{
			this.width = rowWidth;
		}

		// 菜单项内的颜色只管这一项，普通文字的颜色带到下一行
		carryChar = this.text == null ? endColour(s, i, end, colour) : colour;

		// 一行在 \u0018 处截断时，其后的动作部分一并跳过
		if (this.text == null && end < length && s.charAt(end) == '\u0018')
		{
			end = itemEnd(s, end);
		}
		if (end < length && (s.charAt(end) == '\u001a' || s.charAt(end) == '\u001d'))
		{
			end++;
		}
		return end;
	}

	/** 从 i 起到下一个 |、\u001a 或 \u001d（或文字末尾）的位置 */
	private static int itemEnd(String s, int i)
	{
		while (i < s.length() && s.charAt(i) != '|' && s.charAt(i) != '\u001a' && s.charAt(i) != '\u001d')
		{
			i++;
		}
		return i;
	}

	/** 从 from 到 to 走一遍颜色标记，返回结束时的颜色 */
	private static char endColour(String s, int from, int to, char colour)
	{
		for (int i = from; i < to; i++)
		{
			char ch = s.charAt(i);
			if (ch == '\u0018')
			{
				break;
			}
			if (ch == '\u001b' && i + 1 < to)
			{
				colour = s.charAt(++i);
			}
		}
		return colour;
	}

	/** s 在 i 处为 {名字} 或 {@N} 时返回图标号，否则 -1 */
	private static int iconAt(String s, int i)
	{
		int close = s.indexOf('}', i);
		if (close < 0)
		{
			return -1;
		}
		String name = s.substring(i + 1, close);
		if (name.startsWith("@"))
		{
			try
			{
				return Integer.parseInt(name.substring(1));
			}
			catch (Exception e)
			{
				return -1;
			}
		}
		return iconNumber(name);
	}

	/** 有名字的图标的图标号，没有时 -1 */
	public static int iconNumber(String name)
	{
		for (int i = 0; i < ICON_NAMES.length; i++)
		{
			if (ICON_NAMES[i].equals(name))
			{
				return i;
			}
		}
		return -1;
	}

	private static boolean hasIcon(String s)
	{
		for (int i = s.indexOf('{'); i >= 0; i = s.indexOf('{', i + 1))
		{
			if (iconAt(s, i) >= 0)
			{
				return true;
			}
		}
		return false;
	}

	/** 显示部分（到 \u0018 为止）的像素宽度 */
	private static int measure(String s)
	{
		int x = 0;
		for (int i = 0; i < s.length(); i++)
		{
			char ch = s.charAt(i);
			if (ch == '\u0018')
			{
				break;
			}
			if (ch == '\u001b')
			{
				i++;
			}
			else if (ch == '{' && iconAt(s, i) >= 0)
			{
				x += 16;
				i = s.indexOf('}', i);
			}
			else
			{
				x += GameScreen.font.charWidth(ch);
			}
		}
		return x;
	}

	/**
	 * 在 (x, y) 画出全部行，只画在 left 到 right 之间（且在当前裁剪区内）；
	 * scroll 为真时各行向左循环滚动（跑马灯）。colour 为 'a' 所指的默认颜色。
	 */
	public final void drawRow(Graphics g, int colour, int x, int y, int left, int right, boolean scroll)
	{
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		int x0 = clipX > left ? clipX : left;
		int x1 = clipX + clipWidth < right ? clipX + clipWidth : right;
		if (x1 > x0)
		{
			for (int r = 0; r < this.rows.size(); r++)
			{
				String row = (String) this.rows.elementAt(r);
				int rowHeight = ((Integer) this.rowHeights.elementAt(r)).intValue();
				int rowWidth = ((Integer) this.rowWidths.elementAt(r)).intValue();
				if (scroll)
				{
					int span = rowWidth + 16;
					int offset = (GameScreen.frameCount * 3) % span;
					drawLine(g, row, colour, x - offset, y, rowHeight, x0, clipY, x1 - x0, clipHeight);
					drawLine(g, row, colour, x - offset + span, y, rowHeight, x0, clipY, x1 - x0, clipHeight);
				}
				else
				{
					drawLine(g, row, colour, x, y, rowHeight, x0, clipY, x1 - x0, clipHeight);
				}
				y += rowHeight;
			}
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private static void drawLine(Graphics g, String row, int defaultColour, int x, int y, int rowHeight, int clipX, int clipY, int clipWidth, int clipHeight)
	{
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		g.setColor(colourOf(row.charAt(0), defaultColour));
		int textY = y + (rowHeight - GameScreen.fontHeight) / 2;
		int start = 1;
		int i;
		for (i = 1; i < row.length(); i++)
		{
			char ch = row.charAt(i);
			if (ch == '\u0018')
			{
				break;
			}
			int icon = -1;
			if (ch == '\u001b' || (ch == '{' && (icon = iconAt(row, i)) >= 0))
			{
				if (i > start)
				{
					String run = row.substring(start, i);
					g.drawString(run, x, textY, Graphics.TOP | Graphics.LEFT);
					x += GameScreen.font.stringWidth(run);
				}
				if (ch == '\u001b')
				{
					if (i + 1 < row.length())
					{
						g.setColor(colourOf(row.charAt(++i), defaultColour));
					}
				}
				else
				{
					int iconY = y + (rowHeight - 16) / 2;
					g.clipRect(x, iconY, 16, 16);
					Image ico = GameScreen.getCachedImage("ico");
					g.drawImage(ico, x - icon % 9 * 16, iconY - icon / 9 * 16, Graphics.TOP | Graphics.LEFT);
					g.setClip(clipX, clipY, clipWidth, clipHeight);
					x += 16;
					i = row.indexOf('}', i);
				}
				start = i + 1;
			}
		}
		if (i > start)
		{
			g.drawString(row.substring(start, i), x, textY, Graphics.TOP | Graphics.LEFT);
		}
	}

	private static int colourOf(char c, int defaultColour)
	{
		if (c >= '0' && c <= '9')
		{
			return PALETTE[c - '0'];
		}
		return defaultColour;
	}
}
