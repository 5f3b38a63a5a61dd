/*
 * Checks that key 1 on the title turns sound off and that this is saved as 1 in byte 40 of the
 * record once the options menu opens, and that the choice survives a restart. It then checks that
 * the third options entry turns sound back on, saved as 0 once a game starts.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

class MusicTest {
  @Test
  void keyOneAndTheOptionSwitchTheMusicAndTheChoiceIsSaved() throws Exception {
    Phone phone = new Phone();
    phone.reach(3, 1);
    assertEquals(1, Phone.getInt("FantasyZone.soundOn"));
    phone.press(Phone.MUSIC);
    assertEquals(0, Phone.getInt("FantasyZone.soundOn"));
    phone.press(Phone.FIRE);
    phone.reach(4, 0);
    assertEquals(1, RecordStore.openRecordStore("FantasyZoneScores", false).getRecord(1)[40]);
    phone.restart();
    phone.reach(3, 1);
    assertEquals(0, Phone.getInt("FantasyZone.soundOn"));
    phone.press(Phone.FIRE);
    phone.reach(4, 0);
    phone.press(Phone.DOWN);
    phone.press(Phone.DOWN);
    phone.press(Phone.FIRE);
    assertEquals(1, Phone.getInt("FantasyZone.soundOn"));
    phone.press(Phone.UP);
    phone.press(Phone.FIRE);
    phone.reach(6, 2);
    assertEquals(0, RecordStore.openRecordStore("FantasyZoneScores", false).getRecord(1)[40]);
  }
}
