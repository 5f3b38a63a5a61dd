import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.spi.ToolProvider;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

// The game in MicroEmulator's headless host, started as Headless.main starts it, on a fresh in-memory record
// store. Keys go in and the screen comes out through the host's display; the game's state is read through the
// running MIDlet's own class loader.
final class Phone {
  /**
   * Keypad digits by their character codes (53 is '5', 52 '4', 54 '6', 50 '2', 56 '8', 49 '1');
   * the soft keys take negative codes.
   */
  static final int FIRE = 53, LEFT = 52, RIGHT = 54, UP = 50, DOWN = 56, MUSIC = 49, SOFT_LEFT = -6, SOFT_RIGHT = -7;

  private final Common emulator;

  // no arguments: the MIDlet class; else the host's arguments, such as a JAD (see jad)
  Phone(String... args) throws Exception {
    Headless headless = new Headless();
    // Headless keeps its Common in a private field; taking it lets the test pass its own
    // parameters and start the MIDlet itself.
    Field field = Headless.class.getDeclaredField("emulator");
    field.setAccessible(true);
    emulator = (Common) field.get(headless);
    // "--rms memory" keeps records in memory, so a new Phone starts with none while restart keeps
    // them.
    List<String> params = new ArrayList<>(Arrays.asList("--rms", "memory"));
    params.addAll(args.length == 0 ? List.of("FantasyZone") : Arrays.asList(args));
    emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
    emulator.initMIDlet(true);
  }

  // a JAD with these app properties, beside a suite jar of the built classes
  static String jad(String properties) throws Exception {
    Path jar = Files.createTempFile("fantasyzone", ".jar");
    // Only the unique name is wanted; the jar tool writes the file itself.
    Files.delete(jar);
    // Packs target/classes, so the classes must be built first.
    ToolProvider.findFirst("jar").get().run(System.out, System.err, "--create", "--file", jar.toString(), "-C", "target/classes", ".");
    Path jad = Files.createTempFile("fantasyzone", ".jad");
    // MIDlet-1 is name, empty icon, class; each property line must end in "\n", as the tests pass
    // them.
    Files.writeString(jad, "MIDlet-1: FantasyZone, , FantasyZone\nMIDlet-Name: FantasyZone\nMIDlet-Vendor: Northwind Studio\n"
        + "MIDlet-Version: 1.0.0\nMIDlet-Jar-URL: " + jar.toUri() + "\n" + properties);
    return jad.toUri().toString();
  }

  // the host ends the MIDlet and starts it again on the same record store
  void restart() throws Exception {
    MIDletBridge.getMIDletAccess().destroyApp(true);
    emulator.initMIDlet(true);
  }

  // a field of the running game, as "Class.field.field" with [i] for an array element
  static Object get(String path) {
    try {
      MIDlet midlet = MIDletBridge.getCurrentMIDlet();
      String[] names = path.split("\\.");
      Object value = null;
      // Loaded through the MIDlet's own loader, so the statics read are those of the running copy;
      // with no MIDlet this throws NullPointerException.
      Class<?> type = midlet.getClass().getClassLoader().loadClass(names[0]);
      for (int i = 1; i < names.length; i++) {
        String name = names[i].replaceAll("\\[.*", "");
        Field field = findField(type, name);
        field.setAccessible(true);
        // The first name after the class is a static field, read on a null instance.
        value = field.get(value);
        // "counters[4]" keeps "[4]", becomes "4]" and splits to {"4"}; "a[1][2]" gives {"1", "2"};
        // a plain name gives {""}, skipped below.
        for (String index : names[i].replaceAll("^[^\\[]*", "").replaceAll("[\\[]", "").split("]")) {
          if (!index.isEmpty()) {
            value = Array.get(value, Integer.parseInt(index));
          }
        }
        // A null before the last name leaves no class to search, so the next lookup ends in an
        // AssertionError.
        type = value == null ? null : value.getClass();
      }
      return value;
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  static int getInt(String path) {
    Object value = get(path);
    // Booleans read as 1 or 0; any type but Integer throws ClassCastException, and null a
    // NullPointerException.
    return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : (Integer) value;
  }

  private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
    // Walks up the superclasses so inherited fields are found; the most derived declaration wins.
    for (Class<?> c = type; c != null; c = c.getSuperclass()) {
      try {
        return c.getDeclaredField(name);
      } catch (NoSuchFieldException e) {
      }
    }
    throw new NoSuchFieldException(name);
  }

  static boolean running() {
    MIDlet midlet = MIDletBridge.getCurrentMIDlet();
    return midlet != null && midlet.getClass().getName().equals("FantasyZone");
  }

  void press(int key) {
    DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    // Two frames down and two up, so a key read once a frame is seen pressed, then released,
    // before the next press.
    display.keyPressed(key);
    frames(2);
    display.keyReleased(key);
    frames(2);
  }

  // from the title, 5 twice: the options menu, then its preselected 普通
  void startGame() {
    reach(3, 1);
    press(FIRE);
    press(FIRE);
  }

  void hold(int key, int frames) {
    DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    display.keyPressed(key);
    frames(frames);
    // Unlike press, no frames pass after the release.
    display.keyReleased(key);
  }

  // holds the keys that move the ship toward a point of the play area (pixels) for some frames
  void steer(int x, int y, int frames) {
    DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    // Positions carry 12 fraction bits: 0x5A000 >> 12 is 90 pixels.
    int dx = x - (getInt("FantasyZone.player.posX") >> 12);
    int dy = y - (getInt("FantasyZone.player.posY") >> 12);
    List<Integer> keys = new ArrayList<>();
    // Within 3 pixels an axis gets no key, so the ship does not jitter across the point; both axes
    // may be held at once.
    if (Math.abs(dx) > 3) {
      keys.add(dx > 0 ? RIGHT : LEFT);
    }
    if (Math.abs(dy) > 3) {
      keys.add(dy > 0 ? DOWN : UP);
    }
    keys.forEach(display::keyPressed);
    frames(frames);
    keys.forEach(display::keyReleased);
  }

  // the play-area position (pixels) of the nearest active object of a pool that the test takes, or null
  static int[] nearest(String pool, Predicate<String> taken) {
    int[] best = null;
    int x = getInt("FantasyZone.player.posX") >> 12, y = getInt("FantasyZone.player.posY") >> 12;
    // Counts down and only a strictly shorter |dx| + |dy| replaces best, so a tie keeps the
    // highest index.
    for (int i = Array.getLength(get(pool)) - 1; i >= 0; i--) {
      String item = pool + "[" + i + "]";
      int[] at = {getInt(item + ".posX") >> 12, getInt(item + ".posY") >> 12};
      if (getInt(item + ".active") != 0 && taken.test(item) && (best == null || Math.abs(at[0] - x) + Math.abs(at[1] - y) < Math.abs(best[0] - x) + Math.abs(best[1] - y))) {
        best = at;
      }
    }
    return best;
  }

  // how many objects of a pool are active
  static int active(String pool) {
    int count = 0;
    for (int i = Array.getLength(get(pool)) - 1; i >= 0; i--) {
      // Relies on getInt reading a boolean flag as 1 or 0.
      count += getInt(pool + "[" + i + "].active");
    }
    return count;
  }

  // plays till the condition holds: picks up the coins, flies at the nearest base, then the boss, keeping this
  // far off to one side (0 rams it), and leaves the shop and the parts menu with their first choice
  void hunt(BooleanSupplier done, int off) {
    long end = System.currentTimeMillis() + 600000;
    while (!done.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("the hunt timed out at screen " + get("FantasyZone.screenMode") + "." + get("FantasyZone.subMode"));
      }
      int subMode = getInt("FantasyZone.subMode");
      int[] coin = nearest("ScorePopup.pool", item -> true);
      int[] target = nearest("Enemy.pool", item -> true);
      if (target == null) {
        // a boss's part that can be hit, else the boss
        target = nearest("Actor.actors", item -> getInt(item + ".vulnerable") == 0 && getInt(item + ".halfWidth") > 0);
      }
      if (target == null) {
        target = nearest("Actor.actors", item -> item.endsWith("[0]"));
      }
      // Sub-modes 7 and 8 are the shop and the parts menu; fire takes the choice under the cursor.
      if (subMode == 7 || subMode == 8) {
        press(FIRE);
      } else if (subMode != 5 || coin == null && target == null) {
        frames(1);
      } else if (coin != null) {
        steer(coin[0], coin[1], 3);
      } else {
        // The shift binds before the comparison. Target at 100, ship at 40, off 50: the aim is 50.
        steer(target[0] + (target[0] > getInt("FantasyZone.player.posX") >> 12 ? -off : off), target[1], 3);
      }
    }
  }

  // flies into the shop's balloon once it comes
  void flyIntoShop() {
    waitUntil(() -> getInt("Pickup.instance.active") == 1, 30000);
    // Steers until the play sub-mode ends, then waits for the shop's 6.7.
    while (getInt("FantasyZone.subMode") == 5) {
      steer(getInt("Pickup.instance.posX") >> 12, getInt("Pickup.instance.posY") >> 12, 2);
    }
    reach(6, 7);
  }

  // moves the shop's cursor onto an item (12: EXIT) with the arrows
  void shopCursorTo(int item) {
    String shop = "FantasyZone.upgradeShop.";
    while (getInt(shop + "selected") != item) {
      // Items sit in two rows, columns 88 pixels apart: item 11 is at x 48 + 5 * 88 = 488, y 35 +
      // 78 = 113; EXIT's x moves with cameraX.
      int dx = (item == 12 ? 92 + getInt(shop + "cameraX") : 48 + item / 2 * 88) - getInt(shop + "cursorX");
      int dy = (item == 12 ? 75 : 35 + item % 2 * 78) - getInt(shop + "cursorY");
      // Sideways first, one frame held per 8 pixels; then one frame per 6 pixels, at least one; no
      // limit beyond the frame waits.
      if (Math.abs(dx) >= 8) {
        hold(dx > 0 ? RIGHT : LEFT, Math.abs(dx) / 8);
      } else {
        hold(dy > 0 ? DOWN : UP, Math.max(1, Math.abs(dy) / 6));
      }
      frames(1);
    }
  }

  void frames(int n) {
    int end = getInt("GameBase.frameCounter") + n;
    // Also ends once the game stops, so a key that exits does not time out here; 100 frames may
    // take 25 seconds.
    waitUntil(() -> !running() || getInt("GameBase.frameCounter") >= end, 5000L + 200L * n);
  }

  static void waitUntil(BooleanSupplier condition, long millis) {
    long end = System.currentTimeMillis() + millis;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out at screen " + (running() ? get("FantasyZone.screenMode") + "." + get("FantasyZone.subMode") : "(none)"));
      }
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  void reach(int screen, int subMode) {
    waitUntil(() -> running() && getInt("FantasyZone.screenMode") == screen && getInt("FantasyZone.subMode") == subMode, 60000);
  }

  // how many pixels near a colour (text is anti-aliased) the host shows in a rectangle of the screen
  int count(int rgb, int x, int y, int width, int height) {
    // The whole 176×220 screen is painted off-screen; the rectangle must lie inside it.
    Image image = Image.createImage(176, 220);
    MIDletBridge.getMIDletAccess().getDisplayAccess().paint(image.getGraphics());
    int[] pixels = new int[width * height];
    image.getRGB(pixels, 0, width, x, y, width, height);
    // Each channel within 0x30, so 0x20E060 counts as 0x40FF40.
    return (int) Arrays.stream(pixels).filter(p -> near(p >> 16, rgb >> 16) && near(p >> 8, rgb >> 8) && near(p, rgb)).count();
  }

  private static boolean near(int a, int b) {
    // Masking to the low byte drops the higher channels and alpha left by the shifts.
    return Math.abs((a & 0xFF) - (b & 0xFF)) <= 0x30;
  }
}
