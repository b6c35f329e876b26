package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemStateListener;

public final class GameController extends Screen implements CommandListener, ItemStateListener {

    public static boolean freeVersion = true;
    public static String[] worldNames = {"\u4e1c\u65b9\u4e4b\u73e0", "\u897f\u57df\u60c5\u7f18"};
    public short baseSize = 21;
    public static boolean dirty;
    public static Display display;

    public static FrameTicker player = new FrameTicker();
    public static short screenWidth;
    public static short screenHeight;
    public static short lastGroupId;
    public static short mapOffsetY;

    public static KeyRepeatBuffer animator = new KeyRepeatBuffer((byte) 3);
    public static int lastInput = -1;
    public static long lastKeys;
    public static short maxCount = 100;

    public static Font font = Font.getDefaultFont();

    public static byte barHeight;

    public static MapScene imageLoader = new MapScene();

    public static Vector actors = new Vector();
    public static Menu activeMenu;
    public static Image[] icons = new Image[15];
    public byte cellSize = 40;
    public static int lastTickTime;

    public static byte prevCol;
    public static byte gameState;
    public static Image[] buttonIcons;

    public static PathSearch character;

    public static short minValue = -1000;
    public static int counter;

    public static boolean finished;
    public static boolean pendingFlag;

    public final void update() {
        // count is a byte, so this loop relies on fewer than 128 actors.
        for (byte count = (byte) actors.size(), index = 0; index < count; ++index) {
            PathSearch actor = (PathSearch) actors.elementAt(index);
            byte direction = 0;
            long data = actor.route;
            // When the current tile equals the target, the walk is done, so the path is dropped
            // and bit 4 is cleared.
            if ((data & 0xffffL) == (data >>> 16 & 0xffffL)) {
                actor.path = null;
                actor.mask &= 0x7fffffef;
            } else {
                if (isOutOfView((int) data)) {
                    direction |= 1;
                }

                // The cast happens before the shift, so this tests the target half (bits 16-31).
                if (isOutOfView((int) data >>> 16)) {
                    direction |= 2;
                }

                if (direction == 3) {
                    // A target row byte of 0xff marks the actor for removal once both tiles are
                    // out of view. Otherwise the actor jumps straight to its target.
                    if ((data & 0xff0000L) == 0xff0000L) {
                        actors.removeElementAt(index);
                        // Removing shifts later elements down, so index and count step back to
                        // visit the next actor at this slot.
                        index--;
                        count--;
                    } else actor.route = data & 0xffffffffffff0000L | data >>> 16 & 0xffffL;
                } else {
                    short duration;
                    // Bits 8-19 of mask are a wait countdown, and each tick subtracts 256, one
                    // unit of that field. An actor marked for removal goes on the countdown's last
                    // tick.
                    if ((duration = (short) (actor.mask >>> 8 & 4095)) > 0) {
                        actor.mask -= 256;
                        if (duration == 1 && (data & 0xff0000L) == 0xff0000L) {
                            actors.removeElementAt(index);
                            index--;
                            count--;
                        }
                    } else if ((actor.mask & 16) == 0) {
                        // Bits 20 and up index the next path step. An index past the end drops the
                        // path so it is searched again.
                        if (actor.path != null && actor.mask >>> 20 >= ((byte[]) actor.path).length) {
                            actor.path = null;
                            System.out.println("寻路错误:" + (actor.mask >>> 20) + "," + Long.toString(data, 16) + "," + actor.mask);
                        }

                        if (actor.path == null) {
                            actor.search();
                            if (actor.path == null) {
                                // When no path is found, the target row becomes 0xff and a wait of
                                // 200 + nextRandom(-100) ticks is set, so the actor is removed
                                // when that wait ends. The addition binds before the shift.
                                actor.route = actor.route & 0xffffL | 0xff0000L;
                                actor.mask = actor.mask & 0x7ff000ff | 200 + BattleScreen.nextRandom(-100) << 8;
                                continue;
                            }
                        }

                        byte step = ((byte[]) actor.path)[actor.mask >>> 20];
                        // Adds one to the step index in bits 20 and up.
                        actor.mask += 1048576;
                        // Route holds the current tile in its low 16 bits (row in the low byte,
                        // column in the next) and the target tile in bits 16-31. Only the low 16
                        // bits change here, and each byte wraps within 8 bits.
                        actor.route = data & ~0xffffL
                                | ((data >>> 8) + PathSearch.dx[step] << 8 & 0xff00L) + (data + PathSearch.dy[step] & 0xffL);
                        // Bits 5-7 keep the step direction, and bit 4 marks that the actor stepped
                        // this tick.
                        actor.mask = actor.mask & 0x7fffff1f | step << 5 | 16;
                    } else actor.mask &= 0x7fffffef;
                }
            }
        }


        if (animator.active >= -1) {
            finished = true;
            if (player.pendingMessage != null) {
                player.pendingCommands = null;
                Menu menu = new Menu((byte) 32, (short) 5680, player.pendingMessage);
                player.pendingMessage = null;
                menu.addItem("同意", null);
                menu.addItem("拒绝", null);
                menu.locked = true;
                if (player.menuType == 32) attach(menu, (byte) 0);
                else menu.show();
                activeMenu = null;
                return;
            }

            if (animator.active > 0) {
                if (player.pendingInvite != null) {
                    Menu menu = new Menu((byte) 32, (short) 5681, player.pendingInvite + "\n(加入新的队伍,将使你离开原有队伍)");
                    menu.extraCount = player.inviteId;
                    player.pendingInvite = null;

                    menu.addItem("同意", null);
                    menu.addItem("拒绝", null);
                    menu.locked = true;
                    menu.show();
                    return;
                }

                if (MapScene.wanderers != null) {
                    for (byte wanderer = 0; wanderer < 8; ++wanderer) {
                        short position = (short) (MapScene.wanderers[wanderer] & 65535);
                        byte rowDelta;
                        byte colDelta;
                        // A wanderer entry's low byte is its row and the next byte its column. A
                        // battle starts when it is within one tile on both axes and more than 25
                        // ticks have passed since lastTickTime.
                        if ((rowDelta = (byte) (player.row - (position & 255))) <= 1 && rowDelta >= -1
                                && (colDelta = (byte) (player.col - (position >>> 8))) <= 1 && colDelta >= -1
                                && FrameTicker.tick - lastTickTime > 25) {
                            // On one frame in eleven, spawnWanderers gets -1 instead of the index.
                            if ((FrameTicker.frameCount % 11) == 10) wanderer = -1;

                            imageLoader.spawnWanderers(wanderer);
                            new BattleScreen((byte) 0);
                            player.waitTicks = 0;
                            return;
                        }
                    }
                }
            }
        }

        // A move sets waitTicks to 2, so one update is skipped before input is read again. paint
        // uses the same counter for the scroll offset.
        if (player.waitTicks != 0)
            player.waitTicks--;

        if (player.waitTicks != 0)
            return;


        // Saved so that a blocked move can be rolled back below.
        prevCol = player.col;
        gameState = player.row;

        int keyCode;
        //noinspection SynchronizeOnNonFinalField
        synchronized (animator) {
            keyCode = animator.poll(lastInput, lastKeys);
        }
        // Any key cancels a queued script and restarts it from its first entry.
        if (keyCode != -1) {
            player.pendingCommands = null;
            player.scriptPos = 0;
            if (keyCode >= 0x40000000)
                keyCode = pathToTile(keyCode);
        }

        if (player.pendingCommands != null) {
            // Script entries 0-3 become the key codes whose moves set facing 0-3. Any other entry
            // leaves keyCode as it was but still uses up a step.
            switch (player.pendingCommands[player.scriptPos++]) {
                case 0:
                    keyCode = 6;
                    break;
                case 1:
                    keyCode = 2;
                    break;
                case 2:
                    keyCode = 1;
                    break;
                case 3:
                    keyCode = 5;
                    break;
                default:
                    break;
            }

            if (player.scriptPos >= player.pendingCommands.length) {
                player.pendingCommands = null;
                player.scriptPos = 0;
            }
        }

        // On tile 80, only codes below 8, the four moves, are handled.
        if (player.tileId == 80 && keyCode >= 8)
            return;

        if (keyCode != -1) {
            int moved = 1;
            switch (keyCode) {
                case 1:
                    player.row--;
                    player.facing = 2;
                    break;
                case 2:
                    player.col--;
                    player.facing = 1;
                    break;
                case 5:
                    player.col++;
                    player.facing = 3;
                    break;
                case 6:
                    player.row++;
                    player.facing = 0;
                    break;
                case 8:
                case 110:
                    if (player.tileId != 80) {
                        Menu menu = createMenu((byte) 32, (short) 8192, (byte) 0);
                        menu.hint = "主菜单";
                        menu.notifyListener = true;
                        menu.popupVisible = false;
                        menu.relayout();
                        attach(menu, (byte) 4);
                        menu.show();
                    }
                    return;

                case 1000: {
                    Menu menu = createMenu((byte) 18, (short) 6553, (byte) 25);
                    menu.show();
                    return;
                }

                // 1035 opens the same menu as 1042, but only when layer 1 is empty.
                case 1035:
                    if (Screen.layers[1] != null)
                        return;
                    // falls through
                case 1042: {
                    animator.clear();
                    Menu menu = createMenu((byte) 18, (short) 4608, (byte) 8);
                    // 1035 gives 2 and 1042 gives 3.
                    menu.selected = (byte) (keyCode / 1042 + 2);
                    attach(menu, (byte) 0);
                    return;
                }

                case 1049: {
                    Menu menu = createMenu((byte) 32, (short) 7697, (byte) 29);
                    menu.hint = "游戏帮助";
                    menu.show();
                    return;
                }

                case 1051:
                    animator.clear();
                    ((FrameTicker) player).flags = (short) ((player.flags >> 4 & 1) == 0 ? player.flags | 1 << 4 : player.flags & ~(1 << 4));
                    return;

                case 1055:
                    animator.clear();
                    ((FrameTicker) player).flags = (short) ((player.flags >>> 1 & 3) < 2 ? player.flags + (1 << 1) : player.flags & ~(3 << 1));
                    return;

                case 1057:
                    animator.clear();
                    new BattleScreen((byte) -2);
                    return;

                default:
                    moved = 0;
                    break;
            }

            if (moved != 0) {
                // The || short-circuits, so tileGrid is indexed only inside the map bounds. Tiles
                // with flag 64 block the move.
                if (player.col < 0 || player.col >= imageLoader.mapWidth ||
                        player.row < 0 || player.row >= imageLoader.mapHeight ||
                        (imageLoader.tiles[imageLoader.tileGrid[player.col][player.row]].flags & 64) != 0)
                    moved = 0;

                if (moved == 0) {
                    player.col = prevCol;
                    player.row = gameState;
                    return;
                }

                // For tileId 1664-1695, stepping onto tile 1 turns it into tile 2.
                if (player.tileId >= 1664 && player.tileId <= 1695 && imageLoader.tileGrid[player.col][player.row] == 1)
                    imageLoader.tileGrid[player.col][player.row] = 2;
                player.waitTicks = 2;
                imageLoader.updateTriggers();
            }
        }
    }

    /**
     * Scrolls the text held in character.path leftwards by 5 pixels per paint, inside a box above
     * the card at centerX. Once the text is past the box's left edge, character is cleared and
     * minValue returns to its -1000 sentinel.
     */
    private static void drawTooltip(Graphics g, short centerX) {
        String fullTip = (String) character.path;
        String tip = fullTip;
        short len = (short) fullTip.length();
        Image icon = null;
        // Integer division makes the box 70 pixels wide below screen width 220, and 100 from 220
        // to 439.
        short boxW = (short) (70 + screenWidth / 220 * 30);
        // setColor ignores the top byte, so the 0x22 has no effect.
        g.setColor(0x22CEEFA5);
        short boxX = (short) (centerX - 20 - screenWidth / 220 * 15);
        short iconX = (short) (centerX + 9);
        // -1000 means a new tip, which starts 3 pixels inside the box's right edge. This is
        // computed before boxX is clamped to the screen.
        if (minValue <= -1000)
            minValue = (short) (boxX + boxW - 3);
        if (boxX + boxW > screenWidth)
            boxX = (short) (screenWidth - boxW);
        g.fillRect(iconX, screenHeight - 31, 6, 2);
        g.fillRect(iconX + 2, screenHeight - 29, 2, 1);
        g.fillRect(boxX, screenHeight - 33 - barHeight, boxW, barHeight);
        for (byte j = 0; j < 2; ++j) {
            g.drawLine(boxX + 1, screenHeight - 33 - barHeight - 1 + (barHeight + 1) * j,
                    boxX + boxW - 2, screenHeight - 33 - barHeight - 1 + (barHeight + 1) * j);
            g.drawLine(boxX + 2, screenHeight - 33 - barHeight - 2 + (barHeight + 3) * j,
                    boxX + boxW - 3, screenHeight - 33 - barHeight - 2 + (barHeight + 3) * j);
        }
        g.setClip(boxX + 1, screenHeight - 33 - barHeight, boxW - 2, barHeight + 4);
        // a trailing " N" selects icon N
        byte iconIdx;
        // The text must be at least two characters long. Indexes 0-14 match the length of icons.
        if (tip.charAt(len - 2) == ' ' &&
                (iconIdx = (byte) (tip.charAt(len - 1) - '0')) >= 0 && iconIdx <= 14) {
            icon = icons[iconIdx];
            tip = tip.substring(0, len - 2);
        }
        Menu.drawOutlinedText(g, tip, minValue,
                screenHeight - 34 - barHeight, 0x2A2A2A, 0x77EEFF, (byte) 0);
        if (icon != null)
            g.drawImage(icon, minValue + font.stringWidth(tip),
                    screenHeight - 31 - barHeight + barHeight / 2, 6);
        minValue -= 5;
        g.setClip(0, 0, screenWidth, screenHeight);
        if (minValue + font.stringWidth(fullTip) < boxX || minValue <= -1000) {
            character = null;
            minValue = -1000;
        }
    }

    /**
     * Draws a 26x25 frame around buttonIcons[type]. When energyBarType is above 0, it adds two
     * bars energyWidth long, drawn 10 pixels higher for type 2. The bar fills divide by
     * celestialMax and applicationMax, and by expMax when expCur is positive, so these must then
     * be nonzero.
     */
    public static void drawCard(Graphics g, short x, short y, byte type, byte energyBarType, short energyWidth,
                                int celestialCur, int celestialMax, int applicationCur, int applicationMax,
                                int expCur, int expMax) {
        g.setColor(0x22CEEFA5);
        g.fillRect(x, y + 1, 26, 24);
        for (byte j = 0; j < 2; ++j)
            g.drawLine(x + 1, y + 25 * j, x + 24, y + 25 * j);
        g.setColor(0x496864);
        for (byte j = 0; j < 2; ++j) {
            g.drawLine(x + 2, y + 1 + 23 * j, x + 23, y + 1 + 23 * j);
            g.drawLine(x + 1 + 23 * j, y + 2, x + 1 + 23 * j, y + 23);
            g.drawRect(x + 2 + 21 * j, y + 2, 0, 0);
            g.drawRect(x + 2 + 21 * j, y + 23, 0, 0);
        }
        g.setColor(0xFBAF5C);
        g.fillRect(x + 3, y + 4, 20, 18);
        for (byte j = 0; j < 2; ++j)
            g.drawLine(x + 4, y + 3 + 19 * j, x + 21, y + 3 + 19 * j);


        g.drawImage(buttonIcons[type], x + 3, y + 3, 0);
        if (energyBarType > 0) {
            short offsetX = x;
            int height = 13;
            if (energyBarType == 2)
                height = 3;

            g.setColor(0x496864);

            g.drawLine(offsetX + 26 + energyWidth, y + height, offsetX + 26 + energyWidth, y + height + 10);

            byte j;
            for (j = 0; j < 2; ++j)
                g.drawLine(offsetX + 26, y + height + 6 * j, offsetX + 26 + energyWidth, y + height + 6 * j);
            g.drawLine(offsetX + 26 + energyWidth + 1, y + height, offsetX + 49 + energyWidth, y + height + 6);
            g.drawLine(offsetX + 49 + energyWidth - 1, y + height + 10, offsetX + 49 + energyWidth - 1, y + height + 5);

            // j is 2 here. At full, the exp fill spans energyWidth + 23: for example, energyWidth
            // 35, expCur 50 and expMax 100 give 29 pixels.
            if (expCur > 0) {
                g.drawLine(offsetX + 26, y + height + 6 * j + 1, offsetX + 26 + energyWidth + 23, y + height + 6 * j + 1);
                g.drawLine(offsetX + 26 + energyWidth + 23, y + height + 6 * j - 1, offsetX + 26 + energyWidth + 23, y + height + 6 * j + 1);
                g.setColor(0xF000F0);
                g.fillRect(offsetX + 26, y + height + 6 * j - 1, expCur * (energyWidth + 23) / expMax, 2);
            }
            g.setColor(0x22CEEFA5);

            g.drawLine(offsetX + 26 + energyWidth + 1, y + height, offsetX + 26 + energyWidth + 1, y + height + 10);

            for (byte k = 0; k < 3; ++k)
                g.drawLine(offsetX + 26, y + height + 6 * k - k / 2 - 1, offsetX + 26 + energyWidth + k / 2 * 23, y + height + 6 * k - k / 2 - 1);

            g.drawLine(offsetX + 26 + energyWidth + 1, y + height - 1, offsetX + 49 + energyWidth, y + height + 5);
            g.drawLine(offsetX + 49 + energyWidth, y + height + 10, offsetX + 49 + energyWidth, y + height + 5);

            // The number shown comes from player.celestialEnergy, not from celestialCur.
            String valueText = "" + player.celestialEnergy;
            Menu.drawOutlinedText(g, valueText, offsetX + 26 + energyWidth + 12, y + height - 4,
                    0x444444, 0xFBAF5C, (byte) 17);


            g.setColor(0xFF6644);

            g.fillRect(offsetX + 26, y + height + 1, celestialCur * energyWidth / celestialMax, 4);

            g.setColor(0x00DD66);

            g.fillRect(offsetX + 26, y + height + 7, applicationCur * energyWidth / applicationMax, 3);
        }
    }

    public final void paint(Graphics graphics) {
        // A state of 9 or more draws the map once more and then moves to 16, after which paint
        // returns at once.
        if (Menu.repaintState >= 16) return;

        FrameStrip.mode = 1;
        imageLoader.renderScene();
        // waitTicks / 2 is 1 only while waitTicks is 2 or 3, which shifts the view by half of
        // scrollDx/scrollDy.
        int offsetX = -imageLoader.tileWidth + (player.waitTicks / 2 * MapScene.scrollDx / 2);
        int offsetY = -imageLoader.tileHeight + (player.waitTicks / 2 * MapScene.scrollDy / 2);
        graphics.drawImage(MapScene.frontBuffer, offsetX, offsetY, 0);
        FrameStrip.mode = 2;
        imageLoader.drawTiles(graphics, player.col, player.row, (short) (lastGroupId + (player.waitTicks / 2 * MapScene.scrollDx / 2)),
                (short) (mapOffsetY + (player.waitTicks / 2 * MapScene.scrollDy / 2)), (short) 0, screenWidth, (short) 0, screenHeight);

        if (Menu.repaintState >= 9) {
            Menu.repaintState = 16;
            return;
        }

        // With flag bit 0 set, the cards are drawn only when dirty is set.
        if ((player.flags & 1) != 0)
            if (dirty == false) return;

        byte partySize = (byte) player.party.size();

        short cardSpacing = 35;
        // Four members on a narrow screen is checked first, so it wins over the width rules.
        if (partySize == 4 && screenWidth < 180)
            cardSpacing = 25;
        else if (screenWidth > 220)
            cardSpacing = 50;
        else if (screenWidth < 170)
            cardSpacing = 20;

        drawCard(graphics, (short) 2, (short) (screenHeight - 28), player.portraitIndex,
                (byte) 1, cardSpacing, BattleScreen.toGrayscale(player.expressionIds[0], 0), player.expressionWords[0], BattleScreen.toGrayscale(player.expressionIds[1], 0), player.expressionWords[1], 0, 0);

        if (partySize > 1 && screenWidth > 170) {
            // For example, width 176 with three members gives slotStep 28 + 0 + 4 = 32 and startX
            // 176 - 64 + 16 + 0 = 128. Cards then go leftwards from startX.
            short slotStep = (short) (28 + screenWidth / 220 * 6 + partySize % 2 * 4);

            short startX = (short) (screenWidth - slotStep * (5 - partySize) + partySize % 2 * 16 + (4 - partySize) / 2 * 24);
            byte slot = 0;
            for (byte member = 0; member < partySize; ++member) {
                int memberId;
                // The active member is skipped, and slot advances only for drawn cards, so no gaps
                // are left.
                if ((memberId = ((PathSearch) player.party.elementAt(member)).id) != player.activeId) {

                    // The low byte of the member's route picks the icon. Bar type 0 means no bars,
                    // so the zero maximums are never divided by.
                    drawCard(graphics, (short) (startX - slotStep * slot), (short) (screenHeight - 28),
                            (byte) ((PathSearch) player.party.elementAt(member)).route, (byte) 0, (short) 0, 0, 0, 0, 0, 0, 0);

                    if (character != null && ((PathSearch) player.party.elementAt(member)).id == character.id)
                        drawTooltip(graphics, (short) (startX - slotStep * slot));
                    slot++;
                }
            }
        }
    }

}
