/*
 * Keeps the player's private messages grouped by contact in memory and in the "im" record store,
 * and drives the contact menu, conversation window and delete prompts through the shared
 * GameScreen HUD and message queue. The constructor loads every saved contact. parseMessage sends
 * each incoming line through storeMessage and sortAndTrim and then saves the contact it touched.
 * handleCommand routes menu replies by their prefix. The mode field records which view is open,
 * and several paths read it to choose what to redraw. unreadTotal is rebuilt by buildMenu and
 * adjusted step by step elsewhere.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public final class ChatManager implements Renderable {
    /**
     * Contact menu window built by openNextUnread. It is removed from hud.openWindows before being
     * replaced, so only one copy stays listed.
     */
    public ChatLine popup;
    /**
     * Conversation window created on the "look" action; typed replies and new messages for the
     * open contact are shown in it.
     */
    public ChatLine chatWindow;
    /**
     * Set to 0 when no chat view is active, 1 while the contact menu is up, 2 while a conversation
     * is shown, and 3 while waiting for typed input; parseMessage also checks for 4 to redraw the
     * delete menu.
     */
    public byte mode;
    /**
     * Lowest negative message time seen. It is decremented to key each reply written here, so
     * those keys stay below zero and distinct from one another.
     */
    public long minTime;
    /**
     * Largest message time seen, from loaded records and from incoming messages.
     */
    public long maxTime;
    /**
     * Sum of the contacts' unread counts. buildMenu recomputes it; opening or deleting a contact
     * subtracts that contact's count.
     */
    public int unreadTotal;
    /**
     * Title of the last contact with unread messages that buildMenu listed. Because contacts are
     * kept oldest first, this is the newest unread one.
     */
    public String lastContact;
    /**
     * When set, cancelling the reply prompt only sets mode to 0 instead of reopening the contact
     * menu.
     */
    public boolean keepOpen;
    /**
     * Contact whose conversation is shown. buildQuickReply sets it and buildMenu clears it.
     */
    public SaveData currentContact;
    /**
     * SaveData contacts, ordered by maxTime with the oldest first and capped by sortAndTrim.
     */
    public Vector contacts;

    public ChatManager() {
        // loadRecords assigns a fresh Vector before touching the store, so contacts is non-null
        // even if the store cannot be opened.
        loadRecords();
    }

    public final void paint(Graphics g) {
    }

    public final int handleKey(int key) {
        return 0;
    }

    public final byte processMessages(Vector v) {
        return 0;
    }

    /**
     * Closes any conversation window, then shows the contact menu. It returns true when a menu was
     * shown. When there are no contacts it queues a notice, resets both modes and returns false.
     */
    public final boolean openNextUnread() {
        if (this.chatWindow != null) {
            GameScreen.hud.openWindows.removeElement(this.chatWindow);
            this.chatWindow = null;
        }

        GameScreen.hud.refresh();
        String menu;
        // buildMenu returns null only when contacts is empty. Otherwise it also clears
        // currentContact and recomputes unreadTotal.
        if ((menu = this.buildMenu(false)) != null) {
            this.mode = 1;
            if (this.popup != null) {
                GameScreen.hud.openWindows.removeElement(this.popup);
            }

            this.popup = GameScreen.hud.openMenu(menu, true);
            this.popup.kind = 3;
            this.popup.left = 5;
            this.popup.width = GameScreen.screenWidth - 10;
            this.popup.bottom = GameScreen.screenHeight - 25;
            this.popup.timeout = -1;
            this.popup.align = 2;
            return true;
        } else {
            GameScreen.messages.addElement("<smg>{@22}目前您没有收到任何交友消息。");
            this.mode = 0;
            GameScreen.hud.hudMode = 0;
            return false;
        }
    }

    /**
     * Returns 1 when the text matched one of the chat prefixes and was handled. It returns 0 only
     * for text that starts with none of them, so the caller can try other handlers.
     */
    public final byte handleCommand(String text) {
        String menu;
        int count;
        int i;
        SaveData contact;
        if (text.startsWith("<imshow")) {
            GameScreen.hud.hudMode = 2;
            // With no contacts the menu cannot open, so the HUD mode is put back to 0.
            if (!openNextUnread()) {
                GameScreen.hud.hudMode = 0;
            }

            GameScreen.animPhase = -1;
            GameScreen.messages.addElement("<msg>游戏中按两下#键也可进入私聊记录.");
            return 1;
        } else if (text.startsWith("<imold")) {
            // A replayed message takes the normal path with updateMode false, so it is marked
            // unread unless its conversation is open.
            return this.parseMessage(text, false);
        } else if (text.startsWith("<imAcc ")) {
            // The title runs from index 7 to the next space, and the word after that space picks
            // the action. For example, with "<imAcc Bob look" the space is at index 10, so the
            // title is "Bob" and the action is "look".
            if ((count = text.indexOf(" ", 7)) < 0) {
                this.mode = 0;
                GameScreen.hud.hudMode = 0;
                return 1;
            } else {
                if (text.startsWith("look", count + 1)) {
                    this.chatWindow = new ChatLine(7);
                    this.chatWindow.timeout = -1;
                    this.mode = 2;
                    // buildQuickReply also marks that contact's messages read and makes it
                    // currentContact.
                    menu = this.buildQuickReply(text.substring(7, count));
                    GameScreen.hud.showLine(this.chatWindow, menu, true);
                } else if (text.startsWith("info", count + 1)) {
                    // Forwarded to the server with the leading '<' swapped for '~', giving "~imAcc
                    // Bob info" for the example above.
                    GameScreen.sendCommand("~" + text.substring(1));
                } else if (text.startsWith("photo", count + 1)) {
                    GameScreen.sendCommand("~" + text.substring(1));
                } else if (text.startsWith("fnd", count + 1)) {
                    GameScreen.sendCommand("~" + text.substring(1));
                } else {
                    if (text.startsWith("dsel", count + 1)) {
                        // The title is taken up to the last space, which drops the trailing action
                        // word.
                        menu = text.substring(7, text.lastIndexOf(32));

                        for(i = 0; i < this.contacts.size(); ++i) {
                            contact = (SaveData)this.contacts.elementAt(i);
                            if (menu.equals(contact.title)) {
                                // The count is subtracted here because buildMenu returns null
                                // without recomputing the total once the last contact is gone.
                                this.unreadTotal -= contact.unread;
                                // The stored record is removed before the in-memory entry, because
                                // deleteContact needs the contact's recordId.
                                deleteContact(contact);
                                this.contacts.removeElement(contact);
                                this.openNextUnread();
                                break;
                            }
                        }

                        return 1;
                    }

                    if (text.startsWith("dall", count + 1)) {
                        // The confirmation's answer comes back as "<imSure" followed by '1' or
                        // '0'.
                        GameScreen.messages.addElement("<pmg(x:\u001b<imSure)(g:X)(c:[1]确定|[0]取消)>你确实要删除\u001b1全部\u001ba的信息吗？");
                    } else if (text.startsWith("flist", count + 1)) {
                        this.mode = 0;
                        GameScreen.sendCommand("\u001cxy_flist");
                    }
                }

                return 1;
            }
        } else if (text.startsWith("<imSure")) {
            // Index 7 is the first character after "<imSure". Only '1' confirms; any other choice
            // reopens the menu.
            if (text.charAt(7) == '1') {
                // Passing null deletes the whole record store rather than a single record.
                deleteContact((SaveData)null);
                this.contacts.removeAllElements();
                GameScreen.hud.hudMode = 1;
                this.mode = 0;
                this.unreadTotal = 0;
            } else {
                this.openNextUnread();
            }

            return 1;
        } else if (text.startsWith("<imDel ")) {
            // A trailing '?' means no delete choice was made, so the contact menu reopens.
            if (text.charAt(text.length() - 1) == '?') {
                this.openNextUnread();
            } else {
                menu = text.substring(7, text.lastIndexOf(32));

                for(i = 0; i < this.contacts.size(); ++i) {
                    contact = (SaveData)this.contacts.elementAt(i);
                    if (menu.equals(contact.title)) {
                        this.unreadTotal -= contact.unread;
                        deleteContact(contact);
                        this.contacts.removeElement(contact);
                        // If contacts remain, the delete menu is queued again for the next choice.
                        // If none remain, the HUD mode changes and a notice is queued.
                        if (this.contacts.size() > 0) {
                            GameScreen.messages.addElement(this.buildMenu(true));
                        } else {
                            GameScreen.hud.hudMode = 1;
                            GameScreen.messages.addElement("<pmg(g:X)>您已经删除了全部的消息。");
                        }
                        break;
                    }
                }
            }

            return 1;
        } else if (text.startsWith("<imMsg ")) {
            // The final character is the choice picked in the conversation window: '0' backs out,
            // and anything else asks for a reply.
            if (text.charAt(text.length() - 1) == '0') {
                if (this.keepOpen) {
                    this.mode = 0;
                } else {
                    this.openNextUnread();
                }
            } else {
                // Strips the prefix and the one-character choice, leaving the contact title.
                menu = text.substring(7, text.length() - 1);
                // The typed answer returns as "<im title say text" and is handled by the last
                // branch of this method.
                String input = "<input(@)(64)(x:\u001b<im " + menu + " say )>你要说什么？(空输入返回)";
                GameScreen.messages.addElement(input);
                this.mode = 3;
            }

            return 1;
        } else if (!text.startsWith("<im ")) {
            return 0;
        } else {
            // " say " separates the title from the typed text. A value of zero or below means this
            // is not a reply.
            if ((count = text.indexOf(" say ")) > 0) {
                String[] newEntry;
                // True only when at least one character follows " say ". For example, "<im Bob say
                // hi" has count 7 and length 14, and 7 < 9.
                if (count < text.length() - 5) {
                    // Queued for the server without the leading '<', before any local bookkeeping.
                    GameScreen.pendingMessages.addElement(text.substring(1));
                    // Written from the friend list, no conversation is open to add the line to.
                    if (this.currentContact == null) {
                        return 1;
                    }
                    // The reply gets a fresh negative key and the status "0", so it never counts
                    // as unread.
                    --this.minTime;
                    newEntry = new String[]{"" + this.minTime, "你回复道：" + text.substring(count + 5), "0"};
                    this.currentContact.entries.addElement(newEntry);
                    // Writes the whole contact record again, including the new reply.
                    saveContact(this.currentContact);
                    GameScreen.hud.showLine(this.chatWindow, "<msg>" + newEntry[1], true);
                } else {
                    // Empty input brings back the conversation window if it still exists, instead
                    // of sending anything.
                    if (this.chatWindow == null) {
                        return 1;
                    }

                    if (!GameScreen.hud.openWindows.contains(this.chatWindow)) {
                        GameScreen.hud.openWindows.addElement(this.chatWindow);
                    }
                }

                this.mode = 2;
            }

            return 1;
        }
    }

    public final byte parseMessage(String text, boolean updateMode) {
        String[] entry = new String[7];
        int start = text.indexOf("(im:");
        int end = text.indexOf("\u001d", start);
        entry[1] = text.substring(start + 4, end);
        start = end + 1;
        end = text.indexOf("\u001d", start);
        entry[2] = text.substring(start, end);
        start = end + 1;
        end = text.indexOf("\u001d", start);
        entry[3] = text.substring(start, end);
        start = end + 1;
        end = text.indexOf(")", start);
        entry[4] = text.substring(start, end);
        start = end + 1;
        start = text.indexOf(">", start) + 1;
        entry[5] = text.substring(start);
        // A message counts as read ("0") only when that contact's conversation is currently shown.
        // Otherwise it is stored as unread ("1").
        boolean isActive = this.mode == 2 && entry[2].equals(this.currentContact.title);
        entry[6] = isActive ? "0" : "1";
        // updateMode forces the message to be read and stops it from being echoed into the window.
        if (updateMode) {
            isActive = false;
            entry[6] = "0";
        }

        // storeMessage returns null for a duplicate time within the same contact, so nothing is
        // saved for it.
        SaveData contact = this.storeMessage(entry);
        // Sorting happens before any save. Trimming may delete the oldest contacts' records along
        // with their unread counts.
        this.sortAndTrim(this.contacts);
        if (contact != null) {
            saveContact(contact);
        }

        // Refreshes whichever view is open so the new message appears.
        if (this.mode == 1) {
            this.openNextUnread();
        } else if (this.mode == 4) {
            if (this.popup != null) {
                GameScreen.hud.openWindows.removeElement(this.popup);
            }

            this.popup = GameScreen.hud.openMenu(this.buildMenu(true), true);
        } else if (isActive) {
            GameScreen.hud.showLine(this.chatWindow, "<qmsg>" + entry[5], true);
        }

        return 1;
    }

    /**
     * Returns null when there are no contacts. Otherwise it returns menu markup with a header for
     * the delete or action choices and one item per contact. Each item shows an unread or read
     * marker, the author, the description in brackets and the message count in parentheses.
     */
    public final String buildMenu(boolean forDelete) {
        StringBuffer buffer;
        SaveData contact;
        int i;
        if (this.contacts.size() == 0) {
            return null;
            
        }
        
        // Cleared so that incoming messages stop being treated as read once a menu replaces the
        // conversation.
        this.currentContact = null;
        this.unreadTotal = 0;
        buffer = new StringBuffer();
        i = 0;
        if (forDelete) {
            buffer.append("<menu(x:\u001b<imDel )(g:X)(c:[ 1]删除|[ 0]返回)>要删除哪些？");
            
        } else {
        	buffer.append("<menu(x:\u001b<imAcc )(g:X)(c:[ look]查看消息|[ info]交友信息|[ photo]\u001b3交友相册|[ fnd]加为好友|[ dall]全部删除|[ dsel]选择删除)>{p}私聊记录|[ flist]{f}好友列表");
        	
        }

        while(true) {
            if (i >= this.contacts.size()) {
                return buffer.toString();
            }

            contact = (SaveData)this.contacts.elementAt(i);
            this.unreadTotal += contact.unread;
            buffer.append("|[");
            buffer.append(contact.title);
            buffer.append("]");
            if (contact.unread > 0) {
                buffer.append("{nb} ");
                this.lastContact = contact.title;
            } else {
                buffer.append("{b} ");
            }

            buffer.append(contact.author);
            buffer.append("[");
            buffer.append(contact.description);
            buffer.append("](");
            buffer.append(contact.entries.size());
            buffer.append(")");
            buffer.append("\u0018z");
            ++i;
        }
    }

    private String buildQuickReply(String text) {
        StringBuffer result = new StringBuffer("<qmsg(x:\u001b<imMsg " + text + ")(c:[1]回复|[0]返回)>");

        String[] message;
        for(int j = 0; j < this.contacts.size(); ++j) {
            SaveData contact = (SaveData)this.contacts.elementAt(j);
            if (text.equals(contact.title)) {
                this.unreadTotal -= contact.unread;
                int i = 0;

                while(true) {
                    if (i >= contact.entries.size()) {
                        if (contact.unread > 0) {
                            contact.unread = 0;
                            saveContact(contact);
                        }

                        this.currentContact = contact;
                        break;
                    }

                    message = (String[])((String[])contact.entries.elementAt(i));
                    result.append(message[1]);
                    result.append("\u001a");
                    if ("1".equals(message[2])) {
                        message[2] = "0";
                    }

                    ++i;
                }
                break;
            }
        }

        return result.toString();
    }

    /**
     * Parses fields[1] with Long.parseLong, so a non-numeric time throws. The global minTime
     * follows only negative times. A message is a duplicate when its contact already holds an
     * entry with the same time string. New entries are stored as time, text and flag, and a "1"
     * flag raises both unread counters. An unknown title creates a contact whose author and
     * description come from this message.
     */
    private SaveData storeMessage(String[] fields) {
        if (this.contacts == null) {
            this.contacts = new Vector();
        }

        long time;
        if ((time = Long.parseLong(fields[1])) > this.maxTime) {
            this.maxTime = time;
        }

        if (time < 0L && this.minTime > time) {
            this.minTime = time;
        }

        for (int i = 0; i < this.contacts.size(); ++i) {
            SaveData contact = (SaveData)this.contacts.elementAt(i);
            boolean duplicate = false;
            boolean matched = false;
            if (fields[2].equals(contact.title)) {
                matched = true;

                for (int j = 0; j < contact.entries.size(); ++j) {
                    String[] existing = (String[])contact.entries.elementAt(j);
                    if (fields[1].equals(existing[0])) {
                        duplicate = true;
                        break;
                    }
                }
            }

            if (matched) {
                if (duplicate) {
                    return null;
                }

                String[] newEntry = new String[3];
                newEntry[0] = fields[1];
                newEntry[1] = fields[5];
                newEntry[2] = fields[6];
                contact.entries.addElement(newEntry);
                if (time > contact.maxTime) {
                    contact.maxTime = time;
                }
                if ("1".equals(fields[6])) {
                    ++contact.unread;
                    ++this.unreadTotal;
                }

                return contact;
            }
        }

        SaveData created;
        (created = new SaveData()).title = fields[2];
        created.entries = new Vector();
        created.author = fields[3];
        created.description = fields[4];
        created.maxTime = time;
        String[] newEntry = new String[3];
        newEntry[0] = fields[1];
        newEntry[1] = fields[5];
        newEntry[2] = fields[6];
        created.entries.addElement(newEntry);
        this.contacts.addElement(created);
        if ("1".equals(fields[6])) {
            ++created.unread;
            ++this.unreadTotal;
        }

        return created;
    }

    /**
     * Reads every record of the "im" store into a SaveData carrying its recordId, while tracking
     * the global max and min times. On an error the trace is printed and contacts keeps whatever
     * was read before it.
     */
    private void loadRecords() {
        RecordStore store = null;
        RecordEnumeration records = null;
        this.contacts = new Vector();
        try {
            store = RecordStore.openRecordStore("im", true);
            records = store.enumerateRecords(null, null, false);

            while(records.hasNextElement()) {
                int recordId = records.nextRecordId();
                byte[] data = store.getRecord(recordId);
                SaveData contact = new SaveData();
                contact.parse(data, recordId);
                if (this.maxTime < contact.maxTime) {
                    this.maxTime = contact.maxTime;
                }

                if (this.minTime > contact.minTime) {
                    this.minTime = contact.minTime;
                }

                this.contacts.addElement(contact);
            }
           
        } catch (Exception e) {
            e.printStackTrace();
            
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ignored) {
                 
                }
            }

            if (records != null) {
                try {
                    records.destroy();
                } catch (Exception ignored) {
                 
                }
            }

        }

    }

    /**
     * With a contact, it overwrites that contact's record if already stored, or else adds one and
     * keeps the new id. The 2048-byte check only queues a warning; the write still goes ahead.
     * With null, it deletes the store and rewrites every contact under new ids. Any exception
     * returns false, and a full store also queues a notice.
     */
    private boolean saveContact(SaveData contact) {
        RecordStore store = null;

        try {
            if (contact != null) {
                store = RecordStore.openRecordStore("im", true);
                if (store.getSizeAvailable() < 2048) {
                    GameScreen.messages.addElement("<pmg(g:X)>您的存储空间太小，请马上删除无用信息，否则将丢失最新发送给您的信息");
                  
                }

                byte[] data = contact.serialize();
                if (contact.stored) {
                    store.setRecord(contact.recordId, data, 0, data.length);
                    
                } else {
                    contact.recordId = store.addRecord(data, 0, data.length);
                    
                }

                contact.stored = true;
                
            } else {
                RecordStore.deleteRecordStore("im");
                store = RecordStore.openRecordStore("im", true);
                
                             
                for(int i = 0; i < this.contacts.size(); ++i) {
                    SaveData item;
                    byte[] data = (item = (SaveData)this.contacts.elementAt(i)).serialize();
                    item.recordId = store.addRecord(data, 0, data.length);
                    
                }
             
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof RecordStoreFullException) {
                GameScreen.messages.addElement("<pmg(g:X)>手机存储已满。请删除您的部分记录，以便空出空间。");
            }

            return false;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ignored) {
                   
                }
            }

        }

        return true;
    }

    /**
     * Clears the HUD's active popup first. A contact that was never stored has no record, so it
     * returns true without opening the store. Null deletes the entire store. Returns false on any
     * exception.
     */
    private static boolean deleteContact(SaveData contact) {
        GameScreen.hud.activePopup = null;
        RecordStore store = null;
        boolean success = true;

        try {
            if (contact == null) {
                RecordStore.deleteRecordStore("im");
            } else if (contact.stored) {
                store = RecordStore.openRecordStore("im", true);
                store.deleteRecord(contact.recordId);
            }
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ignored) {
                }
            }

        }

        return success;
    }

    // Sorts contacts by latest message time, oldest first, and keeps the newest 22
    private void sortAndTrim(Vector v) {
        // Selection sort: each pass finds the smallest maxTime from index i onward and swaps it
        // into place. Equal times may change their relative order.
        for(int i = 0; i < v.size(); ++i) {
            int minIndex = i;
            SaveData minItem = (SaveData)v.elementAt(i);

            int j;
            for(j = i + 1; j < v.size(); ++j) {
                SaveData item;
                if ((item = (SaveData)v.elementAt(j)).maxTime < minItem.maxTime) {
                    minIndex = j;
                    minItem = item;
                }
            }

            if (minIndex != i) {
                SaveData swapped = (SaveData)v.elementAt(i);
                v.setElementAt(minItem, i);
                v.setElementAt(swapped, minIndex);
            }
        }

        // The oldest contact sits at index 0 after sorting. For example, 23 contacts lead to one
        // removal, along with its record and its unread count.
        while(v.size() > 22) {
            SaveData oldest = (SaveData)v.elementAt(0);
            this.unreadTotal -= oldest.unread;
            deleteContact(oldest);
            v.removeElementAt(0);
        }

    }
}
