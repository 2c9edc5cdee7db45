import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The sprite, tile and combat-event formats the map and fight screens draw from. */
public class SpriteTest {
	@BeforeClass
	public static void host() throws Exception {
		Emu.start();
	}

	@Test
	public void spriteFrameIsChosenByPhaseAndFrameAndSetsTheSize() throws Exception {
		// 4x3 frames, 2 per phase, 3 phases
		ResourceEntry entry = new ResourceEntry(Emu.concat(new byte[] { 4, 3, 2, 3 }, Emu.png(8, 9)), "x");
		Image canvas = Image.createImage(40, 40);
		Graphics g = canvas.getGraphics();
		Character c = new Character();
		c.animPhase = 7; // past the last phase: the last row is used
		entry.drawSprite(g, c, 10, 20, 2); // frame 2 is column 1
		assertEquals(4, c.spriteWidth);
		assertEquals(3, c.spriteHeight);
		// bottom-left at (10, 20): the frame's top-left pixel lands at (10, 17)
		assertEquals(4 * 256 + 6, Emu.pixel(canvas, 10, 17));
		assertEquals(7 * 256 + 8, Emu.pixel(canvas, 13, 19));
		assertEquals(0xffffff, Emu.pixel(canvas, 14, 17));
		entry.draw(g, 20, 30, 0, 5); // frame 5 wraps to column 0
		assertEquals(0, Emu.pixel(canvas, 20, 27));
	}

	@Test
	public void tileAnimationStepPicksTheCell() throws Exception {
		byte[] png = Emu.png(32, 32); // 2 columns, 2 rows of 16x16 cells
		byte[] map = Emu.concat(new byte[] { 9, 9, 2 }, png); // 2 steps per tile, at offset 2
		TileSet set = new TileSet(map, 2, png.length + 1);
		Image canvas = Image.createImage(16, 16);
		set.draw(canvas.getGraphics(), 0, 0, (byte)1, 2); // tile 1, step 1: cell 3
		assertEquals(16 * 256 + 16, Emu.pixel(canvas, 0, 0));
		set.draw(canvas.getGraphics(), 0, 0, (byte)1, 4); // step wraps to 0: cell 2
		assertEquals(16, Emu.pixel(canvas, 0, 0));
	}

	@Test
	public void combatAnimationMovesAndEnds() throws Exception {
		SpriteSheet sheet = new SpriteSheet(new byte[] { 2, 0, 3, 0, 1, 2, 1 }, "a");
		sheet.entry = new ResourceEntry(Emu.concat(new byte[] { 4, 4, 2, 3 }, Emu.png(8, 12)), "9");
		Image canvas = Image.createImage(60, 60);
		Graphics g = canvas.getGraphics();
		// animation 1: row 1 + side 1, 2 frames, moving from (0,40) to (40,40)
		assertEquals(0, sheet.drawFrame(g, 1, 1, 0, 40, 40, 40, 10, 11));
		assertEquals(4 * 256 + 8, Emu.pixel(canvas, 20, 36));
		assertEquals(1, sheet.drawFrame(g, 1, 1, 0, 40, 40, 40, 10, 12));
	}

	@Test
	public void actionEventFields() {
		ActionEvent event = new ActionEvent();
		event.parse("<r>act1,5,-1,2,3,,12,\u66b4\u51fb", 100);
		assertEquals('1', event.kind);
		assertEquals(5, event.personId);
		assertEquals(-1, event.targetId);
		assertEquals(2, event.spriteId);
		assertEquals(103, event.startFrame);
		assertNull(event.topText);
		assertEquals("12", event.bottomText);
		assertEquals("\u66b4\u51fb", event.centerText);
	}
}
