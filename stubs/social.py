"""Area module of the game-server stand-in (stubs/game_server.py): chat, message boards, friends,
players, team, master and apprentice, trade. For local runs and tests only.

Hooked into the core by one import line in game_server.py; everything here works on the core's
world (core.HEROES/SESSIONS, core.OTHERS) and registers handlers with core.sub / core.GROUPS.
The other players (core.OTHERS) answer from what the world holds: who is online, where, their
level, gold and goods, the hero's friends, team and master.

State groups written here (FrameTicker.readState): 12 team, 14 new messages, 15 a request to
answer, 16 a team invite, 19 quick phrases, 21 requests listed after the friends (always sent
together with 11, which replaces the client's list).
"""
import datetime

import __main__ as core
from maps import ITEMS, Eq, Out, person, utf

SYSTEM = 16              # sender id of system notices (listed in 查看消息 → 私聊)
PRIVATE = 5              # channel of private messages
GM = 1                   # sender id of the 衙役 (game masters)
CHANNELS = ["本地", "四方", "队伍", "帮派", "衙役"]
MOODS = ["微微一笑", "兴高采烈地", "感到十二分的歉意,低声", "眼中满是柔情,痴痴地", "急得满脸通红,委屈地",
         "惊讶地吐了吐舌头,", "气鼓鼓地嘟嘴", "耸了耸双肩,", "忍不住放声大哭,抽泣着", "眉头深锁,百思不得其解地",
         "抛了个媚眼,娇滴滴地", "神秘兮兮地", "无限留恋,依依不舍地", "做了个鬼脸，调皮地", "抓着头皮,满脸愁云地"]
FREE_SHOUTS, SHOUT_PRICE, SHOUT_LEVEL = 5, 4, 5      # 四方: 5 free a day, then 4 天元; level 5
POST_PRICE, PAGE = 40, 3                              # 留言: 40 天元 (free build); posts per page

# the other players' own things: level, gold, goods to trade, whether they lead a team
for _o, (_lv, _gold, _goods) in zip(core.OTHERS.values(), [
        (30, 2000, {"回气丹": 4}), (12, 300, {"金创药": 2}), (2, 40, {"金创药": 1}),
        (20, 900, {"回城符": 3}), (8, 150, {"回气丹": 1})]):
    _o.level, _o.gold, _o.goods, _o.team, _o.master = _lv, _gold, dict(_goods), None, None
    _o.friends = set()

BOARDS = [[("林小月", "有人一起去野地打妖物吗?"), ("白云飞", "修元村东边的风景真好。")],   # 交友留言
          [("侠客乙", "收回气丹,价格好商量。"), ("茶客丙", "出售金创药,茶楼找我。"),      # 交易留言
           ("路人甲", "谁有多余的回城符?"), ("白云飞", "回气丹换金创药。")]]              # newest first


def social(hero):
    """Per-hero social state, made on first use."""
    if not hasattr(hero, "inbox"):
        hero.inbox = []                      # (sender id, name, channel, text) not yet sent
        hero.request = None                  # (actionCode, text, kind, partner id, goods)
        hero.pending = []                    # (player id, kind 4096 friend / 4097 apprentice)
        hero.invite = None                   # (invite id, text)
        hero.team = None                     # list of ids, leader first
        hero.master, hero.apprentices = None, []
        hero.quick = ["设置快速发言"] * 8
        hero.shouts = (None, 0)              # (day, count)
        if not hasattr(hero, "tianyuan"):
            hero.tianyuan = 100
    return hero


def player(pid):
    """Another player or a client's hero with this id."""
    return core.OTHERS.get(pid) or next((h for h in core.SESSIONS.values() if h.id == pid), None)


def online(p):
    return p is not None and (p.online if isinstance(p, core.Other) else p in core.SESSIONS.values())


def level(p):
    return p.level


def tell(hero, sender, name, channel, text):
    social(hero).inbox.append((sender, name, channel, text))
    hero.dirty.add(14)


def notice(hero, text):
    tell(hero, SYSTEM, "系统", 4, "系统:" + text)


def g_messages(hero):
    box, social(hero).inbox = social(hero).inbox, []
    o = Out().b(len(box))
    for sender, name, channel, text in box:
        o.raw(person(sender, name, channel)).u(text)
    return o.bytes()


def g_request(hero):
    code, text = social(hero).request[:2]
    return Out().b(code).u(text).bytes()


def g_invite(hero):
    (iid, text), hero.invite = social(hero).invite, None
    return Out().i(iid).u(text).bytes()


def g_team(hero):
    team = social(hero).team or []
    o = Out().b(len(team))
    for pid in team:
        p = player(pid)
        o.raw(person(pid, p.name, p.cls))
    return o.bytes()


def g_pending(hero):
    o = Out().b(len(social(hero).pending))
    for pid, kind in hero.pending:
        o.raw(person(pid, player(pid).name)).h(kind)
    return o.bytes()


def g_quick(hero):
    q = social(hero).quick
    return bytes([len(q)]) + b"".join(utf(t) for t in q)


core.GROUPS.update({12: g_team, 14: g_messages, 15: g_request, 16: g_invite, 19: g_quick,
                    21: g_pending})


# ---- chat (sub 103) and quick phrases (sub 27) -------------------------------------------------

def answer(o, hero, text):
    """What another player says back to the hero."""
    if "你好" in text or "hi" in text.lower():
        return "%s,你好!" % hero.name
    if "交易" in text or "买" in text or "卖" in text:
        goods = ",".join("%sx%d" % kv for kv in o.goods.items()) or "什么也没有"
        return "我这里有%s,还有%d金铢。" % (goods, o.gold)
    if "组队" in text:
        return "好啊,邀请我吧。" if o.team is None else "我已经在队伍里了。"
    return "\"%s\"?我%d级,正在%s闲逛。" % (text[:8], o.level, core.find_map(o.map).name)


def trade_wish(o, hero):
    """A nearby player who is asked about trade offers his goods: a trade request (actionCode 48)."""
    if not o.goods or social(hero).request:
        return
    name, n = next(iter(o.goods.items()))
    want = 20 * n
    text = "%s想和你交易:\n%sx%d 换 %d金铢" % (o.name, name, n, want)
    hero.request = (48, text, "trade", o.id, {"give": {name: n}, "want": want})
    hero.dirty.add(15)


@core.sub(103)
def chat(hero, n, a):
    social(hero)
    value, text = a
    channel, emote = value & 0x3FFFFF, value >> 22 & 0xFF
    mood = emote >> 4
    said = "%s%s说:%s" % (hero.name, MOODS[mood - 1] if 0 < mood <= len(MOODS) else "", text)
    if channel > 100:                                    # private, to a player id
        p = player(channel)
        if p is None or p is hero:
            notice(hero, "找不到玩家%d" % channel)
        elif not online(p):
            notice(hero, "%s不在线,消息没有送到" % p.name)
        else:
            tell(hero, hero.id, hero.name, PRIVATE, "你对%s%s" % (p.name, said[len(hero.name):]))
            if isinstance(p, core.Other):
                tell(hero, p.id, p.name, PRIVATE, "%s对你说:%s" % (p.name, answer(p, hero, text)))
            else:
                tell(p, hero.id, hero.name, PRIVATE, said)
        return 0, 103, b""
    if channel == 1:                                     # 四方: level, then free count or 天元
        day, count = hero.shouts
        count = count if day == datetime.date.today() else 0
        if hero.level < SHOUT_LEVEL:
            notice(hero, "等级达到%d级才能发送四方消息(你现在%d级)" % (SHOUT_LEVEL, hero.level))
            return 0, 103, b""
        if count >= FREE_SHOUTS and hero.tianyuan < SHOUT_PRICE:
            notice(hero, "天元不足,今天的%d条免费四方消息已用完" % FREE_SHOUTS)
            return 0, 103, b""
        if count >= FREE_SHOUTS:
            hero.tianyuan -= SHOUT_PRICE
        hero.shouts = (datetime.date.today(), count + 1)
        hearers = list(core.SESSIONS.values())
    elif channel == 2:
        if not hero.team:
            notice(hero, "你还没有队伍")
            return 0, 103, b""
        hearers = [player(i) for i in hero.team]
    elif channel == 3:
        if hero.guild < 1000:
            notice(hero, "你还没有加入任何帮派")
            return 0, 103, b""
        hearers = [h for h in core.SESSIONS.values() if h.guild == hero.guild]
    elif channel == 4:
        tell(hero, hero.id, hero.name, 4, said)
        tell(hero, GM, "衙役", 4, "衙役:%s,你的话已经记下了,我们会尽快处理。" % hero.name)
        return 0, 103, b""
    else:
        channel, hearers = 0, [hero] + core.here(hero)
    for p in hearers:
        if isinstance(p, core.Hero):
            tell(p, hero.id, hero.name, channel, said)
    for p in hearers:                                    # the other players answer
        if isinstance(p, core.Other) and p.online:
            tell(hero, p.id, p.name, channel, "%s说:%s" % (p.name, answer(p, hero, text)))
            if channel == 0 and ("交易" in text or "买" in text or "卖" in text):
                trade_wish(p, hero)
            elif channel == 0 and "组队" in text and not hero.team and not p.team and not hero.invite:
                hero.invite = (p.id, "%s(%d级)邀请你加入队伍" % (p.name, p.level))
                hero.dirty.add(16)
            elif channel == 0 and "你好" in text and p.id not in hero.friends and not hero.request:
                hero.request = (16, "%s(%d级)想和你交朋友,同意吗?" % (p.name, p.level), "friend", p.id, None)
                hero.dirty.add(15)
            elif channel == 0 and "收徒" in text and p.level < hero.level and not p.master \
                    and (p.id, 4097) not in hero.pending:
                hero.pending.append((p.id, 4097))       # listed in 我的好友 for an answer (5696)
                hero.dirty |= {11, 21}
                notice(hero, "%s想拜你为师,请在 勾兑→我的好友 里回应" % p.name)
    return 0, 103, b""


@core.sub(27)
def quick_phrase(hero, n, a):
    index, text = a
    if not 0 <= index < 8:
        return 0, 27, utf("没有这一条快速发言")
    social(hero).quick[index] = text[:20]
    hero.dirty.add(19)
    return 0, 27, utf("第%d条快速发言已保存:%s" % (index + 1, text[:20]))


# ---- message boards (sub 25 pages, sub 26 post) ------------------------------------------------

def board_page(board, page):
    posts = BOARDS[board]
    pages = max(1, (len(posts) + PAGE - 1) // PAGE)
    page = max(0, min(page, pages - 1))
    rows = posts[page * PAGE:(page + 1) * PAGE]
    text = "第%d/%d页\n" % (page + 1, pages) + "\n".join("%s:%s" % r for r in rows) if rows else "还没有留言"
    return board | page << 8 | pages << 16, text


@core.sub(25)
def board_read(hero, n, a):
    v = a[0]
    board = v & 0xFF
    if board >= len(BOARDS):
        return 0, 33, utf("没有这个留言板")
    state, text = board_page(board, v >> 8 & 0xFF)
    return 0, 25, Out().i(state).u(text).bytes()


@core.sub(26)
def board_post(hero, n, a):
    social(hero)
    board, text = a
    text = text.strip()
    if not 0 <= board < len(BOARDS):
        return 0, 26, utf("没有这个留言板")
    if not text:
        return 0, 26, utf("留言不能为空")
    if len(text) > 30:
        return 0, 26, utf("留言不能超过30字")
    if hero.tianyuan < POST_PRICE:
        return 0, 26, utf("天元不足:留言需要%d天元,你只有%d天元" % (POST_PRICE, hero.tianyuan))
    hero.tianyuan -= POST_PRICE
    BOARDS[board].insert(0, (hero.name, text))
    return 0, 26, utf("留言成功,花费%d天元,还剩%d天元" % (POST_PRICE, hero.tianyuan))


# ---- players and friends (subs 1, 5, 19, 70, 71, 65/0x5050) -----------------------------------

def profile(hero, p):
    where = core.find_map(p.map).name if online(p) else "不在线"
    rel = "好友" if p.id in hero.friends else "陌生人"
    if social(hero).master == p.id:
        rel = "师父"
    elif p.id in hero.apprentices:
        rel = "徒弟"
    return "%s(%d)\n等级:%d\n位置:%s\n关系:%s" % (p.name, p.id, level(p), where, rel)


@core.sub(1)
def info(hero, n, a):
    p = player(a[0])
    if p is None:
        return 0, 1, utf("找不到这个玩家")
    return 0, 1, utf(profile(hero, p))


@core.sub(19)
def find_player(hero, n, a):
    text = a[0].strip()
    p = player(int(text)) if text.isdigit() else None
    if p is None or p is hero:
        return 0, 19, utf("找不到ID为\"%s\"的玩家" % text)
    return 16, 19, utf(profile(hero, p)) + person(p.id, p.name)


def befriend(hero, o):
    if o.id not in hero.friends:
        hero.friends.append(o.id)
    o.friends.add(hero.id)
    hero.dirty |= {11, 21}


@core.sub(5)
def friend(hero, n, a):
    p = player(a[0])
    if p is None or not isinstance(p, core.Other):
        return 1, 5, utf("找不到这个玩家")
    if p.id in hero.friends:
        hero.friends.remove(p.id)
        p.friends.discard(hero.id)
        hero.dirty |= {11, 21}
        return 1, 5, utf("你和%s断交了" % p.name)
    if not p.online:
        return 1, 5, utf("%s不在线" % p.name)
    waits = [2]                          # the other player thinks for two polls

    def decide(hero):
        if waits[0] > 0:
            waits[0] -= 1
            return None
        if level(p) > hero.level + 20 and p.id not in (hero.team or []):
            return Out().b(81).b(2).u("%s拒绝了你的交友请求:\"等你练到%d级再来吧\"" %
                                      (p.name, level(p) - 20)).bytes()
        befriend(hero, p)
        tell(hero, p.id, p.name, PRIVATE, "%s对你说:以后就是朋友了!" % p.name)
        return Out().b(81).b(2).u("%s同意了你的交友请求" % p.name).bytes()
    hero.poll = decide
    return 0, 5, utf("已向%s发出交友请求,等待对方回应" % p.name)


@core.sub(70, 71)
def request_answer(hero, n, a):
    req = social(hero).request
    hero.request = None
    if req is None:
        return 0, n, utf("没有待回答的请求") if n == 70 else b""
    code, text, kind, pid, extra = req
    o = player(pid)
    if n == 71:
        tell(hero, SYSTEM, "系统", PRIVATE, "你拒绝了%s的请求" % o.name)
        return 0, 71, b""
    if kind == "friend":
        befriend(hero, o)
        return 0, 70, utf("你和%s成为了好友" % o.name)
    return 0, 70, utf(text)


@core.sub(65)
def pending_answer(hero, n, a, _scripts=core.SUBS[65]):
    """5696: accept (row 0) or refuse (row 1) a listed request; everything else is a map script."""
    kind, answers = a
    if kind & 0xFFFF != 0x5050:
        return _scripts(hero, n, a)
    pid, row, kind = answers & 0xFFFFFFF, answers >> 28 & 0xF, kind >> 16
    o = player(pid)
    if (pid, kind) not in social(hero).pending:
        return core.reply_script(core.SAY_END("这个请求已经处理过了。"))
    hero.pending.remove((pid, kind))
    hero.dirty |= {11, 21}
    if row != 0:
        return core.reply_script(core.SAY_END("你拒绝了%s的请求。" % o.name))
    if kind == 4096:
        befriend(hero, o)
        return core.reply_script(core.SAY_END("你和%s成为了好友。" % o.name))
    if o.master or len(hero.apprentices) >= 3:
        return core.reply_script(core.SAY_END("%s已经拜了别人为师。" % o.name if o.master else "你最多只能收3个徒弟。"))
    o.master = hero.id
    hero.apprentices.append(o.id)
    return core.reply_script(core.SAY_END("你收%s为徒了。" % o.name))


@core.sub(17)
def online_friends(hero, n, a):
    """Online flags for the client's friend list: the friends, then the listed requests."""
    ids = hero.friends + [pid for pid, _ in social(hero).pending]
    return 0, 17, bytes(1 if online(player(i)) else 0 for i in ids)


# ---- team (subs 80, 101, 102) ------------------------------------------------------------------

def set_team(ids):
    for pid in ids:
        p = player(pid)
        if isinstance(p, core.Hero):
            social(p).team = list(ids) if len(ids) > 1 else None
            p.dirty.add(12)
        else:
            p.team = list(ids) if len(ids) > 1 else None


@core.sub(80)
def team_invite(hero, n, a):
    """组队, and 踢出 on the same sub when the leader names one of his own members."""
    social(hero)
    p = player(a[0])
    if hero.team and hero.team[0] == hero.id and a[0] in hero.team[1:] and p is not None:
        leave(p)                         # the rest of the team hears that he left
        if isinstance(p, core.Hero):
            notice(p, "%s把你踢出了队伍" % hero.name)
    elif p is None or not online(p):
        notice(hero, "对方不在线,无法组队")
    elif p.map != hero.map:
        notice(hero, "%s不在附近,无法组队" % p.name)
    elif isinstance(p, core.Other) and p.team:
        notice(hero, "%s已经在别的队伍里了" % p.name)
    elif hero.team and len(hero.team) >= 5:
        notice(hero, "队伍已满")
    elif isinstance(p, core.Hero):
        social(p).invite = (hero.id, "%s邀请你加入队伍" % hero.name)
        p.dirty.add(16)
    else:
        set_team((hero.team or [hero.id]) + [p.id])
        tell(hero, p.id, p.name, 2, "%s加入了队伍" % p.name)
    return 0, 80, b""


@core.sub(101)
def join_team(hero, n, a):
    social(hero)
    leader = player(a[0])
    if leader is None or not online(leader) or leader.map != hero.map:
        return 0, 101, utf("邀请已经失效")
    team = getattr(leader, "team", None) or [leader.id]
    if len(team) >= 5:
        return 0, 101, utf("队伍已满")
    if hero.team:
        leave(hero)
    set_team(team + [hero.id])
    return 0, 101, utf("你加入了%s的队伍" % leader.name)


def leave(hero):
    rest = [i for i in hero.team if i != hero.id]
    set_team(rest)
    set_team([hero.id])
    for pid in rest:
        p = player(pid)
        if isinstance(p, core.Hero):
            tell(p, hero.id, hero.name, 2, "%s离开了队伍" % hero.name)


@core.sub(102)
def leave_team(hero, n, a):
    if social(hero).team:
        leave(hero)
        notice(hero, "你离开了队伍")
    return 0, 102, b""


# ---- master and apprentice (subs 46, 47, 48) ---------------------------------------------------

@core.sub(46)
def master(hero, n, a):
    social(hero)
    text, which = a
    p = player(int(text)) if text.strip().isdigit() else None
    if p is None or p is hero:
        return 1, 46, utf("找不到ID为\"%s\"的玩家" % text)
    if not online(p):
        return 1, 46, utf("%s不在线" % p.name)
    if which == 1:                                       # 拜师
        if hero.master:
            return 1, 46, utf("你已经有师父了")
        if level(p) < hero.level + 10:
            return 1, 46, utf("%s只有%d级,师父至少要比你高10级" % (p.name, level(p)))
    else:                                                # 收徒
        if level(p) >= hero.level:
            return 1, 46, utf("%s%d级,徒弟的等级要比你低" % (p.name, level(p)))
        if getattr(p, "master", None):
            return 1, 46, utf("%s已经有师父了" % p.name)
        if len(hero.apprentices) >= 3:
            return 1, 46, utf("你最多只能收3个徒弟")

    def decide(hero):
        if which == 1:
            hero.master = p.id
            return Out().b(81).b(2).u("%s收你为徒了" % p.name).bytes()
        p.master = hero.id
        hero.apprentices.append(p.id)
        return Out().b(81).b(2).u("%s拜你为师了" % p.name).bytes()
    hero.poll = decide
    return 0, 46, utf("请求已发给%s,等待对方答复" % p.name)


@core.sub(47)
def betray(hero, n, a):
    if not social(hero).master:
        return 1, 47, utf("你还没有师父")
    m = player(hero.master)
    hero.master = None
    return 1, 47, utf("你背叛了师门,和%s断绝了师徒关系" % m.name)


@core.sub(48)
def relations(hero, n, a):
    social(hero)
    m = player(hero.master) if hero.master else None
    info = "[师父:%s(%d) %d级 %s]" % (m.name, m.id, level(m), "在线" if online(m) else "不在线") \
        if m else "[你还没有师父]"
    apps = [player(i) for i in hero.apprentices]
    on = [p for p in apps if online(p)]
    o = Out().u(info).b(len(on)).b(0)
    for p in on:
        o.raw(person(p.id, p.name, level(p)))
    return 0, 48, o.u("收徒:对方等级比你低;拜师:师父比你高10级以上。徒弟最多3个。").bytes()


# ---- trade (sub 69, then polls 81) -------------------------------------------------------------

def hand_over(hero, gold, ty, goods, slots):
    hero.gold -= gold
    hero.tianyuan -= ty
    for e, count in goods:
        hero.give(e.layout, e.name, -count)
    for i in slots:
        hero.worn[i] = Eq("无", "", 0)
    hero.dirty |= {2, 6, 7}


def receive(hero, gold, goods):
    hero.gold += gold
    for name, count in goods.items():
        hero.give(ITEMS[name].layout, name, count)
    hero.dirty |= {2, 7}


@core.sub(69)
def trade(hero, n, a):
    social(hero)
    pid = a[0]
    if pid == 1:                                         # cancel an accepted trade request
        req, hero.request = hero.request, None
        return 1, 69, utf("交易已取消")
    gold, ty, rows = a[1], a[2], a[3:]
    req = hero.request if pid == 0 else None
    if pid == 0 and (req is None or req[2] != "trade"):
        return 1, 69, utf("没有进行中的交易")
    o = player(req[3] if req else pid)
    if not isinstance(o, core.Other) or not o.online or o.map != hero.map:
        return 1, 69, utf("对方不在附近,交易失败")
    if gold > hero.gold or gold < 0:
        return 1, 69, utf("金铢不足:你只有%d金铢" % hero.gold)
    if ty > hero.tianyuan or ty < 0:
        return 1, 69, utf("天元不足:你只有%d天元" % hero.tianyuan)
    goods, slots = [], []
    for v in rows:
        amount, slot = v >> 16, v & 0xFFFF
        if slot < 9:
            if slot >= len(hero.worn) or hero.worn[slot].layout == 0:
                return 1, 69, utf("这件装备已经不在了")
            slots.append(slot)
        else:
            if slot - 9 >= len(hero.bag) or hero.bag[slot - 9].props < amount:
                return 1, 69, utf("物品数量不足")
            goods.append((hero.bag[slot - 9], amount))
    value = gold + 2 * ty + sum(20 * c for _, c in goods) + 50 * len(slots)
    if value <= 0:
        return 1, 69, utf("货单是空的")
    if req:
        hero.request = None
        offer, want = req[4]["give"], req[4]["want"]
    else:
        offer, want = {}, 0
    polls = [1]

    def decide(hero):
        if polls[0] > 0:
            polls[0] -= 1
            return None
        nonlocal offer
        if req is None:                                  # his counter-offer for what he is given
            budget = value
            offer = {}
            for name, have in o.goods.items():
                take = min(have, budget // 20)
                if take:
                    offer[name] = take
                    budget -= 20 * take
            pay = min(o.gold, budget)
        else:
            if value < want:
                return Out().b(81).b(2).u("%s:我要%d金铢的东西,你只给了%d,不换。" % (
                    o.name, want, value)).bytes()
            pay = 0
        if not all(o.goods.get(k, 0) >= c for k, c in offer.items()):
            return Out().b(81).b(2).u("%s的东西已经不够了,交易取消" % o.name).bytes()
        hand_over(hero, gold, ty, [(e, c) for e, c in goods], slots)
        for k, c in offer.items():
            o.goods[k] -= c
            if not o.goods[k]:
                del o.goods[k]
        o.gold += gold - pay
        receive(hero, pay, offer)
        got = ",".join("%sx%d" % kv for kv in offer.items())
        got = "、".join(x for x in (got, "%d金铢" % pay if pay else "") if x) or "什么也没有"
        return Out().b(81).b(2).u("交易成功!%s给了你%s" % (o.name, got)).bytes()
    hero.poll = decide
    return 0, 69, utf("货单已交给%s,等待对方确认" % o.name)
