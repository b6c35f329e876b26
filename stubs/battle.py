"""Battles of the game-server stand-in (stubs/game_server.py imports it). python3 standard library
only.

Monster battles run on the client alone; their record comes back in the action log (core read_log:
wins, experience, medicines used) and a lost one at power 100 as sub 79 (core). Here:
  state group 20   the hero's battle images (FrameTicker.readState): byte k, k x effect image,
                   byte s, s x sprite (standing, then the attack frames)
  state group 22   the next win's reward, one of REWARDS; group 23 the experience multiplier (the
                   village elder's reward), the attack buff (the fortune teller's 武运) and the
                   skill bonus (from the learned skills), counted down as the client does
  sub 2  比武 int id     -> 80/2 cmdB 0 (the client polls 81) -> 81/1 the online battle starts:
                          own 20 x int stats, 3 x int (HP, gas, AP); opponent UTF name, short level,
                          images as group 20, 20 x int, 3 x int
  request 9  int action -> 9/0; the server works out the round at once (the opponent is one of the
                          world's other players and the server acts for it)
  request 8  (poll)     -> 8/0 per side 19 status bytes + 3 x int, effect stream; 8/-1 nothing
                          yet; or 80/72 the end: byte final, effect stream if 1, UTF result (a
                          leading space: the hero's state changed, the client asks with sub 74)
  sub 74                -> 80/74 with the hero's new groups 2 and 3 (reward / wounds)
  sub 3  偷袭 int id     -> 80/21 the target's battle profile (a snapshot; the client fights it as
                          mode 65); refused in a safe zone (map flag bit 1)
  sub 67 0x10030000 + (won << 15) + target id: the snapshot battle's result; 0x10100000: the box
                          after a win that used up the experience gap (level up). Other codes go
                          to whatever handled sub 67 before this module.
Action ints (BattleScreen): 1 defend, 5 flee, 0x10000000 + bag index, 0x50000000 + skill index.
Effect stream: records byte code (bit 0 side, bits 1-3 = ints - 1, 32 hides the other sprite),
ints of event (low 7 bits) | value << 7 (80 miss, 81 critical, 84 HP+, 85 HP-, 86 gas+, 89
approach, 91 strike), ended by 0xFF.
"""
import random

import __main__ as core
from maps import ITEMS, Eq, Out, block, skill, utf

WEIGHTS = [5, 2, 2, 2, 2, 2, 5, 2, 1, 1, 1, 1, 5, 1, 1, 1, 1, 1, 5, 1,
           1, 1, 1, 5, 1, 1, 1, 1, 1, 3]          # BattleScreen.statWeights
SPARK = block(8, 8, 0xFFD54F)                    # blank placeholders: the art can't be had


def images(colour):
    """byte k, k x effect image, byte s, s x sprite: standing and two attack frames."""
    sprite = block(16, 24, colour)
    return Out().b(1).h(len(SPARK)).raw(SPARK).b(3).raw((len(sprite).to_bytes(2, "big") + sprite) * 3).bytes()


core.GROUPS[20] = lambda h: images(0x1565C0)
core.LOGIN_GROUPS.append(20)

REWARDS = [  # what the field monsters leave (FrameTicker.pendingItem): props is the count, or 0
             # for a 灵宝 for the 聚元瓴, one copy for each effect (the copy's props)
    ITEMS["金创药"].copy(1), ITEMS["回气丹"].copy(1),
    Eq("土灵晶", "【土之精华】", 0x40 << 24 | 7, 0, 0, [4 | 8 << 6 | 1 << 18], 0)]


def g_reward(hero):
    """State group 22: the next win's reward, one of the monsters' at random."""
    if hero.reward is None:
        hero.reward = random.choice(REWARDS)
    return hero.reward.enc()


def skill_bonus(hero):
    """FrameTicker.skillBits: each learned skill adds 3 to 物伤加成 (stat 8, bits 0-6)."""
    return min(3 * len(hero.skills), 0x7F)


core.GROUPS[22] = g_reward
core.GROUPS[23] = lambda h: Out().h(h.exp_rate).i(h.buffs).q(skill_bonus(h)).bytes()
core.LOGIN_GROUPS += [22, 23]
_battle_exp = core.battle_exp


def battle_exp(hero, template, power):
    """A won battle's experience, as BattleScreen gives it: at power 100 the reward goes to the
    bag (or its copies to the 聚元瓴 while there is room) and the multiplier applies and counts
    down to -1, which the client reports with sub 67 0x10100000."""
    exp = _battle_exp(hero, template, power)
    if power != 100:
        return exp
    reward, hero.reward = hero.reward, None
    hero.dirty.add(22)
    if reward is not None and reward.props > 0:
        e = next((e for e in hero.bag if e.layout == reward.layout), None)
        if e:
            e.props += reward.props
        else:
            hero.bag.append(reward.copy(reward.props))
    elif reward is not None:
        for p in reward.effects:
            if len(hero.mats) < hero.mats_cap:
                hero.mats.append(reward.copy(p))
    if hero.exp_rate > 0:
        exp = exp * (hero.exp_rate >> 10 & 0x1F) // 10
        hero.exp_rate = hero.exp_rate - 1 if hero.exp_rate & 0x3FF > 1 else -1
    return exp


core.battle_exp = battle_exp


def hero_stats(hero):
    """The 20 battle stats as BattleScreen builds them: attributes x weights, worn effects."""
    s = [0] * 20
    for b in range(6):
        s[b] = sum(hero.attrs[a] * WEIGHTS[b * 5 + a] for a in range(5))
    for e in hero.worn:
        for m in (e.effects if e.props >= 10 else ()):
            s[m >> 24 & 0x3F] += -(m & 0x7FFF) if m & 0x800000 else m & 0x7FFF
    s[0], s[1] = hero.hp[1], hero.gas[1]
    return s


def other_stats(o):
    level = 2 + o.id % 5
    s = [0] * 20
    s[0], s[1], s[2], s[3], s[4], s[5] = 200 + 40 * level, 80, 20 + 4 * level, 30, 30, 20 + o.cls
    return level, s, [skill("快剑", "%s的快剑" % o.name, 30, 15 + level, ap=20).copy(1)]


def target(hero, pid):
    o = core.OTHERS.get(pid)
    return o if o is not None and o.online and o.map == hero.map else None


class Duel:
    def __init__(self, hero, o):
        self.o, (self.level, theirs, self.skills) = o, other_stats(o)
        self.stats = [hero_stats(hero), theirs]
        self.cur = [[max(1, hero.hp[0]), hero.gas[0], 80], [theirs[0], theirs[1], 80]]
        self.timers = [bytes(19), bytes(19)]
        self.reply = None        # the answer to the next request 8
        self.result = None       # (won, text) once over, until sub 74

    def start(self):
        o = Out().b(81).b(1)
        for n in self.stats[0] + self.cur[0]:
            o.i(n)
        o.u(self.o.name).h(self.level).raw(images(0x8E24AA))
        for n in self.stats[1] + self.cur[1]:
            o.i(n)
        return o.bytes()

    def act(self, side, unit, defend, fx):
        """Side uses unit (a skill Eq, a bag Eq or None for defend); True when the other falls."""
        foe, st, cur = 1 - side, self.stats, self.cur
        if unit is None:
            cur[side][2] = max(0, cur[side][2] - 10)
            return False
        if unit.layout >> 28 == 2:                      # a medicine: 103 HP, 104 gas
            cur[side][2] = max(0, cur[side][2] - 40)
            for m in unit.effects:
                k = (m >> 24 & 0xFF) - 103
                if k in (0, 1):
                    gain = min((m >> 11 & 0x7F) * (m & 0x7F), st[side][k] - cur[side][k])
                    cur[side][k] += gain
                    fx.b(side).i((84 + 2 * k) | gain << 7)
            return False
        req = unit.req
        cur[side][1] -= req >> 21
        cur[side][2] -= req >> 14 & 0x7F
        fx.b(32 + side).i(89).b(32 + side).i(91)
        roll = random.randrange(100)
        if (req >> 9 & 0x1F) * 5 + st[side][6] - st[foe][7] <= roll:
            fx.b(foe).i(80)
            return False
        crit = 5 + st[side][16] > roll
        if crit:
            fx.b(foe).i(81)
        guard = st[foe][3] * (125 if defend[foe] else 100) // 100
        dmg = (st[side][2] * ((req & 0x1FF) + 10) * 4 // max(1, guard) * (100 + st[side][8] + 50 * crit)
               * (100 - st[foe][11]) // 10000)
        dmg = max(5, dmg * (100 + 10 - random.randrange(21)) // 100)
        fx.b(foe).i(0x55 | dmg << 7)
        cur[foe][0] = max(0, cur[foe][0] - dmg)
        return cur[foe][0] == 0

    def round(self, hero, action):
        """Both sides act (the faster first, as BattleScreen does); the reply to request 8."""
        fx = Out()
        if action == 5:
            if 50 + self.stats[0][19] >= random.randrange(100):
                return self.end(hero, None, fx, " 你逃离了与%s的比武。" % self.o.name)
            self.cur[0][2] = max(0, self.cur[0][2] - 40)
        units = [None, None]
        if action >> 28 == 5 and action & 0xFF < len(hero.skills):
            units[0] = hero.skills[action & 0xFF]
        elif action >> 28 == 1 and action & 0xFFFF < len(hero.bag):
            units[0] = hero.bag[action & 0xFFFF]
            hero.give(units[0].layout, "", -1)       # the client took it from its bag already
        s = self.skills[0]
        if s.req >> 21 <= self.cur[1][1] and s.req >> 14 & 0x7F <= self.cur[1][2]:
            units[1] = s
        defend = [u is None for u in units]
        first = 0 if self.stats[0][5] >= self.stats[1][5] else 1
        fast, slow = max(1, self.stats[first][5]), self.stats[1 - first][5]
        if random.randrange(100) < 50 - (fast - slow) * 500 // (fast * 3):   # the slower may start
            first = 1 - first
        for side in (first, 1 - first):
            if self.act(side, units[side], defend, fx):
                won = side == 0
                text = (" 你打败了%s,获得%d金铢。" % (self.o.name, 20 * self.level) if won
                        else " 你败给了%s。" % self.o.name)
                return self.end(hero, won, fx, text)
        for side in (0, 1):                           # action points regenerate
            self.cur[side][2] = min(self.cur[side][2] + 40 + self.stats[side][15], 200 + self.stats[side][14])
        o = Out().b(8).b(0)
        for side in (0, 1):
            o.raw(self.timers[side])
            for n in self.cur[side]:
                o.i(n)
        return o.raw(fx.b(-1).bytes()).bytes()

    def end(self, hero, won, fx, text):
        self.result = (won, text)
        final = fx.bytes()
        body = Out().b(1).raw(final).b(-1).bytes() if final else b"\0"
        return Out().b(80).b(0).b(72).raw(core.state(hero, hero.dirty)).raw(body).u(text).bytes()


def battle_action(hero, payload):
    """Request 9: the hero's action for this round."""
    duel = getattr(hero, "duel", None)
    if duel is None or duel.result is not None:
        return bytes([9, 1])
    duel.reply = duel.round(hero, core.Reader(payload).i())
    return bytes([9, 0])


def battle_poll(hero, payload):
    """Request 8: the round (or the end) once worked out."""
    duel = getattr(hero, "duel", None)
    if duel is None or duel.reply is None:
        return bytes([8, 0xFF])
    reply, duel.reply = duel.reply, None
    return reply


core.CMDS[8], core.CMDS[9] = battle_poll, battle_action


@core.sub(2)
def challenge(hero, n, a):
    o = target(hero, a[0])
    if o is None:
        return 1, 2, utf("对方不在附近,无法比武")

    def accepted(h):
        h.duel = Duel(h, o)
        core.log("%s duels %s" % (h.name, o.name))
        return h.duel.start()
    hero.poll = accepted
    return 0, 2, utf("已向%s发出比武邀请,等待对方回应" % o.name)


@core.sub(74)
def duel_over(hero, n, a):
    duel = getattr(hero, "duel", None)
    if duel is not None and duel.result is not None:
        won = duel.result[0]
        hero.hp[0], hero.gas[0] = max(1, duel.cur[0][0]), max(0, duel.cur[0][1])
        if won:
            hero.gold += 20 * duel.level
        hero.duel = None
        hero.dirty |= {2, 3}
    return 0, 74, b""


@core.sub(3)
def sneak(hero, n, a):
    o = target(hero, a[0])
    if core.find_map(hero.map).flags & 2:
        return 1, 3, utf("安全区内,无法偷袭")
    if o is None:
        return 1, 3, utf("对方不在附近,无法偷袭")
    level, s, skills = other_stats(o)
    hero.snapshot = o
    p = Out().i(s[0])
    for v in s[2:6]:
        p.h(v)
    p.b(0).i(o.id << 12).b(len(skills)).raw(b"".join(k.enc() for k in skills))
    return 0, 21, p.u(o.name).h(level).raw(images(0x8E24AA)).bytes()


_sub67 = core.SUBS.get(67, core.fallback)


@core.sub(67)
def result_67(hero, n, a):
    code = a[0]
    if code >> 16 == 0x1003:                     # the 偷袭 battle's result
        o, hero.snapshot = getattr(hero, "snapshot", None), None
        if o is None or o.id != code & 0x7FFF:
            return 0, 33, utf("没有进行中的偷袭")
        if code >> 15 & 1:
            hero.gold += 10 * other_stats(o)[0]
            hero.dirty.add(2)
            return 0, 33, utf("偷袭得手!你从%s身上抢到%d金铢。" % (o.name, 10 * other_stats(o)[0]))
        hero.hp[0] = 1
        hero.dirty.add(3)
        return 0, 33, utf("偷袭%s失败,你负伤而逃。" % o.name)
    if code == 0x10100000:                       # the box after a win: level up, multiplier over
        ended = hero.exp_rate < 0
        if ended:
            hero.exp_rate = 0
            hero.dirty.add(23)
        if hero.exp_gap > 0:
            return 0, 33, utf(("经验加成已用完," if ended else "") + "还需%d经验才能升级。" % hero.exp_gap)
        hero.level += 1
        hero.exp_gap += 40 * hero.level
        hero.attrs[5] += 5
        hero.hp = [hero.hp[1] + 30] * 2
        hero.gas = [hero.gas[1] + 10] * 2
        hero.dirty |= {2, 3, 4}
        return 0, 33, utf("恭喜!你升到了%d级,得到5点属性点。" % hero.level)
    return _sub67(hero, n, a)
