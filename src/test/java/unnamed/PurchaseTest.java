package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.Test;

/** A Q-coin purchase through GameMidlet.buyQQGood is answered unpaid and returns to the game. */
public class PurchaseTest extends GameHarness {

	@BeforeClass
	public static void begin() throws Exception {
		start();
	}

	@Test
	public void purchaseIsAnsweredUnpaid() throws Exception {
		GameMidlet.buyQQGood(GameController.player, "123", 5, 10);
		assertTrue(waitFor(() -> current() instanceof Alert, 5000));
		assertTrue(((Alert) current()).getString().startsWith("未支付"));
	}
}
