/*
 * Draws a dice throw from two sprite-strip images. Each drawFrame call moves the die through a
 * 24-frame bounce: posX grows by speed for the first 18 frames, and posY follows three parabolic
 * arcs. The die shows random faces until frame 16 and then shows face faceCount-1. A negative
 * frame turns drawing off, and firstSetBitValue is a separate helper for picking a value from a
 * 4-bit mask.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DiceView {
    public String[] labels;
    public int posY;
    public int posX;
    public int speed;
    public int faceCount;
    public int pendingSteps;
    public int startColumn;
    public int startRow;
    public int frame;
    public byte result;
    public int total;
    public int index;
    public Image diceImage;
    public Image hangImage;

    public DiceView() {
        this.labels = new String[]{"收益", "退出"};
        this.hangImage = GameScreen.loadImage("hang");
        this.diceImage = GameScreen.loadImage("saizi");
    }

    /**
     * Each face is a cell 21 pixels wide. The clip limits drawing to one cell, and the image is
     * shifted left by 21*face; anchor 20 is TOP|LEFT.
     */
    private void drawDice(Graphics g, int x, int y, int face) {
        if (this.diceImage != null) {
            g.setClip(x, y, 21, 22);
            g.drawImage(this.diceImage, x - 21 * face, y, 20);
        }

    }

    public final void drawHang(Graphics g, int x, int y) {
        if (this.hangImage != null) {
            g.setClip(x, y, 62, 22);
            g.drawImage(this.hangImage, x, y, 20);
        }

    }

    public final void drawFrame(Graphics g) {
        if (this.frame < 0) {
            return;
        }
        int end = 24;
        if (this.frame < end) {
            if (this.frame < 18) {
                this.posX += this.speed;
            }

            if (this.frame <= 3) {
                // Worked values: frame 3 gives 144, frame 6 gives 82 and frame 9 gives 154, then
                // frame 12 gives 127 and frame 15 gives 154. Frames 16 to 23 keep the last value.
                this.posY = 16 * this.frame * this.frame;
            } else if (this.frame <= 9) {
                this.posY = 82 + 8 * (6 - this.frame) * (6 - this.frame);
            } else if (this.frame <= 15) {
                this.posY = 127 + 3 * (12 - this.frame) * (12 - this.frame);
            }

            ++this.frame;
        }

        if (this.frame < 16) {
            // The absolute value of the remainder lies between 0 and 11, so a random face from the
            // strip is drawn while the die is in the air.
            this.drawDice(g, this.posX, this.posY, Math.abs(GameScreen.random.nextInt() % 12));
        } else {
            this.drawDice(g, this.posX, this.posY, this.faceCount - 1);
        }

    }

    // Searches the low four bits from start upwards, wrapping around to bit 0
    public static int firstSetBitValue(int mask, int start) {
        for (int bit = start; bit < 4; bit++) {
            if ((mask & 1 << bit) > 0) {
                // Bits 0 to 3 map to the values 8 down to 5. For example, mask 0b0101 with start 1
                // finds bit 2 and returns 6. A mask with no low bits set returns 0.
                return 8 - bit;
            }
        }

        for (int bit = 0; bit < start; bit++) {
            if ((mask & 1 << bit) > 0) {
                return 8 - bit;
            }
        }

        return 0;
    }
}
