import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Stand-in for the VServ ad SDK, which is not available here. It shows no ad: it only hands over
 * to the app as the SDK does once its start ad or exit ad is done.
 */
public class VservManager {
	public static boolean startMainApp = false;

	private MIDlet midlet;

	public VservManager(MIDlet midlet, Hashtable config) {
		this.midlet = midlet;
	}

	public void showAtStart() {
		startMainApp = true;
		AbsPingPong app = (AbsPingPong) midlet;
		app.constructorMainApp();
		try {
			app.startMainApp();
		} catch (MIDletStateChangeException e) {
		}
	}

	public void showAtEnd() {
		midlet.notifyDestroyed();
	}
}
