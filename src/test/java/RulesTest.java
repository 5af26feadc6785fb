/*
 * Checks the game's lower-level rules directly, from one running game parked at the main menu:
 * locale resolution, save and load of the TVR and SYS stores, level file indexing, menu row
 * handling and area unlocking. Locale tests edit the emulator's JAD attributes and a system
 * property, then restore both. Tests that change shared static arrays restore them or save again
 * before returning.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.jar.Attributes;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, checked on a running game parked at the main menu. */
public class RulesTest {

	@BeforeClass
	public static void startTheGame() {
		GameHarness.reachMainMenu();
	}

	/**
	 * Reaches the emulator's private jad field by reflection and edits its main manifest
	 * attributes; null removes Force-Locale.
	 */
	private static void forceLocale(String value) throws Exception {
		java.lang.reflect.Field f = org.microemu.app.Common.class.getDeclaredField("jad");
		f.setAccessible(true);
		Attributes attributes = ((java.util.jar.Manifest) f.get(org.microemu.MIDletBridge.getMicroEmulator())).getMainAttributes();
		if (value == null) {
			attributes.remove(new Attributes.Name("Force-Locale"));
		} else {
			attributes.putValue("Force-Locale", value);
		}
	}

	/**
	 * Sets both the forced attribute and the microedition.locale property, calls the resolver with
	 * -1, and clears both in finally so later tests start clean.
	 */
	private static int resolve(String forced, String system, String... locales) throws Exception {
		forceLocale(forced);
		if (system == null) {
			System.clearProperty("microedition.locale");
		} else {
			System.setProperty("microedition.locale", system);
		}
		try {
			return LocaleResolver.resolveLocale(locales, -1);
		} finally {
			forceLocale(null);
			System.clearProperty("microedition.locale");
		}
	}

	@Test
	public void localeResolverModes() throws Exception {
		// Each call gets a clone because the resolver may rewrite entries in place, as the
		// regional case shows.
		String[] six = { "en", "fr", "it", "de", "es", "pt" };
		assertEquals("phone locale", 3, resolve(null, "de-DE", six.clone()));
		assertEquals("no locale at all", -1, resolve(null, null, six.clone()));
		// With Force-Locale "menu", the phone's match, de at index 3, comes back as -4, that is
		// -(3+1).
		assertEquals("menu: the guess, negated", -4, resolve("menu", "de-DE", six.clone()));
		assertEquals("forced", 2, resolve("it", "de-DE", six.clone()));
		assertEquals("forced but unknown: the phone's", 3, resolve("xx", "de", six.clone()));
		assertEquals("auto: the phone's first", 3, resolve("auto-fr", "de", six.clone()));
		assertEquals("auto without a phone locale", 1, resolve("auto-fr", null, six.clone()));
		assertEquals("a prefix of a longer entry", -1, resolve(null, "en", "en-gb", "en-us", "fr"));
		String[] regional = { "en-gb", "fr" };
		// "en-gb" is the only en entry, so it is shortened to "en" in the caller's array, and
		// "en-us" then matches index 0.
		assertEquals("unique regional entries are shortened", 0, resolve(null, "en-us", regional));
		assertEquals("en", regional[0]);
	}

	@Test
	public void progressAndSettingsSurviveASaveAndLoad() throws Exception {
		short[] progress = { 12, 5, 0, 7, 1 };
		System.arraycopy(progress, 0, GameLogic.areaProgress, 0, 5);
		GameLogic.savedScore = 123456;
		GameLogic.savedLives = 2;
		GameLogic.bestRounds = 4;
		GameLogic.bestScores[4][11] = 9999;
		GameLogic.bestTimes[3][2] = 321;
		GameLogic.timeAttackScore = 77;
		GameClock.saveGameData(1);
		byte[] tvr = GameHarness.record("TVR");
		// Each area is a big-endian short: 12 and 5 for areas 0 and 1, then 7 and 1 for areas 3
		// and 4, with area 2's 0 last.
		assertArrayEquals("areas stored in the order 0, 1, 3, 4, 2", new byte[] { 0, 12, 0, 5, 0, 7, 0, 1, 0, 0 }, java.util.Arrays.copyOf(tvr, 10));
		java.util.Arrays.fill(GameLogic.areaProgress, (short) 0);
		GameLogic.savedScore = GameLogic.savedLives = GameLogic.bestRounds = GameLogic.timeAttackScore = 0;
		GameLogic.bestScores[4][11] = GameLogic.bestTimes[3][2] = 0;
		// The fields are zeroed first, so every value asserted below must come from the stored
		// record.
		assertTrue(GameClock.loadGameData(1));
		assertArrayEquals(progress, GameLogic.areaProgress);
		assertEquals(12 + 5 + 7 + 1, GameLogic.totalProgress);
		assertEquals(123456, GameLogic.savedScore);
		assertEquals(2, GameLogic.savedLives);
		assertEquals(4, GameLogic.bestRounds);
		assertEquals(9999, GameLogic.bestScores[4][11]);
		assertEquals(321, GameLogic.bestTimes[3][2]);
		assertEquals(77, GameLogic.timeAttackScore);

		GameView.vibrationOn = true;
		GameClock.language = 5;
		GameClock.saveGameData(0);
		// SYS holds three bytes: the vibration flag, the language, and a zero.
		assertArrayEquals(new byte[] { 1, 5, 0 }, GameHarness.record("SYS"));
		GameView.vibrationOn = false;
		GameClock.language = 0;
		GameClock.loadGameData(0);
		assertTrue(GameView.vibrationOn);
		assertEquals(5, GameClock.language);

		// An empty TVR store must make the load return false and be deleted; saving again
		// afterwards leaves a valid store for the other tests.
		RecordStore.deleteRecordStore("TVR");
		RecordStore.openRecordStore("TVR", true).closeRecordStore();
		assertTrue(!GameClock.loadGameData(1));
		String[] stores = RecordStore.listRecordStores();
		assertTrue("an empty store is removed", stores == null || !Arrays.asList(stores).contains("TVR"));
		GameClock.saveGameData(1);
	}

	@Test
	public void levelFilesIndexTheirStagesAndOnlyTheFirstSizesTheBests() throws Exception {
		// The time-attack file has five areas, with three stages in area 2, yet the bests keep the
		// twelve columns from the arcade file loaded first.
		GameLogic.loadLevels("TimeAttack.bin");
		int[][] stages = (int[][]) GameHarness.get(GameLogic.class, "levelIndices");
		assertEquals(5, stages.length);
		assertEquals(3, stages[2].length);
		assertEquals("bests keep the arcade sizes", 12, GameLogic.bestScores[0].length);
		GameLogic.loadLevels("ArkanoidLevels.bin");
		stages = (int[][]) GameHarness.get(GameLogic.class, "levelIndices");
		assertEquals(12, stages[4].length);
		assertEquals(5, ((short[]) GameHarness.get(GameLogic.class, "levelOrder")).length);
		assertEquals(12, ((short[]) GameHarness.get(GameLogic.class, "levelSizes"))[2]);
	}

	@Test
	public void menusDropEmptyRowsAndWrapTheirCursor() {
		short[][] rows = { { 95 }, null, { 96 } };
		// The null middle row is dropped, leaving two rows with { 96 } moved into slot 1.
		MenuHandler.setup(rows, (short) 176, (short) 208, 0, rows.length, 1, 0, 2);
		assertEquals(2, MenuHandler.columnCount);
		assertEquals("the row after the gap moves up", 96, MenuHandler.items[1][0]);
		GameHarness.reachMainMenu();
		GameHarness.choose(75);
		GameHarness.expect(75, 3000);
		GameHarness.sleep(400);
		int last = MenuHandler.columnCount - 1;
		GameHarness.press(GameHarness.UP);
		assertEquals("up from the first row wraps to the last", last, MenuHandler.currentColumn);
		GameHarness.moveTo(GameHarness.rowOf(102));
		boolean before = GameView.vibrationOn;
		GameHarness.press(GameHarness.LEFT);
		assertEquals("left from the first value wraps", !before, GameView.vibrationOn);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.expect(307, 3000);
	}

	@Test
	public void eachPaddleStyleIsWonByItsArea() {
		// areaProgress is copied and restored in finally because other tests share it.
		short[] saved = GameLogic.areaProgress.clone();
		try {
			java.util.Arrays.fill(GameLogic.areaProgress, (short) 0);
			assertTrue(GameLogic.isAreaUnlocked(0));
			// Style s is unlocked by area wonBy[s] reaching 12; for style 3 that is area 3, and 11
			// is not enough.
			int[] wonBy = { -1, 0, 1, 3, 4 };
			for (int style = 1; style < 5; style++) {
				assertTrue(!GameLogic.isAreaUnlocked(style));
				GameLogic.areaProgress[wonBy[style]] = 11;
				assertTrue("one stage short", !GameLogic.isAreaUnlocked(style));
				GameLogic.areaProgress[wonBy[style]] = 12;
				assertTrue(GameLogic.isAreaUnlocked(style));
			}
			assertTrue("the final area is not a paddle's", !GameLogic.allAreasComplete() || GameLogic.areaProgress[2] == 0);
		} finally {
			System.arraycopy(saved, 0, GameLogic.areaProgress, 0, 5);
		}
	}
}
