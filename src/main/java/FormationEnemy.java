/*
 * Runs a fixed pool of 40 reusable enemies, each following one of 28 type ids; several ids share a
 * movement method. spawn claims the first inactive pool entry, and initState sets its position,
 * facing and type-specific start values. Each tick, update moves the enemy by its velocity, runs
 * the movement method for its type, and from tick 20 on clears active once the enemy leaves a
 * window. Most movement methods are small state machines driven by phase and timer that set
 * velX/velY and fire through Shot.spawnAt. onHit and destroy spend hit points, add score and count
 * down activeCounts, which is shared by every enemy spawned with the same slot.
 */
import javax.microedition.lcdui.Image;

public final class FormationEnemy extends GameObject {
    /**
     * Sprite sheets indexed by the kind that draw computes, so the alternate types reuse the
     * sheets of their base types.
     */
    public static Image[] sprites;
    /**
     * Four bytes per type: frame width and height (read by draw), then half width and half height
     * (read by initState). Entry k starts at k << 2.
     */
    public static byte[] frameData;

    /**
     * Table read by initState as counter, indexed by projector.stage % 8. destroy hands counter to
     * ScorePopup.spawn.
     */
    public static final int[] coinKinds = {2, 2, 3, 3, 3, 4, 4};

    /**
     * Stage value passed to spawn; every shot is fired with stageIndex - 1.
     */
    public int stageIndex;
    /**
     * Per-type start parameter. initState keeps it only for the types that read it and resets it
     * to 0 for all others.
     */
    public int variant;
    /**
     * Group id: the index into activeCounts that initState increments and destroy decrements.
     */
    public int slot;
    public int frame;
    public int palette;
    /**
     * Step counter of the current type's state machine. Some types set it in initState to pick a
     * starting step, and pendulum uses it as a dyTable index.
     */
    public int phase;
    /**
     * Ticks spent in the current phase. update increments it before dispatch, so a phase entered
     * with timer = 0 first sees 1, and a test such as timer == 8 ends the phase after 8 ticks.
     */
    public int timer;

    // state ids
    private static final int ST_TRACK_PLAYER=0, ST_BOB=1, ST_SWOOP=2, ST_APPROACH=3, ST_WAVE=4,
            ST_ZIGZAG=5, ST_LOOP_DIVE=6, ST_SHUTTLE=7, ST_SPIRAL=8, ST_SINE_BOB=9,
            ST_CIRCLE=10, ST_DIVE=11, ST_ORBIT=12, ST_ARC=13, ST_SINE_FOLLOW=14,
            ST_FORMATION_ENTER=15, ST_SPIRAL_RING=16, ST_PATROL=17, ST_PENDULUM=18, ST_BLINK=19,
            ST_WIGGLE=20, ST_BACK_AND_FORTH=21, ST_SLOW_DRIFT=22, ST_HOP_SWEEP=23,
            ST_SWOOP_ALT=24, ST_SHUTTLE_ALT=25, ST_FIRE_BURST=26, ST_SINE_FOLLOW_ALT=27;

    // slot pool
    private static final int POOL_SIZE = 40;
    /**
     * Created once in the static block. spawn only re-initialises entries and never allocates.
     */
    public static FormationEnemy[] pool = new FormationEnemy[POOL_SIZE];
    /**
     * Count of live spawns per slot. initState increments it and destroy decrements it; resetAll
     * zeroes it.
     */
    public static int[] activeCounts; // per slot

    static {
        for (int i = POOL_SIZE - 1; i >= 0; i--) {
            pool[i] = new FormationEnemy();
        }
        activeCounts = new int[POOL_SIZE];
    }

    /**
     * Per-tick step: advance both timers, move, run the type's movement method, then cull. The
     * movement method sets the velocity that the next tick applies, because movement happens
     * first.
     */
    public final void update() {
        animTimer++;
        timer++;
        // inWorld enemies integrate rawX/rawY and derive the screen position through
        // projector.offset. Others integrate posX/posY directly and derive rawX back through
        // projector.wrap, so they keep their place on screen.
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
        // Bounds follow the new position before the movement method runs.
        updateBounds();

        switch (type) {
            case ST_TRACK_PLAYER: trackPlayer(); break;
            case ST_BOB: bob(); break;
            case ST_SWOOP: case ST_SWOOP_ALT: swoop(); break;
            case ST_APPROACH: approachPlayer(); break;
            case ST_WAVE: waveMotion(); break;
            case ST_ZIGZAG: zigzagDescend(); break;
            case ST_LOOP_DIVE: loopDive(); break;
            case ST_SHUTTLE: case ST_SHUTTLE_ALT: shuttle(); break;
            case ST_SPIRAL: spiral(); break;
            case ST_SINE_BOB: sineBob(); break;
            case ST_CIRCLE: circleAround(); break;
            case ST_DIVE: diveAttack(); break;
            case ST_ORBIT: orbit(); break;
            case ST_ARC: arcTrajectory(); break;
            case ST_SINE_FOLLOW: case ST_SINE_FOLLOW_ALT: sineFollow(); break;
            case ST_FORMATION_ENTER: formationEnter(); break;
            case ST_SPIRAL_RING: spiralRing(); break;
            case ST_PATROL: leftRightPatrol(); break;
            case ST_PENDULUM: pendulum(); break;
            case ST_BLINK: blinkFlash(); break;
            case ST_WIGGLE: wiggleLine(); break;
            case ST_BACK_AND_FORTH: backAndForth(); break;
            case ST_SLOW_DRIFT: slowDrift(); break;
            case ST_HOP_SWEEP: hopSweep(); break;
            case ST_FIRE_BURST: fireBurst(); break;
        }

        // Culling starts only at tick 20, so newly spawned enemies have time to enter the screen.
        // The horizontal window is -40..360 px normally, or -120..280 px while player.pauseTimer
        // is non-zero. The vertical window is -20..260 px in both cases.
        if (animTimer >= 20) {
            if (player.pauseTimer == 0) {
                active = inRange(toFixed(-40), posX, toFixed(360))
                        && inRange(toFixed(-20), posY, toFixed(260));
            } else {
                active = inRange(toFixed(-120), posX, toFixed(280))
                        && inRange(toFixed(-20), posY, toFixed(260));
            }
        }
    }

    /**
     * Homing flyer moving at speed 2 px. Angles run 0..255 per full turn. On even ticks it turns 4
     * units toward a target, which is the player for the first 150 ticks and then a fixed exit
     * heading.
     */
    private void trackPlayer() {
        int[] f = new int[]{0, 0, 0, 4, 5, 5, 5, 2, 3, 3, 3, 7, 6, 6, 6, 1};
        // The current heading is recovered from the velocity, so no separate angle field is
        // needed.
        int a = angleTo(0, 0, velX, velY);
        if ((animTimer & 1) == 0) {
            // The exit heading depends on the side: pauseTimer 0 gives 192 + 8 = 200, and
            // pauseTimer 2 gives 184.
            int dstA = (animTimer < 150) ? angleTo(posX, posY, player.posX, player.posY) : 192 - (pauseTimer - 1) * 8;
            // If (a - dstA) mod 256 is 128 or more, the target lies ahead by under half a turn, so
            // the heading steps +4; otherwise it steps by 252, which is -4 mod 256. Example: a =
            // 10, dstA = 20 gives 246, so a becomes 14.
            int cw = (a + 256 - dstA) % 256 >= 128 ? 4 : 252;
            a += cw; a %= 256;
            velX = toPixel(sineTable[a] * toFixed(2)); velY = toPixel(cosTable[a] * toFixed(2));
        }
        if (animTimer == 10) Shot.spawnAt(stageIndex - 1, rawX, rawY);
        // The heading is rounded to one of 16 sectors (+8 centres each 16-unit sector). f picks
        // the palette per sector and stepTable cycles the frame.
        int A = (a + 8) % 256 / 16; frame = stepTable[A % 4]; palette = f[A];
    }

    /**
     * Hopper. animTimer % 11 >> 1 runs 0..5. When it is 2 (animTimer % 11 of 4 or 5), velY is
     * kicked to -10 px, and every tick adds 1 px of gravity.
     */
    private void bob() {
        phase = (animTimer) % 11 >> 1; if (phase == 2) velY = toFixed(-10); else if (phase > 2) phase = 2; frame = phase; velY += toFixed(1);
        frame = (animTimer >> 1) % 2; palette = pauseTimer == 0 ? 0 : 2;
    }

    // swoop across
    private void swoop() {
        // pauseTimer holds the side, 0 or 2, and indexes dxTable. Phases: cruise to a turn line,
        // reverse with a 4-tick 5/4 px acceleration and an upward kick, cruise again, then leave.
        // Phase 3 has no case, so the last velocity holds.
        switch (phase) {
            // The turn line is posX below 40 px while pauseTimer is 2, or above 200 px otherwise.
            // Reaching 110 ticks also forces the turn.
            case 0: if (timer == 1) Shot.spawnAt(stageIndex - 1, rawX, rawY); if (!(pauseTimer == 2 ? posX >= toFixed(40) : posX <= toFixed(40 * 5)) || animTimer >= 110) { phase++; timer = 0; pauseTimer = pauseTimer == 2 ? 0 : 2; velX += toFixed(1 * 5) * dxTable[pauseTimer] / 4; velY = -toFixed(6); } break;
            // After the 4 acceleration ticks the enemy fires, then either cruises level at 5 px
            // (phase 2) or, once 110 ticks have passed, exits upward at once (phase 3).
            case 1: velX += toFixed(1 * 5) * dxTable[pauseTimer] / 4; if (timer == 4) { Shot.spawnAt(stageIndex - 1, rawX, rawY); if (animTimer >= 110) { phase = 3; timer = 0; velX = toFixed(1 * 5) * dxTable[pauseTimer]; velY = -toFixed(6); } else { phase = 2; timer = 0; velX = toFixed(1 * 5) * dxTable[pauseTimer]; velY = (0); } } break;
            case 2: if (!(pauseTimer == 2 ? posX >= toFixed(40) : posX <= toFixed(40 * 5)) || animTimer >= 110) { Shot.spawnAt(stageIndex - 1, rawX, rawY); phase++; timer = 0; velY = -toFixed(6); } break;
        }
        // ST_SWOOP cycles 2 frames and ST_SWOOP_ALT cycles 5; draw gives the alternate type the
        // ST_SHUTTLE sheet.
        frame = (type == ST_SWOOP) ? (animTimer >> 1) % 2 : (animTimer >> 1) % 5;
        palette = pauseTimer == 0 ? 0 : 2;
    }

    // approach then dive
    private void approachPlayer() {
        // Rises at 4 px until above the player, and picks its side from the player's x. Then it
        // pauses 2 ticks, crosses at 6 px for 90 ticks, and finally accelerates by 1/4 px per tick
        // with no end phase.
        switch (phase) {
            case 0: { frame = 0; velX = (0); velY = toFixed(-4); if (posY < player.posY) { phase++; timer = 0; pauseTimer = posX < player.posX ? 0 : 2; } } break;
            case 1: { frame = 1; velY = 0; if (timer == 2) { phase++; timer = 0; } } break;
            case 2: { frame = 1 + timer / 2 % 2; velX = dxTable[pauseTimer] * toFixed(6); if (timer == 90) { phase++; timer = 0; } } break;
            case 3: { frame = 1 + timer / 2 % 2; velX += dxTable[pauseTimer] * (toFixed(1) >> 2); } break;
        }
    }

    // oscillates
    private void waveMotion() {
        // Weaves along a circle sampled 8 units per tick, one cycle per 32 ticks. It sinks 1 px
        // per tick for 160 ticks, then rises, and fires when animTimer % 128 == 32.
        int[] anm = new int[]{0, 5, 3, 6};
        velX = dxTable[pauseTimer] * toPixel(sineTable[animTimer * 8 % 256] * toFixed(1)); velY = toPixel(cosTable[animTimer * 8 % 256] * toFixed(2)) + ((animTimer < 160) ? toFixed(1) : toFixed(-1));
        if (animTimer % 128 == 32) Shot.spawnAt(stageIndex - 1, rawX, rawY);
        palette = anm[animTimer / 2 % 4];
    }

    // zig-zag dive
    private void zigzagDescend() {
        // Flies level for variant * 4 + 5 ticks, which staggers the members of a line. Then one
        // full circle, then alternating vertical bobs with shots at the end of phases 3 and 5.
        // Phase 8 has no case, so the last velocity holds.
        switch (phase) {
            case 0: velX = dxTable[pauseTimer] * toFixed(3); if (timer > variant * 4 + 4) { phase++; timer = 0; } break;
            // The circle takes 64 ticks (4 angle units per tick) plus a 1/2 px bias along the
            // flight direction. It fires on completing the circle and leaves at timer 96.
            case 1: velX = dxTable[pauseTimer] * (toPixel(cosTable[timer * 256 / (64) % 256] * toFixed(5)) + (toFixed(1) >> 1)); velY = toPixel(sineTable[timer * 256 / (64) % 256] * toFixed(5)); if (timer == 64) { Shot.spawnAt(stageIndex - 1, rawX, rawY); } if (timer == 64 + 32) { phase++; timer = 0 + 16; } break;
            // timer is reset to 16 rather than 0 on entering phase 2, so the first bob starts
            // halfway through its cosine.
            case 2: case 4: case 6: velX = dxTable[pauseTimer] * toFixed(2); velY = toPixel(-cosTable[timer * 256 / 32] * toFixed(5)); if (timer == 32) { phase++; timer = 0; } break;
            case 3: case 5: velX = dxTable[pauseTimer] * toFixed(2); velY = toPixel(-cosTable[timer * 256 / 16] * toFixed(5)); if (timer == 16) { Shot.spawnAt(stageIndex - 1, rawX, rawY); phase++; timer = 0; } break;
            case 7: velX = dxTable[pauseTimer] * toFixed(2); velY = toPixel(-cosTable[timer * 256 / 32] * toFixed(5)); if (timer == 8) { phase++; timer = 0; } break;
        }
        frame = (animTimer / 3 + variant) % 2;
    }

    // loop / barrel
    private void loopDive() {
        // Barrel-roll path from 1 px and 6 px legs in dxTable[pauseTimer] direction, each 12 ticks
        // except the 2-tick phases 4 and 5. Phase 10 climbs without end.
        switch (phase) {
            case 0: velX = dxTable[pauseTimer] * toFixed(6); velY = (0); if (timer == 12 + variant * 4) { phase++; timer = 0; } break;
            case 1: case 8: velX = dxTable[pauseTimer] * toFixed(1); velY = toFixed(5); if (timer == 12) { phase++; timer = 0; } break;
            case 2: case 7: velX = dxTable[pauseTimer] * toFixed(1); velY = -toFixed(5); if (timer == 12) { phase++; timer = 0; } break;
            case 3: case 6: case 9: velX = dxTable[pauseTimer] * toFixed(6); velY = (0); if (timer == 12) { phase++; timer = 0; } break;
            // pauseTimer ^ 2 swaps 0 and 2, reversing every later dxTable leg halfway through the
            // loop.
            case 4: case 5: velX = dxTable[pauseTimer] * toFixed(1); velY = -toFixed(5); if (timer == 2) { if (phase == 4) { pauseTimer = pauseTimer ^ 2 ^ 0; Shot.spawnAt(stageIndex - 1, rawX, rawY); } phase++; timer = 0; } break;
            case 10: velX = dxTable[pauseTimer] * toFixed(1); velY = -toFixed(5); break;
        }
    }

    // back and forth
    private void shuttle() {
        // initState sets velX 5 px and velY 6 px, and phase 0 keeps them for 5 ticks. Phases 1 and
        // 2 then repeat swoop's turn-and-accelerate step, returning to phase 1 after each turn.
        switch (phase) {
            case 0: if (timer == 5) { phase++; timer = 0; velY = (0); } break;
            // Same turn lines as swoop. Once animTimer reaches 150 the test passes immediately, so
            // the enemy turns and kicks upward every cycle.
            case 1: if (!(pauseTimer == 2 ? posX >= toFixed(40) : posX <= toFixed(40 * 5)) || animTimer >= 150) { phase++; timer = 0; pauseTimer = pauseTimer == 2 ? 0 : 2; velX += toFixed(1 * 5) * dxTable[pauseTimer] / 4; velY = -toFixed(6); } break;
            case 2: velX += toFixed(1 * 5) * dxTable[pauseTimer] / 4; if (timer == 4) { Shot.spawnAt(stageIndex - 1, rawX, rawY); phase--; timer = 0; velX = toFixed(1 * 5) * dxTable[pauseTimer]; velY = (0); } break;
        }
        frame = (type == ST_SHUTTLE) ? (animTimer >> 1) % 5 : (animTimer >> 1) % 2;
        palette = pauseTimer == 0 ? 0 : 2;
    }

    // spiral / zig-zag descending
    private void spiral() {
        // Staircase: 17 ticks level at 4 px, then 14 ticks up, 28 down and 14 up at 2 px. This
        // repeats four times across phases 0..15; phase 16 has no case and keeps the last upward
        // velocity.
        switch (phase) {
            case 0: case 4: case 8: case 12: velX = dxTable[pauseTimer] * toFixed(4); velY = (0); if (timer == 16 + 1) { phase++; timer = 0; } break;
            case 1: case 3: case 5: case 7: case 9: case 11: case 13: case 15: velX = (0); velY = -toFixed(2); if (timer == 16 - 2) { phase++; timer = 0; } break;
            case 2: case 6: case 10: case 14: velX = (0); velY = toFixed(2); if (timer == 2 * (16 - 2)) { phase++; timer = 0; } break;
        }
        // Fires every 59 ticks (16 * 4 - 5), starting on tick 59.
        if (animTimer % (16 * 4 - 5) == 0) Shot.spawnAt(stageIndex - 1, rawX, rawY);
        frame = (timer == 0) ? 0 : 1;
        palette = pauseTimer == 0 ? 0 : 2;
    }

    // sine hover
    private void sineBob() {
        // timer is masked to 0..15, so the cosine index covers a full turn every 16 ticks. velY is
        // negated outside inRange(3, timer, 13).
        timer &= 15; velY = toPixel(cosTable[timer * 16] * toFixed(6)); if (!inRange(3, timer, 13)) { velY = -velY; }
        // After 96 ticks it gains 3/8 px per tick sideways.
        if (animTimer >= 96) { velX += (toFixed(3) >> 3) * dxTable[pauseTimer]; }
        // (animTimer + 16) & 63 is 0 on ticks 48, 112, 176 and so on.
        if ((animTimer + 16 & 0x3f) == 0) { Shot.spawnAt(stageIndex - 1, rawX, rawY); }
        frame = (velY >= 0 && (animTimer & 1) == 0) ? 0 : 1;
        palette = pauseTimer == 0 ? 0 : 2;
    }

    // loop around
    private void circleAround() {
        // Phase 0 flies level for variant * 4 + 8 ticks. Phases 1..16 alternate 8-tick climbs,
        // level runs and dives at 8 px vertical. Phase 17 climbs without end.
        switch (phase) {
            case 0: velX = dxTable[pauseTimer] * toFixed(4); velY = (0); if (timer == 8 + variant * 4) { phase++; timer = 0; } break;
            case 1: case 7: case 9: case 15: velX = dxTable[pauseTimer] * toFixed(3); velY = -toFixed(8); if (timer == 8) { phase++; timer = 0; } break;
            case 2: case 4: case 6: case 8: case 10: case 12: case 14: case 16: velX = dxTable[pauseTimer] * toFixed(4); velY = (0); if (timer == 8) { phase++; timer = 0; } break;
            case 3: case 5: case 11: case 13: velX = dxTable[pauseTimer] * toFixed(3); velY = toFixed(8); if (timer == 8) { phase++; timer = 0; } break;
            case 17: velX = dxTable[pauseTimer] * toFixed(3); velY = -toFixed(8); break;
        }
        // Each variant fires at a different offset within the 64-tick cycle: variant 0 on ticks 8,
        // 72 and so on, variant 1 on 12, 76 and so on.
        if (animTimer % (16 * 4) == variant * 4 + 8) { Shot.spawnAt(stageIndex - 1, rawX, rawY); }
        frame = stepTable[(animTimer / 2 + variant) % 4];
    }

    // fire burst
    private void fireBurst() {
        // After a level start and a 4-tick climb, it alternates 32-tick level runs with 32-tick
        // back-tracking diagonals that go down and up in turn. Phase 18 has no case and keeps the
        // last velocity.
        switch (phase) {
            case 0: velX = dxTable[pauseTimer] * toFixed(4); velY = (0); if (timer == 6 + variant * 4) { phase++; timer = 0; } break;
            case 1: velX = dxTable[pauseTimer] * toFixed(4); velY = -toFixed(5); if (timer == 4) { phase++; timer = 0; } break;
            case 2: case 4: case 6: case 8: case 10: case 12: case 14: case 16: velX = dxTable[pauseTimer] * toFixed(4); velY = (0); if (timer == 8 * 4) { phase++; timer = 0; } break;
            case 3: case 7: case 11: case 15: velX = -dxTable[pauseTimer] * toFixed(4); velY = toFixed(3); if (timer == 8 * 4) { phase++; timer = 0; } break;
            case 5: case 9: case 13: case 17: velX = -dxTable[pauseTimer] * toFixed(4); velY = -toFixed(3); if (timer == 8 * 4) { phase++; timer = 0; } break;
        }
        if (animTimer % (16 * 4) == variant * 4 + 8) { Shot.spawnAt(stageIndex - 1, rawX, rawY); }
        frame = stepTable[(animTimer / 2 + variant) % 4];
    }

    // dive attack
    private void diveAttack() {
        // Three rounds of: 10 ticks down-forward, 10 down-back, 10 level, then climbing forward
        // until posY reaches half of toFixed(200). Each round ends with a shot, and phase 13 keeps
        // the last climb velocity.
        switch (phase) {
            case 0: velX = dxTable[pauseTimer] * toFixed(6); velY = (0); if (timer == 8 + variant * 4) { phase++; timer = 0; } break;
            case 1: case 5: case 9: velX = dxTable[pauseTimer] * toFixed(6); velY = toFixed(4); if (timer == 10) { phase++; timer = 0; } break;
            case 2: case 6: case 10: velX = -dxTable[pauseTimer] * toFixed(6); velY = toFixed(4); if (timer == 10) { phase++; timer = 0; } break;
            case 3: case 7: case 11: velX = dxTable[pauseTimer] * toFixed(6); velY = (0); if (timer == 10) { phase++; timer = 0; } break;
            case 4: case 8: case 12: velX = dxTable[pauseTimer] * toFixed(6); velY = -toFixed(4); if (posY <= toFixed(40 * 5) >> 1) { phase++; timer = 0; Shot.spawnAt(stageIndex - 1, rawX, rawY); } break;
        }
        frame = animTimer >> 1 & 1;
        palette = pauseTimer == 0 ? 0 : 2;
    }

    // orbit
    private void orbit() {
        // Bobs vertically with the sign from dyTable[variant]. At timer 32 a coin flip
        // (FantasyZone.random(2) non-zero) starts a loop in phase 1; otherwise at timer 48 it
        // skips to phase 2. Either branch fires.
        switch (phase) {
            case 0: velY = -toPixel(sineTable[timer * 8 % 256] * toFixed(1)) * dyTable[variant]; if (timer == 32 && FantasyZone.random(2) != 0) { phase++; timer = 0; Shot.spawnAt(stageIndex - 1, rawX, rawY); } if (timer == 32 + 16) { phase = 2; timer = 0; Shot.spawnAt(stageIndex - 1, rawX, rawY); } break;
            // For 24 ticks velocity is pushed backward by cos² and vertically by sin²/2, then the
            // pushes reverse. Phase 2 starts at timer 56.
            case 1: if (timer < 24) { velX += -dxTable[pauseTimer] * toPixel(cosTable[timer * 32 % 256] * cosTable[timer * 32 % 256]); velY += dyTable[variant] * toPixel(sineTable[timer * 32 % 256] * sineTable[timer * 32 % 256]) / 2; } else { velX += dxTable[pauseTimer] * toPixel(cosTable[timer * 32 % 256] * cosTable[timer * 32 % 256]); velY += -dyTable[variant] * toPixel(sineTable[timer * 32 % 256] * sineTable[timer * 32 % 256]) / 2; } if (timer == 32 + 24) { phase++; timer = 0; Shot.spawnAt(stageIndex - 1, rawX, rawY); } break;
            // Final drift: accelerates back and along dyTable[variant] by 1/4 px per tick.
            case 2: velX += -dxTable[pauseTimer] * (toFixed(1) >> 2); velY += dyTable[variant] * (toFixed(1) >> 2); break;
        }
        frame = stepTable[(timer >> 1) % 4];
        palette = pauseTimer == 0 ? 0 : 2;
    }

    // sine toss
    private void arcTrajectory() {
        // Samples cosine 16 steps per cycle, offset by 2 * variant, and squares it while keeping
        // its sign.
        velX = cosTable[(animTimer + 2 * variant) % 16 * 16]; velX = velX >= 0 ? toPixel(velX * velX) : -toPixel(velX * velX);
        // Horizontal speed is 3.5 px plus 3.5 times that signed square, so it surges and slows
        // once every 16 ticks without reversing.
        velX = dxTable[pauseTimer] * (toPixel(velX * (toFixed(7) >> 1)) + (toFixed(7) >> 1));
        // Fires on tick 56 - (variant + 5) * 2, for example tick 46 for variant 0. On tick 56 it
        // gets velY -4; before that velY stays at 0 from initState.
        if (animTimer == 56 - (variant + 5) * 2) { Shot.spawnAt(stageIndex - 1, rawX, rawY); } if (animTimer == 56) velY = (toFixed(-4));
        frame = (animTimer >> 1) % 2;
        palette = pauseTimer == 0 ? 0 : 2;
    }

    // follow smoothly
    private void sineFollow() {
        // From tick 8, velX steers toward the player's x by 1/4 px per tick, clamped to ±3 px.
        if (animTimer >= 8) { if (posX < player.posX) { velX += toFixed(1) >> 2; if (velX > toFixed(3)) velX = toFixed(3); } else { velX -= toFixed(1) >> 2; if (velX < toFixed(-3)) velX = toFixed(-3); } }
        // A 16-tick sine of 3 px on top of a base: +4 px for the first 8 ticks, ±1 toward the
        // player's y until tick 128, then -2 px.
        velY = toPixel(sineTable[animTimer * 16 % 256] * toFixed(3)); if (animTimer < 8) velY += toFixed(4); else if (animTimer < 128) velY += posY < player.posY ? toFixed(1) : toFixed(-1); else velY -= toFixed(2);
        if (animTimer % 64 == 48) { Shot.spawnAt(stageIndex - 1, rawX, rawY); }
        frame = stepTable[animTimer % 4];
    }

    // spawning formation enemies
    private void formationEnter() {
        // Self-replicating group. Each member spawns copies in the same slot, ORing in one bit per
        // phase: 4, then 2, then 1. Bit 8 carries the facing, and initState starts a copy in phase
        // 1, 2 or 3 from its lowest set bit. A leader with variant 0 spawns 4, 2 and 1; copy 4
        // spawns 6 and 5; copies 2 and 6 spawn 3 and 7. That makes eight members with distinct
        // bits, spread vertically by ±6 and ±3 px moves.
        switch (phase) {
            // spawn silently does nothing when the pool is full or the tick limit has passed, so a
            // group may be incomplete.
            case 0: if (timer == 7) { phase++; timer = 0; spawn(slot, type, stageIndex, rawX, rawY, variant | (pauseTimer == 0 ? 4 : 4 | 8)); Shot.spawnAt(stageIndex - 1, rawX, rawY); } break;
            case 1: velY = (variant & 4) == 0 ? -toFixed(6) : toFixed(6); if (timer == 7) { phase++; timer = 0; velY = (0); spawn(slot, type, stageIndex, rawX, rawY, variant | (pauseTimer == 0 ? 2 : 2 | 8)); } break;
            case 2: velY = (variant & 2) == 0 ? -toFixed(3) : toFixed(3); if (timer == 7) { phase++; timer = 0; velY = (0); spawn(slot, type, stageIndex, rawX, rawY, variant | (pauseTimer == 0 ? 1 : 1 | 8)); } break;
            case 3: velY = (variant & 1) == 0 ? (0) : toFixed(3); if (timer == 7) { phase++; velY = (0); timer = 0; Shot.spawnAt(stageIndex - 1, rawX, rawY); } break;
            // All members wait 30 ticks, fire, then climb at 6 px in phase 5.
            case 4: velY = (0); if (timer == 15 * 2) { phase++; velY = (0); timer = 0; Shot.spawnAt(stageIndex - 1, rawX, rawY); } break;
            case 5: velY = (toFixed(-6)); break;
        }
        frame = (animTimer >> 1) % 3;
        palette = pauseTimer == 0 ? 0 : 2;
    }

    // tightening spiral
    private void spiralRing() {
        // Circling motion whose centre drifts. A advances 8 angle units per tick, and variant adds
        // a quarter turn so four variants start 90° apart.
        int A, S;
        A = (256 * animTimer / 32 + variant * 256 / 4) % 256; S = toFixed(4); timer %= 16 * 2;
        velX = (0); velY = (0);
        // timer is wrapped to 0..31. During 8..15 and 24..31 the speed S grows by (timer - 8) % 16
        // eighths of a pixel, for example timer 12 gives 4.5 px, and a small radial term is added.
        if (inRange(8, timer, 15) || timer >= 24) {
            velX = toPixel(sineTable[A] * (toFixed(1) >> 2)); velY = toPixel(cosTable[A] * (toFixed(1) >> 2));
            S += (timer - 8) % 16 * (toFixed(1) >> 3);
        }
        // Velocity is perpendicular to the A direction, so the path curves around a moving centre.
        velX += -toPixel(S * cosTable[A]); velY += toPixel(S * sineTable[A]);
        if (animTimer % 64 == 16 * 3) { Shot.spawnAt(stageIndex - 1, rawX, rawY); }
        // Drifts 2 px sideways until tick 144, then climbs at 8 px.
        if (animTimer < 144) { velX += dxTable[pauseTimer] * toFixed(2); }
        else { velY += (toFixed(-8)); }
        frame = (animTimer / 3) % 2;
    }

    // horizontal patrol
    private void leftRightPatrol() {
        // pauseTimer is a direction index here: 0 and 2 are horizontal, while 1 and 3 are used
        // with dyTable. Phase 0 runs 8 ticks, then a 4-tick vertical step toward the player (only
        // before tick 72), then a turn toward the player horizontally.
        int[] anm = new int[]{0, 6, 3, 5};
        switch (phase) {
            case 0: if (timer == 8) { phase++; timer = 0; pauseTimer = (posY < player.posY && animTimer < 72) ? 3 : 1; } break;
            case 1: if (timer == 4) { phase--; timer = 0; pauseTimer = (posX < player.posX) ? 0 : 2; } break;
        }
        velX = dxTable[pauseTimer] * toFixed(3); velY = dyTable[pauseTimer] * toFixed(3);
        if (animTimer % 60 == 0) { Shot.spawnAt(stageIndex - 1, rawX, rawY); }
        // The palette comes from anm by direction, so each heading shows its own colours.
        frame = animTimer / 2 % 3; palette = anm[pauseTimer];
    }

    // sine arcs
    private void pendulum() {
        // timer is masked to 0..15. phase, set once to 1 or 3 by initState from variant bit 0,
        // only picks the dyTable sign that flips the swing.
        timer &= 15; velY = toPixel(-cosTable[timer * 16] * toFixed(4)) * dyTable[phase];
        if (animTimer >= 16 * 8) { velX += (toFixed(3) >> 3) * dxTable[pauseTimer]; }
        // Additive operators bind tighter than &, so this fires when (animTimer + 16 - variant *
        // 2) is a multiple of 64. For example, variant 1 fires on ticks 50, 114 and so on.
        if ((animTimer + 16 - variant * 2 & 0x3f) == 0) { Shot.spawnAt(stageIndex - 1, rawX, rawY); }
        frame = (animTimer >> 1) % 4;
        palette = pauseTimer == 0 ? 0 : 2;
    }

    // blink pattern
    private void blinkFlash() {
        // Moves 9 ticks and fires, then repeats: hold still 9 ticks and fire, then a 9-tick
        // half-circle arc. timer - 1 maps ticks 1..9 to angles 0..128, which is half a turn.
        switch (phase) {
            case 0: frame = 0; velX = dxTable[pauseTimer] * toFixed(4); velY = (0); if (timer == 8 + 1) { phase = 1; timer = 0; Shot.spawnAt(stageIndex - 1, rawX, rawY); } break;
            // (timer - 1) / 3 gives frame 1 for ticks 1..3, 2 for 4..6, and 3 for 7..9, which is
            // folded back to 1.
            case 1: frame = 1 + (timer - 1) / 3; if (frame == 3) { frame = 1; } velX = (0); velY = (0); if (timer == 8 + 1) { phase = 2; timer = 0; Shot.spawnAt(stageIndex - 1, rawX, rawY); } break;
            case 2: frame = 0; velX = dxTable[pauseTimer] * toPixel(sineTable[(timer - 1) * 128 / 8] * toFixed(2)); velY = (toFixed(-2)) - toPixel(cosTable[(timer - 1) * 128 / 8] * toFixed(2)); if (timer == 8 + 1) { phase = 1; timer = 0; } break;
        }
    }

    // wiggle pattern
    private void wiggleLine() {
        // velY stays at whatever initState left (0), so the line holds height while velX grows by
        // 3/8 px per tick from tick 128.
        if (animTimer >= 128) { velX += (toFixed(3) >> 3) * dxTable[pauseTimer]; }
        // Fires when (animTimer + 48 - variant * 3) is a multiple of 64, staggering members by 3
        // ticks.
        if ((animTimer + 16 * 3 - variant * 3 & 16 * 4 - 1) == 0) { Shot.spawnAt(stageIndex - 1, rawX, rawY); }
        frame = stepTable[((animTimer >> 1) + (variant << 1)) % 4]; palette = pauseTimer == 0 ? 0 : 2;
    }

    // 3-phase back and forth
    private void backAndForth() {
        // Drops to y 180 px, runs at the player, then twice repeats: overshoot by 50 px, hop up 6
        // ticks, pause, hop down 6 ticks and run back. Phase 9 runs off while speeding up by 1/4
        // px per tick.
        switch (phase) {
            // rawY is snapped to 180 px so the run height is exact regardless of overshoot.
            case 0: frame = 0; velX = (0); velY = toFixed(6); if (rawY >= toFixed(40 * 9 / 2)) { rawY = toFixed(40 * 9 / 2); velY = (0); phase++; timer = 0; pauseTimer = posX < player.posX ? 0 : 2; } break;
            // The product is positive only once the enemy is past the player in its running
            // direction. Frames cycle 1, 2, 3, 2.
            case 1: case 5: velX = dxTable[pauseTimer] * toFixed(4); velY = (0); frame = timer / 3 % 4 + 1; if (frame == 4) { frame = 2; } if ((posX - player.posX) * dxTable[pauseTimer] > toFixed(10 * 5)) { phase++; timer = 0; } break;
            case 2: case 6: frame = 0; velX = (0); velY = -toFixed(6); if (timer == 6) { phase++; timer = 0; } break;
            // pauseTimer toggles every tick of this phase for 5 ticks. That flashes the palette
            // and leaves the direction reversed, since 5 is odd.
            case 3: case 7: frame = 0; velX = (0); velY = (0); pauseTimer = (pauseTimer == 0) ? 2 : 0; if (timer == 3) { Shot.spawnAt(stageIndex - 1, rawX, rawY); } if (timer == 5) { phase++; timer = 0; } break;
            case 4: case 8: frame = 0; velX = (0); velY = toFixed(6); if (timer == 6) { phase++; timer = 0; } break;
            case 9: velX = dxTable[pauseTimer] * (toFixed(4) + (toFixed(1) >> 2) * timer); velY = (0); frame = timer / 3 % 4 + 1; if (frame == 4) { frame = 2; } break;
        }
        palette = pauseTimer == 0 ? 0 : 2;
    }

    // clamp height, then accelerate sideways
    private void slowDrift() {
        // Straight-line flyer set up by initState; here its height is capped at 180 px and it
        // gains sideways speed after 90 ticks.
        if (rawY > toFixed(40 * 9 / 2)) rawY = toFixed(40 * 9 / 2);
        if (animTimer > 30 * 3) { velX += dxTable[pauseTimer] * (toFixed(1) >> 2); }
        frame = animTimer / 3 % 2;
    }

    // alternating vertical and horizontal hops
    private void hopSweep() {
        // Alternates 8-tick moves with 8-tick pauses that fire on their 4th tick. After a vertical
        // move it turns toward the player's x; after a horizontal move it picks up or down.
        switch (phase) {
            case 0: velX = (0); velY = dyTable[pauseTimer] * toFixed(2); if (timer == 8) { phase++; timer = 0; } break;
            case 1: velX = (0); velY = (0); if (timer == 4) { Shot.spawnAt(stageIndex - 1, rawX, rawY); } if (timer == 8) { phase++; timer = 0; pauseTimer = (posX < player.posX) ? 0 : 2; } break;
            case 2: velX = dxTable[pauseTimer] * toFixed(2); velY = (0); if (timer == 8) { phase++; timer = 0; } break;
            case 3: velX = (0); velY = (0); if (timer == 4) { Shot.spawnAt(stageIndex - 1, rawX, rawY); } if (timer == 8) { phase = 0; timer = 0; pauseTimer = (posY < player.posY && animTimer < 72) ? 3 : 1; } break;
        }
        frame = animTimer / 2 % 3;
    }

    /**
     * flags serves as hit points. initState sets it to 1, so any damage of 1 or more destroys.
     */
    public final void onHit(int damage) {
        flags -= damage; if (flags <= 0) destroy();
    }

    /**
     * Clears both the pool and all group counts, so later deaths count groups from zero.
     */
    public static void resetAll() {
        for (int i = POOL_SIZE - 1; i >= 0; i--) pool[i].active = false;
        for (int i = POOL_SIZE - 1; i >= 0; i--) activeCounts[i] = 0;
    }

    /**
     * Scans from the top of the pool and re-initialises the first inactive entry. If all 40 are
     * active the spawn is dropped.
     */
    public static void spawn(int slot, int type, int baseStage, int x, int y, int variant) {
        // No spawns once projector.tickCount exceeds 4285.
        if (projector.tickCount > 4285) return;
        // The stage rises by one per 1024 ticks, for example +2 at tick 2048.
        int stage = baseStage + (projector.tickCount >> 10);
        for (int i = POOL_SIZE - 1; i >= 0; i--) {
            if (!pool[i].active) {
                pool[i].initState(slot, type, stage, x, y, variant);
                return;
            }
        }
    }

    /**
     * Awards index points (100 from initState), spawns an effect and updates the group count.
     */
    private void destroy() {
        active = false;
        player.addScore(index);
        EffectPool.spawn(1, rawX, rawY);
        // The popup shows only when this death empties its slot's count, or for every death in
        // slot 0.
        if (--activeCounts[slot] == 0 || slot == 0) {
            ScorePopup.spawn(counter, rawX, rawY, velX, velY);
        }
    }

    /**
     * Alternate types borrow a base sheet: 24 to 7, 25 to 2, 26 to 10, and 27 (the last id) to 14.
     */
    public final void draw() {
        int kind = type;
        if (kind >= ST_SWOOP_ALT) {
            if (kind == ST_SWOOP_ALT) kind = ST_SHUTTLE;
            else if (kind == ST_SHUTTLE_ALT) kind = ST_SWOOP;
            else if (kind == ST_FIRE_BURST) kind = ST_CIRCLE;
            else kind = ST_SINE_FOLLOW;
        }
        // frameData holds 4 bytes per kind, and the frame is cut from the sheet at x = frame * fw.
        int fw = frameData[kind << 2];
        int fh = frameData[1 + (kind << 2)];
        drawSprite(sprites[kind], frame * fw, 0, fw, fh, palette, toPixel(posX), toPixel(posY), 3);
    }

    /**
     * Resets every per-enemy field, then applies the type's start. Most types mirror their spawn x
     * about 240 px when pauseTimer is 2, for example 40 px becomes 200 px, and rebuild rawX
     * through projector.wrap.
     */
    private void initState(int slot, int type, int stage, int x, int y, int variant) {
        // The count is raised before anything else, so destroy can balance it for every spawned
        // member.
        activeCounts[slot]++;

        rawX = x; rawY = y; posX = projector.offset(rawX); posY = ScrollLayer.identity(rawY); velX = 0; velY = 0;
        // The facing defaults to 2 while player.pauseTimer is 0, otherwise 0.
        halfWidth = toFixed(frameData[2 + (type << 2)]); halfHeight = toFixed(frameData[3 + (type << 2)]); pauseTimer = (player.pauseTimer == 0) ? 2 : 0;
        flags = 1; index = 100; counter = 0; inWorld = true;

        animTimer = 0; active = true; this.type = type; this.stageIndex = stage; frame = 0;
        palette = 0; phase = 0; timer = 0;
        this.slot = slot;
        // variant is kept only where a case copies it back below, so other types always run with
        // variant 0.
        this.variant = 0;

        switch (type) {
            case ST_TRACK_PLAYER: {
                if (pauseTimer == 2) {
                    posX = (toFixed(40 * 6)) - posX;
                    rawX = projector.wrap(posX);
                }
                velX = (dxTable[pauseTimer]);
                counter = coinKinds[projector.stage % 8];
                break;
            }
            case ST_SWOOP:
            case ST_SWOOP_ALT: {
                if (pauseTimer == 2) {
                    posX = (toFixed(40 * 6)) - posX;
                    rawX = projector.wrap(posX);
                }
                velX = toFixed(1 * 5) * dxTable[pauseTimer];
                break;
            }
            case ST_WAVE: {
                // Mirrors on 0 rather than 2, the reverse of the other types.
                if (pauseTimer == 0) {
                    posX = (toFixed(40 * 6)) - posX;
                    rawX = projector.wrap(posX);
                }

                // Screen-space movement: update integrates posX/posY directly.
                inWorld = false;
                break;
            }
            case ST_ZIGZAG: {
                if (pauseTimer == 2) {
                    posX = (toFixed(40 * 6)) - posX;
                    rawX = projector.wrap(posX);
                }

                this.variant = variant;
                counter = coinKinds[projector.stage % 8];
                break;
            }
            case ST_LOOP_DIVE: {
                if (pauseTimer == 2) {
                    // right side
                    posX = (toFixed(40 * 6)) - posX;
                    rawX = projector.wrap(posX);
                }
                this.variant = variant;
                counter = coinKinds[projector.stage % 8];
                break;
            }
            case ST_SHUTTLE: {
                // Fixed start facing and velocity regardless of the player.
                pauseTimer = 0;
                velX = (toFixed(1 * 5));
                velY = (toFixed(1 * 6));
                break;
            }
            case ST_SPIRAL: {
                if (pauseTimer == 2) {
                    posX = (toFixed(40 * 6)) - posX;
                    rawX = projector.wrap(posX);
                }
                counter = coinKinds[projector.stage % 8];
                break;
            }
            case ST_SINE_BOB: {
                if (pauseTimer == 2) {
                    posX = (toFixed(40 * 6)) - posX;
                    rawX = projector.wrap(posX);
                }
                velX = (toFixed(3) * dxTable[pauseTimer]);
                counter = coinKinds[projector.stage % 8];
                break;
            }
            case ST_CIRCLE: {
                if (pauseTimer == 2) {
                    // right side
                    posX = (toFixed(40 * 6)) - posX;
                    rawX = projector.wrap(posX);
                }
                this.variant = variant;
                counter = coinKinds[projector.stage % 8];
                break;
            }
            case ST_DIVE:
                if (pauseTimer == 2) {
                    posX = (toFixed(40 * 6)) - posX;
                    rawX = projector.wrap(posX);
                }

                this.variant = variant;
                counter = coinKinds[projector.stage % 8];
                break;
            case ST_ORBIT: {
                if (pauseTimer == 2) {
                    posX = (toFixed(40 * 6)) - posX;
                    rawX = projector.wrap(posX);
                }

                velX = (toFixed(9) >> 1) * dxTable[pauseTimer];
                this.variant = variant;
                break;
            }
            case ST_ARC: {
                if (pauseTimer == 2) {
                    posX = (toFixed(40 * 6)) - posX;
                    rawX = projector.wrap(posX);
                }
                this.variant = variant;
                counter = coinKinds[projector.stage % 8];
                break;
            }
            case ST_FORMATION_ENTER:
                // Only a leader (variant 0) mirrors its position. Copies take their facing from
                // bit 8 and start in the phase matching their lowest set bit.
                if (variant == 0) {
                    if (pauseTimer == 2) {
                        posX = (toFixed(40 * 6)) - posX;
                        rawX = projector.wrap(posX);
                    }
                } else pauseTimer = (variant & 8) == 0 ? 0 : 2;

                velX = dxTable[pauseTimer] * toFixed(3);
                this.variant = variant;
                counter = coinKinds[projector.stage % 8];
                if ((this.variant & 1) != 0) {
                    phase = 3;
                } else if ((this.variant & 2) != 0) phase = 2;
                else if ((this.variant & 4) != 0) phase = 1;
                break;
            case ST_SPIRAL_RING:
                // Offsets the start by 6 px along the variant's direction before deriving
                // rawX/rawY.
                if (pauseTimer == 2) posX = (toFixed(40 * 6)) - posX;
                posX += dxTable[variant] * toFixed(6);
                posY -= dyTable[variant] * toFixed(6);
                rawX = projector.wrap(posX);
                rawY = ScrollLayer.identityValue(posY);

                this.variant = variant;
                counter = coinKinds[projector.stage % 8];
                break;
            case ST_PATROL: {
                if (pauseTimer == 2) {
                    posX = (toFixed(40 * 6)) - posX;
                    rawX = projector.wrap(posX);
                }

                counter = coinKinds[projector.stage % 8];
                break;
            }
            case ST_PENDULUM:
                if (pauseTimer == 2) {
                    posX = (toFixed(40 * 6)) - posX;
                    rawX = projector.wrap(posX);
                }

                velX = (toFixed(3) * dxTable[pauseTimer]);
                phase = ((variant & 1) == 0) ? 3 : 1;
                this.variant = variant;
                counter = coinKinds[projector.stage % 8];
                break;
            case ST_BLINK: {
                if (pauseTimer == 2) {
                    posX = (toFixed(40 * 6)) - posX;
                    rawX = projector.wrap(posX);
                }

                inWorld = false;
                break;
            }
            case ST_WIGGLE: {
                if (pauseTimer == 2) {
                    posX = (toFixed(40 * 6)) - posX;
                    rawX = projector.wrap(posX);
                }

                velX = (toFixed(3) * dxTable[pauseTimer]);
                this.variant = variant;
                counter = coinKinds[projector.stage % 8];
                break;
            }
            case ST_SLOW_DRIFT: {
                // Angles for variants 0..7; variants 0..3 get facing 0 and 4..7 facing 2.
                int[] animValue = new int[]{8, 18, 34, 58, 72, 94, 110, 120};
                pauseTimer = (variant <= 3) ? 0 : 2;
                int i = animValue[variant];
                velX = toPixel(toFixed(6) * sineTable[i]);
                velY = toPixel(toFixed(6) * cosTable[i]);
                // Starts 29 steps back along its velocity from (120, 150), so it passes that point
                // on tick 29.
                posX = toFixed(120) - velX * (14 * 2 + 1);
                posY = toFixed(150) - velY * (14 * 2 + 1);
                rawX = projector.wrap(posX);
                rawY = ScrollLayer.identityValue(posY);

                counter = coinKinds[projector.stage % 8];
                break;
            }
            case ST_HOP_SWEEP: {
                if (pauseTimer == 2) {
                    posX = (toFixed(40 * 6)) - posX;
                    rawX = projector.wrap(posX);
                }

                counter = coinKinds[projector.stage % 8];
                // Random start: a vertical move up or down, or a horizontal move in the default
                // facing.
                if (FantasyZone.random(2) == 0) {
                    phase = 0;
                    pauseTimer = FantasyZone.random(2) == 0 ? 1 : 3;
                } else phase = 2;
                break;
            }
            case ST_SHUTTLE_ALT: {
                pauseTimer = 0;
                velX = (toFixed(1 * 5));
                velY = (toFixed(1 * 6));
                break;
            }
            case ST_FIRE_BURST: {
                if (pauseTimer == 2) {
                    // right side
                    posX = (toFixed(40 * 6)) - posX;
                    rawX = projector.wrap(posX);
                }
                this.variant = variant;
                counter = coinKinds[projector.stage % 8];
                break;
            }
            case ST_SINE_FOLLOW_ALT: {
                if (pauseTimer == 2) {
                    posX = (toFixed(40 * 6)) - posX;
                    rawX = projector.wrap(posX);
                }
                break;
            }
        }

        updateBounds();
    }
}
