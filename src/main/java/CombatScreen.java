/*
 * Draws a battle scene and runs its turn menu, both driven by server command strings.
 * processMessages passes each queued string to handleCommand, which adds Characters to persons
 * from "<r>person", queues ActionEvents from "<r>act", and opens the menu or target selection.
 * paint counts down the menu delay and turn timer, then draws the background, the persons with
 * their bars, the due events and the floating effects. handleKey moves menuCursor, or moves
 * targetIndex through findPerson, and sends the chosen action with GameScreen.sendCommand. A walk
 * or follow command swaps GameScreen.currentScreen for a MapScreen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 战斗场景 Renderable 实现
public final class CombatScreen implements Renderable {
   /**
    * Battle area size, capped by the constructor at 176 by 208; every layout position below is
    * computed from it.
    */
   public int width;
   public int height;
   public Image background;
   /**
    * Paint frames left before the menu reopens; kind-57 events set it to 6, and -1 means nothing
    * is pending.
    */
   public byte delayFrames;
   /**
    * Characters in the order their "<r>person" commands arrived; targetIndex indexes this list.
    */
   public Vector persons;
   /**
    * ActionEvents queued by "<r>act", played in order by paint once their startFrame has been
    * reached.
    */
   public Vector pendingActions;
   public SpriteSheet spriteSheet;
   /**
    * Turn timer shown while non-negative; paint decrements it on every seventh frame and clears
    * the target selection when it drops below zero.
    */
   public int countdown;
   /**
    * Menu row 0 to 3 (attack, bag, skills, escape, or the pet versions); -1 hides the menu.
    */
   public byte menuCursor;
   public boolean showBars;
   /**
    * Single digit from "<r>ownpet"; while it is above zero, toggleMode follows the player's action
    * with a pet turn.
    */
   public int petCount;
   /**
    * Lists handed to hud.showList; each is null when its command carried no text.
    */
   public String skillName;
   public String petSkillName;
   public String itemName;
   /**
    * Creation time, passed to KillTimer.scheduleKill when the scene is left.
    */
   private long startTime;
   /**
    * Set by "<r>endfight"; stops a kind-57 event from reopening the menu or resending skill
    * actions.
    */
   public boolean fightEnded;
   /**
    * npcId that filter 5 of matchesPerson looks for.
    */
   public int slot;
   /**
    * Floating text effects; paint removes each one once its draw call returns true.
    */
   public Vector effects;
   /**
    * findPerson filter in use while a target is being chosen; -1 means no target selection.
    */
   public byte selectedAction;
   public byte targetIndex;
   /**
    * Text sent in front of the chosen target's npcId; for example, "attack " with npcId 12 sends
    * "attack 12".
    */
   public String actionPrefix;
   /**
    * True while the menu and target choice act for the pet instead of the player.
    */
   public boolean petMode;

   public CombatScreen() {
      this.startTime = System.currentTimeMillis();
      // A 240-pixel-wide screen gives a width of 176; a 128-pixel screen keeps 128.
      this.width = GameScreen.screenWidth > 176?176:GameScreen.screenWidth;
      this.height = GameScreen.screenHeight > 208?208:GameScreen.screenHeight;
      this.persons = new Vector();
      this.pendingActions = new Vector();
      this.effects = new Vector();
      this.selectedAction = -1;
      // Clears and disables the HUD's action lines so the map view's state does not show during
      // the battle.
      GameScreen.hud.lines.removeAllElements();
      GameScreen.hud.actionCount = 0;
      GameScreen.hud.enabled = false;
   }

   /**
    * Digits 1, 3, 7 and 9 act at any time; other keys drive the menu or target selection only
    * while GameScreen.autoFighting is false. Always returns -1000.
    */
   public final int handleKey(int keyCode) {
      // -1000 stands for no key; it is passed straight back.
      if(keyCode == -1000) {
         return -1000;
      } else {
         // Maps the key codes of '0' to '9' onto 0 to 9; any other key gives a value outside that
         // range and falls through to the menu branches.
         int digit = keyCode - 48;
         int gameKey = GameScreen.mapKeyCode(keyCode);
         // Read before the digit-9 branch flips the flag, so the rest of this call uses the state
         // from the moment the key was pressed.
         boolean autoFighting = GameScreen.autoFighting;
         if(digit == 1) {
            GameScreen.sendCommand("\u001cf" + String.valueOf(digit));
         } else {
            int commaIndex;
            if(digit == 7) {
               // Sends what follows the first comma of labels[0] (list.dat's first label); with no
               // comma indexOf gives -1 and the whole label is sent.
               commaIndex = GameScreen.labels[0].indexOf(44);
               GameScreen.sendCommand("\u001c" + GameScreen.labels[0].substring(commaIndex + 1));
            } else if(digit == 3) {
               GameScreen.sendCommand("f3");
            } else if(digit == 9) {
               GameScreen.sendCommand("f9");
               // Flipped locally right after sending; a later "<r>auto" command from the server
               // sets it again explicitly.
               GameScreen.autoFighting = !GameScreen.autoFighting;
               GameScreen.hud.showNotice("<msg>\u6b63\u5728" + (GameScreen.autoFighting?"\u6253\u5f00":"\u5173\u95ed") + "\u81ea\u52a8\u6218\u6597\uff0c\u8bf7\u7b49\u5f85");
               // Hides the menu; it comes back on the next "<r>fight" or "<r>fmenu".
               if(!GameScreen.autoFighting) {
                  this.menuCursor = -1;
                  this.showBars = false;
               }
            } else if(this.menuCursor >= 0 && !autoFighting) {
               // The cursor wraps, so moving back from row 0 goes to row 3 and moving forward from
               // row 3 goes to row 0.
               if(gameKey == 1) {
                  --this.menuCursor;
                  if(this.menuCursor < 0) {
                     this.menuCursor = 3;
                  }
               } else if(gameKey == 6) {
                  ++this.menuCursor;
                  if(this.menuCursor > 3) {
                     this.menuCursor = 0;
                  }
               } else if(gameKey == 8 || keyCode == -6) {
                  if(this.petMode) {
                     if(this.menuCursor == 0) {
                        this.selectedAction = 1;
                        this.showBars = true;
                        // With targetIndex 0, the forward scan checks index 1 onward and reaches
                        // index 0 last.
                        this.targetIndex = 0;
                        this.actionPrefix = "peta ";
                        this.findPerson(this.selectedAction, true);
                     } else if(this.menuCursor == 1) {
                        GameScreen.hud.showNotice("<pmg(g:z)>\u5ba0\u7269\u8bd5\u56fe\u4f7f\u7528\u4f60\u7684\u9053\u5177\uff0c\u4f46\u662f\u6ca1\u6cd5\u6253\u5f00\u884c\u56ca");
                     } else if(this.menuCursor == 2) {
                        if(this.petSkillName == null) {
                           GameScreen.hud.showNotice("<pmg(g:z)>\u4f60\u7684\u5ba0\u7269\u8fd8\u6ca1\u6709\u5b66\u4f1a\u4efb\u4f55\u6280\u80fd\u3002");
                        } else {
                           GameScreen.hud.showList(this.petSkillName, true);
                        }
                     } else {
                        // Pet row 3 hands the turn back with "pete" and leaves pet mode.
                        GameScreen.sendCommand("pete");
                        GameScreen.animPhase = 1;
                        this.petMode = false;
                     }

                     // Every pet row closes the menu; only row 0 then opens target selection.
                     this.menuCursor = -1;
                  } else if(this.menuCursor == 0) {
                     this.selectedAction = 1;
                     this.showBars = true;
                     this.targetIndex = 0;
                     this.actionPrefix = "attack ";
                     this.findPerson(this.selectedAction, true);
                     this.menuCursor = -1;
                  } else if(this.menuCursor == 1) {
                     if(this.itemName == null) {
                        GameScreen.hud.showNotice("<pmg(g:z)>\u4f60\u67e5\u770b\u4e86\u884c\u56ca\uff0c\u5374\u53d1\u73b0\u91cc\u9762\u6ca1\u6709\u4ec0\u4e48\u597d\u7528\u7684\u4e1c\u897f\u3002");
                     } else {
                        GameScreen.hud.showList(this.itemName, true);
                     }

                     this.menuCursor = -1;
                  } else if(this.menuCursor == 2) {
                     if(this.skillName == null) {
                        GameScreen.hud.showNotice("<pmg(g:z)>\u4f60\u8fd8\u6ca1\u6709\u5b66\u4f1a\u4efb\u4f55\u6280\u80fd\u3002");
                     } else {
                        GameScreen.hud.showList(this.skillName, true);
                     }

                     this.menuCursor = -1;
                  } else {
                     GameScreen.sendCommand("escape");
                     // With no pet, the turn ends here; otherwise toggleMode opens the pet menu at
                     // row 0.
                     if(this.petCount == 0) {
                        GameScreen.animPhase = 1;
                     }

                     this.toggleMode();
                  }

                  // Saves a menu-reopen command on GameScreen.commandStack so that the back key in
                  // target selection can restore the menu.
                  GameScreen.pushByPriority("<r>fmenu", 'a');
               }
            } else if(this.selectedAction >= 0 && !autoFighting) {
               if(gameKey != 8 && keyCode != -6) {
                  if(gameKey == 1) {
                     this.findPerson(this.selectedAction, false);
                  } else if(gameKey == 6) {
                     this.findPerson(this.selectedAction, true);
                  } else if(keyCode == -7) {
                     this.showBars = false;
                     this.clearSelection();
                     GameScreen.messages.addElement(GameScreen.commandStack.peek());
                     this.actionPrefix = "";
                  }
               } else {
                  // Confirming sends the prefix plus the highlighted person's npcId; for example,
                  // "peta " and npcId 7 send "peta 7".
                  Character target = (Character)this.persons.elementAt(this.targetIndex);
                  GameScreen.sendCommand(this.actionPrefix + target.npcId);
                  if(this.petMode) {
                     GameScreen.animPhase = 1;
                  }

                  this.clearSelection();
                  this.showBars = false;
                  // Drops the saved "<r>fmenu" because the action is committed and cannot be
                  // undone.
                  GameScreen.commandStack.removeAllElements();
                  // After the player's action this opens the pet menu when a pet exists; after the
                  // pet's action it returns to player mode.
                  this.toggleMode();
               }
            }
         }

         return -1000;
      }
   }

   // 依次处理队列中的指令；返回负值时立即中止
   public final byte processMessages(Vector commands) {
      // Entries are handled in place, so index moves on only when an entry is left in the queue.
      int index = 0;

      while(true) {
         if(index < commands.size()) {
            Object entry = commands.elementAt(index);
            byte result = 0;
            // Array entries count as unhandled and stay queued.
            if(!entry.getClass().isArray()) {
               result = this.handleCommand((String)entry);
            }

            if(result != 0) {
               // An entry is removed only when it was handled; a -2 result leaves the walk or
               // follow command queued after the screen switch, and the loop then returns.
               if(commands.size() > index && result != -2) {
                  commands.removeElementAt(index);
               }

               if(result < 0) {
                  return result;
               }
               // The index is not advanced because removal shifts the next entry into the same
               // slot.
               continue;
            }

            ++index;
            continue;
         }

         // Entries that returned 0, such as "<r>endfight", remain in the queue.
         return 0;
      }
   }

   public final void paint(Graphics graphics) {
      // The delay only counts down while auto fighting is off. Starting from 6, the menu opens
      // with a 25-tick timer on the sixth paint, and -1 stops it from reopening.
      if(this.delayFrames > 0 && !GameScreen.autoFighting) {
         --this.delayFrames;
         if(this.delayFrames == 0) {
            this.menuCursor = 0;
            this.countdown = 25;
            this.showBars = true;
            this.delayFrames = -1;
         }
      }

      // Limits drawing to the battle area, which can be smaller than the screen.
      graphics.setClip(0, 0, this.width, this.height);
      // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the image's top-left corner sits at 0,0.
      graphics.drawImage(this.background, 0, 0, 20);
      this.drawPersons(graphics, this.persons);
      int actionCount = this.pendingActions.size();
      // One result per event: 0 keeps it, 1 removes it, and 2 clears the whole queue.
      byte[] results = new byte[actionCount];

      ActionEvent event;
      // Playing stops at the first event that is not yet due, so later events wait behind it.
      for(int i = 0; i < actionCount && (event = (ActionEvent)this.pendingActions.elementAt(i)).startFrame <= GameScreen.frameCount; ++i) {
         results[i] = this.playEvent(graphics, event);
      }

      // Walks backwards so removals do not shift entries that are still to be checked.
      for(int i = actionCount - 1; i >= 0; --i) {
         if(results[i] != 0) {
            if(results[i] == 2) {
               this.pendingActions.removeAllElements();
               break;
            }

            this.pendingActions.removeElementAt(i);
         }
      }

      for(int i = this.effects.size() - 1; i >= 0; --i) {
         Effect effect = (Effect)this.effects.elementAt(i);
         if(effect.draw(graphics, GameScreen.frameCount)) {
            this.effects.removeElementAt(i);
         }
      }

      // Counting down from 25 to -1 takes 26 decrements, about 182 frames at one decrement every
      // seven frames.
      if(this.countdown >= 0) {
         GameScreen.instance.drawClock(graphics, this.width / 2 - 17, this.height - 16, GameScreen.frameCount % 4);
         GameScreen.instance.drawNumber(graphics, this.width / 2, this.height - 13, String.valueOf(this.countdown), 0);
         if(GameScreen.frameCount % 7 == 0) {
            --this.countdown;
         }

         // A timeout ends target selection, but menuCursor is left unchanged.
         if(this.countdown < 0) {
            this.clearSelection();
         }
      }

      // The selection marker sits 23 pixels lower per row; row 2 is drawn at height/2 + 10.
      if(this.menuCursor >= 0 && this.menuCursor < 4 && !GameScreen.autoFighting) {
         GameScreen.instance.drawMenuFrame(graphics, this.width / 2 - 40, this.height / 2 - 64);
         GameScreen.instance.drawSignal(graphics, this.width / 2 - 30, this.height / 2 - 36 + 23 * this.menuCursor, 1);
         GameScreen.instance.drawCommandBar(graphics, "\u786e\u5b9a", (String)null, false);
         if(this.petMode) {
            GameScreen.drawText(graphics, 0, 0, "\u9009\u62e9\u5ba0\u7269\u7684\u52a8\u4f5c", 16777215);
         }
      }

      if(this.selectedAction >= 0) {
         GameScreen.instance.drawCommandBar(graphics, "\u786e\u5b9a", "\u8fd4\u56de", false);
      }

   }

   // 处理一条服务器指令：1 已处理，0 未处理，-2 已切换到地图场景
   private byte handleCommand(String command) {
      // An incoming action ends the input phase: the menu, timer and bars are hidden and the event
      // is timed from the current frame.
      if(command.startsWith("<r>act")) {
         this.showBars = false;
         GameScreen.animPhase = -1;
         this.menuCursor = -1;
         this.countdown = -1;
         ActionEvent event;
         (event = new ActionEvent()).parse(command, GameScreen.frameCount);
         this.pendingActions.addElement(event);
         if(this.selectedAction != -1) {
            this.clearSelection();
         }

         return 1;
      } else if(command.equals("<r>fight")) {
         // Skill actions picked in SkillMenu are sent as soon as a new turn starts.
         if(SkillMenu.useSkill || SkillMenu.usePetSkill) {
            SkillMenu.sendActions();
         }

         this.countdown = 25;
         if(!GameScreen.autoFighting) {
            this.menuCursor = 0;
            this.showBars = true;
         }

         return 1;
      } else if(command.startsWith("<r>fmenu")) {
         if(!GameScreen.autoFighting) {
            this.menuCursor = 0;
            this.showBars = true;
         }

         // A fresh menu drops any saved back-navigation command.
         GameScreen.commandStack.removeAllElements();
         return 1;
      } else if(command.startsWith("<r>select")) {
         // Index 9 is the character right after "<r>select", and the text starts at index 11;
         // "<r>select1 attack" gives action 1 and prefix "attack ".
         this.selectedAction = (byte)(command.charAt(9) - 48);
         // Actions 2 and 3 need no target, so their text is sent at once.
         if(this.selectedAction != 2 && this.selectedAction != 3) {
            this.actionPrefix = command.substring(11) + " ";
            this.showBars = true;
            this.targetIndex = 0;
            // If no person matches the filter, the menu returns at row 0 with a message.
            if(this.findPerson(this.selectedAction, true) == null) {
               this.menuCursor = 0;
               this.actionPrefix = null;
               GameScreen.messages.addElement("<pmg>\u6ca1\u6709\u5408\u9002\u7684\u5bf9\u8c61");
            }
         } else {
            GameScreen.sendCommand(command.substring(11));
            this.toggleMode();
         }

         return 1;
      } else if(command.startsWith("<r>step")) {
         Character stepper;
         // The id starts at index 8, after "<r>step" and a separator. The person moves 16 px from
         // home toward the middle: the multiplier is +1 for spriteTimer 0 and -1 for spriteTimer
         // 1.
         if((stepper = this.findPersonById(Integer.parseInt(command.substring(8)))) != null) {
            stepper.lastX = stepper.column + 16 * (stepper.spriteTimer * -2 + 1);
         }

         return 1;
      } else if(command.startsWith("<r>lm")) {
         // Reads an id, then two values stored in pixelX and pixelY; drawPersons turns these into
         // the lengths of the two bars.
         GameScreen.instance.initTokenizer(command, 6, ",");
         Character person;
         if((person = this.findPersonById(Integer.parseInt(GameScreen.instance.nextToken()))) != null) {
            person.pixelX = Integer.parseInt(GameScreen.instance.nextToken());
            person.pixelY = Integer.parseInt(GameScreen.instance.nextToken());
         }

         return 1;
      } else if(command.startsWith("<r>auto")) {
         // Index 8 is the flag after "<r>auto" and its separator; '1' turns auto fighting on and
         // also cancels the menu and the target choice.
         if(command.charAt(8) == '1') {
            GameScreen.autoFighting = true;
            GameScreen.hud.showNotice("<msg>\u5f00\u59cb\u81ea\u52a8\u6218\u6597");
            this.menuCursor = -1;
            this.selectedAction = -1;
         } else {
            GameScreen.autoFighting = false;
            GameScreen.hud.showNotice("<msg>\u81ea\u52a8\u6218\u6597\u5df2\u7ecf\u5173\u95ed");
         }

         return 1;
      } else if(!command.startsWith("<r>walk") && !command.startsWith("<r>follow")) {
         if(command.startsWith("<r>person")) {
            this.persons.addElement(this.parsePerson(command));
            return 1;
         } else if(command.startsWith("<r>skill")) {
            // "<r>skill" is 8 characters; a length below 10 means nothing follows the separator,
            // so skillName becomes null.
            if(command.length() < 10) {
               this.skillName = null;
            } else {
               this.skillName = command.substring(9);
            }

            return 1;
         } else if(command.startsWith("<r>item")) {
            // The same rule with the 7-character "<r>item": text starts at index 8.
            if(command.length() < 9) {
               this.itemName = null;
            } else {
               this.itemName = command.substring(8);
            }

            return 1;
         } else if(command.startsWith("<r>ownpet")) {
            // Reads the single digit right after "<r>ownpet", giving 0 to 9 for digit characters.
            this.petCount = command.charAt(9) - 48;
            return 1;
         } else if(command.startsWith("<r>pets")) {
            if(command.length() < 8) {
               this.petSkillName = null;
            } else {
               // The text is taken from directly after "<r>pets", with no separator skipped.
               this.petSkillName = command.substring(7);
            }

            return 1;
         } else {
            // Marked but returns 0, so processMessages leaves the command queued.
            if(command.startsWith("<r>endfight")) {
               this.fightEnded = true;
            }

            return 0;
         }
      } else {
         if(SkillMenu.actionMode) {
            // The screen's creation time is passed on when actionMode is set.
            KillTimer.scheduleKill(this.startTime);
         }

         // The new MapScreen replaces this scene, and the -2 result makes processMessages stop.
         GameScreen.currentScreen = new MapScreen();
         System.gc();
         return -2;
      }
   }

   /**
    * Alternates turns: pet mode switches back to player mode; player mode with pets opens the pet
    * menu at row 0; otherwise animPhase is set to 1.
    */
   private void toggleMode() {
      if(this.petMode) {
         this.petMode = false;
      } else if(this.petCount > 0) {
         this.petMode = true;
         this.actionPrefix = null;
         this.menuCursor = 0;
      } else {
         GameScreen.animPhase = 1;
      }

   }

   /**
    * Characters 10 to 12 give the side ('0' places the person on the left), the row count and the
    * row index. Comma-separated tokens from index 15 give the label, resource name, npcId, the two
    * bar values and the attacking flag.
    */
   private Character parsePerson(String command) {
      Character person;
      (person = new Character()).visible = true;
      GameScreen.instance.initTokenizer(command, 15, ",");
      person.options[0] = GameScreen.instance.nextToken();
      person.widths[0] = GameScreen.font.stringWidth(person.options[0]);
      person.name = GameScreen.instance.nextToken();
      person.npcId = (short)Integer.parseInt(GameScreen.instance.nextToken());
      person.pixelX = Integer.parseInt(GameScreen.instance.nextToken());
      person.pixelY = Integer.parseInt(GameScreen.instance.nextToken());
      person.attacking = "1".equals(GameScreen.instance.nextToken());
      person.colors[0] = 16777215;
      // A label starting with ':' marks a moving person; the colon is dropped from the shown
      // label.
      if(person.options[0].startsWith(":")) {
         person.options[0] = person.options[0].substring(1);
         person.moving = true;
      }

      int rowIndex = command.charAt(12) - 48;
      int rowCount = command.charAt(11) - 48;
      if(command.charAt(10) == '0') {
         person.spriteTimer = 0;
         person.animPhase = 6;
         person.column = 42;
         // Rows split the height evenly; with height 208, row count 3 and index 2, the row is 52 *
         // 2 = 104, and a moving person is pushed 26 lower to 130.
         person.row = this.height / (rowCount + 1) * rowIndex;
         if(person.moving) {
            person.column += 20;
            person.row += this.height / (rowCount + 1) / 2;
         }
      } else {
         person.spriteTimer = 1;
         person.animPhase = 4;
         // The right side's home column is 52 px in from the edge; for width 176 that is 124. A
         // moving person is shifted 20 px toward the middle.
         person.column = this.width - 52;
         person.row = this.height / (rowCount + 1) * rowIndex;
         if(person.moving) {
            person.column -= 20;
            person.row += this.height / (rowCount + 1) / 2;
         }
      }

      // lastX and lastY are the drawn position that events animate; column and row stay as the
      // home spot that events return to.
      person.lastX = person.column;
      person.lastY = person.row;
      return person;
   }

   /**
    * Draws each visible person's sprite, an attacking marker, the two bars when showBars is set,
    * the target marker and the name label.
    */
   private void drawPersons(Graphics graphics, Vector list) {
      for(int i = 0; i < list.size(); ++i) {
         Character person;
         int x = (person = (Character)list.elementAt(i)).lastX;
         int y = person.lastY + 4;
         if(person.visible) {
            ResourceEntry resource = null;
            if(person.name != null) {
               resource = Character.loadResource(person.name);
            }

            // A person with no loadable resource ends the loop, so the people after it in the list
            // are not drawn this frame.
            if(resource == null) {
               return;
            }

            resource.drawSprite(graphics, person, x, y, GameScreen.frameCount);
            if(person.attacking) {
               GameScreen.instance.drawClock(graphics, x, y - 16, 4);
            }

            // The bars sit to the right of left-side sprites and to the left of right-side ones.
            if(person.spriteTimer == 0) {
               x += person.spriteWidth - 8;
            } else {
               x -= person.spriteWidth / 2 + 12;
            }

            int barY = y - person.spriteHeight / 2;
            int markerY;
            if(this.showBars) {
               // Right-side bars are drawn 6 px lower; the offset is undone afterwards so the
               // target marker uses the same base height on both sides.
               if(person.spriteTimer != 0) {
                  barY += 6;
               }

               graphics.setClip(x, barY, 20, 4);
               graphics.setColor(16777215);
               graphics.fillRect(x, barY, 20, 4);
               graphics.setColor(16711680);
               if(person.spriteTimer == 0) {
                  // Bar length is (value + 4) / 5, so a value of 100 fills all 20 px and 37 gives
                  // 8 px; right-side bars grow from the right end.
                  graphics.fillRect(x, barY, (person.pixelX + 4) / 5, 2);
               } else {
                  graphics.fillRect(x + (20 - (person.pixelX + 4) / 5), barY, (person.pixelX + 4) / 5, 2);
               }

               graphics.setColor(255);
               if(person.spriteTimer == 0) {
                  graphics.fillRect(x, barY + 2, (person.pixelY + 4) / 5, 2);
               } else {
                  graphics.fillRect(x + (20 - (person.pixelY + 4) / 5), barY + 2, (person.pixelY + 4) / 5, 2);
               }

               if(person.spriteTimer != 0) {
                  barY -= 6;
               }
            }

            // The target highlighted by findPerson gets a marker, and its name label is always shown.
            if(person.targeted) {
               markerY = barY - 2;
               if(person.spriteTimer == 0) {
                  GameScreen.instance.drawClock(graphics, x + 10, markerY, 5);
               } else {
                  GameScreen.instance.drawClock(graphics, x, markerY, 6);
               }
            }

            if(GameScreen.mode > 0 || person.targeted) {
               int labelX;
               // Centred over the sprite and pulled left to keep 5 px from the right screen edge.
               if((labelX = person.lastX + person.spriteWidth / 2 - person.widths[0] / 2) + person.widths[0] > GameScreen.screenWidth - 5) {
                  labelX = GameScreen.screenWidth - person.widths[0] - 5;
               }

               markerY = person.lastY - person.spriteHeight - GameScreen.fontHeight;
               // A black copy offset by one pixel is drawn under the white label as a shadow.
               GameScreen.drawText(graphics, labelX + 1, markerY + 1, person.options[0], 0);
               GameScreen.drawText(graphics, labelX, markerY, person.options[0], 16777215);
            }
         }
      }
   }

   // 从当前目标起按方向循环查找下一个符合条件的角色并标记
   private Character findPerson(int filter, boolean forward) {
      // Marks are cleared first, so at most one person is marked afterwards; on no match all marks
      // stay cleared and targetIndex keeps its value.
      int count = this.persons.size();

      for(int i = 0; i < count; ++i) {
         Character person;
         (person = (Character)this.persons.elementAt(i)).targeted = false;
      }

      // With 4 persons and targetIndex 2, a forward scan checks 3, 0, 1, 2, and a backward scan
      // checks 1, 0, 3, 2; the current target is checked last.
      if(forward) {
         for(int i = this.targetIndex + 1; i < count; ++i) {
            Character person = (Character)this.persons.elementAt(i);
            if(this.matchesPerson(filter, person)) {
               this.targetIndex = (byte)i;
               person.targeted = true;
               return person;
            }
         }

         for(int i = 0; i <= this.targetIndex; ++i) {
            Character person = (Character)this.persons.elementAt(i);
            if(this.matchesPerson(filter, person)) {
               this.targetIndex = (byte)i;
               person.targeted = true;
               return person;
            }
         }
      } else {
         for(int i = this.targetIndex - 1; i >= 0; --i) {
            Character person = (Character)this.persons.elementAt(i);
            if(this.matchesPerson(filter, person)) {
               this.targetIndex = (byte)i;
               person.targeted = true;
               return person;
            }
         }

         for(int i = count - 1; i >= this.targetIndex; --i) {
            Character person = (Character)this.persons.elementAt(i);
            if(this.matchesPerson(filter, person)) {
               this.targetIndex = (byte)i;
               person.targeted = true;
               return person;
            }
         }
      }

      return null;
   }

   /**
    * Filters: 0 is a left-side person without the attacking flag, 1 a right-side person without
    * it, 5 the person whose npcId equals slot, and 6 a left-side person with the flag. Any other
    * value matches no one.
    */
   private boolean matchesPerson(int filter, Character person) {
      boolean matched = false;
      if(filter == 0) {
         if(person.spriteTimer == 0 && !person.attacking) {
            matched = true;
         }
      } else if(filter == 1) {
         if(person.spriteTimer == 1 && !person.attacking) {
            matched = true;
         }
      } else if(filter == 5) {
         if(person.npcId == this.slot) {
            matched = true;
         }
      } else if(filter == 6 && person.spriteTimer == 0 && person.attacking) {
         matched = true;
      }

      return matched;
   }

   // 动画事件播放，处理所有 ActionEvent 动画
   private byte playEvent(Graphics graphics, ActionEvent event) {
      // The sprite sheet and its entry are loaded on the first event and kept for the rest of the
      // battle.
      if(this.spriteSheet == null) {
         byte[] sheetData = GameScreen.readResource("/c/a.a2");
         this.spriteSheet = new SpriteSheet(sheetData, "/c/a.a2");
         byte[] entryData = GameScreen.readResource("/c/9.chj");
         this.spriteSheet.entry = new ResourceEntry(entryData, "/c/9.ch");
      }

      if(GameScreen.frameCount >= event.startFrame) {
         int elapsed = GameScreen.frameCount - event.startFrame;
         Character actor;
         // Kinds 48 to 57 are the character codes of '0' to '9'. Kind 48 nudges the actor 6 px
         // outward each frame, shows its texts once, and sends it home after 2 frames.
         if(event.kind == 48) {
            actor = this.findPersonById(event.personId);
            if(actor.spriteTimer == 0) {
               actor.lastX -= 6;
            } else {
               actor.lastX += 6;
            }

            if(event.topText != null) {
               this.addTopEffect(actor, event);
            }

            if(event.bottomText != null) {
               this.addBottomEffect(actor, event);
            }

            if(event.centerText != null) {
               this.addSideEffect(actor, event);
            }

            // Home is 16 px in from the home column, toward the middle.
            if(elapsed >= 2) {
               actor.lastX = actor.column + (actor.spriteTimer * -2 + 1) * 16;
               actor.lastY = actor.row;
               return 1;
            }
         } else if(event.kind == 49) {
            actor = this.findPersonById(event.personId);
            Character target = this.findPersonById(event.targetId);
            // For the first 4 frames the actor closes a quarter of the remaining gap each frame; a
            // gap of 80 shrinks to 60, then 45. It then snaps to 4 px beside the target and
            // returns home after frame 4.
            if(elapsed < 4) {
               actor.lastX += (target.lastX - actor.lastX) / 4;
               actor.lastY += (target.lastY - actor.lastY) / 4;
            } else {
               if(actor.spriteTimer == 0) {
                  actor.lastX = target.lastX - 4;
               } else {
                  actor.lastX = target.lastX + 4;
               }

               actor.lastY = target.lastY;
            }

            if(event.centerText != null) {
               this.addFlyingEffect(actor, event);
            }

            if(elapsed > 4) {
               actor.lastX = actor.column + (actor.spriteTimer * -2 + 1) * 16;
               actor.lastY = actor.row;
               return 1;
            }
         } else if(event.kind == 50) {
            // Kind 50 plays a sprite animation in place; the event ends once drawFrame returns a
            // positive value. Its top text appears only after 2 frames.
            actor = this.findPersonById(event.personId);
            if(event.centerText != null) {
               this.addSideEffect(actor, event);
            }

            if(elapsed > 2 && event.topText != null) {
               this.addTopEffect(actor, event);
            }

            if(event.bottomText != null) {
               this.addBottomEffect(actor, event);
            }

            if(this.spriteSheet.drawFrame(graphics, event.spriteId, actor.spriteTimer, actor.lastX, actor.lastY, actor.lastX, actor.lastY, event.startFrame, GameScreen.frameCount) > 0) {
               return 1;
            }
         } else if(event.kind == 51) {
            // Kind 51 moves a sprite from the actor to the target; for targets -1 and 0 the path
            // runs along half the height.
            actor = this.findPersonById(event.personId);
            int startX = actor.lastX;
            int startY = actor.lastY;
            int endX;
            int endY;
            // 目标 -1 / 0 表示飞向场地本方或对方一侧的中线
            if(event.targetId == -1) {
               if(actor.spriteTimer == 0) {
                  endX = 32;
               } else {
                  endX = this.width - 32;
               }

               endY = startY = this.height / 2;
            } else if(event.targetId == 0) {
               if(actor.spriteTimer == 0) {
                  endX = this.width - 32;
               } else {
                  endX = 32;
               }

               endY = startY = this.height / 2;
            } else {
               Character target = this.findPersonById(event.targetId);
               endX = target.lastX;
               endY = target.lastY;
            }

            if(event.centerText != null) {
               this.addFlyingEffect(actor, event);
            }

            if(this.spriteSheet.drawFrame(graphics, event.spriteId, actor.spriteTimer, startX, startY, endX, endY, event.startFrame, GameScreen.frameCount) > 0) {
               return 1;
            }
         } else if(event.kind == 52) {
            (actor = this.findPersonById(event.personId)).attacking = true;
            return 1;
         } else if(event.kind == 53) {
            (actor = this.findPersonById(event.personId)).attacking = false;
            return 1;
         } else if(event.kind == 57) {
            // Kind 57 ends the round: everyone is drawn back at home, the menu is scheduled 6
            // frames later unless the fight has ended, and "eft" is sent.
            int count = this.persons.size();
            for(int i = 0; i < count; ++i) {
               Character person;
               (person = (Character)this.persons.elementAt(i)).lastX = person.column;
               person.lastY = person.row;
            }

            if(!this.fightEnded) {
               this.delayFrames = 6;
               this.showBars = true;
            }

            GameScreen.sendCommand("eft");
            if(!this.fightEnded && (SkillMenu.useSkill || SkillMenu.usePetSkill)) {
               SkillMenu.sendActions();
            }

            // Returning 2 makes paint clear every queued event, including those after this one.
            return 2;
         }
      }

      // 0 keeps the event queued so it plays again on the next frame.
      return 0;
   }

   /**
    * Creates a kind-2 effect for the event's top text, 8 px above and left of the sprite's top,
    * then clears the text so later frames of the same event do not add it again.
    */
   private void addTopEffect(Character person, ActionEvent event) {
      Effect effect;
      (effect = new Effect()).active = true;
      effect.kind = 2;
      effect.payload = event.topText;
      effect.lifetime = 4;
      effect.x = person.lastX - 8;
      effect.y = person.lastY - person.spriteHeight - 8;
      effect.trailY = effect.y - 4;
      effect.targetX = effect.x;
      effect.style = 2;
      this.effects.addElement(effect);
      event.topText = null;
   }

   /**
    * The same as addTopEffect, but with kind 1 and the event's bottom text.
    */
   private void addBottomEffect(Character person, ActionEvent event) {
      Effect effect;
      (effect = new Effect()).active = true;
      effect.kind = 1;
      effect.payload = event.bottomText;
      effect.lifetime = 4;
      effect.x = person.lastX - 8;
      effect.y = person.lastY - person.spriteHeight - 8;
      effect.trailY = effect.y - 4;
      effect.targetX = effect.x;
      effect.style = 2;
      this.effects.addElement(effect);
      event.bottomText = null;
   }

   /**
    * Puts the event's center text at the screen edge on the actor's side, 12 px above the sprite;
    * measure() runs first because the right-side position uses textWidth.
    */
   private void addSideEffect(Character person, ActionEvent event) {
      Effect effect;
      (effect = new Effect()).text = event.centerText;
      effect.measure();
      if(person.spriteTimer == 0) {
         effect.x = 0;
      } else {
         effect.x = GameScreen.screenWidth - effect.textWidth;
      }

      effect.y = person.lastY - person.spriteHeight - 12;
      effect.lifetime = 4;
      this.effects.addElement(effect);
      event.centerText = null;
   }

   /**
    * Makes the center text fly across the middle third in the actor's direction; with width 176 a
    * left-side actor's text goes from x 58 to 116.
    */
   private void addFlyingEffect(Character person, ActionEvent event) {
      Effect effect;
      (effect = new Effect()).text = event.centerText;
      effect.measure();
      if(person.spriteTimer == 0) {
         effect.x = this.width / 3;
         effect.targetX = this.width / 3 * 2;
      } else {
         effect.x = this.width / 3 * 2;
         effect.targetX = this.width / 3;
      }

      effect.style = 3;
      effect.lifetime = 4;
      this.effects.addElement(effect);
      event.centerText = null;
   }

   // 未找到时返回列表中的最后一个角色
   private Character findPersonById(int id) {
      // Returns null only when persons is empty.
      Character person = null;
      int count = this.persons.size();

      for(int i = 0; i < count; ++i) {
         person = (Character)this.persons.elementAt(i);
         if(id == person.npcId) {
            break;
         }
      }

      return person;
   }

   /**
    * Ends target selection and clears every target mark; menuCursor and showBars are left
    * unchanged.
    */
   private void clearSelection() {
      this.selectedAction = -1;
      int count = this.persons.size();

      for(int i = 0; i < count; ++i) {
         Character person;
         (person = (Character)this.persons.elementAt(i)).targeted = false;
      }
   }
}
