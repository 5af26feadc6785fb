/*
 * Plays MIDI tracks by index through MMAPI Players, with a deferred start. schedulePlay only
 * records the track, the loop flag and a start time. playPending, called repeatedly, starts the
 * track once that time passes and nothing is playing, and keeps restarting the current track while
 * looping is set. Tracks whose loops entry has bit 1 clear are created and realized once by
 * loadTracks; the others are created on demand, then closed and dropped when replaced or stopped.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {

	private static int[] volumes = {0, 45, 65, 90};
	private static String[] trackPaths = {"/Principal.mid", "/ComienzoNivel.mid", "/Muerte.mid", "/Bip.mid", "/Bop.mid", "/Crece.mid", "/Encoge.mid", "/Disparo.mid", "/Vida.mid", "/GameOver.mid", "/Menu.mid"};
	private static int[] loops = {1, 1, 0, 0, 0, 0, 0, 0, 0, 1, 1};
	public static boolean enabled = false;
	/**
	 * Indexes volumes, so playback uses level 90 on VolumeControl's 0 to 100 scale.
	 */
	static int maxVolumeIndex = volumes.length - 1;
	
	private static int trackCount;

	private static byte currentTrack;

	private static boolean looping;

	private static byte pendingTrack;

	private static boolean pendingLoop;

	private static long nextActionTime;

	private static boolean pendingPlay;
	static Player[] players;
	private static String[] statusNames = {"CLOSED", "UNREALIZED", "REALIZED", "PREFETCHED", "STARTED"};
	static {
		trackCount = trackPaths.length;
		// -1 marks no current or pending track, and Long.MAX_VALUE keeps playPending idle until
		// something is scheduled.
		currentTrack = -1;
		pendingTrack = -1;
		nextActionTime = Long.MAX_VALUE;
		players = new Player[trackCount];
	}

	static void loadTracks() {

		checkAudioSupport();
		for (int i = 0; i < trackCount; i++) {

			if ((loops[i] & 1) == 0) {
				try {

					players[i] = Manager.createPlayer(Arkanoid.app.getClass().getResourceAsStream(trackPaths[i]), "audio/midi");
					players[i].realize();
				} catch (Exception exception) {
				}
				continue;
			}
			players[i] = null;
			nextActionTime = Long.MAX_VALUE;
		}
		pendingPlay = false;
	}

	public static boolean checkAudioSupport() {
		try {

			// Only checks that the media API class exists; a failure also clears enabled.
			Class.forName("javax.microedition.media.Manager");
			return true;
		} catch (ClassNotFoundException e) {
			System.out.println("audio_disabled_due_to_class_check_failure = true!");
			enabled = false;
			return false;
		}
	}

	static void playPending() {
		if (GameClock.isPaused) {
			return;
		}

		// nextActionTime stays in the past after a start, so when a looping track stops, the next
		// call finds it not STARTED and restarts the same player.
		if (System.currentTimeMillis() >= nextActionTime) {
			// A playing track is never interrupted by a pending request.
			if (enabled && (pendingPlay || looping) && (currentTrack == -1 || players[currentTrack] == null || players[currentTrack].getState() != Player.STARTED)) {
				Player player;
				if (pendingPlay) {
					// The outgoing on-demand player is closed and nulled before switching, so
					// replaced on-demand tracks do not keep players open.
					if (currentTrack != -1 && (loops[currentTrack] & 1) != 0) {
						try {
							players[currentTrack].close();
						} catch (Exception exception) {
						}
						if ((loops[currentTrack] & 1) != 0) {
							players[currentTrack] = null;
						}
					}
					currentTrack = pendingTrack;
					looping = pendingLoop;
				}
				player = players[currentTrack];
				if (players[currentTrack] == null) {
					try {
						InputStream is = Arkanoid.app.getClass().getResourceAsStream(trackPaths[currentTrack]);
						player = players[currentTrack] = Manager.createPlayer(is, "audio/midi");
					} catch (Exception exception) {
					}
				}
				// A failed realize rebuilds the player from a fresh stream once.
				if (player != null && player.getState() != Player.REALIZED) {
					try {
						player.realize();
					} catch (Exception e) {

						try {
							player = players[currentTrack] = Manager.createPlayer(Arkanoid.app.getClass().getResourceAsStream(trackPaths[currentTrack]), "audio/midi");
							player.realize();
						} catch (Exception exception) {
						}
					}
				}
				try {
					VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
					if (volume != null) {
						volume.setLevel(volumes[maxVolumeIndex]);
					}
					player.start();
				} catch (Exception exception) {
				}
			}
			pendingPlay = false;
		}
	}

	static void schedulePlay(byte trackIndex, boolean loop, int delay) {
		// Ignored while disabled; a later call replaces an earlier pending request, and delay is
		// in milliseconds.
		if (enabled) {
			pendingTrack = trackIndex;
			pendingLoop = loop;
			nextActionTime = System.currentTimeMillis() + delay;
			pendingPlay = true;
		}
	}

	static void stopTrack() {
		if (currentTrack != -1) {
			pendingPlay = false;
			// A player that is only REALIZED is left open; setting nextActionTime to
			// Long.MAX_VALUE below stops playPending from restarting anything.
			if (currentTrack != -1 && players[currentTrack] != null && players[currentTrack].getState() != Player.REALIZED) {
				try {
					players[currentTrack].close();
				} finally {
					if ((loops[currentTrack] & 1) != 0) {
						players[currentTrack] = null;
					}
				}
			}
			pendingLoop = false;
			looping = false;
			nextActionTime = Long.MAX_VALUE;
		}
	}
}
