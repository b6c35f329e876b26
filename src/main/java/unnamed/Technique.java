/*
 * Reads a technique's name, grade flags, packed stats and a list of Equipment parts from a stream,
 * and formats the grade and the nonzero stats as display text.
 */
package unnamed;

import java.io.DataInputStream;

// 功法/技能
public final class Technique {
	
	public long flags;
	
	public String title;
	
	public Equipment[] parts;

	public Technique(DataInputStream dis) {
		try {
			name = dis.readUTF();
			byte idx = (byte) name.indexOf("[");
			// The text after the first '[' becomes title and the name is cut before it. With no
			// '[', indexOf gives -1, so title is the whole name.
			title = name.substring(idx + 1);
			if (idx >= 0) {
				name = name.substring(0, idx);
			}
			// One int is read and discarded so that the following fields line up.
			dis.readInt();
			flags = dis.readLong(); // bits 4-9: 阶, bits 0-3: 级

			stats = new int[dis.readByte()];
			byte i = 0;
			while (i < stats.length) {
				stats[i] = dis.readInt();
				i++;
			}
			parts = new Equipment[dis.readByte()];
			i = 0;
			while (i < parts.length) {
				parts[i] = new Equipment(null);
				parts[i].read(dis);
				i++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String name;

	// stat bitfield: bits 24-29=index, bit 23=sign, bits 0-22=value
	public int[] stats;

	public static String attributeChars = "命灵罡固定驰明遁斩炽蚀抗熄清耐体破行悟影易成";

	public final String describe() {
		// Display format: 【阶,级】【stats】+newline per stat
		String result = new StringBuffer().append("\u3010").append(
				flags >>> 4 & 63L).append("阶,").append(flags & 15L)
				.append("级】\n").toString();
		byte i = 0;
		while (i < stats.length) {
			byte id = (byte) (stats[i] >>> 24 & 63);
			byte sign = (byte) (stats[i] >>> 23 & 1);
			// For a stat of 0x05800064, id is 5, sign is 1 and value is 100, which shows the
			// character at index 5 with -100. A stat whose value is zero is left out.
			int value = stats[i] & 8388607;
			if (value != 0) {
				result = new StringBuffer().append(result).append("【")
						.append(attributeChars.substring(id, id + 1))
						.append(":").toString();
				result = new StringBuffer().append(result).append(
						sign == 1 ? "-" : "+").toString();
				result = new StringBuffer().append(result).append(value)
						.append("】\n").toString();
			}
			i++;
		}
		return result;
	}
}
