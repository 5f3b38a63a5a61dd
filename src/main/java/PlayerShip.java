/*
 * Runs the player ship each frame. move(keys) tests bit masks in the key state and moves the ship
 * either in world coordinates that wrap, or in screen coordinates, where in trail mode it steps
 * pixel by pixel against Actor.solid. It then stores this frame's screen displacement in velX and
 * velY, picks animation frames and refreshes the bounds. While the projector is not ready it fires
 * the shot kind in weapons[1] through Bullet.trySpawn and drops the bomb kind in weapons[2]
 * through Bomb.trySpawn, spending counters that addCounter clamps at zero. setLives must run
 * before respawn, which copies hitsPerLife into flags for countdownDone to count down.
 */
import javax.microedition.lcdui.Image;

/**
 * The player's ship: movement, weapons, counters and drawing.
 */
public final class PlayerShip extends GameObject {

    // ═══════════════════════════════════════════════════════════════
    //  CONSTANTS
    // ═══════════════════════════════════════════════════════════════

    // thrust animation frames, one row per speed level
    public static final int[][] flyFrames = {
        {5, 6, 7, 6},
        {8, 9, 10, 9},
        {11, 12, 13},
        {14, 15, 16},
        {17, 18}
    };
    /**
     * Rows used for the grounded animation, stepped at half the rate of moveCount.
     */
    public static final int[] dashCycle = {1, 2, 3, 2};
    /**
     * Movement step per call, indexed by weapons[0]. In trail mode toPixel of this step is the
     * number of one-pixel moves made.
     */
    public static final int[] speedSteps = new int[]{
        GameObject.toFixed(6), GameObject.toFixed(8), GameObject.toFixed(12), GameObject.toFixed(15), GameObject.toFixed(22)
    };
    public static final int[] lookupIds = new int[]{
        1, 2, 3, 4, 6, 7, 8, 10, 11, 12, 13
    };

    // counter slot per weapon, indexed by weapon kind
    public static final int[][] counterSlots = {
        {-1, 0, 1, 2, 3},
        {-1, 4, 5, 6},
        {-1, 7, 8, 9, 10},
    };

    // ═══════════════════════════════════════════════════════════════
    //  SPRITE IMAGES
    // ═══════════════════════════════════════════════════════════════

    public static Image[] sprites;

    // ═══════════════════════════════════════════════════════════════
    //  INSTANCE STATE
    // ═══════════════════════════════════════════════════════════════

    public int[] counters;
    /**
     * weapons[0] is the speed level that indexes speedSteps and flyFrames, weapons[1] the shot
     * kind read by fireWeapon, and weapons[2] the bomb kind passed to Bomb.trySpawn.
     */
    public int[] weapons;
    public int tick;
    /**
     * Set to 2 by setLives and decremented by respawn when a life is lost.
     */
    public int respawns;
    /**
     * Copied into flags at each respawn, then counted down by countdownDone.
     */
    public int hitsPerLife;

    /**
     * Set by the vertical clamp when the ship reaches the floor. It selects between the grounded
     * and flying animations.
     */
    public boolean grounded;
    public int spriteRow;
    public int frame;
    public int moveCount;
    public boolean moving;
    public boolean exitOpen;
    /**
     * Calls left while the ship is inactive after a hit; draw also reads it to blink the ship.
     */
    public int cooldown;

    public PlayerShip() {
        // Twelve slots cover indexes 0 to 10, the slots used by counterSlots.
        counters = new int[12];
        weapons = new int[3];
    }

    // ═══════════════════════════════════════════════════════════════
    //  UPDATE
    // ═══════════════════════════════════════════════════════════════

    public final void update() {
    }

    // ═══════════════════════════════════════════════════════════════
    //  MOVE (input handling, velocity, coordinate sync)
    // ═══════════════════════════════════════════════════════════════

    public final void move(int keys) {
        // velX and velY first hold the previous world position; further down they become this
        // call's screen displacement.
        if (inWorld) {
            velX = rawX;
            velY = rawY;
            moving = false;

            // move up
            if ((keys & 0x1004) != 0) {
                rawY -= speedSteps[weapons[0]];
            } // move down
            else if ((keys & 0x8100) != 0) {
                rawY += speedSteps[weapons[0]];
            }

            // move left
            if ((keys & 0x2010) != 0) {
                moving = true;
                // Adding the full span before the modulo keeps the dividend non-negative, because
                // Java's % keeps the dividend's sign. rawX toFixed(2) minus a step of toFixed(6)
                // gives toFixed(2044) instead of a negative value.
                rawX = (GameObject.toFixed(2048) + rawX - speedSteps[weapons[0]]) % GameObject.toFixed(2048);
                pauseTimer = 2;
                moveCount++;
                tick++;
            } // move right
            else if ((keys & 0x4040) != 0) {
                moving = true;
                rawX = (rawX + speedSteps[weapons[0]]) % GameObject.toFixed(2048);
                pauseTimer = 0;
                moveCount++;
                tick++;
            } else if (!grounded) {
                // With no horizontal input while airborne, the ship keeps drifting toFixed(2) per
                // call in its facing direction; on the floor it stays put.
                rawX = (GameObject.toFixed(2048) + rawX + GameObject.dxTable[pauseTimer] * GameObject.toFixed(2)) % GameObject.toFixed(2048);
            }
            // ground/ceiling clamping
            if (rawY >= GameObject.toFixed(180)) {
                rawY = GameObject.toFixed(180);
                grounded = true;
            } else {
                grounded = false;
                if (rawY <= GameObject.toFixed(6)) {
                    rawY = GameObject.toFixed(6);
                }
            }
            // sync world↔screen coordinates
            GameObject.projector.move(this, false);
            posX = GameObject.projector.offset(rawX);
            posY = ScrollLayer.identity(rawY);
            // Screen displacement: the new screen x minus the projection of the saved world x.
            velX = posX - GameObject.projector.offset(velX);
            velY = posY - ScrollLayer.identity(velY);
        } else {
            velX = posX;
            velY = posY;

            // screen-space movement
            GameObject.projector.move(this, true);
            if (GameObject.projector.trailMode) {
                if (posY > GameObject.toFixed(240)) {
                    posY = GameObject.toFixed(240);
                }
                // step one pixel at a time against the solid tile map
                for (int step = toPixel(speedSteps[weapons[0]]) - 1; step >= 0; step--) {
                    // move up
                    if ((keys & 0x1004) != 0) {
                        posY -= GameObject.toFixed(1);
                        // Tile index is pixel row / 8 times 31 columns plus pixel column / 8.
                        // Pixel y 40 and x 100 give 5 × 31 + 12 = 167.
                        if (Actor.solid[toPixel(posY) / 8 * 31 + toPixel(posX) / 8]) {
                            posY += GameObject.toFixed(1);
                        }
                    } // move down
                    else if ((keys & 0x8100) != 0) {
                        posY += GameObject.toFixed(1);
                        // Moving down tests posY plus 7 pixels, the ship's lower edge rather than
                        // its top.
                        if (Actor.solid[toPixel(posY + GameObject.toFixed(7)) / 8 * 31 + toPixel(posX) / 8]) {
                            posY -= GameObject.toFixed(1);
                        }
                    }
                    // move left
                    if ((keys & 0x2010) != 0) {
                        posX -= GameObject.toFixed(1);
                        pauseTimer = 2;
                        if (Actor.solid[toPixel(posY) / 8 * 31 + toPixel(posX) / 8]) {
                            posX += GameObject.toFixed(1);
                        }
                    } // move right
                    else if ((keys & 0x4040) != 0) {
                        posX += GameObject.toFixed(1);
                        pauseTimer = 0;
                        // Moving right tests posX plus 7 pixels, the ship's right edge.
                        if (Actor.solid[toPixel(posY) / 8 * 31 + toPixel(posX + GameObject.toFixed(7)) / 8]) {
                            posX -= GameObject.toFixed(1);
                        }
                    }
                }
                // Below 200 with a non-solid tile directly above, the ship is pulled back to 200.
                if (posY > GameObject.toFixed(200) && !Actor.solid[(toPixel(posY) / 8 - 1) * 31 + toPixel(posX) / 8]) {
                    posY = GameObject.toFixed(200);
                }
                if (posY > GameObject.toFixed(194)) {
                    posY = GameObject.toFixed(2006);
                }
                // Trail mode clamps only the right side, at 228.
                if (posX >= GameObject.toFixed(228)) {
                    posX = GameObject.toFixed(228);
                }
            } else {
                // move up
                if ((keys & 0x1004) != 0) {
                    posY -= speedSteps[weapons[0]];
                } // move down
                else if ((keys & 0x8100) != 0) {
                    posY += speedSteps[weapons[0]];
                }
                // move left
                if ((keys & 0x2010) != 0) {
                    posX -= speedSteps[weapons[0]];
                    pauseTimer = 2;
                } // move right
                else if ((keys & 0x4040) != 0) {
                    posX += speedSteps[weapons[0]];
                    pauseTimer = 0;
                }
            }
            // keep facing right while the elapsed counter is low
            if (GameObject.projector.tickCount < 5) {
                pauseTimer = 0;
            }
            moveCount++;
            tick++;
            // bound clamping per mode
            if (GameObject.projector.trailMode) {
                grounded = false;
            } else {
                // Plain screen mode clamps x to 20..220 and y to 6..180, setting grounded at the
                // floor.
                if (posX >= GameObject.toFixed(220)) {
                    posX = GameObject.toFixed(220);
                }
                if (posX <= GameObject.toFixed(20)) {
                    posX = GameObject.toFixed(20);
                }
                if (posY >= GameObject.toFixed(180)) {
                    posY = GameObject.toFixed(180);
                    grounded = true;
                } else {
                    grounded = false;
                    if (posY <= GameObject.toFixed(6)) {
                        posY = GameObject.toFixed(6);
                    }
                }
            }
            // sync world↔screen coordinates
            rawX = GameObject.projector.wrap(posX);
            rawY = ScrollLayer.identityValue(posY);
            velX = posX - velX;
            velY = posY - velY;
        }
        // A second increment: in world mode a frame with horizontal input advances tick by two.
        tick++;
        if (grounded) {
            // Masking the sign bit keeps the index non-negative after the counter overflows.
            // moveCount 5 gives (5 >> 1) % 4 = 2, which selects row 3.
            spriteRow = dashCycle[((moveCount & 0x7fffffff) >> 1) % dashCycle.length];
            frame = weapons[0];
        } else {
            spriteRow = 0;
            // Row lengths differ (4, 4, 3, 3, 2), so the modulo uses the selected row's own
            // length.
            frame = flyFrames[weapons[0]][((tick & 0x7fffffff) >> 1) % flyFrames[weapons[0]].length];
        }
        updateBounds();

        // Weapons act only while projector.ready is false. The shot weapon is handled on every
        // call, and bombs only while a key in the 0x10c20 mask is held.
        if (!GameObject.projector.ready) {
            fireWeapon();
            if ((keys & 0x10c20) != 0) {
                dropBomb();
            }
        }

        // cooldown and activation
        if (!active) {
            // While inactive, cooldown counts down, and the ship becomes active on the call that
            // brings it to zero; starting from 24 that is 24 calls later.
            active = --cooldown == 0;
        }
    }

    // ═══════════════════════════════════════════════════════════════
    //  DRIFT (no input)
    // ═══════════════════════════════════════════════════════════════

    public final void drift() {
        // Advances the ship and the projector position by the same step toFixed(14) / 3, plus a
        // smaller vertical slide. tick advances by two, so the thrust animates at double rate.
        rawX += GameObject.toFixed(14) / 3;
        rawY += GameObject.toFixed(4) / 3;
        GameObject.projector.position += GameObject.toFixed(14) / 3;
        posX = GameObject.projector.offset(rawX);
        posY = ScrollLayer.identity(rawY);
        tick += 2;
        frame = flyFrames[weapons[0]][((tick & 0x7fffffff) >> 1) % flyFrames[weapons[0]].length];
        updateBounds();
    }

    // ═══════════════════════════════════════════════════════════════
    //  COUNTERS
    // ═══════════════════════════════════════════════════════════════

    public final int addCounter(int slot, int point) {
        FantasyZone.hudDirty = true;
        counters[slot] += point;
        // When a counter reaches zero, slots that inRange places within 4 to 6 reset weapons[1]
        // and spawn a pickup if the bomb kind is 0 or 1. Any other slot resets weapons[2] and
        // spawns a pickup if weapons[1] is 0.
        if (counters[slot] <= 0) {
            counters[slot] = 0;
            if (GameObject.inRange(4, slot, 6)) {
                weapons[1] = 0;
                if (weapons[2] == 0 || weapons[2] == 1) {
                    Pickup.spawn(false, GameObject.player.pauseTimer);
                }
            } else {
                weapons[2] = 0;
                if (weapons[1] == 0) {
                    Pickup.spawn(false, GameObject.player.pauseTimer);
                }
            }
        }
        // Returns the value after clamping.
        return counters[slot];
    }

    public final int addMoney(int point) {
        FantasyZone.statusDirty = true;
        // Money is kept in counter and capped at 999999999; statusDirty is set so the display
        // refreshes.
        counter += point;
        if (counter > 999999999) {
            counter = 999999999;
        }
        return counter;
    }

    public final int addScore(int point) {
        FantasyZone.panelDirty = true;
        // Score is kept in index and capped at 999999999, with panelDirty set.
        index += point;
        if (index > 999999999) {
            index = 999999999;
        }
        return index;
    }

    // ═══════════════════════════════════════════════════════════════
    //  FIRE WEAPONS
    // ═══════════════════════════════════════════════════════════════

    private void dropBomb() {
        // A counter is charged only when Bomb.trySpawn accepts the drop and only for bomb kinds 2
        // to 4. Kind 3, for example, costs one from counterSlots[2][3], slot 9.
        if (Bomb.trySpawn(weapons[2], rawX, rawY, pauseTimer)) {
            if (GameObject.inRange(2, weapons[2], 4)) {
                addCounter(counterSlots[2][weapons[2]], -1);
            }
        }
    }

    private void fireWeapon() {
        switch (weapons[1]) {
            case 0: {
                // Kind 0 spawns two bullets, indexes 0 and 1, on every third tick and charges no
                // counter.
                if (GameObject.projector.tickCount % 3 == 0) {
                    Bullet.trySpawn(0, rawX, rawY, pauseTimer, 0);
                    Bullet.trySpawn(0, rawX, rawY, pauseTimer, 1);
                }
                break;
            }
            case 1: {
                // The beam spawns on every call and drains counters[4] by one per call, which also
                // thins it through initBullet.
                Bullet.trySpawn(1, rawX, rawY, pauseTimer, 0);
                addCounter(counterSlots[1][1], -1);
                break;
            }
            case 2: {
                if (GameObject.projector.tickCount % 3 == 0) {
                    Bullet.trySpawn(2, rawX, rawY, pauseTimer, 0);
                }
                // Spawns only on every third tick but charges the counter on every call.
                addCounter(counterSlots[1][2], -1);
                break;
            }
            case 3: {
                if (GameObject.projector.tickCount % 3 == 0) {
                    // Spawns seven bullets, spread indexes 6 down to 0.
                    for (int spread = 6; spread >= 0; spread--) {
                        Bullet.trySpawn(3, rawX, rawY, pauseTimer, spread);
                    }
                }
                addCounter(counterSlots[1][3], -1);
            }
        }
    }

    // ═══════════════════════════════════════════════════════════════
    //  STATE MANAGEMENT
    // ═══════════════════════════════════════════════════════════════

    public final boolean countdownDone() {
        // flags holds the hits left, and reaching zero returns true. Otherwise trail mode resets
        // the level, and any other mode starts a 24-call inactive cooldown.
        if (--flags == 0) {
            return true;
        }
        if (GameObject.projector.trailMode) {
            Actor.resetLevel(true);
        } else {
            cooldown = 24;
            active = false;
        }
        return false;
    }

    // ═══════════════════════════════════════════════════════════════
    //  PLACE + DRAW
    // ═══════════════════════════════════════════════════════════════

    public final void placeAndDraw(int x, int y) {
        // setPosition builds posX as x << 12 and posY as toFixed(y) before drawing.
        setPosition(x, y);
        draw();
    }

    public final void draw() {
        // Hidden while bit 1 of cooldown is set, so counting down from 24 the ship shows for 24
        // and 21 to 20, and hides for 23 to 22.
        if ((cooldown & 2) != 0) {
            return;
        }
        int adjust = pauseTimer == 0 ? 0 : 2;
        int px = toPixel(posX);
        int py = toPixel(posY);
        // The body comes from sprites[0] at row spriteRow. The thrust strip comes from sprites[1]
        // at row frame, 10 pixels per row, placed 15 pixels behind the ship according to its
        // facing.
        drawSprite(sprites[0], 0, spriteRow * 16, 17, 16, adjust, 0 + px, 2 + py, 3);
        drawSprite(sprites[1], 0, 10 * frame, 27, 10, adjust, (-15) * GameObject.dxTable[pauseTimer] + px, 1 + py, 3);
    }

    // ═══════════════════════════════════════════════════════════════
    //  RESET
    // ═══════════════════════════════════════════════════════════════

    public final void setLives(int lives) {
        // Debug mode gives 20 hits per life and starting money of 10000000; both paths start with
        // 2 respawns.
        if (FantasyZone.debugMode) {
            this.hitsPerLife = 20;
            respawns = 2;
            counter = 10000000;
        } else {
            this.hitsPerLife = lives;
            respawns = 2;
            counter = 0;
        }
    }

    /**
     * Must follow setLives, because flags is copied from hitsPerLife.
     */
    public final void respawn(boolean fullReset, boolean lifeLost) {
        if (lifeLost) {
            respawns--;
        }
        grounded = false;
        moving = false;
        active = true;
        flags = hitsPerLife;
        cooldown = 0;
        rawX = 0;
        // A full reset starts at rawY -4, otherwise at 96; x is always 0, facing 0.
        rawY = fullReset ? GameObject.toFixed(-4) : GameObject.toFixed(96);
        pauseTimer = 0;
        inWorld = true;
        // Counters and weapons are cleared only on a full reset or a lost life; otherwise they
        // carry over.
        if (fullReset || lifeLost) {
            for (int slot = counters.length - 1; slot >= 0; slot--) {
                counters[slot] = 0;
            }
            weapons[1] = 0;
            weapons[2] = 0;
            weapons[0] = 0;
        }
        halfWidth = GameObject.toFixed(8);
        halfHeight = GameObject.toFixed(5);
        // The projector acts on the reset ship before its screen coordinates are projected,
        // matching the order in move.
        GameObject.projector.move(this, false);
        posX = GameObject.projector.offset(rawX);
        posY = ScrollLayer.identity(rawY);
        updateBounds();
    }

    private void setPosition(int x, int y) {
        posX = x << 12;
        posY = GameObject.toFixed(y);
    }
}
