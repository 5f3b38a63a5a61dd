/*
 * Picks the fourth options entry (three presses of DOWN) and waits up to 5 s for the MIDlet to
 * end.
 */
import org.junit.jupiter.api.Test;

class ExitTest {
  @Test
  void exitInTheOptionsMenuEndsTheMidlet() throws Exception {
    Phone phone = new Phone();
    phone.reach(3, 1);
    phone.press(Phone.FIRE);
    phone.reach(4, 0);
    phone.press(Phone.DOWN);
    phone.press(Phone.DOWN);
    phone.press(Phone.DOWN);
    phone.press(Phone.FIRE);
    Phone.waitUntil(() -> !Phone.running(), 5000);
  }
}
