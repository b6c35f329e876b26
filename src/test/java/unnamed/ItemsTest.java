package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Character (人物), bag and equipment (包袱), props shop and 天元 (道具), forge (炼器):
 * one logged-in game, the stand-in's hero carrying medicines, treasures, props and materials.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ItemsTest extends GameHarness {
	static FrameTicker hero;

	@BeforeClass
	public static void begin() throws Exception {
		enterWorld();
		hero = GameController.player;
	}

	static boolean onMap() {
		return Screen.layers[1] == null && current() == hero;
	}

	/** Back to the map from any menu. */
	static void leave() throws Exception {
		for (int i = 0; i < 8 && !onMap(); i++) {
			key(box() != null ? FIRE : BACK);
		}
		if (!waitFor(ItemsTest::onMap, 3000)) {
			dump("leave");
			System.out.println("DBG current " + current() + " box " + box());
			fail("not on the map");
		}
	}

	/** Main menu row (0 包袱, 1 道具, 2 炼器, 5 人物), then row sub of its submenu. */
	static void open(int row, int sub) throws Exception {
		leave();
		mainMenu(row, sub);
	}

	/** Moves to row and chooses it on the topmost menu. */
	static void choose(int row) throws Exception {
		Menu m = top();
		m.selected = (byte) row;
		key(FIRE);
	}

	static String box() {
		for (int i = Screen.layers.length - 1; i > 0; i--) {
			if (Screen.layers[i] instanceof MessageBox) {
				MessageBox b = (MessageBox) Screen.layers[i];
				StringBuffer s = new StringBuffer();
				for (int j = 0; b.lines != null && j < b.lines.length; j++) {
					s.append(b.lines[j]);
				}
				return s.toString();
			}
		}
		return null;
	}

	static boolean topIs(int dataId) {
		return top() != null && top().dataId == dataId;
	}

	static String row(Menu m, int i) {
		return label(m, i) + "|" + ((MenuItem) m.items.elementAt(i)).description;
	}

	static void dump(String what) {
		Menu m = top();
		System.out.println("DBG " + what + " layers " + java.util.Arrays.toString(Screen.layers) + " top " + (m == null ? null : m.dataId + " " + m.title + " hint " + m.hint));
		for (int i = 0; m != null && i < m.items.size(); i++) {
			System.out.println("DBG   " + i + ": " + row(m, i));
		}
		System.out.println("DBG   msg " + GameController.pendingNotice + " box " + box());
	}

	/** Chooses the first row of the topmost menu whose text contains text. */
	static void pick(String text) throws Exception {
		Menu m = top();
		for (int i = 0; i < m.items.size(); i++) {
			if (label(m, i).indexOf(text) >= 0) {
				m.selected = (byte) i;
				key(FIRE);
				return;
			}
		}
		dump("no row " + text);
		fail("no row " + text);
	}

	static String text(Menu m, int i) {
		return ((MenuItem) m.items.elementAt(i)).description;
	}

	/** Waits for the ticker message (a reply's text or the client's own). */
	static String said(String part) throws Exception {
		String[] seen = new String[1];
		waitFor(() -> {
			for (String s : new String[] { GameController.pendingNotice, GameController.lastText }) {
				if (s != null && s.indexOf(part) >= 0) {
					seen[0] = s;
				}
			}
			return seen[0] != null;
		}, 4000);
		return seen[0];
	}

	static void enter(String value) throws Exception {
		assertTrue(waitFor(() -> current() instanceof Form, 3000));
		((TextField) ((Form) current()).get(0)).setString(value);
		command("确定");
	}

	static int count(String name) {
		for (int i = 0; i < hero.items.size(); i++) {
			Equipment e = (Equipment) hero.items.elementAt(i);
			if (e.name.equals(name)) {
				return e.props;
			}
		}
		return 0;
	}

	static int life() {
		return BattleScreen.swapMiddleBytes(hero.stats[0], 0);
	}

	@Test
	public void a_character() throws Exception {
		open(5, 0);
		String basic = text(top(), 0);
		assertTrue(basic, basic.indexOf("名字:" + hero.playerName) == 0);
		assertTrue(basic, basic.indexOf("种族:" + "苍人族男苍人族女龙神族男龙神族女妖灵族男妖灵族女".substring(hero.playerClass * 4, hero.playerClass * 4 + 4)) > 0);
		assertTrue(basic, basic.endsWith("等级:3\n经验差:120\n金铢:500"));
		open(5, 1);
		assertTrue(text(top(), 0).startsWith("【生命值: 90/130】\n【气值: 60/110】\n"));
		open(5, 2);
		assertEquals(7938, top().dataId);
		assertEquals("剩余技能格：7", text(top(), 2));
		open(5, 3);
		assertTrue(waitFor(() -> top() != null && "特殊属性".equals(top().hint), 3000));
		assertTrue(top().title.startsWith("【魅力】0\n【体力】100\n"));

		// 属性分配: 3 of the 5 points onto 根骨, confirmed; the server raises the maximum life
		open(5, 4);
		assertTrue(topIs(7937));
		for (int i = 0; i < 3; i++) {
			choose(0);
		}
		assertEquals("根骨:13", label(top(), 0));
		assertEquals(2, ((short[]) GameController.lock)[5]);
		choose(6);
		assertTrue(said("分配成功").endsWith("剩余2点"));
		assertTrue(waitFor(() -> hero.attrs[0] == 13 && hero.attrs[5] == 2 && hero.maxValues[0] == 145, 3000));
		// the rest, then one more: nothing is left to move
		open(5, 4);
		choose(1);
		choose(1);
		choose(1);
		assertEquals(0, ((short[]) GameController.lock)[5]);
		assertEquals(label(top(), 1), "灵性:12", label(top(), 1));
		choose(7);
		// confirming without a change: the server answers that nothing changed
		open(5, 4);
		choose(6);
		assertTrue(said("没有变化").indexOf("没有变化") >= 0);

		open(5, 5);
		assertEquals("任务记录", top().hint);

		// 设置称号: built-in titles (ids 64+) and the server's own
		open(5, 6);
		assertTrue(waitFor(() -> topIs(5728), 3000));
		assertEquals("初入江湖", label(top(), top().selected).trim());
		pick("修元村民");
		said("称号已设为");
		assertTrue(waitFor(() -> "修元村民".equals(hero.title), 3000));
	}

	@Test
	public void b_bag() throws Exception {
		// 药品: 金创药 heals 100 up to the maximum, the count drops; the last 大还丹 leaves the list
		open(0, 0);
		assertTrue(topIs(4353));
		assertEquals(3, top().items.size());
		int before = life();
		pick("金创药");
		assertEquals(Math.min(before + 100, hero.maxValues[0]), life());
		assertTrue(life() > before);
		assertTrue(label(top(), 0), label(top(), 0).indexOf("[4]") > 0);
		pick("大还丹");
		assertEquals(2, top().items.size());
		assertEquals(0, count("大还丹"));

		open(0, 1);
		assertEquals("任务记录", top().hint);
		// 任务物品: listed, but not usable on the map
		open(0, 2);
		pick("山神令");
		assertEquals("无法使用", said("无法使用"));
		// 特殊物品: the 回城符 is refused in the village (map flag bit 0)
		open(0, 3);
		pick("回城符");
		assertEquals("无法使用", said("无法使用"));
		assertEquals(2, count("回城符"));
		// out in the field it sends sub 78, and the server brings the hero back
		leave();
		int village = hero.mapNumber;
		for (int i = 0; i < 12; i++) {
			key(UP);
		}
		key(FIRE); // the exit script's line
		assertTrue(waitFor(() -> hero.mapNumber != village, 8000));
		open(0, 3);
		pick("回城符");
		assertTrue(said("回到了修元村").startsWith("你使用了回城符"));
		assertTrue(waitFor(() -> hero.mapNumber == village, 5000));
		assertEquals(1, count("回城符"));

		// 战斗法宝: slot 8 (玄铁盔) needs level 50
		open(0, 4);
		assertTrue(topIs(9984));
		assertNull(hero.equipment[1]);
		choose(8);
		assertTrue(topIs(5889));
		choose(2);
		assertEquals("等级不足,无法装备", said("无法装备"));
		// slot 7 (铁护腕): 装备 previews the change, then the server moves it into slot 5
		open(0, 4);
		choose(7);
		choose(2);
		assertTrue(topIs(5890));
		assertTrue(top().title, top().title.indexOf("速度+4") > 0);
		choose(1);
		said("已装备");
		assertTrue(waitFor(() -> hero.equipment[5] != null && "铁护腕".equals(hero.equipment[5].name) && hero.equipment[7] == null, 3000));
		// 收纳 slot 5 into the 乾坤袋
		open(0, 4);
		choose(5);
		choose(0);
		said("收进乾坤袋");
		assertNull(hero.equipment[5]);

		// 乾坤袋: 桃木剑 equipped, 草鞋 donated, confirmed with sub 33
		open(0, 4);
		choose(9);
		assertTrue(waitFor(() -> topIs(6128), 3000));
		assertEquals(5, top().items.size());
		assertEquals("铁护腕", label(top(), 2).trim());
		pick("桃木剑");
		choose(0);            // 装备
		choose(0);            // 确定 on the preview
		assertEquals("装备中", label(top(), 0).trim());
		pick("草鞋");
		choose(2);            // 捐献
		assertEquals("捐献中", label(top(), 1).trim());
		int gold = hero.gold;
		choose(3);            // 确定
		said("装备桃木剑");
		assertTrue(waitFor(() -> hero.equipment[2] != null && "桃木剑".equals(hero.equipment[2].name), 3000));
		assertEquals(gold + 60, hero.gold);
	}

	@Test
	public void c_props() throws Exception {
		// 道具商店: the lists come with sub 38; 特殊道具 → 千里眼, 3 for 15 天元
		open(1, 0);
		assertTrue(waitFor(() -> topIs(5665), 4000));
		assertEquals(100, GameController.celestialEnergy);
		choose(4);
		assertTrue(topIs(5669));
		pick("千里眼");
		enter("3");
		said("购买成功");
		assertEquals(85, GameController.celestialEnergy);
		// 洗髓丹 x3 costs 90: refused before sending
		open(1, 0);
		choose(4);
		pick("洗髓丹");
		enter("3");
		assertTrue(waitFor(() -> topIs(0x1628), 3000));
		assertTrue(top().title.indexOf("剩余85") > 0);
		assertEquals(85, GameController.celestialEnergy);

		// 我的道具: 千里眼 asks for a player id (form 47)
		open(1, 1);
		assertTrue(topIs(5668));
		pick("千里眼");
		assertTrue(topIs(5667));
		choose(0);
		enter("101");
		assertTrue(said("白云飞").indexOf("白云飞(101)在修元村") > 0);
		open(1, 1);
		assertTrue(label(top(), 1), label(top(), 1).indexOf("数量:2") > 0);
		pick("千里眼");
		choose(0);
		enter("999");
		assertEquals("找不到玩家999", said("找不到"));
		open(1, 1);
		assertTrue(label(top(), 1).indexOf("数量:2") > 0);
		// a gift flower cannot be used on oneself
		pick("玫瑰");
		choose(0);
		assertEquals("玫瑰只能赠送给其他玩家", said("赠送"));
		open(1, 2);
		assertEquals(5670, top().dataId);
		assertTrue(top().title, top().title.indexOf("千里眼:查看一位玩家的所在") >= 0);
		open(1, 3);
		assertEquals("85天元", label(top(), 0).trim());

		// Q币购买天元: the library shows the game before the billing stand-in answers unpaid (so
		// form 46 lets go of the keys); the balance stays
		open(1, 4);
		assertTrue(waitFor(() -> current() instanceof Form, 3000));
		java.util.Vector<Object> shown = new java.util.Vector<>();
		new Thread(() -> { // each screen shown until the Alert
			for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end
					&& !(current() instanceof javax.microedition.lcdui.Alert); Thread.yield()) {
				if (shown.isEmpty() || shown.lastElement() != current()) {
					shown.addElement(current());
				}
			}
		}).start();
		enter("10");
		assertTrue(waitFor(() -> current() instanceof javax.microedition.lcdui.Alert, 5000));
		assertTrue(shown.contains(GameController.player));
		assertTrue(((javax.microedition.lcdui.Alert) current()).getString().startsWith("未支付"));
		assertEquals(85, GameController.celestialEnergy);
		backToGame();

		// 赠送: 附近玩家 → 白云飞 → 勾兑 → 赠送 (sub 36) → 礼品花卉 → 玫瑰 x2 (sub 37), paid in 天元
		gift("玫瑰", "2");
		assertEquals("你送给白云飞 玫瑰 x2,花费4天元", said("你送给"));
		// the gift path has no local check: the server refuses 百合 x99; reply 36 brought the balance
		gift("百合", "99");
		assertTrue(said("天元不足").startsWith("天元不足,需要297天元(剩余81)"));
		assertEquals(81, GameController.celestialEnergy);
	}

	static void gift(String flower, String count) throws Exception {
		open(3, 4);
		assertTrue(topIs(5636));
		pick("白云飞");
		assertTrue(topIs(5648));
		choose(6);
		assertTrue(topIs(5664));
		choose(0);
		assertTrue(waitFor(() -> topIs(5665), 4000));
		choose(5);
		pick(flower);
		enter(count);
	}

	static void backToGame() throws Exception {
		waitFor(() -> current() == hero, 6000);
		if (current() != hero) {
			GameController.display.setCurrent(hero);
		}
	}

	@Test
	public void d_forge() throws Exception {
		open(2, 0);
		assertEquals(4, hero.treasures.length);
		assertTrue(topIs(5121));
		pick("凝炼");
		assertTrue(said("空位").indexOf("还有1个空位") > 0);
		pick("打造");
		assertTrue(said("凝炼升级").startsWith("灵胚等级低于2级"));
		// the empty slot (row 4) takes 水灵晶 from 聚元瓴
		choose(4);
		assertTrue(topIs(4881));
		pick("水灵晶");
		assertEquals("已放入水灵晶", said("已放入"));
		assertEquals(4, hero.treasureBag.size());
		pick("凝炼");
		said("凝炼成功");
		assertTrue(waitFor(() -> (hero.treasures[0].flags & 15) == 1 && hero.treasures[0].stats.length == 3, 3000));
		// 打造 as a 剑: the new treasure goes into the 乾坤袋
		open(2, 0);
		pick("打造");
		assertTrue(topIs(5122));
		pick("剑");
		assertTrue(said("打造成功").indexOf("青锋剑·剑") > 0);

		// 聚元瓴: a stale 灵宝 is refused by the 好生炉, a 渡劫石 fits no 灵胚, 枯灵草 discarded
		open(2, 4);
		assertTrue(topIs(4864));
		pick("枯灵草");
		pick("好生炉");
		choose(0);
		assertEquals("这个枯灵草已经不新鲜了", said("不新鲜"));
		open(2, 4);
		pick("渡劫石");
		pick("玄龟盾");
		choose(0);
		assertEquals("无法放入", said("无法放入"));
		open(2, 4);
		pick("枯灵草");
		pick("丢弃");
		assertEquals("枯灵草已丢弃", said("丢弃"));
		assertEquals(3, hero.treasureBag.size());

		// 好生炉: 完成 with empty slots is refused by the server, then filled and finished
		open(2, 3);
		pick("完成");
		assertTrue(said("空位").indexOf("还有2个空位") > 0);
		for (String m : new String[] { "火灵晶", "金刚石" }) {
			open(2, 4);
			pick(m);
			pick("好生炉");
			pick("空");
			assertEquals("已放入" + m, said("已放入"));
		}
		int gold = hero.gold;
		open(2, 3);
		pick("完成");
		said("好生炉任务完成");
		assertTrue(waitFor(() -> hero.gold == gold + 60, 3000));
		assertEquals(1, hero.treasureBag.size());
	}
}
