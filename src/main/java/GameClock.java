/*
 * Drives the whole game from one thread: run() loads sprites, music and launch properties, then
 * loops until exitApp is set, advancing the current game state and repainting once per pass.
 * States change only through setState(), which records a pending state that the loop applies at
 * the start of its next pass by calling the matching enter method. The number ranges used to pick
 * enter, update and draw handlers must stay the same in run() and paint(). pauseGame, resumeGame
 * and handleBackKey only set request flags, which the loop turns into isPaused. The rest of the
 * class stores settings and progress as byte records in the "SYS" and "TVR" record stores.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameClock implements Runnable
{

	/**
	 * Current state number. Its range picks the handlers: 434 or 300 and above go to the main
	 * game, 200 to 299 to the minigame, 120 to 199 to time attack, 70 to 119 to GameScreens, and
	 * anything below 70 to GameLogic.
	 */
	static int gameState;

	/**
	 * State requested by setState(). The loop copies it into gameState at the start of its next
	 * pass.
	 */
	private static int nextGameState;

	/**
	 * Advanced by tickStep on each update, so it counts elapsed frame slots; stateTimer counts
	 * updates. After one update with tickStep 3, stateKey grows by 3 and stateTimer by 1. Both are
	 * zeroed on each state entry.
	 */
	static int stateKey;

	static int stateTimer;

	private static boolean isTransitioning;

	/**
	 * While true, paint() clears the screen to black instead of drawing the state. It is set
	 * during a state's enter call and cleared afterwards.
	 */
	private static boolean assetsLoaded = true;

	private static boolean stateDisplayed;

	private static long stateStartTime;

	/**
	 * Subtracted in getGameTime() and reset to zero on every state entry.
	 */
	static long totalPauseTime;

	public static int gameTick;

	/**
	 * Number of frame slots that passed since the last pass, clamped to 1..5 by the loop.
	 */
	private static int tickStep;

	private static long lastFrameMillis;

	static int frameRate = 30;

	/**
	 * With 30 fps this is 1000 / 30 = 33 ms after integer division. run() recomputes it if
	 * frameRate changes.
	 */
	public static int frameDuration = 1000 / frameRate;

	static Display display;

	/**
	 * 0 means no pause band is drawn; the loop sets 1 on pause in every state except 70.
	 */
	public static int pauseBandFrame;

	public static boolean isPaused;

	/**
	 * Set by pauseGame and turned into isPaused at the top of the next loop pass, so pausing never
	 * happens in the middle of an update.
	 */
	private static boolean pauseRequested;

	private static boolean resumeRequested;

	private static boolean appInitialized;

	static boolean exitApp = false;

	static byte language = -1;

	private static boolean hasLanguage;

	private static int operatorModeOne;

	private static int operatorModeTwo;

	static int operatorModeThree;

	private static String operatorUrl;

	private static String operatorMsg;

	private static String operatorMenu;

	private static String operatorLogo;

	static int operatorMode;

	private static String[] languages;

	static final short[] resumeRow;

	static final short[] helpRow;

	static final short[] quitRow;

	static final short[] soundRow;

	static final short[] vibrationRow;

	static final short[] areaMapRow;

	private static int barHeightHalf;

	private static int barHeightFull;

	private static byte[] recordData;

	private static byte[] recordHeader;

	private static RecordStore rms;

	static
	{
		operatorModeOne = 1;
		operatorModeTwo = 2;
		operatorModeThree = 3;

		languages = new String[]
		{
		"en", "fr", "it", "de", "es", "pt"
		};

		resumeRow = new short[]
		{
		93
		};
		helpRow = new short[]
		{
		88
		};
		quitRow = new short[]
		{
		94
		};
		soundRow = new short[]
		{
		98, 99, 100, 101
		};
		vibrationRow = new short[]
		{
		103, 102
		};
		areaMapRow = new short[]
		{
		92
		};

		// Rounds the band height down to an even number: a band size of 15 gives half 7 and full
		// 14.
		barHeightFull = (barHeightHalf = SpriteManager.bandSizes[0] / 2) << 1;

		rms = null;
	}

	public GameClock()
	{
		System.gc();
		isPaused = false;
		pauseRequested = false;
		gameTick = 0;
		appInitialized = false;
		System.gc();
		new GameView();
	}

	/**
	 * The first call puts GameView.instance on the display; every later call is treated as a
	 * resume.
	 */
	public static void start()
	{
		System.gc();
		if (!appInitialized)
		{
			appInitialized = true;
			display = Display.getDisplay(Arkanoid.app);
			display.setCurrent(GameView.instance);
			System.gc();
			return;
		}

		resumeGame();
	}

	/**
	 * Exceptions are swallowed so that shutting down always finishes without an error.
	 */
	static void shutdown()
	{
		try
		{
			MusicPlayer.stopTrack();
			Arkanoid.app.destroyApp(true);
			Arkanoid.app.notifyDestroyed();
			Arkanoid.game = null;
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Milliseconds since the current state was entered, minus time recorded as paused.
	 */
	static long getGameTime()
	{
		return System.currentTimeMillis() - stateStartTime - totalPauseTime;
	}

	public final void run()
	{
		System.gc();

		SpriteManager.loadSprites();
		SpriteManager.initSprites();
		SpriteManager.initFrames();

		operatorMode = 0;

		String appProperty;

		// Only the exact values "1", "2" and "3" enable an operator mode; any other value leaves
		// it at 0.
		if ((appProperty = Arkanoid.app.getAppProperty("Operator-Mode")) != null)
		{

			if (appProperty.equals("1"))
				operatorMode = operatorModeOne;
			else if (appProperty.equals("2"))
				operatorMode = operatorModeTwo;
			else if (appProperty.equals("3"))
				operatorMode = operatorModeThree;

		}

		if (operatorMode != 0)
		{

			// Modes one and two need an Operator-URL and fall back to 0 without one; mode three
			// works without it. The logo is looked up only when the mode stays on, and gets a
			// leading "/" so it names an absolute resource path.
			if (((operatorUrl = Arkanoid.app.getAppProperty("Operator-URL")) == null) && (operatorMode != operatorModeThree))
				operatorMode = 0;
			else if ((operatorLogo = Arkanoid.app.getAppProperty("Operator-Logo")) != null)
				operatorLogo = new StringBuffer().append("/").append(operatorLogo).toString();

		}

		// Starts the frame clock just before the loop so the first pass does not see a large
		// backlog.
		tickStep = 1;
		lastFrameMillis = System.currentTimeMillis();

		frameRate = 30;
		frameDuration = 1000 / frameRate;

		MusicPlayer.loadTracks();


		language = 0;
		// Runs once with language 0 so operator texts exist even if parsing fails, then again
		// after the language is known.
		loadOperatorProperties();
		hasLanguage = false;

		try
		{

			// A missing or non-numeric property throws here and leaves language 0 with hasLanguage
			// false, which selects screen 76 instead of 83.
			language = (byte) Integer.parseInt(Arkanoid.app.getAppProperty("EAS-Language"));
			hasLanguage = true;

		}
		catch (Exception e)
		{
			language = 0;
		}

		if (!hasLanguage)
			GameScreens.pendingScreen = 76;
		else
			GameScreens.pendingScreen = 83;
		loadOperatorProperties();

		GameLogic.loadMenuSprites();
		setState(70);
		Backdrop.initBackdrop();

		while (!exitApp)
		{

			// Pause and resume requests are applied only here, between passes. When both are
			// pending in the same pass, resume wins because it is checked second.
			if (pauseRequested)
			{

				isPaused = true;
				pauseRequested = false;
				pauseBandFrame = 1;

				// State 70 pauses without the pause band (pauseBandFrame 0); every other state
				// starts it at frame 1.
				if (gameState == 70)
					pauseBandFrame = 0;

			}

			if (resumeRequested)
			{

				isPaused = false;
				resumeRequested = false;
				pauseBandFrame = 0;

			}

			if (!isPaused)
			{

				try
				{
					// isTransitioning forces a re-entry even when setState() is called with the
					// state already current.
					if ((isTransitioning) || (gameState != nextGameState))
					{

						int newState = nextGameState;

						try
						{
							System.gc();
							assetsLoaded = true;

							gameState = nextGameState = newState;

							stateTimer = stateKey = 0;
							isTransitioning = false;
							System.gc();

							// Enter dispatch. It must use the same ranges as the update dispatch
							// below and the draw dispatch in paint().
							if ((gameState == 434) || (gameState >= 300))
								GameLogic.enterState();
							else if (gameState >= 200)
								GameLogic.enterMinigame();
							else if (gameState >= 120)
								GameLogic.enterTimeAttack();
							else if (gameState >= 70)
								GameScreens.enterState();
							else
								GameLogic.enterState();

						}
						catch (Exception e)
						{
						}

						// The state clock starts after the enter call, so loading time in enter is
						// not counted as game time.
						stateStartTime = System.currentTimeMillis();
						totalPauseTime = 0L;
						assetsLoaded = false;


						// Held keys are kept only when entering states 40 through 45; every other
						// entry clears them.
						if ((newState < 40) || (newState > 45))
							GameView.clearKeys();
						stateDisplayed = true;


						// Resetting the frame clock after a possibly slow enter keeps the next
						// tickStep from jumping to its cap.
						lastFrameMillis = System.currentTimeMillis();

					}

					if ((gameState == 434) || (gameState >= 300))
						GameLogic.updateGame();
					else if (gameState >= 200)
						GameLogic.updateMinigame();
					else if (gameState >= 120)
						GameLogic.updateTimeAttack();
					else if (gameState >= 70)
						GameScreens.updateState();
					else
						GameLogic.updateGame();

					MusicPlayer.playPending();

					// Any exception in enter or update is swallowed. When update throws, these
					// counters are not advanced for that pass, but gameTick still is.
					stateKey += tickStep;
					stateTimer += 1;
				}
				catch (Exception e)
				{
				}

				gameTick += 1;

				GameView.instance.repaint();
				GameView.instance.serviceRepaints();

			}

			// Counts whole frame durations since lastFrameMillis. At 33 ms per frame, 100 ms
			// elapsed gives 3, and 400 ms gives 12, which is capped to 5.
			if ((tickStep = (int) ((System.currentTimeMillis() - lastFrameMillis) / frameDuration)) > 5)
				tickStep = 5;

			// Less than one frame elapsed, for example 20 ms: yield until 33 ms have passed, then
			// count it as one step.
			if (tickStep <= 0)
			{

				tickStep = 1;
				while (System.currentTimeMillis() - lastFrameMillis < frameDuration)
					Thread.yield();

			}

			try
			{
				Thread.sleep(5L);
			}
			catch (InterruptedException e)
			{
			}

			// Advances by whole frames instead of setting the current time, so any leftover
			// milliseconds carry into the next pass. When the cap cut the steps to 5, the
			// remaining lag stays and produces further steps on later passes.
			lastFrameMillis += tickStep * frameDuration;

		}

		shutdown();
		Arkanoid.game = null;
	}

	private static void loadOperatorProperties()
	{

		// Each text is looked up in three places: first the language-specific key (language must
		// index languages, 0 to 5), then the "-gn" key, then the plain key.
		if ((decodeUnicode(Arkanoid.app.getAppProperty(new StringBuffer().append("Operator-Prompt-").append(languages[language]).toString())) == null) && (decodeUnicode(Arkanoid.app.getAppProperty("Operator-Prompt-gn")) == null))
			decodeUnicode(Arkanoid.app.getAppProperty("Operator-Prompt"));

		if (((operatorMsg = decodeUnicode(Arkanoid.app.getAppProperty(new StringBuffer().append("Operator-Message-").append(languages[language]).toString()))) == null) && ((operatorMsg = decodeUnicode(Arkanoid.app.getAppProperty("Operator-Message-gn"))) == null))
			operatorMsg = decodeUnicode(Arkanoid.app.getAppProperty("Operator-Message"));

		// The message is uppercased and followed by a space and the operator URL.
		if (operatorMsg != null)
			operatorMsg = new StringBuffer().append(operatorMsg.toUpperCase()).append(" ").append(operatorUrl).toString();

		if ((operatorMenu = decodeUnicode(Arkanoid.app.getAppProperty(new StringBuffer().append("Operator-Menu-").append(languages[language]).toString()))) == null)
			operatorMenu = decodeUnicode(Arkanoid.app.getAppProperty("Operator-Menu-gn"));

		if (operatorMenu != null)
			operatorMenu = operatorMenu.toUpperCase();

	}

	// Expands backslash-u escape sequences (four hex digits) into characters
	private static String decodeUnicode(String input)
	{
		// Returns null for null input, so callers can chain fallbacks on the result.
		if (input == null)
			return null;

		int i = 0;
		int length = input.length();
		StringBuffer result = new StringBuffer();

		while (i < length)
		{

			char c;

			if (((c = input.charAt(i)) == '\\') && (i + 6 <= length) && (input.charAt(i + 1) == 'u'))
			{

				String str = input.substring(i + 2, i + 6);
				result.append((char) Integer.parseInt(str, 16));
				i += 6;

			}
			else
			{

				result.append(c);
				i++;

			}

		}
		return result.toString();
	}

	/**
	 * Music is stopped and the pause menu opened at once, while the pause itself takes effect on
	 * the next loop pass.
	 */
	static void pauseGame()
	{
		pauseRequested = true;
		MusicPlayer.stopTrack();
		GameLogic.openPauseMenu();
	}

	/**
	 * Only state 70 resumes directly here; in other states the pause is left through
	 * handleBackKey.
	 */
	static void resumeGame()
	{
		GameView.clearKeys();

		if (gameState == 70)
			resumeRequested = true;
		GameScreens.ensureMusic();
	}

	/**
	 * Only records the request; the switch and the enter call happen on the loop thread.
	 */
	static void setState(int state)
	{
		stateDisplayed = false;
		nextGameState = state;
		isTransitioning = true;
	}

	/**
	 * Pass -1 to skip a side. Column 3 of the sprite's row is subtracted from the 352-pixel width
	 * and column 4 from the 416-pixel height, which anchors the sprites 2 pixels inside the
	 * bottom-left and bottom-right corners.
	 */
	static void drawSprites(int leftSprite, int rightSprite)
	{
		if (leftSprite != -1)
			SpriteManager.drawSprite(leftSprite, 2, 416 - ShortTable.rows[leftSprite][4] - 2, 0, 0);

		if (rightSprite != -1)
			SpriteManager.drawSprite(rightSprite, 352 - ShortTable.rows[rightSprite][3] - 2, 416 - ShortTable.rows[rightSprite][4] - 2, 0, 0);
	}

	/**
	 * Priority order: the load progress display, then the black screen while assets are loading,
	 * then the current state's drawing once it has been entered.
	 */
	static void paint(Graphics graphics)
	{

		if (SpriteManager.progressActive)
		{

			// The panel is drawn only on the first progress frame; later frames draw just the bar
			// on top of it.
			if (++SpriteManager.progressFrame == 1)

				if (GameScreens.menuOpened)
					GameLogic.drawPanel(graphics, 156, 104, -1);
				else
					GameLogic.drawPanel(graphics, 390 - barHeightHalf, 104, 128);

			int i;
			if (GameScreens.menuOpened)
			{

				graphics.setColor(0);
				graphics.fillRect(220, 208 - barHeightHalf, 44, barHeightFull + 1);

				// Shown percentages above 85 are rounded up to 100: 9 of 10 loaded gives 90, which
				// displays as 100%.
				i = SpriteManager.loadedCount * 100 / SpriteManager.totalCount;

				if (i > 85)
					i = 100;

				CompactText percentText = new CompactText(new StringBuffer().append(i).append("%").toString());
				CharCodec.setFont(GameScreens.fonts[0]);
				SpriteManager.drawText(percentText, 264, 208 - barHeightHalf, 8);

			}

			// One segment per tenth loaded, 13 pixels apart: 9 of 10 loaded gives 9 segments.
			i = SpriteManager.loadedCount * 10 / SpriteManager.totalCount;
			for (int j = 0; j < i; j++)
			{

				graphics.setColor(253, 168, 227);

				if (GameScreens.menuOpened)
					graphics.fillRect(88 + j * 13 + 1, 208 - barHeightHalf + 1, 13, barHeightFull - 1);
				else
					graphics.fillRect(88 + j * 13 + 1, 391, 57, barHeightFull - 1);

			}

		}
		else if (assetsLoaded)
		{

			graphics.setColor(0);
			graphics.fillRect(0, 0, 352, 416);

		}
		else if (stateDisplayed)
		{
			// Must use the same ranges as the enter and update dispatch in run().
			if ((gameState == 434) || (gameState >= 300))
				GameLogic.drawGame(graphics);
			else if (gameState >= 200)
				GameLogic.drawMinigame(graphics);
			else if (gameState >= 120)
				GameLogic.drawTimeAttack(graphics);
			else if (gameState >= 70)
				GameScreens.paintState(graphics);
			else
				GameLogic.drawGame(graphics);
		}
	}

	static void runPendingAction() {}

	/**
	 * While paused, consuming key code 6 requests a resume, once per pause.
	 */
	static void handleBackKey()
	{
		if (isPaused)
			if ((!resumeRequested) && (GameView.consumeKey((byte) 6, true)))
				resumeRequested = true;
	}


	/**
	 * Reads a big-endian int. Masking with 0xFF stops byte sign extension: bytes 00 00 01 2C give
	 * 300.
	 */
	private static int readInt(byte[] data, int offset)
	{
		return ((data[offset] & 0xFF) << 24) + ((data[offset + 1] & 0xFF) << 16) + ((data[offset + 2] & 0xFF) << 8) + (data[offset + 3] & 0xFF);
	}

	private static short readShort(byte[] data, int offset)
	{
		return (short) ((data[offset] & 0xFF) << 8 | data[offset + 1] & 0xFF);
	}

	/**
	 * Writes big-endian and returns the byte count, so callers can add it to their offset.
	 */
	private static int writeInt(int value, byte[] data, int offset)
	{
		data[offset++] = (byte) (value >> 24);
		data[offset++] = (byte) (value >> 16);
		data[offset++] = (byte) (value >> 8);
		data[offset] = (byte) (value);
		return 4;
	}

	private static int writeShort(short value, byte[] data, int offset)
	{
		data[offset++] = (byte) (value >> 8);
		data[offset] = (byte) (value);
		return 2;
	}

	/**
	 * Deletes the named store. Returns true on success or on a RecordStoreException, and false
	 * only for any other exception.
	 */
	private static boolean resetRecordStore(String name)
	{
		rms = null;

		try
		{

			rms = RecordStore.openRecordStore(name, true);

			if (rms != null)
			{
				rms.closeRecordStore();
				RecordStore.deleteRecordStore(name);
				rms = null;
			}

			return true;

		}
		catch (RecordStoreException e)
		{
			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	/**
	 * Returns the first enumerated record, or null when the store is missing or empty. An empty or
	 * failing store is deleted so the next save starts fresh.
	 */
	private static byte[] readRecord(String name)
	{
		byte[] data = null;
		rms = null;

		try
		{
			rms = RecordStore.openRecordStore(name, false);
			int records = rms.getNumRecords();

			if (records == 0)
			{
				rms.closeRecordStore();
				resetRecordStore(name);
				return null;
			}

			RecordEnumeration enumeration = rms.enumerateRecords(null, null, false);
			data = rms.getRecord(enumeration.nextRecordId());
			rms.closeRecordStore();
			return data;
		}
		catch (Exception e)
		{
			try
			{
				if (rms != null)
					rms.closeRecordStore();
			}
			catch (Exception ex)
			{
			}
			resetRecordStore(name);
		}

		return data;
	}

	/**
	 * flag 1 writes recordData and flag 0 writes recordHeader; the caller must fill the matching
	 * buffer first. The store is deleted and recreated before writing. Nothing is written when
	 * length exceeds the free space.
	 */
	private static void writeRecord(String name, int length, int flag)
	{
		if (!resetRecordStore(name))
			return;

		rms = null;
		try
		{
			rms = RecordStore.openRecordStore(name, true);

			if (length > rms.getSizeAvailable())
			{
				rms.closeRecordStore();
				return;
			}

			if (flag == 1)
			{
				if (rms.getNumRecords() > 0)
				{
					RecordEnumeration enumeration = rms.enumerateRecords(null, null, false);
					rms.setRecord(enumeration.nextRecordId(), recordData, 0, length);
				}
				else
				{
					rms.addRecord(recordData, 0, length);
				}
			}
			else if (flag == 0)
			{
				if (rms.getNumRecords() > 0)
				{
					RecordEnumeration enumeration = rms.enumerateRecords(null, null, false);
					rms.setRecord(enumeration.nextRecordId(), recordHeader, 0, length);
				}
				else
				{
					rms.addRecord(recordHeader, 0, length);
				}
			}

			rms.closeRecordStore();

		}
		catch (Exception ex)
		{
			resetRecordStore(name);
		}
	}

	/**
	 * Field order here must match saveGameData exactly, including the 0, 1, 3, 4, 2 order of
	 * areaProgress.
	 */
	static boolean loadGameData(int type)
	{
		int offset = 0;

		if (type == 1)
		{
			byte data[] = readRecord("TVR");
			if (data == null)
			{
				return false;
			}
			GameLogic.areaProgress[0] = readShort(data, offset);
			offset += 2;
			GameLogic.areaProgress[1] = readShort(data, offset);
			offset += 2;
			GameLogic.areaProgress[3] = readShort(data, offset);
			offset += 2;
			GameLogic.areaProgress[4] = readShort(data, offset);
			offset += 2;
			GameLogic.areaProgress[2] = readShort(data, offset);
			offset += 2;
			GameLogic.totalProgress = GameLogic.areaProgress[0] + GameLogic.areaProgress[1] + GameLogic.areaProgress[3] + GameLogic.areaProgress[4] + GameLogic.areaProgress[2];
			GameLogic.savedScore = readInt(data, offset);
			offset += 4;
			GameLogic.savedArea = readInt(data, offset);
			offset += 4;
			GameLogic.bestRounds = readInt(data, offset);
			offset += 4;
			GameLogic.bestMinigameScore = readInt(data, offset);
			offset += 4;
			GameLogic.savedLives = readInt(data, offset);
			offset += 4;

			for (int i = 0; i < GameLogic.levelCount; i++)
			{

				for (int j = 0; j < 12; j++)
				{

					GameLogic.bestScores[i][j] = readInt(data, offset);
					offset += 4;

				}

			}

			GameLogic.timeAttackScore = readInt(data, offset);
			offset += 4;
			GameLogic.timeAttackStage = readInt(data, offset);
			offset += 4;
			GameLogic.timeAttackTimeLeft = readInt(data, offset);
			offset += 4;

			for (int i = 0; i < GameLogic.stageCount; i++)
			{

				for (int j = 0; j < 3; j++)
				{

					GameLogic.bestTimes[i][j] = readInt(data, offset);
					offset += 4;

				}

			}

		}

		if (type == 0)
		{
			byte data[] = readRecord("SYS");
			if (data == null)
			{
				// Without a SYS record, language is set to -1 and false is returned.
				language = -1;
				return false;
			}
			// SYS layout: byte 0 is 1 when vibration is on; byte 1 holds the language.
			if (data[offset] == 1)
			{
				GameView.vibrationOn = true;
			}
			else
				GameView.vibrationOn = false;

			offset++;
			language = data[offset];
		}

		return true;
	}

	static void saveGameData(int type)
	{
		int offset = 0;

		if (type == 1)
		{
			// Fixed 343-byte buffer. The fields take 30 bytes, plus 48 per level, 12 for time
			// attack and 12 per stage, so 42 + 48 × levelCount + 12 × stageCount must stay within
			// 343.
			recordData = new byte[343];

			offset += writeShort(GameLogic.areaProgress[0], recordData, offset);
			offset += writeShort(GameLogic.areaProgress[1], recordData, offset);
			offset += writeShort(GameLogic.areaProgress[3], recordData, offset);
			offset += writeShort(GameLogic.areaProgress[4], recordData, offset);
			offset += writeShort(GameLogic.areaProgress[2], recordData, offset);
			offset += writeInt(GameLogic.savedScore, recordData, offset);
			offset += writeInt(GameLogic.savedArea, recordData, offset);
			offset += writeInt(GameLogic.bestRounds, recordData, offset);
			offset += writeInt(GameLogic.bestMinigameScore, recordData, offset);
			offset += writeInt(GameLogic.savedLives, recordData, offset);

			for (int i = 0; i < GameLogic.levelCount; i++)
			{

				for (int j = 0; j < 12; j++)
					offset += writeInt(GameLogic.bestScores[i][j], recordData, offset);

			}

			offset += writeInt(GameLogic.timeAttackScore, recordData, offset);
			offset += writeInt(GameLogic.timeAttackStage, recordData, offset);
			offset += writeInt(GameLogic.timeAttackTimeLeft, recordData, offset);

			for (int i = 0; i < GameLogic.stageCount; i++)
			{

				for (int j = 0; j < 3; j++)
					offset += writeInt(GameLogic.bestTimes[i][j], recordData, offset);

			}

			writeRecord("TVR", offset, type);
		}

		if (type == 0)
		{
			// Only the first two of the three bytes are filled; the third stays 0.
			recordHeader = new byte[3];

			if (GameView.vibrationOn)
				recordHeader[0] = 1;
			else
				recordHeader[0] = 0;

			recordHeader[1] = language;
			writeRecord("SYS", 3, type);
		}
	}
}
