/*
 * Paints and animates full-screen backdrops on a 352x416 area, chosen by screen index. drawScreen
 * clears to black, lays an optional vertical gradient from screenLayouts, then draws that screen's
 * sprites. updateScreen advances the screen's motion, either through StageScreen particles or
 * through the cloud and star positions kept here. initBackdrop seeds the shared Random and
 * scatters those positions, and the bob fields carry screen 3's motion from one drawScreen call to
 * the next.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Backdrop {

	private static Random random = new Random();
	/**
	 * Rows hold start RGB, end RGB and gradient height in pixels; a null row means that screen
	 * gets no gradient.
	 */
	private static int[][] screenLayouts = {
			{110, 21, 15, 0, 0, 0, 208},
			{0, 0, 0, 0, 0, 0, 416},
			null,
			{82, 158, 178, 255, 255, 255, 416},
			{45, 64, 7, 0, 0, 0, 416},
			null,
			{0, 85, 85, 0, 0, 0, 416}
	};
	private static int gradientSteps = 30;
	private static int bobOffset = 0;
	private static int bobDirection = 1;
	private static int[] cloudX = new int[7];
	private static int[] cloudY = new int[7];
	private static int[] starX = new int[20];
	private static int[] starY = new int[20];

	static void initBackdrop() {
		random.setSeed(System.currentTimeMillis());
		StageScreen.initParticles();
		for (short i = 0; i < 7; i++) {
			cloudX[i] = randomUpTo(0, 352);
			cloudY[i] = randomUpTo(0, 416);
		}
		for (short i = 0; i < 20; i++) {
			starX[i] = randomUpTo(0, 352);
			starY[i] = randomUpTo(0, 416);
		}
	}

	/**
	 * min is ignored; the remainder's magnitude is at most max, so Math.abs gives 0 to max
	 * inclusive.
	 */
	private static int randomUpTo(int min, int max) {
		return Math.abs(random.nextInt() % (max + 1));
	}

	static void drawScreen(Graphics g, int screenIndex) {

		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 352, 416);

		if (screenLayouts[screenIndex] != null) {
			for (int step = 0; step < gradientSteps; step++) {
				g.setColor(screenLayouts[screenIndex][0] + (screenLayouts[screenIndex][3] - screenLayouts[screenIndex][0]) * step / gradientSteps,
						screenLayouts[screenIndex][1] + (screenLayouts[screenIndex][4] - screenLayouts[screenIndex][1]) * step / gradientSteps,
						screenLayouts[screenIndex][2] + (screenLayouts[screenIndex][5] - screenLayouts[screenIndex][2]) * step / gradientSteps);
				// Band i starts at height / 30 * i and is 31 pixels tall, so neighbouring bands
				// overlap; for row 3, step 15 is red 82 + 173 * 15 / 30 = 168 at y 13 * 15 = 195.
				g.fillRect(0, screenLayouts[screenIndex][6] / gradientSteps * step, 352, gradientSteps + 1);
			}
		}

		switch (screenIndex) {
			case 0:

				SpriteManager.drawSprite(249, 0, 0, 0, 0);

				break;
			case 1:

				if (GameLogic.stageIndex % 3 == 0) {

					SpriteManager.drawSprite(247, 0, 416, 0, 0);

					SpriteManager.drawSprite(248, 352, 0, 0, 0);

					SpriteManager.drawSprite(244, 0, 0, 0, 0);

					SpriteManager.drawSprite(245, -22, 208, 0, 0);

					SpriteManager.drawSprite(246, 352, 416, 0, 0);
				} else if (GameLogic.stageIndex % 3 == 2) {

					SpriteManager.drawSprite(247, 0, 208, 0, 1);

					SpriteManager.drawSprite(248, 352, 208, 0, 1);

					SpriteManager.drawSprite(246, 352, 52, 0, 1);

					SpriteManager.drawSprite(245, -22, 208, 0, 0);

					SpriteManager.drawSprite(245, 352 + 22, 416 - 52, 0, 2);
				} else {

					SpriteManager.drawSprite(247, 0, ShortTable.rows[247][4], 0, 1);

					SpriteManager.drawSprite(248, 352, 416 - ShortTable.rows[248][4], 0, 1);

					SpriteManager.drawSprite(244, 0, 0, 0, 0);

					SpriteManager.drawSprite(245, -22, 208, 0, 0);

					SpriteManager.drawSprite(246, 352 + (ShortTable.rows[246][3] >> 1), 416 + (ShortTable.rows[246][4] >> 1), 0, 0);
				}
				break;
			case 2:

				SpriteManager.drawSprite(81, 0, 0, 0, 0);
				break;
			case 3:

				// Whenever stateKey is a multiple of 10 the offset steps 0, 1, 0, -1, 0, 1;
				// reaching plus or minus one sets direction to 0, and the next step turns it back
				// toward the other side.
				if (GameClock.stateKey % 10 == 0) {
					if (bobDirection == 0) {
						if (bobOffset >= 1) {
							bobDirection = -1;
						} else {
							bobDirection = 1;
						}
					}
					bobOffset += bobDirection;
					if (bobOffset >= 1 || bobOffset <= -1) {
						bobDirection = 0;
					}
				}

				SpriteManager.drawSprite(243, 0, 0, 0, 0);

				SpriteManager.drawSprite(240, 0, 234 + bobOffset, 0, 0);

				SpriteManager.drawSprite(239, 0, 416, 0, 0);

				// stateKey % 16 / 8 is 0 for eight ticks and then 1 for eight, alternating sprites
				// 235 and 236.
				SpriteManager.drawSprite(236 - 1 + GameClock.stateKey % 16 / 8, 0, 416, 0, 0);

				break;
			case 4:

				SpriteManager.drawSprite(22, 0, 0, 0, 0);
				break;
		}
	}

	static void updateScreen(int screen) {
		switch (screen) {
			case 0:
				break;
			case 1:

				StageScreen.updateParticles();
				break;
			case 2:

				if (GameLogic.isBossStage() && EffectTimer.health <= 0) {
					StageScreen.moveParticlesOutward();
					break;
				}
				break;
			case 3:

				break;
			case 4:

				for (short i = 0; i < 7; i++) {
					// Speed is 1 + i / 2, so cloud 0 moves 1 pixel and cloud 6 moves 4; once left
					// of -88 a cloud respawns at x 440 to 470 on a new random row.
					cloudX[i] -= 1 + (i >> 1);
					if (cloudX[i] < -88) {
						cloudX[i] = 440 + randomUpTo(0, 30);
						cloudY[i] = randomUpTo(0, 416);
					}
				}

				for (short i = 0; i < 20; i++) {
					// Stars rise 1 to 10 pixels by the same rule and respawn at y 520 to 550 in a
					// new random column.
					starY[i] -= 1 + (i >> 1);
					if (starY[i] < -104) {
						starX[i] = randomUpTo(0, 352);
						starY[i] = 416 + 104 + randomUpTo(0, 30);
					}
				}
				break;
		}
	}
}
