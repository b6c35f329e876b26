/*
 * Runs a turn-based battle between the player (side 0) and one opponent (side 1), and with
 * negative modes shows a splash, a main menu or a map overview instead. The constructor builds
 * both sides' stat rows from player attributes, equipment, buffs and either the scene's enemy
 * tables or the static input stream. After that, update drives a state machine: state 0 shows the
 * command menu, attach turns a choice into an action code and state 7, state 7 resolves the turn,
 * state 3 waits on networked results and state 5 reports the outcome. runTurn and applyEffects
 * write animation events into effectOut, and paint replays them through drawAnimation one frame
 * per call while transitioning is set. The seeded nextRandom sequence is shared static state, and
 * player current values stay byte-swapped, read through swapMiddleBytes and written through
 * addStat.
 */
package unnamed;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * kind and slot, assigned in the constructor, come from Screen; update, paint and attach are the
 * callbacks this screen gives the menu and drawing layers.
 */
public final class BattleScreen extends Screen
{
    /**
     * Weights for 6 stats by 5 attrs. Stat b adds attrs[k] * statWeights[b*5+k].
     */
    public byte[] statWeights;
    /**
     * Command menu in state 0, main menu in states 17 and 18; in state 0 this screen is its
     * listener, so choices arrive in attach.
     */
    public Menu menu;
    /**
     * Drives the networked wait in state 3: -2 means new turn data is on input, -3 means the
     * battle is over, -1 means idle, and any value from 0 upward counts ticks until a resend at
     * 20.
     */
    public static byte command;
    /**
     * Shared stream that readSide and the mode 70 branches read from; the constructor and state 5
     * set it to null once it is used up.
     */
    public static DataInputStream input;
    /**
     * Constructor mode, kept so update and paint can branch on battle kind (below 60 local, 60
     * preview, 65 one remote opponent, 70 fully networked, negative for non-battle screens).
     */
    public byte mode;
    /**
     * Value of the update state machine: 0 pick a command, 3 wait on the network, 5 finish, 7
     * resolve a turn, 16 to 18 splash and main menu, 32 map overview.
     */
    public byte state;
    /**
     * Holds the side whose HP reached zero (0 player, 1 opponent), or 16 after a successful
     * escape; state 5 treats 0 as a defeat, 16 as an escape and any other value as a victory.
     */
    public byte winnerSide;
    public MapScene scene;
    public FrameTicker player;
    /**
     * Per side up to four pose frames, index 0 being the idle pose; the splash and main menu
     * states reuse sprites[0] for their own images.
     */
    public Image[][] sprites;
    /**
     * Per side list of usable skills; side 1 picks one at random each turn, side 0 picks through
     * the skill menu.
     */
    public Equipment[][] skills;
    /**
     * Per side images that animation events pick by index packed into the event's upper bits.
     */
    public Image[][] effectImages;
    /**
     * Per side item, skill or plain attack used this turn; applyEffects and runTurn read its
     * layout, requirement, mask and effects.
     */
    public Equipment[] currentUnits;
    /**
     * Encoded action: 1 attack, 5 escape, 0x10000000 plus an inventory index for an item,
     * 0x50000000 plus a skill index for a skill.
     */
    public int action;
    /**
     * Opponent level shown as "lv" in paint and used as the base of the reward; state 5 overwrites
     * it with the experience actually earned.
     */
    public short exp;
    public short levelBonus;
    /**
     * Percent scale applied to enemy table values; forced to 100 when the mode is below 10, and
     * any other value makes state 5 run the scene script instead of giving rewards.
     */
    public static short power;
    /**
     * Taken from the profile read in mode 65 and sent back in the result packet.
     */
    public int skillLevel;
    // Stats: [hp, gas, attack, defense, magicDefense, speed, hit, dodge, physDmg, magDmg, poisonDmg, physResist, magicResist, poisonResist, maxGas, gasRegen, critRate, element, expBonus, runRate]
    public int[][] stats;
    public static String[] statNames = {
        "生命值", "气值", "攻击力", "物理防御", "仙术防御", "速度",
        "命中加成", "闪避加成", "物伤加成", "仙伤加成", "毒伤加成",
        "物理抵抗", "仙术抵抗", "毒伤抵抗", "行动力上限", "行动力恢复",
        "会心几率", "五行", "经验加成", "逃跑几率"
    };
    /**
     * Per side: current HP, gas and action points. Side 0 is stored byte-swapped (see addStat), so
     * read it through swapMiddleBytes.
     */
    public int[][] statValues;
    /**
     * Per side remaining turns for each of 19 status slots; 0 means inactive.
     */
    public byte[][] statusTimers;
    /**
     * Per side magnitude of each status slot, cleared when its timer runs out.
     */
    public byte[][] statusValues;
    /**
     * Per side bonuses that last one turn: [0] defense percent, [1] dodge, [2] attack percent.
     * runTurn replaces the array at the start of every turn.
     */
    public byte[][] tempStats;
    /**
     * Horizontal centre of each side's sprite; baseY is the shared vertical centre.
     */
    public short[] spriteX;
    public short baseY;
    /**
     * State of the linear congruential generator used by nextRandom with a non-negative argument.
     */
    public static int seed;
    /**
     * Last value nextRandom produced; its negative-argument path also mixes it into the next
     * result.
     */
    public static int randomValue;
    /**
     * Damage most recently applied, read by phase 17 effects (lifesteal and recoil) and by the
     * poison tick.
     */
    public int lastDamage;
    /**
     * Status names: buff pairs use index slot/2 for slots 0-11, seals and debuffs use slot-5 for
     * slots 12-18.
     */
    public static String[] effectNames = {
        "攻击", "防御", "毒抗", "敏捷", "命中", "闪避", "中毒", "物理封印", "仙术封印",
     "辅助封印", "虚弱", "麻痹", "混乱", "乏力"
    };
    /**
     * Colors for status slots 12-18, indexed by slot-12 in paint and by eventId-28 in
     * drawAnimation.
     */
    public static int[] effectColors = {
        14708736, 255, 13631696, 3195072, 13631696, 13631696, 3195072
    };
    /**
     * Collects the animation events for the turn being resolved; drawAnimation turns it into
     * effectIn and resets it.
     */
    public ByteArrayOutputStream effectBuffer;
    public DataOutputStream effectOut;
    /**
     * Battle record: the seed followed by every action, copied into the log in state 5.
     */
    public ByteArrayOutputStream recordBuffer;
    public DataOutputStream recordOut;
    /**
     * Stream of animation events being played, or null when playback has to start from
     * effectBuffer.
     */
    public DataInputStream effectIn;
    /**
     * Header byte of the current event group: bit 0 side, bits 1-3 argument count minus one, bits
     * 4 and 5 hide the idle sprites.
     */
    public byte effectCode;
    public byte effectCount;
    public int[] effectArgs;
    /**
     * True while a group is loaded and still playing, so the next paint continues it instead of
     * reading a new one.
     */
    public boolean effectReady;
    public byte effectSide;
    /**
     * -1 for side 0 and +1 for side 1; positions are stepped as spriteX - effectDir * distance so
     * motion heads towards the opponent.
     */
    public byte effectDir;
    public byte effectFrame;
    /**
     * Per-group random value that keeps particle layouts stable across the frames of one group.
     */
    public int effectSeed;
    public Image background;
    /**
     * Frame at which the mode 70 command countdown began, or -1 when no countdown is running.
     */
    public int startTime;
    public String unitName;
    /**
     * Set after a turn resolves; while true update does nothing and paint plays the animation and
     * clip slide.
     */
    public boolean transitioning;
    /**
     * Positive while the clip window closes in, negative while it opens back out after playback
     * ends.
     */
    public short slideOffset;
    /**
     * Packed per-particle state for event 112: high half is velocity plus 300, low half is height
     * plus 1000.
     */
    public int[] particles = new int[40];

    public BattleScreen(byte mode)
    {
        // Both streams are created up front so runTurn can write events and state 7 can record
        // actions without null checks.
        this.effectBuffer = new ByteArrayOutputStream();
        this.effectOut = new DataOutputStream(this.effectBuffer);
        this.recordBuffer = new ByteArrayOutputStream();
        this.recordOut = new DataOutputStream(this.recordBuffer);
        this.scene = GameController.mapScene;
        this.player = GameController.player;
        // Six rows of five weights, one row per stat from HP to speed; each attribute adds its
        // value times the matching weight.
        this.statWeights = new byte[] { 
            5, 2, 2, 2, 2, 2, 5, 2, 1, 1, 1, 1, 5, 1, 1, 1, 1, 1, 5, 1,
            1, 1, 1, 5, 1, 1, 1, 1, 1, 3
        };
        this.sprites = new Image[2][4];
        this.skills = new Equipment[2][];
        this.effectImages = new Image[2][];
        this.currentUnits = new Equipment[2];
        // 19 status slots per side; the poison tick, seals and debuffs index into them directly.
        this.statusTimers = new byte[2][19];
        this.statusValues = new byte[2][19];
        this.stats = new int[2][20];
        this.statValues = new int[2][3];
        this.tempStats = new byte[2][3];
        // Fighters stand 20 pixels below the vertical middle of the screen.
        this.baseY = (short)(GameController.screenHeight / 2 + 20);
        this.spriteX = new short[2];
        this.particles = new int[40];
        this.mode = mode;
        // mode 60 only builds player stats for describeStats. 65 reads a full opponent from input,
        // and 70 reads both sides and exchanges actions through dataOut. Other values of 10 and
        // above use the current power; values below 10 use power 100.
        this.kind = mode;
        // Stops any map script from advancing while the battle is open.
        MapScene.scriptRunning = 0;
        // -1 makes state 0 start the mode 70 countdown on its first tick.
        this.startTime = -1;
        try
        {
            // Negative modes are not battles: -1 opens the splash (state 16) and -2 the map
            // overview (state 32), and neither touches stats.
            if (mode < 0)
            {
                if (mode == -1)
                {
                    this.state = 16;
                    this.slot = 3;
                    try
                    {
                        // A missing splash image leaves the slot null and the screen still opens.
                        this.sprites[0][0] = Image.createImage("/f5.png");
                    }
                    catch (Exception ex) { }
                    return;
                }
                if (mode == -2)
                {
                    this.state = 32;
                    Screen.clearFrom((byte)1);
                    this.show();
                }
                return;
            }
            if (mode != 70)
            {
                // Alias of the player's stat row, so the loops below fill it in place.
                final int[] playerStats = this.stats[0];
                // The player's own stats array is shared here, not copied. Every change to
                // current HP, gas or action points during a battle, or even in the describeStats
                // preview, lands directly in player.stats.
                this.statValues[0] = this.player.stats;
                // Action points start each battle at 80; clearing the slot first lets addStat set
                // the value rather than add to it.
                this.statValues[0][2] = 0;
                this.addStat(80, 2, 0);
                for (byte b = 0; b < 6; b += 1)
                {
                    for (byte b2 = 0; b2 < 5; b2 += 1)
                    {
                        // Example: attributes {4, 3, 0, 0, 0} add 4*5 + 3*2 = 26 to HP through the
                        // first weight row.
                        playerStats[b] += this.player.attrs[b2] * this.statWeights[b * 5 + b2];
                    }
                }
                // Only the seven worn slots whose props is at least 10 count; a real battle spends
                // one point of props per item, the preview spends none.
                for (byte b3 = 0; b3 < 7; b3 += 1)
                {
                    final Equipment item = this.player.equipment[b3];
                    if (item != null && item.props >= 10)
                    {
                        if (mode != 60)
                        {
                            item.props -= 1;
                        }
                        for (byte b5 = 0; b5 < item.effects.length; b5 += 1)
                        {
                            // Modifier layout: stat index in bits 24-29, amount in bits 0-14, sign
                            // in bit 23. Example 0x02800014 takes 20 off attack (stat 2).
                            final int modifier = item.effects[b5];
                            final byte statIndex = (byte)(modifier >>> 24 & 0x3F);
                            short amount = (short)(modifier & 0x7FFF);
                            if ((modifier & 0x800000) != 0x0)
                            {
                                amount = (short)(-amount);
                            }
                            playerStats[statIndex] += amount;
                        }
                    }
                }
                // buffFlags packs two 4-bit stat indexes at bits 17 and 27 and a remaining-battle
                // count in its low 11 bits.
                if (this.player.buffFlags != 0)
                {
                    for (byte b7 = 0; b7 < 2; b7 += 1)
                    {
                        final byte buffStat = (byte)(this.player.buffFlags >>> 17 + 10 * b7 & 0xF);
                        if (buffStat > 0)
                        {
                            // Each named stat gets 10 percent more, integer truncated: 150 becomes
                            // 165.
                            playerStats[buffStat] = playerStats[buffStat] * 110 / 100;
                        }
                    }
                    // A real battle uses up one battle of the buff; when the count reaches zero
                    // the whole word, stat indexes included, is cleared.
                    if (mode != 60)
                    {
                        this.player.buffFlags -= 1;
                    }
                    if ((this.player.buffFlags & 0x7FF) == 0x0)
                    {
                        this.player.buffFlags = 0;
                    }
                }
                for (byte b10 = 0; b10 < 6; b10 += 1)
                {
                    // Each of the six low bytes of skillBits adds a 7-bit bonus to stats 8-13
                    // (damage bonuses and resistances); the 0x7F mask drops each byte's top bit.
                    playerStats[8 + b10] += (byte)(this.player.skillBits >>> b10 * 8 & 0x7FL);
                }
                if (mode != 60)
                {
                    // Real battles take max HP and gas from maxValues. The preview keeps the
                    // computed values.
                    playerStats[0] = this.player.maxValues[0];
                    playerStats[1] = this.player.maxValues[1];
                }
                // Clamps current HP and gas: a stored 0 becomes 1, and a negative value or one
                // above the maximum becomes the maximum. Example: max HP 300 with a stored 350
                // resets to 300, and because the row is shared the fix persists.
                for (byte b11 = 0; b11 < 2; b11 += 1)
                {
                    int current;
                    if ((current = swapMiddleBytes(this.statValues[0][b11], 0)) == 0)
                    {
                        this.addStat(1, b11, 0);
                    }
                    else if (current < 0 || current > playerStats[b11])
                    {
                        this.statValues[0][b11] = 0;
                        this.addStat(playerStats[b11], b11, 0);
                    }
                }
            }
            if (mode == 60)
            {
                return;
            }
            // The player side uses the player's own skill list, portraits and pose frames.
            this.skills[0] = this.player.skills;
            this.effectImages[0] = this.player.portraits;
            this.sprites[0] = this.player.frames;
            this.recordBuffer.reset();
            // The record starts with a fresh seed from the Random-based path; every later
            // nextRandom call with a non-negative argument follows the LCG from this value, so the
            // seed plus the recorded actions describe the battle.
            this.recordOut.writeInt(BattleScreen.seed = nextRandom(-2147483647));
            // Mode 65 takes the whole opponent profile from input; mode 70 reads both sides in the
            // else branch.
            if (mode == 65)
            {
                this.readSide((byte)1, (byte)0);
            }
            else if (mode != 70)
            {
                // Modes 10 and up select enemy mode-10 and keep the current power; lower modes
                // select enemy mode at power 100. Example: mode 13 fights enemy 3.
                if (mode >= 10)
                {
                    mode -= 10;
                }
                else
                {
                    BattleScreen.power = 100;
                }
                // Enemy HP is the table value scaled by power: 400 at power 150 gives 600, and
                // current HP starts full.
                this.stats[1][0] = this.scene.headerInts[mode][1] * BattleScreen.power / 100;
                this.statValues[1][0] = this.stats[1][0];
                // headerBytes[mode][0] gives the skill count; each skill id in headerInts is
                // looked up in the scene's item list.
                this.skills[1] = new Equipment[this.scene.headerBytes[mode][0]];
                for (byte b12 = 0; b12 < this.skills[1].length; b12 += 1)
                {
                    this.skills[1][b12] = this.scene.items[FrameTicker.indexOf(this.scene.items, this.scene.headerInts[mode][2 + b12])];
                }
                this.sprites[1] = this.scene.enemySprites[mode];
                // Bonus shorts follow the first 4 + headerBytes[mode][1] entries; the high byte
                // names the stat and the low byte is the amount, scaled by power. Example 0x0714
                // adds 20 to stat 7 at power 100.
                for (byte b13 = this.scene.headerBytes[mode][4], b14 = 0; b14 < b13; b14 += 1)
                {
                    final short bonus = this.scene.headerShorts[mode][4 + this.scene.headerBytes[mode][1] + b14];
                    this.stats[1][bonus >>> 8] += (bonus & 0xFF) * BattleScreen.power / 100;
                }
                // Attack, both defenses and speed come from the first four header shorts, scaled
                // by power.
                for (byte b15 = 0; b15 < 4; b15 += 1)
                {
                    this.stats[1][2 + b15] = this.scene.headerShorts[mode][b15] * BattleScreen.power / 100;
                }
                this.unitName = this.scene.enemyNames[mode];
                // The opponent's level is the low 12 bits of the first header int, scaled by
                // power.
                this.exp = (short)((this.scene.headerInts[mode][0] & 0xFFF) * BattleScreen.power / 100);
                // A random bonus below exp/10 + 2 scales every enemy stat by 100 +
                // bonus*3/(exp+10) percent, then the bonus is added onto exp.
                this.levelBonus = (short)nextRandom(this.exp / 10 + 2);
                for (byte b16 = 0; b16 < 20; b16 += 1)
                {
                    this.stats[1][b16] = this.stats[1][b16] * (100 + this.levelBonus * 3 / (this.exp + 10)) / 100;
                }
                this.levelBonus += this.exp;
            }
            else
            {
                this.readSide((byte)0, (byte)1);
                this.readSide((byte)1, (byte)1);
            }
            // Both network modes have read everything they need by now, so the stream is dropped.
            BattleScreen.input = null;
            // Fighters stand symmetrically: on a 240-wide screen (centerX 120) side 0 sits at 57
            // and side 1 at 183, never closer to the edge than 25.
            this.spriteX[0] = (short)Math.max(GameController.centerX - 63, 25);
            this.spriteX[1] = (short)(GameController.screenWidth - this.spriteX[0]);
            this.scene.needsRebuild = true;
            // A nonzero top byte of mapId names a tile to render the backdrop from; the player's
            // position is swapped in for the render and restored afterwards.
            if (this.scene.mapId >>> 24 > 0)
            {
                final byte x = this.player.tileX;
                final byte y = this.player.tileY;
                this.player.tileX = (byte)(this.scene.mapId >>> 24);
                this.player.tileY = (byte)(this.scene.mapId >>> 16 & 0xFF);
                FrameStrip.mode = 16;
                this.scene.renderScene();
                this.player.tileX = x;
                this.player.tileY = y;
            }
            else
            {
                // Without a backdrop tile the drawing image is filled with one flat color.
                MapScene.graphics.setColor(13561765);
                MapScene.graphics.fillRect(0, 0, MapScene.drawImage.getWidth(), MapScene.drawImage.getHeight());
            }
            // The rendered image becomes the fixed battle background; layers above 1 are cleared
            // before showing this screen.
            this.background = MapScene.drawImage;
            Screen.clearFrom((byte)1);
            this.show();
        }
        catch (Exception ex2)
        {
            ex2.printStackTrace();
        }
    }

    public final void update()
    {
        try
        {
            // Local and single-opponent battles flag the controller as finished on every tick.
            if (this.mode >= 0 && this.mode < 70)
            {
                GameController.finished = true;
            }
            // No logic runs while a turn's animation is playing.
            if (this.transitioning)
            {
                return;
            }
            switch (this.state)
            {
                case 0:
                {
                    // In mode 70 the player has 80 frames to choose; after that a plain attack is
                    // sent and any open menu is hidden.
                    if (this.mode == 70 && this.startTime < 0)
                    {
                        this.startTime = FrameTicker.frameCount;
                    }
                    if (this.mode == 70 && FrameTicker.frameCount - this.startTime > 80)
                    {
                        this.currentUnits[0] = GameController.dataStore;
                        this.action = 1;
                        this.state = 7;
                        if (this.menu != null)
                        {
                            this.menu.hide();
                        }
                        return;
                    }
                    // The command menu is built once and shown again whenever layer 1 is empty,
                    // for example after a submenu closes.
                    if (this.menu == null)
                    {
                        (this.menu = GameController.createMenu((byte)19, (short)12288, (byte)19)).listener = this;
                    }
                    if (Screen.layers[1] == null)
                    {
                        this.menu.show();
                    }
                    return;
                }
                case 5:
                {
                    // Local and mode 65 battles log a result header (0x01000000 plus the losing
                    // side), then the record, then -1 as terminator.
                    if ((this.mode >= 0 && this.mode < 60) || this.mode == 65)
                    {
                        FrameTicker.logOut.writeInt(16777216 + this.winnerSide);
                        FrameTicker.logOut.write(this.recordBuffer.toByteArray());
                        FrameTicker.logOut.writeInt(-1);
                        if (this.mode == 65)
                        {
                            GameController.dataOut.writeByte(67);
                            final byte winnerSide = this.winnerSide;
                            // Result packet 67: 0x10030000 plus the losing side shifted left 15
                            // (an escape counts as 0) plus skillLevel.
                            GameController.dataOut.writeInt(268632064 + ((winnerSide == 16 ? 0 : winnerSide) << 15) + this.skillLevel);
                            GameController.sendPacket();
                            GameController.showNotice(null, true);
                        }
                        else if (BattleScreen.power != 100)
                        {
                            if (this.winnerSide == 0 || this.winnerSide == 16)
                            {
                                MapScene.scriptPos += MapScene.skipIfFalse;
                            }
                            else
                            {
                                MapScene.scriptPos += MapScene.skipIfTrue;
                            }
                            this.scene.runScript();
                        }
                        else if (this.winnerSide == 0)
                        {
                            // The player lost an ordinary battle: packet 79 is sent and the defeat
                            // notice shown.
                            GameController.dataOut.writeByte(79);
                            GameController.sendPacket();
                            GameController.showNotice("战斗失败", true);
                        }
                        else if (this.winnerSide == 16)
                        {
                            GameController.showNotice("逃跑成功", false);
                        }
                        else
                        {
                            String resultText = "战斗胜利";
                            final Equipment pending = this.player.pendingItem;
                            // A pending item with props 0 or less is a treasure: one copy is made
                            // per entry of its effects, each copy's props taken from that entry,
                            // until the treasure bag reaches maxBag.
                            if (pending != null)
                            {
                                if (pending.props <= 0)
                                {
                                    final byte copyCount = (byte)pending.effects.length;
                                    byte copied = 0;
                                    for (; copied < copyCount && this.player.treasureBag.size() < FrameTicker.maxBag; ++copied)
                                    {
                                        final Equipment copy = new Equipment(this.player.pendingItem);
                                        copy.props = copy.effects[copied];
                                        this.player.treasureBag.addElement(copy);
                                        // Each treasure copy is logged as code 0x05100000 with its
                                        // layout and props.
                                        FrameTicker.logOut.writeInt(84934656);
                                        FrameTicker.logOut.writeInt(copy.layout);
                                        FrameTicker.logOut.writeInt(copy.props);
                                    }
                                    if (copied > 0)
                                    {
                                        resultText += ",得到" + copied + "个" + this.player.pendingItem.name;
                                    }
                                    if (this.player.treasureBag.size() >= FrameTicker.maxBag)
                                    {
                                        resultText += ",存放灵宝的聚元瓴已满";
                                    }
                                }
                                else
                                {
                                    // An ordinary drop adds props units to the inventory; the
                                    // logged code differs by 0x10000 when the bag is full.
                                    resultText += ",得到" + pending.props + "个" + pending.name;
                                    int code;
                                    if (!this.player.addEquipment(pending, (short)pending.props))
                                    {
                                        resultText += ",包袱已满";
                                        code = 100728832;
                                    }
                                    else
                                    {
                                        code = 100663296;
                                    }
                                    FrameTicker.logOut.writeInt(code);
                                    FrameTicker.logOut.writeInt(pending.layout);
                                    FrameTicker.logOut.writeInt(pending.props);
                                }
                            }
                            this.player.pendingItem = null;
                            // The gap between player level and opponent level (still in exp here)
                            // decides the cut below.
                            final int levelGap = Math.abs(this.player.level - this.exp);
                            // Experience multiplier: 10 below level 30, otherwise 10 +
                            // (level-20)/10. Example: exp 40 and level 45 give 12 and 480.
                            if (this.player.level >= 30)
                            {
                                this.exp = (short)(this.exp * (10 + (this.player.level - 20) / 10));
                            }
                            else
                            {
                                this.exp = (short)(this.exp * 10);
                            }
                            // The level gap cuts the reward. A gap over 25 gives 5, and a gap over
                            // 10 halves it. Example: level 60 against exp 40 gives 560/2 = 280.
                            if (levelGap > 25)
                            {
                                this.exp = 5;
                            }
                            else if (levelGap > 10)
                            {
                                this.exp = (short)(this.exp / 2);
                            }
                            // statusTicks packs a multiplier in tenths (bits 10-14) and a
                            // remaining-battle count (low 10 bits); a count of 1 or less ends it
                            // by setting -1. Example: multiplier 15 turns 280 into 420.
                            if (this.player.statusTicks > 0)
                            {
                                this.exp = (short)(this.exp * (this.player.statusTicks >> 10 & 0x1F) / 10);
                                if ((this.player.statusTicks & 0x3FF) > 1)
                                {
                                    this.player.statusTicks = (short)(this.player.statusTicks - 1);
                                }
                                else
                                {
                                    this.player.statusTicks = -1;
                                }
                            }
                            // When current HP or the reward is zero or below, code 65 is sent over
                            // the link thread.
                            if (swapMiddleBytes(this.statValues[0][0], 0) * this.exp <= 0)
                            {
                                GameController.linkThread.send((byte)65);
                            }
                            // expGap counts down by the experience earned. Zero or below, or a
                            // negative statusTicks, gives the message timer -30.
                            this.player.expGap -= this.exp;
                            final MessageBox resultBox;
                            (resultBox = new MessageBox((byte)12)).show(resultText + ".获得经验" + this.exp);
                            MapScene.triggerX = this.player.tileX;
                            MapScene.triggerY = this.player.tileY;
                            if (Screen.layers[5] == null)
                            {
                                // While experience is still owed and statusTicks has not run out,
                                // a pending saved script makes the box auto-close with pause -32.
                                if (this.player.expGap > 0 && this.player.statusTicks >= 0)
                                {
                                    if (this.player.savedScripts != null)
                                    {
                                        resultBox.closeFlag = true;
                                        resultBox.pauseTicks = -32;
                                    }
                                }
                                else
                                {
                                    resultBox.closeFlag = true;
                                    resultBox.pauseTicks = -30;
                                }
                                resultBox.show();
                            }
                        }
                    }
                    else if (this.mode == 70)
                    {
                        // Mode 70 gets its closing message from the stream; a message starting
                        // with a space also sends packet 74.
                        GameController.pendingNotice = BattleScreen.input.readUTF();
                        if (GameController.pendingNotice.indexOf(' ') == 0)
                        {
                            GameController.dataOut.writeByte(74);
                            GameController.sendPacket();
                            GameController.showNotice("x", true);
                        }
                    }
                    // Whatever input remains is closed before returning to the map screen.
                    if (BattleScreen.input != null)
                    {
                        BattleScreen.input.close();
                        BattleScreen.input = null;
                    }
                    this.scene.needsRebuild = true;
                    GameController.gameInstance.show();
                    // Backdating the last tick by 20 frames lets the map's timed logic run soon
                    // after the battle.
                    GameController.lastTickTime = FrameTicker.frameCount - 20;
                    return;
                }
                case 3:
                {
                    // New turn data: status timers and current values for both sides, then the
                    // rest of the stream is played directly as the turn's animation before the
                    // next command.
                    if (BattleScreen.command == -2)
                    {
                        this.readSide((byte)0, (byte)2);
                        this.readSide((byte)1, (byte)2);
                        this.effectIn = BattleScreen.input;
                        BattleScreen.input = null;
                        Screen.clearFrom((byte)2);
                        this.transitioning = true;
                        this.state = 0;
                        return;
                    }
                    if (BattleScreen.command == -3)
                    {
                        // End of battle: a 1 means a final animation follows on the stream, and
                        // state 5 runs once transitioning clears.
                        if (BattleScreen.input.readByte() == 1)
                        {
                            this.effectIn = BattleScreen.input;
                            Screen.clearFrom((byte)2);
                            this.transitioning = true;
                        }
                        this.state = 5;
                        return;
                    }
                    // Any value from 0 counts up once per tick; at 20 request 8 is sent again and
                    // counting stops at -1.
                    if (BattleScreen.command >= 0 && ++BattleScreen.command == 20)
                    {
                        GameController.linkThread.send((byte)8);
                        BattleScreen.command = -1;
                    }
                    return;
                }
                case 7:
                {
                    this.startTime = -1;
                    if (this.mode == 70)
                    {
                        // Mode 70 only sends the action and waits in state 3; the turn itself is
                        // resolved on the other end.
                        GameController.dataOut.writeInt(this.action);
                        GameController.linkThread.send((byte)9);
                        BattleScreen.command = -1;
                        this.state = 3;
                        GameController.showNotice(null, true);
                        return;
                    }
                    // Each action is recorded so the log can reproduce the battle from the seed.
                    this.recordOut.writeInt(this.action);
                    if (this.action < 1342177280)
                    {
                        if (this.action == 5)
                        {
                            // Escape succeeds when 50 + runRate is at least a roll of 0-99.
                            // Example: runRate 10 succeeds on rolls 0-60, 61 in 100.
                            if (50 + this.stats[0][19] >= nextRandom(100))
                            {
                                this.winnerSide = 16;
                                this.state = 5;
                                return;
                            }
                            GameController.showNotice("逃跑失败", false);
                            // A failed escape turns into a plain attack but keeps action 5, so it
                            // still costs 40 action points.
                            this.currentUnits[0] = GameController.dataStore;
                        }
                        if (this.action == 1)
                        {
                            // A plain attack costs 10 action points; items and failed escapes cost
                            // 40.
                            this.addStat(-10, 2, 0);
                        }
                        else
                        {
                            this.addStat(-40, 2, 0);
                        }
                    }
                    else
                    {
                        // Skill costs: gas in requirement bits 21-31, action points in bits 14-20;
                        // going below zero in either sets option bit 0x4000.
                        this.addStat(-(this.currentUnits[0].requirement >>> 21), 1, 0);
                        this.addStat(-(this.currentUnits[0].requirement >>> 14 & 0x7F), 2, 0);
                        if (swapMiddleBytes(this.statValues[0][1], 0) < 0 || swapMiddleBytes(this.statValues[0][2], 0) < 0)
                        {
                            this.player.optionBits |= 0x4000;
                        }
                    }
                    // The opponent picks one of its skills at random each turn; an empty skill
                    // list would make nextRandom divide by zero.
                    this.currentUnits[1] = this.skills[1][nextRandom(this.skills[1].length)];
                    byte second = 0;
                    // Effective speed is speed times (100 + speed-up status 6 - speed-down status
                    // 7) percent; second ends as the slower side.
                    int fast = this.stats[1][5] * (100 + this.statusValues[1][6] - this.statusValues[1][7]) / 100;
                    int slow = this.stats[0][5] * (100 + this.statusValues[0][6] - this.statusValues[0][7]) / 100;
                    if (slow > fast)
                    {
                        final int swap = fast;
                        fast = slow;
                        slow = swap;
                        second = 1;
                    }
                    // The slower side may still act first, with a chance shrinking as the gap grows
                    if (nextRandom(100) < 50 - (fast - slow) * 500 / (fast * 3))
                    {
                        second = (byte)(1 - second);
                    }
                    final byte starter = (byte)(1 - second);
                    // State 0 is set before runTurn so that a knockout there can override it with
                    // state 5.
                    this.state = 0;
                    this.runTurn(starter);
                    this.transitioning = true;
                    return;
                }
                case 32:
                {
                    synchronized (GameController.keyBuffer)
                    {
                        // Code 1057 or any value of 0x40000000 and above leaves the overview;
                        // everything else is discarded.
                        final int n5 = GameController.keyBuffer.poll(GameController.lastInput, GameController.lastInputTime);
                        if (n5 != 1057 && n5 < 1073741824)
                        {
                            GameController.keyBuffer.clear();
                        }
                        else
                        {
                            GameController.gameInstance.show();
                        }
                        return;
                    }
                }
                case 16:
                {
                    // The splash holds for 15 frames, then loads image ids 241 and 242 for the
                    // main menu.
                    if (FrameTicker.frameCount > 15)
                    {
                        for (byte b4 = 0; b4 < 2; b4 += 1)
                        {
                            this.sprites[0][b4] = MapScene.loadImageById((short)(241 + b4));
                        }
                        this.state = 17;
                    }
                    return;
                }
                case 17:
                {
                    this.menu = new Menu((byte)17, (short)13568, null);
                    for (byte b5 = 0; b5 < 5; b5 += 1)
                    {
                        // The free version leaves out the second main menu label.
                        if (!GameController.freeVersion || b5 != 1)
                        {
                            this.menu.addItem(Screen.menuLabels[12][b5], null);
                        }
                    }
                    this.menu.slot = 4;
                    this.state = 18;
                    this.exp = -15;
                    return;
                }
            }
        }
        catch (Exception ex2)
        {
            ex2.printStackTrace();
        }
    }

    public final void paint(final Graphics graphics)
    {
        // Minimap colors, picked by tile id modulo 9.
        final int[] tileColors = {
            13540304, 9165705, 15591809, 2681923, 7630203, 3747052, 9628677, 1052704, 4360267
        };
        // On slot 0 a repaintState of 32 or more skips painting except in mode 70; 9 is reset to
        // 16.
        if (this.slot == 0)
        {
            if (Menu.repaintState >= 32)
            {
                if (this.mode != 70)
                {
                    return;
                }
                Menu.repaintState = 16;
            }
            if (Menu.repaintState == 9)
            {
                Menu.repaintState = 16;
            }
        }
        else
        {
            Menu.repaintState = 16;
        }
        // On screens taller than 130 and with option bit 7 clear, the view is clipped to a band
        // that slides in while the animation plays and back out afterwards.
        if (this.transitioning && GameController.screenHeight > 130 && (GameController.player.optionBits >> 7 & 0x1) == 0x0)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameController.screenWidth, GameController.screenHeight);
            if (this.slideOffset < 0)
            {
                // Opening out: the band's top moves up by (baseY-70)/5 per frame and its height
                // grows by (screenHeight-110)/5, since the long inner term reduces to
                // screenHeight-110. Example: 208 high finishes when 110 - 38*slideOffset reaches
                // 208, at slideOffset -3.
                graphics.setClip(0, Math.max(0, this.baseY - 70 + --this.slideOffset * ((this.baseY - 70) / 5)), GameController.screenWidth, Math.min(GameController.screenHeight, 110 - (GameController.screenHeight - (this.baseY - 70 + 110) + (this.baseY - 70)) / 5 * this.slideOffset));
                if (110 - this.slideOffset * 38 >= GameController.screenHeight)
                {
                    this.slideOffset = 0;
                    GameController.frameMillis = 100;
                    this.transitioning = false;
                }
            }
            else
            {
                // Closing in: top moves down by (baseY-70)/4 per frame and height shrinks by
                // (screenHeight-110)/4, stopping at a 110-pixel band whose top is at baseY-70.
                graphics.setClip(0, Math.min(this.baseY - 70, ++this.slideOffset * ((this.baseY - 70) / 4)), GameController.screenWidth, Math.max(110, GameController.screenHeight - (GameController.screenHeight - (this.baseY - 70 + 110) + (this.baseY - 70)) / 4 * this.slideOffset));
            }
        }
        else
        {
            // With option bit 7 set there is no clip, but the closing count still runs so
            // transitioning ends the same way.
            if ((GameController.player.optionBits >> 7 & 0x1) == 0x1 && this.slideOffset < 0 && 110 - --this.slideOffset * 38 >= GameController.screenHeight)
            {
                this.slideOffset = 0;
                GameController.frameMillis = 100;
                this.transitioning = false;
            }
            graphics.setClip(0, 0, GameController.screenWidth, GameController.screenHeight);
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameController.screenWidth, GameController.screenHeight);
        if (this.state == 18)
        {
            // The main menu tiles its wallpaper in 40 by 51 cells, offset so the grid stays
            // aligned with the screen centre.
            for (int i = GameController.centerY % 51 - 51; i < GameController.screenHeight2; i += 51)
            {
                for (int j = GameController.centerX % 40 - 40; j < GameController.screenWidth; j += 40)
                {
                    graphics.drawImage(this.sprites[0][1], j, i, 0);
                }
            }
        }
        // The battle backdrop is drawn in every state except the main menu.
        if (this.background != null && this.state != 18)
        {
            graphics.drawImage(this.background, GameController.centerX, GameController.screenHeight / 2, 3);
        }
        if (this.state >= 16)
        {
            if (this.state == 32)
            {
                // Each map tile is a 2 by 2 block, so shifting by mapWidth and mapHeight centres
                // the whole map.
                final int mapLeft = GameController.centerX - this.scene.mapWidth;
                final int mapTop = GameController.screenHeight / 2 - this.scene.mapHeight;
                for (byte b = 0; b < this.scene.mapHeight; b += 1)
                {
                    for (byte b2 = 0; b2 < this.scene.mapWidth; b2 += 1)
                    {
                        graphics.setColor(tileColors[this.scene.tileGrid[b2][b] % 9]);
                        graphics.fillRect(mapLeft + b2 * 2, mapTop + b * 2, 2, 2);
                        final FrameStrip tile = this.scene.tiles[this.scene.tileGrid[b2][b]];
                        // Tiles flagged 0x80 whose linked variable is not -1 get a red 4 by 4
                        // marker.
                        if ((tile.flags & 0x80) != 0x0 && this.scene.variables[tile.tagIndex - 1] != -1)
                        {
                            graphics.setColor(16711680);
                            graphics.fillRect(mapLeft + b2 * 2 - 2, mapTop + b * 2 - 2, 4, 4);
                        }
                    }
                }
                // The player marker is drawn on three of every five frames, so it blinks.
                if (FrameTicker.frameCount % 5 >= 2)
                {
                    graphics.setColor(0);
                    graphics.fillRect(mapLeft + GameController.player.tileX * 2 - 4, mapTop + GameController.player.tileY * 2 - 4, 8, 8);
                }
                graphics.setColor(16755285);
                graphics.drawString(GameController.mapScene.mapName + " (" + GameController.player.tileX + "," + GameController.player.tileY + ")", GameController.centerX, GameController.centerY - 30, 33);
                // Calendar field 12 is MINUTE and field 11 is HOUR_OF_DAY; single-digit minutes
                // are padded with a zero.
                final Calendar instance = Calendar.getInstance();
                String minutes;
                if ((minutes = String.valueOf(instance.get(12))).length() <= 1)
                {
                    minutes = "0" + minutes;
                }
                graphics.drawString("当前时间 " + instance.get(11) + ":" + minutes, GameController.centerX, GameController.centerY + 32 + GameController.barHeight, 33);
            }
            else if (this.state == 16)
            {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, GameController.screenWidth, GameController.screenHeight);
                graphics.drawImage(this.sprites[0][FrameTicker.frameCount / 25], GameController.centerX, GameController.centerY, 3);
            }
            else if (this.state == 18)
            {
                graphics.drawImage(this.sprites[0][0], 3 + GameController.screenWidth / 150 * 10 + GameController.screenWidth / 215 * 15, 5 + GameController.screenWidth / 210 * 25, 0);
                if (Screen.layers[4] == null)
                {
                    this.menu.show();
                }
            }
        }
        else if (!this.transitioning || this.slideOffset < 0)
        {
            for (byte b3 = 0; b3 < 2; b3 += 1)
            {
                graphics.drawImage(this.sprites[b3][0], this.spriteX[b3], this.baseY, 3);
            }
            int n5 = GameController.barHeight + 6;
            // Player card: current values are decoded from swapped storage; the action-point
            // maximum is 200 plus stat 14.
            GameController.drawCard(graphics, (short)1, (short)n5, GameController.player.playerClass, (byte)2, (short)(GameController.screenWidth / 2 - 52), swapMiddleBytes(this.statValues[0][0], 0), this.stats[0][0], swapMiddleBytes(this.statValues[0][1], 0), this.stats[0][1], swapMiddleBytes(this.statValues[0][2], 0), 200 + this.stats[0][14]);
            final short hpBarOffset = (short)(8 + this.sprites[1][0].getHeight() / 2);
            graphics.setColor(0);
            // Opponent HP bar is 16 by 4 above its sprite with a fill up to 15 pixels wide: 300 of
            // 600 HP fills 7.
            graphics.fillRect(this.spriteX[1] - 8, this.baseY - hpBarOffset, 16, 4);
            graphics.setColor(16777215);
            graphics.drawRect(this.spriteX[1] - 8, this.baseY - hpBarOffset, 16, 4);
            graphics.setColor(16711680);
            graphics.fillRect(this.spriteX[1] - 8 + 1, this.baseY - hpBarOffset + 1, this.statValues[1][0] * 15 / this.stats[1][0], 3);
            // barHeight is lowered by 2 for the name and level lines and restored after them.
            GameController.barHeight -= 2;
            final short n7 = (short)(GameController.centerX - GameController.font.stringWidth(this.unitName));
            int nameX = GameController.screenWidth - 8;
            String nameLine = this.unitName;
            // If the name leaves 6 pixels or less beside the centre it is split, the first half
            // taking the extra character of an odd length (7 characters split after 4), and the
            // level moves down a line.
            if (n7 <= 6)
            {
                // Long names are split over two lines
                final byte nameLength = (byte)this.unitName.length();
                final byte splitAt = (byte)(nameLength / 2 + nameLength % 2);
                nameLine = this.unitName.substring(0, splitAt);
                Menu.drawOutlinedText(graphics, this.unitName.substring(splitAt), nameX, n5 + GameController.barHeight, 4473924, 7859967, (byte)24);
            }
            else if (n7 <= 10)
            {
                nameX += 4;
            }
            Menu.drawOutlinedText(graphics, nameLine, nameX, n5, 4473924, 7859967, (byte)24);
            final String levelText = "lv" + this.exp;
            if (n7 <= 6)
            {
                n5 += GameController.barHeight;
            }
            Menu.drawOutlinedText(graphics, levelText, GameController.screenWidth - GameController.font.stringWidth(levelText) - 8, n5 + GameController.barHeight, 4473924, 16755285, (byte)0);
            GameController.barHeight += 2;
            for (byte side = 0; side < 2; ++side)
            {
                int iconX = 0;
                // Slots 18 down to 12 (seals and debuffs) show the first character of their name;
                // the pass for 11 shows poison (slot 4) instead. Player icons run from the left
                // edge, opponent icons from the right.
                for (byte statusSlot = 18; statusSlot >= 11; --statusSlot)
                {
                    byte timerIndex = statusSlot;
                    String label;
                    int color;
                    if (statusSlot == 11)
                    {
                        timerIndex = 4;
                        label = "毒";
                        color = 6352992;
                    }
                    else
                    {
                        label = "" + BattleScreen.effectNames[statusSlot - 5].charAt(0);
                        color = BattleScreen.effectColors[statusSlot - 12];
                    }
                    if (this.statusTimers[side][timerIndex] > 0)
                    {
                        short x = (short)iconX;
                        if (side == 1)
                        {
                            x = (short)(GameController.screenWidth - iconX - GameController.charWidth);
                        }
                        Menu.drawOutlinedText(graphics, label, x, GameController.screenHeight - 20, 0, color, (byte)0);
                        iconX += GameController.charWidth;
                    }
                }
            }
            // Counts down from 8 to 0 over the 80-frame mode 70 choice window.
            final int countdown = 8 - (FrameTicker.frameCount - this.startTime) / 10;
            if (this.mode == 70 && countdown >= 0 && countdown <= 8)
            {
                Menu.drawOutlinedText(graphics, "" + countdown, 2, GameController.screenHeight - 40, 16777215, 15602141, (byte)0);
            }
        }
        else
        {
            this.drawAnimation(graphics);
        }
        // The clip is reset to the full height, screenHeight2.
        graphics.setClip(0, 0, GameController.screenWidth, GameController.screenHeight2);
    }

    public final void attach(final Screen baseScreen, final byte b)
    {
        Menu dialog = null;
        String failMessage = null;
        try
        {
            // The source is always a Menu; its dataId tells which menu the choice came from.
            final Menu sourceMenu = (Menu)baseScreen;
            final MenuItem menuItem = (MenuItem)sourceMenu.items.elementAt(sourceMenu.selected);
            // Command menu: 0 opens the skill list (20481), 1 attacks, 2 opens the item list
            // (20736), 3 tries to escape.
            if (sourceMenu.dataId == 12288)
            {
                switch (sourceMenu.selected)
                {
                    case 0:
                    {
                        (dialog = new Menu((byte)18, (short)20481, null)).listener = this;
                        for (byte b2 = 0; b2 < this.skills[0].length; ++b2)
                        {
                            final Equipment item2 = this.skills[0][b2];
                            // Option id is the skill's index in skills[0], used as the action
                            // offset.
                            dialog.addItem(item2.name, item2.name + "(" + item2.description).index = b2;
                        }
                        break;
                    }
                    case 1:
                    {
                        this.currentUnits[0] = GameController.dataStore;
                        this.action = 1;
                        this.state = 7;
                        break;
                    }
                    case 2:
                    {
                        dialog = new Menu((byte)18, (short)20736, null);
                        dialog.listener = this;
                        // Only items whose layout top byte is 32 are listed; each option keeps its
                        // inventory index.
                        for (byte b3 = 0; b3 < this.player.items.size(); ++b3)
                        {
                            final Equipment item3;
                            if ((item3 = (Equipment)this.player.items.elementAt(b3)).layout >>> 24 == 32)
                            {
                                dialog.addItem(item3.name + "[" + item3.props + "]", null).index = b3;
                            }
                        }
                        break;
                    }
                    case 3:
                    {
                        this.action = 5;
                        this.state = 7;
                        break;
                    }
                    default:
                        break;
                }
            }
            else if (sourceMenu.dataId == 20736)
            {
                // Using an item consumes one unit and removes it at zero; the action already holds
                // its index.
                final Equipment item = (Equipment)this.player.items.elementAt(menuItem.index);
                this.currentUnits[0] = item;
                this.action = 268435456 + menuItem.index;
                if (--item.props <= 0)
                {
                    this.player.items.removeElementAt(menuItem.index);
                }
                this.state = 7;
            }
            else if (sourceMenu.dataId == 20481)
            {
                final Equipment skill = this.skills[0][sourceMenu.selected];
                // currentUnits[0] has to be set before the phase 32 check, since applyEffects
                // reads the unit it checks from there.
                this.currentUnits[0] = skill;
                this.action = 1342177280 + sourceMenu.selected;
                // Checks run in order: gas, action points, skill conditions, paralysis (slot 16),
                // then a seal.
                if (skill.requirement >>> 21 > swapMiddleBytes(this.statValues[0][1], 0))
                {
                    failMessage = "气不足,";
                }
                else if ((skill.requirement >>> 14 & 0x7F) > swapMiddleBytes(this.statValues[0][2], 0))
                {
                    failMessage = "行动力不足,";
                }
                else if (this.applyEffects((byte)0, (byte)32) < 0)
                {
                    failMessage = "技能发动条件不足,";
                }
                else if (this.statusTimers[0][16] > 0)
                {
                    failMessage = "麻痹中,";
                }
                else
                {
                    int sealIndex = 13;
                    // Skill type 0 is blocked by slot 14, type 1 by slot 12 and any other type by
                    // slot 13.
                    switch (skill.layout >>> 24 & 0xF)
                    {
                        case 0:
                            sealIndex = 14;
                            break;
                        case 1:
                            sealIndex = 12;
                            break;
                        default:
                            break;
                    }
                    if (this.statusTimers[0][sealIndex] > 0)
                    {
                        failMessage = "技能被封印,";
                    }
                }
                // On failure the skill list is shown again and the reason goes out as a notice.
                if (failMessage != null)
                {
                    failMessage += "无法使用";
                    dialog = sourceMenu;
                }
                else
                {
                    this.state = 7;
                }
            }
            if (dialog != null)
            {
                // An empty list gets a placeholder whose dataId 0 matches no branch above, so
                // choosing it does nothing.
                if (dialog.items.size() == 0)
                {
                    dialog.addItem("无", null);
                    dialog.dataId = 0;
                }
                dialog.show();
            }
            if (failMessage != null)
            {
                GameController.pendingNotice = failMessage;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Returns a value in 0..|n|-1; n must not be 0, since % 0 throws ArithmeticException.
     */
    public static int nextRandom(int n)
    {
        if (n >= 0)
        {
            // Non-negative n steps the LCG, wrapping in int arithmetic. Example: seed 1 becomes
            // 10970, and nextRandom(100) returns 70.
            BattleScreen.seed = BattleScreen.seed * 1723 + 9247;
            BattleScreen.randomValue = BattleScreen.seed;
        }
        else
        {
            // Negative n mixes a fresh java.util.Random value with the last output and leaves seed
            // untouched.
            BattleScreen.randomValue = new Random().nextInt() * (BattleScreen.randomValue % 757) + 371;
            n = -n;
        }
        if (BattleScreen.randomValue < 0)
        {
            BattleScreen.randomValue = -BattleScreen.randomValue;
        }
        return BattleScreen.randomValue % n;
    }

    private void runTurn(final byte firstSide) throws Exception
    {
        final byte[] hitResults = new byte[2];
        // A fresh array drops last turn's phase 1 bonuses.
        this.tempStats = new byte[2][3];
        for (byte b2 = 0, b3 = firstSide; b2 < 2; ++b2, b3 = (byte)(1 - b3))
        {
            this.applyEffects(b3, (byte)1);
        }
        for (byte b4 = 0, attacker = firstSide; b4 < 2; ++b4, attacker = (byte)(1 - attacker))
        {
            final byte defender = (byte)(1 - attacker);
            // Hit chance in percent = skill accuracy (bits 9-13 of requirement) * 5 + hit stat +
            // hit buffs, minus the target's dodge stat, dodge buffs and tempStats dodge. Example:
            // accuracy 10, hit 10, dodge 15 gives 45, so rolls 0-44 hit.
            final int hitChance = (this.currentUnits[attacker].requirement >>> 9 & 0x1F) * 5 + this.stats[attacker][6] + this.statusValues[attacker][8] - this.statusValues[attacker][9] - (this.stats[defender][7] + this.statusValues[defender][10] - this.statusValues[defender][11] + this.tempStats[defender][1]);
            final byte roll = (byte)nextRandom(100);
            if (hitChance > roll)
            {
                hitResults[attacker] = 1;
                // A hit is critical when the same roll is below 5*(1+side) + crit rate: base 5
                // percent for the player, 10 for the opponent.
                if (5 * (1 + attacker) + this.stats[attacker][16] > roll)
                {
                    hitResults[attacker] = 3;
                }
            }
        }
        for (byte b8 = 0, actor = firstSide; b8 < 2; ++b8, actor = (byte)(1 - actor))
        {
            final Equipment item2 = this.currentUnits[actor];
            byte argIndex = 1;
            // A layout top nibble of 1 marks a skill; one with mask above 1 keeps up to four 7-bit
            // animation codes in effects[0], each followed by 1 + bits 1-3 of its code in
            // arguments.
            if (item2.layout >>> 28 == 1)
            {
                if (item2.mask > 1)
                {
                    // Skills with their own animation list it in the first modifiers
                    for (byte b10 = 0; b10 < 4; ++b10)
                    {
                        final byte code = (byte)(item2.effects[0] >>> 7 * b10 & 0x7F);
                        if (code == 0)
                        {
                            break;
                        }
                        // The code's low bit is replaced with the acting side. Example: code 0x24
                        // from side 1 becomes 0x25 and takes 3 arguments.
                        this.effectOut.writeByte((code & 0xFE) + actor);
                        for (byte b11 = 0; b11 < (code >>> 1 & 0x7) + 1; ++b11)
                        {
                            this.effectOut.writeInt(this.currentUnits[actor].effects[argIndex++]);
                        }
                    }
                }
                else
                {
                    // Skills without their own animation play event 89 (approach) and then 91
                    // (strike at the target).
                    this.effectOut.writeByte(32 + actor);
                    this.effectOut.writeInt(89);
                    this.effectOut.writeByte(32 + actor);
                    this.effectOut.writeInt(91);
                }
            }
            // Damage type is the low nibble of the layout's top byte; 0 means the action deals no
            // damage.
            final byte damageType = (byte)(this.currentUnits[actor].layout >>> 24 & 0xF);
            if (hitResults[actor] != 0)
            {
                if (damageType > 0)
                {
                    if (hitResults[actor] == 3)
                    {
                        // Critical popup (event 81) is shown over the target.
                        this.effectOut.writeByte(1 - actor);
                        this.effectOut.writeInt(81);
                    }
                    final byte damageGroup = (byte)(damageType / 2);
                    // Power is requirement bits 0-8 plus whatever phase 16 spends.
                    final int skillPower = (this.currentUnits[actor].requirement & 0x1FF) + this.applyEffects(actor, (byte)16);
                    // Attack is scaled by the one-turn attack bonus and attack up (status 0) and
                    // down (status 1).
                    final int attack = this.stats[actor][2] * (100 + this.tempStats[actor][2] + this.statusValues[actor][0] - this.statusValues[actor][1]) / 100;
                    final byte target = (byte)(1 - actor);
                    // Damage = attack * (power+10) * 4 / effective defense * (100 + damage bonus +
                    // 50 on a critical) * (100 - resistance) / 10000. damageGroup chooses the
                    // defense, bonus and resistance group from the damage type. Example: attack
                    // 100, power 20, defense 60, no bonus, no resistance gives 12000/60 = 200. The
                    // random step then makes that 180 to 220, and a critical makes it 300 before
                    // randomisation.
                    this.lastDamage = attack * (skillPower + 10) * 4 / (this.stats[target][3 + damageGroup] * (100 + this.tempStats[target][0] + this.statusValues[target][2] - this.statusValues[target][3]) / 100) * (100 + this.stats[actor][8 + damageGroup] + (hitResults[actor] >>> 1) * 50) * (100 - this.stats[target][11 + damageGroup]) / 10000;
                    // The random step varies damage by -10 to +10 percent, and the result never
                    // drops below 5.
                    this.lastDamage = this.lastDamage * (100 + (10 - nextRandom(21))) / 100;
                    this.lastDamage = Math.max(5, this.lastDamage);
                    this.effectOut.writeByte(1 - actor);
                    // Event 85 carries the damage before it is capped, while the amount applied is
                    // capped at the target's remaining HP, so HP stops at 0.
                    this.effectOut.writeInt(0x55 | this.lastDamage << 7);
                    this.lastDamage = Math.min(this.lastDamage, swapMiddleBytes(this.statValues[target][0], target));
                    this.addStat(-this.lastDamage, 0, target);
                    // Lifesteal and recoil run with the capped damage left in lastDamage.
                    this.applyEffects(actor, (byte)17);
                }
                final byte other = (byte)(1 - actor);
                // A knockout ends the turn at once: the later actor and the status ticks are
                // skipped.
                if (swapMiddleBytes(this.statValues[other][0], other) == 0)
                {
                    this.winnerSide = other;
                    this.state = 5;
                    return;
                }
                // Phase 8 effects (heals, drains, statuses) apply only when the action landed.
                this.applyEffects(actor, (byte)8);
            }
            else if (damageType > 0)
            {
                // A missed damaging action shows the miss popup (event 80) over the target.
                this.effectOut.writeByte(1 - actor);
                this.effectOut.writeInt(80);
            }
        }
        for (byte side = 0; side < 2; ++side)
        {
            for (byte statusSlot = 0; statusSlot < this.statusTimers[side].length; ++statusSlot)
            {
                // Each active timer counts down once per turn; on reaching zero its value is
                // cleared and event slot+16 with duration 0 shows the effect ending.
                if (this.statusTimers[side][statusSlot] != 0)
                {
                    if (--this.statusTimers[side][statusSlot] == 0)
                    {
                        this.statusValues[side][statusSlot] = 0;
                        this.effectOut.writeByte(side);
                        this.effectOut.writeInt(statusSlot + 16);
                    }
                    else if (statusSlot == 4)
                    {
                        // Poison deals max HP times its value percent, raised by the other side's
                        // poison bonus, cut by own poison resistance, capped at 500, and never
                        // kills. Example: 1000 HP, value 5, bonus 20, resistance 50 gives 50, 60,
                        // then 30.
                        this.lastDamage = this.stats[side][0] * this.statusValues[side][4] / 100;
                        this.lastDamage = this.lastDamage * (100 + this.stats[1 - side][10]) / 100;
                        this.lastDamage = this.lastDamage * (100 - this.stats[side][13]) / 100;
                        this.lastDamage = Math.min(500, this.lastDamage);
                        this.lastDamage = Math.min(this.lastDamage, swapMiddleBytes(this.statValues[side][0], side) - 1);
                        this.addStat(-this.lastDamage, 0, side);
                        this.effectOut.writeByte(side);
                        this.effectOut.writeInt(0x55 | this.lastDamage << 7);
                    }
                }
            }
            // Action points regain 40 + regen stat - status 15, capped at 200 + stat 14 - status
            // 18 and floored at 0. Example: 100 + 40 + 5 = 145 under a cap of 200.
            final int actionPoints = Math.max(Math.min(swapMiddleBytes(this.statValues[side][2], side) + 40 + this.stats[side][15] - this.statusValues[side][15], 200 + this.stats[side][14] - this.statusValues[side][18]), 0);
            this.statValues[side][2] = 0;
            this.addStat(actionPoints, 2, side);
        }
    }

    /**
     * Runs the modifiers of the given side's current unit for one phase. Phase 1 is turn start, 8
     * is after a landed action, 16 is before damage (returns extra power), 17 is after damage, and
     * 32 is the usability check (returns -1 when unmet). Modifier fields: type in bits 24-31,
     * chance/percent in bits 0-6, duration in bits 7-10, magnitude in bits 11-17.
     */
    public final int applyEffects(final byte side, final byte phase) throws Exception
    {
        int result = 0;
        final int[] modifiers = this.currentUnits[side].effects;
        byte b3 = 0;
        // Skills keep their animation data in front of the effect modifiers
        if (this.currentUnits[side].layout >>> 28 == 1)
        {
            // mask is the index of the first real modifier in effects.
            b3 = (byte)this.currentUnits[side].mask;
        }
        for (; b3 < modifiers.length; ++b3)
        {
            final int modifier = modifiers[b3];
            final int type = modifier >>> 24;
            final byte percent = (byte)(modifier & 0x7F);
            final byte duration = (byte)(modifier >>> 7 & 0xF);
            final byte magnitude = (byte)(modifier >>> 11 & 0x7F);
            switch (phase)
            {
                case 1:
                {
                    // Types 96 and 97 add magnitude to one-turn defense or dodge; type 98 trades
                    // defense for attack percent.
                    if (type >= 96 && type <= 97)
                    {
                        this.tempStats[side][type - 96] += magnitude;
                    }
                    if (type == 98)
                    {
                        this.tempStats[side][0] -= magnitude;
                        this.tempStats[side][2] += percent;
                    }
                    break;
                }
                case 8:
                {
                    // Types 103 and 104 restore HP or gas by magnitude times percent, capped at
                    // the maximum. Example: 5 * 10 restores 50.
                    final byte statIndex = (byte)(type - 103);
                    if (statIndex == 0 || statIndex == 1)
                    {
                        this.addStat(magnitude * percent, statIndex, side);
                        final int maxValue = this.stats[side][statIndex];
                        if (swapMiddleBytes(this.statValues[side][statIndex], side) >= maxValue)
                        {
                            this.statValues[side][statIndex] = 0;
                            this.addStat(maxValue, statIndex, side);
                        }
                        this.effectOut.writeByte(side);
                        this.effectOut.writeInt(84 + statIndex * 2 | magnitude * percent << 7);
                    }
                    // Type 105 gains up to magnitude of the opponent's action points, times
                    // percent/100, capped at own maximum: 80 available, magnitude 50 and percent
                    // 60 give 30.
                    if (type == 105)
                    {
                        final int gain = Math.min(swapMiddleBytes(this.statValues[1 - side][2], 1 - side), magnitude) * percent / 100;
                        final int newPoints = Math.min(200 + this.stats[side][14] - this.statusValues[side][18], swapMiddleBytes(this.statValues[side][2], side) + gain);
                        this.statValues[side][2] = 0;
                        this.addStat(newPoints, 2, side);
                    }
                    // Types 16-47 apply status slot type-16 when a roll of 0-100 is at most
                    // percent; percent 30 succeeds on 31 of 101 rolls.
                    if (type < 48 && type >= 16 && nextRandom(101) <= percent)
                    {
                        final int statusSlot = type - 16;
                        byte target = (byte)(1 - side);
                        // Even status slots up to 10, other than 4, and all effects from skills
                        // with top byte 32, go to the user. Everything else goes to the opponent.
                        if ((statusSlot <= 10 && statusSlot % 2 == 0 && statusSlot != 4) || this.currentUnits[side].layout >>> 24 == 32)
                        {
                            target = side;
                        }
                        if (statusSlot >= 12 && statusSlot <= 18 && this.currentUnits[side].layout >>> 24 != 32)
                        {
                            // Seals (12-14) and debuffs (15-18) replace others of their group
                            byte b9 = (byte)(12 + statusSlot / 15 * 3);
                            while (b9 <= 14 + statusSlot / 15 * 4)
                            {
                                if (b9 != statusSlot && this.statusTimers[target][b9] > 0)
                                {
                                    this.statusTimers[target][b9] = 0;
                                    this.statusValues[target][b9] = 0;
                                    this.effectOut.writeByte(target);
                                    this.effectOut.writeInt(b9 + 16);
                                }
                                ++b9;
                            }
                        }
                        // One extra turn is added because the end-of-turn tick takes one off in
                        // the same turn.
                        this.statusTimers[target][statusSlot] = (byte)(duration + 1);
                        this.statusValues[target][statusSlot] = magnitude;
                        this.effectOut.writeByte(target);
                        // The event keeps the modifier's duration and magnitude bits so the popup
                        // can show them.
                        this.effectOut.writeInt(statusSlot + 16 | modifier & 0x3FF80);
                    }
                    break;
                }
                case 16:
                {
                    final byte statIndex = (byte)(type - 112);
                    if (statIndex != 0 && statIndex != 1)
                    {
                        break;
                    }
                    // Types 112 and 113 spend HP or gas above percent of the maximum for extra
                    // power, then drop the value to 1 in any case. Example: 300 of 400 HP at 50
                    // percent leaves 100 excess, and magnitude 40 adds 10 power.
                    final int excess = swapMiddleBytes(this.statValues[side][statIndex], side) - this.stats[side][statIndex] * percent / 100;
                    if (excess > 1)
                    {
                        result += magnitude * excess / this.stats[side][statIndex];
                    }
                    this.effectOut.writeByte(side);
                    this.effectOut.writeInt(0x55 | swapMiddleBytes(this.statValues[side][statIndex], side) - 1 << 7);
                    this.statValues[side][statIndex] = 0;
                    this.addStat(1, statIndex, side);
                    break;
                }
                case 17:
                {
                    if (type == 101)
                    {
                        // Type 101 heals magnitude percent of the damage just dealt, capped at max
                        // HP: 200 damage at 25 heals 50.
                        final int healed = this.lastDamage * magnitude / 100;
                        final int newHp = Math.min(this.stats[side][0], swapMiddleBytes(this.statValues[side][0], side) + healed);
                        this.statValues[side][0] = 0;
                        this.addStat(newHp, 0, side);
                        this.effectOut.writeByte(side);
                        this.effectOut.writeInt(0x54 | healed << 7);
                    }
                    if (type == 102)
                    {
                        // Type 102 costs the user magnitude percent of the damage dealt, always
                        // leaving at least 1 HP.
                        final int recoil = Math.min(swapMiddleBytes(this.statValues[side][0], side) - 1, this.lastDamage * magnitude / 100);
                        this.addStat(-recoil, 0, side);
                        this.effectOut.writeByte(side);
                        this.effectOut.writeInt(0x55 | recoil << 7);
                    }
                    break;
                }
                case 32:
                {
                    final byte statIndex = (byte)(type - 112);
                    // The skill needs current HP or gas of at least percent of the maximum: 200 of
                    // 400 at 50 percent.
                    if ((statIndex != 0 && statIndex != 1) || swapMiddleBytes(this.statValues[side][statIndex], side) >= this.stats[side][statIndex] * percent / 100)
                    {
                        break;
                    }
                    result = -1;
                    break;
                }
                default:
                    break;
            }
        }
        return result;
    }

    private void drawAnimation(final Graphics graphics)
    {
        String popupText = null;
        int popupColor = 0;
        try
        {
            boolean resume = true;
            // First paint after a turn: the 255 end marker (read back as -1) is appended and the
            // buffer reset for the next turn. A stream set in state 3 skips this step.
            if (this.effectIn == null)
            {
                this.effectOut.writeByte(255);
                this.effectIn = new DataInputStream(new ByteArrayInputStream(this.effectBuffer.toByteArray()));
                this.effectBuffer.reset();
                resume = false;
            }
            while (true)
            {
                if (!resume)
                {
                    // The previous group has finished; the next one is read below
                    this.effectReady = false;
                    resume = true;
                }
                if (!this.effectReady)
                {
                    // The end marker starts the opening-out slide on tall screens, or ends
                    // playback at once on short ones.
                    if ((this.effectCode = this.effectIn.readByte()) == -1)
                    {
                        if (GameController.screenHeight > 130)
                        {
                            this.slideOffset = -1;
                        }
                        else
                        {
                            GameController.frameMillis = 100;
                            this.transitioning = false;
                        }
                        this.effectIn = null;
                        return;
                    }
                    this.effectArgs = new int[this.effectCount = (byte)((this.effectCode >>> 1 & 0x7) + 1)];
                    this.effectSide = (byte)(this.effectCode & 0x1);
                    this.effectDir = (byte)(this.effectSide * 2 - 1);
                    for (byte b = 0; b < this.effectCount; ++b)
                    {
                        this.effectArgs[b] = this.effectIn.readInt();
                    }
                    this.effectFrame = 0;
                    // The Random-based path leaves the battle seed alone, so drawing never shifts
                    // the recorded sequence.
                    this.effectSeed = nextRandom(-2147483647);
                    // Frames run at 40 ms while a group plays.
                    GameController.frameMillis = 40;
                    this.effectReady = true;
                }
                for (byte b2 = 0; b2 < 2; ++b2)
                {
                    // Bit 5 of the header hides the acting side's idle sprite and bit 4 hides the
                    // other side's, so the event can draw its own pose.
                    if ((this.effectCode >>> 5 - (b2 + this.effectSide) % 2 & 0x1) == 0x0)
                    {
                        graphics.drawImage(this.sprites[b2][0], this.spriteX[b2], this.baseY, 3);
                    }
                }
                for (byte b3 = 0; b3 < this.effectCount; ++b3)
                {
                    final int event = this.effectArgs[b3];
                    final byte eventId = (byte)(event & 0x7F);
                    switch (eventId)
                    {
                        case 80:
                        {
                            popupText = "失误";
                            popupColor = 6349024;
                            break;
                        }
                        case 81:
                        {
                            popupText = "会心一击";
                            popupColor = 14704864;
                            break;
                        }
                        case 89:
                        {
                            // Approach: one step per 22 pixels of the gap less 20, with two
                            // trailing afterimages 15 pixels apart. Example: a 126-pixel gap gives
                            // 4 frames.
                            final byte approachFrames = (byte)((this.spriteX[1] - this.spriteX[0] - 20) / 22);
                            if (this.effectFrame <= approachFrames)
                            {
                                for (byte b6 = 2; b6 >= 0; --b6)
                                {
                                    if (this.effectFrame >= b6)
                                    {
                                        if (this.effectFrame <= approachFrames - b6)
                                        {
                                            graphics.drawImage(this.sprites[this.effectSide][0], this.spriteX[this.effectSide] - this.effectDir * (this.effectFrame * 22 - b6 * 15), this.baseY, 3);
                                        }
                                    }
                                }
                                break;
                            }
                            this.effectArgs[b3] = 0;
                            break;
                        }
                        case 84:
                        {
                            popupText = "命+" + (event >>> 7);
                            popupColor = 14692400;
                            break;
                        }
                        case 85:
                        {
                            popupText = "命-" + (event >>> 7);
                            popupColor = 14692400;
                            break;
                        }
                        case 86:
                        {
                            popupText = "气+" + (event >>> 7);
                            popupColor = 255;
                            break;
                        }
                        case 90:
                        case 91:
                        {
                            GameController.frameMillis = 150;
                            int poseCount = 4;
                            // Fighters without a fourth pose use a three-frame strike.
                            if (this.sprites[this.effectSide][3] == null)
                            {
                                poseCount = 3;
                            }
                            // Bit 7 overlays effect image event>>>26 on the target with a small
                            // per-frame jitter.
                            if ((event & 0x80) != 0x0)
                            {
                                final int jitter = Math.abs(this.effectSeed * (this.effectFrame + 38417713)) % 13;
                                graphics.drawImage(this.effectImages[this.effectSide][event >>> 26], this.spriteX[1 - this.effectSide] + jitter - 6, this.baseY + jitter * this.effectFrame % 13 - 6, 3);
                            }
                            // Event 90 strikes at its own side, 91 at the opponent's, 10 pixels
                            // in. With four poses frames 0-5 show 0,1,2,3,2,1; with three, frames
                            // 0-2 show 0,1,2.
                            graphics.drawImage(this.sprites[this.effectSide][this.effectFrame - this.effectFrame / 3 * (1 - poseCount / 4) * 3 - this.effectFrame % 3 * (this.effectFrame / 3) * 2], this.spriteX[(this.effectSide + eventId - 90) % 2] + (eventId - 90) * this.effectDir * 10, this.baseY, 3);
                            if (this.effectFrame >= (poseCount - 3) * 2 + 3)
                            {
                                this.effectArgs[b3] = 0;
                            }
                            break;
                        }
                        case 116:
                        {
                            for (byte b7 = -1; b7 < 2; b7 += 2)
                            {
                                int n13 = 0;
                                // Event 116 knocks the target back 5 pixels from frame 14 and 15
                                // from frame 18 to 23; 16 particles fly from the user, splitting
                                // into upper and lower halves drawn on two passes.
                                if (this.effectFrame > 13 && this.effectFrame <= 23)
                                {
                                    n13 = 5;
                                    if (this.effectFrame >= 18)
                                    {
                                        n13 = 15;
                                    }
                                }
                                if (b7 == 1)
                                {
                                    int n14 = 0;
                                    if (this.effectFrame < 27)
                                    {
                                        n14 = Math.min(this.effectFrame / 2, 3);
                                    }
                                    graphics.drawImage(this.sprites[this.effectSide][n14], this.spriteX[this.effectSide], this.baseY, 3);
                                    graphics.drawImage(this.sprites[1 - this.effectSide][0], this.spriteX[1 - this.effectSide] - this.effectDir * n13, this.baseY, 3);
                                }
                                for (byte n15 = 0; n15 < 16; ++n15)
                                {
                                    int n16 = 1;
                                    if (n15 < 8)
                                    {
                                        n16 = -1;
                                    }
                                    final int n17 = this.effectSeed * (n15 + 1723) + 9247;
                                    final int n18 = n17 * (n17 + n15);
                                    final int n19 = this.effectFrame * Math.max(10, 10 + n18 % 9) - (n15 / 5 * 10 + n18 % 5);
                                    final int n20 = n16 * Math.abs(n18 % 18);
                                    if (n19 > 20)
                                    {
                                        if (n19 >= this.spriteX[1] - this.spriteX[0] + n13 && Math.abs(n20) <= 10)
                                        {
                                            if (n19 < this.spriteX[1] - this.spriteX[0] + n13 + 35)
                                            {
                                                graphics.drawImage(this.effectImages[this.effectSide][event >>> 11 & 0x1F], this.spriteX[1 - this.effectSide] - this.effectDir * (n13 + 3) + n18 % 5, this.baseY + n20, 3);
                                            }
                                        }
                                        else if (n16 * b7 >= 0)
                                        {
                                            final int n21 = event >>> 26 - this.effectFrame % 3 * 5 & 0x1F;
                                            final Image image = this.effectImages[this.effectSide][n21];
                                            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 1 - this.effectDir, this.spriteX[this.effectSide] - this.effectDir * n19, this.baseY + n20, 3);
                                        }
                                    }
                                }
                            }
                            // The burst ends after frame 35, the fall of event 112 after frame 50.
                            if (this.effectFrame > 35)
                            {
                                this.effectArgs[b3] = 0;
                            }
                            break;
                        }
                        case 112:
                        {
                            final Image image2 = this.effectImages[this.effectSide][event >>> 26];
                            final int n22 = this.sprites[1 - this.effectSide][0].getHeight() / 2 + 6;
                            // Event 112: 20 particles are drawn in two passes, one behind and one
                            // in front of the fighters.
                            for (byte b8 = -1; b8 < 2; b8 += 2)
                            {
                                if (b8 == 1)
                                {
                                    byte b9 = 0;
                                    if (this.effectFrame < 20)
                                    {
                                        b9 = (byte)Math.min(3, this.effectFrame);
                                    }
                                    graphics.drawImage(this.sprites[this.effectSide][b9], this.spriteX[this.effectSide], this.baseY, 3);
                                    graphics.drawImage(this.sprites[1 - this.effectSide][0], this.spriteX[1 - this.effectSide], this.baseY, 3);
                                }
                                for (byte b10 = 0; b10 < 20; ++b10)
                                {
                                    final int n28 = this.effectSeed * (b10 + 1723) + 9247;
                                    final int n30 = 8 + Math.abs(n28) % 16;
                                    final int n31 = n28 * (n28 + b10);
                                    final int n32 = n30 / 4 + Math.abs(n31) % 6 + 1;
                                    final int n33 = n30 * 4 / n32;
                                    final int n34 = this.effectFrame + (n31 % n30 + 2 * n30) / n32;
                                    int n23 = -1;
                                    if (n34 % n33 <= n33 / 2)
                                    {
                                        n23 = 1;
                                    }
                                    if (n23 * b8 >= 0)
                                    {
                                        final int n35 = n34 % n33;
                                        final int n36 = this.effectDir * Math.max(this.effectDir * this.spriteX[1 - this.effectSide], this.effectDir * this.spriteX[this.effectSide] - (10 + this.effectFrame * 5));
                                        if (this.effectFrame > 7 && b8 == 1 && b10 == 0)
                                        {
                                            for (byte b11 = 0; b11 < 6; ++b11)
                                            {
                                                this.drawSparkles(graphics, n36 - 5 + (this.effectFrame / 4 * b11 + 26791) % 14, b11 * 7 - b11 * b11 * 3876 % 5 - 20 - this.effectFrame / 4 * b11, 12303291, 0);
                                            }
                                        }
                                        final int n37 = n36 + (n31 % n30 - n30 + n32 + 3 * (n35 - 2 * n35 / n33 * (2 * n35 - n33)));
                                        int n38 = (this.particles[b10] >>> 16) - 300;
                                        int n39 = (this.particles[b10] & 0xFFFF) - 1000;
                                        if (this.effectFrame == 0)
                                        {
                                            n39 = 4 + b10 * 6 + n31 % 3;
                                            n38 = -4 - b10 / 10;
                                        }
                                        if (this.effectFrame % 8 == 7)
                                        {
                                            n38 = Math.min(n38 + 1, -3);
                                        }
                                        final int n40 = n39 + n38;
                                        int n41 = n35 * 10 / n33;
                                        if (n41 >= 5)
                                        {
                                            n41 = 9 - n41;
                                        }
                                        final int n42 = n40 - (n41 / 2 * 3 - 2 - n41 / 4);
                                        this.particles[b10] = (n38 + 300 << 16) + (n42 + 1000);
                                        if (n42 <= 0)
                                        {
                                            int n43 = -1;
                                            if (b10 % 2 == 1)
                                            {
                                                n43 = 1;
                                            }
                                            graphics.drawRegion(image2, 0, 0, image2.getWidth(), image2.getHeight(), n43 * n23 + 1, n37, this.baseY + n22 + n42, 3);
                                            if (this.effectFrame > 20)
                                            {
                                                if (b10 < 1 && this.effectFrame % 12 < 9)
                                                {
                                                    this.drawSparkles(graphics, this.spriteX[1 - this.effectSide] - (b10 + 189) * (b10 + 2333) * 1879 * (this.effectFrame / 10) % 15, (b10 + 231) * (b10 + 23569) * 3876 * (this.effectFrame / 10) % 10, 14417940, 4);
                                                }
                                                else if (b10 == 2 && this.effectFrame % 15 < 12)
                                                {
                                                    this.drawSparkles(graphics, this.spriteX[1 - this.effectSide] - (b10 + 189) * (b10 + 253) * 1879 * (this.effectFrame / 12) % 15 + 4, (b10 + 231) * (b10 + 13569) * 3876 * (this.effectFrame / 12) % 15, 14417940, 4);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            if (this.effectFrame > 50)
                            {
                                this.effectArgs[b3] = 0;
                            }
                            break;
                        }
                        default:
                        {
                            // Ids 16-47 are status events: 20 is poison, other ids up to 27 are
                            // buffs (even up, odd down), and higher ids are seals and debuffs.
                            // Example: id 22 is slot 6, the speed buff.
                            if (eventId < 48 && eventId >= 16)
                            {
                                final byte duration = (byte)(event >>> 7 & 0xF);
                                if (eventId == 20)
                                {
                                    popupColor = 6352992;
                                    popupText = BattleScreen.effectNames[6];
                                }
                                else if (eventId <= 27)
                                {
                                    popupText = BattleScreen.effectNames[(eventId - 16) / 2];
                                    if (eventId % 2 == 0)
                                    {
                                        popupColor = 14721040;
                                        popupText += "上升";
                                    }
                                    else
                                    {
                                        popupColor = 3195072;
                                        popupText += "下降";
                                    }
                                    if (duration > 0)
                                    {
                                        popupText = popupText + (event >>> 11) + "%";
                                    }
                                }
                                else
                                {
                                    popupColor = BattleScreen.effectColors[eventId - 28];
                                    popupText = BattleScreen.effectNames[eventId - 21];
                                }
                                if (duration <= 0)
                                {
                                    popupText += "效果消失";
                                }
                                break;
                            }
                            // Unknown ids are dropped at once so the group can still finish.
                            this.effectArgs[b3] = 0;
                            System.out.println("不能解析的动画编号:" + eventId);
                            break;
                        }
                    }
                    if (popupText != null)
                    {
                        // The popup is kept on screen, rises 4 pixels per frame and ends after 8
                        // frames.
                        final int halfWidth = GameController.font.stringWidth(popupText) / 2;
                        int popupX = this.spriteX[this.effectSide];
                        if (popupX <= halfWidth)
                        {
                            popupX = halfWidth + 3;
                        }
                        else if (popupX >= GameController.screenWidth - halfWidth)
                        {
                            popupX = GameController.screenWidth - halfWidth - 3;
                        }
                        Menu.drawOutlinedText(graphics, popupText, popupX, this.baseY - 20 - this.effectFrame * 4, 0, popupColor, (byte)65);
                        if (this.effectFrame > 8)
                        {
                            this.effectArgs[b3] = 0;
                        }
                        popupText = null;
                    }
                }
                ++this.effectFrame;
                // The group is done once every argument's low byte is below 16, which finished
                // events ensure by zeroing; the next group then starts in the same paint.
                boolean groupDone = true;
                for (byte b14 = 0; b14 < this.effectCount; ++b14)
                {
                    if ((this.effectArgs[b14] & 0xFF) >= 16)
                    {
                        groupDone = false;
                    }
                }
                if (groupDone)
                {
                    resume = false;
                    continue;
                }
                return;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Adds amount to current value valueIndex (0 HP, 1 gas, 2 action points) of the given side.
     * Writing 0 and then adding x is how callers set a value outright, because 0 decodes to 0 in
     * both storage forms.
     */
    private void addStat(final int amount, final int valueIndex, final int side)
    {
        if (side == 0)
        {
            // Player-side values are stored with bytes 1 and 2 swapped
            final int n5 = this.statValues[0][valueIndex];
            // Decodes by swapping bytes 1 and 2, adds, then swaps back. Example: HP 300 (0x12C) is
            // stored as 0x1002C.
            final int n6 = (n5 & ~0xFFFF00 | (n5 >>> 16 & 0xFF) << 8 | (n5 >>> 8 & 0xFF) << 16) + amount;
            this.statValues[0][valueIndex] = n6 & ~0xFFFF00 | (n6 >>> 16 & 0xFF) << 8 | (n6 >>> 8 & 0xFF) << 16;
        }
        else
        {
            this.statValues[1][valueIndex] += amount;
        }
    }

    /**
     * Decodes a side 0 value; the swap undoes itself, and other sides are returned unchanged.
     */
    public static int swapMiddleBytes(final int value, final int side)
    {
        if (side == 0)
        {
            return value & ~0xFFFF00 | (value >> 16 & 0xFF) << 8 | (value >> 8 & 0xFF) << 16;
        }
        return value;
    }

    public static String describeStats()
    {
        String text = "";
        // Builds a preview screen in mode 60, which fills stats[0] without starting a battle.
        final BattleScreen battleScreen = new BattleScreen((byte)60);
        for (byte b = 0; b < 20; ++b)
        {
            // Stat 17 is left out; the offsets below add the bases the battle code uses (200 AP
            // cap, 40 regen, 5 percent crit, 50 percent escape).
            if (b != 17)
            {
                int value = battleScreen.stats[0][b];
                if (b == 14)
                {
                    value += 200;
                }
                else if (b == 15)
                {
                    value += 40;
                }
                else if (b == 16)
                {
                    value += 5;
                }
                else if (b == 19)
                {
                    value += 50;
                }
                String line = text + "【" + BattleScreen.statNames[b] + ": ";
                if (b >= 6 && b < 11 && value >= 0)
                {
                    line += "+";
                }
                if (b <= 1)
                {
                    // HP and gas show current over maximum; stats 6-13 and 16 and up show
                    // percentages, with a plus sign on non-negative bonuses 6-10.
                    line += swapMiddleBytes(battleScreen.statValues[0][b], 0) + "/" + value;
                }
                else if ((b >= 6 && b <= 13) || b >= 16)
                {
                    line += value + "%";
                }
                else
                {
                    line += value;
                }
                text = line + "】\n";
            }
        }
        return text;
    }

    /**
     * Reads the given side from input. Kind 0 reads a full profile, kind 1 reads all 20 stats (side
     * 1 also gets name, level and images), and kind 2 reads 19 status timers. Kinds 1 and 2 then
     * read the three current values. The read order must match the sender. On an exception the data
     * read so far stays in place.
     */
    private void readSide(final byte side, final byte dataKind)
    {
        try
        {
            final int[] sideStats = this.stats[side];
            if (dataKind == 0)
            {
                // The full profile's HP is both maximum and current.
                sideStats[0] = BattleScreen.input.readInt();
                this.statValues[side][0] = 0;
                this.addStat(sideStats[0], 0, side);
                for (byte b3 = 0; b3 < 4; ++b3)
                {
                    sideStats[2 + b3] = BattleScreen.input.readShort();
                }
                for (byte bonusCount = BattleScreen.input.readByte(), b4 = 0; b4 < bonusCount; ++b4)
                {
                    final short bonus = BattleScreen.input.readShort();
                    // Each bonus short: high byte is the stat index, low byte the amount.
                    sideStats[bonus >>> 8] += bonus & 0xFF;
                }
                this.skillLevel = BattleScreen.input.readInt() >>> 12;
                final byte skillCount = BattleScreen.input.readByte();
                this.skills[side] = new Equipment[skillCount];
                for (byte b6 = 0; b6 < skillCount; ++b6)
                {
                    this.skills[side][b6] = new Equipment(null);
                    this.skills[side][b6].read(BattleScreen.input);
                }
            }
            // The profile and side 1 stat updates also carry name, level, effect images and pose
            // frames.
            if (dataKind == 0 || (dataKind == 1 && side == 1))
            {
                this.unitName = BattleScreen.input.readUTF();
                this.exp = BattleScreen.input.readShort();
                final byte imageCount = BattleScreen.input.readByte();
                this.effectImages[side] = new Image[imageCount];
                for (byte b7 = 0; b7 < imageCount; ++b7)
                {
                    this.effectImages[side][b7] = MapScene.readImage(BattleScreen.input);
                }
                for (byte spriteCount = BattleScreen.input.readByte(), b8 = 0; b8 < spriteCount; ++b8)
                {
                    this.sprites[side][b8] = MapScene.readImage(BattleScreen.input);
                }
            }
            else if (dataKind == 2)
            {
                for (byte b9 = 0; b9 < 19; ++b9)
                {
                    this.statusTimers[side][b9] = BattleScreen.input.readByte();
                }
            }
            if (dataKind == 1)
            {
                for (byte b10 = 0; b10 < 20; ++b10)
                {
                    sideStats[b10] = BattleScreen.input.readInt();
                }
            }
            if (dataKind >= 1)
            {
                for (byte b11 = 0; b11 < 3; ++b11)
                {
                    // Current values go through addStat so side 0 stays in swapped form.
                    this.statValues[side][b11] = 0;
                    this.addStat(BattleScreen.input.readInt(), b11, side);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Draws a small random cluster of colored specks near (x, y + baseY); the pattern picks the
     * row count and each row's column range, and any other pattern draws nothing.
     */
    private void drawSparkles(final Graphics graphics, final int x, final int y, final int baseColor, final int pattern)
    {
        int n5 = 235;
        int rows = 0;
        int from = 0;
        int to = 0;
        int maxWidth = 0;
        int maxHeight = 0;
        if (pattern == 0)
        {
            maxWidth = 3;
            maxHeight = 2;
            rows = 1;
        }
        else if (pattern == 1)
        {
            maxWidth = 3;
            maxHeight = 2;
            rows = 5;
        }
        else if (pattern == 2)
        {
            maxWidth = 3;
            maxHeight = 2;
            rows = 4;
        }
        else if (pattern == 3 || pattern == 4 || pattern == 5)
        {
            maxWidth = 3;
            maxHeight = 3;
            rows = 4;
        }
        for (int i = 0; i < rows; ++i)
        {
            if (pattern == 0)
            {
                from = i * 4 - 4;
                to = 4 - i / 3;
            }
            else if (pattern == 1)
            {
                from = i * 4 - 5;
                to = 4 - i / 3;
            }
            else if (pattern == 2)
            {
                from = 0;
                to = 8 - i * 2;
            }
            else if (pattern == 3)
            {
                from = i * 4 - 5;
                to = 4 - i / 3;
            }
            else if (pattern == 4)
            {
                from = -i;
                to = i;
            }
            else if (pattern == 5)
            {
                from = i - 1;
                to = i * 3 - i / 3 * i;
            }
            for (int n16 = from; n16 < to; ++n16)
            {
                // n5 is a running hash of seed, frame, position and column, folded back to
                // non-negative so the modulo steps stay in range.
                if ((n5 += this.effectSeed * 892374 + (this.effectFrame + x + maxWidth * 82938 * to) * (n16 + 387) * 87836) < 0)
                {
                    n5 *= -1;
                }
                // About three columns in four get a speck, each color shifted 0-9 per channel from
                // baseColor and sized up to maxWidth by maxHeight; a size of 0 draws nothing.
                if (n5 % 4 >= 1)
                {
                    n5 %= 16;
                    n5++;
                    final int n17 = n5 % 10 << 16 | n5 % 10 << 8;
                    n5++;
                    graphics.setColor(baseColor + (n17 | n5 % 10));
                    graphics.fillRect(n16 + n5 % 5 + x, y + this.baseY + i * 2 + n5 % 5, n5 % maxWidth, n5 % maxHeight);
                }
            }
        }
    }
}
