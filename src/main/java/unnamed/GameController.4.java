package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Dispatches every menu selection, submenu fill and message-box confirmation by the source's
 * dataId. Several statics carry state from one step of a flow to the next: coins, lock, itemLists,
 * isLoading. coins in particular means something different in each flow: page state, recipient id,
 * bag index, or server and network choice.
 */
public final class GameController extends Screen implements CommandListener, ItemStateListener {

    public static boolean freeVersion = true;
    public static String[] serverNames = {"东方之珠", "西域情缘"};
    public short clientVersion = 21;
    public static GameMidlet midlet;
    public static Display display;
    public static FrameTicker player = new FrameTicker();
    public static short storedValue;
    public static short storedCount;
    public static short storedIndex;
    public static byte gridSize = 10;
    public static KeyRepeatBuffer keyBuffer = new KeyRepeatBuffer((byte) 3);
    public static MapScene imageLoader = new MapScene();
    public static DataOutputStream dataOut = new DataOutputStream(((GameController) null).byteBuffer);
    public static Vector actors = new Vector();
    public static Menu activeMenu;
    /**
     * Used as the maximum size of the message TextField in the 4608 compose form.
     */
    public byte maxMessageLength = 40;
    public static String[] attributeNames = {"根骨", "灵性", "杀气", "耐力", "敏捷", "剩余"};
    public static Vector[] itemLists = new Vector[2];
    public static String effectText;
    public static int celestialEnergy;
    public static int coins;
    public static String inputText;
    public static Object lock;
    public static Form currentForm;
    public static boolean isLoading;
    public static boolean allowNoItem;

    /**
     * mode below 3 acts on a selection in a Menu. Modes 3 to 15 build the submenu for the source's
     * current row and link it through subMenu and sibling. Modes 16 to 31 handle a MessageBox.
     * Requests that wait for a reply set msg to "x" and waiting to true, and both go to
     * setPlayerName after the try block.
     */
    public final void attach(Screen screen, byte mode) {
        Menu menu = null;
        String msg = null;
        boolean waiting = false;
        Form form = null;
        Vector list = null;
        // Any exception, including a bad cast or a missing element, is only printed. msg and form
        // set before the throw are still applied below.
        try {
            if (mode < 3) {
                Menu source = (Menu) screen;
                MenuItem menuItem = (MenuItem) source.items.elementAt(source.selected);
                // "break handled" skips the rest of the chain but still reaches the shared display
                // step, so a menu assigned before the break is shown.
                handled: {
                    if (source.dataId == 6553) {
                        switch (source.selected) {
                            case 0:
                                // Row 0 of the root menu queues key 8 in the key buffer instead of
                                // opening a menu.
                                keyBuffer.active = 1;
                                keyBuffer.cachedKey = 8;
                                break;
                            case 1:
                            case 2: {
                                // Rows 1 and 2 reuse the 4608 handler with row 2 or 3 preselected:
                                // 2 opens the message form, 3 opens the message view. The method
                                // returns at once, so the root menu is not re-shown.
                                Menu compose = createMenu((byte) 18, (short) 4608, (byte) 8);
                                compose.selected = (byte) (source.selected + 1);
                                attach(compose, (byte) 0);
                                return;
                            }
                            case 3:
                                // cycles the two-bit option stored in bits 1-2
                                if ((player.optionBits >>> 1 & 3) < 2) {
                                    player.optionBits = (short) (player.optionBits + 2);
                                } else {
                                    // 0xfff9 clears bits 1 and 2, so the value steps 0, 1, 2 and
                                    // then back to 0.
                                    player.optionBits = (short) (player.optionBits & 0xfff9);
                                }
                                menu = source;
                                break;
                            case 4:
                                new BattleScreen((byte) -2);
                                return;
                            case 5:
                                menu = createMenu((byte) 32, (short) 7697, (byte) 29);
                                menu.hint = "游戏帮助";
                                break;
                            default:
                                break;
                        }
                    } else if (source.dataId == 7728) {
                        if (source.selected == 0 && source.items.size() > 1) {
                            // Whichever row is chosen, the MIDlet ends after any platform request.
                            midlet.platformRequest("www.gameportal.example/wap/lyt/index.php?action=interfixdown&do=khd&sid=YOUR_SID");
                        } else if (source.selected == 1 && source.items.size() > 1) {
                            midlet.platformRequest("http://g.3g.qq.com/g/s?sid=YOUR_SID&aid=g_at_hdZoneIndex&cid=hdZone");
                        }
                        midlet.notifyDestroyed();
                    } else if (source.dataId == 7680) {
                        int choice = source.selected;
                        // With freeVersion set, row 3 acts as row 4, so row 3 exits instead of
                        // opening the password form.
                        if (freeVersion && choice == 3) {
                            choice++;
                        }
                        switch (choice) {
                            case 0: {
                                menu = new Menu((byte) 18, (short) 7424, null);
                                for (byte idx = 0; idx < imageLoader.variableStrings.length; idx++) {
                                    // Variables equal to 10 are left out. An entry without a
                                    // string is listed only when its variable is 0; its title is
                                    // then read from its script.
                                    if (imageLoader.variableStrings[idx] != null && imageLoader.variables[idx] != 10) {
                                        short mark = imageLoader.variables[idx];
                                        String label = imageLoader.variableStrings[idx];
                                        if (mark > 1) {
                                            // mark must be 2 to 4 here: 2 prefixes '！', 3 prefixes
                                            // '？', 4 prefixes a space.
                                            label = new StringBuffer().append("！？ ".charAt(mark - 2)).append(label).toString();
                                        }
                                        // The row keeps idx + 1. The 7424 handler matches this
                                        // value against tileId.
                                        menu.addItem(label, null).data = new Integer(idx + 1);
                                    } else if (imageLoader.variables[idx] == 0) {
                                        // The first byte of the script record is skipped before
                                        // the title is read as UTF.
                                        ByteArrayInputStream stream = new ByteArrayInputStream(imageLoader.scripts[idx + 1][0], 1, imageLoader.scripts[idx + 1][0].length - 1);
                                        menu.addItem(new DataInputStream(stream).readUTF(), null).data = new Integer(idx + 1);
                                    }
                                }
                                break;
                            }
                            case 1:
                                menu = createMenu((byte) 32, (short) 7697, (byte) 29);
                                menu.hint = "游戏帮助";
                                break;
                            case 2: {
                                menu = createMenu((byte) 16, (short) 7696, (byte) 20);
                                // Maps rows to option bits. Rows 0 and 1 use bits 0 and 1, and
                                // rows 2 to 5 use bits 3 to 6. Row 5 is moved on to bit 7 and gets
                                // reversed labels. Bit 1 starts the two-bit field in bits 1-2, and
                                // bit 5 starts the speed field in bits 5-6.
                                for (byte row = 0; row < 6; row++) {
                                    byte bit = row;
                                    if (row >= 2) {
                                        bit++;
                                    }
                                    int offset;
                                    String choices;
                                    if (bit != 1 && bit != 5) {
                                        choices = "打开关闭";
                                        if (bit == 6) {
                                            bit++;
                                            choices = "关闭打开";
                                        }
                                        // Each label is two characters, so the field value times 2
                                        // is the substring start. For example, speed 2 gives
                                        // offset 4, which is "快速".
                                        offset = (byte) ((player.optionBits >> bit & 1) * 2);
                                    } else if (bit == 5) {
                                        offset = (byte) ((player.optionBits >> bit & 3) * 2);
                                        choices = "普通慢速快速";
                                    } else {
                                        offset = (byte) ((player.optionBits >> 1 & 3) * 2);
                                        choices = "打开半开关闭";
                                    }
                                    MenuItem option = (MenuItem) menu.items.elementAt(row);
                                    option.texts[0] = new StringBuffer().append(option.texts[0]).append(":").append(choices.substring(offset, offset + 2)).toString();
                                }
                                break;
                            }
                            case 3:
                                form = createForm("修改密码", (byte) 54);
                                form.append(new TextField("旧密码", null, 12, 65536));
                                form.append(new TextField("新密码", null, 12, 65536));
                                form.append(new TextField("确认新密码", null, 12, 65536));
                                break;
                            case 4:
                                midlet.notifyDestroyed();
                                break;
                            default:
                                break;
                        }
                    } else if (source.dataId == 7698) {
                        if (source.selected == 1) {
                            // Builds the main menu, preselects row 1 and fills that row's submenu
                            // through the mode 4 path before showing it.
                            source = createMenu((byte) 32, (short) 8192, (byte) 0);
                            source.hint = "主菜单";
                            source.notifyListener = true;
                            source.popupVisible = false;
                            source.relayout();
                            source.selected = 1;
                            attach(source, (byte) 4);
                            source.show();
                        }
                    } else if (source.dataId == 7696) {
                        // Uses the same row-to-bit mapping as case 2 of 7680. Rows 2 and up skip
                        // bit 2, which belongs to the two-bit field in bits 1-2.
                        byte bit = source.selected;
                        if (bit >= 2) {
                            bit++;
                        }
                        // The "返回" row returns to the parent menu. The switch below keeps that
                        // only when the row maps to bit 7.
                        if (menuItem.texts[0].equals("返回")) {
                            menu = source.parent;
                        } else {
                            String choices;
                            int offset;
                            if (bit != 1 && bit != 5) {
                                if (bit == 6) {
                                    bit++;
                                }
                                byte mask = (byte) (1 << bit);
                                player.optionBits = (short) (player.optionBits & ~mask | ~player.optionBits & mask);
                                offset = (byte) ((player.optionBits >> bit & 1) * 2);
                                choices = "打开关闭";
                                if (bit == 7) {
                                    choices = "关闭打开";
                                    // Stepping back to 6 keeps row 5 out of case 7 below. Only row
                                    // 6, which maps straight to bit 7, reaches that case and keeps
                                    // menu as the parent.
                                    bit--;
                                }
                            } else if (bit == 5) {
                                // cycles the speed setting stored in bits 5-6
                                if ((player.optionBits >>> 5 & 3) < 2) {
                                    player.optionBits = (short) (player.optionBits + 32);
                                } else {
                                    player.optionBits = (short) (player.optionBits & 0xff9f);
                                }
                                byte speed = (byte) (player.optionBits >> 5 & 3);
                                // The speed field sets gridSize to 10, 6 or 15. Speed 1 gives (0 *
                                // 5) - (1 * 4) = -4, and speed 2 gives (1 * 5) - 0 = 5.
                                gridSize = 10;
                                if (speed > 0) {
                                    // This reuses bit, so the speed row always falls to the
                                    // default case of the switch below.
                                    bit = (byte) ((1 - speed % 2) * 5 - speed % 2 * 4);
                                    gridSize += bit;
                                }
                                choices = "普通慢速快速";
                                offset = speed * 2;
                            } else {
                                if ((player.optionBits >>> 1 & 3) < 2) {
                                    player.optionBits = (short) (player.optionBits + 2);
                                } else {
                                    player.optionBits = (short) (player.optionBits & 0xfff9);
                                }
                                offset = (byte) ((player.optionBits >> 1 & 3) * 2);
                                choices = "打开半开关闭";
                            }
                            String text = menuItem.texts[0];
                            // Replaces the last two characters. This relies on the two-character
                            // suffix appended when the settings menu was built.
                            menuItem.texts[0] = new StringBuffer().append(text.substring(0, text.length() - 2)).append(choices.substring(offset, offset + 2)).toString();
                        }
                        switch (bit) {
                            case 3:
                                menu = source;
                                break;
                            case 7:
                                break;
                            default:
                                menu = source;
                                break;
                        }
                    } else if (source.dataId == 7424) {
                        // Routes to the first tile, scanning column by column, whose tileId equals
                        // the chosen row's value. If none matches, nothing is shown.
                        PathSearch search = new PathSearch(null);
                        int target = ((Integer) menuItem.data).intValue();
                        for (byte x = 0; x < imageLoader.mapWidth; x++) {
                            for (byte y = 0; y < imageLoader.mapHeight; y++) {
                                if (imageLoader.tiles[imageLoader.tileGrid[x][y]].tileId == target) {
                                    // Packs x, y + 1, rankCode and rankSub one byte each, high to
                                    // low. For example, x 3, y 4, rankCode 2 and rankSub 7 give
                                    // 0x03050207.
                                    search.route = (x << 24) + (y + 1 << 16) + (player.rankCode << 8) + player.rankSub;
                                    search.search();
                                    player.routeIndex = 0;
                                    player.routeBytes = (byte[]) search.payload;
                                    // Returns without msg or menu; the new route is left in
                                    // player.routeBytes from index 0.
                                    return;
                                }
                            }
                        }
                    } else if (source.dataId == 7936) {
                        switch (source.selected) {
                            case 0:
                                menu = new Menu((byte) 32, (short) 0, null);
                                menu.addItem("确定", player.describeBasic());
                                menu.hint = "基本属性";
                                break;
                            case 1:
                                menu = new Menu((byte) 32, (short) 0, null);
                                menu.addItem("确定", BattleScreen.describeStats());
                                menu.hint = "战斗属性";
                                break;
                            case 2: {
                                menu = new Menu((byte) 32, (short) 7938, null);
                                int usedSlots = 0;
                                for (byte idx = 0; idx < player.skills.length; idx++) {
                                    Equipment skill = player.skills[idx];
                                    menu.addItem(skill.name, new StringBuffer().append(skill.name).append("(").append(skill.description).toString());
                                    // The low four bits of each skill's layout are the slots it
                                    // uses, out of 10. Skills using 2, 3 and 1 slots show 4
                                    // remaining.
                                    usedSlots += player.skills[idx].layout & 0xf;
                                }
                                menu.addItem("返回", new StringBuffer().append("剩余技能格：").append(10 - usedSlots).toString());
                                menu.hint = "已学技能";
                                break;
                            }
                            case 3:
                                msg = "x";
                                waiting = true;
                                dataOut.writeByte(40);
                                sendPacket();
                                break;
                            case 4: {
                                menu = new Menu((byte) 18, (short) 7937, null);
                                menu.selectable = true;
                                short[] points = new short[6];
                                // A copy of the six attribute values goes into lock. Index 5 is
                                // the unspent points, and the 7937 handler edits only this copy
                                // until it is confirmed.
                                System.arraycopy(player.attrs, 0, points, 0, 6);
                                lock = points;
                                for (byte idx = 0; idx < 6; idx++) {
                                    menu.addItem(new StringBuffer().append(attributeNames[idx]).append(":").append(((short[]) lock)[idx]).toString(), null);
                                }
                                // Attribute rows are 0 to 5, "确定" is row 6 and "取消" is row 7. The
                                // 7937 handler depends on these positions.
                                menu.addItem("确定", null);
                                menu.addItem("取消", null);
                                break;
                            }
                            case 5: {
                                menu = new Menu((byte) 32, (short) 0, null);
                                menu.hint = "任务记录";
                                String questLog = "";
                                // Lists from the last element to the first.
                                for (byte idx = (byte) (player.quests.size() - 1); idx >= 0; idx--) {
                                    PathSearch quest = (PathSearch) player.quests.elementAt(idx);
                                    questLog = new StringBuffer().append(questLog).append(" ★").append(quest.name).append("\n").toString();
                                }
                                menu.addItem("确定", questLog);
                                break;
                            }
                            case 6:
                                msg = "x";
                                waiting = true;
                                dataOut.writeByte(34);
                                sendPacket();
                                break;
                            default:
                                break;
                        }
                    } else if (source.dataId == 7938) {
                        // The last row returns to the parent menu; any other row re-shows this
                        // list.
                        menu = source.selected == source.items.size() - 1 ? source.parent : source;
                    } else if (source.dataId == 7937) {
                        // Needs lock to hold the array set by case 4 of 7936. Row 5 itself cannot
                        // receive points.
                        if (((short[]) lock)[5] > 0 && source.selected < 5) {
                            // moves one point from "remaining" to the chosen attribute
                            for (byte step = 0; step < 2; step++) {
                                // Step 0 edits the chosen row and step 1 edits row 5. For example,
                                // "杀气:3" becomes "杀气:4" and "剩余:5" becomes "剩余:4".
                                MenuItem row = (MenuItem) source.items.elementAt((1 - step) * source.selected + step * 5);
                                String text = row.texts[0];
                                byte valueStart = (byte) (text.indexOf(":") + 1);
                                row.texts[0] = new StringBuffer().append(text.substring(0, valueStart)).append(Integer.parseInt(text.substring(valueStart)) + 1 - step * 2).toString();
                            }
                            ((short[]) lock)[source.selected]++;
                            ((short[]) lock)[5]--;
                        } else if (source.selected == 6) {
                            msg = "x";
                            waiting = true;
                            dataOut.writeByte(20);
                            for (byte idx = 0; idx < 6; idx++) {
                                // Request 20 carries all six values, with the unspent count last.
                                dataOut.writeShort(((short[]) lock)[idx]);
                            }
                            sendPacket();
                            menu = source.parent;
                        } else if (source.selected == 7) {
                            lock = null;
                            menu = source.parent;
                        }
                        // Any other row, or a row that changed nothing, re-shows this menu.
                        if (menu == null) {
                            menu = source;
                        }
                    } else if (source.dataId == 4608) {
                        switch (source.selected) {
                            case 0:
                                menu = createMenu((byte) 18, (short) 4611, (byte) 13);
                                break;
                            case 1:
                                menu = createMenu((byte) 18, (short) 4612, (byte) 15);
                                break;
                            case 2:
                                form = createForm("发送消息(40字内)", (byte) 50);
                                form.append(new TextField("说明:发送四方消息每天的前5条免费,超出后每条花费4天元;发送其它消息全部免费", null, maxMessageLength, 0));
                                form.append(new ChoiceGroup("", 2, Screen.menuLabels[22], null));
                                // coins starts at 0 for this form. lock holds the recipient that a
                                // contact, player menu or message entry put in target.
                                coins = 0;
                                lock = source.target;
                                currentForm = form;
                                break;
                            case 3:
                                menu = createMenu((byte) 32, (short) 4610, (byte) 9);
                                menu.hint = "查看消息";
                                menu.notifyListener = true;
                                menu.popupVisible = false;
                                menu.relayout();
                                menu.selectable = true;
                                // Fills the submenu for the preselected row through the mode 4
                                // path. activeMenu tracks the open view until row 6 of 4610 closes
                                // it.
                                attach(menu, (byte) 4);
                                activeMenu = menu;
                                break;
                            default:
                                break;
                        }
                    } else if (source.dataId == 4610) {
                        if (source.selected == 6) {
                            activeMenu = null;
                            source.hide();
                        }
                    } else if (source.dataId == 4611) {
                        // Rows map to action ids from 32 upward.
                        MapScene.actionId = (short) (32 + source.selected);
                    } else if (source.dataId == 4612) {
                        menu = createMenu((byte) 18, (short) 4613, (byte) 16);
                    } else if (source.dataId == 4613) {
                        if (source.selected == 0) {
                            msg = "x";
                            waiting = true;
                            dataOut.writeByte(25);
                            // Sends the row chosen in the parent menu.
                            dataOut.writeInt(source.parent.selected);
                            sendPacket();
                        } else {
                            int cost = 10;
                            if (freeVersion) {
                                cost = 40;
                            }
                            form = createForm("留言(30字内)", (byte) 58);
                            form.append(new TextField(new StringBuffer().append("提示:每发布一条留言需要花费").append(cost).append("天元").toString(), null, 30, 0));
                            // coins keeps the parent's row for form 58.
                            coins = source.parent.selected;
                        }
                    } else if (source.dataId == 4614) {
                        menu = source;
                        switch (source.selected) {
                            case 0:
                                // coins holds the page count in bits 16 and up, and the current
                                // page in bits 8-15. Row 0 moves forward and stops at the last
                                // page.
                                if ((coins >> 8 & 0xff) >= (coins >> 16) - 1) {
                                    msg = "已到达最后一页";
                                }
                                break;
                            case 1:
                                break;
                            case 2: {
                                // Row 2 lists every page and preselects the current one. It breaks
                                // out early so no request is sent.
                                byte pages = (byte) (coins >> 16);
                                if (pages > 0) {
                                    menu = new Menu((byte) 18, (short) 4615, null);
                                    for (byte page = 0; page < pages; page++) {
                                        menu.addItem(new StringBuffer().append("第").append(page + 1).append("页").toString(), null);
                                    }
                                    menu.selectItem((byte) (coins >> 8 & 0xff));
                                }
                                break handled;
                            }
                            default:
                                menu = null;
                                break handled;
                        }
                        // Row 1 moves back and stops at page 0.
                        if ((coins & 0xff00) == 0 && source.selected == 1) {
                            msg = "已到达第一页";
                        }
                        if (msg == null) {
                            msg = "x";
                            waiting = true;
                            dataOut.writeByte(25);
                            // Row 0 adds 256 and row 1 subtracts 256. For example, 3 pages on page
                            // 1 is 0x030100, which becomes 0x030200 after row 0.
                            dataOut.writeInt(coins + ((1 - source.selected) * 2 - 1) * 256);
                            sendPacket();
                        }
                    } else if (source.dataId == 4615) {
                        msg = "x";
                        waiting = true;
                        dataOut.writeByte(25);
                        // Keeps the page count and low byte and puts the chosen page in bits 8-15.
                        // For example, 0x030200 with page 0 becomes 0x030000.
                        dataOut.writeInt((coins & 0xff00ff) + source.selected * 256);
                        sendPacket();
                    } else if (source.dataId == 4624) {
                        Menu compose = createMenu((byte) 18, (short) 4608, (byte) 8);
                        // Opens the message form addressed to this contact; the form's handler
                        // reads the recipient from lock.
                        compose.target = menuItem.data;
                        compose.selected = 2;
                        attach(compose, (byte) 0);
                    } else if (source.dataId == 4625) {
                        // The last row is "设置快速发言", added after the five channels when the 4610
                        // submenu is filled.
                        if (source.selected == source.items.size() - 1) {
                            menu = new Menu((byte) 16, (short) 4627, null);
                            for (byte idx = 0; idx < 8; idx++) {
                                menu.addItem(player.quickPhrases[idx], null);
                            }
                        } else {
                            menu = createMenu((byte) 18, (short) 4626, (byte) 18);
                            menu.hint = new StringBuffer().append(player.channelNames[source.selected]).append("频道").toString();
                            // Each channel has a two-bit setting in channelBits, at bit position
                            // channel * 2.
                            menu.selectItem((byte) (player.channelBits >>> source.selected * 2 & 3));
                        }
                    } else if (source.dataId == 4626) {
                        byte shift = (byte) (source.parent.selected * 2);
                        // For example, channel 2 with choice 3 sets bits 4-5 to 3 and leaves the
                        // other channels as they are.
                        player.channelBits = player.channelBits & ~(3 << shift) | source.selected << shift;
                    } else if (source.dataId == 4627) {
                        form = createForm("设置快速发言(20字内)", (byte) 59);
                        form.append(new TextField(null, menuItem.label, 20, 0));
                        // coins keeps the phrase index for form 59.
                        coins = source.selected;
                    } else if (source.dataId == 5376) {
                        switch (source.selected) {
                            case 0:
                                // Row 0 takes the recruits list, so the check below applies only
                                // to row 1, which is the team.
                                list = player.recruits;
                                // falls through
                            case 1:
                                // A team of one member is not listed, and the menu is re-shown.
                                if (list == null && (list = player.teamMembers).size() <= 1) {
                                    menu = source;
                                    break handled;
                                }
                                break;
                            case 2:
                                menu = createMenu((byte) 18, (short) 5392, (byte) 23);
                                break handled;
                            case 3:
                                form = createForm("查找玩家", (byte) 52);
                                form.append(new TextField("玩家ID", null, 8, 2));
                                break handled;
                            case 4:
                                break;
                            case 5:
                                menu = createMenu((byte) 18, (short) 5408, (byte) 28);
                                break handled;
                            case 6:
                                msg = "x";
                                waiting = true;
                                dataOut.writeByte(17);
                                sendPacket();
                                break handled;
                            default:
                                break handled;
                        }
                        // Row 4 lists the actors vector.
                        if (list == null) {
                            list = actors;
                        }
                        // The list menu id is 5632 plus the row, so the team list is 5633. The
                        // 5632-5637 handler relies on this.
                        menu = new Menu((byte) 16, (short) (5632 + source.selected), null);
                        for (byte idx = 0; idx < list.size(); idx++) {
                            PathSearch actor = (PathSearch) list.elementAt(idx);
                            // The player's own entry is never listed.
                            if (actor.id != player.playerId) {
                                MenuItem row = menu.addItem(new StringBuffer().append(actor.name).append("(").append(actor.id).append(")").toString(), null);
                                // Inside location codes 1664 to 1695 (low 12 bits), style marks
                                // actors whose level differs from the player's guildId. Elsewhere,
                                // style is the low bit of count.
                                if ((player.locationCode & 0xfff) >= 1664 && (player.locationCode & 0xfff) <= 1695) {
                                    if (actor.level != player.guildId) {
                                        row.style = 1;
                                    } else {
                                        row.style = 0;
                                    }
                                } else {
                                    row.style = (byte) (actor.count & 1);
                                }
                                row.data = actor;
                            }
                        }
                        if (list == player.teamMembers) {
                            menu.addItem("退出队伍", null);
                        }
                    } else if (source.dataId == 5408) {
                        switch (source.selected) {
                            case 0:
                            case 1:
                                coins = source.selected;
                                // coins 0 gives "收徒" and coins 1 gives "拜师". coins is kept for
                                // form 63.
                                form = createForm("收徒拜师".substring(coins * 2, coins * 2 + 2), (byte) 63);
                                form.append(new TextField("请输入对方ID", null, 8, 2));
                                break;
                            case 2:
                                msg = "x";
                                waiting = true;
                                dataOut.writeByte(48);
                                sendPacket();
                                break;
                            case 3:
                                menu = new Menu((byte) 18, (short) 5409, null);
                                menu.addItem("取消", null);
                                menu.addItem("确定", null);
                                break;
                            default:
                                break;
                        }
                    } else if (source.dataId == 5409) {
                        if (source.selected == 1) {
                            msg = "x";
                            waiting = true;
                            dataOut.writeByte(47);
                            sendPacket();
                        } else {
                            menu = source.parent;
                        }
                    } else if (source.dataId == 5392) {
                        switch (source.selected) {
                            case 0:
                                // guildId below 1000 is read as having no guild.
                                if (player.guildId < 1000) {
                                    msg = "你还没有加入任何帮派";
                                    break;
                                }
                                MapScene.actionId = 20;
                                break;
                            default:
                                break;
                        }
                    } else if (source.dataId >= 5632 && source.dataId <= 5637) {
                        // This is the "退出队伍" row of the team list. The leave request is sent only
                        // when the team has more members than the player.
                        if (source.dataId == 5633 && source.selected == source.items.size() - 1) {
                            if (player.teamMembers.size() > 1) {
                                dataOut.writeByte(102);
                                sendPacket();
                            }
                            msg = "操作成功";
                        } else {
                            PathSearch teamAction = (PathSearch) menuItem.data;
                            // Bit 15 is dropped. Values of 4096 and up mark pending requests, and
                            // only 4096 and 4097 get accept and refuse rows.
                            int requestKind = teamAction.count & 0x7fff;
                            if (requestKind >= 4096) {
                                menu = new Menu((byte) 18, (short) 5696, null);
                                switch (requestKind) {
                                    case 4096:
                                    case 4097:
                                        menu.addItem("同意", null);
                                        menu.addItem("拒绝", null);
                                        break;
                                    default:
                                        break;
                                }
                            } else if (teamAction.id > 100 && teamAction.id != player.playerId) {
                                menu = createMenu((byte) 18, (short) 5648, (byte) 7);
                                byte friendCount = (byte) player.recruits.size();
                                for (byte idx = 0; idx < friendCount; idx++) {
                                    if (teamAction.id == ((PathSearch) player.recruits.elementAt(idx)).id) {
                                        ((MenuItem) menu.items.elementAt(5)).texts[0] = "断交";
                                        break;
                                    }
                                }
                                // The first team member is the leader. Only the leader gets "踢出"
                                // on row 7, and only for members of the team.
                                if (player.teamMembers.size() > 0 && ((PathSearch) player.teamMembers.firstElement()).id == player.playerId) {
                                    byte memberCount = (byte) player.teamMembers.size();
                                    for (byte idx = 0; idx < memberCount; idx++) {
                                        if (teamAction.id == ((PathSearch) player.teamMembers.elementAt(idx)).id) {
                                            ((MenuItem) menu.items.elementAt(7)).texts[0] = "踢出";
                                            break;
                                        }
                                    }
                                }
                            }
                            if (menu != null) {
                                // The 5648 and 5696 handlers read their target from here.
                                menu.target = menuItem.data;
                            }
                        }
                    } else if (source.dataId == 5712) {
                        if (source.items.size() >= 3 && source.selected == 1) {
                            Vector partners = (Vector) source.target;
                            menu = new Menu((byte) 16, (short) 5634, null);
                            for (byte idx = 0; idx < partners.size(); idx++) {
                                PathSearch partner = (PathSearch) partners.elementAt(idx);
                                menu.addItem(new StringBuffer().append(partner.name).append("(").append(partner.id).append(") [").append(partner.route).append("]").toString(), null).data = partner;
                            }
                        }
                    } else if (source.dataId == 5696) {
                        PathSearch partnerTarget = (PathSearch) source.target;
                        byte choice = source.selected;
                        msg = "x";
                        waiting = true;
                        dataOut.writeByte(65);
                        // For example, count 4096 writes 0x10005050. The long puts the accept or
                        // refuse row at bit 28 over the id.
                        dataOut.writeInt(partnerTarget.count << 16 | 0x5050);
                        dataOut.writeLong(choice << 28 | partnerTarget.id);
                        sendPacket();
                        // With count 0 and id 17, this entry opens no menu when chosen again: it
                        // is neither a request nor an id above 100.
                        partnerTarget.count = 0;
                        partnerTarget.id = 17;
                    } else if (source.dataId == 5728) {
                        // The last row sends nothing.
                        if (source.selected < source.items.size() - 1) {
                            msg = "x";
                            waiting = true;
                            dataOut.writeByte(35);
                            dataOut.writeInt(menuItem.index);
                            sendPacket();
                        }
                    } else if (source.dataId == 5648) {
                        PathSearch searchTarget = (PathSearch) source.target;
                        switch (source.selected) {
                            case 0: {
                                Menu compose = createMenu((byte) 18, (short) 4608, (byte) 8);
                                compose.target = source.target;
                                compose.selected = 2;
                                attach(compose, (byte) 0);
                                menu = null;
                                break;
                            }
                            case 1:
                            case 2:
                            case 5:
                                msg = "x";
                                waiting = true;
                                // The row number itself is the request code for rows 1, 2, 3 and
                                // 5, followed by the target id.
                                dataOut.writeByte(source.selected);
                                dataOut.writeInt(searchTarget.id);
                                sendPacket();
                                break;
                            case 3:
                                // When bit value 2 of mapId is set, row 3 is refused with a
                                // message and no request is sent.
                                if ((imageLoader.mapId & 2) != 0) {
                                    msg = "安全区内,无法偷袭";
                                    break;
                                }
                                msg = "x";
                                waiting = true;
                                dataOut.writeByte(source.selected);
                                dataOut.writeInt(searchTarget.id);
                                sendPacket();
                                break;
                            case 4: {
                                if (player.counts == null) {
                                    // Created once per trade. Entries below fixedSlots are 0 or 1
                                    // flags for equipment slots; later entries are quantities for
                                    // bag items at index minus fixedSlots.
                                    player.counts = new int[FrameTicker.fixedSlots + player.bag.size()];
                                }
                                String inventoryLines = new StringBuffer().append("货单:\n金铢:").append(player.tradeGold).toString();
                                if (player.tianYuan > 0) {
                                    inventoryLines = new StringBuffer().append(inventoryLines).append("\n天元:").append(player.tianYuan).toString();
                                }
                                for (byte idx = 0; idx < player.counts.length; idx++) {
                                    int amount = player.counts[idx];
                                    if (amount > 0) {
                                        Equipment inventoryItem;
                                        StringBuffer lineBuilder;
                                        if (idx < FrameTicker.fixedSlots) {
                                            inventoryItem = player.equipSlots[idx];
                                            lineBuilder = new StringBuffer().append(inventoryLines).append("\n\n").append(inventoryItem.name);
                                        } else {
                                            inventoryItem = (Equipment) player.bag.elementAt(idx - FrameTicker.fixedSlots);
                                            lineBuilder = new StringBuffer().append(inventoryLines).append("\n\n").append(inventoryItem.name).append("x").append(amount);
                                        }
                                        inventoryLines = lineBuilder.append(":").append(inventoryItem.description).toString();
                                    }
                                }
                                menu = createMenu((byte) 18, (short) 6144, (byte) 10);
                                // extraCount carries the partner id to the 6163 confirm. A trade
                                // opened without a target (from 5680) instead keeps the partner's
                                // order text in row 1.
                                if (searchTarget != null) {
                                    menu.extraCount = searchTarget.id;
                                } else {
                                    ((MenuItem) menu.items.elementAt(1)).detail = source.title;
                                }
                                ((MenuItem) menu.items.firstElement()).detail = inventoryLines;
                                menu.selectable = true;
                                // Stays true until the trade is finished or cancelled in 6163.
                                isLoading = true;
                                break;
                            }
                            case 6:
                                menu = new Menu((byte) 32, (short) 5664, null);
                                menu.addItem("赠送", new StringBuffer().append("千里送鹅毛,礼轻情意重。不同的礼物代表不同的意义。你想送点什么给").append(searchTarget.name).append("呢? \n(赠送礼物可是会增加对方的魅力值的哦)").toString());
                                menu.addItem("收徒", new StringBuffer().append("收 ").append(searchTarget.name).append(" 为徒!").toString());
                                menu.addItem("拜师", new StringBuffer().append("拜 ").append(searchTarget.name).append(" 为师!").toString());
                                menu.hint = "勾兑";
                                // coins keeps the target id for the 5664 gift menu, which sends it
                                // as decimal text.
                                coins = searchTarget.id;
                                break;
                            case 7:
                                // Only a team member who is not the leader is stopped. A player
                                // without a team may invite.
                                if (player.teamMembers.size() > 0 && ((PathSearch) player.teamMembers.firstElement()).id != player.playerId) {
                                    msg = "只有队长才能邀请组队";
                                }
                                if (msg == null) {
                                    msg = "已发出请求";
                                    dataOut.writeByte(80);
                                    dataOut.writeInt(searchTarget.id);
                                    sendPacket();
                                }
                                break;
                            default:
                                break;
                        }
                    } else if (source.dataId == 5664) {
                        switch (source.selected) {
                            case 0:
                                dataOut.writeByte(36);
                                break;
                            case 1:
                            case 2:
                                dataOut.writeByte(46);
                                // coins holds the id of the player chosen in 5648.
                                dataOut.writeUTF(String.valueOf(coins));
                                // "收徒" is sent as 0 and "拜师" as 1.
                                dataOut.writeByte(source.selected - 1);
                                break;
                            default:
                                break handled;
                        }
                        sendPacket();
                        msg = "x";
                        waiting = true;
                    } else if (source.dataId == 5665) {
                        // Category rows start at 0, and item masks start at 1.
                        byte category = (byte) (source.selected + 1);
                        menu = new Menu((byte) 16, (short) 5669, null);
                        byte itemCount = (byte) itemLists[0].size();
                        for (byte idx = 0; idx < itemCount; idx++) {
                            PathSearch listItem = (PathSearch) itemLists[0].elementAt(idx);
                            if (listItem.mask == category) {
                                menu.addItem(new StringBuffer().append(" ★ ").append(listItem.name).append("(").append(listItem.route).append("天元)").toString(), null).data = listItem;
                            }
                        }
                    } else if (source.dataId == 5669) {
                        PathSearch selectedItem = (PathSearch) menuItem.data;
                        form = createForm(new StringBuffer().append("请填写购买数量(单价:").append(selectedItem.route).append("天元)").toString(), (byte) 53);
                        form.append(new TextField("数量", null, 2, 2));
                        // lock keeps the chosen item for form 53. The menu two levels up is shown,
                        // and the form is then set over it.
                        lock = selectedItem;
                        menu = source.parent.parent;
                    } else if (source.dataId == 5666) {
                        // Row 4 exists only when freeVersion added the extra row in the main menu
                        // fill.
                        if (source.selected == 4) {
                            form = createForm("Q币购买天元", (byte) 46);
                            form.append(new TextField("请输入您要购买的天元的数量", null, 4, 2));
                            form.append(new StringItem("说明:", "1Q币可购买20天元", 0));
                        } else if (itemLists[0] == null) {
                            dataOut.writeByte(38);
                            sendPacket();
                            msg = "x";
                            waiting = true;
                            coins = source.selected;
                        } else {
                            switch (source.selected) {
                                case 0:
                                    menu = createMenu((byte) 16, (short) 5665, (byte) 27);
                                    break;
                                case 1: {
                                    menu = new Menu((byte) 16, (short) 5668, null);
                                    menu.hint = "我的道具";
                                    byte ownedCount = (byte) itemLists[1].size();
                                    for (byte idx = 0; idx < ownedCount; idx++) {
                                        PathSearch ownedItem = (PathSearch) itemLists[1].elementAt(idx);
                                        menu.addItem(new StringBuffer().append(" ★ ").append(ownedItem.name).append(" (数量:").append(ownedItem.route).append(")").toString(), null).data = ownedItem;
                                    }
                                    break;
                                }
                                case 2:
                                    menu = new Menu((byte) 32, (short) 5670, effectText);
                                    menu.addItem("返回", null);
                                    menu.hint = "道具效果";
                                    break;
                                case 3:
                                    menu = new Menu((byte) 16, (short) 5671, null);
                                    menu.addItem(new StringBuffer().append(celestialEnergy).append("天元").toString(), null);
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else if (source.dataId != 5670 && source.dataId != 5671) {
                        if (source.dataId == 5672) {
                            if (source.selected == 0) {
                                form = createForm("Q币购买天元", (byte) 46);
                                form.append(new TextField("请输入您要购买的天元的数量", null, 4, 2));
                                form.append(new StringItem("说明:", "1Q币可购买20天元", 0));
                            } else {
                                menu = source.parent;
                            }
                        } else if (source.dataId == 5668) {
                            PathSearch usable = (PathSearch) menuItem.data;
                            if (usable.id != 0) {
                                menu = new Menu((byte) 32, (short) 5667, new StringBuffer().append(usable.name).append("\n确定要使用吗?").toString());
                                menu.addItem("确定", null);
                                menu.addItem("取消", null);
                                menu.hint = "使用道具";
                                menu.extraCount = usable.id;
                            } else {
                                menu = source;
                            }
                        } else if (source.dataId == 5667) {
                            if (source.selected == 0) {
                                // An extraCount of 1280 asks for a player id in form 47 instead of
                                // sending request 39.
                                if (source.extraCount == 1280) {
                                    form = createForm("查找玩家", (byte) 47);
                                    form.append(new TextField("玩家ID", null, 8, 2));
                                } else {
                                    dataOut.writeByte(39);
                                    dataOut.writeInt(source.extraCount);
                                    sendPacket();
                                    msg = "x";
                                    waiting = true;
                                }
                            }
                            // Whatever the choice, this returns to the menu two levels up.
                            menu = source.parent.parent;
                        } else if (source.dataId == 5680) {
                            // Request 70 plus the row is sent unless accepting with actionCode 48.
                            // That path opens the trade menu with the partner's order instead.
                            waiting = true;
                            if (source.selected == 0) {
                                switch (player.actionCode) {
                                    case 16:
                                        msg = "x";
                                        break;
                                    case 32:
                                        msg = source.title;
                                        break;
                                    case 48: {
                                        waiting = false;
                                        Menu trade = createMenu((byte) 18, (short) 5648, (byte) 7);
                                        // Row 4 of the player action menu builds the trade menu.
                                        // Without a target, source.title becomes the partner's
                                        // order in row 1.
                                        trade.selected = 4;
                                        trade.title = source.title;
                                        attach(trade, (byte) 0);
                                        menu = null;
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            } else {
                                msg = "x";
                            }
                            if (waiting) {
                                dataOut.writeByte(70 + source.selected);
                                sendPacket();
                            }
                        } else if (source.dataId == 5681) {
                            if (source.selected == 0) {
                                msg = "正在组队";
                                dataOut.writeByte(101);
                                dataOut.writeInt(source.extraCount);
                                sendPacket();
                            }
                        } else if (source.dataId == 6144) {
                            switch (source.selected) {
                                case 0:
                                    menu = createMenu((byte) 18, (short) 6160, (byte) 11);
                                    menu.selectable = true;
                                    break;
                                case 1: {
                                    String partnerOrder = ((MenuItem) source.items.elementAt(1)).detail;
                                    if (partnerOrder != null) {
                                        menu = new Menu((byte) 32, (short) 6145, null);
                                        menu.addItem("返回", partnerOrder);
                                        menu.hint = "对方货单";
                                        break;
                                    }
                                    menu = source;
                                    break;
                                }
                                case 2:
                                case 3:
                                    menu = new Menu((byte) 32, (short) 6163, new StringBuffer().append("确定要").append(menuItem.texts[0]).append("吗?\n").toString());
                                    menu.addItem("否", null);
                                    menu.addItem("是", null);
                                    // Row 2 or 3 is kept for the 6163 confirm.
                                    menu.extraCount = source.selected;
                                    break;
                                default:
                                    break;
                            }
                        } else if (source.dataId == 6145) {
                            menu = source.parent;
                        } else if (source.dataId == 6163) {
                            if (source.selected == 1) {
                                int partnerId = source.parent.extraCount;
                                // Row 3 with a known partner only resets locally. Row 2 always
                                // sends request 69. Row 3 without a partner sends 69 with id 1 and
                                // no order.
                                if (source.extraCount != 2 && partnerId != 0) {
                                    isLoading = false;
                                } else {
                                    dataOut.writeByte(69);
                                    if (partnerId == 0 && source.extraCount == 3) {
                                        partnerId = 1;
                                        isLoading = false;
                                    }
                                    dataOut.writeInt(partnerId);
                                    if (partnerId != 1) {
                                        dataOut.writeInt(player.tradeGold);
                                        dataOut.writeInt(player.tianYuan);
                                        for (byte idx = 0; idx < player.counts.length; idx++) {
                                            if (player.counts[idx] != 0) {
                                                // amount in the high half, slot index in the low half
                                                dataOut.writeInt((player.counts[idx] << 16) + idx);
                                            }
                                        }
                                        dataOut.writeInt(-1);
                                    }
                                    msg = "x";
                                    waiting = true;
                                    sendPacket();
                                }
                                // All trade amounts are cleared after either choice that confirms.
                                player.counts = null;
                                player.tradeGold = 0;
                                player.tianYuan = 0;
                            } else {
                                menu = source.parent;
                            }
                        } else if (source.dataId == 6160) {
                            switch (source.selected) {
                                case 0:
                                    // Re-runs the selection two levels up (row 4 of the player
                                    // action menu). This rebuilds the trade menu and its order
                                    // text from the current counts.
                                    attach(source.parent.parent, (byte) 0);
                                    break;
                                case 1:
                                    form = createForm(new StringBuffer().append("请输入交易金额(共").append(player.gold).append("金铢)").toString(), (byte) 56);
                                    form.append(new TextField("金额", new StringBuffer().append("").append(player.tradeGold).toString(), 7, 2));
                                    menu = source;
                                    break;
                                case 2: {
                                    menu = new Menu((byte) 16, (short) 6161, null);
                                    menu.addItem("完成", null);
                                    for (byte idx = 0; idx < player.bag.size(); idx++) {
                                        Equipment bagItem = (Equipment) player.bag.elementAt(idx);
                                        // Bag items whose layout has a top byte of 33 cannot be
                                        // traded.
                                        if (bagItem.layout >>> 24 != 33) {
                                            MenuItem row = menu.addItem(new StringBuffer().append(bagItem.name).append("[").append(bagItem.props).append("]").append("已交易数量:").append(player.counts[idx + FrameTicker.fixedSlots]).toString(), null);
                                            row.data = bagItem;
                                            // index is the bag position; counts uses it offset by
                                            // fixedSlots.
                                            row.index = idx;
                                        }
                                    }
                                    menu.selectable = true;
                                    break;
                                }
                                case 3: {
                                    menu = new Menu((byte) 32, (short) 6162, null);
                                    menu.addItem("完成", null);
                                    for (byte idx = 0; idx < FrameTicker.fixedSlots; idx++) {
                                        Equipment slotItem = player.equipSlots[idx];
                                        if (slotItem != null) {
                                            String slotStatus = player.counts[idx] == 0 ? "(未放入)\n" : "(已放入)\n";
                                            menu.addItem(slotItem.name, new StringBuffer().append(slotStatus).append(slotItem.description).toString()).index = idx;
                                        }
                                    }
                                    break;
                                }
                                case 4:
                                    form = createForm("请输入要交易的天元数量", (byte) 57);
                                    form.append(new TextField("天元数量", new StringBuffer().append("").append(player.tianYuan).toString(), 7, 2));
                                    menu = source;
                                    break;
                                default:
                                    break;
                            }
                        } else if (source.dataId == 6161) {
                            if (source.selected == 0) {
                                menu = source.parent;
                            } else {
                                Equipment goods = (Equipment) menuItem.data;
                                form = createForm(new StringBuffer().append("输入").append(goods.name).append("交易数量").toString(), (byte) 55);
                                // coins keeps the bag index for form 55.
                                coins = menuItem.index;
                                form.append(new TextField(new StringBuffer().append("交易数量(共").append(goods.props).append(")").toString(), new StringBuffer().append("").append(player.counts[coins + FrameTicker.fixedSlots]).toString(), 2, 2));
                                menu = source;
                            }
                        } else if (source.dataId == 6162) {
                            if (source.selected == 0) {
                                menu = source.parent;
                            } else {
                                // Equipment slots toggle between 0 and 1. Re-running 6160 row 3
                                // then rebuilds the slot list with the new status.
                                player.counts[menuItem.index] = 1 - player.counts[menuItem.index];
                                attach(source.parent, (byte) 0);
                            }
                        } else if (source.dataId == 4864) {
                            byte treasureCount = (byte) player.treasures.length;
                            menu = new Menu((byte) 32, (short) 4865, null);
                            menu.hint = new StringBuffer().append("灵宝: ").append(menuItem.label).toString();
                            for (byte idx = 0; idx < treasureCount; idx++) {
                                SpiritTreasure treasure = player.treasures[idx];
                                menu.addItem(treasure.name, new StringBuffer().append("将").append(menuItem.label).append("放入:\n").append(treasure.name).append(":").append(treasure.description).toString());
                            }
                            // The last two rows are "丢弃" and "取消"; the 4865 handler finds them
                            // relative to the end of the list.
                            menu.addItem("丢弃", null);
                            menu.addItem("取消", null);
                        } else if (source.dataId == 4865) {
                            byte treasureCount = (byte) player.treasures.length;
                            String prefix = new StringBuffer().append("放入").append(((MenuItem) source.parent.items.elementAt(source.parent.selected)).label).append("\n").toString();
                            if (source.selected < treasureCount) {
                                SpiritTreasure spiritTreasure = player.treasures[source.selected];
                                byte slotCount = (byte) spiritTreasure.slots.length;
                                menu = new Menu((byte) 32, (short) 4866, null);
                                menu.hint = new StringBuffer().append("放入").append(player.treasures[source.selected].name).toString();
                                byte firstEmpty = -1;
                                for (byte idx = 0; idx < slotCount; idx++) {
                                    Equipment equip = spiritTreasure.slots[idx];
                                    MenuItem row;
                                    // A layout of 0 marks an empty slot.
                                    if (equip.layout == 0) {
                                        row = menu.addItem("空", new StringBuffer().append(prefix).append(equip.description).toString());
                                        if (firstEmpty < 0) {
                                            firstEmpty = idx;
                                        }
                                    } else {
                                        row = menu.addItem(equip.name, new StringBuffer().append(prefix).append("丢弃").append(equip.describe()).toString());
                                    }
                                    row.data = equip;
                                }
                                // With no empty slot, the cursor starts on slot 0.
                                if (firstEmpty < 0) {
                                    firstEmpty = 0;
                                }
                                menu.selectItem(firstEmpty);
                            } else if (source.selected >= source.items.size() - 2) {
                                if (source.selected == source.items.size() - 2) {
                                    // The bag index is the row chosen in the 4864 menu.
                                    Equipment toRemove = (Equipment) player.treasureBag.elementAt(source.parent.selected);
                                    player.treasureBag.removeElementAt(source.parent.selected);
                                    msg = new StringBuffer().append(((MenuItem) source.parent.items.elementAt(source.parent.selected)).label).append("已丢弃").toString();
                                    // The discard log starts with 0x5200000. Placing an item logs
                                    // 0x5300000 with the treasure and slot, followed by layout and
                                    // props.
                                    FrameTicker.logOut.writeInt(85983232);
                                    FrameTicker.logOut.writeInt(toRemove.layout);
                                    FrameTicker.logOut.writeInt(toRemove.props);
                                }
                                // Re-runs the bag row of the forge menu, so the list is rebuilt
                                // after a discard.
                                attach(source.parent.parent, (byte) 0);
                            }
                        } else if (source.dataId == 4866) {
                            // Three levels up is the bag list, and two levels up is the treasure
                            // picker. This menu's rows are slots only, so selected is the slot
                            // index.
                            byte bagIndex = source.parent.parent.selected;
                            Equipment material = (Equipment) player.treasureBag.elementAt(bagIndex);
                            // copyFrom returns 0 when placed and 1 when the item is stale. Any
                            // other value refuses.
                            switch (((Equipment) menuItem.data).copyFrom(material, source.parent.selected)) {
                                case 0:
                                    player.treasureBag.removeElementAt(bagIndex);
                                    FrameTicker.logOut.writeInt(0x5300000 | source.parent.selected << 8 | source.selected);
                                    FrameTicker.logOut.writeInt(material.layout);
                                    FrameTicker.logOut.writeInt(material.props);
                                    msg = new StringBuffer().append("已放入").append(material.name).toString();
                                    attach(source.parent.parent.parent, (byte) 0);
                                    break;
                                case 1:
                                    msg = new StringBuffer().append("这个").append(material.name).append("已经不新鲜了").toString();
                                    menu = source;
                                    break;
                                default:
                                    msg = "无法放入";
                                    menu = source;
                                    break;
                            }
                        } else if (source.dataId == 9216) {
                            // Row 4 is taken as the "聚元瓴" row. This holds only while treasures has
                            // four entries, as the fill in 8192 lists them.
                            if (source.selected != 4) {
                                SpiritTreasure spiritTreasure = player.treasures[source.selected];
                                byte slotCount = (byte) spiritTreasure.slots.length;
                                menu = new Menu((byte) 32, (short) 5121, null);
                                menu.hint = spiritTreasure.name;
                                // Treasures 0 and 1 get three header rows and treasure 3 gets one.
                                // The slot offsets in 4881 must match these counts.
                                if (source.selected < 2) {
                                    menu.addItem("灵胚", new StringBuffer().append(spiritTreasure.name).append(":").append(spiritTreasure.description).append("\n").append(spiritTreasure.label()).toString());
                                    menu.addItem("凝炼", "升级灵胚");
                                    menu.addItem("打造", "将灵胚打造成法宝");
                                }
                                if (source.selected == 3) {
                                    menu.addItem("完成", "完成任务");
                                }
                                for (byte idx = 0; idx < slotCount; idx++) {
                                    Equipment equip = spiritTreasure.slots[idx];
                                    String title;
                                    String text;
                                    if (equip.layout == 0) {
                                        title = "空";
                                        text = equip.description;
                                    } else {
                                        // Keeps the description up to and including "】". Without
                                        // that character, the header is empty.
                                        int headerEnd = equip.description.indexOf("】") + 1;
                                        title = equip.name;
                                        text = new StringBuffer().append(equip.description.substring(0, headerEnd)).append("\n").append(equip.describe()).toString();
                                    }
                                    menu.addItem(title, text).data = equip;
                                }
                            } else {
                                byte bagCount = (byte) player.treasureBag.size();
                                menu = new Menu((byte) 32, (short) 4864, null);
                                menu.hint = "聚元瓴";
                                for (byte idx = 0; idx < bagCount; idx++) {
                                    Equipment bagTreasure = (Equipment) player.treasureBag.elementAt(idx);
                                    menu.addItem(bagTreasure.name, new StringBuffer().append(bagTreasure.describe()).append(bagTreasure.description).toString());
                                }
                            }
                        } else if (source.dataId == 5121) {
                            SpiritTreasure spiritTreasure = player.treasures[source.parent.selected];
                            int emptySlots = 0;
                            Equipment[] slots = spiritTreasure.slots;
                            for (byte idx = 0; idx < slots.length; idx++) {
                                if (slots[idx].layout == 0) {
                                    emptySlots++;
                                }
                            }
                            if (!menuItem.label.equals("打造") && !menuItem.label.equals("完成")) {
                                if (menuItem.label.equals("凝炼")) {
                                    // Refining needs every slot filled. It sends 0x10000000 plus
                                    // the treasure index.
                                    if (emptySlots > 0) {
                                        msg = new StringBuffer().append(spiritTreasure.name).append("中还有").append(emptySlots).append("个空位,请选择空位放入灵宝").toString();
                                        menu = source;
                                    } else {
                                        dataOut.writeByte(67);
                                        dataOut.writeInt(268435456 + source.parent.selected);
                                        sendPacket();
                                        msg = "x";
                                        waiting = true;
                                        isLoading = true;
                                    }
                                } else if (menuItem.label.equals("灵胚")) {
                                    menu = source;
                                } else {
                                    Equipment slot = (Equipment) menuItem.data;
                                    byte bagCount = (byte) player.treasureBag.size();
                                    menu = new Menu((byte) 32, (short) 4881, null);
                                    menu.hint = "选择灵宝";
                                    menu.target = slot;
                                    for (byte idx = 0; idx < bagCount; idx++) {
                                        Equipment bagTreasureEntry = (Equipment) player.treasureBag.elementAt(idx);
                                        String text = new StringBuffer().append("将").append(bagTreasureEntry.describe()).append("放入").append(source.hint).toString();
                                        if (slot.layout != 0) {
                                            text = new StringBuffer().append(text).append(",\n替换").append(slot.describe()).toString();
                                        }
                                        menu.addItem(bagTreasureEntry.name, text);
                                    }
                                }
                            } else if (source.parent.selected < 2) {
                                // The low four bits of flags are the treasure level. Level 0
                                // cannot be crafted.
                                if ((spiritTreasure.flags & 0xfL) <= 0L) {
                                    msg = "灵胚等级低于2级,还需要凝炼升级";
                                    menu = source;
                                } else {
                                    menu = createMenu((byte) 16, (short) 5122, (byte) 3);
                                    menu.hint = "打造";
                                }
                            } else {
                                dataOut.writeByte(67);
                                // 268500995 is 0x10010003, the value 5122 builds for treasure 3
                                // with option 0.
                                dataOut.writeInt(268500995);
                                sendPacket();
                                msg = "x";
                                waiting = true;
                                isLoading = true;
                            }
                        } else if (source.dataId == 4881) {
                            byte treasureIndex = source.parent.parent.selected;
                            Equipment material = (Equipment) player.treasureBag.elementAt(source.selected);
                            switch (((Equipment) source.target).copyFrom(material, treasureIndex)) {
                                case 0: {
                                    player.treasureBag.removeElementAt(source.selected);
                                    // skip the header rows in front of the slots
                                    short slotIndex = (short) source.parent.selected;
                                    // For example, row 5 under treasure 0 is slot 2.
                                    if (treasureIndex <= 1) {
                                        slotIndex = (short) (slotIndex - 3);
                                    } else if (treasureIndex == 3) {
                                        slotIndex = (short) (slotIndex - 1);
                                    }
                                    FrameTicker.logOut.writeInt(0x5300000 | treasureIndex << 8 | slotIndex);
                                    FrameTicker.logOut.writeInt(material.layout);
                                    FrameTicker.logOut.writeInt(material.props);
                                    msg = new StringBuffer().append("已放入").append(material.name).toString();
                                    attach(source.parent.parent, (byte) 0);
                                    break;
                                }
                                case 1:
                                    msg = new StringBuffer().append("这个").append(material.name).append("已经不新鲜了").toString();
                                    menu = source;
                                    break;
                                default:
                                    msg = "无法放入";
                                    menu = source;
                                    break;
                            }
                        } else if (source.dataId == 5122) {
                            dataOut.writeByte(67);
                            // Sends 0x10010000 plus the treasure index, with the chosen option in
                            // bits 4 and up. Treasure 1 with option 2 gives 0x10010021.
                            dataOut.writeInt(268500992 + source.parent.parent.selected + (source.selected << 4));
                            sendPacket();
                            msg = "x";
                            waiting = true;
                            isLoading = true;
                        } else if (source.dataId == 9984) {
                            // Rows below fixedSlots are slots. The row after them is the bag,
                            // which is fetched with request 32.
                            if (source.selected <= FrameTicker.fixedSlots - 1) {
                                if (player.equipSlots[source.selected] != null) {
                                    menu = new Menu((byte) 18, (short) 5889, null);
                                    menu.addItem("收纳", null);
                                    menu.addItem("捐献", null);
                                    // Only the last two slots offer "装备".
                                    if (source.selected >= FrameTicker.fixedSlots - 2) {
                                        menu.addItem("装备", null);
                                    }
                                } else {
                                    menu = source;
                                }
                            } else {
                                dataOut.writeByte(32);
                                sendPacket();
                                msg = "x";
                                waiting = true;
                            }
                        } else if (source.dataId == 5889) {
                            byte slotIndex = source.parent.selected;
                            switch (source.selected) {
                                case 0:
                                case 1:
                                    dataOut.writeByte(31);
                                    // The high byte is the action, and the low byte is the slot.
                                    // For example, "捐献" on slot 8 sends 0x0108. The slot is
                                    // emptied locally before the reply.
                                    dataOut.writeShort((source.selected << 8) + slotIndex);
                                    sendPacket();
                                    msg = "x";
                                    waiting = true;
                                    player.equipSlots[slotIndex] = null;
                                    attach(source.parent.parent, (byte) 0);
                                    break;
                                case 2: {
                                    Equipment equip = player.equipSlots[slotIndex];
                                    // describeEquip returns null when the item can be equipped.
                                    // Otherwise it returns the reason, which is shown instead.
                                    if ((msg = equip.describeEquip()) == null) {
                                        menu = new Menu((byte) 32, (short) 5890, equip.equipInfo());
                                        menu.addItem("取消", null);
                                        menu.addItem("确定", null);
                                        menu.extraCount = slotIndex;
                                        break;
                                    }
                                    msg = new StringBuffer().append(msg).append(",无法装备").toString();
                                    menu = source;
                                    break;
                                }
                                default:
                                    break;
                            }
                        } else if (source.dataId == 5890) {
                            if (source.selected == 1) {
                                dataOut.writeByte(31);
                                // Action 3 in the same encoding as 5889, which sends 0x300 plus
                                // the slot.
                                dataOut.writeShort(768 + source.extraCount);
                                sendPacket();
                                msg = "x";
                                waiting = true;
                                Equipment slotItem = player.equipSlots[source.extraCount];
                                // The low three bits of mask select the target slot, 0 to 7. The
                                // two entries are swapped.
                                byte targetSlot = (byte) (slotItem.mask & 7);
                                player.equipSlots[source.extraCount] = player.equipSlots[targetSlot];
                                player.equipSlots[targetSlot] = slotItem;
                                attach(source.parent.parent.parent, (byte) 0);
                            } else {
                                menu = source.parent.parent;
                            }
                        } else if (source.dataId == 6128) {
                            // The last two rows confirm or cancel. Both restore equipSlots from
                            // backupSlots, so changes made in this menu are kept only by what
                            // request 33 sends.
                            byte actionRow = (byte) (source.items.size() - 2);
                            if (source.selected >= actionRow) {
                                if (source.selected == actionRow) {
                                    for (byte idx = 0; idx < FrameTicker.fixedSlots; idx++) {
                                        Equipment slotItem = player.equipSlots[idx];
                                        // extraCount of 100 or less is the item's row index. Items
                                        // left in a slot get 110, or 111 for slot 7. 112 marks a
                                        // donation.
                                        if (slotItem != null && slotItem.extraCount <= 100) {
                                            slotItem.extraCount = 110;
                                            if (idx == 7) {
                                                slotItem.extraCount = 111;
                                            }
                                        }
                                    }
                                    dataOut.writeByte(33);
                                    for (byte idx = 0; idx < actionRow; idx++) {
                                        int state = ((Equipment) ((MenuItem) source.items.elementAt(idx)).data).extraCount;
                                        // Request 33 lists each row whose state is above 100, as a
                                        // byte index and an int state, and ends with -1.
                                        if (state > 100) {
                                            dataOut.writeByte(idx);
                                            dataOut.writeInt(state);
                                        }
                                    }
                                    dataOut.writeByte(-1);
                                    player.equipSlots = player.backupSlots;
                                    sendPacket();
                                    msg = "x";
                                    waiting = true;
                                }
                                player.equipSlots = player.backupSlots;
                                player.backupSlots = null;
                                isLoading = false;
                            } else {
                                Equipment equip = (Equipment) menuItem.data;
                                // This is an identity comparison. It holds where the label was
                                // assigned equip.name itself, as the resets in this handler and
                                // under 5904 and 5905 do.
                                if (menuItem.label == equip.name) {
                                    menu = createMenu((byte) 18, (short) 5904, (byte) 4);
                                } else {
                                    // Choosing an item marked for donation again clears the mark
                                    // and restores its label.
                                    if (equip.extraCount == 112) {
                                        equip.extraCount = source.selected;
                                        menuItem.label = equip.name;
                                    }
                                    menu = source;
                                }
                            }
                        } else if (source.dataId == 5904) {
                            menu = source.parent;
                            MenuItem row = (MenuItem) menu.items.elementAt(menu.selected);
                            Equipment equip = (Equipment) row.data;
                            switch (source.selected) {
                                case 0:
                                    if ((msg = equip.describeEquip()) == null) {
                                        menu = new Menu((byte) 32, (short) 5905, equip.equipInfo());
                                        menu.addItem("确定", null);
                                        menu.addItem("取消", null);
                                        break;
                                    }
                                    msg = new StringBuffer().append(msg).append(",无法装备").toString();
                                    break;
                                case 1: {
                                    // Slot 7 is the "备用中" slot. A displaced item whose extraCount
                                    // is a row index gets its row label back.
                                    Equipment previous = player.equipSlots[7];
                                    player.equipSlots[7] = equip;
                                    row.label = "备用中";
                                    if (previous != null && previous.extraCount <= 100) {
                                        ((MenuItem) menu.items.elementAt(previous.extraCount)).label = previous.name;
                                    }
                                    break;
                                }
                                case 2:
                                    equip.extraCount = 112;
                                    row.label = "捐献中";
                                    break;
                                default:
                                    break;
                            }
                        } else if (source.dataId == 5905) {
                            menu = source.parent.parent;
                            if (source.selected == 0) {
                                MenuItem row = (MenuItem) menu.items.elementAt(menu.selected);
                                Equipment equip = (Equipment) row.data;
                                // Equips into the slot given by the low three bits of mask, and
                                // restores the label of the item it displaces.
                                Equipment previous = player.equipSlots[equip.mask & 7];
                                player.equipSlots[equip.mask & 7] = equip;
                                row.label = "装备中";
                                if (previous != null && previous.extraCount <= 100) {
                                    ((MenuItem) menu.items.elementAt(previous.extraCount)).label = previous.name;
                                }
                            }
                        } else if (source.dataId == 4352) {
                            byte choice = source.selected;
                            if (choice == 4) {
                                menu = new Menu((byte) 46, (short) 9984, null);
                                menu.hint = "查看法宝";
                                for (byte idx = 0; idx < FrameTicker.fixedSlots; idx++) {
                                    Equipment slotItem = player.equipSlots[idx];
                                    MenuItem row = menu.addItem(null, null);
                                    String prefix;
                                    if (idx < 7) {
                                        prefix = "";
                                        row.style = (short) (7 + idx);
                                    } else {
                                        // Rows from 7 on take their prefix from
                                        // Screen.menuLabels[2], which needs fixedSlots - 7
                                        // entries.
                                        prefix = Screen.menuLabels[2][idx - 7];
                                        row.style = 14;
                                    }
                                    if (slotItem != null) {
                                        // The low 20 bits of props are divided by 10. For example,
                                        // 1234 shows as 123.
                                        row.detail = new StringBuffer().append(prefix).append(slotItem.name).append("\n").append(slotItem.description).append((slotItem.props & 0xfffff) / 10).append("】").toString();
                                    } else {
                                        row.detail = new StringBuffer().append(prefix).append("无").toString();
                                    }
                                }
                                // The final row is the bag row that 9984 answers with request 32.
                                menu.addItem(null, "乾坤袋(可以收纳大量法宝的宝袋)").style = 14;
                            } else if (choice == 5) {
                                menu = source;
                            } else if (choice != 1) {
                                menu = new Menu((byte) 16, (short) 4353, null);
                                // Row 0 lists bag items whose layout has a top byte of 32, and
                                // rows 2 and 3 list top bytes 33 and 34. Row 1 is the quest log.
                                if (choice > 1) {
                                    choice--;
                                }
                                for (byte idx = 0; idx < player.bag.size(); idx++) {
                                    Equipment bagItem = (Equipment) player.bag.elementAt(idx);
                                    if ((bagItem.layout >>> 24) - 32 == choice) {
                                        menu.addItem(new StringBuffer().append(bagItem.name).append(bagItem.countText()).toString(), null).index = idx;
                                    }
                                }
                            } else {
                                menu = new Menu((byte) 32, (short) 0, null);
                                menu.hint = "任务记录";
                                String questLog = "";
                                for (byte idx = (byte) (player.quests.size() - 1); idx >= 0; idx--) {
                                    PathSearch quest = (PathSearch) player.quests.elementAt(idx);
                                    questLog = new StringBuffer().append(questLog).append(" ★").append(quest.name).append("\n").toString();
                                }
                                menu.addItem("确定", questLog);
                            }
                        } else if (source.dataId == 4353) {
                            Equipment usable = (Equipment) player.bag.elementAt(menuItem.index);
                            if (usable.props > 0) {
                                // Top byte 32 is used on the spot through a BattleScreen and
                                // logged as 0x3000000 plus layout shifted right by 8.
                                if (usable.layout >>> 24 == 32) {
                                    BattleScreen battle = new BattleScreen((byte) 60);
                                    battle.currentUnits[0] = usable;
                                    battle.applyEffects((byte) 0, (byte) 8);
                                    msg = "操作成功";
                                    FrameTicker.logOut.writeInt(50331648 + (usable.layout >>> 8));
                                } else if (usable.layout == 570425344 && (imageLoader.mapId & 1) == 0) {
                                    dataOut.writeByte(78);
                                    sendPacket();
                                    msg = "x";
                                    waiting = true;
                                }
                            }
                            // msg is set only when the item was used. The count drops in both
                            // cases, and the item leaves the bag at 0.
                            if (msg != null) {
                                if (--usable.props <= 0) {
                                    player.bag.removeElementAt(menuItem.index);
                                }
                                if (usable.layout >>> 24 == 32) {
                                    if (usable.props <= 0) {
                                        // An item that runs out re-runs the parent's row to
                                        // rebuild the list.
                                        attach(source.parent, (byte) 0);
                                    } else {
                                        // decrements the count shown between the brackets
                                        String text = menuItem.texts[0];
                                        int open = text.indexOf("[");
                                        int close = text.indexOf("]");
                                        // For example, "[3]" becomes "[2]" between the same
                                        // surrounding text.
                                        short amount = Short.parseShort(text.substring(open + 1, close));
                                        menuItem.texts[0] = new StringBuffer().append(text.substring(0, open + 1)).append((short) (amount - 1)).append(text.substring(close)).toString();
                                        menu = source;
                                    }
                                }
                            } else {
                                msg = "无法使用";
                            }
                        } else if (source.dataId == 4609) {
                            if (!freeVersion) {
                                // Without freeVersion, channel row 1 costs 50 gold and needs level
                                // 5. The gold is taken before the request.
                                if (source.selected == 1 && player.gold >= 50 && player.playerLevel >= 5) {
                                    player.gold -= 50;
                                } else if (source.selected == 1) {
                                    msg = "金铢不足或等级太低,无法发送四方消息";
                                }
                            }
                            if (msg == null) {
                                dataOut.writeByte(103);
                                int channel = source.selected;
                                // A row index above 100 is sent instead of the channel number.
                                if (menuItem.index > 100) {
                                    channel = menuItem.index;
                                }
                                // The low byte of coins is sent at bit 22.
                                dataOut.writeInt(channel | (coins & 0xff) << 22);
                                byte emote = (byte) (coins & 0xf);
                                if (emote > 0) {
                                    // A nonzero low nibble of coins appends a space and a digit.
                                    // For example, 3 appends " 2".
                                    inputText = new StringBuffer().append(inputText).append(" ").append((char) (48 + (emote - 1))).toString();
                                }
                                dataOut.writeUTF(inputText);
                                inputText = null;
                                FrameTicker.pendingCommand = -3;
                                sendPacket();
                                msg = "正在发送消息";
                            }
                        } else if (source.dataId == 13569) {
                            if (source.selected == 1) {
                                form = createForm("注册帐号", (byte) 48);
                                form.append("注意：帐号名长度为3～12位，密码为6~12位，可以是中文");
                                form.append(new TextField("帐号", "", 12, 0));
                                form.append(new TextField("密码", "", 12, 65536));
                                form.append(new TextField("重复密码", "", 12, 65536));
                            }
                        } else if (source.dataId == 13568) {
                            byte choice = source.selected;
                            // With freeVersion set, rows 1 and up shift by one, so the register
                            // terms row cannot be reached.
                            if (freeVersion && choice >= 1) {
                                choice++;
                            }
                            switch (choice) {
                                case 0: {
                                    byte[] record = null;
                                    String account = "";
                                    String password = "";
                                    try {
                                        // Created if absent. The first record holds the account,
                                        // the password and an int with the server index in bits 8
                                        // and up and the network index in the low byte.
                                        RecordStore rmsStore = RecordStore.openRecordStore("a", true);
                                        RecordEnumeration rmsEnumerator = rmsStore.enumerateRecords(null, null, false);
                                        if (rmsEnumerator.hasNextElement()) {
                                            record = rmsEnumerator.nextRecord();
                                        }
                                        rmsEnumerator.destroy();
                                        rmsStore.closeRecordStore();
                                        // Server 1 with network 0 (256) is the default whenever no
                                        // record can be read.
                                        coins = 256;
                                        if (record != null) {
                                            DataInputStream rmsStream = new DataInputStream(new ByteArrayInputStream(record));
                                            account = rmsStream.readUTF();
                                            password = rmsStream.readUTF();
                                            coins = rmsStream.readInt();
                                        }
                                    } catch (Exception rmsError) {
                                        coins = 256;
                                        rmsError.printStackTrace();
                                    }
                                    form = createForm("登录", (byte) 49);
                                    if (!freeVersion) {
                                        form.append(new TextField("账号", account, 13, 0));
                                        form.append(new TextField("密码", password, 13, 65536));
                                    }
                                    ChoiceGroup serverChoice = new ChoiceGroup("选择服务器：", 1, serverNames, null);
                                    // coins >> 8 must be a valid index into serverNames, and the
                                    // low byte must be 0 or 1.
                                    serverChoice.setSelectedIndex(coins >> 8, true);
                                    ChoiceGroup netChoice = new ChoiceGroup("联网方式:", 1, new String[]{"wap 方式", "net 方式"}, null);
                                    netChoice.setSelectedIndex(coins & 0xff, true);
                                    form.append(serverChoice);
                                    form.append(netChoice);
                                    break;
                                }
                                case 1:
                                    menu = new Menu((byte) 32, (short) 13569, "  《混沌六欲天》服务条款\n  欢迎申请使用我公司提供的在线游戏服务,为了保障您的权益,请在申请前详细阅读本条款。\n1.使用本服务所产生的网络使用费由用户承担。\n2.自觉遵守游戏公约和相关法律法规。\n3.本游戏软件、官网上所有的作品及资料,其著作权、专利权、商标专用权及其它知识产权,均为示例工作室所有。\n4.我公司保留在特殊情况下中断或者停止本服务的权利。");
                                    menu.addItem("不同意", null);
                                    menu.addItem("同意", null);
                                    menu.hint = "注册帐号";
                                    menu.softKeys = 4;
                                    break;
                                case 2: {
                                    MessageBox helpBox = new MessageBox((byte) 14);
                                    helpBox.effect = 0;
                                    helpBox.speed = 0;
                                    helpBox.setText("游戏简介:\n    《混沌六欲天》是一款大型DIY模式的rpg手机网络游戏，画面精美流畅，具有非常强大的交互性和娱乐性。【超酷DIY】进入自主无极限的世界。【超级掠夺】体验瞬间升级的快感。【超强勾兑】享受温馨浪漫刺激之旅。\n游戏规则:\n    玩家操纵自己创建的角色，在六欲天中交友、杀敌、冒险...\n操作方法:\n    五键控制，即方向杆的上下左右和确定键，以及数字中的2（上）、8（下）、4（左）、6（右）和5（确认）键\n客服电话 000-00000000(周一到周日9:00至24:00)\n客服email: support@studio.example\n开发商:\n示例工作室(Example Studio)\n", null);
                                    helpBox.softKeys = 4;
                                    helpBox.show();
                                    break;
                                }
                                case 3:
                                    midlet.platformRequest("http://g.3g.qq.com/g/s?sid=YOUR_SID&aid=g_at_hdZoneIndex&cid=hdZone");
                                    break;
                                case 4:
                                    midlet.notifyDestroyed();
                                    break;
                                default:
                                    break;
                            }
                        } else if (source.dataId == 24320) {
                            // appends the chosen option as a 7-bit entry to the script answer record
                            MapScene.pendingValue += 1L;
                            // The low seven bits count the answers, and each answer goes at bits
                            // count * 7. For example, from 0, choosing 2 gives 1 | 2 << 7 = 257.
                            // Counts 1 to 8 fit; a long shift uses only the low six bits of the
                            // distance.
                            MapScene.pendingValue |= (long) source.selected << (int) ((MapScene.pendingValue & 0x7fL) * 7L);
                            // Each option row's index is the script offset to jump by.
                            MapScene.scriptPos += ((MenuItem) source.items.elementAt(source.selected)).index;
                            imageLoader.runScript();
                        } else if (source.dataId == 24321) {
                            if (source.selected == 0) {
                                MapScene.scriptPos++;
                                imageLoader.runScript();
                            } else {
                                form = createForm(new StringBuffer().append("购买").append(menuItem.label).toString(), (byte) 51);
                                // The row's index is the unit price shown in the purchase form.
                                form.append(new TextField(new StringBuffer().append("请输入数量(单价").append(menuItem.index).append(",剩余金钱").append(player.gold).append("金铢):").toString(), null, 2, 2));
                                menu = source;
                            }
                        }
                    } else {
                        menu = source.parent;
                    }
                }
                if (menu != null) {
                    // An empty menu gets one "无" row and dataId 0, which matches no handler, so
                    // choosing it does nothing.
                    if (menu.items.size() == 0) {
                        menu.addItem("无", null);
                        menu.dataId = 0;
                    }
                    // A menu keeps its first parent. The root and a re-shown source are never
                    // given one, which keeps the parent chain free of cycles.
                    if (menu.parent == null && menu.dataId != 6553 && menu != source) {
                        menu.parent = source;
                    }
                    menu.show();
                }
            } else if (mode < 16) {
                Menu source = (Menu) screen;
                filled: {
                    if (source.dataId == 8192) {
                        Menu.prefixEnabled = true;
                        switch (source.selected) {
                            case 0:
                                menu = createMenu((byte) 31, (short) 4352, (byte) 1);
                                menu.addItem(new StringBuffer().append("金铢【").append(player.gold).append("】").toString(), null);
                                break;
                            case 1:
                                menu = createMenu((byte) 31, (short) 5666, (byte) 26);
                                if (freeVersion) {
                                    menu.addItem("Q币购买天元", null);
                                }
                                break;
                            case 2: {
                                byte treasureCount = (byte) player.treasures.length;
                                menu = new Menu((byte) 31, (short) 9216, null);
                                menu.hint = "炼器";
                                // The task label carries over: rows 0 and 1 say "打造法宝", row 2 says
                                // "渡劫任务", and rows 3 and later say "好生炉任务".
                                String task = "打造法宝";
                                for (byte idx = 0; idx < treasureCount; idx++) {
                                    switch (idx) {
                                        case 2:
                                            task = "渡劫任务";
                                            break;
                                        case 3:
                                            task = "好生炉任务";
                                            break;
                                        default:
                                            break;
                                    }
                                    SpiritTreasure treasure = player.treasures[idx];
                                    menu.addItem(new StringBuffer().append(treasure.name).append("【").append(task).append("】").toString(), null);
                                }
                                // This is row 4, which the 9216 handler treats as the bag.
                                menu.addItem("聚元瓴【临时存放材料】", null);
                                break;
                            }
                            case 3:
                                menu = createMenu((byte) 31, (short) 5376, (byte) 6);
                                break;
                            case 4:
                                menu = createMenu((byte) 31, (short) 4608, (byte) 8);
                                break;
                            case 5:
                                menu = createMenu((byte) 31, (short) 7936, (byte) 14);
                                break;
                            case 6:
                                menu = createMenu((byte) 31, (short) 7680, (byte) 24);
                                break;
                            case 7: {
                                menu = new Menu((byte) 31, (short) 0, null);
                                // the values are stored with their two middle bytes swapped
                                int life = player.stats[0] & ~0xffff00 | (player.stats[0] >>> 16 & 0xff) << 8 | (player.stats[0] >>> 8 & 0xff) << 16;
                                int energy = player.stats[1] & ~0xffff00 | (player.stats[1] >>> 16 & 0xff) << 8 | (player.stats[1] >>> 8 & 0xff) << 16;
                                menu.addItem(new StringBuffer().append("当前状态: \n  金铢【").append(player.gold).append("】\n  生命【").append(life).append("/").append(player.maxValues[0]).append("】\n  气值【").append(energy).append("/").append(player.maxValues[1]).append("】\n  经验差【").append(player.expGap).append("】\n  ").append(player.treasures[0].name).append("【").append(player.treasures[0].flags & 0xfL).append("级】\n  ").append(player.treasures[1].name).append("【").append(player.treasures[1].flags & 0xfL).append("级】\n  ").toString(), null);
                                break;
                            }
                            default:
                                break;
                        }
                        // Leaving any row but the shop drops the shop lists, so the shop fetches
                        // them again next time.
                        if (source.selected != 1) {
                            itemLists = new Vector[2];
                        }
                    } else if (source.dataId == 4610) {
                        menu = new Menu((byte) 31, (short) 5637, null);
                        switch (source.selected) {
                            case 0:
                            case 1:
                            case 2: {
                                PacketQueue packetLog = FrameTicker.packetLog;
                                // head is one past the newest entry. Each step moves back one
                                // slot, wrapping at capacity, and size limits the walk to stored
                                // entries.
                                byte pos = packetLog.head;
                                // walks the ring buffer backwards from the newest entry
                                for (int count = 0; count < packetLog.size; count++) {
                                    pos = (byte) ((pos - 1 + packetLog.capacity) % packetLog.capacity);
                                    PathSearch logEntry = (PathSearch) packetLog.elements[pos];
                                    byte channel = (byte) (int) logEntry.route;
                                    // Row 0 shows only channel 5 entries and entries with id 16.
                                    // Rows 1 and 2 show the others whose channel setting is 0 or
                                    // 1. Entries set to 2 are never listed.
                                    if (channel != 5 && logEntry.id != 16 || source.selected != 0) {
                                        if (logEntry.id != 16 && channel != 5 && (player.channelBits >>> channel * 2 & 3) == source.selected - 1) {
                                            MenuItem row = menu.addItem((String) logEntry.payload, null);
                                            row.data = logEntry;
                                            row.style = (byte) (channel + 1);
                                        }
                                    } else {
                                        MenuItem row = menu.addItem((String) logEntry.payload, null);
                                        row.data = logEntry;
                                        row.style = (byte) (channel + 1);
                                        allowNoItem = false;
                                    }
                                }
                                break filled;
                            }
                            case 3:
                                list = actors;
                                break;
                            case 4:
                                break;
                            case 5:
                                // Row 5 lists the five channels and the phrase editor, and is
                                // answered by 4625.
                                menu.dataId = 4625;
                                for (byte channel = 0; channel < 5; channel++) {
                                    menu.addItem(new StringBuffer().append(player.channelNames[channel]).append("频道").toString(), null).style = (byte) (channel + 1);
                                }
                                menu.addItem("设置快速发言", null);
                                break filled;
                            default:
                                break filled;
                        }
                        // Row 4 lists recruits; row 3 lists nearby actors. Both answer through
                        // 4624.
                        if (list == null) {
                            list = player.recruits;
                        }
                        menu.dataId = 4624;
                        for (byte idx = 0; idx < list.size(); idx++) {
                            PathSearch contact = (PathSearch) list.elementAt(idx);
                            menu.addItem(new StringBuffer().append(contact.name).append("(").append(contact.id).append(")").toString(), null).data = contact;
                        }
                    }
                }
                menu.relayout();
                // Links both ways, so the submenu and its source menu can reach each other.
                source.subMenu = menu;
                menu.sibling = source;
            } else if (mode < 32) {
                MessageBox msgBox = (MessageBox) screen;
                // A waiting script takes priority: it simply moves to its next step.
                if (MapScene.scriptWaiting != 0) {
                    MapScene.scriptPos++;
                    imageLoader.runScript();
                } else if (msgBox.timer == -30) {
                    dataOut.writeByte(67);
                    // 269484032 is 0x10100000, sent with request 67 like the other forge requests.
                    dataOut.writeInt(269484032);
                    sendPacket();
                    msg = "x";
                    waiting = true;
                    isLoading = true;
                } else if (msgBox.timer == -31) {
                    midlet.notifyDestroyed();
                } else if (msgBox.timer == -32) {
                    // Restores the saved script into slot 0 and runs it from the start; the saved
                    // copy is released.
                    imageLoader.scripts[0] = player.savedScripts;
                    player.savedScripts = null;
                    MapScene.scriptIndex = 0;
                    MapScene.scriptPos = 0;
                    imageLoader.runScript();
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        if (msg != null) {
            setPlayerName(msg, waiting);
        }
        // The form is set after any menu was shown, so it ends up on top.
        if (form != null) {
            display.setCurrent(form);
        }
    }
}
