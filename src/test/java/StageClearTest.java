/*
 * Hunts through stage 0 in debug mode until the enemy pool is empty, the boss actor is active and
 * sub-mode 13 comes, then checks that stage 1 loads.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StageClearTest {
  @Test
  void theTenBasesBringTheBossWhosePartsFallAsCoinsAndTheNextStageLoads() throws Exception {
    Phone phone = new Phone(Phone.jad("Debug: Y\nStage: 0\n"));
    phone.startGame();
    phone.reach(6, 5);
    phone.hunt(() -> Phone.active("Enemy.pool") == 0, 50);
    phone.hunt(() -> Phone.getInt("Actor.actors[0].active") == 1, 50);
    phone.hunt(() -> Phone.getInt("FantasyZone.subMode") == 13, 50);
    // Score popups show the boss's parts paying out as coins.
    Phone.waitUntil(() -> Phone.active("ScorePopup.pool") > 0, 10000);
    phone.reach(6, 5);
    assertEquals(1, Phone.getInt("FantasyZone.stageIndex"));
    assertEquals(1, Phone.getInt("FantasyZone.stageData.stage"));
    assertEquals(10, Phone.active("Enemy.pool"));
  }
}
