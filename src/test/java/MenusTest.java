import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The jobs of the main menu's other entries: options, help, records, about and exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {

	/**
	 * Reaches the main menu first, so it can be called from any screen, then chooses entry 75 and
	 * waits up to 3000 for that state before a short pause.
	 */
	private static void openOptions() {
		GameHarness.reachMainMenu();
		GameHarness.choose(75);
		GameHarness.expect(75, 3000);
		GameHarness.sleep(400);
	}

	/** The sound row sets the volume; its lowest value turns the music off. */
	@Test
	public void t1SoundVolume() {
		GameHarness.reachMainMenu();
		// Cleared before the options screen is built, so its rows are laid out without the
		// vibration row and RIGHT lands on the volume row.
		GameView.vibrationAvailable = false;
		openOptions();
		GameHarness.press(GameHarness.RIGHT);
		assertEquals("without vibration the first row is the volume", 1, MusicPlayer.maxVolumeIndex);
		assertTrue(!GameView.vibrationOn);
		GameHarness.press(GameHarness.LEFT);
		// Availability is restored and the screen is left and reopened so the rows are rebuilt
		// with the vibration row, which shifts the volume row down.
		GameView.vibrationAvailable = true;
		GameHarness.press(GameHarness.SOFT_RIGHT);
		openOptions();
		// rowOf finds the row by its id because row positions depend on whether vibration is
		// available.
		GameHarness.moveTo(GameHarness.rowOf(99));
		GameHarness.press(GameHarness.RIGHT);
		assertTrue(MusicPlayer.enabled);
		assertEquals(1, MusicPlayer.maxVolumeIndex);
		// From volume index 1, one LEFT reaches the lowest value, which must also clear
		// MusicPlayer.enabled.
		GameHarness.press(GameHarness.LEFT);
		assertTrue("off", !MusicPlayer.enabled);
	}

	/** The vibration row switches vibration and SYS byte 0 follows. */
	@Test
	public void t2Vibration() {
		// No openOptions here: the test relies on t1 having left the options screen open.
		GameHarness.moveTo(GameHarness.rowOf(102));
		GameHarness.press(GameHarness.RIGHT);
		assertTrue(GameView.vibrationOn);
		assertEquals(1, GameHarness.record("SYS")[0]);
		GameHarness.press(GameHarness.LEFT);
		assertEquals(0, GameHarness.record("SYS")[0]);
	}

	/** The language picker switches every text and SYS byte 1 keeps the choice. */
	@Test
	public void t3Language() {
		GameHarness.moveTo(GameHarness.rowOf(104));
		GameHarness.press(GameHarness.FIRE);
		GameHarness.expect(76, 3000);
		GameHarness.sleep(400);
		// Presses RIGHT until column 4 is current; the bound of eight stops the loop if column 4
		// is never reached.
		for (int i = 0; i < 8 && MenuHandler.currentColumn != 4; i++) {
			GameHarness.press(GameHarness.RIGHT);
			GameHarness.sleep(400);
		}
		GameHarness.press(GameHarness.FIRE);
		GameHarness.expect(75, 3000);
		assertEquals(4, GameHarness.record("SYS")[1]);
		assertTrue(GameHarness.screenText().indexOf("Idioma") >= 0);
		// Resetting the language and reloading SYS (record set 0) shows that the choice comes back
		// from storage, not from memory.
		GameClock.language = 0;
		GameClock.loadGameData(0);
		assertEquals("read back at the next launch", 4, GameClock.language);
	}

	/** Reset, Yes sets progress and bests back to zero. */
	@Test
	public void t4ResetRecords() {
		// Writes a best of 999 at TVR offset 30 and reloads record set 1, so memory holds non-zero
		// values that the reset must clear.
		GameHarness.prepareProgress(new int[] { 12, 3, 0, 0, 0 }, 5000, 2);
		byte[] saved = GameHarness.record("TVR");
		GameHarness.putInt(saved, 30, 999);
		GameHarness.writeRecord("TVR", saved);
		GameClock.loadGameData(1);
		GameHarness.moveTo(GameHarness.rowOf(125));
		GameHarness.press(GameHarness.FIRE);
		GameHarness.expect(94, 3000);
		GameHarness.sleep(400);
		// Picks the row with id 95 on confirmation screen 94, then waits to return to options.
		GameHarness.pickRow(95);
		GameHarness.expect(75, 3000);
		byte[] tvr = GameHarness.record("TVR");
		// Area progress is stored as two-byte values, so bytes 1 and 3 are the low bytes of the
		// first two stored areas (0 and 1); see RulesTest for the layout.
		assertEquals(0, tvr[1]);
		assertEquals(0, tvr[3]);
		assertEquals("best of area 0, stage 1", 0, GameHarness.readInt(tvr, 30));
		assertTrue(!GameLogic.isAreaComplete(0));
	}

	/** Fifteen help pages turned with Left/Right; the soft key returns. */
	@Test
	public void t5Help() {
		// Leaves the options screen where t4 ended, reaching 307 before choosing entry 80.
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.expect(307, 3000);
		GameHarness.choose(80);
		GameHarness.expect(80, 3000);
		assertTrue(GameHarness.screenText().indexOf("1/15") >= 0);
		GameHarness.press(GameHarness.RIGHT);
		assertTrue(GameHarness.screenText().indexOf("2/15") >= 0);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.expect(307, 3000);
	}

	/** The records screens show what TVR holds. */
	@Test
	public void t6Records() {
		// Starts from zeroed progress and puts one known int at each TVR offset a page reads: 30
		// for page 0, 22 and 18 for page 1 (4321 and ": 7"), and 282 for page 2. Reloading record
		// set 1 puts them in memory before the screens open.
		GameHarness.prepareProgress(new int[] { 0, 0, 0, 0, 0 }, 0, 0);
		byte[] tvr = GameHarness.record("TVR");
		GameHarness.putInt(tvr, 18, 7);
		GameHarness.putInt(tvr, 22, 4321);
		GameHarness.putInt(tvr, 30, 8765);
		GameHarness.putInt(tvr, 282, 5432);
		GameHarness.writeRecord("TVR", tvr);
		GameClock.loadGameData(1);
		GameHarness.choose(72);
		GameHarness.expect(72, 3000);
		assertTrue(recordsPage(0, 88).indexOf("8765") >= 0);
		String minigames = recordsPage(1, 90);
		// The page text is the failure message, so a miss shows what was drawn.
		assertTrue(minigames, minigames.indexOf("4321") >= 0 && minigames.indexOf(": 7") >= 0);
		assertTrue(recordsPage(2, 89).indexOf("5432") >= 0);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.expect(307, 3000);
	}

	/** Opens the records page of a row of the records menu and returns what it shows. */
	private static String recordsPage(int row, int state) {
		GameHarness.sleep(400);
		GameHarness.moveTo(row);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.expect(state, 3000);
		String shown = GameHarness.screenText();
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.expect(72, 3000);
		return shown;
	}

	/** The about screen shows the version of the manifest and scrolls to its last row. */
	@Test
	public void t7About() {
		// DOWN is pressed before the about screen opens and released after it, so the screen sees
		// a key held over from the menu; infoOffset must stay 0.
		GameView.instance.keyPressed(GameHarness.DOWN);
		GameHarness.choose(79);
		GameHarness.expect(79, 3000);
		GameHarness.sleep(300);
		GameView.instance.keyReleased(GameHarness.DOWN);
		assertEquals("a key held from the menu does not scroll", 0, GameHarness.intOf(GameScreens.class, "infoOffset"));
		String about = GameHarness.screenText();
		assertTrue(about, about.indexOf("1.0.0") >= 0);
		// Paints the screen into a 352x416 image and reads a 264x13 strip at (44,170). Every pixel
		// that differs from the strip's first pixel counts as ink, and more than 20 means the line
		// was drawn.
		Image screen = Image.createImage(352, 416);
		GameHarness.paint(screen.getGraphics());
		int[] versionLine = new int[264 * 13];
		screen.getRGB(versionLine, 0, 264, 44, 170, 264, 13);
		int inked = 0;
		for (int i = 0; i < versionLine.length; i++) {
			inked += versionLine[i] != versionLine[0] ? 1 : 0;
		}
		assertTrue("the version line shows on the screen", inked > 20);
		int[] box = new int[1];
		// Masks off alpha and requires the pixel at (36,200) to differ from one fixed colour
		// value.
		screen.getRGB(box, 0, 1, 36, 200, 1, 1);
		assertTrue("the box is translucent", (box[0] & 0xFFFFFF) != 15198183);
		int rows = ((short[][]) GameHarness.get(GameScreens.class, "infoRows"))[0].length;
		// Sets the offset to rows - 4, so one DOWN must give rows - 3; with 20 rows, 16 becomes
		// 17.
		GameHarness.set(GameScreens.class, "infoOffset", rows - 4);
		GameHarness.press(GameHarness.DOWN);
		assertEquals("the last row comes into view", rows - 3, GameHarness.intOf(GameScreens.class, "infoOffset"));
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.expect(307, 3000);
	}

	/** Exit, Yes ends the MIDlet; the records stay. */
	@Test
	public void t8Exit() {
		// Chooses 82, picks row 95, then polls the exitApp flag through an anonymous Condition for
		// up to 3000; both stores must still exist afterwards.
		GameHarness.choose(82);
		GameHarness.expect(82, 3000);
		GameHarness.sleep(400);
		GameHarness.pickRow(95);
		assertTrue(GameHarness.waitUntil(new GameHarness.Condition() {
			public boolean holds() {
				return GameClock.exitApp;
			}
		}, 3000));
		assertTrue(GameHarness.record("TVR") != null && GameHarness.record("SYS") != null);
	}
}
