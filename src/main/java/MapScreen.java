/*
 * Keeps the tile-map view of the game: parseMapData unpacks a binary map blob into tile sets,
 * 16-tile image strips, overlay objects, triggers and a 4-byte-per-cell grid, and paint draws it
 * each frame through a scrolling double buffer, with sprites, labels, birds and a dice overlay on
 * top. processMessages takes a shared queue and hands byte arrays to processPacket as typed
 * packets that add, move, remove or restyle sprites and patch cells and triggers, and hands
 * strings to processCommand as "<r>" commands that switch modes, start combat or drive the dice
 * state. handleKey runs once per tick: it advances every sprite, keeps the view on the player and
 * turns keys into outgoing commands or hero moves. Sprite positions are in half cells of 8 pixels
 * and map cells are 16 pixels, and much state is shared through GameScreen statics such as paused,
 * frameCount and animPhase.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map, its sprites and its render buffers live in this one object, and a new map replaces them
 * in place through enterMap rather than through a new instance.
 */
public final class MapScreen implements Renderable {
   /**
    * Set by the "<r>monster" command and set back to 0 by enterMap.
    */
   public int encounterOdds;
   // Overlay objects, 12 bytes each: image index, image offset/length, x, y, width, height, visible flag, id.
   public byte[] objectTable;
   // Pairs of (Integer image offset, Image) shared by the overlay objects.
   public Vector imageCache;
   /**
    * Indexed by the low nibble of a cell's first byte; nibble value 15 means the cell draws a
    * single tile from tileImages instead.
    */
   public TileSet[] tileSets;
   /**
    * One entry per tile: the number of extra animation frames, which are the tiles that directly
    * follow it; 0 means the tile is static.
    */
   public byte[] tileAnimFrames;
   /**
    * Each image is a strip of 16 tiles, 16 pixels wide each, so tile t is in image t / 16 at x
    * offset 16 * (t % 16).
    */
   public Image[] tileImages;
   // Triggers, 4 bytes each: column, row, little-endian value.
   public byte[] triggerTable;
   /**
    * Top-left pixel of the visible part of the map, kept inside the map by clampView.
    */
   public int viewX;
   public int viewY;
   /**
    * Position that mapImage was last rendered for; drawTileLayer compares it with viewX/viewY to
    * find how far the view scrolled.
    */
   public int lastViewX;
   public int lastViewY;
   /**
    * Map size in cells, copied as signed bytes from header bytes 19 and 18.
    */
   public byte mapHeight;
   public byte mapWidth;
   /**
    * Map size in pixels, capped at the screen size, so a small map gives a view smaller than the
    * screen.
    */
   public int viewHeight;
   public int viewWidth;
   /**
    * npcId of the sprite that the view follows and that the direction keys move.
    */
   public short playerId;
   public Vector sprites;
   /**
    * Frame on which a direction key last moved the hero, or -1 when no key is held; handleKey uses
    * it to repeat the move while the key stays down.
    */
   public volatile int turnTimer;
   /**
    * Left edge of the second label line, set while drawSpriteText lays out a sprite.
    */
   public int hoverX;
   /**
    * Spare buffer: drawTileLayer draws the scrolled view into it and then swaps it with mapImage,
    * so only two images are allocated.
    */
   public Image frameImage;
   public Graphics frameGraphics;
   /**
    * Map tiles of the whole view as rendered at lastViewX/lastViewY; null until buildMapBuffer
    * runs.
    */
   public Image mapImage;
   public Graphics mapGraphics;
   /**
    * Direction keys move the hero only while this is 0; "<r>follow" sets -3 and "<r>stop" sets -4,
    * and -4 is the one value enterMap keeps.
    */
   public byte moveMode;
   /**
    * Turned on by "<r>bird" and off by enterMap; while on, paint runs drawBirds.
    */
   public boolean birdMode;
   // [0] direction, then per bird: active flag, x, y.
   public int[] birdState;
   // Cells, 4 bytes each: tile set / height, tile, overlay tile, flags.
   public byte[] tileMap;
   /**
    * Non-null while the dice game runs; handleKey then passes every key to fuwengTick and handles
    * no other key itself.
    */
   public DiceView fuwengState;
   /**
    * Loaded on first use from resource "66" and kept for later frames.
    */
   public ResourceEntry birdSprite;
   /**
    * Each element is a {column, row} byte pair of a cell whose content animates, collected once in
    * parseMapData.
    */
   public Vector animatedCells;
   /**
    * {object id, immediate flag, target x, target y} from "<r>anim"; paint moves the object one
    * step per frame until this is cleared.
    */
   public int[] pendingMove;
   /**
    * Read cursor into the packet being parsed; readVarInt and readString move it past what they
    * consume.
    */
   public int readPos;
   /**
    * Cached sprite of playerId, looked up again when null or when a command changes the player.
    */
   public Character hero;
   /**
    * Number of sprites with ids below 1000 counted against GameScreen.capacity; removeSprite
    * lowers it again.
    */
   public int spawnCount;
   /**
    * Static so the value outlives map and screen changes; a value of 0 means the statics below
    * have not been set yet.
    */
   public static int lastFightFrame;
   /**
    * Set to seconds * 1000 / 150 by "<r>killcycle"; the default 134 is set on first construction.
    */
   public static int killCycleLimit;

   /**
    * The static defaults are set only while lastFightFrame is still 0, and the constructor then
    * sets it to -200, so later constructions leave them as they are.
    */
   public MapScreen() {
      this.birdState = new int[7];
      this.hoverX = 0;
      this.sprites = new Vector();
      this.animatedCells = new Vector();
      if(lastFightFrame == 0) {
         killCycleLimit = 134;
         lastFightFrame = -200;
      }

   }

   /**
    * parseMapData must run first because it fills in the map size the rest depends on. Dropping
    * both buffers means nothing is drawn for the map until buildMapBuffer makes a new one, through
    * centerViewOn or combat setup.
    */
   private void enterMap(byte[] data) {
      this.parseMapData(data);
      this.mapImage = null;
      this.frameImage = null;
      // A "<r>stop" given before the map loads stays in force; every other mode goes back to
      // key-driven walking.
      if(this.moveMode != -4) {
         this.moveMode = 0;
      }

      this.turnTimer = -1;
      this.birdMode = false;
      GameScreen.hud.tileSets = null;
      this.encounterOdds = 0;
      this.spawnCount = 0;
      GameScreen.paused = false;
   }

   /**
    * Draw order sets what covers what: buffered tiles, animated cells, objects, sprites from top
    * to bottom, overlay tiles of flagged cells, labels, birds, then the dice overlay. The cell
    * range has a one-cell margin on each side, e.g. viewX 40 and viewWidth 176 give columns 1 to
    * 14.
    */
   public final void paint(Graphics graphics) {
      int firstColumn = this.viewX / 16 - 1;
      int lastColumn = (this.viewX + this.viewWidth) / 16 + 1;
      int firstRow = this.viewY / 16 - 1;
      int lastRow = (this.viewY + this.viewHeight) / 16 + 1;
      this.drawTileLayer(graphics, firstColumn, lastColumn, firstRow, lastRow);
      this.drawAnimatedCells(graphics);
      if(this.objectTable != null) {
         this.drawObjects(graphics);
      }

      // Sorting by lastY ascending draws sprites lower on the map later, so they overlap the ones
      // above them.
      sortSprites(this.sprites);

      for(int i = 0; i < this.sprites.size(); ++i) {
         Character actor = (Character)this.sprites.elementAt(i);
         // Sprite coordinates are in half cells, so one unit is 8 pixels.
         int screenX = actor.lastX * 8 - this.viewX;
         int screenY = actor.lastY * 8 - this.viewY;
         // A sprite may hang off the left edge by up to its width, but one whose top lies above
         // the view is not drawn.
         if(screenX >= -actor.spriteWidth && screenX <= this.viewWidth && screenY >= 0 && screenY <= this.viewHeight) {
            this.drawSpriteLabel(graphics, actor, screenX, screenY);
         }
      }

      // Runs after the sprites so that overlay tiles of cells with flag bit 128 cover them.
      this.drawOverlay(graphics, firstColumn, lastColumn, firstRow, lastRow);
      // Labels are drawn in a second pass so no sprite body covers another sprite's text.
      if(GameScreen.mode > 0) {
         for(int i = 0; i < this.sprites.size(); ++i) {
            Character actor = (Character)this.sprites.elementAt(i);
            int screenX = actor.lastX * 8 - this.viewX;
            int screenY = actor.lastY * 8 - this.viewY;
            if(screenX >= -actor.spriteWidth && screenX <= this.viewWidth && screenY >= 0 && screenY <= this.viewHeight && actor.visible && actor.options[0] != null) {
               this.drawSpriteText(graphics, actor, screenX, screenY);
            }
         }
      }

      if(this.birdMode) {
         this.drawBirds(graphics);
      }

      // One step per paint, so objects move at 8 pixels per frame on each axis.
      if(this.pendingMove != null) {
         this.moveObject(this.pendingMove, false);
      }

      // Dice graphics go on top of everything; the command bar appears only when no effect sprites
      // are left.
      if(this.fuwengState != null) {
         this.fuwengState.drawFrame(graphics);
         this.fuwengState.drawHang(graphics, this.viewWidth / 2 - 30, 2);
         if(GameScreen.hud.effectSprites.size() == 0) {
            GameScreen.instance.drawCommandBar(graphics, this.fuwengState.labels[0], this.fuwengState.labels[1], false);
         }
      }

   }

   /**
    * Returns the key still unhandled, or -1000 once something has used it. Every call ticks the
    * sprites, so this also drives walking and view following even when no key is pressed.
    */
   public final int handleKey(int key) {
      // In dice mode the key is used here, and the digit and direction handling below is skipped.
      if(this.fuwengState != null) {
         this.fuwengTick(key);
         key = -1000;
      }

      for(int i = 0; i < this.sprites.size(); ++i) {
         Character actor = (Character)this.sprites.elementAt(i);
         // Only ids below 1000 are ticked; a tick result of 2 means the sprite should take one
         // half-cell step toward its target.
         if(actor.npcId < 1000) {
            if(actor.tick(this) == 2) {
               this.stepSprite(actor);
            }

            if(actor.npcId == this.playerId) {
               // Centres on the player's pixel position, e.g. lastX 30 gives 240 - viewWidth / 2,
               // and clampView keeps the view inside the map.
               this.clampView(actor.lastX * 8 - this.viewWidth / 2, actor.lastY * 8 - this.viewHeight / 2);
            }
         }
      }

      if(key != -1000) {
         int action = GameScreen.mapKeyCode(key);
         if(!GameScreen.paused) {
            // Turns a key code into a digit; digits 0, 1, 3, 7 and 9 take the else branch and are
            // sent to the server.
            int digit = key - 48;
            if(digit != 0 && digit != 1 && digit != 3 && digit != 7 && digit != 9) {
               if(digit == 5) {
                  // Digit 5 sends "~5" and pauses input until a command such as "<r>cnt" or
                  // "<r>noenter" clears paused.
                  GameScreen.sendCommand(new StringBuffer().append("~").append(digit).toString());
                  GameScreen.paused = true;
                  key = -1000;
               } else if(key == -6) {
                  GameScreen.sendCommand("\u001C1");
                  key = -1000;
               } else if(key == -7) {
                  GameScreen.sendCommand("\u001C0");
                  key = -1000;
               } else if(action == 1 || action == 6 || action == 2 || action == 5) {
                  // The lookup uses up the key, but if the hero is found the move below still runs
                  // in this same call.
                  if(this.hero == null) {
                     this.hero = this.findSprite(this.playerId);
                     key = -1000;
                  }

                  // The hero moves only in walk mode and while visible; recording the frame starts
                  // the hold-to-repeat timer.
                  if(this.hero != null && this.moveMode == 0 && this.hero.visible) {
                     this.hero.moveTo(action, this, true, GameScreen.keyHeld);
                     this.turnTimer = GameScreen.frameCount;
                     key = -1000;
                  }
               }
            } else {
               GameScreen.sendCommand(new StringBuffer().append("\u001c").append(String.valueOf(digit)).toString());
               key = -1000;
            }
         }
      }

      // On release the repeat timer stops and the hero gets one extra tick, which uses up the key.
      if(!GameScreen.keyHeld) {
         this.turnTimer = -1;
         if(this.hero != null) {
            this.hero.tick(this);
            key = -1000;
         }
      }

      // Auto-repeat: once a key has been held for more than one frame past turnTimer (e.g. set at
      // 100, repeats from frame 102), the hero keeps walking in its current direction.
      if(this.turnTimer > 0 && this.moveMode == 0) {
         // Pausing cancels the repeat, and the key is returned as it stands.
         if(GameScreen.paused) {
            this.turnTimer = -1;
            return key;
         }

         if(GameScreen.frameCount > this.turnTimer + 1) {
            if(this.hero == null) {
               this.hero = this.findSprite(this.playerId);
            }

            // A repeat is issued only when both half-cell coordinates are even, so the hero turns
            // or stops only on whole cells.
            if(this.hero != null && this.hero.lastX % 2 == 0 && this.hero.lastY % 2 == 0) {
               this.hero.moveTo(this.hero.dir, this, true, false);
            }
         }
      }

      return key;
   }

   /**
    * Header layout, all 16-bit values little-endian: byte 2 low nibble is the tile set count and
    * bytes 4-5 the offset of its table; byte 6 is the tile count and bytes 8-9 the offset of the
    * frame table; byte 10 is the object count with offset at 12-13; byte 14 is the trigger count
    * with offset at 16-17; bytes 18 and 19 are width and height; cells start at byte 20.
    */
   private void parseMapData(byte[] data) {
      // Clearing these first keeps sprites and animated cells of the old map from carrying over.
      this.sprites.removeAllElements();
      this.animatedCells.removeAllElements();
      this.objectTable = new byte[0];
      this.imageCache = null;
      int tileSetCount = data[2] & 15;
      int tileSetTable = (data[4] & 255) + ((data[5] & 255) << 8);
      this.tileSets = new TileSet[tileSetCount];

      for(int i = 0; i < tileSetCount; ++i) {
         // Each table entry is 4 bytes: offset and length of that tile set's data inside the same
         // blob.
         int offset = (data[tileSetTable + 4 * i] & 255) + ((data[tileSetTable + 4 * i + 1] & 255) << 8);
         int length = (data[tileSetTable + 4 * i + 2] & 255) + ((data[tileSetTable + 4 * i + 3] & 255) << 8);
         this.tileSets[i] = new TileSet(data, offset, length);
      }

      int tileCount = data[6] & 255;
      int animOffset = (data[8] & 255) + ((data[9] & 255) << 8);
      this.tileAnimFrames = new byte[tileCount];
      System.arraycopy(data, animOffset, this.tileAnimFrames, 0, this.tileAnimFrames.length);
      // Rounded up to whole 16-tile strips, e.g. 40 tiles need 3 images.
      int imageCount = tileCount / 16;
      if(tileCount % 16 != 0) {
         ++imageCount;
      }

      this.tileImages = new Image[imageCount];
      // The image offset table follows the frame table directly, one 4-byte entry per strip.
      int imageTable = animOffset + tileCount;

      for(int i = 0; i < imageCount; ++i) {
         int offset = (data[imageTable + 4 * i] & 255) + ((data[imageTable + 4 * i + 1] & 255) << 8);
         int length = (data[imageTable + 4 * i + 2] & 255) + ((data[imageTable + 4 * i + 3] & 255) << 8);
         this.tileImages[i] = Image.createImage(data, offset, length);
      }

      int objectCount = data[10] & 255;
      if(objectCount > 0) {
         this.imageCache = new Vector();
         int objectOffset = (data[12] & 255) + ((data[13] & 255) << 8);
         this.objectTable = new byte[objectCount * 12];
         System.arraycopy(data, objectOffset, this.objectTable, 0, this.objectTable.length);

         for(int i = 0; i < objectCount; ++i) {
            // Bytes 0-3 of each object entry give where its image lies in the blob; byte 0 is then
            // overwritten with an index into imageCache.
            int imageOffset = (data[objectOffset + 12 * i] & 255) + ((data[objectOffset + 12 * i + 1] & 255) << 8);
            int imageLength = (data[objectOffset + 12 * i + 2] & 255) + ((data[objectOffset + 12 * i + 3] & 255) << 8);
            boolean cached = false;

            // Pairs are scanned at even indices; a match reuses that image, and j + 1 is the index
            // of the Image itself, e.g. a second object sharing the first object's image gets
            // index 1.
            for(int j = 0; j < this.imageCache.size(); j += 2) {
               if(imageOffset == ((Integer)this.imageCache.elementAt(j)).intValue()) {
                  this.objectTable[i * 12] = (byte)(j + 1);
                  cached = true;
                  break;
               }
            }

            if(!cached) {
               this.imageCache.addElement(new Integer(imageOffset));
               this.imageCache.addElement(Image.createImage(data, imageOffset, imageLength));
               // On a miss the new Image is the last element, so the first object gets index 1 and
               // the next new image index 3.
               this.objectTable[i * 12] = (byte)(this.imageCache.size() - 1);
            }
         }
      }

      int triggerCount = data[14] & 255;
      int triggerOffset = (data[16] & 255) + ((data[17] & 255) << 8);
      this.triggerTable = new byte[triggerCount * 4];
      System.arraycopy(data, triggerOffset, this.triggerTable, 0, this.triggerTable.length);
      this.mapWidth = data[18];
      this.mapHeight = data[19];
      // Four bytes per cell, so a 20 x 15 map copies 1200 bytes.
      this.tileMap = new byte[this.mapWidth * this.mapHeight * 4];
      System.arraycopy(data, 20, this.tileMap, 0, this.tileMap.length);

      // Collect the cells that have animated content and must be redrawn every frame.
      for(int row = 0; row < this.mapHeight; ++row) {
         for(int column = 0; column < this.mapWidth; ++column) {
            int cell = (row * this.mapWidth + column) * 4;
            // Low nibble of the first cell byte picks the tile set; 15 means a single tile from
            // tileImages.
            int tileSet = this.tileMap[cell] & 15;
            // A cell counts as animated if its tile set has more than one frame, or its direct
            // tile has extra frames and flag bit 128 is clear; the continue stops one cell from
            // being added twice.
            if(tileSet < 15) {
               if(this.tileSets[tileSet].animFrames > 1) {
                  this.animatedCells.addElement(new byte[]{(byte)column, (byte)row});
                  continue;
               }
            } else {
               int tile = this.tileMap[cell + 1] & 255;
               if(tile < 255 && (this.tileMap[cell + 3] & 128) == 0 && this.tileAnimFrames[tile] > 0) {
                  this.animatedCells.addElement(new byte[]{(byte)column, (byte)row});
                  continue;
               }
            }

            // Otherwise the overlay tile makes the cell animated if it has extra frames and flag
            // bit 128 is clear, since flagged overlays are redrawn every frame by drawOverlay
            // anyway.
            int overlayTile = this.tileMap[cell + 2] & 255;
            if(overlayTile < 255 && (this.tileMap[cell + 3] & 128) == 0 && this.tileAnimFrames[overlayTile] > 0) {
               this.animatedCells.addElement(new byte[]{(byte)column, (byte)row});
            }
         }
      }

      // E.g. a 20-column map is 320 pixels wide, so the view is the full screen width; a 6-column
      // map gives a 96-pixel view.
      this.viewWidth = 16 * this.mapWidth > GameScreen.screenWidth ? GameScreen.screenWidth : 16 * this.mapWidth;
      this.viewHeight = 16 * this.mapHeight > GameScreen.screenHeight ? GameScreen.screenHeight : 16 * this.mapHeight;
      GameScreen.backGraphics.setFont(GameScreen.font);
      GameScreen.backGraphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
   }

   /**
    * Handles queued items in order. A result of 0 leaves the item where it is and moves on; any
    * other result removes it; a negative result (-1 while map data is awaited, -2 after combat
    * starts) stops the loop and is returned.
    */
   public final byte processMessages(Vector queue) {
      // finished is set after the map data was requested; the wait lasts until both currentMapName
      // and currentMapData are set, and then that data becomes the map.
      if(GameScreen.finished) {
         if(GameScreen.currentMapName == null || GameScreen.currentMapData == null) {
            return (byte)-1;
         }

         this.enterMap(GameScreen.currentMapData);
         GameScreen.cacheCurrentMap();
         GameScreen.finished = false;
      }

      int index = 0;

      while(index < queue.size()) {
         Object item = queue.elementAt(index);
         byte result;
         if(item.getClass().isArray()) {
            result = this.processPacket((byte[])item);
         } else {
            result = this.processCommand((String)item);
         }

         if(result != 0) {
            // Removes only if the index is still inside the queue after handling.
            if(queue.size() > index) {
               queue.removeElementAt(index);
            }

            if(result < 0) {
               return result;
            }
         } else {
            ++index;
         }
      }

      return (byte)0;
   }

   /**
    * Returns 1 for a handled "<r>" command or "<cid", 0 for any other string so it stays queued,
    * and -2 once combat has been set up.
    */
   private byte processCommand(String command) {
      if(command.startsWith("<cid")) {
         // The id text starts after "<cid" plus one character, and counter becomes the sum of its
         // char codes, e.g. "ab" gives 97 + 98 = 195.
         GameScreen.sessionText = command.substring(5);
         GameScreen.counter = 0;

         for(int i = 0; i < GameScreen.sessionText.length(); ++i) {
            GameScreen.counter += GameScreen.sessionText.charAt(i);
         }

         return (byte)1;
      } else if(command.equals("<r>bird")) {
         this.birdMode = true;
         this.birdState = new int[7];
         return (byte)1;
      } else if(command.equals("<r>stop")) {
         this.moveMode = -4;
         return (byte)1;
      } else if(command.equals("<r>noenter")) {
         GameScreen.paused = false;
         GameScreen.animPhase = -1;
         return (byte)1;
      } else if(command.startsWith("<r>auto")) {
         // Index 8 is the character after "<r>auto ", so "<r>auto 1" turns auto fighting on and
         // any other character turns it off.
         if(command.charAt(8) == '1') {
            GameScreen.autoFighting = true;
         } else {
            GameScreen.autoFighting = false;
         }

         return (byte)1;
      } else if(command.equals("<r>cnt")) {
         GameScreen.paused = false;
         GameScreen.animPhase = -1;
         return (byte)1;
      } else if(command.startsWith("<r>npc")) {
         // Format "<r>npc <id>:<text>": the id runs from index 7 to the first colon and the rest
         // becomes the sprite's script source.
         Character actor = this.findSprite(Integer.parseInt(command.substring(7, command.indexOf(":"))));
         if(actor != null) {
            actor.scriptSource = command.substring(command.indexOf(":") + 1);
         }

         return (byte)1;
      } else if(command.startsWith("<r>info")) {
         Character actor = this.findSprite(Integer.parseInt(command.substring(8, command.indexOf(":"))));
         if(actor != null) {
            actor.cachedText = command.substring(command.indexOf(":") + 1);
         }

         return (byte)1;
      } else if(command.startsWith("<r>turn")) {
         // Comma-separated sprite ids start at index 8; each sprite found is set to wander.
         GameScreen.instance.initTokenizer(command, 8, ",");
         String token;

         while((token = GameScreen.instance.nextToken()) != null) {
            Character actor = this.findSprite(Integer.parseInt(token));
            if(actor != null) {
               actor.wander = true;
            }
         }

         return (byte)1;
      } else if(command.startsWith("<r>walk")) {
         // The new player is looked up at once and the view rebuilt around it; walk mode lets the
         // keys move it.
         this.playerId = (short)Integer.parseInt(command.substring(8));
         this.hero = this.findSprite(this.playerId);
         if(this.hero != null) {
            this.centerViewOn(this.hero);
         }

         this.moveMode = 0;
         return (byte)1;
      } else if(command.startsWith("<r>follow")) {
         // Same as walk except for mode -3, under which handleKey does not move the hero from
         // keys.
         this.playerId = (short)Integer.parseInt(command.substring(10));
         this.hero = this.findSprite(this.playerId);
         if(this.hero != null) {
            this.centerViewOn(this.hero);
         }

         this.moveMode = -3;
         return (byte)1;
      } else if(command.startsWith("<r>monster")) {
         this.encounterOdds = Integer.parseInt(command.substring(11));
         return (byte)1;
      } else if(command.startsWith("<r>killcycle ")) {
         // E.g. "<r>killcycle 30" gives 30 * 1000 / 150 = 200.
         killCycleLimit = Integer.parseInt(command.substring(13)) * 1000 / 150;
         return (byte)1;
      } else if(command.startsWith("<r>combat")) {
         // Builds the combat backdrop from the current map and hands the screen over; returning -2
         // makes processMessages stop so no later item is handled by this map.
         CombatScreen combat = new CombatScreen();
         GameScreen.hud.triggerTable = null;
         combat.slot = Integer.parseInt(command.substring(10));
         Graphics graphics;
         if(this.viewWidth > 0 && this.viewHeight > 0) {
            // Centres the view on the middle of the map, e.g. 20 columns and a 176-pixel view give
            // viewX 160 - 88 = 72, then renders the tiles and overlay into the buffer used as
            // background.
            this.clampView(this.mapWidth / 2 * 16 - this.viewWidth / 2, this.mapHeight / 2 * 16 - this.viewHeight / 2);
            this.buildMapBuffer(this.viewX, this.viewY);
            combat.background = this.mapImage;
            graphics = combat.background.getGraphics();
            this.drawOverlay(graphics, this.viewX / 16 - 1, (this.viewX + this.viewWidth) / 16 + 1, this.viewY / 16 - 1, (this.viewY + this.viewHeight) / 16 + 1);
         } else {
            // No map size yet, so the view is set to the full screen and the background starts
            // blank.
            this.viewWidth = GameScreen.screenWidth;
            this.viewHeight = GameScreen.screenHeight;
            combat.background = Image.createImage(this.viewWidth, this.viewHeight);
            graphics = combat.background.getGraphics();
         }

         GameScreen.instance.drawTiles(graphics, 0, 0, this.viewWidth, this.viewHeight);
         GameScreen.instance.drawFrameBack(graphics, GameScreen.screenWidth / 2 - 66, GameScreen.screenHeight / 2 - 30);
         GameScreen.currentScreen = combat;
         GameScreen.hud.effectSprites.removeAllElements();
         return (byte)-2;
      } else if(command.startsWith("<r>hide")) {
         // "<r>hide" and "<r>show" share the parser and differ only in the flag they write.
         this.setObjectVisible(command, (byte)0);
         return (byte)1;
      } else if(command.startsWith("<r>show")) {
         this.setObjectVisible(command, (byte)1);
         return (byte)1;
      } else if(command.startsWith("<r>anim")) {
         this.parseMove(command);
         return (byte)1;
      } else if(command.startsWith("<r>fu")) {
         this.handleFuwengCommand(command);
         return (byte)1;
      } else if(command.startsWith("<r>")) {
         return (byte)1;
      } else {
         return (byte)0;
      }
   }

   /**
    * Frame: bytes 0-1 are a big-endian payload length not counting those two bytes, byte 2 is the
    * type and fields start at 3. Every path returns 1, so the packet is removed, except a map
    * change whose data is missing.
    */
   private byte processPacket(byte[] packet) {
      if(packet.length < 3) {
         return (byte)1;
      } else if(packet.length < packet[0] * 256 + (packet[1] & 255) + 2) {
         return (byte)1;
      } else {
         this.readPos = 3;
         if(packet[2] == 1) {
            // Byte 3 is the name length plus 128; a zero there or a packet under 7 bytes is
            // ignored.
            if(packet[this.readPos] == 0 || packet.length < 7) {
               return (byte)1;
            }

            String mapName = (new String(packet, 4, (packet[3] & 255) - 128)).trim();
            if("".equals(mapName)) {
               return (byte)1;
            }

            // The last two characters of the name are replaced with "sj" to form the data name,
            // e.g. "abcd" becomes "absj".
            String dataName = new StringBuffer().append(mapName.substring(0, mapName.length() - 2)).append("sj").toString();
            byte[] mapData = null;
            // When a current map is set, only its own data can be reused and only if the name
            // matches; the cache is consulted only when no current map is set.
            if(GameScreen.currentMapName != null && GameScreen.currentMapData != null) {
               if(dataName.equals(GameScreen.currentMapName)) {
                  mapData = GameScreen.currentMapData;
                  GameScreen.cacheCurrentMap();
               }
            } else {
               mapData = GameScreen.getCachedMap(dataName);
            }

            if(mapData == null) {
               // The data is requested and the wait flag set; returning -1 stops processMessages,
               // and a later call loads the data from GameScreen once it is set.
               GameScreen.sendCommand(new StringBuffer().append("#map 60 ").append(dataName).toString());
               GameScreen.finished = true;
               GameScreen.animPhase += 2;
               return (byte)-1;
            }

            // Cached sprite resources are cleared before the new map is parsed.
            Character.cache.clear();
            this.enterMap(mapData);
         } else if(packet[2] == 4) {
            // Each record is label, resource id, phase, id, column and row, and the loop stops
            // with six or fewer bytes left.
            while(this.readPos < packet.length - 6) {
               String label = this.readString(packet, this.readPos);
               int resourceId = this.readVarInt(packet, this.readPos);
               byte phase = (byte)this.readVarInt(packet, this.readPos);
               short id = (short)this.readVarInt(packet, this.readPos);
               int column = this.readVarInt(packet, this.readPos);
               int row = this.readVarInt(packet, this.readPos);
               // The capacity limit applies only to a sprite below id 1000 whose record ends the
               // packet; all other records are added without a check.
               if(id < 1000 && this.readPos >= packet.length) {
                  if(this.spawnCount < GameScreen.capacity) {
                     this.addSprite(label, resourceId, phase, id, column, row);
                     ++this.spawnCount;
                  }
               } else {
                  this.addSprite(label, resourceId, phase, id, column, row);
               }
            }
         } else if(packet[2] == 5) {
            // The first value is skipped; the rest are id and step pairs, and each step digit is
            // appended to that sprite's script, e.g. steps 2 then 5 give "25".
            this.readVarInt(packet, this.readPos);

            while(this.readPos < packet.length) {
               short id = (short)this.readVarInt(packet, this.readPos);
               byte step = (byte)this.readVarInt(packet, this.readPos);
               Character actor = this.findSprite(id);
               if(actor != null) {
                  if(actor.script == null) {
                     actor.script = "";
                  }

                  actor.script = new StringBuffer().append(actor.script).append(step).toString();
               }
            }
         } else if(packet[2] == 6) {
            while(this.readPos < packet.length) {
               this.removeSprite(this.readVarInt(packet, this.readPos));
            }
         } else if(packet[2] == 7) {
            // Fields: id, column, row, two skipped values and phase; the sprite snaps to the cell,
            // loses its queued script and faces the way the phase gives.
            int id = this.readVarInt(packet, this.readPos);
            byte column = (byte)this.readVarInt(packet, this.readPos);
            byte row = (byte)this.readVarInt(packet, this.readPos);
            this.readVarInt(packet, this.readPos);
            this.readVarInt(packet, this.readPos);
            byte phase = (byte)this.readVarInt(packet, this.readPos);
            Character actor = this.findSprite(id);
            if(actor != null) {
               placeSprite(actor, column, row);
               actor.animPhase = phase;
               setDirFromPhase(actor);
            }
         } else if(packet[2] == 13) {
            Character actor = this.findSprite(this.readVarInt(packet, this.readPos));
            if(actor != null) {
               actor.options[0] = this.readString(packet, this.readPos);
            }
         } else if(packet[2] == 15) {
            // Fields: mover id, target id, two skipped values, phase; the mover snaps onto the
            // target's cell, and nothing happens unless both are found.
            Character mover = this.findSprite(this.readVarInt(packet, this.readPos));
            Character target = this.findSprite(this.readVarInt(packet, this.readPos));
            this.readVarInt(packet, this.readPos);
            this.readVarInt(packet, this.readPos);
            byte phase = (byte)this.readVarInt(packet, this.readPos);
            if(mover != null && target != null) {
               placeSprite(mover, target.column, target.row);
               mover.animPhase = phase;
               setDirFromPhase(mover);
            }
         } else if(packet[2] == 19) {
            // Swaps the body resource by name; width and height are reset to 0.
            Character actor = this.findSprite(this.readVarInt(packet, this.readPos));
            int resourceId = this.readVarInt(packet, this.readPos);
            if(actor != null) {
               actor.name = new StringBuffer().append("").append(resourceId).toString();
               actor.spriteWidth = 0;
               actor.spriteHeight = 0;
            }
         } else if(packet[2] == 20) {
            // Id and colour-index pairs; the loop stops with one byte left, and the index goes
            // through palette.
            while(this.readPos < packet.length - 1) {
               short id = (short)this.readVarInt(packet, this.readPos);
               byte color = (byte)this.readVarInt(packet, this.readPos);
               Character actor = this.findSprite(id);
               if(actor != null) {
                  actor.colors[0] = palette(color);
               }
            }
         } else if(packet[2] == 23) {
            // animatedCells is built only in parseMapData, so this and the next two edits do not
            // change which cells are redrawn each frame. Here each record sets a cell's tile set
            // byte and tile byte.
            while(this.readPos < packet.length) {
               byte column = (byte)this.readVarInt(packet, this.readPos);
               byte row = (byte)this.readVarInt(packet, this.readPos);
               byte tileSet = (byte)this.readVarInt(packet, this.readPos);
               byte tile = (byte)this.readVarInt(packet, this.readPos);
               if(this.isInsideMap(column, row)) {
                  this.tileMap[(row * this.mapWidth + column) * 4] = tileSet;
                  this.tileMap[(row * this.mapWidth + column) * 4 + 1] = tile;
               }
            }
         } else if(packet[2] == 25) {
            // Each record sets a cell's overlay tile and flag byte; out-of-map coordinates are
            // skipped.
            while(this.readPos < packet.length) {
               byte column = (byte)this.readVarInt(packet, this.readPos);
               byte row = (byte)this.readVarInt(packet, this.readPos);
               byte overlayTile = (byte)this.readVarInt(packet, this.readPos);
               byte flags = (byte)this.readVarInt(packet, this.readPos);
               if(this.isInsideMap(column, row)) {
                  this.tileMap[(row * this.mapWidth + column) * 4 + 2] = overlayTile;
                  this.tileMap[(row * this.mapWidth + column) * 4 + 3] = flags;
               }
            }
         } else if(packet[2] == 27) {
            while(this.readPos < packet.length) {
               byte column = (byte)this.readVarInt(packet, this.readPos);
               byte row = (byte)this.readVarInt(packet, this.readPos);
               byte flags = (byte)this.readVarInt(packet, this.readPos);
               if(this.isInsideMap(column, row)) {
                  this.tileMap[(row * this.mapWidth + column) * 4 + 3] = flags;
               }
            }
         } else if(packet[2] == 29) {
            // Adds or updates a trigger: a cell already in the table gets the new 16-bit value
            // stored low byte first (e.g. 4660 as 52, 18); a new cell grows the table by one
            // 4-byte entry.
            while(this.readPos < packet.length) {
               byte column = (byte)this.readVarInt(packet, this.readPos);
               byte row = (byte)this.readVarInt(packet, this.readPos);
               short value = (short)this.readVarInt(packet, this.readPos);
               boolean found = false;

               for(int i = 0; i < this.triggerTable.length / 4; ++i) {
                  if(this.triggerTable[i * 4] == column && this.triggerTable[i * 4 + 1] == row) {
                     this.triggerTable[i * 4 + 2] = (byte)(value & 255);
                     this.triggerTable[i * 4 + 3] = (byte)(value >> 8 & 255);
                     found = true;
                     break;
                  }
               }

               if(!found) {
                  byte[] grown = new byte[this.triggerTable.length + 4];
                  System.arraycopy(this.triggerTable, 0, grown, 0, this.triggerTable.length);
                  grown[this.triggerTable.length] = column;
                  grown[this.triggerTable.length + 1] = row;
                  grown[this.triggerTable.length + 2] = (byte)(value & 255);
                  grown[this.triggerTable.length + 3] = (byte)(value >> 8 & 255);
                  this.triggerTable = grown;
               }
            }
         } else if(packet[2] == 31) {
            // With more data the sprite gets an attachment resource plus frame, x offset and y
            // offset; a packet holding only the id removes the attachment.
            Character actor = this.findSprite(this.readVarInt(packet, this.readPos));
            if(actor != null) {
               if(this.readPos < packet.length) {
                  actor.text = new StringBuffer().append("").append(this.readVarInt(packet, this.readPos)).toString();
                  actor.spriteDelay = (byte)this.readVarInt(packet, this.readPos);
                  actor.spriteFrame = (byte)this.readVarInt(packet, this.readPos);
                  actor.spriteStep = (byte)this.readVarInt(packet, this.readPos);
               } else {
                  actor.text = null;
               }
            }
         } else if(packet[2] == 41) {
            // Fields: sprite id and a string of menu items that the sprite parses itself.
            short id = (short)this.readVarInt(packet, this.readPos);
            String items = this.readString(packet, this.readPos);
            Character actor = this.findSprite(id);
            if(actor != null) {
               actor.readMenuItems(items);
            }
         }

         return (byte)1;
      }
   }

   /**
    * Column and row are whole cells; x, y, lastX and lastY are in half cells, so a new sprite
    * starts at rest on its cell.
    */
   private void addSprite(String label, int resourceId, int phase, int id, int column, int row) {
      Character actor = new Character();
      actor.visible = true;
      actor.options[0] = label;
      actor.widths[0] = GameScreen.font.stringWidth(actor.options[0]);
      if(resourceId > 0) {
         actor.name = new StringBuffer().append("").append(resourceId).toString();
      }

      actor.animPhase = (byte)phase;
      actor.npcId = (short)id;
      actor.column = column;
      actor.row = row;
      actor.lastX = actor.column * 2;
      actor.lastY = actor.row * 2;
      actor.x = actor.lastX;
      actor.y = actor.lastY;
      // Ids above 4096 carry a palette index in their top bits.
      if(actor.npcId >= 0 && actor.npcId <= 4096) {
         // Ids from 0 to 4096 keep the first palette entry; for larger ids the bits above 12 pick
         // the colour and are then stripped, e.g. 8195 gives palette(2) and npcId 3.
         actor.colors[0] = 16777215;
      } else {
         actor.colors[0] = palette(actor.npcId >> 12);
         actor.npcId &= 4095;
      }

      // Only ids below 999 get a facing from the phase.
      if(actor.npcId < 999) {
         setDirFromPhase(actor);
      }

      this.sprites.addElement(actor);
   }

   /**
    * Phases 0-1 map to dir 6, 2-3 to 1, 4-5 to 2 and the rest to 5; stepSprite sets odd phases 1,
    * 3, 5 and 7, one per step direction.
    */
   private static int setDirFromPhase(Character actor) {
      if(actor.animPhase < 2) {
         actor.dir = 6;
      } else if(actor.animPhase < 4) {
         actor.dir = 1;
      } else if(actor.animPhase < 6) {
         actor.dir = 2;
      } else {
         actor.dir = 5;
      }

      return actor.dir;
   }

   private void setObjectVisible(String command, byte visible) {
      // Comma-separated ids start at index 8, just after "<r>hide " or "<r>show ".
      GameScreen.instance.initTokenizer(command, 8, ",");
      String token;

      while((token = GameScreen.instance.nextToken()) != null) {
         int id = Integer.parseInt(token);

         for(int i = 0; i < this.objectTable.length / 12; ++i) {
            // Byte 11 of an entry is the object id and byte 10 its visible flag; only the first
            // entry with a given id changes.
            if((this.objectTable[12 * i + 11] & 255) == id) {
               this.objectTable[12 * i + 10] = visible;
               break;
            }
         }
      }

   }

   /**
    * Reads four comma-separated ints from index 8; a missing token passes null to
    * Integer.parseInt, which throws a NumberFormatException.
    */
   private void parseMove(String command) {
      this.pendingMove = new int[4];
      GameScreen.instance.initTokenizer(command, 8, ",");

      for(int i = 0; i < this.pendingMove.length; ++i) {
         this.pendingMove[i] = Integer.parseInt(GameScreen.instance.nextToken());
      }

   }

   /**
    * With move[1] 0 and not immediate, the object steps 8 pixels per call on each axis; otherwise
    * it jumps to the target. The move ends once both axes are within 8 pixels.
    */
   private void moveObject(int[] move, boolean immediate) {
      int entry = -1;

      for(int i = 0; i < this.objectTable.length / 12; ++i) {
         if((this.objectTable[i * 12 + 11] & 255) == move[0]) {
            entry = i;
            break;
         }
      }

      // An unknown id keeps pendingMove set, so paint tries again every frame.
      if(entry == -1) {
         return;
      }

      int base = entry * 12;
      int x = (this.objectTable[base + 4] & 255) + ((this.objectTable[base + 5] & 255) << 8);
      int y = (this.objectTable[base + 6] & 255) + ((this.objectTable[base + 7] & 255) << 8);
      if(move[1] == 0 && !immediate) {
         // The object does not snap, so it can stop short: x 100 toward 130 goes 108, 116, 124,
         // and 124 is within 8, so the move ends there.
         if(Math.abs(x - move[2]) >= 8) {
            x += x > move[2] ? -8 : 8;
         }

         if(Math.abs(y - move[3]) >= 8) {
            y += y > move[3] ? -8 : 8;
         }
      } else {
         x = move[2];
         y = move[3];
      }

      this.objectTable[base + 4] = (byte)(x & 255);
      this.objectTable[base + 5] = (byte)(x >> 8 & 255);
      this.objectTable[base + 6] = (byte)(y & 255);
      this.objectTable[base + 7] = (byte)(y >> 8 & 255);
      if(Math.abs(x - move[2]) <= 8 && Math.abs(y - move[3]) <= 8) {
         this.pendingMove = null;
      }
   }

   /**
    * Draws every cell of the view, with a one-cell margin, into a fresh image; mapGraphics then
    * belongs to that image until drawTileLayer swaps buffers.
    */
   private void buildMapBuffer(int left, int top) {
      this.mapImage = Image.createImage(this.viewWidth, this.viewHeight);
      this.mapGraphics = this.mapImage.getGraphics();
      this.mapGraphics.setFont(GameScreen.font);
      int firstColumn = left / 16 - 1;
      int lastColumn = (left + this.viewWidth) / 16 + 1;
      int firstRow = top / 16 - 1;
      int lastRow = (top + this.viewHeight) / 16 + 1;

      for(int row = firstRow; row < lastRow; ++row) {
         if(row >= 0 && row < this.mapHeight) {
            int screenY = row * 16 - top;

            for(int column = firstColumn; column < lastColumn; ++column) {
               if(column >= 0 && column < this.mapWidth) {
                  int screenX = column * 16 - left;
                  if(screenX >= -16 && screenX <= this.viewWidth && screenY >= -16 && screenY <= this.viewHeight) {
                     this.drawTileCell(this.mapGraphics, column, row, screenX, screenY);
                  }
               }
            }
         }
      }

      GameScreen.animPhase = -1;
   }

   /**
    * Scrolling draws the old buffer shifted into the spare buffer, redraws only the exposed cells
    * and swaps the two. E.g. lastViewX 0, viewX 8 and width 176: the shift is -8, so firstColumn
    * becomes 176 / 16 = 11 and only columns 11 and 12 are redrawn.
    */
   private void drawTileLayer(Graphics graphics, int firstColumn, int lastColumn, int firstRow, int lastRow) {
      if(this.mapImage == null) {
         return;
      }

      // Scroll the previous buffer and only redraw the newly exposed cells (all of them when both
      // axes move).
      if(this.viewX != this.lastViewX || this.viewY != this.lastViewY) {
         // The spare buffer is made on the first scroll after enterMap and reused after that.
         if(this.frameImage == null) {
            this.frameImage = Image.createImage(this.viewWidth, this.viewHeight);
            this.frameGraphics = this.frameImage.getGraphics();
            this.frameGraphics.setFont(GameScreen.font);
         }

         this.frameGraphics.setClip(0, 0, this.viewWidth, this.viewHeight);
         if(this.viewX != this.lastViewX) {
            this.frameGraphics.drawImage(this.mapImage, this.lastViewX - this.viewX, this.lastViewY - this.viewY, 20);
            if(this.viewY != this.lastViewY) {
               // Setting lastViewY here skips the vertical branch, and the range stays full, so a
               // diagonal scroll redraws every cell.
               this.lastViewY = this.viewY;
            } else if(this.lastViewX - this.viewX > 0) {
               // Scrolling left exposes columns on the left, up to the column that held the old
               // left edge.
               lastColumn = this.lastViewX / 16;
            } else {
               firstColumn = (this.lastViewX + this.viewWidth) / 16;
            }

            this.lastViewX = this.viewX;
         }

         if(this.viewY != this.lastViewY) {
            this.frameGraphics.drawImage(this.mapImage, 0, this.lastViewY - this.viewY, 20);
            if(this.lastViewY - this.viewY > 0) {
               lastRow = this.lastViewY / 16;
            } else {
               firstRow = (this.lastViewY + this.viewHeight) / 16;
            }

            this.lastViewY = this.viewY;
         }

         for(int row = firstRow; row <= lastRow; ++row) {
            if(row >= 0 && row < this.mapHeight) {
               int screenY = row * 16 - this.viewY;

               for(int column = firstColumn; column <= lastColumn; ++column) {
                  if(column >= 0 && column < this.mapWidth) {
                     int screenX = column * 16 - this.viewX;
                     if(screenX > -16 && screenX < this.viewWidth && screenY > -16 && screenY < this.viewHeight) {
                        this.drawTileCell(this.frameGraphics, column, row, screenX, screenY);
                     }
                  }
               }
            }
         }

         // The swap makes the new image current and keeps the old one as the next spare.
         Image previousImage = this.mapImage;
         this.mapImage = this.frameImage;
         this.frameImage = previousImage;
         Graphics previousGraphics = this.mapGraphics;
         this.mapGraphics = this.frameGraphics;
         this.frameGraphics = previousGraphics;
      }

      // The clip is reset because drawTileCell leaves it set to one cell.
      graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
      graphics.drawImage(this.mapImage, 0, 0, 20);
   }

   /**
    * A tile-set cell is drawn by its TileSet at the current frame; a direct tile is cut from its
    * strip, and tile 255 draws nothing. The cell's overlay tile is drawn here only when flag bit
    * 128 is clear; flagged overlays come later from drawOverlay.
    */
   private void drawTileCell(Graphics graphics, int column, int row, int screenX, int screenY) {
      int cell = (row * this.mapWidth + column) * 4;
      int tileSet = this.tileMap[cell] & 15;
      if(tileSet < 15) {
         this.tileSets[tileSet].draw(graphics, screenX, screenY, this.tileMap[cell + 1], GameScreen.frameCount);
      } else {
         graphics.setClip(screenX, screenY, 16, 16);
         int tile = this.tileMap[cell + 1] & 255;
         if(tile < 255) {
            graphics.drawImage(this.tileImages[tile / 16], screenX - 16 * (tile % 16), screenY, 20);
         }
      }

      if((this.tileMap[cell + 3] & 128) == 0) {
         this.drawTileFrame(graphics, column, row, screenX, screenY, GameScreen.frameCount);
      }

   }

   /**
    * Redraws each listed cell straight onto the screen after the buffer is copied, so its frame
    * follows frameCount while the buffer stays unchanged.
    */
   private void drawAnimatedCells(Graphics graphics) {
      int size = this.animatedCells.size();

      for(int i = 0; i < size; ++i) {
         byte[] cell = (byte[])this.animatedCells.elementAt(i);
         int screenY = cell[1] * 16 - this.viewY;
         int screenX = cell[0] * 16 - this.viewX;
         if(screenX > -16 && screenX < this.viewWidth && screenY > -16 && screenY < this.viewHeight) {
            this.drawTileCell(graphics, cell[0], cell[1], screenX, screenY);
         }
      }

   }

   /**
    * Visible objects have byte 10 non-zero, x and y in bytes 4-7 as 16-bit map pixels, width and
    * height in bytes 8 and 9, and byte 0 indexing the Image in imageCache; the clip cuts each to
    * its own size.
    */
   private void drawObjects(Graphics graphics) {
      for(int i = 0; i < this.objectTable.length / 12; ++i) {
         int base = i * 12;
         if(this.objectTable[base + 10] != 0) {
            int screenX = (this.objectTable[base + 4] & 255) + ((this.objectTable[base + 5] & 255) << 8) - this.viewX;
            int screenY = (this.objectTable[base + 6] & 255) + ((this.objectTable[base + 7] & 255) << 8) - this.viewY;
            if(screenX > -(this.objectTable[base + 8] & 255) && screenX < this.viewWidth && screenY > -(this.objectTable[base + 9] & 255) && screenY < this.viewHeight) {
               graphics.setClip(screenX, screenY, this.objectTable[base + 8] & 255, this.objectTable[base + 9] & 255);
               Image image = (Image)this.imageCache.elementAt(this.objectTable[base]);
               graphics.drawImage(image, screenX, screenY, 20);
               graphics.drawImage(image, screenX, screenY, 20);
               graphics.setClip(0, 0, 176, 208);
            }
         }
      }

   }

   /**
    * Ranges include both ends here, and only cells with flag bit 128 get their overlay tile, which
    * puts those tiles above the sprites.
    */
   private void drawOverlay(Graphics graphics, int firstColumn, int lastColumn, int firstRow, int lastRow) {
      for(int row = firstRow; row < lastRow + 1; ++row) {
         if(row >= 0 && row < this.mapHeight) {
            int screenY = row * 16 - this.viewY;

            for(int column = firstColumn; column < lastColumn + 1; ++column) {
               if(column >= 0 && column < this.mapWidth) {
                  int screenX = column * 16 - this.viewX;
                  if(screenX > -16 && screenX < this.viewWidth && screenY > -16 && screenY < this.viewHeight && (this.tileMap[(row * this.mapWidth + column) * 4 + 3] & 128) > 0) {
                     this.drawTileFrame(graphics, column, row, screenX, screenY, GameScreen.frameCount);
                  }
               }
            }
         }
      }

   }

   /**
    * An animated tile advances every 2 frames and cycles through itself plus its extra frames,
    * e.g. 3 extra frames at frame 10 give 5 % 4 = 1, so the tile after it is shown.
    */
   private void drawTileFrame(Graphics graphics, int column, int row, int screenX, int screenY, int frame) {
      int cell = (row * this.mapWidth + column) * 4;
      int tile = this.tileMap[cell + 2] & 255;
      if(tile == 255) {
         return;
      }

      if(this.tileAnimFrames[tile] > 0) {
         tile += frame / 2 % (this.tileAnimFrames[tile] + 1);
      }

      graphics.setClip(screenX, screenY, 16, 16);
      // The clip shows one tile of the strip, e.g. tile 37 is in image 2 drawn at screenX - 80,
      // putting its sixth tile under the clip.
      graphics.drawImage(this.tileImages[tile / 16], screenX - 16 * (tile % 16), screenY, 20);
   }

   /**
    * Slot 0 is the flight direction and each bird uses three slots: active flag, x and y. While no
    * bird is active, a flock of one or two starts about once in 60 frames; otherwise active birds
    * move 6 pixels per frame with a random 3-pixel sideways twitch and stop once they leave the
    * view.
    */
   private void drawBirds(Graphics graphics) {
      if(this.birdState[1] <= 0 && this.birdState[4] <= 0) {
         if(GameScreen.random.nextInt() % 60 == 0) {
            int count = 1;
            if(GameScreen.random.nextInt() > 0) {
               count = 2;
            }

            this.birdState = new int[7];
            // Directions 0 and 1 fly vertically from top or bottom through the map's horizontal
            // middle; 2 and 3 fly horizontally from the right or left edge through its vertical
            // middle.
            this.birdState[0] = Math.abs(GameScreen.random.nextInt() % 4);

            for(int i = 0; i < count; ++i) {
               this.birdState[1 + 3 * i] = 1;
               if(this.birdState[0] != 0 && this.birdState[0] != 1) {
                  this.birdState[3 + 3 * i] = this.mapHeight * 8 + GameScreen.random.nextInt() % 8;
                  if(this.birdState[0] == 2) {
                     // The second bird starts 10 pixels behind the first.
                     this.birdState[2 + 3 * i] = 16 * this.mapWidth - i * 10;
                  } else {
                     this.birdState[2 + 3 * i] = 0 + i * 10;
                  }
               } else {
                  this.birdState[2 + 3 * i] = this.mapWidth * 8 + GameScreen.random.nextInt() % 8;
                  if(this.birdState[0] == 0) {
                     this.birdState[3 + 3 * i] = 0 + i * 10;
                  } else {
                     this.birdState[3 + 3 * i] = 16 * this.mapHeight - i * 10;
                  }
               }
            }
         }
      } else {
         if(this.birdSprite == null) {
            this.birdSprite = Character.loadResource("66");
         }

         if(this.birdSprite != null) {
            for(int i = 0; i < 2; ++i) {
               if(this.birdState[1 + 3 * i] <= 0) {
                  continue;
               }

               if(this.birdState[0] != 2 && this.birdState[0] != 3) {
                  if(this.birdState[0] == 0) {
                     this.birdState[3 + 3 * i] += 6;
                  } else {
                     this.birdState[3 + 3 * i] -= 6;
                  }

                  if(GameScreen.random.nextInt() % 3 == 0) {
                     if(GameScreen.random.nextInt() > 0) {
                        this.birdState[2 + 3 * i] += 3;
                     } else {
                        this.birdState[2 + 3 * i] -= 3;
                     }
                  }
               } else {
                  if(this.birdState[0] == 2) {
                     this.birdState[2 + 3 * i] -= 6;
                  } else {
                     this.birdState[2 + 3 * i] += 6;
                  }

                  if(GameScreen.random.nextInt() % 3 == 0) {
                     if(GameScreen.random.nextInt() > 0) {
                        this.birdState[3 + 3 * i] += 3;
                     } else {
                        this.birdState[3 + 3 * i] -= 3;
                     }
                  }
               }

               if(this.birdState[3 * i + 2] >= -12 && this.birdState[3 * i + 2] <= this.viewWidth && this.birdState[3 * i + 3] >= 0 && this.birdState[3 * i + 3] <= this.viewHeight) {
                  // The frame is twice the direction plus one, and the animation clock is shifted
                  // by a random -1 to 1 so birds do not move in step.
                  this.birdSprite.draw(graphics, this.birdState[3 * i + 2], this.birdState[3 * i + 3], this.birdState[0] * 2 + 1, GameScreen.frameCount + GameScreen.random.nextInt() % 2);
               } else {
                  this.birdState[3 * i + 1] = 0;
               }
            }
         }
      }

   }

   /**
    * Draws a sprite's body and attachment, not its text. Before GameScreen.ready every sprite is
    * drawn; after that only ids of 1000 and up and the player.
    */
   private void drawSpriteLabel(Graphics graphics, Character actor, int screenX, int screenY) {
      if(!GameScreen.ready || actor.npcId >= 1000 || actor.npcId == this.playerId) {
         if(actor.visible && actor.name != null) {
            // The high nibble of the cell holds its height offset.
            int height = this.tileMap[(actor.column + actor.row * this.mapWidth) * 4] >> 4 & 15;
            // Nibbles 12 to 15 become -3 to 0, e.g. 13 gives -2, so baseY is screenY + 14.
            if(height > 11) {
               height -= 15;
            }

            int baseY = screenY + (12 - height);
            ResourceEntry body = Character.loadResource(actor.name);
            if(body != null) {
               body.drawSprite(graphics, actor, screenX, baseY, GameScreen.frameCount);
            }

            ResourceEntry attachment;
            if(actor.text != null && (attachment = Character.loadResource(actor.text)) != null) {
               // spriteDelay 127 means the attachment shows the sprite's own phase instead of a
               // fixed frame.
               byte frame = actor.spriteDelay == 127 ? actor.animPhase : actor.spriteDelay;
               int attachmentX = screenX + actor.spriteFrame;
               if(GameScreen.mode != 0) {
                  // When labels are shown the attachment moves left by half the label width plus 2
                  // pixels.
                  attachmentX -= actor.widths[0] / 2 + 2;
               }

               attachment.draw(graphics, attachmentX, baseY - actor.spriteStep, frame, GameScreen.frameCount);
            }
         }
      }
   }

   /**
    * Draws the name, and in mode 2 a second line, above the sprite's head, each with a 1-pixel
    * shadow; the name line is centred on the sprite width using widths[0].
    */
   private void drawSpriteText(Graphics graphics, Character actor, int screenX, int screenY) {
      if(GameScreen.ready && actor.npcId < 1000 && actor.npcId != this.playerId) {
         return;
      }

      // Reads as (mode not 3 and not ready) or id of 1000 and up or the player; in mode 0 only the
      // player's label is drawn.
      if(GameScreen.mode != 3 && !GameScreen.ready || actor.npcId >= 1000 || actor.npcId == this.playerId) {
         if(GameScreen.mode == 0 && actor.npcId != this.playerId) {
            return;
         }

         int height = this.tileMap[(actor.column + actor.row * this.mapWidth) * 4] >> 4 & 15;
         if(height > 11) {
            height -= 15;
         }

         this.hoverX = screenX + actor.spriteWidth / 2 - actor.widths[1] / 2;
         int baseY = screenY + (12 - height);
         int textX = screenX + actor.spriteWidth / 2 - actor.widths[0] / 2;
         int textY = baseY - actor.spriteHeight - GameScreen.fontHeight;
         // In mode 2 the second line takes the usual spot, placed from hoverX, and the name moves
         // up one font height.
         if(GameScreen.mode == 2 && actor.options[1] != null) {
            GameScreen.drawText(graphics, this.hoverX + 1, textY + 1, actor.options[1], 0);
            GameScreen.drawText(graphics, this.hoverX, textY, actor.options[1], actor.colors[1]);
            // The shadow is colour 0 unless the text uses palette entry 16711680 or 255, which get
            // a 16777215 shadow instead.
            if(actor.colors[0] != 16711680 && actor.colors[0] != 255) {
               GameScreen.drawText(graphics, textX + 1, textY + 1 - GameScreen.fontHeight, actor.options[0], 0);
            } else {
               GameScreen.drawText(graphics, textX + 1, textY + 1 - GameScreen.fontHeight, actor.options[0], 16777215);
            }

            GameScreen.drawText(graphics, textX, textY - GameScreen.fontHeight, actor.options[0], actor.colors[0]);
            return;
         }

         if(actor.colors[0] != 16711680 && actor.colors[0] != 255) {
            GameScreen.drawText(graphics, textX + 1, textY + 1, actor.options[0], 0);
         } else {
            GameScreen.drawText(graphics, textX + 1, textY + 1, actor.options[0], 16777215);
         }

         GameScreen.drawText(graphics, textX, textY, actor.options[0], actor.colors[0]);
      }
   }

   private byte stepSprite(Character actor) {
      // Positions are in half cells; move one step toward the target.
      if(actor.x < actor.lastX) {
         // Moves one half cell per call, horizontal before vertical, and never past the map edges;
         // the phase records the step direction for setDirFromPhase.
         if(actor.lastX > 0) {
            --actor.lastX;
            actor.column = actor.lastX / 2;
            actor.animPhase = 5;
         }
      } else if(actor.x > actor.lastX) {
         if(actor.lastX < (this.mapWidth - 1) * 2) {
            ++actor.lastX;
            actor.column = actor.lastX / 2;
            actor.animPhase = 7;
         }
      } else if(actor.y < actor.lastY) {
         if(actor.lastY > 0) {
            --actor.lastY;
            actor.row = actor.lastY / 2;
            actor.animPhase = 3;
         }
      } else if(actor.y > actor.lastY && actor.lastY < (this.mapHeight - 1) * 2) {
         ++actor.lastY;
         actor.row = actor.lastY / 2;
         actor.animPhase = 1;
      }

      int trigger;
      // On reaching a whole cell, a trigger from 1000 to 1999 there is sent to the server as "t l
      // <value>"; with direction 0 findTriggerAt returns only values from 1001 to 3999.
      if(actor.lastX % 2 == 0 && actor.lastY % 2 == 0 && (trigger = this.findTriggerAt(actor.lastX, actor.lastY, 0)) > 999 && trigger < 2000) {
         GameScreen.sendCommand(new StringBuffer().append("t l ").append(trigger).toString());
      }

      return (byte)2;
   }

   /**
    * Snaps the sprite so position and target match, which stops any walk, and drops its queued
    * steps.
    */
   private static byte placeSprite(Character actor, int column, int row) {
      actor.column = column;
      actor.row = row;
      actor.x = column * 2;
      actor.y = row * 2;
      actor.lastX = actor.x;
      actor.lastY = actor.y;
      if(actor.script != null) {
         actor.script = null;
      }

      return (byte)1;
   }

   /**
    * Removes only the first sprite with that id; the spawn count goes down only for ids below
    * 1000.
    */
   private void removeSprite(int id) {
      int i = 0;

      while(i < this.sprites.size()) {
         Character actor = (Character)this.sprites.elementAt(i);
         if(actor.npcId != id) {
            ++i;
         } else {
            this.sprites.removeElementAt(i);
            if(actor.npcId < 1000) {
               --this.spawnCount;
               return;
            }
            break;
         }
      }

   }

   /**
    * Keeps the view inside the map, e.g. 20 columns and a 176-pixel view allow viewX from 0 to
    * 144; when the view is as wide as the map, the only value is 0.
    */
   private void clampView(int left, int top) {
      this.viewX = left;
      this.viewY = top;
      if(this.viewX < 0) {
         this.viewX = 0;
      } else if(this.viewX > this.mapWidth * 16 - this.viewWidth) {
         this.viewX = this.mapWidth * 16 - this.viewWidth;
      }

      if(this.viewY < 0) {
         this.viewY = 0;
      } else {
         if(this.viewY > this.mapHeight * 16 - this.viewHeight) {
            this.viewY = this.mapHeight * 16 - this.viewHeight;
         }

      }
   }

   /**
    * Also false before any map is parsed, so cell edits that arrive early are dropped.
    */
   private boolean isInsideMap(int column, int row) {
      return this.tileMap != null && column >= 0 && column < this.mapWidth && row >= 0 && row < this.mapHeight;
   }

   /**
    * Centres on the sprite's cell, renders the whole view again, and sets lastView to the new
    * position so drawTileLayer does not treat it as a scroll.
    */
   private void centerViewOn(Character actor) {
      this.clampView(actor.column * 16 - this.viewWidth / 2, actor.row * 16 - this.viewHeight / 2);
      this.buildMapBuffer(this.viewX, this.viewY);
      this.lastViewX = this.viewX;
      this.lastViewY = this.viewY;
   }

   /**
    * Searches from the end, so of two sprites with the same id the one added last is returned.
    */
   private Character findSprite(int id) {
      for(int i = this.sprites.size() - 1; i >= 0; --i) {
         Character actor = (Character)this.sprites.elementAt(i);
         if(actor.npcId == id) {
            return actor;
         }
      }

      return null;
   }

   /**
    * Coordinates are half cells. Unless a coordinate is odd with both above 2, the first sprite
    * with id 1000 or more on that cell pauses input and either queues its menu text or sends "o 1
    * <id>". Returns whether such a sprite was found.
    */
   public final boolean interactAt(int x, int y) {
      if(x % 2 != 1 && y % 2 != 1 || x <= 2 || y <= 2) {
         for(int i = 0; i < this.sprites.size(); ++i) {
            Character actor = (Character)this.sprites.elementAt(i);
            if(actor.column == x / 2 && actor.row == y / 2 && actor.npcId >= 1000) {
               String menu = actor.menuText();
               GameScreen.paused = true;
               if(menu != null) {
                  GameScreen.messages.addElement(menu);
               } else {
                  GameScreen.sendCommand(new StringBuffer().append("o 1 ").append(actor.npcId).toString());
                  GameScreen.animPhase = 1;
               }

               return true;
            }
         }

         return false;
      } else {
         return false;
      }
   }

   public final int findTriggerAt(int x, int y, int direction) {
      // Same alignment rule as interactAt: off-cell positions away from the first cells have no
      // trigger.
      if((x % 2 == 1 || y % 2 == 1) && x > 2 && y > 2) {
         return 0;
      } else {
         int column = x / 2;
         int row = y / 2;

         for(int i = 0; i < this.triggerTable.length / 4; ++i) {
            if(this.triggerTable[i * 4] == column && this.triggerTable[i * 4 + 1] == row) {
               // Values 1001 to 3999 are returned for any direction; 4000 to 19999 only when the
               // direction matches its band, e.g. 9000 only for direction 2, and 4000 to 4999
               // never. A value that does not match lets the scan go on through the rest of the
               // table.
               short value = (short)((this.triggerTable[i * 4 + 2] & 255) + ((this.triggerTable[i * 4 + 3] & 255) << 8));
               if(value > 1000 && value < 4000) {
                  return value;
               }

               if(value >= 4000 && value < 20000) {
                  if(direction == 5 && value >= 12000) {
                     return value;
                  }

                  if(direction == 2 && value >= 8000 && value < 12000) {
                     return value;
                  }

                  if(direction == 6 && value >= 6000 && value < 8000) {
                     return value;
                  }

                  if(direction == 1 && value >= 5000 && value < 6000) {
                     return value;
                  }
               }
            }
         }

         return 0;
      }
   }

   // A byte below 127 is the value itself; 127 is followed by a little-endian 16-bit value.
   private int readVarInt(byte[] data, int offset) {
      // E.g. bytes 127, 52, 18 give 18 * 256 + 52 = 4660. A byte of 128 or more is negative as a
      // signed byte, so -1 is returned and readPos is left where it was.
      if(data[offset] == 127) {
         this.readPos = offset + 3;
         return ((data[offset + 2] & 255) << 8) + (data[offset + 1] & 255);
      } else if(data[offset] < 127) {
         this.readPos = offset + 1;
         return data[offset];
      } else {
         return -1;
      }
   }

   private String readString(byte[] data, int offset) {
      try {
         // The length byte is the string length plus 128 and counts itself, e.g. 0x85 gives 4 text
         // bytes; readPos ends one byte past the text. Any exception, such as a length under 1,
         // gives "" with readPos unchanged.
         int length = (data[offset] & 255) - 128;
         byte[] bytes = new byte[length - 1];
         System.arraycopy(data, offset + 1, bytes, 0, length - 1);
         this.readPos = offset + length + 1;
         return new String(bytes, "UTF-8");
      } catch (Exception e) {
         return "";
      }
   }

   private static int palette(int index) {
      // Eight colours chosen by index modulo 8, so index 9 gives the second entry.
      int[] colors = new int[]{16777215, 16776960, 65535, 65280, 16711935, 12632256, 16711680, 255};
      return colors[index % 8];
   }

   /**
    * Selection sort in place by lastY, smallest first, used for painter's order in paint.
    */
   private static void sortSprites(Vector list) {
      int size = list.size();

      for(int i = 0; i < size - 1; ++i) {
         int current = i;
         int lowest = i;
         Character lowestActor = (Character)list.elementAt(current);

         for(int j = i + 1; j < size; ++j) {
            Character candidate = (Character)list.elementAt(j);
            if(lowestActor.lastY > candidate.lastY) {
               lowestActor = candidate;
               lowest = j;
            }
         }

         if(current != lowest) {
            Character swapped = (Character)list.elementAt(current);
            list.setElementAt(lowestActor, current);
            list.setElementAt(swapped, lowest);
         }
      }

   }

   /**
    * Keys -7 and 49 quit the game. Other keys run one step of a state machine: count down the
    * message timer and the pause timer, let key -6 or 48 send "~income", wait for the dice to
    * reach frame 24, then walk the hero, claim an award, pause six ticks, or roll again. A result
    * of 1 means a request was sent, and the machine idles until "<r>fu4" resets it.
    */
   private void fuwengTick(int key) {
      if(key != -7 && key != 49) {
         // index is set to 20 by "<r>fu2"; when it runs out, effects clear and the state moves on
         // as if the dice were done, with result 2.
         if(this.fuwengState.index > 0) {
            --this.fuwengState.index;
            if(this.fuwengState.index == 0) {
               GameScreen.hud.effectSprites.removeAllElements();
               GameScreen.hud.fuwengBlocking = false;
               this.fuwengState.frame = 24;
               this.fuwengState.result = 2;
            }
         }

         if(this.fuwengState.total > 0) {
            --this.fuwengState.total;
            return;
         }

         if(this.fuwengState.result == 1) {
            return;
         }

         if(key == -6 || key == 48) {
            GameScreen.sendCommand("~income");
            this.fuwengState.result = 1;
         }

         if(this.fuwengState.frame < 24) {
            return;
         }

         if(this.hero != null && this.hero.lastX % 2 == 0 && this.hero.lastY % 2 == 0) {
            int cellValue = 0;

            // Looks up the trigger value of the hero's cell, which holds the step choices and any
            // award bits.
            for(int i = 0; i < this.triggerTable.length; i += 4) {
               if(this.hero.column == this.triggerTable[i] && this.hero.row == this.triggerTable[i + 1]) {
                  cellValue = (this.triggerTable[i + 2] & 255) + ((this.triggerTable[i + 3] & 255) << 8);
                  break;
               }
            }

            // Each step waits until the hero's script is empty; DiceView.firstSetBitValue then
            // picks a step from the cell value with a random start of 0 to 3. If none comes back,
            // the hero goes back to the start cell and the remaining steps are dropped.
            if(this.fuwengState.pendingSteps > 0) {
               if(this.hero.script == null) {
                  this.hero.script = "";
               }

               if(this.hero.script.length() > 0) {
                  return;
               }

               int step;
               if((step = DiceView.firstSetBitValue(cellValue, Math.abs(GameScreen.random.nextInt() % 4))) > 0) {
                  this.hero.script = new StringBuffer().append(this.hero.script).append(step).toString();
                  --this.fuwengState.pendingSteps;
                  return;
               }

               placeSprite(this.hero, this.fuwengState.startColumn, this.fuwengState.startRow);
               this.fuwengState.pendingSteps = 0;
               return;
            }

            // A cell with any of bits 4 to 7 set claims an award once per roll by sending the cell
            // value.
            if((cellValue & 240) > 0 && this.fuwengState.result < 2) {
               if(this.fuwengState.result == 0) {
                  GameScreen.sendCommand(new StringBuffer().append("~award ").append(cellValue).toString());
                  this.fuwengState.result = 1;
               }

               return;
            }

            // total -1 marks a finished walk, which becomes a 6-tick pause before the next roll.
            if(this.fuwengState.total == -1) {
               this.fuwengState.total = 6;
               return;
            }

            this.fuwengState.result = 0;
            // Rolls 1 to 6 steps and restarts the dice at the top centre of the view, spinning one
            // way or the other depending on the frame count.
            this.fuwengState.faceCount = 1 + Math.abs(GameScreen.random.nextInt() % 6);
            this.fuwengState.frame = 0;
            this.fuwengState.posX = this.viewWidth / 2;
            this.fuwengState.posY = 20;
            this.fuwengState.pendingSteps = this.fuwengState.faceCount;
            this.fuwengState.speed = GameScreen.frameCount % 4 < 2 ? -2 : 2;
            this.fuwengState.total = -1;
         }

         return;
      }

      GameScreen.sendCommand("~quitfuweng");
      this.fuwengState.result = 1;
   }

   /**
    * The character at index 5 picks the action: '0' starts the game with "player,column,row" from
    * index 7 and puts the hero on the start cell; '1' ends it; '2' and '3' queue the text from
    * index 7 as a message, and '2' also starts the 20-tick timer; '4' clears the waiting result.
    * Other characters are ignored.
    */
   private void handleFuwengCommand(String command) {
      char mode = command.charAt(5);
      if(mode == '0') {
         GameScreen.hud.fuwengActive = true;
         this.fuwengState = new DiceView();
         // frame -1 and total -1 make the first fuwengTick roll straight away once frame reaches
         // 24.
         this.fuwengState.frame = -1;
         this.fuwengState.total = -1;
         GameScreen.instance.initTokenizer(command, 7, ",");
         int index = 0;
         String token;

         while((token = GameScreen.instance.nextToken()) != null) {
            if(index == 0) {
               this.playerId = (short)Integer.parseInt(token);
            } else if(index == 1) {
               this.fuwengState.startColumn = Integer.parseInt(token);
            } else {
               this.fuwengState.startRow = Integer.parseInt(token);
               break;
            }

            ++index;
         }

         if(this.hero == null) {
            this.hero = this.findSprite(this.playerId);
         }

         if(this.hero != null) {
            this.hero.column = this.fuwengState.startColumn;
            this.hero.row = this.fuwengState.startRow;
            this.hero.lastX = 2 * this.hero.column;
            this.hero.lastY = 2 * this.hero.row;
            this.hero.x = this.hero.lastX;
            this.hero.y = this.hero.lastY;
            this.centerViewOn(this.hero);
         }
      } else if(mode == '1') {
         GameScreen.hud.fuwengActive = false;
         this.fuwengState = null;
      } else if(mode != '2' && mode != '3') {
         if(mode == '4') {
            this.fuwengState.result = 0;
         }
      } else {
         GameScreen.hud.effectSprites.removeAllElements();
         GameScreen.hud.fuwengBlocking = false;
         GameScreen.messages.addElement(command.substring(7));
         if(mode == '2') {
            this.fuwengState.index = 20;
         }
      }

   }
}
