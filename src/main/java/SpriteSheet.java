import javax.microedition.lcdui.Graphics;

/**
 * The combat animation table (.a2): byte 0 the count, then per animation its row in the effect
 * sprites, its frame count and whether it moves from the start to the end point.
 */
public final class SpriteSheet {
	/** The effect sprites the rows refer to. */
	public ResourceEntry entry;

	public byte[] rows;

	public byte[] frames;

	public boolean[] moving;

	public SpriteSheet(byte[] data, String name) {
		int count = data[0] & 255;
		this.rows = new byte[count];
		this.frames = new byte[count];
		this.moving = new boolean[count];
		for (int i = 0; i < count; i++) {
			this.rows[i] = data[1 + 3 * i];
			this.frames[i] = data[2 + 3 * i];
			this.moving[i] = data[3 + 3 * i] != 0;
		}
	}

	/**
	 * Draws frame (frame - startFrame) of animation id, the row shifted by side.
	 *
	 * @return 1 once every frame has been shown, else 0.
	 */
	public final int drawFrame(Graphics g, int id, int side, int x0, int y0, int x1, int y1, int startFrame, int frame) {
		int step = frame - startFrame;
		if (id < 0 || id >= this.rows.length || step >= this.frames[id]) {
			return 1;
		}
		int x = x1;
		int y = y1;
		if (this.moving[id]) {
			x = x0 + (x1 - x0) * step / this.frames[id];
			y = y0 + (y1 - y0) * step / this.frames[id];
		}
		this.entry.draw(g, x, y, this.rows[id] + side, step * 2);
		return 0;
	}
}
