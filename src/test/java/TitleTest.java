/*
 * Checks the title's images and text rows, the story that replaces them once the sub-tick passes
 * 600, and the left soft key closing the game.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TitleTest {
  @Test
  void theTitleShowsItsImagesThenTheStoryAndTheLeftSoftKeyExits() throws Exception {
    Phone phone = new Phone();
    phone.reach(3, 1);
    phone.frames(2);
    assertTrue(phone.count(0xFF8040, 30, 40, 116, 50) > 5000);
    assertTrue(phone.count(0x40C0FF, 30, 131, 116, 14) > 1500);
    assertTrue(phone.count(0xFFFFFF, 30, 155, 116, 14) > 0);
    Phone.waitUntil(() -> Phone.getInt("FantasyZone.subTick") >= 600, 60000);
    // By then no orange of the title image is left anywhere on screen.
    assertEquals(0, phone.count(0xFF8040, 0, 33, 176, 150));
    assertTrue(phone.count(0xFFFFFF, 0, 100, 176, 80) > 0);
    phone.press(Phone.SOFT_LEFT);
    Phone.waitUntil(() -> !Phone.running(), 5000);
  }
}
