/**
 * Manages a fixed pool of 50 projectiles. spawn claims the highest free slot, and initialize aims
 * the shot from a source point toward a target through angleTo and the lookup tables, scaled by a
 * per-type speed from frameData. update moves each shot either in world coordinates or on screen,
 * keeping the other pair in step through the projector, and deactivates it once its box leaves a
 * margin around the view. hitPlayer clears the first shot that overlaps the player.
 */
public final class Shot extends GameObject {
    public static byte[] frameData;    // per type: 0=speed, 1=source x, 2=source y, 3=width, 4=height
    public static Shot[] pool = new Shot[50];

    static {
        for (int i = 49; i >= 0; i--) {
            pool[i] = new Shot();
        }
    }

    public final void update() {
        updateCount++;
        animTimer++;
        // Type 6 shots gain a quarter of their speed in velX per update while moving left or
        // slower than that speed, but only while pauseTimer is 0 or the player is at least 110
        // pixels to their right.
        if (type == 6 && (pauseTimer == 0 || FantasyZone.player.posX - posX >= toFixed(110))) {
            pauseTimer = 0;
            if (velX < 0 || square(velX) + square(velY) < square(toFixed(frameData[type * 5 + 0]))) {
                velX += toFixed(frameData[type * 5 + 0]) >> 2;
            }
        }
        if (type == 7 && posY < toFixed(-40)) {
            velX = 0;
            // Type 7 shots that rise above -40 turn to fall straight down at their base speed plus
            // 1.5 pixels per difficulty step, e.g. 3 more pixels at difficulty 2.
            velY = toFixed(frameData[type * 5 + 0]) + (toFixed(Actor.difficulty * 3) >> 1);
        }
        // Shots of types below 6 move in raw coordinates and project to the screen; the rest move
        // on screen and map back to raw coordinates.
        if (inWorld) {
            rawX += velX;
            rawY += velY;
            posX = projector.offset(rawX);
            posY = ScrollLayer.identity(rawY);
        } else {
            posX += velX;
            posY += velY;
            rawX = projector.wrap(posX);
            rawY = ScrollLayer.identityValue(posY);
        }
        updateBounds();
        // A shot stays active only while its box overlaps -4 to 244 pixels across and -48 to 204
        // down.
        active = left < toFixed(244) && right >= toFixed(-4) && top < toFixed(204) && bottom >= toFixed(-48);
    }

    public static void updateAll() {
        for (int i = 49; i >= 0; i--) {
            if (pool[i].active) pool[i].update();
        }
    }

    public static void deactivateAll() {
        for (int i = 49; i >= 0; i--) {
            pool[i].active = false;
        }
    }

    public static void spawn(int type, int sx, int sy, int tx, int ty) {
        if (type < 0) return;
        for (int i = 49; i >= 0; i--) {
            if (!pool[i].active) {
                pool[i].initialize(type, sx, sy, tx, ty);
                return;
            }
        }
    }

    public static void spawnAt(int type, int sx, int sy) {
        if (type < 0) return;
        // Types 6 and above become 5, so this entry point always makes a world-coordinate shot
        // aimed at the player.
        if (type >= 6) type = 5;
        spawn(type, sx, sy, player.rawX, player.rawY);
    }

    public final void draw() {
        int off = type * 5;
        // Only type 6 animates, stepping the source x by its width through four frames with
        // animTimer & 3.
        int frame = (frameData[off + 1] & 0xFF) + (type == 6 ? frameData[off + 3] * (animTimer & 3) : 0);
        // Offsets 50 to 65 are types 10 to 13, which draw fixed cells of sprite sheet 13 instead
        // of frameData regions.
        if (off == 50) {
            drawSprite(FantasyZone.sprites[13], 0, 0, 8, 8, 0, toPixel(posX), toPixel(posY), 3);
        } else if (off == 55) {
            drawSprite(FantasyZone.sprites[13], 8, 0, 8, 8, 0, toPixel(posX), toPixel(posY), 3);
        } else if (off == 60) {
            drawSprite(FantasyZone.sprites[13], 16, 0, 16, 16, 0, toPixel(posX), toPixel(posY), 3);
        } else if (off == 65) {
            drawSprite(FantasyZone.sprites[13], 32, 0, 16, 16, 0, toPixel(posX), toPixel(posY), 3);
        } else {
            drawSprite(FantasyZone.sprites[18], frame, frameData[off + 2] & 0xFF,
                    frameData[off + 3], frameData[off + 4], 0, toPixel(posX), toPixel(posY), 3);
        }
    }

    public static void drawAll() {
        for (int i = 49; i >= 0; i--) {
            if (pool[i].active) pool[i].draw();
        }
    }

    public static boolean hitPlayer() {
        for (int i = 49; i >= 0; i--) {
            if (player.collidesWith(pool[i])) {
                pool[i].active = false;
                return true;
            }
        }
        return false;
    }

    private void initialize(int type, int sx, int sy, int tx, int ty) {
        // The angle is taken between the projected positions of source and target.
        int angle = GameObject.angleTo(
                projector.offset(sx), ScrollLayer.identity(sy),
                projector.offset(tx), ScrollLayer.identity(ty));
        rawX = sx;
        rawY = sy;
        if (type == 7) {
            // Type 7 covers one sixteenth of the distance to the target per update, independent of
            // the angle.
            velX = projector.offset(tx) - projector.offset(sx) >> 4;
            velY = ScrollLayer.identity(ty) - ScrollLayer.identity(sy) >> 4;
        } else if (type == 6 || type == 7 || type == 9) {
            // Velocity is the table entry at the aiming angle times the type's speed; types 6 and
            // 9 add Actor.difficulty to that speed.
            velX = GameObject.sineTable[angle] * (frameData[type * 5 + 0] + Actor.difficulty);
            velY = GameObject.cosTable[angle] * (frameData[type * 5 + 0] + Actor.difficulty);
        } else {
            velX = GameObject.sineTable[angle] * frameData[type * 5 + 0];
            velY = GameObject.cosTable[angle] * frameData[type * 5 + 0];
        }
        posX = projector.offset(rawX);
        posY = ScrollLayer.identity(rawY);
        halfWidth = toFixed(1);
        halfHeight = toFixed(1);
        updateBounds();
        // A nonzero pauseTimer holds back type 6 acceleration in update.
        pauseTimer = velX <= 0 ? 2 : 0;
        inWorld = type < 6;
        animTimer = FantasyZone.random(4);
        active = true;
        this.type = type;
    }
}
