/*
 * Starts from a JAD with "Debug: Y" and "Stage: 3" and checks that play opens on stage 3 with
 * stage-3 enemies, 20 hits a life and 10,000,000 in counter.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DebugStartTest {
  @Test
  void debugAndStageStartAtThatStageWithTwentyHitsAndTenMillion() throws Exception {
    Phone phone = new Phone(Phone.jad("Debug: Y\nStage: 3\n"));
    phone.startGame();
    phone.reach(6, 5);
    assertEquals(3, Phone.getInt("FantasyZone.stageIndex"));
    assertEquals(3, Phone.getInt("FantasyZone.stageData.stage"));
    assertEquals(3, Phone.getInt("Enemy.pool[0].type"));
    assertEquals(20, Phone.getInt("FantasyZone.player.flags"));
    assertEquals(10000000, Phone.getInt("FantasyZone.player.counter"));
  }
}
