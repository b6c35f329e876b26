/*
 * Logs in from the title with the second connection method chosen, then checks the map, the hero's
 * user name, the notice menu 7698 and the login record kept in record store "a".
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Log in from the title (network "net") and enter the world. */
public class LoginTest extends GameHarness {

	@BeforeClass
	public static void begin() throws Exception {
		start();
	}

	@Test
	public void loginShowsMapHeroNoticesAndKeepsTheChoice() throws Exception {
		key(FIRE);
		assertTrue(waitFor(() -> current() instanceof Form, 5000));
		Form form = (Form) current();
		assertEquals(1, ((ChoiceGroup) form.get(0)).getSelectedIndex()); // the default server
		((ChoiceGroup) form.get(1)).setSelectedIndex(1, true); // net 方式: a direct connection
		command("确定");
		assertTrue(waitFor(() -> Screen.layers[0] == GameController.gameInstance && current() == GameController.player, 15000));
		FrameTicker hero = GameController.player;
		assertEquals(GameMidlet.getQQId(), hero.userName);
		assertTrue(hero.mapNumber != 0 && GameController.mapScene.mapWidth > 0);
		assertTrue(waitFor(() -> menu(1) != null && menu(1).dataId == 7698, 3000));
		assertEquals(256, GameController.channelFlag);

		RecordStore a = RecordStore.openRecordStore("a", false);
		// With no filter or comparator the enumeration order is unspecified, so the first id read
		// is only certain when the store holds a single record.
		DataInputStream record = new DataInputStream(new ByteArrayInputStream(a.getRecord(a.enumerateRecords(null, null, false).nextRecordId())));
		a.closeRecordStore();
		assertEquals(hero.userName, record.readUTF());
		assertEquals(hero.password, record.readUTF());
		// The int read after the two strings must be 257, that is 1 << 8 | 1.
		assertEquals(1 << 8 | 1, record.readInt());
	}
}
