import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws sprite frames (rows of ShortTable.rows: img, srcX, srcY, w, h, anchorX, anchorY), texts
 * and particles into the Graphics of the current paint at the moment of the call, loads images
 * by index and holds the font metrics. The initialiser touches only constants.
 */
final class SpriteManager {

	/** Line advance of each GameScreens.fonts slot (Font.getHeight() of the font it names). */
	static final byte[] lineHeights = { 14, 17, 17, 14, 12, 12 };

	/** Glyph height of each slot, also its baseline offset (Font.getBaselinePosition()). */
	static final byte[] bandSizes = { 11, 13, 13, 11, 9, 9 };

	static Object textSource = "/lng";

	/** The next loadRequested() repaints its progress. */
	static boolean loadAsync;

	static boolean progressActive;

	static int progressFrame;

	static int loadedCount;

	static int totalCount;

	private static final int IMAGE_COUNT = 105;

	private static final int PARTICLE_COUNT = 256;

	private static Image[] images = new Image[0];

	private static boolean[] wanted = new boolean[0];

	private static Graphics graphics;

	/** Per particle: x, y, vx, vy (1/16 px), acc, w0, h0, w1, h1, life, age, rgb, type. */
	private static int[][] particles;

	private static int nextParticle;

	private static int particleTick = -1;

	private static int[] boxPixels = new int[0];

	static void loadSprites() {
		images = new Image[IMAGE_COUNT];
		wanted = new boolean[IMAGE_COUNT];
	}

	static void initSprites() {
		particles = new int[PARTICLE_COUNT][13];
	}

	static void initFrames() {
	}

	static void init() {
	}

	static void beginLoad() {
		for (int i = 0; i < wanted.length; i++) {
			wanted[i] = false;
		}
	}

	static void request(int img) {
		if (img >= 0 && img < wanted.length) {
			wanted[img] = true;
		}
	}

	static void requestAll(short[] imgs) {
		for (int i = 0; i < imgs.length; i++) {
			request(imgs[i]);
		}
	}

	static void setSprites(short[] imgs) {
		beginLoad();
		requestAll(imgs);
	}

	/** Loads each requested image not yet loaded, named "/" + index + ".png". */
	static void loadRequested() {
		totalCount = 0;
		for (int i = 0; i < wanted.length; i++) {
			if (wanted[i] && images[i] == null) {
				totalCount++;
			}
		}
		loadedCount = progressFrame = 0;
		// Progress is drawn only when asked for and when something is left to load.
		progressActive = loadAsync && totalCount > 0;
		for (int i = 0; i < wanted.length; i++) {
			if (wanted[i] && images[i] == null) {
				try {
					// A failed image stays null: drawSprite skips it and the next call tries
					// again. It still counts toward loadedCount.
					images[i] = Image.createImage("/" + i + ".png");
				} catch (Exception e) {
				}
				loadedCount++;
				if (progressActive) {
					// serviceRepaints paints now, since this loop blocks until all images are
					// read.
					GameView.instance.repaint();
					GameView.instance.serviceRepaints();
				}
			}
		}
		progressActive = false;
		// loadAsync applies to one call only.
		loadAsync = false;
	}

	static void drawSprites(Graphics g) {
		graphics = g;
		g.setClip(0, 0, 352, 416);
	}

	/** Flag 2 mirrors the frame and its anchor X; flag 1 flips it and keeps its anchor Y. */
	static void drawSprite(int id, int x, int y, int layer, int flags) {
		if (graphics == null || id < 0 || id >= ShortTable.rows.length || ShortTable.rows[id] == null) {
			return;
		}
		short[] row = ShortTable.rows[id];
		Image img = row[0] < images.length ? images[row[0]] : null;
		if (img == null) {
			return;
		}
		if (row.length == 1) {
			graphics.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
			return;
		}
		// When mirrored, the anchor is measured from the right edge: width 20 with anchor 5
		// becomes 15. The flags go to drawRegion as its transform.
		int anchorX = (flags & 2) != 0 ? row[3] - row[5] : row[5];
		graphics.drawRegion(img, row[1], row[2], row[3], row[4], flags, x - anchorX, y - row[6], Graphics.TOP | Graphics.LEFT);
	}

	private static void drawString(Graphics g, String s, int x, int y, int anchor) {
		if (g == null) {
			return;
		}
		int[] f = CharCodec.font;
		g.setFont(CharCodec.systemFont(f));
		g.setColor(f[3]);
		g.drawString(s, x, y, anchor);
	}

	/** No vertical anchor bit means TOP. */
	static void drawText(CompactText t, int x, int y, int anchor) {
		if ((anchor & (Graphics.TOP | Graphics.BASELINE | Graphics.BOTTOM)) == 0) {
			anchor |= Graphics.TOP;
		}
		// VCENTER is cleared because MIDP text anchors do not accept it.
		drawString(graphics, t.toString(), x, y, anchor & ~Graphics.VCENTER);
	}

	/** No vertical anchor bit centres the text on y. */
	static void drawLabel(CompactText t, int x, int y, int anchor) {
		if ((anchor & (Graphics.TOP | Graphics.BASELINE | Graphics.BOTTOM)) == 0) {
			anchor |= Graphics.TOP;
			// The text moves up half a line: with a 17 px line, y moves up 8.
			y -= CharCodec.getLineHeight() >> 1;
		}
		drawString(graphics, t.toString(), x, y, anchor & ~Graphics.VCENTER);
	}

	/** Each texts[order[k]] starts a new line and wraps to width; x is the left edge or, with HCENTER, the centre. */
	static void drawTextBlock(Graphics g, short[] order, CompactText[] texts, int x, int y, int width, int skip, int anchor) {
		int step = CharCodec.getLineHeight() - 1;
		int horizontal = (anchor & Graphics.HCENTER) != 0 ? Graphics.HCENTER : Graphics.LEFT;
		// At most 64 lines are drawn per text; wrapText drops the rest.
		short[] starts = new short[64];
		for (int k = 0; k < order.length; k++) {
			CompactText text = texts[order[k]];
			String s = text.toString();
			int lines = CharCodec.wrapText(text, starts, width, '|');
			for (int i = 0; i < lines; i++) {
				int end = i + 1 < lines ? starts[i + 1] : s.length();
				// This drops the space or '|' at which wrapText broke the line; the next start
				// lies past it.
				if (end > starts[i] && (s.charAt(end - 1) == ' ' || s.charAt(end - 1) == '|')) {
					end--;
				}
				drawString(g, s.substring(starts[i], end), x, y, Graphics.TOP | horizontal);
				y += step;
			}
		}
	}

	static int textWidth(int font, String s, int unused) {
		Object f = GameScreens.fonts == null ? null : GameScreens.fonts[font];
		return CharCodec.systemFont(f instanceof int[] ? (int[]) f : CharCodec.font).stringWidth(s);
	}

	static int blendColor(int rgb, int level) {
		// level is clamped to 0..255 and scales each channel: 0xFF8000 at 128 gives 0x804000.
		level = level < 0 ? 0 : level > 255 ? 255 : level;
		int r = (rgb >> 16 & 0xFF) * level / 255;
		int g = (rgb >> 8 & 0xFF) * level / 255;
		int b = (rgb & 0xFF) * level / 255;
		return r << 16 | g << 8 | b;
	}

	/** alpha 255 is an opaque fill, 0 draws nothing, anything between is translucent. */
	static void drawBox(Graphics g, int x, int y, int w, int h, int rgb, int alpha) {
		alpha &= 255;
		if (alpha == 0 || w <= 0 || h <= 0) {
			return;
		}
		if (alpha == 255) {
			g.setColor(rgb);
			g.fillRect(x, y, w, h);
			return;
		}
		// The buffer only grows and is reused between calls.
		if (boxPixels.length < w * h) {
			boxPixels = new int[w * h];
		}
		int argb = alpha << 24 | (rgb & 0xFFFFFF);
		for (int i = 0; i < w * h; i++) {
			boxPixels[i] = argb;
		}
		g.drawImage(Image.createRGBImage(boxPixels, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Adds a particle to the ring, overwriting the oldest; it is drawn by flush(). */
	static void spawnParticle(int x, int y, byte vx, byte vy, byte acc, byte w0, byte h0, byte w1, byte h1, byte life, int rgb, byte type) {
		if (particles == null) {
			return;
		}
		int[] p = particles[nextParticle];
		// After 256 spawns the oldest slot is reused, whether or not it is still live.
		nextParticle = (nextParticle + 1) % PARTICLE_COUNT;
		// Positions and speeds are kept in 1/16 px: x = 10 is stored as 160.
		p[0] = x << 4;
		p[1] = y << 4;
		p[2] = vx << 4;
		p[3] = vy << 4;
		p[4] = acc << 4;
		p[5] = w0;
		p[6] = h0;
		p[7] = w1;
		p[8] = h1;
		p[9] = life;
		p[10] = 0;
		p[11] = rgb & 0xFFFFFF;
		p[12] = type;
	}

	/** Draws the live particles, then steps them at most once per game tick. */
	static void flush(Graphics g, boolean advance) {
		if (particles == null) {
			return;
		}
		for (int i = 0; i < PARTICLE_COUNT; i++) {
			int[] p = particles[i];
			if (p[10] < p[9]) {
				// Size moves linearly from w0 to w1 over the life and never drops below 1 px: w0
				// 8, w1 2, life 10, age 5 gives 5. Here p[9] > p[10] >= 0, so life is positive.
				int w = Math.max(1, p[5] + (p[7] - p[5]) * p[10] / p[9]);
				int h = Math.max(1, p[6] + (p[8] - p[6]) * p[10] / p[9]);
				g.setColor(p[11]);
				g.fillRect((p[0] >> 4) - (w >> 1), (p[1] >> 4) - (h >> 1), w, h);
			}
		}
		// Particles step once per GameClock.gameTick, however often the screen is painted.
		if (!advance || particleTick == GameClock.gameTick) {
			return;
		}
		particleTick = GameClock.gameTick;
		for (int i = 0; i < PARTICLE_COUNT; i++) {
			int[] p = particles[i];
			if (p[10] < p[9]) {
				p[0] += p[2];
				p[1] += p[3];
				p[3] += p[4];
				if (p[12] == 3) {
					// Type 3 loses an eighth of its speed each tick.
					p[2] = p[2] * 7 / 8;
					p[3] = p[3] * 7 / 8;
				}
				p[10]++;
			}
		}
	}

	static void clear() {
		if (particles == null) {
			return;
		}
		for (int i = 0; i < PARTICLE_COUNT; i++) {
			// With life and age both 0, age < life fails, so every particle stops drawing and
			// stepping.
			particles[i][10] = particles[i][9] = 0;
		}
	}
}
