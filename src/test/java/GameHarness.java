import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Starts the game once per test JVM in MicroEmulator's headless host, with in-memory records,
 * and plays it through GameView's key handlers as the phone would.
 */
final class GameHarness {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private static boolean started;

	static synchronized void start() {
		if (started) {
			return;
		}
		started = true;
		Thread host = new Thread(new Runnable() {
			public void run() {
				org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--propertiesjad", "game.jad", "Arkanoid" });
			}
		});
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
		return c.holds();
	}

	static boolean waitState(final int state, long millis) {
		return waitUntil(new Condition() {
			public boolean holds() {
				return GameClock.gameState == state;
			}
		}, millis);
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
			sleep(110);
			GameView.instance.keyReleased(key);
			sleep(140);
		}
	}

	/** Answers the first-run prompts (language, sound, vibration) with their first rows. */
	static void reachMainMenu() {
		start();
		for (int i = 0; i < 60 && GameClock.gameState != 307; i++) {
			int state = GameClock.gameState;
			if (state == 76 || state == 83 || state == 84) {
				press(FIRE);
			}
			sleep(250);
		}
	}

	/** From the main menu, turns the carousel to the entry that leads to state and chooses it. */
	static void choose(int state) {
		for (int i = 0; i < 9 && !waitState(state, 10); i++) {
			if (menuTarget() == state) {
				press(FIRE);
				if (waitState(state, 3000)) {
					return;
				}
			}
			press(RIGHT);
			sleep(300);
		}
	}

	static int menuTarget() {
		int[] targets = (int[]) get(StageScreen.class, "menuCommandIds");
		return targets[((Number) get(StageScreen.class, "selectedIndex")).intValue() % targets.length];
	}

	static Object get(Class<?> type, String name) {
		try {
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void set(Class<?> type, String name, Object value) {
		try {
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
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
			byte[] data = e.hasNextElement() ? e.nextRecord() : null;
			rs.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}
}
