// Stand-in for JSR-135's Manager with a camera, which MicroEmulator 2.0.4 lacks (its own
// createPlayer(String) answers null). It sits on the class path before MicroEmulator's jar.
// "capture://video" gives a camera Player; any other locator gets null, as from MicroEmulator.
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.media.control.VideoControl;

public final class Manager {
	public static Player createPlayer(String locator) throws IOException, MediaException {
		return "capture://video".equals(locator) ? new Camera() : null;
	}

	/** The camera: a player whose video control previews and takes pictures it draws itself. */
	static final class Camera implements Player, VideoControl {
		private int state = UNREALIZED;
		private int shots;

		public Object initDisplayMode(int mode, Object arg) {
			try {
				byte[] png = picture(160, 120);
				return new ImageItem(null, Image.createImage(png, 0, png.length), ImageItem.LAYOUT_CENTER, "");
			} catch (MediaException e) {
				return null;
			}
		}

		public void setVisible(boolean visible) {
		}

		public byte[] getSnapshot(String type) throws MediaException {
			if (state == CLOSED) {
				throw new MediaException("closed");
			}
			return picture(number(type, "width", 160), number(type, "height", 120));
		}

		private static int number(String type, String name, int standard) {
			int at = type == null ? -1 : type.indexOf(name + "=");
			if (at < 0) {
				return standard;
			}
			int end = type.indexOf('&', at);
			return Integer.parseInt(type.substring(at + name.length() + 1, end < 0 ? type.length() : end));
		}

		/** A test card: colour bars, a frame and the shot's number, as PNG. */
		private byte[] picture(int w, int h) throws MediaException {
			BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			Color[] bars = { Color.WHITE, Color.YELLOW, Color.CYAN, Color.GREEN, Color.MAGENTA, Color.RED, Color.BLUE };
			for (int i = 0; i < bars.length; i++) {
				g.setColor(bars[i]);
				g.fillRect(i * w / bars.length, 0, w / bars.length + 1, h);
			}
			g.setColor(Color.BLACK);
			g.drawRect(0, 0, w - 1, h - 1);
			g.drawString("#" + (++shots), 4, h - 4);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				ImageIO.write(image, "png", out);
			} catch (IOException e) {
				throw new MediaException(e.getMessage());
			}
			return out.toByteArray();
		}

		public Control getControl(String type) {
			return "VideoControl".equals(type) || VideoControl.class.getName().equals(type) ? this : null;
		}

		public Control[] getControls() {
			return new Control[] { this };
		}

		public void realize() {
			state = REALIZED;
		}

		public void prefetch() {
			state = PREFETCHED;
		}

		public void start() {
			state = STARTED;
		}

		public void stop() {
			state = PREFETCHED;
		}

		public void deallocate() {
			state = REALIZED;
		}

		public void close() {
			state = CLOSED;
		}

		public long setMediaTime(long time) {
			return 0;
		}

		public long getMediaTime() {
			return TIME_UNKNOWN;
		}

		public int getState() {
			return state;
		}

		public long getDuration() {
			return TIME_UNKNOWN;
		}

		public String getContentType() {
			return "video/x-raw";
		}

		public void setLoopCount(int count) {
		}

		public void addPlayerListener(PlayerListener listener) {
		}

		public void removePlayerListener(PlayerListener listener) {
		}
	}
}
