/*
 * Holds process-wide static state for the MIDlet: the display, lifecycle flags, and one instance
 * each of the session, verify, login and server-list helpers, all created together by initialize.
 * These fields start null, so initialize must run before they are read; onDisplayChanged does
 * nothing until then. parseId turns a numeric string into an id and maps anything short, small or
 * unparsable to 0.
 */
package BrineVan;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class AppContext {
	public static MIDlet midlet = null;
	public static Display display = null;
	public static Displayable currentDisplayable = null;
    public static boolean suspended = false;
	public static boolean gameReady = false;
	public static String cachedValue = null;
	public static int statusCode = -1;
	public static int lastCode = -1;
	public static SessionHandler sessionHandler = null;
	public static VerifyController verifyController = null;
	public static LoginClient loginClient = null;
	public static ServerListManager serverListManager = null;

	/**
	 * Binds the MIDlet and its Display, then replaces every helper with a new instance; a second
	 * call drops the earlier helpers.
	 */
	public static void initialize(MIDlet ms) {
		midlet = ms;
		display = Display.getDisplay(midlet);
		sessionHandler = new SessionHandler();
		verifyController = new VerifyController();
		loginClient = new LoginClient();
		serverListManager = new ServerListManager();
	}

	/**
	 * Both parameters are ignored; each call restarts the verify controller's timer and then
	 * resets its state, in that order.
	 */
	public static void onDisplayChanged(Displayable oldd, Displayable currentd) {
		if (verifyController == null)
			return;
		verifyController.startTimer();
		verifyController.resetState();
	}

	/**
	 * Accepts only strings of at least five characters whose value is at least 10001: "10001"
	 * gives 10001, while "09999" gives 0 because its value is 9999. A null or non-numeric string
	 * throws inside the try, is logged, and yields 0.
	 */
	public static int parseId(String str) {
		try {
			if (str.length() >= 5 && Integer.parseInt(str) >= 10001)
				return Integer.parseInt(str);
			else
				return 0;
		} catch (Exception ex) {
			ErrorLogger.logError(ex);
			return 0;
		}
	}
}
