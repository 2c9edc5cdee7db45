import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Drawable objects that also map indices and pick a byte from a message queue.
 */
public interface Renderable {

	void paint(Graphics g);

	int mapIndex(int i);

	byte pickByte(Vector messageQueue);
}
