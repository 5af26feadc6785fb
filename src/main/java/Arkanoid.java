import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game clock and its canvas on the first start and hands pauses and
 * resumes on to it.
 */
public final class Arkanoid extends MIDlet {

	static Arkanoid app;

	/** Set while the game runs; GameClock clears it when it ends. */
	static GameClock game;

	public Arkanoid() {
		app = this;
	}

	protected void startApp() {
		// The first start creates the clock and runs it on its own thread; later starts only
		// resume it.
		if (game == null) {
			game = new GameClock();
			GameClock.start();
			new Thread(game).start();
		} else {
			GameClock.start();
		}
	}

	protected void pauseApp() {
		GameClock.pauseGame();
	}

	public void destroyApp(boolean unconditional) {
		GameClock.exitApp = true;
		MusicPlayer.stopTrack();
	}
}
