/*
 * Runs the game's main, time-attack and catch-minigame play as a state machine keyed on
 * GameClock.gameState, with all state kept in static fields that every method shares. The enter
 * methods set up the state just entered; for a stage this means loading it from a binary level
 * file into EffectTimer objects, movement groups and path frames. The update methods then advance
 * one frame and the draw methods paint it. Each update method runs updateMenu and returns while
 * menuMode is non-zero. During play up to ten balls move in fixed point and bounce off the paddle,
 * walls, an optional top paddle and stage objects; clampVelocity and FixedMath.scaleVector restore
 * their slope and speed after every step. Cleared stages go through finishStage, which advances
 * area progress, keeps the continue snapshot and saves through GameClock.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameLogic {
	/**
	 * Lives left. A fresh run sets 3, a resume restores savedLives, loseLife lowers it and addLife
	 * raises it up to 99. Modes 200 and 300 set it to 0, so their first death ends the run.
	 */
	private static int lives;
	/**
	 * Area index used to read levelIndices and draw the backdrop; -1 until a stage is entered.
	 */
	private static int currentLevel = -1;
	/**
	 * Stage within the current area. It indexes levelIndices, bestScores and bestTimes, so it has
	 * to be below the area's stage count whenever those are read.
	 */
	static int stageIndex = -1;
	/**
	 * Milliseconds left in the stage, lowered by GameClock.frameDuration each frame of state 23.
	 * Every whole second left pays 300 points at the results.
	 */
	static int timerMillis;
	/**
	 * Time limit from the level record. Mode 300 adds ten times the carried seconds to it before
	 * timerMillis is derived.
	 */
	static int timeLimit;
	/**
	 * Carries a time value between states. It takes the seconds left at a stage end, and mode 300
	 * adds them to the next stage's limit. State 21 clears it once the stage is loaded.
	 */
	private static long timeAccum;
	/**
	 * levelOrder and levelSizes are read in pairs from the end of the level file. finishStage
	 * takes the next area from levelOrder, and the best-score tables get one row per entry, sized
	 * by levelSizes.
	 */
	private static short[] levelOrder;
	private static short[] levelSizes;
	static short[] areaProgress = new short[5];
	private static int levelCounter;
	private static int totalStages;
	static int levelCount;
	static int stageCount;
	static int[][] bestScores;
	static int[][] bestTimes;
	/**
	 * Rows of the pause menu. openPauseMenu replaces this default with a six-row array filled for
	 * the current sound and vibration support.
	 */
	private static short[][] menuItems = {{93}, {98, 99, 100, 101}, {94}};
	/**
	 * The two rows of every dialog. openDialog uses yesNoRows, the same items swapped, when
	 * menuMode is 6 or 9, so row 0 reported by pollDialog is a different item in those modes.
	 */
	private static short[][] noYesRows;
	private static short[][] yesNoRows;
	/**
	 * Results-panel animation. Rows wait until panelY has eased up to 418, then slideOffset eases
	 * from 704 down to 0 to slide them into place.
	 */
	private static int panelY;
	private static int slideOffset;
	private static int paddleSpeed;
	static int paddleSize;
	static int paddleHeight;
	static int paddleWidth;
	private static int paddleSprite;
	static int paddleBounce;
	private static int topPaddleBounce;
	/**
	 * Cleared by the death states so that drawPaddle stops drawing the paddle; enterState sets it
	 * again first thing.
	 */
	private static boolean drawEnabled;
	private static int deathTimer;
	static final int ballSize;
	private static int halfSize;
	static int[] ballX;
	static int[] ballY;
	/**
	 * Frames a ball holds still, 50 after a spawn. isBallFrozen lowers these counters from both
	 * updateBalls and drawPlayfield, so several decrements can happen per frame.
	 */
	private static byte[] ballFreeze;
	private static byte[] ballPause;
	private static int[] ballStartSpeed;
	private static int startSpeed;
	/**
	 * Active balls. Each spawn raises it and removeBall lowers it; when it and pendingBalls are
	 * both zero or below, updateBalls ends the serve.
	 */
	private static byte ballCount;
	/**
	 * Balls owed to state 41. Its enter case serves one from the center when this is above zero.
	 */
	static byte pendingBalls;
	private static int[] ballAngle;
	private static byte[] ballPower;
	/**
	 * Per-ball mode: 0 for free flight, 1 while attachBall moves the ball to an object, 3 held on
	 * the paddle. States 5 and 6 are set elsewhere and tested by hasAbsorbedBall, absorbBall,
	 * pullBalls and splitBallsAt.
	 */
	static byte[] ballState;
	private static int[] ballStateTimer;
	private static short[] ballStateSource;
	private static short[] ballStateTarget;
	static int paddleX;
	static int paddleY;
	/**
	 * Paddle acceleration from 0 to 100, turned into paddleSpeed by movePaddle.
	 */
	private static int paddleMomentum;
	private static int topPaddleY;
	/**
	 * 0 moves the paddle right, 1 moves it left and 112 means neither. readDirection sets it from
	 * the keys at the end of each play frame.
	 */
	private static byte moveDirection;
	/**
	 * Which overlay owns input: 0 none, 1 the pause menu, 2, 3 and 6 confirm dialogs, 4, 7 and 8
	 * message boxes that wait for a key, 5 a GameScreens page. Every update method returns early
	 * while it is non-zero.
	 */
	static int menuMode;
	/**
	 * When the pause menu opened. Leaving the menu adds the elapsed milliseconds to
	 * GameClock.totalPauseTime.
	 */
	static long pauseStart;
	/**
	 * score is the run total and levelScore the part earned in this stage. addScore raises both,
	 * so score minus levelScore is the total before the stage, which is where the results count-up
	 * starts.
	 */
	private static int score;
	private static int levelScore;
	static int roundsPlayed;
	static int totalProgress;
	/**
	 * Continue snapshot written by finishStage in mode 100 and restored when state 20 resumes a
	 * run with bit 4 of GameScreens.stage set.
	 */
	static int savedArea;
	static int savedScore;
	static int savedLives;
	/**
	 * Best area reached and the finished-stage total within it. Reaching a higher area resets
	 * bestProgress to 0 before it is compared again.
	 */
	private static int bestProgress;
	private static int bestArea;
	static int bestRounds;
	static int bestMinigameScore;
	/**
	 * Snapshot of the last time-attack stage end, written on entering state 126.
	 */
	static int timeAttackStage;
	static int timeAttackScore;
	static int timeAttackTimeLeft;
	/**
	 * Characters of the text in state 30 typed out so far.
	 */
	private static int typedChars;
	private static CompactText typedText;
	private static short[][] storyPages;
	private static int storyPageCount;
	private static int storyPage;
	private static int storyTop;
	private static int dialogScroll;
	private static int dialogFont;
	private static int dialogTextY;
	private static int dialogBottom;
	private static int dialogBoxY;
	private static int dialogBoxHeight;
	private static short[] dialogTextIds;
	/**
	 * pollDialog sets these when row 1 or row 0 is confirmed; openDialog clears both.
	 */
	private static boolean dialogSecondChosen;
	private static boolean dialogFirstChosen;
	private static boolean dialogShowBox;
	private static int[][] paddleSprites;
	/**
	 * Number of paddle styles, one per row of paddleSprites; each row lists the sprite for each
	 * paddle size.
	 */
	static final byte paddleStyleCount;
	static byte paddleStyle;
	private static boolean serveFlag;
	static int gameMode;
	static int minigameType;
	public static boolean retryLevel;
	/**
	 * Width of the opening sweep of the pause banner. It grows 40 per frame, and every other
	 * overlay resets it to 0.
	 */
	private static int flashWidth;
	/**
	 * Frames until the mode-100 bonus capsule drops. After the drop it goes negative and keeps
	 * counting down, so only one capsule falls until states 23 or 36 reset it.
	 */
	private static int bonusDelay;
	private static byte[] stageFlags;
	/**
	 * stateKey value at which the level score finished counting; the total's count-up measures
	 * from here.
	 */
	private static int countStartTick;
	/**
	 * Blink budget shared by the HUD lives digit and the results total. The digit blinks while
	 * this is above zero and drains it; the total blinks while it is at most blinkLimit and raises
	 * it.
	 */
	private static int blinkCounter;
	private static int blinkLimit;
	private static int shownLevelScore;
	private static int shownScore;
	private static short scoreColor;
	private static boolean skipLevelScore;
	private static boolean skipScore;
	private static boolean levelScoreSkipped;
	static int timeAttackBonus;
	static int timeLeftSnapshot;
	private static int bonusIconSpacing;
	private static int bonusIconY;
	private static String maxBonusText;
	/**
	 * Base frames between drops in the catch minigame. spawnJitter adds a random extra, and every
	 * 400 frames the base drops by one.
	 */
	private static int spawnInterval;
	private static int spawnJitter;
	private static int frameCount;
	private static int nextSpawnTimer;
	private static int spawnX;
	private static int spawnSpeed;
	private static int spawnDirection;
	/**
	 * Pool of 32 falling items for the catch minigame, with positions in whole pixels. Slot 0 also
	 * carries the mode-100 bonus capsule.
	 */
	private static int[][] fallingPos;
	private static int[] fallingAge;
	private static byte[] fallingActive;
	private static byte[] fallingKind;
	private static int[] fallingSpeed;
	private static int[] bonusPos;
	private static int bonusFrame;
	private static int bonusWaveSpeed;
	private static int bonusFlashTimer;
	private static int bonusCollected;
	/**
	 * Frames of the catch round, used to speed things up every 400 frames.
	 */
	private static int speedUpCounter;
	/**
	 * Points from caught items: 25 each, with one life per 500.
	 */
	private static int catchScore;
	static int bonusHits;
	private static int bonusFallSpeed;
	private static int bonusRowWidth;
	private static int bonusRowX;
	/**
	 * Frame counter of the repeating shake-and-drop cycle run by updateCollapse.
	 */
	private static int collapseTimer;
	/**
	 * Level groups read in state 21. Each group has its object indices, the frame sets it follows,
	 * an offset in sixteenths of a pixel, a path cursor and its child groups.
	 */
	private static short[][] groupObjects;
	private static short[][] groupPaths;
	private static short[][] groupOffset;
	private static short[] groupPathStep;
	private static short[] groupPathIndex;
	private static short[][] groupChildren;
	/**
	 * Frame sets of per-frame x and y steps, indexed by the values stored in groupPaths.
	 */
	private static byte[][][] pathFrames;
	/**
	 * For each area, the level entry of each stage, as an index into the level-offset table at the
	 * head of the file.
	 */
	private static int[][] levelIndices;
	/**
	 * File that openResource opens. loadLevels sets it, so later stage loads read whichever file
	 * was loaded last.
	 */
	private static String resourcePath;
	/**
	 * The best-score tables are sized only on the first loadLevels call; later loads leave them as
	 * the first file sized them.
	 */
	private static boolean firstLoad;
	private static int halfBall;
	static final int ballSpeedNormal;
	static final int ballSpeedFast;
	static final int ballSpeedSlow;
	private static int ballSpeedBoost;
	private static int ballSlowdownStep;
	private static int ballSpeedJump;
	static final int fieldWidth;
	static final int fieldHeight;
	static final int paddleTop;
	private static int paddleBottom;
	private static int catchBottom;
	private static int topPaddleTop;
	private static int topPaddleBottom;
	/**
	 * Largest ratio of horizontal to vertical speed that clampVelocity allows.
	 */
	private static int maxSlope;
	/**
	 * Vertical paddle offsets per jump frame. jumpIndex walks from 1 to 8 and back to 0, lifting
	 * the paddle by up to 10 pixels.
	 */
	static final int[] jumpOffsets;
	static int[][] ballPos;
	static int[][] ballVel;
	static int[] ballSpeed;
	static byte[] ballActive;
	/**
	 * Frames left of a global speed change from setAllBallSpeeds; at zero every ball returns to
	 * normal speed. updateBalls lowers it once per active ball per frame.
	 */
	static int speedTimer;
	/**
	 * Frames left of a single ball's boost; the last 25 of them fade the speed back toward normal.
	 */
	private static int[] ballBoostTimer;
	/**
	 * Current frame of the paddle jump; 0 means no jump.
	 */
	static int jumpIndex;
	private static int blinkFont;
	static final short[][] brickRects;
	static final short[][] brickTypes;
	/**
	 * Sprite offsets for the paddle's bounce animation. They are read from first to last as
	 * paddleBounce counts down from 7.
	 */
	static final byte[] bounceOffsets;

	static {
		noYesRows = new short[][]{{96}, {95}};
		yesNoRows = new short[][]{{95}, {96}};
		drawEnabled = true;
		ballSize = ShortTable.rows[188][3];
		halfSize = ballSize >> 1;
		ballX = new int[10];
		ballY = new int[10];
		ballFreeze = new byte[10];
		ballPause = new byte[10];
		ballStartSpeed = new int[10];
		ballAngle = new int[10];
		ballPower = new byte[10];
		ballState = new byte[10];
		ballStateTimer = new int[10];
		ballStateSource = new short[10];
		ballStateTarget = new short[10];
		paddleY = 378;
		topPaddleY = ShortTable.rows[342][4];
		moveDirection = 0;
		bestProgress = 0;
		bestArea = 0;
		bestRounds = 0;
		bestMinigameScore = 0;
		typedChars = 0;
		storyPages = new short[][]{{154, 0, 155, 156, 0, 157, 158, 159, 160, 161}};
		storyPageCount = storyPages.length;
		dialogTextIds = new short[1];
		paddleSprites = new int[][]{{109, 112, 117, 414}, {342, 345, 375, 418}, {324, 327, 330, 416},
				{333, 336, 339, 417}, {315, 318, 321, 415}};
		paddleStyleCount = (byte) paddleSprites.length;
		paddleStyle = 0;
		serveFlag = false;
		gameMode = 0;
		retryLevel = false;
		flashWidth = 0;
		bonusDelay = 0;
		stageFlags = new byte[5];
		countStartTick = 0;
		blinkCounter = 0;
		blinkLimit = 20;
		shownLevelScore = 0;
		shownScore = score - levelScore;
		scoreColor = 3;
		skipLevelScore = false;
		skipScore = false;
		levelScoreSkipped = false;
		timeAttackBonus = 0;
		timeLeftSnapshot = 0;
		bonusIconSpacing = ShortTable.rows[226][3] + 2;
		bonusIconY = bonusIconSpacing;
		// The collected-capsule count is drawn 9 pixels per character of this text, 18 pixels, to
		// its left.
		maxBonusText = "/" + String.valueOf(5);
		fallingPos = new int[32][2];
		fallingAge = new int[32];
		fallingActive = new byte[32];
		fallingKind = new byte[32];
		fallingSpeed = new int[32];
		bonusPos = new int[2];
		bonusFrame = 0;
		bonusWaveSpeed = 0;
		bonusFlashTimer = 0;
		bonusCollected = 0;
		speedUpCounter = 0;
		bonusHits = 0;
		// Half a pixel per frame: five fixed units divided by ten.
		bonusFallSpeed = FixedMath.toFixed(5) / 10;
		bonusRowWidth = bonusIconSpacing * 5;
		// Centers the five bonus icons on x 176. With a spacing of 20 the row is 100 wide and the
		// icons sit at 136, 156, 176, 196 and 216.
		bonusRowX = 176 - (bonusRowWidth >> 1) + (bonusIconSpacing >> 1);
		collapseTimer = 0;
		firstLoad = true;
		// Half of the 12-pixel ball, used for every edge test in updateBalls.
		halfBall = FixedMath.toFixed(12) >> 1;
		// The 30 / 15 factor doubles each speed: normal 12, fast 16, slow 8, boost 16 and jump 20
		// pixels per frame, with a boost fading by about 0.6 per frame.
		ballSpeedNormal = FixedMath.toFixed(6) * 30 / 15;
		ballSpeedFast = FixedMath.toFixed(8) * 30 / 15;
		ballSpeedSlow = FixedMath.toFixed(4) * 30 / 15;
		ballSpeedBoost = FixedMath.toFixed(8) * 30 / 15;
		ballSlowdownStep = FixedMath.toFixed(3) / 10 * 30 / 15;
		ballSpeedJump = FixedMath.toFixed(10) * 30 / 15;
		fieldWidth = FixedMath.toFixed(352);
		fieldHeight = FixedMath.toFixed(416);
		// Balls bounce off the paddle band from 376 to 388, and items count as caught down to 384.
		paddleTop = FixedMath.toFixed(376);
		paddleBottom = paddleTop + FixedMath.toFixed(12);
		catchBottom = paddleTop + FixedMath.toFixed(8);
		topPaddleTop = FixedMath.toFixed(0);
		// The top paddle's hit band is four thirds of its sprite height.
		topPaddleBottom = topPaddleTop + FixedMath.toFixed((ShortTable.rows[342][4] << 2) / 3);
		maxSlope = FixedMath.toFixed(15) / 10;
		jumpOffsets = new int[]{0, -6, -10, -10, -6, -5, -3, -2, -1};
		ballPos = new int[10][2];
		ballVel = new int[10][2];
		ballSpeed = new int[10];
		ballActive = new byte[10];
		speedTimer = 0;
		ballBoostTimer = new int[10];
		jumpIndex = 0;
		blinkFont = 2;
		brickRects = new short[][]{{137, 2}, {142, 3}, {135, 2}, {152, 3}, {145, 3}, {139, 3}, {157, 2}, {148, 4},
				{159, 1}, {160, 1}, {161, 1}, {179, 2}, {162, 3}, {175, 4}, {168, 5}, {173, 2}, {181, 4}, {165, 3}};
		brickTypes = new short[][]{{257, 257}, {258, 258}, {259, 259}, {258, 258}};
		bounceOffsets = new byte[]{1, 1, 1, 2, 0, 1, 0};
	}

	/**
	 * Routes input to whichever overlay menuMode names and applies the choice. In states 34 and
	 * 134 it passes input to the level map instead, and in states 33 and 435 it does nothing.
	 */
	private static void updateMenu() {
		if (GameClock.gameState != 34 && GameClock.gameState != 134) {
			if (GameClock.gameState != 33 && GameClock.gameState != 435) {
				if (menuMode == 5) {
					GameScreens.updatePage();
					return;
				}
				// With no overlay open, key 6 opens the pause menu; clearKeys keeps the same press
				// from also reaching the game this frame.
				if (menuMode == 0 && menuMode != 4 && menuMode != 7 && menuMode != 8) {
					if (GameView.consumeKey((byte) 6, false)) {
						openPauseMenu();
						GameView.clearKeys();
						return;
					}
				} else if (menuMode == 1) {
					MenuHandler.update();
					if (MenuHandler.confirmed) {
						// The item id under the confirmed row's selection decides the action.
						byte value = MenuHandler.selectedIndices[MenuHandler.currentColumn];
						switch (MenuHandler.items[MenuHandler.currentColumn][value]) {
							case 88:
								menuMode = 5;
								return;
							case 92:
								menuMode = 3;
								openDialog(134, 208);
								return;
							case 93:
								menuMode = 0;
								// Resuming adds the time the menu was open to the game clock's
								// pause total.
								GameClock.totalPauseTime += System.currentTimeMillis() - pauseStart;
								return;
							case 94:
								menuMode = 2;
								// Inside the play states quitting shows one message and elsewhere
								// another. Mode 2 repeats the same state test to decide between
								// returning to stage select and closing the app.
								if (GameClock.gameState >= 20 && GameClock.gameState <= 24
										|| GameClock.gameState >= 120 && GameClock.gameState <= 124
										|| GameClock.gameState >= 200 && GameClock.gameState <= 203
										|| GameClock.gameState >= 40 && GameClock.gameState <= 42) {
									openDialog(261, 208);
									return;
								}
								openDialog(133, 208);
								return;
							default:
								MenuHandler.confirmed = false;
								return;
						}
					}
					// Moving along a row applies the setting at once. A sound row stores the
					// picked index as the volume and restarts a preview track; turning vibration
					// on buzzes once.
					if (MenuHandler.selectionChanged) {
						byte value = MenuHandler.selectedIndices[MenuHandler.currentColumn];
						switch (MenuHandler.items[MenuHandler.currentColumn][value]) {
							case 97:
							case 99:
							case 100:
							case 101:
								MusicPlayer.enabled = true;
								MusicPlayer.maxVolumeIndex = MenuHandler.selectedIndices[MenuHandler.currentColumn];
								MusicPlayer.stopTrack();
								MusicPlayer.schedulePlay((byte) 3, false, 0);
								return;
							case 98:
								MusicPlayer.enabled = false;
								return;
							case 102:
								GameView.vibrationOn = true;
								GameView.vibrate(100);
								break;
							case 103:
								GameView.vibrationOn = false;
								return;
							default:
								break;
						}
						return;
					}
				} else if (menuMode == 2) {
					// Quit confirmation: row 0 goes back to the pause menu and row 1 quits.
					pollDialog();
					if (dialogFirstChosen) {
						menuMode = 0;
						GameClock.totalPauseTime += System.currentTimeMillis() - pauseStart;
						// menuMode is cleared first; openPauseMenu then sets it to 1 again and
						// records a new pauseStart.
						openPauseMenu();
						return;
					}
					if (dialogSecondChosen) {
						if (GameClock.gameState >= 20 && GameClock.gameState <= 24
								|| GameClock.gameState >= 120 && GameClock.gameState <= 124
								|| GameClock.gameState >= 200 && GameClock.gameState <= 203
								|| GameClock.gameState >= 40 && GameClock.gameState <= 42) {
							// Quitting out of the minigame also drops the run back to mode 100.
							if (gameMode == 200) {
								gameMode = 100;
							}
							menuMode = 0;
							GameClock.setState(307);
							return;
						}
						Arkanoid.app.destroyApp(true);
						Arkanoid.app.notifyDestroyed();
						return;
					}
				} else {
					// Mode 3: row 0 goes back to the pause menu, and row 1 falls through to the
					// map at state 34.
					if (menuMode == 3) {
						pollDialog();
						if (dialogFirstChosen) {
							menuMode = 0;
							GameClock.totalPauseTime += System.currentTimeMillis() - pauseStart;
							openPauseMenu();
							return;
						}
						if (!dialogSecondChosen) {
							return;
						}
					} else {
						// Mode 6: row 1 leaves for state 307, and row 0 replays the stage through
						// state 21 with retryLevel set.
						if (menuMode == 6) {
							pollDialog();
							if (dialogSecondChosen) {
								menuMode = 0;
								GameClock.setState(307);
								return;
							}
							if (dialogFirstChosen) {
								menuMode = 0;
								retryLevel = true;
								GameClock.setState(21);
								return;
							}
							return;
						}
						if (menuMode == 6) {
							pollDialog();
							if (dialogSecondChosen) {
								menuMode = 0;
								GameClock.setState(307);
								return;
							}
							if (dialogFirstChosen) {
								menuMode = 0;
								retryLevel = true;
								GameClock.setState(21);
								return;
							}
							return;
						}
						// Modes 4, 7 and 8 hold a message until key 5 or 4 is pressed, then move
						// on to states 201, 36 and 34.
						if (menuMode == 4) {
							if (!GameView.consumeKey((byte) 5, true) && !GameView.consumeKey((byte) 4, true)) {
								return;
							}
							menuMode = 0;
							GameClock.setState(201);
							return;
						}
						if (menuMode == 7) {
							if (!GameView.consumeKey((byte) 5, true) && !GameView.consumeKey((byte) 4, true)) {
								return;
							}
							menuMode = 0;
							GameClock.setState(36);
							return;
						}
						if (menuMode != 8 || !GameView.consumeKey((byte) 5, true) && !GameView.consumeKey((byte) 4, true)) {
							return;
						}
					}
					menuMode = 0;
					GameClock.setState(34);
				}
				return;
			}
			return;
		}
		StageScreen.handleLevelMapInput();
	}

	/**
	 * Draws the overlay that menuMode names over the scene. The pause banner opens with a sweep,
	 * the dialog modes draw the dialog with its rows, and mode 5 draws its page.
	 */
	static void drawMenuOverlay(Graphics graphics) {
		int bannerTop;
		// The banner is MenuHandler.totalExtent plus 20 pixels tall and centered in 416; an extent
		// of 100 places it from 148 to 268.
		int bannerBottom = (bannerTop = 416 - (MenuHandler.totalExtent + 20) >> 1) + MenuHandler.totalExtent + 20;
		int leftX = flashWidth;
		int rightX = 352 - flashWidth;
		if (menuMode == 1) {
			// flashWidth grows by 40 each frame. On the ninth frame it passes 352, is pinned at
			// 396, and only then are the menu rows rendered.
			flashWidth += 40;
			int bannerHeight = MenuHandler.totalExtent + 20;
			int width = leftX;
			// On the first frame flashWidth is 0, so the full width is used, which also keeps 352
			// / width defined.
			if (width == 0) {
				width = 352;
			}
			// The shade argument is 224 + 352 / width - 1, so narrow early frames get larger
			// values: a width of 40 gives 231, and the full width gives 224.
			SpriteManager.drawBox(graphics, 0, bannerTop, 352, bannerHeight, 0, 224 + 352 / width - 1);
			graphics.setColor(16777215);
			graphics.fillRect(0, bannerTop, width, 1);
			graphics.fillRect(352 - width, bannerTop + bannerHeight, width, 1);
			if (flashWidth > 352) {
				flashWidth = 396;
				MenuHandler.render(graphics);
			}
			SpriteManager.drawSprite(185, leftX, bannerTop, 0, 0);
			SpriteManager.drawSprite(185, rightX, bannerBottom, 0, 0);
			return;
		}
		if (menuMode != 2 && menuMode != 3 && menuMode != 6 && menuMode != 9) {
			if (menuMode == 5) {
				flashWidth = 0;
				GameScreens.drawLevelPage(graphics);
				return;
			}
			flashWidth = 0;
			return;
		}
		flashWidth = 0;
		drawDialog(graphics, true);
	}

	/**
	 * Starts a new save: resets the run, also clears the best times, the best minigame result and
	 * the total progress, then saves.
	 */
	static void startGame() {
		resetProgress();
		// Bit 1 of GameScreens.stage makes state 20 begin from the first stage instead of the
		// saved run.
		GameScreens.stage = 1;
		totalProgress = 0;
		for (int i = 0; i < levelCount; i++) {
			for (int j = 0; j < levelSizes[i]; j++) {
				bestTimes[i][j] = 0;
			}
		}
		bestRounds = 0;
		bestMinigameScore = 0;
		GameClock.saveGameData(1);
	}

	/**
	 * Resets the run to 3 lives and zero score, clears area progress, stage flags and best scores,
	 * and saves.
	 */
	static void resetProgress() {
		lives = 3;
		levelCounter = 0;
		stageIndex = 0;
		score = 0;
		paddleStyle = 0;
		bonusCollected = 0;
		try {
			// Loading the main file first makes levelCount and levelSizes describe it for the
			// loops below.
			loadLevels("ArkanoidLevels.bin");
		} catch (IOException e) {
			// a missing level file keeps the tables from the previous load
		}
		for (int i = 0; i < 5; i++) {
			areaProgress[i] = 0;
			stageFlags[i] = 0;
		}
		for (int i = 0; i < levelCount; i++) {
			for (int j = 0; j < levelSizes[i]; j++) {
				bestScores[i][j] = 0;
			}
		}
		GameClock.saveGameData(1);
	}

	/**
	 * Moves on after a cleared stage. Mode 200 just records its best. Other modes advance
	 * stageIndex, close the area after 12 stages and pick the next state, then update the continue
	 * snapshot and save.
	 */
	private static void finishStage() {
		// Mode 200 keeps the best score together with the round count it took, then goes to state
		// 100.
		if (gameMode == 200) {
			if (score > bestMinigameScore) {
				bestMinigameScore = score;
				bestRounds = roundsPlayed;
			}
			GameClock.saveGameData(1);
			GameClock.setState(100);
			return;
		}
		// areaProgress holds the stages finished per area, 0 to 12; reaching 12 closes the area.
		if (++stageIndex >= 12) {
			// After the 12th stage, an area that was already complete goes straight to the map.
			// Otherwise its progress is raised to 12 and play moves to state 134 in mode 300, 86
			// on the boss area, or the typed text of state 30.
			levelCounter++;
			if (areaProgress[currentLevel] == 12) {
				GameClock.setState(34);
			} else {
				areaProgress[currentLevel] = (short) Math.max(stageIndex, areaProgress[currentLevel]);
				timeAccum = timeLimit;
				if (gameMode == 300) {
					GameClock.setState(134);
				} else if (isBossStage()) {
					GameClock.setState(86);
				} else {
					GameClock.setState(30);
				}
			}
		} else {
			if (gameMode == 100) {
				areaProgress[currentLevel] = (short) Math.max(stageIndex, areaProgress[currentLevel]);
			}
			// Before state 21, currentLevel follows levelOrder at levelCounter, and state 21
			// checks stageIndex against that area's stage list.
			currentLevel = levelOrder[levelCounter];
			GameClock.setState(21);
		}
		if (gameMode == 100) {
			// Sum of finished stages over all five areas: one closed area and three stages into
			// the next give 12 + 3 + 0 + 0 + 0 = 15.
			totalProgress = areaProgress[0] + areaProgress[1] + areaProgress[3] + areaProgress[4] + areaProgress[2];
			savedArea = StageScreen.selectedLevel;
			savedLives = lives;
			savedScore = score;
			// A newer area outranks any progress in an older one, so bestProgress restarts at 0
			// before the comparison below.
			if (savedArea > bestArea) {
				bestArea = savedArea;
				bestProgress = 0;
			}
			if (savedArea == bestArea && totalProgress > bestProgress) {
				bestProgress = totalProgress;
			}
		}
		GameClock.saveGameData(1);
	}

	/**
	 * Prepares the state named by GameClock.gameState. Several cases chain on by calling
	 * GameClock.setState themselves.
	 */
	static void enterState() throws IOException {
		drawEnabled = true;
		switch (GameClock.gameState) {
			case 20:
				menuMode = 0;
				// Mode 200 plays one random area of the five with zero lives and a fresh bonus-hit
				// count.
				if (gameMode == 200) {
					EffectTimer.lives = 3;
					int area = GameView.randomBelow(5);
					lives = 0;
					currentLevel = area;
					StageScreen.selectedLevel = area;
					bonusHits = 0;
				} else if (gameMode == 100) {
					currentLevel = StageScreen.selectedLevel;
					// Bit 4 of stage resumes the saved run, clearing stageIndex when the area is
					// still open. Bit 1 starts a new run and switches the flag to 4 so later
					// entries resume.
					if ((GameScreens.stage & 4) != 0) {
						if (!isAreaComplete(currentLevel)) {
							stageIndex = 0;
						}
						levelCounter = savedArea;
						lives = savedLives;
						score = savedScore;
					} else if ((GameScreens.stage & 1) != 0) {
						GameScreens.stage = 4;
						stageIndex = 0;
						levelCounter = 0;
						lives = 3;
					}
				}
				// Each mode reads its own level file, and loadLevels also makes it the file that
				// stage loads read afterwards.
				if (gameMode == 300) {
					loadLevels("TimeAttack.bin");
				} else if (gameMode == 100) {
					loadLevels("ArkanoidLevels.bin");
				} else {
					loadLevels("minigames.bin");
				}
				currentLevel = StageScreen.selectedLevel;
				// Each area requests its own sprite list and the paddle style adds its own
				// sprites; they load with SpriteManager.loadAsync set before state 21 starts.
				switch (StageScreen.selectedLevel) {
					case 0:
						SpriteManager.setSprites(new short[]{29, 18, 92, 15, 40, 20, 10, 9, 39, 11, 14, 16, 48});
						break;
					case 1:
						SpriteManager.setSprites(new short[]{29, 18, 94, 15, 40, 24, 25, 26, 10, 9, 39, 11, 14, 16, 49});
						break;
					case 2:
						SpriteManager.setSprites(new short[]{29, 18, 93, 15, 40, 3, 10, 9, 39, 11, 14, 13, 16, 50, 5});
						break;
					case 3:
						SpriteManager.setSprites(new short[]{29, 18, 95, 15, 40, 53, 55, 10, 9, 39, 11, 14, 16, 52});
						break;
					case 4:
						SpriteManager.setSprites(new short[]{29, 18, 96, 15, 40, 32, 10, 9, 39, 11, 14, 16, 51, 12});
						break;
					default:
						break;
				}
				switch (paddleStyle) {
					case 0:
						SpriteManager.request(8);
						break;
					case 1:
						SpriteManager.request(38);
						SpriteManager.request(35);
						break;
					case 2:
						SpriteManager.request(36);
						break;
					case 3:
						SpriteManager.request(37);
						SpriteManager.request(42);
						break;
					case 4:
						SpriteManager.request(35);
						SpriteManager.request(46);
						SpriteManager.request(44);
						break;
					default:
						break;
				}
				SpriteManager.request(7);
				SpriteManager.loadAsync = true;
				SpriteManager.loadRequested();
				GameClock.setState(21);
				return;
			case 21:
				// Loads one stage from the level file: its objects, groups, paths and timer.
				BattleScreen.clearSparks();
				serveFlag = false;
				SpriteManager.clear();
				if (gameMode == 200) {
					// A fresh minigame round picks one of six stages at random. A retry keeps the
					// stage, refills EffectTimer.lives and takes back the points of the failed
					// attempt.
					if (!retryLevel) {
						stageIndex = GameView.randomBelow(6);
					} else {
						EffectTimer.lives = 3;
						retryLevel = false;
						score -= levelScore;
					}
				} else if (gameMode == 300 && stageIndex >= levelIndices[currentLevel].length) {
					stageIndex = 0;
				}
				// When stageIndex is past the list nothing is loaded and the state is left as it
				// is.
				if (stageIndex < levelIndices[currentLevel].length) {
					pendingBalls = 0;
					EffectTimer.waitingCount = 0;
					EffectTimer.health = 20;
					currentLevel = StageScreen.selectedLevel;
					if (gameMode == 100) {
						// In mode 100 an open area resumes at its recorded progress, and an index
						// of 12 or more wraps to 0, so replaying a finished area starts it over.
						if (!isAreaComplete(currentLevel)) {
							stageIndex = areaProgress[currentLevel];
						}
						if (stageIndex >= 12) {
							stageIndex = 0;
						}
					}
					// levelEntry picks which level record to read.
					int levelEntry = levelIndices[currentLevel][stageIndex];
					// the file starts with the offset tables of the levels and of the movement paths
					DataInputStream stream = openResource();
					int levelOffsetCount = stream.readInt();
					int[] levelOffsets = new int[levelOffsetCount];
					for (int n = 0; n < levelOffsetCount; n++) {
						levelOffsets[n] = stream.readInt();
					}
					int pathOffsetCount = stream.readInt();
					int[] pathOffsets = new int[pathOffsetCount];
					for (int n = 0; n < pathOffsetCount; n++) {
						pathOffsets[n] = stream.readInt();
					}
					// reopenAt reaches the record by reopening the file and skipping forward to
					// its byte offset.
					stream = reopenAt(stream, levelOffsets[levelEntry]);
					// Record layout: time limit, object count and group count, then for each group
					// its child count, parent, objects and path ids.
					timeLimit = stream.readShort();
					EffectTimer.sprites = new short[EffectTimer.spriteCount = stream.readShort()][10];
					short objectIndex = 0;
					short groupCount = stream.readShort();
					groupObjects = new short[groupCount][];
					groupPaths = new short[groupCount][];
					groupOffset = new short[groupCount][2];
					groupPathStep = new short[groupCount];
					groupPathIndex = new short[groupCount];
					groupChildren = new short[groupCount][];
					short[] childFill = new short[groupCount];
					EffectTimer.solidCount = 0;
					boolean typeFound = false;
					for (short group = 0; group < groupCount; group++) {
						short childCount = stream.readShort();
						groupChildren[group] = new short[childCount];
						short parent;
						// A parent of -1 marks a root. Otherwise the parent's child array was
						// sized when its record was read, so parents must come before their
						// children in the file; childFill tracks the next free child slot.
						if ((parent = stream.readShort()) != -1) {
							groupChildren[parent][childFill[parent]++] = group;
						}
						short objectsInGroup = stream.readShort();
						groupObjects[group] = new short[objectsInGroup];
						for (int n = 0; n < objectsInGroup; n++) {
							EffectTimer.readSprite(stream, objectIndex);
							// In mode 200 the first object of a recognized type picks the
							// minigame: 203 for the EffectTimer paddle type, 201 for the special
							// type. With no match it is 202.
							if (gameMode == 200 && !typeFound) {
								if (EffectTimer.isPaddleType(EffectTimer.getType(objectIndex))) {
									minigameType = 203;
									typeFound = true;
								} else if (EffectTimer.isSpecialType(EffectTimer.getType(objectIndex))) {
									minigameType = 201;
									typeFound = true;
								}
							}
							// Objects get consecutive indices across all groups, matching the rows
							// of EffectTimer.sprites.
							groupObjects[group][n] = objectIndex++;
						}
						short pathCount = stream.readShort();
						groupPaths[group] = new short[pathCount];
						for (int n = 0; n < pathCount; n++) {
							groupPaths[group][n] = stream.readShort();
						}
					}
					if (!typeFound) {
						minigameType = 202;
					}
					// Each frame set is read from its own path offset as a frame count followed by
					// signed byte pairs of x and y steps.
					short frameSetCount = stream.readShort();
					short[] frameSetIds = new short[frameSetCount];
					for (int n = 0; n < frameSetCount; n++) {
						frameSetIds[n] = stream.readShort();
					}
					pathFrames = new byte[frameSetCount][][];
					for (int n = 0; n < frameSetCount; n++) {
						stream = reopenAt(stream, pathOffsets[frameSetIds[n]]);
						short frames = stream.readShort();
						pathFrames[n] = new byte[frames][2];
						for (int frame = 0; frame < frames; frame++) {
							byte dx = stream.readByte();
							byte dy = stream.readByte();
							pathFrames[n][frame][0] = dx;
							pathFrames[n][frame][1] = dy;
						}
					}
					stream.close();
					if (gameMode == 300) {
						// Mode 300 adds carried seconds: with timeLimit 60 and timeAccum 4,
						// timeLimit becomes 100 and timerMillis is 100 / 10 * 1000 = 10000.
						timerMillis = (timeLimit += (int) timeAccum * 10) / 10 * 1000;
						lives = 0;
					} else {
						if (gameMode == 200) {
							lives = 0;
						}
						timerMillis = timeLimit * 1000;
					}
					levelScore = 0;
					BattleScreen.resetBattle();
					BattleScreen.clearItems();
					timeAccum = 0L;
					// Minigames open their intro dialog in state 436 first; other modes go to the
					// intro animation of state 36.
					if (gameMode == 200) {
						GameClock.setState(436);
					} else {
						GameClock.setState(36);
					}
					MusicPlayer.stopTrack();
					MusicPlayer.schedulePlay((byte) 1, false, 0);
					return;
				}
				break;
			case 22:
				startSpeed = 100;
				// Prepares the serve: the paddle returns to the center, and all ten balls are
				// reset to inactive, aimed straight up at normal speed.
				resetPaddle();
				for (int i = 0; i < 10; i++) {
					ballVel[i][0] = FixedMath.toFixed(0);
					ballVel[i][1] = -ballSpeedNormal;
					ballPos[i][0] = FixedMath.toFixed(100);
					ballPos[i][1] = FixedMath.toFixed(260);
					ballSpeed[i] = ballSpeedNormal;
					// With x at zero, clampVelocity leaves the vector alone, and scaleVector sets
					// its length to ballSpeed.
					clampVelocity(i, maxSlope);
					FixedMath.scaleVector(ballVel[i], ballSpeed[i], ballVel[i]);
					ballActive[i] = 0;
					ballCount = 0;
				}
				BattleScreen.clearItems();
				BattleScreen.resetBattle();
				jumpIndex = 0;
				return;
			case 23: {
				// Launches the ball. The position kept on the paddle by state 22 is written to
				// slot 0, which is also the first free slot after state 22 freed all ten.
				ballPos[0][0] = FixedMath.toFixed(ballX[0]);
				ballPos[0][1] = FixedMath.toFixed(ballY[0]);
				int slot = 0;
				while (slot < 10) {
					for (; slot < 10 && ballActive[slot] >= 1; slot++) {
					}
					if (slot >= 10) {
						slot++;
						continue;
					}
					ballActive[slot] = 1;
					ballPower[slot] = 4;
					ballCount++;
					ballAngle[slot] = FixedMath.normalizeAngle(225);
					break;
				}
				// The mode-100 bonus capsule drops 200 plus randomBelow(200) frames into the
				// serve.
				bonusDelay = GameView.randomBelow(200) + 200;
				fallingActive[0] = 0;
				if (!serveFlag) {
					serveFlag = true;
				}
				BattleScreen.reset();
				return;
			}
			case 24:
				timeAccum += GameClock.getGameTime();
				deathTimer = 0;
				BattleScreen.endSweep();
				BattleScreen.clearBombs();
				jumpIndex = 0;
				bonusFlashTimer = 0;
				return;
			// Game over: the run score goes to zero and area progress stays; a fresh continue
			// snapshot with 3 lives is stored and saved.
			case 25:
				serveFlag = false;
				MusicPlayer.stopTrack();
				MusicPlayer.schedulePlay((byte) 9, true, 0);
				score = 0;
				levelScore = 0;
				totalProgress = 0;
				savedLives = 3;
				savedScore = 0;
				totalProgress = areaProgress[0] + areaProgress[1] + areaProgress[3] + areaProgress[4] + areaProgress[2];
				GameClock.saveGameData(1);
				return;
			// Results: the count-up is reset, all balls are freed and each whole second left pays
			// 300, so 12 seconds give 3600. In mode 200 with minigame 202 every ball still in play
			// adds a bonus hit worth 100.
			case 26:
				GameScreens.startBackground();
				skipLevelScore = false;
				skipScore = false;
				levelScoreSkipped = false;
				blinkCounter = 0;
				slideOffset = 704;
				panelY = 0;
				serveFlag = false;
				for (int i = 0; i < 10; i++) {
					if (gameMode == 200 && minigameType == 202 && ballActive[i] == 1) {
						bonusHits++;
					}
					ballActive[i] = 0;
				}
				timeAccum = timerMillis / 1000;
				levelScore += timerMillis / 1000 * 300;
				score += timerMillis / 1000 * 300;
				if (gameMode == 200) {
					levelScore += bonusHits * 100;
					score += bonusHits * 100;
				}
				levelCounter = StageScreen.selectedLevel;
				// Only mode 100 updates the best score for this area and stage.
				if (gameMode == 100 && levelScore > bestScores[levelCounter][stageIndex]) {
					bestScores[levelCounter][stageIndex] = levelScore;
				}
				jumpIndex = 0;
				return;
			case 30: {
				byte lineHeight = SpriteManager.lineHeights[0];
				SpriteManager.request(18);
				SpriteManager.request(35);
				SpriteManager.request(36);
				SpriteManager.request(37);
				SpriteManager.request(38);
				SpriteManager.loadRequested();
				GameScreens.startBackground();
				typedChars = 0;
				storyPage = 0;
				// Centers the page vertically: with a line height of 20 and the ten-line page,
				// (416 - 40 - 10 * 18 + 2) >> 1 = 99.
				storyTop = 416 - (lineHeight << 1) - storyPages[storyPage].length * (SpriteManager.lineHeights[0] - 2) + 2 >> 1;
				totalProgress = areaProgress[0] + areaProgress[1] + areaProgress[3] + areaProgress[4] + areaProgress[2];
				return;
			}
			case 33:
				GameView.clearKeys();
				StageScreen.enterResults();
				return;
			case 34:
				gameMode = 100;
				score = 0;
				levelScore = 0;
				StageScreen.enterLevelMap();
				break;
			case 36:
				bonusDelay = GameView.randomBelow(200) + 200;
				EffectTimer.nextAxisMode();
				resetPaddle();
				return;
			case 37:
				menuMode = 8;
				openDialog(136, 208);
				return;
			case 38:
				StageScreen.enterBonus();
				return;
			// Start of the collapse phase: the timer and jitter are reset, and any ball in state 5
			// is replaced by a boosted one at the same spot. One ball is spawned at the center if
			// none is active.
			case 40: {
				timerMillis = 0;
				collapseTimer = 0;
				EffectTimer.reset();
				EffectTimer.initJitter();
				boolean anyBall = false;
				for (int i = 0; i < 10; i++) {
					if (ballActive[i] >= 1) {
						anyBall = true;
						if (ballState[i] == 5) {
							int x = ballX[i];
							int y = ballY[i];
							removeBall(i);
							boostBall(spawnBall(x, y));
						}
					}
				}
				if (!anyBall) {
					spawnBall(176, 208);
				}
				return;
			}
			case 41:
				EffectTimer.clearNonDestructible();
				timerMillis = 0;
				if (pendingBalls > 0) {
					// An owed ball is served from the center.
					spawnBall(176, 208);
					pendingBalls = 0;
					return;
				}
				break;
			case 42:
				deathTimer = 0;
				BattleScreen.endSweep();
				BattleScreen.clearBombs();
				return;
			case 307:
				StageScreen.startStageSelect();
				return;
			case 434:
				levelScore = 0;
				// Every minigame round counts in roundsPlayed, which is kept with the best
				// minigame score.
				roundsPlayed++;
				return;
			case 435:
				GameView.clearKeys();
				// Entering the minigame from another mode clears the score; the paddle style is
				// random each time.
				if (gameMode != 200) {
					gameMode = 200;
					score = 0;
				}
				paddleStyle = (byte) GameView.randomBelow(paddleStyleCount);
				return;
			case 436: {
				int textId;
				// The intro text follows the minigame type found in the stage.
				if (minigameType == 201) {
					textId = 43;
				} else if (minigameType == 202) {
					textId = 44;
				} else {
					textId = 45;
				}
				menuMode = 7;
				openDialog(textId, 208);
				return;
			}
			case 437:
				return;
			default:
				break;
		}
	}

	/**
	 * Advances the main game by one frame: menus first, then the current state's logic, then the
	 * backdrop of currentLevel.
	 */
	static void updateGame() {
		updateMenu();
		if (menuMode != 0) {
			return;
		}
		switch (GameClock.gameState) {
			case 21:
				fallingActive[0] = 0;
				// A stageIndex of 1000 or more leads to the typed text of state 30.
				if (stageIndex >= 1000) {
					GameClock.setState(30);
				}
				break;
			case 22:
				// Before the serve the paddle can move, and the ball is kept resting on it,
				// centered, halfBall above paddleTop.
				movePaddle();
				moveGroup((short) 0, (short) 0, (short) 0);
				checkServe();
				readDirection();
				ballX[0] = paddleX;
				ballY[0] = FixedMath.toInt(paddleTop - halfBall);
				break;
			case 23:
				// Once the boss area's health is gone, only group motion runs.
				if (isBossStage() && EffectTimer.health <= 0) {
					moveGroup((short) 0, (short) 0, (short) 0);
					break;
				}
				// On time-out, minigame 202 and the boss stage lose the serve through state 24;
				// everything else starts the collapse phase of state 40.
				if (timerMillis <= 0) {
					if (gameMode == 200 && minigameType == 202 || isBossStage()) {
						GameClock.setState(24);
					} else {
						GameClock.setState(40);
					}
				}
				// The paddle moves before the balls, so collisions use this frame's paddle.
				// readDirection runs last, so its result drives the next frame's movement and
				// bounce push.
				timerMillis -= GameClock.frameDuration;
				if (gameMode == 200) {
					startJump();
					advanceJump();
				}
				BattleScreen.updateSpawn();
				movePaddle();
				moveGroup((short) 0, (short) 0, (short) 0);
				updateBalls();
				BattleScreen.updateBattle();
				BattleScreen.updateItems();
				BattleScreen.updateShots();
				checkServe();
				BattleScreen.updateBombs();
				readDirection();
				if (gameMode == 100) {
					// When the countdown reaches zero the capsule appears at a random x from 88
					// upward, 30 pixels above the screen, with a wave speed of 5 plus
					// randomBelow(3).
					if (bonusDelay != 0) {
						bonusDelay--;
					} else {
						bonusPos[0] = FixedMath.toFixed(88 + GameView.randomBelow(176));
						bonusPos[1] = FixedMath.toFixed(-30);
						bonusWaveSpeed = 5 + GameView.randomBelow(3);
						fallingActive[0] = 1;
						bonusDelay--;
					}
				}
				// The capsule's x swings around 176 through two sine waves of different rates, and
				// its y falls by bonusFallSpeed plus a sine term, so it bobs on the way down.
				if (fallingActive[0] != 0) {
					int phase = ++bonusFrame * bonusWaveSpeed;
					int slowPhase = bonusFrame * 3;
					int centerX = FixedMath.toFixed(176) + FixedMath.sin(phase) * 30;
					int drift = FixedMath.sin(slowPhase) * 131;
					bonusPos[0] = centerX + drift;
					int fall = (FixedMath.sin(phase) << 1) + bonusFallSpeed;
					bonusPos[1] += fall;
					fallingPos[0][0] = FixedMath.toInt(bonusPos[0]);
					fallingPos[0][1] = FixedMath.toInt(bonusPos[1]);
					// A catch counts toward at most five capsules; five at the results lead to
					// state 200.
					if (isCaughtByPaddle(0, 14)) {
						fallingActive[0] = 0;
						bonusFlashTimer = 40;
						if (++bonusCollected > 5) {
							bonusCollected = 5;
						}
						catchItem(0);
					} else if (fallingPos[0][1] >= 436) {
						fallingActive[0] = 0;
					}
				}
				if (bonusFlashTimer > 0) {
					bonusFlashTimer--;
				}
				// Once no solid objects remain the stage is cleared: results in state 126 for mode
				// 300, state 26 otherwise.
				if (EffectTimer.isSolidCountZero()) {
					if (gameMode == 300) {
						GameClock.setState(126);
						break;
					}
					GameClock.setState(26);
				}
				break;
			case 24:
				moveGroup((short) 0, (short) 0, (short) 0);
				BattleScreen.updateBattle();
				// Every third frame puts sparks within 11 pixels of a point left of and above the
				// paddle center and hides the paddle. After 36 frames a life is spent, or the run
				// ends.
				if (++deathTimer % 3 == 0) {
					int offsetX = paddleWidth >> 2;
					int offsetY = paddleWidth >> 2;
					BattleScreen.spawnSparks(paddleX - offsetX + GameView.random.nextInt() % 12,
							paddleY - offsetY + GameView.random.nextInt() % 12, 1);
					drawEnabled = false;
				}
				if (deathTimer > 36) {
					if (lives > 0) {
						loseLife();
						// On the boss stage a loss after time-out restarts the clock.
						if (isBossStage() && timerMillis <= 0) {
							timerMillis = timeLimit * 1000;
						}
						GameClock.setState(22);
						break;
					}
					if (gameMode == 200) {
						GameClock.setState(93);
						break;
					}
					GameClock.setState(25);
				}
				break;
			case 25:
				moveGroup((short) 0, (short) 0, (short) 0);
				BattleScreen.updateBattle();
				if (!GameView.consumeKey((byte) 4, true) && !GameView.consumeKey((byte) 5, true)) {
					break;
				}
				// With bit 2 of GameScreens.stage set, state 28 follows instead of the stage
				// select.
				if ((GameScreens.stage & 2) != 0) {
					GameClock.setState(28);
					break;
				}
				score = 0;
				if (gameMode == 200) {
					lives = 0;
				} else if (gameMode == 300) {
					lives = 0;
				} else {
					lives = 3;
				}
				GameClock.setState(307);
				break;
			case 26:
				GameScreens.updateBackground();
				BattleScreen.updateBattle();
				// Keys count only after 1.5 seconds. The first press finishes the level count-up,
				// the next finishes the total, and only then does play move on.
				if (GameClock.getGameTime() > 1500L
						&& (GameView.consumeKey((byte) 4, true) || GameView.consumeKey((byte) 5, true))) {
					if (shownLevelScore != levelScore) {
						skipLevelScore = true;
						break;
					}
					if (shownScore != score) {
						skipScore = true;
						break;
					}
					if ((GameScreens.stage & 2) != 0) {
						GameClock.setState(28);
						break;
					}
					// Five collected capsules clear the count and lead to state 200.
					if (bonusCollected >= 5) {
						bonusCollected = 0;
						GameClock.setState(200);
						break;
					}
					CharCodec.setFont(GameScreens.fonts[0]);
					SpriteManager.drawText(CharCodec.getText(30, null), 176, 364, 1);
					finishStage();
				}
				break;
			case 28:
				// After half a second the dialog takes input: row 1 replays the stage through
				// state 21, row 0 leaves through state 110 with 307 pending.
				if (GameClock.getGameTime() > 500L) {
					pollDialog();
				}
				if (dialogSecondChosen) {
					GameClock.setState(21);
					break;
				}
				if (dialogFirstChosen) {
					GameScreens.pendingScreen = 307;
					GameClock.setState(110);
				}
				break;
			case 30: {
				byte lineHeight = SpriteManager.lineHeights[0];
				GameScreens.updateBackground();
				// the story text is typed out a few characters at a time
				if (GameClock.stateTimer % 5 == 0) {
					CompactText story = CharCodec.getText(39, null);
					(typedText = new CompactText(400, CharCodec.getText(162, null).getEncoding()))
							.append(story.substring(0, typedChars));
					if (typedChars < story.getLength()) {
						typedChars++;
					}
					// A cursor is appended when stateTimer is also a multiple of 3, so every 15
					// ticks, until the text is complete.
					if (GameClock.stateTimer % 3 == 0 && typedChars != story.getLength()) {
						typedText.append("_");
					}
				}
				if (GameView.consumeKey((byte) 6, true)) {
					GameClock.setState(34);
					break;
				}
				if (!GameView.consumeKey((byte) 4, true) && !GameView.consumeKey((byte) 5, true)) {
					break;
				}
				// The next page is centered again the same way as on entry; after the last page
				// the map follows.
				if (storyPage + 1 < storyPageCount) {
					storyPage++;
					storyTop = 416 - (lineHeight << 1) - storyPages[storyPage].length * (SpriteManager.lineHeights[0] - 2) + 2 >> 1;
					break;
				}
				GameClock.setState(34);
				break;
			}
			case 31:
				// States 31 and 32 chain two dialogs. In 31 row 1 opens 32 and row 0 ends in game
				// over; in 32 row 1 continues the stage with half the score and 3 lives, and row 0
				// returns to 31.
				if (GameClock.getGameTime() > 500L) {
					pollDialog();
				}
				if (dialogSecondChosen) {
					GameClock.setState(32);
					break;
				}
				if (dialogFirstChosen) {
					GameClock.setState(25);
				}
				break;
			case 32:
				if (GameClock.getGameTime() > 500L) {
					pollDialog();
				}
				if (dialogSecondChosen) {
					score >>= 1;
					lives = 3;
					GameClock.setState(21);
					break;
				}
				if (dialogFirstChosen) {
					GameClock.setState(31);
				}
				break;
			case 33:
				StageScreen.updateResults();
				break;
			case 36: {
				// The intro animation runs until stepScaleDown reports that it has finished, then
				// the serve begins.
				boolean introRunning = EffectTimer.stepScaleDown();
				if (!introRunning) {
					GameClock.setState(22);
				}
				break;
			}
			case 37:
				StageScreen.handleLevelMapInput();
				break;
			case 38:
				StageScreen.updateBonus();
				break;
			case 40:
				startJump();
				BattleScreen.updateSpawn();
				movePaddle();
				handleInput();
				// In this state only the listed object types get updateSprite calls.
				for (int i = 0; i < EffectTimer.sprites.length; i++) {
					short type;
					if ((type = EffectTimer.sprites[i][0]) == 90 || type == 89 || type == 86 || type == 85 || type == 84
							|| type == 89 || type == 92 || type == 89 || type == 88 || type == 87 || type == 9
							|| type == 11 || type == 10 || type == 12 || type == 13 || type == 14) {
						EffectTimer.updateSprite(i);
					}
				}
				// When the scale-up effect ends, state 41 follows.
				if (!EffectTimer.stepScaleUp()) {
					GameClock.setState(41);
				}
				updateCollapse();
				advanceJump();
				updateBalls();
				BattleScreen.updateBattle();
				BattleScreen.updateItems();
				BattleScreen.updateShots();
				if (EffectTimer.isSolidCountZero()) {
					if (gameMode == 300) {
						GameClock.setState(126);
						break;
					}
					GameClock.setState(26);
				}
				break;
			case 41:
				startJump();
				BattleScreen.updateSpawn();
				BattleScreen.updateBattle();
				BattleScreen.updateItems();
				handleInput();
				for (int i = 0; i < EffectTimer.sprites.length; i++) {
					short type;
					if ((type = EffectTimer.sprites[i][0]) == 90 || type == 89 || type == 86 || type == 85 || type == 84
							|| type == 89 || type == 92 || type == 89 || type == 88 || type == 87 || type == 9
							|| type == 11 || type == 10 || type == 12 || type == 13 || type == 14) {
						EffectTimer.updateSprite(i);
					}
				}
				movePaddle();
				updateCollapse();
				advanceJump();
				updateBalls();
				if (EffectTimer.isSolidCountZero()) {
					// In minigame 203, clearing the objects scores a bonus hit and plays the
					// finale of state 437 before the results.
					if (gameMode == 200 && minigameType == 203) {
						bonusHits++;
						GameClock.setState(437);
						break;
					}
					if (gameMode == 300) {
						GameClock.setState(126);
						break;
					}
					GameClock.setState(26);
				}
				break;
			case 42:
				// Same death sequence as state 24, but a spare life replays the whole stage
				// through state 21 with retryLevel set.
				if (++deathTimer % 3 == 0) {
					int offsetX = paddleWidth >> 2;
					int offsetY = paddleWidth >> 2;
					BattleScreen.spawnSparks(paddleX - offsetX + GameView.random.nextInt() % 12,
							paddleY - offsetY + GameView.random.nextInt() % 12, 1);
					drawEnabled = false;
				}
				if (deathTimer > 36) {
					if (lives > 0) {
						loseLife();
						retryLevel = true;
						GameClock.setState(21);
						break;
					}
					if (gameMode == 200) {
						GameClock.setState(93);
						break;
					}
					GameClock.setState(25);
				}
				break;
			case 307:
				StageScreen.updateSelector();
				break;
			// States 435 and 434 pass on to state 20 over the next frames, after their enter cases
			// have run.
			case 434:
				GameClock.setState(20);
				break;
			case 435:
				GameClock.setState(434);
				break;
			case 437: {
				int corner;
				// Each frame puts sparks at the focus object or into one of four diagonal
				// directions from it, at random. Once stateKey reaches 50 the results follow.
				if ((corner = GameView.randomBelow(5)) == 0) {
					BattleScreen.spawnSparks(EffectTimer.getX(EffectTimer.focusIndex),
							EffectTimer.getY(EffectTimer.focusIndex), 1);
				} else if (corner == 1) {
					BattleScreen.spawnSparks(EffectTimer.getX(EffectTimer.focusIndex) + 88 + GameView.randomBelow(88),
							EffectTimer.getY(EffectTimer.focusIndex) + 88 + GameView.randomBelow(88), 1);
				} else if (corner == 2) {
					BattleScreen.spawnSparks(EffectTimer.getX(EffectTimer.focusIndex) - 88 + GameView.randomBelow(88),
							EffectTimer.getY(EffectTimer.focusIndex) - 88 + GameView.randomBelow(88), 1);
				} else if (corner == 3) {
					BattleScreen.spawnSparks(EffectTimer.getX(EffectTimer.focusIndex) + 88 + GameView.randomBelow(88),
							EffectTimer.getY(EffectTimer.focusIndex) - 88 + GameView.randomBelow(88), 1);
				} else {
					BattleScreen.spawnSparks(EffectTimer.getX(EffectTimer.focusIndex) - 88 + GameView.randomBelow(88),
							EffectTimer.getY(EffectTimer.focusIndex) + 88 + GameView.randomBelow(88), 1);
				}
				if (GameClock.stateKey >= 50) {
					GameClock.setState(26);
				}
				break;
			}
			default:
				break;
		}
		Backdrop.updateScreen(currentLevel);
	}

	/**
	 * Moves every active ball one step, resolves paddle, wall, barrier, top-paddle and object
	 * hits, then bounces and rescales the velocity. When no balls remain the serve ends.
	 */
	private static void updateBalls() {
		for (int ball = 0; ball < 10; ball++) {
			// Balls in state 5 stay where they are until absorbBall or state 40 deals with them.
			if (ballActive[ball] >= 1 && ballState[ball] != 5) {
				// A moving slow ball leaves a white trail; frozen balls and a pending spawn
				// sparkle instead.
				if (!isBallFrozen(ball) && !BattleScreen.spawnPending) {
					if (ballSpeed[ball] <= ballSpeedSlow) {
						int trailX = ballVel[ball][0] >> 16;
						int trailY = ballVel[ball][1] >> 16;
						SpriteManager.spawnParticle(ballX[ball] + halfSize - trailX + GameView.random.nextInt() % halfSize - halfSize,
								ballY[ball] + halfSize - trailY + GameView.random.nextInt() % halfSize - halfSize,
								(byte) (trailX + trailX), (byte) (trailY + trailY), (byte) 0, (byte) 1, (byte) 1, (byte) 1,
								(byte) 1, (byte) 48, 16777215, (byte) 3);
						SpriteManager.spawnParticle(ballX[ball] + halfSize - trailX + GameView.random.nextInt() % halfSize - halfSize,
								ballY[ball] + halfSize - trailY + GameView.random.nextInt() % halfSize - halfSize,
								(byte) (trailX + trailX), (byte) (trailY + trailY), (byte) 0, (byte) 1, (byte) 1, (byte) 1,
								(byte) 1, (byte) 48, 16777215, (byte) 3);
					}
				} else {
					int px = FixedMath.toInt(ballPos[ball][0]);
					int py = FixedMath.toInt(ballPos[ball][1]);
					SpriteManager.spawnParticle(px, py, (byte) (GameView.random.nextInt() % 12 << 1),
							(byte) (GameView.random.nextInt() % 12 << 1), (byte) 0, (byte) 1, (byte) 1, (byte) 1, (byte) 1,
							(byte) 48, 16773280, (byte) 3);
					SpriteManager.spawnParticle(px, py, (byte) (GameView.random.nextInt() % 12 << 1),
							(byte) (GameView.random.nextInt() % 12 << 1), (byte) 0, (byte) 1, (byte) 1, (byte) 1, (byte) 1,
							(byte) 48, 16773280, (byte) 3);
					SpriteManager.spawnParticle(px, py, (byte) (GameView.random.nextInt() % 12 << 1),
							(byte) (GameView.random.nextInt() % 12 << 1), (byte) 0, (byte) 1, (byte) 1, (byte) 1, (byte) 1,
							(byte) 48, 16773280, (byte) 3);
				}
				// The boost fades over its last 25 frames by ballSlowdownStep per frame, never
				// below normal. From 16 at 0.6 per frame it reaches 12 within 7 frames and stays
				// there until the timer runs out.
				if (ballBoostTimer[ball] > 0) {
					ballBoostTimer[ball]--;
					if (ballBoostTimer[ball] == 0) {
						ballSpeed[ball] = ballSpeedNormal;
					} else if (ballBoostTimer[ball] < 25) {
						ballSpeed[ball] -= ballSlowdownStep;
						if (ballSpeed[ball] < ballSpeedNormal) {
							ballSpeed[ball] = ballSpeedNormal;
						}
					}
				}
				if (speedTimer > 0 && --speedTimer == 0) {
					setAllBallSpeeds(ballSpeedNormal, 0);
				}
				boolean attached;
				// A held ball rides the paddle top and skips all movement and collision.
				if (ballState[ball] == 3) {
					placeBall(ball, paddleX, FixedMath.toInt(paddleTop - halfBall) + 2);
					attached = true;
				} else {
					attached = false;
				}
				if (!attached) {
					boolean fell;
					// A ball more than half its size below 416 is removed; during bomb phase 1
					// this also starts the targets.
					if (ballY[ball] - halfSize > 416) {
						removeBall(ball);
						if (BattleScreen.bombPhase == 1) {
							BattleScreen.startTargets();
						}
						fell = true;
					} else {
						fell = false;
					}
					if (!fell && !isBallFrozen(ball)) {
						ballPos[ball][0] += ballVel[ball][0];
						ballPos[ball][1] += ballVel[ball][1];
						// hit flags: 1 right wall, 2 left wall, 4 ceiling, 8 barrier, 16 pass, 32 paddle, 64 top paddle
						int paddleHit;
						// The paddle is tested only while the ball moves down and overlaps the
						// paddle band, whose top rises with the current jump offset.
						if (ballVel[ball][1] >= 0 && ballPos[ball][1] + halfBall >= paddleTop + FixedMath.toFixed(jumpOffsets[jumpIndex])
								&& ballPos[ball][1] - halfBall <= paddleBottom) {
							int halfPaddle = FixedMath.toFixed(paddleWidth >> 1);
							int paddleCenter = FixedMath.toFixed(paddleX);
							if (ballPos[ball][0] + halfBall < paddleCenter - halfPaddle) {
								paddleHit = 0;
							} else if (ballPos[ball][0] - halfBall > paddleCenter + halfPaddle) {
								paddleHit = 0;
							} else if (BattleScreen.wideShot && !BattleScreen.fireQueued) {
								BattleScreen.fireQueued = true;
								ballState[ball] = 3;
								BattleScreen.selectedIndex = ball;
								paddleHit = 32;
							} else {
								paddleBounce = bounceOffsets.length;
								MusicPlayer.schedulePlay((byte) 4, false, 0);
								// FixedMath.divide gives the hit point relative to half the paddle
								// width, so the right edge gives one and a deflection of 4 units.
								// Moving right adds a push of 4, giving (16 + 24) / 10 = 4; moving
								// left gives (16 - 24) / 10 = -0.8.
								int offset = FixedMath.divide((long) (ballPos[ball][0] - paddleCenter), halfPaddle);
								int deflection = offset << 2;
								int push = FixedMath.toFixed(4);
								int change;
								// 112 means no horizontal input
								if (moveDirection == 112) {
									change = deflection;
								} else {
									if (moveDirection == 1) {
										push = -push;
									}
									change = ((deflection << 2) + push * 6) / 10;
								}
								ballVel[ball][0] += change;
								// A bounce during a jump fires the ball almost straight up, at
								// slope 0.1, at jump speed for 50 frames.
								if (jumpIndex > 0 && jumpIndex <= 12) {
									clampVelocity(ball, FixedMath.toFixed(1) / 10);
									ballSpeed[ball] = ballSpeedJump;
									ballBoostTimer[ball] = 50;
								}
								// The ball is placed right on the paddle top, so the next step
								// starts from above it.
								ballPos[ball][1] = paddleTop - halfBall + FixedMath.toFixed(jumpOffsets[jumpIndex]);
								paddleHit = 32;
							}
						} else {
							paddleHit = 0;
						}
						int wallHit = 0;
						if (ballPos[ball][0] + halfBall > fieldWidth) {
							wallHit = 1;
						} else if (ballPos[ball][0] - halfBall < 0) {
							wallHit = 2;
						}
						if (ballPos[ball][1] - halfBall < 0) {
							wallHit |= 4;
						}
						// The barrier line stops one downward crossing: bossWarn is cleared and
						// clearFlag forces a vertical flip below.
						if (BattleScreen.bossWarn
								&& ballPos[ball][1] + halfBall > BattleScreen.lineHeight - BattleScreen.maxHits
								&& ballVel[ball][1] > 0) {
							wallHit |= 8;
							BattleScreen.bossWarn = false;
							BattleScreen.clearFlag = true;
						}
						int hits = paddleHit | wallHit;
						// While speedBoost is on, a second paddle at the top bounces rising balls
						// with the same deflection rule.
						if (BattleScreen.speedBoost) {
							int topHit;
							if (ballVel[ball][1] <= 0 && ballPos[ball][1] - halfBall <= topPaddleBottom
									&& ballPos[ball][1] + halfBall >= topPaddleTop) {
								int halfPaddle = FixedMath.toFixed(paddleWidth >> 1);
								int paddleCenter = FixedMath.toFixed(paddleX);
								if (ballPos[ball][0] + halfBall < paddleCenter - halfPaddle) {
									topHit = 0;
								} else if (ballPos[ball][0] - halfBall > paddleCenter + halfPaddle) {
									topHit = 0;
								} else {
									topPaddleBounce = bounceOffsets.length;
									int offset = FixedMath.divide((long) (ballPos[ball][0] - paddleCenter), halfPaddle);
									int deflection = offset << 2;
									int push = FixedMath.toFixed(4);
									int change;
									if (moveDirection == 112) {
										change = deflection;
									} else {
										if (moveDirection == 1) {
											push = -push;
										}
										change = ((deflection << 2) + push * 6) / 10;
									}
									ballVel[ball][0] += change;
									topHit = 64;
								}
							} else {
								topHit = 0;
							}
							hits |= topHit;
						}
						int brickHit = 0;
						int hitsFromLeft = 0;
						int hitsFromRight = 0;
						int hitsFromBelow = 0;
						int hitsFromAbove = 0;
						// stepX and stepY are this frame's movement in whole pixels plus one. An
						// overlap no larger than that means the ball has just entered from that
						// side.
						int stepX = Math.abs(FixedMath.toInt(ballVel[ball][0])) + 1;
						int stepY = Math.abs(FixedMath.toInt(ballVel[ball][1])) + 1;
						int left = FixedMath.toInt(ballPos[ball][0] - halfBall);
						int top = FixedMath.toInt(ballPos[ball][1] - halfBall);
						for (int obj = 0; obj < EffectTimer.spriteCount; obj++) {
							short flags = EffectTimer.sprites[obj][9];
							if (EffectTimer.sprites[obj][0] != 0 && flags != 101 && flags != 102) {
								short type = EffectTimer.getType(obj);
								// In state 40 only solid objects collide.
								if (GameClock.gameState != 40 || EffectTimer.isSolid(type)) {
									int dx;
									int dy;
									if (type != 72) {
										// Distance from the ball's top-left to the object's x plus
										// a third of its width; type 72 is shifted by offsets from
										// ShortTable.
										dx = Math.abs(left - (EffectTimer.sprites[obj][2] + EffectTimer.sprites[obj][5] / 3));
										dy = Math.abs(top - EffectTimer.sprites[obj][3]);
									} else {
										dx = Math.abs(left - (EffectTimer.sprites[obj][2] + EffectTimer.sprites[obj][5] / 3
												- ShortTable.rows[816][5]));
										dy = Math.abs(top - (EffectTimer.sprites[obj][3] - ShortTable.rows[816][6] + 4));
									}
									// Reach is half of 12 plus the object size, plus one: a
									// 32-wide object gives (44 >> 1) + 1 = 23. Type 39 needs to be
									// within half of that.
									int reachX = (12 + EffectTimer.sprites[obj][5] >> 1) + 1;
									int reachY = (12 + EffectTimer.sprites[obj][6] >> 1) + 1;
									if (dx < reachX && dy < reachY && type != 39
											|| dx < reachX >> 1 && dy < reachY >> 1 && type == 39) {
										short objX = EffectTimer.sprites[obj][2];
										short objY = EffectTimer.sprites[obj][3];
										// Without multiShot, every touching object outside the
										// listed types votes for a side. The axis with more votes
										// wins and its direction sets flag 1, 2, 8 or 4; votes add
										// up over the whole loop, so later objects see the running
										// totals.
										if (!BattleScreen.multiShot && type != 74 && type != 76 && type != 78 && type != 80
												&& type != 82) {
											int overlapX = reachX - dx;
											int overlapY = reachY - dy;
											if (left < objX && overlapX <= stepX) {
												hitsFromLeft++;
											} else if (left > objX && overlapX <= stepX) {
												hitsFromRight++;
											}
											if (top < objY && overlapY <= stepY) {
												hitsFromAbove++;
											} else if (top > objY && overlapY <= stepY) {
												hitsFromBelow++;
											}
											if (hitsFromLeft + hitsFromRight > hitsFromAbove + hitsFromBelow) {
												if (hitsFromLeft > hitsFromRight) {
													brickHit |= 1;
												} else {
													brickHit |= 2;
												}
											} else if (hitsFromAbove > hitsFromBelow) {
												brickHit |= 8;
											} else {
												brickHit |= 4;
											}
										}
										boolean passThrough = BattleScreen.multiShot;
										// One-way types: the even group lets a rising ball pass
										// when hit from below, the odd group lets a falling ball
										// pass when hit from above. Types 38 to 42 leave flag 16
										// alone, which matches no bounce test below.
										if (type != 28 && type != 30 && type != 32 && type != 34 && type != 36 && type != 98) {
											if (type != 29 && type != 31 && type != 33 && type != 35 && type != 37
													&& type != 99) {
												if (type == 38 || type == 39 || type == 40 || type == 41 || type == 42) {
													brickHit = 16;
												}
											} else {
												passThrough |= (brickHit & 8) != 0 && ballVel[ball][1] > 0;
											}
										} else {
											passThrough |= (brickHit & 4) != 0 && ballVel[ball][1] < 0;
										}
										// handleCollision receives the pass decision; in state 41
										// every contact also drops the ball back to normal speed.
										EffectTimer.handleCollision(obj, ball, passThrough);
										if (GameClock.gameState == 41) {
											ballSpeed[ball] = ballSpeedNormal;
										}
									}
								}
							}
						}
						int allHits = hits | brickHit;
						if (allHits != 0) {
							int velX = ballVel[ball][0];
							int velY = ballVel[ball][1];
							int px = FixedMath.toInt(ballPos[ball][0]);
							int py = FixedMath.toInt(ballPos[ball][1]);
							if ((allHits & 0x20) == 0 && (allHits & 0x40) == 0) {
								// a little jitter keeps the ball from looping on the same path
								int jitterMask = 32767;
								// When vy is more than ten times vx the jitter range doubles, and
								// bit 0 of each random value picks its sign.
								if (Math.abs(ballVel[ball][1]) > Math.abs(ballVel[ball][0] * 10)) {
									jitterMask = 65535;
								}
								int jitterX;
								if (((jitterX = GameView.random.nextInt() & jitterMask) & 1) > 0) {
									jitterX = -jitterX;
								}
								int jitterY;
								if (((jitterY = GameView.random.nextInt() & jitterMask) & 1) > 0) {
									jitterY = -jitterY;
								}
								ballVel[ball][0] += jitterX;
								ballVel[ball][1] += jitterY;
							}
							int bounceAxis = 0;
							// At most one axis flips per frame, checked in this order: the forced
							// barrier flip, right, left, hits with 8 or 32 while moving down, hits
							// with 4 or 64 while moving up.
							if (BattleScreen.clearFlag) {
								BattleScreen.clearFlag = false;
								ballVel[ball][1] = -velY;
								bounceAxis = 1;
							} else if (velX > 0 && (allHits & 1) != 0) {
								ballVel[ball][0] = -velX;
								bounceAxis = 2;
							} else if (velX < 0 && (allHits & 2) != 0) {
								ballVel[ball][0] = -velX;
								bounceAxis = 2;
							} else if (velY > 0 && (allHits & 0x28) != 0) {
								ballVel[ball][1] = -velY;
								bounceAxis = 1;
							} else if (velY < 0 && (allHits & 0x44) != 0) {
								ballVel[ball][1] = -velY;
								bounceAxis = 1;
							}
							if (bounceAxis != 0) {
								// Sparks fly back against the old velocity along the flipped axis.
								for (int n = 0; n < 3; n++) {
									if ((bounceAxis & 2) != 0) {
										int sparkX = -FixedMath.toInt(velX) << 1;
										GameView.random.nextInt();
										SpriteManager.spawnParticle(px, py, (byte) sparkX, (byte) (GameView.random.nextInt() % 3),
												(byte) 0, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 48, 16777215,
												(byte) 3);
									}
									if ((bounceAxis & 1) != 0) {
										int sparkX = GameView.random.nextInt() % 3;
										int sparkY = -FixedMath.toInt(velY) << 1;
										GameView.random.nextInt();
										SpriteManager.spawnParticle(px, py, (byte) sparkX, (byte) sparkY, (byte) 0, (byte) 1,
												(byte) 1, (byte) 1, (byte) 1, (byte) 48, 16777215, (byte) 3);
									}
								}
							}
						}
						// Bounces and jitter change the vector's length, so each step ends by
						// capping the slope and restoring the speed.
						clampVelocity(ball, maxSlope);
						FixedMath.scaleVector(ballVel[ball], ballSpeed[ball], ballVel[ball]);
						ballX[ball] = FixedMath.toInt(ballPos[ball][0]);
						ballY[ball] = FixedMath.toInt(ballPos[ball][1]);
						// Balls from spawnMultiBalls, active value 2, vanish on their first hit.
						if (allHits != 0 && ballActive[ball] == 2) {
							removeBall(ball);
						}
						// While a shot is queued, BattleScreen gets the ball's new velocity as the
						// firing direction.
						if (BattleScreen.fireQueued) {
							BattleScreen.selectedDx = ballVel[ball][0];
							BattleScreen.selectedDy = ballVel[ball][1];
						}
					}
				}
			}
		}
		// With no balls and none owed, the serve is lost: state 24 runs the death sequence.
		if (ballCount <= 0 && pendingBalls <= 0) {
			GameView.vibrate(300);
			MusicPlayer.stopTrack();
			MusicPlayer.schedulePlay((byte) 2, false, 0);
			GameClock.setState(24);
		}
	}

	/**
	 * Opens the pause menu only during play states and records when it opened.
	 */
	static void openPauseMenu() {
		if (GameClock.gameState >= 20 && GameClock.gameState <= 24 || GameClock.gameState >= 120 && GameClock.gameState <= 124
				|| GameClock.gameState >= 200 && GameClock.gameState <= 203
				|| GameClock.gameState >= 40 && GameClock.gameState <= 42) {
			// Rows are resume, sound when supported, vibration when available, help and quit, plus
			// the area map in mode 100; columnCount holds the number actually filled.
			menuItems = new short[6][4];
			int rows = 0;
			menuItems[rows++] = GameClock.resumeRow;
			if (MusicPlayer.checkAudioSupport()) {
				menuItems[rows++] = GameClock.soundRow;
			}
			if (GameView.vibrationAvailable) {
				menuItems[rows++] = GameClock.vibrationRow;
			}
			menuItems[rows++] = GameClock.helpRow;
			menuItems[rows++] = GameClock.quitRow;
			if (gameMode == 100) {
				menuItems[rows++] = GameClock.areaMapRow;
			}
			MenuHandler.columnCount = (byte) rows;
			menuMode = 1;
			short[][] items = menuItems;
			GameScreens.showPage();
			MenuHandler.setup(items, (short) 176, (short) (436 - items.length * SpriteManager.lineHeights[0] >> 1), 0,
					MenuHandler.columnCount, 1, 0, 2);
			if (items == menuItems) {
				// Every setting row opens on its current value: sound shows the volume index, or 0
				// when off, and vibration shows 1 or 0.
				for (int row = 0; row < MenuHandler.columnCount; row++) {
					byte value = MenuHandler.selectedIndices[row];
					int state;
					switch (MenuHandler.items[row][value]) {
						case 97:
						case 98:
						case 99:
						case 100:
						case 101:
							if (!MusicPlayer.enabled) {
								state = 0;
								break;
							}
							if (MusicPlayer.maxVolumeIndex > 0) {
								state = MusicPlayer.maxVolumeIndex;
								break;
							}
							state = 0;
							break;
						case 102:
						case 103:
							if (GameView.vibrationOn) {
								state = 1;
								break;
							}
							state = 0;
							break;
						default:
							continue;
					}
					MenuHandler.setSelectedIndex(row, state);
				}
			}
			pauseStart = System.currentTimeMillis();
		}
	}

	/**
	 * Requests the five menu sprite sets and loads them with loadAsync set.
	 */
	static void loadMenuSprites() {
		SpriteManager.setSprites(new short[]{18, 10, 81, 71, 80});
		SpriteManager.loadAsync = true;
		SpriteManager.loadRequested();
	}

	static void drawTimeAttack(Graphics graphics) {
		graphics.setFont(Font.getFont(0, 0, 8));
		switch (GameClock.gameState) {
			case 126:
				GameScreens.drawBackground(graphics);
				drawResults();
				if (menuMode != 0) {
					GameClock.drawSprites(205, 206);
					break;
				}
				GameClock.drawSprites(205, -1);
				break;
			case 134:
				StageScreen.paintLevelMap(graphics);
				break;
			default:
				break;
		}
		drawMenuOverlay(graphics);
	}

	/**
	 * Draws the results panel and advances its count-up. It recomputes the shown values from
	 * stateKey on every call, and the update methods compare them with the real scores to handle
	 * key presses.
	 */
	private static void drawResults() {
		CompactText label = new CompactText();
		int rows = (GameScreens.stage & 2) != 0 ? 5 : 6;
		CharCodec.setFont(GameScreens.fonts[0]);
		int lineHeight = CharCodec.getLineHeight();
		int top = 208 - ((rows + 2) * lineHeight >> 1);
		shownLevelScore = 0;
		shownScore = score - levelScore;
		scoreColor = 3;
		// panelY eases in by a third of the remaining distance plus one, 0, 140, 233, 295 and so
		// on; no rows are drawn until it reaches 418.
		if (panelY < 418) {
			panelY += (418 - panelY) / 3 + 1;
			return;
		}
		if (slideOffset > 0) {
			// slideOffset shrinks the same way, 704, 469, 312, moving rows in from both sides.
			slideOffset -= slideOffset / 3 + 1;
		}
		int y = top + lineHeight;
		CharCodec.setFont(GameScreens.fonts[1]);
		SpriteManager.drawLabel(CharCodec.getText(51, null), 176 + slideOffset, y - 9, 17);
		y += lineHeight << 1;
		CharCodec.setFont(GameScreens.fonts[0]);
		SpriteManager.drawText(CharCodec.getText(52, null), 176 + slideOffset, y, 17);
		y += lineHeight;
		CharCodec.setFont(GameScreens.fonts[0]);
		CharCodec.getText(32, label);
		SpriteManager.drawText(CharCodec.getText(32, null), 35 - slideOffset, y, 4);
		CharCodec.setFont(GameScreens.fonts[3]);
		SpriteManager.drawText(new CompactText(String.valueOf(timerMillis / 1000)), 263 - slideOffset, y, 24);
		CharCodec.setFont(GameScreens.fonts[0]);
		SpriteManager.drawText(new CompactText("X      "), 317 - slideOffset, y, 24);
		CharCodec.setFont(GameScreens.fonts[3]);
		CompactText text;
		SpriteManager.drawText(text = new CompactText(String.valueOf(300)), 317 - slideOffset, y, 24);
		if (gameMode == 200 && (GameScreens.stage & 2) == 0) {
			y += lineHeight;
			CharCodec.setFont(GameScreens.fonts[0]);
			CharCodec.getText(132, text);
			SpriteManager.drawText(text, 35 - slideOffset, y, 20);
			CharCodec.setFont(GameScreens.fonts[3]);
			SpriteManager.drawText(new CompactText(String.valueOf(bonusHits)), 263 - slideOffset, y, 24);
			CharCodec.setFont(GameScreens.fonts[0]);
			SpriteManager.drawText(new CompactText("X      "), 317 - slideOffset, y, 24);
			CharCodec.setFont(GameScreens.fonts[3]);
			SpriteManager.drawText(text = new CompactText(String.valueOf(100)), 317 - slideOffset, y, 24);
		}
		y += lineHeight;
		// the level score counts up first, then the total score follows
		if (skipLevelScore) {
			shownLevelScore = levelScore;
			if (!levelScoreSkipped) {
				countStartTick = GameClock.stateKey;
			}
		} else {
			// Without a skip, the level score grows by 100 per stateKey tick, so 3600 takes 36
			// ticks.
			shownLevelScore = Math.min(levelScore, GameClock.stateKey * 100);
		}
		// While the level score counts, countStartTick follows stateKey, so the total begins
		// counting on the tick that count ends.
		if (shownLevelScore < levelScore || skipLevelScore) {
			if (skipLevelScore) {
				levelScoreSkipped = true;
			} else if (!levelScoreSkipped) {
				countStartTick = GameClock.stateKey;
			}
		}
		// Matching or beating the stored best selects a different label.
		if (gameMode == 100 && levelScore >= bestScores[levelCounter][stageIndex]
				|| gameMode == 300 && levelScore >= bestTimes[levelCounter][stageIndex]) {
			CharCodec.setFont(GameScreens.fonts[0]);
			CharCodec.getText(131, text);
			SpriteManager.drawText(text, 35 + slideOffset, y, 20);
		} else {
			CharCodec.setFont(GameScreens.fonts[0]);
			CharCodec.getText(129, text);
			SpriteManager.drawText(text, 35 + slideOffset, y, 20);
		}
		CharCodec.setFont(GameScreens.fonts[3]);
		CompactText value;
		SpriteManager.drawText(value = new CompactText(String.valueOf(shownLevelScore)), 317 + slideOffset, y, 24);
		if ((shownLevelScore == levelScore || levelScoreSkipped) && !skipScore) {
			// The total counts up from score minus levelScore by 100 per tick since
			// countStartTick, and is kept between 0 and score.
			shownScore = Math.max(0, Math.min(score, score - levelScore + (GameClock.stateKey - countStartTick) * 100));
		}
		// When the total is done it blinks. blinkCounter rises on each dark phase, and once it
		// passes blinkLimit the total stays lit.
		if (shownScore != score && !skipScore || blinkCounter > blinkLimit) {
			if (blinkCounter > blinkLimit) {
				shownScore = score;
			}
		} else {
			shownScore = score;
			if (GameClock.stateKey % 10 > 5) {
				scoreColor = 3;
			} else {
				scoreColor = 2;
				blinkCounter++;
			}
		}
		if ((GameScreens.stage & 2) == 0) {
			y += lineHeight;
			CharCodec.setFont(GameScreens.fonts[0]);
			CharCodec.getText(130, value);
			SpriteManager.drawText(value, 35 - slideOffset, y, 20);
			CharCodec.setFont(GameScreens.fonts[scoreColor]);
			SpriteManager.drawText(value = new CompactText(String.valueOf(shownScore)), 317 - slideOffset, y, 24);
		}
		// Mode 100 adds the collected-capsule count out of five.
		if (gameMode == 100 && (GameScreens.stage & 2) == 0) {
			int rowY = y + lineHeight;
			CharCodec.setFont(GameScreens.fonts[0]);
			CharCodec.getText(41, value);
			SpriteManager.drawText(value, 35 - slideOffset, rowY, 20);
			CharCodec.setFont(GameScreens.fonts[3]);
			SpriteManager.drawText(new CompactText(String.valueOf(bonusCollected)),
					317 - 9 * maxBonusText.length() - slideOffset, rowY, 24);
			CharCodec.setFont(GameScreens.fonts[0]);
			SpriteManager.drawText(new CompactText(maxBonusText), 317 - slideOffset, rowY, 24);
		}
	}

	/**
	 * Prepares the time-attack results in state 126 or the time-attack map in state 134.
	 */
	static void enterTimeAttack() {
		switch (GameClock.gameState) {
			case 126:
				GameScreens.startBackground();
				skipLevelScore = false;
				skipScore = false;
				levelScoreSkipped = false;
				blinkCounter = 0;
				slideOffset = 704;
				panelY = 0;
				serveFlag = false;
				for (int i = 0; i < 10; i++) {
					ballActive[i] = 0;
				}
				// Pays 300 per whole second left, then records the stage, score and seconds; the
				// seconds also carry into the next stage's limit.
				levelScore += timerMillis / 1000 * 300;
				score += timerMillis / 1000 * 300;
				timeLeftSnapshot = timerMillis / 1000;
				timeAccum = timerMillis / 1000;
				timeAttackStage = stageIndex + 1;
				timeAttackScore = score;
				timeAttackTimeLeft = timerMillis / 1000;
				levelCounter = StageScreen.selectedLevel;
				// bestTimes holds the best stage score per area and stage for mode 300.
				if (levelScore > bestTimes[levelCounter][stageIndex]) {
					bestTimes[levelCounter][stageIndex] = levelScore;
				}
				GameClock.saveGameData(1);
				jumpIndex = 0;
				return;
			case 134:
				gameMode = 300;
				score = 0;
				levelScore = 0;
				stageIndex = 0;
				StageScreen.enterLevelMap();
				break;
			default:
				break;
		}
	}

	/**
	 * Advances the time-attack results and map by one frame after updateMenu.
	 */
	static void updateTimeAttack() {
		updateMenu();
		if (menuMode != 0) {
			return;
		}
		switch (GameClock.gameState) {
			case 126:
				GameScreens.updateBackground();
				BattleScreen.updateBattle();
				if (GameClock.getGameTime() > 1500L
						&& (GameView.consumeKey((byte) 4, true) || GameView.consumeKey((byte) 5, true))) {
					if (shownLevelScore != levelScore) {
						skipLevelScore = true;
						return;
					}
					if (shownScore != score) {
						skipScore = true;
						return;
					}
					if ((GameScreens.stage & 2) != 0) {
						GameClock.setState(93);
						return;
					}
					// After the third stage, index 2, the time attack returns to the map;
					// otherwise finishStage loads the next stage.
					if (stageIndex + 1 >= 3) {
						GameClock.setState(134);
						return;
					}
					finishStage();
				}
				break;
			case 134:
				timeAccum = 0L;
				StageScreen.handleLevelMapInput();
				return;
			default:
				break;
		}
	}

	/**
	 * Draws the main-mode states and then the menu overlay.
	 */
	static void drawGame(Graphics graphics) {
		graphics.setFont(Font.getFont(0, 0, 8));
		switch (GameClock.gameState) {
			case 22: {
				drawPlayfield(graphics, true, true, true);
				graphics.setColor(16776960);
				int textY = 312 - SpriteManager.lineHeights[1];
				if (gameMode != 200) {
					CharCodec.setFont(GameScreens.fonts[1]);
					// Both titles slide in from opposite sides by 352 / min(stateKey + 1, 176),
					// which is 88 at stateKey 3 and bottoms out at 2.
					SpriteManager.drawText(CharCodec.getText(113 + stageIndex, null), 176 + 352 / Math.min(GameClock.stateKey + 1, 176),
							textY, 65);
				} else {
					CompactText title;
					if (minigameType == 201) {
						title = CharCodec.getText(34, null);
					} else if (minigameType == 202) {
						title = CharCodec.getText(35, null);
					} else {
						title = CharCodec.getText(36, null);
					}
					CharCodec.setFont(GameScreens.fonts[1]);
					SpriteManager.drawText(title, 176 + 352 / Math.min(GameClock.stateKey + 1, 176), textY, 65);
				}
				CharCodec.setFont(GameScreens.fonts[1]);
				SpriteManager.drawText(CharCodec.getText(81, null), 176 - 352 / Math.min(GameClock.stateKey + 1, 176), textY, 17);
				if (menuMode == 0) {
					GameClock.drawSprites(-1, 209);
				}
				SpriteManager.drawSprite(185, ballX[0], ballY[0], 0, 0);
				break;
			}
			case 23:
			case 437: {
				boolean bossDown = isBossStage() && EffectTimer.health <= 0;
				drawPlayfield(graphics, true, true, true);
				if (!bossDown) {
					if (fallingActive[0] != 0) {
						// The capsule cycles through four sprites by stateKey.
						SpriteManager.drawSprite(217 + GameClock.stateKey % 4, fallingPos[0][0] + 12, fallingPos[0][1] + 12, 0, 0);
					}
					drawBonusIcons();
				}
				break;
			}
			case 24:
			case 40:
			case 41:
			case 42:
				drawPlayfield(graphics, true, true, true);
				drawBonusIcons();
				break;
			case 25:
				drawPlayfield(graphics, false, false, true);
				CharCodec.setFont(GameScreens.fonts[1]);
				SpriteManager.drawLabel(CharCodec.getText(53, null), 176, 208, 1);
				GameClock.drawSprites(205, -1);
				break;
			case 26:
				GameScreens.drawBackground(graphics);
				drawResults();
				if (menuMode != 0) {
					GameClock.drawSprites(205, 206);
					break;
				}
				GameClock.drawSprites(205, -1);
				break;
			case 28:
				drawPlayfield(graphics, true, false, true);
				drawDialog(graphics, true);
				GameClock.drawSprites(205, -1);
				break;
			case 30: {
				GameScreens.drawBackground(graphics);
				byte lineHeight = SpriteManager.lineHeights[0];
				int y = storyTop;
				CharCodec.setFont(GameScreens.fonts[1]);
				SpriteManager.drawLabel(typedText, 176 + slideOffset, y, 17);
				y += lineHeight << 1;
				for (int line = 0; line < storyPages[storyPage].length; line++) {
					CompactText text;
					switch (line) {
						case 1:
							text = CharCodec.getText(138 + StageScreen.selectedLevel, null);
							break;
						case 4:
							if (StageScreen.selectedLevel > 2) {
								text = CharCodec.getText(46 + StageScreen.selectedLevel, null);
								break;
							}
							text = CharCodec.getText(46 + StageScreen.selectedLevel + 1, null);
							break;
						default:
							text = CharCodec.getText(storyPages[storyPage][line], null);
							break;
					}
					CharCodec.setFont(GameScreens.fonts[0]);
					SpriteManager.drawText(text, 176, y, 17);
					y += SpriteManager.lineHeights[0] - 2;
				}
				boolean showPaddle = true;
				// The paddle shown depends on the area, and area 2 shows none.
				int sprite = paddleSprites[1][0];
				if (StageScreen.selectedLevel == 1) {
					sprite = paddleSprites[2][0];
				}
				if (StageScreen.selectedLevel == 2) {
					showPaddle = false;
				}
				if (StageScreen.selectedLevel == 3) {
					sprite = paddleSprites[3][0];
				}
				if (StageScreen.selectedLevel == 4) {
					sprite = paddleSprites[4][0];
				}
				System.err.println("selected area : " + StageScreen.selectedLevel + ", sprite: " + sprite);
				if (showPaddle) {
					BattleScreen.drawLightning(graphics, 132, paddleY - 26, 220, paddleY - 26, 2);
					BattleScreen.drawLightning(graphics, 132, paddleY + 13 + 3, 220, paddleY + 13 + 3, 2);
					SpriteManager.drawSprite(sprite, 176, paddleY, 0, 0);
				}
				GameClock.drawSprites(208, -1);
				break;
			}
			case 31:
				drawPlayfield(graphics, true, true, true);
				drawDialog(graphics, true);
				GameClock.drawSprites(205, -1);
				break;
			case 32:
				drawPlayfield(graphics, true, true, true);
				drawDialog(graphics, true);
				GameClock.drawSprites(205, -1);
				break;
			case 33:
				StageScreen.paintResults(graphics);
				break;
			case 34:
				StageScreen.paintLevelMap(graphics);
				break;
			case 36:
				Backdrop.drawScreen(graphics, currentLevel);
				EffectTimer.paintSprites();
				// During the intro the paddle is shifted left by scaleX << 4 >> 7, that is scaleX
				// / 8.
				SpriteManager.drawSprite(paddleSprite, paddleX - (EffectTimer.scaleX << 4 >> 7), paddleY + 8, 0, 0);
				break;
			case 37:
				StageScreen.paintLevelMap(graphics);
				drawDialog(graphics, false);
				GameClock.drawSprites(205, -1);
				break;
			case 38:
				StageScreen.paintBonus(graphics);
				break;
			case 307:
				StageScreen.paintSelector(graphics);
				break;
			case 436:
				drawBackdrop(graphics);
				drawDialog(graphics, false);
				GameClock.drawSprites(205, -1);
				break;
			default:
				break;
		}
		drawMenuOverlay(graphics);
	}

	/**
	 * Prepares the catch-minigame states.
	 */
	static void enterMinigame() {
		switch (GameClock.gameState) {
			case 200:
				Backdrop.initBackdrop();
				BattleScreen.resetBattle();
				BattleScreen.clearItems();
				// Items drop every spawnInterval plus randomBelow(spawnJitter) frames, from a
				// point sweeping 6 pixels per frame from x 0.
				spawnInterval = 20;
				spawnJitter = 8;
				spawnX = 0;
				spawnSpeed = 6;
				spawnDirection = 1;
				resetFalling();
				GameClock.setState(205);
				return;
			case 201:
				resetPaddle();
				catchScore = 0;
				resetFalling();
				return;
			case 202:
				return;
			case 203:
				deathTimer = 0;
				return;
			case 204:
				GameScreens.startBackground();
				skipLevelScore = false;
				skipScore = false;
				levelScoreSkipped = false;
				blinkCounter = 0;
				break;
			case 205:
				menuMode = 4;
				openDialog(42, 208);
				return;
			default:
				break;
		}
	}

	static void drawMinigame(Graphics graphics) {
		graphics.setFont(Font.getFont(0, 0, 8));
		switch (GameClock.gameState) {
			case 200:
				drawBackdrop(graphics);
				drawPaddle(graphics);
				drawMinigameHud(graphics);
				break;
			case 201:
				drawBackdrop(graphics);
				drawPaddle(graphics);
				graphics.setColor(16776960);
				CharCodec.setFont(GameScreens.fonts[1]);
				SpriteManager.drawText(CharCodec.getText(82, null), 176, 208, 65);
				SpriteManager.drawText(CharCodec.getText(81, null), 176, 208, 17);
				drawMinigameHud(graphics);
				break;
			case 202:
				drawBackdrop(graphics);
				drawPaddle(graphics);
				// Kind 0 and kind 1 items use different four-frame sprites, and each emits two
				// sparks per drawn frame.
				for (int i = 0; i < 32; i++) {
					if (fallingActive[i] != 0) {
						if (fallingKind[i] == 0) {
							SpriteManager.drawSprite(217 + GameClock.stateKey % 4, fallingPos[i][0] + 12, fallingPos[i][1] + 12, 0, 0);
						} else {
							SpriteManager.drawSprite(221 + GameClock.stateKey % 4, fallingPos[i][0] + 12, fallingPos[i][1] + 12, 0, 0);
						}
						for (int n = 0; n < 2; n++) {
							SpriteManager.spawnParticle(fallingPos[i][0] + 12, fallingPos[i][1] + 12,
									(byte) (GameView.random.nextInt() % 12), (byte) (GameView.random.nextInt() % 12),
									(byte) 0, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 48, 16773280, (byte) 3);
						}
					}
				}
				drawMinigameHud(graphics);
				break;
			case 203:
				drawBackdrop(graphics);
				drawPaddle(graphics);
				drawMinigameHud(graphics);
				BattleScreen.updateSparks();
				break;
			case 204: {
				GameScreens.drawBackground(graphics);
				CompactText label = new CompactText();
				int rows = (GameScreens.stage & 2) != 0 ? 5 : 6;
				int lineHeight = CharCodec.getLineHeight();
				int top = 208 - ((rows + 2) * lineHeight >> 1);
				int blinkShift = 0;
				shownLevelScore = 0;
				shownScore = score - catchScore;
				scoreColor = 0;
				if (panelY < 418) {
					panelY += (418 - panelY) / 3 + 1;
					GameClock.drawSprites(205, -1);
					break;
				}
				if (slideOffset > 0) {
					slideOffset -= slideOffset / 3 + 1;
				}
				int y = top + lineHeight;
				CharCodec.setFont(GameScreens.fonts[1]);
				SpriteManager.drawLabel(CharCodec.getText(58, null), 176 + slideOffset, y - 9, 17);
				y += lineHeight << 1;
				CharCodec.setFont(GameScreens.fonts[0]);
				SpriteManager.drawText(CharCodec.getText(52, null), 176 + slideOffset, y, 17);
				if ((GameScreens.stage & 2) == 0) {
					y += lineHeight;
					CharCodec.setFont(GameScreens.fonts[0]);
					SpriteManager.drawText(CharCodec.getText(41, null), 35 - slideOffset, y, 20);
					// Catches are catchScore / 25, and lives earned below are catchScore / 500.
					SpriteManager.drawText(new CompactText(String.valueOf(catchScore / 25)), 317 - slideOffset, y, 24);
				}
				y += lineHeight;
				if (skipLevelScore) {
					shownLevelScore = catchScore;
					if (!levelScoreSkipped) {
						countStartTick = GameClock.stateKey;
					}
				} else {
					shownLevelScore = Math.min(catchScore, GameClock.stateKey * 100);
				}
				if (shownLevelScore < catchScore || skipLevelScore) {
					if (skipLevelScore) {
						levelScoreSkipped = true;
					} else if (!levelScoreSkipped) {
						countStartTick = GameClock.stateKey;
					}
				}
				CharCodec.setFont(GameScreens.fonts[0]);
				CharCodec.getText(129, label);
				SpriteManager.drawText(label, 35 + slideOffset, y, 20);
				CompactText value;
				SpriteManager.drawText(value = new CompactText(String.valueOf(shownLevelScore)), 317 + slideOffset, y, 24);
				if ((shownLevelScore == catchScore || levelScoreSkipped) && !skipScore) {
					shownScore = Math.min(score, score - catchScore + (GameClock.stateKey - countStartTick) * 100);
				}
				if (shownScore != score && !skipScore || blinkCounter > blinkLimit) {
					if (blinkCounter > blinkLimit) {
						shownScore = score;
					}
				} else {
					shownScore = score;
					if (GameClock.stateKey % 10 > 5) {
						scoreColor = 0;
					} else {
						scoreColor = 1;
						blinkCounter++;
						// On its dark phase the blinking total is also drawn 12 pixels higher.
						blinkShift -= 12;
					}
				}
				if ((GameScreens.stage & 2) == 0) {
					y += lineHeight;
					int valueY = blinkShift + y;
					CharCodec.setFont(GameScreens.fonts[0]);
					CharCodec.getText(130, value);
					SpriteManager.drawText(value, 35 - slideOffset, y, 20);
					CharCodec.setFont(GameScreens.fonts[scoreColor]);
					SpriteManager.drawText(value = new CompactText(String.valueOf(shownScore)), 317 - slideOffset, valueY, 24);
				}
				if ((GameScreens.stage & 2) == 0) {
					int rowY = y + lineHeight;
					CharCodec.setFont(GameScreens.fonts[0]);
					CharCodec.getText(40, value);
					SpriteManager.drawText(value, 35 - slideOffset, rowY, 20);
					SpriteManager.drawText(new CompactText(String.valueOf(catchScore / 500)), 317 - slideOffset, rowY, 24);
				}
				GameClock.drawSprites(205, -1);
				break;
			}
			case 205:
				drawBackdrop(graphics);
				drawDialog(graphics, false);
				SpriteManager.drawSprite(217 + GameClock.stateKey % 4, 88, 216, 0, 0);
				SpriteManager.drawSprite(221 + GameClock.stateKey % 4, 264, 216, 0, 0);
				GameClock.drawSprites(205, -1);
				break;
			default:
				break;
		}
		drawMenuOverlay(graphics);
	}

	/**
	 * Advances the catch minigame by one frame; frameCount rises even while a menu is open.
	 */
	static void updateMinigame() {
		frameCount++;
		updateMenu();
		if (menuMode != 0) {
			return;
		}
		switch (GameClock.gameState) {
			case 200:
				Backdrop.updateScreen(StageScreen.selectedLevel);
				return;
			case 201:
				Backdrop.updateScreen(StageScreen.selectedLevel);
				checkServe();
				readDirection();
				movePaddle();
				return;
			case 202:
				Backdrop.updateScreen(StageScreen.selectedLevel);
				readDirection();
				movePaddle();
				// the drop point sweeps back and forth across the screen
				if (spawnDirection == 1) {
					// Each bound is pinned exactly, 318 or 10, before the direction turns.
					if ((spawnX += spawnSpeed) >= 318) {
						spawnX = 318;
						spawnDirection = 0;
					}
				} else if (spawnDirection == 0 && (spawnX -= spawnSpeed) <= 10) {
					spawnX = 10;
					spawnDirection = 1;
				}
				// When the timer runs out the first free of the 32 slots is filled; with every
				// slot busy, no item drops and the timer is not reset.
				if (--nextSpawnTimer <= 0) {
					int slot;
					for (slot = 0; slot < 32 && fallingActive[slot] != 0; slot++) {
					}
					if (slot < 32) {
						fallingActive[slot] = 1;
						fallingPos[slot][0] = spawnX;
						fallingPos[slot][1] = -20;
						fallingAge[slot] = 0;
						// Kind 1 is chosen when randomMod(100) exceeds 80. Its speed is 6, 12 or
						// 18, and an 18 is rolled once more, which makes the top speed rarer.
						if (GameView.randomMod(100) > 80) {
							fallingKind[slot] = 1;
							fallingSpeed[slot] = 6 * (GameView.randomMod(3) + 1);
							if (fallingSpeed[slot] == 18) {
								fallingSpeed[slot] = 6 * (GameView.randomMod(3) + 1);
							}
						} else {
							fallingKind[slot] = 0;
						}
						nextSpawnTimer = spawnInterval + GameView.randomBelow(spawnJitter);
					}
				}
				for (int i = 0; i < 32; i++) {
					if (fallingActive[i] != 0) {
						fallingAge[i]++;
						// Catching a kind 0 item scores. Catching the other kind, or letting a
						// kind 0 item fall past 436, ends the round through state 203.
						if (isCaughtByPaddle(i, 24)) {
							if (isGoodItem(i)) {
								SpriteManager.clear();
								catchItem(i);
								continue;
							}
							GameClock.setState(203);
						}
						fallingPos[i][1] += fallingSpeed[i];
						if (fallingPos[i][1] > 436 && isGoodItem(i)) {
							SpriteManager.clear();
							GameClock.setState(203);
						}
					}
				}
				// Every 400 frames the sweep speeds up by one, every slot's fall speed rises by
				// one and the spawn interval drops by one. Free slots are raised too, so new kind
				// 0 items start faster.
				if (++speedUpCounter % 400 == 0) {
					spawnSpeed++;
					for (int i = 0; i < 32; i++) {
						fallingSpeed[i]++;
					}
				}
				if (speedUpCounter % 400 == 0) {
					spawnInterval--;
				}
				return;
			case 203:
				Backdrop.updateScreen(StageScreen.selectedLevel);
				// Death sequence: a buzz and sparks every third frame, then the results after 36
				// frames.
				if (++deathTimer % 3 == 0) {
					GameView.vibrate(300);
					BattleScreen.spawnSparks(paddleX + GameView.random.nextInt() % 12,
							paddleY + GameView.random.nextInt() % 12, 1);
					drawEnabled = false;
				}
				if (deathTimer > 36) {
					GameClock.setState(204);
					return;
				}
				break;
			case 204:
				GameScreens.updateBackground();
				if (!GameView.consumeKey((byte) 4, true) && !GameView.consumeKey((byte) 5, true)) {
					break;
				}
				// A press first finishes the catch count, then the total, then moves on.
				if (shownLevelScore != catchScore) {
					skipLevelScore = true;
					return;
				}
				if (shownScore != score) {
					skipScore = true;
					return;
				}
				if ((GameScreens.stage & 2) != 0) {
					GameClock.setState(28);
					return;
				}
				finishStage();
				break;
			case 205:
				return;
			default:
				break;
		}
	}

	/**
	 * Frees all 32 slots at speed 6 and makes the next update drop an item at once.
	 */
	private static void resetFalling() {
		for (int i = 0; i < 32; i++) {
			fallingActive[i] = 0;
			fallingKind[i] = 0;
			fallingSpeed[i] = 6;
		}
		nextSpawnTimer = 0;
	}

	private static boolean isGoodItem(int item) {
		if (fallingKind[item] == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Each catch is worth 25; every multiple of 500, the 20th catch and so on, adds a life. Twelve
	 * sparks burst from the item's center.
	 */
	private static void catchItem(int item) {
		fallingActive[item] = 0;
		GameView.vibrate(100);
		addScore(25);
		if ((catchScore += 25) % 500 == 0) {
			addLife();
		}
		int centerX = fallingPos[item][0] + 12;
		int centerY = fallingPos[item][1] + 12;
		for (int n = 0; n < 12; n++) {
			SpriteManager.spawnParticle(centerX, centerY, (byte) (GameView.random.nextInt() % 12),
					(byte) (GameView.random.nextInt() % 12), (byte) 0, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 48,
					16773280, (byte) 3);
		}
	}

	/**
	 * Box test in pixels: the item's y must lie between paddleTop - size and catchBottom, which is
	 * 8 below paddleTop, and its x within size of the paddle's span.
	 */
	private static boolean isCaughtByPaddle(int item, int size) {
		if (fallingPos[item][1] + size < FixedMath.toInt(paddleTop)) {
			return false;
		}
		if (fallingPos[item][1] > FixedMath.toInt(catchBottom)) {
			return false;
		}
		int halfPaddle = FixedMath.toFixed(paddleWidth >> 1);
		int paddleCenter = FixedMath.toFixed(paddleX);
		if (fallingPos[item][0] + size < FixedMath.toInt(paddleCenter - halfPaddle)) {
			return false;
		}
		if (fallingPos[item][0] - size > FixedMath.toInt(paddleCenter + halfPaddle)) {
			return false;
		}
		return true;
	}

	/**
	 * Only while the catch flash runs. Earlier catches are drawn filled, the newest blinks two
	 * frames on and two off by bit 1 of the timer, and empty slots use sprite 226.
	 */
	private static void drawBonusIcons() {
		if (bonusFlashTimer > 0) {
			int x = bonusRowX;
			for (int i = 0; i < 5; i++) {
				if (i > bonusCollected - 1) {
					SpriteManager.drawSprite(226, x, bonusIconY, 0, 0);
				} else if (i == bonusCollected - 1) {
					if ((bonusFlashTimer & 2) != 0) {
						SpriteManager.drawSprite(226, x, bonusIconY, 0, 0);
						SpriteManager.drawSprite(217 + GameClock.stateKey % 4, x, bonusIconY, 0, 0);
					}
				} else {
					SpriteManager.drawSprite(217 + GameClock.stateKey % 4, x, bonusIconY, 0, 0);
				}
				x += bonusIconSpacing;
			}
		}
	}

	/**
	 * Returns the paddle to the center with no speed, momentum or bounce, at size 0.
	 */
	private static void resetPaddle() {
		paddleX = 176;
		paddleY = 378;
		paddleSpeed = 0;
		paddleMomentum = 0;
		paddleBounce = 0;
		setPaddleSize(0);
	}

	/**
	 * Width and height come from the ShortTable row of the chosen sprite, so they change with
	 * style and size.
	 */
	static void setPaddleSize(int size) {
		paddleSize = size;
		paddleSprite = paddleSprites[paddleStyle][paddleSize];
		paddleWidth = ShortTable.rows[paddleSprite][3];
		paddleHeight = ShortTable.rows[paddleSprite][4];
	}

	/**
	 * Takes the first free of ten slots and returns its index, or -1 when all are busy.
	 */
	static int spawnBall(int x, int y) {
		for (int slot = 0; slot < 10; slot++) {
			for (; slot < 10 && ballActive[slot] >= 1; slot++) {
			}
			if (slot < 10) {
				ballActive[slot] = 1;
				ballPower[slot] = 4;
				ballCount++;
				placeBall(slot, x, y);
				ballVel[slot][0] = GameView.random.nextInt() % ballSpeedNormal;
				// The vertical speed is ballSpeedNormal times (randomMod(2) - 1); a zero result is
				// replaced by a downward start.
				ballVel[slot][1] = ballSpeedNormal * (-1 + GameView.randomMod(2));
				if (ballVel[slot][1] == 0) {
					ballVel[slot][1] = ballSpeedNormal;
				}
				ballAngle[slot] = FixedMath.normalizeAngle(Math.abs(GameView.random.nextInt() % 359));
				ballStartSpeed[slot] = startSpeed;
				// 50 frames of freeze, counted down from both update and draw calls.
				ballFreeze[slot] = 50;
				ballPause[slot] = 0;
				return slot;
			}
		}
		return -1;
	}

	/**
	 * Adds up to three balls at one point, marked with active value 2 so that updateBalls removes
	 * each on its first hit.
	 */
	static void spawnMultiBalls(int x, int y) {
		int spawned = 0;
		for (int slot = 0; slot < 10; slot++) {
			for (; slot < 10 && ballActive[slot] >= 1; slot++) {
			}
			if (slot < 10 && spawned < 3) {
				spawned++;
				ballActive[slot] = 2;
				ballPower[slot] = 4;
				ballCount++;
				placeBall(slot, x, y);
				ballVel[slot][0] = GameView.random.nextInt() % ballSpeedNormal;
				ballVel[slot][1] = ballSpeedNormal * (GameView.randomMod(2) - 1);
				if (ballVel[slot][1] == 0) {
					ballVel[slot][1] = ballSpeedNormal;
				}
				ballAngle[slot] = FixedMath.normalizeAngle(Math.abs(GameView.random.nextInt() % 359));
				ballStartSpeed[slot] = startSpeed;
				ballFreeze[slot] = 50;
				ballPause[slot] = 0;
			}
		}
	}

	/**
	 * Key 4 serves from state 22 or starts the catch round from state 201.
	 */
	private static void checkServe() {
		if (GameView.consumeKey((byte) 4, false)) {
			if (GameClock.gameState == 22) {
				GameClock.setState(23);
				return;
			}
			if (GameClock.gameState == 201) {
				GameClock.setState(202);
			}
		}
	}

	/**
	 * Serve, bombs, direction and jump input are read in this order; the direction is read after
	 * the paddle moved this frame.
	 */
	private static void handleInput() {
		checkServe();
		BattleScreen.updateBombs();
		readDirection();
		startJump();
	}

	/**
	 * A repeating cycle of 54 frames, 78 in mode 200. From frame 16 (40) the objects shake harder
	 * each frame, at 46 (70) they snap back, then until 54 (78) they shift by 4, 3, 3, 2, 2, 1 and
	 * 1 pixels.
	 */
	private static void updateCollapse() {
		int startFrame = 16;
		if (gameMode == 200) {
			startFrame = 40;
		}
		int dropFrame = 46;
		if (gameMode == 200) {
			dropFrame = 70;
		}
		int endFrame = 54;
		if (gameMode == 200) {
			endFrame = 78;
		}
		if (++collapseTimer >= startFrame) {
			if (collapseTimer < dropFrame) {
				int base = 16;
				if (gameMode == 200) {
					base = 40;
				}
				EffectTimer.jitterPositions((FixedMath.toFixed(collapseTimer - base) >> 4) + 1,
						(FixedMath.toFixed(collapseTimer - base) >> 9) + 1);
				EffectTimer.applyJitter();
				return;
			}
			if (collapseTimer == dropFrame) {
				EffectTimer.resetJitter();
				EffectTimer.applyJitter();
				return;
			}
			if (collapseTimer < endFrame) {
				int base = 54;
				if (gameMode == 200) {
					base = 78;
				}
				EffectTimer.shiftVertical(0, -(collapseTimer - base >> 1));
				EffectTimer.saveHomePositions();
				EffectTimer.resetJitter();
				// Objects reaching below 416 lose the serve just like a lost ball.
				if (EffectTimer.getMaxBottom() > 416) {
					GameView.vibrate(300);
					MusicPlayer.stopTrack();
					MusicPlayer.schedulePlay((byte) 2, false, 0);
					GameClock.setState(24);
				}
				return;
			}
			// At the end frame the cycle restarts from zero.
			collapseTimer = 0;
		}
	}

	/**
	 * InputStream.skip may skip fewer bytes than asked, so it repeats until the count is used up.
	 */
	private static void skip(DataInputStream stream, long count) throws IOException {
		for (; count > 0L; count -= stream.skip(count)) {
		}
	}

	/**
	 * Closes the old stream and opens the file again at the given byte offset.
	 */
	private static DataInputStream reopenAt(DataInputStream stream, long offset) throws IOException {
		stream.close();
		DataInputStream fresh;
		skip(fresh = openResource(), offset);
		return fresh;
	}

	/**
	 * Opens resourcePath from the application's class resources each time it is called; callers
	 * close the stream.
	 */
	private static DataInputStream openResource() {
		InputStream resourceAsStream = Arkanoid.app.getClass().getResourceAsStream(resourcePath);
		return new DataInputStream(resourceAsStream);
	}

	/**
	 * Reads a level file's index: the offset counts are skipped, then the per-area stage entries
	 * and the area order with sizes are read, and resourcePath is set for later stage loads.
	 */
	static void loadLevels(String path) throws IOException {
		resourcePath = path;
		DataInputStream stream;
		// Each offset is a four-byte int, so a count of n is skipped as n << 2 bytes; the path
		// offsets are skipped the same way next.
		long headerSize = (stream = openResource()).readInt() << 2;
		skip(stream, headerSize);
		skip(stream, stream.readInt() << 2);
		int areas;
		// Area count, then each area's stage count, then all the entries area by area.
		levelIndices = new int[areas = stream.readInt()][];
		for (int i = 0; i < areas; i++) {
			levelIndices[i] = new int[stream.readInt()];
		}
		for (int i = 0; i < areas; i++) {
			for (int j = 0; j < levelIndices[i].length; j++) {
				levelIndices[i][j] = stream.readInt();
			}
		}
		int orderCount;
		levelOrder = new short[orderCount = stream.readInt()];
		levelSizes = new short[orderCount];
		for (int i = 0; i < orderCount; i++) {
			int order = stream.readInt();
			levelOrder[i] = (short) order;
			int size = stream.readInt();
			levelSizes[i] = (short) size;
		}
		stream.close();
		// On the first load only, one best-score row per area is sized to that area's stage count.
		if (firstLoad) {
			levelCount = levelSizes.length;
			totalStages = 0;
			for (int i = 0; i < levelCount; i++) {
				totalStages += levelSizes[i];
			}
			stageCount = levelSizes.length;
			bestScores = new int[levelCount][];
			bestTimes = new int[levelCount][];
			for (int i = 0; i < levelCount; i++) {
				bestScores[i] = new int[levelSizes[i]];
			}
			for (int i = 0; i < stageCount; i++) {
				bestTimes[i] = new int[levelSizes[i]];
			}
			firstLoad = false;
		}
	}

	/**
	 * Moves a group and its subtree by one frame. A group without paths moves only by the delta
	 * passed in; one with paths also adds the next frame of its current path.
	 */
	private static void moveGroup(short group, short dx, short dy) {
		if (groupPaths[group].length == 0) {
			groupOffset[group][0] += dx;
			groupOffset[group][1] += dy;
			updateGroupObjects(group);
		} else {
			short pathIndex = groupPathIndex[group];
			short frames = groupPaths[group][pathIndex];
			short step = groupPathStep[group];
			dx += pathFrames[frames][step][0];
			dy += pathFrames[frames][step][1];
			groupOffset[group][0] += dx;
			groupOffset[group][1] += dy;
			updateGroupObjects(group);
			groupPathStep[group]++;
			// After a path's last frame the step wraps to 1 rather than 0 and the next path in the
			// list begins, so frame 0 of a set is used only at the very start.
			if (groupPathStep[group] >= pathFrames[frames].length) {
				groupPathStep[group] = 1;
				groupPathIndex[group]++;
				if (groupPathIndex[group] >= groupPaths[group].length) {
					groupPathIndex[group] = 0;
				}
			}
		}
		// child groups move along with their parent
		for (int i = 0; i < groupChildren[group].length; i++) {
			// Children get this group's full delta, path step included, on top of their own paths.
			moveGroup(groupChildren[group][i], dx, dy);
		}
	}

	/**
	 * Places each object at its home, columns 7 and 8, plus the group offset divided by 16, then
	 * updates every object.
	 */
	private static void updateGroupObjects(short group) {
		for (int i = 0; i < groupObjects[group].length; i++) {
			short obj;
			if (EffectTimer.getType(obj = groupObjects[group][i]) != 90 || EffectTimer.getState(obj) == 101
					|| EffectTimer.getState(obj) == 107) {
				// Type 90 objects move only in states 101 or 107, and each axis only when the
				// object stays inside the 352 by 416 field.
				if (EffectTimer.getType(obj) == 90) {
					short x = (short) (EffectTimer.sprites[obj][7] + (groupOffset[group][0] >> 4));
					short y = (short) (EffectTimer.sprites[obj][8] + (groupOffset[group][1] >> 4));
					if (x >= EffectTimer.sprites[obj][5] >> 1 && x <= 352 - (EffectTimer.sprites[obj][5] >> 1)) {
						EffectTimer.sprites[obj][2] = x;
					}
					if (y >= EffectTimer.sprites[obj][6] >> 1 && y <= 416 - (EffectTimer.sprites[obj][6] >> 1)) {
						EffectTimer.sprites[obj][3] = y;
					}
				} else {
					short x = (short) (EffectTimer.sprites[obj][7] + (groupOffset[group][0] >> 4));
					short y = (short) (EffectTimer.sprites[obj][8] + (groupOffset[group][1] >> 4));
					EffectTimer.sprites[obj][2] = x;
					EffectTimer.sprites[obj][3] = y;
				}
			}
			EffectTimer.updateSprite(obj);
		}
	}

	/**
	 * Caps lives at 99, starts the lives blink and plays track 8.
	 */
	static void addLife() {
		if (lives < 99) {
			lives++;
			blinkCounter = blinkLimit;
			MusicPlayer.stopTrack();
			MusicPlayer.schedulePlay((byte) 8, false, 0);
		}
	}

	private static void loseLife() {
		lives--;
	}

	/**
	 * Sets every slot's speed and rescales its velocity. The duration is stored only for speeds
	 * other than normal; updateBalls restores normal when it runs out.
	 */
	static void setAllBallSpeeds(int speed, int duration) {
		for (int i = 0; i < 10; i++) {
			ballSpeed[i] = speed;
			clampVelocity(i, maxSlope);
			FixedMath.scaleVector(ballVel[i], ballSpeed[i], ballVel[i]);
		}
		if (speed != ballSpeedNormal) {
			speedTimer = duration;
		}
	}

	/**
	 * Boosted balls run at ballSpeedBoost for 50 frames, fading during the last 25.
	 */
	static void boostBall(int ball) {
		ballSpeed[ball] = ballSpeedBoost;
		ballBoostTimer[ball] = 50;
	}

	/**
	 * Caps |vx| at |vy| times slope and keeps the sign of vx by comparing the whole-pixel parts.
	 * With slope 1.5 and vy -8, a vx of 15 becomes 12.
	 */
	private static void clampVelocity(int ball, int slope) {
		int limit = (int) FixedMath.mulFixed(ballVel[ball][1], slope);
		if (Math.abs(ballVel[ball][0]) > Math.abs(limit)) {
			if (FixedMath.toInt(ballVel[ball][0]) * FixedMath.toInt(limit) < 0) {
				ballVel[ball][0] = -limit;
				return;
			}
			ballVel[ball][0] = limit;
		}
	}

	/**
	 * Frees a slot and lowers ballCount; its position and velocity stay as they were.
	 */
	static void removeBall(int ball) {
		ballActive[ball] = 0;
		ballState[ball] = 0;
		ballCount--;
	}

	/**
	 * Only active value 1 counts, so balls from spawnMultiBalls are not returned.
	 */
	static int firstActiveBall() {
		for (int i = 0; i < 10; i++) {
			if (ballActive[i] == 1) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Counts the freeze down first, then the pause, one per call, and reports true while either
	 * was still running.
	 */
	private static boolean isBallFrozen(int ball) {
		if (ballFreeze[ball] > 0) {
			ballFreeze[ball]--;
			return true;
		}
		if (ballPause[ball] > 0) {
			ballPause[ball]--;
			return true;
		}
		return false;
	}

	/**
	 * Starts the state-1 move for a free-flying ball. drawPlayfield then holds it at the target's
	 * center for nine frames and frees it after 30; a ball of -1 or one in another state is
	 * refused.
	 */
	static boolean attachBall(int ball, int source, int target) {
		boolean attached = false;
		if (ball != -1 && ballState[ball] == 0) {
			ballState[ball] = 1;
			ballStateTimer[ball] = 0;
			ballStateSource[ball] = (short) source;
			ballStateTarget[ball] = (short) source;
			ballStateTarget[ball] = (short) target;
			attached = true;
		}
		return attached;
	}

	/**
	 * A jump starts only when none is running, on key 4.
	 */
	private static void startJump() {
		if (GameView.consumeKey((byte) 4, false) && jumpIndex <= 0) {
			jumpIndex = 1;
		}
	}

	/**
	 * Steps the jump to 8 and then back to 0.
	 */
	private static void advanceJump() {
		if (jumpIndex == 0) {
			return;
		}
		if (++jumpIndex >= jumpOffsets.length) {
			jumpIndex = 0;
		}
	}

	/**
	 * Moves each nearby ball in state 6 to the object's position. The result is false in every
	 * case.
	 */
	static boolean pullBalls(int obj) {
		for (int i = 0; i < 10; i++) {
			if (ballActive[i] >= 1 && isBallNear(i, obj, EffectTimer.hitRadius) && ballState[i] == 6) {
				placeBall(i, EffectTimer.getX(obj), EffectTimer.getY(obj));
			}
		}
		return false;
	}

	/**
	 * Replaces each nearby ball in state 6 with a fresh boosted ball at the same spot, and reports
	 * whether any was found.
	 */
	static boolean splitBallsAt(int obj) {
		boolean found = false;
		for (int i = 0; i < 10; i++) {
			if (ballActive[i] >= 1 && isBallNear(i, obj, EffectTimer.hitRadius) && ballState[i] == 6) {
				found = true;
				int x = ballX[i];
				int y = ballY[i];
				removeBall(i);
				boostBall(spawnBall(x, y));
			}
		}
		return found;
	}

	static boolean hasAbsorbedBall() {
		for (int i = 0; i < 10; i++) {
			if (ballActive[i] >= 1 && ballState[i] == 5) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes the first ball in state 5 within smallRadius and clears the BattleScreen targets.
	 */
	static boolean absorbBall(int obj) {
		boolean found = false;
		for (int i = 0; i < 10; i++) {
			if (ballActive[i] >= 1 && isBallNear(i, obj, EffectTimer.smallRadius) && ballState[i] == 5) {
				found = true;
				removeBall(i);
				BattleScreen.clearTargets();
				break;
			}
		}
		return found;
	}

	/**
	 * Fixed-point Euclidean distance from the ball's stored x and y to the object's center,
	 * compared with the radius.
	 */
	private static boolean isBallNear(int ball, int obj, int radius) {
		int centerX = FixedMath.toFixed(EffectTimer.getX(obj) + (EffectTimer.getWidth(obj) >> 1));
		int centerY = FixedMath.toFixed(EffectTimer.getY(obj) + (EffectTimer.getHeight(obj) >> 1));
		int dx = FixedMath.toFixed(ballX[ball]) - centerX;
		int dy = FixedMath.toFixed(ballY[ball]) - centerY;
		if (FixedMath.sqrt(FixedMath.mulFixed(dx, dx) + FixedMath.mulFixed(dy, dy)) <= radius) {
			return true;
		}
		return false;
	}

	private static void readDirection() {
		// while the reverse power-up runs, left and right are swapped
		if (GameView.consumeKey((byte) 3, false)) {
			if (BattleScreen.shakeFrames > 0) {
				moveDirection = 1;
				return;
			}
			moveDirection = 0;
			return;
		}
		if (GameView.consumeKey((byte) 2, false)) {
			if (BattleScreen.shakeFrames > 0) {
				moveDirection = 0;
				return;
			}
			moveDirection = 1;
			return;
		}
		// With no key held moveDirection is 112, which movePaddle and the bounce code read as no
		// input.
		moveDirection = 112;
	}

	/**
	 * Momentum rises by 18 per frame up to 100 while a direction is held and falls by 15 per frame
	 * to 0 otherwise. Speed is momentum / 10 * 2, so 18, 36, 54, 72, 90 and 100 give 2, 6, 10, 14,
	 * 18 and 20 pixels per frame.
	 */
	private static void movePaddle() {
		// While shakeFrames runs, sparks fly from the paddle's leading edge.
		if (BattleScreen.shakeFrames > 0) {
			if (moveDirection == 1) {
				int x = paddleX + (paddleWidth >> 1);
				int y = paddleY;
				SpriteManager.spawnParticle(x, y, (byte) (GameView.random.nextInt() % 12), (byte) (GameView.random.nextInt() % 12),
						(byte) 0, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 48, 16773280, (byte) 3);
				SpriteManager.spawnParticle(x, y, (byte) (GameView.random.nextInt() % 12), (byte) (GameView.random.nextInt() % 12),
						(byte) 0, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 48, 16773280, (byte) 3);
				SpriteManager.spawnParticle(x, y, (byte) (GameView.random.nextInt() % 12), (byte) (GameView.random.nextInt() % 12),
						(byte) 0, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 48, 16773280, (byte) 3);
			} else if (moveDirection == 0) {
				int x = paddleX - (paddleWidth >> 1);
				int y = paddleY;
				SpriteManager.spawnParticle(x, y, (byte) (GameView.random.nextInt() % 12), (byte) (GameView.random.nextInt() % 12),
						(byte) 0, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 48, 16773280, (byte) 3);
				SpriteManager.spawnParticle(x, y, (byte) (GameView.random.nextInt() % 12), (byte) (GameView.random.nextInt() % 12),
						(byte) 0, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 48, 16773280, (byte) 3);
				SpriteManager.spawnParticle(x, y, (byte) (GameView.random.nextInt() % 12), (byte) (GameView.random.nextInt() % 12),
						(byte) 0, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 48, 16773280, (byte) 3);
			}
		}
		if (moveDirection == 112) {
			if (paddleMomentum > 0) {
				paddleMomentum -= 15;
			}
			if (paddleMomentum < 0) {
				paddleMomentum = 0;
			}
		} else if ((paddleMomentum += 18) > 100) {
			paddleMomentum = 100;
		}
		paddleSpeed = paddleMomentum / 10 << 1;
		// In screen mode 2 speed is momentum / 50, only 0 to 2 pixels.
		if (BattleScreen.screenMode == 2) {
			paddleSpeed = paddleMomentum / 50;
		}
		stepPaddle();
	}

	/**
	 * Moves toward moveDirection by paddleSpeed and keeps the center within half the paddle width
	 * of both edges. With no direction the paddle stops at once and is only clamped; the fading
	 * momentum just shortens the next start.
	 */
	static void stepPaddle() {
		if (moveDirection == 0) {
			if ((paddleX += paddleSpeed) > 352 - (paddleWidth >> 1)) {
				paddleX = 352 - (paddleWidth >> 1);
				return;
			}
		} else if (moveDirection == 1) {
			if ((paddleX -= paddleSpeed) < paddleWidth >> 1) {
				paddleX = paddleWidth >> 1;
				return;
			}
		} else {
			if (paddleX < paddleWidth >> 1) {
				paddleX = paddleWidth >> 1;
			}
			if (paddleX > 352 - (paddleWidth >> 1)) {
				paddleX = 352 - (paddleWidth >> 1);
			}
		}
	}

	/**
	 * While summonState is 3, bit 1 of summonAge flashes the whole screen white instead of the
	 * backdrop.
	 */
	private static void drawBackdrop(Graphics graphics) {
		if (BattleScreen.summonState == 3 && (BattleScreen.summonAge & 2) != 0) {
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, 352, 416);
			return;
		}
		Backdrop.drawScreen(graphics, currentLevel);
	}

	/**
	 * Draws the play scene: backdrop, objects, paddle, balls, effects and, when asked, the HUD
	 * with timer, score and lives.
	 */
	static void drawPlayfield(Graphics graphics, boolean drawPowerUps, boolean drawHud, boolean fullScreen) {
		drawBackdrop(graphics);
		// Objects are hidden only for minigame 203 in states 437 and 26.
		if (gameMode != 200 || minigameType != 203 || GameClock.gameState != 437 && GameClock.gameState != 26) {
			EffectTimer.paintSprites();
		}
		boolean bossDown = isBossStage() && EffectTimer.health <= 0;
		if (drawPowerUps) {
			BattleScreen.drawSweep(graphics);
		}
		if (!bossDown && GameClock.gameState != 25) {
			drawPaddle(graphics);
		}
		BattleScreen.drawBossWarn(graphics);
		if (!bossDown) {
			for (int ball = 0; ball < 10; ball++) {
				if (isBallFrozen(ball) || speedTimer > 0) {
					SpriteManager.flush(graphics, true);
				}
				// Odd freeze counts skip the ball, so a newly spawned ball flickers.
				if (ballActive[ball] >= 1 && (ballFreeze[ball] & 1) == 0) {
					// Fast balls that are neither held nor in state 5 draw two trailing copies one
					// and two steps behind.
					if ((ballSpeed[ball] >= ballSpeedFast || ballSpeed[ball] >= ballSpeedBoost) && ballState[ball] != 5
							&& ballState[ball] != 3) {
						int stepX = FixedMath.toInt(ballVel[ball][0]);
						int stepY = FixedMath.toInt(ballVel[ball][1]);
						SpriteManager.drawSprite(185, ballX[ball], ballY[ball], 0, 0);
						SpriteManager.drawSprite(186, ballX[ball] - stepX, ballY[ball] - stepY, 0, 0);
						SpriteManager.drawSprite(187, ballX[ball] - (stepX << 1), ballY[ball] - (stepY << 1), 0, 0);
					}
					// The state-1 move runs here, on the draw path.
					if (ballState[ball] == 1) {
						ballStateTimer[ball]++;
						if (ballStateTimer[ball] < 10) {
							placeBall(ball,
									EffectTimer.getX(ballStateTarget[ball])
											+ (EffectTimer.sprites[ballStateTarget[ball]][5] >> 1),
									EffectTimer.getY(ballStateTarget[ball])
											+ (EffectTimer.sprites[ballStateTarget[ball]][6] >> 1));
							continue;
						}
						if (ballStateTimer[ball] > 30) {
							ballState[ball] = 0;
						}
					}
					if (BattleScreen.spawnPending) {
						SpriteManager.flush(graphics, true);
						BattleScreen.drawFlashes(graphics);
						if (GameClock.stateTimer % 6 >= 3) {
							graphics.setColor(16777215);
							graphics.fillRoundRect(ballX[ball] - halfSize - 1, ballY[ball] - halfSize - 1, ballSize + 2,
									ballSize + 2, ballSize + 2, ballSize + 2);
						}
						SpriteManager.drawSprite(188, ballX[ball], ballY[ball], 0, 0);
						if (GameClock.stateTimer % 6 < 3) {
							graphics.setColor(16777215);
							graphics.fillRoundRect(ballX[ball] - halfSize + 2, ballY[ball] - halfSize + 2, ballSize - 4,
									ballSize - 4, ballSize - 4, ballSize - 4);
						}
						if (GameClock.stateTimer % 6 == 0) {
							BattleScreen.addFlash(ballX[ball] - halfSize, ballY[ball] - halfSize, 16777215);
						}
					} else if (BattleScreen.multiShot) {
						int trailX = ballVel[ball][0] >> 16;
						int trailY = ballVel[ball][1] >> 16;
						SpriteManager.spawnParticle(ballX[ball] + halfSize - trailX + GameView.random.nextInt() % halfSize - halfSize,
								ballY[ball] + halfSize - trailY + GameView.random.nextInt() % halfSize - halfSize,
								(byte) (-trailX - trailX), (byte) (-trailY - trailY), (byte) 0, (byte) 1, (byte) 1, (byte) 1,
								(byte) 1, (byte) 48, 57057, (byte) 3);
						SpriteManager.spawnParticle(ballX[ball] + halfSize - trailX + GameView.random.nextInt() % halfSize - halfSize,
								ballY[ball] + halfSize - trailY + GameView.random.nextInt() % halfSize - halfSize,
								(byte) (-trailX - trailX), (byte) (-trailY - trailY), (byte) 0, (byte) 1, (byte) 1, (byte) 1,
								(byte) 1, (byte) 48, 57057, (byte) 3);
						SpriteManager.drawSprite(188, ballX[ball], ballY[ball], 0, 0);
					} else {
						SpriteManager.drawSprite(185, ballX[ball], ballY[ball], 0, 0);
					}
				}
			}
		}
		BattleScreen.drawItems();
		BattleScreen.drawBattle(graphics);
		BattleScreen.drawBombs();
		BattleScreen.updateSparks();
		if (drawHud && !bossDown && !BattleScreen.scanOn) {
			EffectTimer.paintRects(graphics);
			SpriteManager.flush(graphics, true);
			if (isBossStage() && GameClock.gameState != 41 && GameClock.gameState != 40) {
				EffectTimer.paintHealthBar(graphics);
			}
			if (gameMode == 200 && minigameType == 203 && EffectTimer.lives > 0) {
				EffectTimer.paintLivesBar(graphics);
			}
			// Above 20 seconds the timer flashes on multiples of 10; from 20 down to 1 it
			// alternates fonts every second and drops 6 pixels; at zero it blinks once every
			// frameRate ticks.
			if (timerMillis / 1000 > 20) {
				if (timerMillis / 1000 % 10 == 0) {
					CharCodec.setFont(GameScreens.fonts[2]);
				} else {
					CharCodec.setFont(GameScreens.fonts[3]);
				}
				SpriteManager.drawText(new CompactText(String.valueOf(timerMillis / 1000)), 325, 413, 72);
			} else if (timerMillis / 1000 > 0) {
				int textY = 413;
				if (timerMillis / 1000 % 2 == 0) {
					CharCodec.setFont(GameScreens.fonts[2]);
				} else {
					CharCodec.setFont(GameScreens.fonts[0]);
					textY += 6;
				}
				SpriteManager.drawText(new CompactText(String.valueOf(timerMillis / 1000)), 325, textY, 72);
			} else {
				int textY = 413;
				if (GameClock.stateKey % GameClock.frameRate == 0) {
					if (blinkFont == 0) {
						blinkFont = 2;
					} else {
						blinkFont = 0;
					}
				}
				if (blinkFont == 0) {
					textY += 6;
				}
				CharCodec.setFont(GameScreens.fonts[blinkFont]);
				SpriteManager.drawText(new CompactText(String.valueOf(timerMillis / 1000)), 325, textY, 72);
			}
			CharCodec.setFont(GameScreens.fonts[3]);
			if ((GameScreens.stage & 2) != 0) {
				SpriteManager.drawText(new CompactText(String.valueOf(levelScore)), 176, 413, 65);
			} else {
				SpriteManager.drawText(new CompactText(String.valueOf(score)), 176, 413, 65);
			}
			if (gameMode != 200) {
				SpriteManager.drawSprite(186, 8, 410, 0, 0);
				CharCodec.setFont(GameScreens.fonts[0]);
				SpriteManager.drawText(new CompactText("x"), 18, 419, 68);
				scoreColor = 3;
				// While blinkCounter is above zero the lives digit blinks. Dark phases add one
				// back, so the counter drains only on lit phases: 20 lasts about 50 ticks.
				if (blinkCounter > 0) {
					if (GameClock.stateKey % 10 > 5) {
						scoreColor = 3;
					} else {
						scoreColor = 2;
						blinkCounter++;
					}
					blinkCounter--;
				}
				CharCodec.setFont(GameScreens.fonts[scoreColor]);
				SpriteManager.drawText(new CompactText(String.valueOf(lives)), 32, 413, 68);
			}
			if (GameClock.gameState != 31 && GameClock.gameState != 32 && menuMode == 0 && GameClock.gameState != 93) {
				GameClock.drawSprites(-1, 209);
			}
			return;
		}
		if (isBossStage()) {
			EffectTimer.paintHealthBar(graphics);
		}
	}

	private static void drawMinigameHud(Graphics graphics) {
		SpriteManager.flush(graphics, true);
		CharCodec.setFont(GameScreens.fonts[3]);
		if ((GameScreens.stage & 2) != 0) {
			SpriteManager.drawText(new CompactText(String.valueOf(levelScore)), 176, 413, 65);
		} else {
			SpriteManager.drawText(new CompactText(String.valueOf(catchScore)), 176, 413, 65);
		}
		if (GameClock.gameState != 31 && GameClock.gameState != 32 && menuMode == 0) {
			GameClock.drawSprites(-1, 209);
		}
	}

	/**
	 * Draws the paddle with its bounce frame and jump offset, plus the top paddle and size changes
	 * of active power-ups; drawing is skipped while drawEnabled is false.
	 */
	private static void drawPaddle(Graphics graphics) {
		if (!drawEnabled) {
			return;
		}
		byte bounce = 0;
		byte topBounce = 0;
		if (paddleBounce > 0) {
			// paddleBounce counts down from 7, so index length - paddleBounce reads the offsets
			// from first to last.
			bounce = bounceOffsets[bounceOffsets.length - paddleBounce];
			paddleBounce--;
		}
		if (topPaddleBounce > 0) {
			topBounce = bounceOffsets[bounceOffsets.length - topPaddleBounce];
			topPaddleBounce--;
		}
		if (BattleScreen.fireQueued && paddleBounce == 0) {
			SpriteManager.drawSprite(paddleSprite + 1, paddleX, paddleY + 8, 0, 0);
		} else {
			SpriteManager.drawSprite(paddleSprite + bounce, paddleX, paddleY + 8 + jumpOffsets[jumpIndex], 0, 0);
		}
		BattleScreen.drawOverlays(graphics, BattleScreen.phase);
		// power-ups blink shortly after starting and before running out
		if (BattleScreen.speedBoost) {
			// The condition holds for timer values 17 to 233; outside that range it holds only
			// when the low two bits are zero, every fourth value.
			if (250 - BattleScreen.speedBoostTimer > 16 && BattleScreen.speedBoostTimer > 16
					|| (BattleScreen.speedBoostTimer & 3) == 0) {
				SpriteManager.drawSprite(paddleSprite + topBounce, paddleX, topPaddleY, 0, 1);
			} else {
				BattleScreen.drawLightning(graphics, paddleX - (paddleWidth >> 1), topPaddleY, paddleX + (paddleWidth >> 1),
						topPaddleY, 1);
			}
		}
		if (BattleScreen.freezeOn) {
			if (250 - BattleScreen.freezeTimer > 16 && BattleScreen.freezeTimer > 16
					|| (BattleScreen.freezeTimer & 3) == 0) {
				// The size is set again on every drawn frame, so blinking switches between the
				// enlarged and base sprites.
				setPaddleSize(1);
			} else {
				BattleScreen.drawLightning(graphics, paddleX - (paddleWidth >> 1), paddleY + (paddleHeight >> 3),
						paddleX + (paddleWidth >> 1), paddleY + (paddleHeight >> 3), 1);
				setPaddleSize(0);
			}
		}
		if (BattleScreen.fastOn) {
			if (250 - BattleScreen.fastTimer > 16 && BattleScreen.fastTimer > 16
					|| (BattleScreen.fastTimer & 3) == 0) {
				setPaddleSize(2);
			} else {
				BattleScreen.drawLightning(graphics, paddleX - (paddleWidth >> 1), paddleY + (paddleHeight >> 3),
						paddleX + (paddleWidth >> 1), paddleY + (paddleHeight >> 3), 1);
				setPaddleSize(0);
			}
		}
		if (BattleScreen.shakeFrames > 0) {
			SpriteManager.flush(graphics, true);
		}
	}

	/**
	 * Sets up the dialog box for a text id and places its two rows. menuMode must already be set,
	 * since it decides the row order.
	 */
	static void openDialog(int textId, int centerY) {
		dialogSecondChosen = false;
		dialogFirstChosen = false;
		dialogScroll = 0;
		dialogFont = 1;
		dialogTextIds[0] = (short) textId;
		int lines;
		// Roughly one line per 18 characters, at least one: 40 characters with a line height of 20
		// give 2 * 19 + 1 = 39 pixels.
		if ((lines = CharCodec.getText(dialogTextIds[0], null).getLength() / 18) <= 0) {
			lines = 1;
		}
		CharCodec.setFont(GameScreens.fonts[0]);
		int textHeight = lines * (CharCodec.getLineHeight() - 1) + 1;
		// States 436 and 37 show text only; other states add 41 pixels for the rows and move
		// dialogBottom 82 lower for menu placement.
		if (GameClock.gameState == 436) {
			dialogBoxY = (dialogTextY = centerY - (textHeight + CharCodec.getLineHeight() >> 1)) - 10;
			dialogBoxHeight = textHeight + 20;
			dialogBottom = dialogTextY + textHeight;
		} else if (GameClock.gameState == 37) {
			dialogBoxY = (dialogTextY = centerY - (textHeight + CharCodec.getLineHeight() >> 1)) - 10;
			dialogBoxHeight = textHeight + 20;
			dialogBottom = dialogTextY + textHeight;
		} else {
			dialogBoxY = (dialogTextY = centerY - (textHeight + 41 + SpriteManager.lineHeights[dialogFont] >> 1)) - 10;
			dialogBoxHeight = textHeight + 20 + 41;
			dialogBottom = dialogTextY + textHeight + 82;
		}
		dialogShowBox = true;
		if (menuMode != 6 && menuMode != 9) {
			MenuHandler.setup(noYesRows, (short) 176,
					(short) (dialogBoxY + dialogBottom + noYesRows.length * SpriteManager.lineHeights[0] >> 1), 0,
					noYesRows.length, 3, 0, 2);
			return;
		}
		MenuHandler.setup(yesNoRows, (short) 176,
				(short) (dialogBoxY + dialogBottom + yesNoRows.length * SpriteManager.lineHeights[0] >> 1), 0,
				yesNoRows.length, 3, 0, 2);
	}

	/**
	 * Sets the flag for the confirmed row: row 0 sets the first, row 1 the second.
	 */
	private static void pollDialog() {
		MenuHandler.update();
		if (MenuHandler.confirmed) {
			switch (MenuHandler.currentColumn) {
				case 0:
					dialogFirstChosen = true;
					return;
				case 1:
					dialogSecondChosen = true;
					break;
				default:
					break;
			}
		}
	}

	/**
	 * The dialog text is raised 6 pixels except in state 37; the rows are rendered only when
	 * withMenu is true.
	 */
	static void drawDialog(Graphics graphics, boolean withMenu) {
		int textY = dialogTextY - 6;
		if (dialogShowBox) {
			drawPanel(graphics, dialogBoxY, dialogBoxHeight, 128);
		}
		if (GameClock.gameState == 37) {
			textY = dialogTextY;
		}
		SpriteManager.drawTextBlock(graphics, new short[]{0}, new CompactText[]{CharCodec.getText(dialogTextIds[0], null)}, 176,
				textY, 332, 0, 17);
		if (withMenu) {
			MenuHandler.render(graphics);
		}
	}

	/**
	 * Full-width box with white edge lines once GameScreens.menuOpened is set.
	 */
	static void drawPanel(Graphics graphics, int y, int height, int shade) {
		SpriteManager.drawBox(graphics, 0, y, 352, height, 0, shade);
		if (GameScreens.menuOpened) {
			graphics.setColor(16777215);
			graphics.fillRect(0, y, 352, 1);
			graphics.fillRect(0, y + height, 352, 1);
		}
	}

	/**
	 * Area 0 and any unknown index are open; areas 1 to 4 open when the area named in their case
	 * is complete.
	 */
	static boolean isAreaUnlocked(int area) {
		switch (area) {
			case 0:
				return true;
			case 1:
				return isAreaComplete(0);
			case 2:
				return isAreaComplete(1);
			case 3:
				return isAreaComplete(3);
			case 4:
				return isAreaComplete(4);
			default:
				return true;
		}
	}

	/**
	 * True only from stage index 11 of area 2.
	 */
	static boolean isBossStage() {
		if (StageScreen.selectedLevel == 2 && stageIndex >= 11) {
			return true;
		}
		return false;
	}

	static boolean isAreaComplete(int area) {
		if (areaProgress[area] == 12) {
			return true;
		}
		return false;
	}

	/**
	 * True when areas 0, 1, 3 and 4 are all at 12.
	 */
	static boolean allAreasComplete() {
		if (isAreaComplete(0) && isAreaComplete(1) && isAreaComplete(3) && isAreaComplete(4)) {
			return true;
		}
		return false;
	}

	/**
	 * True when any active ball is above y 138.
	 */
	static boolean ballInUpperField() {
		for (int i = 0; i < 10; i++) {
			if (ballY[i] < 138 && ballActive[i] != 0) {
				return true;
			}
		}
		return false;
	}

	static void addScore(int points) {
		levelScore += points;
		score += points;
	}

	/**
	 * Keeps the pixel and fixed-point positions in step; moving a ball without them matching would
	 * let updateBalls and the drawing disagree.
	 */
	static void placeBall(int ball, int x, int y) {
		ballX[ball] = x;
		ballY[ball] = y;
		ballPos[ball][0] = FixedMath.toFixed(ballX[ball]);
		ballPos[ball][1] = FixedMath.toFixed(ballY[ball]);
	}
}
