"""The NPC gold shop of the game-server stand-in (stubs/game_server.py imports it): the goods
a map's shop sells, as the action log reports them. python3 standard library only.

The NPC gold shop (script op 0x23, menu 24321, form 51) buys on the client alone and logs
  0x07000000 + count, int layout
The stand-in takes the goods' price from the hero's map (unit price = (100 + bonus) * mask / 100,
bonus = the SHOP op's first field; the stand-in's only shop, 货郎, has bonus 0), takes the gold
and puts the goods in the hero's bag; the next reply carries the changed gold and bag.
"""
import __main__ as core

SHOP_BONUS = 0


def bought(hero, rec, r):
    count, layout = rec & 0xFFFFFF, r.i()
    goods = next((g for g in core.find_map(hero.map).goods if g.layout == layout), None)
    if goods is None:
        core.log("%s bought unknown goods %08x" % (hero.name, layout))
        return
    price = count * ((100 + SHOP_BONUS) * goods.mask // 100)
    if price > hero.gold:
        core.log("%s cannot pay %d gold for %d x %s" % (hero.name, price, count, goods.name))
        hero.dirty |= {2, 7}          # the client's gold and bag go back to what the server has
        return
    hero.gold -= price
    owned = next((e for e in hero.bag if e.layout == layout), None)
    if owned:
        owned.props += count
    elif count > 0:                   # the bag's copy, not the shop's (maps.on_sale)
        hero.bag.append(core.ITEMS.get(goods.name, goods).copy(count))
    hero.dirty |= {2, 7}
    core.log("%s bought %d x %s for %d gold, %d left" % (hero.name, count, goods.name, price, hero.gold))


core.LOG_KINDS[7] = bought
