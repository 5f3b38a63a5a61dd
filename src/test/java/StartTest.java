import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

class StartTest {
  @Test
  void aFreshStartTakesATrialPlayAndLoadsToTheTitle() throws Exception {
    Phone phone = new Phone();
    phone.reach(2, 1);
    RecordStore trial = RecordStore.openRecordStore("mCount", false);
    assertEquals("1", new String(trial.getRecord(1)));
    phone.reach(3, 1);
    assertEquals(112, Enemy2.frameData.length);
    assertTrue(FantasyZone.stageLayout.length > 0);
    for (int i = 0; i < 19; i++) {
      assertTrue(FantasyZone.sprites[i] != null);
    }
    phone.frames(2);
    assertEquals(0xFF8040, phone.pixel(88, 60));
  }
}
