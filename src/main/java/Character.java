import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * A character on the map.
 * 
 */
public final class Character {
	
	public static Hashtable cache = new Hashtable();
	public static Vector cacheEntries = null;
	public static String missingName = null;
	
	/** The ID of a character; ids above 999 are NPCs. */
	public short npcId;

	/** The width of the character's sprite in pixels, set when it is drawn. */
	public short spriteWidth;

	/** The height of the character's sprite in pixels, set when it is drawn. */
	public short spriteHeight;
	
	/** The animation phase of the character. */
	public byte animPhase;

	/** The character name. */
	public String name;
	
	/** Menu options. The first entry is the menu title. */
	public String[] options = new String[2];

	/** The width of the menu options. */
	public int[] widths;

	/** The colors of the menu options. */
	public int[] colors = new int[2];
	
	/** Tile column, half of lastX. */
	public int column;
	
	/** Tile row, half of lastY. */
	public int row;

	/** The last x of a character. */
	public int lastX;

	/** The last y of a character. */
	public int lastY;

	/** The x of a character. */
	public int x;

	/** The y of a character. */
	public int y;
	
	/** Visibility flag. */
	public boolean visible;
	
	/** Menu definition parsed by menuText. */
	public String scriptSource;
	
	/** Menu text returned as is when set. */
	public String cachedText;

	/** Whether an NPC turns to a random facing now and then. */
	public boolean wander;
	
	/** The character's direction. */
	public int dir;

	/** The character's previous direction. */
	public int prevDir;

	/** The current sprite frame. */
	public byte spriteFrame;

	/** The sprite step. */
	public byte spriteStep;

	/** The sprite delay. */
	public byte spriteDelay;

	/** The sprite timer. */
	public byte spriteTimer;

	/** The x of the character on the map. */
	public int pixelX;
	
	/** The y of the character on the map. */
	public int pixelY;

	/** Scripted move flag. */
	public boolean moving;

	/** Scripted attack flag. */
	public boolean attacking;
	
	/** Marks the person highlighted as the combat target. */
	public boolean targeted;
	
	public String text;

	/** Queued steps, one digit each. */
	public String script;
	
	/**
	 * Creates a new instance. Allocates the option widths.
	 */
	public Character() {
		widths = new int[2];
	}

	/**
	 * Lookup order: memory cache, then GameScreen.loadChunk, then the recent-data list. Only the
	 * first missing name is requested, until missingName is cleared elsewhere.
	 */
	public static ResourceEntry loadResource(String resName) {
		ResourceEntry e;
		if((e = (ResourceEntry)cache.get(resName)) != null) {
			return e;
		}
		if((e = GameScreen.loadChunk(resName)) != null) {
			cache.put(resName,e);
			return e;
		}
		byte[] data = takeCached(resName);
		if(data != null) {
			e = new ResourceEntry(data, resName);
			cache.put(resName,e);
			return e;
		}
		if(resName.equals(missingName)) return null;
		if(missingName == null) {
			missingName = resName;
			// Later misses of other names return null without sending a request.
			GameScreen.pendingMessages.addElement("#ch 60 " + resName);
		}
		return null;
	}

	/**
	 * cacheEntries alternates name, data, name, data. Above 20 elements, the front pair is
	 * removed, element 1 before element 0 so the indices stay valid.
	 */
	public static void cacheResource(String resName, byte[] data) {
		if(cacheEntries == null) {
			cacheEntries = new Vector();
		}
		if(cacheEntries.size() > 20) {
			cacheEntries.removeElementAt(1); // drop the oldest name/data pair
			cacheEntries.removeElementAt(0);
		}
		StringBuffer buf = new StringBuffer();
		boolean found = false;
		for(int i = 0; i < cacheEntries.size(); i = i + 2) {
			String s;
			if((s = (String)cacheEntries.elementAt(i)).equals(resName)) {
				found = true;
				cacheEntries.setElementAt(data, i + 1);
			}
			buf.append(s).append(",");
		}
		if(!found) {
			cacheEntries.addElement(resName);
			cacheEntries.addElement(data);
			buf.append(resName);
		}
		// With the name found, buf ends in a comma. An empty list with a new name does not, and
		// trimming here keeps the list clean either way.
		if(buf.charAt(buf.length() - 1) == ',') buf.deleteCharAt(buf.length() - 1);
		GameScreen.sendCommand("#chs " + buf.toString());
	}

	private static byte[] takeCached(String resName) {
		if(cacheEntries == null) return null;
		byte[] match = null;
		// Scans pairs from the newest and moves a hit to the end, so the front pair is always the
		// least recently used.
		for(int i = cacheEntries.size() - 2; i >= 0; i = i - 2) {
			if(resName.equals((String)cacheEntries.elementAt(i))) {
				match = (byte[])cacheEntries.elementAt(i + 1);
				resName = (String)cacheEntries.elementAt(i);
				cacheEntries.removeElementAt(i+1);
				cacheEntries.removeElementAt(i);
				cacheEntries.addElement(resName); // lru
				cacheEntries.addElement(match);
				return match;
			}
		}
		return match;
	}

	/**
	 * Advances this character by one tick, running the next queued script
	 * step when the character stands still.
	 * 
	 * @param m the map that is currently being displayed.
	 * @return 0 when idle or an NPC, 2 while moving or running a script.
	 */
	public final int tick(final MapScreen m) {
		if (npcId > 999) { // these are NPC's
			if (wander) {
				// every 40 frames, pick a random facing
				if (GameScreen.frameCount % 40 == 0) {
					// The facing is one of 0, 2, 4 or 6, matching the even phases that moveTo sets
					// per direction.
					animPhase = (byte) (Math.abs(GameScreen.random.
							nextInt()) % 4 * 2);
				}
			}
			return 0;
		}
		if (script != null && script.length() > 0) {
			// A step is taken only when the previous move has finished, with x and y back equal to
			// lastX and lastY.
			if (lastX == x && lastY == y) {
				// Digits map through dirFromIndex. Digits above 4 step without map checks, and
				// digits 1 to 4 walk through moveTo as a non-player. For example '6' becomes index
				// 6, which gives DOWN.
				int dir = script.charAt(0) - 48;
				if(dir > 4)
					stepDirection(dirFromIndex(dir), m);
				else
					moveTo(dirFromIndex(dir), m, false, true);
				script = script.substring(1);
			}
			return 2;
		}
		if (lastX == x && lastY == y) {
			if (animPhase % 2 == 1) {
				// settle on an even phase while idle
				animPhase--;
			}
			return 0;
		}
		return 2;
	}
	
	/**
	 * Turns the character and moves it to a new location if the map allows it.
	 * 
	 * @param dir the new direction.
	 * @param m the map that is currently being displayed.
	 * @param isplayer true to report the move to the server and check
	 * triggers.
	 * @param commit together with isplayer, also move on the call that turns.
	 */
	public final void moveTo(final int dir, final MapScreen m, final boolean isplayer, boolean commit) {
		prevDir = this.dir;
		this.dir = dir;
		// facing changed
		if (this.dir != prevDir) {
			if (this.dir == Canvas.UP) {
				animPhase = 2;
			} else if (this.dir == Canvas.DOWN) {
				animPhase = 0;
			} else if (this.dir == Canvas.LEFT) {
				animPhase = 4;
			} else if (this.dir == Canvas.RIGHT) {
				animPhase = 6;
			}

			// report the new facing
			if (isplayer) {
				if (this.dir == Canvas.LEFT) {
					GameScreen.sendCommand("#13");
				} else if (this.dir == Canvas.RIGHT) {
					GameScreen.sendCommand("#16");
				} else if (this.dir == Canvas.UP) {
					GameScreen.sendCommand("#7");
				} else if (this.dir == Canvas.DOWN) {
					GameScreen.sendCommand("#10");
				}
			}
			// Non-players and uncommitted moves only turn on a direction change. Facing the same
			// way again does move.
			if (!commit || !isplayer) {
				return;
			}
		}

		lastX = x;
		lastY = y;
		// Coordinates are in half-tiles, so 2 units is one tile. The byte cast wraps column and
		// row above 127.
		column = (byte) (lastX / 2);
		row = (byte) (lastY / 2);
		// Each tile has 4 bytes in tileMap, and byte 3 holds this tile's flags. For example row 1,
		// column 2 on a width-10 map gives meta (10+2)*4+3 = 51.
		final int meta = ((row * m.mapWidth) + column) * 4 + 3;
		int move;
		if (isplayer
				&& (move = m.findTriggerAt(lastX, lastY, this.dir)) > 2000) {
			GameScreen.paused = true;
			GameScreen.sendCommand("t l " + move);
			GameScreen.animPhase = 1;
			if (move >= 4000 && move < 20000) {
				GameScreen.currentMapData = null;
				GameScreen.currentMapName = null;
				// show a random queued message
				int s = 0;
				if ((s = GameScreen.instance.queue.size()) > 0 &&
					GameScreen.hud.lines.size() == 0) {
				 	String msg = (String) GameScreen.instance.queue.elementAt
				 		(Math.abs(GameScreen.random.nextInt()) % s);
					final TextRenderer r = new TextRenderer();
					r.layout(msg, 0, 1000, '9');
					GameScreen.hud.textRenderer = r;
					GameScreen.hud.textTimer = 0;
					GameScreen.hud.textY = -r.height;
					GameScreen.hud.textX = 0;
				}
				m.birdMode = false;
			}
			return;
		}
		int size = 0;
		// used to send a message to the server about the move (e.g. #1)
		String str = null;
		// Left
		if (this.dir == Canvas.LEFT) {
			if (column == 0) {
				return;
			}
			if (isplayer && m.interactAt(lastX - 2, lastY)) {
				return;
			}
			// meta - 4 is the same flag byte of the left neighbour. Bit 4 lets it be entered from
			// the right. Bits 16 and 32 on this tile allow a diagonal slide up or down instead.
			size = (m.tileMap[meta - 4] & 4);
			if(size > 0) {
				x -= 2;
				str = "#3";
			}
			if(str == null) {
				size = (m.tileMap[meta] & 16);
				if(size > 0 && row > 0) { 
					size = (m.tileMap[meta - m.mapWidth * 4] & 8);
					if(size > 0) {
						y -= 2;
						str = "#11";
					}
				}
			}
			if(str == null) {
				size = (m.tileMap[meta] & 32);
				if(size > 0 && row < m.mapHeight - 1) { 
					size = (m.tileMap[meta + m.mapWidth * 4] & 1);
					if(size > 0) {
						y += 2;
						str = "#12";
					}
				} 
			}		 
		// Right
		} else if (this.dir == Canvas.RIGHT) {
			if (column == m.mapWidth - 1) {
				return;
			}
			if (isplayer && m.interactAt(lastX + 2, lastY)) {
				return;
			}
			// Bit 2 on the right neighbour lets it be entered from the left.
			size = (m.tileMap[meta + 4] & 2);
			if (size > 0) {
				x += 2;
				str = "#4";
			}
			if(str == null) {
				size = (m.tileMap[meta] & 16);
				if(size > 0 && row > 0) { 
					size = (m.tileMap[meta - m.mapWidth * 4] & 8);
					if(size > 0) {
						y -= 2;
						str = "#14";
					}
				}
			}
			if(str == null) {
				size = (m.tileMap[meta] & 32);
				if(size > 0 && row < m.mapHeight - 1) { 
					size = (m.tileMap[meta + m.mapWidth * 4] & 1);
					if(size > 0) {
						y += 2;
						str = "#15";
					}
				}
			}		 
		// Up
		} else if (this.dir == Canvas.UP) {
			if (row == 0) {
				return;
			}
			if (isplayer && m.interactAt(lastX, lastY - 2)) {
				return;
			}
			// One row up is mapWidth*4 bytes back, and bit 8 there lets it be entered from below.
			size = (m.tileMap[meta - m.mapWidth * 4] & 8);
			if(size > 0) {
				y -= 2;
				str = "#1";
			}
			if(str == null) {
				size = (m.tileMap[meta] & 16);
				if(size > 0 && column > 0) { 
					size = (m.tileMap[meta - 4] & 4);
					if(size > 0) {
						x -= 2;
						str = "#5";
					}
				}
			}
			if(str == null) {
				size = (m.tileMap[meta] & 32);
				if(size > 0 && column < m.mapWidth - 1) { 
					size = (m.tileMap[meta + 4] & 2);
					if (size > 0) {
						x += 2;
						str = "#6";
					}
				}
			}		 
		// Down
		} else if (this.dir == Canvas.DOWN) {
			if (row == m.mapHeight - 1) {
				return;
			}
			if (isplayer && m.interactAt(lastX, lastY + 2)) {
				return;
			}
			// Bit 1 on the tile below lets it be entered from above.
			size = (m.tileMap[meta + m.mapWidth * 4] & 1);
			if (size > 0) {
				y += 2;
				str = "#2";
			}
			if(str == null) {
				size = (m.tileMap[meta] & 16);
				if(size > 0 && column > 0) { 
					size = (m.tileMap[meta - 4] & 4);
					if(size > 0) {
						x -= 2;
						str = "#8";
					}
				}
			}
			if(str == null) {
				size = (m.tileMap[meta] & 32);
				if(size > 0 && column < m.mapWidth - 1) { 
					size = (m.tileMap[meta + 4] & 2);
					if (size > 0) {
						x += 2;
						str = "#9";
					}
				}
			}		 
		}
		
		if (isplayer) {
			if (str != null) {
				GameScreen.sendCommand(str);
			}
			// random chance to send a kill command
			if (m.encounterOdds > 0 
				&& GameScreen.frameCount - MapScreen.lastFightFrame > MapScreen.
				killCycleLimit 
				&& (GameScreen.random.nextInt() % m.encounterOdds) == 0) {
				MapScreen.lastFightFrame = GameScreen.frameCount;
				GameScreen.sendCommand("kill");
				GameScreen.animPhase = 1;
				m.moveMode = -1;
			} 
		}
	}
	
	/**
	 * Moves one tile while only clamping to the map edges, with no tile flags, triggers or server
	 * messages.
	 */
	private void stepDirection(final int dir, MapScreen screen) {
		prevDir = dir;
		this.dir = dir;

		lastX = x;
		lastY = y;
		column = (byte) (lastX / 2);
		row = (byte) (lastY / 2);

		if (this.dir == Canvas.LEFT) {
			if (column > 0) {
				x -= 2;
			}
		} else if (this.dir == Canvas.RIGHT) {
			if (column < screen.mapWidth - 1) {
				x += 2;
			}
		} else if (this.dir == Canvas.UP) {
			if (row > 0) {
				y -= 2;
			}
		} else if (this.dir == Canvas.DOWN) {
			if (row < screen.mapHeight - 1) {
				y += 2;
			}
		}
	}
	
	/**
	 * Only index % 4 matters, so 1/5 give UP, 2/6 DOWN, 3/7 LEFT and 0/4/8 RIGHT.
	 */
	private static int dirFromIndex(int index) {
		if(index % 4 == 1) {
			return Canvas.UP;
		} else if(index % 4 == 2) {
			return Canvas.DOWN;
		} else if(index % 4 == 3) {
			return Canvas.LEFT;
		} else {
			return Canvas.RIGHT;
		}
	}

	/**
	 * Builds the menu string from <code>scriptSource</code>.
	 * 
	 * @return the assembled string, or <code>null</code> if a reference could
	 * not be found.
	 */
	public final String menuText() {
		if (cachedText != null) {
			return cachedText;
		}
		if (scriptSource != null) {
			int pos = 0;
			String str = "<menu(g:a)>" + options[0];
			// Each character before the first ';' is a key into GameScreen.keyValues. One missing
			// key makes the whole result null.
			if ((pos = scriptSource.indexOf(";")) < 0) {
				pos = scriptSource.length();
			}
			for (int i = 0; i < pos; i++) {
				final String key = "" + scriptSource.charAt(i);
				final String value = (String) GameScreen.keyValues.get(key);
				if (value == null) {
					return null;
				}
				str += "|[npc " + npcId + " " + key + "]" + value;
			}
			if (pos < scriptSource.length()) {
				// After the keys come ";[cmd]label" parts. A ';' not followed by '[' stays inside
				// the label.
				while (pos >= 0) {
					int start = scriptSource.indexOf("[", pos);
					int end = scriptSource.indexOf("]", pos);
					pos = scriptSource.indexOf(";", pos + 1);
					while (!scriptSource.startsWith(";[", pos) && pos > 0) {
						pos = scriptSource.indexOf(";", pos + 1);
					}
					str += "|[npc " + npcId + " "
							+ scriptSource.substring(start + 1, end) + "]";
					if (pos > 0) {
						str += scriptSource.substring(end + 1, pos);
					} else {
						str += scriptSource.substring(end + 1);
					}
				}
			}
			return str;
		} else {
			return null;
		}
	}

	/**
	 * Reads the new menu items.
	 * 
	 * @param menuItems the updated menu items.
	 */
	public final void readMenuItems(final String menuItems) {
		String m;
		int i = 1;
		// Fills options from index 1, since index 0 is the title. Tokens beyond the array length
		// are dropped.
		GameScreen.instance.initTokenizer(menuItems, 0, "\u001d");
		while ((m = GameScreen.instance.nextToken()) != null) {
			options[i] = m;
			// check for embedded color
			int colon = 0;
			if ((colon = m.indexOf("\u001e")) > 0) {
				options[i] = m.substring(0, colon);
				// A color is hex after the 0x1E separator. Invalid hex throws
				// NumberFormatException.
				colors[i] = Integer.parseInt(m.substring(colon + 1), 16);
			} else {
				colors[i] = 0xffffff;
			}
			// calculate width of items
			widths[i] = GameScreen.font.stringWidth(options[i]);
			i++;
			if (i >= options.length) {
				break;
			}
		}
	}
}
