/*
 * Runs the ping pong game as a MIDlet and puts an ad flow before the game and after it. Until the
 * ad manager's static startMainApp flag is set, startApp only builds a config table and hands off
 * to the ad manager. Once the flag is set, startApp shows the canvas. constructorMainApp must run
 * before that, because startMainApp uses the display and canvas it creates. commandAction turns
 * soft commands into key flags on the canvas via handleInput. destroyApp shuts the canvas down and
 * then starts the exit ad at most once.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class AbsPingPong extends MIDlet implements CommandListener {
	public PlayCanvas canvas;
	/**
	 * Set in constructorMainApp and nulled in destroyApp, so startMainApp throws
	 * NullPointerException if it runs before constructorMainApp or after teardown.
	 */
	private static Display display;
	public SoundPlayer sounds;
	public GameText texts;
	public Command exitCommand;
	public Command menuCommand;
	public Command selectCommand;
	public Command backCommand;

	static Hashtable configHashTable;
	static MIDlet vservMidlet;
	/**
	 * Neither guard is reset anywhere here, so each ad flow starts at most once while the class
	 * stays loaded.
	 */
	static boolean isStartInstanceRunning = false;
	static boolean isEndInstanceRunning = false;

	public void startMainApp() throws MIDletStateChangeException {
		display.setCurrent(canvas);

	} // end startMainApp()

	protected void pauseMainApp() {
		try {
			// When canvas is null, for example after destroyApp, the NullPointerException is
			// swallowed below.
			canvas.paused = true;
		} catch (Exception pauseExc) {
		}

	}

	public void destroyApp(boolean unconditional) {
		// Tears down the game first, so the exit ad runs with no canvas and a null display field.
		// There is no game to tear down before the start ad hands over, nor on a second call.
		if (canvas != null) {
			display.setCurrent(null);
			canvas.shutdown();
			canvas = null;
			display = null;
		}

		vservMidlet = this;
		// A repeated destroyApp returns here, after the canvas teardown, so the exit ad manager is
		// created only once.
		if (isEndInstanceRunning)
			return;

		isEndInstanceRunning = true;

		// A fresh table with the same keys as in startApp, differing only in the end template.
		configHashTable = new Hashtable();
		configHashTable.put("staticAdOnlyOnFailure", "false");
		configHashTable.put("zoneId", "YOUR_ZONE_ID");
		configHashTable.put("viewMandatory", "true");
		configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
		configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
		configHashTable.put("staticAdPosition", "0");
		configHashTable.put("staticAdTemplate", "staticAd_end.txt");
		configHashTable.put("showAds", "true");

		// show the exit ad
		(new VservManager(vservMidlet, configHashTable)).showAtEnd();
	}

	/**
	 * Exit, Menu and Back all map to code 2 and Select maps to code 1; any other command is
	 * ignored.
	 */
	public void commandAction(Command command, Displayable displayable) {
		if (command == exitCommand) {
			handleInput(2);
		} else if (command == selectCommand) {
			handleInput(1);
		} else if (command == menuCommand || command == backCommand) {
			handleInput(2);
		}

	}

	/**
	 * Key 1 means select, 2 means exit, menu or back; both paths clear KEY_FIRE and KEY_FIRE2 before
	 * changing KEY_SELECT.
	 */
	private void handleInput(int key) {
		// While paused, select and exit write different KEY_SELECT values (5 and 6) and leave quit
		// alone.
		if (canvas.paused) {
			if (key == 1) {
				canvas.KEY_FIRE = 0;
				canvas.KEY_FIRE2 = 0;
				canvas.KEY_SELECT = 5;
			}
			else {
				canvas.KEY_FIRE2 = 0;
				canvas.KEY_FIRE = 0;
				canvas.KEY_SELECT = 6;
			}
		} else if (key == 1) {
			canvas.KEY_FIRE = 0;
			canvas.KEY_FIRE2 = 0;
			canvas.KEY_SELECT = 1;
		} else if (canvas.loaded) {
			canvas.KEY_FIRE2 = 0;
			canvas.KEY_FIRE = 0;
			canvas.over = true;
			canvas.quit = true;
			canvas.paused = true;
		}

	}

	protected void pauseApp() {
		// Before the flag is set the ad manager owns the screen, so there is no game to pause.
		if (!VservManager.startMainApp)
			return;

		pauseMainApp();
	}

	/**
	 * Creates the commands, display, sound, text and canvas objects and registers this MIDlet as
	 * the canvas's command listener.
	 */
	public void constructorMainApp() {
		exitCommand = new Command("Exit", Command.HELP, 1);
		menuCommand = new Command("Menu", Command.HELP, 1);
		selectCommand = new Command("Select", Command.HELP, 1);
		backCommand = new Command("Back", Command.HELP, 1);

		display = Display.getDisplay(this);
		sounds = new SoundPlayer();
		texts = new GameText();
		canvas = new PlayCanvas(this);
		canvas.setCommandListener(this);

	} // end constructorMainApp()

	protected void startApp() throws MIDletStateChangeException {

		// Once the flag is set, every later startApp, such as a resume, only reshows the canvas.
		if (VservManager.startMainApp) {
			startMainApp();
			return;
		}

		if (isStartInstanceRunning)
			return;

		isStartInstanceRunning = true;

		configHashTable = new Hashtable();

		configHashTable.put("staticAdOnlyOnFailure", "false");
		configHashTable.put("staticAdTemplate", "staticAd_start.txt");
		configHashTable.put("zoneId", "YOUR_ZONE_ID");
		configHashTable.put("viewMandatory", "true");
		configHashTable.put("staticAdPosition", "0");
		configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
		configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
		configHashTable.put("showAds", "true");

		// show the start ad
		(new VservManager(this, configHashTable)).showAtStart();

	} // end startApp()

} // end AbsPingPong
