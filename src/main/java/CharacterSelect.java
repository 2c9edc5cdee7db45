/*
 * Drives the cover menu and the role-choosing screens with one mode number that selects both the
 * key handler and the paint branch. Keys arrive through handleKey, which maps each code with
 * GameScreen.mapKeyCode and dispatches on modes 0, 80, 90 and 60. String replies from a queue
 * arrive through processMessages and handleMessage, which move the mode forward: a charset reply
 * parses the role list into mode 80, and a create reply loads two preview sprites into mode 60.
 * Most actions don't change state directly; they append markup strings to GameScreen.messages or
 * call GameScreen.sendCommand, and later replies carry the flow on. cursor, roleSprites and
 * roleEntries are shared by the handlers and paint, so most mode changes also reset cursor.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 登录流程的 {@link Renderable} 实现，代码上也写作"角色选择"。
 * 包含封面菜单、账号登录、角色列表、新建角色、角色确认等多个子模式。
 */
public final class CharacterSelect
implements Renderable
{
	/**
	 * Cover image, loaded once in the constructor and drawn only in mode 0.
	 */
	public Image background;
	/** 三个槽位对应的角色资源 */
	public ResourceEntry[] roleSprites;
	/** 解析后的角色列表项：第 3 个字符起到冒号为资源 ID，冒号后为名称 */
	public String[] roleEntries;
	/** 用户输入的账号名；提交密码前临时保存 */
	public String username;
	/** 选中角色资源的名称 */
	public String selectedRoleName;
	/** 用户实际输入的角色显示名称 */
	public String roleName;
	/** 原始 charset 响应字符串，按返回键时用于重新载入角色列表 */
	public String roleList;

	/**
	 * Highlighted index whose range depends on mode: 0..5 on the cover, 0..slotCount-1 in the role
	 * list, and 0 or 1 on the slot and gender screens.
	 */
	public int cursor;
	/** 用户在角色列表选中的槽位 (0..2) */
	public int selectedSlot;
	/**
	 * Screen state: 0 is the cover menu, 60 gender selection, 80 the role list and 90 the
	 * enter/delete choice. In -2 and 110 handleKey drops all keys; paint still draws the slot
	 * choice in -2.
	 */
	public int mode;
	/** 角色列表中可选的槽位数量 (含新建占位，最多为 3) */
	public int slotCount;
	/** create 响应带有附加内容时为真，此时直接发送所选角色而不再询问名字 */
	public boolean hasPendingName;
	/**
	 * Pixel width of a two-character label, reused to size highlight bars and offset text in
	 * paint. It reads GameScreen.font when the object is built, so the font must exist by then.
	 */
	public int confirmWidth = GameScreen.font.stringWidth("\u786e\u5b9a");
	/** 是否已保存有效账号 */
	public static boolean hasAccount = false;
	/**
	 * Indexed by the gender cursor in paint, where index 0 is drawn 40 pixels below index 1.
	 */
	public String[] genderNames = { "\u7537\u6027", "\u5973\u6027" };
	/**
	 * Indexed by GameScreen.settingValue in showLoginStatus and listed as [i] entries in the
	 * network menu; with four entries, settingValue must stay within 0..3.
	 */
	public String[] connectionNames = { "\u7f51\u7edcA", "\u7f51\u7edcB", "\u9ad8\u901f1", "\u8bbe\u7f6e\u8bf4\u660e" };

public CharacterSelect()
{
	if (GameScreen.getSavedValue("usr") != null &&
			!GameScreen.getSavedValue("usr").startsWith("\u001F"))
		hasAccount = true;
	this.background = GameScreen.loadImage("cover");
	this.roleSprites = new ResourceEntry[3];
}

	public final int handleKey(int keyCode)
	{
		// -1000 passes through as is; every other key is consumed, and -1000 is returned for it as
		// well.
		if (keyCode == -1000)
			return -1000;
		int mapped = GameScreen.mapKeyCode(keyCode);

		// Modes without a case here, such as -2 and 110, drop the key.
		switch (mode) {
		case 0:
			handleMainKey(mapped);
			break;
		case 80:
			handleRoleKey(mapped);
			break;
		case 90:
			handleSlotKey(mapped);
			break;
		case 60:
			handleGenderKey(mapped);
			break;
		}
		return -1000;
	}

	private void handleMainKey(int keyCode)
	{
		switch (keyCode) {
		case 1:
		case 2:
			// Both up keys wrap, so from 0 the cursor goes to 5, the last of the six cover rows.
			cursor -= 1;
			if (cursor < 0)
				cursor = 5; break;
		case 5:
		case 6:
			cursor += 1;
			if (cursor > 5)
				cursor = 0; break;
		case -6:
		case 8:
			// Cursor 3 opens the network menu, 4 opens help, 5 opens settings, and 0 to 2 all
			// start login.
			switch (cursor) {
			case 3:
			{
				int i = 0;
				// The menu markup preselects GameScreen.settingValue and then gets one entry per
				// connection; for example, i = 2 appends |[2] followed by connectionNames[2].
				String s = new StringBuffer().append("<menu(bg)(sel:").append(GameScreen.settingValue).append(")(x:\u001b<setting)>\u8bf7\u8bbe\u7f6e\u7f51\u7edc\uff0c\u5c1d\u8bd5\u4ee5\u4e0b\u5404\u79cd\u8fde\u63a5\u65b9\u5f0f\uff0c\u65e0\u4efb\u4f55\u989d\u5916\u8d39\u7528").toString();
				while (i < connectionNames.length)
				{
					s =new StringBuffer().append(s).append("|[").append(i).append("]").append(this.connectionNames[i]).toString();
					i++;
				}
				GameScreen.messages.addElement(s);
				return;
			}
			case 5: new SettingsPage(); return;
			case 4:
				byte[] helpData = GameScreen.readResource("/csys/help.dat");
				// The help bytes are transformed in place, with a key taken from the low byte of
				// their length, before they are read as UTF-8; for example, 300 bytes give a key
				// of 44.
				GameScreen.applyDiffXor(helpData, (byte)(helpData.length & 0xFF));
				try
				{
					GameScreen.messages.addElement(new StringBuffer().append("<pmg(i)(c:[]\u786e\u5b9a|)>\u5e2e\u52a9\u4fe1\u606f\u001d").append(new String(helpData, "UTF-8")).toString());
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				return;
			case 0:
			case 1:
			case 2:
				// Without a saved ua_finish value, a network test runs first; a later
				// <r>finish_getua reply then shows the same status dialog that the else branch
				// shows directly.
				if (GameScreen.getSavedValue("ua_finish") == null)
				{
					GameScreen.hud.enabled = false;
					GameScreen.hud.lines.removeAllElements();

					GameScreen.hud.addText("<pmg(i)>{link}\u7f51\u7edc\u6d4b\u8bd5\u001d   \u7b2c\u4e00\u6b21\u542f\u52a8\u5ba2\u6237\u7aef\u9700\u8981\u505a\u7f51\u7edc\u6d4b\u8bd5\u3002\u8be5\u8fc7\u7a0b\u6700\u591a\u6301\u7eed60\u79d2\u3002\u001a   {:-)}\u8bf7\u8010\u5fc3\u7b49\u5f85\u3002");
					((HudLine) GameScreen.hud.lines.firstElement()).target = null;

					NetworkClient.connect(0, null);
					// animPhase is set to 1 after each request sent from this class, and back to
					// -1 by the charset and create replies.
					GameScreen.animPhase = 1;
				}
				else showLoginStatus();
				break;
			}
		}
	}

	private void handleGenderKey(int keyCode)
	{
		switch (keyCode) {
		case -6:
		case 8:
			// The cursor picks sprite 0 or 1 as loaded by initCharacterCreate, so selectedRoleName
			// becomes the name of the entry loaded from id 91 or 95.
			this.selectedRoleName = this.roleSprites[this.cursor].name;
			// When the create reply carried extra content, the chosen resource name is sent alone
			// and the name prompt is skipped.
			if (this.hasPendingName) {
				GameScreen.sendCommand(this.selectedRoleName);
				GameScreen.animPhase = 1;
				return;
			}

			// The prompt's x: target is <name, the prefix that handleMessage answers with a create
			// command.
			GameScreen.sendCommand("\u001B<input(x:\u001B<name)(8)>\u89D2\u8272\u540D\u5B57（2-4\u4E2A\u6C49\u5B57）");
			return;
		case 1:
		case 6:
			// 1 - cursor flips between the two previews, 0 and 1.
			this.cursor = (1 - this.cursor);
			return;
		case -7:
			// Back rebuilds the role list from the stored charset reply; with no stored reply, the
			// key does nothing.
			if (this.roleList != null) loadRoleList(this.roleList);
			return;
		}
	}

	private void handleRoleKey(int keyCode)
	{
		switch (keyCode) {
		case 1:
			this.cursor -= 1;
			if (this.cursor < 0)
				this.cursor = (this.slotCount - 1); break;
		case 6:
			this.cursor += 1;
			if (this.cursor >= this.slotCount)
				this.cursor = 0; break;
		case -6:
		case 8:
			// A null entry is the create placeholder row, so choosing it opens gender selection
			// instead of the slot menu.
			if (this.roleEntries[this.cursor] == null) {
				initCharacterCreate();
				return;
			}

			this.selectedSlot = this.cursor;
			this.mode = 90;
			this.cursor = 0;
			return;
		case -7:
			// Going back to the cover resets GameScreen.sessionText and counter first.
			GameScreen.sessionText = "";
			GameScreen.counter = 0;
			this.mode = 0;
			this.cursor = 0;
		}
	}

	private void handleSlotKey(int keyCode)
	{
		switch (keyCode) {
		case 1:
		case 6:
			// There are only two rows, so both keys toggle between them.
			if (this.cursor == 0) {
				this.cursor = 1;
			} else {
				this.cursor = 0; } break;
		case -6:
		case 8:
			if (this.cursor == 0) {
				// The command uses 1-based slot numbers: selectedSlot 1 sends "sel 2", and the
				// delete branch sends "del 2" the same way.
				GameScreen.sendCommand(new StringBuffer().append("sel ").append(this.selectedSlot + 1).toString());
				GameScreen.animPhase = 1;
			} else {
				GameScreen.sendCommand(new StringBuffer().append("del ").append(this.selectedSlot + 1).toString());
				GameScreen.animPhase = 1;
			}
			// Mode -2 drops keys, but paint keeps drawing this screen until a reply changes the
			// mode.
			this.mode = -2;
			return;
		case -7:
			this.mode = 80;
			this.cursor = 0;
		}
	}

public final byte processMessages(Vector queue) {
	int i = 0;

	Object element = null;
	// Only non-array elements are offered to handleMessage. A nonzero result removes the element
	// without advancing i, so the next element slides into position i; unhandled elements stay in
	// the queue. A negative result stops the scan and is returned.
	while (i < queue.size()) {
		element = queue.elementAt(i);
		byte b = 0;
		if (!element.getClass().isArray()) {
			b = handleMessage((String)element);
		}
		if (b != 0)
		{
			// The size check guards the removal in case the queue has shrunk during handling.
			if (queue.size() > i) {
				queue.removeElementAt(i);
			}
			if (b < 0)
				return b;
		} else {
			i++;
		}
	}
	return 0;
}

private byte handleMessage(String msg)
{
	if (msg.startsWith("<logon")) {
		if (msg.length() == 6)
			this.mode = 0;
		else
		{
			this.username = msg.substring(6);
			String savedPassword;
			String prompt = "<input(x:\u001B<ch-pwd)>请输入密码（空输入返回）";
			if ((savedPassword = GameScreen.getSavedValue("pwd")) != null)
				prompt = new StringBuffer().append(prompt).append("\u001D").append(savedPassword).toString();
			GameScreen.messages.addElement(prompt);
		}
		return 1;
	}
	if (msg.startsWith("<r>finish_getua")) {
		showLoginStatus();
		return 1;
	}
	if (msg.startsWith("<ch-pwd")) {
		if (msg.length() == 7) {
			this.mode = 0;
			this.username = null;
		} else {
			// Credentials are saved only once a non-empty password arrives; then the saved borough
			// value is queued as the next message.
			GameScreen.putSavedValue("usr", this.username);
			GameScreen.putSavedValue("pwd", msg.substring(7));

			GameScreen.messages.addElement(GameScreen.getSavedValue("borough"));
		}
		return 1;
	}
	// Parsing of a charset reply starts at offset 11 in loadRoleList, one character past the
	// 10-character <r>charset prefix.
	if (msg.startsWith("<r>charset"))
	{
		this.cursor = 0;
		loadRoleList(msg);
		GameScreen.animPhase = -1;
		return 1;
	}
	if (msg.startsWith("<r>create"))
	{
		initCharacterCreate();
		GameScreen.animPhase = -1;
		// The prefix <r>create has 9 characters, so length over 10 means at least two characters
		// follow it; a single extra character leaves hasPendingName false.
		hasPendingName = msg.length() > 10;
		return 1;
	}
	if (msg.startsWith("<name")) {
		if (msg.length() > 5) {
			this.roleName = msg.substring(5);

			// The command pairs the chosen resource name with the typed name, so a resource named
			// X and a name Y give <create>X:Y; mode 110 then waits for the reply.
			GameScreen.sendCommand(new StringBuffer().append("<create>").append(this.selectedRoleName).append(":").append(this.roleName).toString());
			this.mode = 110;
			GameScreen.animPhase = 1;
		}
		else {
			// Empty name input returns to gender selection.
			initCharacterCreate();
		}
		return 1;
	}
	if (msg.startsWith("setted"))
	{
		if (cursor == 0)
			GameScreen.messages.addElement(GameScreen.getSavedValue("borough"));
		else if(cursor == 1)
		{
			String s = "<input(x:\u001B<logon)>请输入帐号（空输入返回封面），"+
			"星辰游戏所有产品帐号通用。";
			String s2;
			if ((s2 = GameScreen.getSavedValue("usr")) != null&&!s2.startsWith("\u001F"))
				s =new StringBuffer().append(s).append("\u001D").append(s2).toString();
			GameScreen.messages.addElement(s);
		}
		else if(cursor == 2)
		{
			try {
				GameScreen.midlet.platformRequest("http://wap.portal.example");
				GameScreen.midlet.notifyDestroyed();
			}
			catch (Exception e)
			{
			}
		}
		return 1;
	}
	return 0;
}

	private void showLoginStatus()
	{
		// Both variants name the connection through connectionNames[settingValue]; only with a
		// saved account do they include the stored user and password. The button markup refers to
		// setted, the prefix that handleMessage reacts to.
		if (hasAccount)
			GameScreen.messages.addElement(new StringBuffer().append("<pmg(i)(c:[\u001bsetted]确定|)>设置信息\u001d").append("您当前的用户名是:").append(GameScreen.getSavedValue("usr")).append("\u001a").append("您当前的密码是:").append(GameScreen.getSavedValue("pwd")).append("\u001a").append("您当前的连接方式是")
					.append(this.connectionNames[GameScreen.settingValue]).append("\u001a").append("如果此连接无法进入游戏,请在网络设置中尝试更换其他连接方式。\u001a ").append("\u001b3每周一上午\u001b9为例行停机维护时间，如果无法登录，请换个时间再试。\u001a").append("使用高速连接第一次需要同步更多资料，请耐心等待。").toString());
		else {
			GameScreen.messages.addElement(new StringBuffer().append("<pmg(i)(c:[\u001bsetted]确定|)>设置信息\u001d").append("您当前的连接方式是").append(this.connectionNames[GameScreen.settingValue]).append("，").append("如果此连接无法进入游戏,请在网络设置中尝试更换其他连接方式。\u001a ").append("\u001b3每周一上午\u001b9为例行停机维护时间，如果无法登录，请换个时间再试。\u001a").append("使用高速连接第一次需要同步更多资料，请耐心等待。").toString());
		}
	}

	private void addRole(String idStr)
	{
		// The resource is loaded first and then fills the first empty slot; if all three slots are
		// filled, it is dropped.
		ResourceEntry entry = Character.loadResource(idStr);
		for (int i = 0; i < this.roleSprites.length; ++i)
			if (this.roleSprites[i] == null) {
				this.roleSprites[i] = entry;
				return;
			}
	}

	/** 进入选择性别模式：载入男女两个预览角色 */
	private void initCharacterCreate()
	{
		// Resetting the array before adding keeps the two previews at indexes 0 and 1, matching
		// the gender cursor; cursor 1 preselects the second one.
		this.roleSprites = new ResourceEntry[3];
		addRole("91"); addRole("95");
		cursor = 1; mode = 60;
	}

	/**
	 * 解析 charset 响应中的角色列表，载入各角色资源并计算可选槽位数量（含新建占位）。
	 */
	private void loadRoleList(String reply)
{
	this.roleList = reply;
	this.roleEntries = new String[3];
	this.roleSprites = new ResourceEntry[3];
	int i = 0;

	// Tokens are split on |[ from offset 11. For each token, the characters from index 3 up to its
	// first colon are the resource id; for example, a colon at index 5 gives characters 3 and 4.
	GameScreen.instance.initTokenizer(reply, 11, "|[");
	String str;
	while ((str = GameScreen.instance.nextToken()) != null)
	{
		this.roleEntries[i] = str;
		str = str.substring(3, str.indexOf(":"));
		addRole(str);
		++i;
	}
	// With fewer than three roles, one extra row is left for the create placeholder: two roles
	// give slotCount 3, one role gives 2, and none gives 1.
	if (i >= 3)
		this.slotCount = 3;
	else {
		this.slotCount = (i + 1);
	}
	this.cursor = 0;
	this.mode = 80;
}

public final void paint(Graphics graphics)
{
	graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
	if (mode == 0) {
		graphics.drawImage(this.background, 0, 0, 20);

		if (!hasAccount) {
			Image registerImage = GameScreen.getCachedImage("register");
			graphics.drawImage(registerImage, 94, 108, 0);
		}
		// The option sprite is clipped to a 23 by 31 window at y = 93 + 16 * cursor, so cursor 2
		// sits at y 125. Its x shifts by 23 pixels per frame across three frames to animate.
		int i = 93 + 16 * this.cursor;
		graphics.setClip(68, i, 23, 31);
		graphics.drawImage(GameScreen.getCachedImage("opt"), 68 - 23 * (GameScreen.frameCount % 3), i, 0);

		graphics.setClip(0, GameScreen.screenHeight - GameScreen.fontHeight - 5, GameScreen.screenWidth, GameScreen.fontHeight + 5);
		GameScreen.drawShadowText(graphics, "V940", 10, GameScreen.screenHeight - GameScreen.fontHeight - 5, 0, 16777215);
		return;
	} else {
		GameScreen.instance.drawBackground(graphics);
		if (this.mode == 60) {
			GameScreen.drawText(graphics, 0, 0, "选择角色性别：", 16777215);

			int j = GameScreen.screenWidth / 4;
			for (int k = 0; k < 2; ++k) {
				// k = 0 sits 40 pixels below k = 1.
				int m = GameScreen.screenHeight / 3 + 40 * (1 - k);
				if (k == this.cursor) {
					this.roleSprites[k].draw(graphics, j, m, 1, GameScreen.frameCount);

					GameScreen.fillBar(graphics, j + 24, m - 20, this.confirmWidth + 8, 3199231);
				}
				else {
					this.roleSprites[k].draw(graphics, j, m, 0, GameScreen.frameCount);
				}

				GameScreen.drawText(graphics, j + 28, m - 20, this.genderNames[k], 16777215);
			}

			GameScreen.drawText(graphics, GameScreen.screenWidth / 2 - 2 * this.confirmWidth - 18, GameScreen.screenHeight / 3 + 60, "如需注册帐号请进入游", 0);

			GameScreen.drawText(graphics, GameScreen.screenWidth / 2 - 2 * this.confirmWidth - 18, GameScreen.screenHeight / 3 + 85, "戏后按041进行免费注册", 0);
		} else {
			String str;
			int m;
			if (this.mode == 80) {
				m = 0;
				// Rows sit 35 pixels apart from y 78. The first null entry draws the create row
				// and ends the loop, so no row after it is drawn.
				while (m < 3) {
					if ((str = this.roleEntries[m]) != null) {
						str = str.substring(str.indexOf(":") + 1);

						this.roleSprites[m].draw(graphics, 50, 35 * m + 78, m == this.cursor ? 1 : 0, GameScreen.frameCount);
						if (m == this.cursor)
							GameScreen.fillBar(graphics, 72, 35 * m + 78 - 22, this.confirmWidth * 3, 3199231);

						GameScreen.drawText(graphics, 80, 35 * m + 78 - 22, str, 16777215);
						++m; continue;
					}
					str = "【新建角色】";
					if (this.cursor == m)
						GameScreen.fillBar(graphics, 72, 35 * m + 78 - 22, this.confirmWidth * 3, 3199231);
					GameScreen.drawText(graphics, 74, 35 * m + 78 - 22, str, 16777215);
					break;
				}
			}
			else if ((this.mode == 90) || (this.mode == -2)) {
				// Mode -2 keeps drawing the chosen role, with the highlight at y = 90 + 20 *
				// cursor, until the reply arrives.
				this.roleSprites[this.selectedSlot].draw(graphics, 80, 80, 1, GameScreen.frameCount);

				GameScreen.fillBar(graphics, 88 - this.confirmWidth - 2, 90 + 20 * this.cursor, this.confirmWidth * 2 + 4, 3199231);

				GameScreen.drawText(graphics, 88 - this.confirmWidth, 90, "进入游戏", 16777215);
				GameScreen.drawText(graphics, 88 - this.confirmWidth, 110, "删除角色", 16777215);
			}
		}
	}
	// The command bar is drawn in every mode except the cover, which returns early.
	GameScreen.instance.drawCommandBar(graphics, "确定", "返回", false);
}
}
