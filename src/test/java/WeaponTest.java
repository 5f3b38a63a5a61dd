/*
 * Buys two weapons and leaves the shop through the parts menu's exit, then checks that the laser's
 * counter and its cyan bar shrink while it fires, the bomb count after one FIRE press, and the
 * weapon slot clearing when the laser runs out.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class WeaponTest {
  @Test
  void aBoughtWeaponRunsDownAsItFiresAndBombsAreCounted() throws Exception {
    Phone phone = new Phone(Phone.jad("Debug: Y\nStage: 0\n"));
    phone.startGame();
    phone.reach(6, 5);
    phone.flyIntoShop();
    phone.shopCursorTo(4);
    phone.press(Phone.FIRE);
    phone.shopCursorTo(8);
    phone.press(Phone.FIRE);
    phone.shopCursorTo(12);
    phone.press(Phone.FIRE);
    phone.reach(6, 8);
    // FIRE on the menu's first row, exit, keeps the bought parts equipped.
    phone.press(Phone.FIRE);
    phone.reach(6, 5);
    assertEquals(1, Phone.getInt("FantasyZone.player.weapons[1]"));
    assertEquals(2, Phone.getInt("FantasyZone.player.weapons[2]"));
    int laser = Phone.getInt("FantasyZone.player.counters[4]");
    int bar = phone.count(0x00FFFF, 146, 16, 25, 4);
    phone.frames(100);
    assertTrue(Phone.getInt("FantasyZone.player.counters[4]") < laser);
    assertTrue(phone.count(0x00FFFF, 146, 16, 25, 4) < bar);
    phone.press(Phone.FIRE);
    assertEquals(9, Phone.getInt("FantasyZone.player.counters[8]"));
    Phone.waitUntil(() -> Phone.getInt("FantasyZone.player.counters[4]") == 0, 60000);
    // An empty laser counter puts slot 1 back to 0.
    assertEquals(0, Phone.getInt("FantasyZone.player.weapons[1]"));
  }
}
