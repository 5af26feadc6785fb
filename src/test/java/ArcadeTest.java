import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Arcade jobs played in order on one phone: each starts from what the previous one left. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ArcadeTest {

	/** A new game, a stage played and cleared, its results and the next stage. */
	@Test
	public void t01NewGameClearsTheFirstStage() {
		GameHarness.newArcadeGame();
		GameHarness.enterStage();
		assertEquals(0, GameLogic.stageIndex);
		int objects = EffectTimer.spriteCount;
		assertTrue("bricks loaded", objects > 0 && !EffectTimer.isSolidCountZero());
		GameHarness.serve();
		GameHarness.sleep(500);
		assertTrue("the ball moves", GameLogic.ballActive[GameLogic.firstActiveBall()] == 1);
		// 26 is the results state; leaving it should reach 22, the next stage's serve screen.
		GameHarness.clearStage(26);
		GameHarness.expect(22, 8000);
		assertEquals(1, GameLogic.stageIndex);
		byte[] tvr = GameHarness.record("TVR");
		// Byte 1 of the record holds area 0's stage progress, as prepareProgress writes it.
		assertEquals("area 0 progress", 1, tvr[1]);
		assertTrue("stage best saved", GameHarness.readInt(tvr, 30) > 0);
	}

	/** In play: a blast beside a held-ball enemy, the paddle's jump and the scan capsule. */
	@Test
	public void t01bBlastJumpAndScanInPlay() {
		// In NAME_ASCENDING order 'N' sorts before 'b', so this runs right after t01N and plays on
		// its next stage.
		GameHarness.serve();
		// Hiding the view pauses the game, as t05 checks, while the sprites are edited below.
		GameHarness.call(GameView.class, "hideNotify", GameView.instance);
		GameHarness.sleep(300);
		int blast = -1, enemy = -1;
		// The first solid object becomes the blast and the second the enemy.
		for (int i = 0; i < EffectTimer.spriteCount && enemy < 0; i++) {
			if (EffectTimer.isSolid(EffectTimer.getType(i))) {
				if (blast < 0) {
					blast = i;
				} else {
					enemy = i;
				}
			}
		}
		EffectTimer.sprites[enemy][2] = EffectTimer.sprites[blast][2];
		EffectTimer.sprites[enemy][3] = EffectTimer.sprites[blast][3];
		// Each case gives the enemy's type and the state that the blast must leave unchanged.
		int[][] cases = { { 84, 103 }, { 90, 100 } };
		for (int[] c : cases) {
			EffectTimer.sprites[blast][0] = 46;
			EffectTimer.sprites[enemy][0] = (short) c[0];
			EffectTimer.setState(enemy, (short) c[1]);
			EffectTimer.handleCollision(blast, 0, false);
			assertEquals("a blast leaves enemy " + c[0] + " as it was", c[1], EffectTimer.getState(enemy));
		}
		EffectTimer.sprites[enemy][0] = 84;
		EffectTimer.setState(enemy, (short) 100);
		EffectTimer.handleCollision(enemy, 0, true);

		int ball = GameLogic.firstActiveBall();
		int halfBall = GameHarness.intOf(GameLogic.class, "halfBall");
		// Jump index 2 lifts the paddle; it is reset to 0 after a single update.
		GameLogic.jumpIndex = 2;
		GameLogic.ballState[ball] = 0;
		((byte[]) GameHarness.get(GameLogic.class, "ballFreeze"))[ball] = 0;
		GameLogic.ballPos[ball][0] = FixedMath.toFixed(GameLogic.paddleX);
		// Six pixels above the paddle top and falling 1 px per tick, the ball can only be met by a
		// lifted top.
		GameLogic.ballPos[ball][1] = GameLogic.paddleTop - halfBall - FixedMath.toFixed(6);
		GameLogic.ballVel[ball][0] = 0;
		GameLogic.ballVel[ball][1] = FixedMath.toFixed(1);
		GameHarness.call(GameLogic.class, "updateBalls", null);
		GameLogic.jumpIndex = 0;
		assertTrue("the jumping paddle meets the ball at its lifted top", GameLogic.ballVel[ball][1] < 0);

		// Shown again, the game waits paused, as in t05; row 93 resumes it, as in t04.
		GameHarness.call(GameView.class, "showNotify", GameView.instance);
		GameHarness.sleep(500);
		GameHarness.pauseAndPick(93);
		GameHarness.sleep(300);
		BattleScreen.spawnItem(GameLogic.paddleX, GameLogic.paddleY - 60, (byte) 15);
		GameHarness.waitUntil(new GameHarness.Condition() {
			public boolean holds() {
				return BattleScreen.scanOn;
			}
		}, 3000);
		GameHarness.sleep(300);
		assertTrue("the launchers aim at the ball", GameHarness.intOf(BattleScreen.class, "nearestLeft") < 8
				&& GameHarness.intOf(BattleScreen.class, "nearestRight") < 8);
	}

	/** Quitting a game, first path: pause, Quit, Yes leads back to the main menu. */
	@Test
	public void t02QuitFromThePauseMenu() {
		// 94 opens the quit prompt and 95 answers Yes; 307 is the main menu.
		GameHarness.pauseAndPick(94);
		GameHarness.sleep(400);
		GameHarness.pickRow(95);
		GameHarness.expect(307, 5000);
	}

	/** Continue brings back the saved lives and score and serves the next stage. */
	@Test
	public void t03ContinueASavedGame() {
		assertTrue("a saved score", GameLogic.savedScore != 0);
		int savedScore = GameLogic.savedScore;
		// 73 is the Arcade entry, row 106 continues the save, and 34 is the area map.
		GameHarness.choose(73);
		GameHarness.sleep(300);
		GameHarness.pickRow(106);
		GameHarness.expect(34, 5000);
		GameHarness.enterStage();
		assertEquals("next unfinished stage", 1, GameLogic.stageIndex);
		assertEquals(savedScore, GameHarness.intOf(GameLogic.class, "score"));
		assertEquals(GameLogic.savedLives, GameHarness.intOf(GameLogic.class, "lives"));
	}

	/** The pause menu stops the stage timer, Resume goes on. */
	@Test
	public void t04PauseAndResume() {
		GameHarness.serve();
		GameHarness.sleep(300);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.sleep(300);
		int timer = GameLogic.timerMillis;
		GameHarness.sleep(1200);
		assertEquals("timer stopped", timer, GameLogic.timerMillis);
		GameHarness.pickRow(93);
		GameHarness.sleep(1500);
		assertEquals(0, GameLogic.menuMode);
		// The stage timer counts down, so once resumed it falls below the paused value.
		assertTrue("timer runs again", GameLogic.timerMillis < timer);
	}

	/** Hidden and shown again, the game waits behind the pause band for the soft key. */
	@Test
	public void t05ResumeAfterAnInterruption() {
		GameHarness.call(GameView.class, "hideNotify", GameView.instance);
		GameHarness.sleep(300);
		GameHarness.call(GameView.class, "showNotify", GameView.instance);
		GameHarness.sleep(500);
		assertTrue("paused", GameClock.isPaused);
		int timer = GameLogic.timerMillis;
		GameHarness.sleep(600);
		assertEquals(timer, GameLogic.timerMillis);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.sleep(800);
		assertTrue("resumed", !GameClock.isPaused);
	}

	/** Pause, Area map, Yes shows the map and keeps the saved progress. */
	@Test
	public void t06BackToTheAreaMap() {
		GameHarness.backToMap();
		assertEquals(1, GameHarness.record("TVR")[1]);
	}

	/** The paddle screen turns through the styles; a locked one cannot start. */
	@Test
	public void t07ChooseAPaddleStyle() {
		GameHarness.press(GameHarness.FIRE);
		// 87 is the tip screen, 33 the paddle screen and 22 the serve screen.
		GameHarness.waitState(87, 5000);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.expect(33, 5000);
		GameHarness.sleep(500);
		GameHarness.press(GameHarness.RIGHT);
		GameHarness.sleep(800);
		assertEquals(1, GameLogic.paddleStyle);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.sleep(800);
		assertEquals("locked style does not start", 33, GameClock.gameState);
		GameHarness.press(GameHarness.LEFT);
		GameHarness.sleep(800);
		assertEquals(0, GameLogic.paddleStyle);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.expect(22, 5000);
	}

	/** The last stage of an outer area ends in the story page, the map and a new paddle. */
	@Test
	public void t08ClearAnAreaUnlocksAPaddle() {
		// Area 0 is set at stage 11, its last one, with a score of 1000 and three lives.
		GameHarness.prepareProgress(new int[] { 11, 0, 0, 0, 0 }, 1000, 3);
		GameHarness.backToMap();
		GameHarness.enterStage();
		assertEquals(11, GameLogic.stageIndex);
		GameHarness.serve();
		GameHarness.clearStage(26);
		// 30 is the story page; fire turns its pages, with up to 20 presses.
		GameHarness.expect(30, 5000);
		for (int i = 0; i < 20 && GameClock.gameState == 30; i++) {
			GameHarness.press(GameHarness.FIRE);
			GameHarness.sleep(300);
		}
		GameHarness.expect(34, 5000);
		assertEquals(12, GameHarness.record("TVR")[1]);
		assertTrue("paddle 1 unlocked", GameLogic.isAreaUnlocked(1));
	}

	/** A finished area offers its stages; the chosen one is served. */
	@Test
	public void t09ReplayAStage() {
		GameHarness.press(GameHarness.FIRE);
		GameHarness.expect(38, 5000);
		for (int i = 0; i < 6 && MenuHandler.currentColumn != 2; i++) {
			GameHarness.sleep(400);
			GameHarness.press(GameHarness.RIGHT);
		}
		GameHarness.sleep(400);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.expect(33, 5000);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.expect(22, 5000);
		assertEquals(2, GameLogic.stageIndex);
	}

	/** The final area is locked until the others are done; its boss leads to the ending. */
	@Test
	public void t10FinalAreaAndEnding() {
		GameHarness.backToMap();
		GameHarness.press(GameHarness.DOWN);
		GameHarness.sleep(300);
		assertEquals(2, StageScreen.selectedLevel);
		GameHarness.press(GameHarness.FIRE);
		// While still locked, the final area shows state 37, and fire returns to the map.
		GameHarness.expect(37, 3000);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.expect(34, 3000);
		// Every outer area is done and area 2 is at its last stage, the boss.
		GameHarness.prepareProgress(new int[] { 12, 12, 11, 12, 12 }, 1000, 3);
		for (int i = 0; i < 3 && StageScreen.selectedLevel != 2; i++) {
			GameHarness.press(GameHarness.DOWN);
		}
		GameHarness.enterStage();
		assertTrue("boss stage", GameLogic.isBossStage());
		assertEquals(14, EffectTimer.getType(EffectTimer.playerIndex));
		GameHarness.serve();
		// The boss takes at most 40 hits, each followed by time for the game to react, until its
		// health runs out.
		for (int i = 0; i < 40 && EffectTimer.health > 0; i++) {
			EffectTimer.handleCollision(EffectTimer.playerIndex, 0, true);
			GameHarness.sleep(100);
		}
		GameHarness.clearStage(26);
		// 86 is the ending.
		GameHarness.expect(86, 5000);
	}
}
