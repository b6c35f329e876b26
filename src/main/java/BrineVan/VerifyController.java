package BrineVan;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

// Drives the QQ sign-in and the Q-coin purchase. The network work runs on the timer
// thread, so startApp and the game's command handlers return at once.
public final class VerifyController {
	private static String qqUin = null;
	private Timer timer = null;

	// Starts the timer thread the sign-in and the purchases run on.
	public void startTimer() {
		if (timer == null)
			timer = new Timer();
	}

	// Puts the sign-in back to its start (no QQ number, no SID) and sends the sign-in
	// request, with the QQ number cached in "qqdb" if there is one.
	public void resetState() {
		qqUin = null;
		AppContext.sessionHandler.setSessionId(null);
		timer.schedule(new TimerTask() {
			public void run() {
				String uin = "";
				byte cached[] = RecordStorage.loadQqData();
				if (cached != null)
					uin = ByteUtil.readUtf8(cached, 0, cached.length);
				if (AppContext.parseId(uin) == 0)
					uin = "";
				try {
					AppContext.loginClient.signIn(uin);
				} catch (IOException e) {
					ErrorLogger.logError(e);
				}
			}
		}, 0L);
	}

	public static String getQqUin() {
		return qqUin;
	}

	// Sign-in answer. Only a valid answer starts the game.
	void onSignIn(byte result, String uin, String sid) {
		if (result != 0 || AppContext.parseId(uin) == 0 || sid.length() == 0) {
			ErrorMessages.reportError(ErrorMessages.SIGN_IN_FAILED);
			return;
		}
		qqUin = uin;
		AppContext.sessionHandler.setSessionId(sid);
		RecordStorage.saveQqData(ByteUtil.toUtf8(uin));
		ByteUtil.printLine(new StringBuffer("QQ signed in: ").append(uin)
				.toString());
		AppContext.gameReady = true;
		AppContext.display.callSerially(new Runnable() {
			public void run() {
				brinevanFrame.startQQGame();
			}
		});
	}

	// Takes the display over with d, then sends the purchase; the answer is shown and then d
	// comes back.
	public void startPurchase(Displayable d, final String title, final int num,
			final int price) {
		AppContext.currentDisplayable = d;
		AppContext.display.setCurrent(d);
		timer.schedule(new TimerTask() {
			public void run() {
				try {
					AppContext.loginClient.purchase(qqUin,
							AppContext.sessionHandler.getSessionId(), title,
							num, price);
				} catch (IOException e) {
					ErrorLogger.logError(e);
				}
			}
		}, 0L);
	}

	void onPurchase(byte result, String text) {
		ByteUtil.printLine(new StringBuffer("QQ purchase: ").append(result)
				.append(" ").append(text).toString());
		// "Q-coin purchase"; "paid" / "unpaid"
		ErrorMessages.showAlert("Q\u5e01\u8d2d\u4e70", new StringBuffer(
				result == 0 ? "\u652f\u4ed8\u6210\u529f" : "\u672a\u652f\u4ed8")
				.append("\n").append(text).toString(),
				result == 0 ? AlertType.CONFIRMATION : AlertType.ERROR);
	}
}
