package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Chat, message board, friends and players, team, master and apprentice, and
 * trade: one logged-in game in the village (白云飞 friend online, 路人甲 nearby, 林小月 offline).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SocialTest extends GameHarness {
	static FrameTicker hero;

	@BeforeClass
	public static void begin() throws Exception {
		enterWorld();
		hero = GameController.player;
	}

	static Menu waitMenu(int id) throws Exception {
		assertTrue("menu " + id, waitFor(() -> top() != null && top().dataId == id, 6000));
		return top();
	}

	/** Moves the top menu to its row whose label contains text and chooses it. */
	static void choose(String text) throws Exception {
		Menu m = top();
		for (int i = 0; i < m.items.size(); i++) {
			if (label(m, i).indexOf(text) >= 0) {
				for (int n = 0; m.selected != i; n++) {
					assertTrue("row " + text + " of " + m.dataId + " not reached", n < 12);
					key(m.scrollable ? (m.selected < i ? DOWN : UP) : m.selected < i ? RIGHT : LEFT);
				}
				key(FIRE);
				return;
			}
		}
		fail("no row " + text + " in " + m.dataId);
	}

	/** Types into the current form's first text field and confirms it. */
	static void fill(String text) throws Exception {
		assertTrue(waitFor(() -> current() instanceof Form, 3000));
		((TextField) ((Form) current()).get(0)).setString(text);
		command("确定");
	}

	/**
	 * A message in the log (chat, notices and results) or in the ticker (which logs only texts
	 * longer than 7) that contains text.
	 */
	static String logged(String text) throws Exception {
		String[] found = new String[1];
		waitFor(() -> {
			String t = GameController.lastText;
			if (t != null && t.indexOf(text) >= 0) {
				found[0] = t;
				return true;
			}
			PacketQueue q = FrameTicker.messageLog;
			for (int i = 0; i < q.capacity; i++) {
				PathSearch e = (PathSearch) q.elements[i];
				if (e != null && ((String) e.path).indexOf(text) >= 0) {
					found[0] = (String) e.path;
					return true;
				}
			}
			return false;
		}, 8000);
		return found[0];
	}

	static void closeAll() throws Exception {
		waitFor(() -> Screen.layers[5] == null, 8000);
		for (int i = 0; i < 6 && (Screen.layers[1] != null || current() != hero); i++) {
			if (menu(1) != null && menu(1).dataId == 4610) { // the message view closes on 离开
				while (menu(1).selected != 6) {
					key(RIGHT);
				}
				key(FIRE);
			} else if (top() != null && top().dataId == 4614) { // a board page closes on 离开
				choose("离开");
			} else {
				key(BACK);
			}
		}
	}

	/** * → 设置 (the sixth row of 4610) → 设置快速发言: the phrase list 4627. */
	static Menu quickPhrases() throws Exception {
		key('*');
		waitMenu(4610);
		for (int i = 0; i < 5; i++) {
			key(RIGHT);
		}
		for (int i = 0; i < 5; i++) {
			key(DOWN);
		}
		key(FIRE);
		return waitMenu(4627);
	}

	/** # → form 50 → channel menu 4609 → the row whose label contains channel. */
	static void say(String text, String channel) throws Exception {
		key('#');
		fill(text);
		waitMenu(4609);
		choose(channel);
	}

	/** 勾兑 → 附近玩家 → the player called name → player menu 5648. */
	static Menu nearby(String name) throws Exception {
		mainMenu(3, 4);
		waitMenu(5636);
		choose(name);
		return waitMenu(5648);
	}

	@Test
	public void a_chatAnswersAndAFriendRequest() throws Exception {
		say("你好", "本地");
		assertNotNull(logged("说:你好"));
		assertNotNull(logged("路人甲说:" + hero.playerName + ",你好!"));
		Menu request = waitMenu(5680); // 路人甲 is no friend yet: he asks
		assertTrue(request.title.indexOf("路人甲") >= 0);
		choose("同意");
		assertNotNull(logged("你和路人甲成为了好友"));
		assertTrue(waitFor(() -> hero.recruits.size() == 3, 3000));
	}

	@Test
	public void b_shoutNeedsLevelAndEmotesAndPrivate() throws Exception {
		closeAll();
		say("大家好", "四方");
		assertNotNull(logged("等级达到5级才能发送四方消息"));
		// an expression and a mood (forms 61/62) go with the text
		key('#');
		Form chat = (Form) current();
		((TextField) chat.get(0)).setString("在吗");
		pick(chat, 1, 2, 1); // 设置动作: mood 1 (高兴)
		pick(chat, 1, 1, 0); // 设置表情: expression 0 (微笑), sent as " 0" after the text
		((TextField) chat.get(0)).setString("在吗");
		command("确定");
		waitMenu(4609);
		choose("衙役");
		assertNotNull(logged("兴高采烈地说:在吗 0"));
		assertNotNull(logged("衙役:" + hero.playerName));
	}

	/** 查看消息 (key *): row 1 优先 lists the channels set to 优先; 设置 sets 本地 to 屏蔽. */
	@Test
	public void c_messageLogByChannelAndFilters() throws Exception {
		closeAll();
		key('*');
		Menu view = waitMenu(4610);
		key(RIGHT); // 优先
		Menu log = view.subMenu;
		assertTrue(log.lineCount < log.visibleCount); // a tap on the empty rows below picks nothing
		tap(log.posX + 10, log.contentY + log.contentHeight - 3);
		assertTrue(view.subMenu == log && log.selected == 0);
		closeAll();
		for (int i = 0; i < 3; i++) {
			say("一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十" + i, "本地");
			assertNotNull(logged("十" + i));
		}
		key('*');
		view = waitMenu(4610);
		key(RIGHT);
		// scrolled down the longer log, a tap on its top row picks the item shown there
		log = view.subMenu;
		while (log.selected < log.items.size() - 1) {
			key(DOWN);
		}
		int item = 0;
		for (int lines = 0; (lines += ((MenuItem) log.items.elementAt(item)).lines.length) <= log.lineOffset; item++);
		assertTrue(item > 0);
		tap(log.posX + 10, log.contentY + GameController.barHeight / 2);
		assertEquals(item, log.selected);
		assertTrue(rows(view.subMenu).indexOf("路人甲说:") >= 0);
		assertTrue(rows(view.subMenu).indexOf("衙役:") >= 0);
		key(RIGHT);
		key(RIGHT);
		key(RIGHT);
		key(RIGHT); // 设置
		assertEquals(4625, view.subMenu.dataId);
		key(FIRE); // 本地频道
		waitMenu(4626);
		choose("屏蔽");
		assertEquals(2, hero.channelBits & 3);
		closeAll();
		key('*');
		view = waitMenu(4610);
		key(RIGHT);
		assertTrue(rows(view.subMenu).indexOf("路人甲说:") < 0);
		assertTrue(rows(view.subMenu).indexOf("衙役:") >= 0);
		closeAll();
	}

	/** 设置快速发言 (4627 → form 59 → sub 27), then the phrase is used in form 50 (form 60). */
	@Test
	public void d_quickPhraseSavedAndUsed() throws Exception {
		quickPhrases();
		choose("设置快速发言");
		fill("一起打妖物");
		assertNotNull(logged("第1条快速发言已保存"));
		assertEquals("一起打妖物", hero.quickTexts[0]);
		closeAll();
		// a phrase of one digit is listed as text, with no line before it to look at for an icon
		quickPhrases().selected = 1;
		key(FIRE);
		fill("5");
		assertNotNull(logged("第2条快速发言已保存"));
		closeAll();
		Menu phrases = quickPhrases();
		Menu.repaintState = 16; // draw once more, here
		phrases.paint(Image.createImage(GameController.screenWidth, GameController.screenHeight).getGraphics());
		closeAll();
		key('#');
		Form chat = (Form) current();
		pick(chat, 1, 0, 0);
		assertEquals("一起打妖物", ((TextField) chat.get(0)).getString());
		command("确定");
		waitMenu(4609);
		choose("队伍");
		assertNotNull(logged("你还没有队伍"));
		closeAll();
	}

	/** 消息 → 留言板 → 交易留言: pages 1/2 and 2/2, the ends, a jump; then a post (and an empty one). */
	@Test
	public void e_messageBoard() throws Exception {
		mainMenu(4, 1);
		waitMenu(4612);
		choose("交易留言");
		waitMenu(4613);
		choose("查看留言");
		Menu page = waitMenu(4614);
		assertTrue(page.title.startsWith("第1/2页"));
		choose("下一页");
		assertTrue(waitFor(() -> top() != page && top().dataId == 4614, 5000));
		Menu second = top();
		assertTrue(second.title.startsWith("第2/2页"));
		choose("下一页");
		assertTrue(waitFor(() -> "已到达最后一页".equals(GameController.lastText), 3000)); // in the ticker
		assertTrue(top() == second);
		choose("跳转到");
		waitMenu(4615);
		choose("第1页");
		assertTrue(waitFor(() -> top().dataId == 4614 && top().title.startsWith("第1/2页"), 5000));
		closeAll();
		mainMenu(4, 1);
		waitMenu(4612);
		choose("交易留言");
		waitMenu(4613);
		choose("我要留言");
		fill(" ");
		assertNotNull(logged("留言不能为空"));
		closeAll();
		mainMenu(4, 1);
		waitMenu(4612);
		choose("交易留言");
		waitMenu(4613);
		choose("我要留言");
		fill("出售回城符");
		assertNotNull(logged("留言成功,花费40天元"));
		closeAll();
		mainMenu(4, 1);
		waitMenu(4612);
		choose("交易留言");
		waitMenu(4613);
		choose("查看留言");
		assertTrue(waitFor(() -> top().dataId == 4614 && top().title.indexOf(hero.playerName + ":出售回城符") > 0, 5000));
		closeAll();
	}

	/** 在线好友, 查找玩家 (a wrong id, then 林小月 → 资料), 断交 and 交友 again, a private chat. */
	@Test
	public void f_friendsAndPlayers() throws Exception {
		mainMenu(3, 6);
		Menu online = waitMenu(5632);
		assertEquals("白云飞(101)[在线]\n路人甲(103)[在线]\n林小月(102)\n", rows(online));
		closeAll();
		mainMenu(3, 3);
		fill("999");
		assertTrue(waitFor(() -> top() != null && top().title != null && top().title.indexOf("找不到") >= 0, 5000));
		closeAll();
		mainMenu(3, 3);
		fill("102");
		waitMenu(5635);
		key(FIRE);
		waitMenu(5648);
		choose("资料");
		assertTrue(waitFor(() -> top() != null && top().title != null && top().title.indexOf("林小月(102)") >= 0
				&& top().title.indexOf("不在线") > 0, 5000));
		closeAll();
		nearby("路人甲");
		choose("断交");
		assertNotNull(logged("你和路人甲断交了"));
		assertTrue(waitFor(() -> hero.recruits.size() == 2, 3000));
		closeAll();
		nearby("路人甲");
		choose("交友");
		assertNotNull(logged("路人甲同意了你的交友请求"));
		// the poll's answer carries no state: the idle request brings the new friend, no key
		assertTrue(waitFor(() -> hero.recruits.size() == 3, 8000));
		closeAll();
		nearby("白云飞");
		choose("聊天");
		fill("在吗");
		waitMenu(4609);
		assertEquals(5, top().selected);
		key(FIRE);
		assertNotNull(logged("你对白云飞说:在吗"));
		assertNotNull(logged("白云飞对你说:"));
		closeAll();
	}

	/** An invite popup (5681, sub 101) after asking for a team; 我的队伍 and 退出队伍; 组队 (sub 80). */
	@Test
	public void g_team() throws Exception {
		say("有人组队吗", "本地");
		waitMenu(5681);
		choose("同意");
		assertNotNull(logged("你加入了白云飞的队伍"));
		assertTrue(waitFor(() -> hero.teamMembers.size() == 2, 3000));
		assertEquals(101, ((PathSearch) hero.teamMembers.firstElement()).id);
		closeAll();
		mainMenu(3, 1);
		Menu team = waitMenu(5633);
		assertEquals("白云飞(101)\n退出队伍\n", rows(team));
		choose("退出队伍");
		assertTrue(waitFor(() -> hero.teamMembers.size() == 0, 5000));
		closeAll();
		nearby("路人甲");
		choose("组队");
		assertTrue(waitFor(() -> hero.teamMembers.size() == 2, 5000));
		assertEquals(hero.playerId, ((PathSearch) hero.teamMembers.firstElement()).id); // the leader
		assertNotNull(logged("路人甲加入了队伍"));
		closeAll();
		say("出发", "队伍");
		assertNotNull(logged(hero.playerName + "说:出发"));
		closeAll();
	}

	/** 拜师 a player too low (refused), then 白云飞 (polls); 师徒关系 shows him; 背叛师门 twice. */
	@Test
	public void h_masterAndApprentice() throws Exception {
		mainMenu(3, 5);
		waitMenu(5408);
		choose("拜师");
		fill("103");
		assertNotNull(logged("师父至少要比你高10级"));
		closeAll();
		mainMenu(3, 5);
		waitMenu(5408);
		choose("拜师");
		fill("101");
		assertNotNull(logged("白云飞收你为徒了"));
		closeAll();
		mainMenu(3, 5);
		waitMenu(5408);
		choose("师徒关系");
		Menu master = waitMenu(5712);
		assertTrue(((MenuItem) master.items.firstElement()).description.indexOf("白云飞(101)") > 0);
		closeAll();
		for (int i = 0; i < 2; i++) {
			mainMenu(3, 5);
			waitMenu(5408);
			choose("背叛师门");
			waitMenu(5409);
			choose("确定");
			assertNotNull(logged(i == 0 ? "你背叛了师门,和白云飞断绝了师徒关系" : "你还没有师父"));
			closeAll();
		}
		// 路人甲 (level 2) hears it and asks; his request is listed after the friends (5696)
		say("我要收徒", "本地");
		assertNotNull(logged("路人甲想拜你为师"));
		closeAll();
		mainMenu(3, 0);
		Menu friends = waitMenu(5632);
		int last = friends.items.size() - 1;
		assertEquals("路人甲(103)", label(friends, last));
		while (friends.selected != last) {
			key(DOWN);
		}
		key(FIRE);
		waitMenu(5696);
		choose("同意");
		assertTrue(waitFor(() -> Screen.layers[1] instanceof MessageBox || Screen.layers[2] instanceof MessageBox, 5000));
		key(FIRE); // the answer's line
		closeAll();
		mainMenu(3, 5);
		waitMenu(5408);
		choose("师徒关系");
		Menu rel = waitMenu(5712);
		assertTrue(((MenuItem) rel.items.elementAt(1)).description.indexOf("[当前在线徒弟数:1]") > 0);
		closeAll();
	}

	/**
	 * 交易 with 白云飞: more 天元 than the hero has is refused by the server, more gold by the form;
	 * then gold and 2 金创药 for his counter-offer.
	 */
	@Test
	public void i_trade() throws Exception {
		int gold = hero.gold;
		nearby("白云飞");
		choose("交易");
		waitMenu(6144);
		choose("我方货单");
		waitMenu(6160);
		choose("天元");
		fill("999");
		waitMenu(6160);
		choose("完成");
		waitMenu(6144);
		choose("交易");
		waitMenu(6163);
		choose("是");
		assertNotNull(logged("天元不足:你只有"));
		closeAll();
		nearby("白云飞");
		choose("交易");
		waitMenu(6144);
		choose("我方货单");
		waitMenu(6160);
		choose("金铢");
		fill("99999");
		assertNotNull(logged("金钱不足"));
		waitMenu(6160);
		choose("金铢");
		fill("100");
		assertEquals(100, hero.tradeGold);
		waitMenu(6160);
		choose("物品");
		waitMenu(6161);
		choose("金创药");
		fill("2");
		waitMenu(6161);
		choose("完成");
		waitMenu(6160);
		choose("完成");
		waitMenu(6144);
		choose("交易");
		waitMenu(6163);
		choose("是");
		assertNotNull(logged("交易成功!白云飞给了你回气丹x4、60金铢"));
		closeAll();
		say("我有钱了", "本地"); // the next reply brings the new gold and bag
		assertTrue(waitFor(() -> hero.gold == gold - 40, 5000));
		closeAll();
	}

	/** A nearby player answers a trade wish with a trade request (5680 → 6144 with his order). */
	@Test
	public void j_tradeRequest() throws Exception {
		say("谁要交易", "本地");
		Menu request = waitMenu(5680);
		assertTrue(request.title.startsWith("路人甲想和你交易"));
		choose("同意");
		waitMenu(6144);
		choose("对方货单");
		assertTrue(waitFor(() -> top().dataId == 6145 && ((MenuItem) top().items.firstElement()).description.indexOf("金创药x1 换 20金铢") > 0, 3000));
		choose("返回");
		waitMenu(6144);
		choose("我方货单");
		waitMenu(6160);
		choose("金铢");
		fill("20");
		waitMenu(6160);
		choose("完成");
		waitMenu(6144);
		choose("交易");
		waitMenu(6163);
		choose("是");
		assertNotNull(logged("交易成功!路人甲给了你金创药x1"));
		closeAll();
	}

	static void dump(String what) {
		StringBuffer s = new StringBuffer("DBG " + what + ":");
		for (int i = 0; i < 6; i++) {
			Screen l = Screen.layers[i];
			s.append(' ').append(l instanceof Menu ? "M" + ((Menu) l).dataId : String.valueOf(l));
		}
		System.out.println(s.append(" current ").append(current()));
	}

	static String rows(Menu m) {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < m.items.size(); i++) {
			s.append(label(m, i)).append('\n');
		}
		return s.toString();
	}

	/** Chooses row row of choice group item of form f, and then row pick of the list it opens. */
	static void pick(Form f, int item, int row, int pick) throws Exception {
		ChoiceGroup g = (ChoiceGroup) f.get(item);
		g.setSelectedIndex(row, true);
		changed(f, g);
		Form list = (Form) current();
		ChoiceGroup l = (ChoiceGroup) list.get(0);
		l.setSelectedIndex(pick, true);
		changed(list, l);
	}

	static void changed(Form f, Item item) throws Exception {
		Method m = Form.class.getDeclaredMethod("fireItemStateListener", Item.class);
		m.setAccessible(true);
		m.invoke(f, item);
		Thread.sleep(200);
	}
}
