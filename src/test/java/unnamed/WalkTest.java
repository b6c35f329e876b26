package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** J5: walk the map; a blocked tile stops the hero; the exit tile loads the other map. */
public class WalkTest extends GameHarness {

	@BeforeClass
	public static void begin() throws Exception {
		enterWorld();
	}

	static void walk(int code, int steps) throws Exception {
		for (int i = 0; i < steps; i++) {
			key(code);
		}
	}

	@Test
	public void walkBlockedTileAndExit() throws Exception {
		FrameTicker hero = GameController.player;
		int x = hero.tileX, y = hero.tileY, map = hero.mapNumber;
		int width = GameController.imageLoader.mapWidth, height = GameController.imageLoader.mapHeight;
		walk(DOWN, height - 2 - y);
		assertEquals(height - 2, hero.tileY);
		walk(RIGHT, width - 2 - x + 1); // the last step runs into the wall at the map's edge
		assertEquals(width - 2, hero.tileX);
		assertTrue(GameController.actors.size() > 0);
		walk(LEFT, width - 2 - x);
		walk(UP, height - 2);
		key(FIRE); // the exit script's line
		assertTrue(waitFor(() -> hero.mapNumber != map && GameController.imageLoader.mapWidth > 0, 8000));
	}
}
