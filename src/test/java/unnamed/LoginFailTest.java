package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** J4's failures: a server that refuses the login, and one that does not answer. */
public class LoginFailTest extends GameHarness {

	@BeforeClass
	public static void begin() throws Exception {
		start();
	}

	@AfterClass
	public static void end() {
		stop();
	}

	@Test
	public void refusalShowsMenu7728WhoseRowsExit() throws Exception {
		key(FIRE);
		assertTrue(waitFor(() -> current() instanceof Form, 5000));
		((ChoiceGroup) ((Form) current()).get(0)).setSelectedIndex(0, true); // 东方之珠, closed
		command("确定");
		assertTrue(waitFor(() -> menu(4) != null && menu(4).dataId == 7728, 10000));
		assertEquals("官网下载", label(menu(4), 0).trim());
		PrintStream out = System.out;
		ByteArrayOutputStream seen = new ByteArrayOutputStream();
		System.setOut(new PrintStream(seen, true, "UTF-8"));
		try {
			key(FIRE);
			assertTrue(waitFor(() -> seen.toString("UTF-8").contains("notifyDestroyed"), 3000));
			assertTrue(seen.toString("UTF-8").contains("handle the following URL"));
		} finally {
			System.setOut(out);
		}
	}
}
