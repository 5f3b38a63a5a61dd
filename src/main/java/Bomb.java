/**
 * Pool of the player's secondary shots (two slots), behaviour chosen by type.
 */
public final class Bomb extends GameObject {

    // ═══════════════════════════════════════════════════════════════
    //  CONSTANTS
    // ═══════════════════════════════════════════════════════════════

    // per type: half width, half height, hit value
    public static int[] stats = new int[]{
        GameObject.toFixed(1), GameObject.toFixed(1), 6, // type 0
        GameObject.toFixed(1), GameObject.toFixed(1), 6, // type 1
        GameObject.toFixed(240), GameObject.toFixed(0), 0, // type 2
        GameObject.toFixed(240) >> 1, GameObject.toFixed(200), 2, // type 3
        GameObject.toFixed(12), GameObject.toFixed(8), 255, // type 4
        GameObject.toFixed(0), GameObject.toFixed(0), 0, // type 5
        GameObject.toFixed(0), GameObject.toFixed(0), 0, // type 6
        GameObject.toFixed(20), GameObject.toFixed(8), 255 // type 7
    };

    // ═══════════════════════════════════════════════════════════════
    //  POOL
    // ═══════════════════════════════════════════════════════════════

    public static Bomb[] instances = new Bomb[2];

    // ═══════════════════════════════════════════════════════════════
    //  INSTANCE STATE
    // ═══════════════════════════════════════════════════════════════

    public int damage;
    /**
     * Number of occupied slots. spawn raises it, update lowers it on the call after done is set,
     * and trySpawn admits each type by comparing against it.
     */
    public static int activeCount;

    // ═══════════════════════════════════════════════════════════════
    //  INIT / RESET
    // ═══════════════════════════════════════════════════════════════

    static {
        // Both slots exist from class load, so every loop over the pool can dereference each entry
        // without a null check.
        for (int i = 1; i >= 0; i--) {
            instances[i] = new Bomb();
        }
    }

    // ═══════════════════════════════════════════════════════════════
    //  UPDATE (dispatch by type)
    // ═══════════════════════════════════════════════════════════════

    public final void update() {
        // A bomb that set done on the previous call is released only here, so in the frame it
        // finished it still moved, drew and could hit; for type 3 that is its single flash frame.
        if (done) {
            activeCount--;
            active = false;
            return;
        }
        switch (type) {
            case 0:
            case 1: {
                // fall until the ground is reached
                velY += GameObject.toFixed(6) >> 2;
                // The ground test runs before this call's velocity is applied, so a bomb may go
                // past 192 by one step and be pulled back on the next call; it then stops,
                // finishes and leaves effect 3 at the landing point.
                if (rawY >= GameObject.toFixed(192)) {
                    rawY = GameObject.toFixed(192);
                    velX = 0;
                    velY = 0;
                    done = true;
                    EffectPool.spawn(3, rawX, rawY);
                    break;
                }
                break;
            }
            case 2: {
                // fall until the ground or an enemy is reached, then roll sideways as type 7
                velY += GameObject.toFixed(6) >> 2;
                // Falling goes on only while the bomb is above 180 and snapToTarget finds no
                // overlapping enemy. Either event falls through to the change into a roller, and
                // snapToTarget has already moved rawY to the enemy's height.
                if (rawY < GameObject.toFixed(180) && !snapToTarget()) {
                    break;
                }
                type = 7;
                if (rawY >= GameObject.toFixed(180)) {
                    rawY = GameObject.toFixed(180);
                }
                // The roll direction comes from pauseTimer, which spawn set to the pair index 0 or
                // 2 rather than to the player's facing, so the two bombs of one drop roll apart at
                // toFixed(24) times the table entry.
                velX = GameObject.toFixed(24) * GameObject.dxTable[pauseTimer];
                velY = 0;
                // Size and hit value are read from the type 7 row (7 × 3 = 21), matching the new
                // type.
                halfWidth = stats[21];
                halfHeight = stats[22];
                damage = stats[23];
                break;
            }
            case 3: {
                // lasts a single frame
                done = true;
                break;
            }
            case 4: {
                // done once below the play area
                done = posY > GameObject.toFixed(200);
                break;
            }
            case 5: {
                // switch to type 6 after a hit
                type = 6;
                velX = 0;
                velY = 0;
                // Indexes 15 to 17 form the type 5 row, which is all zeros.
                halfWidth = stats[15];
                halfHeight = stats[16];
                damage = stats[17];
                done = true;
                break;
            }
            case 7: {
                // done once off screen
                done = posX < GameObject.toFixed(-40) || posX > GameObject.toFixed(280);
                break;
            }
        }
        // apply velocity
        if (inWorld) {
            rawX += velX;
            rawY += velY;
            posX = GameObject.projector.offset(rawX);
            posY = ScrollLayer.identity(rawY);
        } else {
            posX += velX;
            posY += velY;
            rawX = GameObject.projector.wrap(posX);
            rawY = ScrollLayer.identityValue(posY);
        }
        // The box is stretched back along this call's motion so it covers the whole path since the
        // last position: with posX 100, halfWidth 3 and velX 30 it spans 67 to 103 rather than 97
        // to 103.
        if (velX >= 0) {
            left = posX - halfWidth - velX;
            right = posX + halfWidth;
        } else {
            left = posX - halfWidth;
            right = posX + halfWidth - velX;
        }
        if (velY >= 0) {
            top = posY - halfHeight - velY;
            bottom = posY + halfHeight;
        } else {
            top = posY - halfHeight;
            bottom = posY + halfHeight - velY;
        }
    }

    public static void updateAll() {
        for (int i = 1; i >= 0; i--) {
            if (!instances[i].active) {
                continue;
            }
            instances[i].update();
        }
    }

    /**
     * Only the active flags and the count are cleared; spawn rewrites every other field when a
     * slot is reused.
     */
    public static void resetAll() {
        for (int i = 1; i >= 0; i--) {
            instances[i].active = false;
        }
        activeCount = 0;
    }

    /**
     * Admission by type: type 1 needs fewer than two active bombs, type 2 needs none active, and
     * any other type needs none. With one bomb active a type 1 drop is accepted, while types 0 and
     * 2 are refused.
     */
    public static boolean trySpawn(int type_, int rawX_, int rawY_, int moveDir) {
        int index = 0;
        if (type_ == 1) {
            if (activeCount >= 2) {
                return false;
            }
        } else if (type_ == 2) {
            if (2 - activeCount < 2) {
                return false;
            }
        } else if (activeCount >= 1) {
            return false;
        }
        // type 2 fills both slots, the second one facing the other way
        for (int i = 1; i >= 0; i--) {
            if (!instances[i].active) {
                instances[i].spawn(type_, rawX_, rawY_, moveDir, index);
                if (type_ != 2 || index == 2) {
                    return true;
                }
                index = 2;
            }
        }
        return true;
    }

    public final void draw() {
        // Facing 0 draws unflipped; any other facing passes 2 as the flip value.
        int drawFlip = pauseTimer == 0 ? 0 : 2;
        if (type == 0 || type == 1 || type == 2) {
            drawSprite(FantasyZone.sprites[18], 16, 32, 8, 8, drawFlip, toPixel(posX), toPixel(posY), 3);
        }
        if (type == 3) {
            FantasyZone.graphics.setColor(0xFFFFFF);
            FantasyZone.graphics.fillRect(0, 0, 240, 200);
        }
        if (type == 4) {
            drawSprite(FantasyZone.sprites[18], 56, 32, 24, 16, drawFlip, toPixel(posX), toPixel(posY), 3);
        }
        if (type == 5) {
            drawSprite(FantasyZone.sprites[18], 64, 72, 32, 32, 0, toPixel(posX), toPixel(posY), 3);
        }
        if (type == 6) {
            drawSprite(FantasyZone.sprites[18], 56, 48, 24, 24, 0, toPixel(posX), toPixel(posY), 3);
        }
        if (type == 7) {
            // The source row alternates between two 16-pixel frames on odd and even frame counts.
            drawSprite(FantasyZone.sprites[18], 64, 104 + 16 * (FantasyZone.frameCounter & 1), 40, 16, drawFlip, toPixel(posX), toPixel(posY), 3);
        }
    }

    public static void drawAll() {
        for (int i = 1; i >= 0; i--) {
            if (!instances[i].active) {
                continue;
            }
            instances[i].draw();
        }
    }

    /**
     * Scans the enemy pool from the end and skips any enemy that has neither horizontal edge
     * inside 0 to 240 per inRange. The first overlapping enemy wins, and its rawY is copied so the
     * bomb settles at that enemy's height.
     */
    private boolean snapToTarget() {
        for (int i = Enemy.pool.length - 1; i >= 0; i--) {
            if (!inRange(toFixed(0), Enemy.pool[i].left, toFixed(240)) && !inRange(toFixed(0), Enemy.pool[i].right, toFixed(240))) {
                continue;
            }
            if (collidesWith(Enemy.pool[i])) {
                rawY = Enemy.pool[i].rawY;
                return true;
            }
        }
        return false;
    }

    /**
     * Applies bomb hits to the shared list of active objects, count entries long. Type 2 is passed
     * over here because it reacts to enemies only through snapToTarget. Always returns false.
     */
    public static boolean assignTargets() {
        Bomb obj;
        for (int i = 1; i >= 0; i--) {
            obj = instances[i];
            if (!obj.active) {
                continue;
            }
            if (obj.type != 2) {
                GameObject target;
                int direction;
                // Uses the table entry for facing 0 when moving right or standing still, and
                // facing 2 otherwise. Multiplying positions by it lets one comparison find the
                // nearest object ahead in either direction.
                direction = dxTable[instances[i].velX >= 0 ? 0 : 2];
                target = null;
                // these types hit everything they overlap
                if (obj.type == 3 || obj.type == 4 || obj.type == 7) {
                    for (int idx = count - 1; idx >= 0; idx--) {
                        if (!obj.collidesWith(activeObjects[idx])) {
                            continue;
                        }
                        activeObjects[idx].onHit(obj.damage);
                    }
                    continue;
                }
                // the others hit only the nearest object in their direction
                for (int idx = GameObject.count - 1; idx >= 0; idx--) {
                    if (!obj.collidesWith(GameObject.activeObjects[idx])) {
                        continue;
                    }
                    // Keeps the object with the smallest posX times direction, and because of >= a
                    // tie goes to the one met later, at the lower index. Moving right past objects
                    // at 50 and 80, the one at 50 is hit.
                    if (target == null || target.posX * direction >= GameObject.activeObjects[idx].posX * direction) {
                        target = GameObject.activeObjects[idx];
                    }
                }
                if (target != null) {
                    target.onHit(obj.damage);
                    if ((obj.type != 0 && obj.type != 1)) {
                        continue;
                    }
                    // A hit turns a falling bomb into type 5; its next update turns it into type 6
                    // and finishes it. Bombs of types 5 and 6 keep their type after a hit.
                    obj.type = 5;
                }
            }
        }
        return false;
    }

    // ═══════════════════════════════════════════════════════════════
    //  SPAWN
    // ═══════════════════════════════════════════════════════════════

    private boolean spawn(int type_, int rawX_, int rawY_, int moveDir, int pairFacing) {
        activeCount++;
        rawX = rawX_;
        rawY = rawY_;
        velX = 0;
        velY = 0;
        // pauseTimer stores the facing here; for type 2 it is overwritten below with the pair
        // index.
        pauseTimer = moveDir;
        inWorld = FantasyZone.player.inWorld;
        done = false;
        active = true;
        // Reads row type_ × 3 of stats; type 4, for example, reads indexes 12, 13 and 14.
        halfWidth = stats[type_ * 3 + 0];
        halfHeight = stats[type_ * 3 + 1];
        type = type_;
        damage = stats[type_ * 3 + 2];

        switch (type_) {
            case 0:
            case 1: {
                velY = 0;
                // The horizontal speed is toFixed(4) in the facing direction plus the player's
                // velX, which move sets to the ship's screen displacement this frame. On projector
                // stage 7 a further toFixed(4) is added whatever the facing.
                velX = GameObject.dxTable[moveDir] * GameObject.toFixed(4) + GameObject.player.velX + (GameObject.projector.stage == 7 ? GameObject.toFixed(4) : 0);
                break;
            }
            case 2: {
                velY = 0;
                velX = GameObject.dxTable[moveDir] * GameObject.toFixed(4) + GameObject.player.velX;
                pauseTimer = pairFacing;
                break;
            }
            case 3: {
                inWorld = false;
                // Type 3 sits at screen point 120,100 in screen mode, and its world coordinates
                // are derived from that point.
                posX = GameObject.toFixed(120);
                posY = GameObject.toFixed(100);
                rawX = GameObject.projector.wrap(posX);
                rawY = ScrollLayer.identityValue(posY);
                break;
            }
            case 4: {
                // Starts at rawY -36 and falls toFixed(24) per call. It uses world coordinates
                // except in trail mode.
                rawY = -GameObject.toFixed(36);
                velY = GameObject.toFixed(24);
                inWorld = !GameObject.projector.trailMode;
                break;
            }
        }
        this.posX = GameObject.projector.offset(rawX);
        this.posY = ScrollLayer.identity(rawY);
        return true;
    }

}
