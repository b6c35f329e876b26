package BrineVan;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

public final class ErrorMessages {
	static final int CONNECT_FAILED = 1;
	static final int SIGN_IN_FAILED = 2;
	static final int BAD_ANSWER = 3;
	// SocketHandler: opening the socket was refused (SecurityException)
	static final int NOT_PERMITTED = 16;

	// Prints the coded error and shows it in an Alert.
	public static void reportError(int code) {
		String text;
		switch (code) {
		case CONNECT_FAILED:
			// "cannot connect to the QQ platform server"
			text = "\u65e0\u6cd5\u8fde\u63a5QQ\u5e73\u53f0\u670d\u52a1\u5668 "
					+ AppContext.serverListManager.getAddress();
			break;
		case SIGN_IN_FAILED:
			// "QQ sign-in failed"
			text = "QQ\u767b\u5f55\u5931\u8d25";
			break;
		case BAD_ANSWER:
			// "bad answer from the QQ platform server"
			text = "QQ\u5e73\u53f0\u670d\u52a1\u5668\u5e94\u7b54\u9519\u8bef";
			break;
		case NOT_PERMITTED:
			// "network access not permitted"
			text = "\u4e0d\u5141\u8bb8\u8054\u7f51";
			break;
		default:
			text = "";
		}
		text = new StringBuffer(text).append(" (").append(code).append(")")
				.toString();
		ByteUtil.printLine(text);
		// "error"
		showAlert("\u9519\u8bef", text, AlertType.ERROR);
	}

	// Shows an Alert until dismissed, then returns to the screen a purchase came from
	// (AppContext.currentDisplayable), if any.
	static void showAlert(String title, String text, AlertType type) {
		Alert alert = new Alert(title, text, null, type);
		alert.setTimeout(Alert.FOREVER);
		Displayable next = AppContext.currentDisplayable;
		AppContext.currentDisplayable = null;
		if (next != null)
			AppContext.display.setCurrent(alert, next);
		else
			AppContext.display.setCurrent(alert);
	}
}
