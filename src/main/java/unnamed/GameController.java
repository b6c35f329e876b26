package unnamed;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemStateListener;

public final class GameController
extends Screen implements CommandListener, ItemStateListener {
    public static boolean freeVersion = true;
    public static String[] gameNames = {"\u4e1c\u65b9\u4e4b\u73e0", "\u897f\u57df\u60c5\u7f18"};
    public short clientVersion = 21;
    public static int status = 0;
    public static boolean largeCells;
    public static GameMidlet midlet;
    public static Display display;
    public static FrameTicker player = new FrameTicker();
    public static GameController gameInstance = new GameController();
    public static short screenWidth;
    public static short screenHeight2;
    public static short screenHeight;
    public static short centerX;
    public static short centerY;
    public static short originX;
    public static short originY;
    public static byte gridSize = 10;
    public static KeyRepeatBuffer animator = new KeyRepeatBuffer((byte) 3);
    public static int lastInput = -1;
    public static long lastTime;
    public static short animTimer = 100;
    public static Font font = Font.getDefaultFont();
    public static byte barHeight;
    public static byte charWidth;
    public static Resources resources = new Resources();
    public static ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
    public static DataOutputStream dataOut = new DataOutputStream(byteBuffer);
    public static ServerLink serverLink;
    public static Vector npcs = new Vector<>();
    public static Equipment dataStore = new Equipment(null);
    public static Menu menu;
    public String[] emoteNames = {"\u5fae\u7b11", "\u5927\u7b11", "\u5fc3\u788e", "\u65e0\u5948", "\u5077\u7b11", "\u5f3a",
            "\u5927\u54ed", "\u96be\u8fc7", "\u5200", "\u60ca\u8bb6", "\u5bb3\u7f9e", "\u53d1\u6012", "\u543b",
            "\u63e1\u624b", "\u6572\u6253"};
    public static Image[] emoteImages = new Image[15];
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
    public byte textLimit = 40;
    public static String[] attributeNames = {"\u6839\u9aa8", "\u7075\u6027", "\u6740\u6c14", "\u8010\u529b", "\u654f\u6377",
            "\u5269\u4f59"};
    public static int selection;
    public static byte pageIndex;
    public static byte itemIndex;
    public static Image[] statusIcons;
    public static Actor currentActor;
    public static short minValue = -1000;
    public static Vector[] lists = new Vector[2];
    public static String pendingText;
    public static int counter;
    public static byte stage;
    public static int amount;
    public static String message;
    public static String[] noticeItems;
    public static byte[][] dataTable;
    public static Object lock;
    public static Form currentForm;
    public static boolean waiting;
    public static boolean refreshing;
    public static boolean confirmed;
    public byte cursor;
    public static boolean loaded;
    public static Image backgroundImage = Resources.loadImage((short) 99);
    public static Vector pendingList = new Vector<>();
    public static Vector resultList = new Vector<>();
    public static short mapId;
    public static String title;
    public static int total;
    public static String lastText;
    public static String replyText;
    public static short channel;
    public static String[] channelTags = {"[\u672c]", "[\u56db]", "[\u961f]", "[\u5e2e]", "[\u5b98]", "[\u5bc6]"};

    // One-time setup: menus, display, screen metrics and the shared images.
    public static void init() {
        // This block runs only once, because display is set only here and later calls skip
        // everything. midlet must be assigned beforehand, since getDisplay receives it.
        if (display == null) {
            serverLink = new ServerLink();
            String[] items;
            // The free build gets four entries, so its last entry sits at index 3 instead of 4.
            // Only this build overwrites Screen.menuTexts[5][1].
            if (freeVersion) {
                Screen.menuTexts[5][1] = "\u56db\u65b9(4\u5929\u5143)";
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
            Screen.menuTexts[24] = items;
            display = Display.getDisplay(midlet);
            display.setCurrent(player);
            screenWidth = (short) player.getWidth();
            screenHeight = (short) player.getHeight();
            screenHeight2 = screenHeight;
            centerX = (short) (screenWidth / 2);
            centerY = (short) (screenHeight / 2);
            barHeight = (byte) font.getHeight();
            charWidth = (byte) font.charWidth('\u4e2d');
            // Both adjustments can apply and cancel each other out. The cell size must be final
            // before the box images below are drawn.
            if (largeCells) {
                Menu.cellSize += 4;
            }
            if (screenWidth <= 130) {
                Menu.cellSize -= 4;
            }
            // Only slots 3 to 5 of each direction are filled. The frame index jumps from 0 to 3,
            // and on reaching 6 it jumps to 9, which ends the loop. Direction 2, for example,
            // loads ids 4312, 4313 and 4314.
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
                        Resources.frameImages[dir][frame] = Resources.loadImage((short) (4306 + dir * 3 + (frame - 3)));
                    } else {
                        Resources.frameImages[dir][frame] = Resources.loadImage((short) (4288 + dir * 3 + (frame - 9)));
                    }
                    frame = (short) (frame + 1);
                }
            }
            for (short n = 0; n < 3; n++) {
                Resources.iconImages[n] = Resources.loadImage((short) (1 + n));
            }
            statusIcons = new Image[6];
            for (short n = 0; n < 6; n++) {
                statusIcons[n] = Resources.loadImage((short) (16 + n));
            }
            for (short n = 0; n < 15; n++) {
                emoteImages[n] = Resources.loadImage((short) (4272 + n));
            }
            gameInstance.interval = 120;
            Resources.cachedData = new byte[3][];
            for (short n = 0; n < 6; n++) {
                Menu.tabImages[n] = Resources.loadImage((short) (4346 + n));
            }
            // Slots 2 and 4 reuse the image built in the slot before them.
            Image image = null;
            // Slots 0 to 2 read Menu.cellSize, so the size adjustments above must run first.
            // Because slot 2 reuses slot 1, it also carries the selection triangle. Slots 3 and 5
            // take Resources.palette[3] and [5]. Slot 6 is two pixels taller, with the panel inset
            // 3 pixels on each side.
            for (short n = 0; n < 7; n++) {
                if (n == 6) {
                    image = Image.createImage(screenWidth, barHeight + 2);
                    Menu.drawPanel(image.getGraphics(), (short) 3, (short) 1,
                            (short) (screenWidth - 6), (short) barHeight, -1);
                } else if (n >= 3 && n != 4) {
                    image = Image.createImage(screenWidth, barHeight);
                    Graphics graphics = image.getGraphics();
                    graphics.setColor(Resources.palette[n]);
                    graphics.fillRect(0, 0, screenWidth, barHeight);
                } else if (n < 2) {
                    image = Image.createImage(Menu.cellSize, Menu.cellSize - 2);
                    Graphics graphics = image.getGraphics();
                    graphics.setColor(4810852);
                    graphics.fillRect(0, 0, Menu.cellSize, Menu.cellSize - 2);
                    graphics.setColor(10147791);
                    graphics.drawLine(1, 1, 1, Menu.cellSize - 4);
                    graphics.drawLine(Menu.cellSize - 2, 1, Menu.cellSize - 2, Menu.cellSize - 4);
                    graphics.drawLine(2, 0, Menu.cellSize - 3, 0);
                    graphics.drawLine(2, Menu.cellSize - 3, Menu.cellSize - 3, Menu.cellSize - 3);
                    graphics.drawLine(2, 1, 2, 1);
                    graphics.drawLine(Menu.cellSize - 3, 1, Menu.cellSize - 3, 1);
                    graphics.drawLine(2, Menu.cellSize - 4, 2, Menu.cellSize - 4);
                    graphics.drawLine(Menu.cellSize - 3, Menu.cellSize - 4, Menu.cellSize - 3, Menu.cellSize - 4);
                    if (n == 1) {
                        // Shaded triangle marking the selected box.
                        short step = 1;
                        // The colour value falls as step grows: step 1 gives 16493658 and step 2
                        // gives 16427353. The loop runs for steps 1 to cellSize - 8.
                        for (; step < Menu.cellSize - 7; step = (short) (step + 1)) {
                            graphics.setColor(16494428 - step / 2 * 65535 - step * 3 * 256 - step * 2);
                            graphics.drawLine(3 + step, 2, 3 + step, 2 + step);
                            graphics.drawLine(3, 2 + step, 3 + step, 2 + step);
                        }
                        // After the loop, step is cellSize - 7, or 1 if the loop never ran. These
                        // two lines close the triangle's right and bottom edges one step past the
                        // last shaded line.
                        graphics.drawLine(3 + step, 3, 3 + step, 2 + step - 1);
                        graphics.drawLine(4, 2 + step, 3 + step - 1, 2 + step);
                    }
                }
                Menu.boxImages[n] = image;
            }
            short imageId = 96;
            // Faces 0 to 6 use ids 96 to 102, and faces 7 to 14 use ids 112 to 119.
            for (short n = 0; n < 15; n++) {
                if (n == 7) {
                    imageId = 112;
                }
                Menu.faceImages[n] = Resources.loadImage(imageId);
                imageId = (short) (imageId + 1);
            }
            dataStore = new Equipment(null);
            dataStore.values = new int[1];
            dataStore.values[0] = 1610663936;
            new StartupTask((byte) -1).execute();
            // The ticker thread is started last, after every shared image above has been loaded.
            new Thread(player).start();
        }
    }

    // Splits text into lines no wider than the given width, also breaking at '\n'.
    public static String[] wrapText(String string, short s) {
        int n2;
        // This never returns an empty array: null or empty text gives one line holding a single
        // space.
        if (string == null || string.length() == 0) {
            String[] stringArray = new String[]{" "};
            return stringArray;
        }
        // The array starts with room for 4 lines and grows by 8 whenever it is full, giving 4, 12,
        // 20. Growing right after a line is stored keeps a free slot for the trailing remainder.
        String[] stringArray = new String[4];
        int n3 = string.length();
        short s2 = 0;
        byte by2 = 0;
        n2 = 0;
        do {
            // This measures the width in pixels from the line start through the current character,
            // using the shared font. Once it exceeds s, the current character begins the next
            // line. A '\n' also ends the line and is dropped from the output.
            if (font.substringWidth(string, s2, n2 - s2 + 1) > s || string.charAt(n2) == '\n') {
                stringArray[by2] = string.substring(s2, n2);
                if (string.charAt(n2) == '\n') {
                    ++n2;
                }
                ++by2;
                s2 = (short) n2;
                if (by2 >= stringArray.length) {
                    String[] stringArray2 = new String[stringArray.length + 8];
                    for (byte by3 = 0; by3 < stringArray.length; ++by3) {
                        stringArray2[by3] = stringArray[by3];
                    }
                    stringArray = stringArray2;
                }
            }
            ++n2;
        } while (n2 < n3);
        // From here on, n2 counts lines, and the text left after the last break becomes the final
        // line. Text ending in '\n' leaves nothing over, so it adds no empty line.
        n2 = by2;
        if (s2 < n3) {
            stringArray[by2] = string.substring(s2, n3);
            ++n2;
        }
        // The result is trimmed to the exact line count so its length can be relied on, since
        // unused slots would be null.
        if (n2 < stringArray.length) {
            String[] stringArray3 = new String[n2];
            for (int k2 = 0; k2 < n2; ++k2) {
                stringArray3[k2] = stringArray[k2];
            }
            return stringArray3;
        }
        return stringArray;
    }

}
