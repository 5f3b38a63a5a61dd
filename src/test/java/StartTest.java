/*
 * Starts the game fresh and checks the loading screen, the trial count written to the record
 * store, the data and sprites loaded by the title, and the title image.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

class StartTest {
  @Test
  void aFreshStartTakesATrialPlayAndLoadsToTheTitle() throws Exception {
    Phone phone = new Phone();
    phone.reach(2, 1);
    phone.frames(1);
    // the progress bar's frame, 100 wide, centred on the 176-wide screen
    assertEquals(1, phone.count(0xFFFFFF, 37, 111, 1, 1));
    RecordStore trial = RecordStore.openRecordStore("mCount", false);
    // A first start stores the count as the text "1" in record 1.
    assertEquals("1", new String(trial.getRecord(1)));
    phone.reach(3, 1);
    assertEquals(112, ((byte[]) Phone.get("FormationEnemy.frameData")).length);
    assertNotNull(Phone.get("FantasyZone.explosionOffsets"));
    // All 19 sprite slots are filled.
    for (int i = 0; i < 19; i++) {
      assertNotNull(Phone.get("FantasyZone.sprites[" + i + "]"));
    }
    phone.frames(2);
    assertEquals(1, phone.count(0xFF8040, 88, 60, 1, 1));
  }
}
