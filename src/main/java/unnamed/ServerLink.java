/*
 * Sends game commands to the server from one background thread. send queues a packet and wakes the
 * thread, which adds a fresh session number and posts the request over HTTP. It retries up to six
 * times, 700 ms apart, until a reply with that number or with -2 arrives. The result and the reply
 * stream then go to GameController.gameInstance.handlePacket before the next queued packet is
 * taken.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

// 服务器通信线程
public final class ServerLink implements Runnable {

	public PacketQueue outgoing;

	public PacketQueue incoming;

	public ByteArrayOutputStream requestBuffer;

	public short lastResult; // retry index, -1 = matching reply, -2 = reply code -2

	public DataInputStream responseStream;

	public short sessionId;

	public byte running;

	public static String serverAddress;

	// the gateway proxy used unless bit 256 of channelFlag is set
	public static String gateway = "http://10.0.0.172:80/";

	public ServerLink() {
		outgoing = new PacketQueue((byte) 16);
		incoming = new PacketQueue((byte) 16);
		sessionId = 13;

		serverAddress = "203.0.113.10:16088";
		if (GameController.freeVersion) {
			serverAddress = "203.0.113.20:16079";
		}
		// The settings game.server (host:port) and game.gateway (URL) replace both addresses.
		if (System.getProperty("game.server") != null) {
			serverAddress = System.getProperty("game.server");
		}
		if (System.getProperty("game.gateway") != null) {
			gateway = System.getProperty("game.gateway");
		}
		new Thread(this).start();
	}

	public final synchronized void send(byte cmd) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(out);
			// Each packet is memberId, token and the command byte, then whatever was staged in
			// GameController.byteBuffer. The buffer is reset so the next command starts empty, and
			// the method is synchronized so that calls on this link build their packets one at a
			// time.
			dos.writeShort(GameController.player.memberId);
			dos.writeInt(GameController.player.token);
			dos.writeByte(cmd);
			dos.write(GameController.byteBuffer.toByteArray());
			GameController.byteBuffer.reset();
			outgoing.add(out.toByteArray(), false);
			synchronized (outgoing) {
				outgoing.notifyAll();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void run() {
		// The running flag stops a second call to run from starting another loop on the same
		// queues.
		if (running != 0)
			return;
		running = 1;

		try {
			while (true) {
				if (outgoing.count == 0) {
					synchronized (outgoing) {
						// count is checked again under the lock, so a packet added between the
						// first check and wait does not leave the loop sleeping.
						if (outgoing.count == 0)
							outgoing.wait();
					}
				} else {
					lastResult = 0;
					sessionId++;
					requestBuffer = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(requestBuffer);
					dos.writeShort(sessionId);
					dos.write((byte[]) outgoing.take());

					for (short retry = 0; retry < 6; retry++) {
						postToServer();
						while (incoming.count != 0) {
							responseStream = new DataInputStream(
									(InputStream) incoming.take());
							short sess;
							// Replies for an older session are closed and skipped, and lastResult
							// then records the retry in which they arrived.
							if ((sess = responseStream.readShort()) == sessionId) {
								lastResult = -1;
								break;
							}
							if (sess == -2) {
								lastResult = -2;
								break;
							}
							lastResult = retry;
							responseStream.close();
						}
						if (lastResult < 0)
							break;
						try {
							Thread.sleep(700L);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					requestBuffer.close();
					// handlePacket gets -1 with the matching reply or -2 with the -2 reply. After
					// all six attempts fail it gets 0 or more, and then responseStream is not a
					// reply to this request.
					GameController.gameInstance.handlePacket(lastResult,
							responseStream);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void postToServer() {
		HttpConnection conn = null;
		OutputStream os = null;
		InputStream is = null;
		try {
			// Bit 256 of channelFlag connects straight to serverAddress. Otherwise the request
			// goes to the gateway URL, with the real host in X-Online-Host.
			if ((GameController.channelFlag & 256) != 0) {
				conn = (HttpConnection) Connector.open("http://" + serverAddress,
						Connector.READ_WRITE, true);
			} else {
				conn = (HttpConnection) Connector.open(
						gateway, Connector.READ_WRITE, true);
				conn.setRequestProperty("X-Online-Host", serverAddress);
			}
			conn.setRequestProperty("CacheControl", "no-cache");
			conn.setRequestMethod("POST");
			os = conn.openOutputStream();
			DataOutputStream dos = new DataOutputStream(os);
			// The body is the request length as a 4-byte int, followed by the session number and
			// the packet.
			dos.writeInt(requestBuffer.size());
			os.write(requestBuffer.toByteArray());
			is = conn.openInputStream();
			String contentType;
			// A WML page sent as the reply is discarded, so nothing is queued and run tries again.
			if ((contentType = conn.getHeaderField("Content-Type")) != null
					&& contentType.equals("text/vnd.wap.wml"))
				return;
			if (is != null) {
				byte[] buf = new byte[4096];
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				int n;
				while ((n = is.read(buf)) > 0) {
					bos.write(buf, 0, n);
				}
				// Only a non-empty body is added to incoming as a reply.
				if (bos.size() > 0) {
					incoming.add(new ByteArrayInputStream(bos.toByteArray()),
							false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (os != null)
					os.close();
				if (is != null)
					is.close();
				if (conn != null)
					conn.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
