import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * 游戏的 HUD（GameScreen.hud）：处理界面留下的消息、管理窗口和横幅、按键、聊天记录；
 * runClient 在 BattleThread 上收发网络数据。
 *
 * 消息格式：&lt;标签(选项)(选项)...&gt;正文。
 */
public final class NetworkClient implements CommandListener
{
	public ChatManager chatManager;

	/** 打开的窗口（ChatLine），最后一个在最上面 */
	public Vector openWindows;

	/** 横幅队列（HudLine） */
	public Vector lines;

	/** 正在显示的横幅 */
	public TextRenderer textRenderer;

	public int textX;

	public int textY;

	/** 当前横幅已显示的帧数 */
	public int textTimer;

	/** 为 false 时 HUD 不接按键 */
	public boolean enabled = true;

	/** 2 = 正在看私聊列表（不画未读图标） */
	public int hudMode;

	public ChatLine activePopup;

	public boolean fuwengActive;

	public boolean fuwengBlocking;

	public TileSet[] tileSets;

	public byte[] triggerTable;

	public boolean menuOpen;

	public int state;

	public boolean online;

	public boolean loggedIn;

	public Vector pendingCommands;

	/** sendCommand("\034…") 记下的缓存键 */
	public char cacheType;

	/** 玩家自己；npcId 为最近一次 "<r>walk ID" 的 ID，登录时发给服务器 */
	public Character player;

	/** HUD 上画的特效（Effect） */
	public Vector effectSprites;

	/** 连按 '#' 的次数 */
	public int actionCount;

	/** 聊天记录窗口打开时为 1 */
	public int focus;

	/** 聊天记录窗口（kind 5） */
	public ChatLine history;

	// 聊天记录窗口读的数组，按频道 '0'（全部）、'1'（消息）、'2'（系统）
	public int[] counts;

	public int[] cursor;

	public int[] selectedIndex;

	public int[] displayOffset;

	public Vector[] lineIndexes;

	/** 下标为频道 - '1' */
	public Vector[] sectionLines;

	public int scrollOffset;

	/** 为真时聊天记录的每一条都编号，可逐条选择 */
	public boolean lineIndexing;

	/** 下一条聊天记录的标签（消息/系统）和正文 */
	public String lineTag;

	public String lineText;

	/** "频道 编号" 到 "标签\t正文"，keyText 由此取出选中的那一条 */
	public Hashtable lineTexts;

	/** 聊天记录的逐条选择模式 */
	public boolean lineSelectMode;

	private TextBox inputBox;

	private String inputPrefix;

	public NetworkClient()
	{
		this.chatManager = new ChatManager();
		this.openWindows = new Vector();
		this.lines = new Vector();
		this.effectSprites = new Vector();
		this.pendingCommands = new Vector();
		this.player = new Character();

		this.counts = new int[3];
		this.cursor = new int[3];
		this.selectedIndex = new int[3];
		this.displayOffset = new int[3];
		this.lineIndexes = new Vector[3];
		for (int i = 0; i < 3; i++)
		{
			this.lineIndexes[i] = new Vector();
		}
		this.sectionLines = new Vector[2];
		for (int i = 0; i < 2; i++)
		{
			this.sectionLines[i] = new Vector();
		}
		this.lineTexts = new Hashtable();
		this.lineIndexing = true;

		this.history = new ChatLine(5);
		this.history.left = 10;
		this.history.width = GameScreen.screenWidth - 20;
		this.history.top = 35;
		this.history.bottom = GameScreen.screenHeight - 10;
		this.history.backColor = -3;
		this.history.borderStyle = 1;
		this.history.showHeader = true;
		this.history.titleKey = '#';

		new BattleThread(this).start();
	}

	/**
	 * 处理界面留下的消息：认得的处理，其余字符串删掉；地图包只在角色选择界面时用来进入地图，
	 * 切换界面后停下，余下的留给新界面。
	 */
	public final void processMessages(Vector queue)
	{
		int i = 0;
		while (i < queue.size())
		{
			Object item = queue.elementAt(i);
			if (item instanceof byte[])
			{
				if (GameScreen.currentScreen instanceof CharacterSelect)
				{
					// 选好了角色，服务器发来了地图
					this.online = true;
					this.loggedIn = true;
					GameScreen.currentScreen = new MapScreen();
					return;
				}
				i++;
				continue;
			}
			if (((String) item).startsWith("<r>"))
			{
				// 界面的消息留给界面（战斗中 -7 放回的 <r>fmenu 下一帧才由战斗界面处理）
				i++;
				continue;
			}
			queue.removeElementAt(i);
			if (handle((String) item))
			{
				return;
			}
		}
	}

	/** 处理一条消息，切换了界面时返回 true */
	private boolean handle(String msg)
	{
		if (msg.startsWith("<pmg") || msg.startsWith("<menu") || msg.startsWith("<qmsg"))
		{
			openMenu(msg, true);
		}
		else if (msg.startsWith("<input"))
		{
			showInput(msg);
		}
		else if (msg.startsWith("<msg") || msg.startsWith("<smg"))
		{
			addHistory(msg, msg.charAt(1) == 'm' ? '1' : '2');
			addText(msg);
			GameScreen.animPhase = -1;
		}
		else if (msg.startsWith("<im"))
		{
			this.chatManager.handleCommand(msg);
		}
		else if (msg.startsWith("<rule"))
		{
			if (msg.length() > 5 && msg.charAt(5) == '1')
			{
				GameScreen.currentScreen = new CharacterSelect();
				return true;
			}
			GameScreen.midlet.notifyDestroyed();
		}
		else if (msg.startsWith("<setting"))
		{
			int value = msg.length() > 8 ? msg.charAt(8) - '0' : -1;
			if (value >= 0 && value <= 2)
			{
				GameScreen.settingValue = value;
				GameScreen.putSavedValue("setting", String.valueOf(value));
				GameScreen.saveRecords();
			}
			else if (value == 3)
			{
				openMenu("<pmg>设置说明\u001d网络A、网络B为普通连接方式，高速1为高速连接方式。\u001a"
						+ "如果当前的连接方式无法进入游戏，请在网络设置中尝试更换其他连接方式。\u001a"
						+ "使用高速连接第一次需要同步更多资料，请耐心等待。", true);
			}
		}
		else if (msg.startsWith("<cache>"))
		{
			String content = msg.substring(7);
			GameScreen.putSavedValue(String.valueOf(this.cacheType), content);
			GameScreen.saveRecords();
			return handle(content);
		}
		else if (msg.startsWith("<jump>timeout"))
		{
			GameScreen.connection = null;
			openMenu("<pmg>连接超时", true);
		}
		return false;
	}

	/** 立即处理一条消息 */
	public final void showNotice(String msg)
	{
		handle(msg);
	}

	public final ChatLine showList(String list, boolean show)
	{
		return openMenu("<menu>" + list, show);
	}

	/**
	 * 由消息建一个窗口：&lt;pmg 为 kind 2，&lt;menu 为 kind 3（带 (s) 为 31），&lt;qmsg 为 kind 7。
	 * show 为真时放到最上面。
	 */
	public final ChatLine openMenu(String markup, boolean show)
	{
		int kind = 3;
		if (markup.startsWith("<pmg"))
		{
			kind = 2;
		}
		else if (markup.startsWith("<qmsg"))
		{
			kind = 7;
		}
		ChatLine line = new ChatLine(kind);
		line.backColor = -3;
		line.borderStyle = 1;
		fill(line, markup, false);
		if (show)
		{
			showWindow(line);
		}
		return line;
	}

	/**
	 * 把消息排进已有的窗口（&lt;msg、&lt;qmsg 接在原文字后面），还没显示时显示出来。
	 */
	public final void showLine(ChatLine line, String markup, boolean show)
	{
		if (line.backColor == 0)
		{
			line.backColor = -3;
		}
		line.borderStyle = 1;
		fill(line, markup, markup.startsWith("<msg") || markup.startsWith("<qmsg"));
		if (show && !this.openWindows.contains(line))
		{
			showWindow(line);
		}
	}

	/** 重新排放打开的窗口 */
	public final void refresh()
	{
		for (int i = 0; i < this.openWindows.size(); i++)
		{
			ChatLine line = (ChatLine) this.openWindows.elementAt(i);
			place(line);
			if (line.subMenu != null)
			{
				place(line.subMenu);
			}
		}
	}

	/** 横幅：排好文字，放进队列，只在当前界面显示 */
	public final void addText(String markup)
	{
		int start = markup.startsWith("<") ? readOptions(markup, new Vector()) : 0;
		HudLine line = new HudLine();
		line.layout(markup.substring(start), 0, GameScreen.screenWidth - 4, '9');
		line.target = GameScreen.currentScreen;
		this.lines.addElement(line);
	}

	public final int handleKey(int key)
	{
		if (!this.enabled)
		{
			return key;
		}
		if (key == 35)
		{
			if (this.openWindows.size() > 0 && this.openWindows.lastElement() == this.history)
			{
				// 再按 '#' 关掉聊天记录；紧接着的第二下打开私聊列表
				this.openWindows.removeElement(this.history);
				this.focus = 0;
				this.lineSelectMode = false;
				if (this.actionCount == 1)
				{
					GameScreen.messages.addElement("<imshow");
				}
				this.actionCount = 0;
				return -1000;
			}
			if (this.openWindows.size() == 0)
			{
				openHistory();
				this.actionCount = 1;
				return -1000;
			}
		}
		this.actionCount = 0;
		if (this.openWindows.size() > 0)
		{
			((ChatLine) this.openWindows.lastElement()).handleKey(key);
			return -1000;
		}
		return key;
	}

	public final void paint(Graphics g)
	{
		for (int i = 0; i < this.openWindows.size(); i++)
		{
			ChatLine line = (ChatLine) this.openWindows.elementAt(i);
			if (line.timeout > 0 && --line.timeout == 0)
			{
				this.openWindows.removeElementAt(i--);
				continue;
			}
			place(line);
			if (line.subMenu != null)
			{
				place(line.subMenu);
			}
			line.paint(g);
		}

		paintBanner(g);

		if (this.chatManager.unreadTotal > 0 && this.hudMode != 2)
		{
			GameScreen.instance.drawIcon(g, GameScreen.screenWidth - 18, 2, TextRenderer.iconNumber("nb"));
		}

		for (int i = this.effectSprites.size() - 1; i >= 0; i--)
		{
			Effect effect = (Effect) this.effectSprites.elementAt(i);
			if (effect.draw(g, GameScreen.frameCount))
			{
				this.effectSprites.removeElementAt(i);
			}
		}
	}

	private void paintBanner(Graphics g)
	{
		if (this.textRenderer == null)
		{
			while (this.lines.size() > 0)
			{
				HudLine line = (HudLine) this.lines.elementAt(0);
				this.lines.removeElementAt(0);
				if (line.target == null || line.target == GameScreen.currentScreen)
				{
					this.textRenderer = line;
					this.textTimer = 0;
					this.textY = -line.height;
					this.textX = 0;
					break;
				}
			}
		}
		if (this.textRenderer == null)
		{
			return;
		}
		if (this.textRenderer instanceof HudLine)
		{
			Renderable target = ((HudLine) this.textRenderer).target;
			if (target != null && target != GameScreen.currentScreen)
			{
				this.textRenderer = null;
				return;
			}
		}

		// 从顶上滑下来，停住后过宽的文字向左移动
		int overflow = this.textRenderer.width - (GameScreen.screenWidth - 4);
		if (this.textY < 0)
		{
			this.textY += 4;
			if (this.textY > 0)
			{
				this.textY = 0;
			}
		}
		else
		{
			this.textTimer++;
			if (overflow > 0 && this.textTimer > 7 && this.textX > -overflow)
			{
				this.textX -= 3;
			}
		}
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		g.setColor(0);
		g.fillRect(0, this.textY, GameScreen.screenWidth, this.textRenderer.height);
		this.textRenderer.drawRow(g, 0xffffff, this.textX + 2, this.textY, 0, GameScreen.screenWidth, false);

		if (this.textTimer > 27 + (overflow > 0 ? overflow / 3 : 0))
		{
			this.textRenderer = null;
		}
	}

	/**
	 * 聊天记录中选中的那一条，做成 &lt;pmg 消息；没有时为 null。
	 */
	public static String keyText(char channel)
	{
		NetworkClient hud = GameScreen.hud;
		String value = (String) hud.lineTexts.get(new StringBuffer().append(channel).append(" ").append(hud.selectedIndex[channel - '0']).toString());
		if (value == null)
		{
			return null;
		}
		int tab = value.indexOf('\t');
		return new StringBuffer().append("<pmg>").append(value.substring(0, tab)).append('\u001d').append(value.substring(tab + 1)).toString();
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		if (displayable != this.inputBox)
		{
			return;
		}
		String text = command.getCommandType() == Command.OK ? this.inputBox.getString() : "";
		this.inputBox = null;
		GameScreen.setScreen(GameScreen.instance);
		GameScreen.sendCommand(this.inputPrefix + text);
	}

	/**
	 * 首次启动的网络测试（kind 0）：对 url（null 时为保存的 uaurl）做 HTTP GET，60 秒超时。
	 */
	public static void connect(int kind, String url)
	{
		if (url == null)
		{
			url = GameScreen.getSavedValue("uaurl");
		}
		Connection2 connection = new Connection2(url, "CLIENTUA", 60000L);
		connection.start();
		new TimeoutWatcher(connection, null).start();
	}

	/**
	 * 网络线程：约每 50 毫秒取走收到的帧并分发，连接打开时把 pendingMessages 作为一个 'T' 帧发出，
	 * 10 秒没发东西时发保活帧；等待应答（进度条在走）30 秒内什么也没收到时报超时。
	 */
	public static void runClient(NetworkClient client)
	{
		Connection current = null;
		long lastSent = System.currentTimeMillis();
		while (true)
		{
			try
			{
				// 换了连接（重新登录或超时）时关掉旧的
				if (GameScreen.connection != current)
				{
					if (current != null)
					{
						current.close();
					}
					current = GameScreen.connection;
					lastSent = System.currentTimeMillis();
				}

				while (GameScreen.eventQueue.size() > 0)
				{
					byte[] header = (byte[]) GameScreen.eventQueue.elementAt(0);
					GameScreen.eventQueue.removeElementAt(0);
					byte[] body = Connection.takePacket();
					if (body != null)
					{
						client.dispatch(header[0], body);
					}
				}

				if (current != null && current.isLost())
				{
					if (GameScreen.connection == current)
					{
						GameScreen.connection = null;
					}
					current.close();
					current = null;
				}
				else if (current != null && current.isOpen())
				{
					if (GameScreen.pendingMessages.size() > 0)
					{
						StringBuffer commands = new StringBuffer();
						while (GameScreen.pendingMessages.size() > 0)
						{
							if (commands.length() > 0)
							{
								commands.append('\n');
							}
							commands.append((String) GameScreen.pendingMessages.elementAt(0));
							GameScreen.pendingMessages.removeElementAt(0);
						}
						current.send((byte) 'T', commands.toString().getBytes("UTF-8"));
						lastSent = System.currentTimeMillis();
					}
					else if (System.currentTimeMillis() - lastSent > 10000L)
					{
						current.sendKeepAlive();
						lastSent = System.currentTimeMillis();
					}
				}

				// 收到帧时 ReceiveThread 把计数清零；只在等待应答时计数
				if (GameScreen.animPhase > 0)
				{
					Connection.idleCount++;
					if (Connection.idleCount > 600)
					{
						Connection.idleCount = 0;
						GameScreen.messages.addElement("<jump>timeout");
					}
				}
				else
				{
					Connection.idleCount = 0;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				if (current != null && GameScreen.connection == current)
				{
					GameScreen.connection = null;
				}
			}

			try
			{
				Thread.sleep(50L);
			}
			catch (Exception ignored)
			{
			}
		}
	}

	/** 分发一帧：'T' 文字消息，'P' 地图包，'M' 地图文件，'C' 精灵 */
	private void dispatch(byte type, byte[] body) throws Exception
	{
		if (type == 'T')
		{
			String text = new String(body, "UTF-8");
			int start = 0;
			while (start < text.length())
			{
				int end = text.indexOf('\n', start);
				if (end < 0)
				{
					end = text.length();
				}
				String msg = text.substring(start, end);
				if (msg.length() > 0)
				{
					if (msg.startsWith("<r>walk "))
					{
						try
						{
							this.player.npcId = (short) Integer.parseInt(msg.substring(8).trim());
						}
						catch (Exception ignored)
						{
						}
					}
					// 地图界面会吞掉所有 <r> 消息，所以拍照在这里就启动
					if (msg.startsWith("<r>photo"))
					{
						new PhotoUploader().startCamera();
					}
					else
					{
						GameScreen.messages.addElement(msg);
					}
				}
				start = end + 1;
			}
		}
		else if (type == 'P')
		{
			// 每个包：长度高字节、低字节（其后的字节数）、类型、内容
			int position = 0;
			while (position + 2 <= body.length)
			{
				int length = ((body[position] & 0xff) << 8) + (body[position + 1] & 0xff) + 2;
				if (position + length > body.length)
				{
					break;
				}
				byte[] packet = new byte[length];
				System.arraycopy(body, position, packet, 0, length);
				GameScreen.messages.addElement(packet);
				position += length;
			}
		}
		else if (type == 'M' || type == 'C')
		{
			// 名字，0，数据
			int zero = 0;
			while (zero < body.length && body[zero] != 0)
			{
				zero++;
			}
			String name = new String(body, 0, zero, "UTF-8");
			int offset = zero + 1 > body.length ? body.length : zero + 1;
			byte[] data = new byte[body.length - offset];
			System.arraycopy(body, offset, data, 0, data.length);
			if (type == 'M')
			{
				GameScreen.currentMapName = name;
				GameScreen.currentMapData = data;
			}
			else
			{
				Character.cacheResource(name, data);
				Character.missingName = null;
			}
		}
	}

	private void showWindow(ChatLine line)
	{
		if (!this.openWindows.contains(line))
		{
			this.openWindows.addElement(line);
		}
		this.enabled = true;
		GameScreen.animPhase = -1;
		place(line);
	}

	private void openHistory()
	{
		this.lineSelectMode = false;
		this.focus = 1;
		// 显示最新的几行
		int rows = (this.history.bottom - this.history.top) / (GameScreen.fontHeight + 2);
		int size = this.history.items.size();
		this.displayOffset[0] = size > rows ? size - rows : 0;
		showWindow(this.history);
	}

	/** 聊天记录加一条：频道 '1' 为消息，'2' 为系统 */
	private void addHistory(String msg, char channel)
	{
		String text = msg.substring(readOptions(msg, new Vector()));
		this.lineTag = channel == '1' ? "消息" : "系统";
		this.lineText = text;
		this.history.appendText(text, 'a', this.history.width, channel);
	}

	/** &lt;input(x:前缀)(长度)&gt;提示\u001d默认值：输入框，确定发送 前缀 + 文字，返回发送 前缀 */
	private void showInput(String msg)
	{
		Vector options = new Vector();
		String text = msg.substring(readOptions(msg, options));
		String prefix = "";
		int size = 64;
		for (int i = 0; i < options.size(); i++)
		{
			String option = (String) options.elementAt(i);
			if (option.startsWith("x:"))
			{
				prefix = option.substring(2);
			}
			else if (option.length() > 0 && option.charAt(0) >= '0' && option.charAt(0) <= '9')
			{
				try
				{
					size = Integer.parseInt(option);
				}
				catch (Exception ignored)
				{
				}
			}
		}
		String prompt = text;
		String value = "";
		int separator = text.indexOf('\u001d');
		if (separator >= 0)
		{
			prompt = text.substring(0, separator);
			value = text.substring(separator + 1);
		}
		if (value.length() > size)
		{
			size = value.length();
		}
		this.inputPrefix = prefix;
		this.inputBox = new TextBox(prompt, value, size, TextField.ANY);
		this.inputBox.addCommand(new Command("确定", Command.OK, 1));
		this.inputBox.addCommand(new Command("返回", Command.BACK, 1));
		this.inputBox.setCommandListener(this);
		GameScreen.animPhase = -1;
		GameScreen.setScreen(this.inputBox);
	}

	/**
	 * 读出标签后的各个 (选项) 放进 options，返回正文开始的位置。
	 */
	private static int readOptions(String markup, Vector options)
	{
		int i = 1;
		while (i < markup.length() && markup.charAt(i) != '(' && markup.charAt(i) != '>')
		{
			i++;
		}
		while (i < markup.length() && markup.charAt(i) == '(')
		{
			int close = markup.indexOf(')', i);
			if (close < 0)
			{
				return markup.length();
			}
			options.addElement(markup.substring(i + 1, close));
			i = close + 1;
		}
		if (i < markup.length() && markup.charAt(i) == '>')
		{
			i++;
		}
		return i;
	}

	/**
	 * 按消息设置窗口并排入正文；append 为真时接在原有文字后面。
	 */
	private void fill(ChatLine line, String markup, boolean append)
	{
		Vector options = new Vector();
		String text = markup.substring(readOptions(markup, options));
		boolean numbered = true;

		if (!append)
		{
			line.items.removeAllElements();
			line.contentHeight = 0;
			line.entryCount = 0;
			line.fixedCount = 0;
			line.firstVisible = 0;
			line.lastDrawnIndex = 0;
			line.selectedOffset = 0;
			line.subMenu = null;
		}
		if (line.items.size() == 0)
		{
			line.left = 10;
			line.width = GameScreen.screenWidth - 20;
		}

		for (int i = 0; i < options.size(); i++)
		{
			String option = (String) options.elementAt(i);
			if (option.startsWith("x:"))
			{
				line.prefix = option.substring(2);
			}
			else if (option.equals("s"))
			{
				line.kind = 31;
			}
			else if (option.startsWith("g:") && option.length() > 2)
			{
				line.shortcutChar = option.charAt(2);
				GameScreen.pushByPriority(markup, option.charAt(2));
			}
			else if (option.equals("bg"))
			{
				line.backColor = -1;
			}
			else if (option.startsWith("sel:"))
			{
				try
				{
					line.selectedOffset = Integer.parseInt(option.substring(4));
				}
				catch (Exception ignored)
				{
				}
			}
			else if (option.equals("nonum"))
			{
				numbered = false;
			}
			else if (option.equals("url"))
			{
				line.urlMode = true;
			}
		}
		// (c:...) 在知道窗口种类之后再读
		for (int i = 0; i < options.size(); i++)
		{
			String option = (String) options.elementAt(i);
			if (option.startsWith("c:"))
			{
				if (line.kind == 3 || line.kind == 31)
				{
					line.menuNames = split(option.substring(2));
				}
				else
				{
					line.softKeyLabels = softKeys(option.substring(2));
				}
			}
		}

		int titleRows = 0;
		int separator = append ? -1 : text.indexOf('\u001d');
		if (separator >= 0)
		{
			line.appendText(text.substring(0, separator), 'a', line.width, '0');
			titleRows = line.items.size();
			text = text.substring(separator + 1);
		}
		boolean menu = line.kind == 3 || line.kind == 31;
		if (menu && numbered)
		{
			text = number(text);
		}
		line.appendText(text, 'a', line.width, '0');

		if (!append)
		{
			line.fixedCount = titleRows;
			if (menu)
			{
				// 第一个菜单项之前的文字都是标题
				while (line.fixedCount < line.items.size() && ((TextRenderer) line.items.elementAt(line.fixedCount)).text == null)
				{
					line.fixedCount++;
				}
			}
			if (line.kind == 31)
			{
				// 小子菜单：按最宽的一项靠右
				int widest = 40;
				for (int i = 0; i < line.items.size(); i++)
				{
					int width = ((TextRenderer) line.items.elementAt(i)).width + 4;
					if (width > widest)
					{
						widest = width;
					}
				}
				if (widest < line.width)
				{
					line.width = widest;
					line.left = GameScreen.screenWidth - 10 - widest;
				}
			}
		}
		place(line);
	}

	/** 菜单项前加上序号 "N." */
	private static String number(String text)
	{
		StringBuffer result = new StringBuffer();
		int count = 1;
		for (int i = 0; i < text.length(); i++)
		{
			char ch = text.charAt(i);
			result.append(ch);
			if (ch == '|')
			{
				if (i + 1 < text.length() && text.charAt(i + 1) == '[')
				{
					int close = text.indexOf(']', i + 1);
					if (close < 0)
					{
						close = text.length() - 1;
					}
					result.append(text.substring(i + 1, close + 1));
					i = close;
				}
				result.append(count++).append('.');
			}
		}
		return result.toString();
	}

	/** "[c1]l1|[c2]l2" 拆成 {c1, l1, c2, l2}，空的名字为 null（没有这个键） */
	private static String[] softKeys(String text)
	{
		String[] keys = new String[4];
		String[] parts = split(text);
		for (int i = 0; i < 2; i++)
		{
			String part = i < parts.length ? parts[i] : "";
			String command = "";
			if (part.startsWith("["))
			{
				int close = part.indexOf(']');
				if (close < 0)
				{
					close = part.length();
					part = part + "]";
				}
				command = part.substring(1, close);
				part = part.substring(close + 1);
			}
			keys[i * 2] = command;
			keys[i * 2 + 1] = part.length() > 0 ? part : null;
		}
		return keys;
	}

	private static String[] split(String text)
	{
		Vector parts = new Vector();
		int start = 0;
		int end;
		while ((end = text.indexOf('|', start)) >= 0)
		{
			parts.addElement(text.substring(start, end));
			start = end + 1;
		}
		parts.addElement(text.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/**
	 * 窗口的上下边：(bg) 满屏；align 2 贴着 bottom；其余按内容高度居中。下面留出命令栏。
	 */
	private void place(ChatLine line)
	{
		if (line == this.history)
		{
			return;
		}
		int maxBottom = GameScreen.screenHeight - 10;
		if (line.softKeyLabels != null)
		{
			maxBottom -= 22;
		}
		if (line.backColor == -1)
		{
			line.top = 10;
			line.bottom = maxBottom;
			return;
		}
		if (line.align == 2)
		{
			int height = line.contentHeight < line.bottom - 10 ? line.contentHeight : line.bottom - 10;
			line.top = line.bottom - height;
			return;
		}
		int height = line.contentHeight < maxBottom - 10 ? line.contentHeight : maxBottom - 10;
		line.top = (10 + maxBottom - height) / 2;
		line.bottom = line.top + height;
	}
}
