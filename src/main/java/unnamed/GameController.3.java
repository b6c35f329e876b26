package unnamed;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameController extends NavigableScreen
implements CommandListener, ItemStateListener {
    public static boolean freeVersion = true;
    public short clientVersion = 21;
    public static FrameTicker player = new FrameTicker();
    public static GameController frame = new GameController();
    public static short screenWidth;
    public static short screenHeight;
    public static MapScene scene = new MapScene();
    public static DataOutputStream writer = new DataOutputStream(GameController.bytes);
    public static ServerLink linkThread;
    public static Vector actors = new Vector();
    public static Menu currentMenu;
    public static int lastStepType;
    public static Vector[] mapData = new Vector[2];
    public static String dialogText;
    public static int celestialGroup;
    public static int coins;
    public static String[] noticeItems;
    public static byte[][] dataTable;
    public static boolean alive;
    public static boolean loading;
    public byte offlineCount;
    public static String inputText2;

    public final synchronized void handlePacket(short type, DataInputStream is) {
        Menu mr = null;
        String string2 = null;
        boolean la = false;
        try {
            if (type == -1) {
                byte cmdA = is.readByte();
                byte cmdB = is.readByte();
                packet: switch (cmdA) {
                    case 8:
                        if (cmdB == 0) {
                            // the stream is handed over and must stay open
                            StreamTask.dataInput = is;
                            is = null;
                            StreamTask.state = -2;
                            break;
                        }
                        if (cmdB == -1) {
                            StreamTask.state = 0;
                        }
                        break;
                    case 9:
                        StreamTask.state = 0;
                        break;
                    case 64:
                        NavigableScreen.clearFrom((byte)5);
                        string2 = is.readUTF();
                        if (cmdB == 0) {
                            // store the login data in the first record
                            RecordStore file = RecordStore.openRecordStore("a", true);
                            RecordEnumeration en = file.enumerateRecords(null, null, false);
                            int recordId = en.hasNextElement() ? en.nextRecordId() : file.addRecord(null, 0, 0);
                            ByteArrayOutputStream bb = new ByteArrayOutputStream();
                            DataOutputStream ds = new DataOutputStream(bb);
                            ds.writeUTF(player.userName);
                            ds.writeUTF(player.password);
                            ds.writeByte(0);
                            file.setRecord(recordId, bb.toByteArray(), 0, bb.size());
                            en.destroy();
                            file.closeRecordStore();
                        }
                        break;
                    case 80: {
                        alive = false;
                        byte cmdC = is.readByte();
                        if (cmdC < 96) {
                            NavigableScreen.clearFrom((byte)2);
                        }
                        if (cmdC == 76 || cmdC == 79) {
                            actors.removeAllElements();
                        }
                        player.readState(is);
                        switch (cmdC) {
                            case 1: 
                            case 19: {
                                mr = new Menu((byte)32, (short)0, is.readUTF());
                                MenuItem it = mr.addItem("\u786e\u5b9a", null);
                                if (cmdB == 16) {
                                    mr.actionId = 5635;
                                    it.value = new PathSearch(is);
                                }
                                break packet;
                            }
                            case 2: 
                            case 3: 
                            case 5: 
                            case 18: 
                            case 20: 
                            case 24: 
                            case 31: 
                            case 35: 
                            case 37: 
                            case 46: 
                            case 47: 
                            case 69: {
                                string2 = is.readUTF();
                                if (cmdB == 0) {
                                    la = true;
                                    linkThread.send((byte)81);
                                }
                                break packet;
                            }
                            case 17: {
                                Vector offline = new Vector();
                                byte count = (byte)player.playerGroup.size();
                                byte[] flags = new byte[count];
                                is.read(flags);
                                mr = new Menu((byte)16, (short)5632, null);
                                // online entries first, the others after them
                                byte i = 0;
                                while (i < count) {
                                    PathSearch pn = (PathSearch)player.playerGroup.elementAt(i);
                                    if (flags[i] > 0) {
                                        MenuItem it = mr.addItem(new StringBuffer().append(pn.name).append("(").append(pn.id).append(")[\u5728\u7ebf]").toString(), null);
                                        it.style = 2;
                                        it.value = pn;
                                    } else {
                                        offline.addElement(pn);
                                    }
                                    ++i;
                                }
                                byte j = 0;
                                while (j < offline.size()) {
                                    PathSearch pn = (PathSearch)offline.elementAt(j);
                                    MenuItem it = mr.addItem(new StringBuffer().append(pn.name).append("(").append(pn.id).append(")").toString(), null);
                                    it.value = pn;
                                    ++j;
                                }
                                break packet;
                            }
                            case 21: {
                                StreamTask.dataInput = is;
                                new StreamTask((byte)65);
                                break packet;
                            }
                            case 23: {
                                byte nl = is.readByte();
                                StringBuffer sb = new StringBuffer();
                                byte j = 0;
                                while (j < nl) {
                                    sb.append(is.readUTF()).append("\n");
                                    ++j;
                                }
                                mr = new Menu((byte)32, (short)0, null);
                                mr.accent = "\u4efb\u52a1\u8bb0\u5f55";
                                mr.addItem("\u786e\u5b9a", sb.toString());
                                break packet;
                            }
                            case 25: {
                                coins = is.readInt();
                                String title = is.readUTF();
                                mr = createMenu((byte)32, (short)4614, (byte)17);
                                mr.title = title;
                                mr.locked = true;
                                break packet;
                            }
                            case 26: 
                            case 27: 
                            case 70: 
                            case 78: 
                            case 101: {
                                string2 = is.readUTF();
                                break packet;
                            }
                            case 32: {
                                byte ic = is.readByte();
                                mr = new Menu((byte)32, (short)6128, null);
                                byte n2 = 0;
                                while (n2 < ic) {
                                    Equipment eq = new Equipment(null);
                                    eq.read(is);
                                    eq.mask = n2;
                                    MenuItem it = mr.addItem(eq.name, new StringBuffer().append(eq.name).append(":\n").append(eq.description).append((eq.props & 1048575) / 10).append("\u3011").toString());
                                    it.value = eq;
                                    ++n2;
                                }
                                mr.addItem("\u786e\u5b9a", null);
                                mr.addItem("\u53d6\u6d88", null);
                                mr.locked = true;
                                loading = true;
                                // keep a copy of the current equipment
                                player.combat = new Equipment[FrameTicker.attachCount];
                                System.arraycopy(player.equipment, 0, player.combat, 0, FrameTicker.attachCount);
                                break packet;
                            }
                            case 33: {
                                string2 = is.readUTF();
                                break packet;
                            }
                            case 34: {
                                short current = is.readShort();
                                byte nl = is.readByte();
                                mr = new Menu((byte)16, (short)5728, null);
                                MenuItem m0 = mr.addItem("\u4e0d\u663e\u793a\u79f0\u53f7", null);
                                m0.id = 0;
                                byte choice = 0;
                                byte j = 0;
                                while (j < nl) {
                                    MenuItem mi = mr.addItem(is.readUTF(), null);
                                    mi.id = is.readShort();
                                    if (mi.id == current) {
                                        choice = (byte)(j + 1);
                                    }
                                    mi.style = 2;
                                    if (mi.id >= 96 && mi.id < 104) {
                                        mi.style = 1;
                                    }
                                    ++j;
                                }
                                byte index = 0;
                                while (index < FrameTicker.labels.length) {
                                    MenuItem mi = mr.addItem(FrameTicker.labels[index], null);
                                    mi.id = 64 + index;
                                    if (mi.id == current) {
                                        choice = (byte)(nl + 1 + index);
                                    }
                                    mi.style = 4;
                                    ++index;
                                }
                                mr.addItem("\u53d6\u6d88", null);
                                mr.select(choice);
                                break packet;
                            }
                            case 36: 
                            case 38: {
                                celestialGroup = is.readInt();
                                mapData[1] = new Vector();
                                byte nl = is.readByte();
                                byte j2 = 0;
                                while (j2 < nl) {
                                    PathSearch pn = new PathSearch(is);
                                    mapData[1].addElement(pn);
                                    ++j2;
                                }
                                mapData[0] = new Vector();
                                byte nl2 = is.readByte();
                                byte j = 0;
                                while (j < nl2) {
                                    PathSearch pn = new PathSearch(is);
                                    // the high 16 bits carry the mask, the low 16 bits the id
                                    pn.mask = pn.id >>> 16;
                                    pn.id &= 65535;
                                    mapData[0].addElement(pn);
                                    ++j;
                                }
                                dialogText = is.readUTF();
                                if (cmdC == 36) {
                                    mr = createMenu((byte)16, (short)5665, (byte)27);
                                    break packet;
                                }
                                mr = createMenu((byte)32, (short)8192, (byte)0);
                                mr.accent = "\u4e3b\u83dc\u5355";
                                mr.notifyListener = true;
                                mr.popupVisible = false;
                                mr.relayout();
                                mr.selected = 1;
                                slide(mr, (byte)4);
                                mr.subMenu.selected = (byte)coins;
                                coins = 0;
                                slide(mr.subMenu, (byte)0);
                                mr = null;
                                break packet;
                            }
                            case 39: {
                                string2 = is.readUTF();
                                int id = is.readInt();
                                if (id > 0) {
                                    dialogText = is.readUTF();
                                    byte nl = (byte)mapData[1].size();
                                    byte j = 0;
                                    while (j < nl) {
                                        PathSearch pn = (PathSearch)mapData[1].elementAt(j);
                                        if (pn.id == id) {
                                            if ((pn.route -= 1L) <= 0L) {
                                                mapData[1].removeElementAt(j);
                                            }
                                            break;
                                        }
                                        ++j;
                                    }
                                }
                                break packet;
                            }
                            case 40: {
                                mr = new Menu((byte)32, (short)0, is.readUTF());
                                mr.addItem("\u786e\u5b9a", null);
                                mr.accent = "\u7279\u6b8a\u5c5e\u6027";
                                break packet;
                            }
                            case 42: {
                                string2 = is.readUTF();
                                celestialGroup = is.readInt();
                                // entries up to an id of -1; known ids are added up, new ones appended
                                while (true) {
                                    PathSearch pn = new PathSearch(is);
                                    if (pn.id == -1) {
                                        break packet;
                                    }
                                    byte nl = (byte)mapData[1].size();
                                    byte dt = 0;
                                    while (dt < nl) {
                                        PathSearch test = (PathSearch)mapData[1].elementAt(dt);
                                        if (pn.id == test.id) {
                                            test.route += pn.route;
                                            break;
                                        }
                                        ++dt;
                                    }
                                    if (dt >= nl) {
                                        mapData[1].addElement(pn);
                                    }
                                }
                            }
                            case 48: {
                                mr = new Menu((byte)32, (short)5712, null);
                                mr.addItem("\u5e08\u7236\u4fe1\u606f", is.readUTF());
                                byte count = is.readByte();
                                if (count >= 0) {
                                    mr.addItem("\u5f92\u5f1f\u4fe1\u606f", new StringBuffer().append("[\u5df2\u7ecf\u51fa\u5e08\u7684\u5f92\u5f1f\u6570:").append(is.readByte()).append("]\n[\u5f53\u524d\u5728\u7ebf\u5f92\u5f1f\u6570:").append(count).append("]").toString());
                                    Vector array = new Vector(count);
                                    byte i = 0;
                                    while (i < count) {
                                        array.addElement(new PathSearch(is));
                                        ++i;
                                    }
                                    mr.target = array;
                                }
                                mr.addItem("\u5e08\u5f92\u8bf4\u660e", is.readUTF());
                                break packet;
                            }
                            case 65: {
                                byte[][] blocks = new byte[is.readByte()][];
                                byte j = 0;
                                while (j < blocks.length) {
                                    blocks[j] = new byte[is.readShort()];
                                    is.readFully(blocks[j]);
                                    ++j;
                                }
                                scene.mapScript[0] = blocks;
                                MapScene.dataOffset = 0;
                                MapScene.stepForward = 0;
                                loading = false;
                                scene.runScript();
                                break packet;
                            }
                            case 72: {
                                StreamTask.dataInput = is;
                                is = null;
                                StreamTask.state = -3;
                                break packet;
                            }
                            case 76: 
                            case 77: {
                                break;
                            }
                            case 79: {
                                inputText2 = is.readUTF();
                                break;
                            }
                            default: {
                                break packet;
                            }
                        }
                        // load the new map
                        frame.release();
                        scene = new MapScene();
                        scene.loadSprites(is);
                        scene.loadMapHeader(is);
                        NavigableScreen.clearFrom((byte)1);
                        open();
                        scene.loadMapTiles(is);
                        player.factions = null;
                        player.frameData = null;
                        player.frameCache = null;
                        player.frameIndex = 0;
                        MapScene.spawnGroup = null;
                        if (scene.spritePalette.length > 0 && (scene.mapId & 64) == 0) {
                            scene.spawnWanderers((byte)-1);
                        }
                        lastStepType = FrameTicker.tick;
                        MapScene.dataOffset = (byte)(scene.mapScript.length - 1);
                        MapScene.stepForward = 0;
                        scene.runScript();
                        if (noticeItems != null && freeVersion && player.mapNumber != 80) {
                            mr = new Menu((byte)32, (short)7698, null);
                            mr.accent = "\u6df7\u6c8c\u53cb\u60c5\u63d0\u793a";
                            mr.addItem("\u5f00\u59cb\u6e38\u620f", noticeItems[0]);
                            mr.addItem("\u8d2d\u4e70\u9053\u5177", "\u8d2d\u4e70\u5929\u5143\u548c\u9053\u5177");
                            // the remaining items come in title and text pairs
                            int nl = noticeItems.length;
                            byte dt = 1;
                            while (dt < nl) {
                                mr.addItem(noticeItems[dt], noticeItems[dt + 1]);
                                dt += 2;
                            }
                            noticeItems = null;
                            break;
                        }
                        if (dataTable.length > 0) {
                            scene.mapScript[0] = dataTable;
                            MapScene.dataOffset = 0;
                            MapScene.stepForward = 0;
                            scene.runScript();
                        }
                        break;
                    }
                    case 81:
                        if (cmdB == 0) {
                            linkThread.send((byte)81);
                            break;
                        }
                        if (cmdB == 1) {
                            currentMenu = null;
                            StreamTask.dataInput = is;
                            new StreamTask((byte)70);
                            break;
                        }
                        NavigableScreen.clearFrom((byte)2);
                        string2 = is.readUTF();
                        loading = false;
                        break;
                    case 96:
                        NavigableScreen.clearFrom((byte)5);
                        string2 = is.readUTF();
                        if (cmdB == 0) {
                            FrameTicker.tick = 0;
                            FrameTicker.lastTick = 0;
                            player.characterId = is.readShort();
                            player.sessionId = is.readInt();
                            player.readState(is);
                            byte nl = is.readByte();
                            noticeItems = new String[nl];
                            byte j = 0;
                            while (j < nl) {
                                noticeItems[j] = is.readUTF();
                                ++j;
                            }
                            NavigableScreen.clearFrom((byte)0);
                            la = true;
                            writer.writeByte(77);
                            writer.writeShort(player.mapNumber);
                            flushOutput();
                            // store the login data in the first record
                            RecordStore file = RecordStore.openRecordStore("a", false);
                            RecordEnumeration en = file.enumerateRecords(null, null, false);
                            int recordId = en.hasNextElement() ? en.nextRecordId() : file.addRecord(null, 0, 0);
                            ByteArrayOutputStream bb = new ByteArrayOutputStream();
                            DataOutputStream ds = new DataOutputStream(bb);
                            ds.writeUTF(player.userName);
                            ds.writeUTF(player.password);
                            ds.writeInt(coins);
                            file.setRecord(recordId, bb.toByteArray(), 0, bb.size());
                            en.destroy();
                            file.closeRecordStore();
                        }
                        break;
                    case 100: {
                        string2 = is.readUTF();
                        if (cmdB == 0) {
                            ServerLink.serverMessage = string2;
                            String key = is.readUTF();
                            string2 = null;
                            writer.writeShort((short)(int)(System.currentTimeMillis() % 32767L));
                            writer.writeInt(this.clientVersion << 8 | 6);
                            writer.writeUTF(player.userName);
                            writer.writeUTF(player.password);
                            writer.writeUTF(key);
                            linkThread.send((byte)96);
                            break;
                        }
                        NavigableScreen.clearFrom((byte)5);
                        mr = new Menu((byte)32, (short)7728, string2);
                        mr.accent = "\u6df7\u6c8c\u53cb\u60c5\u63d0\u793a";
                        mr.icon = 4;
                        if (!string2.endsWith("!")) {
                            mr.addItem("\u5b98\u7f51\u4e0b\u8f7d", "");
                            mr.addItem("\u817e\u8baf\u4e13\u533a", "");
                        }
                        mr.addItem("\u9000\u51fa\u6e38\u620f", "");
                        string2 = null;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                if (is != null) {
                    is.close();
                }
            } else {
                this.offlineCount = (byte)(9 + type);
            }
        }
        catch (Exception x) {
            x.printStackTrace();
            ++this.offlineCount;
        }
        if (this.offlineCount > 0) {
            MessageBox dialog = new MessageBox((byte)12);
            dialog.show(new StringBuffer().append("\u60a8\u5df2\u6389\u7ebf,\u8bf7\u91cd\u65b0\u767b\u5f55").append(this.offlineCount).toString());
            dialog.modal = true;
            dialog.icon = 5;
            dialog.alpha = -31;
            dialog.open();
        }
        if (string2 != null && string2.length() > 0) {
            GameController.setPlayerName(string2, la);
        }
        if (mr != null) {
            mr.open();
        }
    }

    public static void setPlayerName(String string, boolean la) {
        if (la) {
            MessageBox dialog = new MessageBox((byte)13);
            dialog.showTimed("x", (byte)0);
            dialog.modal = true;
            dialog.open();
            if (string == null || string.equals("x")) {
                return;
            }
            inputText2 = string;
            return;
        }
        inputText2 = string;
    }

    public static Menu createMenu(byte channel, short y, byte fromIndex) {
        Menu mr = new Menu(channel, y, null);
        byte i = 0;
        while (i < NavigableScreen.menuLabels[fromIndex].length) {
            String n = NavigableScreen.menuLabels[fromIndex][i];
            // "label[text" gives an item with a text, otherwise a plain item
            int s = n.indexOf(91);
            if (s >= 0) {
                mr.addItem(n.substring(0, s++), n.substring(s));
            } else {
                mr.addItem(n, null);
            }
            ++i;
        }
        return mr;
    }

}
