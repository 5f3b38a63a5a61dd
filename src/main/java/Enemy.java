/**
 * Runs the ten ground bases of a wave. spawnWave places them from spawnPoints and stats, using the
 * wave number's remainder mod 8 as the base type and the wave divided by 8 as a difficulty slot.
 * Each update, a live base that is near the screen steps its per-type cycle, which bobs, changes
 * sprite frames, and fires FormationEnemy and Shot spawns at fixed phases. A destroyed base stays
 * in the pool with done set and may fall to the ground. onHit lowers hit points, and at zero die
 * awards score and money. draw then switches to the wreck sprite.
 */
public final class Enemy extends GameObject {
	/**
	 * There are four ints per base type 0 to 6: hit points before the slot bonus, the popup
	 * counter, the half width and the half height.
	 */
	public static final int[] stats = new int[] { 16, 6, toFixed(15), toFixed(8), 32, 6, toFixed(15), toFixed(8), 40, 7, toFixed(26), toFixed(8), 40, 7, toFixed(22), toFixed(8), 48, 8, toFixed(15), toFixed(7), 48, 8, toFixed(14), toFixed(9), 60, 9, toFixed(14), toFixed(9) };
	/**
	 * Pixel x,y pairs, ten per base type, indexed by init as (type * 10 + pool index) * 2.
	 */
	public static final int[] spawnPoints = new int[] { 1808, 44, 1888, 120, 2016, 136, 320, 44, 384, 136, 832, 28, 1056, 54, 1144, 128, 1376, 46, 1576, 136, 1876, 120, 44, 160, 244, 128, 476, 168, 680, 144, 876, 120, 1044, 160, 1252, 120, 1476, 112, 1644, 96, 1876, 88, 44, 128, 244, 96, 476, 136, 680, 112, 876, 88, 1044, 128, 1252, 88, 1476, 80, 1644, 64, 64, 184, 320,
			184, 448, 184, 512, 184, 704, 184, 960, 184, 1152, 184, 1472, 184, 1536, 184, 1856, 184, 1816, 100, 1904, 36, 208, 108, 360, 100, 464, 60, 712, 124, 840, 44, 1152, 76, 1304, 124, 1528, 84, 1816, 136, 12, 48, 64, 152, 192, 96, 440, 160, 504, 40, 856, 100, 1152, 112, 1336, 80, 1600, 44, 1872, 68, 8, 72, 376, 28, 376, 108, 632, 88, 832, 100, 896, 60, 960,
			20, 1200, 44, 1520, 108 };
	/**
	 * While the base is alive, these two hold a sprite row or a bob step, set per type. Once
	 * destroyed, yOffset picks the wreck frame. For type 3, yOffset is a pixel shift of the upper
	 * layer.
	 */
	public int animFrame;
	public int yOffset;
	/**
	 * Rest height for types 0, 2 and 6, which spring around it. init puts it 8 units below the
	 * spawn height.
	 */
	public int homeY;
	public static Enemy[] pool = new Enemy[10];
	public int slot;

	static {
		for (int i = 9; i >= 0; i--)
			pool[i] = new Enemy();
	}

	public final void update() {
		// Type 8 returns at once, so it is never re-projected.
		if (type == 8)
			return;
		// Destroyed types 0, 2 and 6 fall with the velocity die gave them, flickering yOffset
		// between 0 and 1 every four ticks. At rawY 188 they stop on wreck frame 2. Other types
		// keep still.
		if (!active) {
			done = true;
			animTimer++;
			if ((type & 1) == 0 && type != 4 && rawY < toFixed(188)) {
				yOffset = (animTimer & 0x4) >> 2;
				rawX += velX;
				rawY += velY;
				if (rawY >= toFixed(188)) {
					rawY = toFixed(188);
					velX = 0;
					velY = 0;
					yOffset = 2;
				}
			}
		} else if (inRange(toFixed(-40), posX, toFixed(280))) {
			animTimer++;
			switch (type) {
			case 0:
				// The base accelerates toward homeY by toFixed(1)>>4 per tick with no damping, so
				// it keeps swinging about homeY.
				velY += (rawY <= homeY) ? (toFixed(1) >> 4) : -(toFixed(1) >> 4);
				rawY += velY;
				// The values 0,1,2,3 change every three ticks; mapping 3 to 1 gives the bob
				// 0,1,2,1.
				yOffset = (animTimer / 3) & 0x3;
				if (yOffset == 3)
					yOffset = 1;
				// Firing waits until tickCount reaches 50. In each 50-tick cycle, frame 1 starts
				// at phase 32 and the shot is fired at phase 41.
				if (projector.tickCount >= 50) {
					if (animTimer % 50 < 32) {
						animFrame = 0;
						break;
					}
					animFrame = 1;
					if (animTimer % 50 == 41) {
						FormationEnemy.spawn(0, 7, slot, rawX, rawY, 0);
						Shot.spawnAt(slot - 1, rawX, rawY);
					}
					break;
				}
				animFrame = 0;
				break;
			case 1:
				animFrame = (animTimer / 4) & 0x1;
				if (projector.tickCount >= 60) {
					if (animTimer % 60 < 40) {
						yOffset = 0;
						break;
					}
					yOffset = 1;
					if (animTimer % 60 == 40) {
						FormationEnemy.spawn(0, 1, slot, rawX, rawY - toFixed(4), 0);
						Shot.spawnAt(slot - 1, rawX, rawY);
					}
					if (animTimer % 60 == 51)
						FormationEnemy.spawn(0, 1, slot, rawX, rawY, 0);
				}
				break;
			case 2:
				velY += (rawY <= homeY) ? (toFixed(1) >> 4) : -(toFixed(1) >> 4);
				rawY += velY;
				yOffset = (animTimer / 3) & 0x3;
				if (yOffset == 3)
					yOffset = 1;
				if (projector.tickCount >= 60) {
					if (animTimer % 60 < 36) {
						animFrame = 0;
						break;
					}
					// Phases 36 to 39 and 56 to 59 show frame 1. Phases 40 to 55 show frame 2, and
					// shots are fired at 40 and 51.
					if (animTimer % 60 < 40 || animTimer % 60 >= 56) {
						animFrame = 1;
						break;
					}
					animFrame = 2;
					if (animTimer % 60 == 40) {
						FormationEnemy.spawn(0, 21, slot, rawX, rawY, 0);
						Shot.spawnAt(slot - 1, rawX, rawY);
					}
					if (animTimer % 60 == 51)
						FormationEnemy.spawn(0, 21, slot, rawX, rawY, 0);
				}
				break;
			case 3:
				animFrame = (animTimer / 3) & 0x3;
				if (projector.tickCount >= 60) {
					if (animTimer % 60 < 30) {
						yOffset = 0;
						break;
					}
					// Phases 30 to 37 give 0, -2 and so on down to -14. Phases 38 to 51 hold -16
					// while firing. Phases 52 to 59 climb back from -16 to -2.
					if (animTimer % 60 < 38) {
						yOffset = (30 - animTimer % 60) * 2;
						break;
					}
					if (animTimer % 60 < 52) {
						yOffset = -16;
						if (animTimer % 60 == 40) {
							FormationEnemy.spawn(0, 3, slot, rawX, rawY, 0);
							Shot.spawnAt(slot - 1, rawX, rawY);
						}
						if (animTimer % 60 == 50)
							FormationEnemy.spawn(0, 3, slot, rawX, rawY, 0);
						break;
					}
					yOffset = (animTimer % 60 - 60) * 2;
				}
				break;
			case 4:
				if (projector.tickCount >= 60) {
					if (animTimer % 60 < 30) {
						animFrame = 0;
						break;
					}
					if (animTimer % 60 < 32 || animTimer % 60 >= 58) {
						animFrame = 1;
						break;
					}
					animFrame = 2;
					if (animTimer % 60 == 40) {
						FormationEnemy.spawn(0, 25, slot, rawX, rawY, 0);
						Shot.spawnAt(slot - 1, rawX, rawY);
					}
					if (animTimer % 60 == 50)
						FormationEnemy.spawn(0, 25, slot, rawX, rawY, 0);
				}
				break;
			case 5:
				yOffset = (animTimer / 3) & 0x3;
				if (yOffset == 3)
					yOffset = 1;
				if (projector.tickCount >= 60) {
					if (animTimer % 60 < 30) {
						animFrame = 0;
						break;
					}
					animFrame = 1;
					if (animTimer % 60 == 40) {
						FormationEnemy.spawn(0, 14, slot, rawX, rawY, 0);
						Shot.spawnAt(slot - 1, rawX, rawY);
					}
					if (animTimer % 60 == 50)
						FormationEnemy.spawn(0, 14, slot, rawX, rawY, 0);
				}
				break;
			case 6:
				velY += (rawY <= homeY) ? (toFixed(1) >> 4) : -(toFixed(1) >> 4);
				rawY += velY;
				yOffset = animTimer & 0x1;
				// This case has no tickCount gate and uses a 120-tick cycle. pauseTimer flips
				// between 0 and 2 every two ticks. draw passes it to drawSprite and shifts x by 2.
				pauseTimer = ((animTimer & 0x2) == 0) ? 0 : 2;
				if (animTimer % 120 < 90) {
					animFrame = 0;
					break;
				}
				if (animTimer % 120 < 92 || animTimer % 120 >= 118) {
					animFrame = 1;
					break;
				}
				animFrame = 2;
				if (animTimer % 120 == 100) {
					FormationEnemy.spawn(0, 7, slot, rawX, rawY, 0);
					Shot.spawnAt(slot - 1, rawX, rawY);
				}
				if (animTimer % 120 == 110)
					FormationEnemy.spawn(0, 7, slot, rawX, rawY, 0);
				break;
			}
		}
		// This runs for destroyed and out-of-range bases as well, so their bounds follow
		// scrolling.
		posX = projector.offset(rawX);
		posY = ScrollLayer.identity(rawY);
		updateBounds();
	}

	public final void onHit(int damage) {
		// flags holds the remaining hit points. For example, a type 1 base in wave 17 starts with
		// 32 + 2 = 34.
		flags -= damage;
		if (flags <= 0)
			die();
	}

	// once as a stage starts or restarts: the live bases' timers begin again from 0
	public static void restartTimers() {
		for (int i = 9; i >= 0; i--) {
			if (pool[i].active) {
				pool[i].animTimer = 0;
				pool[i].update();
			}
		}
	}

	public static void spawnWave(int wave) {
		for (int i = 9; i >= 0; i--) {
			// Waves 7, 15 and so on have no bases: every slot becomes an inactive type 7, which
			// draw and the fall code both skip.
			if (wave % 8 == 7) {
				pool[i].type = 7;
				pool[i].active = false;
			} else {
				pool[i].init(wave, i);
			}
		}
	}

	private void die() {
		flags = 0;
		active = false;
		animTimer = 0;
		// Resetting animTimer restarts it for the fall in update.
		velX = toFixed(FantasyZone.random(5) - 2);
		velY = toFixed(4);
		player.addScore(index);
		EffectPool.spawn(0, rawX, rawY);
		// counter itself shrinks by one per 256 ticks of tickCount, with a floor of 1 for the
		// popup. For example, 6 at tickCount 512 becomes 4, which ScorePopup turns into values[3]
		// = 200.
		counter -= projector.tickCount >> 8;
		ScorePopup.spawn((counter >= 1) ? counter : 1, rawX, rawY, toFixed(3), 0);
	}

	public final void draw() {
		switch (type) {
		case 0:
			if (done) {
				drawSprite(ScrollLayer.tileImages[0], 0, 75 + 28 * yOffset, 48, 28, 0, toPixel(posX), toPixel(posY), 3);
			} else {
				drawSprite(ScrollLayer.tileImages[0], 0, 19 * yOffset, 48, 19, 0, toPixel(posX), toPixel(posY), 33);
				drawSprite(ScrollLayer.tileImages[0], 0, 57 + 9 * animFrame, 48, 9, 0, toPixel(posX), toPixel(posY) - 1, 17);
			}
			break;
		case 1:
			if (done) {
				drawSprite(ScrollLayer.tileImages[0], 0, 48, 48, 16, 0, toPixel(posX), toPixel(posY) + 2, 3);
			} else {
				drawSprite(ScrollLayer.tileImages[0], 0, 32 + 8 * yOffset, 48, 8, 0, toPixel(posX), toPixel(posY) - 12, 3);
				drawSprite(ScrollLayer.tileImages[0], 0, 16 * animFrame, 48, 16, 0, toPixel(posX), toPixel(posY), 3);
			}
			break;
		case 2:
			if (done) {
				drawSprite(ScrollLayer.tileImages[0], 0, 99 + 28 * yOffset, 58, 27, 0, toPixel(posX), toPixel(posY), 3);
			} else {
				drawSprite(ScrollLayer.tileImages[0], 0, 16 * yOffset, 58, 16, 0, toPixel(posX), toPixel(posY), 33);
				drawSprite(ScrollLayer.tileImages[0], 0, 48, 58, 10, 0, toPixel(posX), toPixel(posY), 17);
				drawSprite(ScrollLayer.tileImages[0], 0, 58 + 14 * animFrame, 58, 14, 0, toPixel(posX), toPixel(posY) + 9, 17);
			}
			break;
		case 3:
			if (done) {
				drawSprite(ScrollLayer.tileImages[0], 0, 144, 54, 18, 0, toPixel(posX), toPixel(posY) + 2, 3);
			} else {
				drawSprite(ScrollLayer.tileImages[0], 0, 72 + 18 * animFrame, 54, 18, 0, toPixel(posX), toPixel(posY) - 8 - yOffset, 33);
				drawSprite(ScrollLayer.tileImages[0], 0, 18 * animFrame, 54, 18, 0, toPixel(posX), toPixel(posY) - 8, 17);
			}
			break;
		case 4:
			if (done) {
				drawSprite(ScrollLayer.tileImages[0], 0, 57, 32, 31, 0, toPixel(posX), toPixel(posY) + 3, 3);
			} else {
				drawSprite(ScrollLayer.tileImages[0], 0, 0, 32, 18, 0, toPixel(posX), toPixel(posY) - 3, 3);
				drawSprite(ScrollLayer.tileImages[0], 0, 18 + 13 * animFrame, 32, 13, 0, toPixel(posX), toPixel(posY) + 11, 3);
			}
			break;
		case 5:
			if (done) {
				drawSprite(ScrollLayer.tileImages[0], 0, 100, 50, 32, 0, toPixel(posX), toPixel(posY), 3);
			} else {
				drawSprite(ScrollLayer.tileImages[0], 0, 28 * yOffset, 50, 28, 0, toPixel(posX), toPixel(posY), 3);
				drawSprite(ScrollLayer.tileImages[0], 0, 84 + 8 * animFrame, 50, 7, 0, toPixel(posX), toPixel(posY) + 12, 3);
			}
			break;
		case 6:
			if (done) {
				drawSprite(ScrollLayer.tileImages[0], 0, 68 + 36 * yOffset, 36, 36, 0, toPixel(posX), toPixel(posY) - 10, 3);
			} else {
				drawSprite(ScrollLayer.tileImages[0], 0, 22 * yOffset, 36, 22, (pauseTimer == 0) ? 0 : 2, (pauseTimer == 0) ? toPixel(posX) : (toPixel(posX) - 2), toPixel(posY) - 6, 3);
				drawSprite(ScrollLayer.tileImages[0], 0, 44 + 8 * animFrame, 36, 8, 0, toPixel(posX), toPixel(posY) + 7, 3);
				drawSprite(ScrollLayer.tileImages[0], 14, 12, 8, 8, 0, toPixel(posX), toPixel(posY) - 1, 3);
			}
			break;
		}
	}

	private void init(int action, int index) {
		// For wave 17, slot is 2 and the type is 1. Pool index 3 reads pair entries 26 and 27, so
		// the base spawns at (476, 168).
		this.slot = action / 8;
		if (slot > 12)
			slot = 12;
		action %= 8;
		this.rawX = toFixed(spawnPoints[(action * 10 + index) * 2 + 0]);
		this.rawY = toFixed(spawnPoints[(action * 10 + index) * 2 + 1]);
		this.velX = 0;
		this.velY = 0;
		this.posX = projector.offset(rawX);
		this.posY = ScrollLayer.identity(rawY);
		this.pauseTimer = 0;
		this.flags = stats[4 * action + 0] + slot;
		this.counter = stats[4 * action + 1];
		this.inWorld = true;
		this.done = false;
		this.active = true;
		this.halfWidth = stats[4 * action + 2];
		this.halfHeight = stats[4 * action + 3];
		// This is the score handed to addScore on death.
		this.index = 1000;
		this.type = action;
		this.animTimer = 0;
		this.homeY = this.rawY + toFixed(8);
		this.yOffset = 0;
		this.animFrame = 0;
	}
}
