/*
 * Plays the final stage from a debug start at stage 7 to its end. It buys in the shop each time it
 * opens, flies beside each boss or its hittable part and fires, and records each new state of the
 * first actor as a boss. Afterwards it checks the boss order, the white text of the end screen and
 * the bonus added to the score. It also checks that the next loop starts at stage 8 with bases
 * that take 17 hits.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

class FinalStageTest {
  @Test
  void theSevenBossesTheLandingTheTrailGameAndTheEndingLeadToTheNextLoop() throws Exception {
    Phone phone = new Phone(Phone.jad("Debug: Y\nStage: 7\n"));
    phone.startGame();
    // Screen 6.7 comes first, with no enemies out.
    phone.reach(6, 7);
    assertEquals(0, Phone.active("Enemy.pool"));
    // the final stage opens with the shop, and it opens again after each life: lives first, then smart bombs;
    // then each boss, and the trail game's ships, is shot at, keeping to one side
    phone.shopCursorTo(11);
    for (int i = 0; i < 8; i++) {
      phone.press(Phone.FIRE);
    }
    // A part counts as hittable when vulnerable is 0 and its halfWidth is positive.
    Predicate<String> hittable = item -> Phone.getInt(item + ".vulnerable") == 0 && Phone.getInt(item + ".halfWidth") > 0;
    List<Integer> bosses = new ArrayList<>();
    // The whole stage gets 20 minutes.
    long end = System.currentTimeMillis() + 1200000;
    while (Phone.getInt("FantasyZone.screenMode") != 7) {
      assertTrue(System.currentTimeMillis() < end, "the final stage timed out at " + bosses);
      int subMode = Phone.getInt("FantasyZone.subMode");
      int[] ship = {Phone.getInt("FantasyZone.player.posX") >> 12, Phone.getInt("FantasyZone.player.posY") >> 12};
      int[] part = Phone.nearest("Actor.actors", hittable);
      // The shop is used only from its third tick on: three presses on item 9, then EXIT (12).
      if (subMode == 7 && Phone.getInt("FantasyZone.subTick") > 2) {
        phone.shopCursorTo(9);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        phone.shopCursorTo(12);
        phone.press(Phone.FIRE);
      } else if (subMode == 8) {
        phone.press(Phone.FIRE);
      } else if (subMode != 5 || Phone.getInt("Actor.actors[0].active") == 0) {
        phone.frames(1);
      } else {
        if (!bosses.contains(Phone.getInt("Actor.actors[0].state"))) {
          bosses.add(Phone.getInt("Actor.actors[0].state"));
        }
        int[] target = part != null ? part : new int[] {Phone.getInt("Actor.actors[0].posX") >> 12, Phone.getInt("Actor.actors[0].posY") >> 12};
        // Holds 50 pixels to the ship's side of the target for 2 frames, and fires only while a
        // hittable part exists.
        phone.steer(target[0] + (target[0] > ship[0] ? -50 : 50), target[1], 2);
        if (part != null) {
          phone.press(Phone.FIRE);
        }
      }
    }
    // the seven bosses one after another, then the trail game's chaser
    assertEquals(List.of(0, 23, 58, 88, 139, 174, 205, 236), bosses);
    phone.reach(7, 2);
    phone.frames(80);
    assertTrue(phone.count(0xFFFFFF, 0, 33, 40, 150) > 0);
    // 1,000,000 / 20 is 50,000 a respawn, plus 10 a unit of counter: 2 respawns and 300 counter
    // give 100,000 + 3,000.
    int bonus = Phone.getInt("FantasyZone.player.respawns") * 1000000 / 20 + Phone.getInt("FantasyZone.player.counter") * 10;
    int score = Phone.getInt("FantasyZone.player.index");
    phone.press(Phone.FIRE);
    phone.reach(6, 4);
    assertEquals(score + bonus, Phone.getInt("FantasyZone.player.index"));
    assertEquals(8, Phone.getInt("FantasyZone.stageIndex"));
    assertEquals(8, Phone.getInt("FantasyZone.stageData.stage"));
    // the next loop's bases take one hit more
    assertEquals(17, Phone.getInt("Enemy.pool[0].flags"));
    phone.reach(6, 5);
  }
}
