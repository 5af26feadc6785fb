import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Arcade jobs played in order on one phone: each starts from what the previous one left. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ArcadeTest {

	/** Job 2: a new game, a stage played and cleared, its results and the next stage. */
	@Test
	public void job02NewGameClearsTheFirstStage() {
		assertTrue("area map", GameHarness.newArcadeGame());
		assertTrue("serve screen", GameHarness.enterStage());
		assertEquals(0, GameLogic.stageIndex);
		int objects = EffectTimer.spriteCount;
		assertTrue("bricks loaded", objects > 0 && !EffectTimer.isSolidCountZero());
		assertTrue("ball in play", GameHarness.serve());
		GameHarness.sleep(500);
		assertTrue("the ball moves", GameLogic.ballActive[GameLogic.firstActiveBall()] == 1);
		GameHarness.clearStage();
		assertTrue("results", GameHarness.waitState(26, 5000));
		GameHarness.leaveResults(26);
		assertTrue("stage 2 served", GameHarness.waitState(22, 8000));
		assertEquals(1, GameLogic.stageIndex);
		byte[] tvr = GameHarness.record("TVR");
		assertEquals("area 0 progress", 1, tvr[1]);
		assertTrue("stage best saved", GameHarness.readInt(tvr, 30) > 0);
	}
}
