import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

import server.GameServer;

/** Uploading a photo from the NPC's item; Heart2, the portal MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PhotoTest {
	private static final String PORTAL = "http://dl.portal.example/ad/fwd98.jsp";

	@BeforeClass
	public static void host() throws Exception {
		Emu.play();
		Emu.closeAll();
	}

	/** The NPC's 拍照上传 item, the camera form's 拍照, then the naming form; returns the naming form. */
	private static Form shoot(MapScreen map) throws Exception {
		Emu.npc(map, "photo");
		Displayable camera = Emu.press(null, "拍照");
		Emu.waitFor(() -> Emu.shown() != camera && Emu.shown() instanceof Form, 10000);
		return (Form)Emu.shown();
	}

	/** Names the photo, takes the network (0 网络A, 1 网络B) and sends; returns the network form. */
	private static Form send(Form naming, String name, int choice) throws Exception {
		((TextField)naming.get(0)).setString(name);
		Emu.press(null, "确定");
		Emu.waitFor(() -> Emu.shown() != naming && Emu.shown() instanceof Form, 10000);
		Form network = (Form)Emu.shown();
		((ChoiceGroup)network.get(0)).setSelectedIndex(choice, true);
		Emu.press(naming, "发送");
		return network;
	}

	@Test
	public void a_photoIsTakenNamedAndStoredUnderTheAccount() throws Exception {
		MapScreen map = Emu.play();
		GameServer server = Emu.server();
		GameScreen.putSavedValue("photo", "http://localhost:" + server.httpPort() + "/photo");
		Form naming = shoot(map);

		// a name shorter than 4 characters is refused: the form comes again with the text
		((TextField)naming.get(0)).setString("山水");
		Emu.press(null, "确定");
		Emu.waitFor(() -> Emu.shown() != naming && Emu.shown() instanceof Form, 10000);
		Form again = (Form)Emu.shown();
		TextField field = (TextField)again.get(0);
		assertTrue(field.getLabel().indexOf("太短") >= 0);
		assertEquals("山水", field.getString());

		send(again, "山水风景", 1);
		Emu.window("照片发送成功");
		byte[] png = server.photos.get(GameScreen.getSavedValue("usr") + "/山水风景");
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
		assertEquals(160, image.getWidth());
		assertEquals(120, image.getHeight());
		Emu.closeAll();
	}

	@Test
	public void b_failedUploadOffersRetryAndGivingUpReturnsToTheGame() throws Exception {
		MapScreen map = Emu.play();
		int closed;
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		GameScreen.putSavedValue("photo", "http://localhost:" + closed + "/photo");
		int stored = Emu.server().photos.size();
		Form network = send(shoot(map), "断网的照片", 1);
		Emu.press(network, "放弃");
		Emu.waitFor(() -> Emu.shown() == GameScreen.instance && GameScreen.animPhase < 0, 10000);
		assertEquals(stored, Emu.server().photos.size());

		// an address without a path offers the retry too
		GameScreen.putSavedValue("photo", "http://localhost:" + Emu.server().httpPort());
		network = send(shoot(map), "无路径的照片", 1);
		Emu.press(network, "放弃");
		Emu.waitFor(() -> Emu.shown() == GameScreen.instance && GameScreen.animPhase < 0, 10000);
	}

	@Test
	public void c_gatewayNetworkSendsThroughTheProxySetting() throws Exception {
		MapScreen map = Emu.play();
		GameServer server = Emu.server();
		GameScreen.putSavedValue("photo", "http://localhost:" + server.httpPort() + "/photo");
		send(shoot(map), "经网关的照片", 0);
		Emu.window("照片发送成功");
		assertTrue(server.photos.containsKey(GameScreen.getSavedValue("usr") + "/经网关的照片"));
		Emu.closeAll();
	}

	@Test
	public void d_portalPageCarriesTheSavedAccount() throws Exception {
		assertEquals(PORTAL + "?u=walker&p=pw", portal("walker", "pw"));
		assertEquals(PORTAL, portal(null, null));
	}

	@Test
	public void e_backFromTheCameraOrTheNamingFormReleasesTheCamera() throws Exception {
		Emu.play();
		PhotoUploader camera = new PhotoUploader(); // as <r>photo starts it
		camera.startCamera();
		Emu.press(null, "返回");
		Emu.waitFor(() -> Emu.shown() == GameScreen.instance, 10000);
		assertEquals(Player.CLOSED, camera.player.getState());

		PhotoUploader naming = new PhotoUploader();
		naming.startCamera();
		Displayable preview = Emu.press(null, "拍照");
		Emu.press(preview, "返回");
		Emu.waitFor(() -> Emu.shown() == GameScreen.instance, 10000);
		assertEquals(Player.CLOSED, naming.player.getState());
	}

	/**
	 * Runs Heart2 in a JVM of its own (its notifyDestroyed would end this one's MIDlet) and returns
	 * the page it asks for: headless MicroEmulator only reports platformRequest, it opens nothing.
	 */
	private static String portal(String user, String password) throws Exception {
		Vector command = new Vector();
		command.addElement(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.addElement("-cp");
		command.addElement(System.getProperty("java.class.path"));
		command.addElement("-Djava.awt.headless=true");
		if (user != null) {
			command.addElement("-Dportal.usr=" + user);
			command.addElement("-Dportal.pwd=" + password);
		}
		command.addElement("PhotoTest");
		Process child = new ProcessBuilder(command).redirectErrorStream(true).start();
		String[] page = new String[1];
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(child.getInputStream(), "UTF-8"))) {
				for (String line; (line = in.readLine()) != null;) {
					page[0] = line.startsWith("PAGE ") ? line.substring(5) : page[0];
				}
			} catch (Exception ignored) {
			}
		});
		reader.start();
		try {
			Emu.waitFor(() -> page[0] != null, 30000);
		} finally {
			child.destroy();
		}
		return page[0];
	}

	/** The child JVM: prints the page Heart2 asks the device to open, then ends. */
	public static void main(String[] args) throws Exception {
		Message.addListener((level, title, text, error) -> {
			int at = text.indexOf("http");
			if (at >= 0) {
				System.out.println("PAGE " + text.substring(at));
				System.exit(0);
			}
		});
		Headless.main(new String[] { "--usesystemclassloader", "--quiet", "PhotoTest$Portal" });
	}

	/** Heart2 after a login saved the account (or none was saved). */
	public static class Portal extends Heart2 {
		public void startApp() {
			String user = System.getProperty("portal.usr");
			if (user != null) {
				GameScreen.loadRecords();
				GameScreen.putSavedValue("usr", user);
				GameScreen.putSavedValue("pwd", System.getProperty("portal.pwd"));
				GameScreen.saveRecords();
				GameScreen.savedData = null;
			}
			super.startApp();
		}
	}
}
