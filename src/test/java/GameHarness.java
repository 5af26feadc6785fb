import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Starts the game once per test JVM in MicroEmulator's headless host, with in-memory records,
 * and plays it through GameView's key handlers as the phone would.
 */
final class GameHarness {

	/**
	 * These negative key codes are handed straight to GameView's key handlers.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_RIGHT = -7;

	private static boolean started;

	static void start() {
		start("game.jad");
	}

	static synchronized void start(final String jad) {
		// The host runs one game per JVM, so all tests share it and its state.
		if (started) {
			return;
		}
		started = true;
		Thread host = new Thread(new Runnable() {
			public void run() {
				// Records live in memory only, and the 352 x 416 screen matches SpriteManager's
				// clip.
				org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--resizableDevice", "352", "416", "--propertiesjad", jad, "Arkanoid" });
			}
		});
		// A daemon thread lets the JVM exit when the tests end.
		host.setDaemon(true);
		host.start();
		waitUntil(new Condition() {
			public boolean holds() {
				return GameView.instance != null;
			}
		}, 20000);
	}

	interface Condition {
		boolean holds();
	}

	static boolean waitUntil(Condition c, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (c.holds()) {
				return true;
			}
			sleep(30);
		}
		// One last check, so a condition met during the final sleep still counts.
		return c.holds();
	}

	static boolean waitState(final int state, long millis) {
		return waitUntil(new Condition() {
			public boolean holds() {
				// stateDisplayed is required as well, so a state still being entered does not
				// count.
				return GameClock.gameState == state && (Boolean) get(GameClock.class, "stateDisplayed");
			}
		}, millis);
	}

	/** Fails unless the game reaches state and finishes entering it in time, naming the state it is in. */
	static void expect(int state, long millis) {
		if (!waitState(state, millis)) {
			throw new AssertionError("expected state " + state + " but was " + GameClock.gameState);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Holds each key for a few frames, as a finger would. */
	static void press(int... keys) {
		for (int key : keys) {
			GameView.instance.keyPressed(key);
			// Each key is held 110 ms and released for 140 ms, so every press spans several
			// frames.
			sleep(110);
			GameView.instance.keyReleased(key);
			sleep(140);
		}
	}

	/** The texts one paint of the screen draws, one per line. */
	static String screenText() {
		final StringBuffer text = new StringBuffer();
		// Only drawString is overridden, so the capture holds texts and nothing else.
		paint(new Graphics() {
			public void drawString(String s, int x, int y, int anchor) {
				text.append(s).append('\n');
			}
		});
		return text.toString();
	}

	/** Paints the screen into g on the host's event thread. */
	static void paint(final Graphics g) {
		final boolean[] painted = new boolean[1];
		// callSerially paints on the host's event thread; the wait gives up after 3 s without
		// failing.
		GameClock.display.callSerially(new Runnable() {
			public void run() {
				GameView.instance.paint(g);
				painted[0] = true;
			}
		});
		waitUntil(new Condition() {
			public boolean holds() {
				return painted[0];
			}
		}, 3000);
	}

	/** The row of the open menu whose choices include text id. */
	static int rowOf(int textId) {
		for (int row = 0; row < MenuHandler.columnCount; row++) {
			for (int i = 0; i < MenuHandler.items[row].length; i++) {
				if (MenuHandler.items[row][i] == textId) {
					return row;
				}
			}
		}
		throw new AssertionError("no row " + textId);
	}

	/** Answers the first-run prompts (language, sound, vibration) with their first rows. */
	static void reachMainMenu() {
		start();
		for (int i = 0; i < 60 && GameClock.gameState != 307; i++) {
			int state = GameClock.gameState;
			// 76, 83 and 84 are the language, sound and vibration prompts, and fire picks their
			// first row. This gives up after 60 rounds.
			if (state == 76 || state == 83 || state == 84) {
				press(FIRE);
			}
			sleep(250);
		}
	}

	/** From the main menu, turns the carousel to the entry that leads to state and chooses it. */
	static void choose(int state) {
		// At most 9 turns; if the entry never shows, this returns without choosing.
		for (int i = 0; i < 9; i++) {
			if (menuTarget() == state) {
				press(FIRE);
				waitUntil(new Condition() {
					public boolean holds() {
						return GameClock.gameState != 307;
					}
				}, 3000);
				return;
			}
			press(RIGHT);
			sleep(300);
		}
	}

	static int menuTarget() {
		int[] targets = (int[]) get(StageScreen.class, "menuCommandIds");
		// selectedIndex is taken modulo the entry count, so any index maps to an entry.
		return targets[((Number) get(StageScreen.class, "selectedIndex")).intValue() % targets.length];
	}

	private static Field field(Class<?> type, String name) throws NoSuchFieldException {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object get(Class<?> type, String name) {
		try {
			return field(type, name).get(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void set(Class<?> type, String name, Object value) {
		try {
			field(type, name).set(null, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static Object call(Class<?> type, String name, Object target) {
		try {
			Method m = type.getDeclaredMethod(name);
			m.setAccessible(true);
			return m.invoke(target);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static int intOf(Class<?> type, String name) {
		return ((Number) get(type, name)).intValue();
	}

	/** The record the game keeps in the store, or null. */
	static byte[] record(String store) {
		try {
			RecordStore rs = RecordStore.openRecordStore(store, false);
			RecordEnumeration e = rs.enumerateRecords(null, null, false);
			// Only the first record is read.
			byte[] data = e.hasNextElement() ? e.nextRecord() : null;
			rs.closeRecordStore();
			return data;
		} catch (Exception e) {
			// A missing store, or any other failure, gives null.
			return null;
		}
	}

	/** Moves a vertical menu's cursor down to row. */
	static void moveTo(int row) {
		for (int i = 0; i < 12 && MenuHandler.currentColumn != row; i++) {
			press(DOWN);
		}
	}

	/** Chooses the row of the open menu that shows text id. */
	static void pickRow(int textId) {
		waitUntil(new Condition() {
			public boolean holds() {
				// Waits for the menu to stop animating; after 2 s it goes on anyway.
				return MenuHandler.items != null && intOf(MenuHandler.class, "animState") == 0;
			}
		}, 2000);
		for (int row = 0; row < MenuHandler.columnCount; row++) {
			// Only the choice that each row currently shows is matched.
			if (MenuHandler.items[row][MenuHandler.selectedIndices[row]] == textId) {
				moveTo(row);
				press(FIRE);
				return;
			}
		}
		throw new AssertionError("no row " + textId);
	}

	/** From the area map: the tip, the paddle screen, then the serve screen of the next stage. */
	static void enterStage() {
		sleep(500);
		press(FIRE);
		expect(87, 5000);
		press(FIRE);
		expect(33, 5000);
		press(FIRE);
		expect(22, 5000);
	}

	/** Main menu, Arcade, New game (confirmed over a save), the area map. */
	static void newArcadeGame() {
		reachMainMenu();
		choose(73);
		sleep(300);
		if (GameLogic.savedScore != 0) {
			// Over a save, 105 starts a new game and 95 confirms it.
			pickRow(105);
			waitState(92, 3000);
			sleep(300);
			pickRow(95);
		} else {
			press(FIRE);
		}
		expect(34, 5000);
	}

	/** Launches the ball from the serve screen. */
	static void serve() {
		sleep(300);
		press(FIRE);
		expect(23, 5000);
	}

	/** Breaks every solid object of the stage the way a ball does, then leaves its results. */
	static void clearStage(int results) {
		for (int i = 0; i < EffectTimer.spriteCount; i++) {
			if (EffectTimer.isSolid(EffectTimer.getType(i))) {
				EffectTimer.handleCollision(i, 0, true);
			}
		}
		expect(results, 8000);
		leaveResults(results);
	}

	/** Presses fire on the results until the next screen. */
	static void leaveResults(int state) {
		sleep(1600);
		// At most 6 presses, after 1.6 s on the results.
		for (int i = 0; i < 6 && GameClock.gameState == state; i++) {
			press(FIRE);
			sleep(300);
		}
	}

	/** Opens the pause menu and chooses the row that shows text id. */
	static void pauseAndPick(int textId) {
		press(SOFT_RIGHT);
		waitUntil(new Condition() {
			public boolean holds() {
				return GameLogic.menuMode == 1;
			}
		}, 3000);
		sleep(300);
		pickRow(textId);
	}

	/** Pause, Area map, Yes: the area map. */
	static void backToMap() {
		pauseAndPick(92);
		sleep(400);
		pickRow(95);
		expect(34, 5000);
	}

	/**
	 * Writes a TVR record as the game saves it (stage progress per area in the order 0, 1, 3, 4,
	 * 2, the saved score, area and lives) and has the game read it back.
	 */
	static void prepareProgress(int[] progress, int score, int lives) {
		// Area progress sits at offsets 1, 3, 5, 7 and 9, the score at 10 and lives at 26; area
		// 2's progress goes in byte 9.
		byte[] data = new byte[343];
		int[] order = { 0, 1, 3, 4, 2 };
		for (int i = 0; i < 5; i++) {
			data[i * 2 + 1] = (byte) progress[order[i]];
		}
		putInt(data, 10, score);
		putInt(data, 26, lives);
		writeRecord("TVR", data);
		// This makes the game read the record just written.
		GameClock.loadGameData(1);
	}

	static void writeRecord(String store, byte[] data) {
		try {
			RecordStore rs = RecordStore.openRecordStore(store, true);
			RecordEnumeration e = rs.enumerateRecords(null, null, false);
			if (e.hasNextElement()) {
				// The first record is overwritten, so the store keeps one record for record() to
				// find.
				rs.setRecord(e.nextRecordId(), data, 0, data.length);
			} else {
				rs.addRecord(data, 0, data.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void putInt(byte[] data, int offset, int value) {
		// Big-endian: 1000 is written as 00 00 03 E8.
		data[offset] = (byte) (value >> 24);
		data[offset + 1] = (byte) (value >> 16);
		data[offset + 2] = (byte) (value >> 8);
		data[offset + 3] = (byte) value;
	}

	static int readInt(byte[] data, int offset) {
		// Each byte is masked so its sign does not spread into the higher bytes.
		return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8 | (data[offset + 3] & 0xFF);
	}
}
