package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Walk the map; a blocked tile stops the hero; the exit tile loads the other map. */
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
		int width = GameController.mapScene.mapWidth, height = GameController.mapScene.mapHeight;
		walk(DOWN, height - 2 - y);
		assertEquals(height - 2, hero.tileY);
		walk(RIGHT, width - 2 - x + 1); // the last step runs into the wall at the map's edge
		assertEquals(width - 2, hero.tileX);
		assertTrue(GameController.actors.size() > 0);
		walk(LEFT, width - 2 - x);
		// a tap on the wall tile left of the hero walks him to a free tile beside it
		walk(LEFT, x - 1);
		walk(UP, 6);
		int row = hero.tileY;
		tap(GameController.heroScreenX - GameController.mapScene.tileWidth, GameController.heroScreenY);
		assertTrue(waitFor(() -> hero.tileY != row && hero.moveMode == 0, 3000));
		walk(RIGHT, x - hero.tileX);
		walk(UP, hero.tileY);
		key(FIRE); // the exit script's line
		assertTrue(waitFor(() -> hero.mapNumber != map && GameController.mapScene.mapWidth > 0, 8000));
	}

	/** A strip frame whose sprite id carries transform 4 (top bit set) is read and drawn. */
	@Test
	public void mirroredStripFrame() throws Exception {
		int id = MapScene.spriteIds[0] | 0x8000;
		MapScene.spriteCache = new Image[MapScene.spriteIds.length][8]; // as while a map loads
		FrameStrip strip = new FrameStrip();
		strip.readFrom(new DataInputStream(new ByteArrayInputStream(new byte[] { 0, 1, (byte) (id >> 8), (byte) id, 127, 127 })));
		MapScene.spriteCache = null;
		assertEquals(4, strip.transforms[0]);
		strip.draw(Image.createImage(40, 40).getGraphics(), (short) 20, (short) 20);
	}
}
