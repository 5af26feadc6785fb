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

	/**
	 * Returns 0 for an empty range rather than dividing by zero.
	 */
	static int randomBelow(int range) {
		if (range == 0) {
			return 0;
		}
		return Math.abs(random.nextInt() % range);
	}

	/**
	 * A negative q gives a signed result in the open range (q, -q).
	 */
	static int randomMod(int q) {
		if (q < 0) {
			return (random.nextInt() % (-q));
		}
		return Math.abs(random.nextInt()) % q;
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
				if (GameClock.menuMode > 0) {
					if (GameClock.menuMode == 1) {
						GameClock.paint(g);
						g.setColor(0);
						// Blanks the screen once, on the first tick of the fade, after a final
						// normal draw.
						g.fillRect(0, 0, 352, 416);
					}
					g.setColor(0);
					g.fillRect(0, 208 - SpriteManager.bandSizes[1], 352, SpriteManager.bandSizes[1] << 1);
					g.setColor(15663104);
					g.fillRect(0, 208 - SpriteManager.bandSizes[1], 352, 1);
					g.fillRect(0, 208 + SpriteManager.bandSizes[1], 352, 1);
					// Blinks the centred icon: visible for 20 ticks out of every 40.
					if (GameClock.menuMode % 40 < 20) {
						g.setColor(16777215);
						g.drawRoundRect(176 - (SpriteManager.bandSizes[1] >> 1), 208 - (SpriteManager.bandSizes[1] >> 1), SpriteManager.bandSizes[1], SpriteManager.bandSizes[1], 4, 4);
						g.fillRect(176 - (SpriteManager.bandSizes[1] >> 2) - (SpriteManager.bandSizes[1] >> 3) + 1, 208 - (SpriteManager.bandSizes[1] >> 2), SpriteManager.bandSizes[1] >> 2, SpriteManager.bandSizes[1] >> 1);
						g.fillRect(176 + (SpriteManager.bandSizes[1] >> 3), 208 - (SpriteManager.bandSizes[1] >> 2), SpriteManager.bandSizes[1] >> 2, SpriteManager.bandSizes[1] >> 1);
					}
					GameClock.drawSprites(-1, 206);
					GameClock.menuMode++;
				} else {
					GameClock.paint(g);
				}
			} catch (Exception e) {
			}

			// Clip is widened past the 352x416 play area so the strips beyond it can be blacked
			// out.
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
		// Soft keys -21 and -22 are kept away from the more-games handler while the game runs.
		if (!GameClock.isPaused && keyCode != -21 && keyCode != -22) {
			GameScreens.moreGames.handleKey(keyCode);
		}
		try {
			action = getGameAction(keyCode);
		} catch (Exception exception) {
		}
		// Bits 0 to 4 hold directions and fire, 5 to 8 soft keys and star or hash, higher bits
		// number keys; only the first matching branch sets a bit.
		if (keyCode == -6) {
			keyState |= 32;
		} else if (keyCode == -7 || keyCode == -8) {
			keyState |= 64;
		} else if (keyCode == 35) {
			keyState |= 128;
		} else if (keyCode == 42) {
			keyState |= 256;
		} else if (action == 1) {
			keyState |= 1;
		} else if (action == 6) {
			keyState |= 2;
		} else if (action == 2) {
			keyState |= 4;
		} else if (action == 5) {
			keyState |= 8;
		} else if (action == 8 || keyCode == 42) {
			keyState |= 16;
		} else if (keyCode == 49) {
			keyState |= 512;
		} else if (keyCode == 50) {
			keyState |= 1024;
		} else if (keyCode == 51) {
			keyState |= 2048;
		} else if (keyCode == 52) {
			keyState |= 4096;
		} else if (keyCode == 55) {
			keyState |= 8192;
		} else if (keyCode == 57) {
			keyState |= 16384;
		} else if (keyCode == 48) {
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
		} else if (keyCode == 35) {
			keyState &= -129;
		} else if (keyCode == 42) {
			keyState &= -257;
		} else if (action == 1) {
			keyState &= -2;
		} else if (action == 6) {
			keyState &= -3;
		} else if (action == 2) {
			keyState &= -5;
		} else if (action == 5) {
			keyState &= -9;
		} else if (action == 8 || keyCode == 42) {
			keyState &= -17;
		} else if (keyCode == 49) {
			keyState &= -513;
		} else if (keyCode == 50) {
			keyState &= -1025;
		} else if (keyCode == 51) {
			keyState &= -2049;
		} else if (keyCode == 52) {
			keyState &= -4097;
		} else if (keyCode == 55) {
			keyState &= -8193;
		} else if (keyCode == 57) {
			keyState &= -16385;
		} else if (keyCode == 48) {
			keyState &= -32769;
		}
	}

	/**
	 * Tests bit number limit; when dontCare is true a set bit is cleared so one press is reported
	 * once.
	 */
	static boolean consumeKey(byte limit, boolean dontCare) {
		boolean pressed;
		if ((pressed = (keyState & 1 << limit) != 0) && dontCare) {
			keyState ^= 1 << limit;
		}
		return pressed;
	}

	protected final void hideNotify() {
		GameClock.pauseGame();
	}

	protected final void showNotify() {
		GameClock.resumeGame();
	}

	/**
	 * Any failure from the vibra call turns vibration off for the rest of the session.
	 */
	static void vibrate(int duration) {
		try {
			if (vibrationAvailable && vibrationOn) {
				DeviceControl.startVibra(50, duration);
			}
		} catch (Exception e) {
			vibrationOn = false;
		}
	}
}
