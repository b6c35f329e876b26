package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J1 start, J2 help, J3 official site and J23 exit, from the title menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest extends GameHarness {

	@BeforeClass
	public static void begin() throws Exception {
		start();
	}

	@AfterClass
	public static void end() {
		stop();
	}

	@Test
	public void a_startShowsTitleMenuAfterSignIn() throws Exception {
		assertNotNull(GameMidlet.getQQId());
		assertNotNull(GameMidlet.getSID());
		assertTrue(Screen.layers[3] instanceof BattleScreen);
		Menu title = menu(4);
		assertEquals(4, title.items.size());
		String[] rows = { "登录游戏", "游戏帮助", "游戏官网", "退出游戏" };
		for (int i = 0; i < 4; i++) {
			assertEquals(rows[i], label(title, i).trim());
		}
		key(DOWN);
		assertEquals(1, title.selected);
	}

	@Test
	public void b_helpOfficialSiteAndExit() throws Exception {
		Menu title = menu(4);
		title.selected = 1;
		key(FIRE);
		assertTrue(waitFor(() -> Screen.layers[4] instanceof MessageBox, 3000));
		assertTrue(((MessageBox) Screen.layers[4]).lines[0].startsWith("游戏简介"));
		key(BACK);
		assertTrue(waitFor(() -> menu(4) != null && menu(4).dataId == 13568, 3000));

		PrintStream out = System.out;
		ByteArrayOutputStream seen = new ByteArrayOutputStream();
		System.setOut(new PrintStream(seen, true, "UTF-8"));
		try {
			menu(4).selected = 2;
			key(FIRE);
			assertTrue(waitFor(() -> seen.toString("UTF-8").contains("handle the following URL: http://"), 3000));
			menu(4).selected = 3;
			key(FIRE);
			assertTrue(waitFor(() -> seen.toString("UTF-8").contains("notifyDestroyed"), 3000));
		} finally {
			System.setOut(out);
		}
	}
}
