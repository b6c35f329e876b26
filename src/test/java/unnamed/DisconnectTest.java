package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/** With no reply from the game server the "您已掉线" box comes, and confirming it exits. */
public class DisconnectTest extends GameHarness {

	@BeforeClass
	public static void begin() throws Exception {
		start();
	}

	@Test
	public void noReplyShowsOfflineBoxThatExits() throws Exception {
		game.destroy();
		game.waitFor();
		key(FIRE);
		assertTrue(waitFor(() -> current() instanceof Form, 5000));
		command("确定");
		assertTrue(waitFor(() -> Screen.layers[5] instanceof MessageBox
				&& ((MessageBox) Screen.layers[5]).lines[0].startsWith("您已掉线"), 20000));
		assertTrue(printed(() -> key(FIRE), "notifyDestroyed").contains("notifyDestroyed"));
	}
}
