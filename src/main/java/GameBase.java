/*
 * Runs a MIDlet game as a fixed-rate loop on its own thread. Each frame takes a snapshot of the
 * keys gathered on the canvas's event thread, calls the subclass's update and then paint, which
 * both draw into one off-screen image, adds the soft-key bar and copies that image to the screen.
 * The loop field acts as a run token: startApp starts a new thread, and pauseApp or destroyApp
 * clear the field, so the loop ends at its next check. Static helpers draw on the shared Graphics,
 * load a string table on first use and keep one record per store. They also read text-encoded data
 * packs, which openPack must load before readChunk or readImage, and which checkPack can verify
 * once read.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// The MIDlet base: its full-screen canvas, the off-screen buffer, the ~70 ms game loop,
// the key latches and soft keys, the text helpers, the string table, records and data packs.
public abstract class GameBase extends MIDlet implements Runnable {
  public static Canvas canvas;
  public static Graphics graphics;
  public static ScaledGraphics screen;
  public static int keyState;
  /**
   * Presses gathered since the last frame; run takes and zeroes this under the canvas lock, which
   * onKeyDown also holds.
   */
  public static int keyLatch;
  public static int keysPressed;
  /**
   * keyState or'd with the latch, so a key pressed and released between two frames still counts as
   * held for one frame.
   */
  public static int keysHeld;
  public static int keysRepeated;
  /**
   * Bit 0x20000 for key code -6 and 0x40000 for -7, gathered since the last frame and valid only
   * for the frame that takes them.
   */
  public static int softKeys;
  /**
   * Counts finished frames; the test harness waits on it.
   */
  public static int frameCounter;
  /**
   * Checked right after update, so the frame that sets it is never painted.
   */
  public static boolean exitRequested;
  public static String errorText = "";
  private static Image buffer;
  private static int softLatch;
  /**
   * Frames that the same keys have stayed down with no new press; drives keysRepeated.
   */
  private static int heldFrames;
  private static String leftLabel;
  private static String rightLabel;
  private static final Random rng = new Random();
  private static String[] texts;
  private static String[] packLines;
  private static int packLine;
  /**
   * Stays set until the next openPack.
   */
  private static boolean packError;
  /**
   * The thread meant to run the loop; any other thread in run() stops at its next check.
   */
  private Thread loop;
  private boolean started;
  /**
   * True from a second startApp on, until the next frame takes it.
   */
  private boolean resumed;

  public abstract void update(boolean resumed);

  public abstract void paint(boolean fullRedraw);

  public abstract void onKeyDown(int keyCode);

  public abstract void onKeyUp(int keyCode);

  /**
   * Builds the canvas and buffer on the first call only; a resume after pauseApp reuses them and
   * just starts a new loop thread.
   */
  protected void startApp() {
    if (GameBase.canvas == null) {
      GameBase.canvas = new Canvas() {
        protected void paint(final Graphics g) {
          g.drawImage(GameBase.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        // Synchronized on the canvas, so it shares its lock with the snapshot in run and a frame
        // never takes half of onKeyDown's writes.
        protected synchronized void keyPressed(final int keyCode) {
          if (keyCode == -6) {
            GameBase.softLatch |= 0x20000;
          } else if (keyCode == -7) {
            GameBase.softLatch |= 0x40000;
          } else {
            onKeyDown(keyCode);
          }
        }

        protected void keyReleased(final int keyCode) {
          onKeyUp(keyCode);
        }
      };
      // Full-screen mode is set before reading the size, so the buffer matches the full-screen
      // canvas.
      GameBase.canvas.setFullScreenMode(true);
      GameBase.buffer = Image.createImage(GameBase.canvas.getWidth(), GameBase.canvas.getHeight());
      GameBase.graphics = GameBase.buffer.getGraphics();
      GameBase.screen = new ScaledGraphics();
      GameBase.screen.graphics = GameBase.graphics;
    }
    Display.getDisplay(this).setCurrent(GameBase.canvas);
    // resumed becomes true on every call after the first.
    this.resumed = this.started;
    this.started = true;
    this.loop = new Thread(this);
    this.loop.start();
  }

  protected void pauseApp() {
    // Clearing the token makes run return at its next check; the thread is neither interrupted nor
    // joined.
    this.loop = null;
  }

  protected void destroyApp(final boolean unconditional) {
    this.loop = null;
  }

  public void run() {
    boolean full = true;
    while (this.loop == Thread.currentThread()) {
      final long start = System.currentTimeMillis();
      // the latches are set by keyPressed on the event thread: taken and cleared under its lock, no press is lost
      synchronized (GameBase.canvas) {
        GameBase.keysPressed = GameBase.keyLatch;
        GameBase.keysHeld = GameBase.keyState | GameBase.keyLatch;
        GameBase.keyLatch = 0;
        GameBase.softKeys = GameBase.softLatch;
        GameBase.softLatch = 0;
      }
      // A new press, or no keys at all, resets the count to 0; otherwise it grows by one each
      // frame.
      GameBase.heldFrames = (GameBase.keysPressed != 0 || GameBase.keysHeld == 0) ? 0 : GameBase.heldFrames + 1;
      // Repeats the held keys on frames 6, 8, 10 and so on of a hold: at 70 ms a frame, the first
      // repeat comes about 420 ms after the press, then one every 140 ms.
      GameBase.keysRepeated = GameBase.keysPressed | ((GameBase.heldFrames >= 6 && (GameBase.heldFrames & 1) == 0) ? GameBase.keysHeld : 0);
      // Taken once, so only the first frame after a resume sees true.
      final boolean wasResumed = this.resumed;
      this.resumed = false;
      update(wasResumed);
      if (GameBase.exitRequested) {
        destroyApp(true);
        notifyDestroyed();
        return;
      }
      // A pause during update ends the loop here, before painting.
      if (this.loop != Thread.currentThread()) {
        return;
      }
      // full is true only on the first frame of each thread.
      paint(full || wasResumed);
      full = false;
      // the next frame starts from translate 0,0, the whole clip and the default font, as the soft keys need too
      GameBase.graphics.translate(-GameBase.graphics.getTranslateX(), -GameBase.graphics.getTranslateY());
      GameBase.graphics.setClip(0, 0, GameBase.canvas.getWidth(), GameBase.canvas.getHeight());
      GameBase.graphics.setColor(0);
      // Blanks everything from y = 184 down as the soft-key bar, over whatever paint drew there;
      // on a 220-pixel-high screen that is 36 rows.
      GameBase.graphics.fillRect(0, 184, GameBase.canvas.getWidth(), GameBase.canvas.getHeight() - 184);
      GameBase.graphics.setFont(Font.getDefaultFont());
      GameBase.graphics.setColor(16777215);
      if (GameBase.leftLabel != null) {
        GameBase.graphics.drawString(GameBase.leftLabel, 2, GameBase.canvas.getHeight() - 2, Graphics.BOTTOM | Graphics.LEFT);
      }
      if (GameBase.rightLabel != null) {
        GameBase.graphics.drawString(GameBase.rightLabel, GameBase.canvas.getWidth() - 2, GameBase.canvas.getHeight() - 2, Graphics.BOTTOM | Graphics.RIGHT);
      }
      GameBase.canvas.repaint();
      // serviceRepaints waits until the canvas has copied the buffer, so the next frame does not
      // draw into it mid-copy.
      GameBase.canvas.serviceRepaints();
      ++GameBase.frameCounter;
      try {
        // Sleeps what is left of 70 ms: a 25 ms frame sleeps 45 ms, and a frame of 69 ms or more
        // still sleeps 1 ms, so slow frames just stretch the period.
        Thread.sleep(Math.max(1L, 70L - (System.currentTimeMillis() - start)));
      } catch (InterruptedException e) {
      }
    }
  }

  /**
   * A null label leaves that corner empty; labels stay until changed and are drawn after every
   * paint.
   */
  public static void setSoftKeys(final String left, final String right) {
    GameBase.leftLabel = left;
    GameBase.rightLabel = right;
  }

  public static void drawCentered(final int rgb, final String text, final int y) {
    // Centers on x = 88, whatever the canvas width.
    drawTextAnchored(rgb, text, 88, y, Graphics.HCENTER | Graphics.TOP);
  }

  public static void drawText(final int rgb, final String text, final int x, final int y) {
    drawTextAnchored(rgb, text, x, y, Graphics.TOP | Graphics.LEFT);
  }

  public static void drawTextRight(final int rgb, final String text, final int x, final int y) {
    drawTextAnchored(rgb, text, x, y, Graphics.TOP | Graphics.RIGHT);
  }

  public static void drawTextAnchored(final int rgb, final String text, final int x, final int y, final int anchor) {
    GameBase.graphics.setColor(rgb);
    GameBase.graphics.drawString(text, x, y, anchor);
  }

  public static void clearScreen() {
    GameBase.graphics.setColor(0);
    GameBase.graphics.fillRect(0, 0, GameBase.canvas.getWidth(), GameBase.canvas.getHeight());
  }

  /**
   * Returns 0 to n - 1; n must be above zero.
   */
  public static int random(final int n) {
    return GameBase.rng.nextInt(n);
  }

  // the string table: one "index text" line each
  public static String getText(final int i) {
    // Filled on the first call only; slots with no line stay null, and a later line with the same
    // index replaces an earlier one.
    if (GameBase.texts == null) {
      GameBase.texts = new String[173];
      final String[] lines = readLines("/strings.txt");
      for (int line = 0; line < lines.length; ++line) {
        final int space = lines[line].indexOf(' ');
        // Splits at the first space, so "12 Hello world" puts "Hello world" in slot 12; each line
        // needs a space and an index from 0 to 172.
        GameBase.texts[Integer.parseInt(lines[line].substring(0, space))] = lines[line].substring(space + 1);
      }
    }
    return GameBase.texts[i];
  }

  /**
   * Gives record 1, or null when the store is missing (it is opened without creating) or any step
   * fails.
   */
  public static byte[] loadRecord(final String name) {
    try {
      final RecordStore store = RecordStore.openRecordStore(name, false);
      try {
        return store.getRecord(1);
      } finally {
        store.closeRecordStore();
      }
    } catch (Exception e) {
      return null;
    }
  }

  public static void saveRecord(final String name, final byte[] data, final boolean create) {
    try {
      final RecordStore store = RecordStore.openRecordStore(name, create);
      try {
        // Keeps one record per store: the first save adds it and later saves overwrite record 1.
        if (store.getNumRecords() == 0) {
          store.addRecord(data, 0, data.length);
        } else {
          store.setRecord(1, data, 0, data.length);
        }
      } finally {
        store.closeRecordStore();
      }
    } catch (Exception e) {
      // Failures are only printed; the caller is not told.
      System.out.println(new StringBuffer().append("record error ").append(e).toString());
    }
  }

  // a pack is a text file of chunks: "bytes" or "shorts" (16-bit big-endian) and numbers, or "image" and a file;
  // a line that starts with a number goes on with the chunk before it
  public static void openPack(final int n) {
    final String[] lines = readLines(new StringBuffer().append("/f").append(n).append(".txt").toString());
    final Vector chunks = new Vector();
    for (int i = 0; i < lines.length; ++i) {
      // A line starting with a digit or '-' joins the chunk before it after a space, so "shorts 1
      // 2" then "300 -4" give "shorts 1 2 300 -4". The first line always starts a chunk, and an
      // image's file name must not start with such a character. Blank lines were already dropped,
      // so charAt(0) exists.
      if (chunks.size() > 0 && "-0123456789".indexOf(lines[i].charAt(0)) >= 0) {
        chunks.setElementAt(new StringBuffer().append(chunks.lastElement()).append(' ').append(lines[i]).toString(), chunks.size() - 1);
      } else {
        chunks.addElement(lines[i]);
      }
    }
    GameBase.packLines = new String[chunks.size()];
    chunks.copyInto(GameBase.packLines);
    GameBase.packLine = 0;
    GameBase.packError = false;
  }

  public static byte[] readChunk() {
    final String[] words = nextChunk();
    // Only "shorts" gives two bytes a number; any other first word gives one.
    final int width = words[0].equals("shorts") ? 2 : 1;
    final byte[] data = new byte[(words.length - 1) * width];
    for (int i = 1; i < words.length; ++i) {
      final int value = Integer.parseInt(words[i]);
      if (width == 2) {
        // High byte first, then the low byte at i * width - 1: "shorts 300 -4" gives 01 2C FF FC,
        // and "bytes 255" gives one byte of -1; higher bits are dropped.
        data[i * 2 - 2] = (byte) (value >> 8);
      }
      data[i * width - 1] = (byte) value;
    }
    return data;
  }

  public static Image readImage() {
    try {
      // The chunk's second word is the resource path; any failure, including reading past the
      // pack's end, sets the error flag and yields null instead of throwing.
      return Image.createImage(nextChunk()[1]);
    } catch (Exception e) {
      GameBase.packError = true;
      return null;
    }
  }

  public static boolean checkPack() {
    // True only when a pack is open, nothing failed and every chunk was read: a pack of 3 chunks
    // read twice fails.
    return !GameBase.packError && GameBase.packLines != null && GameBase.packLine == GameBase.packLines.length;
  }

  private static String[] nextChunk() {
    // Reading past the end both flags the pack and throws; readChunk passes the exception on to
    // its caller.
    if (GameBase.packLines == null || GameBase.packLine >= GameBase.packLines.length) {
      GameBase.packError = true;
      throw new IllegalStateException("pack read past its end");
    }
    return split(GameBase.packLines[GameBase.packLine++], ' ');
  }

  // the pieces of a text between separators, empty ones left out
  private static String[] split(final String text, final char separator) {
    final Vector pieces = new Vector();
    for (int start = 0; start < text.length();) {
      int end = text.indexOf(separator, start);
      if (end < 0) {
        end = text.length();
      }
      // Trimming also drops the CR of CRLF line ends, and pieces left empty are skipped, so "a  b"
      // gives two pieces and an empty text none.
      final String piece = text.substring(start, end).trim();
      if (piece.length() > 0) {
        pieces.addElement(piece);
      }
      start = end + 1;
    }
    final String[] result = new String[pieces.size()];
    pieces.copyInto(result);
    return result;
  }

  // the lines of a UTF-8 resource, without blank lines and "#" comments
  private static String[] readLines(final String name) {
    try {
      final InputStream in = GameBase.class.getResourceAsStream(name);
      final ByteArrayOutputStream out = new ByteArrayOutputStream();
      final byte[] block = new byte[1024];
      // read returns -1 at the end of the stream, which stops the loop.
      for (int n = in.read(block); n > 0; n = in.read(block)) {
        out.write(block, 0, n);
      }
      in.close();
      // split already drops blank lines, so every kept line has a first character.
      final String[] lines = split(new String(out.toByteArray(), "UTF-8"), '\n');
      final Vector kept = new Vector();
      for (int i = 0; i < lines.length; ++i) {
        if (lines[i].charAt(0) != '#') {
          kept.addElement(lines[i]);
        }
      }
      final String[] result = new String[kept.size()];
      kept.copyInto(result);
      return result;
    } catch (IOException e) {
      // Callers get null, and the message stays in errorText.
      GameBase.errorText = e.toString();
      return null;
    }
  }
}
