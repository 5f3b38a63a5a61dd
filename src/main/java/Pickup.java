/**
 * Drives the single on-screen pickup. spawn launches it from above the screen's centre, and it
 * bobs around height 60. After 144 ticks it accelerates away to the left and is retired once it is
 * far off-screen. touched reports when the player reaches it.
 */
public final class Pickup extends GameObject {
	public static final int launchVelY = toFixed(7);
	public static Pickup instance = new Pickup();
	public static boolean bonus;

	public final void update() {
		if (done) {
			instance.active = false;
			return;
		}
		updateCount++;
		animTimer++;
		// Speed builds by one unit per tick toward height 60. Only the downward speed is capped,
		// at 7.
		velY += (rawY < toFixed(60)) ? toFixed(1) : -toFixed(1);
		if (velY >= toFixed(7))
			velY = toFixed(7);
		if (animTimer >= 144) {
			velX -= toFixed(1);
			if (velX < -toFixed(100))
				velX = -toFixed(100);
		}
		rawX += velX;
		rawY += velY;
		posX = projector.offset(rawX);
		posY = ScrollLayer.identity(rawY);
		updateBounds();
		if (animTimer >= 144 && (posX > toFixed(256) + toFixed(240) || posX < -toFixed(256)))
			active = false;
	}

	public static void updateActive() {
		if (instance.active)
			instance.update();
	}

	public static void deactivate() {
		instance.active = false;
	}

	public static void spawn(boolean forced, int dir) {
		if (instance.active || baseCount == 0)
			return;
		// A spawn is forced if the projector has not yet spawned a pickup. Otherwise it needs a
		// nonzero player counter between indices 4 and 10.
		if (!(forced |= !projector.pickupSpawned)) {
			int i;
			for (i = 10; i >= 4 && player.counters[i] == 0; i--)
				;
			if (i < 4)
				return;
		}
		instance.init(forced, dir);
	}

	public final void draw() {
		drawSprite(FantasyZone.sprites[14], bonus ? 0 : 20, 0, 19, 22, 0, toPixel(posX), toPixel(posY), 3);
		drawSprite(FantasyZone.sprites[14], 0 + 8 * stepTable[(animTimer / 6) % 4], 22, 8, 12, 0, toPixel(posX), 11 + toPixel(posY), 20);
	}

	public static void drawActive() {
		if (instance.active)
			instance.draw();
	}

	public static boolean touched() {
		return player.collidesWith(instance);
	}

	private void init(boolean bonus, int dir) {
		posX = toFixed(240) >> 1;
		posY = toFixed(-37);
		rawX = projector.wrap(posX);
		rawY = ScrollLayer.identityValue(posY);
		// Before tick 5, the pickup drops straight down.
		velX = (projector.tickCount < 5) ? 0 : GameObject.dxTable[dir] * toFixed(3);
		velY = launchVelY;
		halfWidth = toFixed(9);
		halfHeight = toFixed(9);
		updateBounds();
		inWorld = true;
		animTimer = 0;
		active = true;
		Pickup.bonus = bonus;
	}
}
