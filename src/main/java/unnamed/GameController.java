/*
 * Central controller of the client. init builds the shared menus, screen metrics and images once,
 * then starts the FrameTicker canvas thread, which drives update and paint for the map view.
 * update walks each wandering actor one tile along its searched route, raises queued consent and
 * invite prompts, and turns keys, pointer taps or queued path steps into hero moves. Server
 * replies reach handlePacket, which turns them into menus, notices, battles or a map reload; menu
 * choices reach attach, which dispatches on Menu.dataId and writes requests into dataOut before
 * sendPacket sends them. Forms from createForm answer through commandAction and itemStateChanged,
 * keyed by formId, using the static coins and lock fields as scratch state carried over from the
 * menu that opened them.
 */
package unnamed;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameController
extends Screen implements CommandListener, ItemStateListener {
    /**
     * Switches between the two builds. When true, init gives the system menu four rows, the login
     * form drops its account fields and takes credentials from GameMidlet, and several menus gain
     * or lose rows, which attach remaps by index.
     */
    public static boolean freeVersion = true;
    /**
     * Server names offered by the login form's first ChoiceGroup. The chosen index is sent in the
     * login request and kept in bits 8-15 of coins, so the saved record can preselect it next
     * time.
     */
    public static String[] serverNames = {"\u4e1c\u65b9\u4e4b\u73e0", "\u897f\u57df\u60c5\u7f18"};
    /**
     * Sent raw in the registration request and as clientVersion << 8 | 6 in both login requests;
     * with 21 that word is 5382, which is 0x1506.
     */
    public short clientVersion = 21;
    /**
     * Set by the login form: 0 when its network ChoiceGroup has row 0 selected, 256 otherwise.
     */
    public static int channelFlag = 0;
    /**
     * When set, init makes menu rows 4 pixels taller, and paint still draws the party cards while
     * option bit 0 is set.
     */
    public static boolean hasPointer;
    public static GameMidlet midlet;
    public static Display display;
    /**
     * Canvas made current by init and run on its own thread. It also carries the hero's state
     * (tile, facing, stats, inventory, option bits), which the rest of this class reads and
     * writes.
     */
    public static FrameTicker player = new FrameTicker();
    /**
     * The single controller instance, registered by createForm as the command and item-state
     * listener of every form.
     */
    public static GameController gameInstance = new GameController();
    public static short screenWidth;
    public static short screenHeight2;
    public static short screenHeight;
    public static short centerX;
    public static short centerY;
    /**
     * Screen pixel of the hero's tile. paint, isOutOfView and pathToTile convert between tiles and
     * pixels relative to it.
     */
    public static short heroScreenX;
    public static short heroScreenY;
    /**
     * Pixels the ticker text moves left per drawTicker call: 10 by default, or 6 or 15 from the
     * speed setting in option bits 5-6.
     */
    public static byte tickerSpeed = 10;
    /**
     * Key input buffer. update polls it while holding its monitor, and its active field gates the
     * consent, invite and encounter checks.
     */
    public static KeyRepeatBuffer keyBuffer = new KeyRepeatBuffer((byte) 3);
    /**
     * Passed with lastInputTime to keyBuffer.poll on each tick.
     */
    public static int lastInput = -1;
    public static long lastInputTime;
    public static short frameMillis = 100;
    public static Font font = Font.getDefaultFont();
    /**
     * Font height in pixels, used as the height of the ticker bar, the tooltip box and the
     * coloured decor rows.
     */
    public static byte barHeight;
    /**
     * Width of one CJK character in the default font.
     */
    public static byte charWidth;
    public static MapScene mapScene = new MapScene();
    /**
     * Outgoing request buffer. Callers write an opcode and its arguments into dataOut, then
     * sendPacket or linkThread.send passes the buffer on.
     */
    public static ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
    public static DataOutputStream dataOut = new DataOutputStream(byteBuffer);
    public static ServerLink linkThread;
    /**
     * PathSearch actors moving on the map. update steps each one and removes those flagged for
     * removal.
     */
    public static Vector actors = new Vector();
    /**
     * Replaced in init by a fresh Equipment whose effects array holds a single value.
     */
    public static Equipment dataStore = new Equipment(null);
    /**
     * Message-view menu opened from the message menu. commandAction shows a follow-up menu only
     * when the overlay at layer 1 is absent or is this menu, and update clears it when a consent
     * prompt appears.
     */
    public static Menu activeMenu;
    /**
     * Fifteen expression words, listed by pick form 61 beside the icon of the same index.
     */
    public String[] expressionWords = {"\u5fae\u7b11", "\u5927\u7b11", "\u5fc3\u788e", "\u65e0\u5948", "\u5077\u7b11", "\u5f3a",
            "\u5927\u54ed", "\u96be\u8fc7", "\u5200", "\u60ca\u8bb6", "\u5bb3\u7f9e", "\u53d1\u6012", "\u543b",
            "\u63e1\u624b", "\u6572\u6253"};
    /**
     * Fifteen icons loaded from ids 4272-4286. A text ending in a space plus one character picks
     * icons[character - '0'], for indices 0 to 14.
     */
    public static Image[] icons = new Image[15];
    /**
     * Fifteen mood names offered by pick form 62.
     */
    public static String[] moodNames = {"\u5fae\u7b11", "\u9ad8\u5174", "\u5185\u759a", "\u6df1\u60c5", "\u59d4\u5c48",
            "\u5403\u60ca", "\u751f\u6c14", "\u8038\u80a9", "\u5927\u54ed", "\u4e0d\u89e3", "\u6492\u5a07",
            "\u795e\u79d8", "\u4e0d\u820d", "\u8c03\u76ae", "\u53d1\u6101"};
    public static String[] moodPhrases = {"\u5fae\u5fae\u4e00\u7b11", "\u5174\u9ad8\u91c7\u70c8\u5730",
            "\u611f\u5230\u5341\u4e8c\u5206\u7684\u6b49\u610f,\u4f4e\u58f0",
            "\u773c\u4e2d\u6ee1\u662f\u67d4\u60c5,\u75f4\u75f4\u5730",
            "\u6025\u5f97\u6ee1\u8138\u901a\u7ea2,\u59d4\u5c48\u5730",
            "\u60ca\u8bb6\u5730\u5410\u4e86\u5410\u820c\u5934,", "\u6c14\u9f13\u9f13\u5730\u561f\u5634",
            "\u8038\u4e86\u8038\u53cc\u80a9,", "\u5fcd\u4e0d\u4f4f\u653e\u58f0\u5927\u54ed,\u62bd\u6ce3\u7740",
            "\u7709\u5934\u6df1\u9501,\u767e\u601d\u4e0d\u5f97\u5176\u89e3\u5730",
            "\u629b\u4e86\u4e2a\u5a9a\u773c,\u5a07\u6ef4\u6ef4\u5730", "\u795e\u79d8\u516e\u516e\u5730",
            "\u65e0\u9650\u7559\u604b,\u4f9d\u4f9d\u4e0d\u820d\u5730",
            "\u505a\u4e86\u4e2a\u9b3c\u8138\uff0c\u8c03\u76ae\u5730",
            "\u6293\u7740\u5934\u76ae,\u6ee1\u8138\u6101\u4e91\u5730"};
    /**
     * Character limit of the chat TextField, also applied when pick form 60 appends a quick text.
     */
    public byte chatMaxLength = 40;
    /**
     * Labels of the six attribute rows in menu 7937; index 5 is the pool of unspent points.
     */
    public static String[] attributeNames = {"\u6839\u9aa8", "\u7075\u6027", "\u6740\u6c14", "\u8010\u529b", "\u654f\u6377",
            "\u5269\u4f59"};
    /**
     * Frame count stamped at map load. An adjacent wanderer starts a battle only once more than 25
     * frames have passed since then.
     */
    public static int lastTickTime;
    /**
     * Hero tile before the current move attempt, restored when the target tile is blocked or off
     * the map.
     */
    public static byte prevTileX;
    public static byte prevTileY;
    /**
     * Six status images, ids 16-21, indexed by the type passed to drawCard.
     */
    public static Image[] statusIcons;
    /**
     * Chat message shown above a party member's card. path holds the text, id is matched against
     * each member's id, and drawTooltip clears it once the text has scrolled out.
     */
    public static PathSearch tipMessage;
    /**
     * Current x of the tooltip text. A value of -1000 or less means drawTooltip must first place
     * it at the box's right edge.
     */
    public static short tipX = -1000;
    /**
     * Item lists from replies 36 and 38. Index 1 holds the player's owned items, with counts in
     * route; index 0 holds the shop catalogue, with each entry's category in mask.
     */
    public static Vector[] shopLists = new Vector[2];
    public static String itemEffectsText;
    /**
     * Currency balance from replies 36, 38 and 42. Form 53 checks it against count times unit
     * price before a purchase is sent.
     */
    public static int celestialEnergy;
    /**
     * Id of the form now answering, set by createForm. commandAction and itemStateChanged switch
     * on it, and the pick forms reset it to 50 when they return to the chat form.
     */
    public static byte formId;
    /**
     * Scratch integer whose meaning depends on the flow: login server and network (server << 8 |
     * network), the notice board's page state, a gift target id, a selected row for forms 55, 58
     * and 59, or the emote and mood nibbles of a chat message.
     */
    public static int coins;
    /**
     * Chat text kept between form 50 and the channel menu 4609, which sends and then clears it.
     */
    public static String inputText;
    /**
     * Strings from the login reply. The first is the welcome text and the rest alternate title and
     * text; they are shown once, after a map load, in the free build.
     */
    public static String[] noticeItems;
    /**
     * Script blocks run at slot 0 after a map load whenever the array is non-empty.
     */
    public static byte[][] entryScript;
    /**
     * Scratch object handed from a menu to the form or menu it opens: a short[6] of attribute
     * points, a PathSearch recipient, or the shop entry being bought.
     */
    public static Object lock;
    /**
     * Chat form kept across the pick forms 60-62, so they can write into it and return to it;
     * commandAction clears it when that form answers.
     */
    public static Form currentForm;
    /**
     * Set by sendPacket and cleared when a reply with header byte 80 arrives.
     */
    public static boolean replyPending;
    public static boolean finished;
    /**
     * Set while an equipment, trade or forge exchange awaits the server; cleared when it ends or a
     * script reply arrives.
     */
    public static boolean isLoading;
    /**
     * Becomes nonzero after a connection notice or an exception in handlePacket, which then shows
     * a dialog with the code appended. For a non-packet notification the code is 9 + type.
     */
    public byte disconnectCode;
    /**
     * While true, drawTicker draws hintIcon at the bar's left end. Listing a notice entry in the
     * message view clears it.
     */
    public static boolean allowNoItem;
    /**
     * Image 99, the small marker drawTicker shows while allowNoItem is set.
     */
    public static Image hintIcon = MapScene.loadImageById((short) 99);
    /**
     * Queues of PathSearch chat messages. drawTicker takes the next one from chatHistory first and
     * falls back to chatMessages.
     */
    public static Vector chatMessages = new Vector();
    public static Vector chatHistory = new Vector();
    /**
     * Ticker scroll position; lastText is the text now shown and tickerColor its colour.
     */
    public static short tickerX;
    public static String lastText;
    public static int tickerColor;
    /**
     * Notice waiting for the ticker. drawTicker starts it on the next frame and clears this field.
     */
    public static String pendingNotice;
    /**
     * Interrupted ticker message and its position, restored after a notice finishes. An empty
     * string records that nothing was interrupted.
     */
    public static String savedText;
    public static short savedX;
    /**
     * Prefix tags indexed by a chat message's route, 0 to 5.
     */
    public static String[] bracketTags = {"[\u672c]", "[\u56db]", "[\u961f]", "[\u5e2e]", "[\u5b98]", "[\u5bc6]"};

    // One-time setup: menus, display, screen metrics and the shared images.
    public static void init() {
        // Runs only once. display stays null until the first call, so later calls change nothing.
        // midlet must already be set, because Display.getDisplay reads it.
        if (display == null) {
            linkThread = new ServerLink();
            String[] items;
            // The free build gets four entries, so its last entry sits at index 3 instead of 4.
            // Only this build overwrites Screen.menuLabels[5][1].
            if (freeVersion) {
                Screen.menuLabels[5][1] = "\u56db\u65b9(4\u5929\u5143)";
                items = new String[4];
                items[0] = "\u5feb\u901f\u5bfb\u8def";
                items[1] = "\u6e38\u620f\u5e2e\u52a9\u3010\u5feb\u6377\u952e\"1\"\u3011";
                items[2] = "\u6e38\u620f\u8bbe\u7f6e";
                items[3] = "\u9000\u51fa\u6e38\u620f";
            } else {
                items = new String[5];
                items[0] = "\u5feb\u901f\u5bfb\u8def";
                items[1] = "\u6e38\u620f\u5e2e\u52a9\u3010\u5feb\u6377\u952e\"1\"\u3011";
                items[2] = "\u6e38\u620f\u8bbe\u7f6e";
                items[3] = "\u4fee\u6539\u5bc6\u7801";
                items[4] = "\u9000\u51fa\u6e38\u620f";
            }
            // Slot 24 feeds the system menu that attach handles as dataId 7680. There, the free
            // build's row 3 is remapped to the exit case, matching this shorter list.
            Screen.menuLabels[24] = items;
            display = Display.getDisplay(midlet);
            display.setCurrent(player);
            // Metrics are read from the canvas after it is made current. screenHeight2 starts as a
            // copy of screenHeight.
            screenWidth = (short) player.getWidth();
            screenHeight = (short) player.getHeight();
            screenHeight2 = screenHeight;
            centerX = (short) (screenWidth / 2);
            centerY = (short) (screenHeight / 2);
            barHeight = (byte) font.getHeight();
            charWidth = (byte) font.charWidth('\u4e2d');
            // The two adjustments can cancel out: a pointer device 128 pixels wide keeps the
            // default Menu.itemHeight.
            if (hasPointer) {
                Menu.itemHeight += 4;
            }
            if (screenWidth <= 130) {
                Menu.itemHeight -= 4;
            }
            // Loads three walking frames per direction. frame starts at 0 and jumps to 3, loads 3,
            // 4 and 5 with ids 4306 + dir * 3 + 0..2, then jumps from 6 to 9 and stops. Direction
            // 0 gets ids 4306-4308 and direction 5 gets 4321-4323.
            for (short dir = 0; dir < 6; dir++) {
                short frame = 0;
                while (frame < 12) {
                    if (frame % 6 == 0) {
                        frame += 3;
                    }
                    if (frame >= 9) {
                        break;
                    }
                    if (frame < 9) {
                        MapScene.actorImages[dir][frame] = MapScene.loadImageById((short) (4306 + dir * 3 + (frame - 3)));
                    } else {
                        MapScene.actorImages[dir][frame] = MapScene.loadImageById((short) (4288 + dir * 3 + (frame - 9)));
                    }
                    frame = (short) (frame + 1);
                }
            }
            // Marker images use ids 1-3.
            for (short n = 0; n < 3; n++) {
                MapScene.markerImages[n] = MapScene.loadImageById((short) (1 + n));
            }
            statusIcons = new Image[6];
            for (short n = 0; n < 6; n++) {
                statusIcons[n] = MapScene.loadImageById((short) (16 + n));
            }
            // These are the icons a trailing digit in ticker or tooltip text refers to.
            for (short n = 0; n < 15; n++) {
                icons[n] = MapScene.loadImageById((short) (4272 + n));
            }
            // Marks this controller as screen kind 120.
            gameInstance.kind = 120;
            MapScene.wandererSpriteData = new byte[3][];
            // Scroll images use ids 4346-4351.
            for (short n = 0; n < 6; n++) {
                Menu.scrollImages[n] = MapScene.loadImageById((short) (4346 + n));
            }
            // Slots 2 and 4 reuse the image built in the slot before them.
            Image image = null;
            // Slots 0 to 2 read Menu.itemHeight, so the size adjustments above must run first.
            // Because slot 2 reuses slot 1, it also carries the selection triangle. Slots 3 and 5
            // take MapScene.nameColors[3] and [5]. Slot 6 is two pixels taller, with the panel inset
            // 3 pixels on each side.
            for (short n = 0; n < 7; n++) {
                if (n == 6) {
                    // The last decor row spans the screen, with a frame drawn by Menu.drawFrame
                    // inside it.
                    image = Image.createImage(screenWidth, barHeight + 2);
                    Menu.drawFrame(image.getGraphics(), (short) 3, (short) 1,
                            (short) (screenWidth - 6), (short) barHeight, -1);
                } else if (n >= 3 && n != 4) {
                    image = Image.createImage(screenWidth, barHeight);
                    Graphics graphics = image.getGraphics();
                    graphics.setColor(MapScene.nameColors[n]);
                    graphics.fillRect(0, 0, screenWidth, barHeight);
                } else if (n < 2) {
                    // Slots 0 and 1 are square boxes Menu.itemHeight wide: a dark fill with a
                    // light outline whose corners are cut by single pixels.
                    image = Image.createImage(Menu.itemHeight, Menu.itemHeight - 2);
                    Graphics graphics = image.getGraphics();
                    graphics.setColor(4810852);
                    graphics.fillRect(0, 0, Menu.itemHeight, Menu.itemHeight - 2);
                    graphics.setColor(10147791);
                    graphics.drawLine(1, 1, 1, Menu.itemHeight - 4);
                    graphics.drawLine(Menu.itemHeight - 2, 1, Menu.itemHeight - 2, Menu.itemHeight - 4);
                    graphics.drawLine(2, 0, Menu.itemHeight - 3, 0);
                    graphics.drawLine(2, Menu.itemHeight - 3, Menu.itemHeight - 3, Menu.itemHeight - 3);
                    graphics.drawLine(2, 1, 2, 1);
                    graphics.drawLine(Menu.itemHeight - 3, 1, Menu.itemHeight - 3, 1);
                    graphics.drawLine(2, Menu.itemHeight - 4, 2, Menu.itemHeight - 4);
                    graphics.drawLine(Menu.itemHeight - 3, Menu.itemHeight - 4, Menu.itemHeight - 3, Menu.itemHeight - 4);
                    if (n == 1) {
                        // Shaded triangle marking the selected box.
                        short step = 1;
                        // The colour value falls as step grows: step 1 gives 16493658 and step 2
                        // gives 16427353. The loop runs for steps 1 to Menu.itemHeight - 8.
                        for (; step < Menu.itemHeight - 7; step = (short) (step + 1)) {
                            graphics.setColor(16494428 - step / 2 * 65535 - step * 3 * 256 - step * 2);
                            graphics.drawLine(3 + step, 2, 3 + step, 2 + step);
                            graphics.drawLine(3, 2 + step, 3 + step, 2 + step);
                        }
                        // After the loop, step is Menu.itemHeight - 7, or 1 if the loop never ran.
                        // These two lines close the triangle's right and bottom edges one step past
                        // the last shaded line.
                        graphics.drawLine(3 + step, 3, 3 + step, 2 + step - 1);
                        graphics.drawLine(4, 2 + step, 3 + step - 1, 2 + step);
                    }
                }
                // Slot n keeps whatever image is current when the loop body ends.
                Menu.decorImages[n] = image;
            }
            // Menu.icons takes ids 96-102 for entries 0-6 and ids 112-119 for entries 7-14.
            short imageId = 96;
            for (short n = 0; n < 15; n++) {
                if (n == 7) {
                    imageId = 112;
                }
                Menu.icons[n] = MapScene.loadImageById(imageId);
                imageId = (short) (imageId + 1);
            }
            // dataStore is replaced with an Equipment carrying a single effect value.
            dataStore = new Equipment(null);
            dataStore.effects = new int[1];
            dataStore.effects[0] = 1610663936;
            // A BattleScreen with mode -1 is shown, then the canvas starts ticking on a new
            // thread.
            new BattleScreen((byte) -1).show();
            new Thread(player).start();
        }
    }

    // Splits text into lines no wider than the given width, also breaking at '\n'.
    public static String[] wrapText(String text, short maxWidth) {
        int n2;
        // Null or empty text yields a single line holding one space, so callers always get at
        // least one line.
        if (text == null || text.length() == 0) {
            return new String[]{" "};
        }
        // Starts with room for four lines and grows by eight whenever the count reaches the
        // capacity.
        String[] lines = new String[4];
        int length = text.length();
        short lineStart = 0;
        byte lineCount = 0;
        n2 = 0;
        do {
            // This measures the width in pixels from the line start through the current character,
            // using the shared font. Once it exceeds maxWidth, the current character begins the
            // next line. A '\n' also ends the line and is dropped from the output, so two in a row
            // give an empty line.
            if (font.substringWidth(text, lineStart, n2 - lineStart + 1) > maxWidth || text.charAt(n2) == '\n') {
                // The finished line excludes the character at n2; that character opens the next
                // line, unless it is a newline.
                lines[lineCount] = text.substring(lineStart, n2);
                ++lineCount;
                lineStart = (short) n2;
                if (text.charAt(n2) == '\n') {
                    ++lineStart;
                }
                // Growing right after each stored line keeps one slot free, which the tail copy
                // below relies on.
                if (lineCount >= lines.length) {
                    String[] grown = new String[lines.length + 8];
                    for (byte by3 = 0; by3 < lines.length; ++by3) {
                        grown[by3] = lines[by3];
                    }
                    lines = grown;
                }
            }
            ++n2;
        } while (n2 < length);
        // n2 is reused here as the number of lines produced.
        n2 = lineCount;
        // Text that ends in a newline leaves nothing after lineStart, so it gets no trailing empty
        // line.
        if (lineStart < length) {
            lines[lineCount] = text.substring(lineStart, length);
            ++n2;
        }
        // The result is cut to the exact count. For ab, a newline, then cd with a wide limit, the
        // newline stores ab, the tail adds cd, and a two-element array is returned.
        if (n2 < lines.length) {
            String[] trimmed = new String[n2];
            for (int k2 = 0; k2 < n2; ++k2) {
                trimmed[k2] = lines[k2];
            }
            return trimmed;
        }
        return lines;
    }

    /**
     * Runs one game tick: moves the map's actors, raises pending prompts or an encounter, then
     * turns one key or queued path step into a hero move. An actor's route packs its tile as x <<
     * 8 | y in bits 0-15 and its target the same way in bits 16-31; a target y of 255 marks it for
     * removal. Its mask keeps a wait counter in bits 8-19, the last step direction in bits 5-7, a
     * just-moved flag in bit 4 and its path index from bit 20 up.
     */
    public final void update() {
        for (byte count = (byte) actors.size(), index = 0; index < count; ++index) {
            PathSearch actor = (PathSearch) actors.elementAt(index);
            byte outOfView = 0;
            long data = actor.route;
            // Arrived: the path is dropped and mask bits 4 and 31 are cleared.
            if ((data & 0xffffL) == (data >>> 16 & 0xffffL)) {
                actor.path = null;
                actor.mask &= 0x7fffffef;
            } else {
                // Bit 0 is set when the current tile is off screen, bit 1 when the target tile is.
                if (isOutOfView((int) data)) {
                    outOfView |= 1;
                }

                if (isOutOfView((int) data >>> 16)) {
                    outOfView |= 2;
                }

                // With both tiles off screen, no walking is drawn. An actor marked for removal is
                // removed, and any other jumps straight to its target. index and count step back,
                // so the next actor is not skipped.
                if (outOfView == 3) {
                    if ((data & 0xff0000L) == 0xff0000L) {
                        actors.removeElementAt(index);
                        index--;
                        count--;
                    } else actor.route = data & 0xffffffffffff0000L | data >>> 16 & 0xffffL;
                } else {
                    // A waiting actor only counts down, by 256 per tick in bits 8-19. When a
                    // removal-marked actor's counter is at 1, it is removed.
                    short duration;
                    if ((duration = (short) (actor.mask >>> 8 & 4095)) > 0) {
                        actor.mask -= 256;
                        if (duration == 1 && (data & 0xff0000L) == 0xff0000L) {
                            actors.removeElementAt(index);
                            index--;
                            count--;
                        }
                    } else if ((actor.mask & 16) == 0) {
                        // An index at or past the path's end drops the path and prints the state,
                        // so a new search runs just below.
                        if (actor.path != null && actor.mask >>> 20 >= ((byte[]) actor.path).length) {
                            actor.path = null;
                            System.out.println("寻路错误:" + (actor.mask >>> 20) + "," + Long.toString(data, 16) + "," + actor.mask);
                        }

                        // A failed search keeps the current tile, sets the removal marker as the
                        // target and loads the wait counter with 200 +
                        // BattleScreen.nextRandom(-100). The actor then stands until the counter
                        // runs out and is removed.
                        if (actor.path == null) {
                            actor.search();
                            if (actor.path == null) {
                                actor.route = actor.route & 0xffffL | 0xff0000L;
                                actor.mask = actor.mask & 0x7ff000ff | 200 + BattleScreen.nextRandom(-100) << 8;
                                continue;
                            }
                        }

                        // Takes the step at the path index, advances the index by one (1 << 20)
                        // and moves the tile by dx and dy within their own bytes. From tile
                        // 0x0305, a step with dx 1 and dy 0 gives 0x0405; the target half is left
                        // unchanged.
                        byte step = ((byte[]) actor.path)[actor.mask >>> 20];
                        actor.mask += 1048576;
                        actor.route = data & ~0xffffL
                                | ((data >>> 8) + PathSearch.dx[step] << 8 & 0xff00L) + (data + PathSearch.dy[step] & 0xffL);
                        // Stores the step direction in bits 5-7 and sets bit 4, so the next tick
                        // rests.
                        actor.mask = actor.mask & 0x7fffff1f | step << 5 | 16;
                    } else actor.mask &= 0x7fffffef;
                }
            }
        }


        // Prompts and encounters are checked only while keyBuffer.active is -1 or more; finished
        // is set to true here.
        if (keyBuffer.active >= -1) {
            finished = true;
            // A consent request becomes menu 5680 and cancels any queued path. For actionCode 32
            // the menu goes straight to attach as if its current row were chosen, instead of being
            // shown. activeMenu is cleared and the tick ends.
            if (player.pendingMessage != null) {
                player.pendingCommands = null;
                Menu menu = new Menu((byte) 32, (short) 5680, player.pendingMessage);
                player.pendingMessage = null;
                menu.addItem("同意", null);
                menu.addItem("拒绝", null);
                menu.locked = true;
                if (player.actionCode == 32) attach(menu, (byte) 0);
                else menu.show();
                activeMenu = null;
                return;
            }

            if (keyBuffer.active > 0) {
                // An invite becomes menu 5681. extraCount keeps the inviter's id, which attach
                // sends with request 101 on accept.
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

                // Each of the eight wanderers keeps its tile as x << 8 | y in the low 16 bits. One
                // within one tile of the hero on both axes starts a battle once more than 25
                // frames have passed since lastTickTime. Example: a wanderer at 0x0A05 and the
                // hero at x 11, y 6 give deltas of 1 and 1, which qualify.
                if (MapScene.wanderers != null) {
                    for (byte wanderer = 0; wanderer < 8; ++wanderer) {
                        short position = (short) (MapScene.wanderers[wanderer] & 65535);
                        byte rowDelta;
                        byte colDelta;
                        if ((rowDelta = (byte) (player.tileY - (position & 255))) <= 1 && rowDelta >= -1
                                && (colDelta = (byte) (player.tileX - (position >>> 8))) <= 1 && colDelta >= -1
                                && FrameTicker.frameCount - lastTickTime > 25) {
                            // On one frame in eleven, spawnWanderers receives -1 instead of the
                            // index of the wanderer found.
                            if ((FrameTicker.frameCount % 11) == 10) wanderer = -1;

                            mapScene.spawnWanderers(wanderer);
                            new BattleScreen((byte) 0);
                            // moveMode 0 stops any scroll in progress.
                            player.moveMode = 0;
                            return;
                        }
                    }
                }
            }
        }

        // A move sets player.moveMode to 2, so one update is skipped before input is read again.
        // paint uses the same counter for the scroll offset.
        if (player.moveMode != 0)
            player.moveMode--;

        if (player.moveMode != 0)
            return;


        // Saved so that a blocked move can be undone.
        prevTileX = player.tileX;
        prevTileY = player.tileY;

        int keyCode;
        //noinspection SynchronizeOnNonFinalField
        synchronized (keyBuffer) {
            // poll gets lastInput and lastInputTime; the code below treats a result of -1 as no
            // key.
            keyCode = keyBuffer.poll(lastInput, lastInputTime);
        }
        // Any real input cancels a queued path and rewinds its index.
        if (keyCode != -1) {
            player.pendingCommands = null;
            player.scriptPos = 0;
            // Codes of 0x40000000 or more are pointer taps. pathToTile returns 1000 for the
            // bottom-left corner; otherwise it queues a path and returns -1.
            if (keyCode >= 0x40000000)
                keyCode = pathToTile(keyCode);
        }

        // Each queued byte is one step, and its value equals the facing it produces: 0 to tileY +
        // 1, 1 to tileX - 1, 2 to tileY - 1 and 3 to tileX + 1, through key codes 6, 2, 1 and 5. A
        // tap therefore moves the hero in the same tick that queued the path.
        if (player.pendingCommands != null) {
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

            // After the last step the queue is dropped and its index rewound.
            if (player.scriptPos >= player.pendingCommands.length) {
                player.pendingCommands = null;
                player.scriptPos = 0;
            }
        }

        // On map 80, only the movement codes, all below 8, are acted on.
        if (player.mapNumber == 80 && keyCode >= 8)
            return;

        if (keyCode != -1) {
            boolean moved = true;
            // Codes 1, 2, 5 and 6 move one tile. The rest open menus or flip settings and end the
            // tick without a move.
            switch (keyCode) {
                case 1:
                    player.tileY--;
                    player.facing = 2;
                    break;
                case 2:
                    player.tileX--;
                    player.facing = 1;
                    break;
                case 5:
                    player.tileX++;
                    player.facing = 3;
                    break;
                case 6:
                    player.tileY++;
                    player.facing = 0;
                    break;
                // Codes 8 and 110 open the main menu 8192, and attach mode 4 builds its first
                // submenu before it is shown.
                case 8:
                case 110:
                    if (player.mapNumber != 80) {
                        Menu menu = createMenu((byte) 32, (short) 8192, (byte) 0);
                        menu.hint = "主菜单";
                        menu.notifyListener = true;
                        menu.popupVisible = false;
                        menu.relayout();
                        attach(menu, (byte) 4);
                        menu.show();
                    }
                    return;

                // Code 1000, which pathToTile also returns for a tap in the bottom-left corner,
                // opens the quick menu 6553.
                case 1000: {
                    Menu menu = createMenu((byte) 18, (short) 6553, (byte) 25);
                    menu.show();
                    return;
                }

                // 1035 is ignored while an overlay sits at layer 1. Otherwise it and 1042 open the
                // message menu and pass it straight to attach: keyCode / 1042 + 2 gives row 2 for
                // 1035 and row 3 for 1042.
                case 1035:
                    if (Screen.layers[1] != null)
                        return;
                    // falls through
                case 1042: {
                    keyBuffer.clear();
                    Menu menu = createMenu((byte) 18, (short) 4608, (byte) 8);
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

                // Flips option bit 4.
                case 1051:
                    keyBuffer.clear();
                    player.optionBits = (short) ((player.optionBits >> 4 & 1) == 0 ? player.optionBits | 1 << 4 : player.optionBits & ~(1 << 4));
                    return;

                // Advances the three-state option in bits 1-2 through 0, 1 and 2, then back to 0.
                case 1055:
                    keyBuffer.clear();
                    player.optionBits = (short) ((player.optionBits >>> 1 & 3) < 2 ? player.optionBits + (1 << 1) : player.optionBits & ~(3 << 1));
                    return;

                // Does the same as row 4 of the quick menu.
                case 1057:
                    keyBuffer.clear();
                    new BattleScreen((byte) -2);
                    return;

                default:
                    moved = false;
                    break;
            }

            if (moved) {
                // Bounds are tested before the grid is indexed, and tile flag 64 marks a blocked
                // tile. tileX is a byte, so stepping left from 0 gives -1, which the first test
                // catches.
                if (player.tileX < 0 || player.tileX >= mapScene.mapWidth ||
                        player.tileY < 0 || player.tileY >= mapScene.mapHeight ||
                        (mapScene.tiles[mapScene.tileGrid[player.tileX][player.tileY]].flags & 64) != 0)
                    moved = false;

                if (!moved) {
                    player.tileX = prevTileX;
                    player.tileY = prevTileY;
                    return;
                }

                // For mapNumber 1664-1695, stepping onto tile 1 turns it into tile 2.
                if (player.mapNumber >= 1664 && player.mapNumber <= 1695 && mapScene.tileGrid[player.tileX][player.tileY] == 1)
                    mapScene.tileGrid[player.tileX][player.tileY] = 2;
                // Starts the two-tick scroll and lets the map react to the new tile.
                player.moveMode = 2;
                mapScene.updateTriggers();
            }
        }
    }

    /**
     * Scrolls the text held in tipMessage.path leftwards by 5 pixels per paint, inside a box above
     * the card at centerX. Once the text is past the box's left edge, character is cleared and
     * tipX returns to its -1000 sentinel.
     */
    private static void drawTooltip(Graphics g, short centerX) {
        String fullTip = (String) tipMessage.path;
        String tip = fullTip;
        short len = (short) fullTip.length();
        Image icon = null;
        // Box width grows by 30 for each whole 220 pixels of screen width: 70 on a 176-pixel
        // screen, 100 on a 240-pixel one.
        short boxW = (short) (70 + screenWidth / 220 * 30);
        g.setColor(0x22CEEFA5);
        // The box starts 20 pixels, plus 15 per whole 220 of width, left of the card's x. iconX
        // marks where the pointer below it goes.
        short boxX = (short) (centerX - 20 - screenWidth / 220 * 15);
        short iconX = (short) (centerX + 9);
        // On the first paint the text starts 3 pixels inside the box's right edge.
        if (tipX <= -1000)
            tipX = (short) (boxX + boxW - 3);
        // Only the right edge is clamped; the box keeps its width.
        if (boxX + boxW > screenWidth)
            boxX = (short) (screenWidth - boxW);
        // A small two-step pointer joins the box to the card below it.
        g.fillRect(iconX, screenHeight - 31, 6, 2);
        g.fillRect(iconX + 2, screenHeight - 29, 2, 1);
        g.fillRect(boxX, screenHeight - 33 - barHeight, boxW, barHeight);
        // j 0 draws the two top edge lines and j 1 the two bottom ones, each pair inset one pixel
        // more to round the corners.
        for (byte j = 0; j < 2; ++j) {
            g.drawLine(boxX + 1, screenHeight - 33 - barHeight - 1 + (barHeight + 1) * j,
                    boxX + boxW - 2, screenHeight - 33 - barHeight - 1 + (barHeight + 1) * j);
            g.drawLine(boxX + 2, screenHeight - 33 - barHeight - 2 + (barHeight + 3) * j,
                    boxX + boxW - 3, screenHeight - 33 - barHeight - 2 + (barHeight + 3) * j);
        }
        // Clipping to the box interior hides the text outside it while it scrolls.
        g.setClip(boxX + 1, screenHeight - 33 - barHeight, boxW - 2, barHeight + 4);
        // a trailing " N" selects icon N
        byte iconIdx;
        if (tip.charAt(len - 2) == ' ' &&
                (iconIdx = (byte) (tip.charAt(len - 1) - '0')) >= 0 && iconIdx <= 14) {
            icon = icons[iconIdx];
            tip = tip.substring(0, len - 2);
        }
        Menu.drawOutlinedText(g, tip, tipX,
                screenHeight - 34 - barHeight, 0x2A2A2A, 0x77EEFF, (byte) 0);
        if (icon != null)
            g.drawImage(icon, tipX + font.stringWidth(tip),
                    screenHeight - 31 - barHeight + barHeight / 2, Graphics.VCENTER | Graphics.LEFT);
        // The text moves 5 pixels per paint.
        tipX -= 5;
        // The full-screen clip is restored for the rest of paint.
        g.setClip(0, 0, screenWidth, screenHeight);
        // The test uses the full text, icon suffix included, against the box's left edge.
        if (tipX + font.stringWidth(fullTip) < boxX || tipX <= -1000) {
            tipMessage = null;
            tipX = -1000;
        }
    }

    /**
     * Draws a 26x25 frame around statusIcons[type]. When energyBarType is above 0, it adds two
     * bars energyWidth long, drawn 10 pixels higher for type 2. The bar fills divide by
     * celestialMax and applicationMax, and by expMax when expCur is positive, so these must then
     * be nonzero.
     */
    public static void drawCard(Graphics g, short x, short y, byte type, byte energyBarType, short energyWidth,
                                int celestialCur, int celestialMax, int applicationCur, int applicationMax,
                                int expCur, int expMax) {
        g.setColor(0x22CEEFA5);
        // The card body is 26 by 25 with a light outline, then a darker inner frame whose corners
        // are marked by single pixels.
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
        // Inner panel on which the status icon is drawn at a 3-pixel inset.
        g.setColor(0xFBAF5C);
        g.fillRect(x + 3, y + 4, 20, 18);
        for (byte j = 0; j < 2; ++j)
            g.drawLine(x + 4, y + 3 + 19 * j, x + 21, y + 3 + 19 * j);


        g.drawImage(statusIcons[type], x + 3, y + 3, 0);
        // The two bars start at x + 26, right of the card, and end in a slanted cap 23 pixels
        // wide.
        if (energyBarType > 0) {
            short offsetX = x;
            int height = 13;
            if (energyBarType == 2)
                height = 3;

            g.setColor(0x496864);

            g.drawLine(offsetX + 26 + energyWidth, y + height, offsetX + 26 + energyWidth, y + height + 10);

            byte j;
            // After this loop j is 2, which puts the experience bar below the two bars.
            for (j = 0; j < 2; ++j)
                g.drawLine(offsetX + 26, y + height + 6 * j, offsetX + 26 + energyWidth, y + height + 6 * j);
            g.drawLine(offsetX + 26 + energyWidth + 1, y + height, offsetX + 49 + energyWidth, y + height + 6);
            g.drawLine(offsetX + 49 + energyWidth - 1, y + height + 10, offsetX + 49 + energyWidth - 1, y + height + 5);

            // The experience bar spans energyWidth + 23 pixels: 30 of 60 with energyWidth 35 fills
            // 29 pixels.
            if (expCur > 0) {
                g.drawLine(offsetX + 26, y + height + 6 * j + 1, offsetX + 26 + energyWidth + 23, y + height + 6 * j + 1);
                g.drawLine(offsetX + 26 + energyWidth + 23, y + height + 6 * j - 1, offsetX + 26 + energyWidth + 23, y + height + 6 * j + 1);
                g.setColor(0xF000F0);
                g.fillRect(offsetX + 26, y + height + 6 * j - 1, expCur * (energyWidth + 23) / expMax, 2);
            }
            // Lighter highlight lines over the frame edges; for k 2 the line extends by 23 across
            // the cap.
            g.setColor(0x22CEEFA5);

            g.drawLine(offsetX + 26 + energyWidth + 1, y + height, offsetX + 26 + energyWidth + 1, y + height + 10);

            for (byte k = 0; k < 3; ++k)
                g.drawLine(offsetX + 26, y + height + 6 * k - k / 2 - 1, offsetX + 26 + energyWidth + k / 2 * 23, y + height + 6 * k - k / 2 - 1);

            g.drawLine(offsetX + 26 + energyWidth + 1, y + height - 1, offsetX + 49 + energyWidth, y + height + 5);
            g.drawLine(offsetX + 49 + energyWidth, y + height + 10, offsetX + 49 + energyWidth, y + height + 5);

            // The number shown comes from player.level, not from celestialCur.
            String valueText = "" + player.level;
            Menu.drawOutlinedText(g, valueText, offsetX + 26 + energyWidth + 12, y + height - 4,
                    0x444444, 0xFBAF5C, (byte) 17);


            g.setColor(0xFF6644);

            // Red bar for the first value: 50 of 100 with energyWidth 35 fills 17 pixels.
            g.fillRect(offsetX + 26, y + height + 1, celestialCur * energyWidth / celestialMax, 4);

            g.setColor(0x00DD66);

            // Green bar for the second value, scaled the same way.
            g.fillRect(offsetX + 26, y + height + 7, applicationCur * energyWidth / applicationMax, 3);
        }
    }

    /**
     * Draws the map with the hero, then the hero's card and the other party members' cards along
     * the bottom edge.
     */
    public final void paint(Graphics graphics) {
        // A repaintState of 16 or more skips painting entirely.
        if (Menu.repaintState >= 16) return;

        // FrameStrip.mode is 1 while the scene image is rendered and 2 while the tiles are drawn
        // over it.
        FrameStrip.mode = 1;
        mapScene.renderScene();
        // moveMode / 2 is 1 only while moveMode is 2 or 3, which shifts the view by half of
        // scrollDx/scrollDy.
        int offsetX = -mapScene.tileWidth + (player.moveMode / 2 * MapScene.scrollDx / 2);
        int offsetY = -mapScene.tileHeight + (player.moveMode / 2 * MapScene.scrollDy / 2);
        // The scene image is drawn one tile up and left, shifted by the same half scroll as the
        // tiles.
        graphics.drawImage(MapScene.drawImage, offsetX, offsetY, 0);
        FrameStrip.mode = 2;
        mapScene.drawTiles(graphics, player.tileX, player.tileY, (short) (heroScreenX + (player.moveMode / 2 * MapScene.scrollDx / 2)),
                (short) (heroScreenY + (player.moveMode / 2 * MapScene.scrollDy / 2)), (short) 0, screenWidth, (short) 0, screenHeight);

        // A repaintState of 9 to 15 draws the map once and raises it to 16, so later paints stop
        // until something lowers it, as commandAction and drawTicker do.
        if (Menu.repaintState >= 9) {
            Menu.repaintState = 16;
            return;
        }

        // With flag bit 0 set, the cards are drawn only when hasPointer is set.
        if ((player.optionBits & 1) != 0)
            if (!hasPointer) return;

        // Party members are listed in player.teamMembers.
        byte partySize = (byte) player.teamMembers.size();

        // Card spacing: 25 for a party of four under 180 pixels wide; otherwise 50 above 220, 20
        // below 170 and 35 in between.
        short cardSpacing = 35;
        if (partySize == 4 && screenWidth < 180)
            cardSpacing = 25;
        else if (screenWidth > 220)
            cardSpacing = 50;
        else if (screenWidth < 170)
            cardSpacing = 20;

        // The hero's bars take the first two stats, stored with their middle bytes swapped,
        // against maxValues; no experience bar is drawn.
        drawCard(graphics, (short) 2, (short) (screenHeight - 28), player.playerClass,
                (byte) 1, cardSpacing, BattleScreen.swapMiddleBytes(player.stats[0], 0), player.maxValues[0], BattleScreen.swapMiddleBytes(player.stats[1], 0), player.maxValues[1], 0, 0);

        // Other members' cards need a party of two or more and a screen wider than 170.
        if (partySize > 1 && screenWidth > 170) {
            // Step and start x depend on the party size. On a 240-pixel screen with three members,
            // the step is 28 + 6 + 4 = 38 and startX is 240 - 76 + 16 + 0 = 180; each further card
            // sits one step to the left.
            short slotStep = (short) (28 + screenWidth / 220 * 6 + partySize % 2 * 4);

            short startX = (short) (screenWidth - slotStep * (5 - partySize) + partySize % 2 * 16 + (4 - partySize) / 2 * 24);
            byte slot = 0;
            for (byte member = 0; member < partySize; ++member) {
                int memberId;
                // The hero's own entry is skipped, so slot counts only the cards drawn.
                if ((memberId = ((PathSearch) player.teamMembers.elementAt(member)).id) != player.playerId) {

                    // Member cards carry no bars, and the low byte of route picks the status icon.
                    drawCard(graphics, (short) (startX - slotStep * slot), (short) (screenHeight - 28),
                            (byte) ((PathSearch) player.teamMembers.elementAt(member)).route, (byte) 0, (short) 0, 0, 0, 0, 0, 0, 0);

                    // Draws the tooltip over a member whose id matches the message's.
                    if (tipMessage != null && ((PathSearch) player.teamMembers.elementAt(member)).id == tipMessage.id)
                        drawTooltip(graphics, (short) (startX - slotStep * slot));
                    slot++;
                }
            }
        }
    }

    /**
     * Handles one server reply. type -1 means a packet whose first two bytes, cmdA and cmdB,
     * select the action; any other type sets disconnectCode to 9 + type. Replies fill msg and
     * menu, which are shown after the switch, and a header-80 reply can rebuild the map. The
     * method is synchronized on the controller, as commandAction is.
     */
    public final synchronized void handlePacket(short type, DataInputStream is) {
        Menu menu = null;
        String msg = null;
        boolean waitForReply = false;
        try {
            if (type == -1) {
                byte cmdA = is.readByte();
                byte cmdB = is.readByte();
                packet: switch (cmdA) {
                    // Header 8 with cmdB 0 hands the stream to BattleScreen and nulls is, so the
                    // close after the switch does not run; cmdB -1 sets command 0.
                    case 8:
                        if (cmdB == 0) {
                            // the stream is handed over and must stay open
                            BattleScreen.input = is;
                            is = null;
                            BattleScreen.command = -2;
                            break;
                        }
                        if (cmdB == -1) {
                            BattleScreen.command = 0;
                        }
                        break;
                    case 9:
                        BattleScreen.command = 0;
                        break;
                    // Header 64 matches the opcode form 48 sends; cmdB 0 saves the new account.
                    case 64:
                        Screen.clearFrom((byte)5);
                        msg = is.readUTF();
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
                    // Header 80 answers a sendPacket request. Subtypes below 96 call
                    // Screen.clearFrom(2), 76 and 79 also drop every actor, and the player state
                    // is read before the subtype's own data.
                    case 80: {
                        replyPending = false;
                        byte cmdC = is.readByte();
                        if (cmdC < 96) {
                            Screen.clearFrom((byte)2);
                        }
                        if (cmdC == 76 || cmdC == 79) {
                            actors.removeAllElements();
                        }
                        player.readState(is);
                        // Most subtypes end with break packet and skip the map load below; only
                        // 76, 77 and 79 leave the inner switch normally and fall through to it.
                        switch (cmdC) {
                            case 1: 
                            case 19: {
                                // cmdB 16 attaches a PathSearch read from the stream to the
                                // confirm row and gives the menu dataId 5635.
                                menu = new Menu((byte)32, (short)0, is.readUTF());
                                MenuItem it = menu.addItem("\u786e\u5b9a", null);
                                if (cmdB == 16) {
                                    menu.dataId = 5635;
                                    it.data = new PathSearch(is);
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
                                msg = is.readUTF();
                                // cmdB 0 asks for the next reply with opcode 81 and shows the
                                // waiting box until it arrives.
                                if (cmdB == 0) {
                                    waitForReply = true;
                                    linkThread.send((byte)81);
                                }
                                break packet;
                            }
                            case 17: {
                                // Builds the friends list from one flag byte per recruit; rows for
                                // online entries get slot 2.
                                Vector offline = new Vector();
                                byte count = (byte)player.recruits.size();
                                byte[] flags = new byte[count];
                                is.read(flags);
                                menu = new Menu((byte)16, (short)5632, null);
                                // online entries first, the others after them
                                byte i = 0;
                                while (i < count) {
                                    PathSearch pn = (PathSearch)player.recruits.elementAt(i);
                                    if (flags[i] > 0) {
                                        MenuItem it = menu.addItem(new StringBuffer().append(pn.name).append("(").append(pn.id).append(")[\u5728\u7ebf]").toString(), null);
                                        it.slot = 2;
                                        it.data = pn;
                                    } else {
                                        offline.addElement(pn);
                                    }
                                    ++i;
                                }
                                byte j = 0;
                                while (j < offline.size()) {
                                    PathSearch pn = (PathSearch)offline.elementAt(j);
                                    MenuItem it = menu.addItem(new StringBuffer().append(pn.name).append("(").append(pn.id).append(")").toString(), null);
                                    it.data = pn;
                                    ++j;
                                }
                                break packet;
                            }
                            // The stream goes to BattleScreen mode 65. Unlike with subtype 72, is
                            // is not nulled, so it is still closed after the switch.
                            case 21: {
                                BattleScreen.input = is;
                                new BattleScreen((byte)65);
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
                                menu = new Menu((byte)32, (short)0, null);
                                menu.hint = "\u4efb\u52a1\u8bb0\u5f55";
                                menu.addItem("\u786e\u5b9a", sb.toString());
                                break packet;
                            }
                            case 25: {
                                // coins receives the board's page state, with the current page in
                                // bits 8-15 and the page count from bit 16; menu 4614 pages with
                                // it.
                                coins = is.readInt();
                                String title = is.readUTF();
                                menu = createMenu((byte)32, (short)4614, (byte)17);
                                menu.title = title;
                                menu.locked = true;
                                break packet;
                            }
                            case 26: 
                            case 27: 
                            case 70: 
                            case 78: 
                            case 101: {
                                msg = is.readUTF();
                                break packet;
                            }
                            // Lists the equipment to sort in menu 6128. Each item's mask is its
                            // row index, and the equipped slots are copied to backupSlots so 6128
                            // can restore them.
                            case 32: {
                                byte itemCount = is.readByte();
                                menu = new Menu((byte)32, (short)6128, null);
                                byte n2 = 0;
                                while (n2 < itemCount) {
                                    Equipment eq = new Equipment(null);
                                    eq.read(is);
                                    eq.mask = n2;
                                    // The row text ends with the low 20 bits of props divided by
                                    // 10, then a closing bracket.
                                    MenuItem it = menu.addItem(eq.name, new StringBuffer().append(eq.name).append(":\n").append(eq.description).append((eq.props & 1048575) / 10).append("\u3011").toString());
                                    it.data = eq;
                                    ++n2;
                                }
                                menu.addItem("\u786e\u5b9a", null);
                                menu.addItem("\u53d6\u6d88", null);
                                menu.locked = true;
                                isLoading = true;
                                // keep a copy of the current equipment
                                player.backupSlots = new Equipment[FrameTicker.fixedSlots];
                                System.arraycopy(player.equipment, 0, player.backupSlots, 0, FrameTicker.fixedSlots);
                                break packet;
                            }
                            case 33: {
                                msg = is.readUTF();
                                break packet;
                            }
                            // Title menu 5728. Row 0 is no title, with index 0, then come the
                            // server's titles, then the fixed titleNames with indices from 64.
                            // choice finds the current title's row: with three server titles and
                            // current 65, it is 3 + 1 + 1 = 5.
                            case 34: {
                                short current = is.readShort();
                                byte nl = is.readByte();
                                menu = new Menu((byte)16, (short)5728, null);
                                MenuItem noTitleItem = menu.addItem("\u4e0d\u663e\u793a\u79f0\u53f7", null);
                                noTitleItem.index = 0;
                                byte choice = 0;
                                byte j = 0;
                                while (j < nl) {
                                    MenuItem mi = menu.addItem(is.readUTF(), null);
                                    mi.index = is.readShort();
                                    if (mi.index == current) {
                                        choice = (byte)(j + 1);
                                    }
                                    mi.slot = 2;
                                    // Server titles 96-103 get slot 1 and other server titles slot
                                    // 2; fixed titles get slot 4.
                                    if (mi.index >= 96 && mi.index < 104) {
                                        mi.slot = 1;
                                    }
                                    ++j;
                                }
                                byte index = 0;
                                while (index < FrameTicker.titleNames.length) {
                                    MenuItem mi = menu.addItem(FrameTicker.titleNames[index], null);
                                    mi.index = 64 + index;
                                    if (mi.index == current) {
                                        choice = (byte)(nl + 1 + index);
                                    }
                                    mi.slot = 4;
                                    ++index;
                                }
                                menu.addItem("\u53d6\u6d88", null);
                                menu.selectItem(choice);
                                break packet;
                            }
                            // Loads the balance, the owned items into shopLists[1] and the
                            // catalogue into shopLists[0].
                            case 36: 
                            case 38: {
                                celestialEnergy = is.readInt();
                                shopLists[1] = new Vector();
                                byte nl = is.readByte();
                                byte j2 = 0;
                                while (j2 < nl) {
                                    PathSearch pn = new PathSearch(is);
                                    shopLists[1].addElement(pn);
                                    ++j2;
                                }
                                shopLists[0] = new Vector();
                                byte nl2 = is.readByte();
                                byte j = 0;
                                while (j < nl2) {
                                    PathSearch pn = new PathSearch(is);
                                    // the high 16 bits carry the mask, the low 16 bits the id
                                    pn.mask = pn.id >>> 16;
                                    pn.id &= 65535;
                                    shopLists[0].addElement(pn);
                                    ++j;
                                }
                                itemEffectsText = is.readUTF();
                                // Subtype 36 opens the category menu 5665. Subtype 38 reopens the
                                // main menu on its shop row, opens the shop submenu at the row
                                // menu 5666 saved in coins, and then resets coins.
                                if (cmdC == 36) {
                                    menu = createMenu((byte)16, (short)5665, (byte)27);
                                    break packet;
                                }
                                menu = createMenu((byte)32, (short)8192, (byte)0);
                                menu.hint = "\u4e3b\u83dc\u5355";
                                menu.notifyListener = true;
                                menu.popupVisible = false;
                                menu.relayout();
                                menu.selected = 1;
                                attach(menu, (byte)4);
                                menu.subMenu.selected = (byte)coins;
                                coins = 0;
                                attach(menu.subMenu, (byte)0);
                                menu = null;
                                break packet;
                            }
                            // A positive id names the item used: its count in route drops by one,
                            // and the entry is removed at zero.
                            case 39: {
                                msg = is.readUTF();
                                int id = is.readInt();
                                if (id > 0) {
                                    itemEffectsText = is.readUTF();
                                    byte nl = (byte)shopLists[1].size();
                                    byte j = 0;
                                    while (j < nl) {
                                        PathSearch pn = (PathSearch)shopLists[1].elementAt(j);
                                        if (pn.id == id) {
                                            if ((pn.route -= 1L) <= 0L) {
                                                shopLists[1].removeElementAt(j);
                                            }
                                            break;
                                        }
                                        ++j;
                                    }
                                }
                                break packet;
                            }
                            case 40: {
                                menu = new Menu((byte)32, (short)0, is.readUTF());
                                menu.addItem("\u786e\u5b9a", null);
                                menu.hint = "\u7279\u6b8a\u5c5e\u6027";
                                break packet;
                            }
                            // Purchase result: the new balance, then bought entries until one with
                            // id -1.
                            case 42: {
                                msg = is.readUTF();
                                celestialEnergy = is.readInt();
                                // entries up to an id of -1; known ids are added up, new ones appended
                                while (true) {
                                    PathSearch pn = new PathSearch(is);
                                    if (pn.id == -1) {
                                        break packet;
                                    }
                                    byte nl = (byte)shopLists[1].size();
                                    byte dt = 0;
                                    while (dt < nl) {
                                        PathSearch owned = (PathSearch)shopLists[1].elementAt(dt);
                                        if (pn.id == owned.id) {
                                            owned.route += pn.route;
                                            break;
                                        }
                                        ++dt;
                                    }
                                    if (dt >= nl) {
                                        shopLists[1].addElement(pn);
                                    }
                                }
                            }
                            // Mentor info menu 5712. A negative disciple count leaves out the
                            // second row and its list; otherwise the list goes to menu.target for
                            // row 1.
                            case 48: {
                                menu = new Menu((byte)32, (short)5712, null);
                                menu.addItem("\u5e08\u7236\u4fe1\u606f", is.readUTF());
                                byte count = is.readByte();
                                if (count >= 0) {
                                    menu.addItem("\u5f92\u5f1f\u4fe1\u606f", new StringBuffer().append("[\u5df2\u7ecf\u51fa\u5e08\u7684\u5f92\u5f1f\u6570:").append(is.readByte()).append("]\n[\u5f53\u524d\u5728\u7ebf\u5f92\u5f1f\u6570:").append(count).append("]").toString());
                                    Vector array = new Vector(count);
                                    byte i = 0;
                                    while (i < count) {
                                        array.addElement(new PathSearch(is));
                                        ++i;
                                    }
                                    menu.target = array;
                                }
                                menu.addItem("\u5e08\u5f92\u8bf4\u660e", is.readUTF());
                                break packet;
                            }
                            // Script blocks, each a short length followed by that many bytes,
                            // replace slot 0 and run from the start.
                            case 65: {
                                byte[][] blocks = new byte[is.readByte()][];
                                byte j = 0;
                                while (j < blocks.length) {
                                    blocks[j] = new byte[is.readShort()];
                                    is.readFully(blocks[j]);
                                    ++j;
                                }
                                mapScene.scripts[0] = blocks;
                                MapScene.scriptIndex = 0;
                                MapScene.scriptPos = 0;
                                isLoading = false;
                                mapScene.runScript();
                                break packet;
                            }
                            // Hands the stream to BattleScreen with command -3; is is nulled so
                            // the stream stays open.
                            case 72: {
                                BattleScreen.input = is;
                                is = null;
                                BattleScreen.command = -3;
                                break packet;
                            }
                            case 76: 
                            case 77: {
                                break;
                            }
                            case 79: {
                                // pendingNotice is set before the map loads, so the ticker shows
                                // it afterwards.
                                pendingNotice = is.readUTF();
                                break;
                            }
                            default: {
                                break packet;
                            }
                        }
                        // load the new map
                        gameInstance.hide();
                        mapScene = new MapScene();
                        mapScene.loadSprites(is);
                        mapScene.loadMapHeader(is);
                        Screen.clearFrom((byte)1);
                        show();
                        mapScene.loadMapTiles(is);
                        // Cached player frames and the old wanderers are dropped. New wanderers
                        // spawn when the map has enemy sprites and mapId bit 6 (64) is clear.
                        player.factions = null;
                        player.frameData = null;
                        player.frameCache = null;
                        player.frameIndex = 0;
                        MapScene.wanderers = null;
                        if (mapScene.enemySprites.length > 0 && (mapScene.mapId & 64) == 0) {
                            mapScene.spawnWanderers((byte)-1);
                        }
                        // Stamps the load time for the encounter delay and runs the map's last
                        // script from its start.
                        lastTickTime = FrameTicker.frameCount;
                        MapScene.scriptIndex = (byte)(mapScene.scripts.length - 1);
                        MapScene.scriptPos = 0;
                        mapScene.runScript();
                        // In the free build, the login notices are shown after the first load off
                        // map 80 and then dropped. The break leaves the packet switch, so
                        // entryScript does not run that time.
                        if (noticeItems != null && freeVersion && player.mapNumber != 80) {
                            menu = new Menu((byte)32, (short)7698, null);
                            menu.hint = "\u6df7\u6c8c\u53cb\u60c5\u63d0\u793a";
                            menu.addItem("\u5f00\u59cb\u6e38\u620f", noticeItems[0]);
                            menu.addItem("\u8d2d\u4e70\u9053\u5177", "\u8d2d\u4e70\u5929\u5143\u548c\u9053\u5177");
                            // the remaining items come in title and text pairs
                            int nl = noticeItems.length;
                            byte dt = 1;
                            while (dt < nl) {
                                menu.addItem(noticeItems[dt], noticeItems[dt + 1]);
                                dt += 2;
                            }
                            noticeItems = null;
                            break;
                        }
                        // An empty entryScript array runs nothing.
                        if (entryScript.length > 0) {
                            mapScene.scripts[0] = entryScript;
                            MapScene.scriptIndex = 0;
                            MapScene.scriptPos = 0;
                            mapScene.runScript();
                        }
                        break;
                    }
                    // Header 81: cmdB 0 asks again with opcode 81, cmdB 1 passes the stream to
                    // BattleScreen mode 70, and any other value ends the wait with a message.
                    case 81:
                        if (cmdB == 0) {
                            linkThread.send((byte)81);
                            break;
                        }
                        if (cmdB == 1) {
                            activeMenu = null;
                            BattleScreen.input = is;
                            new BattleScreen((byte)70);
                            break;
                        }
                        Screen.clearFrom((byte)2);
                        msg = is.readUTF();
                        isLoading = false;
                        break;
                    // Header 96 is the login result. On success it resets the tick counters, reads
                    // the member id, token, player state and notices, and calls
                    // Screen.clearFrom(0). It then asks for the current map with opcode 77 and
                    // saves the credentials with coins, so the login form can preselect the server
                    // and network next time.
                    case 96:
                        Screen.clearFrom((byte)5);
                        msg = is.readUTF();
                        if (cmdB == 0) {
                            FrameTicker.tick = 0;
                            FrameTicker.lastTick = 0;
                            player.memberId = is.readShort();
                            player.token = is.readInt();
                            player.readState(is);
                            byte nl = is.readByte();
                            noticeItems = new String[nl];
                            byte j = 0;
                            while (j < nl) {
                                noticeItems[j] = is.readUTF();
                                ++j;
                            }
                            Screen.clearFrom((byte)0);
                            waitForReply = true;
                            dataOut.writeByte(77);
                            dataOut.writeShort(player.mapNumber);
                            sendPacket();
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
                    // Header 100 answers the first login step. cmdB 0 carries the server address
                    // and a key: msg is cleared so nothing is shown, and the full login is sent
                    // with opcode 96. Any other cmdB shows menu 7728, and a message ending in !
                    // offers only the exit row.
                    case 100: {
                        msg = is.readUTF();
                        if (cmdB == 0) {
                            ServerLink.serverAddress = msg;
                            String key = is.readUTF();
                            msg = null;
                            // The first short is the current time modulo 32767.
                            dataOut.writeShort((short)(System.currentTimeMillis() % Short.MAX_VALUE));
                            dataOut.writeInt(this.clientVersion << 8 | 6);
                            dataOut.writeUTF(player.userName);
                            dataOut.writeUTF(player.password);
                            dataOut.writeUTF(key);
                            linkThread.send((byte)96);
                            break;
                        }
                        Screen.clearFrom((byte)5);
                        menu = new Menu((byte)32, (short)7728, msg);
                        menu.hint = "\u6df7\u6c8c\u53cb\u60c5\u63d0\u793a";
                        menu.slot = 4;
                        if (!msg.endsWith("!")) {
                            menu.addItem("\u5b98\u7f51\u4e0b\u8f7d", "");
                            menu.addItem("\u817e\u8baf\u4e13\u533a", "");
                        }
                        menu.addItem("\u9000\u51fa\u6e38\u620f", "");
                        msg = null;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The stream is closed only when it was not handed to BattleScreen.
                if (is != null) {
                    is.close();
                }
            } else {
                this.disconnectCode = (byte)(9 + type);
            }
        }
        catch (Exception x) {
            x.printStackTrace();
            ++this.disconnectCode;
        }
        // The dialog carries pauseTicks -31, which attach's MessageBox branch answers by ending
        // the midlet.
        if (this.disconnectCode > 0) {
            MessageBox dialog = new MessageBox((byte)12);
            dialog.show(new StringBuffer().append("\u60a8\u5df2\u6389\u7ebf,\u8bf7\u91cd\u65b0\u767b\u5f55").append(this.disconnectCode).toString());
            dialog.closeFlag = true;
            dialog.slot = 5;
            dialog.pauseTicks = -31;
            dialog.show();
        }
        // The message is queued before the menu is shown.
        if (msg != null && msg.length() > 0) {
            showNotice(msg, waitForReply);
        }
        if (menu != null) {
            menu.show();
        }
    }

    /**
     * With waitForReply, shows a timed MessageBox 13 and queues the text for the ticker, unless
     * the text is null or x, which only raises the waiting box. Without waitForReply, the text is
     * queued directly.
     */
    public static void showNotice(String text, boolean waitForReply) {
        if (waitForReply) {
            MessageBox dialog = new MessageBox((byte)13);
            dialog.showTimed("x", (byte)0);
            dialog.closeFlag = true;
            dialog.show();
            if (text == null || text.equals("x")) {
                return;
            }
            pendingNotice = text;
            return;
        }
        pendingNotice = text;
    }

    /**
     * Builds a menu with one row per label in Screen.menuLabels[labelIndex], in order; the row
     * index a handler later sees is the label's index in that array.
     */
    public static Menu createMenu(byte type, short dataId, byte labelIndex) {
        Menu menu = new Menu(type, dataId, null);
        byte i = 0;
        while (i < Screen.menuLabels[labelIndex].length) {
            String label = Screen.menuLabels[labelIndex][i];
            // "label[text" gives an item with a text, otherwise a plain item
            int bracket = label.indexOf('[');
            if (bracket >= 0) {
                menu.addItem(label.substring(0, bracket++), label.substring(bracket));
            } else {
                menu.addItem(label, null);
            }
            ++i;
        }
        return menu;
    }

    /**
     * mode below 3 acts on a selection in a Menu. Modes 3 to 15 build the submenu for the source's
     * current row and link it through subMenu and sibling. Modes 16 to 31 handle a MessageBox.
     * Requests that wait for a reply set msg to "x" and waitForReply to true, and both go to
     * showNotice after the try block.
     */
    public final void attach(Screen screen, byte mode) {
        Menu menu = null;
        String msg = null;
        boolean waitForReply = false;
        Form form = null;
        Vector list = null;
        try {
            // Modes 0 to 2 act on the chosen row of a menu. Each branch leaves the next screen in
            // menu or form and a notice in msg, which are acted on after the chain.
            if (mode < 3) {
                Menu source = (Menu) screen;
                MenuItem menuItem = (MenuItem) source.items.elementAt(source.selected);
                // break handled skips to the common display step after the chain.
                handled: {
                    // Quick menu 6553, opened by key code 1000.
                    if (source.dataId == 6553) {
                        switch (source.selected) {
                            case 0:
                                // Row 0 sets keyBuffer.active to 1 and its cached key to 8, the
                                // main-menu code in update.
                                keyBuffer.active = 1;
                                keyBuffer.cachedKey = 8;
                                break;
                            case 1:
                            // Rows 1 and 2 open the message menu at rows 2 and 3 and handle that
                            // row at once.
                            case 2: {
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
                            midlet.platformRequest("www.gameportal.example/wap/lyt/index.php?action=interfixdown&do=khd&sid=YOUR_SID");
                        } else if (source.selected == 1 && source.items.size() > 1) {
                            midlet.platformRequest("http://g.3g.qq.com/g/s?sid=YOUR_SID&aid=g_at_hdZoneIndex&cid=hdZone");
                        }
                        midlet.notifyDestroyed();
                    } else if (source.dataId == 7680) {
                        int choice = source.selected;
                        if (freeVersion && choice == 3) {
                            choice++;
                        }
                        switch (choice) {
                            // Quick path list. Each named entry whose variable is not 10 is
                            // listed, with marks 2, 3 and 4 prefixing the first, second or third
                            // character of the literal. An entry with no string and variable 0
                            // takes its name from its script's first block, skipping one byte.
                            case 0: {
                                menu = new Menu((byte) 18, (short) 7424, null);
                                for (byte idx = 0; idx < mapScene.variableStrings.length; idx++) {
                                    if (mapScene.variableStrings[idx] != null && mapScene.variables[idx] != 10) {
                                        short mark = mapScene.variables[idx];
                                        String label = mapScene.variableStrings[idx];
                                        if (mark > 1) {
                                            label = new StringBuffer().append("！？ ".charAt(mark - 2)).append(label).toString();
                                        }
                                        // The row keeps idx + 1. The 7424 handler matches this
                                        // value against tagIndex.
                                        menu.addItem(label, null).data = new Integer(idx + 1);
                                    } else if (mapScene.variables[idx] == 0) {
                                        ByteArrayInputStream stream = new ByteArrayInputStream(mapScene.scripts[idx + 1][0], 1, mapScene.scripts[idx + 1][0].length - 1);
                                        menu.addItem(new DataInputStream(stream).readUTF(), null).data = new Integer(idx + 1);
                                    }
                                }
                                break;
                            }
                            case 1:
                                menu = createMenu((byte) 32, (short) 7697, (byte) 29);
                                menu.hint = "游戏帮助";
                                break;
                            // Settings menu 7696. Rows 0-5 map to option bits 0, 1, 3, 4, 5 and 6,
                            // the last read from bit 7 with reversed labels. Each label gains two
                            // characters cut from choices at offset value * 2, and bits 1-2 and
                            // 5-6 are three-state fields.
                            case 2: {
                                menu = createMenu((byte) 16, (short) 7696, (byte) 20);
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
                                        offset = (byte) ((player.optionBits >> bit & 1) * 2);
                                    } else if (bit == 5) {
                                        offset = (byte) ((player.optionBits >> bit & 3) * 2);
                                        choices = "普通慢速快速";
                                    } else {
                                        offset = (byte) ((player.optionBits >> 1 & 3) * 2);
                                        choices = "打开半开关闭";
                                    }
                                    MenuItem option = (MenuItem) menu.items.elementAt(row);
                                    option.lines[0] = new StringBuffer().append(option.lines[0]).append(":").append(choices.substring(offset, offset + 2)).toString();
                                }
                                break;
                            }
                            // Password change form 54; commandAction sends its three fields in
                            // order.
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
                        byte bit = source.selected;
                        if (bit >= 2) {
                            bit++;
                        }
                        if (menuItem.lines[0].equals("返回")) {
                            menu = source.parent;
                        } else {
                            String choices;
                            int offset;
                            if (bit != 1 && bit != 5) {
                                if (bit == 6) {
                                    bit++;
                                }
                                // Flips the chosen bit and keeps the others; a set bit 3 becomes
                                // clear and a clear one becomes set.
                                short mask = (short) (1 << bit);
                                player.optionBits = (short) (player.optionBits & ~mask | ~player.optionBits & mask);
                                offset = (byte) ((player.optionBits >> bit & 1) * 2);
                                choices = "打开关闭";
                                // Bit 7 uses reversed labels and is then lowered to 6.
                                if (bit == 7) {
                                    choices = "关闭打开";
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
                                // The speed field sets tickerSpeed to 10, 6 or 15. Speed 1 gives
                                // (0 * 5) - (1 * 4) = -4, and speed 2 gives (1 * 5) - 0 = 5.
                                tickerSpeed = 10;
                                if (speed > 0) {
                                    bit = (byte) ((1 - speed % 2) * 5 - speed % 2 * 4);
                                    tickerSpeed += bit;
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
                            String text = menuItem.lines[0];
                            menuItem.lines[0] = new StringBuffer().append(text.substring(0, text.length() - 2)).append(choices.substring(offset, offset + 2)).toString();
                        }
                        // Only bit 7 leaves menu as it is. It survives to here only for row 6 when
                        // that row is 返回, which keeps the parent; every other row re-shows this
                        // menu.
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
                        // Routes to the first tile, scanning column by column, whose tagIndex
                        // equals the chosen row's value. If none matches, nothing is shown.
                        PathSearch search = new PathSearch(null);
                        int target = ((Integer) menuItem.data).intValue();
                        for (byte x = 0; x < mapScene.mapWidth; x++) {
                            for (byte y = 0; y < mapScene.mapHeight; y++) {
                                if (mapScene.tiles[mapScene.tileGrid[x][y]].tagIndex == target) {
                                    // Packs x, y + 1, tileX and tileY one byte each, high to
                                    // low. For example, x 3, y 4, tileX 2 and tileY 7 give
                                    // 0x03050207.
                                    search.route = (x << 24) + (y + 1 << 16) + (player.tileX << 8) + player.tileY;
                                    search.search();
                                    player.scriptPos = 0;
                                    player.pendingCommands = (byte[]) search.path;
                                    // Returns without msg or menu; the new route is left in
                                    // player.pendingCommands from index 0.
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
                                    // Each skill occupies the low four bits of its layout in slots
                                    // out of 10, and the return row shows how many are left.
                                    usedSlots += player.skills[idx].layout & 0xf;
                                }
                                menu.addItem("返回", new StringBuffer().append("剩余技能格：").append(10 - usedSlots).toString());
                                menu.hint = "已学技能";
                                break;
                            }
                            case 3:
                                msg = "x";
                                waitForReply = true;
                                dataOut.writeByte(40);
                                sendPacket();
                                break;
                            case 4: {
                                menu = new Menu((byte) 18, (short) 7937, null);
                                menu.selectable = true;
                                // Points are edited on a copy kept in lock, so cancelling leaves
                                // player.attrs unchanged.
                                short[] points = new short[6];
                                System.arraycopy(player.attrs, 0, points, 0, 6);
                                lock = points;
                                for (byte idx = 0; idx < 6; idx++) {
                                    menu.addItem(new StringBuffer().append(attributeNames[idx]).append(":").append(((short[]) lock)[idx]).toString(), null);
                                }
                                menu.addItem("确定", null);
                                menu.addItem("取消", null);
                                break;
                            }
                            case 5: {
                                menu = new Menu((byte) 32, (short) 0, null);
                                menu.hint = "任务记录";
                                String questLog = "";
                                for (byte idx = (byte) (player.tracked.size() - 1); idx >= 0; idx--) {
                                    PathSearch quest = (PathSearch) player.tracked.elementAt(idx);
                                    questLog = new StringBuffer().append(questLog).append(" ★").append(quest.name).append("\n").toString();
                                }
                                menu.addItem("确定", questLog);
                                break;
                            }
                            case 6:
                                msg = "x";
                                waitForReply = true;
                                dataOut.writeByte(34);
                                sendPacket();
                                break;
                            default:
                                break;
                        }
                    } else if (source.dataId == 7938) {
                        menu = source.selected == source.items.size() - 1 ? source.parent : source;
                    } else if (source.dataId == 7937) {
                        if (((short[]) lock)[5] > 0 && source.selected < 5) {
                            // moves one point from "remaining" to the chosen attribute
                            for (byte step = 0; step < 2; step++) {
                                MenuItem row = (MenuItem) source.items.elementAt((1 - step) * source.selected + step * 5);
                                String text = row.lines[0];
                                byte valueStart = (byte) (text.indexOf(":") + 1);
                                row.lines[0] = new StringBuffer().append(text.substring(0, valueStart)).append(Integer.parseInt(text.substring(valueStart)) + 1 - step * 2).toString();
                            }
                            ((short[]) lock)[source.selected]++;
                            ((short[]) lock)[5]--;
                        } else if (source.selected == 6) {
                            msg = "x";
                            waitForReply = true;
                            dataOut.writeByte(20);
                            for (byte idx = 0; idx < 6; idx++) {
                                dataOut.writeShort(((short[]) lock)[idx]);
                            }
                            sendPacket();
                            menu = source.parent;
                        } else if (source.selected == 7) {
                            lock = null;
                            menu = source.parent;
                        }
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
                            // Row 2 opens the chat form 50. coins is cleared for the emote and
                            // mood picks, and lock takes the menu's target, the recipient if one
                            // was set.
                            case 2:
                                form = createForm("发送消息(40字内)", (byte) 50);
                                form.append(new TextField("说明:发送四方消息每天的前5条免费,超出后每条花费4天元;发送其它消息全部免费", null, chatMaxLength, 0));
                                form.append(new ChoiceGroup("", ChoiceGroup.MULTIPLE, Screen.menuLabels[22], null));
                                coins = 0;
                                lock = source.target;
                                currentForm = form;
                                break;
                            // Row 3 opens the message view 4610 and builds its first submenu at
                            // once.
                            case 3:
                                menu = createMenu((byte) 32, (short) 4610, (byte) 9);
                                menu.hint = "查看消息";
                                menu.notifyListener = true;
                                menu.popupVisible = false;
                                menu.relayout();
                                menu.selectable = true;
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
                        MapScene.actionId = (short) (32 + source.selected);
                    } else if (source.dataId == 4612) {
                        menu = createMenu((byte) 18, (short) 4613, (byte) 16);
                    } else if (source.dataId == 4613) {
                        if (source.selected == 0) {
                            msg = "x";
                            waitForReply = true;
                            dataOut.writeByte(25);
                            dataOut.writeInt(source.parent.selected);
                            sendPacket();
                        } else {
                            int cost = 10;
                            if (freeVersion) {
                                cost = 40;
                            }
                            form = createForm("留言(30字内)", (byte) 58);
                            form.append(new TextField(new StringBuffer().append("提示:每发布一条留言需要花费").append(cost).append("天元").toString(), null, 30, 0));
                            coins = source.parent.selected;
                        }
                    } else if (source.dataId == 4614) {
                        menu = source;
                        switch (source.selected) {
                            case 0:
                                if ((coins >> 8 & 0xff) >= (coins >> 16) - 1) {
                                    msg = "已到达最后一页";
                                }
                                break;
                            case 1:
                                break;
                            case 2: {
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
                        if ((coins & 0xff00) == 0 && source.selected == 1) {
                            msg = "已到达第一页";
                        }
                        if (msg == null) {
                            msg = "x";
                            waitForReply = true;
                            dataOut.writeByte(25);
                            // ((1 - row) * 2 - 1) * 256 is +256 for row 0 and -256 for row 1, so
                            // with coins 0x030100, row 0 asks for 0x030200.
                            dataOut.writeInt(coins + ((1 - source.selected) * 2 - 1) * 256);
                            sendPacket();
                        }
                    } else if (source.dataId == 4615) {
                        msg = "x";
                        waitForReply = true;
                        dataOut.writeByte(25);
                        // Keeps the page count and low byte and puts the chosen row in bits 8-15.
                        dataOut.writeInt((coins & 0xff00ff) + source.selected * 256);
                        sendPacket();
                    } else if (source.dataId == 4624) {
                        Menu compose = createMenu((byte) 18, (short) 4608, (byte) 8);
                        compose.target = menuItem.data;
                        compose.selected = 2;
                        attach(compose, (byte) 0);
                    } else if (source.dataId == 4625) {
                        if (source.selected == source.items.size() - 1) {
                            menu = new Menu((byte) 16, (short) 4627, null);
                            for (byte idx = 0; idx < 8; idx++) {
                                menu.addItem(player.quickTexts[idx], null);
                            }
                        } else {
                            menu = createMenu((byte) 18, (short) 4626, (byte) 18);
                            menu.hint = new StringBuffer().append(player.channelNames[source.selected]).append("频道").toString();
                            menu.selectItem((byte) (player.channelBits >>> source.selected * 2 & 3));
                        }
                    } else if (source.dataId == 4626) {
                        byte shift = (byte) (source.parent.selected * 2);
                        player.channelBits = player.channelBits & ~(3 << shift) | source.selected << shift;
                    } else if (source.dataId == 4627) {
                        form = createForm("设置快速发言(20字内)", (byte) 59);
                        form.append(new TextField(null, menuItem.label, 20, 0));
                        coins = source.selected;
                    } else if (source.dataId == 5376) {
                        switch (source.selected) {
                            case 0:
                                list = player.recruits;
                                // falls through
                            case 1:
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
                                waitForReply = true;
                                dataOut.writeByte(17);
                                sendPacket();
                                break handled;
                            default:
                                break handled;
                        }
                        if (list == null) {
                            list = actors;
                        }
                        menu = new Menu((byte) 16, (short) (5632 + source.selected), null);
                        for (byte idx = 0; idx < list.size(); idx++) {
                            PathSearch actor = (PathSearch) list.elementAt(idx);
                            if (actor.id != player.playerId) {
                                MenuItem row = menu.addItem(new StringBuffer().append(actor.name).append("(").append(actor.id).append(")").toString(), null);
                                // Inside location codes 1664 to 1695 (low 12 bits), row.slot marks
                                // actors whose level differs from the player's guildId. Elsewhere,
                                // row.slot is the low bit of count.
                                if ((player.mapNumber & 0xfff) >= 1664 && (player.mapNumber & 0xfff) <= 1695) {
                                    if (actor.level != player.guildId) {
                                        row.slot = 1;
                                    } else {
                                        row.slot = 0;
                                    }
                                } else {
                                    row.slot = (byte) (actor.count & 1);
                                }
                                row.data = actor;
                            }
                        }
                        // The party list gets a final row that leaves the party, handled under
                        // dataId 5633.
                        if (list == player.teamMembers) {
                            menu.addItem("退出队伍", null);
                        }
                    } else if (source.dataId == 5408) {
                        switch (source.selected) {
                            case 0:
                            case 1:
                                coins = source.selected;
                                form = createForm("收徒拜师".substring(coins * 2, coins * 2 + 2), (byte) 63);
                                form.append(new TextField("请输入对方ID", null, 8, 2));
                                break;
                            case 2:
                                msg = "x";
                                waitForReply = true;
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
                            waitForReply = true;
                            dataOut.writeByte(47);
                            sendPacket();
                        } else {
                            menu = source.parent;
                        }
                    } else if (source.dataId == 5392) {
                        switch (source.selected) {
                            case 0:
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
                        if (source.dataId == 5633 && source.selected == source.items.size() - 1) {
                            if (player.teamMembers.size() > 1) {
                                dataOut.writeByte(102);
                                sendPacket();
                            }
                            msg = "操作成功";
                        } else {
                            PathSearch teamAction = (PathSearch) menuItem.data;
                            // A low-15-bit count of 4096 or more is a request entry and gets a
                            // 5696 answer menu. Otherwise a player with an id above 100 who is not
                            // the hero gets the action menu 5648, with row 5 relabelled for a
                            // recruit and row 7 for a member when the hero leads.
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
                                        ((MenuItem) menu.items.elementAt(5)).lines[0] = "断交";
                                        break;
                                    }
                                }
                                if (player.teamMembers.size() > 0 && ((PathSearch) player.teamMembers.firstElement()).id == player.playerId) {
                                    byte memberCount = (byte) player.teamMembers.size();
                                    for (byte idx = 0; idx < memberCount; idx++) {
                                        if (teamAction.id == ((PathSearch) player.teamMembers.elementAt(idx)).id) {
                                            ((MenuItem) menu.items.elementAt(7)).lines[0] = "踢出";
                                            break;
                                        }
                                    }
                                }
                            }
                            if (menu != null) {
                                menu.target = menuItem.data;
                            }
                        }
                    } else if (source.dataId == 5712) {
                        // Mentor info 5712: row 1 lists the disciples only when the disciple row
                        // exists.
                        if (source.items.size() >= 3 && source.selected == 1) {
                            Vector partners = (Vector) source.target;
                            menu = new Menu((byte) 16, (short) 5634, null);
                            for (byte idx = 0; idx < partners.size(); idx++) {
                                PathSearch partner = (PathSearch) partners.elementAt(idx);
                                menu.addItem(new StringBuffer().append(partner.name).append("(").append(partner.id).append(") [").append(partner.route).append("]").toString(), null).data = partner;
                            }
                        }
                    } else if (source.dataId == 5696) {
                        // Answers a request with opcode 65. Afterwards count 0 and id 17 put the
                        // row outside both branches above, so it cannot be answered twice.
                        PathSearch partnerTarget = (PathSearch) source.target;
                        byte choice = source.selected;
                        msg = "x";
                        waitForReply = true;
                        dataOut.writeByte(65);
                        // The first int is count << 16 | 0x5050; the long is the chosen row << 28
                        // | the sender's id.
                        dataOut.writeInt(partnerTarget.count << 16 | 0x5050);
                        dataOut.writeLong(choice << 28 | partnerTarget.id);
                        sendPacket();
                        partnerTarget.count = 0;
                        partnerTarget.id = 17;
                    } else if (source.dataId == 5728) {
                        // The last row cancels; other rows send request 35 with the title index.
                        if (source.selected < source.items.size() - 1) {
                            msg = "x";
                            waitForReply = true;
                            dataOut.writeByte(35);
                            dataOut.writeInt(menuItem.index);
                            sendPacket();
                        }
                    } else if (source.dataId == 5648) {
                        // Action menu 5648 for the player held in target.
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
                            // Rows 1, 2 and 5 send the row number as the opcode, followed by the
                            // target id.
                            case 1:
                            case 2:
                            case 5:
                                msg = "x";
                                waitForReply = true;
                                dataOut.writeByte(source.selected);
                                dataOut.writeInt(searchTarget.id);
                                sendPacket();
                                break;
                            case 3:
                                // Row 3 is refused where mapId bit 1 is set.
                                if ((mapScene.mapId & 2) != 0) {
                                    msg = "安全区内,无法偷袭";
                                    break;
                                }
                                msg = "x";
                                waitForReply = true;
                                dataOut.writeByte(source.selected);
                                dataOut.writeInt(searchTarget.id);
                                sendPacket();
                                break;
                            // Row 4 starts a trade. counts gets one entry per fixed slot and bag
                            // item, the hero's offer is listed as text, and menu 6144 keeps the
                            // partner id in extraCount. Without a target, as on the consent path,
                            // row 1 shows the title as the partner's list.
                            case 4: {
                                if (player.counts == null) {
                                    player.counts = new int[FrameTicker.fixedSlots + player.items.size()];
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
                                            inventoryItem = player.equipment[idx];
                                            lineBuilder = new StringBuffer().append(inventoryLines).append("\n\n").append(inventoryItem.name);
                                        } else {
                                            inventoryItem = (Equipment) player.items.elementAt(idx - FrameTicker.fixedSlots);
                                            lineBuilder = new StringBuffer().append(inventoryLines).append("\n\n").append(inventoryItem.name).append("x").append(amount);
                                        }
                                        inventoryLines = lineBuilder.append(":").append(inventoryItem.description).toString();
                                    }
                                }
                                menu = createMenu((byte) 18, (short) 6144, (byte) 10);
                                if (searchTarget != null) {
                                    menu.extraCount = searchTarget.id;
                                } else {
                                    ((MenuItem) menu.items.elementAt(1)).description = source.title;
                                }
                                ((MenuItem) menu.items.firstElement()).description = inventoryLines;
                                menu.selectable = true;
                                isLoading = true;
                                break;
                            }
                            // Row 6 opens the gift menu 5664 and keeps the target id in coins.
                            case 6:
                                menu = new Menu((byte) 32, (short) 5664, null);
                                menu.addItem("赠送", new StringBuffer().append("千里送鹅毛,礼轻情意重。不同的礼物代表不同的意义。你想送点什么给").append(searchTarget.name).append("呢? \n(赠送礼物可是会增加对方的魅力值的哦)").toString());
                                menu.addItem("收徒", new StringBuffer().append("收 ").append(searchTarget.name).append(" 为徒!").toString());
                                menu.addItem("拜师", new StringBuffer().append("拜 ").append(searchTarget.name).append(" 为师!").toString());
                                menu.hint = "勾兑";
                                coins = searchTarget.id;
                                break;
                            // Row 7 invites the target; a party member who is not the leader is
                            // refused.
                            case 7:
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
                                dataOut.writeUTF(String.valueOf(coins));
                                dataOut.writeByte(source.selected - 1);
                                break;
                            default:
                                break handled;
                        }
                        sendPacket();
                        msg = "x";
                        waitForReply = true;
                    } else if (source.dataId == 5665) {
                        byte category = (byte) (source.selected + 1);
                        menu = new Menu((byte) 16, (short) 5669, null);
                        byte itemCount = (byte) shopLists[0].size();
                        for (byte idx = 0; idx < itemCount; idx++) {
                            PathSearch listItem = (PathSearch) shopLists[0].elementAt(idx);
                            if (listItem.mask == category) {
                                menu.addItem(new StringBuffer().append(" ★ ").append(listItem.name).append("(").append(listItem.route).append("天元)").toString(), null).data = listItem;
                            }
                        }
                    } else if (source.dataId == 5669) {
                        PathSearch selectedItem = (PathSearch) menuItem.data;
                        form = createForm(new StringBuffer().append("请填写购买数量(单价:").append(selectedItem.route).append("天元)").toString(), (byte) 53);
                        form.append(new TextField("数量", null, 2, 2));
                        lock = selectedItem;
                        menu = source.parent.parent;
                    } else if (source.dataId == 5666) {
                        if (source.selected == 4) {
                            form = createForm("Q币购买天元", (byte) 46);
                            form.append(new TextField("请输入您要购买的天元的数量", null, 4, 2));
                            form.append(new StringItem("说明:", "1Q币可购买20天元", 0));
                        } else if (shopLists[0] == null) {
                            dataOut.writeByte(38);
                            sendPacket();
                            msg = "x";
                            waitForReply = true;
                            coins = source.selected;
                        } else {
                            switch (source.selected) {
                                case 0:
                                    menu = createMenu((byte) 16, (short) 5665, (byte) 27);
                                    break;
                                case 1: {
                                    menu = new Menu((byte) 16, (short) 5668, null);
                                    menu.hint = "我的道具";
                                    byte ownedCount = (byte) shopLists[1].size();
                                    for (byte idx = 0; idx < ownedCount; idx++) {
                                        PathSearch ownedItem = (PathSearch) shopLists[1].elementAt(idx);
                                        menu.addItem(new StringBuffer().append(" ★ ").append(ownedItem.name).append(" (数量:").append(ownedItem.route).append(")").toString(), null).data = ownedItem;
                                    }
                                    break;
                                }
                                case 2:
                                    menu = new Menu((byte) 32, (short) 5670, itemEffectsText);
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
                            // An entry with id 0 cannot be used, so the list is re-shown.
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
                                if (source.extraCount == 1280) {
                                    form = createForm("查找玩家", (byte) 47);
                                    form.append(new TextField("玩家ID", null, 8, 2));
                                } else {
                                    dataOut.writeByte(39);
                                    dataOut.writeInt(source.extraCount);
                                    sendPacket();
                                    msg = "x";
                                    waitForReply = true;
                                }
                            }
                            menu = source.parent.parent;
                        } else if (source.dataId == 5680) {
                            waitForReply = true;
                            if (source.selected == 0) {
                                switch (player.actionCode) {
                                    case 16:
                                        msg = "x";
                                        break;
                                    case 32:
                                        msg = source.title;
                                        break;
                                    case 48: {
                                        waitForReply = false;
                                        Menu trade = createMenu((byte) 18, (short) 5648, (byte) 7);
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
                            if (waitForReply) {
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
                                    String partnerOrder = ((MenuItem) source.items.elementAt(1)).description;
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
                                    menu = new Menu((byte) 32, (short) 6163, new StringBuffer().append("确定要").append(menuItem.lines[0]).append("吗?\n").toString());
                                    menu.addItem("否", null);
                                    menu.addItem("是", null);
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
                                    waitForReply = true;
                                    sendPacket();
                                }
                                player.counts = null;
                                player.tradeGold = 0;
                                player.tianYuan = 0;
                            } else {
                                menu = source.parent;
                            }
                        } else if (source.dataId == 6160) {
                            switch (source.selected) {
                                case 0:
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
                                    for (byte idx = 0; idx < player.items.size(); idx++) {
                                        Equipment bagItem = (Equipment) player.items.elementAt(idx);
                                        // Bag items whose layout top byte is 33 are not listed for
                                        // trade.
                                        if (bagItem.layout >>> 24 != 33) {
                                            MenuItem row = menu.addItem(new StringBuffer().append(bagItem.name).append("[").append(bagItem.props).append("]").append("已交易数量:").append(player.counts[idx + FrameTicker.fixedSlots]).toString(), null);
                                            row.data = bagItem;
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
                                        Equipment slotItem = player.equipment[idx];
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
                                coins = menuItem.index;
                                form.append(new TextField(new StringBuffer().append("交易数量(共").append(goods.props).append(")").toString(), new StringBuffer().append("").append(player.counts[coins + FrameTicker.fixedSlots]).toString(), 2, 2));
                                menu = source;
                            }
                        } else if (source.dataId == 6162) {
                            if (source.selected == 0) {
                                menu = source.parent;
                            } else {
                                player.counts[menuItem.index] = 1 - player.counts[menuItem.index];
                                attach(source.parent, (byte) 0);
                            }
                        } else if (source.dataId == 4864) {
                            byte treasureCount = (byte) player.treasures.length;
                            menu = new Menu((byte) 32, (short) 4865, null);
                            menu.hint = new StringBuffer().append("灵宝: ").append(menuItem.label).toString();
                            for (byte idx = 0; idx < treasureCount; idx++) {
                                Technique treasure = player.treasures[idx];
                                menu.addItem(treasure.name, new StringBuffer().append("将").append(menuItem.label).append("放入:\n").append(treasure.name).append(":").append(treasure.title).toString());
                            }
                            menu.addItem("丢弃", null);
                            menu.addItem("取消", null);
                        } else if (source.dataId == 4865) {
                            byte treasureCount = (byte) player.treasures.length;
                            String prefix = new StringBuffer().append("放入").append(((MenuItem) source.parent.items.elementAt(source.parent.selected)).label).append("\n").toString();
                            if (source.selected < treasureCount) {
                                Technique spiritTreasure = player.treasures[source.selected];
                                byte slotCount = (byte) spiritTreasure.parts.length;
                                menu = new Menu((byte) 32, (short) 4866, null);
                                menu.hint = new StringBuffer().append("放入").append(player.treasures[source.selected].name).toString();
                                byte firstEmpty = -1;
                                for (byte idx = 0; idx < slotCount; idx++) {
                                    Equipment equip = spiritTreasure.parts[idx];
                                    MenuItem row;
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
                                if (firstEmpty < 0) {
                                    firstEmpty = 0;
                                }
                                menu.selectItem(firstEmpty);
                            } else if (source.selected >= source.items.size() - 2) {
                                if (source.selected == source.items.size() - 2) {
                                    Equipment toRemove = (Equipment) player.treasureBag.elementAt(source.parent.selected);
                                    player.treasureBag.removeElementAt(source.parent.selected);
                                    msg = new StringBuffer().append(((MenuItem) source.parent.items.elementAt(source.parent.selected)).label).append("已丢弃").toString();
                                    FrameTicker.logOut.writeInt(85983232);
                                    FrameTicker.logOut.writeInt(toRemove.layout);
                                    FrameTicker.logOut.writeInt(toRemove.props);
                                }
                                attach(source.parent.parent, (byte) 0);
                            }
                        } else if (source.dataId == 4866) {
                            byte bagIndex = source.parent.parent.selected;
                            Equipment material = (Equipment) player.treasureBag.elementAt(bagIndex);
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
                            if (source.selected != 4) {
                                Technique spiritTreasure = player.treasures[source.selected];
                                byte slotCount = (byte) spiritTreasure.parts.length;
                                menu = new Menu((byte) 32, (short) 5121, null);
                                menu.hint = spiritTreasure.name;
                                if (source.selected < 2) {
                                    menu.addItem("灵胚", new StringBuffer().append(spiritTreasure.name).append(":").append(spiritTreasure.title).append("\n").append(spiritTreasure.describe()).toString());
                                    menu.addItem("凝炼", "升级灵胚");
                                    menu.addItem("打造", "将灵胚打造成法宝");
                                }
                                if (source.selected == 3) {
                                    menu.addItem("完成", "完成任务");
                                }
                                for (byte idx = 0; idx < slotCount; idx++) {
                                    Equipment equip = spiritTreasure.parts[idx];
                                    String title;
                                    String text;
                                    if (equip.layout == 0) {
                                        title = "空";
                                        text = equip.description;
                                    } else {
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
                            Technique spiritTreasure = player.treasures[source.parent.selected];
                            int emptySlots = 0;
                            Equipment[] slots = spiritTreasure.parts;
                            for (byte idx = 0; idx < slots.length; idx++) {
                                if (slots[idx].layout == 0) {
                                    emptySlots++;
                                }
                            }
                            if (!menuItem.label.equals("打造") && !menuItem.label.equals("完成")) {
                                if (menuItem.label.equals("凝炼")) {
                                    if (emptySlots > 0) {
                                        msg = new StringBuffer().append(spiritTreasure.name).append("中还有").append(emptySlots).append("个空位,请选择空位放入灵宝").toString();
                                        menu = source;
                                    } else {
                                        dataOut.writeByte(67);
                                        dataOut.writeInt(268435456 + source.parent.selected);
                                        sendPacket();
                                        msg = "x";
                                        waitForReply = true;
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
                                if ((spiritTreasure.flags & 0xfL) <= 0L) {
                                    msg = "灵胚等级低于2级,还需要凝炼升级";
                                    menu = source;
                                } else {
                                    menu = createMenu((byte) 16, (short) 5122, (byte) 3);
                                    menu.hint = "打造";
                                }
                            } else {
                                dataOut.writeByte(67);
                                dataOut.writeInt(268500995);
                                sendPacket();
                                msg = "x";
                                waitForReply = true;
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
                            // Sends 0x10010000 plus the treasure row plus the chosen row << 4, so
                            // treasure 1 with row 2 gives 0x10010021.
                            dataOut.writeByte(67);
                            dataOut.writeInt(268500992 + source.parent.parent.selected + (source.selected << 4));
                            sendPacket();
                            msg = "x";
                            waitForReply = true;
                            isLoading = true;
                        } else if (source.dataId == 9984) {
                            if (source.selected <= FrameTicker.fixedSlots - 1) {
                                if (player.equipment[source.selected] != null) {
                                    menu = new Menu((byte) 18, (short) 5889, null);
                                    menu.addItem("收纳", null);
                                    menu.addItem("捐献", null);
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
                                waitForReply = true;
                            }
                        } else if (source.dataId == 5889) {
                            // Rows 0 and 1 send request 31 with the row in the high byte, so
                            // donating from slot 3 sends 0x0103. They then empty the slot locally
                            // and rebuild the view.
                            byte slotIndex = source.parent.selected;
                            switch (source.selected) {
                                case 0:
                                case 1:
                                    dataOut.writeByte(31);
                                    dataOut.writeShort((source.selected << 8) + slotIndex);
                                    sendPacket();
                                    msg = "x";
                                    waitForReply = true;
                                    player.equipment[slotIndex] = null;
                                    attach(source.parent.parent, (byte) 0);
                                    break;
                                case 2: {
                                    Equipment equip = player.equipment[slotIndex];
                                    // checkRequirement returns null when the item can be equipped.
                                    // Otherwise it returns the reason, which is shown instead.
                                    if ((msg = equip.checkRequirement()) == null) {
                                        menu = new Menu((byte) 32, (short) 5890, equip.previewEquip());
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
                            // Equip confirms with action 3 (768 + slot) and swaps the two slots
                            // locally.
                            if (source.selected == 1) {
                                dataOut.writeByte(31);
                                dataOut.writeShort(768 + source.extraCount);
                                sendPacket();
                                msg = "x";
                                waitForReply = true;
                                Equipment slotItem = player.equipment[source.extraCount];
                                // The low three bits of requirement select the target slot, 0 to 7.
                                // The two entries are swapped.
                                byte targetSlot = (byte) (slotItem.requirement & 7);
                                player.equipment[source.extraCount] = player.equipment[targetSlot];
                                player.equipment[targetSlot] = slotItem;
                                attach(source.parent.parent.parent, (byte) 0);
                            } else {
                                menu = source.parent.parent;
                            }
                        } else if (source.dataId == 6128) {
                            // The last two rows confirm or cancel. Both restore player.equipment
                            // from backupSlots, so changes made in this menu are kept only by what
                            // request 33 sends.
                            byte actionRow = (byte) (source.items.size() - 2);
                            if (source.selected >= actionRow) {
                                if (source.selected == actionRow) {
                                    for (byte idx = 0; idx < FrameTicker.fixedSlots; idx++) {
                                        Equipment slotItem = player.equipment[idx];
                                        // mask of 100 or less is the item's row index. Items
                                        // left in a slot get 110, or 111 for slot 7. 112 marks a
                                        // donation.
                                        if (slotItem != null && slotItem.mask <= 100) {
                                            slotItem.mask = 110;
                                            if (idx == 7) {
                                                slotItem.mask = 111;
                                            }
                                        }
                                    }
                                    dataOut.writeByte(33);
                                    for (byte idx = 0; idx < actionRow; idx++) {
                                        int state = ((Equipment) ((MenuItem) source.items.elementAt(idx)).data).mask;
                                        if (state > 100) {
                                            dataOut.writeByte(idx);
                                            dataOut.writeInt(state);
                                        }
                                    }
                                    dataOut.writeByte(-1);
                                    player.equipment = player.backupSlots;
                                    sendPacket();
                                    msg = "x";
                                    waitForReply = true;
                                }
                                player.equipment = player.backupSlots;
                                player.backupSlots = null;
                                isLoading = false;
                            } else {
                                Equipment equip = (Equipment) menuItem.data;
                                // A label still identical to the item's name, as the same String
                                // object, opens actions 5904. On a donation row, choosing it again
                                // resets the mask to the row index and the label to the name.
                                if (menuItem.label == equip.name) {
                                    menu = createMenu((byte) 18, (short) 5904, (byte) 4);
                                } else {
                                    if (equip.mask == 112) {
                                        equip.mask = source.selected;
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
                                    if ((msg = equip.checkRequirement()) == null) {
                                        menu = new Menu((byte) 32, (short) 5905, equip.previewEquip());
                                        menu.addItem("确定", null);
                                        menu.addItem("取消", null);
                                        break;
                                    }
                                    msg = new StringBuffer().append(msg).append(",无法装备").toString();
                                    break;
                                case 1: {
                                    // Slot 7 is the "备用中" slot. A displaced item whose mask
                                    // is a row index gets its row label back.
                                    Equipment previous = player.equipment[7];
                                    player.equipment[7] = equip;
                                    row.label = "备用中";
                                    if (previous != null && previous.mask <= 100) {
                                        ((MenuItem) menu.items.elementAt(previous.mask)).label = previous.name;
                                    }
                                    break;
                                }
                                case 2:
                                    equip.mask = 112;
                                    row.label = "捐献中";
                                    break;
                                default:
                                    break;
                            }
                        } else if (source.dataId == 5905) {
                            // Confirming equips the row's item in the menu two levels up.
                            menu = source.parent.parent;
                            if (source.selected == 0) {
                                MenuItem row = (MenuItem) menu.items.elementAt(menu.selected);
                                Equipment equip = (Equipment) row.data;
                                // Equips into the slot given by the low three bits of requirement,
                                // and restores the label of the item it displaces.
                                Equipment previous = player.equipment[equip.requirement & 7];
                                player.equipment[equip.requirement & 7] = equip;
                                row.label = "装备中";
                                if (previous != null && previous.mask <= 100) {
                                    ((MenuItem) menu.items.elementAt(previous.mask)).label = previous.name;
                                }
                            }
                        } else if (source.dataId == 4352) {
                            byte choice = source.selected;
                            if (choice == 4) {
                                menu = new Menu((byte) 46, (short) 9984, null);
                                menu.hint = "查看法宝";
                                for (byte idx = 0; idx < FrameTicker.fixedSlots; idx++) {
                                    Equipment slotItem = player.equipment[idx];
                                    MenuItem row = menu.addItem(null, null);
                                    String prefix;
                                    // Rows for slots 0-6 get slot 7 + index; later slots take a
                                    // prefix from menuLabels[2] and slot 14.
                                    if (idx < 7) {
                                        prefix = "";
                                        row.slot = (short) (7 + idx);
                                    } else {
                                        prefix = Screen.menuLabels[2][idx - 7];
                                        row.slot = 14;
                                    }
                                    if (slotItem != null) {
                                        row.description = new StringBuffer().append(prefix).append(slotItem.name).append("\n").append(slotItem.description).append((slotItem.props & 0xfffff) / 10).append("】").toString();
                                    } else {
                                        row.description = new StringBuffer().append(prefix).append("无").toString();
                                    }
                                }
                                menu.addItem(null, "乾坤袋(可以收纳大量法宝的宝袋)").slot = 14;
                            } else if (choice == 5) {
                                menu = source;
                            } else if (choice != 1) {
                                menu = new Menu((byte) 16, (short) 4353, null);
                                if (choice > 1) {
                                    choice--;
                                }
                                for (byte idx = 0; idx < player.items.size(); idx++) {
                                    Equipment bagItem = (Equipment) player.items.elementAt(idx);
                                    if ((bagItem.layout >>> 24) - 32 == choice) {
                                        menu.addItem(new StringBuffer().append(bagItem.name).append(bagItem.label()).toString(), null).index = idx;
                                    }
                                }
                            } else {
                                menu = new Menu((byte) 32, (short) 0, null);
                                menu.hint = "任务记录";
                                String questLog = "";
                                for (byte idx = (byte) (player.tracked.size() - 1); idx >= 0; idx--) {
                                    PathSearch quest = (PathSearch) player.tracked.elementAt(idx);
                                    questLog = new StringBuffer().append(questLog).append(" ★").append(quest.name).append("\n").toString();
                                }
                                menu.addItem("确定", questLog);
                            }
                        } else if (source.dataId == 4353) {
                            // Uses a bag item that has props left. Category 32 applies its effect
                            // through a BattleScreen and logs 0x3000000 + layout >>> 8. Layout
                            // 0x22000000 sends request 78 where mapId bit 0 is clear. Only a use
                            // that set msg spends one.
                            Equipment usable = (Equipment) player.items.elementAt(menuItem.index);
                            if (usable.props > 0) {
                                if (usable.layout >>> 24 == 32) {
                                    BattleScreen battle = new BattleScreen((byte) 60);
                                    battle.currentUnits[0] = usable;
                                    battle.applyEffects((byte) 0, (byte) 8);
                                    msg = "操作成功";
                                    FrameTicker.logOut.writeInt(50331648 + (usable.layout >>> 8));
                                } else if (usable.layout == 570425344 && (mapScene.mapId & 1) == 0) {
                                    dataOut.writeByte(78);
                                    sendPacket();
                                    msg = "x";
                                    waitForReply = true;
                                }
                            }
                            if (msg != null) {
                                if (--usable.props <= 0) {
                                    player.items.removeElementAt(menuItem.index);
                                }
                                if (usable.layout >>> 24 == 32) {
                                    if (usable.props <= 0) {
                                        attach(source.parent, (byte) 0);
                                    } else {
                                        // decrements the count shown between the brackets
                                        String text = menuItem.lines[0];
                                        int open = text.indexOf("[");
                                        int close = text.indexOf("]");
                                        short amount = Short.parseShort(text.substring(open + 1, close));
                                        menuItem.lines[0] = new StringBuffer().append(text.substring(0, open + 1)).append((short) (amount - 1)).append(text.substring(close)).toString();
                                        menu = source;
                                    }
                                }
                            } else {
                                msg = "无法使用";
                            }
                        } else if (source.dataId == 4609) {
                            if (!freeVersion) {
                                if (source.selected == 1 && player.gold >= 50 && player.level >= 5) {
                                    player.gold -= 50;
                                } else if (source.selected == 1) {
                                    msg = "金铢不足或等级太低,无法发送四方消息";
                                }
                            }
                            if (msg == null) {
                                dataOut.writeByte(103);
                                int channel = source.selected;
                                if (menuItem.index > 100) {
                                    channel = menuItem.index;
                                }
                                dataOut.writeInt(channel | (coins & 0xff) << 22);
                                byte emote = (byte) (coins & 0xf);
                                // An emote n is appended as a space and the digit n - 1, which
                                // drawTicker and drawTooltip turn into icons[n - 1].
                                if (emote > 0) {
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
                            if (freeVersion && choice >= 1) {
                                choice++;
                            }
                            switch (choice) {
                                case 0: {
                                    byte[] record = null;
                                    String account = "";
                                    String password = "";
                                    try {
                                        RecordStore rmsStore = RecordStore.openRecordStore("a", true);
                                        RecordEnumeration rmsEnumerator = rmsStore.enumerateRecords(null, null, false);
                                        if (rmsEnumerator.hasNextElement()) {
                                            record = rmsEnumerator.nextRecord();
                                        }
                                        rmsEnumerator.destroy();
                                        rmsStore.closeRecordStore();
                                        // coins defaults to 256, the second server and first
                                        // network, when no record is read; a record supplies the
                                        // saved account, password and choices.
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
                                    // The paid build adds account and password fields first, which
                                    // is why form 49 looks for the choices from index 2.
                                    if (!freeVersion) {
                                        form.append(new TextField("账号", account, 13, 0));
                                        form.append(new TextField("密码", password, 13, 65536));
                                    }
                                    ChoiceGroup serverChoice = new ChoiceGroup("选择服务器：", 1, serverNames, null);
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
                                    menu.slot = 4;
                                    break;
                                case 2: {
                                    MessageBox helpBox = new MessageBox((byte) 14);
                                    helpBox.effectType = 0;
                                    helpBox.speed = 0;
                                    helpBox.setLines("游戏简介:\n    《混沌六欲天》是一款大型DIY模式的rpg手机网络游戏，画面精美流畅，具有非常强大的交互性和娱乐性。【超酷DIY】进入自主无极限的世界。【超级掠夺】体验瞬间升级的快感。【超强勾兑】享受温馨浪漫刺激之旅。\n游戏规则:\n    玩家操纵自己创建的角色，在六欲天中交友、杀敌、冒险...\n操作方法:\n    五键控制，即方向杆的上下左右和确定键，以及数字中的2（上）、8（下）、4（左）、6（右）和5（确认）键\n客服电话 000-00000000(周一到周日9:00至24:00)\n客服email: support@studio.example\n开发商:\n示例工作室(Example Studio)\n", null);
                                    helpBox.slot = 4;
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
                            // The count in the low seven bits is raised first, so the first answer
                            // lands at bits 7-13 and the second at bits 14-20.
                            MapScene.pendingValue |= (long) source.selected << (int) ((MapScene.pendingValue & 0x7fL) * 7L);
                            // The chosen row's index is the jump added to the script position.
                            MapScene.scriptPos += ((MenuItem) source.items.elementAt(source.selected)).index;
                            mapScene.runScript();
                        } else if (source.dataId == 24321) {
                            if (source.selected == 0) {
                                MapScene.scriptPos++;
                                mapScene.runScript();
                            } else {
                                form = createForm(new StringBuffer().append("购买").append(menuItem.label).toString(), (byte) 51);
                                form.append(new TextField(new StringBuffer().append("请输入数量(单价").append(menuItem.index).append(",剩余金钱").append(player.gold).append("金铢):").toString(), null, 2, 2));
                                menu = source;
                            }
                        }
                    } else {
                        menu = source.parent;
                    }
                }
                // An empty menu gets one placeholder row and dataId 0, which no branch handles.
                if (menu != null) {
                    if (menu.items.size() == 0) {
                        menu.addItem("无", null);
                        menu.dataId = 0;
                    }
                    // Links a new menu back to the one it came from. The quick menu 6553 and
                    // re-shown menus keep their links.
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
                        // Main menu rows: 0 bag with a gold row, 1 shop (plus a purchase row in
                        // the free build), 2 forge with a task label per treasure, 3 social, 4
                        // messages, 5 character, 6 system, 7 status text.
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
                                    Technique treasure = player.treasures[idx];
                                    menu.addItem(new StringBuffer().append(treasure.name).append("【").append(task).append("】").toString(), null);
                                }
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
                        // Any row but the shop drops both shop lists, so the next visit to the
                        // shop requests them again.
                        if (source.selected != 1) {
                            shopLists = new Vector[2];
                        }
                    } else if (source.dataId == 4610) {
                        menu = new Menu((byte) 31, (short) 5637, null);
                        switch (source.selected) {
                            case 0:
                            case 1:
                            case 2: {
                                PacketQueue messageLog = FrameTicker.messageLog;
                                byte pos = messageLog.head;
                                // walks the ring buffer backwards from the newest entry
                                for (int count = 0; count < messageLog.count; count++) {
                                    // Steps back from head with wrap-around: with capacity 10 and
                                    // head 3, the entries read are 2, 1, 0, 9, 8 and so on.
                                    pos = (byte) ((pos - 1 + messageLog.capacity) % messageLog.capacity);
                                    PathSearch logEntry = (PathSearch) messageLog.elements[pos];
                                    byte channel = (byte) logEntry.route;
                                    // Row 0 lists notices (id 16) and channel 5 entries; rows 1
                                    // and 2 list the other entries whose channel setting equals 0
                                    // or 1.
                                    if (channel != 5 && logEntry.id != 16 || source.selected != 0) {
                                        if (logEntry.id != 16 && channel != 5 && (player.channelBits >>> channel * 2 & 3) == source.selected - 1) {
                                            MenuItem row = menu.addItem((String) logEntry.path, null);
                                            row.data = logEntry;
                                            row.slot = (byte) (channel + 1);
                                        }
                                    } else {
                                        MenuItem row = menu.addItem((String) logEntry.path, null);
                                        row.data = logEntry;
                                        row.slot = (byte) (channel + 1);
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
                                menu.dataId = 4625;
                                for (byte channel = 0; channel < 5; channel++) {
                                    menu.addItem(new StringBuffer().append(player.channelNames[channel]).append("频道").toString(), null).slot = (byte) (channel + 1);
                                }
                                menu.addItem("设置快速发言", null);
                                break filled;
                            default:
                                break filled;
                        }
                        // Rows 3 and 4 list actors or recruits under dataId 4624.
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
                // Laid out before it is linked as the source's submenu.
                menu.relayout();
                source.subMenu = menu;
                menu.sibling = source;
            } else if (mode < 32) {
                MessageBox msgBox = (MessageBox) screen;
                // A running script takes priority: it simply moves to its next step.
                if (MapScene.scriptRunning != 0) {
                    MapScene.scriptPos++;
                    mapScene.runScript();
                } else if (msgBox.pauseTicks == -30) {
                    dataOut.writeByte(67);
                    dataOut.writeInt(269484032);
                    sendPacket();
                    msg = "x";
                    waitForReply = true;
                    isLoading = true;
                } else if (msgBox.pauseTicks == -31) {
                    midlet.notifyDestroyed();
                } else if (msgBox.pauseTicks == -32) {
                    mapScene.scripts[0] = player.savedScripts;
                    player.savedScripts = null;
                    MapScene.scriptIndex = 0;
                    MapScene.scriptPos = 0;
                    mapScene.runScript();
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        if (msg != null) {
            showNotice(msg, waitForReply);
        }
        if (form != null) {
            display.setCurrent(form);
        }
    }
	/**
	 * Creates a form titled title and records id in formId. Forms 60 to 62 get no commands and
	 * react only to item changes.
	 */
	public static Form createForm(String title,byte id){
		Form form = new Form(title);
		// the choice screens 60-62 close on selection and get no commands
		if(id < 60 || id > 62){
			form.addCommand(new Command("确定",Command.OK,1));
			form.addCommand(new Command("取消",Command.CANCEL,2));
			form.setCommandListener(gameInstance);
		}
		// Every form, pick forms included, reports item changes to itemStateChanged.
		form.setItemStateListener(gameInstance);
		// formId tells commandAction and itemStateChanged which form is answering.
		formId=id;
		return form;
	}

	// The form's first field as a number, or -1 when it is empty or no number.
	private static int readCount(Form form){
		try{
			return Integer.parseInt(((TextField)form.get(0)).getString());
		}catch(Exception e){
			return -1;
		}
	}

	/**
	 * Handles OK on the current form according to formId; cancel sends nothing. waitForReply
	 * starts true, so a sent request shows the waiting box, and local checks set it false.
	 * Afterwards the canvas is made current again, except after OK on form 46.
	 */
	public final synchronized void commandAction(Command c,Displayable d){
		String msg=null;
		boolean waitForReply=true;
		Menu nextMenu=null;
		Form form = (Form) d;
		// The chat form stops being current once it answers.
		if(form==currentForm)currentForm=null;
		try{
		if(c.getCommandType()==Command.OK){
		switch(formId){
			// Form 46: a positive count starts a purchase through GameMidlet with the player id
			// and code 5.
			case 46:{
					int qq=Integer.parseInt(((TextField)form.get(0)).getString());
					if(qq>0)GameMidlet.buyQQGood(player,""+player.playerId,5,qq);
					else{
						msg="输入错误";
						waitForReply=false;
					}
				}
				break;
			// Form 47: sends 0x27 with item 0x500 (1280) and the target id, which is 0 when
			// unparsable.
			case 47:{
					int targetId=0;
					try{
						targetId=Integer.parseInt(((TextField)form.get(0)).getString());
					}catch(Exception e){}
					dataOut.writeByte(0x27);
					dataOut.writeInt(0x500);
					dataOut.writeInt(targetId);
					sendPacket();
					msg="x";
					waitForReply=true;
				}
				break;
			// Form 48: fields 1 to 3 follow the note. Mismatched passwords stop before anything is
			// sent.
			case 48:
	player.userName = ((TextField) form.get(1)).getString();
	player.password = ((TextField) form.get(2)).getString();
	if(!player.password.equals(((TextField) form.get(3)).getString())){
		msg="密码不相符";
		waitForReply=false;
		break;
	}
	dataOut.writeShort(clientVersion);
	dataOut.writeUTF(player.userName);
	dataOut.writeUTF(player.password);
	linkThread.send((byte)0x40);
	msg="x";
break;
			// Form 49: the choices sit at 0 and 1 in the free build and at 2 and 3 otherwise.
			// Server and network go into coins as server << 8 | network, which the login reply
			// saves. The request goes out with opcode 0x64, whose reply leads to the full login.
			case 49:{
	int choiceIndex=2;
	if(freeVersion)choiceIndex=0;
	dataOut.writeShort((short)(System.currentTimeMillis() % Short.MAX_VALUE));
	dataOut.writeInt((clientVersion << 8) | 0x06);
	byte serverId=(byte) ((ChoiceGroup) form.get(choiceIndex)).getSelectedIndex();
	dataOut.writeByte(serverId);
	coins = serverId<<8;
	choiceIndex++;
	byte channelIndex=(byte) ((ChoiceGroup) form.get(choiceIndex)).getSelectedIndex();
	channelFlag = channelIndex==0?0:256;
	coins|=channelIndex;
	if(freeVersion){
		player.userName=GameMidlet.getQQId();
		player.password=GameMidlet.getSID();
	}else{
		player.userName =  ((TextField)form.get(0)).getString();
		player.password =((TextField)form.get(1)).getString();
	}
	dataOut.writeUTF(player.userName);
	dataOut.writeUTF(player.password);
		linkThread.send((byte) 0x64);
	player.playerId=0;
	msg="x";
				}
break;
			// Form 50 keeps the text and opens channel menu 0x1201 (4609). A recipient with id 100
			// or less preselects row 4. Otherwise a row with the id as its index is added and
			// selected, and 4609 sends that id instead of a channel.
			case 50:{
					inputText = ((TextField)form.get(0)).getString().trim();
					nextMenu=createMenu((byte)18,(short)0x1201,(byte)5);
					if(lock!=null){
						PathSearch member=(PathSearch)lock;
						if(member.id<=100)nextMenu.selectItem((byte)4);
						else{
							nextMenu.addItem(member.name,null).index=member.id;
							nextMenu.selectItem((byte)5);
						}
						lock=null;
					}
				}
				break;
			// Form 51: the cost is count times the row's unit price, and an unparsable count is
			// rejected. Three at 20 needs 60 gold.
			case 51:{
					waitForReply=false;
					int value=readCount(form);
					// The shop menu 24321 stays in slot 1; its row holds the unit price and the item.
					MenuItem row=(MenuItem)((Menu)layers[1]).items.elementAt(((Menu)layers[1]).selected);
					if(value<0)msg="输入错误";
					else if(value*row.index>player.gold)msg="金铢不足";
					else{
						player.gold-=value*row.index;
						player.addEquipment((Equipment)row.data,(short)value);
						// logged as 0x7000000 plus the count, then the item's layout
						FrameTicker.logOut.writeInt(0x7000000+value);
						FrameTicker.logOut.writeInt(((Equipment)row.data).layout);
						msg="购买"+row.label+value+"个,剩余"+player.gold+"金铢";
					}
				}
				break;
			case 52:
					dataOut.writeByte(0x13);
					dataOut.writeUTF(((TextField)form.get(0)).getString());
					sendPacket();
					msg="x";
					break;
			// Form 53. With coins 0 the purchase is for the hero, sent as 0x2a if count times
			// price fits the balance; a nonzero coins, such as a gift target id, is sent with
			// 0x25. Two at 30 against a balance of 50 is refused.
			case 53:{
					// An unparsable count is -1, so the check below rejects it.
					int count=readCount(form);
					if(count<=0){
						waitForReply=false;
						msg="输入错误";
						break;
					}
					final PathSearch member=(PathSearch)lock;
					if(coins==0){
						if(count*member.route>celestialEnergy){
							waitForReply=false;
							if(freeVersion){
								// Offers the top-up menu 0x1628 (5672), linked to the submenu of
								// the layer-1 menu.
								nextMenu=new Menu((byte)0x20,(short)0x1628,"您的天元不足(剩余"+celestialEnergy+"),需要用Q币购买天元吗?");
								nextMenu.addItem("购买天元",null);
								nextMenu.addItem("取消",null);
								nextMenu.parent=((Menu)layers[1]).subMenu;
								nextMenu.show();
							}else msg="天元不足";
						}else{
							dataOut.writeByte(0x2a);
							dataOut.writeInt(member.id);
							dataOut.writeInt(count);
							sendPacket();
							msg="x";
						}
					}else{
						dataOut.writeByte(0x25);
						dataOut.writeInt(coins);
						dataOut.writeInt(member.id);
						dataOut.writeInt(count);
						sendPacket();
						msg="x";
					}
				}
				break;
			// Form 54: the old, new and repeated passwords go out as three strings with 0x12.
			case 54:
					dataOut.writeByte(0x12);
					dataOut.writeUTF(((TextField)form.get(0)).getString());
					dataOut.writeUTF(((TextField)form.get(1)).getString());
					dataOut.writeUTF(((TextField)form.get(2)).getString());
					sendPacket();
					msg="x";
				break;
			// Form 55 rejects zero, unparsable input or more than the item count, then stores the
			// count and rebuilds the goods menu.
			case 55:{
					waitForReply=false;
					int num=readCount(form);
					if(num<=0){
						msg="输入错误";
						break;
					}
					// Here coins holds the index of the selected item, and player.counts is offset
					// by FrameTicker.fixedSlots from it.
					Equipment item=(Equipment)player.items.elementAt(coins);
					if(item.props<num){
						msg="物品数量不足";
						break;
					}
					player.counts[coins+FrameTicker.fixedSlots]=num;
					attach(((Menu)layers[1]).parent,(byte)0);
				}
				break;
			// Form 56: the amount may be 0 but not above the hero's gold.
			case 56:{
					waitForReply = false;
					int amount=readCount(form);
					if(amount<0){
						msg="输入错误";
						break;
					}
					if(player.gold<amount){
						msg="金钱不足";
						break;
					}
					player.tradeGold=amount;
				}
				break;
			// Form 57 accepts any non-negative amount.
			case 57:{
					waitForReply = false;
					int amount=readCount(form);
					if(amount<0){
						msg="输入错误";
						break;
					}
					player.tianYuan=amount;
				}
				break;
			// Form 58 posts to the board row kept in coins.
			case 58:
					dataOut.writeByte(26);
					dataOut.writeByte(coins);
					dataOut.writeUTF(((TextField)form.get(0)).getString());
					sendPacket();
					msg="x";
					break;
			// Form 59 replaces an empty text with the default label before sending and storing it.
			case 59:{
					dataOut.writeByte(27);
					dataOut.writeByte(coins);
					String text=((TextField)form.get(0)).getString();
					if(text.length()<=0)text="设置快速发言";
					dataOut.writeUTF(text);
					player.quickTexts[coins]=text;
					sendPacket();
					msg="x";
				}
					break;
			// Form 63 uses opcode 46, like the gift menu, with coins 0 or 1 selecting the mentor
			// action.
			case 63:
					dataOut.writeByte(46);
					dataOut.writeUTF(((TextField)form.get(0)).getString());
					dataOut.writeByte(coins);
					sendPacket();
					msg="x";
					break;
			// Form 64 sends coins, the text and the packed script answers.
			case 64:
					dataOut.writeByte(66);
					dataOut.writeInt(coins);
					dataOut.writeUTF(((TextField)form.get(0)).getString());
					dataOut.writeLong(MapScene.pendingValue);
					sendPacket();
					msg="x";
					break;
			default:
				break;
		}
		}
		}catch(Exception e){e.printStackTrace();
		}
		// Capping repaintState at 9 makes paint redraw the map once after the form closes.
		if(Menu.repaintState > 9)Menu.repaintState = 9;
if(formId!=46 || c.getCommandType()!=Command.OK)display.setCurrent(player);
if(nextMenu!=null){
	// A follow-up menu is shown only when no overlay is open or the overlay is activeMenu.
	if(layers[1]==null || layers[1]==activeMenu)nextMenu.show();
}
		if(msg!=null){
			 showNotice(msg,waitForReply);
		}
	}

	/**
	 * Finishes a request. player.writeTo writes into dataOut after the caller's bytes, and
	 * linkThread sends the buffer with opcode 0x50; replyPending stays set until a header-80 reply
	 * arrives. repaintCount rises by one per request, up to 10.
	 */
	public static synchronized void sendPacket(){
		player.writeTo(dataOut);
		replyPending = true;
		linkThread.send((byte)0x50);
		FrameTicker.tick=0;
		if(FrameTicker.repaintCount<10)FrameTicker.repaintCount++;
	}

	/**
	 * Tests a packed tile x << 8 | y against the screen with a one-tile margin. With 16-pixel
	 * tiles, the hero at x 88 on a 176-pixel screen and a tile 7 columns right, x is 200, which is
	 * out.
	 */
	private static boolean isOutOfView(final int xy){
		final int sx=mapScene.tileWidth;
		final int sy=mapScene.tileHeight;
		final int tx=heroScreenX+(((xy >>>8 ) & 0x0ff)-player.tileX)*sx;
		final int ty=heroScreenY+((xy & 0x0ff)-player.tileY)*sy;
		return (tx < -sx || tx > screenWidth+sx)||(ty < -sy || ty > screenHeight+sy);
	}

	// draws the scrolling message bar at the top of the screen
	public static void drawTicker(Graphics g){
		String hint=null;
		boolean messageEnded=false;
		if(pendingNotice!=null){
			// A new hint interrupts the running message; its text and position are saved in
			// savedText and savedX so it resumes afterwards, while "" marks that there was nothing
			// to resume. A hint that replaces another hint keeps what was saved.
			if(savedText==null && lastText!=null){
				savedText=lastText;
				savedX=tickerX;
			}else if(savedText==null)savedText="";
			lastText=pendingNotice;
			// Notices longer than seven characters are also logged as entries with id 16 and route
			// 4, which message-view row 0 lists.
			if(lastText.length()>7){
				PathSearch notice=new PathSearch(null);
				notice.route=4L;
				notice.id=16;
				notice.path="提示:"+lastText;
				FrameTicker.messageLog.add(notice,true);
			}
			pendingNotice=null;
			// A new notice starts 4 pixels inside the right edge.
			tickerX=(short) (screenWidth-4);
		}
		// A text is done once its right end reaches x 9, the left edge of the clip.
		if(lastText==null || tickerX + font.stringWidth(lastText)<=9){
			if(lastText!=null)messageEnded=true;
			lastText=null;
			if(savedText!=null){
				if(savedText.length()>0){
					lastText=savedText;
					tickerX=savedX;
				}
				savedText=null;
			}
			if(lastText==null){
				Vector queue=chatHistory;
				// chatHistory is drained before chatMessages.
				if(queue.size()<=0)queue=chatMessages;
				if(queue.size()>0){
					PathSearch message=(PathSearch)queue.firstElement();
					// A route-2 message from someone else on a wide screen with no overlay goes to
					// tipMessage instead of the bar; while tipMessage is taken it stays at the head
					// of the queue.
					if(layers[1]==null && message.route==2L && screenWidth>170 && (player.optionBits&1)==0 && message.id!=player.playerId){
						if(tipMessage==null){
							tipMessage=message;
							queue.removeElementAt(0);
						}
					}else{
						// A message shows with its route's tag and Menu.itemColors[route + 1],
						// starting at screenWidth - 9.
						lastText=bracketTags[(int)message.route]+(String)message.path;
						tickerColor=Menu.itemColors[(int)message.route+1];
						tickerX=(short) (screenWidth-9);
						queue.removeElementAt(0);
					}
				}
			}
			// With nothing to scroll, a layer-1 screen of kind 0x79 (121) has its hint drawn
			// centred.
			if(lastText==null && layers[1]!=null && layers[1].kind==0x79){
				hint=((Menu)layers[1]).hint;
			}
		}
		if(lastText==null && hint==null){
			// When a message has just ended, repaintState is capped at 9 so paint redraws the map
			// over the bar.
			if(messageEnded && Menu.repaintState>9)Menu.repaintState=9;
		}else{
			// The bar frame is inset 3 pixels, and the clip keeps text 9 pixels from each side.
			Menu.drawFrame(g,(short)3,(short)3,(short)(screenWidth-6),(short)barHeight,-2);
			g.setClip(9,3,screenWidth-18,barHeight);
			Image img=null;
			if(savedText!=null){
				Menu.drawOutlinedText(g,lastText,tickerX,3,0x2a2a2a,0xffaa55,(byte)0);
				// Hints move 3 pixels back each frame, so with tickerSpeed 10 they scroll 7 pixels
				// per frame instead of 10.
				if(lastText.length()>4)tickerX+=3;
			}else if(hint==null){
				String text=lastText;
				final short len=(short) text.length();
				byte i;
				// a trailing " n" selects icon n
				if(text.charAt(len-2)==' ' && (i=(byte)(text.charAt(len-1)-'0'))>=0 && i<=14){
					img=icons[i];
					text=text.substring(0,len-2);
				}
				Menu.drawOutlinedText(g,text,tickerX,3,0x2a2a2a,tickerColor,(byte)0);
				if(img!=null)g.drawImage(img,tickerX+font.stringWidth(text) ,3+barHeight/2,Graphics.VCENTER | Graphics.LEFT);
			}else Menu.drawOutlinedText(g,hint,centerX,3,0x444444,0x77eeff,(byte)0x11);
			// Every shown text, hints included, moves left by tickerSpeed.
			tickerX-=tickerSpeed;
		}
		if(allowNoItem){
			g.drawImage(hintIcon,9,barHeight/2+2,Graphics.VCENTER | Graphics.LEFT);
		}
	}

	/**
	 * Turns a pointer tap into a queued path. The tap packs x in bits 16-29 and y in the low 16
	 * bits. A tap inside the 30-pixel bottom-left corner returns 1000.
	 */
	private static short pathToTile(final int position){
		boolean ok=true;
		final short mx=(short) ((position >>>16) & 0x3fff);
		final short my=(short) (position & 0xffff);
		if(mx<30 && my>=screenHeight-30)return 1000;
		// The column rounds to the nearest tile, and the decrement corrects division that
		// truncates toward zero: with 16-pixel tiles and the hero at 80, x 60 gives (60 + 8 - 80)
		// / 16 = 0, then -1, one column left. A y below the hero's moves the row down one.
		int col=(mx+mapScene.tileWidth/2-heroScreenX)/mapScene.tileWidth+player.tileX;
		int row=(my-heroScreenY)/mapScene.tileHeight+player.tileY;
		if(mx<heroScreenX)col--;
		if(my>heroScreenY)row++;
		// blocked tile: look for a free neighbour
		if((mapScene.tiles[mapScene.tileGrid[col][row]].flags&0x40)!=0){
			ok=false;
			final byte minCol=(byte) Math.max(0,col-1);
			final byte maxCol=(byte) Math.min(mapScene.mapWidth-1,col+1);
			final byte maxRow=(byte) Math.min(mapScene.mapHeight-1,row+1);
			for(byte i=minCol;i<=maxCol && !ok;i++){
				for(byte j=(byte) Math.max(0,row-1);j<=maxRow;j++){
					if(((mapScene.tiles[mapScene.tileGrid[i][j]].flags&0x40)==0)){
						col=i;row=j;
						ok=true;
						break;
					}
				}
			}
		}
		// With no free neighbour, nothing is queued.
		if(!ok)return -1;
		final PathSearch search = new PathSearch(null);
		// Packs the target in the high half and the hero's tile in the low half, as update's actor
		// routes do. update takes the first step in the same tick.
		search.route=(col << 24)+(row << 16)+(player.tileX << 8)+player.tileY;
		search.search();
		player.scriptPos=0;
		player.pendingCommands=(byte[]) search.path;
		return -1;
	}

	/**
	 * Handles choice changes on the chat form and its pick forms. flags has room for the 15
	 * entries of the longest list.
	 */
	public final void itemStateChanged(final Item item){
		boolean[] flags=new boolean[15];
		String[]texts=null;
		Image image=null;
		switch(formId){
			case 50:
				// On the chat form's second item, the first checked row opens pick form 60, 61 or
				// 62. All checks are cleared first, so the group acts as three buttons.
				if(item==currentForm.get(1)){
					ChoiceGroup grp=(ChoiceGroup)item;
					grp.getSelectedFlags(flags);
					grp.setSelectedFlags(new boolean[3]);
					for(byte i=0;i<3;i++){
						if(flags[i]){
							texts=player.quickTexts;
							switch(i){
							case 1:
								texts=this.expressionWords;
								break;
							case 2:texts=moodNames;
								break;
							default:
								break;
							}
							Form pickForm=createForm(Screen.menuLabels[21][i],(byte)(60+i));
							ChoiceGroup choices = new ChoiceGroup("",ChoiceGroup.MULTIPLE);
							choices.setFitPolicy(ChoiceGroup.TEXT_WRAP_ON);
							for(byte j=0;j<texts.length;j++){
								// Only the expression list gets icons.
								if(i==1)image=icons[j];
								choices.append(texts[j],image);
							}
							pickForm.append(choices);
							display.setCurrent(pickForm);
							return;
						}
					}
				}
				break;
			// Form 60 appends the picked quick text to the chat field; the first eight rows are
			// scanned, one per quick text.
			case 60:{
				ChoiceGroup grp=(ChoiceGroup)item;
				grp.getSelectedFlags(flags);
				for(byte i=0;i<8;i++){
					if(flags[i]){
						final TextField field=(TextField) currentForm.get(0);
						String text=field.getString()+grp.getString(i);
						// The combined text is cut to chatMaxLength characters, the limit of the
						// chat input.
						if(text.length()>chatMaxLength)text=text.substring(0,chatMaxLength);
						field.setString(text);
						formId=50;
						display.setCurrent(currentForm);
						display.setCurrentItem(currentForm.get(0));
					}
				}
				break;
			}
			// Form 61 falls into 62 with the expression list; form 62 uses the mood names.
			case 61:
				texts=this.expressionWords;
			case 62:{
				if(texts==null)texts=moodNames;
				ChoiceGroup grp=(ChoiceGroup)item;
				grp.getSelectedFlags(flags);
				for(byte i=0;i<texts.length;i++){
					if(flags[i]){
						final ChoiceGroup chatChoices=(ChoiceGroup)currentForm.get(1);
						if(formId==61){
							// coins keeps the emote as index + 1 in bits 0-3 and the mood in bits
							// 4-7, so picking mood 3 sets bits 4-7 to 4.
							coins=(coins & 0xf0)+i+1;
							image=icons[i];
						}else {
							coins=(coins & 0x0f)+((i+1)<<4);
						}
						// Rows 1 and 2 of the chat form's group show the pick after the first five
						// characters of their label.
						byte row=(byte)(formId-60);
						chatChoices.set(row,Screen.menuLabels[22][row].substring(0,5)+texts[i],image);
						formId=50;
						display.setCurrent(currentForm);
						display.setCurrentItem(currentForm.get(0));
						return;
					}
				}
				break;
			}
			default:
				break;
		}
	}

}
