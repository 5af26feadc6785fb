/*
 * Starts a fresh game and steps through the first-run screens: the picker at 76 (three RIGHT
 * presses, then FIRE), then 83 and 84. It then checks that language 3 is current, is stored in SYS
 * byte 1, and drives text 259.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A first run (the headless phone names no locale, so the picker shows). */
public class StartTest {

	@Test
	public void firstRunAsksLanguageSoundAndVibrationThenShowsTheMenuInThatLanguage() {
		GameHarness.start();
		GameHarness.expect(70, 5000);
		GameHarness.expect(76, 15000);
		for (int i = 0; i < 3; i++) {
			GameHarness.press(GameHarness.RIGHT);
			GameHarness.sleep(400);
		}
		GameHarness.press(GameHarness.FIRE);
		GameHarness.expect(83, 3000);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.expect(84, 3000);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.expect(307, 5000);
		assertEquals(3, GameClock.language);
		assertEquals(3, GameHarness.record("SYS")[1]);
		assertEquals("Hauptmenü".toUpperCase(), CharCodec.getText(259, null).toString());
	}
}
