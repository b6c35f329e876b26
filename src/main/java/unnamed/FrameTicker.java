package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game canvas and loop, and the hero's state as the server last sent it.
 */
public final class FrameTicker extends Canvas implements Runnable {

	// frames drawn since start
	public static int frameCount;

	// frames since the last request
	public static int tick;

	// frames since the last idle request
	public static int lastTick;

	public static int repaintCount;

	public static int tickCount;

	// set to -3 by a chat message: the next three idle requests come sooner
	public static byte pendingCommand;

	// frame time minus GameController.frameMillis; negative when the frame ended early
	public static long elapsed;

	public static ByteArrayOutputStream logBuffer = new ByteArrayOutputStream();

	// action log of int records, sent with the next request
	public static DataOutputStream logOut = new DataOutputStream(logBuffer);

	// chat and notice log: PathSearch entries, route = channel, id = sender, path = text
	public static PacketQueue messageLog = new PacketQueue((byte) 32);

	// worn treasure slots
	public static byte fixedSlots = 9;

	// built-in title names; title id = 64 + index
	public static String[] titleNames = new String[0];

	// count subtracted when a script gives 0 of an item: all of it
	public static short bonus = Short.MAX_VALUE;

	// capacity of the treasure bag
	public static int maxBag;

	public byte tileX;

	public byte tileY;

	// 0 down, 1 left, 2 up, 3 right
	public byte facing;

	// 2 right after a step, counts down
	public byte moveMode;

	public byte animToggle;

	// race * 2 + gender
	public byte playerClass;

	/**
	 * bit 0 portrait cards, bits 1-2 nearby players, bit 3 music, bit 4 head marker, bits 5-6
	 * scroll speed, bit 7 night mode.
	 */
	public short optionBits;

	// script flags, 64 a word
	public long[] flags = new long[0];

	public byte[] vars = new byte[0];

	public int stamina;

	public int level;

	public int expGap;

	public int gold;

	public int tradeGold;

	public int tianYuan;

	public int playerId;

	public int guildId;

	public int mapSeed;

	public int mapNumber;

	public short memberId;

	public int token;

	public String userName;

	public String password;

	public String playerName;

	public String title;

	// current and maximum life, gas and AP; current values have bytes 1 and 2 swapped
	public int[] stats = new int[3];

	public int[] maxValues = new int[3];

	public short[] attrs = new short[6];

	public Equipment[] skills = new Equipment[0];

	public Equipment[] equipment = new Equipment[fixedSlots];

	public Equipment[] backupSlots;

	public Vector items = new Vector();

	public Technique[] treasures = new Technique[0];

	public Vector treasureBag = new Vector();

	public Vector tracked = new Vector();

	public Vector recruits = new Vector();

	public Vector teamMembers = new Vector();

	public int[] counts;

	public String pendingMessage;

	public int actionCode;

	public String pendingInvite;

	public int inviteId;

	public int channelBits;

	public String[] channelNames = Screen.menuLabels[5];

	public String[] quickTexts = new String[8];

	public byte[] selectedSlots = new byte[2];

	public byte[][] savedScripts;

	public byte[] pendingCommands;

	public int scriptPos;

	public Object factions;

	public Object frameData;

	public Object frameCache;

	public int frameIndex;

	public Equipment pendingItem;

	public short statusTicks;

	public int buffFlags;

	public long skillBits;

	// the hero's battle sprites and effect images (state group 20)
	public Image[] frames;

	public Image[] portraits;

	public FrameTicker() {
		setFullScreenMode(true);
		GameController.hasPointer = hasPointerEvents();
	}

	public final void run() {
		while (true) {
			long start = System.currentTimeMillis();
			frameCount++;
			tick++;
			lastTick++;
			Screen.updateLayers();
			// The idle request: on the map, with no request 80 waiting for its reply, after a quiet
			// spell since the last request and the spacing since the last idle one, the state
			// request with no command brings what the server holds for the hero (messages,
			// answers, a trade's result) without a key.
			synchronized (GameController.gameInstance) {
				if (Screen.layers[0] == GameController.gameInstance && !GameController.replyPending
						&& tick > 10 && lastTick > (pendingCommand < 0 ? 10 : 40)) {
					lastTick = 0;
					if (pendingCommand < 0) {
						pendingCommand++;
					}
					GameController.sendPacket();
				}
			}
			repaint();
			serviceRepaints();
			elapsed = System.currentTimeMillis() - start - GameController.frameMillis;
			if (elapsed < 0) {
				try {
					Thread.sleep(-elapsed);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	// Under the same lock as the updates and the reply handler, so a map is never drawn half loaded.
	protected final void paint(Graphics g) {
		synchronized (GameController.gameInstance) {
			Screen.paintLayers(g);
		}
	}

	protected final void keyPressed(int keyCode) {
		int code = 1000 + keyCode;
		// the number keys 2, 4, 6, 8 and 5 walk and confirm like the arrows and fire
		int digit = "2468".indexOf(keyCode) + 1;
		if (keyCode == KEY_NUM5) {
			code = FIRE;
		} else if (digit > 0) {
			code = new int[] { UP, LEFT, RIGHT, DOWN }[digit - 1];
		} else if (keyCode == -6) {
			code = 110;
		} else if (keyCode == -7) {
			code = 111;
		} else {
			int action = getGameAction(keyCode);
			if (action == UP || action == LEFT || action == RIGHT || action == DOWN || action == FIRE) {
				code = action;
			}
		}
		input(code);
	}

	protected final void keyReleased(int keyCode) {
		GameController.lastInput = -1;
	}

	protected final void pointerPressed(int x, int y) {
		input(0x40000000 | x << 16 | y);
	}

	protected final void pointerReleased(int x, int y) {
		GameController.lastInput = -1;
	}

	private static void input(int code) {
		long t = System.currentTimeMillis();
		synchronized (GameController.keyBuffer) {
			GameController.keyBuffer.push(code, t);
			GameController.lastInput = code;
			GameController.lastInputTime = t;
		}
	}

	// Index of the element whose layout is value, or -1.
	public static byte indexOf(Equipment[] a, int value) {
		for (byte i = 0; i < a.length; i++) {
			if (a[i] != null && a[i].layout == value) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Adds count of item to the bag, or takes it away when count is negative; an entry whose count
	 * reaches 0 leaves the bag. False when there is nothing to take.
	 */
	public final boolean addEquipment(Equipment item, short count) {
		for (int i = 0; i < items.size(); i++) {
			Equipment e = (Equipment) items.elementAt(i);
			if (e.layout == item.layout) {
				e.props += count;
				if (e.props <= 0) {
					items.removeElementAt(i);
				}
				return true;
			}
		}
		if (count <= 0) {
			return false;
		}
		Equipment e = new Equipment(item);
		e.props = count;
		items.addElement(e);
		return true;
	}

	public final String describeBasic() {
		String race = Screen.menuLabels[3][8 + playerClass];
		return new StringBuffer().append("名字:").append(playerName).append("(").append(playerId)
				.append(")\n种族:").append(race.substring(race.indexOf('(') + 1, race.length() - 3))
				.append("\n等级:").append(level).append("\n经验差:").append(expGap)
				.append("\n金铢:").append(gold).toString();
	}

	/**
	 * Reads the hero's state block at the head of replies 80 and 96: tagged groups, each a tag byte
	 * and its fields, ended by tag 0. A reply carries only the groups that changed.
	 * 1 position: short mapNumber, byte tileX, byte tileY, byte facing, int mapSeed
	 * 2 hero: int playerId, UTF playerName, byte playerClass, int level, int expGap,
	 *   int gold, int guildId, int stamina, UTF title
	 * 3 life, gas and AP: 3 x (int current, int maximum)
	 * 4 attributes: 6 x short (the last is the unspent points)
	 * 5 skills, 6 worn slots (fixedSlots of them, layout 0 = empty), 7 bag: byte n, n x Equipment
	 * 8 treasures: byte n, n x Technique; 9 treasure bag: byte capacity, byte n, n x Equipment
	 * 10 quests, 11 friends, 12 team, 13 nearby players: byte n, n x PathSearch (a nearby
	 *   player's route is its tile, row in the low byte, column in the next)
	 * 14 new messages: byte n, n x (PathSearch, UTF text); route is the channel, id the sender
	 * 15 a request to answer: byte actionCode (16, 32 or 48), UTF text
	 * 16 a team invite: int inviteId, UTF text
	 * 17 titles: byte n, n x UTF
	 * 18 script flags and variables: byte n, n x long, byte m, m x byte
	 * 19 quick phrases: byte n, n x UTF
	 * 20 the hero's battle images, laid out as an opponent's in a battle profile: byte k, k x image
	 *   (portraits: effect images), byte s (at most 4), s x image (frames: standing, then attack)
	 * 21 requests waiting for an answer, listed after the friends (sent after group 11): byte n,
	 *   n x (PathSearch, short kind); kind 4096 or 4097 gives the entry 同意/拒绝 (menu 5696)
	 * 22 the next win's reward: Equipment (layout 0 = none); props is the count, or 0 for a
	 *   treasure, one copy for each of its effects
	 * 23 battle bonuses: short statusTicks (experience multiplier), int buffFlags, long skillBits
	 */
	public final void readState(DataInputStream is) throws IOException {
		byte tag;
		while ((tag = is.readByte()) != 0) {
			switch (tag) {
			case 1:
				mapNumber = is.readShort();
				tileX = is.readByte();
				tileY = is.readByte();
				facing = is.readByte();
				mapSeed = is.readInt();
				break;
			case 2:
				playerId = is.readInt();
				playerName = is.readUTF();
				playerClass = is.readByte();
				level = is.readInt();
				expGap = is.readInt();
				gold = is.readInt();
				guildId = is.readInt();
				stamina = is.readInt();
				title = is.readUTF();
				// the hero's own walking frames: facing down (slots 0-2) and up (slots 6-8); the
				// init loads the sideways ones (3-5) of every class
				for (byte k = 0; k < 3; k++) {
					MapScene.actorImages[playerClass][k] = MapScene.loadImageById((short) (4288 + playerClass * 3 + k));
					MapScene.actorImages[playerClass][6 + k] = MapScene.loadImageById((short) (4324 + playerClass * 3 + k));
				}
				break;
			case 3:
				for (byte i = 0; i < 3; i++) {
					stats[i] = is.readInt();
					maxValues[i] = is.readInt();
				}
				break;
			case 4:
				for (byte i = 0; i < 6; i++) {
					attrs[i] = is.readShort();
				}
				break;
			case 5:
				skills = readEquipment(is);
				break;
			case 6:
				equipment = readEquipment(is);
				// the menus, the trade and the battle take an empty slot as null
				for (byte i = 0; i < equipment.length; i++) {
					if (equipment[i].layout == 0) {
						equipment[i] = null;
					}
				}
				break;
			case 7:
				items = toVector(readEquipment(is));
				break;
			case 8:
				treasures = new Technique[is.readByte()];
				for (byte i = 0; i < treasures.length; i++) {
					treasures[i] = new Technique(is);
				}
				break;
			case 9:
				maxBag = is.readByte();
				treasureBag = toVector(readEquipment(is));
				break;
			case 10:
				tracked = readPeople(is);
				break;
			case 11:
				recruits = readPeople(is);
				break;
			case 12:
				teamMembers = readPeople(is);
				break;
			case 13:
				GameController.actors = readPeople(is);
				break;
			case 14:
				for (byte n = is.readByte(); n > 0; n--) {
					PathSearch entry = new PathSearch(is);
					entry.path = is.readUTF();
					messageLog.add(entry, true);
					GameController.chatMessages.addElement(entry);
				}
				break;
			case 15:
				actionCode = is.readByte();
				pendingMessage = is.readUTF();
				break;
			case 16:
				inviteId = is.readInt();
				pendingInvite = is.readUTF();
				break;
			case 17:
				titleNames = new String[is.readByte()];
				for (byte i = 0; i < titleNames.length; i++) {
					titleNames[i] = is.readUTF();
				}
				break;
			case 18:
				flags = new long[is.readByte()];
				for (byte i = 0; i < flags.length; i++) {
					flags[i] = is.readLong();
				}
				vars = new byte[is.readByte()];
				is.readFully(vars);
				break;
			case 19:
				for (byte i = is.readByte(), j = 0; j < i; j++) {
					quickTexts[j] = is.readUTF();
				}
				break;
			case 20:
				portraits = new Image[is.readByte()];
				for (byte i = 0; i < portraits.length; i++) {
					portraits[i] = MapScene.readImage(is);
				}
				frames = new Image[4];
				for (byte i = is.readByte(), j = 0; j < i; j++) {
					frames[j] = MapScene.readImage(is);
				}
				break;
			case 21:
				for (byte n = is.readByte(); n > 0; n--) {
					PathSearch entry = new PathSearch(is);
					entry.count = is.readShort();
					recruits.addElement(entry);
				}
				break;
			case 22:
				pendingItem = new Equipment(null);
				pendingItem.read(is);
				if (pendingItem.layout == 0) {
					pendingItem = null;
				}
				break;
			case 23:
				statusTicks = is.readShort();
				buffFlags = is.readInt();
				skillBits = is.readLong();
				break;
			default:
				throw new IOException("state tag " + tag);
			}
		}
	}

	private static Equipment[] readEquipment(DataInputStream is) throws IOException {
		Equipment[] a = new Equipment[is.readByte()];
		for (byte i = 0; i < a.length; i++) {
			a[i] = new Equipment(null);
			a[i].read(is);
		}
		return a;
	}

	private static Vector toVector(Equipment[] a) {
		Vector v = new Vector();
		for (byte i = 0; i < a.length; i++) {
			v.addElement(a[i]);
		}
		return v;
	}

	private static Vector readPeople(DataInputStream is) throws IOException {
		Vector v = new Vector();
		for (byte n = is.readByte(); n > 0; n--) {
			v.addElement(new PathSearch(is));
		}
		return v;
	}

	/**
	 * Trailer of every request 80: what the server must learn from the client. byte tileX,
	 * byte tileY, byte facing, then the action log as short length and its bytes; the log is then
	 * emptied.
	 */
	public final void writeTo(DataOutputStream out) {
		try {
			out.writeByte(tileX);
			out.writeByte(tileY);
			out.writeByte(facing);
			out.writeShort(logBuffer.size());
			out.write(logBuffer.toByteArray());
			logBuffer.reset();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
