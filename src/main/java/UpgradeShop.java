/*
 * Runs a timed upgrade shop of twelve items in a six-by-two grid wider than the screen. start
 * places the cursor and arms a 30-second timer; update moves cursor and camera from a key bitmask,
 * finds the slot or exit under the cursor and handles purchases against the ship's money; paint
 * draws the grid from the same slot geometry. Prices live in currentCost, restored from baseCost
 * by reset, while item 11 follows its own price ladder in maxCosts.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UpgradeShop {
    // === Shop tables ===
    public static final int[] costStep = new int[11];    // argument passed to PlayerShip.addCounter
    public static final int[] unlockLevel = new int[11]; // level at which an item is sold out

    /**
     * Frame per slot in images[2]; paint shifts the strip up by offsets[i] * 67 so one 67 px frame
     * shows through the clip.
     */
    public static final int[] offsets = new int[12];

    // === Upgrade Data ===
    public static final int[] baseCost = new int[12];
    /**
     * Added to an item's price after each purchase of items 0 to 10.
     */
    public static final int[] increment = new int[11];
    public static final int[] maxCosts = new int[3]; // costs of the extra life item

    // === Shop State ===
    private int currentCost[] = new int[12];
    public static Image images[]; // shop images
    private boolean affordable;
    /**
     * cursorX is in grid coordinates, turned into screen x by subtracting cameraX; cursorY is
     * already screen y.
     */
    private int cursorX, cursorY;

    private int cameraX;
    private int selected; // 13 = none, 12 = exit
    private boolean bought[];
    private int pickCount; // current extra life cost tier
    private int picked[]; // last bought upgrade per group

    // === State Management ===
    private int timeLeft; // ms until auto-exit

    public final boolean update(PlayerShip pl, int bt) {
        // Each call stands for 70 ms.
        timeLeft -= 70;

        // Timeout
        if (timeLeft <= 0) return true;

        // === Cursor movement ===
        if (!((bt & 0x4040) == 0) && cursorX < 510) cursorX += 8;
        // Each direction tests two bits of bt, so either of two keys moves the cursor 8 px
        // horizontally or 6 px vertically.
        if (!((bt & 0x2010) == 0) && cursorX > 8) cursorX -= 8;
        // Camera follows in 8 px steps to keep the cursor between 40 and 160 px on screen.
        if ((cursorX - cameraX) < 40 && cameraX > 0) cameraX -= 8;
        if ((cursorX - cameraX) >= 160 && cameraX < 510) cameraX += 8;
        if (!((bt & 0x8100) == 0) && cursorY < 148) cursorY += 6;
        if (!((bt & 0x1004) == 0) && cursorY > 19) cursorY -= 6;

        // === Cursor selection ===
        selected = 13;
        // Exit hotspot uses screen x; a slot found below overrides it.
        if (inRange(76, (cursorX - cameraX), 108)
         && inRange(71, cursorY, 79)) {
            selected = 12;
        }
        // Slot index is col + row * 2 with row as horizontal position: slot x from 10 + row * 88,
        // 76 wide; y from 2 + col * 78, 67 high. Setting row to -1 and col to 1 ends both loops.
        for (int col = 0; col < 2; col++) {
            for (int row = 5; row >= 0; row--) {
                if (inRange(10 + row * 88, cursorX, 10 + row * 88 + 76)
                 && inRange(2 + col * 78, cursorY, 2 + col * 78 + 67)) {
                    // cursorX 100, cursorY 30 hits row 1 (98 to 174) and col 0 (2 to 69): slot 2.
                    selected = col + row * 2;
                    row = -1;
                    col = 1;
                }
            }
        }

        affordable = false;
        if (selected != 13 && selected != 12) {
            affordable = pl.counter >= currentCost[selected] && !bought[selected];
        }

        // === Button press ===
        if ((bt & 0x10c20) != 0) {
            if (selected == 12) {
                for (int i = 0; i < 3; i++) picked[i] = 0;
                return true; // exit shop
            } else if (affordable) {
                pl.addMoney(-currentCost[selected]);

                if (selected == 11) {
                    // Extra life item
                    pl.respawns++;

                    // Extra-life ladder: first bought at baseCost[11], then maxCosts[0], [1], [2],
                    // staying at maxCosts[2] after that.
                    currentCost[selected] = maxCosts[pickCount];

                    if (pickCount < maxCosts.length - 1) {
                        pickCount++;
                    }
                } else {
                    // Sold out once the new level reaches unlockLevel; item 11 is never marked
                    // sold out.
                    bought[selected] = pl.addCounter(selected, costStep[selected]) >= unlockLevel[selected];

                    // Records the chosen item per group: 0 to 3 give picked[0] 1 to 4, 4 to 6 give
                    // picked[1] 1 to 3, the rest picked[2], e.g. slot 8 gives 2.
                    if (inRange(0, selected, 3)) {
                        picked[0] = selected - 0 + 1;
                    } else if (inRange(4, selected, 6)) {
                        picked[1] = selected - 4 + 1;
                    } else {
                        picked[2] = selected - 7 + 1;
                    }

                    currentCost[selected] += increment[selected];
                }

                // Rechecked so the label blink reflects the new price and money.
                affordable = pl.counter >= currentCost[selected]
                          && !bought[selected];
            }
        }
        return false;
    }

    public final void paint(Graphics g) {
        g.setColor(0x42D373);
        g.fillRect(0, 0, 240, 200);

        // Slot position matches update's hit test, so index row maps to the same box.
        for (int row = 11; row >= 0; row--) {
            int x = 10 + (row / 2) * 88 - cameraX;
            int y = 2 + (row % 2) * 78;

            // Draw slot box
            g.setClip(x, y, 76, 67);
            g.drawImage(images[2], x, y - offsets[row] * 67, 20);

            // Item label, blinking while the selected item is affordable
            if (!(row == selected && (FantasyZone.frameCounter & 4) == 0 && affordable)) {
                // Hidden while bit 2 of the frame counter is clear, so an affordable selection
                // blinks four frames on, four off; label strip holds 24 px per item.
                g.setClip(x + 5, y + 6, 64, 24);
                g.drawImage(images[3], x + 5, y + 6 - row * 24, 20);
            }

            // Item text
            FantasyZone.drawLabelFixed(2, FantasyZone.getText(131 + row), x + 6, y + 37);
            FantasyZone.drawLabelFixed(2, FantasyZone.getText(143 + row), x + 6, y + 45);

            // Price box
            FantasyZone.drawLabelFixed(4, "$", x + 6, y + 53);
            FantasyZone.drawScore(4, currentCost[row], x + 69, y + 53);

            // Sold-out marker
            if (bought[row]) {
                g.drawImage(images[4], x + 17, y + 10, 20);
            }
        }

        // Exit
        FantasyZone.drawLabelFixed(selected == 12 ? 1 : 4, "EXIT", 76, 70);

        // Time left
        FantasyZone.drawLabel(1, "" + (timeLeft / 1000), 4, 95);

        // Cursor
        g.setClip(0, 0, 180, 180);

        // Clip allows 180x180; cursor drawn bottom-left at its screen position.
        g.drawImage(images[0], cursorX - cameraX, cursorY, Graphics.BOTTOM | Graphics.LEFT);
    }

    public final void reset() {
        // Restores all twelve prices and restarts the extra-life ladder.
        for (int i = 11; i >= 0; i--)
            currentCost[i] = baseCost[i];

        pickCount = 0;
    }

    private static boolean inRange(int x1, int x2, int x3) {
        return x1 <= x2 && x2 <= x3;
    }

    public final void start(PlayerShip pl) {
        cameraX = 0;
        cursorX = 92;
        cursorY = 75;
        timeLeft = 30000;
        // Covers the eleven items with unlock levels; sold-out state comes from the ship's
        // counters.
        for (int i = unlockLevel.length - 1; i >= 0; i--)
            bought[i] = pl.counters[i] >= unlockLevel[i];
    }

    // Constructor
    public UpgradeShop() {
        bought = new boolean[12];
        picked = new int[3];
    }
}
