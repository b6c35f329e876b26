package unnamed;

/**
 * Bounded FIFO ring buffer, also used as a wait/notify monitor. head is one past the newest
 * entry; the oldest sits count slots behind it.
 */
public final class PacketQueue {

	public Object[] elements;

	public byte capacity;

	public byte head;

	public int count;

	public PacketQueue(byte capacity) {
		this.capacity = capacity;
		elements = new Object[capacity];
	}

	/**
	 * Appends o. When the queue is full, overwrite drops the oldest entry; otherwise the caller
	 * waits until take() makes room.
	 */
	public final synchronized void add(Object o, boolean overwrite) {
		while (count == capacity && !overwrite) {
			try {
				wait();
			} catch (InterruptedException e) {
				return;
			}
		}
		elements[head] = o;
		head = (byte) ((head + 1) % capacity);
		if (count < capacity) {
			count++;
		}
		notifyAll();
	}

	// Removes and returns the oldest entry, or null when empty.
	public final synchronized Object take() {
		if (count == 0) {
			return null;
		}
		int tail = (head - count + capacity) % capacity;
		Object o = elements[tail];
		elements[tail] = null;
		count--;
		notifyAll();
		return o;
	}
}
