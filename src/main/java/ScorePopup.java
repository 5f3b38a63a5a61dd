/**
 * Runs a pool of 30 bouncing money drops. spawn claims the highest-numbered idle slot. A drop
 * falls under gravity, bounces on height 192 and expires after about 90 ticks. collect pays
 * values[kind] and leaves an effect for each drop the player touches.
 */
public final class ScorePopup extends GameObject {
	public static final int[] sizes = new int[] { toFixed(4), toFixed(4), toFixed(5), toFixed(5), toFixed(6), toFixed(6), toFixed(7), toFixed(7), toFixed(8) };
	public static final int[] values = new int[] { 10, 50, 100, 200, 500, 1000, 2000, 5000, 10000 };
	public static ScorePopup[] pool = new ScorePopup[30];

	static {
		for (int i = 29; i >= 0; i--)
			pool[i] = new ScorePopup();
	}

	public final void update() {
		updateCount++;
		// At timer 90 the drop is cleared, but it still moves and is re-projected on this tick.
		if (animTimer++ >= 90)
			active = false;
		velY += (toFixed(6) >> 2);
		rawX += velX;
		rawY += velY;
		// On hitting the floor, the drop is clamped to it, its sideways speed is halved and velY
		// is reversed at seven eighths. The upward speed is capped at toFixed(16).
		if (rawY + halfHeight >= toFixed(192)) {
			rawY = toFixed(192) - halfHeight;
			velX >>= 1;
			velY = -(velY * 7 >> 3);
			if (velY < toFixed(-16))
				velY = toFixed(-16);
		}
		posX = projector.offset(rawX);
		posY = ScrollLayer.identity(rawY);
		updateBounds();
	}

	public static void updateAll() {
		for (int i = 29; i >= 0; i--) {
			if (pool[i].active) {
				pool[i].update();
			}
		}
	}

	public static void releaseAll() {
		for (int i = 29; i >= 0; i--)
			pool[i].active = false;
	}

	public static void spawn(int kind, int x, int y, int velX, int velY) {
		// Kinds start at 1; 0 means no drop. Kind k uses sizes[k-1] and values[k-1], so kind 4
		// pays 200.
		if (kind == 0)
			return;
		for (int i = 29; i >= 0; i--) {
			if (!pool[i].active) {
				pool[i].init(kind - 1, x, y, velX, velY);
				return;
			}
		}
	}

	public final void draw() {
		// The column cycles through four frames, one per tick, and the row is the kind.
		drawSprite(FantasyZone.sprites[15], 18 * (animTimer & 3), 18 * type, 18, 18, 0, toPixel(posX), toPixel(posY), 3);
	}

	public static void drawAll() {
		for (int i = 29; i >= 0; i--) {
			if (pool[i].active) {
				pool[i].draw();
			}
		}
	}
	
	public static void collect() {
        for (int i = 29; i >= 0; i--) {
        	if (player.collidesWith(pool[i])) {
				pool[i].active = false;
				player.addMoney(values[pool[i].counter]);
				EffectPool.spawn(2, pool[i].rawX, pool[i].rawY);
			}
        }
    }

	private void init(int kind, int x, int y, int velX, int velY) {
		this.rawX = x;
		this.rawY = y;
		this.velX = velX;
		this.velY = velY;
		this.posX = projector.offset(rawX);
		this.posY = ScrollLayer.identity(rawY);
		this.halfWidth = sizes[kind];
		this.halfHeight = sizes[kind];
		this.updateBounds();
		this.counter = kind;
		this.inWorld = true;
		this.animTimer = 0;
		this.active = true;
		this.type = kind;
	}
}
