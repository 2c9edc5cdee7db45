import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A screen or window: it draws itself, takes a key and handles the messages left for it.
 */
public interface Renderable {

	void paint(Graphics g);

	int handleKey(int key);

	byte processMessages(Vector messages);
}
