import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The call key (-10) runs ResourcePoller with the '*' form's interval, first commands and loop. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PollerTest {
	@BeforeClass
	public static void host() throws Exception {
		Emu.play();
		Emu.closeAll();
	}

	/** The '*' form's 间隔, 初始 and 封包 fields, then OK. */
	private static void form(String interval, String first, String loop) throws Exception {
		Emu.tap('*', () -> Emu.shown() instanceof Form);
		Form form = (Form)Emu.shown();
		((TextField)form.get(6)).setString(interval);
		((TextField)form.get(7)).setString(first);
		((TextField)form.get(8)).setString(loop);
		Emu.press(null, "确定");
		Emu.waitFor(() -> Emu.shown() == GameScreen.instance, 10000);
	}

	private final Vector seen = new Vector();
	private final StringBuffer answers = new StringBuffer();
	private final Vector times = new Vector();

	/**
	 * Notes the server's answers as their windows open (S 人物状态 for f3, A and Z for the NPC's
	 * "a" and "z"); true once there are count of them.
	 */
	private boolean answered(int count) {
		Vector open = new Vector(GameScreen.hud.openWindows);
		for (int i = 0; i < open.size(); i++) {
			if (!seen.contains(open.elementAt(i))) {
				seen.addElement(open.elementAt(i));
				String text = Emu.text((ChatLine)open.elementAt(i));
				answers.append(text.indexOf("人物状态") >= 0 ? 'S' : text.indexOf("欢迎") >= 0 ? 'A' : text.indexOf("帮不上忙") >= 0 ? 'Z' : '?');
				times.addElement(Long.valueOf(System.currentTimeMillis()));
			}
		}
		return answers.length() >= count;
	}

	private long gap(int i) {
		return ((Long)times.elementAt(i)).longValue() - ((Long)times.elementAt(i - 1)).longValue();
	}

	/** Presses the call key; no further answer comes within two and a half intervals. */
	private void stop(int count) throws Exception {
		Emu.tap(-10);
		assertFalse(answers.toString(), Emu.within(() -> answered(count + 1), 2500));
		Emu.closeAll();
	}

	@Test
	public void a_callKeySendsTheFirstCommandsThenTheLoopEveryIntervalUntilPressedAgain() throws Exception {
		form("1000", "f3|f3", "npc 1001 a|npc 1001 z");
		Emu.tap(-10);
		Emu.waitFor(() -> answered(5), 10000);
		assertEquals("SSAZA", answers.toString());
		// one a second: S S, then the loop from half a second on
		assertTrue(times.toString(), gap(1) > 500 && gap(3) > 500 && gap(4) > 500);
		assertTrue(times.toString(), gap(1) + gap(2) + gap(3) + gap(4) < 6000);
		stop(5);
	}

	@Test
	public void b_anEmptyListLeavesOutItsPart() throws Exception {
		form("1000", "", "npc 1001 z");
		long start = System.currentTimeMillis();
		Emu.tap(-10);
		Emu.waitFor(() -> answered(2), 10000);
		assertEquals("ZZ", answers.toString());
		assertTrue(((Long)times.elementAt(0)).longValue() - start < 1500);
		stop(2);

		form("1000", "f3", "");
		Emu.tap(-10);
		Emu.waitFor(() -> answered(3), 10000);
		assertEquals("ZZS", answers.toString());
		assertFalse(Emu.within(() -> answered(4), 2500));
		Emu.tap(-10); // the shared flag back to off
		Emu.closeAll();
	}
}
