/*
 * Checks that SOFT_LEFT leads from the options menu back to the title, and that the first three
 * entries start games with 4, 2 and 1 hits a life.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class OptionsTest {
  @Test
  void theDifficultiesStartGamesWithFourTwoAndOneHitsAndTheSoftKeyGoesBack() throws Exception {
    Phone phone = new Phone();
    phone.reach(3, 1);
    phone.press(Phone.FIRE);
    phone.reach(4, 0);
    phone.press(Phone.SOFT_LEFT);
    phone.reach(3, 1);
    // UP, no move and DOWN pick entries 0, 1 and 2 from the preselected middle one.
    int[] moves = {Phone.UP, 0, Phone.DOWN};
    int[] hits = {4, 2, 1};
    for (int i = 0; i < 3; i++) {
      phone.press(Phone.FIRE);
      phone.reach(4, 0);
      if (moves[i] != 0) {
        phone.press(moves[i]);
      }
      assertEquals(i, Phone.getInt("FantasyZone.menuIndex"));
      phone.press(Phone.FIRE);
      phone.reach(6, 2);
      assertEquals(hits[i], Phone.getInt("FantasyZone.player.hitsPerLife"));
      assertEquals(hits[i], Phone.getInt("FantasyZone.player.flags"));
      // The two soft keys leave the game for the title.
      phone.press(Phone.SOFT_LEFT);
      phone.press(Phone.SOFT_RIGHT);
      phone.reach(3, 1);
    }
  }
}
