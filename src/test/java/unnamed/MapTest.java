package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Map keys, settings, help from the map, quick route-finding, NPC scripts and the NPC gold shop,
 * guild base, tea house and exit from the map: one logged-in game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest extends GameHarness {
	static FrameTicker hero;

	@BeforeClass
	public static void begin() throws Exception {
		enterWorld();
		hero = GameController.player;
	}

	/** BACK until only the map is shown. */
	static void toMap() throws Exception {
		for (int i = 0; i < 5 && !onMap(); i++) {
			key(BACK);
		}
		assertTrue(onMap());
	}

	static boolean onMap() {
		return Screen.layers[0] == GameController.gameInstance && Screen.layers[1] == null && current() == hero;
	}

	/**
	 * 辅助 → 快速寻路, the row whose label holds name, until the hero stands at x, y (below the
	 * NPC). NPCs passed on the way may start their scripts: their dialogs are closed and their
	 * choices left by the last row, and the route is picked again.
	 */
	static void routeTo(String name, int x, int y) throws Exception {
		for (int attempt = 0; attempt < 5; attempt++) {
			mainMenu(6, 0);
			assertTrue(waitFor(() -> menu(1) != null && menu(1).dataId == 7424, 3000));
			Menu m = menu(1);
			String rows = "";
			for (int i = 0; i < m.items.size(); i++) {
				rows += label(m, i) + ",";
				if (label(m, i).indexOf(name) >= 0) {
					m.selected = (byte) i;
				}
			}
			assertTrue("no row " + name + " in " + rows, label(m, m.selected).indexOf(name) >= 0);
			key(FIRE);
			waitFor(() -> hero.pendingCommands == null && hero.moveMode == 0, 15000);
			Thread.sleep(300);
			if (hero.tileX == x && hero.tileY == y) {
				return;
			}
			for (int i = 0; i < 6 && !onMap(); i++) {
				if (menu(1) != null && menu(1).dataId == 24320) {
					menu(1).selected = (byte) (menu(1).items.size() - 1);
					key(FIRE);
				} else if (box() != null) {
					key(FIRE);
				} else {
					key(BACK);
				}
				Thread.sleep(300);
			}
		}
		fail("not at " + x + "," + y + " but " + hero.tileX + "," + hero.tileY);
	}

	static MessageBox box() {
		for (int i = 5; i > 0; i--) {
			if (Screen.layers[i] instanceof MessageBox) {
				return (MessageBox) Screen.layers[i];
			}
		}
		return null;
	}

	static String text(MessageBox b) {
		StringBuffer s = new StringBuffer();
		for (int i = 0; b.lines != null && i < b.lines.length; i++) {
			s.append(b.lines[i]);
		}
		return s.toString();
	}

	static String ticker() {
		return GameController.pendingNotice != null ? GameController.pendingNotice : GameController.lastText;
	}

	static Equipment bagItem(int layout) {
		for (int i = 0; i < hero.items.size(); i++) {
			Equipment e = (Equipment) hero.items.elementAt(i);
			if (e.layout == layout) {
				return e;
			}
		}
		return null;
	}

	/** Waits for a dialog and returns its text; FIRE closes it. */
	static String dialog() throws Exception {
		assertTrue(waitFor(() -> box() != null && box().lines != null, 5000));
		String t = text(box());
		key(FIRE);
		return t;
	}

	static void choose(int dataId, int row) throws Exception {
		assertTrue(waitFor(() -> menu(1) != null && menu(1).dataId == dataId, 5000));
		menu(1).selected = (byte) row;
		key(FIRE);
	}

	static void typeInForm(String value) throws Exception {
		assertTrue(waitFor(() -> current() instanceof Form, 5000));
		((TextField) ((Form) current()).get(0)).setString(value);
		command("确定");
	}

	/** Steps away from the NPC above and back, so its script runs again. */
	static void talkAgain() throws Exception {
		key(DOWN);
		key(UP);
	}

	@Test
	public void a_mapKeysAndHelp() throws Exception {
		int bits = hero.optionBits;
		key('3'); // head marker off and on
		assertEquals(1, hero.optionBits >> 4 & 1);
		key('3');
		assertEquals(bits, hero.optionBits);
		for (int v : new int[] { 1, 2, 0 }) { // nearby players: half, off, on
			key('7');
			assertEquals(v, hero.optionBits >> 1 & 3);
		}
		key('9');
		assertTrue(waitFor(() -> Screen.layers[0] instanceof BattleScreen, 3000));
		key(FIRE); // only 9 again leaves the overview
		assertTrue(Screen.layers[0] instanceof BattleScreen);
		key('9');
		assertTrue(waitFor(MapTest::onMap, 3000));
		hero.pointerPressed(5, GameController.screenHeight - 5); // the corner tap: menu 6553
		hero.pointerReleased(5, GameController.screenHeight - 5);
		choose(6553, 4); // 查看地图
		assertTrue(waitFor(() -> Screen.layers[0] instanceof BattleScreen, 3000));
		key('9');
		assertTrue(waitFor(MapTest::onMap, 3000));

		// an empty line between paragraphs stays; a typewriter box (script op 0x3C) that scrolled
		// by single lines pages back up to its first line
		assertArrayEquals(new String[] { "甲", "", "乙" }, GameController.wrapText("甲\n\n乙", (short) 100));
		MessageBox typed = new MessageBox((byte) 14);
		typed.speed = 1;
		String lines = "1";
		for (int i = 2; i <= typed.maxVisible + 1; i++) {
			lines += "\n" + i;
		}
		typed.setLines(lines, null);
		typed.show();
		assertTrue(waitFor(() -> typed.scrollPos == 4096, 5000));
		assertEquals(1, typed.scrollIndex);
		key(UP);
		assertEquals(0, typed.scrollIndex);
		typed.hide();
		assertTrue(waitFor(MapTest::onMap, 3000));

		key('1');
		assertTrue(waitFor(() -> menu(1) != null && menu(1).dataId == 7697, 3000));
		assertEquals(Screen.menuLabels[29].length, menu(1).items.size());
		key(RIGHT);
		assertEquals("快捷键", label(menu(1), menu(1).selected));
		assertTrue(waitFor(() -> menu(1).popup != null && text(menu(1).popup).contains("3键开启或关闭"), 3000));
		key(FIRE);
		assertTrue(waitFor(MapTest::onMap, 3000));
		mainMenu(6, 1); // 辅助 → 游戏帮助
		assertTrue(waitFor(() -> menu(1) != null && menu(1).dataId == 7697, 3000));
		key(FIRE);
	}

	@Test
	public void b_settings() throws Exception {
		mainMenu(6, 2);
		assertTrue(waitFor(() -> menu(1) != null && menu(1).dataId == 7696, 3000));
		Menu m = menu(1);
		String[] after = { "玩家头像:关闭", "附近玩家:半开", "播放音乐:关闭", "标记箭头:关闭", "滚屏速度:慢速", "夜间模式:打开" };
		int[] bit = { 0, 1, 3, 4, 5, 7 };
		for (int row = 0; row < 6; row++) {
			int before = hero.optionBits;
			m.selected = (byte) row;
			key(FIRE);
			assertSame(m, menu(1));
			assertEquals(after[row], label(m, row));
			assertEquals(1 << bit[row], (hero.optionBits ^ before) & 0xFF);
		}
		assertEquals(6, GameController.tickerSpeed);
		m.selected = 4;
		key(FIRE);
		assertEquals("滚屏速度:快速", label(m, 4));
		assertEquals(15, GameController.tickerSpeed);
		key(FIRE);
		assertEquals(10, GameController.tickerSpeed);
		for (int row : new int[] { 0, 1, 1, 2, 3, 5 }) { // everything back on
			m.selected = (byte) row;
			key(FIRE);
		}
		assertEquals(0, hero.optionBits);
		m.selected = 6; // 返回
		key(FIRE);
		assertTrue(waitFor(() -> menu(1) != m, 3000));
		toMap();
	}

	@Test
	public void c_routeAndGoldShop() throws Exception {
		assertTrue(waitFor(MapTest::onMap, 3000));
		mainMenu(6, 0);
		assertTrue(waitFor(() -> menu(1) != null && menu(1).dataId == 7424, 3000));
		String rows = "";
		for (int i = 0; i < menu(1).items.size(); i++) {
			rows += label(menu(1), i) + ",";
		}
		for (String name : new String[] { "往野外", "村长", "货郎", "算命先生", "传送使", "小童", "帮派接引人", "石门" }) {
			assertTrue(rows, rows.contains(name));
		}
		toMap();
		routeTo("货郎", 12, 3);
		assertTrue(dialog().startsWith("货郎"));
		assertTrue(waitFor(() -> menu(1) != null && menu(1).dataId == 24321, 3000));
		assertEquals("金创药", label(menu(1), 1));
		int gold = hero.gold, count = bagItem(0x20000100).props;
		choose(24321, 1);
		typeInForm("99"); // 99 x 20 is more gold than the hero has
		assertEquals("金铢不足", ticker());
		assertEquals(gold, hero.gold);
		choose(24321, 1);
		typeInForm("2");
		assertEquals(gold - 40, hero.gold);
		assertEquals(count + 2, bagItem(0x20000100).props);
		choose(24321, 3); // 草鞋, new in the bag
		typeInForm("1");
		assertEquals(gold - 80, hero.gold);
		assertEquals(1, bagItem(0x30000300).props);
		choose(24321, 0); // 离开
		assertTrue(dialog().contains("慢走"));
	}

	@Test
	public void d_elderDoorAndChest() throws Exception {
		routeTo("村长", 3, 6);
		assertTrue(dialog().contains("除掉一只"));
		choose(24320, 0); // 愿意
		assertTrue(dialog().contains("信物"));
		assertEquals(2, hero.flags[0] & 2);
		assertEquals(1, ((PathSearch) hero.tracked.elementAt(0)).id);
		Equipment token = bagItem(0x21001000);
		assertEquals("村长的信物", token.name);
		assertEquals(0, token.effects.length);
		talkAgain(); // the flag is set now: the server script (sub 65) answers
		assertTrue(dialog().contains("还没打败妖物"));

		routeTo("石门", 2, 4);
		assertTrue(dialog().startsWith("石门"));
		typeInForm("开门"); // the wrong password (sub 66)
		assertTrue(dialog().contains("口令不对"));
		talkAgain();
		dialog();
		typeInForm("芝麻开门");
		assertTrue(dialog().contains("打开"));
		routeTo("宝箱", 1, 2); // the chest opens as soon as the hero faces it (op 0x39)
		assertTrue(waitFor(() -> bagItem(0x21002000) != null, 3000));
		assertEquals(2, bagItem(0x21002000).props);
		assertEquals(4, hero.flags[0] & 4);
		if (box() != null) {
			key(FIRE);
		}
	}

	@Test
	public void e_guildRefusedThenJoined() throws Exception {
		int gold = hero.gold, count = bagItem(0x20000100).props;
		mainMenu(3, 2); // 勾兑 → 我的帮派
		choose(5392, 0);
		assertEquals("你还没有加入任何帮派", ticker());
		toMap();
		routeTo("帮派接引人", 3, 13);
		choose(24320, 0); // 加入: server script 3, the reply carries the hero's gold and bag
		assertTrue(dialog().contains("欢迎加入"));
		assertEquals(1001, hero.guildId);
		assertEquals(gold, hero.gold);
		assertEquals(count, bagItem(0x20000100).props);
		assertEquals(1, bagItem(0x30000300).props);
	}

	@Test
	public void f_guildBase() throws Exception {
		mainMenu(3, 2);
		choose(5392, 0);
		assertTrue(waitFor(() -> hero.mapNumber == 1664 + 1001 % 32 && GameController.mapScene.mapWidth == 12, 8000));
		Thread.sleep(500);
		byte[][] grid = GameController.mapScene.tileGrid;
		assertEquals(1, grid[hero.tileX][hero.tileY + 1]);
		key(DOWN);
		assertEquals(2, grid[hero.tileX][hero.tileY]);
	}

	@Test
	public void g_teaHouse() throws Exception {
		mainMenu(4, 0); // 消息 → 混沌茶楼
		choose(4611, 1); // 跳蚤市场
		assertTrue(waitFor(() -> hero.mapNumber == 33, 8000));
		assertTrue(GameController.mapScene.mapName.endsWith("跳蚤市场"));
	}

	@Test
	public void h_exit() throws Exception {
		// 退出游戏 (修改密码 is hidden in the free build)
		assertTrue(printed(() -> mainMenu(6, 3), "notifyDestroyed").contains("notifyDestroyed"));
	}
}
