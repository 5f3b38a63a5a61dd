/*
 * Buys from the shop on a debug stage-0 start, checking money, the sold-out mark and a refused
 * second buy, then equips parts in the parts menu and flies on.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ShopTest {
  @Test
  void theBalloonOpensTheShopWherePurchasesAreMadeThenPartsAreEquipped() throws Exception {
    Phone phone = new Phone(Phone.jad("Debug: Y\nStage: 0\n"));
    phone.startGame();
    phone.reach(6, 5);
    phone.flyIntoShop();
    int money = Phone.getInt("FantasyZone.player.counter");
    phone.shopCursorTo(0);
    phone.press(Phone.FIRE);
    // The first item costs 1000 of the money read before buying.
    assertEquals(money - 1000, Phone.getInt("FantasyZone.player.counter"));
    assertEquals(1, Phone.getInt("FantasyZone.player.counters[0]"));
    assertEquals(1, Phone.getInt("FantasyZone.upgradeShop.bought[0]"));
    // the sold-out mark over the item's box
    assertTrue(phone.count(0xFF2020, 27, 45, 40, 20) > 500);
    phone.press(Phone.FIRE);
    // A second press on the sold-out item takes nothing.
    assertEquals(money - 1000, Phone.getInt("FantasyZone.player.counter"));
    int lives = Phone.getInt("FantasyZone.player.respawns");
    phone.shopCursorTo(11);
    phone.press(Phone.FIRE);
    assertEquals(lives + 1, Phone.getInt("FantasyZone.player.respawns"));
    // The life costs 5000, so 1000 + 5000 = 6000 has gone in all.
    assertEquals(money - 6000, Phone.getInt("FantasyZone.player.counter"));
    phone.shopCursorTo(12);
    phone.press(Phone.FIRE);
    phone.reach(6, 8);
    // the parts menu: exit, the normal engine, the big wings, the shot, the bomb
    assertEquals(1, Phone.getInt("FantasyZone.player.weapons[0]"));
    phone.press(Phone.DOWN);
    phone.press(Phone.FIRE);
    // The first DOWN lands on the normal engine, setting slot 0 back to 0; the next DOWN picks the
    // bought big wings again.
    assertEquals(0, Phone.getInt("FantasyZone.player.weapons[0]"));
    phone.press(Phone.DOWN);
    phone.press(Phone.FIRE);
    assertEquals(1, Phone.getInt("FantasyZone.player.weapons[0]"));
    phone.press(Phone.UP);
    phone.press(Phone.UP);
    phone.press(Phone.FIRE);
    phone.reach(6, 9);
    phone.frames(2);
    assertTrue(phone.count(0xFF0000, 60, 95, 56, 20) > 0);
    phone.reach(6, 5);
  }
}
