/*
 * Full-screen canvas that paints each frame, keeps held keys as bits in keyState, and offers
 * shared random and vibration helpers. paint draws the sprite layers, then either the game clock's
 * frame or, while pauseBandFrame is positive, a pause band that it advances by one frame per
 * paint. keyPressed and keyReleased set and clear bits that game code polls with consumeKey, and
 * hiding or showing the canvas pauses or resumes play through GameClock.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameView extends FullCanvas {

	public static GameView instance = null;

	static boolean vibrationOn = true;
	static boolean vibrationAvailable = true;
	public static Random random = new Random(0L);
	private static int keyState;

	static int randomBelow(int range) {
		// A zero range would make % divide by zero, so 0 is returned instead; otherwise the result
		// runs from 0 to |range| - 1.
		if (range == 0) {
			return 0;
		}
		return Math.abs(random.nextInt() % range);
	}

	/**
	 * A negative range gives a signed result in the open range (range, -range).
	 */
	static int randomMod(int range) {
		if (range < 0) {
			return (random.nextInt() % (-range));
		}
		return Math.abs(random.nextInt()) % range;
	}

	public GameView() {
		instance = this;
		random.setSeed(System.currentTimeMillis());
		setFullScreenMode(true);
	}

	public final void paint(Graphics g) {
		try {
			SpriteManager.drawSprites(g);
			try {
				if (GameClock.pauseBandFrame > 0) {
					// On the first band frame the game frame is painted once and then covered in
					// black.
					if (GameClock.pauseBandFrame == 1) {
						GameClock.paint(g);
						g.setColor(0);
						g.fillRect(0, 0, 352, 416);
					}
					g.setColor(0);
					g.fillRect(0, 208 - SpriteManager.bandSizes[1], 352, SpriteManager.bandSizes[1] << 1);
					g.setColor(15663104);
					g.fillRect(0, 208 - SpriteManager.bandSizes[1], 352, 1);
					g.fillRect(0, 208 + SpriteManager.bandSizes[1], 352, 1);
					// The pause square blinks, shown for 20 of every 40 frames; with bandSizes[1]
					// = 40 it is a 40-pixel square at (156, 188) holding two 10x20 bars.
					if (GameClock.pauseBandFrame % 40 < 20) {
						g.setColor(16777215);
						g.drawRoundRect(176 - (SpriteManager.bandSizes[1] >> 1), 208 - (SpriteManager.bandSizes[1] >> 1), SpriteManager.bandSizes[1], SpriteManager.bandSizes[1], 4, 4);
						g.fillRect(176 - (SpriteManager.bandSizes[1] >> 2) - (SpriteManager.bandSizes[1] >> 3) + 1, 208 - (SpriteManager.bandSizes[1] >> 2), SpriteManager.bandSizes[1] >> 2, SpriteManager.bandSizes[1] >> 1);
						g.fillRect(176 + (SpriteManager.bandSizes[1] >> 3), 208 - (SpriteManager.bandSizes[1] >> 2), SpriteManager.bandSizes[1] >> 2, SpriteManager.bandSizes[1] >> 1);
					}
					GameClock.drawSprites(-1, 206);
					GameClock.pauseBandFrame++;
				} else {
					GameClock.paint(g);
				}
			} catch (Exception e) {
			}

			// Widening the clip and filling black strips below y 416 and right of x 352 hides
			// anything drawn outside the 352x416 play area.
			g.setClip(0, 0, 372, 436);
			g.setColor(0);
			g.fillRect(0, 416, 357, 20);
			g.fillRect(352, 0, 20, 421);
		} catch (Exception e) {		
		}
	}

	static void clearKeys() {
		keyState = 0;
	}

	public final void keyPressed(int keyCode) {
		int action = 0;
		// Soft keys -21 and -22 are not passed to the more-games handler, and no key is passed
		// while the game is paused.
		if (!GameClock.isPaused && keyCode != -21 && keyCode != -22) {
			GameScreens.moreGames.handleKey(keyCode);
		}
		try {
			action = getGameAction(keyCode);
		} catch (Exception exception) {
		}
		// Only the first matching branch sets a bit, so on a device that maps digit 2 to UP,
		// pressing 2 sets the up bit rather than bit 1024.
		if (keyCode == -6) {
			keyState |= 32;
		} else if (keyCode == -7 || keyCode == -8) {
			keyState |= 64;
		} else if (keyCode == KEY_POUND) {
			keyState |= 128;
		} else if (keyCode == KEY_STAR) {
			keyState |= 256;
		} else if (action == UP) {
			keyState |= 1;
		} else if (action == DOWN) {
			keyState |= 2;
		} else if (action == LEFT) {
			keyState |= 4;
		} else if (action == RIGHT) {
			keyState |= 8;
		} else if (action == FIRE || keyCode == KEY_STAR) {
			keyState |= 16;
		} else if (keyCode == KEY_NUM1) {
			keyState |= 512;
		} else if (keyCode == KEY_NUM2) {
			keyState |= 1024;
		} else if (keyCode == KEY_NUM3) {
			keyState |= 2048;
		} else if (keyCode == KEY_NUM4) {
			keyState |= 4096;
		} else if (keyCode == KEY_NUM7) {
			keyState |= 8192;
		} else if (keyCode == KEY_NUM9) {
			keyState |= 16384;
		} else if (keyCode == KEY_NUM0) {
			keyState |= 32768;
		}
		GameClock.handleBackKey();
	}

	public final void keyReleased(int keyCode) {
		int action = getGameAction(keyCode);
		if (keyCode == -6) {
			keyState &= -33;
		} else if (keyCode == -7 || keyCode == -8) {
			keyState &= -65;
		} else if (keyCode == KEY_POUND) {
			keyState &= -129;
		} else if (keyCode == KEY_STAR) {
			keyState &= -257;
		} else if (action == UP) {
			keyState &= -2;
		} else if (action == DOWN) {
			keyState &= -3;
		} else if (action == LEFT) {
			keyState &= -5;
		} else if (action == RIGHT) {
			keyState &= -9;
		} else if (action == FIRE || keyCode == KEY_STAR) {
			keyState &= -17;
		} else if (keyCode == KEY_NUM1) {
			keyState &= -513;
		} else if (keyCode == KEY_NUM2) {
			keyState &= -1025;
		} else if (keyCode == KEY_NUM3) {
			keyState &= -2049;
		} else if (keyCode == KEY_NUM4) {
			keyState &= -4097;
		} else if (keyCode == KEY_NUM7) {
			keyState &= -8193;
		} else if (keyCode == KEY_NUM9) {
			keyState &= -16385;
		} else if (keyCode == KEY_NUM0) {
			keyState &= -32769;
		}
	}

	/**
	 * Tests the given key bit; when clear is true a set bit is cleared so one press is reported
	 * once.
	 */
	static boolean consumeKey(byte bit, boolean clear) {
		boolean pressed;
		// bit is a shift count, so 4 tests 16, the fire bit; with clear set, the XOR drops the
		// known-set bit, so a held key reads true once until it is pressed again.
		if ((pressed = (keyState & 1 << bit) != 0) && clear) {
			keyState ^= 1 << bit;
		}
		return pressed;
	}

	protected final void hideNotify() {
		GameClock.pauseGame();
	}

	protected final void showNotify() {
		GameClock.resumeGame();
	}

	static void vibrate(int duration) {
		try {
			if (vibrationAvailable && vibrationOn) {
				// 50 is the level passed to DeviceControl.startVibra, and duration is in
				// milliseconds; any exception turns vibration off for the rest of the run.
				DeviceControl.startVibra(50, duration);
			}
		} catch (Exception e) {
			vibrationOn = false;
		}
	}
}
