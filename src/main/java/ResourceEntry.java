import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet (.chj): byte 0 frame width, 1 frame height, 2 frames per phase, 3 phases, then
 * a PNG with one row per phase and one column per frame.
 */
public final class ResourceEntry {
	public String name;

	public int frameWidth;

	public int frameHeight;

	public int frameCount;

	public int phaseCount;

	public Image image;

	public ResourceEntry(byte[] data, String name) {
		this.name = name;
		this.frameWidth = data[0] & 255;
		this.frameHeight = data[1] & 255;
		this.frameCount = data[2] & 255;
		this.phaseCount = data[3] & 255;
		this.image = Image.createImage(data, 4, data.length - 4);
	}

	/**
	 * Draws the frame of the given phase with its bottom-left corner at (x, y). A phase past the
	 * last row uses the last row; the column advances every second frame.
	 */
	public final void draw(Graphics g, int x, int y, int phase, int frame) {
		if (phase >= this.phaseCount) {
			phase = this.phaseCount - 1;
		}
		if (phase < 0) {
			phase = 0;
		}
		int column = Math.abs(frame / 2) % this.frameCount;
		g.setClip(x, y - this.frameHeight, this.frameWidth, this.frameHeight);
		g.drawImage(this.image, x - column * this.frameWidth, y - this.frameHeight - phase * this.frameHeight, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws a character in its animation phase and records the sprite's size in it, as the map and
	 * combat screens read it.
	 */
	public final void drawSprite(Graphics g, Character character, int x, int y, int frame) {
		character.spriteWidth = (short)this.frameWidth;
		character.spriteHeight = (short)this.frameHeight;
		draw(g, x, y, character.animPhase, frame);
	}
}
