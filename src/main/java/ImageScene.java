/*
 * Fills the MoreGamesBase hooks for a 352x416 screen: images load from "/" plus the lowercased
 * name plus ".png", returning null on failure, and onReady sets GameClock.exitApp.
 */
import javax.microedition.lcdui.Image;

final class ImageScene extends MoreGamesBase {

	ImageScene() {
		super(352, 416);
	}

	public final Image loadImage(String name) {
		try {
			return Image.createImage(new StringBuffer().append("/").append(name.toLowerCase()).append(".png").toString());
		} catch (Exception exception) {
			System.out.println(new StringBuffer().append("Could not find image for ").append(name).toString());
			return null;
		}
	}

	public final void onReady() {
		GameClock.exitApp = true;
	}
}
