/*
 * Checks that SOFT_LEFT pauses play, freezing the stage's tick count, and unpauses it. It also
 * checks that a host pause and resume leaves the game paused, and that SOFT_RIGHT while paused
 * returns to the title with the pause cleared.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

class PauseTest {
  @Test
  void pauseResumesOrEndsTheGameAndTheHostsPausePausesIt() throws Exception {
    Phone phone = new Phone();
    phone.startGame();
    phone.reach(6, 5);
    phone.press(Phone.SOFT_LEFT);
    assertEquals(1, Phone.getInt("FantasyZone.paused"));
    int ticks = Phone.getInt("FantasyZone.stageData.tickCount");
    phone.frames(10);
    assertEquals(ticks, Phone.getInt("FantasyZone.stageData.tickCount"));
    phone.press(Phone.SOFT_LEFT);
    assertEquals(0, Phone.getInt("FantasyZone.paused"));
    phone.frames(10);
    assertNotEquals(ticks, Phone.getInt("FantasyZone.stageData.tickCount"));
    // The host's pauseApp clears the loop thread, and startApp starts a new one with resumed set.
    MIDletBridge.getMIDletAccess().pauseApp();
    MIDletBridge.getMIDletAccess().startApp();
    phone.frames(2);
    assertEquals(1, Phone.getInt("FantasyZone.paused"));
    phone.press(Phone.SOFT_RIGHT);
    phone.reach(3, 1);
    assertEquals(0, Phone.getInt("FantasyZone.paused"));
  }
}
