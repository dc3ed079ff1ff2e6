/*
 * Plays short MIDI effects. The constructor loads five clips from JAR resources into realized
 * players that each play once per start. playSound plays one clip by index after stopping any
 * running clip and releasing prefetched ones, so at most one clip holds audio resources. A load
 * failure ends construction early, leaving that slot and all later ones null, which playSound
 * skips. dispose and resume do nothing.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class SoundPlayer {
	public String platform = "j2me";

	/**
	 * The slot order follows the load order below, so index 0 is the first clip loaded.
	 */
	private Player[] players = new Player[5];

	public SoundPlayer() {
		try {
			InputStream is;
			is = this.getClass().getResourceAsStream("/audio/udarac.mid");
			players[0] = Manager.createPlayer(is, "audio/midi");
			players[0].realize();
			players[0].setLoopCount(1);
			is = this.getClass().getResourceAsStream("/audio/kuhanje.mid");
			players[1] = Manager.createPlayer(is, "audio/midi");
			players[1].realize();
			players[1].setLoopCount(1);
			is = this.getClass().getResourceAsStream("/audio/cekic.mid");
			players[2] = Manager.createPlayer(is, "audio/midi");
			players[2].realize();
			players[2].setLoopCount(1);
			is = this.getClass().getResourceAsStream("/audio/servis.mid");
			players[3] = Manager.createPlayer(is, "audio/midi");
			players[3].realize();
			players[3].setLoopCount(1);
			is = this.getClass().getResourceAsStream("/audio/asist.mid");
			players[4] = Manager.createPlayer(is, "audio/midi");
			players[4].realize();
			players[4].setLoopCount(1);
			
			System.gc();
		} catch (Exception e) {
			System.out.println("simpleTone: " + e);
		}
	}

	public void dispose() {
	}

	public void resume() {
	}

	public void playSound(int sound) {
		try {
			
			// sound must be 0 to 4; any other value throws ArrayIndexOutOfBoundsException, which
			// none of these catches handle.
			for (int i = 0; i < 5; i++) {
				if (players[i] == null)
					continue;
				// stop leaves a player PREFETCHED, so this order lets the next check deallocate
				// the just-stopped player too; start later prefetches again from REALIZED.
				if (players[i].getState() == Player.STARTED)
					players[i].stop();
				if (players[i].getState() == Player.PREFETCHED)
					players[i].deallocate();
			}
			if (players[sound] != null)
				players[sound].start();
		} catch (IllegalArgumentException iae) {
			System.out.println("Exc: " + iae);
		} catch (MediaException me) {
			System.out.println("Exc: " + me);
		} catch (SecurityException se) {
			System.out.println("Exc: " + se);
		} catch (IllegalStateException ise) {
			System.out.println("Exc: " + ise);
		}
	}
}
