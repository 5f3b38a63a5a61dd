/**
 * Pool of the player's main shots (35 slots).
 * Type 1 is a beam reaching from the player to the screen edge.
 */
public final class Bullet extends GameObject {

    // ═══════════════════════════════════════════════════════════════
    //  CONSTANTS (indexed by type)
    // ═══════════════════════════════════════════════════════════════

    // per type: half width, half height, hit value
    public static int[] bulletStats = new int[]{
        GameObject.toFixed(3), GameObject.toFixed(1), 1, // type 0
        GameObject.toFixed(240), GameObject.toFixed(6), 2, // type 1
        GameObject.toFixed(5), GameObject.toFixed(15), 2, // type 2
        GameObject.toFixed(1), GameObject.toFixed(1), 2 // type 3
    };

    // ═══════════════════════════════════════════════════════════════
    //  POOL
    // ═══════════════════════════════════════════════════════════════

    public static Bullet[] pool = new Bullet[35];

    // ═══════════════════════════════════════════════════════════════
    //  INSTANCE STATE
    // ═══════════════════════════════════════════════════════════════

    public int damage;
    /**
     * Number of occupied slots; initBullet raises it, and update lowers it on the call after done
     * is set.
     */
    public static int activeCount;

    static {
        for (int i = 34; i >= 0; i--) {
            pool[i] = new Bullet();
        }
        // Marks every new slot inactive and zeroes the count before first use.
        resetAll();
    }

    // ═══════════════════════════════════════════════════════════════
    //  UPDATE
    // ═══════════════════════════════════════════════════════════════

    public final void update() {
        // Release happens one call after done is set, so a finished shot still draws in that
        // frame.
        if (done) {
            activeCount--;
            active = false;
            return;
        }
        if (type == 1) {
            // beam — spans from the player to the screen edge, lasts one frame
            done = true;
            // Rebuilt on every call from the player's current screen x: facing 0 spans from the
            // player to 240, any other facing from 0 to the player. assignTargets may then shorten
            // the span. The beam's own position is never advanced.
            if (pauseTimer == 0) {
                left = GameObject.player.posX;
                right = GameObject.toFixed(240);
            } else {
                left = 0;
                right = GameObject.player.posX;
            }
            top = posY - halfHeight;
            bottom = posY + halfHeight;
        } else {
            // other types — done once off screen
            done = posX < GameObject.toFixed(-20) || posX > GameObject.toFixed(220) || posY < GameObject.toFixed(-20) || posY > GameObject.toFixed(220);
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
            // The box is stretched backwards along the velocity, so a shot moving toFixed(30) per
            // call still overlaps a thin object it passed between two calls.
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
    }

    public static void updateAll() {
        for (int i = 34; i >= 0; i--) {
            if (!pool[i].active) {
                continue;
            }
            pool[i].update();
        }
    }

    public static void resetAll() {
        for (int i = 34; i >= 0; i--) {
            pool[i].active = false;
        }
        activeCount = 0;
    }

    /**
     * Takes the highest-numbered free slot and returns false only when all 35 are in use.
     */
    public static boolean trySpawn(int type_, int x, int y, int flip, int angle) {
        for (int i = 34; i >= 0; i--) {
            if (!pool[i].active) {
                return pool[i].initBullet(type_, x, y, flip, angle);
            }
        }
        return false;
    }

    public final void draw() {
        int drawFlip = pauseTimer == 0 ? 0 : 2;
        // type 0
        if (type == 0) {
            drawSprite(FantasyZone.sprites[18], 16, 24, 8, 8, drawFlip, toPixel(posX), toPixel(posY), 3);
        }
        // type 1: beam — tiled sprite fill inside a clip
        if (type == 1 && left < right) {
            // The clip keeps the tiled fill inside the beam's current span and height, which
            // assignTargets may have shortened.
            FantasyZone.graphics.setClip(toPixel(left), toPixel(top), toPixel(right - left), toPixel(bottom - top));
            int h = toPixel(bottom - top);
            int effectX;
            if (pauseTimer == 0) {
                // Tiles are 40 pixels wide and start one tile left of the beam, shifted by
                // counters[4] × 23 % 40. For example, counters[4] = 3 gives 69 % 40 = 29, so
                // tiling starts 11 pixels left of the beam.
                for (effectX = toPixel(left) - 40 + GameObject.player.counters[4] * 23 % 40; effectX < toPixel(right); effectX += 40) {
                    drawSprite(FantasyZone.sprites[18], 24, 0, 40, 16, drawFlip, effectX, toPixel(top), 20);
                }
                // effectX ends at the beam's far end: 240 when the beam is uncut, or the target's
                // edge when cut.
                effectX = toPixel(right);
            } else {
                for (effectX = toPixel(right) - GameObject.player.counters[4] * 23 % 40; effectX > toPixel(left); effectX -= 40) {
                    drawSprite(FantasyZone.sprites[18], 24, 0, 40, h, drawFlip, effectX, toPixel(top), 24);
                }
                effectX = toPixel(left);
            }
            // Restores the full 240 by 200 clip before anything else is drawn.
            FantasyZone.graphics.setClip(0, 0, 240, 200);
            // impact sprite where the beam was cut short
            if (effectX != 0 && effectX != 240) {
                drawSprite(FantasyZone.sprites[18], 24, 64 + 24 * (GameObject.player.counters[4] % 3), 24, 24, drawFlip, effectX, GameObject.toPixel(posY), 3);
            }
        }
        // type 2
        if (type == 2) {
            drawSprite(FantasyZone.sprites[18], 24, 32, 32, 32, drawFlip, GameObject.toPixel(posX), GameObject.toPixel(posY), 3);
        }
        // type 3
        if (type == 3) {
            drawSprite(FantasyZone.sprites[18], 16, 112, 8, 8, drawFlip, GameObject.toPixel(posX), GameObject.toPixel(posY), 3);
        }
    }

    public static void drawAll() {
        for (int i = 34; i >= 0; i--) {
            if (!pool[i].active) {
                continue;
            }
            pool[i].draw();
        }
    }

    /**
     * Each active shot hits at most one object per call. It picks the nearest overlapping object
     * ahead in its direction by minimising posX times direction, with ties going to the lower
     * index. Any hit finishes the shot. Always returns false.
     */
    public static boolean assignTargets() {
        for (int i = 34; i >= 0; i--) {
            if (!pool[i].active) {
                continue;
            }
            Bullet shot = pool[i];
            // For the beam, velX is only the bare table entry set in initBullet, used here for its
            // sign.
            int direction = dxTable[pool[i].velX >= 0 ? 0 : 2];
            GameObject obj = null;
            // nearest overlapping object in the shot's direction
            for (int idx = count - 1; idx >= 0; idx--) {
                if (!shot.collidesWith(activeObjects[idx])) {
                    continue;
                }
                if (obj == null || obj.posX * direction >= activeObjects[idx].posX * direction) {
                    obj = activeObjects[idx];
                }
            }
            if (obj != null) {
                obj.onHit(shot.damage);
                shot.done = true;
                // cut the beam at the target
                if (shot.type == 1) {
                    if (shot.pauseTimer == 0) {
                        // Facing 0 moves the right end to the target's left edge, and other
                        // facings move the left end to its right edge, so draw stops the beam at
                        // the hit.
                        shot.right = obj.left;
                    } else {
                        shot.left = obj.right;
                    }
                }
            }
        }
        return false;
    }

    // ═══════════════════════════════════════════════════════════════
    //  INIT (spawn dispatch by type)
    // ═══════════════════════════════════════════════════════════════

    private boolean initBullet(int type_, int rawX_, int rawY_, int facing, int index) {
        // Guards the count in addition to the free-slot search done by trySpawn.
        if (activeCount == 35) {
            return false;
        }
        activeCount++;
        rawX = rawX_;
        rawY = rawY_;
        velX = 0;
        velY = 0;
        pauseTimer = facing;
        inWorld = FantasyZone.player.inWorld;
        done = false;
        active = true;
        // Reads row type_ × 3 of bulletStats; type 2, for example, reads indexes 6, 7 and 8.
        halfWidth = bulletStats[type_ * 3 + 0];
        halfHeight = bulletStats[type_ * 3 + 1];
        type = type_;
        damage = bulletStats[type_ * 3 + 2];

        switch (type_) {
            case 0: {
                // Index 0 starts toFixed(3) above the given point and any other index below it,
                // giving the twin shots that fireWeapon spawns with indexes 0 and 1.
                rawY += index == 0 ? -GameObject.toFixed(3) : GameObject.toFixed(3);
                velX = GameObject.dxTable[facing] * GameObject.toFixed(30);
                break;
            }
            case 1: {
                // Beam thickness follows counters[4]. Below 80 the half height is
                // toFixed(counters[4] / 20 + 1), so 79 gives 4, 45 gives 3 and 0 to 19 give 1. At
                // 80 or more the table's toFixed(6) stays.
                if (GameObject.player.counters[4] < 80) {
                    halfHeight = GameObject.toFixed((GameObject.player.counters[4] / 20) + 1);
                }
                pauseTimer = facing;
                velX = GameObject.dxTable[facing];
                break;
            }
            case 2: {
                velX = GameObject.dxTable[facing] * GameObject.toFixed(30);
                break;
            }
            case 3: {
                // Index 0 to 6 picks one of seven angle entries, one for each shot of the spread
                // that fireWeapon spawns.
                int[] angles = new int[]{28, 16, 8, 0, 248, 240, 228};
                // The sine entry gives the horizontal part, mirrored by facing, and the cosine
                // entry the vertical part. toPixel scales each product with toFixed(30) back down.
                velX = GameObject.dxTable[facing] * GameObject.toPixel(GameObject.sineTable[angles[index]] * GameObject.toFixed(30));
                velY = GameObject.toPixel(GameObject.cosTable[angles[index]] * GameObject.toFixed(30));
                break;
            }
        }
        // Screen coordinates are projected from the world ones for every type.
        posX = GameObject.projector.offset(rawX);
        posY = ScrollLayer.identity(rawY);
        return true;
    }

}
