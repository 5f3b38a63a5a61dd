import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FinalStageTest {
  @Test
  void theFinalStageOpensWithTheShopAndItsBossesComeOneAfterAnother() throws Exception {
    Phone phone = new Phone(Phone.jad("Debug: Y\nStage: 7\n"));
    phone.reach(3, 1);
    phone.press(Phone.FIRE);
    phone.press(Phone.FIRE);
    phone.reach(6, 7);
    assertEquals(0, Phone.active("Enemy.pool"));
    phone.shopCursorTo(11);
    for (int i = 0; i < 8; i++) {
      phone.press(Phone.FIRE);
    }
    phone.shopCursorTo(12);
    phone.press(Phone.FIRE);
    phone.reach(6, 5);
    Phone.waitUntil(() -> Phone.getInt("Actor.actors[0].active") == 1, 10000);
    assertEquals(0, Phone.getInt("Actor.actors[0].state"));
    assertEquals(0, Phone.active("Enemy.pool"));
    phone.hunt(() -> Phone.getInt("FantasyZone.stageData.lane") == 1 && Phone.getInt("Actor.actors[0].active") == 1, 50);
    assertEquals(23, Phone.getInt("Actor.actors[0].state"));
    assertEquals(7, Phone.getInt("FantasyZone.stageIndex"));
  }
}
