/*
 * Drives the title screen into a refused login: the first server row is chosen on the login form,
 * the refusal must bring up menu 7728, and FIRE on its first row must print a URL hand-off
 * followed by notifyDestroyed.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/** The login's failures: a server that refuses the login, and one that does not answer. */
public class LoginFailTest extends GameHarness {

	@BeforeClass
	public static void begin() throws Exception {
		start();
	}

	@Test
	public void refusalShowsMenu7728WhoseRowsExit() throws Exception {
		key(FIRE);
		assertTrue(waitFor(() -> current() instanceof Form, 5000));
		((ChoiceGroup) ((Form) current()).get(0)).setSelectedIndex(0, true); // 东方之珠, closed
		command("确定");
		assertTrue(waitFor(() -> menu(4) != null && menu(4).dataId == 7728, 10000));
		assertEquals("官网下载", label(menu(4), 0).trim());
		// printed swaps System.out while FIRE is pressed and waits up to three seconds for
		// notifyDestroyed.
		String seen = printed(() -> key(FIRE), "notifyDestroyed");
		assertTrue(seen.contains("handle the following URL"));
		assertTrue(seen.contains("notifyDestroyed"));
	}
}
