/*
 * Turns the title pages with RIGHT through 2, 3 and 4, wrapping back to 1, then LEFT from page 1
 * wraps to 4.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TitlePagesTest {
  @Test
  void leftAndRightTurnTheTitlePages() throws Exception {
    Phone phone = new Phone();
    phone.reach(3, 1);
    for (int page : new int[] {2, 3, 4, 1}) {
      phone.press(Phone.RIGHT);
      phone.reach(3, page);
      phone.frames(2);
      // the panel and its yellow heading, or the title image
      assertTrue(page == 1 ? phone.count(0xFF8040, 30, 40, 116, 50) > 0 : phone.count(0xFFFF00, 30, 45, 116, 16) > 0);
      // The grey panel appears on every page but 1.
      assertEquals(page == 1, phone.count(0xA5B5B5, 10, 60, 150, 80) == 0);
    }
    phone.press(Phone.LEFT);
    phone.reach(3, 4);
  }
}
