import javax.microedition.lcdui.Graphics;

/**
 * A short-lived combat overlay: a number under or over a person (kind 1 or 2) or a line of text.
 */
public final class Effect {
	public boolean active;

	/** 1 bottom number, 2 top number, else text. */
	public int kind;

	public String payload;

	public int lifetime;

	public int x;

	public int y;

	public int trailY;

	public int targetX;

	/** 2 rises to trailY, 3 flies to targetX. */
	public int style;

	public String text;

	public int textWidth;

	public final void measure() {
		this.textWidth = GameScreen.font.stringWidth(this.text);
	}

	/**
	 * @return true when the lifetime is over.
	 */
	public final boolean draw(Graphics g, int frame) {
		if (this.style == 2 && this.y > this.trailY) {
			this.y--;
		} else if (this.style == 3) {
			this.x += (this.targetX - this.x) / 2;
		}
		if (this.kind == 1 || this.kind == 2) {
			GameScreen.instance.drawNumber(g, this.x, this.y, this.payload, this.kind - 1);
		} else {
			g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			GameScreen.drawShadowText(g, this.text, this.x, this.y, 0, 0xffffff);
		}
		return --this.lifetime < 0;
	}
}
