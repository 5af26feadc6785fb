import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the publisher's more-games portal, an ad service. It opens a plain screen when
 * the game hands control to it and closes on the back key; it never leaves the game, so
 * onReady() is not called.
 */
public abstract class MoreGamesBase {

	private final int width;

	private final int height;

	private boolean active;

	protected MoreGamesBase(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public abstract Image loadImage(String name);

	public abstract void onReady();

	public void loadConfig(byte[] data) {
	}

	public void setFonts(Object[] fonts) {
	}

	public void prepare() {
	}

	/** Opens the portal when it is closed. */
	public void update() {
		active = true;
	}

	public boolean isActive() {
		return active;
	}

	public void paint(Graphics g) {
		g.setColor(0x203060);
		g.fillRect(0, 0, width, height);
	}

	/** The back keys (-7, -8) close the portal. */
	public void handleKey(int keyCode) {
		if (active && (keyCode == -7 || keyCode == -8)) {
			active = false;
		}
	}
}
