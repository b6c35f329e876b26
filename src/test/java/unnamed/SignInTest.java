package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

import BrineVan.AppContext;

/** The QQ sign-in's error path: with the platform stand-in down the game does not start. */
public class SignInTest extends GameHarness {

	@Test
	public void unreachableSignInServerIsReportedAndGameDoesNotStart() throws Exception {
		startServers(false);
		launch();
		assertTrue(waitFor(() -> AppContext.display != null && current() instanceof Alert, 10000));
		assertTrue(((Alert) current()).getString().indexOf("127.0.0.1") >= 0);
		Thread.sleep(1000);
		assertFalse(AppContext.gameReady);
		assertNull(GameController.display);
	}
}
