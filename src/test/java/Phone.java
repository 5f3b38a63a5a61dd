import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

// The game in MicroEmulator's headless host, as Headless.main starts it, with the MIDlet's statics on the
// test's class loader; keys go in through the host's display, the screen comes out of it.
final class Phone {
  static final int FIRE = 53, LEFT = 52, RIGHT = 54, UP = 50, DOWN = 56, MUSIC = 49, SOFT_LEFT = -6, SOFT_RIGHT = -7;

  private final Common emulator;

  // a fresh in-memory record store; extra host arguments, such as a JAD in place of the class name, go last
  Phone(String... args) throws Exception {
    Headless headless = new Headless();
    Field field = Headless.class.getDeclaredField("emulator");
    field.setAccessible(true);
    emulator = (Common) field.get(headless);
    List<String> params = new ArrayList<>(Arrays.asList("--usesystemclassloader", "--rms", "memory"));
    params.addAll(args.length == 0 ? List.of("FantasyZone") : Arrays.asList(args));
    emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
    emulator.initMIDlet(true);
  }

  // the host ends the MIDlet and starts it again on the same record store
  void restart() throws Exception {
    MIDletBridge.getMIDletAccess().destroyApp(true);
    emulator.initMIDlet(true);
  }

  void press(int key) {
    DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    display.keyPressed(key);
    frames(2);
    display.keyReleased(key);
    frames(2);
  }

  void hold(int key, int frames) {
    DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    display.keyPressed(key);
    frames(frames);
    display.keyReleased(key);
  }

  void frames(int n) {
    int end = GameBase.frameCounter + n;
    waitUntil(() -> GameBase.frameCounter >= end, 5000L + 200L * n);
  }

  static void waitUntil(BooleanSupplier condition, long millis) {
    long end = System.currentTimeMillis() + millis;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out at screen " + FantasyZone.screenMode + "." + FantasyZone.subMode);
      }
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  void reach(int screen, int subMode) {
    waitUntil(() -> FantasyZone.screenMode == screen && FantasyZone.subMode == subMode, 60000);
  }

  // the colour of a screen pixel, as the host shows it
  int pixel(int x, int y) {
    Image image = Image.createImage(176, 220);
    MIDletBridge.getMIDletAccess().getDisplayAccess().paint(image.getGraphics());
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xFFFFFF;
  }
}
