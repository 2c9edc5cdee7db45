import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A map tile set: one byte of animation steps, then a PNG of 16x16 tiles. The steps of tile t sit
 * in cells t * animFrames to t * animFrames + animFrames - 1, row by row.
 */
public final class TileSet {
	public int animFrames;

	public int columns;

	public Image image;

	public TileSet(byte[] map, int offset, int length) {
		this.animFrames = map[offset] & 255;
		if (this.animFrames < 1) {
			this.animFrames = 1;
		}
		this.image = Image.createImage(map, offset + 1, length - 1);
		this.columns = this.image.getWidth() / 16;
	}

	public final void draw(Graphics g, int x, int y, byte tile, int frame) {
		int cell = (tile & 255) * this.animFrames + frame / 2 % this.animFrames;
		g.setClip(x, y, 16, 16);
		g.drawImage(this.image, x - cell % this.columns * 16, y - cell / this.columns * 16, Graphics.TOP | Graphics.LEFT);
	}
}
