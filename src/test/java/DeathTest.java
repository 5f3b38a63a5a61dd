/*
 * Checks that hits first use up the hits of a life, then a life, then end the game, whose screen
 * shows red text and whose score then heads the high-score table.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DeathTest {
  @Test
  void hitsCostTheLifesHitsThenALifeThenTheGame() throws Exception {
    Phone phone = new Phone();
    phone.startGame();
    phone.reach(6, 5);
    // flags starts at 2 on the preselected difficulty, and hunting with offset 0 rams targets
    // until it drops to 1.
    assertEquals(2, Phone.getInt("FantasyZone.player.flags"));
    phone.hunt(() -> Phone.getInt("FantasyZone.player.flags") == 1, 0);
    // hit: the ship blinks for a while and cannot be hit
    assertEquals(0, Phone.getInt("FantasyZone.player.active"));
    assertTrue(Phone.getInt("FantasyZone.player.cooldown") > 0);
    phone.hunt(() -> Phone.getInt("FantasyZone.subMode") == 11, 0);
    // After screen 6.11 the ship returns with respawns down to 1 and flags back at 2.
    phone.reach(6, 5);
    assertEquals(1, Phone.getInt("FantasyZone.player.respawns"));
    assertEquals(2, Phone.getInt("FantasyZone.player.flags"));
    phone.hunt(() -> Phone.getInt("FantasyZone.subMode") == 12, 0);
    assertEquals(0, Phone.getInt("FantasyZone.player.respawns"));
    // index holds the score; after SOFT_LEFT and the return to the title it must be the top high
    // score.
    int score = Phone.getInt("FantasyZone.player.index");
    phone.frames(2);
    assertTrue(phone.count(0xFF0000, 40, 80, 96, 20) > 0);
    phone.press(Phone.SOFT_LEFT);
    phone.reach(3, 1);
    assertEquals(score, Phone.getInt("FantasyZone.highScores[0]"));
  }
}
