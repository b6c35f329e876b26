"""Map data for the game-server stand-in (stubs/game_server.py): wire helpers, generated images,
a small script assembler and the maps of the stand-in world. python3 standard library only.

A map on the wire (reply 80/77, 80/79) = sprites + header + tiles, exactly as
MapScene.loadSprites / loadMapHeader / loadMapTiles read them:
  sprites  byte n, n x (short type, short id, type bytes of packed image)   (only inline, type > 0)
  header   int exitPosition ((target map << 16) | exitX << 8 | exitY), int mapFlags, int bgColour,
           byte n + n x Equipment (shop goods, monster skills), byte n + n x monster template,
           byte n + n x (short v, UTF label if v > 0) (one variable per tagged tile),
           byte nScripts (slot 0 is the client's own; 1..n-1 follow: byte entries, entries x
           (short len, bytes)), byte 0 (no data table)
  tiles    UTF name, ubyte w, ubyte h, byte n + n x tile (short flags, frames, [byte tag]),
           h x w tile indexes, row by row
Tile i of the tagged list has tag i+1 = script i+1 = variable i. The last script runs after every
script ends and once when the map loads ("entry script").

The world (map number: name, size, exit tile -> target, NPCs at column,row):
  1 修元村 16x19, safe zone. Exit (8,0) -> 2 at (8,3). 村长 (3,5): quest with flags, choice,
    tracker, item, log event, server script 1. 货郎 (12,2): gold shop 0x23. 算命先生 (12,5): choice
    + server script 2. 传送使 (3,9): teleports to 2 or 32. 小童 (12,9): player variables, tells
    the password. 石门 (2,3): prompt 0x32 -> sub 66, "芝麻开门" opens it (map variable 10). 宝箱
    (1,1) behind the door: 2 x 灵芝 (0x39). 帮派接引人 (3,12): joins the guild (server script 3).
  2 村外野地 16x19: 3 monster templates (wanderers fight 草妖), 妖王 (12,12): script battle 0x25.
    Exit (8,0) -> 1 at (8,3).
  32-35 混沌茶楼 rooms (menu 4611 rows 0-3), 12x19, 茶博士 (3,3). Exit (6,0) -> 1.
  1664-1695 帮派基地 (sub 77 with 20 -> 1664 + guildId % 32), 12x30 floor of tile 1, 帮派管事
    (3,3). Exit (6,0) -> 1.
"""
import struct
import zlib


# ---- wire helpers -------------------------------------------------------------------------------

class Out:
    """Big-endian writer with java.io.DataOutputStream's field types."""

    def __init__(self):
        self.buf = bytearray()

    def b(self, v):
        self.buf += struct.pack(">B", v & 0xFF)
        return self

    def h(self, v):
        self.buf += struct.pack(">H", v & 0xFFFF)
        return self

    def i(self, v):
        self.buf += struct.pack(">I", v & 0xFFFFFFFF)
        return self

    def q(self, v):
        self.buf += struct.pack(">Q", v & 0xFFFFFFFFFFFFFFFF)
        return self

    def u(self, s):
        data = s.encode("utf-8")  # equals Java's modified UTF-8 for BMP text without NUL
        return self.h(len(data)).raw(data)

    def raw(self, data):
        self.buf += data
        return self

    def bytes(self):
        return bytes(self.buf)


def utf(s):
    return Out().u(s).bytes()


class Eq:
    """An Equipment record (Equipment.read): also used for skills, goods and bag entries."""

    def __init__(self, name, desc, layout, mask=0, req=0, effects=(), props=0):
        self.name, self.desc, self.layout, self.mask, self.req = name, desc, layout, mask, req
        self.effects, self.props = list(effects), props

    def copy(self, props):
        return Eq(self.name, self.desc, self.layout, self.mask, self.req, self.effects, props)

    def enc(self):
        o = Out().u(self.name).u(self.desc).i(self.layout).i(self.mask).i(self.req).b(len(self.effects))
        for e in self.effects:
            o.i(e)
        return o.i(self.props).bytes()


def person(pid, name, route=0):
    """A PathSearch record: int id, UTF name, long route."""
    return Out().i(pid).u(name).q(route).bytes()


# ---- items (layout top byte: 0x11 skill, 0x20 medicine, 0x21 quest item, 0x22 special, 0x30 gear)

def effect(kind, magnitude, percent=0, duration=0):
    return kind << 24 | magnitude << 11 | duration << 7 | percent


def skill(name, desc, num, power, accuracy=18, gas=0, ap=0):
    # requirement: gas bits 21-31, AP bits 14-20, accuracy bits 9-13, power bits 0-8. The game
    # shows a skill as name + "(" + description, so the description ends with ")".
    return Eq(name, desc + ")", 0x11000000 | num << 8, 0, gas << 21 | ap << 14 | accuracy << 9 | power)


# A medicine's requirement: accuracy (bits 9-13) 31, the most. In a battle BattleScreen applies
# it only when the action lands, with a chance of accuracy * 5 + hit - dodge in 100: 155 - dodge.
MEDICINE = 31 << 9


ITEMS = {
    "金创药": Eq("金创药", "恢复生命100点", 0x20000100, 20, MEDICINE, [effect(103, 50, 2)]),
    "回气丹": Eq("回气丹", "恢复气值60点", 0x20000200, 30, MEDICINE, [effect(104, 30, 2)]),
    "回城符": Eq("回城符", "瞬间回到修元村", 0x22000000, 50),
    "草鞋": Eq("草鞋", "【速度+3】【耐久:", 0x30000300, 40, 15 << 7 | 4, [5 << 24 | 3]),
    "布衣": Eq("布衣", "【防御+5】【耐久:", 0x30000100, 60, 15 << 7 | 0, [3 << 24 | 5]),
}


def on_sale(name, desc):
    """A shop's copy of ITEMS[name] with a whole description: the shop shows the description as
    sent, while the bag and equipment views append the durability after "【耐久:" themselves."""
    e = ITEMS[name]
    return Eq(e.name, desc, e.layout, e.mask, e.req, e.effects, e.props)


QUEST_ITEM = 0x21000000  # script ops 0x38/0x39 give layout (id & 0xFFF) << 12 | 0x21000000


# ---- images in the packed .m format (MapScene.decodeAsset) --------------------------------------

def rgb565(c):
    return ((c >> 19) & 31) << 11 | ((c >> 10) & 63) << 5 | ((c >> 3) & 31)


def image(w, h, colours, pix):
    """short palBytes, RGB565 palette (index 0 transparent), byte w, byte h, int n, zlib rows."""
    pal = b"".join(struct.pack(">H", rgb565(c)) for c in colours)
    rows = b"".join(b"\0" + bytes(pix(x, y) for x in range(w)) for y in range(h))
    idat = zlib.compress(rows, 9)
    return struct.pack(">h", len(pal)) + pal + struct.pack(">bbi", w, h, len(idat)) + idat


KEY = 0x00FC00


def block(w, h, colour):
    """A blank placeholder image: one flat colour (the art can't be had)."""
    return image(w, h, [KEY, colour], lambda x, y: 1)


SPRITES = {
    1: block(16, 12, 0x4CAF50),   # grass
    2: block(16, 12, 0xA0703C),   # floor
    3: block(16, 12, 0xD8C89A),   # stone floor
    4: block(16, 24, 0x2E7D32),   # tree
    5: block(16, 12, 0x8A8A8A),   # wall
    6: block(16, 24, 0x8D6E63),   # gate (exit)
    7: block(16, 20, 0x9E9E9E),   # stone door
    8: block(12, 10, 0xFFD54F),   # chest
    9: block(16, 12, 0x3070C0),   # water
    10: block(16, 12, 0xD2B48C),  # path
    20: block(16, 24, 0x7E57C2),  # elder
    21: block(16, 24, 0x1E88E5),  # pedlar
    22: block(16, 24, 0x263238),  # fortune teller
    23: block(16, 24, 0xD32F2F),  # teleporter
    24: block(16, 24, 0x43A047),  # child
    25: block(16, 24, 0x8D6E63),  # tea master
    26: block(16, 24, 0x00897B),  # guild steward
    30: block(24, 24, 0x66BB6A),  # grass imp
    31: block(24, 24, 0x9E9E9E),  # rock sprite
    32: block(24, 28, 0xC62828),  # demon king
}


# ---- script assembler: ops take label names (or raw relative offsets) for their jumps ----------

def _op(fmt, *parts):
    """parts: ints packed with fmt, bytes (UTF) appended in order; str = jump label."""
    def build(pos, rel):
        out = bytearray()
        for f, p in zip(fmt, parts):
            if f == "s":
                out += p
            else:
                out += struct.pack(">" + f, rel(p) if isinstance(p, str) else p)
        return bytes(out)
    return build


def SAY(t): return _op("Bs", 0x20, utf(t))                         # dialog, waits
def SAY_END(t): return _op("Bs", 0x21, utf(t))                     # dialog, clears queued moves
def JUMP(to): return _op("Bb", 0x10, to)
def IF_FLAG(f, yes, no): return _op("Bhbb", 0x12, f, yes, no)
def CLR_FLAG(f): return _op("Bh", 0x13, f)
def SET_FLAG(f): return _op("Bh", 0x14, f)
def IF_VAR(v, val, yes, no): return _op("Bbbbb", 0x15, v, val, yes, no)
def SET_VAR(v, val): return _op("Bbb", 0x16, v, val)
def CLEAR_ANSWERS(): return _op("B", 0x1C)
def SHOP(bonus, layouts): return _op("Bhb" + "i" * len(layouts), 0x23, bonus, len(layouts), *layouts)
def BATTLE(tpl, mode, win, lose): return _op("Bbhbbb", 0x25, tpl, 0, mode, win, lose)
def TELEPORT(m, x, y, d): return _op("Bhbbb", 0x30, m, x, y, d)
def SERVER(kind): return _op("Bi", 0x31, kind)                      # -> sub 65 -> reply 80/65
def PROMPT(t, value): return _op("Bsi", 0x32, utf(t), value)       # -> form 64 -> sub 66
def SET_MAPVAR(v, val): return _op("Bbb", 0x36, v, val)
def LOG(event): return _op("Bi", 0x37, event)                       # action log 0x04000000|event
def GIVE(num, text): return _op("Bhs", 0x38, num, utf(text))       # text "name[description"
def GIVE_N(num, text, n): return _op("Bhsb", 0x39, num, utf(text), n)  # n = 0 takes all
def TRACK(qid, text): return _op("Bhs", 0x3A, qid, utf(text))       # text < 3 chars removes


def CHOICE(hint, title, options):
    """options: (label, text, jump); the chosen row is appended to the answers (pendingValue)."""
    o = _op("Bss", 0x22, struct.pack(">b", len(options)) + utf(hint), utf(title))
    rest = [(utf(label) + utf(text), to) for label, text, to in options]

    def build(pos, rel):
        out = bytearray(o(pos, rel))
        for data, to in rest:
            out += data + struct.pack(">b", rel(to) if isinstance(to, str) else to)
        return bytes(out)
    return build


def script(*items):
    """items: ops and label strings; 'end' is past the last op. Returns the entry byte strings."""
    labels, ops = {}, []
    for it in items:
        if isinstance(it, str):
            labels[it] = len(ops)
        else:
            ops.append(it)
    labels.setdefault("end", len(ops))
    return [op(i, lambda to, i=i: labels[to] - i) for i, op in enumerate(ops)]


def blocks(entries):
    """byte n, n x (short len, bytes): a script as reply 80/65 and the map header carry it."""
    o = Out().b(len(entries))
    for e in entries:
        o.h(len(e)).raw(e)
    return o.bytes()


# ---- maps ---------------------------------------------------------------------------------------

# char: (body sprites, head sprites, blocked). Indexes 1 and 2 are the floor tiles that the guild
# base swaps (GameController.update: stepping on tile 1 turns it into tile 2).
BASE_TILES = [(".", [1], [], False), ("f", [2], [], False), ("F", [3], [], False),
              ("#", [1], [4], True), ("W", [5], [], True), ("_", [10], [], False),
              ("~", [9], [], True)]


class Tag:
    """A tagged tile: an NPC, the exit gate, a door. mark: 0 no label, 1 label, 2 label with '！'.
    opens: hero flag name that, when set, shows this tile open (variable 10, walkable)."""

    def __init__(self, label, head, script, mark=1, body=1, opens=None):
        self.label, self.head, self.script, self.mark = label, head, script, mark
        self.body, self.opens = body, opens


class Monster:
    def __init__(self, name, level, hp, skill, atk, dfn, mdef, speed, sprite):
        self.name, self.level, self.hp, self.skill = name, level, hp, skill
        self.stats, self.sprite = (atk, dfn, mdef, speed), sprite

    def enc(self):
        # 8 bytes: skills, sprites, extra ints, -, extra stats, -, -, -; ints: level, HP, skill
        # layouts; shorts: attack, defence, magic defence, speed, sprite ids
        o = Out().u(self.name).raw(bytes([1, 4, 0, 0, 0, 0, 0, 0]))
        o.i(self.level).i(self.hp).i(self.skill.layout)
        for s in self.stats + (self.sprite,) * 4:
            o.h(s)
        return o.bytes()


class Map:
    def __init__(self, name, rows, tags, exit_to, spawn, flags=0, bg=0x203020, seed=0,
                 goods=(), monsters=(), entry=()):
        self.name, self.rows, self.tags, self.flags, self.bg = name, rows, tags, flags, bg
        self.seed, self.exit_to, self.spawn, self.entry = seed, exit_to, spawn, entry
        self.goods, self.monsters = goods, monsters
        self.w, self.h = len(rows[0]), len(rows)
        self.exit_xy = next((x, y) for y, r in enumerate(rows) for x, c in enumerate(r) if c == "G")
        self.tag_chars = list(tags)

    def walkable(self, x, y, opened=()):
        if not (0 <= x < self.w and 0 <= y < self.h):
            return False
        c = self.rows[y][x]
        if c in self.tags:
            return self.tags[c].opens in opened
        return not next(t for t in BASE_TILES if t[0] == c)[3]

    def encode(self, number, opened=()):
        """Sprites + header + tiles for this hero (opened = the hero's flag names)."""
        tiles = [(body, head, blocked, 0) for _, body, head, blocked in BASE_TILES]
        for n, c in enumerate(self.tag_chars):
            t = self.tags[c]
            tiles.append(([t.body], [t.head], t.opens not in opened, n + 1))
        used = sorted({s for t in tiles for s in t[0] + t[1]} | {m.sprite for m in self.monsters})
        o = Out().b(len(used))
        for s in used:
            o.h(len(SPRITES[s])).h(s).raw(SPRITES[s])
        ex, ey = self.exit_xy
        o.i(self.exit_to[0] << 16 | ex << 8 | ey).i(self.flags).i(self.bg)
        goods = list(self.goods) + [m.skill for m in self.monsters]
        o.b(len(goods)).raw(b"".join(g.enc() for g in goods))
        o.b(len(self.monsters)).raw(b"".join(m.enc() for m in self.monsters))
        o.b(len(self.tag_chars))
        for c in self.tag_chars:
            t = self.tags[c]
            if t.opens in opened:        # 10: open (not drawn, not blocking, no trigger)
                o.h(10).u(t.label)
            elif t.mark:
                o.h(t.mark).u(t.label)
            else:
                o.h(0)
        scripts = [self.tags[c].script for c in self.tag_chars] + [script(*self.entry)]
        o.b(len(scripts) + 1)
        for s in scripts:
            o.raw(blocks(s))
        o.b(0)
        o.u(self.name).b(self.w).b(self.h).b(len(tiles))
        for body, head, blocked, tag in tiles:
            o.h(len(body) | len(head) << 3 | (0x40 if blocked else 0) | (0x80 if tag else 0))
            for s in body + head:
                o.h(s).b(127).b(127)
            if tag:
                o.b(tag)
        index = {c: n for n, (c, _, _, _) in enumerate(BASE_TILES)}
        index.update({c: len(BASE_TILES) + n for n, c in enumerate(self.tag_chars)})
        for r in self.rows:
            o.raw(bytes(index[c] for c in r))
        return o.bytes()


# Every map is at least as large as the screen (176x220 on MicroEmulator's default phone), in
# tiles of 16x12 (MapScene.tileWidth, tileHeight): 11 columns and 19 rows. On a smaller map
# MapScene.renderScene clamps the view to both edges and the view jumps.
VILLAGE, FIELD, GUILD_BASE = 1, 2, 1664
TEA_ROOMS = {32: "缘分天空", 33: "跳蚤市场", 34: "拉帮结派", 35: "经验交流"}  # menu 4611 rows


def gate(label):
    return Tag(label, 6, script(SAY(label)), body=10)


MAPS = {
    VILLAGE: Map("修元村", [
        "########G#######",
        "#X..W...__.....#",
        "#...W...__..B..#",
        "#WDWW...__.....#",
        "#.......__.....#",
        "#..A....__..C..#",
        "#.......__.....#",
        "#~~.....______.#",
        "#~~.....__.....#",
        "#..T....__..K..#",
        "#.......__.....#",
        "#.......__.....#",
        "#..J.#..__..#..#",
        "#.......__.....#",
        "#..............#",
        "#..............#",
        "#..............#",
        "#..............#",
        "################"], {
        "G": gate("往野外"),
        "A": Tag("村长", 20, mark=2, script=script(
            IF_FLAG(1, "accepted", 1),
            SAY("村长:这位$2,村外野地妖物横行,你能帮老夫除掉一只吗?"),
            CHOICE("村长", "帮村长除妖?", [("愿意", "接下除妖任务", "yes"), ("不愿意", "以后再说", "no")]),
            "yes", SET_FLAG(1),
            TRACK(1, "除妖:到村外野地打败一只妖物,再回来找村长"),
            GIVE(1, "村长的信物[村长交给你的信物,除妖后交还"),
            LOG(1),
            SAY_END("村长:这是老夫的信物,打败妖物后回来找我。野地就在村子北边。"),
            JUMP("end"),
            "no", SAY_END("村长:唉,那就算了,年轻人多保重。"),
            JUMP("end"),
            "accepted", IF_VAR(0, 1, "done", 1),
            SERVER(1),
            "done", SAY_END("村长:多谢$2为村子除妖,村里太平多了!"))),
        "B": Tag("货郎", 21, script=script(
            SAY("货郎:走过路过,不要错过!"),
            SHOP(0, [ITEMS[n].layout for n in ("金创药", "回气丹", "草鞋")]),
            SAY_END("货郎:客官慢走,欢迎再来!"))),
        "C": Tag("算命先生", 22, script=script(
            CLEAR_ANSWERS(),
            CHOICE("算命先生", "$3想算点什么?", [("财运", "看看今日财运", 1), ("武运", "看看最近武运", 1),
                                               ("不算了", "改日再来", "end")]),
            SERVER(2))),
        "T": Tag("传送使", 23, script=script(
            CHOICE("传送使", "要去哪里?", [("村外野地", "野地里常有妖物出没", "field"),
                                        ("混沌茶楼", "缘分天空茶室", "tea"), ("不去了", "留在村里", "end")]),
            "field", TELEPORT(FIELD, 8, 3, 0),
            "tea", TELEPORT(32, 6, 3, 0))),
        "K": Tag("小童", 24, script=script(
            IF_VAR(1, 1, "again", 1),
            SAY("小童:嘻嘻,告诉你一个秘密......"),
            SET_VAR(1, 1),
            SAY_END("小童:村子西北那扇石门的口令是\"芝麻开门\"!"),
            JUMP("end"),
            "again", SAY_END("小童:口令是\"芝麻开门\",别告诉别人哦!"))),
        "J": Tag("帮派接引人", 26, script=script(
            CHOICE("帮派接引人", "要加入青龙帮吗?", [("加入", "成为青龙帮弟子", 1), ("算了", "以后再说", "end")]),
            SERVER(3))),
        "D": Tag("石门", 7, mark=0, body=10, opens="door", script=script(
            SAY("石门:门上刻着\"报上口令,方可通行\"。"),
            PROMPT("请输入口令", 1))),
        "X": Tag("宝箱", 8, opens="chest_gone", script=script(
            IF_FLAG(2, "empty", 1),
            SET_FLAG(2),
            GIVE_N(2, "灵芝[珍贵的药材", 2),
            LOG(3),
            SAY_END("你打开宝箱,找到了两株灵芝!"),
            JUMP("end"),
            "empty", SAY_END("宝箱已经空了。"))),
    }, exit_to=(FIELD, 8, 3, 0), spawn=(8, 6, 0), flags=2 | 1,
        goods=[ITEMS["金创药"], ITEMS["回气丹"], on_sale("草鞋", "【速度+3】【耐久:100】")]),

    FIELD: Map("村外野地", [
        "########G#######",
        "#.......__.....#",
        "#..#....__...#.#",
        "#.......__.....#",
        "#....#.........#",
        "#..............#",
        "#.#.......#....#",
        "#..............#",
        "#......#.......#",
        "#...#..........#",
        "#..........#...#",
        "#..#...........#",
        "#...........Y..#",
        "#......#.......#",
        "#..............#",
        "#..............#",
        "#..............#",
        "#..............#",
        "################"], {
        "G": gate("回修元村"),
        "Y": Tag("妖王", 32, mark=2, script=script(
            IF_FLAG(3, "beaten", 1),
            SAY("妖王:哪来的$5,敢闯本王的地盘!"),
            BATTLE(2, 2, "win", "lose"),
            "win", SET_FLAG(3),
            LOG(4),
            SAY_END("妖王:好......好厉害,本王认输了!"),
            JUMP("end"),
            "lose", SAY_END("妖王:哈哈哈,回去再练几年吧!"),
            JUMP("end"),
            "beaten", SAY_END("妖王:本王服了,服了。"))),
    }, exit_to=(VILLAGE, 8, 3, 0), spawn=(8, 3, 0), flags=5 << 24 | 7 << 16, seed=3,
        monsters=[Monster("草妖", 2, 60, skill("缠绕", "草妖的藤蔓", 1, 12), 20, 10, 10, 10, 30),
                  Monster("石精", 4, 120, skill("落石", "砸下石块", 2, 18), 30, 20, 10, 8, 31),
                  Monster("妖王", 8, 300, skill("妖火", "妖王的火焰", 3, 25), 45, 25, 25, 15, 32)],
        entry=[IF_FLAG(10, "end", 1), SET_FLAG(10), SAY_END("野地里妖物出没,走动时小心!")]),
}

def room(height, npc):
    """A walled room 12 tiles wide: exit gate at (6,0), the NPC tile at (3,3), floor tile 1."""
    rows = ["WWWWWWGWWWWW"] + ["W" + "f" * 10 + "W"] * (height - 2) + ["W" * 12]
    rows[3] = "Wff" + npc + "f" * 7 + "W"
    return rows


for _n, _name in TEA_ROOMS.items():
    MAPS[_n] = Map("混沌茶楼·" + _name, room(19, "B"), {
        "G": gate("回修元村"),
        "B": Tag("茶博士", 25, script=script(SAY_END("茶博士:欢迎光临混沌茶楼·%s,客官请坐!" % _name)))},
        exit_to=(VILLAGE, 8, 3, 0), spawn=(6, 3, 0), flags=64 | 2 | 1, bg=0x302010)

# Taller than the screen: the client redraws a tile only as it scrolls into view, so walked floor
# (tile 1 turned into 2) shows once it has scrolled out and back.
MAPS[GUILD_BASE] = Map("帮派基地", room(30, "M"), {
    "G": gate("回修元村"),
    "M": Tag("帮派管事", 26, script=script(
        SAY("帮派管事:欢迎回到帮派基地!"),
        SAY_END("帮派管事:基地的地砖,踩过就会留下脚印。")))},
    exit_to=(VILLAGE, 8, 3, 0), spawn=(6, 3, 0), flags=64 | 2, bg=0x202030)


def find_map(number):
    """The map for a map number; 1664..1695 are the guild bases (one layout for every guild)."""
    if GUILD_BASE <= number <= GUILD_BASE + 31:
        return MAPS[GUILD_BASE]
    return MAPS.get(number)
