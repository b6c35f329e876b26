/*
 * Builds byte streams by hand to drive the hero's readState and writeTo. readState takes a series
 * of tagged groups: group 1 sets the map and tile, group 3's int leaves gold alone, and group 14
 * adds one message to the log. writeTo writes a trailer that carries the pending log bytes. An
 * unknown tag such as 99 must raise IOException.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

/** The hero's state block (FrameTicker.readState) and the request trailer (writeTo). */
public class StateBlockTest extends GameHarness {

	@BeforeClass
	public static void begin() throws Exception {
		start();
	}

	/**
	 * Wraps the bytes written so far so that the game's reader can consume them.
	 */
	static DataInputStream in(ByteArrayOutputStream b) {
		return new DataInputStream(new ByteArrayInputStream(b.toByteArray()));
	}

	@Test
	public void groupsChangeOnlyWhatTheyCarry() throws Exception {
		FrameTicker hero = GameController.player;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeByte(1);
		o.writeShort(2);
		o.writeByte(5);
		o.writeByte(7);
		o.writeByte(3);
		o.writeInt(9);
		o.writeByte(14);
		o.writeByte(1);
		o.writeInt(5002);
		o.writeUTF("白云飞");
		o.writeLong(1);
		o.writeUTF("你好");
		o.writeByte(0);
		// Gold is set to 77 beforehand, so a group that changed it by mistake would show up.
		hero.gold = 77;
		int logged = FrameTicker.messageLog.count;
		hero.readState(in(b));
		assertEquals(2, hero.mapNumber);
		assertEquals(5, hero.tileX);
		assertEquals(7, hero.tileY);
		assertEquals(77, hero.gold);
		assertEquals(logged + 1, FrameTicker.messageLog.count);
		// The log is a ring of 32 slots, so (head + 31) % 32 is the slot just before head, which
		// holds the newest entry; with head 0 that is slot 31.
		PathSearch msg = (PathSearch) FrameTicker.messageLog.elements[(FrameTicker.messageLog.head + 31) % 32];
		assertEquals("你好", msg.path);
		assertEquals(1, msg.route);

		// The queued 4-byte int shows up in the trailer as length 4 and then its value, and
		// writeTo leaves the log buffer empty.
		FrameTicker.logOut.writeInt(0x3000001);
		ByteArrayOutputStream t = new ByteArrayOutputStream();
		hero.writeTo(new DataOutputStream(t));
		DataInputStream trailer = in(t);
		assertEquals(5, trailer.readByte());
		assertEquals(7, trailer.readByte());
		assertEquals(3, trailer.readByte());
		assertEquals(4, trailer.readShort());
		assertEquals(0x3000001, trailer.readInt());
		assertEquals(0, FrameTicker.logBuffer.size());
	}

	@Test(expected = IOException.class)
	public void unknownGroupIsAnError() throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(99);
		GameController.player.readState(in(b));
	}
}
