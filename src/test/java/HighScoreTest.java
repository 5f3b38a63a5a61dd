/*
 * Plays until the score is above zero, then ends the game with the two soft keys. It reads the
 * record: the score as a little-endian int at byte 0 and stage 1 at byte 20. After a restart on
 * the same in-memory store, the title's tables hold both values, and the next screen shows more
 * white in its first row than in the second.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

class HighScoreTest {
  @Test
  void aGamesScoreAndStageAreKeptAcrossStartsAndShown() throws Exception {
    Phone phone = new Phone();
    phone.startGame();
    phone.reach(6, 5);
    Phone.waitUntil(() -> Phone.getInt("FantasyZone.player.index") > 0, 120000);
    phone.press(Phone.SOFT_LEFT);
    int score = Phone.getInt("FantasyZone.player.index");
    phone.press(Phone.SOFT_RIGHT);
    phone.reach(3, 1);
    ByteBuffer record = ByteBuffer.wrap(RecordStore.openRecordStore("FantasyZoneScores", false).getRecord(1)).order(ByteOrder.LITTLE_ENDIAN);
    assertEquals(score, record.getInt(0));
    assertEquals(1, record.getInt(20));
    assertEquals(0, Phone.getInt("FantasyZone.player.index"));
    phone.restart();
    phone.reach(3, 1);
    assertEquals(score, Phone.getInt("FantasyZone.highScores[0]"));
    assertEquals(1, Phone.getInt("FantasyZone.highStages[0]"));
    phone.press(Phone.RIGHT);
    phone.reach(3, 2);
    phone.frames(2);
    assertTrue(phone.count(0xFFFFFF, 120, 92, 50, 12) > phone.count(0xFFFFFF, 120, 106, 50, 12));
  }
}
