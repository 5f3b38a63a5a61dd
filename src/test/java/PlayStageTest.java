/*
 * Starts a default game and checks that rawX changes before play begins at 6.5 and that 10 enemies
 * are then out. It also checks that DOWN moves the ship down, that FIRE puts out one bomb, and
 * that gaining score and money lights more pixels in their rows of the status panel.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PlayStageTest {
  @Test
  void theShipDriftsInMovesBombsAndItsKillsAndCoinsAddScoreAndMoney() throws Exception {
    Phone phone = new Phone();
    phone.startGame();
    phone.reach(6, 2);
    int x = Phone.getInt("FantasyZone.player.rawX");
    phone.frames(5);
    assertNotEquals(x, Phone.getInt("FantasyZone.player.rawX"));
    phone.reach(6, 5);
    assertEquals(10, Phone.active("Enemy.pool"));
    int y = Phone.getInt("FantasyZone.player.posY");
    phone.hold(Phone.DOWN, 5);
    assertTrue(Phone.getInt("FantasyZone.player.posY") > y);
    phone.hold(Phone.FIRE, 1);
    assertEquals(1, Phone.active("Bomb.instances"));
    // the score's and the money's rows of the status panel, in the bitmap font's green and blue
    int scoreRow = phone.count(0x40FF40, 0, 12, 100, 8);
    int moneyRow = phone.count(0x4080FF, 0, 20, 100, 8);
    // Waits for formation enemies and shots, then hunts 50 pixels off to one side until score and
    // money are both above zero.
    Phone.waitUntil(() -> Phone.active("FormationEnemy.pool") > 0 && Phone.active("Shot.pool") > 0, 30000);
    phone.hunt(() -> Phone.getInt("FantasyZone.player.index") > 0 && Phone.getInt("FantasyZone.player.counter") > 0, 50);
    phone.frames(2);
    assertTrue(phone.count(0x40FF40, 0, 12, 100, 8) > scoreRow);
    assertTrue(phone.count(0x4080FF, 0, 20, 100, 8) > moneyRow);
  }
}
