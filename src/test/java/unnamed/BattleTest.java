package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Battles against monsters and against players. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest extends GameHarness {

	@BeforeClass
	public static void begin() throws Exception {
		enterWorld();
	}

	static BattleScreen battle() {
		return Screen.layers[0] instanceof BattleScreen ? (BattleScreen) Screen.layers[0] : null;
	}

	/** Walks towards the nearest wandering monster until a battle starts. */
	static BattleScreen meetMonster() throws Exception {
		FrameTicker hero = GameController.player;
		for (int i = 0; i < 80 && battle() == null; i++) {
			int w = MapScene.wanderers[0];
			int dx = (w >>> 8 & 255) - hero.tileX, dy = (w & 255) - hero.tileY;
			int x = hero.tileX, y = hero.tileY;
			key(Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP));
			if (hero.tileX == x && hero.tileY == y && battle() == null) {
				key(dx > 0 ? RIGHT : LEFT);
				key(dy > 0 ? DOWN : UP);
			}
		}
		assertTrue(waitFor(() -> battle() != null && menu(1) != null && menu(1).dataId == 12288, 5000));
		return battle();
	}

	/** Picks row of the menu with this id. */
	static void choose(int dataId, int row) throws Exception {
		assertTrue(waitFor(() -> find(dataId) != null, 3000));
		Menu m = find(dataId);
		for (int i = 0; i < 20 && m.selected != row; i++) {
			key(m.selected < row ? DOWN : UP);
		}
		key(FIRE);
	}

	static Menu find(int dataId) {
		for (int i = 5; i > 0; i--) {
			if (menu(i) != null && menu(i).dataId == dataId) {
				return menu(i);
			}
		}
		return null;
	}

	@Test
	public void a_monsterWinWithAttack() throws Exception {
		FrameTicker hero = GameController.player;
		for (int i = 0; i < 6; i++) key(UP);
		key(FIRE); // the exit script's line
		assertTrue(waitFor(() -> hero.mapNumber == 2 && MapScene.wanderers != null, 8000));
		key(FIRE); // the field's entry line
		BattleScreen b = meetMonster();
		assertNotNull(b.sprites[0][0]); // the hero's battle sprites: state group 20
		Equipment reward = hero.pendingItem; // state group 22
		int gap = hero.expGap, had = owned(hero, reward);
		fight(b);
		assertEquals(1, b.winnerSide);
		assertTrue(b.exp > 0);
		assertEquals(gap - b.exp, hero.expGap);
		assertTrue(String.join("", box().lines).startsWith("战斗胜利,得到1个" + reward.name));
		assertEquals(had + 1, owned(hero, reward));
	}

	/** How many of item the bag holds, or for a treasure the copies in the 聚元瓴. */
	static int owned(FrameTicker hero, Equipment item) {
		if (item.props <= 0) {
			return hero.treasureBag.size();
		}
		int n = 0;
		for (int i = 0; i < hero.items.size(); i++) {
			Equipment e = (Equipment) hero.items.elementAt(i);
			n += e.layout == item.layout ? e.props : 0;
		}
		return n;
	}

	static int ap(BattleScreen b) {
		return BattleScreen.swapMiddleBytes(b.statValues[0][2], 0);
	}

	/** Waits until the turn has been played and the battle menu is back (or the battle is over). */
	static void turnDone(BattleScreen b) throws Exception {
		Thread.sleep(500);
		assertTrue(waitFor(() -> battle() != b || b.state == 0 && !b.transitioning && find(12288) != null, 20000));
	}

	@Test
	public void b_defendItemFlee() throws Exception {
		BattleScreen b = meetMonster();
		// a drain (modifier 105) lifts the hero's action points towards their cap, 200 + maxGas
		Equipment unit = b.currentUnits[0], drain = new Equipment(null);
		drain.effects = new int[] { 105 << 24 | 50 << 11 | 100 }; // 100% of up to 50 points
		b.currentUnits[0] = drain;
		b.statValues[0][2] = BattleScreen.swapMiddleBytes(150, 0);
		b.statValues[1][2] = 100;
		b.applyEffects((byte) 0, (byte) 8);
		b.currentUnits[0] = unit;
		assertEquals(200, ap(b));
		int before = ap(b);
		choose(12288, 1); // 防御: 10 AP, then the turn's regeneration
		turnDone(b);
		assertEquals(Math.min(before - 10 + 40 + b.stats[0][15], 200 + b.stats[0][14]), ap(b));
		Equipment drug = (Equipment) GameController.player.items.elementAt(0);
		int count = drug.props;
		choose(12288, 2); // 物品: the bag's medicines
		assertEquals("金创药[" + count + "]", label(find(20736), 0));
		choose(20736, 0);
		assertEquals(count - 1, drug.props);
		turnDone(b);
		while (battle() == b) { // 逃跑 until the roll lets the hero go: 50 + runRate >= roll
			int seed = BattleScreen.seed * 1723 + 9247;
			boolean away = 50 + b.stats[0][19] >= Math.abs(seed) % 100;
			choose(12288, 3);
			assertEquals(away, b.winnerSide == 16);
			turnDone(b);
		}
		assertEquals(16, b.winnerSide);
	}

	/** 勾兑 → 附近玩家 → the player named → row of menu 5648. */
	static void playerMenu(String name, int row) throws Exception {
		Thread.sleep(1500);
		for (BattleScreen b; (b = battle()) != null; Thread.sleep(200)) { // a monster came up: flee
			if (find(12288) != null && b.state == 0 && !b.transitioning) {
				choose(12288, 3);
			}
		}
		key(FIRE);
		assertTrue(waitFor(() -> find(8192) != null, 3000));
		for (int i = 0; i < 3; i++) {
			key(RIGHT);
		}
		for (int i = 0; i < 4; i++) {
			key(DOWN);
		}
		key(FIRE);
		assertTrue(waitFor(() -> find(5636) != null, 3000));
		Menu list = find(5636);
		int i = 0;
		while (!label(list, i).startsWith(name)) {
			i++;
		}
		choose(5636, i);
		choose(5648, row);
	}

	/** Attacks with the first skill until the battle screen closes. */
	static void fight(BattleScreen b) throws Exception {
		while (battle() == b) {
			if (find(12288) != null && b.state == 0 && !b.transitioning) {
				choose(12288, 0);
				choose(20481, 0);
			}
			Thread.sleep(200);
		}
	}

	static boolean said(String text) throws Exception {
		return waitFor(() -> GameController.lastText != null && GameController.lastText.indexOf(text) >= 0, 8000);
	}

	@Test
	public void d_sneakAttackSnapshot() throws Exception {
		FrameTicker hero = GameController.player;
		int gold = hero.gold;
		playerMenu("侠客乙", 3); // 偷袭: reply 80/21, a local battle against the profile
		assertTrue(waitFor(() -> battle() != null && battle().mode == 65, 8000));
		BattleScreen b = battle();
		assertEquals("侠客乙", b.unitName);
		fight(b); // the result goes out as sub 67
		if (b.winnerSide == 1) {
			assertTrue(said("偷袭得手"));
			assertTrue(hero.gold > gold);
		} else {
			assertTrue(said("失败"));
			assertEquals(1, BattleScreen.swapMiddleBytes(hero.stats[0], 0));
		}
	}

	@Test
	public void g_duelToItsEnd() throws Exception {
		FrameTicker hero = GameController.player;
		int gold = hero.gold;
		playerMenu("白云飞", 2); // 比武: 80/2, polls 81, 81/1 starts the online battle
		assertTrue(waitFor(() -> battle() != null && battle().mode == 70, 8000));
		BattleScreen b = battle();
		int hp = b.statValues[1][0], points = ap(b);
		assertEquals(b.stats[1][0], hp);
		choose(12288, 0);
		choose(20481, 0); // request 9 with the action, request 8 fetches the round
		assertTrue(waitFor(() -> b.statValues[1][0] != hp || ap(b) != points || battle() != b, 10000));
		fight(b); // the end comes as 80/72; its leading space makes the client send sub 74
		assertTrue(waitFor(() -> GameController.lastText != null && GameController.lastText.startsWith(" 你"), 8000));
		if (GameController.lastText.startsWith(" 你打败了")) {
			assertTrue(waitFor(() -> hero.gold > gold, 5000));
		} else {
			assertTrue(waitFor(() -> BattleScreen.swapMiddleBytes(hero.stats[0], 0) == 1, 5000));
		}
	}

	@Test
	public void e_monsterLoss() throws Exception {
		FrameTicker hero = GameController.player;
		BattleScreen b = meetMonster();
		while (battle() == b) { // only 防御: the monster wins at last, sub 79
			if (find(12288) != null && b.state == 0 && !b.transitioning) {
				choose(12288, 1);
			}
			Thread.sleep(200);
		}
		assertEquals(0, b.winnerSide);
		assertTrue(waitFor(() -> hero.mapNumber == 1, 8000));
		assertTrue(said("你被妖物打败了"));
		assertEquals(hero.maxValues[0], BattleScreen.swapMiddleBytes(hero.stats[0], 0));
	}

	@Test
	public void f_noSneakAttackInSafeZone() throws Exception {
		playerMenu("白云飞", 3);
		assertTrue(said("安全区内,无法偷袭"));
		assertNull(battle());
	}

	static MessageBox box() {
		for (int i = 5; i > 0; i--) {
			if (Screen.layers[i] instanceof MessageBox) {
				return (MessageBox) Screen.layers[i];
			}
		}
		return null;
	}

	@Test
	public void c_winsUntilTheLevelBox() throws Exception {
		FrameTicker hero = GameController.player;
		int level = hero.level;
		for (int i = 0; i < 8 && hero.expGap > 0; i++) {
			fight(meetMonster());
		}
		// the win that uses up the gap shows its box with timer -30; confirming it sends sub 67,
		// and the server levels up from the experience of the records that came with it
		assertTrue(waitFor(() -> box() != null && box().pauseTicks == -30, 5000));
		key(FIRE);
		assertTrue(said("恭喜"));
		assertEquals(level + 1, hero.level);
		assertTrue(hero.expGap > 0);
	}
}
