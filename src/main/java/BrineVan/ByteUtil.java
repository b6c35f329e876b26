/*
 * Big-endian helpers for packing and unpacking fields in byte arrays, plus hex dumping and UTF-8
 * conversion. The write methods store values high byte first at an offset, and the read methods
 * rebuild them, so a value written by writeInt at offset a reads back with readInt at the same
 * offset. No array method checks bounds, so a bad offset throws ArrayIndexOutOfBoundsException.
 * readUtf8 and toUtf8 are the text counterparts for moving strings into and out of these buffers.
 */
package BrineVan;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class ByteUtil {
	/**
	 * Copies the first n bytes of s into bytes starting at index a.
	 */
	public static void writeBytes(byte bytes[], int a, byte s[], int n) {
		int k = 0;
		while (k < n) {
			bytes[a + k] = s[k];
			k++;
		}
	}

	public static void writeShort(byte bytes[], int a, short s) {
		bytes[a] = (byte) (s >> 8);
		bytes[a + 1] = (byte) s;
	}

	/**
	 * Keeps only the low 32 bits of s, so 0x100000002 is stored as 00 00 00 02.
	 */
	public static void writeInt(byte bytes[], int a, long s) {
		bytes[a] = (byte) (s >> 24);
		bytes[a + 1] = (byte) (s >> 16);
		bytes[a + 2] = (byte) (s >> 8);
		bytes[a + 3] = (byte) (s);
	}

	public static short readShort(byte bytes[], int a) {
		long n1 = 0, n2 = 0;
		// Each byte is widened as unsigned (0..255) before shifting, so 0xFF contributes 255
		// rather than -1.
		n1 = bytes[a] >= 0 ? bytes[a] : 256 + bytes[a];
		n2 = n1 << 8;
		n1 = bytes[a + 1] >= 0 ? bytes[a + 1] : 256 + bytes[a + 1];
		// The sum lies in 0..65535, and casting it to short turns values from 0x8000 up negative:
		// bytes FF FE read back as -2.
		return (short) (n1 + n2);
	}

	/**
	 * Returns the four bytes as an unsigned value held in a long, in 0..4294967295: 00 00 01 00
	 * gives 256, and FF FF FF FF gives 4294967295 rather than -1.
	 */
	public static long readInt(byte bytes[], int a) {
		long n1 = 0, n2 = 0;
		n1 = bytes[a] >= 0 ? bytes[a] : 256 + bytes[a];
		n2 = n1 << 8;
		n1 = bytes[a + 1] >= 0 ? bytes[a + 1] : 256 + bytes[a + 1];
		n2 += n1;
		n2 <<= 8;
		n1 = bytes[a + 2] >= 0 ? bytes[a + 2] : 256 + bytes[a + 2];
		n2 += n1;
		n2 <<= 8;
		n1 = bytes[a + 3] >= 0 ? bytes[a + 3] : 256 + bytes[a + 3];

		return n2 + n1;
	}

	public static void readBytes(byte bytes[], int a, byte sb[], int count) {
		int k = 0;
		while (k < count) {
			sb[k] = bytes[a + k];
			k++;
		}
	}

	/**
	 * Produces "0X" followed by two uppercase hex digits: byte -1 becomes 255 and then "0XFF", and
	 * byte 10 becomes "0X0A".
	 */
	private static String toHex(byte b) {
		String str = "";
		int temp = 0;
		if (b < 0)
			temp = 256 + b;
		else
			temp = b;
		int high = temp / 16;
		int low = temp - high * 16;
		if (high > 9)
			temp = high - 10 + 65;
		else
			temp = high + 48;
		Character ch = new Character((char) temp);
		str += ch.toString();

		if (low > 9)
			temp = low - 10 + 65;
		else
			temp = low + 48;
		ch = new Character((char) temp);
		str += ch.toString();
		return new StringBuffer("0X").append(str).toString();
	}

	/**
	 * Prints num bytes, sixteen per line, and labels each line with its zero-based row index; for
	 * 20 bytes, row 0 holds 16 bytes and row 1 holds the last 4.
	 */
	public static void dumpHex(byte bytes[], int num) {
		int k = 0;
		int count = 0;
		String str = "";
		while (k < num) {
			str = new StringBuffer(String.valueOf(str))
					.append(toHex(bytes[k]))
					.append(" ").toString();
			count++;
			// rows of 16 are printed as they fill, then a trailing partial row
			if (count > 15) {
				System.out.println(new StringBuffer(String.valueOf(k / 16))
						.append(":\t").append(str).toString());
				count = 0;
				str = "";
			}
			k++;
		}
		if (count > 0)
			System.out.println(new StringBuffer(String.valueOf(k / 16))
					.append(":\t").append(str).toString());
	}

	public static void printLine(String str) {
		System.out.println(str);
	}

	private static void logException(Exception e) {
		e.printStackTrace();
	}

	/**
	 * Decodes count bytes of modified UTF-8 starting at a by first writing the big-endian two-byte
	 * length that readUTF expects, so count must fit in 16 bits. On any failure the exception is
	 * printed and an empty string is returned.
	 */
	public static String readUtf8(byte bytes[], int a, int count) {
		byte data[] = null;
		ByteArrayInputStream byteStream = null;
		DataInputStream dataStream = null;
		String text = "";
		try {
			// prepend the two-byte length that DataInputStream.readUTF expects
			data = new byte[count + 2];
			data[0] = (byte) (count >> 8);
			data[1] = (byte) (count);
			System.arraycopy(bytes, a, data, 2, count);
			byteStream = new ByteArrayInputStream(data);
			dataStream = new DataInputStream(byteStream);
			text = dataStream.readUTF();
			// Nulling each stream after closing it keeps the finally block from closing it a
			// second time.
			dataStream.close();
			dataStream = null;
			byteStream.close();
			byteStream = null;
		} catch (IOException e) {
			logException(e);
		} catch (Exception e) {
			logException(e);
		} finally {
			if (dataStream != null)
				try {
					dataStream.close();
				} catch (IOException e) {
				}
			if (byteStream != null)
				try {
					byteStream.close();
				} catch (IOException e) {
				}
		}
		return text;
	}

	/**
	 * Each char becomes 1, 2 or 3 bytes depending on whether it is below 0x80, below 0x800, or
	 * neither; U+00E9 becomes C3 A9. A null string gives null. The buffer is sized for the worst
	 * case of four bytes per char.
	 */
	public static byte[] toUtf8(String str) {
		if (str == null)
			return null;
		int num = str.length(), count = 0;
		byte b[] = new byte[num * 4];
		char ch;

		for (int k = 0; k < num; k++) {
			ch = str.charAt(k);
			if (ch < 0x80)
				b[count++] = (byte) ch;
			else if (ch < 0x800) {
				b[count++] = (byte) (0xc0 | ((ch >> 6) & 0x1f));
				b[count++] = (byte) (0x80 | (ch & 0x3f));
			} else if (ch < 0x10000) {
				b[count++] = (byte) (0xe0 | ((ch >> 12) & 0xf));
				b[count++] = (byte) (0x80 | ((ch >> 6) & 0x3f));
				b[count++] = (byte) (0x80 | (ch & 0x3f));
			} else if (ch < 0x200000) {
				b[count++] = (byte) (0xf0 | ((ch >> 18) & 0x7));
				b[count++] = (byte) (0x80 | ((ch >> 12) & 0x3f));
				b[count++] = (byte) (0x80 | ((ch >> 6) & 0x3f));
				b[count++] = (byte) (0x80 | (ch & 0x3f));
			}
		}
		// Trims the oversized buffer to the count bytes actually written.
		byte temp[] = new byte[count];
		for (int k = 0; k < count; k++)
			temp[k] = b[k];
		return temp;
	}
}
