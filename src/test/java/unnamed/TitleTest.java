/*
 * Starts the game once and drives the title menu by keys. The tests run in name order because b_
 * relies on a_ leaving the selection on row 1.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start, help, official site and exit, from the title menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest extends GameHarness {

	@BeforeClass
	public static void begin() throws Exception {
		start();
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
		key(FIRE); // 游戏帮助, chosen in the test before
		assertTrue(waitFor(() -> Screen.layers[4] instanceof MessageBox, 3000));
		assertTrue(((MessageBox) Screen.layers[4]).lines[0].startsWith("游戏简介"));
		key(BACK);
		// BACK closes the help box and restores the title menu, whose data id is 13568.
		assertTrue(waitFor(() -> menu(4) != null && menu(4).dataId == 13568, 3000));

		key(DOWN);
		// The official-site row asks the platform to open a URL, which is seen only in printed
		// output.
		assertTrue(printed(() -> key(FIRE), "handle the following URL").contains("handle the following URL: http://"));
		key(DOWN);
		// The exit row ends the MIDlet, which shows up as a printed notifyDestroyed.
		assertTrue(printed(() -> key(FIRE), "notifyDestroyed").contains("notifyDestroyed"));
	}
}
