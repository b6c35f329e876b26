/*
 * Frames and moves binary messages over one socket using two threads. The reader thread, started
 * by the constructor, waits on this object until connect succeeds. It then polls for data, reads a
 * 4-byte big-endian length that counts the header itself, reads the rest, and hands the whole
 * frame to the LoginClient listener. connect starts the writer thread only once, and that thread
 * sends queued arrays in order, as they are. Any I/O error disconnects, and both loops end only
 * after close2 sets closing.
 */
package BrineVan;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

final class SocketHandler implements Runnable {
	/**
	 * Messages are added by send and removed by the writer only after a successful write, so after
	 * a failed write the message stays at the head for the next connection.
	 */
	private final Vector pendingQueue = new Vector();
	private String address;
	private SocketConnection socket = null;
	private OutputStream outputStream = null;
	private InputStream inputStream = null;
	private LoginClient listener = null;
	/**
	 * Set by startWriter; once it is non-null the writer thread exists, and reconnects reuse it.
	 */
	Runnable writerTask = null;
	private boolean closing = false;
	private boolean connected = false;

	SocketHandler() {
		new Thread(this).start();
	}

	public final void setListener(LoginClient client) {
		listener = client;
	}

	public final void setAddress(String add) {
		if (add == null || !add.startsWith("socket://"))
			throw new IllegalArgumentException("Bad address");
		address = add;
	}

	public final boolean isConnected() {
		return connected;
	}

	/**
	 * Requires setAddress first. On success it wakes the reader and the writer waiting on this
	 * object and on pendingQueue. Every failure except SecurityException goes to
	 * listener.onConnectFailed, so the listener must be set before connecting.
	 */
	public final void connect() {
		try {
			socket = (SocketConnection) Connector.open(address);
			// DELAY 0 turns off Nagle batching, so short frames are sent at once.
			socket.setSocketOption(SocketConnection.DELAY, 0);
			outputStream = socket.openOutputStream();
			inputStream = socket.openInputStream();
			connected = true;
			if (writerTask == null)
				startWriter();
			synchronized (this) {
				notifyAll();
			}
			synchronized (pendingQueue) {
				pendingQueue.notify();
			}
		} catch (SecurityException se) {
			ErrorMessages.reportError(ErrorMessages.NOT_PERMITTED);
		} catch (IllegalArgumentException e) {
			listener.onConnectFailed();
		} catch (ConnectionNotFoundException e) {
			listener.onConnectFailed();
		} catch (IOException ioe) {
			listener.onConnectFailed();
		} catch (Exception e) {
			listener.onConnectFailed();
		}
	}

	/**
	 * Clears connected first so both loops stop using the streams, then closes everything and
	 * ignores errors. When closing is set, it wakes the writer so it can see the flag and exit.
	 */
	public final void disconnect() {
		connected = false;
		if (outputStream != null) {
			try {
				outputStream.close();
				synchronized (this) {
					outputStream = null;
				}
			} catch (Exception ignore) {
			}
		}
		if (inputStream != null) {
			try {
				inputStream.close();
				synchronized (this) {
					inputStream = null;
				}
			} catch (Exception ignore) {
			}
		}
		if (socket != null) {
			try {
				socket.close();
			} catch (Exception ignore) {
			}
		}
		if (closing) {
			synchronized (pendingQueue) {
				pendingQueue.notify();
			}
		}
	}

	/**
	 * Sets closing under the monitor and wakes the waiters before teardown, so neither thread
	 * enters wait again.
	 */
	public final void close2() {
		synchronized (this) {
			closing = true;
			notifyAll();
		}
		disconnect();
	}

	public final void run() {
		while (!closing) {
			try {
				synchronized (this) {
					if (!connected && !closing)
						wait();
				}
				// Polls every 100 ms instead of blocking in read, so a disconnect is noticed
				// between polls.
				while (connected && inputStream.available() == 0)
					Thread.sleep(100L);
				if (!connected)
					continue;
				byte head[] = new byte[4];
				readFully(inputStream, 0, head);
				// The length includes the 4 header bytes, so header 00 00 00 0A means six more
				// bytes follow.
				int size = readLength(head);
				ByteUtil.printLine(new StringBuffer("receiveLen=")
						.append(size).toString());
				byte body[] = readBody(inputStream, size);
				if (listener != null) {
					// readBody reserved four zero bytes at the front; overwriting them with the
					// header gives the listener the frame exactly as received.
					System.arraycopy(head, 0, body, 0, 4);
					listener.onMessage(body);
				} else {
					ByteUtil.dumpHex(head, head.length);
				}
			} catch (InterruptedException e) {
				ErrorLogger.logError(e);
				disconnect();
			} catch (ConnectionNotFoundException cnfe) {
				ErrorLogger.logError(cnfe);
				disconnect();
			} catch (EOFException eofe) {
				ErrorLogger.logError(eofe);
				disconnect();
			} catch (IOException ioe) {
				ErrorLogger.logError(ioe);
				disconnect();
			} catch (Exception e) {
				ErrorLogger.logError(e);
				disconnect();
			}
		}
	}

	/**
	 * Only queues the data; the writer thread does the I/O and sends the array unchanged, so any
	 * length header must already be in it. Arrays longer than 65532 bytes are rejected.
	 */
	final void send(byte[] data) {

		if (data == null)
			throw new IllegalArgumentException("data is null");

		if (data.length > 65535 - 3)
			throw new IllegalArgumentException(
					"Message too long: limit is 65532"
							+ " bytes");

		synchronized (pendingQueue) {
			pendingQueue.addElement(data);
			pendingQueue.notify();
		}
	}

	private void write(byte[] data) throws IOException {
		outputStream.write(data);
		outputStream.flush();
	}

	private void startWriter() {
		writerTask = new Runnable() {
			public final void run() {
				while (!closing) {
					synchronized (SocketHandler.this) {
						try {
							if (!connected && !closing)
								SocketHandler.this.wait();
						} catch (InterruptedException ignore) {
						}
					}
					// Reads the head of the queue outside the lock and removes it only after the
					// write succeeds, which keeps the order and loses nothing on failure.
					if (!pendingQueue.isEmpty()) {
						byte message[] = (byte[]) pendingQueue
								.elementAt(0);
						try {
							write(message);
							pendingQueue.removeElement(message);
						} catch (IOException ioe) {
							ErrorLogger.logError(ioe);
							disconnect();
						}
					}

					// Sleeps only while the queue is empty; send, connect and
					// disconnect-while-closing notify this monitor.
					synchronized (pendingQueue) {
						if (pendingQueue.size() == 0) {
							try {
								pendingQueue.wait();
							} catch (InterruptedException ignore) {
							}
						}
					}
				}
			}
		};
		new Thread(writerTask).start();
	}

	/**
	 * Fills buf from offset to its end, looping because read can return fewer bytes; a return of
	 * -1 means the peer closed the stream.
	 */
	private static void readFully(InputStream input, int offset, byte[] buf)
			throws IOException {
		int n = offset;
		while (n < buf.length) {
			int count = input.read(buf, n, buf.length - n);
			if (count == -1) {
				throw new IOException("Input stream closed");
			}
			n = n + count;
		}
	}

	/**
	 * Rejects sizes below 4 because the length counts its own header. It reads in chunks of up to
	 * 1024 bytes and returns exactly size bytes.
	 */
	private static byte[] readBody(InputStream input, int size)
			throws IOException {
		if (size < 4)
			throw new IOException("Bad message length: " + size);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[4], 0, 4);
		byte chunk[] = new byte[1024];
		int remaining = size - 4;
		while (remaining > 0) {
			int count = input.read(chunk, 0, Math.min(chunk.length, remaining));
			if (count == -1) {
				throw new IOException("Input stream closed");
			}
			out.write(chunk, 0, count);
			remaining -= count;
		}
		return out.toByteArray();
	}

	/**
	 * Casts the unsigned 32-bit length to int, so values of 2^31 or more become negative, and
	 * readBody then rejects them.
	 */
	private static int readLength(byte bs[]) {
		return (int) ByteUtil.readInt(bs, 0);
	}

}
