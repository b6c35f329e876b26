package BrineVan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// Client of the QQ platform server (sign-in and Q-coin purchase) over SocketHandler.
// Each request opens the connection and the answer closes it again.
//
// Wire messages: int length (big-endian, counting these 4 bytes too), byte type, fields.
// UTF = 2-byte length + UTF-8 bytes (DataOutputStream.writeUTF).
//   client -> server
//     0x01 sign-in    UTF uin (the QQ number cached in "qqdb", "" when there is none)
//     0x02 purchase   UTF uin, UTF sid, UTF title (the player id), int num, int price
//   server -> client
//     0x81 sign-in    byte result (0 = signed in), UTF uin, UTF sid
//     0x82 purchase   byte result (0 = paid, 1 = unpaid), UTF text
public final class LoginClient {
	static final byte SIGN_IN = 0x01;
	static final byte PURCHASE = 0x02;
	static final byte SIGN_IN_ANSWER = (byte) 0x81;
	static final byte PURCHASE_ANSWER = (byte) 0x82;

	private final SocketHandler socket = new SocketHandler();

	public LoginClient() {
		socket.setListener(this);
	}

	void signIn(String uin) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(0);
		out.writeByte(SIGN_IN);
		out.writeUTF(uin);
		send(bytes.toByteArray());
	}

	void purchase(String uin, String sid, String title, int num, int price)
			throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(0);
		out.writeByte(PURCHASE);
		out.writeUTF(uin);
		out.writeUTF(sid);
		out.writeUTF(title);
		out.writeInt(num);
		out.writeInt(price);
		send(bytes.toByteArray());
	}

	// Fills in the length, connects and queues the message. A failed connect has already
	// been reported (onConnectFailed() or ErrorMessages.NOT_PERMITTED).
	private void send(byte message[]) {
		ByteUtil.writeInt(message, 0, message.length);
		if (!socket.isConnected()) {
			try {
				socket.setAddress(AppContext.serverListManager.getAddress());
			} catch (IllegalArgumentException e) {
				onConnectFailed();
				return;
			}
			socket.connect();
			if (!socket.isConnected())
				return;
		}
		socket.send(message);
	}

	// A whole message, length prefix included.
	public void onMessage(byte message[]) {
		socket.disconnect();
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(
					message, 4, message.length - 4));
			byte type = in.readByte();
			if (type == SIGN_IN_ANSWER) {
				byte result = in.readByte();
				String uin = in.readUTF();
				String sid = in.readUTF();
				AppContext.verifyController.onSignIn(result, uin, sid);
			} else if (type == PURCHASE_ANSWER) {
				byte result = in.readByte();
				AppContext.verifyController.onPurchase(result, in.readUTF());
			} else {
				ErrorMessages.reportError(ErrorMessages.BAD_ANSWER);
			}
		} catch (IOException e) {
			ErrorLogger.logError(e);
			ErrorMessages.reportError(ErrorMessages.BAD_ANSWER);
		}
	}

	// The server could not be reached.
	public void onConnectFailed() {
		socket.disconnect();
		ErrorMessages.reportError(ErrorMessages.CONNECT_FAILED);
	}
}
