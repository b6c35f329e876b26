#!/usr/bin/env python3
"""Stand-in for the game server of the online RPG client (ServerLink, GameController.handlePacket).
For local runs and tests only: a small world kept in memory, every answer computed from it.

Usage: python3 stubs/game_server.py [port]     (127.0.0.1, port 16079 by default; map data and wire
helpers in stubs/maps.py). The client reaches it directly (login network "net", -Dgame.server=
127.0.0.1:16079) or through its "gateway" (network "wap": POST to -Dgame.gateway with header
X-Online-Host): both are served the same way, on any path.

Wire (big-endian, UTF = u16 length + UTF-8, as java.io.Data*Stream):
  request body   int N, then N bytes: short sessionId, short memberId, int token, byte cmd, payload
  reply body     short sessionId (echo; -2 = unknown session), byte cmdA, byte cmdB, payload
  A retry carries the same session id and bytes and gets the cached reply again.
  100 login 1    short nonce, int version, byte server, UTF account (QQ uin), UTF password (SID)
                 -> 100/0 UTF serverAddress (becomes ServerLink.serverAddress), UTF key;
                    100/1 UTF msg when the account or password is empty or the version is old
  96  login 2    short nonce, int version, UTF account, UTF password, UTF key
                 -> 96/0 UTF msg, short memberId, int token, state (all groups), byte n, n x UTF
                    notices (n odd: the "开始游戏" text, then title/text pairs); 96/1 UTF msg
  80  action     byte sub, sub fields, trailer (byte x, byte y, byte facing, short n, n bytes of
                 action log = int records) -> 80 byte cmdB, byte cmdC (= sub normally), state
                 (changed groups only, then 0), cmdC fields (GameController.handlePacket case 80);
                 the idle request has the trailer alone -> 80/0/127 with the state
  81  poll       -> 81/0 keep polling (something pending), 81/1 battle start, 81/2 UTF msg = stop
  state          tagged groups, FrameTicker.readState; 13 = other players on the hero's map, each
                 reply 80 gives them a new target tile so they walk (route = target << 16 | tile,
                 tile = column << 8 | row)
Handled subs of 80: 17 online friends; 65 server scripts (exit 0x7004 -> teleport script, 1 quest
check, 2 fortune teller, 3 join the guild); 66 text prompt (the door password); 77 enter a map
(also 20 = guild base, 32-35 = tea rooms); 78 special item (back to the village); 79 battle lost.
Any other sub gets the shortest reply its cmdC reads (fallback()).

Extending: register a handler with @sub(n): fn(hero, sub, fields) -> (cmdB, cmdC, bytes after
the state block); add state groups to send with it to hero.dirty; set hero.poll to a function
answering request 81 (None = keep polling). FIELDS/PARSERS say how each sub's fields are read,
GROUPS how each state group is written, on_event what a script's op 0x37 means. The world:
HEROES (clients' characters), OTHERS (players that are not clients), maps in maps.MAPS.
"""
import datetime
import http.server
import random
import secrets
import struct
import sys
import threading
import time

from maps import (FIELD, GIVE_N, GUILD_BASE, ITEMS, MAPS, QUEST_ITEM, SAY, SAY_END, SET_MAPVAR,
                  SET_VAR, TELEPORT, TRACK, VILLAGE, Eq, Out, blocks, find_map, person, script,
                  skill, utf)

CLIENT_VERSION = 21
LOCK = threading.Lock()


def log(*args):
    print("[game]", *args, flush=True)


class Reader:
    def __init__(self, data, pos=0):
        self.data, self.pos = data, pos

    def take(self, fmt):
        v = struct.unpack_from(">" + fmt, self.data, self.pos)[0]
        self.pos += struct.calcsize(fmt)
        return v

    def b(self): return self.take("b")
    def h(self): return self.take("h")
    def i(self): return self.take("i")
    def q(self): return self.take("q")

    def u(self):
        n = self.take("H")
        self.pos += n
        if self.pos > len(self.data):
            raise struct.error("UTF past the end")
        return self.data[self.pos - n:self.pos].decode("utf-8")

    def left(self):
        return len(self.data) - self.pos


# ---- the world ----------------------------------------------------------------------------------

def swap12(v):
    """Current HP/gas/AP travel with bytes 1 and 2 swapped (BattleScreen.addStat)."""
    return v & 0xFF0000FF | (v >> 8 & 0xFF) << 16 | (v >> 16 & 0xFF) << 8


class Other:
    """Another player of the world (not a client): walks on its map, can be a friend."""

    def __init__(self, pid, name, cls, where=None, x=0, y=0):
        self.id, self.name, self.cls, self.map, self.x, self.y = pid, name, cls, where, x, y
        self.online = where is not None


OTHERS = {o.id: o for o in [
    Other(101, "白云飞", 1, VILLAGE, 11, 11), Other(102, "林小月", 2),
    Other(103, "路人甲", 4, VILLAGE, 5, 13), Other(104, "侠客乙", 3, FIELD, 6, 7),
    Other(105, "茶客丙", 0, 32, 8, 6)]}


def technique(name, title, grade, level, stats, slots=3):
    o = Out().u(name + "[" + title).i(0).q(grade << 4 | level).b(len(stats))
    for s in stats:
        o.i(s)
    o.b(slots)
    for _ in range(slots):
        o.raw(Eq("空", "【空槽】", 0).enc())
    return o.bytes()


class Hero:
    """A client's character, found by account (login) or by memberId/token (later requests)."""

    def __init__(self, member, account):
        n = int(account) if account.isdigit() else member
        self.member, self.account, self.id, self.token = member, account, 5000 + member, 0
        self.name, self.cls = "侠客%04d" % (n % 10000), n % 6
        self.level, self.exp_gap, self.gold, self.guild, self.stamina = 3, 120, 500, 0, 100
        self.title = "初入江湖"
        self.hp, self.gas, self.ap = [300, 300], [100, 100], [200, 200]  # current, maximum
        self.attrs = [10, 10, 10, 10, 10, 5]                              # 5 attributes + points
        self.skills = [skill("剑气", "以剑气伤敌", 16, 25, gas=5, ap=20).copy(1),
                       skill("重击", "全力一击", 17, 40, 14, 10, 40).copy(1)]
        self.worn = [ITEMS["布衣"].copy(1000)] + [Eq("无", "", 0)] * 8
        self.bag = [ITEMS["金创药"].copy(5), ITEMS["回气丹"].copy(3), ITEMS["回城符"].copy(2)]
        self.flags = set()        # quest, quest_done, door, chest_gone, king
        self.wins = self.quest_wins = 0
        self.fortune_day = None
        self.friends = [101, 102]
        self.map, self.x, self.y, self.facing = VILLAGE, 8, 6, 0
        self.req = (0, 0, 0)      # position in the last request's trailer
        self.dirty, self.walk, self.poll = set(), True, None
        # FrameTicker.pendingItem (the next win's reward), statusTicks (experience multiplier:
        # tenths in bits 10-14, wins left in bits 0-9), buffFlags (stat indices at bits 17 and
        # 27, battles left in bits 0-10); kept as the client counts them down (stubs/battle.py)
        self.reward, self.exp_rate, self.buffs = None, 0, 0

    def give(self, layout, name, count):
        """Mirror of the client's bag (FrameTicker.addEquipment)."""
        for e in self.bag:
            if e.layout == layout:
                e.props += count
                if e.props <= 0:
                    self.bag.remove(e)
                return
        if count > 0:
            self.bag.append(Eq(name, name, layout, props=count))


HEROES = {}     # account -> Hero
SESSIONS = {}   # (memberId, token) -> Hero
KEYS = {}       # account -> (key, password) between requests 100 and 96


def here(hero):
    """Clients and other players on the hero's map."""
    people = [o for o in OTHERS.values() if o.online and o.map == hero.map]
    return people + [h for h in SESSIONS.values() if h is not hero and h.map == hero.map]


def wander(o):
    """A random walk of 1-4 steps over walkable tiles: the new target is always reachable."""
    m = find_map(o.map)
    for _ in range(5):                   # prefer a target other than the current tile
        x, y = o.x, o.y
        for _ in range(random.randint(1, 4)):
            steps = [(x + dx, y + dy) for dx, dy in ((0, 1), (1, 0), (0, -1), (-1, 0))
                     if m.walkable(x + dx, y + dy)]
            if steps:
                x, y = random.choice(steps)
        if (x, y) != (o.x, o.y):
            break
    return x, y


def g_people(hero):
    o = Out()
    people = here(hero)
    o.b(len(people))
    for p in people:
        x, y = p.x, p.y
        if hero.walk and isinstance(p, Other):
            p.x, p.y = wander(p)
        o.raw(person(p.id, p.name, p.x << 24 | p.y << 16 | x << 8 | y))
    return o.bytes()


def g_list(items):
    return bytes([len(items)]) + b"".join(e.enc() for e in items)


def g_flags(hero):
    flags = [0] * 4
    for bit, name in ((1, "quest"), (2, "chest_gone"), (3, "king")):
        if name in hero.flags:
            flags[bit // 64] |= 1 << bit % 64
    var = [0] * 16
    var[0] = 1 if "quest_done" in hero.flags else 0
    o = Out().b(len(flags))
    for f in flags:
        o.q(f)
    return o.b(len(var)).raw(bytes(var)).bytes()


GROUPS = {  # FrameTicker.readState tags
    1: lambda h: Out().h(h.map).b(h.x).b(h.y).b(h.facing).i(find_map(h.map).seed).bytes(),
    2: lambda h: Out().i(h.id).u(h.name).b(h.cls).i(h.level).i(h.exp_gap).i(h.gold).i(h.guild)
                      .i(h.stamina).u(h.title).bytes(),
    3: lambda h: b"".join(Out().i(swap12(c)).i(m).bytes() for c, m in (h.hp, h.gas, h.ap)),
    4: lambda h: b"".join(struct.pack(">h", a) for a in h.attrs),
    5: lambda h: g_list(h.skills),
    6: lambda h: g_list(h.worn),
    7: lambda h: g_list(h.bag),
    8: lambda h: bytes([2]) + technique("青锋剑", "攻击型法宝", 1, 1, [2 << 24 | 10])
                            + technique("玄龟盾", "防御型法宝", 1, 1, [3 << 24 | 10]),
    9: lambda h: bytes([10, 0]),
    10: lambda h: (b"\1" + person(1, "除妖:到村外野地打败一只妖物,再回来找村长")
                   if "quest" in h.flags and "quest_done" not in h.flags else b"\0"),
    11: lambda h: bytes([len(h.friends)]) + b"".join(person(f, OTHERS[f].name) for f in h.friends),
    12: lambda h: b"\0",
    13: g_people,
    17: lambda h: b"\2" + utf("初入江湖") + utf("除妖新手"),
    18: g_flags,
    19: lambda h: b"\3" + utf("你好!") + utf("一起组队吧?") + utf("多谢!"),
}
LOGIN_GROUPS = [1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 17, 18, 19]


def state(hero, groups):
    out = b"".join(bytes([g]) + GROUPS[g](hero) for g in sorted(set(groups)))
    hero.dirty = set()
    return out + b"\0"


# ---- the action log in the trailer (records written to FrameTicker.logOut) ---------------------

def on_event(hero, event):
    """Script op 0x37 (log 0x04000000 | event): what a map script did that the server must know."""
    if event == 1:
        hero.flags.add("quest")
        hero.quest_wins = hero.wins
        hero.give(QUEST_ITEM | 1 << 12, "村长的信物", 1)
    elif event == 3:
        hero.flags.add("chest_gone")
        hero.give(QUEST_ITEM | 2 << 12, "灵芝", 2)
    elif event == 4:
        hero.flags.add("king")


def battle_exp(hero, template, power):
    """The experience BattleScreen gives for a win (without the statusTicks bonus): only battles
    at power 100 give any; script battles at another power resume their script instead."""
    monsters = find_map(hero.map).monsters
    if template >= len(monsters) or power != 100:
        return 0
    level = monsters[template].level
    exp = level * (10 + (hero.level - 20) // 10 if hero.level >= 30 else 10)
    gap = abs(hero.level - level)
    return 5 if gap > 25 else exp // 2 if gap > 10 else exp


LOG_KINDS = {}  # record kind -> fn(hero, record, reader) reading the record's further ints


def read_log(hero, data):
    r, battle = Reader(data), (0, 100)                  # (template, power) of the next result
    while r.left() >= 4:
        rec = r.i()
        kind = rec >> 24 & 0xFF
        if kind == 1:                                   # battle: result, record, -1
            r.i()                                       # the battle seed, then the actions
            if hero.buffs:                              # each battle uses one up
                hero.buffs = hero.buffs - 1 if hero.buffs & 0x7FF > 1 else 0
            while r.left() >= 4 and (act := r.i()) != -1:
                if act >> 28 == 1 and act & 0xFFFF < len(hero.bag):    # 物品: a bag entry used
                    hero.give(hero.bag[act & 0xFFFF].layout, "", -1)
            if rec & 0xFFFFFF == 1 and not getattr(hero, "snapshot", None):   # not a 偷袭 battle
                exp = battle_exp(hero, *battle)
                hero.wins += 1
                hero.exp_gap -= exp
                log("%s won a battle (+%d exp, %d wins)" % (hero.name, exp, hero.wins))
            battle = (0, 100)
        elif kind == 2:                                 # script battle: mode, template, srck
            battle = (rec >> 12 & 0xF, 100 + 5 * (rec >> 16 & 0xFF))
        elif kind == 3:                                 # item used: layout >>> 8
            e = next((e for e in hero.bag if e.layout >> 8 == rec & 0xFFFFFF), None)
            if e:
                hero.give(e.layout, e.name, -1)
        elif kind == 4:
            log("%s script event %d" % (hero.name, rec & 0xFFFFFF))
            on_event(hero, rec & 0xFFFFFF)
        elif kind in (5, 6) and kind not in LOG_KINDS:  # treasure / loot records: two ints
            r.i(), r.i()
        elif kind in LOG_KINDS:                         # records the area modules read
            LOG_KINDS[kind](hero, rec, r)


# ---- request 80 sub-commands -------------------------------------------------------------------

FIELDS = {1: "i", 2: "i", 3: "i", 5: "i", 17: "", 18: "uuu", 19: "u", 20: "hhhhhh", 25: "i", 26: "bu",
          27: "bu", 31: "h", 32: "", 34: "", 35: "i", 36: "", 37: "iii", 38: "", 40: "", 42: "ii",
          46: "ub", 47: "", 48: "", 65: "iq", 66: "iuq", 67: "i", 70: "", 71: "", 74: "", 77: "h",
          78: "", 79: "", 80: "i", 101: "i", 102: "", 103: "iu"}


def fields_33(r):
    rows = []
    while (row := r.b()) != -1:
        rows.append((row, r.i()))
    return [rows]


def fields_39(r):
    item = r.i()
    return [item, r.i()] if item == 0x500 else [item]


def fields_69(r):
    a = [r.i()]
    if a[0] != 1:
        a += [r.i(), r.i()]
        while (v := r.i()) != -1:
            a.append(v)
    return a


PARSERS = {33: fields_33, 39: fields_39, 69: fields_69}


def parse_fields(sub, r):
    if sub in PARSERS:
        return PARSERS[sub](r)
    if sub in FIELDS:
        return [getattr(r, f)() for f in FIELDS[sub]]
    # unknown sub: find the trailer from the end (short log length, log of whole ints)
    for p in range(len(r.data) - 5, r.pos - 1, -1):
        n = struct.unpack_from(">H", r.data, p + 3)[0]
        if n == len(r.data) - p - 5 and n % 4 == 0:
            r.pos = p
            break
    return []


SUBS = {}


def sub(*ids):
    def register(fn):
        for i in ids:
            SUBS[i] = fn
        return fn
    return register


# cmdC groups of GameController.handlePacket case 80
MSG_ONLY = {1, 19, 26, 27, 33, 40, 70, 78, 101}                        # UTF msg
WAITING = {2, 3, 5, 18, 20, 24, 31, 35, 37, 46, 47, 69}                # UTF msg, cmdB 0 -> polls 81
STRUCTURED = {17, 21, 23, 25, 32, 34, 36, 38, 39, 42, 48, 65, 72, 76, 77, 79}


def fallback(hero, n, a):
    """A sub nobody handles yet: the shortest reply its cmdC reads, with a note for the player."""
    text = "该功能暂未开放"
    if n in MSG_ONLY:
        return 0, n, utf(text)
    if n in WAITING:
        return 1, n, utf(text)       # cmdB != 0: the message is shown, no polling
    if n in STRUCTURED:
        return 0, 33, utf(text)      # cmdC 33 reads just the message
    return 0, n, b""


def go(hero, number, x, y, facing, cmd_c=77, msg=None):
    """Put the hero on a map: reply 80/77 (or 80/79 with a message first) with the map data."""
    m = find_map(number)
    hero.map, hero.x, hero.y, hero.facing = number, x, y, facing
    hero.dirty |= {1, 13}
    hero.walk = False                    # on arrival everyone stands still
    return 0, cmd_c, (utf(msg) if msg is not None else b"") + m.encode(number, hero.flags)


@sub(77)
def enter_map(hero, n, a):
    """Login, op 0x30 teleports, exits, 混沌茶楼 (32-35) and 帮派基地 (20) all end here."""
    number = a[0]
    if number == 20 and hero.guild < 1000:   # the client checks this too (menu 5392)
        here_now = (hero.x, hero.y, hero.facing)
        if not find_map(hero.map).walkable(hero.x, hero.y, hero.flags):
            here_now = find_map(hero.map).spawn
        return go(hero, hero.map, *here_now, cmd_c=79, msg="你还没有加入任何帮派")
    if number == 20:
        number = GUILD_BASE + hero.guild % 32
    if find_map(number) is None:
        number = hero.map if find_map(hero.map) else VILLAGE
    m = find_map(number)
    x, y, f = hero.req
    if not m.walkable(x, y, hero.flags):
        x, y, f = m.spawn
    return go(hero, number, x, y, f)


@sub(79)
def defeated(hero, n, a):
    hero.hp[0], hero.gas[0] = hero.hp[1], hero.gas[1]
    hero.dirty.add(3)
    return go(hero, VILLAGE, *MAPS[VILLAGE].spawn, cmd_c=79, msg="你被妖物打败了,村民把你救回了修元村。")


@sub(78)
def special_item(hero, n, a):
    hero.give(ITEMS["回城符"].layout, "回城符", -1)
    if hero.map == VILLAGE:
        return 0, 78, utf("你已经在修元村了。")
    return go(hero, VILLAGE, *MAPS[VILLAGE].spawn, cmd_c=79, msg="你使用了回城符,回到了修元村。")


@sub(17)
def online_friends(hero, n, a):
    return 0, 17, bytes(1 if OTHERS[f].online else 0 for f in hero.friends)


def reply_script(*ops):
    return 0, 65, blocks(script(*ops))


def exit_script(hero):
    m = find_map(hero.map)
    ex, ey = m.exit_xy
    if max(abs(hero.x - ex), abs(hero.y - ey)) > 2:
        return [SAY_END("这里没有出口。")]
    return [TELEPORT(*m.exit_to)]


def elder_script(hero):
    if "quest" not in hero.flags:
        return [SAY_END("村长:你还没接下除妖的任务呢。")]
    if "quest_done" in hero.flags:
        return [SET_VAR(0, 1), SAY_END("村长:你已经帮过老夫了,多谢!")]
    if hero.wins <= hero.quest_wins:
        return [SAY_END("村长:你还没打败妖物呢。野地就在村子北边,出村口往北走。")]
    hero.flags.add("quest_done")
    hero.gold += 100
    hero.give(QUEST_ITEM | 1 << 12, "村长的信物", -99)
    hero.exp_rate = 15 << 10 | 5                 # 1.5 times the experience for 5 wins
    hero.dirty |= {2, 23}
    return [SAY("村长:干得好!信物还给老夫吧,这100金铢是你的酬劳。"), SET_VAR(0, 1), TRACK(1, ""),
            GIVE_N(1, "村长的信物", 0), SAY("村长:老夫再传你一口诀,接下来5场胜仗经验多得五成。"),
            SAY_END("村长:现在你有%d金铢了,村里总算太平了!" % hero.gold)]


def fortune_script(hero, answers):
    choice = answers >> 7 & 0x7F if answers & 0x7F else -1
    today = datetime.date.today()
    if choice == 0 and hero.fortune_day != today:
        hero.fortune_day = today
        found = 10 * hero.level + random.randint(0, 20)
        hero.gold += found
        hero.dirty.add(2)
        return [SAY_END("算命先生:今日财运亨通!你在路边捡到了%d金铢。" % found)]
    if choice == 0:
        return [SAY_END("算命先生:天机不可多泄,明日再来吧。")]
    if choice == 1:
        fate = "武运平平,多去野地历练。" if hero.wins < 3 else "武运昌隆,妖物见你都要绕道走!"
        hero.buffs = 2 << 17 | 3                 # attack (stat 2) +10% for 3 battles
        hero.dirty.add(23)
        return [SAY_END("算命先生:你已打败%d只妖物,%s接下来3场战斗攻击力提升一成。" % (hero.wins, fate))]
    return [SAY_END("算命先生:不问事,不算命。")]


@sub(65)
def server_script(hero, n, a):
    """Script op 0x31: int type, long answers (choices made). The map exit's built-in script sends
    type (exitPosition & 0xFFFF0000) | 0x7004."""
    kind, answers = a
    if kind & 0xFFFF == 0x7004:
        return reply_script(*exit_script(hero))
    if kind == 1:
        return reply_script(*elder_script(hero))
    if kind == 2:
        return reply_script(*fortune_script(hero, answers))
    if kind == 3:                        # the guild recruiter
        if hero.guild >= 1000:
            return reply_script(SAY_END("帮派接引人:你已经是青龙帮弟子了。"))
        hero.guild = 1001
        hero.dirty.add(2)
        return reply_script(SAY_END("帮派接引人:欢迎加入青龙帮!"
                                    "主菜单 勾兑→我的帮派→帮派基地 可以回帮派基地。"))
    if kind & 0xFFFF == 0x5050:          # menu 5696: answers to pending requests (later work)
        return reply_script(SAY_END("没有待处理的请求。"))
    return reply_script(SAY_END("......"))


@sub(66)
def prompt_answer(hero, n, a):
    """Script op 0x32 (form 64): int value, UTF text, long answers. Value 1 = the door password."""
    value, text, answers = a
    text = text.strip()
    if value != 1 or hero.map != VILLAGE:
        return reply_script(SAY_END("没有回应。"))
    if "door" in hero.flags:
        return reply_script(SAY_END("石门已经开着了。"))
    if not text:
        return reply_script(SAY_END("你什么也没说,石门纹丝不动。"))
    if text != "芝麻开门":
        return reply_script(SAY_END("你说\"%s\",石门纹丝不动。口令不对。" % text))
    hero.flags.add("door")
    door = MAPS[VILLAGE].tag_chars.index("D")
    return reply_script(SET_MAPVAR(door, 10), SAY_END("石门轰隆隆地打开了!"))


IDLE_C = 127    # the reply's cmdC to an idle request: 96 or more keeps the client's menus open


def action(hero, payload):
    r = Reader(payload)
    # the idle request (FrameTicker.run) carries no command: the payload is the trailer alone
    idle = len(payload) >= 5 and struct.unpack_from(">H", payload, 3)[0] == len(payload) - 5
    n = -1 if idle else r.b() & 0xFF
    a = [] if idle else parse_fields(n, r)
    hero.req = (r.b(), r.b(), r.b())
    size = r.take("H")
    read_log(hero, r.data[r.pos:r.pos + size])
    m = find_map(hero.map)
    if n != 77 and 0 <= hero.req[0] < m.w and 0 <= hero.req[1] < m.h:
        hero.x, hero.y, hero.facing = hero.req
    hero.walk = True
    cmd_b, cmd_c, body = (0, IDLE_C, b"") if idle else SUBS.get(n, fallback)(hero, n, a)
    groups = hero.dirty | ({13} if here(hero) else set())
    if idle:
        log("%s idle request at %.1f s, groups %s" % (hero.name, time.time() % 1000, sorted(groups)))
    else:
        log("%s sub %d %r -> 80/%d/%d, map %d (%d,%d)" %
            (hero.name, n, a, cmd_b, cmd_c, hero.map, hero.x, hero.y))
    return Out().b(80).b(cmd_b).b(cmd_c).raw(state(hero, groups)).raw(body).bytes()


KEEP_POLLING = bytes([81, 0])
CMDS = {}       # top-level request cmd -> fn(hero, payload) -> reply (cmdA, cmdB, fields)


def poll(hero):
    """Request 81: hero.poll answers (cmdA 81, cmdB, fields) or None while still waiting."""
    if hero.poll:
        answer = hero.poll(hero)
        if answer is not None:
            hero.poll = None
            return answer
        return KEEP_POLLING
    return Out().b(81).b(2).u("").bytes()    # nothing pending: stop waiting, no message


# ---- login ------------------------------------------------------------------------------------

def refuse(cmd, msg):
    return Out().b(cmd).b(1).u(msg).bytes()


SERVERS_OPEN = [False, True]     # 东方之珠 is down for maintenance, 西域情缘 is open


def login1(payload, address):
    r = Reader(payload)
    r.h()
    version, server, account, password = r.i(), r.b(), r.u(), r.u()
    if version >> 8 != CLIENT_VERSION:
        return refuse(100, "客户端版本过旧,请下载新版本")
    if not account or not password:
        return refuse(100, "帐号或密码为空,请重新登录QQ!")
    if not SERVERS_OPEN[server]:
        return refuse(100, "该服务器维护中,请选择其他服务器")
    key = secrets.token_hex(4)
    KEYS[account] = (key, password)
    log("login 1: account %s server %d -> key %s, address %s" % (account, server, key, address))
    return Out().b(100).b(0).u(address).u(key).bytes()


def login2(payload):
    r = Reader(payload)
    r.h(), r.i()
    account, password, key = r.u(), r.u(), r.u()
    if KEYS.pop(account, None) != (key, password):
        return refuse(96, "登录验证失败,请重新登录")
    hero = HEROES.get(account) or HEROES.setdefault(account, Hero(len(HEROES) + 1, account))
    for k in [k for k, h in SESSIONS.items() if h is hero]:
        del SESSIONS[k]
    hero.token = random.randint(1, 0x7FFFFFFF)
    SESSIONS[(hero.member, hero.token)] = hero
    hero.poll, hero.walk = None, False
    others = sum(o.online for o in OTHERS.values())
    notices = ["欢迎来到混沌世界!你在修元村醒来。村长有事相托,小童知道一个秘密,算命先生能算你的财运。",
               "新手指引", "方向键行走,走到NPC身边就会和他说话。确认键打开主菜单,"
               "辅助→快速寻路可以直接走到NPC或出口。村子北边的出口通往野外,野外有妖物出没。",
               "服务器公告", "当前在线玩家:%d人(另有%d位江湖人士)。" % (len(SESSIONS), others)]
    o = Out().b(96).b(0).u("%s,欢迎回来!" % hero.name).h(hero.member).i(hero.token)
    o.raw(state(hero, LOGIN_GROUPS)).b(len(notices))
    for t in notices:
        o.u(t)
    log("login 2: account %s -> hero %s (%d), member %d token %d, map %d" %
        (account, hero.name, hero.id, hero.member, hero.token, hero.map))
    return o.bytes()


# ---- transport --------------------------------------------------------------------------------

CACHE = {}  # (memberId, token, sessionId) -> (request bytes, reply, time), the newest 256


def handle(body, address):
    """One POST body -> reply body (None = malformed request: no reply)."""
    if len(body) < 4 or struct.unpack_from(">i", body)[0] != len(body) - 4 or len(body) < 13:
        return None
    data = body[4:]
    sid, member, token, cmd = struct.unpack_from(">hhib", data)
    payload = data[9:]
    key = (member, token, sid)
    wait = False
    with LOCK:
        old = CACHE.get(key)
        if old and old[0] == data and time.time() - old[2] < 60:   # the client retries for seconds
            log("retry of session %d" % sid)
            return old[1]
        try:
            if cmd == 100:
                reply = login1(payload, address)
            elif cmd == 96:
                reply = login2(payload)
            elif cmd == 64:
                reply = Out().b(64).b(1).u("本版本不开放注册").bytes()
            elif (hero := SESSIONS.get((member, token))) is None:
                log("unknown session member %d token %d (cmd %d)" % (member, token, cmd))
                return struct.pack(">h", -2)
            elif cmd == 80:
                reply = action(hero, payload)
            elif cmd == 81:
                reply = poll(hero)
                wait = reply == KEEP_POLLING
            else:                         # CMDS: other top-level requests (battle 8, 9)
                reply = CMDS[cmd](hero, payload) if cmd in CMDS else bytes([cmd & 0xFF, 0])
        except (struct.error, UnicodeDecodeError, IndexError) as e:
            log("bad request cmd %d: %s" % (cmd, e))
            return None
        reply = struct.pack(">h", sid) + reply
        CACHE[key] = (data, reply, time.time())
        if len(CACHE) > 256:
            del CACHE[next(iter(CACHE))]
    if wait:
        time.sleep(0.5)                   # the client polls again at once
    return reply


class Handler(http.server.BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        address = self.headers.get("X-Online-Host") or self.headers.get("Host") or "127.0.0.1:%d" % PORT
        reply = handle(body, address)
        if reply is None:
            self.send_error(400)
            return
        self.send_response(200)
        self.send_header("Content-Type", "application/octet-stream")
        self.send_header("Content-Length", str(len(reply)))
        self.end_headers()
        self.wfile.write(reply)

    def do_GET(self):
        self.send_error(405, "POST only")

    def log_message(self, *args):
        pass


PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 16079

# area modules: each registers its handlers on this module (import __main__ as core)
import shop  # noqa: E402,F401
import battle  # noqa: E402,F401
import social  # noqa: E402,F401
import items  # noqa: E402,F401

if __name__ == "__main__":
    server = http.server.ThreadingHTTPServer(("127.0.0.1", PORT), Handler)
    server.daemon_threads = True
    log("listening on 127.0.0.1:%d; maps: %s" % (PORT, ", ".join(
        "%d %s" % (n, m.name) for n, m in MAPS.items())))
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
