import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The other ways to play: the bonus catch stage, time attack, minigames and game over. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ModesTest {

	/** Five bonus items caught in a stage open the catch stage after its results. */
	@Test
	public void t1BonusCatchStage() {
		GameHarness.newArcadeGame();
		GameHarness.enterStage();
		GameHarness.serve();
		// The five collected bonus items are set directly rather than caught.
		GameHarness.set(GameLogic.class, "bonusCollected", 5);
		GameHarness.clearStage(26);
		GameHarness.expect(205, 5000);
		GameHarness.sleep(800);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.expect(201, 5000);
		GameHarness.sleep(500);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.expect(202, 5000);
		// The catch stage gets up to 60 seconds to play out.
		GameHarness.expect(204, 60000);
		GameHarness.leaveResults(204);
		GameHarness.expect(22, 8000);
		assertEquals("the stage after the bonus", 1, GameLogic.stageIndex);
	}

	/** Quitting a game, second path: the last life, lost to a boss shot, ends in game over and the main menu. */
	@Test
	public void t2GameOver() {
		// Area 2 is one stage short of 12; the loop picks level 2 in at most three Downs, and the
		// stage entered must be a boss stage.
		GameHarness.prepareProgress(new int[] { 12, 12, 11, 12, 12 }, 1000, 1);
		GameHarness.backToMap();
		for (int i = 0; i < 3 && StageScreen.selectedLevel != 2; i++) {
			GameHarness.press(GameHarness.DOWN);
		}
		GameHarness.enterStage();
		assertTrue("boss stage", GameLogic.isBossStage());
		// Set after entering the stage, so the life lost here is the last one.
		GameHarness.set(GameLogic.class, "lives", 0);
		GameHarness.serve();
		BattleScreen.spawnItem(GameLogic.paddleX, GameLogic.paddleY - 60, (byte) 22);
		GameHarness.expect(25, 10000);
		GameHarness.sleep(500);
		assertTrue("game over text", GameHarness.screenText().contains(CharCodec.getText(53, null).toString()));
		GameHarness.sleep(1500);
		for (int i = 0; i < 10 && GameClock.gameState == 25; i++) {
			GameHarness.press(GameHarness.FIRE);
			GameHarness.sleep(400);
		}
		GameHarness.expect(307, 8000);
		// Offset 10 comes right after the ten bytes of area progress.
		assertEquals("game over clears the saved score", 0, GameHarness.readInt(GameHarness.record("TVR"), 10));
	}

	/** Three timed stages of an area, their results, and the best time kept. */
	@Test
	public void t3TimeAttack() {
		GameHarness.choose(134);
		GameHarness.sleep(800);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.expect(33, 5000);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.expect(22, 8000);
		// 900 tenths is 90 seconds.
		assertEquals("tenths of a second", 900, GameHarness.intOf(GameLogic.class, "timeLimit"));
		for (int stage = 0; stage < 3; stage++) {
			GameHarness.serve();
			GameHarness.clearStage(126);
			// The first two stages lead to the next one, and the third ends back on 134, the state
			// chosen at the start.
			GameHarness.expect(stage < 2 ? 22 : 134, 8000);
		}
		byte[] tvr = GameHarness.record("TVR");
		assertTrue("best time saved", GameHarness.readInt(tvr, 282) > 0);
	}

	/** A minigame round won offers another round; the best is saved. */
	@Test
	public void t4Minigames() {
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.expect(307, 5000);
		GameHarness.choose(435);
		GameHarness.expect(436, 10000);
		GameHarness.sleep(800);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.expect(22, 5000);
		GameHarness.serve();
		GameHarness.clearStage(26);
		GameHarness.expect(100, 5000);
		assertTrue("best minigame score", GameHarness.readInt(GameHarness.record("TVR"), 22) > 0);
		GameHarness.sleep(500);
		GameHarness.pickRow(95);
		GameHarness.expect(436, 10000);
	}
}
