/*
 * Loads a map from streams, draws it into an offscreen buffer that scrolls as the player moves,
 * moves random wanderers, and runs small byte-coded scripts when the player stands next to a
 * tagged tile. loadMapTiles, loadSprites and loadMapHeader fill the tile, sprite, variable and
 * script tables. loadMapHeader resolves enemy sprites through getSpriteImage, so the sprite tables
 * should be loaded before it. Each frame renderScene positions the camera and calls drawTiles,
 * either for the whole buffer or for the strip a scroll uncovered. updateTriggers calls
 * findNearbyTrigger and then runScript, and endAction applies the result of script opcode 0x30.
 * Almost all of these steps share static state: the script cursor (scriptIndex, scriptPos,
 * scriptRunning), the trigger cell, occupancyGrid and the sprite arrays.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * 场景/地图引擎：地图绘制、精灵资源加载与剧情脚本执行。
 */
public final class MapScene {

	// 行走动画的帧序表，每三行一组
	public static byte[][] frameIndexTable = {
			{0, 1, 3, 4, 6, 7, 8, 9, 10, 10, 11, 12, 13},
			{0, 1, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 13},
			{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13},
			{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14},
			{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 14, 14},
			{0, 1, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 14},
			{0, 1, 1, 2, 2, 5, 5, 6, 6, 6, 6, 6},
			{0, 1, 2, 3, 5, 6, 6, 7, 8, 9, 10, 11},
			{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}
	};

	// 行走图的调色板数据（每两个字节一种颜色）
	public static byte[][] spriteData = {
			{7, -32, 8, -61, 16, -94, 41, 101, 3, 13, 11, 13, 36, 114, 77, -74, 110, 121, -114, -38, -89, 59, -65, 92, -41, -100, -9, -34},
			{7, -32, 106, -119, 90, -53, 41, 101, -32, -128, -23, 0, -7, -92, -6, -86, -5, -17, -4, -13, -3, -106, -2, 57, -2, -3, -1, -66},
			{7, -32, 8, -30, 16, -126, 41, 101, 3, 99, 3, -60, 21, 70, 62, 74, 94, -18, -121, 81, -97, 116, -73, -106, -33, -70, -9, -35},
			{7, -32, 41, 0, 24, 67, 41, 101, 106, 96, 114, -64, -68, 0, -3, 0, -3, -120, -2, 13, -2, 113, -2, -107, -2, -103, -1, -99},
			{7, -32, 48, 3, 48, 3, 41, 101, -91, 52, -91, 52, -75, -74, -58, 56, -50, -103, -34, -5, -33, 27, -58, 56, -17, -99, -9, -34},
			{7, -32, 90, -117, 82, -86, 41, 101, -95, -46, -95, -15, -62, -106, -37, 89, -28, 92, -19, 29, -11, -67, -10, 62, -18, -2, -9, -65},
			{7, -32, 24, 96, 24, -128, 41, 101, 49, 35, 49, 67, 82, 71, 115, 75, -108, 79, -83, 18, -59, -76, -50, 22, -26, -71, -1, -100},
			{7, -32, 0, -26, 0, -59, 41, 101, 2, -76, 2, -44, 44, 25, 77, 94, 125, -1, -98, 127, -74, -33, -57, 31, -33, 127, -9, -33},
			{7, -32, 16, -93, 16, -126, 41, 101, 81, -62, 106, -124, 106, -124, -60, -20, -60, -20, -84, 41, -84, 41, -34, 18, -34, 18, -9, -98},
			{7, -32, 8, -93, 16, -94, 41, 101, 99, 0, -116, 33, -116, 33, -26, -56, -26, -56, -50, 37, -50, 37, -1, -82, -1, -82, -1, 126},
			{7, -32, 24, -128, 41, 69, 91, 109, -101, 64, -52, 98, -27, 37, -11, -56, -2, 76, -124, -13, -2, -80, -1, 21, -1, -102, -49, 60, -1, -101},
			{7, -32, 32, 10, 41, 69, 91, 109, -118, -103, -85, -99, -68, -97, -51, 127, -43, -1, -124, -13, -34, 127, -17, 31, -9, -97, -49, 60, -9, -97},
			{7, -32, 48, 32, 41, 69, 91, 109, -7, -92, -5, 75, -4, 79, -3, 83, -3, -42, -124, -13, -2, 88, -2, -6, -1, -99, -49, 60, -1, -99},
			{7, -32, 16, -96, 41, 69, 91, 109, 123, -32, -99, 4, -75, -57, -50, 106, -34, -21, -124, -13, -25, 45, -9, -82, -1, -11, -49, 60, -1, -9},
			{7, -32, 16, -94, 41, 69, 91, 109, 107, -115, -108, -110, -83, 85, -66, 23, -50, 121, -124, -13, -42, -38, -25, 60, -9, -66, -49, 60, -9, -66},
			{7, -32, 0, -58, 41, 69, 91, 109, 44, 25, 77, 61, 117, -33, -106, 95, -82, -65, -124, -13, -66, -1, -41, 95, -17, -65, -49, 60, -17, -65},
			{7, -32, 1, 1, 41, 69, 91, 109, 44, -56, 77, -19, 102, -80, 127, 82, -113, -44, -124, -13, -89, -10, -57, -7, -25, -4, -49, 60, -25, -3},
			{7, -32, 8, -96, 41, 69, 91, 109, 107, -117, -116, -81, -91, 114, -66, 53, -58, -106, -124, -13, -42, -8, -33, 89, -17, -69, -49, 60, -17, -69},
			{7, -32, 24, -128, 41, 69, 91, 109, -109, 69, -76, 105, -51, 44, -27, -49, -18, 81, -124, -13, -2, -78, -1, 23, -1, -101, -49, 60, -1, -68},
			{7, -32, 25, -90, 3, 45, 72, 42, -95, 85, 28, 81, 53, 52, 36, -110, 69, 118, 77, -41, -25, 28, -59, -107},
			{7, -32, 41, 101, 19, 119, 80, -32, -86, -92, 69, 62, 93, 93, 93, 93, -66, -1, -114, 95, -25, 91, -74, 21},
			{7, -32, 41, 101, -118, -96, 57, -61, 36, -11, -68, 38, -35, 9, -85, -92, -2, -77, -35, 9, -33, 60, -75, 87},
			{7, -32, 41, -125, 58, -95, 80, -64, -86, 68, 91, -59, 124, -87, 99, -26, -123, 10, -123, 10, -25, 91, -74, 21},
			{7, -32, 49, 67, 106, 0, 72, 42, -95, 85, -93, 0, -53, -64, -93, 0, -36, 32, -36, 32, -25, 28, -59, -107},
			{7, -32, 49, -122, 90, -53, 80, -32, -86, -92, -116, -111, -75, -107, 115, -114, -42, -38, -75, -107, -42, -38, -75, -107},
			{7, -32, 41, 101, 105, 117, 2, 10, 42, -13, -85, -99, -60, -3, -110, -37, -34, -35, -60, -3, -34, -35, -91, 55},
			{7, -32, 41, 101, -48, -64, 2, -95, 37, -123, -7, 99, -6, -88, -48, -64, -5, 10, -5, -84, -33, 92, -91, -73},
			{7, -32, 41, 101, 4, -28, 25, -29, -120, 105, 54, 106, 87, 110, 4, -28, -89, -74, 87, 110, -25, 60, -67, 52},
			{7, -32, 41, 101, 115, 0, 42, 0, 37, -123, -84, -64, -75, 70, -75, 70, -25, -64, -75, 70, -33, 92, -91, -73}
	};

	/**
	 * Pixel size of one map cell; every tile position, sprite offset and camera calculation in
	 * this class multiplies grid coordinates by these two values.
	 */
	public byte tileWidth = 16;
	public byte tileHeight = 12;

	public String mapName;
	public byte mapWidth;
	public byte mapHeight;
	/**
	 * Tile definitions indexed by the bytes of tileGrid; bit 64 of a tile's flags marks it as
	 * blocked for wanderers and spawn points, and opcode 0x36 toggles that bit.
	 */
	public FrameStrip[] tiles;
	/**
	 * Indexed [x][y], while loadMapTiles reads the stream row by row.
	 */
	public byte[][] tileGrid;

	/**
	 * Two offscreen buffers, each one screen plus two tiles wider and taller; renderScene swaps
	 * them when scrolling, and graphics draws into whichever is drawImage at the time.
	 */
	public static Image drawImage;
	public static Image bgImage;
	public static Graphics graphics;
	/**
	 * Forces a full redraw and an actor snap on the next renderScene; endAction sets it after
	 * moving the player.
	 */
	public boolean needsRebuild = true;
	/**
	 * Pixel shift between the clamped camera centers of the previous and current tile, set during
	 * a moving frame; both zero means the camera is pinned at a map edge.
	 */
	public static int scrollDx;
	public static int scrollDy;
	public static Image[] wandererFrames;
	public static byte[][] wandererSpriteData;
	public static Image[] markerImages = new Image[3];
	/**
	 * One packed int per wanderer: direction in bits 16-17, x in bits 8-15, y in bits 0-7; e.g.
	 * direction 2 at (12,7) is 0x20C07.
	 */
	public static int[] wanderers;
	/**
	 * Rebuilt on each mode-2 drawTiles pass: the low 6 bits hold a wanderer slot plus one (0 means
	 * none), and bit 0x40 marks a cell holding at least one actor.
	 */
	public static byte[][] occupancyGrid;
	/**
	 * The first index is a player class or an actor mask's low nibble; the second is direction
	 * times three plus an animation frame.
	 */
	public static Image[][] actorImages = new Image[6][12];
	public static int[] nameColors = {16494428, 16711680, 16711935, 9418396, 13561765, 4810852};

	public int mapId;
	public int backgroundColor;
	/**
	 * Packed exit cell with x in bits 8-15 and y in bits 0-7, matched by findNearbyTrigger;
	 * loadMapHeader copies the top two bytes into exitScript.
	 */
	public int exitPosition;

	public Equipment[] items;
	public String[] enemyNames;
	public byte[][] headerBytes;
	public int[][] headerInts;
	public short[][] headerShorts;
	public Image[][] enemySprites;

	/**
	 * Indexed [script][instruction][bytes]; the first byte of each instruction is the opcode
	 * runScript switches on, and slot 0 is filled with exitScript on demand.
	 */
	public byte[][][] scripts;
	/**
	 * Map variables indexed from 0; a tile tag t uses variable t-1, and the value 10 disables that
	 * tag's trigger and clears the tile's blocking bit.
	 */
	public short[] variables;
	public String[] variableStrings;

	public static byte[][] spriteBytes; // 精灵资源的原始数据
	public static short[] spriteIds;
	/**
	 * Eight variant slots per sprite, selected by the top three bits of the id passed to
	 * getSpriteImage.
	 */
	public static Image[][] spriteCache; // 每个精灵最多 8 个变体

	/**
	 * Current script and instruction; runScript moves scriptPos by the relative offsets the
	 * instructions carry.
	 */
	public static byte scriptIndex;
	public static int scriptPos;
	public static byte triggerX;
	public static byte triggerY;

	/**
	 * Holds 1 while runScript keeps executing and 2 after an instruction opened a dialog, menu or
	 * battle. It is 0 once the script ends, sends a request or opens the input form.
	 */
	public static byte scriptRunning = 0;
	/**
	 * Sent by the request opcode 0x31; cleared by opcode 0x1C and whenever updateTriggers starts a
	 * new script.
	 */
	public static long pendingValue;
	/**
	 * Branch offsets of the last conditional. They are reset at each loop pass, but opcode 0x25
	 * leaves them set, because scriptRunning 2 ends the loop before the next reset.
	 */
	public static byte skipIfTrue;
	public static byte skipIfFalse;

	/**
	 * Player position and facing read by opcode 0x30 and applied by endAction.
	 */
	public byte startX;
	public byte startY;
	public byte startDir;

	/**
	 * Action code from opcode 0x30. Code 18 keeps the script running and skips the server notice
	 * in endAction.
	 */
	public static short actionId;
	/**
	 * Put into scripts[0] when the player faces the exit cell. loadMapHeader overwrites bytes 1
	 * and 2 of the second instruction, which opcode 0x31 reads as the high half of its int
	 * operand.
	 */
	public static byte[][] exitScript = {{(byte) 0x20, (byte) 0x00, (byte) 0x0A, (byte) 0xE5, (byte) 0x91, (byte) 0xBC, (byte) 0xE5, (byte) 0x91, (byte) 0xBC, (byte) 0xE5, (byte) 0x91, (byte) 0x80, (byte) 0x7E}, {(byte) 0x31, (byte) 0x20, (byte) 0x04, (byte) 0x70, (byte) 0x04}};

	/**
	 * Places wanderers on random unblocked cells at least five cells from every border. A negative
	 * argument reallocates all eight slots and the occupancy grid; otherwise only the given slot
	 * is placed again.
	 */
	public final void spawnWanderers(byte from) { // 最多生成8个小怪
		byte rx;
		byte ry;
		int t;
		int dir;

		byte min = from;
		byte max = (byte) (from + 1);
		if (from < 0) {
			min = 0;
			max = 8;
			wanderers = new int[8];
			occupancyGrid = new byte[mapWidth][mapHeight];
		}

		for (byte k = min; k < max; k++) {
			do {
				// The low byte of the random value picks the column and the next bits pick the
				// row; e.g. mapWidth 40 and low byte 200 give 200 % 30 + 5 = 25.
				t = BattleScreen.nextRandom(-2147483647);
				rx = (byte) ((t & 0xFF) % (mapWidth - 10) + 5);
				ry = (byte) ((t >> 8) % (mapHeight - 10) + 5);
			} while ((tiles[tileGrid[rx][ry]].flags & 64) != 0);

			dir = (byte) (t % 4);
			wanderers[k] = (dir << 16) + (rx << 8) + ry;
		}
	}

	/**
	 * Positions the camera and updates the offscreen buffer. It redraws everything when
	 * needsRebuild is set, and shifts the old buffer by the scroll amount on a moveMode 2 frame.
	 * On moveMode 1 it redraws the one-tile strip the shift uncovered.
	 */
	public final void renderScene() {
		int spaceRight;
		int spaceBelow;
		int halfWidth;
		int tileCenterX;
		int dir = GameController.player.facing;
		int halfHeight;
		int tileBottomY;

		if (needsRebuild || GameController.player.moveMode == 2) {
			// Row 0 is the camera center for the previous tile and row 1 for the current tile;
			// heroScreenX/Y end up with the current tile's values because it is computed last.
			int[][] viewCenters = new int[2][2];
			for (short i = 0; i < 2; i++) {
				byte col = (byte) (i * GameController.player.tileX + (1 - i) * GameController.prevTileX);
				byte row = (byte) (i * GameController.player.tileY + (1 - i) * GameController.prevTileY);
				// Center of the column in map pixels; near the left or right map edge the camera
				// stops at that edge and the hero moves off screen center instead. E.g. tileWidth
				// 16, screenWidth 176, col 2: the center is 40 < 88, so the view center stays 88
				// and the hero is drawn at x 40.
				tileCenterX = (2 * col + 1) * tileWidth / 2;
				halfWidth = GameController.screenWidth / 2;
				spaceRight = (2 * mapWidth - 2 * col - 1) * tileWidth / 2;
				// Rows use the tile's bottom edge rather than its center, which matches the
				// bottom-anchored drawing in drawTiles.
				tileBottomY = (row + 1) * tileHeight;
				halfHeight = GameController.screenHeight / 2;
				spaceBelow = (mapHeight - row - 1) * tileHeight;
				viewCenters[i][0] = tileCenterX;
				viewCenters[i][1] = tileBottomY;
				GameController.heroScreenX = (short) halfWidth;
				GameController.heroScreenY = (short) halfHeight;
				if (tileCenterX < halfWidth) {
					viewCenters[i][0] = halfWidth;
					GameController.heroScreenX = (short) tileCenterX;
				} else if (spaceRight < halfWidth) {
					viewCenters[i][0] = mapWidth * tileWidth - halfWidth;
					GameController.heroScreenX = (short) (GameController.screenWidth - spaceRight);
				}
				if (tileBottomY < halfHeight) {
					viewCenters[i][1] = halfHeight;
					GameController.heroScreenY = (short) tileBottomY;
				} else if (spaceBelow < halfHeight) {
					viewCenters[i][1] = mapHeight * tileHeight - halfHeight;
					GameController.heroScreenY = (short) (GameController.screenHeight - spaceBelow - GameController.screenHeight % 2);
				}
			}

			if (needsRebuild) {
				needsRebuild = false;
				for (short j = 0; j < (short) GameController.actors.size(); j++) {
					long packed;
					PathSearch c1;
					// Actors with 0xFF in bits 16-23 of route are removed, and j steps back so the
					// element that slides into slot j is not skipped.
					if (((packed = (c1 = (PathSearch) GameController.actors.elementAt(j)).route) & 0x00FF0000L) == 0x00FF0000L) {
						GameController.actors.removeElementAt(j);
						j--;
					} else {
						// 低16位换成目标位置
						c1.route = (packed & ~0xFFFFL) | ((packed >>> 16) & 0xFFFFL);
						c1.path = null;
					}
				}
				// Created once and reused for later maps; the extra tile on each side holds the
				// strips that scrolling brings into view.
				if (drawImage == null) {
					drawImage = Image.createImage(GameController.screenWidth + tileWidth * 2, GameController.screenHeight + tileHeight * 2);
					bgImage = Image.createImage(GameController.screenWidth + tileWidth * 2, GameController.screenHeight + tileHeight * 2);
					graphics = drawImage.getGraphics();
				}
				// A background color of 0 or less leaves the previous buffer contents under the
				// tiles.
				if (backgroundColor > 0) {
					graphics.setColor(backgroundColor);
					graphics.fillRect(0, 0, drawImage.getWidth(), drawImage.getHeight());
				}
				// Passes the hero's pixel position inside the buffer; it is offset by one tile
				// because the buffer starts one tile left of and above the screen.
				drawTiles(graphics, GameController.player.tileX, GameController.player.tileY, (short) (GameController.heroScreenX + tileWidth), (short) (GameController.heroScreenY + tileHeight), (short) 0, (short) drawImage.getWidth(), (short) 0, (short) drawImage.getHeight());
			} else {
				scrollDx = viewCenters[1][0] - viewCenters[0][0];
				scrollDy = viewCenters[1][1] - viewCenters[0][1];
				int absDx = Math.abs(scrollDx);
				int absDy = Math.abs(scrollDy);
				Image i = drawImage;
				graphics = bgImage.getGraphics();
				// Copies the old frame into the other buffer, shifted up for facing 0, right for
				// 1, down for 2 and left for 3. The buffers are then swapped, so graphics now
				// draws into the new drawImage.
				graphics.drawImage(i, -absDx * (dir / 3) + absDx * ((dir + dir / 3) % 2), -absDy * ((3 - dir) / 3) + absDy * (dir % 3 / 2), 0);
				drawImage = bgImage;
				bgImage = i;
			}
		} else if (GameController.player.moveMode == 1) {
			// Redraws only the one-tile strip the shift uncovered: the bottom row for facing 0,
			// the left column for 1, the top row for 2 and the right column for 3.
			drawTiles(graphics, GameController.player.tileX, GameController.player.tileY, (short) (GameController.heroScreenX + tileWidth), (short) (GameController.heroScreenY + tileHeight), (short) ((drawImage.getWidth() - tileWidth) * (dir / 3)), (short) (drawImage.getWidth() + (tileWidth - drawImage.getWidth()) * ((dir + dir / 3) % 2)), (short) ((drawImage.getHeight() - tileHeight) * ((3 - dir) / 3)), (short) (drawImage.getHeight() + (tileHeight - drawImage.getHeight()) * ((1 + (dir / 2) - dir % 2) / 2)));
			// When the camera did not move and elapsed is below -10, it sleeps for 70% of that
			// margin; e.g. elapsed -20 gives a 14 ms sleep.
			if (scrollDx == 0 && scrollDy == 0 && FrameTicker.elapsed < -10L) {
				try {
					Thread.sleep(-FrameTicker.elapsed * 70L / 100L);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// drawTiles leaves a strip clip set; this restores the whole buffer for later drawing.
		graphics.setClip(0, 0, drawImage.getWidth(), drawImage.getHeight());
	}

	/**
	 * Draws each tile in the clip rectangle, row by row from top to bottom, so lower rows cover
	 * higher ones; (cx,cy) is where the player's tile sits. In sprite mode 2 it first steps the
	 * wanderers and rebuilds occupancyGrid. It then draws wanderers, actors and the player right
	 * after their own tile.
	 */
	public final void drawTiles(Graphics g, byte x, byte y, short cx, short cy, short left, short right, short top, short bottom) {
		int actorCount = 0;
		if (FrameStrip.mode == 2) {
			occupancyGrid = new byte[mapWidth][mapHeight];
			if (wanderers != null) {
				for (byte l1 = 0; l1 < wanderers.length; l1++) {
					int t = wanderers[l1];
					byte wx = (byte) ((t >> 8) & 0xFF);
					byte wy = (byte) (t & 0xFF);
					// Each wanderer acts every fourth frame, offset by its slot so they do not all
					// move on the same frame.
					if ((FrameTicker.frameCount + l1) % 4 == 0) {
						byte oldDir = (byte) ((t >> 16) & 0x3);
						byte dir = oldDir;
						// Direction is rerolled every 5, 7, 9 or 11 frames for directions 0 to 3.
						if ((FrameTicker.frameCount + l1) % (5 + dir * 2) == 0) {
							dir = (byte) BattleScreen.nextRandom(-4);
						}

						// Up to three directions are tried, turning to (dir+1)%4 when the next
						// cell is on the outer border or blocked. A wanderer whose direction
						// changed only turns on this tick and steps on a later one.
						for (byte attempt = 0; attempt < 3; attempt++) {
							byte tx = (byte) (wx + PathSearch.dx[dir]);
							byte ty = (byte) (wy + PathSearch.dy[dir]);
							if (tx < 1 || tx >= mapWidth - 1 || ty < 1 || ty >= mapHeight - 1 || (tiles[tileGrid[tx][ty]].flags & 64) != 0) {
								dir = (byte) ((dir + 1) % 4);
							} else {
								if (dir == oldDir) {
									wx = tx;
									wy = ty;
								}
								wanderers[l1] = (dir << 16) + (wx << 8) + wy;
								break;
							}
						}
					}
					// Slot plus one, so 0 means empty; a later wanderer on the same cell
					// overwrites an earlier one.
					occupancyGrid[wx][wy] = (byte) (l1 + 1);
				}
			}
			// Actors are marked and drawn only when bits 1-2 of optionBits are 0 or 1.
			if (((GameController.player.optionBits >> 1) & 0x3) < 2) {
				actorCount = GameController.actors.size();
				for (byte l1 = 0; l1 < actorCount; l1++) {
					PathSearch c1 = (PathSearch) GameController.actors.elementAt(l1);
					occupancyGrid[(int) ((c1.route >> 8) & 0xFF)][(int) (c1.route & 0xFF)] |= 64;
				}
			}
		}
		// Counts the columns from the player's tile to the clip's left edge, plus two spare; e.g.
		// cx 104, left 0 and tileWidth 16 give 8 columns and originX -24, so the scan starts at
		// x-8.
		byte dx = (byte) ((cx - left) / tileWidth + 2);
		short originX = (short) (cx - tileWidth * dx);
		x -= dx;
		// Rows get only one spare because tiles are anchored at their bottom edge.
		dx = (byte) ((cy - top) / tileHeight + 1);
		short originY = (short) (cy - tileHeight * dx);
		y -= dx;
		g.setClip(left, top, right - left, bottom - top);
		if (FrameStrip.mode == 1) {
			g.fillRect(left, top, right - left, bottom - top);
		}
		// Rows stop only once they lie well below the clip (20 px in mode 1, 60 in mode 2), so
		// tiles from lower rows that reach up into the clip are still drawn.
		for (byte k = 0; ; k++) {
			byte ty = (byte) (y + k);
			short py = (short) (originY + tileHeight * k);
			if (py - bottom > (FrameStrip.mode == 1 ? 20 : 60)) {
				return;
			}
			for (byte w = 0; ; w++) {
				byte tx = (byte) (x + w);
				short px = (short) (originX + tileWidth * w);
				if (px - right > tileWidth * 2) {
					break;
				}
				if (tx >= 0 && tx < mapWidth && ty >= 0 && ty < mapHeight) {
					FrameStrip tile = tiles[tileGrid[tx][ty]];
					// Skips tiles whose upper reach (py minus maxDescent) starts at or below the
					// clip bottom.
					if (py - tile.maxDescent < bottom) {
						tile.draw(g, px, py);
					}
					if (FrameStrip.mode == 2) {
						if (((GameController.player.optionBits >> 1) & 0x3) < 2 && (occupancyGrid[tx][ty] & 0x40) != 0) {
							for (byte l1 = 0; l1 < actorCount; l1++) {
								PathSearch c1 = (PathSearch) GameController.actors.elementAt(l1);
								// An actor's current cell is the low 16 bits of route (x<<8|y).
								if (((tx << 8) | ty) == (c1.route & 0xFFFF)) {
									short drawX = px;
									byte z = 0;
									byte dir = (byte) ((c1.mask >>> 5) & 0x3);
									short drawY = py;
									// Mask bit 16 marks a moving actor. It is drawn half a tile
									// back along its direction, with frame 1 or 2 switching every
									// two frames, and its id offsets it from other actors.
									if ((c1.mask & 16) != 0) {
										drawX = (short) (drawX - PathSearch.dx[dir] * tileWidth / 2);
										drawY = (short) (drawY - PathSearch.dy[dir] * tileHeight / 2);
										z = (byte) (1 + (c1.id + FrameTicker.frameCount / 2) % 2);
									}
									Image i = actorImages[c1.mask & 0xF][z + 3];
									// Directions 2 and 3 use transform 2, the MIDP mirror
									// transform.
									g.drawRegion(i, 0, 0, i.getWidth(), i.getHeight(), dir / 2 * 2, drawX, drawY, Graphics.BOTTOM | Graphics.HCENTER);
									if (((GameController.player.optionBits >> 1) & 0x3) == 0) {
										Menu.drawOutlinedText(g, c1.name, drawX, drawY - 30, 4473924, nameColors[c1.count & 1], (byte) (Graphics.BOTTOM | Graphics.HCENTER));
										// Names and labels appear only when bits 1-2 of optionBits
										// are 0; the label is tinted differently when count>>>16
										// is from 96 to 103.
										short q = (short) (c1.count >>> 16);
										int labelColor = 16776960;
										if (q >= 96 && q < 104) {
											labelColor = 7859967;
										}
										if (c1.label != null) {
											Menu.drawOutlinedText(g, c1.label, drawX, drawY - 28 - GameController.barHeight, 4473924, labelColor, (byte) (Graphics.BOTTOM | Graphics.HCENTER));
										}
									}
								}
							}
						}
						byte wanderer = (byte) ((occupancyGrid[tx][ty] & 0x3F) - 1);
						if (wanderer >= 0) {
							int t = wanderers[wanderer];
							// The walk step z of 0, 1, 2, 3 uses images 0, 1, 0, 2 and slides the
							// wanderer 0 to 3 quarter tiles along its direction.
							byte z = (byte) ((FrameTicker.frameCount + wanderer) % 4);
							Image i = wandererFrames[z % 2 + z / 3];
							byte dir = (byte) ((t >> 16) & 0x3);
							short wp = (short) ((FrameTicker.frameCount + wanderer) % 4);
							g.drawImage(i, px + wp * PathSearch.dx[dir] * tileWidth / 4, py + wp * PathSearch.dy[dir] * tileHeight / 4, Graphics.BOTTOM | Graphics.HCENTER);
						}
						if (tx == GameController.player.tileX && ty == GameController.player.tileY) {
							byte dir = GameController.player.facing;
							short drawX = px;
							short drawY = py;
							if (GameController.player.moveMode == 2) {
								drawX = (short) (drawX - PathSearch.dx[dir] * tileWidth / 2);
								drawY = (short) (drawY - PathSearch.dy[dir] * tileHeight / 2);
							}
							byte frame = 0;
							if (((GameController.player.optionBits >> 4) & 0x1) == 0) { // 标记位为0时绘制头顶标记
								// The marker cycles through frames 0-2 during the first 6 frames
								// of every 15 and shows frame 0 otherwise.
								byte markerFrame = (byte) ((FrameTicker.frameCount % 15) < 6 ? FrameTicker.frameCount % 3 : 0);
								g.drawImage(markerImages[markerFrame], drawX, drawY - 38, Graphics.BOTTOM | Graphics.HCENTER);
							}
							// While moving, the walk frame switches between 1 and 2 each time the
							// player is drawn; standing uses frame 0.
							if (GameController.player.moveMode == 2) {
								GameController.player.animToggle = (byte) ((GameController.player.animToggle + 1) % 2);
								frame = (byte) (1 + GameController.player.animToggle);
							}
							int transform = 0;
							// Facing 3 reuses the facing-1 images mirrored, so each class needs
							// only directions 0-2 (image indices 0-8).
							if (dir == 3) {
								dir = 1;
								transform = 2;
							}
							Image i = actorImages[GameController.player.playerClass][dir * 3 + frame];
							g.drawRegion(i, 0, 0, i.getWidth(), i.getHeight(), transform, drawX, drawY, Graphics.BOTTOM | Graphics.HCENTER);
						}
					}
				}
			}
		}
	}

	/**
	 * 读取地图头文件。
	 */
	public final void loadMapHeader(DataInputStream is) {
		// Reads, in order: exit cell, map id, background color, item definitions, enemy
		// definitions, map variables, scripts and entry script. An exception is printed and ends
		// loading, leaving the later fields from this call unset.
		try {
			exitPosition = is.readInt();
			mapId = is.readInt();
			backgroundColor = is.readInt();
			// The exit position's top two bytes become part of the exit request's int operand.
			exitScript[1][1] = (byte) (exitPosition >>> 24);
			exitScript[1][2] = (byte) (exitPosition >>> 16);

			byte count = is.readByte(); // 地图内的物品定义
			items = new Equipment[count];
			for (byte i = 0; i < count; i++) {
				items[i] = new Equipment(null);
				items[i].read(is);
			}

			count = is.readByte();
			enemyNames = new String[count];
			headerBytes = new byte[count][8];
			headerInts = new int[count][];
			headerShorts = new short[count][];
			enemySprites = new Image[count][];
			for (byte i = 0; i < count; i++) {
				enemyNames[i] = is.readUTF();
				byte j = 0;
				while (j < 8) {
					headerBytes[i][j] = is.readByte();
					j++;
				}
				// Header bytes 0 and 2 size each enemy's int block (plus 2), and bytes 1 and 4
				// size its short block (plus 4). The sprite ids are the shorts starting at index
				// 4, as many as byte 1 gives. They resolve through getSpriteImage, which returns
				// null until loadSprites has filled the sprite tables.
				headerInts[i] = new int[2 + headerBytes[i][0] + headerBytes[i][2]];
				for (byte k = 0; k < headerInts[i].length; k++) {
					headerInts[i][k] = is.readInt();
				}
				headerShorts[i] = new short[4 + headerBytes[i][1] + headerBytes[i][4]];
				for (byte k = 0; k < headerShorts[i].length; k++) {
					headerShorts[i][k] = is.readShort();
				}
				enemySprites[i] = new Image[4];
				for (byte k = 0; k < headerBytes[i][1]; k++) {
					enemySprites[i][k] = getSpriteImage(headerShorts[i][4 + k]);
				}
			}

			// 地图变量
			count = is.readByte();
			variables = new short[count];
			variableStrings = new String[count];
			for (byte v = 0; v < count; v++) {
				variables[v] = is.readShort();
				// A text is read only for positive initial values.
				if (variables[v] > 0) {
					variableStrings[v] = is.readUTF();
				}
			}

			// 剧情脚本，0号位保留给出口脚本
			byte scriptCount = is.readByte();
			scripts = new byte[scriptCount][][];
			// Slot 0 stays null here; findNearbyTrigger fills it with exitScript, and runScript
			// clears it when a script ends.
			for (byte scriptIndex = 1; scriptIndex < scriptCount; scriptIndex++) {
				scripts[scriptIndex] = new byte[is.readByte()][];
				for (byte scriptPos = 0; scriptPos < scripts[scriptIndex].length; scriptPos++) {
					scripts[scriptIndex][scriptPos] = new byte[is.readShort()];
					is.readFully(scripts[scriptIndex][scriptPos]);
				}
			}

			// The entry script is handed to GameController in the same length-prefixed instruction
			// format.
			byte[][] entry = new byte[is.readByte()][];
			for (byte i = 0; i < entry.length; i++) {
				entry[i] = new byte[is.readShort()];
				is.readFully(entry[i]);
			}
			GameController.entryScript = entry;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the map name, size, tile definitions and grid, then clears the sprite cache. It
	 * finally builds the three wanderer frame images from a palette row chosen by the player's map
	 * seed.
	 */
	public final void loadMapTiles(DataInputStream is) {
		try {
			mapName = is.readUTF();
			mapWidth = (byte) is.readUnsignedByte();
			mapHeight = (byte) is.readUnsignedByte();
			// 初始化地图块
			byte tileCount = is.readByte();
			tiles = new FrameStrip[tileCount];
			for (byte j = 0; j < tileCount; j++) {
				tiles[j] = new FrameStrip();
				tiles[j].readFrom(is);
			}
			// 初始化地图本身
			tileGrid = new byte[mapWidth][mapHeight];
			for (byte j = 0; j < mapHeight; j++) {
				for (byte i = 0; i < mapWidth; i++) {
					tileGrid[i][j] = is.readByte();
				}
			}
			// 初始化地图精灵缓存
			spriteCache = null;
			// 根据地图种子选择行走图调色板与帧序
			byte frame = 0;
			// spriteData has 29 rows, so a nonnegative seed picks rows 0-23. Rows 0-9 use
			// frame-order group 0 and rows 10-18 group 3; rows 19-23 use group 6 with seed % 6
			// added, reaching rows 19-28. E.g. seed 45: 45 % 24 = 21, group 6, row 21 + 3 = 24.
			byte mapSet = (byte) (GameController.player.mapSeed % (spriteData.length - 5));
			int groupBase = 0;
			if (mapSet <= 9) {
				groupBase = 0;
			} else if (mapSet <= 18) {
				groupBase = 3;
			} else {
				groupBase = 6;
				mapSet += GameController.player.mapSeed % 6;
			}
			while (frame < 3) {
				// Ids 144-152 with a non-null array make decodeAsset return the raw resource bytes
				// unconverted, so each frame starts from a packed template. wandererSpriteData
				// must already hold three slots.
				wandererSpriteData[frame] = decodeAsset(spriteData[mapSet], (short) (144 + groupBase + frame));
				frame++;
			}
			byte pos;
			wandererFrames = new Image[3];
			frame = 0;
			// Each frame-order entry picks one 2-byte color from the chosen spriteData row and
			// writes it over the template palette, which starts after the 2-byte length. E.g. pos
			// 6 and 7 read entry 3; if it holds 4, row bytes 8 and 9 go to template bytes 8 and 9.
			while (frame < 3) {
				pos = 0;
				// 按帧序表写入调色板
				while (pos < frameIndexTable[frame + groupBase].length * 2) {
					byte index = frameIndexTable[frame + groupBase][pos / 2];
					wandererSpriteData[frame][2 + pos] = spriteData[mapSet][index * 2 + pos % 2];
					pos++;
				}
				// The patched template is then decoded as ordinary packed data (id 0) into a PNG.
				byte[] imageData = decodeAsset(wandererSpriteData[frame], (short) 0);
				wandererFrames[frame] = Image.createImage(imageData, 0, imageData.length);
				frame++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读取地图精灵的全部资源数据。
	 */
	public final void loadSprites(DataInputStream is) {
		// Replaces the sprite tables, keeping the previous arrays for a reuse lookup. Type 0
		// reuses the previous map's bytes for the same id, -2 reuses them with a new palette, -1
		// loads a bundled resource and -3 loads one with a new palette. A positive code is the
		// length of data that follows inline.
		byte[] palette = null;
		short typeCode = 0;
		byte k = 0;
		short[] oldIds = spriteIds;
		byte[][] oldBytes = spriteBytes;

		try {
			byte spriteCount = is.readByte();
			spriteBytes = new byte[spriteCount][];
			spriteIds = new short[spriteCount];
			spriteCache = new Image[spriteCount][8];
			for (byte spriteIndex = 0; spriteIndex < spriteCount; spriteIndex++) {
				typeCode = is.readShort(); // 类型码
				short id = is.readShort();
				spriteIds[spriteIndex] = id;
				// -2、-3：附带替换用的调色板数据，查找时按低8位匹配
				if (typeCode == -2 || typeCode == -3) {
					palette = new byte[is.readShort()];
					is.read(palette);
					// Palette sprites are matched on their low 8 bits with 0x1000 set, while
					// spriteIds keeps the id as read, so getSpriteImage finds them by the original
					// id.
					id = (short) (0x1000 | id & 0x00FF);
				}
				if (typeCode == 0 || typeCode == -2) { // 沿用上一张地图已加载的数据
					k = 0;
					while (k < oldIds.length) {
						// Matches the exact id, or two palette-style ids (0x1000 and up) with the
						// same low byte; when nothing matches, the entry stays null.
						if (id == oldIds[k] || id >= 0x1000 && oldIds[k] >= 0x1000 && (id & 0x00FF) == (oldIds[k] & 0x00FF)) {
							spriteBytes[spriteIndex] = oldBytes[k];
							if (typeCode == -2) { // 复制后替换调色板
								// Copies the bytes so the palette overlay does not change the
								// previous map's array.
								spriteBytes[spriteIndex] = new byte[oldBytes[k].length];
								System.arraycopy(oldBytes[k], 0, spriteBytes[spriteIndex], 0, spriteBytes[spriteIndex].length);
								// The replacement palette overwrites bytes from offset 2, after
								// the 2-byte palette length that decodeAsset reads.
								System.arraycopy(palette, 0, spriteBytes[spriteIndex], 2, palette.length);
							}
							break;
						}
						k++;
					}
				} else if (typeCode == -1 || typeCode == -3) { // 从程序内资源文件读取
					// The resource name is the id's low 13 bits in hex; for -3 the id was already
					// rewritten, e.g. 0x0234 becomes 0x1034 and loads "/1034.m". A single read
					// into a 12000-byte buffer decides the stored length.
					DataInputStream src = new DataInputStream(getClass().getResourceAsStream("/" + Integer.toHexString(id & 0x1FFF) + ".m"));
					byte[] buffer = new byte[12000];
					short len = (short) src.read(buffer);
					spriteBytes[spriteIndex] = new byte[len];
					System.arraycopy(buffer, 0, spriteBytes[spriteIndex], 0, len);
					src.close();
					if (typeCode == -3) {
						System.arraycopy(palette, 0, spriteBytes[spriteIndex], 2, palette.length);
					}
				} else { // 数据直接跟在流中
					// A positive type code is the byte length of the inline data.
					spriteBytes[spriteIndex] = new byte[typeCode];
					is.readFully(spriteBytes[spriteIndex]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Finds a sprite by the low 13 bits of id and returns the image for its variant (bits 13-15);
	 * e.g. 0x4005 is sprite 5, variant 2. A missing variant reuses variant 0's image when present,
	 * otherwise it decodes its own copy without filling slot 0. Returns null when no id matches.
	 */
	public static Image getSpriteImage(short id) {
		try {
			byte[] resdat;
			for (byte j = 0; j < spriteIds.length; j++) {
				if (spriteIds[j] == (id & 0x1FFF)) {
					short variant = (short) ((id >>> 13) & 0x7);
					if (spriteCache[j][variant] == null) {
						Image img;
						if ((img = spriteCache[j][0]) == null) {
							img = Image.createImage(resdat = decodeAsset(spriteBytes[j], (short) 0), 0, resdat.length);
						}
						spriteCache[j][variant] = img;
					}
					return spriteCache[j][variant];
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 按编号读取程序内的资源图片。
	 */
	public static Image loadImageById(short id) {
		// A null array makes decodeAsset open the bundled resource for the id and convert it; a
		// failure prints the id in hex and returns null.
		try {
			byte[] resdat;
			return Image.createImage(resdat = decodeAsset(null, id), 0, resdat.length);
		} catch (Exception e) {
			System.out.println("getImage err: image id ==" + Integer.toHexString(id));
			e.printStackTrace();
			return null;
		}
	}

	public static Image readImage(DataInputStream is) {
		try {
			// Reads a length-prefixed packed image from the stream with a single read call and
			// converts it to PNG.
			byte[] data = new byte[is.readShort()];
			is.read(data);
			byte[] resdat = null;
			return Image.createImage(resdat = decodeAsset(data, (short) 0), 0, resdat.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 执行地图触发器判断。
	 */
	public final void updateTriggers() {
		// Ends the current trigger once the player is more than one cell from it on either axis,
		// hiding the dialog layer with Screen.redraw off during the hide.
		if (triggerX >= 0) {
			short cdx = (short) (GameController.player.tileX - triggerX);
			short cdy = (short) (GameController.player.tileY - triggerY);
			if (cdx > 1 || cdx < -1 || cdy > 1 || cdy < -1) {
				triggerX = -1;
				scriptRunning = 0;
				// 离开触发范围后关闭对话层
				if (Screen.layers[1] != null) {
					Screen.redraw = false;
					Screen.layers[1].hide();
					Screen.redraw = true;
				}
			}
		}

		// A newly found trigger starts its script at instruction 0 with a cleared pending value.
		if (findNearbyTrigger(GameController.player.tileX, GameController.player.tileY, GameController.player.facing)) {
			scriptPos = 0;
			pendingValue = 0L;
			runScript();
		}
	}

	/**
	 * 执行当前的脚本。
	 */
	public final void runScript() {
		// Runs instructions of scripts[scriptIndex] from scriptPos until one stops (state 0) or
		// waits on a dialog, menu or battle (state 2). Conditionals add relative offsets to
		// scriptPos and most other instructions add 1. An exception is printed and ends the loop.
		try {
			scriptRunning = 1;
			while (scriptRunning == 1) {
				skipIfTrue = skipIfFalse = 0;

				// A negative index has its sign bit cleared; e.g. -126 (0x82) becomes 2.
				if (scriptIndex < 0) {
					scriptIndex = (byte) (scriptIndex & 0x7F);
				}
				// Running past either end clears the exit slot; unless this was already the last
				// script, it then runs the last script from its start.
				if (scriptPos >= scripts[scriptIndex].length || scriptPos < 0) {
					scripts[0] = null;
					scriptRunning = 0;
					byte last = (byte) (scripts.length - 1);
					if (scriptIndex != last) {
						scriptIndex = last;
						scriptPos = 0;
						runScript();
					}
					break;
				}
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(scripts[scriptIndex][scriptPos]));
				byte opcode = dis.readByte();
				switch (opcode) {
					case 0x10: // 跳转到指定的pc位置
						// The jump offset is a signed byte relative to the current instruction.
						scriptPos += dis.readByte();
						break;
					case 0x12: // 判断标记位
					{
						short flagIndex = dis.readShort();
						skipIfTrue = dis.readByte();
						skipIfFalse = dis.readByte();
						// Flags are packed 64 per long; e.g. flag 130 tests bit 2 of flags[2].
						long mask = 1L << (flagIndex % 64);
						if ((GameController.player.flags[flagIndex / 64] & mask) != 0L) {
							scriptPos += skipIfTrue;
						} else {
							scriptPos += skipIfFalse;
						}
					}
					break;
					case 0x13: // 清除标记位
					case 0x14: // 设置标记位
					{
						short flagIndex = dis.readShort();
						long mask = 1L << (flagIndex % 64);
						if (opcode == 0x14) {
							GameController.player.flags[flagIndex / 64] |= mask;
						} else {
							GameController.player.flags[flagIndex / 64] &= ~mask;
						}
					}
					scriptPos++;
					break;
					case 0x15: // 判断变量
					{
						// A byte index into player.vars, compared with a signed byte.
						short var = dis.readByte();
						byte value = dis.readByte();
						skipIfTrue = dis.readByte();
						skipIfFalse = dis.readByte();
						if (GameController.player.vars[var] == value) {
							scriptPos += skipIfTrue;
						} else {
							scriptPos += skipIfFalse;
						}
					}
					break;
					case 0x16: // 设置变量
					{
						short var = dis.readByte();
						GameController.player.vars[var] = dis.readByte();
					}
					scriptPos++;
					break;
					case 0x18: // 判断属性
					{
						int status = dis.readInt();
						int rval = dis.readInt();
						skipIfTrue = dis.readByte();
						skipIfFalse = dis.readByte();
						int lval = 0;
						Equipment eq;
						// Codes 805306352-805306365 test the player class: 805306365 passes when
						// playerClass / 2 equals rval, 805306364 when playerClass is even, and the
						// rest always take the false branch. Other codes pick a value compared as
						// lval >= rval; with no match lval stays 0, so the test passes only when
						// rval <= 0.
						if (status <= 805306365 && status >= 805306352) {
							if (status == 805306365 && GameController.player.playerClass / 2 == rval || status == 805306364 && GameController.player.playerClass % 2 == 0) {
								scriptPos += skipIfTrue;
							} else {
								scriptPos += skipIfFalse;
							}
							break;
						} else if (status == 805306367) {
							lval = GameController.player.stamina;
						} else if (status == 805306366) {
							lval = GameController.player.level;
						} else if (0x2 == ((status >>> 28) & 0xF)) {
							for (byte i = 0; i < GameController.player.items.size(); i++) {
								if ((eq = (Equipment) GameController.player.items.elementAt(i)).layout == status) {
									lval = eq.props;
									break;
								}
							}
						} else if (1 == ((status >>> 28) & 0xF)) {
							byte index = FrameTicker.indexOf(GameController.player.skills, status);
							if (index >= 0) {
								lval = GameController.player.skills[index].props;
							}
						}
						if (lval >= rval) {
							scriptPos += skipIfTrue;
						} else {
							scriptPos += skipIfFalse;
						}
					}
					break;
					case 0x1C:
						pendingValue = 0L;
						scriptPos++;
						break;
					case 0x20: // 显示对话框
					case 0x21: // 显示对话框并清除待显示内容
					{
						// Opcode 0x21 also drops the player's pending commands and sets the
						// dialog's closeFlag; state 2 ends the loop with scriptPos still on this
						// instruction.
						MessageBox dialog = new MessageBox((byte) 12);
						dialog.show(readText(dis));
						dialog.scrollPos = -1;
						if (opcode == 0x21) {
							GameController.player.pendingCommands = null;
							GameController.player.scriptPos = 0;
							dialog.closeFlag = true;
						}
						Screen.redraw = false;
						dialog.show();
						Screen.redraw = true;
						scriptRunning = 2;
					}
					break;
					case 0x22: // 显示选项菜单
					{
						byte optionCount = dis.readByte(); // 选项个数
						String hint = readText(dis);
						String title = readText(dis);
						// Each option carries a text, a description and an index byte; the menu is
						// locked, and the loop stops without moving scriptPos.
						Menu menu = new Menu((byte) 32, (short) 24320, title);
						menu.hint = hint;
						for (byte k = 0; k < optionCount; k++) {
							MenuItem item = menu.addItem(readText(dis), null);
							item.description = readText(dis);
							item.index = dis.readByte();
						}
						menu.locked = true;
						menu.show();
						scriptRunning = 2;
					}
					break;
					case 0x23: // 商店
					{
						// Goods are looked up by layout in this map's items. The unit price, (100
						// + markup) percent of the item's mask, is kept in item.index; e.g. markup
						// 20 and mask 50 give 60. Entry 0 is the leave option.
						short markup = dis.readShort();
						byte goodsCount = dis.readByte(); // 商品个数
						Menu menu = new Menu((byte) 32, (short) 24321, null);
						menu.addItem("离开", null);
						for (byte k = 0; k < goodsCount; k++) {
							int layout = dis.readInt();
							Equipment eq = items[FrameTicker.indexOf(items, layout)];
							MenuItem item = menu.addItem(eq.name, null);
							item.description = "单价:" + (item.index = (100 + markup) * eq.mask / 100) + "金铢\n" + eq.description;
							item.data = eq;
						}
						menu.show();
					}
					scriptRunning = 2;
					break;
					case 0x25: // 战斗
					{
						byte enemyIndex = dis.readByte();
						short srck = dis.readShort();
						byte mode = dis.readByte();
						skipIfTrue = dis.readByte();
						skipIfFalse = dis.readByte();
						// Logs one int packing mode (bits 16 and up), enemy index (bits 12 and
						// up), the short operand and 0x2000000. It then opens battle 10 +
						// enemyIndex with power 100 + 5 × mode.
						FrameTicker.logOut.writeInt((mode << 16) | (enemyIndex << 12) | srck | 0x2000000);
						BattleScreen.power = (short) (100 + 5 * mode);
						new BattleScreen((byte) (10 + enemyIndex));
						scriptRunning = 2;
					}
					break;
					case 0x27: // 简单选项菜单
					{
						byte optionCount = dis.readByte();
						Menu menu = new Menu((byte) 16, (short) 24320, null);
						for (byte k = 0; k < optionCount; k++) {
							MenuItem item = menu.addItem(readText(dis), null);
							item.index = dis.readByte();
						}
						menu.locked = true;
						menu.show();
						scriptRunning = 2;
					}
					break;
					case 0x30: // 结束当前剧情事件
					{
						triggerX = -1;
						scriptRunning = 0;
						actionId = dis.readShort();
						// Action 18 clears pending commands and keeps running at the next
						// instruction, while any other action stops the script. The position bytes
						// are read in both cases for endAction.
						if (actionId == 18) {
							GameController.player.pendingCommands = null;
							GameController.player.scriptPos = 0;
							GameController.lastTickTime = FrameTicker.frameCount;
							scriptRunning = 1;
							scriptPos++;
						}
						startX = dis.readByte();
						startY = dis.readByte();
						startDir = dis.readByte();
					}
					break;
					case 0x31: // 发送请求
					{
						int type = dis.readInt();
						// Sends byte 0x41, the int operand and pendingValue, then stops the
						// script.
						GameController.dataOut.writeByte(0x41);
						GameController.dataOut.writeInt(type);
						GameController.dataOut.writeLong(pendingValue);
						GameController.sendPacket();
						GameController.showNotice(null, true);
						scriptRunning = 0;
					}
					break;
					case 0x32: // 输入框
					{
						Form form = GameController.createForm(readText(dis), (byte) 64);
						form.append(new TextField(null, null, 100, 0));
						GameController.display.setCurrent(form);
						// Opens a text-input form and stores the int operand in
						// GameController.coins; the script stops here.
						GameController.coins = dis.readInt();
						scriptRunning = 0;
					}
					break;
					case 0x35: // 按地图变量跳转
					{
						byte varIndex = dis.readByte();
						// Index 100 means the variable paired with this script (scriptIndex - 1).
						// The jump offset is read only on a match; otherwise the step is 1.
						if (varIndex == 100) {
							varIndex = (byte) (scriptIndex - 1);
						}
						skipIfTrue = 1;
						if (dis.readByte() == variables[varIndex]) {
							skipIfTrue = dis.readByte();
						}
						scriptPos += skipIfTrue;
					}
					break;
					case 0x36: // 设置地图变量
					{
						byte varIndex = dis.readByte();
						variables[varIndex] = dis.readByte();
						// Each tile tagged with this variable becomes passable (bit 0x40 cleared)
						// when the value is 10 and blocked otherwise. This matches
						// findNearbyTrigger, which ignores tags whose variable is 10.
						for (int tileIndex = 0; tileIndex < tiles.length; tileIndex++) {
							if (tiles[tileIndex].tagIndex > 0 && tiles[tileIndex].tagIndex - 1 == varIndex) {
								if (variables[varIndex] == 10) {
									tiles[tileIndex].flags &= 0xBF;
								} else {
									tiles[tileIndex].flags |= 0x0040;
								}
							}
						}
						scriptPos++;
					}
					break;
					case 0x37: // 发送指令
					{
						int dataId = dis.readInt();
						FrameTicker.logOut.writeInt(0x4000000 | dataId);
						scriptPos++;
					}
					break;
					case 0x38: // 获得物品
					case 0x39: // 获得指定数量的物品
					{
						short lid = dis.readShort();
						String name = readText(dis);
						Equipment item = new Equipment(null);
						item.effects = new int[0];
						// The item layout puts the low 12 bits of the id at bits 12-23 and adds
						// 0x21000000. Text before the first '[' becomes the name and text after it
						// the description; without a '[', both are the whole text.
						item.layout = (lid & 0xFFF) << 12 | 0x21000000;
						int pos = name.indexOf('[');
						item.name = name;
						item.description = name;
						if (pos >= 0) {
							item.name = name.substring(0, pos++);
							item.description = name.substring(pos);
						}
						short count = 1;
						// For 0x39, a count of 0 becomes minus FrameTicker.bonus.
						if (opcode == 0x39 && (count = dis.readByte()) == 0) {
							count -= FrameTicker.bonus;
						}
						GameController.player.addEquipment(item, count);
					}
					scriptPos++;
					break;
					case 0x3A: // 更新追踪列表
					{
						short tid = dis.readShort();
						String des = readText(dis);
						int trackedCount = GameController.player.tracked.size();
						PathSearch c1;
						// Any tracked entry with this id is removed first; a description of 3 or
						// more characters then adds a fresh one, so a shorter text only removes.
						for (byte l = 0; l < trackedCount; l++) {
							c1 = (PathSearch) GameController.player.tracked.elementAt(l);
							if (c1.id == tid) {
								GameController.player.tracked.removeElementAt(l);
								break;
							}
						}
						if (des.length() >= 3) {
							c1 = new PathSearch(null);
							c1.id = tid;
							c1.name = des;
							GameController.player.tracked.addElement(c1);
						}
						scriptPos++;
					}
					break;
					case 0x3B:
						// Clears both selected slots and opens battle 60 while the script keeps
						// running.
						GameController.player.selectedSlots[0] = -1;
						GameController.player.selectedSlots[1] = -1;
						new BattleScreen((byte) 60);
						scriptRunning = 1;
						scriptPos++;
						break;
					case 0x3C:
					{
						MessageBox dialog = new MessageBox((byte) 14);
						// 十位为效果，个位为速度
						dialog.speed = dis.readByte();
						dialog.effectType = (byte) (dialog.speed / 10);
						dialog.speed %= 10;
						dialog.setLines(readText(dis), null);
						Screen.redraw = false;
						dialog.show();
						Screen.redraw = true;
						scriptRunning = 2;
					}
					break;
					default:
						break;
				}
				dis.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Applies the result of opcode 0x30 by moving the player to the stored position and facing.
	 * For any action other than 18 it also clears actors, sends byte 0x4D with the action id and
	 * hides the game screen. A rebuild is requested either way, and actionId returns to 0 even
	 * after an exception.
	 */
	public final void endAction() {
		try {
			GameController.player.tileX = startX;
			GameController.player.tileY = startY;
			GameController.player.facing = startDir;
			if (actionId != 18) {
				GameController.actors.removeAllElements();
				GameController.dataOut.writeByte(0x4D);
				GameController.dataOut.writeShort(actionId);
				GameController.sendPacket();
				GameController.showNotice(null, true);
				GameController.gameInstance.hide();
			}
			needsRebuild = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		actionId = 0;
	}

	/**
	 * 读取一段文本，并按玩家信息替换其中以 $ 开头的占位符。
	 */
	private static String readText(DataInputStream dis) throws Exception {
		// Replaces each '$' and the character after it: i gives the title, m the name, z a race
		// name from playerClass / 2. Digits 1-6 give a form of address chosen by whether
		// playerClass is even. Any other character after '$' is dropped along with the '$'.
		StringBuffer t = new StringBuffer(128);
		String s = dis.readUTF();
		FrameTicker player = GameController.player;
		for (int i = 0, len = s.length(); i < len; i++) {
			char ch = s.charAt(i);
			if (ch != '$')
				t.append(ch);
			else {
				switch (s.charAt(++i)) {
					case 'i':
						t.append(player.title);
						break;
					case 'm':
						t.append(player.playerName);
						break;
					case 'z': // 种族
						if (player.playerClass / 2 == 0) {
							t.append("苍人族");
						} else if (player.playerClass / 2 == 1) {
							t.append("龙神族");
						} else {
							t.append("妖灵族");
						}
						break;

					case '1':
						if (player.playerClass % 2 == 0) {
							t.append("姑娘");
						} else {
							t.append("小兄弟");
						}
						break;
					case '2':
						if (player.playerClass % 2 == 0) {
							t.append("女侠");
						} else {
							t.append("壮士");
						}
						break;
					case '3':
						if (player.playerClass % 2 == 0) {
							t.append("小姐");
						} else {
							t.append("公子");
						}
						break;
					case '4':
						if (player.playerClass % 2 == 0) {
							t.append("姐姐");
						} else {
							t.append("大哥");
						}
						break;
					case '5':
						if (player.playerClass % 2 == 0) {
							t.append("小丫头");
						} else {
							t.append("小子");
						}
						break;
					case '6':
						if (player.playerClass % 2 == 0) {
							t.append("姐姐");
						} else {
							t.append("哥哥");
						}
						break;
				}
			}
		}
		return t.toString();
	}

	/**
	 * 检测附近是否存在可触发的对象。
	 *
	 * @param x      当前地图x坐标
	 * @param y      当前地图y坐标
	 * @param facing 当前朝向
	 */
	private boolean findNearbyTrigger(byte x, byte y, byte facing) {
		// Scans three cells on the side the player faces and stops at the first that is the exit
		// cell (script 0) or a tile whose tag's variable is not 10 (that script). The cell found
		// is kept in triggerX/triggerY.
		byte tag;
		switch (facing) {
			case 0:
			case 2: {
				// Facing 0 scans row y+1 and facing 2 row y-1, in columns x+1, x, x-1; e.g. (5,5)
				// facing 0 checks (6,6), (5,6), (4,6).
				byte tx = (byte) (x + 1);
				byte ty = (byte) (y + 1 - facing);
				if (ty >= 0 && ty < mapHeight) {
					for (byte step = 0; step < 3; step++) {
						if (tx < mapWidth) {
							// The exit cell is checked before the tile's tag, so it wins when both
							// apply.
							if (tx == ((exitPosition >>> 8) & 0xFF) && ty == (exitPosition & 0xFF)) {
								scripts[0] = exitScript; // 此时为该地图专属脚本
								scriptIndex = 0;
								triggerX = tx;
								triggerY = ty;
								return true;
							}
							if ((tag = tiles[tileGrid[tx][ty]].tagIndex) > 0 && variables[tag - 1] != 0xA) {
								scriptIndex = tag;
								triggerX = tx;
								triggerY = ty;
								return true;
							}
						}
						if (--tx < 0) {
							break;
						}
					}
				}
			}
			break;
			case 1:
			case 3: {
				// Facing 1 scans column x-1 and facing 3 column x+1, in rows y+1, y, y-1.
				byte tx = (byte) (x + facing - 2);
				byte ty = (byte) (y + 1);
				if (tx >= 0 && tx < mapWidth) {
					for (byte step = 0; step < 3; step++) {
						if (ty < mapHeight) {
							if (tx == ((exitPosition >>> 8) & 0xFF) && ty == (exitPosition & 0xFF)) { // 此时为该地图专属脚本
								scripts[0] = exitScript;
								scriptIndex = 0;
								triggerX = tx;
								triggerY = ty;
								return true;
							}
							if ((tag = tiles[tileGrid[tx][ty]].tagIndex) > 0 && variables[tag - 1] != 0xA) {
								scriptIndex = tag;
								triggerX = tx;
								triggerY = ty;
								return true;
							}
						}
						if (--ty < 0) {
							break;
						}
					}
				}
			}
			break;
			default:
				break;
		}
		return false;
	}

	/**
	 * 将精简格式的图像数据还原为 PNG 文件字节。
	 * 数据为空或编号在 144~152 之间时从程序内资源文件读取。
	 */
	public static byte[] decodeAsset(byte[] packed, short id) {
		// Input is a 2-byte palette length, an RGB565 palette, width and height bytes, a 4-byte
		// data length and that many bytes of image data. The output chunks are IHDR (8-bit
		// indexed), PLTE converted to 24-bit, tRNS making palette entry 0 transparent, IDAT and
		// IEND. On an exception it returns whatever result was last assigned, possibly null.
		byte[] result = null;
		DataInputStream dis;
		DataOutputStream dos;
		ByteArrayOutputStream bos;
		short rgbPaletteLength;
		try {
			if (packed != null && (id < 144 || id > 152)) {
				dis = new DataInputStream(new ByteArrayInputStream(packed));
			} else {
				// Ids with bits 12 and up set open a folder named by that value plus 9 in hex;
				// e.g. 0x2034 opens "/b/34.m" and 0x0034 opens "/34.m".
				byte u = (byte) (id >>> 12);
				String src = "/";
				if (u > 0) {
					src += Integer.toHexString(9 + u) + "/";
				}
				dis = new DataInputStream(GameController.gameInstance.getClass().getResourceAsStream(src + Integer.toHexString(id & 0x0FFF) + ".m"));

				// With a packed array and an id from 144 to 152, the raw resource bytes from one
				// read of up to 2000 bytes are returned unconverted.
				if (packed != null) {
					int count;
					byte[] tmp = new byte[2000];
					result = new byte[count = dis.read(tmp)];
					System.arraycopy(tmp, 0, result, 0, count);
					dis.close();
					return result;
				}
			}
			bos = new ByteArrayOutputStream();
			dos = new DataOutputStream(bos);

			short paletteLength = dis.readShort(); // RGB565 调色板字节数
			byte[] buf = new byte[paletteLength];
			// Every two RGB565 bytes become three RGB bytes; e.g. 16 palette bytes become 24.
			rgbPaletteLength = (short) (paletteLength * 3 / 2);
			dis.read(buf);

			dos.writeInt(0x89504E47); // PNG 文件头
			dos.writeInt(0x0D0A1A0A);
			dos.writeInt(13);
			dos.writeInt(0x49484452); // IHDR
			dos.writeInt(dis.readByte()); // 宽度
			dos.writeInt(dis.readByte()); // 高度
			dos.writeByte(8); // 位深度
			dos.writeByte(3); // 调色板图像
			dos.writeByte(0);
			dos.writeShort(0);
			// Each CRC covers the chunk type and data just written, taken from the end of the
			// buffer; for IHDR that is 4 + 13 = 17 bytes.
			dos.writeInt(crc32(result = bos.toByteArray(), result.length - 17, 17));
			dos.writeInt(rgbPaletteLength); // 转换为24位后的调色板字节数
			dos.writeInt(0x504C5445); // PLTE
			dos.write(convert565ToRgb(buf));
			dos.writeInt(crc32(result = bos.toByteArray(), result.length - rgbPaletteLength - 4, rgbPaletteLength + 4));

			dos.writeInt(1);
			// This chunk never changes, so its CRC is written as a constant.
			dos.writeInt(0x74524E53); // tRNS，0号颜色透明
			dos.writeByte(0);
			dos.writeInt(0x40E6D866);

			int len = dis.readInt(); // 图像数据字节数
			if (len < 0) {
				System.out.println(id);
			}
			dos.writeInt(len);
			dos.writeInt(0x49444154); // IDAT
			result = new byte[len];
			dis.read(result);
			dos.write(result);
			dos.writeInt(crc32(result = bos.toByteArray(), result.length - len - 4, len + 4));

			dos.writeInt(0);
			dos.writeInt(0x49454E44); // IEND
			dos.writeInt(0xAE426082);
			result = bos.toByteArray();
			dis.close();
			bos.close();
			dos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 计算字节数据的 CRC32 校验码。
	 */
	private static int crc32(byte[] data, int offset, int length) {
		// The CRC-32 that PNG uses, with the reflected polynomial 0xEDB88320 and a 256-entry table
		// built on first use and kept in crcTable.
		int i, j;
		int polynomial = 0xEDB88320;
		int crc = 0xFFFFFFFF;
		if (crcTable == null) {
			crcTable = new int[256];
			int k;
			for (i = 0; i < 256; i++) {
				k = i;
				for (j = 0; j < 8; j++) {
					if ((k & 1) == 1) {
						k = polynomial ^ k >>> 1;
					} else {
						k = k >>> 1;
					}
				}
				crcTable[i] = k;
			}
		}
		for (i = offset; i < length + offset; i++) {
			// The sign extension of data[i] has no effect, because only the low 8 bits of the XOR
			// index the table.
			crc = crcTable[(crc ^ data[i]) & 0xFF] ^ (crc >>> 8);
		}
		return (crc ^ 0xFFFFFFFF);
	}

	public static int[] crcTable;

	/**
	 * 把 RGB565 格式的颜色数据转换为24位RGB颜色。
	 */
	static private byte[] convert565ToRgb(byte[] original) {
		int i;
		// Reads big-endian 16-bit values and scales each channel to 0-255: red and blue 5 bits
		// times 255/31, green 6 bits times 255/63. E.g. 0xF800 gives (255, 0, 0), and a red value
		// of 16 gives 131. An odd trailing byte is ignored.
		int length = original.length;
		byte[] buf = new byte[length * 3 / 2];
		short rgb565;
		for (i = 0; i < length / 2; i++) {
			rgb565 = (short) (0xFFFF & ((original[i * 2] & 0xFF) << 8 | original[i * 2 + 1] & 0xFF));
			byte r = (byte) ((rgb565 >> 11 & 31) * 255 / 31);
			byte g = (byte) ((rgb565 >> 5 & 63) * 255 / 63);
			byte b = (byte) ((rgb565 & 31) * 255 / 31);
			buf[i * 3] = r;
			buf[i * 3 + 1] = g;
			buf[i * 3 + 2] = b;
		}
		return buf;
	}

}
