/*
 * Runs a timed parts-selection panel with three groups of ship parts. initParts builds a flat list
 * of part indices from the ship's counters: a leading entry 0, then for each group a header entry
 * followed by the parts the ship owns, recording where each group starts; it also moves each
 * group's selection. handleInput is then called once per step, counting the timer down, writing a
 * confirmed choice into ship.weapons and returning true when the menu should close. paint draws
 * the list, cursor and selection markers from that same state.
 */
import javax.microedition.lcdui.Graphics;

public final class PartsMenu {
    private static PartsMenu instance;
    public static final String[] groupNames;
    public static final String[] partNames;
    private static final int[] thresholds;
    private int cursorIndex;
    private int itemCount;
    private int[] itemIndices;
    /**
     * List position of each group's header entry.
     */
    private int[] groupStart;
    /**
     * List position of each group's chosen entry, marked with an asterisk in paint.
     */
    private int[] groupSelected;
    public int[] groupOffsets;
    private int timeLeft;
    private int panelTop;
    private int panelHeight;

    private PartsMenu() {
        groupOffsets = new int[]{1, 6, 10, 0};
        itemIndices = new int[16];
        groupStart = new int[3];
        groupSelected = new int[3];
    }

    public final boolean handleInput(PlayerShip ship, int input) {
        // Starting from 20000, 285 calls leave 50 and the 286th returns true.
        timeLeft -= 70;
        if (timeLeft <= 0) return true;
        if ((input & 0x10C20) != 0) {
            // Entry 0 sits before every group, so confirming it closes the menu without changing
            // weapons.
            if (cursorIndex == 0) return true;
            if (cursorIndex < groupStart[1]) {
                // Subtracting the group's first part index (1, 6 or 10) turns the list entry into
                // that group's weapon index, so the header entry gives 0.
                ship.weapons[0] = itemIndices[cursorIndex] - 1;
                groupSelected[0] = cursorIndex;
            } else if (cursorIndex < groupStart[2]) {
                ship.weapons[1] = itemIndices[cursorIndex] - 6;
                groupSelected[1] = cursorIndex;
            } else {
                ship.weapons[2] = itemIndices[cursorIndex] - 10;
                groupSelected[2] = cursorIndex;
            }
            FantasyZone.hudDirty = true;
        }
        if ((input & 0x8100) != 0) cursorIndex++;
        if ((input & 0x1004) != 0) cursorIndex += itemCount - 1;
        // Adding itemCount - 1 before the modulo steps back one place without going negative: with
        // 5 items, cursor 0 becomes 4.
        cursorIndex %= itemCount;
        return false;
    }

    public final void paint(Graphics g) {
        g.translate(4, panelTop);
        FantasyZone.drawScaledPanel(0, 0, 168, panelHeight);
        FantasyZone.drawLabel(4, "PARTS SELECT", 50, 5);

        for (int i = groupNames.length - 1; i >= 0; i--) {
            FantasyZone.drawLabelStepY(0, groupNames[i], 4, 20 + 8 * groupStart[i]);
        }
        for (int i = itemCount - 1; i >= 0; i--) {
            FantasyZone.drawLabelStepY(0, partNames[itemIndices[i]], 96, 20 + 8 * i);
        }
        FantasyZone.drawLabelStepY(0, "'", 80, 20 + 8 * cursorIndex);
        for (int i = groupStart.length - 1; i >= 0; i--) {
            FantasyZone.drawLabelStepY(4, "*", 88, 20 + 8 * groupSelected[i]);
        }
        // Shows timeLeft / 1000, so 19930 displays as 19.
        FantasyZone.drawLabelStepY(0, new StringBuffer().append(FantasyZone.getText(116)).append(timeLeft / 1000).toString(), 152, 15);
        g.translate(-4, -panelTop);
    }

    public static PartsMenu getInstance() {
        if (instance == null) instance = new PartsMenu();
        return instance;
    }

    static {
        String[] groups = new String[]{"r\uFF92\uFFFD\uFF87\uFFFD", "g\uFF8E\u83F7\uFFFD 1", "b\uFF8E\u83F7\uFFFD 2"};
        String[] parts = new String[]{"n\uFF8D\uFF8B\uFF73\uFFFD", "r\uFF90\uFF61\uFF73\u76BA\uFFFD", "r\uFF74\uFFFD\uFF73\u76BA\uFFFD",
                "r\uFF85\u9165\uFFFD\uFF92\uFFFD\uFF87\uFFFD", "r\uFF73\uFF6C\uFF7C\uFF76\uFF92\uFFFD\uFF87\uFFFD",
                "r\uFF7B\uFFFD\uFF7C\uFFFD\uFF92\uFFFD\uFF87\uFFFD", "g\uFF7B\uFFFD\uFF87\uFF79",
                "g\uFF7C\uFF64\uFF79\u7C13\uFF79", "g\uFF70\uFFFD\uFF94\uFF82\uFF87\uFF79", "g\uFF89\uFF62\uFF75\uFF6F\uFF87\uFF79",
                "b\uFF95\uFF68\uFF75\uFF6F", "b\uFF84\uFF78\uFF97\uFF93\uFF75\uFF6F", "b\uFF88\uFF7C\uFF89\uFF95\uFF75\uFF6F",
                "b\uFF96\uFF87\uFF84\uFF9C\uFF75\uFF6F", "b\uFF73\uFF6C\uFF7C\uFF76\uFF75\uFF6F"};
        // filled from the strings as the game loads (FantasyZone)
        groupNames = new String[3];
        partNames = new String[15];
        // Holds the same first three values as groupOffsets.
        thresholds = new int[]{1, 6, 10};
    }

    public final void initParts(PlayerShip ship) {
        itemCount = 0;
        // The zero fill matters: the search for the last group's end in the final loop stops at
        // the first 0 after the used entries.
        for (int i = 0; i < itemIndices.length; i++) itemIndices[i] = 0;
        itemIndices[itemCount++] = 0;

        // The last counter is never listed; counters 0, 4 and 7 each open a group, so the header
        // for parts 1, 6 or 10 goes before that counter's own part.
        for (int j = 0; j < ship.counters.length - 1; j++) {
            if (j == 0) { groupStart[0] = itemCount; itemIndices[itemCount++] = 1; }
            else if (j == 4) { groupStart[1] = itemCount; itemIndices[itemCount++] = 6; }
            else if (j == 7) { groupStart[2] = itemCount; itemIndices[itemCount++] = 10; }
            if (ship.counters[j] != 0) itemIndices[itemCount++] = PlayerShip.lookupIds[j] + 1;
        }

        for (int g = 2; g >= 0; g--) {
            int k = groupStart[g];
            while (ship.weapons[g] + thresholds[g] != itemIndices[k]) k++;
            // Then advances past the group's end, at the next header or at the zero-filled tail,
            // so the selection set below becomes the group's last listed entry.
            if (g == 2) { while (itemIndices[k] > 0) k++; }
            else { while (itemIndices[k] < groupOffsets[g + 1]) k++; }
            ship.weapons[g] = itemIndices[k - 1] - groupOffsets[g];
            groupSelected[g] = k - 1;
        }
        cursorIndex = 0;
        timeLeft = 20000;
        panelHeight = 36 + itemCount * 8;
        // Centres the panel in 158 units of height: with 5 items it is 76 tall and starts at 41.
        panelTop = 158 - panelHeight >> 1;
    }
}
