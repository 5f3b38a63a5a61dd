/*
 * Runs one stage's horizontally wrapping playfield: a 2048-pixel world position held in fixed
 * point with 12 fractional bits, advanced by move either at a steady auto speed or by following
 * the ship, and read by drawBackground and drawOverlay to place repeating image strips. tick walks
 * the current stage's spawn timeline and launches formations at positions relative to the view.
 * loadStage loads the stage's images one step per call so the work is spread over frames, then
 * spawns the first wave. resetState and clearFlags return the scroll to its start, and finish and
 * syncState decide when the stage ends and the exit opens.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ScrollLayer {
    public boolean ready;    // ready for next stage
    public int stage;        // stage index
    public int timer;        // frames counted before finishing
    public int index;        // index for waves
    /**
     * Set by resetState to (stage % 8) % 7, so stage index 7 maps to 0; finish passes it to
     * Actor.loadStage.
     */
    public int lane;
    /**
     * True while the ship pushes the view along; move sets it when the ship moves outward inside
     * an edge zone and clears it otherwise.
     */
    public boolean grabbed;
    /**
     * 8192 raw units, two pixels; move derives its speeds from it, e.g. (unit * 10) >> 3 = 10240 =
     * 2.5 px per tick.
     */
    public static final int unit = toFixed(2);

    public boolean pickupSpawned; // bonus pickup already spawned
    /**
     * Step that loadStage moves to after the current call; an IOException lowers it so the failed
     * step is retried after its arrays are rebuilt.
     */
    static int nextLoadStep;

    /**
     * Shared by all instances; loadStage rebuilds them step by step and nulls most of them in step
     * 0 so the previous stage's images can be collected.
     */
    public static Image[] bgImages, tileImages, faceImages, bgLayer;
    public static Image bgImage;
    /**
     * Spawn timelines indexed by stage % 8, seven ints per row: trigger tick followed by the six
     * FormationEnemy.spawn arguments.
     */
    public static final int[][] schedule;

    public int velocity;     // scroll velocity (fixed point)
    public int position;     // current level scroll position
    public boolean finished; // end reached flag
    /**
     * When set, stage index 7 draws its single background and drawBackground skips the ground
     * layer.
     */
    public boolean trailMode;
    public int tickCount;
    public int cursor;       // current tick in timeline

    /**
     * Runs once per frame until finished: spawns the bonus pickup once, then every timeline row
     * whose trigger tick equals the advanced cursor.
     */
    public final void tick() {
    	int[] events;
        if (finished) return;

        // Every eighth stage reuses a timeline; laps are told apart only by the stage / 8 term
        // added to the third spawn argument.
        events = schedule[stage % 8];
        // pickupSpawned stops repeats within a stage; clearFlags resets it.
        if (!pickupSpawned && FantasyZone.player.counter >= 2000 && FantasyZone.player.weapons[1] == 0) {
            Pickup.spawn(true, FantasyZone.player.pauseTimer);
            pickupSpawned = true;
        }

        cursor++;
        // Several consecutive rows may share one tick, so the loop keeps spawning until the next
        // row's tick differs.
        while (events[7 * index + 0] == cursor) {
            // Columns 4 and 5 are pixel values turned into fixed point; column 4 is offset from
            // the current scroll position and wrapped into the world.
            FormationEnemy.spawn(events[7 * index + 1], events[7 * index + 2], events[7 * index + 3] +
                    (stage / 8), wrap(toFixed(events[7 * index + 4])),
                    identityValue(toFixed(events[7 * index + 5])),
                    events[7 * index + 6]);
            index++;
        }

        // A row whose tick is zero or negative is a loop marker: e.g. {-100, 3, ...} sets cursor
        // to 100 and steps index back three rows, so those rows replay.
        if ((events[7 * index + 0]) <= 0) {
            cursor = -events[7 * index + 0];
            index -= events[7 * index + 1];
        }
    }

    public final void drawBackground() {
        // Whole pixels; the 12 fraction bits are dropped.
        int pos = fromFixed(position);

        if (stage % 8 == 7) {
            if (trailMode) {
                FantasyZone.screen.drawImage(bgImages[0], 0, 0, 20);
            }
        } else {
            // Sky scrolls at half speed through four 256-wide tiles, which exactly cover the 1024
            // half-speed positions, so the wrap is seamless. pos 1100 gives 550, tile 2, off 38:
            // tile 2 at x = -38, tile 3 at 218.
            int tile = (pos >> 1) / 256;
            int off = (pos >> 1) % 256;
            FantasyZone.screen.drawImage(bgImages[(tile + 0) & 3], 0 - off, 0, 20);
            FantasyZone.screen.drawImage(bgImages[(tile + 1) & 3], 256 - off, 0, 20);
        }

        // Ground scrolls at full speed with two alternating 512-wide images anchored at
        // bottom-left on y = 200; four 512 segments fill 2048, so parity survives the wrap.
        if (stage != 1 && !trailMode) {
            int part = pos / 512;
            int rem = pos % 512;
            FantasyZone.screen.drawImage(bgLayer[(part + 0) & 1], 0 - rem, 200, 36);
            FantasyZone.screen.drawImage(bgLayer[(part + 1) & 1], 512 - rem, 200, 36);
        }
    }

    public final void drawOverlay() {
        int pos = fromFixed(position);
        // Draws the ground layer for stage index 1; stage 1 itself, whose layer drawBackground
        // skips, uses a 1024 period, while later laps use 512.
        if (stage % 8 == 1) {
            if (stage == 1) {
                int part = pos / 1024;
                int rem = pos % 1024;
                FantasyZone.screen.drawImage(bgLayer[(part + 0) & 1], 0 - rem, 200, 36);
                FantasyZone.screen.drawImage(bgLayer[(part + 1) & 1], 1024 - rem, 200, 36);
            } else {
                int part = pos / 512;
                int rem = pos % 512;
                FantasyZone.screen.drawImage(bgLayer[(part + 0) & 1], 0 - rem, 200, 36);
                FantasyZone.screen.drawImage(bgLayer[(part + 1) & 1], 512 - rem, 200, 36);
            }
        }
    }

    public final boolean finish() {
        // The short circuit means stage index 7 ends at once without counting; other stages end on
        // the 50th call.
        if (stage % 8 == 7 || ++timer == 50) {
            finished = true;
            FantasyZone.player.exitOpen = false;
            Actor.deactivateAll();
            Actor.loadStage(lane, stage);
            return true;
        }
        return false;
    }

    /**
     * Signed distance of x from the view's left edge in [-1024, 1024) px fixed point; e.g.
     * position 2000 px, x 10 px gives 58 px, and the reverse gives -58 px.
     */
    public final int offset(int x) {
        int dx = (toFixed(2048) + x - position) % toFixed(2048);
        if (dx >= (toFixed(2048) >> 1)) {
            dx -= toFixed(2048);
        }
        return dx;
    }

    public static int identity(int x) {
        return x;
    }

    /**
     * Turns an offset from the view's left edge into a world coordinate in [0, 2048) px, adding
     * one world width first so small negative sums stay positive.
     */
    public final int wrap(int x) {
        return (toFixed(2048) + position + x) % toFixed(2048);
    }

    public static int identityValue(int x) {
        return x;
    }

    public final void resetState() {
        tickCount = 0;
        cursor = 0;
        index = 0;
        lane = (stage % 8) % 7;
        clearFlags();
    }

    /**
     * Incremental loader: each call runs the current step, advances loadStep and triggers garbage
     * collection, returning true only once every step has run.
     */
    public final boolean loadStage(int alvl) {
        // A different stage (compared mod 8) replaces stage and restarts from step 0; otherwise
        // loading continues where it stopped.
        if (stage % 8 != alvl % 8) {
            stage = alvl;
            loadStep = 0;
        }

        int x = alvl % 8;
        nextLoadStep = loadStep + 1;

        switch (loadStep) {
            case 0: // release images
            	bgImages = null;
            	bgImage = null;
            	bgLayer = null;
            	UpgradeShop.images = null;
            	PlayerShip.sprites = null;
                break;

            case 1: // layer and face image arrays
                bgLayer = new Image[2];
                faceImages = new Image[4];
                break;

            case 2: // layer and face images
                try {
                    // Zero-padding keeps two digits: x = 0 loads "/f102.1.png", x = 4 loads
                    // "/f110.1.png".
                    bgLayer[0] = Image.createImage("/f1" +
                        (x < 4 ? "0" : "") + (2 + x * 2) + ".1.png");
                    bgLayer[1] = Image.createImage("/f1" +
                        (x < 4 ? "0" : "") + (2 + x * 2) + ".2.png");
                    for (int i = 0; i < 4; i++) {
                        faceImages[i] = Image.createImage("/face_" + i + ".png");
                    }
                } catch (IOException e) {
                    System.out.println("Errors 2");
                    // Back to step 1 so the arrays are rebuilt and the images reloaded.
                    nextLoadStep = 1;
                }
                break;

            // Steps that do nothing, so the load spans more calls.
            case 3:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                break;

            case 4: // ship images & tile array
                PlayerShip.sprites = new Image[2];
                // Stage index 7 needs eleven tile images, every other stage two.
                tileImages = new Image[x == 7 ? 11 : 2];
                break;

            case 5: // load ship and tile images
                for (int i = 0; i < 2; i++) {
                    try {
                        PlayerShip.sprites[i] = Image.createImage("/f100." + (i + 1) + ".png");
                    } catch (IOException ex) {
                        System.out.println("Error 5");
                        nextLoadStep = 3;
                        // Leaves only the ship loop; the tile images below are still attempted.
                        break;
                    }
                }
                int sp = 3;
                if (x == 7) {
                    // Skips alternate numbers for the first seven: files f100.4, 6, ..., 16, then
                    // 17 to 20.
                    for (int i = 0; i < 11; i++) {
                        if (i < 7) sp++;
                        try {
                            tileImages[i] = Image.createImage("/f100." + (sp++) + ".png");
                        } catch (IOException ex) {
                            System.out.println("Error 5");
                            nextLoadStep = 3;
                            break;
                        }
                    }
                } else {
                    // x = 0 loads f100.3 and f100.4; each stage moves up by two.
                    int offset = 3 + x * 2;
                    try {
                        tileImages[0] = Image.createImage("/f100." + offset + ".png");
                        tileImages[1] = Image.createImage("/f100." + (offset + 1) + ".png");
                    } catch (IOException ex) {
                        nextLoadStep = 3;
                    }
                }
                break;

            case 6: // shop UI images
                UpgradeShop.images = new Image[5];
                break;

            case 7: // load shop images (always f4.x)
                for (int i = 0; i < 5; i++) {
                    try {
                        UpgradeShop.images[i] = Image.createImage("/f4." + (i + 1) + ".png");
                    } catch (IOException e) {
                        nextLoadStep = 6;
                        break;
                    }
                }
                break;

            case 8: // background image array
                bgImages = new Image[4];
                break;

            case 9: // load background images (varies by stage)
                if (x == 7) {
                    // A blank mutable 176x176 image, apparently for drawing into at runtime, plus
                    // one loaded picture.
                    bgImages[0] = Image.createImage(176, 176);
                    try {
                        bgImage = Image.createImage("/f115.png");
                    } catch (IOException e) {
                        nextLoadStep = 8;
                        break;
                    }
                } else {
                    try {
                        // Padding cutoff is x < 5 here: x = 4 gives "/f109.1.png", x = 5 gives
                        // "/f111.1.png".
                        bgImages[0] = Image.createImage("/f1" +
                            (x < 5 ? "0" : "") + (1 + x * 2) + ".1.png");
                        bgImages[1] = Image.createImage("/f1" +
                            (x < 5 ? "0" : "") + (1 + x * 2) + ".2.png");
                        bgImages[2] = Image.createImage("/f1" +
                            (x < 5 ? "0" : "") + (1 + x * 2) + ".3.png");
                        bgImages[3] = Image.createImage("/f1" +
                            (x < 5 ? "0" : "") + (1 + x * 2) + ".4.png");
                    } catch (IOException e) {
                        nextLoadStep = 8;
                    }
                }
                break;

            default:
                // Reached after step 16; loadStep is not advanced here, so later calls come back
                // to this branch.
                if (x == 7) {
                    finished = true;
                }

                Enemy.spawnWave(stage);
                return true;
        }

        loadStep = nextLoadStep;
        System.gc();
        return false;
    }

    /**
     * Current step of loadStage; zeroed whenever a new stage mod 8 is requested.
     */
    public int loadStep;

    private static int fromFixed(int n) { return n >> 12; }
    private static int toFixed(int n) { return n << 12; }

    public final void clearFlags() {
        // Starts the view 120 px left of world x 0, so offset(0) is 120: world origin at screen
        // centre of the 240 px view.
        position = toFixed(2048) - (toFixed(240) >> 1);
        velocity = 0;
        timer = 0;
        pickupSpawned = false;
        finished = false;
        trailMode = false;
        ready = false;
    }

    public final boolean syncState() {
        if (!finished) return false;

        // Ready once the first actor slot is inactive; only then may the exit open, except on
        // stage index 7.
        ready = !Actor.actors[0].active;
        if (stage % 8 != 7) {
            FantasyZone.player.exitOpen = ready;
        }

        return ready;
    }

    /**
     * Updates position for one frame; in manual mode it keeps the ship's screen offset within
     * zones, either snapping, pulling gradually or letting the ship push the view.
     */
    public final void move(PlayerShip ship, boolean isAuto) {
        // Sign of the ship's facing; its product with velocity tells whether scroll and ship
        // agree.
        int dir = GameObject.dxTable[ship.pauseTimer];

        if (isAuto) {
            // Auto-scroll
            grabbed = false;
            // Accelerates by 0.5 px per tick up to 3 px per tick.
            velocity += (toFixed(1) >> 1);
            if (velocity >= toFixed(3)) velocity = toFixed(3);
            position = (toFixed(2048) + position + velocity) % toFixed(2048);
        } else {
            int offset;

            // Ship carries the scroll along while moving in the scroll direction
            if (grabbed && ship.moving && dir * velocity > 0) {
                // While pushing, scroll speed is ship speed plus 3 px, then position is corrected
                // so the ship stays at offset at least 70 px moving right or at most 106 px moving
                // left.
                velocity = dir * (PlayerShip.speedSteps[ship.weapons[0]] + toFixed(3));
                position = (toFixed(2048) + position + velocity) % toFixed(2048);
                offset = this.offset(ship.rawX);

                if (dir > 0) {
                    if (offset <= toFixed(70)) {
                        position = (toFixed(2048) + position - (toFixed(70) - offset)) % toFixed(2048);
                    }
                } else {
                    if (offset >= toFixed(106)) {
                        position = (toFixed(2048) + position - (toFixed(106) - offset)) % toFixed(2048);
                    }
                }
            } else {
                grabbed = false;

                // Handle direction flip or acceleration
                if (dir * velocity < 0) {
                    // Reversal snaps straight to 2.5 px per tick in the new direction.
                    velocity = dir * ((unit * 10) >> 3);
                } else {
                    // Otherwise adds 0.625 px per tick: from rest, 0.625, 1.25, 1.875, then capped
                    // at 2.5.
                    velocity += dir * ((unit * 10) >> 5);
                    if ((velocity * dir) >= ((unit * 10) >> 3)) {
                        velocity = dir * ((unit * 10) >> 3);
                    }
                }

                position = (toFixed(2048) + position + velocity) % toFixed(2048);
                offset = this.offset(ship.rawX);

                // Ship near the left edge
                if (offset <= toFixed(90)) {
                    if (dir < 0) {
                        if (ship.moving) {
                            grabbed = true;
                            // A one-raw-unit velocity keeps the sign, so the grabbed test on the
                            // next call passes.
                            velocity = dir;
                        }
                    } else {
                        // Within 2.5 px of the 90 px line, the view snaps so the ship sits exactly
                        // at 90; further in, it pulls by 3.75 px grounded or 1.25 px airborne per
                        // tick.
                        if (offset >= toFixed(90) - ((unit * 10) >> 3)) {
                            position = (toFixed(2048) + position - (toFixed(90) - offset)) % toFixed(2048);
                        } else {
                            if (ship.grounded) {
                                position = (toFixed(2048) + position - (((unit * 10) >> 3) * 3 >> 1)) % toFixed(2048);
                            } else {
                                position = (toFixed(2048) + position - (unit * 10 >> 3 >> 1)) % toFixed(2048);
                            }
                        }
                    }
                }

                // Ship near the right edge
                if (offset >= toFixed(150)) {
                    if (dir > 0) {
                        if (ship.moving) {
                            grabbed = true;
                            velocity = dir;
                        }
                    } else {
                        // Mirror of the left zone around the 150 px line.
                        if (offset <= toFixed(150) + ((unit * 10) >> 3)) {
                            position = (toFixed(2048) + position - (toFixed(150) - offset)) % toFixed(2048);
                        } else {
                            if (ship.grounded) {
                                position = (toFixed(2048) + position + (((unit * 10) >> 3) * 3 >> 1)) % toFixed(2048);
                            } else {
                                position = (toFixed(2048) + position + (unit * 10 >> 3 >> 1)) % toFixed(2048);
                            }
                        }
                    }
                }
            }

            // Hard clamp: player must always be in view
            if (offset < toFixed(20)) {
                // Uses the offset measured earlier in this call; pins the ship to 20 or 220 px on
                // screen.
                position = (toFixed(2048) + ship.rawX - toFixed(20)) % toFixed(2048);
            }
            if (offset > toFixed(220)) {
                position = (toFixed(2048) + ship.rawX - toFixed(220)) % toFixed(2048);
            }
        }

        // Counts every call, auto or manual.
        tickCount++;
    }

    static {
        // Only the outer array is created here; its seven timelines are left null.
        schedule = new int[7][];
    }
}
