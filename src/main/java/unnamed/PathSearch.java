/*
 * Finds a shortest four-way route between two map cells and keeps it as a byte array of step
 * directions in path. The constructor loads id, name and the packed route from a stream. search()
 * reads the map size and blocked tiles from GameController.mapScene, floods outward level by level
 * from the start through canStep(), then walks parent links back from the goal. The scratch arrays
 * exist only during one search() call, so path, either the directions or null after any exception,
 * is the only result kept.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

public final class PathSearch {
    /**
     * The four moves by index 0 to 3 are (0,+1), (-1,0), (0,-1) and (+1,0); search() counts
     * directions from 1 and so reads index direction-1, while the finished path stores the 0-based
     * index.
     */
    public static byte[] dx = new byte[]{0, -1, 0, 1};
    public static byte[] dy = new byte[]{1, 0, -1, 0};
    public static byte directionCount = 4;
    private byte mapWidth;
    private byte mapHeight;
    private boolean found = false;
    private byte step;
    private byte direction;
    private short head;
    private short tail;
    /**
     * levelStart[k] is the queue index of the last cell found at level k, so level k spans
     * levelStart[k-1]+1 to levelStart[k]; 100 entries cap the number of levels.
     */
    private short[] levelStart;
    private short[] parent;
    private byte[] dirQueue;
    private byte[] xQueue;
    private byte[] yQueue;
    private byte[][] grid;
    private byte startX;
    private byte startY;
    private byte endX;
    private byte endY;
    public String name;
    public int id;
    public long route;
    public int count;
    public Object path;
    public int level;
    public int mask;
    public String label;

    /**
     * A null stream leaves every field at its default; an id of -1 means no name or route follows,
     * and a read error is printed, keeping whatever was read before it.
     */
    public PathSearch(DataInputStream in) {
        try {
            if (in == null) {
                return;
            }

            this.id = in.readInt();
            if (this.id != -1) {
                this.name = in.readUTF();
                this.route = in.readLong();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // returns 1 if the neighbour in the current direction is inside the map, unvisited and not blocked
    private byte canStep() {
        // The candidate neighbour is written into startX/startY, reusing the start fields as
        // scratch; search() copies them into the queue when this returns 1.
        this.startX = (byte) (this.xQueue[this.head] + dx[this.direction - 1]);
        this.startY = (byte) (this.yQueue[this.head] + dy[this.direction - 1]);
        if (this.startX < this.mapWidth && this.startX >= 0) {
            if (this.startY < this.mapHeight && this.startY >= 0) {
                // grid is indexed [y][x] and marks cells already queued, while tileGrid is indexed
                // [x][y]; a tile with flag bit 64 set counts as blocked.
                if (this.grid[this.startY][this.startX] == 1) {
                    return 0;
                } else {
                    return (byte) ((GameController.mapScene.tiles[GameController.mapScene.tileGrid[this.startX][this.startY]].flags & 64) != 0 ? 0 : 1);
                }
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    // breadth-first search; route holds start x/y in bits 8-15/0-7 and end x/y in bits 24-31/16-23
    public final void search() {
        try {
            this.mapWidth = GameController.mapScene.mapWidth;
            this.mapHeight = GameController.mapScene.mapHeight;
            this.found = false;
            // Example: route 0x05030201 gives startX 2, startY 1, endX 5, endY 3.
            this.startX = (byte) (this.route >>> 8 & 255L);
            this.startY = (byte) (this.route & 255L);
            this.endX = (byte) (this.route >>> 24 & 255L);
            this.endY = (byte) (this.route >>> 16 & 255L);
            this.grid = new byte[this.mapHeight][this.mapWidth];
            this.levelStart = new short[100];
            this.parent = new short[this.mapWidth * this.mapHeight];
            this.dirQueue = new byte[this.mapWidth * this.mapHeight];
            this.xQueue = new byte[this.mapWidth * this.mapHeight];
            this.yQueue = new byte[this.mapWidth * this.mapHeight];
            this.step = 1;
            // Level 1 is only queue entry 0, the start; with levelStart[0] = -1 the first pass
            // scans from entry 0 to 0.
            this.levelStart[1] = 0;
            this.levelStart[0] = -1;
            this.xQueue[0] = this.startX;
            this.yQueue[0] = this.startY;
            this.grid[this.startY][this.startX] = 1;

            // Each pass opens the new level empty and grows it from the previous level's cells. If
            // the goal is never reached, including when start equals end because the start is
            // already marked, step keeps rising until levelStart[100] throws and the catch leaves
            // path null.
            while (!this.found) {
                ++this.step;
                this.levelStart[this.step] = this.levelStart[this.step - 1];

                for (this.head = (short) (this.levelStart[this.step - 2] + 1); this.head <= this.levelStart[this.step - 1]; ++this.head) {
                    for (this.direction = 1; this.direction <= directionCount; ++this.direction) {
                        // After found is set nothing more is queued, so tail stays at the goal's
                        // index for the walk back.
                        if (this.canStep() == 1 && !this.found) {
                            ++this.levelStart[this.step];
                            this.tail = this.levelStart[this.step];
                            this.parent[this.tail] = this.head;
                            this.dirQueue[this.tail] = this.direction;
                            this.xQueue[this.tail] = this.startX;
                            this.yQueue[this.tail] = this.startY;
                            this.grid[this.startY][this.startX] = 1;
                            if (this.startX == this.endX && this.startY == this.endY) {
                                this.found = true;
                            }
                        }
                    }
                }
            }

            // walk back from the goal to collect directions
            Vector v = new Vector();
            short node = this.tail;

            while (true) {
                if (node == 0) {
                    break;
                }

                v.addElement(new Byte(this.dirQueue[node]));
                node = this.parent[node];
            }

            byte[] t = new byte[v.size()];
            int i = v.size() - 1;

            // Reverses the directions into start-to-goal order and subtracts 1 so each indexes
            // dx/dy directly; a stored 4 becomes 3, the (+1,0) step.
            for (int j = 0; i >= 0; ++j) {
                t[j] = (byte) (((Byte) v.elementAt(i)).byteValue() - 1);
                --i;
            }

            this.mask &= 1048575;
            this.path = t;
        } catch (Exception e) {
            this.path = null;
        }

        // This runs after the try, so the scratch arrays are released on failure too.
        this.grid = null;
        this.levelStart = null;
        this.parent = null;
        this.dirQueue = null;
        this.xQueue = null;
        this.yQueue = null;
    }
}
