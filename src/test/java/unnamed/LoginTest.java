package unnamed;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** J4: log in from the title and enter the world. */
public class LoginTest extends GameHarness {

	@BeforeClass
	public static void begin() throws Exception {
		start();
	}

	@AfterClass
	public static void end() {
		stop();
	}

	@Test
	public void loginShowsMapHeroAndNotices() throws Exception {
		login();
		FrameTicker hero = GameController.player;
		assertTrue(hero.mapNumber != 0);
		assertEquals(GameMidlet.getQQId(), hero.userName);
		assertTrue(GameController.imageLoader.mapWidth > 0);
		assertTrue(waitFor(() -> menu(1) != null && menu(1).dataId == 7698, 3000));
	}
}
