/**
 * Runs a pool of 64 short sprite animations placed at world coordinates. spawn claims the
 * highest-numbered idle slot. updateAll advances each live slot by one tick and retires it once
 * its frames run out. drawAll blits the current frame from sprite sheet 18. A type's row in
 * spriteData holds frames of four ints, and each frame is shown for two ticks. If the player was
 * in the world at spawn, the screen position is recomputed every tick so the effect scrolls with
 * the world.
 */
public final class EffectPool extends GameObject {
	public static int[][] spriteData = new int[][] { new int[] { 64, 0, 32, 32, 80, 32, 64, 40, 96, 0, 48, 32 }, new int[] { 0, 24, 16, 16, 0, 40, 24, 24, 0, 64, 24, 24, 0, 88, 24, 24, 0, 112, 16, 16 }, new int[] { 48, 80, 16, 24, 48, 64, 8, 16 }, new int[] { 96, 72, 32, 16, 96, 88, 40, 16 }, new int[] { 128, 80, 16, 8, 128, 80, 16, 8 }, new int[] { 104, 104, 16, 8, 104, 104, 16, 8 }, new int[] { 104, 112, 16, 8, 104, 112, 16, 8 },
			new int[] { 104, 120, 16, 8, 104, 120, 16, 8 }, new int[] { 104, 128, 16, 8, 104, 128, 16, 8 }, new int[] { 120, 104, 24, 8, 120, 104, 24, 8 }, new int[] { 120, 112, 24, 8, 120, 112, 24, 8 }, new int[] { 120, 120, 24, 8, 120, 120, 24, 8 }, new int[] { 120, 128, 24, 8, 120, 128, 24, 8 } };
	public static int[] frameOffsets = new int[] { 0, 3, 7 };
	public static EffectPool[] pool = new EffectPool[64];

	static {
		for (int i = 63; i >= 0; i--)
			pool[i] = new EffectPool();
	}

	public final void update() {
		updateCount++;
		// The check uses the timer before it is incremented, so the slot lives for half as many
		// updates as its row has ints. Type 0 has 12 ints, so it stays active for six updates and
		// the seventh clears it.
		active = animTimer++ < (spriteData[type]).length >> 1;
		if (inWorld) {
			posX = projector.offset(rawX);
			posY = ScrollLayer.identity(rawY);
		}
	}

	public static void updateAll() {
		for (int i = 63; i >= 0; i--) {
			if (pool[i].active) {
				pool[i].update();
			}
		}
	}

	public static void releaseAll() {
		for (int i = 63; i >= 0; i--)
			pool[i].active = false;
	}

	public static void spawn(int kind, int x, int y) {
		for (int i = 63; i >= 0; i--) {
			if (!pool[i].active) {
				pool[i].init(kind, x, y);
				return;
			}
		}
	}

	public final void draw() {
		// A slot that was spawned but not yet updated has timer 0, which would give index -4. From
		// timer 1 on, timers 1 and 2 give index 0, timers 3 and 4 give index 4, and timers 5 and 6
		// give index 8.
		if (animTimer == 0)
			return;
		// each frame takes four entries (x, y, width, height)
		int index = (animTimer - 1 << 1) & ~3;
		drawSprite(FantasyZone.sprites[18], spriteData[type][index + 0], spriteData[type][index + 1], spriteData[type][index + 2], spriteData[type][index + 3], 0, toPixel(posX), toPixel(posY), 3);
	}

	public static void drawAll() {
		for (int i = 63; i >= 0; i--) {
			if (pool[i].active) {
				pool[i].draw();
			}
		}
	}

	private void init(int kind, int x, int y) {
		rawX = x;
		rawY = y;
		velX = 0;
		velY = 0;
		posX = projector.offset(rawX);
		posY = ScrollLayer.identity(rawY);
		inWorld = FantasyZone.player.inWorld;
		animTimer = 0;
		active = true;
		type = kind;
	}
}
