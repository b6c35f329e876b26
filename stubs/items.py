"""Area module of the game-server stand-in (stubs/game_server.py): the hero's character sheet, bag
and equipment, the props shop with its 天元 balance, and the forge. For local runs and tests only;
imported by game_server.py, every answer computed from the hero kept in memory.

  人物 (7936)   sub 20 attribute points (checked), 34 title list, 35 set a title, 40 special attributes
  包袱 (4352)   medicines used on the map arrive as log records 0x03 (their effects are applied
                here too); sub 31 worn slot 收纳/捐献/装备, 32 乾坤袋 list, 33 乾坤袋 changes
  道具 (5666)   sub 38 shop lists, 42 buy, 39 use a prop (0x500 with a player id), 36/37 gifts
  炼器 (9216)   materials placed/discarded from 聚元瓴 arrive as log records 0x052/0x053;
                sub 67 0x10000000+t 凝炼, 0x10010000+t+(type<<4) 打造, 0x10010003 finish
"""
import __main__ as core
from maps import MEDICINE, Eq, Out, find_map, utf

# ---- the hero's extra state ------------------------------------------------------------------

# BattleScreen.statWeights rows 0 and 1: maximum life and gas from the five attributes
WEIGHTS = ([5, 2, 2, 2, 2], [2, 5, 2, 1, 1])


def gear(name, desc, n, slot, effects, level=0, race=15, props=1000):
    """A treasure for a worn slot: requirement bits 11-15 min level, 7-10 race, 0-2 slot."""
    return Eq(name, desc, 0x30000000 | n << 8, 0, level << 11 | race << 7 | slot, effects, props)


def material(name, desc, kind, tier, n, inner, outer, grade, stale=False):
    """A 灵宝 for the forge: layout byte 3 = kind (matched by a slot's mask), byte 1 = tier (阶);
    props bits 0-5 inner attribute, 6-11 outer attribute, 18-21 grade (级), 28 stale."""
    return Eq(name, desc, kind << 24 | tier << 8 | n, 0, 0, [],
              inner | outer << 6 | grade << 18 | (1 << 28 if stale else 0))


def slot(kind):
    return Eq("空", "【灵宝槽】", 0, kind << 24)


class Treasure:
    """A Technique: UTF name[title], int 0, long flags (bits 4-9 阶, 0-3 级), stats, slots."""

    def __init__(self, name, title, grade, level, stats, slots):
        self.name, self.title, self.grade, self.level = name, title, grade, level
        self.stats, self.slots = list(stats), slots

    def enc(self):
        o = Out().u(self.name + "[" + self.title).i(0).q(self.grade << 4 | self.level).b(len(self.stats))
        for s in self.stats:
            o.i(s)
        o.b(len(self.slots))
        for s in self.slots:
            o.raw(s.enc())
        return o.bytes()


def blank(i):
    """The four forge rows (9216 takes row 4 as 聚元瓴): two 灵胚, 渡劫, 好生炉."""
    return [lambda: Treasure("青锋剑", "攻击型灵胚", 1, 0, [2 << 24 | 10], [slot(0x40) for _ in range(2)]),
            lambda: Treasure("玄龟盾", "防御型灵胚", 1, 1, [3 << 24 | 8], [slot(0x40) for _ in range(3)]),
            lambda: Treasure("渡劫鼎", "渡劫法器", 2, 0, [], [slot(0x41) for _ in range(2)]),
            lambda: Treasure("好生炉", "炼丹炉", 1, 0, [], [slot(0x40) for _ in range(2)])][i]()


def max_values(hero):
    """Maximum life and gas the way the client's stat preview (BattleScreen mode 60) counts them."""
    out = []
    for row in (0, 1):
        v = sum(a * w for a, w in zip(hero.attrs[:5], WEIGHTS[row]))
        for e in hero.worn[:7]:
            if e.props >= 10:
                for m in e.effects:
                    if m >> 24 & 0x3F == row:
                        v += -(m & 0x7FFF) if m & 0x800000 else m & 0x7FFF
        out.append(v)
    return out


def fit_maxima(hero):
    hero.hp[1], hero.gas[1] = max_values(hero)
    hero.hp[0], hero.gas[0] = min(hero.hp[0], hero.hp[1]), min(hero.gas[0], hero.gas[1])
    hero.dirty.add(3)


_init = core.Hero.__init__


def hero_init(hero, member, account):
    _init(hero, member, account)
    items = core.ITEMS
    hero.bag += [
        Eq("大还丹", "恢复生命200点,气值100点", 0x20000300, 80, MEDICINE,
           [103 << 24 | 40 << 11 | 5, 104 << 24 | 20 << 11 | 5], 1),
        Eq("山神令", "山神庙的令牌,交给山神", core.QUEST_ITEM | 7 << 12, 0, 0, [], 1)]
    hero.worn = [items["布衣"].copy(1000)] + [Eq("无", "", 0) for _ in range(6)] + [
        gear("铁护腕", "【速度+4】【耐久:", 1, 5, [5 << 24 | 4]),
        gear("玄铁盔", "【防御+12】【耐久:", 2, 1, [3 << 24 | 12], level=5)]
    hero.store = [gear("桃木剑", "【攻击+8】【耐久:", 3, 2, [2 << 24 | 8], props=800),
                  gear("草鞋", "【速度+3】【耐久:", 4, 4, [5 << 24 | 3], props=600)]
    hero.store_cap = 10
    hero.treasures = [blank(i) for i in range(4)]
    hero.treasures[0].slots[0] = placed(hero.treasures[0].slots[0],
                                        material("火灵晶", "【火之精华】", 0x40, 0, 1, 2, 5, 1))
    hero.mats = [material("火灵晶", "【火之精华】", 0x40, 0, 1, 2, 5, 1),
                 material("水灵晶", "【水之精华】", 0x40, 1, 2, 3, 12, 2),
                 material("金刚石", "【坚不可摧】", 0x40, 0, 3, 33, 1, 1),
                 material("枯灵草", "【灵气已散】", 0x40, 0, 4, 0, 14, 1, stale=True),
                 material("渡劫石", "【雷劫之石】", 0x41, 2, 5, 16, 17, 3)]
    hero.mats_cap = 10
    hero.tianyuan, hero.props, hero.charm = 100, {0x600: 2}, 0
    for sk, cells in zip(hero.skills, (1, 2)):  # layout bits 0-3: skill cells used, of 10
        sk.layout |= cells
    hero.title_id, hero.titles = 64, [("修元村民", 1)]
    hero.hp[0], hero.gas[0] = 90, 60        # woke up hurt in the village
    fit_maxima(hero)


core.Hero.__init__ = hero_init


def placed(slot_eq, mat):
    """Equipment.copyFrom: the slot keeps its mask and the head of its description."""
    e = Eq(mat.name, slot_eq.desc[:slot_eq.desc.find("】") + 1] + mat.desc, mat.layout, slot_eq.mask,
           slot_eq.req, slot_eq.effects, mat.props)
    return e


core.GROUPS[8] = lambda h: bytes([len(h.treasures)]) + b"".join(t.enc() for t in h.treasures)
core.GROUPS[9] = lambda h: bytes([h.mats_cap]) + core.g_list(h.mats)
BUILT_IN = ["初入江湖", "除妖新手"]           # core group 17: title ids 64 + index

# ---- the action log: medicines and the forge's materials --------------------------------------

_read_log = core.read_log


def read_log(hero, data):
    """Medicines used on the map: their effects as the client applied them."""
    before = [(e, e.props) for e in hero.bag if e.layout >> 24 == 0x20]
    _read_log(hero, data)
    for e, count in before:
        left = e.props if e in hero.bag else 0
        for _ in range(count - left):
            medicine(hero, e)


core.read_log = read_log


def medicine(hero, item):
    """BattleScreen.applyEffects case 8: types 103/104 restore life/gas by magnitude * percent."""
    for m in item.effects:
        kind, amount = m >> 24, (m >> 11 & 0x7F) * (m & 0x7F)
        if kind in (103, 104):
            v = hero.hp if kind == 103 else hero.gas
            v[0] = min(v[1], v[0] + amount)
    core.log("%s used %s: life %d/%d gas %d/%d" % (hero.name, item.name, hero.hp[0], hero.hp[1],
                                                  hero.gas[0], hero.gas[1]))


_other_5 = core.LOG_KINDS.get(5)


def forge_record(hero, rec, r):
    """Log records 0x052 (discarded from 聚元瓴) and 0x053 (placed): int layout, int props."""
    if rec >> 20 not in (0x52, 0x53):
        if _other_5:
            return _other_5(hero, rec, r)
        r.i(), r.i()
        return
    layout, props = r.i(), r.i()
    mat = next((m for m in hero.mats if m.layout == layout and m.props == props), None)
    if mat is None:
        return
    if rec >> 20 == 0x52:                                  # discarded from 聚元瓴
        hero.mats.remove(mat)
        core.log("%s discarded %s" % (hero.name, mat.name))
    elif rec >> 20 == 0x53:                                # placed: treasure << 8 | slot
        t, s = rec >> 8 & 0xFF, rec & 0xFF
        if t < len(hero.treasures) and s < len(hero.treasures[t].slots):
            hero.mats.remove(mat)
            hero.treasures[t].slots[s] = placed(hero.treasures[t].slots[s], mat)
            core.log("%s placed %s in %s slot %d" % (hero.name, mat.name, hero.treasures[t].name, s))


core.LOG_KINDS[5] = forge_record


# ---- 人物 ------------------------------------------------------------------------------------

@core.sub(20)
def allot(hero, n, a):
    """short[6]: the five attributes and the points left; points only move onto attributes."""
    old = hero.attrs
    if any(v < o for v, o in zip(a[:5], old[:5])) or a[5] < 0 or sum(a) != sum(old):
        return 1, 20, utf("属性点分配无效")
    if a == old:
        return 1, 20, utf("属性没有变化")
    hero.attrs = list(a)
    hero.dirty.add(4)
    fit_maxima(hero)
    return 1, 20, utf("属性点分配成功,剩余%d点" % a[5])


@core.sub(40)
def special(hero, n, a):
    return 0, 40, utf("【魅力】%d\n【体力】%d\n【击败妖物】%d只\n【帮派】%s\n【天元】%d" % (
        hero.charm, hero.stamina, hero.wins, "青龙帮" if hero.guild >= 1000 else "无", hero.tianyuan))


def earned(hero):
    titles = list(hero.titles)
    if "quest_done" in hero.flags:
        titles.append(("村长的帮手", 96))
    return titles


@core.sub(34)
def title_list(hero, n, a):
    titles = earned(hero)
    o = Out().h(hero.title_id).b(len(titles))
    for name, i in titles:
        o.u(name).h(i)
    return 0, 34, o.bytes()


@core.sub(35)
def set_title(hero, n, a):
    names = dict((i, name) for name, i in earned(hero))
    names.update((64 + k, name) for k, name in enumerate(BUILT_IN))
    tid = a[0]
    if tid != 0 and tid not in names:
        return 1, 35, utf("你还没有获得这个称号")
    hero.title_id, hero.title = tid, names.get(tid, "")
    hero.dirty.add(2)
    return 1, 35, utf("称号已设为【%s】" % hero.title if tid else "已取消称号显示")


# ---- 包袱: worn treasures and the 乾坤袋 ------------------------------------------------------

def empty():
    return Eq("无", "", 0)


def donate(hero, e):
    reward = (e.props & 0xFFFFF) // 10
    hero.gold += reward
    hero.dirty.add(2)
    return reward


def unmet(hero, e):
    """Equipment.checkRequirement on the server's side."""
    race = e.req >> 7 & 15
    if hero.level < (e.req >> 11 & 31) * 10:
        return "等级不足"
    if race < 6 and hero.cls != race or 6 <= race < 15 and hero.cls % 2 != race % 2:
        return "种族或性别不符合要求"
    return None


@core.sub(31)
def worn_slot(hero, n, a):
    """short action << 8 | slot: 0 收纳 (into the 乾坤袋), 1 捐献, 3 装备 (swap into its slot)."""
    action, i = a[0] >> 8, a[0] & 0xFF
    hero.dirty.add(6)
    if i >= len(hero.worn) or hero.worn[i].layout == 0:
        return 1, 31, utf("这里没有法宝")
    e = hero.worn[i]
    if action == 0:
        if len(hero.store) >= hero.store_cap:
            return 1, 31, utf("乾坤袋已满")
        hero.store.append(e)
        hero.worn[i] = empty()
        return 1, 31, utf("%s已收进乾坤袋" % e.name)
    if action == 1:
        hero.worn[i] = empty()
        return 1, 31, utf("你捐献了%s,获得%d金铢" % (e.name, donate(hero, e)))
    if action == 3:
        if unmet(hero, e):
            return 1, 31, utf(unmet(hero, e) + ",无法装备")
        t = e.req & 7
        hero.worn[i], hero.worn[t] = hero.worn[t], e
        fit_maxima(hero)
        return 1, 31, utf("已装备%s" % e.name)
    return 1, 31, utf("无效的操作")


@core.sub(32)
def open_store(hero, n, a):
    return 0, 32, core.g_list(hero.store)


@core.sub(33)
def store_changes(hero, n, a):
    """(row, state): 110 into its own slot, 111 into the spare slot 7, 112 donated."""
    rows = dict(a[0])
    items = list(hero.store)
    done = []
    for row, st in sorted(rows.items()):
        if row >= len(items) or st not in (110, 111, 112):
            continue
        e = items[row]
        if st == 112:
            hero.store.remove(e)
            done.append("捐献%s(+%d金铢)" % (e.name, donate(hero, e)))
            continue
        t = e.req & 7 if st == 110 else 7
        if st == 110 and unmet(hero, e):
            done.append("%s%s" % (e.name, unmet(hero, e)))
            continue
        hero.store.remove(e)
        if hero.worn[t].layout != 0:
            hero.store.append(hero.worn[t])
        hero.worn[t] = e
        done.append(("装备" if st == 110 else "备用") + e.name)
    hero.dirty.add(6)
    fit_maxima(hero)
    return 0, 33, utf(",".join(done) if done else "乾坤袋没有变化")


# ---- 道具 and 天元 ---------------------------------------------------------------------------

SHOP = [  # (id = category << 8 | n, name, price, effect text)
    (0x100, "炼器石", 10, "炼器石:使用后聚元瓴得到一块灵宝"),
    (0x200, "经验丹", 20, "经验丹:立即获得50点经验"),
    (0x300, "回春符", 15, "回春符:生命和气值全满"),
    (0x301, "体力丹", 8, "体力丹:体力+50"),
    (0x400, "迷踪散", 12, "迷踪散:偷袭时不被对方发现(持续到下次偷袭)"),
    (0x500, "千里眼", 5, "千里眼:查看一位玩家的所在"),
    (0x501, "洗髓丹", 30, "洗髓丹:收回所有已分配的属性点"),
    (0x600, "玫瑰", 2, "玫瑰:赠送给其他玩家,对方魅力+1"),
    (0x601, "百合", 3, "百合:赠送给其他玩家,对方魅力+2"),
]
PROPS = {p[0]: p for p in SHOP}


def effects_text(hero):
    lines = [p[3] for p in SHOP if p[0] in hero.props]
    if "stealth" in hero.flags:
        lines.append("【生效中】迷踪散")
    return "\n".join(lines) if lines else "你还没有道具"


def shop_lists(hero):
    o = Out().i(hero.tianyuan).b(len(hero.props))
    for pid, count in hero.props.items():
        o.raw(core.person(pid, PROPS[pid][1], count))
    o.b(len(SHOP))
    for pid, name, price, _ in SHOP:
        o.raw(core.person(pid >> 8 << 16 | pid, name, price))
    return o.u(effects_text(hero)).bytes()


@core.sub(38)
def shop(hero, n, a):
    return 0, 38, shop_lists(hero)


@core.sub(36)
def gift_list(hero, n, a):
    return 0, 36, shop_lists(hero)


@core.sub(42)
def buy(hero, n, a):
    pid, count = a
    o = Out()
    if pid not in PROPS or count <= 0:
        return 0, 42, o.u("没有这种道具").i(hero.tianyuan).i(-1).bytes()
    cost = PROPS[pid][2] * count
    if cost > hero.tianyuan:
        return 0, 42, o.u("天元不足,需要%d天元" % cost).i(hero.tianyuan).i(-1).bytes()
    hero.tianyuan -= cost
    hero.props[pid] = hero.props.get(pid, 0) + count
    core.log("%s bought %d x %s for %d" % (hero.name, count, PROPS[pid][1], cost))
    return 0, 42, (o.u("购买成功:%s x%d,花费%d天元" % (PROPS[pid][1], count, cost)).i(hero.tianyuan)
                   .raw(core.person(pid, PROPS[pid][1], count)).i(-1).bytes())


def find_player(pid):
    if pid in core.OTHERS:
        return core.OTHERS[pid]
    return next((h for h in core.HEROES.values() if h.id == pid), None)


def use_prop(hero, pid, target):
    """The effect of a prop; None when it cannot be used (the prop is kept)."""
    if pid == 0x100:
        if len(hero.mats) >= hero.mats_cap:
            return None, "聚元瓴已满"
        hero.mats.append(material("风灵晶", "【风之精华】", 0x40, 0, 6, 5, 7, 1))
        hero.dirty.add(9)
        return "聚元瓴中多了一块风灵晶", None
    if pid == 0x200:
        hero.exp_gap -= 50
        hero.dirty.add(2)
        return "获得50点经验", None
    if pid == 0x300:
        hero.hp[0], hero.gas[0] = hero.hp[1], hero.gas[1]
        hero.dirty.add(3)
        return "生命和气值已全满", None
    if pid == 0x301:
        hero.stamina += 50
        hero.dirty.add(2)
        return "体力增加50,现在%d" % hero.stamina, None
    if pid == 0x400:
        hero.flags.add("stealth")
        return "迷踪散生效了", None
    if pid == 0x500:
        p = find_player(target)
        if p is None:
            return None, "找不到玩家%d" % target
        m = find_map(p.map) if p.map is not None else None
        if m is None or (isinstance(p, core.Other) and not p.online):
            return "%s(%d)不在线" % (p.name, target), None
        return "%s(%d)在%s(%d,%d)" % (p.name, target, m.name, p.x, p.y), None
    if pid == 0x501:
        back = sum(hero.attrs[:5]) - 5 * 5
        if back <= 0:
            return None, "你还没有分配过属性点"
        hero.attrs = [5] * 5 + [hero.attrs[5] + back]
        hero.dirty.add(4)
        fit_maxima(hero)
        return "收回了%d个属性点" % back, None
    return None, "%s只能赠送给其他玩家" % PROPS[pid][1]


@core.sub(39)
def use(hero, n, a):
    pid, target = a[0], (a[1] if len(a) > 1 else 0)
    if hero.props.get(pid, 0) <= 0:
        return 0, 39, Out().u("你没有这个道具").i(0).bytes()
    done, refused = use_prop(hero, pid, target)
    if refused:
        return 0, 39, Out().u(refused).i(0).bytes()
    hero.props[pid] -= 1
    if hero.props[pid] <= 0:
        del hero.props[pid]
    return 0, 39, Out().u("使用%s:%s" % (PROPS[pid][1], done)).i(pid).u(effects_text(hero)).bytes()


@core.sub(37)
def gift(hero, n, a):
    """int target, int item, int count: bought with 天元 and sent to the target."""
    target, pid, count = a
    p = find_player(target)
    if p is None or p is hero:
        return 1, 37, utf("找不到玩家%d" % target)
    if pid not in PROPS or count <= 0:
        return 1, 37, utf("没有这种道具")
    cost = PROPS[pid][2] * count
    if cost > hero.tianyuan:
        return 1, 37, utf("天元不足,需要%d天元(剩余%d)" % (cost, hero.tianyuan))
    hero.tianyuan -= cost
    charm = {0x600: 1, 0x601: 2}.get(pid, 0) * count
    if isinstance(p, core.Hero):
        p.props[pid] = p.props.get(pid, 0) + count
        p.charm += charm
    return 1, 37, utf("你送给%s %s x%d,花费%d天元" % (p.name, PROPS[pid][1], count, cost))


# ---- 炼器 ------------------------------------------------------------------------------------

# 打造 types (menuLabels[3] rows): slot and race code (6 men, 7 women, 0-5 one class, 15 all)
FORGE_TYPES = [(0, 6), (0, 7), (1, 6), (1, 7), (4, 15), (5, 15), (6, 15), (3, 15),
               (2, 0), (2, 1), (2, 2), (2, 3), (2, 4), (2, 5)]
TYPE_NAMES = ["甲", "衣", "盔", "冠", "靴", "护腕", "项链", "戒指", "剑", "环", "枪", "戟", "幡", "珠"]

_other_67 = core.SUBS.get(67, core.fallback)


@core.sub(67)
def forge(hero, n, a):
    code = a[0]
    if code >> 16 not in (0x1000, 0x1001):
        return _other_67(hero, n, a)
    t = code & 0xF
    if t >= len(hero.treasures):
        return 0, 33, utf("没有这件法宝")
    tr = hero.treasures[t]
    full = [s for s in tr.slots if s.layout != 0]
    hero.dirty.add(8)
    if code >> 16 == 0x1000:                                   # 凝炼
        if t > 1 or len(full) < len(tr.slots):
            return 0, 33, utf("%s中还有空位" % tr.name)
        if tr.level >= 15:
            return 0, 33, utf("%s已经是最高等级" % tr.name)
        tr.level += 1
        for s in full:                     # each 灵宝 adds its inner attribute by its grade
            i = s.props & 63
            i, sign = (i - 30, 1) if i > 30 else (i, 0)
            tr.stats.append(i << 24 | sign << 23 | (s.props >> 18 & 15) * 2)
        tr.slots = [slot(s.mask >> 24) for s in tr.slots]
        return 0, 33, utf("凝炼成功,%s升到%d级" % (tr.name, tr.level))
    if t == 3:                                                 # 好生炉 task
        if len(full) < len(tr.slots):
            return 0, 33, utf("好生炉中还有%d个空位" % (len(tr.slots) - len(full)))
        reward = 30 * len(full)
        hero.gold += reward
        hero.dirty.add(2)
        hero.treasures[3] = blank(3)
        return 0, 33, utf("好生炉任务完成,获得%d金铢" % reward)
    option = code >> 4 & 0xFFF
    if t > 1 or option >= len(FORGE_TYPES):
        return 0, 33, utf("无法打造")
    if tr.level < 1:
        return 0, 33, utf("灵胚等级太低")
    if len(hero.store) >= hero.store_cap:
        return 0, 33, utf("乾坤袋已满,无法打造")
    where, race = FORGE_TYPES[option]
    effects = [s & 0x3F000000 | s & 0x807FFF for s in tr.stats]
    name = tr.name + "·" + TYPE_NAMES[option]
    item = gear(name, "【%d级打造】【耐久:" % tr.level, 0x40 + len(hero.store), where, effects,
                level=min(tr.level, 31) // 10, race=race)
    hero.store.append(item)
    hero.treasures[t] = blank(t)
    return 0, 33, utf("打造成功,%s已放进乾坤袋" % name)
