/*
 * Runs the trial out over three starts, then checks that both answers on the trial-over screen
 * close the game, watching emulator messages for the JAD's download address.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;
import org.microemu.app.ui.Message;

class TrialEndTest {
  @Test
  void theThirdStartEndsTheTrialAndBothAnswersExit() throws Exception {
    List<String> messages = new CopyOnWriteArrayList<>();
    Phone phone = new Phone(Phone.jad("MIDlet-Download-URL: http://localhost/fantasyzone.jad\n"));
    Message.addListener((level, title, text, throwable) -> messages.add(text));
    phone.reach(2, 1);
    phone.restart();
    phone.reach(2, 1);
    phone.restart();
    // The third start goes straight to the trial-over screen and writes the count back as "0".
    phone.reach(1, 0);
    assertEquals("0", new String(RecordStore.openRecordStore("mCount", false).getRecord(1)));
    phone.frames(2);
    assertTrue(phone.count(0xFFFFFF, 40, 50, 96, 60) > 0);
    phone.press(Phone.SOFT_LEFT);
    Phone.waitUntil(() -> !Phone.running(), 5000);
    Phone.waitUntil(() -> messages.stream().anyMatch(m -> m.endsWith("http://localhost/fantasyzone.jad")), 5000);
    phone.restart();
    phone.reach(1, 0);
    phone.press(Phone.SOFT_RIGHT);
    Phone.waitUntil(() -> !Phone.running(), 5000);
    // Only the left soft key's exit produced a message naming the JAD, so the right soft key exits
    // without it.
    assertTrue(messages.stream().filter(m -> m.contains("fantasyzone.jad")).count() == 1);
  }
}
