/*
 * Runs a full-screen game canvas whose background thread shows a splash image, loads the encoded
 * resource index, the version and the saved settings, then loops about every 150 ms. Each pass
 * routes the latest key code, lets the current screen and the network HUD consume the shared
 * messages vector, paints both into an off-screen image and repaints. Key callbacks only record a
 * code into volatile statics that the loop reads. Outgoing commands go through sendCommand, which
 * queues them in pendingMessages and starts a Connection when none exists, using host lists parsed
 * from the saved "newproxy" value. JAR resources are undone with applyDiffXor before use, and
 * saved key/value pairs are kept as a flat vector that the record store mirrors.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The constructor stores itself in instance, which readResource, parseSection and getVersionString
 * use, so it must run before any of them.
 */
public final class GameScreen extends FullCanvas implements Runnable 
{
	/** 屏幕前缓冲图像对象 */
	public static Image backBuffer;
	
	/** 用来绘制前缓冲图像的绘图器 */
	public static Graphics backGraphics;
	
	/** 实例对象 */
	public static GameScreen instance;
	
	/** 绘图用的字体 */
	public static Font font;

	public static MIDlet midlet;
	
	/** 屏幕显示对象 */
	private static Display display;
	
	/** 当前显示的<code>Displayable</code>对象 */
	public static Displayable currentDisplayable;
	
	/** 服务器名称 */
	public static String serverName;
	
	/** 当前屏幕宽度 */
	public static int screenWidth;
	
	/** 当前屏幕高度 */
	public static int screenHeight;

	/** 绘图用的字体的高度 */
	public static int fontHeight;
	
	/**
	 * Reset to 0 by sendLogin.
	 */
	public static int counter;
	
	/**
	 * Raised once per loop pass; the key handlers ignore input until the first pass has run.
	 */
	public static volatile int frameCount;
	
	/**
	 * Result of the current screen's processMessages for this frame; nonzero skips that screen's
	 * key handling and the HUD's message processing.
	 */
	public byte status;

	/**
	 * Inbound text queue read by the current screen and the HUD; sendCommand also appends
	 * local-only items here.
	 */
	public static Vector messages = new Vector();
	
	public static NetworkClient hud;
	
	/** 网络连接线程 */
	public static Connection connection;
	
	/**
	 * -1 means no network activity; a positive value is the progress bar fill width, and keys are
	 * ignored while it is not negative.
	 */
	public static int animPhase = -1;

	/**
	 * Outgoing commands waiting for the connection; sendCommand appends and clears them.
	 */
	public static Vector pendingMessages = new Vector();
	
	public static boolean finished;

	public static volatile boolean paused;
	
	/**
	 * Loaded from the saved "setting" value; the login prompt under the progress bar is drawn only
	 * when it is above 1.
	 */
	public static int settingValue = 2;

	public static boolean autoFighting;

	public static volatile long tick = 1L;

	/**
	 * -1000 stands for no key; the loop passes any other value through each key handler in turn.
	 */
	public static volatile int keyCode;

	public static volatile boolean keyHeld;

	public static volatile boolean ready;

	/**
	 * Defaults to 1000 and is replaced by the saved "capacity" value when present.
	 */
	public static int capacity;

	/**
	 * Entries hold a priority character right after "(g:", which pushByPriority compares.
	 */
	public static Stack commandStack;

	public Vector queue;

	public static byte mode = 1;
		
	/** 缓存的地图数据，名称与数据成对存放 */
	public static Vector mapCache = new Vector();

	/**
	 * Held with currentMapName until cacheCurrentMap moves both into mapCache and clears them.
	 */
	public static byte[] currentMapData;

	public static String currentMapName;

	public static Random random;

	public static Renderable currentScreen;
	
	/** 本地持久存储的键值数据，键与值成对存放 */
	public static Vector savedData;
		
	public static String sessionText = "";
	
	public static int retries = 0;
	
	public static Vector eventQueue = new Vector();

	/**
	 * Filled by parseSection from items starting with 'h'; sessionList gets those starting with
	 * 's'.
	 */
	public static String[] hostList;
	
	/**
	 * -1 while idle; counted down one step per frame while the progress bar shows.
	 */
	public static int loginCountdown;
	
	public static String[] sessionList;
		
	/**
	 * When set, appended after '|' to the application name in the login command.
	 */
	public static String extraInfo;

	public static Hashtable imageCache;

	/**
	 * Lines of section 0 of list.dat; labels get section 1 and keyValues the pairs of section 2.
	 */
	public static String[] resourceNames;

	public static String[] labels;
	
	public static Hashtable keyValues;
			
	/**
	 * Text of the decoded ver.dat up to its first '.', used by getVersionString to rewrite a saved
	 * "uaver".
	 */
	private String versionPrefix;

	private String delimiter;

	public static void setScreen(Displayable screen) 
	{
		display.setCurrent(screen);
		currentDisplayable = screen;
	}

	/**
	 * Copies the off-screen image drawn by run; the null check covers a repaint before the
	 * constructor has built it.
	 */
	public final void paint(Graphics g) 
	{
		if (backBuffer != null)
		{
			g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	/**
	 * A key counts only when no network progress bar runs and at least one frame has passed.
	 */
	public final void keyPressed(int code)
	{
		if (animPhase < 0 && frameCount > 0) 
		{
			keyCode = code;
			keyHeld = true;
		}
	}
	
	public final void keyReleased(int code) 
	{
		if (animPhase < 0 && frameCount > 0)
		{
			keyHeld = false;
		}
	}

	/**
	 * 保存游戏数据
	 * @return 成功或者失败
	 */
	public static boolean saveRecords()
	{
		// Serializes every pair as "key:value\n" in UTF-8 into a single record, for example
		// "usr:a\nver:3\n"; returns false on any failure after printing it.
		RecordStore recordStore = null;

		try 
		{
			recordStore = RecordStore.openRecordStore("rpg", true);
			
			// Grown by one copy per pair, each time sized old length plus the new bytes plus one
			// newline byte.
			byte[] records = new byte[0];
			
			for (int i = 0; i < savedData.size(); i += 2)
			{
				String key = (String)savedData.elementAt(i);
				String value = (String)savedData.elementAt(i + 1);

				String item = key + ":" + value;
				
				byte[] bytes = item.getBytes("UTF-8");
				
				byte[] buffer = new byte[records.length + bytes.length + 1];
				
				System.arraycopy(records, 0, buffer, 0, records.length);
				
				System.arraycopy(bytes, 0, buffer, records.length, bytes.length);
				
				buffer[buffer.length - 1] = (byte)'\n';
		
				records = buffer;
			}
	
			// The first save adds the record, which in a fresh store gets ID 1; later saves
			// overwrite record 1.
			if (recordStore.getNumRecords() == 0)
			{
				recordStore.addRecord(records, 0, records.length);
			}
			else
			{
				recordStore.setRecord(1, records, 0, records.length);
			}

			return true;
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally 
		{
			try 
			{
				if (recordStore != null)
				{
					recordStore.closeRecordStore();
				}
			} 
			catch (Exception ignored)
			{
			}
		}

		return false;
	}
	
	/**
	 * Reads record 1 back line by line and merges each pair through putSavedValue, so loaded
	 * values replace entries with the same key, such as defaults from list.dat section 3.
	 */
	public static void loadRecords() 
	{
		RecordStore recordStore = null;
		
		if (savedData == null)
		{
			savedData = new Vector();
		}
		
		try 
		{
			recordStore = RecordStore.openRecordStore("rpg", true); 
			
			if (recordStore.getNumRecords() > 0) 
			{
				byte[] records = recordStore.getRecord(1);

				// 当前记录的起始偏移量
				int position = 0;
				
				for (int i = 0; i < records.length; i++) 
				{
					if (records[i] == (byte)'\n') 
					{
						// Empty lines are skipped, and bytes after the last newline are never
						// parsed.
						if (i > position) 
						{
							byte[] keyAndValue = new byte[i - position]; 
							
							System.arraycopy(records, position, keyAndValue, 0, keyAndValue.length);
							
							String kv = new String(keyAndValue, "UTF-8");

							// Splits at the first ':', so a value may contain ':' but a key
							// cannot; a line without ':' makes substring throw, and the catch
							// stops loading the lines after it.
							int offset = kv.indexOf(":");
							
							String key = kv.substring(0, offset);
                    		String value = kv.substring(offset + 1);
							
							putSavedValue(key, value);
						}
						
						position = i + 1;
					}
				}
			}
		} 
		catch (Exception e) 
		{	
			e.printStackTrace();
		} 
		finally 
		{
			try 
			{
				if (recordStore != null)
				{
					recordStore.closeRecordStore();
				}
			} 
			catch (Exception ignored) {}
		}
	}
	
	/**
	 * Linear scan over the even (key) slots; returns null when the key is absent.
	 */
	public static String getSavedValue(String key) 
	{
		String value = null;
		
		for (int i = 0; i < savedData.size(); i += 2) 
		{
			if (key.equals((String)savedData.elementAt(i)))
			{
				value = (String)savedData.elementAt(i + 1);
				break;
			}
		}

		return value;
	}

	/**
	 * Replaces the value of an existing key in place, otherwise appends the key and value as a new
	 * pair, so keys stay unique.
	 */
	public static void putSavedValue(String key, String value) 
	{
		for (int i = 0; i < savedData.size(); i += 2) 
		{
			if (key.equals((String) savedData.elementAt(i))) 
			{
				savedData.setElementAt(value, i + 1);
				return;
			}
		}
		
		savedData.addElement(key);
		
		savedData.addElement(value);
	}

	/**
	 * 从游戏的资源JAR包中得到一个字节数组
	 * @param name   数组在JAR包中的名字
	 * @return       字节数组，失败时为null
	 */
	public static byte[] readResource(String name) 
	{
		// Reads the whole stream in 128-byte chunks into memory; any exception, including a
		// missing resource, gives null.
		byte[] data = null;
		
		InputStream is = null;
		
		try 
		{
			byte[] buffer = new byte[128];
			
			// 加载资源文件到内存
			is = instance.getClass().getResourceAsStream(name);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			int length = 0;

			// Throws NullPointerException if the resource is missing; it is caught and null is
			// returned.
			while ((length = is.read(buffer)) != -1) 
			{
				baos.write(buffer, 0, length);
			}

			data = baos.toByteArray();
		} 
		catch (Exception e) 
		{
			return null;   
		}
		finally
		{
			try
			{
				if (is != null)
				{
					is.close();
				}
			}
			catch (Exception ignored)
			{
			}
		}
		
		return data;
	}

	/**
	 * Screen size is fixed at 176 by 208 whatever the device reports, and the off-screen image and
	 * its font are built to match.
	 */
	public GameScreen(MIDlet midlet, Display display) 
	{
		GameScreen.midlet = midlet;

		GameScreen.display = display;

		instance = this;
		
		this.currentDisplayable = this;
		
		this.font = Font.getFont(0, 0, 8);
		
		this.fontHeight = font.getHeight();
		
		screenWidth = 176;
		
		screenHeight = 208;
		
		// 取得“确定”两个字的宽度
		this.font.stringWidth("确定");
		
		 // 初始化缓冲图像
		this.backBuffer = Image.createImage(screenWidth, screenHeight);
		this.backGraphics = backBuffer.getGraphics();		
		this.backGraphics.setFont(font);

		this.imageCache = new Hashtable();
		this.keyValues = new Hashtable();
		this.pendingMessages = new Vector();
		this.savedData = new Vector();
		this.commandStack = new Stack();
		this.random = new Random();
		this.queue = new Vector();
		
		// Starts with no key pending.
		this.keyCode = -1000;
		
		capacity = 1000;
		settingValue = 2;

		// Started last so run sees every field set up above.
		new Thread(this).start();
	}

	/**
	 * Decodes ver.dat and keeps the part before its first '.' as versionPrefix.
	 */
	private void loadVersion()
	{
		byte[] data = readResource("/csys/ver.dat");
		applyDiffXor(data, (byte)(data.length & 0xff));
		String version = new String(data).trim();
		
		System.out.println(version);
		
		this.versionPrefix = version.substring(0, version.indexOf("."));
	}

	/**
	 * 取得资源列表
	 * @throws UnsupportedEncodingException 
	 */
	private static void loadResourceIndex() throws UnsupportedEncodingException
	{
		// Decodes list.dat, whose lines form sections ended by an empty line; section 0 becomes
		// resourceNames, 1 labels, 2 key/value pairs in keyValues and 3 default saved values. A
		// section not followed by an empty line is not stored.
		byte[] data = readResource("/csys/list.dat");
		applyDiffXor(data, (byte)(data.length & 0xff));
		
		int index = 0;
		
		java.util.Vector list = new java.util.Vector();
		
		// 当前所在的区序号
		int section = 0;
		
		while (index < data.length)
		{
			int i;
			
			// Advances i to the next newline or the end of the data.
			for (i = index; i < data.length && data[i] != (byte)'\n'; i++) 
			{
			}
			 
			// 空行表示一个区的结束
			if (i == index) 
			{
				index++;
				
				if (section == 0)
				{
					resourceNames = new String[list.size()];
					
					for (int x = 0; x < resourceNames.length; x++)
					{
						resourceNames[x] = (String)list.elementAt(x);
					}
				}
				else if (section == 1)
				{
					labels = new String[list.size()];

					for (int x = 0; x < labels.length; x++)
					{
						labels[x] = (String)list.elementAt(x);
					}
				}
				else if (section == 2)
				{
					for (int j = 0; j < list.size(); j += 2) 
					{
						keyValues.put(list.elementAt(j), list.elementAt(j + 1));
					}
				}
				else if (section == 3)
				{
					for (int j = 0; j < list.size(); j += 2) 
					{
						putSavedValue((String)list.elementAt(j), (String)list.elementAt(j + 1));
					}
				}
				
				list.removeAllElements();
				
				section++;
				
				continue;
			}

			byte[] nameInBytes = new byte[i - index];
			
			System.arraycopy(data, index, nameInBytes, 0, nameInBytes.length);
			
			list.addElement(new String(nameInBytes, "UTF-8"));
			
			index = i + 1;
		}
	}

	/**
	 * Decodes "/csys/<name>.dat" and builds an image from it; returns null on any failure.
	 */
	public static Image loadImage(String imageName)
	{
		Image missing = null;
		
		try 
		{
			byte[] imageData = readResource("/csys/" + imageName + ".dat");
			applyDiffXor(imageData, (byte)(imageData.length & 0xff));

			missing = Image.createImage(imageData, 0, imageData.length);
			
			return missing;
		}
		catch (Exception e) 
		{
		}
		
		return missing;
	}

	/**
	 * Loads an image on first request and serves later requests from imageCache.
	 */
	public static Image getCachedImage(String imageName)
	{
		Image image = (Image)imageCache.get(imageName);
		
		if (image == null)
		{
			image = loadImage(imageName);
			
			imageCache.put(imageName, image);
		}
		
		return image;
	}

	/**
	 * 取得缓存的地图数据，命中后将其移到缓存末尾
	 * @param mapName
	 * @return 地图数据，不存在时为null
	 */
	public static byte[] getCachedMap(String mapName)
	{
		byte[] data = null;
		
		for (int i = 0; i < mapCache.size(); i += 2)
		{
			String name = (String)mapCache.elementAt(i);
			
			if (mapName.equals(name)) 
			{
				data = (byte[])mapCache.elementAt(i + 1);
				
				mapCache.removeElementAt(i + 1);
				mapCache.removeElementAt(i);
				mapCache.addElement(name);
				mapCache.addElement(data);
				return data;
			}
		}
		
		return null;
	}

	/**
	 * Appends the current map pair, drops the oldest pair once more than 8 maps are held, then
	 * sends the list of cached names and clears the current map.
	 */
	public static void cacheCurrentMap()
	{
		mapCache.addElement(currentMapName);
		mapCache.addElement(currentMapData);

		if (mapCache.size() > 16) 
		{
			// Index 1 is removed before 0 because removing 0 first would shift the data to index
			// 0.
			mapCache.removeElementAt(1);
			mapCache.removeElementAt(0);
		}
		
		StringBuffer mapNames = new StringBuffer();
		
		for (int i = 0; i < mapCache.size(); i += 2) 
		{
			mapNames.append((String)mapCache.elementAt(i)).append(",");
		}
		
		sendCommand("#maps 60 " + mapNames.toString());
		
		currentMapName = null;
		currentMapData = null;
	}

	/**
	 * The clock image is a strip of 16-pixel frames; clip picks the frame, for example 2 draws the
	 * image at x - 32 so its third frame falls inside the clip.
	 */
	public final void drawClock(Graphics g, int x, int y, int clip) 
	{
		g.setClip(x, y, 16, 16);
		
		g.drawImage(getCachedImage("clock"), x - 16 * clip, y, 16 | 4);
	}

	/**
	 * The icon sheet has 9 icons per row of 16-pixel cells; icon 11 is column 2, row 1, so the
	 * image is shifted by 32 and 16.
	 */
	public final void drawIcon(Graphics g, int x, int y, int icon) 
	{
		g.setClip(x, y, 16, 16);
		
		g.drawImage(getCachedImage("ico"), (x - icon % 9 * 16), (y - icon / 9 * 16), 16 | 4);
	}

	/**
	 * Same strip scheme as drawClock with 9-pixel frames.
	 */
	public final void drawSignal(Graphics g, int x, int y, int clip) 
	{
		g.setClip(x, y, 9, 9);
		
		g.drawImage(getCachedImage("si"), x - clip * 9, y, 16 | 4);
	}

	/**
	 * Draws the 86x9 frame from the image's top row, then the fill from its second row clipped to
	 * progress pixels wide and 5 high.
	 */
	private void drawProgressBar(Graphics g, int x, int y, int progress) 
	{
		g.setClip(x, y, 86, 9);
		
		g.drawImage(getCachedImage("jd"), x, y, 16 | 4);
		
		g.setClip(x + 2, y + 2, progress, 5);
		
		// The image is shifted with progress so the right end of the visible fill is always image
		// column 17.
		g.drawImage(getCachedImage("jd"), x + 2 + progress - 17, y - 9 + 2, 16 | 4);
	}

	/**
	 * With both labels and isActionBar, draws the whole bar image with a label at each end;
	 * otherwise draws only a button sized to each given label.
	 */
	public final void drawCommandBar(Graphics graphics, String leftLabel, String rightLabel, boolean isActionBar) 
	{
		Image bar = getCachedImage("comm");
		
		// 绘制整条命令栏
		if (leftLabel != null && rightLabel != null && isActionBar) 
		{
			graphics.setClip(0, screenHeight - 22, screenWidth, 22);
			
			graphics.drawImage(bar, 0, screenHeight - 22, 16 | 4);
			
			graphics.setColor(0xffffff);
			
			graphics.drawString(leftLabel, 3, screenHeight - 19, 16 | 4);
			graphics.drawString(rightLabel, screenWidth - 3, screenHeight - 19, 16 | 8);
		} 
		else 
		{
			// 命令文字的宽度
			int width = 0;
			
			if (leftLabel != null) 
			{
				width = font.stringWidth(leftLabel);
				
				// 绘制左下角的按钮
				graphics.setClip(0, screenHeight - 22, width + 3, 22);
				graphics.drawImage(bar, 0, screenHeight - 22, 16 | 4);
				
				graphics.setClip(width + 3, screenHeight - 22, 3, 22);
				// Drawn at width + 6 - bar width so the image's last 3 columns land in the 3-pixel
				// clip, closing the button with the bar's right end.
				graphics.drawImage(bar, width + 6 - bar.getWidth(), screenHeight - 22, 16 | 4);

				graphics.setClip(0, screenHeight - 22, width + 3, 22);
				graphics.setColor(0xffffff);
				graphics.drawString(leftLabel, 3, screenHeight - 19, 16 | 4);
			}

			if (rightLabel != null) 
			{
				width = font.stringWidth(rightLabel);

				// 绘制右下角的按钮
				graphics.setClip(screenWidth - width - 6, screenHeight - 22, width + 3, 22);
				graphics.drawImage(bar, screenWidth - width - 6, screenHeight - 22, 16 | 4);
				
				graphics.setClip(screenWidth - 3, screenHeight - 22, 3, 22);
				// Closes the right button with the image's last 3 columns at the screen's right
				// edge.
				graphics.drawImage(bar, screenWidth - bar.getWidth(), screenHeight - 22, 16 | 4);

				// 绘制按钮文字
				graphics.setClip(screenWidth - width - 6, screenHeight - 22, width + 3, 22);
				graphics.setColor(0xffffff);
				graphics.drawString(rightLabel, screenWidth - width - 3, screenHeight - 19, 16 | 4);
			}
		}
	}
	
	/**
	 * Repeats the "tou" image in 32-pixel strips, skipping its top 2 rows; for h = 110 that is 3
	 * full strips and one of 14 pixels.
	 */
	public final void drawTiles(Graphics g, int x, int y, int w, int h) 
	{
		int n = h / 32;
		
		for (int i = 0; i < n; i++) 
		{
			g.setClip(x, y, w, 32);
			g.drawImage(getCachedImage("tou"), x, y - 2, 16 | 4);
			
			y += 32;
		}

		if (h % 32 != 0) 
		{
			g.setClip(x, y, w, h % 32);
			g.drawImage(getCachedImage("tou"), x, y - 2, 16 | 4);
		}
	}

	public final void drawFrameBack(Graphics g, int x, int y) 
	{
		g.setClip(x, y, 132, 105);
		g.drawImage(getCachedImage("fback"), x, y, 16 | 4);
	}

	public final void drawMenuFrame(Graphics g, int x, int y) 
	{
		drawTiles(g, x, y + 12, 80, 110);
		g.setClip(x, y, 80, 128);
		g.drawImage(getCachedImage("fmenu"), x, y, 16 | 4);
	}

	/**
	 * Tiles "b2" in 64x46 cells; at 176x208 that is 5 rows (last at y 184) by 3 columns (last at x
	 * 128).
	 */
	public final void drawBackground(Graphics g) 
	{
		for (int i = 0; i < screenHeight / 46 + 1; i++) 
		{
			final int y = i * 46;
			
			if (y >= screenHeight)
			{
				return;
			}
			
			for (int j = 0; j < screenWidth / 64 + 1; j++) 
			{
				final int x = j * 64;
				
				if (x >= screenWidth)
				{
					break;
				}
				
				g.setClip(x, y, 64, 46);
				g.drawImage(getCachedImage("b2"), x, y, 16 | 4);
			}
		}
	}

	/**
	 * Glyphs are 7x9 cells in one strip per row: digit d at column d, '-' at column 10; row picks
	 * the style. Other characters draw nothing but still advance x by 7.
	 */
	public final void drawNumber(Graphics g, int x, int y, String value, int row) 
	{
		Image image = getCachedImage("num");
		
		for (int i = 0; i < value.length(); i++) 
		{
			final char ch = value.charAt(i);
			
			g.setClip(x, y, 7, 9);

			// 数字
			if (ch >= '0' && ch <= '9') 
			{
				g.drawImage(image, (x - 7 * (ch - '0')), (y - 9 * row), 16 | 4);
			} 
			else if (ch == '-') 
			{
				g.drawImage(image, x - 70, y - 9 * row, 16 | 4);
			} 
			else if (ch == '+') 
			{
				g.drawImage(image, x - 77, y - 9 * row, 16 | 4);
			} 
			else if (ch == ':') 
			{
				g.drawImage(image, x - 77, y - 9 * row, 16 | 4); 
			}

			x += 7;
		}
	}

	public static void fillBar(Graphics g, int x, int y, int width, int color)
	{
		g.setClip(x, y, width, fontHeight);
		g.setColor(color);
		g.fillRect(x, y, width, fontHeight);
	}

	/**
	 * Clips to one text line from x to a screen width further right.
	 */
	public static void drawText(Graphics g, int x, int y, String text, int color) 
	{
		g.setClip(x, y, screenWidth, fontHeight);
		g.setColor(color);
		g.drawString(text, x, y, 16 | 4);
	}

	/**
	 * Draws 5-pixel sides from "shu", and top and bottom edges from "heng"; the bottom edge is
	 * drawn 10 pixels up so the image's second 5-pixel row shows, and each right corner comes from
	 * the image's right end.
	 */
	public final void drawBorder(Graphics g, int left, int top, int right, int bottom)
	{
		Image vertical = getCachedImage("shu");

		g.setClip(left, top, 5, bottom - top);
		g.drawImage(vertical, left, top, 16 | 4);
		
		g.setClip(right - 5, top, 5, bottom - top);
		g.drawImage(vertical, right - 5, top, 16 | 4);
		
		Image horizontal = getCachedImage("heng");

		g.setClip(left, top, right - left, 5); 
		g.drawImage(horizontal, left, top, 16 | 4);

		g.setClip(right - 5, top, 5, 5);
		g.drawImage(horizontal, right - horizontal.getWidth(),  top, 16 | 4);

		g.setClip(left, bottom - 5, right - left, 5); 
		g.drawImage(horizontal, left, bottom - 5 - 5, 16 | 4);

		g.setClip(right - 5, bottom - 5, right - left, 5); 
		g.drawImage(horizontal,  right - horizontal.getWidth(), bottom - 5 - 5, 16 | 4);
	}

	/**
	 * 从资源描述中取出以label开头的一段，拆分出主机列表和会话列表
	 */
	private boolean parseSection(String resources, String label)
	{
		if (!label.endsWith("_")) 
		{
			label = label + "_";
		}

		// 找到该段的开始索引
		int offset = resources.indexOf(label);
		
		// Returns false and leaves both lists as they were when the label is absent.
		if (offset < 0)
		{
			return false;
		}
		
		int end = resources.indexOf("#", offset + 2);
		
		if (end < 0)
		{
			end = resources.length();
		}
		
		String rules = resources.substring(offset + label.length(), end);
		
		java.util.Vector sessions = new java.util.Vector();
		java.util.Vector hosts = new java.util.Vector();

		this.initTokenizer(rules, 0, "|");
		
		String item;
		
		while ((item = nextToken()) != null)
		{
		    char mode = item.charAt(0);
		    String name = item.substring(1);

		    if (mode == 's') 
		    {
		    	sessions.addElement(name);
		    	continue;
		    }
		    
		    if (mode == 'h')
		    {
		    	hosts.addElement(name);
		    }
		}

		hostList = new String[hosts.size()];
		
		hosts.copyInto(hostList);
		
		sessionList = new String[sessions.size()];
		
		sessions.copyInto(sessionList);
		
		return true;
	}

	/**
	 * Routes one outgoing item by its first character: a leading \033 only posts the rest locally,
	 * \034 answers from the saved value named by the rest or else requests "cache <rest>", '~' and
	 * '`' send the rest with the progress bar, and anything else is queued as is.
	 */
	public static void sendCommand(String item) 
	{
		if (item.startsWith("\033"))
		{
			if (item.length() > 1)
			{
				messages.addElement(item.substring(1));
			}

			return;
		} 
		
		if (item.startsWith("\034")) 
		{
			String content = getSavedValue(item.substring(1));
			
			// Records the first character of the requested key on the HUD before the lookup.
			hud.cacheType = item.substring(1).charAt(0);
			
			if (content != null) 
			{
				messages.addElement(content);
				return;
			}
			
			pendingMessages.addElement("cache " + item.substring(1));
			
			animPhase = 1;
		} 
		else if (item.startsWith("~")) 
		{
			pendingMessages.addElement(item.substring(1));
			
			animPhase = 1;
		}
		else if (item.startsWith("`")) 
		{
			pendingMessages.addElement(item.substring(1));
			
			// Starts above the bar's 82-pixel limit, so the first frame draws a wide fill and the
			// loop then resets it to 1.
			animPhase = 200 + 1;
		}
		else
		{
			pendingMessages.addElement(item);
		}
		
		// With commands queued and no connection, picks host lists and starts a Connection; on
		// failure it drops all queued commands, stops the bar and posts a local error.
		if (connection == null && pendingMessages.size() > 0) 
		{
			String resources = getSavedValue("newproxy");
			
			if (serverName != null) 
			{
				int offset = serverName.indexOf("#");
				
				// A server name without '#' after its first character picks lists once, choosing
				// at random among the '#'-separated sections; for example 3 '#' characters give a
				// section label of "1" to "3".
				if (offset <= 0) 
				{
					int count = 0;
					
					if (hostList == null && sessionList == null) 
					{
						// 找出有多少个服务器段可以随机选取
						for (int i = 0; i < resources.length(); i++)
						{
							if (resources.charAt(i) == '#') 
							{
								count++;
							}
						}
						
						// 随机选择一段并提取地址列表
						int section = Math.abs(random.nextInt()) % count + 1;
						
						instance.parseSection(resources, "" + section);
					}
					
					connection = new Connection();
					connection.start();
					
					return;
				}

				// Otherwise the text from the '#' onward names the section to parse.
				String label = serverName.substring(offset);
				
				if (instance.parseSection(resources, label))
				{
					connection = new Connection();
					connection.start();
					
					return;
				}
			}

			pendingMessages.removeAllElements();
			animPhase = -1;
			messages.addElement("<pmg> 无法建立网络连接");
		}
	}

	/**
	 * Shows the splash for at least a second, loads data, then runs the frame loop until an
	 * exception ends the thread.
	 */
	public final void run() 
	{
		try
		{
			// 绘制启动画面
			backGraphics.setClip(0, 0, screenWidth, screenHeight);
		
			Image startPage = loadImage("first");

			backGraphics.drawImage(startPage,
								   screenWidth / 2 - startPage.getWidth() / 2,
								   screenHeight / 2 - startPage.getHeight() / 2,  
								   Graphics.TOP | Graphics.LEFT);
			repaint();
			
			serviceRepaints();

			Thread.sleep(1000);
			
			// 加载所有的资源列表
			loadResourceIndex();
			loadVersion();
			
			serverName = "dshx";
			
			// 加载保存的数据
			loadRecords();
			
			String value = getSavedValue("setting");
			
			if (value != null) 
			{
				settingValue = Integer.parseInt(value);
			}

			if ((value = getSavedValue("capacity")) != null) 
			{
				capacity = Integer.parseInt(value);
				value = null;
			}
		
			hud = new NetworkClient();	

			String auth = getSavedValue("usr");
			
			// With no saved user, posts the rules notice as a message; otherwise opens character
			// selection.
			if (auth == null) 
			{
				// 首次进入时显示游戏规则提示
				messages.addElement("<pmg" +
									  "(i)" +
									     "(c:[1]进入|[0]退出)" +
									     "(x:\u001b<rule)" +
									     ">" +
									     "\u001d{chat}" +
									     "欢迎进入《大宋豪侠》网络游戏。\u001a" +  
									     "  《玩家守则》已于大宋豪侠官网\u001b3http://wap.game.example\u001b9" + 
									     "公布，进入游戏后即被默认阅读并同意此守则，请自觉遵守。\u001a" +
									     " \u001b3每周一上午\u001b9为例行停机维护时间，如果无法登录，请换个时间再试。");     
			}
			else 
			{
				currentScreen = new CharacterSelect();
			}
		
			// 主循环
			while (true) 
			{
				frameCount++;
				
				long timestamp = System.currentTimeMillis();

				backGraphics.setClip(0, 0, screenWidth, screenHeight);

				this.status = 0;

				// 先做底层按键转换，再交给网络客户端处理
				keyCode = CommandRouter.route(keyCode, display);
										
				if (keyCode != -1000)
				{
					keyCode = hud.handleKey(keyCode);
				}
				
				if (currentScreen != null) 
				{
					status = currentScreen.processMessages(messages);

					// 当前界面未拦截时才处理按键
					if (status == 0)
					{
						keyCode = currentScreen.handleKey(keyCode);
					}
				}

				if (status == 0) 
				{
					hud.processMessages(messages);
				}
			
				if (currentScreen != null)
				{
					// Paint order puts the HUD over the screen and the progress bar over both.
					currentScreen.paint(backGraphics);
				}
			
				hud.paint(backGraphics);
		
				// 绘制通讯状态
				if (animPhase > 0) 
				{
					drawProgressBar(backGraphics, screenWidth / 2 - 44, screenHeight * 3 / 4 - 6, animPhase);
				
					// Fill widths run 1, 4, … 82, then 85 exceeds 82 and wraps back to 1.
					animPhase += 3;
				
					if (animPhase > 86 - 4) 
					{
						animPhase = 1;
					}
						
					String prompt = null;
					
					// Above 133 the prompt asks to retry; otherwise it shows the countdown in
					// seconds at 150 ms a frame, for example 100 gives 15.
					if (loginCountdown >= 0 && settingValue > 1) 
					{
						if (loginCountdown > 133)
						{
							prompt = "再次尝试登录！";
						}
						else if (loginCountdown >= 0)
						{
							prompt = "登录中....";
							prompt = prompt + (loginCountdown * 150 / 1000);
						}

						drawOutlinedText(backGraphics, screenWidth / 2, screenHeight * 3 / 4 + 9 * 2 / 3, prompt, 17);

						if (loginCountdown > 0)
						{
							loginCountdown--;
						}
					}
				}
				else
				{
					// Resets the countdown whenever no network activity is shown.
					loginCountdown = -1;
				}

				repaint();
				
				serviceRepaints();
										
				// Sleeps out the rest of a 150 ms frame, or 10 ms when the frame took longer, so
				// other threads get time.
				long range = System.currentTimeMillis() - timestamp;
				
				if (range < 150)
				{
					// 每帧约150毫秒
					Thread.sleep(150 - range);
				}
				else
				{
					Thread.sleep(10);
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * Resets the connection reference, HUD login state and map cache, then queues a login of the
	 * form "auth\nappName\n#maps 60\n#chs"; sendCommand starts a new connection because connection
	 * is now null.
	 */
	public static void sendLogin()
	{
		connection = null;

		hud.online = false;
		hud.state = 0;
		GameScreen.mapCache.removeAllElements();
		hud.loggedIn = false;
		hud.pendingCommands.removeAllElements();
		
		// 读取已保存的帐号信息
		String user = getSavedValue("usr");
		String pass = getSavedValue("pwd");

		String appName = instance.getVersionString(null);
		
		appName = appName + "." + getSavedValue("ver") + "\u001d" + hud.player.npcId;
		
		String auth = "new";

		// Without both saved credentials the login asks for a new account with "new".
		if (user != null && pass != null)
		{
			auth = user + "\u001f" + pass + "\u001eds"; 
		}
		
		if (GameScreen.extraInfo != null) 
		{
			appName += "|" + GameScreen.extraInfo; 
		}

		String cmd = auth + "\n" + appName;
		
		cmd += "\n#maps 60\n#chs";
		
		sessionText = "";
		counter = 0;
		
		sendCommand(cmd);

		animPhase = 1;
	}

	/**
	 * Prefers the saved "uaver"; if its leading field differs from versionPrefix, that field is
	 * replaced. Otherwise it decodes ver.dat, and with additional replaces the field between the
	 * 4th and 5th '.': "1.2.3.4.5.6" with "X" becomes "1.2.3.4.X.6".
	 */
	public final String getVersionString(String additional)
	{
		String version = getSavedValue("uaver");  
		
		if (version == null)
		{
			byte[] data = readResource("/csys/ver.dat");
			applyDiffXor(data, (byte)(data.length & 0xff));
			version = new String(data).trim();

			if (additional != null)
			{
				int delimeterCounter = 0;
				int startIndex = -1;
				int endIndex = -1;
				
				// 找到第4个和第5个'.'的位置，替换其间的字段
				for (int i = 0; i < version.length(); i++)
				{
					if (version.charAt(i) == '.')
					{
						delimeterCounter++;
						
						if (delimeterCounter == 4)
						{
							startIndex = i;
						}
						
						if (delimeterCounter == 5)
						{
							endIndex = i;
							break;
						}
					}
				}
				
				if (startIndex > 0 && endIndex > 0)
				{
					version = version.substring(0, startIndex) + "." + additional + version.substring(endIndex); 
				}
				else if (startIndex > 0 && endIndex < 0)
				{
					// With only 4 dots, everything after the 4th is replaced; with fewer,
					// additional is appended.
					version = version.substring(0, startIndex) + "." + additional;
				}
				else
				{
					version = version + "." + additional;
				}
				
				// 保存更新后的版本号
				putSavedValue("uaver", version);
				
				return version;
			}
		}
		else if (!version.startsWith(this.versionPrefix))
		{
			version = this.versionPrefix + version.substring(version.indexOf("."));
		}

		return version;
	}

	/**
	 * 以数组长度为初始值做链式异或，是applyDiffXor的逆运算
	 * @param data		字节数组，原地修改
	 * @return			同一个数组
	 */
	public static byte[] xorDecode(byte[] data)
	{
		byte decodeChar = (byte)(data.length & 0xff);
		
		for (int i = 0; i < data.length; i++)
		{
			data[i] ^= decodeChar;
			
			decodeChar = data[i];
		}
		
		return data;
	}

	/**
	 * 每个字节与前一个字节异或，首字节与给定的密钥异或，原地修改
	 * @param data
	 * @param encoder
	 */
	public static void applyDiffXor(byte[] data, byte encoder) 
	{
		for (int i = data.length - 1; i > 0; i--) 
		{
			data[i] ^= data[i - 1];
		}

		if (data.length > 0) 
		{
			data[0] ^= encoder;
		}
	}

	/**
	 * 按照优先级把事件放入命令栈
	 * 
	 * @param item
	 *            前台事件
	 * @param priority
	 *            当前前台事件优先级，'a'表示清空栈后放入
	 */
	public static void pushByPriority(String item, char priority) 
	{
		if (commandStack.empty()) 
		{
			commandStack.addElement(item);

			return;
		} 
		
		if (priority == 'a') 
		{
			commandStack.removeAllElements();
			commandStack.addElement(item);

			return;
		}

		char top = 0;

		do 
		{
			String current = (String)commandStack.peek();
			int index = current.indexOf("(g:") + 3;

			// 取出栈顶事件的优先级
			top = current.charAt(index);

			// 优先级更高时压栈，相同时替换栈顶，更低时弹出栈顶后继续比较
			if (priority > top) 
			{
				commandStack.push(item);
			}
			else if (priority == top) 
			{
				commandStack.pop();
				
				commandStack.push(item);
			}
			else
			{
				commandStack.pop();

				// 栈已弹空时压入新事件
				if (commandStack.empty())
				{
					commandStack.push(item);

					return;
				}
			}
		} while (priority < top);
	}

	/**
	 * Read position within target for nextToken.
	 */
	private int tp;
	private String target;
	
	/**
	 * Returns the text up to the next delimiter, or the rest at the end; it also returns null for
	 * an empty item, so parseSection's loop stops at the first empty item.
	 */
	public final String nextToken() 
	{
		// 查找下一个分隔符
		int end = this.target.indexOf(this.delimiter, this.tp);

		String ret = null;

		// 分隔符紧接在当前位置时跳过空项
		if (end == this.tp) 
		{
			this.tp = end + 1;
		}
		else if (end > this.tp) 
		{
			ret = this.target.substring(this.tp, end);
			this.tp = end + 1;
		}
		else if(this.tp < this.target.length())
		{
			ret = this.target.substring(this.tp);
			// Moves past the end so later calls return null.
			this.tp = this.target.length() + 1;
		}
		
		return ret;
	}

	public final void initTokenizer(String target, int offset, String delimiter) 
	{
		this.target = target;
		this.tp = offset;
		this.delimiter = delimiter;
	}

	/**
	 * Values 50 to 56 are the number-key codes; -6 and -7 are returned unchanged, other codes go
	 * through getGameAction, and an exception from it gives -1.
	 */
	public static int mapKeyCode(int keyCode) 
	{
		try 
		{
			// 数字键2、4、5、6、8映射为上、左、确认、右、下
			switch (keyCode) 
			{
				case -7:
				case -6:
					break;
				case 50:
					return 1;
				case 52:
					return 2;
				case 53:
					return 8;
				case 54:
					return 5;
				case 56:
					return 6;
				default:
					keyCode = instance.getGameAction(keyCode);
			}
			
			return keyCode;
		} 
		catch (Exception ignored)
		{
		}
		
		return -1;
	}
	
	/**
	 * Wraps "c/<name>.chj" in a ResourceEntry, or returns null if it cannot be read.
	 */
	public static ResourceEntry loadChunk(String name) 
	{
		byte[] data = readResource("c/" + name + ".chj");

		if (data != null)
		{
			ResourceEntry entry = new ResourceEntry(data, name);
			
			return entry;
		}
		
		return null;
	}

	/**
	 * Draws the text in black at four one-pixel offsets, then white on top for an outline.
	 */
	private static void drawOutlinedText(Graphics g, int x, int y, String text, int pos) 
	{
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0x0);
		
		g.drawString(text, x - 1, y, pos);
		g.drawString(text, x + 1, y, pos);		
		g.drawString(text, x, y - 1, pos);
		g.drawString(text, x, y + 1, pos);
		
		g.setColor(0xffffff);
		g.drawString(text, x, y, pos);
	}

	/**
	 * Arrow image is a strip of 17x10 frames picked by direction.
	 */
	public final void drawArrow(Graphics g, int x, int y, int direction) 
	{
		g.setClip(x, y, 17, 10);
		g.drawImage(getCachedImage("arr"), x - direction * 17, y, 16 | 4);
	}

	/**
	 * Draws the text in color at all nine one-pixel offsets, then in bg on top; anchor 0 is
	 * treated as top-left.
	 */
	public static void drawShadowText(Graphics g, String text, int x, int y, int color, int bg)
	{
		g.setColor(color);
		
		for (int i = -1; i <= 1; i++) 
		{
			for (int j = -1; j <= 1; j++) 
			{
				g.drawString(text, x + i, y + j, 0);
			}
		}
		
		g.setColor(bg);
		
		g.drawString(text, x, y, 0);
	}
}
