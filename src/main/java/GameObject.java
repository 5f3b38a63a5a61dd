/*
 * Provides the shared base for the game's moving objects: positions and bounding-box edges with 12
 * fractional bits, abstract update and draw, and static helpers for per-frame work. collectActive
 * gathers the active members of three pools into activeObjects and sets count, which updateAll,
 * drawAll and hitByPlayer then walk from the end, so it must run first for those passes to see the
 * current frame. A static block loads two 257-entry lookup tables that angleTo and Shot read.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public abstract class GameObject {
    /**
     * The three tables are indexed by direction 0 to 3: (1,0), (0,-1), (-1,0), (0,1).
     */
    public static final int[] dxTable = new int[]{1, 0, -1, 0};
    public static final int[] dyTable = new int[]{0, -1, 0, 1};
    public static final int[] stepTable = new int[]{0, 1, 2, 1};
    public static int[] cosTable;
    public static int[] sineTable;
    public int counter;
    public int halfWidth;
    public int halfHeight;
    public int left;
    public int top;
    public int right;
    public int bottom;
    public int animTimer;
    public int pauseTimer;
    public boolean active;
    public int flags;
    public int posX;
    public int posY;
    public int rawX;
    public int rawY;
    public static ScrollLayer projector;
    public static PlayerShip player;
    public static int updateCount;
    public boolean inWorld;
    public int velX;
    public int velY;
    public boolean done;
    public int index;
    public int type;
    public static int count;
    public static int baseCount;
    /**
     * Sized 104, the sum of the three pools collectActive scans (10 + 40 + 54), so it cannot
     * overflow; only the first count entries belong to the current frame.
     */
    public static GameObject[] activeObjects;

    static {
        try {
            InputStream inputStream = Runtime.getRuntime().getClass().getResourceAsStream("/f1000");
            cosTable = new int[257];
            sineTable = new int[257];
            byte[] buffer = new byte[4];
            for (int i = 0; i < 256; i++) {
                inputStream.read(buffer);
                // Assembles each entry little-endian, lowest byte first.
                cosTable[i] += ((buffer[3] & 255) << 24) + ((buffer[2] & 255) << 16) + ((buffer[1] & 255) << 8) + ((buffer[0] & 255) << 0);
            }
            inputStream.close();
            for (int i = 0; i < 256; i++) {
                // Each sine entry is the cosine entry a quarter turn (64 of 256 steps) away, with
                // +256 keeping the index non-negative before the modulo; for i = 100 this reads
                // cosTable[220].
                sineTable[i] = cosTable[((-i) + 64 + 256) % 256];
            }
            // The extra entry repeats entry 0 so index 256, a full turn, can be read without
            // wrapping.
            cosTable[256] = cosTable[0];
            sineTable[256] = sineTable[0];
            activeObjects = new GameObject[104];
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    public abstract void update();

    public abstract void draw();

    public static void updateAll() {
        for (int i = count - 1; i >= 0; i--) {
            if (activeObjects[i].active) {
                activeObjects[i].update();
            }
        }
        updateCount += count;
        // When stageIndex mod 8 is 7, the pass over inactive enemy-pool entries is skipped.
        if (FantasyZone.stageIndex % 8 == 7) {
            return;
        }
        // Active Enemy pool members were already updated through activeObjects, so this pass
        // reaches only the inactive ones.
        for (int i = 9; i >= 0; i--) {
            if (!Enemy.pool[i].active) {
                Enemy.pool[i].update();
            }
        }
    }

    public void onHit(int damage) {
    }

    public static void resetUpdateCount() {
        updateCount = 0;
    }

    public static void drawAll() {
        for (int i = 9; i >= 0; i--) {
            if (!Enemy.pool[i].active) {
                Enemy.pool[i].draw();
            }
        }
        for (int i = count - 1; i >= 0; i--) {
            if (activeObjects[i].active) {
                activeObjects[i].draw();
            }
        }
    }

    public static void drawSprite(Image img, int srcX, int srcY, int w, int h, int transform, int destX, int destY, int anchor) {
        SpriteDrawer.drawTransformed(FantasyZone.screen.graphics, img, srcX, srcY, w, h, transform, destX, destY, anchor);
    }

    // Angle (0..256) from (x1, y1) toward (x2, y2), found by binary search in the sine table
    public static int angleTo(int x1, int y1, int x2, int y2) {
        long dx = x2 - x1;
        long dxSq = dx * dx;
        long dy = y2 - y1;
        long dySq = dy * dy;
        // Coincident points would divide by zero, so they return angle 0.
        if (dxSq + dySq == 0) return 0;
        // The ratio (dx² - dy²) / (dx² + dy²) depends on twice the direction angle and runs from
        // -4096 to 4096; the long squares keep it from overflowing int.
        int ratio = (int) (((dxSq - dySq) * 4096L) / (dxSq + dySq));
        int lo = 0;
        int hi = 128;
        do {
            if (ratio >= sineTable[lo + hi >> 1]) {
                hi = lo + hi >> 1;
            } else {
                lo = lo + hi >> 1;
            }
        } while (hi - lo >= 2);
        // Halving undoes that doubling; the checks below then choose the quadrant from the signs
        // of dx and dy, e.g. a target left of and above the source gives 128 + angle.
        int angle = lo >> 1;
        if (x2 > x1) {
            if (y2 < y1) angle = 256 - angle;
        } else if (y2 < y1) {
            angle = 128 + angle;
        } else angle = 128 - angle;
        return angle;
    }

    public static int getUpdateCount() {
        return updateCount;
    }

    public final boolean collidesWith(GameObject other) {
        if (!other.active) return false;
        if (left > other.right) return false;
        if (right < other.left) return false;
        if (top > other.bottom) return false;
        if (bottom < other.top) return false;
        // An object with halfWidth 0 never registers a hit, even when the boxes overlap; edges
        // that merely touch do count.
        if (other.halfWidth == 0) return false;
        return true;
    }

    public static boolean hitByPlayer() {
        for (int i = count - 1; i >= 0; i--) {
            if (player.collidesWith(activeObjects[i])) {
                // Only the first overlapping object is handled; enemies get onHit(255), and an
                // overlap with any other object still returns true.
                if (activeObjects[i] instanceof Enemy) {
                    activeObjects[i].onHit(255);
                }
                return true;
            }
        }
        return false;
    }

    public static int toPixel(int fixed) {
        // The arithmetic shift drops 12 fractional bits and rounds toward negative infinity: 12288
        // gives 3, -1 gives -1.
        return fixed >> 12;
    }

    public static int toFixed(int px) {
        return px << 12;
    }

    public static boolean inRange(int lo, int val, int hi) {
        if (lo <= val && val <= hi) return true;
        return false;
    }

    public static int square(int v) {
        return v * v;
    }

    /**
     * Enemies are collected first, so the first baseCount entries are always Enemy pool members.
     */
    public static void collectActive() {
        count = 0;
        baseCount = 0;
        for (int i = 9; i >= 0; i--) {
            if (Enemy.pool[i].active) {
                activeObjects[count++] = Enemy.pool[i];
                baseCount++;
            }
        }
        for (int i = 39; i >= 0; i--) {
            if (FormationEnemy.pool[i].active) {
                activeObjects[count++] = FormationEnemy.pool[i];
            }
        }
        for (int i = 53; i >= 0; i--) {
            if (Actor.actors[i].active) {
                activeObjects[count++] = Actor.actors[i];
            }
        }
    }

    /**
     * Must run after posX, posY or the half sizes change, since collidesWith reads only these
     * edges.
     */
    public final void updateBounds() {
        left = posX - halfWidth;
        top = posY - halfHeight;
        right = posX + halfWidth;
        bottom = posY + halfHeight;
    }
}
