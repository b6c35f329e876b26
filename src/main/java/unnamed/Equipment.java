/*
 * Holds one item's fields and builds display text and checks from bitfields packed into layout,
 * props and requirement. read and write use one shared field order, and the copy constructor
 * relies on it: it writes the source to a byte buffer and reads it back. copyFrom overlays another
 * item onto this one after a mask check. previewEquip puts this item into the player's slot for a
 * moment to measure the stat changes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

// 装备（7字段）
public final class Equipment {

	public String name;

	public String description;

	public int layout;

	public int mask;

	public int requirement;

	public int[] effects;

	public int props;

	public final String describe() {

		// The low 6 bits of props pick the inner attribute. Values above 30 drop by 30 and gain
		// the prefix, so 33 shows the character at index 3 with it.
		byte attrIndex = (byte) (props & 63);
		String prefix = "";
		if (attrIndex > 30) {
			attrIndex = (byte) (attrIndex - 30);
			prefix = "逆";
		}
		// Tier is bits 8-14 of layout plus one, level is bits 18-21 of props, and the outer
		// attribute index is bits 6-11 of props.
		return new StringBuffer().append(name).append("(").append(
				(layout >>> 8 & 127) + 1).append("阶 ").append(props >>> 18 & 15)
				.append("级)\n").append("【内属性:").append(prefix).append(
						Technique.attributeChars.charAt(attrIndex)).append(
						"】【外属性:").append(
						Technique.attributeChars.charAt(props >>> 6 & 63))
				.append("】\n").toString();
	}

	public final String label() {
		return new StringBuffer().append("[").append(props).append("]: ")
				.append(description).toString();
	}

	public final byte copyFrom(Equipment other, byte slotType) {
		// Returns 1 and changes nothing when slot type 3 is asked for and the top four bits of
		// other.props are set.
		if (slotType == 3 && other.props >>> 28 != 0)
			return 1;

		// compare mask bytes from the highest down, stopping at the first empty one
		byte i = 3;
		while (true) {
			byte maskByte;
			if (i < 0 || (maskByte = (byte) (mask >>> 8 * i & 127)) == 0)
				break;
			byte otherLayout = (byte) (other.layout >>> 8 * i & 127);
			// Each non-empty mask byte, from the top down, must equal the low 7 bits of the
			// matching byte of other.layout. Otherwise 16 is returned before any field is copied.
			if (maskByte != otherLayout)
				return 16;
			i--;
		}

		layout = other.layout;
		props = other.props;

		name = other.name;
		// Keeps this description up to and including its first closing bracket and appends the
		// other's text. With no bracket, indexOf gives -1, so only the other's description
		// remains. mask, requirement and effects are not touched.
		description = description.substring(0, description
				.indexOf("\u3011") + 1);
		description = new StringBuffer().append(description).append(
				other.description).toString();
		return 0;
	}

	public Equipment(Equipment other) {
		if (other != null) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			other.write(dos);
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
					bos.toByteArray()));
			read(dis);
		}
	}

	public final void read(DataInputStream dis) {
		try {
			name = dis.readUTF();
			description = dis.readUTF();
			layout = dis.readInt();
			mask = dis.readInt();
			requirement = dis.readInt();
			effects = new int[dis.readByte()];
			byte i = 0;
			while (i < effects.length) {
				effects[i] = dis.readInt();
				i++;
			}
			props = dis.readInt();
		} catch (Exception e) {
			// A failed read is only printed, so the fields read so far are set and the rest keep
			// their old values.
			e.printStackTrace();
		}
	}

	private void write(DataOutputStream dos) {
		try {
			dos.writeUTF(name);
			dos.writeUTF(description);
			dos.writeInt(layout);
			dos.writeInt(mask);
			dos.writeInt(requirement);
			byte len = (byte) effects.length;
			dos.writeByte(len);
			for (int i = 0; i < len; i++) {
				dos.writeInt(effects[i]);
			}
			dos.writeInt(props);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Needs a level of at least minLevel * 10, e.g. minLevel 3 needs 30. Race codes below
	 * 6 must match exactly, 15 accepts anyone, and 6 to 14 match by parity. Returns null when
	 * allowed.
	 */
	public final String checkRequirement() {
		// bits 11-15: minLevel, bits 7-10: race, bits 0-2: slotType
		if (GameController.player.level < (requirement >>> 11 & 31) * 10)
			return "等级不足";
		byte race;
		if ((race = (byte) (requirement >>> 7 & 15)) < 6) {
			if (GameController.player.playerClass != race)
				return "种族或性别不符合要求";
		} else if (race != 15) {
			if (GameController.player.playerClass % 2 != race % 2)
				return "种族或性别不符合要求";
		}
		return null;
	}

	public final String previewEquip() {
		BattleScreen before = new BattleScreen((byte) 60);
		// The low 3 bits of requirement pick the slot. before is built with the current item and
		// after with this one in place, and the old item is put back before returning.
		byte slot = (byte) (requirement & 7);
		Equipment old = GameController.player.equipment[slot];
		GameController.player.equipment[slot] = this;
		BattleScreen after = new BattleScreen((byte) 60);
		String info = new StringBuffer().append("装备").append(name).toString();
		if (old != null) {
			info = new StringBuffer().append(info).append(",卸下").append(old.name)
					.toString();
		}
		info = new StringBuffer().append(info).append("?\n装备后:").toString();
		byte i = 0;
		while (i < 20) {
			int diff = after.stats[0][i] - before.stats[0][i];
			// Index 17 is never listed. Positive changes get an explicit plus, so 5 reads "+5"
			// while -3 already carries its own sign.
			if (diff != 0 && i != 17) {
				info = new StringBuffer().append(info).append("\n").append(
						BattleScreen.statNames[i]).toString();
				if (diff > 0) {
					info = new StringBuffer().append(info).append("+")
							.toString();
				}
				info = new StringBuffer().append(info).append(diff).toString();
			}
			i++;
		}
		GameController.player.equipment[slot] = old;
		return info;
	}
}
