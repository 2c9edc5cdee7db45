import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ChatLine implements Renderable {
	public String leftAction;
	public String rightAction;
	public int kind;
	public boolean urlMode;
	public Vector items;
	public String[] menuNames;
	public int top;
	public int bottom;
	public int left;
	public int width;
	public int backColor;
	public int borderStyle;
	public int usedHeight;
	public int contentHeight;
	public int scrollStep;
	public int firstVisible;
	public int lastDrawnIndex;
	public int fixedCount;
	public int selectedOffset;
	public String footerText;
	public ChatLine subMenu;
	public String[] softKeyLabels;
	private int pageRows;
	public char titleKey;
	public char shortcutChar;
	public String prefix = "";
	public int offset;
	public int entryCount;
	public boolean showHeader;
	public char activeKey;
	public int visibleCount;
	public int visibleEnd = 0;
	/** Frames left before the HUD closes this window by itself; 0 or less never. */
	public int timeout;
	/** 2 anchors the window on its bottom. */
	public int align;

	public ChatLine(final int kind) {
		this.kind = kind;
		this.width = GameScreen.screenWidth - 20;
		this.items = new Vector();
		this.activeKey = '0';
	}

	public final void paint(final Graphics graphics) {
		this.pageRows = (this.bottom - this.top) / (GameScreen.fontHeight + 2);
		boolean highlighted = false;
		if (this.showHeader) {
			graphics.setClip(0, 0, this.width, 30);
			graphics.setColor(16777215);
			graphics.drawString(new StringBuffer().append(this.titleKey).append("键菜单").toString(), GameScreen.screenWidth >> 1, this.top - 5, 33);
			GameScreen.instance.drawArrow(graphics, this.left + GameScreen.frameCount % 4, this.top - 20, 1);
			GameScreen.instance.drawArrow(graphics, this.left + this.width - GameScreen.frameCount % 4 - 15, this.top - 20, 0);
		}
		if (this.kind == 5) {
			if (GameScreen.hud.lineSelectMode) {
				if (GameScreen.hud.lineIndexes[this.activeKey - '0'].size() > 0) {
					if (GameScreen.hud.scrollOffset < 0) {
						GameScreen.hud.scrollOffset = 0;
					}
					else if (GameScreen.hud.selectedIndex[this.activeKey - '0'] < GameScreen.hud.scrollOffset) {
						GameScreen.hud.scrollOffset = GameScreen.hud.selectedIndex[this.activeKey - '0'];
					}
					if (GameScreen.hud.selectedIndex[this.activeKey - '0'] - GameScreen.hud.scrollOffset >= GameScreen.hud.lineIndexes[this.activeKey - '0'].size()) {
						++GameScreen.hud.scrollOffset;
					}
					this.firstVisible = ((Integer) GameScreen.hud.lineIndexes[this.activeKey - '0'].elementAt(GameScreen.hud.selectedIndex[this.activeKey - '0'] - GameScreen.hud.scrollOffset)).intValue() - this.offset - 1;
					if (GameScreen.hud.cursor[this.activeKey - '0'] >= GameScreen.hud.lineIndexes[this.activeKey - '0'].size()) {
						GameScreen.hud.cursor[this.activeKey - '0'] = GameScreen.hud.lineIndexes[this.activeKey - '0'].size() - 1;
					}
					this.visibleEnd = ((Integer) GameScreen.hud.lineIndexes[this.activeKey - '0'].elementAt(GameScreen.hud.cursor[this.activeKey - '0'])).intValue() - this.offset - 1;
				}
				else {
					this.firstVisible = 0;
					this.visibleEnd = 0;
				}
			}
			else if (this.activeKey > '0') {
				if (GameScreen.hud.sectionLines[this.activeKey - '1'].size() > 0) {
					this.firstVisible = ((Integer) GameScreen.hud.sectionLines[this.activeKey - '1'].elementAt(GameScreen.hud.displayOffset[this.activeKey - '0'])).intValue() - this.offset - 1;
					this.visibleEnd = ((Integer) GameScreen.hud.sectionLines[this.activeKey - '1'].elementAt(0)).intValue() - this.offset - 1;
				}
				else {
					this.firstVisible = 0;
					this.visibleEnd = 0;
				}
			}
			else {
				this.firstVisible = GameScreen.hud.displayOffset[this.activeKey - '0'];
				this.visibleEnd = 0;
			}
		}
		if (this.backColor == -1) {
			GameScreen.instance.drawBackground(graphics);
		}
		else if (this.backColor == -3) {
			GameScreen.instance.drawTiles(graphics, this.left, this.top, this.width, this.bottom - this.top);
		}
		else if (this.backColor > 0) {
			graphics.setClip(this.left, this.top, this.width, this.bottom - this.top);
			graphics.setColor(this.backColor);
			graphics.fillRect(this.left, this.top, this.width, this.bottom - this.top);
		}
		this.usedHeight = 0;
		int i;
		for (i = 0; i < this.fixedCount; ++i) {
			final TextRenderer textRenderer = (TextRenderer) this.items.elementAt(i);
			graphics.setClip(this.left, this.top, this.width, this.bottom - this.top);
			textRenderer.drawRow(graphics, 16777215, this.left, this.top + this.usedHeight, this.left, GameScreen.screenWidth - this.left, false);
			this.usedHeight += textRenderer.height;
		}
		if (i < this.firstVisible) {
			i = this.firstVisible;
		}
		this.visibleCount = 0;
		for (; this.usedHeight < this.bottom - this.top && i < this.items.size(); ++i) {
			this.visibleCount++;
			final TextRenderer item = (TextRenderer) this.items.elementAt(i);
			if (this.top + this.usedHeight + item.height > this.bottom) {
				break;
			}
			graphics.setClip(this.left, this.top, this.width, this.bottom - this.top);
			if (i == this.selectedOffset + this.fixedCount && (this.kind == 3 || this.kind == 31)) {
				graphics.setColor(3199231);
				graphics.fillRect(this.left, this.top + this.usedHeight, this.width, item.height);
			}
			if (((item.channel == this.activeKey || this.activeKey == '0') && this.kind == 5) || this.kind != 5) {
				if (GameScreen.hud.selectedIndex != null && this.kind == 5 && ((this.activeKey > '0' && item.localIndex == GameScreen.hud.selectedIndex[item.channel - '0']) || (this.activeKey == '0' && item.globalIndex == GameScreen.hud.selectedIndex[0])) && GameScreen.hud.lineSelectMode) {
					graphics.setColor(2196636);
					graphics.fillRect(this.left, this.top + this.usedHeight, GameScreen.screenWidth, item.height);
					highlighted = true;
				}
				if ((GameScreen.hud.lineSelectMode && item.localIndex >= 0) || !GameScreen.hud.lineSelectMode || this.kind != 5) {
					item.drawRow(graphics, 0, this.left, this.top + this.usedHeight, 0, 1000, i == this.selectedOffset + this.fixedCount && (this.kind == 3 || this.kind == 8) && item.width > this.width);
					this.usedHeight += item.height;
				}
			}
			this.lastDrawnIndex = i;
		}
		if (this.kind == 5 && GameScreen.hud.lineSelectMode && !highlighted) {
			--GameScreen.hud.scrollOffset;
			if (GameScreen.hud.scrollOffset < 0) {
				GameScreen.hud.scrollOffset = 0;
			}
		}
		if (this.contentHeight > this.bottom - this.top) {
			--this.visibleCount;
		}
		if (this.footerText != null) {
			graphics.setClip(this.left, this.bottom, this.width, GameScreen.fontHeight);
			graphics.setColor(16776960);
			graphics.fillRect(this.left, this.bottom, this.width, GameScreen.fontHeight);
			graphics.setColor(0);
			graphics.drawString(this.footerText, GameScreen.screenWidth / 2, this.bottom, 17);
		}
		if (this.kind == 5) {
			final int bounce = GameScreen.frameCount % 4;
			if (this.firstVisible > this.visibleEnd) {
				GameScreen.instance.drawSignal(graphics, 143, this.top - bounce, 2);
			}
			if (this.activeKey > '0') {
				if (GameScreen.hud.sectionLines[this.activeKey - '1'].size() > 0) {
					if (this.lastDrawnIndex < ((Integer) GameScreen.hud.sectionLines[this.activeKey - '1'].elementAt(GameScreen.hud.sectionLines[this.activeKey - '1'].size() - 1)).intValue() - this.offset - 1) {
						GameScreen.instance.drawSignal(graphics, 143, this.bottom - 12 + bounce, 3);
					}
				}
			}
			else if (this.lastDrawnIndex < this.items.size() - 1) {
				GameScreen.instance.drawSignal(graphics, 143, this.bottom - 12 + bounce, 3);
			}
		}
		else if (this.contentHeight > this.bottom - this.top && this.kind != 6) {
			final int bounce = GameScreen.frameCount % 4;
			if (this.firstVisible > this.fixedCount) {
				GameScreen.instance.drawSignal(graphics, 143, this.top - bounce, 2);
			}
			if (this.lastDrawnIndex < this.items.size() - 1) {
				GameScreen.instance.drawSignal(graphics, 143, this.bottom - 12 + bounce, 3);
			}
		}
		if (this.borderStyle > 0) {
			int bottom = this.bottom + 5;
			if (this.footerText != null) {
				bottom += GameScreen.fontHeight;
			}
			GameScreen.instance.drawBorder(graphics, this.left - 5, this.top - 5, this.left + this.width + 5, bottom);
		}
		if (this.softKeyLabels != null) {
			GameScreen.instance.drawCommandBar(graphics, this.softKeyLabels[1], this.softKeyLabels[3], this.borderStyle == 2);
		}
		if (this.subMenu != null) {
			this.subMenu.paint(graphics);
		}
	}

	public final int handleKey(int n) {
		final int mapKeyCode = GameScreen.mapKeyCode(n);
		if (this.subMenu != null) {
			if (n == -7) {
				this.subMenu = null;
			}
			else if (n == -6 || mapKeyCode == 8) {
				String prefix = this.prefix;
				if (this.kind == 3) {
					final TextRenderer textRenderer = (TextRenderer) this.items.elementAt(this.selectedOffset + this.fixedCount);
					prefix = new StringBuffer().append(prefix).append(textRenderer.text).toString();
				}
				final TextRenderer choice = (TextRenderer) this.subMenu.items.elementAt(this.subMenu.selectedOffset + this.subMenu.fixedCount);
				GameScreen.sendCommand(new StringBuffer().append(prefix).append(choice.text).toString());
				this.subMenu = null;
				GameScreen.hud.openWindows.removeElement(this);
			}
			else {
				moveCursor(this.subMenu, mapKeyCode);
			}
		}
		else if (this.kind == 3 || this.kind == 31) {
			if (n == -7) {
				if (!this.urlMode || (this.urlMode && this.shortcutChar > 'a')) {
					handleShortcut(this, this.shortcutChar);
					GameScreen.hud.openWindows.removeElement(this);
				}
			}
			else if (n >= 49 && n <= 57) {
				this.selectItem(n - 49);
			}
			else if (n == -6 || mapKeyCode == 8) {
				this.selectItem(this.selectedOffset);
			}
			else {
				moveCursor(this, mapKeyCode);
			}
		}
		else if (this.kind == 5) {
			final int channel = this.activeKey - '0';
			if (GameScreen.hud.lineSelectMode) {
				if (mapKeyCode == 1) {
					if (GameScreen.hud.scrollOffset > 0) {
						--GameScreen.hud.scrollOffset;
					}
					if (GameScreen.hud.selectedIndex[channel] > 0) {
						--GameScreen.hud.selectedIndex[channel];
					}
					if (GameScreen.hud.selectedIndex[channel] < GameScreen.hud.cursor[channel]) {
						GameScreen.hud.selectedIndex[channel] = GameScreen.hud.cursor[channel];
					}
				}
				else if (mapKeyCode == 6) {
					final int maxScroll = (this.pageRows - 1 > GameScreen.hud.counts[channel] - 1) ? (GameScreen.hud.counts[channel] - 1) : (this.pageRows - 1);
					if (GameScreen.hud.selectedIndex[channel] < GameScreen.hud.counts[channel] - 1) {
						++GameScreen.hud.selectedIndex[channel];
						if (GameScreen.hud.scrollOffset < maxScroll) {
							++GameScreen.hud.scrollOffset;
						}
					}
				}
				else if (mapKeyCode != 8 && n != -6) {
					if (mapKeyCode == 2) {
						final int row = GameScreen.hud.selectedIndex[channel] - GameScreen.hud.scrollOffset;
						if (row - this.pageRows >= 0) {
							GameScreen.hud.selectedIndex[channel] = row - this.pageRows;
							GameScreen.hud.scrollOffset = 0;
						}
					}
					else if (mapKeyCode == 5) {
						final int row = GameScreen.hud.selectedIndex[channel] - GameScreen.hud.scrollOffset;
						if (row + this.pageRows <= GameScreen.hud.counts[channel] - 1) {
							GameScreen.hud.selectedIndex[channel] = row + this.pageRows;
							GameScreen.hud.scrollOffset = 0;
						}
					}
				}
				else {
					final String keyText;
					if ((keyText = NetworkClient.keyText(this.activeKey)) != null) {
						GameScreen.messages.addElement(keyText);
					}
				}
			}
			else {
				if (mapKeyCode == 1) {
					if (this.contentHeight > this.bottom - this.top && GameScreen.hud.displayOffset[channel] > 0) {
						--GameScreen.hud.displayOffset[channel];
					}
				}
				else if (mapKeyCode == 6) {
					if (channel > 0) {
						if (GameScreen.hud.sectionLines[this.activeKey - '1'].size() > 0) {
							if (this.lastDrawnIndex < ((Integer) GameScreen.hud.sectionLines[this.activeKey - '1'].elementAt(GameScreen.hud.sectionLines[this.activeKey - '1'].size() - 1)).intValue() - this.offset - 1) {
								++GameScreen.hud.displayOffset[channel];
							}
						}
					}
					else if (this.lastDrawnIndex < this.items.size() - 1) {
						++GameScreen.hud.displayOffset[channel];
					}
				}
				else if (mapKeyCode == 2) {
					GameScreen.hud.displayOffset[channel] -= this.usedHeight / GameScreen.fontHeight;
					if (GameScreen.hud.displayOffset[channel] < 0) {
						GameScreen.hud.displayOffset[channel] = 0;
					}
				}
				else if (mapKeyCode == 5) {
					if (this.activeKey > '0') {
						final int size;
						if ((size = GameScreen.hud.sectionLines[this.activeKey - '1'].size()) == 0) {
							return -1000;
						}
						if (this.lastDrawnIndex < ((Integer) GameScreen.hud.sectionLines[this.activeKey - '1'].elementAt(GameScreen.hud.sectionLines[this.activeKey - '1'].size() - 1)).intValue() - this.offset - 1) {
							GameScreen.hud.displayOffset[channel] += this.usedHeight / GameScreen.fontHeight;
							if (GameScreen.hud.displayOffset[channel] > size - this.usedHeight / GameScreen.fontHeight) {
								GameScreen.hud.displayOffset[channel] = size - this.usedHeight / GameScreen.fontHeight + 1;
							}
						}
					}
					else if (this.lastDrawnIndex < this.items.size() - 1) {
						GameScreen.hud.displayOffset[channel] = this.lastDrawnIndex + 1;
						if (GameScreen.hud.displayOffset[channel] > this.items.size() - this.usedHeight / GameScreen.fontHeight) {
							GameScreen.hud.displayOffset[channel] = this.items.size() - this.usedHeight / GameScreen.fontHeight + 1;
						}
					}
				}
				if (n == -7 || n == 35) {
					GameScreen.hud.openWindows.removeElement(this);
					GameScreen.hud.focus = 0;
				}
				else if (n == 53 && !GameScreen.hud.lineSelectMode) {
					GameScreen.hud.lineSelectMode = true;
				}
			}
		}
		else if (mapKeyCode == 1) {
			if (this.contentHeight > this.bottom - this.top && this.firstVisible > 0) {
				--this.firstVisible;
			}
		}
		else if (mapKeyCode == 6) {
			if (this.contentHeight > this.bottom - this.top && this.lastDrawnIndex < this.items.size() - 1) {
				++this.firstVisible;
			}
		}
		else if (mapKeyCode == 2) {
			if (this.firstVisible > 0) {
				this.lastDrawnIndex = this.firstVisible - 1;
				int height = 0;
				while (this.lastDrawnIndex >= 0) {
					if ((height += ((TextRenderer) this.items.elementAt(this.lastDrawnIndex)).height) > this.bottom - this.top) {
						this.firstVisible = this.lastDrawnIndex + 1;
						return -1000;
					}
					--this.lastDrawnIndex;
				}
				this.firstVisible = 0;
				return -1000;
			}
			if (this.leftAction != null) {
				GameScreen.sendCommand(this.leftAction);
				this.leftAction = null;
				GameScreen.hud.openWindows.removeElement(this);
				GameScreen.hud.menuOpen = false;
			}
		}
		else if (mapKeyCode == 5) {
			if (this.lastDrawnIndex < this.items.size() - 1) {
				this.firstVisible = this.lastDrawnIndex + 1;
				if (this.firstVisible > this.items.size() - this.usedHeight / GameScreen.fontHeight) {
					this.firstVisible = this.items.size() - this.usedHeight / GameScreen.fontHeight + 1;
				}
			}
			else if (this.rightAction != null) {
				GameScreen.sendCommand(this.rightAction);
				this.rightAction = null;
				GameScreen.hud.openWindows.removeElement(this);
				GameScreen.hud.menuOpen = false;
			}
		}
		else if (this.softKeyLabels == null && this.kind == 2) {
			if (this.shortcutChar > '\0') {
				handleShortcut(this, this.shortcutChar);
			}
			GameScreen.hud.openWindows.removeElement(this);
			GameScreen.hud.menuOpen = false;
		}
		else if (this.kind == 5 && (mapKeyCode == 8 || n == -6 || n == -7)) {
			GameScreen.hud.openWindows.removeElement(this);
			GameScreen.hud.focus = 0;
		}
		else if (this.softKeyLabels != null) {
			if (this.softKeyLabels[1] != null && n == -6) {
				if (this.menuNames != null) {
					this.subMenu = GameScreen.hud.openMenu(this.buildOptionList(), false);
				}
				else {
					this.runCommand(new StringBuffer().append(this.prefix).append(this.softKeyLabels[0]).toString());
				}
			}
			else if (this.softKeyLabels[3] != null && n == -7) {
				this.runCommand(new StringBuffer().append(this.prefix).append(this.softKeyLabels[2]).toString());
			}
		}
		return -1000;
	}

	private void moveCursor(final ChatLine chatLine, final int action) {
		final int shown = chatLine.lastDrawnIndex - chatLine.firstVisible + 1;
		if (chatLine.scrollStep < shown) {
			chatLine.scrollStep = shown;
		}
		if (action == 1) {
			if (chatLine.selectedOffset > 0) {
				--chatLine.selectedOffset;
			}
			else {
				chatLine.selectedOffset = chatLine.items.size() - chatLine.fixedCount - 1;
			}
		}
		else if (action == 6) {
			if (chatLine.selectedOffset < chatLine.items.size() - chatLine.fixedCount - 1) {
				++chatLine.selectedOffset;
			}
			else {
				chatLine.selectedOffset = 0;
			}
		}
		else if (action == 2) {
			if (chatLine.firstVisible > chatLine.fixedCount) {
				chatLine.firstVisible -= chatLine.scrollStep;
				chatLine.lastDrawnIndex -= chatLine.scrollStep;
				chatLine.selectedOffset -= chatLine.scrollStep;
				if (chatLine.firstVisible < chatLine.fixedCount) {
					chatLine.firstVisible = chatLine.fixedCount;
				}
				if (chatLine.selectedOffset < 0) {
					chatLine.selectedOffset = 0;
				}
			}
			else if (this.leftAction != null) {
				GameScreen.sendCommand(this.leftAction);
				this.leftAction = null;
				GameScreen.hud.openWindows.removeElement(this);
			}
		}
		else if (action == 5) {
			if (chatLine.lastDrawnIndex < chatLine.items.size() - 1) {
				chatLine.firstVisible += chatLine.scrollStep;
				chatLine.lastDrawnIndex += chatLine.scrollStep;
				chatLine.selectedOffset += chatLine.scrollStep;
				final int overflow;
				if ((overflow = chatLine.items.size() - 1 - chatLine.firstVisible) < 0) {
					chatLine.firstVisible += overflow;
				}
				final int selectedOverflow;
				if ((selectedOverflow = chatLine.items.size() - 1 - chatLine.fixedCount - chatLine.selectedOffset) < 0) {
					chatLine.selectedOffset += selectedOverflow;
				}
			}
			else if (this.rightAction != null) {
				GameScreen.sendCommand(this.rightAction);
				this.rightAction = null;
				GameScreen.hud.openWindows.removeElement(this);
			}
		}
		while (chatLine.firstVisible > chatLine.selectedOffset + chatLine.fixedCount) {
			--chatLine.firstVisible;
		}
		int steps = 0;
		while (chatLine.lastDrawnIndex + steps < chatLine.selectedOffset + chatLine.fixedCount) {
			++chatLine.firstVisible;
			++steps;
		}
	}

	private void selectItem(final int selectedOffset) {
		if (selectedOffset < 0 || selectedOffset + this.fixedCount >= this.items.size()) {
			return;
		}
		this.selectedOffset = selectedOffset;
		final TextRenderer textRenderer = (TextRenderer) this.items.elementAt(this.selectedOffset + this.fixedCount);
		final int index;
		if ((index = textRenderer.rawText.indexOf(24)) > 0) {
			if (this.menuNames == null) {
				this.buildMenuTag(textRenderer, index);
				GameScreen.hud.openWindows.removeElement(this);
				return;
			}
			final StringBuffer sb = new StringBuffer("<menu(s)(nonum)>");
			char c;
			if ((c = textRenderer.rawText.charAt(index + 1)) == 'z') {
				for (int i = 0; i < this.menuNames.length; ++i) {
					sb.append('|');
					sb.append(this.menuNames[i]);
				}
			}
			else {
				// each following character is a base-36 digit indexing menuNames
				for (int j = index + 1; j < textRenderer.rawText.length(); ++j) {
					final char digit;
					if ((digit = textRenderer.rawText.charAt(j)) >= 'a') {
						c = (char) ((digit - 'a') + 10);
					}
					else {
						c = (char) (digit - '0');
					}
					if (c >= '\0' && c < '$') {
						sb.append('|');
						sb.append(this.menuNames[c]);
					}
				}
			}
			this.subMenu = GameScreen.hud.openMenu(sb.toString(), false);
			return;
		}
		if (this.urlMode) {
			if (textRenderer.text.charAt(0) == '1') {
				final String text;
				if ((text = textRenderer.text.substring(1)).indexOf("#") < 0) {
					GameScreen.serverName = text.substring(text.lastIndexOf(47) + 1);
				}
				else {
					GameScreen.serverName = text;
				}
				GameScreen.extraInfo = this.prefix;
				GameScreen.loginCountdown = 133;
				GameScreen.sendLogin();
				GameScreen.hud.openWindows.removeElement(this);
				return;
			}
			if (textRenderer.text.charAt(0) == '\u001c') {
				GameScreen.sendCommand(textRenderer.text);
				GameScreen.hud.openWindows.removeElement(this);
				return;
			}
		}
		else {
			final String command = new StringBuffer().append(this.prefix).append(textRenderer.text).toString();
			if (command.length() > 0) {
				GameScreen.sendCommand(command);
				if (command.charAt(0) >= ' ') {
					GameScreen.animPhase = 1;
				}
			}
			GameScreen.hud.openWindows.removeElement(this);
		}
	}

	private String buildOptionList() {
		final StringBuffer sb = new StringBuffer("<menu(s)(nonum)>");
		for (int i = 0; i < this.menuNames.length; ++i) {
			sb.append('|');
			sb.append(this.menuNames[i]);
		}
		return sb.toString();
	}

	private void runCommand(final String s) {
		if (s.equals("\u001b")) {
			handleShortcut(this, this.shortcutChar);
		}
		else if (s.length() > 0) {
			GameScreen.sendCommand(s);
		}
		if (this.kind == 2 || this.kind == 4) {
			GameScreen.hud.menuOpen = false;
		}
		GameScreen.hud.openWindows.removeElement(this);
	}

	public static void handleShortcut(final ChatLine chatLine, final char c) {
		String s;
		int index;
		// drop stacked entries whose "(g:" level is not below c
		for (s = null; !GameScreen.commandStack.empty() && (index = (s = (String) GameScreen.commandStack.pop()).indexOf("(g:")) >= 0
				&& s.charAt(index + 3) >= c; s = null) {
		}
		if (s != null) {
			GameScreen.messages.addElement(s);
			GameScreen.commandStack.push(s);
			if (c > 'a' && c < 'y' && (c - 'a') % 2 == 0) {
				if (chatLine == null) {
					GameScreen.sendCommand("?");
					return;
				}
				if (!chatLine.urlMode) {
					GameScreen.sendCommand(new StringBuffer().append(chatLine.prefix).append("?").toString());
					return;
				}
			}
		}
		else {
			if (chatLine != null) {
				GameScreen.sendCommand(new StringBuffer().append(chatLine.prefix).append("?").toString());
			}
			else {
				GameScreen.sendCommand("?");
			}
			GameScreen.paused = false;
		}
	}

	private void buildMenuTag(final TextRenderer textRenderer, final int marker) {
		if (textRenderer.rawText.charAt(marker + 1) == 's') {
			String string = new StringBuffer().append("<r>select").append(textRenderer.rawText.charAt(marker + 2)).append(" ").toString();
			if (this.prefix != null) {
				string = new StringBuffer().append(string).append(this.prefix).toString();
			}
			final String s = new StringBuffer().append(string).append(textRenderer.text).toString();
			GameScreen.messages.addElement(s);
		}
		else {
			final StringBuffer sb = new StringBuffer("<menu");
			if (this.shortcutChar >= 'a') {
				sb.append("(g:");
				sb.append((char) (this.shortcutChar + '\u0001'));
				sb.append(")");
			}
			sb.append(">");
			sb.append(textRenderer.rawText.substring(textRenderer.rawText.indexOf(".") + 1, marker));
			int index;
			if ((index = textRenderer.rawText.indexOf(";", marker + 1)) < 0) {
				index = textRenderer.rawText.length();
			}
			for (int i = marker + 1; i < index; ++i) {
				final char key;
				if ((key = textRenderer.rawText.charAt(i)) >= 'a' && key <= 'r') {
					String word;
					if ((word = (String) GameScreen.keyValues.get(String.valueOf(key))) == null) {
						return;
					}
					sb.append("|[");
					if (this.prefix != null) {
						sb.append(this.prefix);
					}
					sb.append(textRenderer.text);
					sb.append(" ");
					sb.append(key);
					sb.append("]");
					sb.append(word);
				}
			}
			GameScreen.instance.initTokenizer(textRenderer.rawText, index + 1, ";[");
			String nextToken;
			while ((nextToken = GameScreen.instance.nextToken()) != null) {
				final int close = nextToken.indexOf("]");
				sb.append("|[");
				if (this.prefix != null) {
					sb.append(this.prefix);
				}
				sb.append(textRenderer.text);
				sb.append(" ");
				sb.append(nextToken.substring(1, close));
				sb.append("]");
				sb.append(nextToken.substring(close + 1));
			}
			GameScreen.messages.addElement(sb.toString());
		}
	}

	public final byte processMessages(final Vector vector) {
		return 0;
	}

	public final int appendText(final String text, char colour, final int width, char channel) {
		int i = 0;
		int height = 0;
		boolean indexed = false;
		while (i < text.length()) {
			TextRenderer textRenderer = new TextRenderer();
			textRenderer.channel = channel;
			i = textRenderer.parseText(text, i, width, colour);
			colour = TextRenderer.carryChar;
			height += textRenderer.height;
			this.contentHeight += textRenderer.height;
			if (GameScreen.hud.counts != null && GameScreen.hud.lineIndexing && channel > '0' && this.kind == 5) {
				textRenderer.localIndex = GameScreen.hud.counts[channel - '0'];
				textRenderer.globalIndex = GameScreen.hud.counts[0];
			}
			this.items.addElement(textRenderer);
			++this.entryCount;
			if (channel > '0' && this.kind == 5) {
				GameScreen.hud.sectionLines[channel - '1'].addElement(new Integer(this.entryCount));
				if (!indexed && GameScreen.hud.lineIndexing) {
					indexed = true;
					GameScreen.hud.lineIndexes[channel - '0'].addElement(new Integer(this.entryCount));
					GameScreen.hud.lineIndexes[0].addElement(new Integer(this.entryCount));
				}
			}
		}
		if (GameScreen.hud.counts != null && GameScreen.hud.lineIndexing && this.kind == 5) {
			if (GameScreen.hud.lineTag == null) {
				GameScreen.hud.lineTag = "a";
			}
			if (GameScreen.hud.lineText == null) {
				GameScreen.hud.lineText = "a";
			}
			final String line = new StringBuffer().append(GameScreen.hud.lineTag).append("\t").append(GameScreen.hud.lineText).toString();
			GameScreen.hud.lineTexts.put(new StringBuffer().append(channel).append(" ").append(GameScreen.hud.counts[channel - '0']).toString(), line);
			GameScreen.hud.lineTexts.put(new StringBuffer().append("0 ").append(GameScreen.hud.counts[0]).toString(), line);
			if (channel > '0' && this.kind == 5) {
				++GameScreen.hud.counts[channel - '0'];
				++GameScreen.hud.counts[0];
			}
		}
		if (this.kind == 5) {
			// keep at most 200 lines, dropping the oldest
			while (this.items.size() > 200) {
				final TextRenderer oldest = (TextRenderer) this.items.elementAt(0);
				if (oldest.localIndex > 0 && oldest.channel > '0' && this.kind == 5) {
					GameScreen.hud.cursor[oldest.channel - '0'] = oldest.localIndex + 1;
					if (GameScreen.hud.selectedIndex[oldest.channel - '0'] < oldest.localIndex + 1) {
						GameScreen.hud.selectedIndex[oldest.channel - '0'] = oldest.localIndex + 1;
					}
					GameScreen.hud.cursor[0] = oldest.globalIndex + 1;
					if (GameScreen.hud.selectedIndex[0] < oldest.globalIndex + 1) {
						GameScreen.hud.selectedIndex[0] = oldest.globalIndex + 1;
					}
				}
				if (GameScreen.hud.sectionLines != null && oldest.channel > '0' && GameScreen.hud.sectionLines[oldest.channel - '1'].size() > 0 && ((Integer) GameScreen.hud.sectionLines[oldest.channel - '1'].elementAt(GameScreen.hud.sectionLines[oldest.channel - '1'].size() - 1)).intValue() >= this.offset) {
					GameScreen.hud.sectionLines[oldest.channel - '1'].removeElementAt(0);
				}
				for (int j = 0; j < GameScreen.hud.cursor.length; ++j) {
					if (GameScreen.hud.cursor[j] >= GameScreen.hud.counts[j]) {
						GameScreen.hud.cursor[j] = GameScreen.hud.counts[j] - 1;
					}
				}
				this.items.removeElementAt(0);
				++this.offset;
			}
		}
		return height;
	}
}
