package unnamed;

/**
 * Ring buffer of key presses and their press times. One slot is always left empty, so head == tail
 * means empty and capacity n holds n - 1 keys.
 */
public final class KeyRepeatBuffer {
    public int cachedKey;
    public int[] keys;
    public long[] times;
    public boolean[] delivered;
    public byte capacity;
    public byte count;
    public byte head;
    public byte tail;
    public byte active;

    public KeyRepeatBuffer(byte capacity) {
        this.cachedKey = -1;
        this.capacity = capacity;
        this.keys = new int[capacity];
        this.times = new long[capacity];
        this.delivered = new boolean[capacity];
    }

    /**
     * Returns the next key to act on, or -1. key/time describe the key now held. While the head
     * entry matches them, the first poll delivers it. Later polls repeat it only once 280 ms have
     * passed since time (620 ms when repaintState >= 9). A cachedKey is handed out once before
     * anything else. Nothing else comes back unless active is above 0.
     */
    public final int poll(int key, long time) {
        if (this.cachedKey != -1) {
            int cached = this.cachedKey;
            this.cachedKey = -1;
            return cached;
        } else if (this.active > 0 && this.head != this.tail) {
            // delay before a held key repeats
            int repeatDelay = 280;
            if (Menu.repaintState >= 9) {
                repeatDelay = 620;
            }

            if (this.keys[this.head] != key || this.times[this.head] != time) {
                // A head entry already delivered and no longer held is dropped.
                if (this.delivered[this.head]) {
                    this.head = (byte) ((this.head + 1) % this.capacity);
                    --this.count;
                }

                if (this.head == this.tail) {
                    return -1;
                }
            }

            if (this.keys[this.head] == key && this.times[this.head] == time) {
                if (this.delivered[this.head]) {
                    return System.currentTimeMillis() - time < repeatDelay ? -1 : this.keys[this.head];
                } else {
                    this.delivered[this.head] = true;
                    return this.keys[this.head];
                }
            } else {
                // A queued press that is not the held key is delivered once and removed.
                byte pos = this.head;
                this.head = (byte) ((this.head + 1) % this.capacity);
                --this.count;
                return this.keys[pos];
            }
        } else {
            return -1;
        }
    }

    /**
     * Returns false and drops the key when the buffer is full.
     */
    public final boolean push(int key, long time) {
        byte newTail;
        if ((newTail = (byte) ((this.tail + 1) % this.capacity)) == this.head) {
            return false;
        } else {
            this.keys[this.tail] = key;
            this.times[this.tail] = time;
            this.delivered[this.tail] = false;
            this.tail = newTail;
            ++this.count;
            return true;
        }
    }

    /**
     * cachedKey is left as it is.
     */
    public final void clear() {
        this.head = this.tail;
        this.count = 0;
    }
}
