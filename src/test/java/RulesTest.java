import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The first commit's own rules that the jobs rest on. */
public class RulesTest {
	@BeforeClass
	public static void host() throws Exception {
		Emu.start();
	}

	@Test
	public void runningXorRoundTrip() throws Exception {
		byte[] plain = "3.0.0.940.0 \u5e2e\u52a9".getBytes("UTF-8");
		byte[] data = GameScreen.xorDecode((byte[])plain.clone());
		assertTrue(data[1] != plain[1]);
		GameScreen.applyDiffXor(data, (byte)(data.length & 0xff));
		assertArrayEquals(plain, data);
		GameScreen.applyDiffXor(new byte[0], (byte)1);
	}

	@Test
	public void saveDataParsesHeaderAndEntriesAndSerializesBack() throws Exception {
		byte[] raw = "t\0a\0005\0d\000100\0n1\0x1\000300\0n2\0x2\0".getBytes("UTF-8");
		SaveData data = new SaveData();
		data.parse(raw, 7);
		assertEquals("t", data.title);
		assertEquals(5, data.unread);
		assertEquals("d", data.description);
		assertEquals(2, data.entries.size());
		assertEquals("x2", ((String[])data.entries.elementAt(1))[2]);
		assertEquals(300, data.maxTime);
		assertEquals(100, data.minTime);
		assertArrayEquals(raw, data.serialize());
		for (int i = 0; i < 30; i++) {
			data.entries.addElement(new String[] { "" + i, "n", "x" });
		}
		data.serialize();
		assertEquals(22, data.entries.size());
		assertEquals("8", ((String[])data.entries.elementAt(0))[0]);
	}

	@Test
	public void recordsKeepValuesWithColons() {
		GameScreen.putSavedValue("rules-test", "a:b");
		assertTrue(GameScreen.saveRecords());
		GameScreen.savedData.removeAllElements();
		GameScreen.loadRecords();
		assertEquals("a:b", GameScreen.getSavedValue("rules-test"));
	}

	@Test
	public void priorityStackPushesReplacesAndPops() {
		GameScreen.commandStack.removeAllElements();
		GameScreen.pushByPriority("x(g:b)", 'b');
		GameScreen.pushByPriority("y(g:d)", 'd');
		assertEquals(2, GameScreen.commandStack.size());
		GameScreen.pushByPriority("z(g:d)", 'd');
		assertEquals("z(g:d)", GameScreen.commandStack.peek());
		GameScreen.pushByPriority("w(g:c)", 'c');
		assertEquals(2, GameScreen.commandStack.size());
		assertEquals("w(g:c)", GameScreen.commandStack.peek());
		// lower than every event on the stack: all of them go, the new one stays
		GameScreen.pushByPriority("u(g:X)", 'X');
		assertEquals(1, GameScreen.commandStack.size());
		assertEquals("u(g:X)", GameScreen.commandStack.peek());
		GameScreen.pushByPriority("w(g:c)", 'c');
		GameScreen.pushByPriority("v(g:a)", 'a');
		assertEquals(1, GameScreen.commandStack.size());
		GameScreen.commandStack.removeAllElements();
	}

	@Test
	public void tokenizerStopsAtAnEmptyField() {
		GameScreen.instance.initTokenizer("x|a|b||c", 2, "|");
		assertEquals("a", GameScreen.instance.nextToken());
		assertEquals("b", GameScreen.instance.nextToken());
		assertNull(GameScreen.instance.nextToken());
		assertEquals("c", GameScreen.instance.nextToken());
		assertNull(GameScreen.instance.nextToken());
	}

	@Test
	public void npcMenuFromKeysAndCommands() {
		Character npc = new Character();
		npc.npcId = 1001;
		npc.options[0] = "\u5e97\u4e3b";
		GameScreen.keyValues.put("a", "\u4ea4\u8c08");
		npc.scriptSource = "a;[photo]\u62cd\u7167;[fu]\u5927";
		assertEquals("<menu(g:a)>\u5e97\u4e3b|[npc 1001 a]\u4ea4\u8c08|[npc 1001 photo]\u62cd\u7167|[npc 1001 fu]\u5927", npc.menuText());
		npc.scriptSource = "a~";
		assertNull(npc.menuText());
	}

	@Test
	public void diceWaySearchWraps() {
		assertEquals(6, DiceView.firstSetBitValue(5, 1));
		assertEquals(8, DiceView.firstSetBitValue(1, 2));
		assertEquals(0, DiceView.firstSetBitValue(0, 0));
	}

	@Test
	public void pollerSplitKeepsEmptyPieces() {
		ResourcePoller poller = new ResourcePoller("3000", "", "");
		new ResourcePoller("3000", "", ""); // the second one flips the shared flag back
		assertArrayEquals(new String[] { "a", "", "b" }, poller.split("a||b", "|"));
		assertArrayEquals(new String[] { "" }, poller.split("", "|"));
	}
}
