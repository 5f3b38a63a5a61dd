/*
 * Runs the whole game as a frame-driven state machine, with screenMode choosing the screen,
 * subMode the phase within it and subTick the frame count inside that phase. At the start of each
 * update call, advanceState copies the pending nextScreen, nextSubMode and nextSubTick into the
 * live fields. A transition that a handler requests therefore takes effect on the following frame,
 * and handlers advance time by incrementing nextSubTick. The screens run from a launch-count check
 * (0, 1) through resource loading (2), the title pages (3) and the options menu (4) to play (6),
 * the ending (7) and score recording (8); paint picks its drawing from the same fields. All state
 * is static and shared with the game-object, scroll, shop and parts classes, while music, sound
 * effects, high scores and the launch counter persist through media players and record stores.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Supplies the public entry points update, paint, onKeyDown and onKeyUp; everything else is a
 * static helper reached from them, and it works on GameBase's key masks, soft keys, screen and
 * record helpers.
 */
public final class FantasyZone extends GameBase {
  /**
   * Height of the black fill behind the loading screens; the fill width comes from the canvas,
   * except in drawTrialEnd, which uses 176.
   */
  public static int bgHeight;
  /**
   * Width of the loading-bar frame, drawn 2 px wider; the orange fill inside never exceeds 96 px,
   * because drawBootScreen caps its step count at 16.
   */
  public static int barWidth;
  public static int barHeight;
  /**
   * The same instance is stored in GameObject.player by the static initialiser, so game objects
   * and this class act on one ship.
   */
  public static PlayerShip player;
  /**
   * Stays 0 until the title screen finishes its first stage load; while it is 0, drawBootScreen
   * draws the logo splash instead of the plain loading bar.
   */
  static int splashStep;
  /**
   * Loading amount from 0 to 256; drawLoading adds 28 per painted frame and draws loadProgress/8
   * px of fill, so the cap is reached on the tenth frame (9 × 28 = 252, then 280 is clamped to
   * 256, giving a 32 px fill).
   */
  private static int loadProgress;
  /**
   * The five best scores, highest first; highStages holds the stage reached for the same slot, and
   * finishGame shifts both arrays together.
   */
  public static int[] highScores;
  public static int[] highStages;
  /**
   * Counts stages from 0 without wrapping; stageIndex % 8 picks the stage music track and banner
   * row, and a remainder of 7 gets special handling (shop before play, no enemy radar, no boss
   * music at the end of the stage).
   */
  public static int stageIndex;
  static Image segaLogo;
  public static Image[] sprites;
  public static Image[] introImages;
  public static boolean debugMode;
  /**
   * Chooses which key pair handleMenuInput reads: up/down when true, left/right when false.
   */
  public static boolean verticalMenu;
  /**
   * First stage of a new game; it can only become nonzero when the Debug property is "Y" and the
   * Stage property parses as an integer.
   */
  public static int startStage;
  public static PartsMenu partsMenu;
  /**
   * Thirteen slots: 0–7 hold stage1.mid to stage8.mid, and 8–12 hold boss, g_over, roundup, shop
   * and victory in that order; a slot stays null if its player could not be created.
   */
  public static Player[] bgmPlayers;
  /**
   * Three slots loaded from e_gard, wide and dead; playSfx(0) is used on menu moves, 1 on confirm
   * and 2 on the player's death.
   */
  public static Player[] sfxPlayers;
  /**
   * Index of the track last requested, or -1 for none; pauseBgm keeps this value so resumeBgm can
   * restart the same player, and stopBgm resets it to -1.
   */
  public static int currentBgm;
  public static ScrollLayer stageData;
  /**
   * Number of menu entries; it must be nonzero before handleMenuInput runs, because the index is
   * reduced modulo this value.
   */
  public static int menuSize;
  public static int menuIndex;
  /**
   * Pending values that advanceState copies into screenMode, subMode and subTick at the start of
   * the next update; handlers write only these fields, so a phase sees its new state one frame
   * later.
   */
  public static int nextScreen;
  public static int nextSubMode;
  public static int nextSubTick;
  /**
   * While true, updateStage returns before incrementing nextSubTick, so the phase timer stands
   * still until play resumes.
   */
  public static boolean paused;
  /**
   * Sub-mode of the previous frame, latched by advanceState; resetStage compares it with 11 to
   * tell a restart after the death explosion from other restarts.
   */
  public static int prevSubMode;
  /**
   * Launches left, read from the "mCount" record store; a value of 0 makes promptContinue send the
   * game to screen 1 instead of loading.
   */
  private static int continueCount;
  /**
   * Requests a full repaint of the status panel and HUD on the next paint; statusDirty, panelDirty
   * and hudDirty request only their own part during play.
   */
  public static boolean needsRedraw;
  public static boolean hudDirty;
  public static boolean statusDirty;
  public static boolean panelDirty;
  public static UpgradeShop upgradeShop;
  /**
   * Persisted as byte 40 of the high-score record, where 0 means on; key 1 toggles it in
   * advanceState.
   */
  public static boolean soundOn;
  /**
   * Set to 1 once a launch is granted; drawTrialEnd draws only while this is 0 and continueCount
   * is 0.
   */
  private static int introDone;
  /**
   * Signed (x, y) pixel pairs read from the data pack; each explosion frame draws every pair
   * together with its point reflection around the player.
   */
  public static byte[] explosionOffsets;
  /**
   * Sixteen lines that drawInfoScreen scrolls upward on the title page during the second half of
   * its 2048-frame cycle.
   */
  static String[] storyLines;
  /**
   * Live screen selector: 0 launch check, 1 download prompt, 2 loading, 3 title pages, 4 options,
   * 6 play, 7 ending, 8 score recording; value 5 is handled by no branch in update or paint.
   */
  public static int screenMode;
  public static int subMode;
  public static int subTick;
  /**
   * Spacing values used only by the two loading screens to place the logo, the text lines and the
   * bar around the canvas centre.
   */
  public static int logoTop;
  public static int titleGap;
  public static int lineGap;
  public static int textGap;
  public static int footerGap;
  public static int bottomGap;

  static {
    FantasyZone.segaLogo = null;
    FantasyZone.splashStep = 0;
    FantasyZone.introDone = 0;
    FantasyZone.bgHeight = 220;
    FantasyZone.barWidth = 100;
    FantasyZone.barHeight = 12;
    FantasyZone.logoTop = 30;
    FantasyZone.titleGap = 5;
    FantasyZone.lineGap = 5;
    FantasyZone.textGap = 5;
    FantasyZone.footerGap = 5;
    FantasyZone.bottomGap = 5;
    FantasyZone.debugMode = false;
    FantasyZone.startStage = 0;
    FantasyZone.stageData = new ScrollLayer();
    FantasyZone.upgradeShop = new UpgradeShop();
    FantasyZone.partsMenu = PartsMenu.getInstance();
    FantasyZone.player = new PlayerShip();
    // Publishing the player here, before any frame runs, lets every GameObject reach it without a
    // lookup.
    GameObject.player = FantasyZone.player;
    // Zero-filled until loadHighScores replaces them in loading step 0.
    FantasyZone.highScores = new int[5];
    FantasyZone.highStages = new int[5];
    FantasyZone.soundOn = true;
    FantasyZone.sfxPlayers = new Player[3];
    // -1 means no track has been started, which stopBgm, pauseBgm and resumeBgm treat as nothing
    // to do.
    FantasyZone.currentBgm = -1;
    FantasyZone.bgmPlayers = new Player[13];
    FantasyZone.storyLines = new String[] { "\u5f88\u4e45\u4e4b\u524d,\u4e00\u4f4d\u53ebOPA-", "OPA \u82f1\u96c4\u5f9e\u58de\u4eba\u7684\u624b\u4e2d",
        "\u89e3\u6551\u9059\u9060\u7684\u5e7b\u60f3\u7a7a\u9593.", "\u6545\u4e8b\u767c\u751f\u65bc\u592a\u7a7a\u7d00\u5143-", "1422\u5e74,\u7531\u65bc\u884c\u661f\u91d1\u878d",
        "\u9ad4\u5236\u7684\u5d29\u6f70,\u5c0e\u81f4\u5404\u884c", "\u661f\u90fd\u9677\u5165\u4e00\u7247\u6050\u614c.", "\u6839\u64da\u592a\u7a7a\u5354\u6703\u7684\u8aaa\u8a5e,", "\u4e00\u652f\u7a31\u4f5c\u9580\u8afe\u7684\u8ecd\u968a,",
        "\u4e0d\u50c5\u76dc\u53d6\u5176\u4ed6\u884c\u661f\u5927", "\u7b46\u7684\u91d1\u9322\u53ca\u5bf6\u85cf,\u4e26", "\u5728\u9059\u9060\u7684\u5e7b\u60f3\u7a7a\u9593\u5efa",
        "\u7acb\u5f37\u5927\u7684\u8981\u585e.", "\u7232\u4e86\u7d50\u675f\u4ed6\u5011\u7684\u91ce\u5fc3,", "OPA-OPA\u671d\u5411\u50b3\u8aaa\u7684", "\u5e7b\u60f3\u7a7a\u9593\u51fa\u767c..." };
  }

  /**
   * Resets the pending state to screen 0, so the first frame runs the launch-count check, and
   * reads the optional Debug and Stage application properties.
   */
  public FantasyZone() {
    FantasyZone.nextScreen = 0;
    FantasyZone.nextSubMode = 0;
    FantasyZone.nextSubTick = 0;
    try {
      // getAppProperty returns null for an absent property, so equals then throws and the outer
      // catch leaves debug mode off; only the exact value "Y" enables it.
      if (this.getAppProperty("Debug").equals("Y")) {
        FantasyZone.debugMode = true;
        try {
          // A missing or non-numeric Stage value falls back to stage 0 through the inner catch.
          FantasyZone.startStage = Integer.parseInt(this.getAppProperty("Stage"));
        } catch (Exception e) {
          FantasyZone.startStage = 0;
        }
      } else {
        FantasyZone.debugMode = false;
      }
    } catch (Exception ex) {
      FantasyZone.debugMode = false;
    }
  }

  /**
   * Grants one launch if the stored counter allows it. Trace from a first run: loadContinues finds
   * no store, sets the counter to 2 and creates one; this call lowers it to 1 and saves "1". The
   * second run reads 1 and saves 0, and the third run reads 0 and returns false.
   */
  private boolean tryContinue() {
    loadContinues();
    if (FantasyZone.continueCount == 0) {
      return false;
    }
    --FantasyZone.continueCount;
    saveContinues();
    FantasyZone.introDone = 1;
    return true;
  }

  /**
   * Returns true on a confirm press (mask 0x10C20, set by 5, *, # and codes -5 and 8 in
   * onKeyDown); otherwise it moves menuIndex with wrap-around and returns false. Both directions
   * in one frame cancel out.
   */
  private static boolean handleMenuInput() {
    if ((GameBase.keysPressed & 0x10C20) != 0x0) {
      playSfx(1);
      return true;
    }
    if (FantasyZone.verticalMenu) {
      if ((GameBase.keysPressed & 0x1004) != 0x0) {
        playSfx(0);
        // Adding size − 1 and then reducing modulo size steps back one place without going
        // negative; with 5 entries and index 0, up gives 4 % 5 = 4.
        FantasyZone.menuIndex += FantasyZone.menuSize - 1;
      }
      if ((GameBase.keysPressed & 0x8100) != 0x0) {
        playSfx(0);
        ++FantasyZone.menuIndex;
      }
    } else {
      // Horizontal menus use mask 0x2010 (key 4, codes -3 and 2) for back and 0x4040 (key 6, codes
      // -4 and 5) for forward.
      if ((GameBase.keysPressed & 0x2010) != 0x0) {
        playSfx(0);
        FantasyZone.menuIndex += FantasyZone.menuSize - 1;
      }
      if ((GameBase.keysPressed & 0x4040) != 0x0) {
        playSfx(0);
        ++FantasyZone.menuIndex;
      }
    }
    FantasyZone.menuIndex %= FantasyZone.menuSize;
    return false;
  }

  /**
   * Latches the pending state first and then runs the handler for the live screen; screens 0, 2,
   * 3, 4, 6 and 7 return from their branch, screen 1 waits on the soft keys, and screen 8 records
   * the score.
   */
  public final void update(final boolean resumed) {
    advanceState();
    switch (FantasyZone.screenMode) {
      case 0: {
        promptContinue();
        return;
      }
      case 1: {
        // Soft-key bit 0x20000 asks the platform to open the MIDlet-Download-URL property and then
        // ends the application; a failed request is ignored and the exit still happens.
        if ((GameBase.softKeys & 0x20000) != 0x0) {
          try {
            this.platformRequest(this.getAppProperty("MIDlet-Download-URL"));
          } catch (Exception ex) {
          }
          this.destroyApp(false);
          this.notifyDestroyed();
          return;
        }
        if ((GameBase.softKeys & 0x40000) != 0x0) {
          this.destroyApp(false);
          this.notifyDestroyed();
          return;
        }
        break;
      }
      case 2: {
        updateLoading();
        return;
      }
      case 3: {
        updateIntro(resumed);
        return;
      }
      case 4: {
        updateOptions(resumed);
        return;
      }
      case 6: {
        updateStage(resumed);
        return;
      }
      case 7: {
        updateEnding();
        return;
      }
      case 8: {
        // finishGame sets the next screen to 3, so screen 8 lasts exactly one frame.
        finishGame();
        break;
      }
    }
  }

  /**
   * Runs the ending in four phases: 64 frames of a sliding image with the victory track (12,
   * played once), 47 frames of a fixed image with a short animation, a wait for confirm, and one
   * frame that banks bonus score and starts the next stage.
   */
  private static void updateEnding() {
    ++FantasyZone.nextSubTick;
    switch (FantasyZone.subMode) {
      case 0: {
        if (FantasyZone.subTick == 0) {
          GameBase.setSoftKeys(null, null);
          playBgm(12);
        }
        // The image slides at 376 − 4 × subTick, so at tick 64 it reaches x = 120, the position
        // phase 1 draws it at, and the hand-over has no jump.
        if (FantasyZone.subTick == 64) {
          FantasyZone.nextSubMode = 1;
          FantasyZone.nextSubTick = 0;
          GameBase.setSoftKeys(null, null);
        }
        break;
      }
      case 1: {
        if (FantasyZone.subTick == 47) {
          FantasyZone.nextSubMode = 2;
          FantasyZone.nextSubTick = 0;
        }
        break;
      }
      case 2: {
        if ((GameBase.keysPressed & 0x10C20) != 0x0) {
          FantasyZone.nextSubMode = 3;
          FantasyZone.nextSubTick = 0;
          GameBase.setSoftKeys(null, null);
        }
        break;
      }
      case 3: {
        // Converts leftover lives and the counter into score: with respawns 3, hitsPerLife 3 and
        // counter 50, the bonus is 3,000,000 / 3 + 500 = 1,000,500.
        FantasyZone.player.addScore(FantasyZone.player.respawns * 1000000 / FantasyZone.player.hitsPerLife + FantasyZone.player.counter * 10);
        FantasyZone.player.respawns = 0;
        FantasyZone.player.counter = 0;
        stopBgm();
        // Play continues past the last stage: the ending moves to the next stageIndex and
        // re-enters screen 6 at phase 1, which loads it.
        ++FantasyZone.stageIndex;
        FantasyZone.nextScreen = 6;
        FantasyZone.nextSubMode = 1;
        FantasyZone.nextSubTick = 0;
        break;
      }
    }
  }

  /**
   * Performs one loading step per frame, using subMode as the step number; splitting the work lets
   * paint show the progress bar between steps.
   */
  private static void updateLoading() {
    // Incremented up front, so each step falls through to the next one unless it overwrites
    // nextSubMode to retry or jump.
    ++FantasyZone.nextSubMode;
    switch (FantasyZone.subMode) {
      case 0: {
        loadHighScores();
        GameObject.projector = FantasyZone.stageData;
        return;
      }
      case 1: {
        // Stage tracks are named /stage1.mid to /stage8.mid and fill slots 0–7; any failure only
        // prints a message and leaves that slot null.
        for (int track = 0; track < 8; ++track) {
          try {
            final InputStream stream = Runtime.getRuntime().getClass().getResourceAsStream(new StringBuffer().append("/stage").append(track + 1).append(".mid").toString());
            FantasyZone.bgmPlayers[track] = Manager.createPlayer(stream, "audio/midi");
            FantasyZone.bgmPlayers[track].realize();
          } catch (MediaException e) {
            System.out.println("no sound error 1");
          } catch (IOException e) {
            System.out.println("no sound error 2");
          }
        }
        // The slots for these five files follow the stage tracks at 8 + track, matching the
        // numbers passed to playBgm elsewhere (8 at a stage's end, 9 on game over, 10 on stage
        // clear, 11 in the shop, 12 in the ending).
        final String[] bgmFiles = { "/boss.mid", "/g_over.mid", "/roundup.mid", "/shop.mid", "/victory.mid" };
        for (int track = 0; track < 5; ++track) {
          try {
            final InputStream stream = Runtime.getRuntime().getClass().getResourceAsStream(bgmFiles[track]);
            FantasyZone.bgmPlayers[track + 8] = Manager.createPlayer(stream, "audio/midi");
            FantasyZone.bgmPlayers[track + 8].realize();
          } catch (MediaException e) {
            System.out.println("no sound error 1");
          } catch (IOException e) {
            System.out.println("no sound error 2");
          }
        }
        final String[] sfxFiles = { "/e_gard.mid", "/wide.mid", "/dead.mid" };
        for (int track = 0; track < 3; ++track) {
          try {
            final InputStream stream = Runtime.getRuntime().getClass().getResourceAsStream(sfxFiles[track]);
            FantasyZone.sfxPlayers[track] = Manager.createPlayer(stream, "audio/midi");
            FantasyZone.sfxPlayers[track].realize();
          } catch (MediaException e) {
            System.out.println("no sound error 1");
          } catch (IOException e) {
            System.out.println("no sound error 2");
          }
        }
        return;
      }
      case 2: {
        // Opens data pack 6; step 3 then reads its chunks one after another, so the reads below
        // must stay in the pack's order.
        GameBase.openPack(6);
        return;
      }
      case 3: {
        try {
          // Each schedule row is a chunk of big-endian 16-bit values. Casting the shifted high
          // byte to short sign-extends it, and adding the low byte gives the signed value: bytes
          // 0xFF, 0x10 give −256 + 16 = −240, the same as (short) 0xFF10.
          for (int y = 0; y < ScrollLayer.schedule.length; ++y) {
            final byte[] data = GameBase.readChunk();
            ScrollLayer.schedule[y] = new int[data.length >> 1];
            for (int x = 0; x < ScrollLayer.schedule[y].length; ++x) {
              ScrollLayer.schedule[y][x] = (short) ((data[x * 2 + 0] & 0xFF) << 8) + ((data[x * 2 + 1] & 0xFF) << 0);
            }
          }
          FormationEnemy.frameData = GameBase.readChunk();
          Shot.frameData = GameBase.readChunk();
          for (int x = 0; x < Actor.sequences.length; ++x) {
            Actor.sequences[x] = GameBase.readChunk();
          }
          Actor.sourceRects = GameBase.readChunk();
          Actor.formationOffsets = GameBase.readChunk();
          Actor.spawnOffsets = GameBase.readChunk();
          Actor.bossRects = GameBase.readChunk();
          // Cost tables are unsigned big-endian 16-bit values, and the first three are scaled by
          // 100: bytes 0x01, 0x2C give 300, stored as 30000.
          final byte[] baseCostData = GameBase.readChunk();
          for (int x = 0; x < UpgradeShop.baseCost.length; ++x) {
            UpgradeShop.baseCost[x] = ((baseCostData[x * 2 + 0] & 0xFF) << 8) + ((baseCostData[x * 2 + 1] & 0xFF) << 0);
            UpgradeShop.baseCost[x] *= 100;
          }
          final byte[] incrementData = GameBase.readChunk();
          for (int x = 0; x < UpgradeShop.increment.length; ++x) {
            UpgradeShop.increment[x] = ((incrementData[x * 2 + 0] & 0xFF) << 8) + ((incrementData[x * 2 + 1] & 0xFF) << 0);
            UpgradeShop.increment[x] *= 100;
          }
          final byte[] maxCostData = GameBase.readChunk();
          for (int x = 0; x < UpgradeShop.maxCosts.length; ++x) {
            UpgradeShop.maxCosts[x] = ((maxCostData[x * 2 + 0] & 0xFF) << 8) + ((maxCostData[x * 2 + 1] & 0xFF) << 0);
            UpgradeShop.maxCosts[x] *= 100;
          }
          // costStep, unlockLevel and offsets are stored unscaled.
          final byte[] costStepData = GameBase.readChunk();
          for (int x = 0; x < UpgradeShop.costStep.length; ++x) {
            UpgradeShop.costStep[x] = ((costStepData[x * 2 + 0] & 0xFF) << 8) + ((costStepData[x * 2 + 1] & 0xFF) << 0);
          }
          final byte[] unlockData = GameBase.readChunk();
          for (int x = 0; x < UpgradeShop.unlockLevel.length; ++x) {
            UpgradeShop.unlockLevel[x] = ((unlockData[x * 2 + 0] & 0xFF) << 8) + ((unlockData[x * 2 + 1] & 0xFF) << 0);
          }
          final byte[] offsetData = GameBase.readChunk();
          for (int x = 0; x < UpgradeShop.offsets.length; ++x) {
            UpgradeShop.offsets[x] = ((offsetData[x * 2 + 0] & 0xFF) << 8) + ((offsetData[x * 2 + 1] & 0xFF) << 0);
          }
          // Group and part names come from consecutive text ids: groups from 98 and parts from
          // 101, one per array slot.
          for (int x = 0; x < PartsMenu.groupNames.length; ++x) {
            PartsMenu.groupNames[x] = GameBase.getText(98 + x);
          }
          for (int x = 0; x < PartsMenu.partNames.length; ++x) {
            PartsMenu.partNames[x] = GameBase.getText(101 + x);
          }
          FantasyZone.explosionOffsets = GameBase.readChunk();
          return;
        } catch (Exception e) {
          FantasyZone.nextSubMode = 10;
          return;
        }
      }
      case 4: {
        // A failed pack check takes the same jump past step 9 as a read error.
        if (!GameBase.checkPack()) {
          FantasyZone.nextSubMode = 10;
          return;
        }
        return;
      }
      case 5: {
        FormationEnemy.sprites = new Image[24];
        return;
      }
      case 6: {
        // Each image load is preceded by a garbage collection and a 50 ms pause, which gives the
        // heap a chance to settle before the next PNG is decoded.
        for (int index = 0; index < 24; ++index) {
          try {
            System.gc();
            Thread.sleep(50L);
          } catch (InterruptedException e) {
          }
          try {
            FormationEnemy.sprites[index] = Image.createImage(new StringBuffer().append("/f5.").append(index + 1).append(".png").toString());
          } catch (IOException e) {
            System.out.println(new StringBuffer().append("Error 11 ").append(index).toString());
            GameBase.errorText = new StringBuffer().append("ex2").append(e.toString()).toString();
            // Returning to step 5 reallocates the array and makes step 6 load all 24 images again
            // from the first one.
            FantasyZone.nextSubMode = 5;
            return;
          }
        }
        return;
      }
      case 7: {
        FantasyZone.sprites = new Image[19];
        return;
      }
      case 8: {
        for (int index = 0; index < 19; ++index) {
          try {
            System.gc();
            Thread.sleep(50L);
          } catch (InterruptedException e) {
          }
          try {
            FantasyZone.sprites[index] = Image.createImage(new StringBuffer().append("/f1.").append(index + 1).append(".png").toString());
          } catch (IOException e) {
            System.out.println("Error15");
            GameBase.errorText = new StringBuffer().append("ex1:").append(e.toString()).toString();
            // Same retry scheme: step 7 reallocates the 19 slots and step 8 reloads them all.
            FantasyZone.nextSubMode = 7;
            return;
          }
        }
        return;
      }
      case 9: {
        // The last step hands over to the title screen at its first phase, where the intro images
        // are loaded.
        FantasyZone.nextScreen = 3;
        FantasyZone.nextSubMode = 0;
        FantasyZone.nextSubTick = 0;
        return;
      }
    }
  }

  /**
   * Drives the five-entry vertical options menu, which starts on entry 1; confirm on entries 0–2
   * sets the lives and starts a game, entry 3 toggles sound and entry 4 requests exit.
   */
  private static void updateOptions(final boolean resumed) {
    ++FantasyZone.nextSubTick;
    if (resumed) {
      resumeBgm();
    }
    if (FantasyZone.subTick == 0) {
      setMenu(5, 1, true);
      FantasyZone.needsRedraw = true;
    }
    // Leaves for title page 1; the bit is cleared from softKeys because updateIntro treats the
    // same bit as an exit request and would otherwise see it on the next frame.
    if ((GameBase.softKeys & 0x20000) != 0x0) {
      FantasyZone.nextScreen = 3;
      FantasyZone.nextSubMode = 1;
      FantasyZone.nextSubTick = 0;
      GameBase.softKeys &= 0xFFFDFFFF;
      GameBase.setSoftKeys("離開", null);
      return;
    }
    if (handleMenuInput()) {
      // Saving on every confirm persists the sound flag, which lives in the high-score record.
      saveHighScores();
      switch (FantasyZone.menuIndex) {
        case 0:

        case 1:

        case 2: {
          // The shift binds after the subtraction, so the value is 1 << (2 − index): entry 0 gives
          // 4 lives, entry 1 gives 2 and entry 2 gives 1.
          FantasyZone.player.setLives(1 << 2 - FantasyZone.menuIndex);
          FantasyZone.nextScreen = 6;
          FantasyZone.nextSubMode = 0;
          FantasyZone.nextSubTick = 0;
          break;
        }
        case 3: {
          FantasyZone.soundOn = !FantasyZone.soundOn;
          if (!FantasyZone.soundOn) {
            stopBgm();
          }
          break;
        }
        case 4: {
          GameBase.exitRequested = true;
          break;
        }
      }
    }
    // Moving the player with no input each frame keeps the ship used as the menu cursor animated.
    FantasyZone.player.move(0);
  }

  /**
   * Runs play on screen 6. It handles pausing first, then runs the phase in subMode: 0 new game, 1
   * stage load, 2 first-stage fly-in, 3 restart, 4 banner, 5 play, 6–9 shop, parts menu and ready
   * countdown, 10–12 death, explosion and game over, 13 stage clear, 14 boss sequence, 15 landing.
   */
  private static void updateStage(final boolean resumed) {
    if (FantasyZone.paused) {
      // While paused only the two soft keys are read: 0x20000 resumes with the music, and 0x40000
      // stops the music and goes to score recording on screen 8.
      if ((GameBase.softKeys & 0x20000) != 0x0) {
        GameBase.setSoftKeys("暫停", null);
        FantasyZone.paused = false;
        resumeBgm();
      } else if ((GameBase.softKeys & 0x40000) != 0x0) {
        GameBase.setSoftKeys(null, null);
        FantasyZone.paused = false;
        stopBgm();
        FantasyZone.nextScreen = 8;
        FantasyZone.nextSubMode = 0;
        FantasyZone.nextSubTick = 0;
      }
      return;
    }
    // Resuming the application also pauses the game. Phase 12 is exempt because its soft key
    // leaves the game-over screen instead.
    if ((resumed || (GameBase.softKeys & 0x20000) != 0x0) && FantasyZone.subMode != 12) {
      GameBase.setSoftKeys("恢復", "標題");
      FantasyZone.paused = true;
      pauseBgm();
      return;
    }
    ++FantasyZone.nextSubTick;
    switch (FantasyZone.subMode) {
      case 0: {
        FantasyZone.introImages = null;
        // Any debug start stage is applied here, and the shop is reset for the new game.
        FantasyZone.stageIndex = FantasyZone.startStage;
        FantasyZone.upgradeShop.reset();
        FantasyZone.nextSubMode = 1;
        FantasyZone.nextSubTick = 0;
        return;
      }
      case 1: {
        // loadStage is called every frame until it returns true, so the load can be spread over
        // several frames.
        if (FantasyZone.stageData.loadStage(FantasyZone.stageIndex)) {
          FantasyZone.stageData.resetState();
          ScorePopup.releaseAll();
          // Only the first stage opens with the fly-in phase 2; later stages go through phase 3,
          // which resets objects and shows the banner or shop.
          if (FantasyZone.stageIndex == 0) {
            stopBgm();
            FantasyZone.nextSubMode = 2;
            GameBase.setSoftKeys("暫停", null);
          } else {
            FantasyZone.nextSubMode = 3;
            GameBase.setSoftKeys("暫停", null);
          }
          FantasyZone.nextSubTick = 0;
          break;
        }
        break;
      }
      case 3: {
        resetStage();
        // A stage with stageIndex % 8 == 7 opens with the upgrade shop instead of the banner.
        FantasyZone.nextSubMode = ((FantasyZone.stageIndex % 8 == 7) ? 7 : 4);
        FantasyZone.nextSubTick = 0;
        break;
      }
      case 4: {
        if (FantasyZone.subTick == 0) {
          playBgm(FantasyZone.stageIndex % 8);
        }
        if (FantasyZone.subTick >= 14) {
          // Lane 7 skips straight to the landing sequence of phase 15 instead of normal play.
          FantasyZone.nextSubMode = ((FantasyZone.stageData.lane == 7) ? 15 : 5);
          FantasyZone.nextSubTick = 0;
          break;
        }
        break;
      }
      case 2: {
        if (FantasyZone.subTick == 0) {
          resetStage();
          playBgm(FantasyZone.stageIndex % 8);
        }
        // The fly-in lasts 72 frames: the ship drifts in on its own while objects update, and no
        // input is read.
        FantasyZone.player.drift();
        GameObject.collectActive();
        GameObject.updateAll();
        if (FantasyZone.subTick == 72) {
          FantasyZone.nextSubMode = 5;
          FantasyZone.nextSubTick = 0;
          break;
        }
        break;
      }
      case 5: {
        // Play input combines fresh confirm presses (0x10C20) with held directions; 0xF154 is the
        // union of the four direction masks 0x1004, 0x2010, 0x4040 and 0x8100.
        FantasyZone.player.move((GameBase.keysPressed & 0x10C20) | (GameBase.keysHeld & 0xF154));
        Bullet.updateAll();
        Bomb.updateAll();
        GameObject.resetUpdateCount();
        GameObject.collectActive();
        GameObject.updateAll();
        // The scroll layer advances only while GameObject.baseCount is nonzero.
        if (GameObject.baseCount != 0) {
          FantasyZone.stageData.tick();
        }
        Shot.updateAll();
        Pickup.updateActive();
        EffectPool.updateAll();
        ScorePopup.updateAll();
        // Short-circuit order matters: finish() is called only when the stage is not already
        // finished and no object updated this frame, and the boss track starts only if that call
        // returns true on a stage other than 7 mod 8.
        if (!FantasyZone.stageData.finished && GameObject.getUpdateCount() == 0 && FantasyZone.stageData.finish() && FantasyZone.stageIndex % 8 != 7) {
          playBgm(8);
        }
        Bullet.assignTargets();
        Bomb.assignTargets();
        // On stage clear, the layer's own stage number decides between the boss sequence (14,
        // music kept) and the normal clear (13, music stopped).
        if (FantasyZone.stageData.syncState()) {
          if (FantasyZone.stageData.stage % 8 == 7) {
            FantasyZone.nextSubMode = 14;
          } else {
            FantasyZone.nextSubMode = 13;
            stopBgm();
          }
          FantasyZone.nextSubTick = 0;
        }
        // Later checks overwrite earlier ones within the frame, so a death beats a pickup and a
        // pickup beats a stage clear.
        if (Pickup.touched()) {
          FantasyZone.nextSubMode = (Pickup.bonus ? 6 : 8);
          FantasyZone.nextSubTick = 0;
        }
        ScorePopup.collect();
        // Death needs the ship to be active, a hit from an object or a shot, and countdownDone()
        // to be true; the call comes last, so it runs only once the first two conditions hold.
        if (FantasyZone.player.active && (GameObject.hitByPlayer() || Shot.hitPlayer()) && FantasyZone.player.countdownDone()) {
          stopBgm();
          FantasyZone.nextSubMode = 10;
          FantasyZone.nextSubTick = 0;
        }
        break;
      }
      case 6: {
        GameObject.collectActive();
        if (FantasyZone.subTick >= 14) {
          FantasyZone.nextSubMode = 7;
          FantasyZone.nextSubTick = 0;
          break;
        }
        break;
      }
      case 7: {
        if (FantasyZone.subTick == 0) {
          playBgm(11);
          FantasyZone.upgradeShop.start(FantasyZone.player);
          FantasyZone.needsRedraw = true;
        }
        // When the shop closes, the game resumes through the banner (stage 7 mod 8) or the ready
        // countdown; if any of the player's counters is nonzero, the parts menu comes first.
        if (FantasyZone.upgradeShop.update(FantasyZone.player, (GameBase.keysPressed & 0x10C20) | (GameBase.keysHeld & 0xF154))) {
          FantasyZone.nextSubMode = ((FantasyZone.stageIndex % 8 == 7) ? 4 : 9);
          FantasyZone.nextSubTick = 0;
          for (int i = FantasyZone.player.counters.length - 1; i >= 0; --i) {
            if (FantasyZone.player.counters[i] != 0) {
              FantasyZone.nextSubMode = 8;
              FantasyZone.nextSubTick = 0;
              break;
            }
          }
          break;
        }
        break;
      }
      case 8: {
        if (FantasyZone.subTick == 0) {
          Pickup.deactivate();
          FantasyZone.partsMenu.initParts(FantasyZone.player);
        }
        GameObject.collectActive();
        // The parts menu reads auto-repeated directions instead of held ones, so a held key steps
        // through entries at the repeat rate.
        if (FantasyZone.partsMenu.handleInput(FantasyZone.player, (GameBase.keysPressed & 0x10C20) | (GameBase.keysRepeated & 0xF154))) {
          FantasyZone.nextSubMode = ((FantasyZone.stageIndex % 8 == 7) ? 4 : 9);
          FantasyZone.nextSubTick = 0;
          break;
        }
        break;
      }
      case 9: {
        if (FantasyZone.subTick == 0) {
          Pickup.deactivate();
        }
        // Called every frame, but playBgm returns at once when the track is already current.
        playBgm(FantasyZone.stageIndex % 8);
        GameObject.collectActive();
        if (FantasyZone.subTick == 14) {
          FantasyZone.nextSubMode = 5;
          FantasyZone.nextSubTick = 0;
          break;
        }
        break;
      }
      case 10: {
        // The death sound plays on frame 14, the same frame in which updateFinishWait requests the
        // explosion phase.
        if (FantasyZone.subTick == 14) {
          playSfx(2);
        }
        updateFinishWait();
        break;
      }
      case 11: {
        updateExplosion();
        break;
      }
      case 12: {
        updateGameOver();
        break;
      }
      case 13: {
        if (FantasyZone.subTick == 0) {
          Actor.spawnWave();
          Shot.deactivateAll();
          Bullet.resetAll();
          Bomb.resetAll();
        }
        if (FantasyZone.subTick == 16) {
          playBgm(10);
        }
        // The clear sequence runs 128 frames: objects keep moving for the first 97 frames, the
        // clear track starts at 16 and is stopped at 108, and frame 128 loads the next stage.
        if (FantasyZone.subTick <= 96) {
          FantasyZone.player.move(GameBase.keysHeld & 0xF154);
          GameObject.resetUpdateCount();
          GameObject.collectActive();
          GameObject.updateAll();
          ScorePopup.updateAll();
          EffectPool.updateAll();
          ScorePopup.collect();
        }
        if (FantasyZone.subTick == 108) {
          stopBgm();
        }
        if (FantasyZone.subTick == 128) {
          FantasyZone.nextSubMode = 1;
          FantasyZone.nextSubTick = 0;
          GameBase.setSoftKeys(null, null);
          ++FantasyZone.stageIndex;
          break;
        }
        break;
      }
      case 14: {
        updateNextBoss();
        break;
      }
      case 15: {
        updateLanding();
        break;
      }
    }
  }

  /**
   * Records the finished game in the high-score table, then zeroes the score, the counter and the
   * stage and returns to the title screen at phase 0, which reloads the intro images.
   */
  private static void finishGame() {
    GameBase.setSoftKeys(null, null);
    FantasyZone.player.respawn(true, false);
    // stageIndex is zero-based, so the increment turns it into the number of the stage reached.
    ++FantasyZone.stageIndex;
    // Inserts before the first strictly lower score. With scores 900, 700, 500, 300, 100 and a new
    // 600, slot 2 takes it, 500 and 300 move down one place and 100 drops out; equal scores keep
    // the older entry above.
    for (int i = 0; i < 5; ++i) {
      if (FantasyZone.player.index > FantasyZone.highScores[i]) {
        for (int j = 4; j > i; --j) {
          FantasyZone.highScores[j] = FantasyZone.highScores[j - 1];
          FantasyZone.highStages[j] = FantasyZone.highStages[j - 1];
        }
        FantasyZone.highScores[i] = FantasyZone.player.index;
        // The stage column is capped at 99.
        FantasyZone.highStages[i] = ((FantasyZone.stageIndex >= 99) ? 99 : FantasyZone.stageIndex);
        break;
      }
    }
    FantasyZone.player.index = 0;
    FantasyZone.player.counter = 0;
    FantasyZone.stageIndex = 0;
    saveHighScores();
    FantasyZone.nextScreen = 3;
    FantasyZone.nextSubMode = 0;
    FantasyZone.nextSubTick = 0;
  }

  /**
   * Runs the title screen. Phase 0 loads the intro images and the first stage over several frames;
   * the later phases are title pages chosen with a four-entry horizontal menu, where confirm opens
   * the options screen.
   */
  private static void updateIntro(final boolean resumed) {
    ++FantasyZone.nextSubTick;
    if (resumed) {
      resumeBgm();
    }
    if ((GameBase.softKeys & 0x20000) != 0x0) {
      GameBase.exitRequested = true;
    }
    if (FantasyZone.subMode == 0) {
      switch (FantasyZone.subTick) {
        case 0: {
          FantasyZone.introImages = new Image[2];
          break;
        }
        case 1: {
          // Ticks 1–3 must run in order: open pack 2, read its two images, then check the pack.
          GameBase.openPack(2);
          break;
        }
        case 2: {
          for (int i = 0; i < 2; ++i) {
            FantasyZone.introImages[i] = GameBase.readImage();
          }
          break;
        }
        case 3: {
          FantasyZone.player.respawn(false, false);
          // When the pack check fails, the tick is reset to 0 so the whole sequence repeats from a
          // fresh allocation.
          if (!GameBase.checkPack()) {
            FantasyZone.nextSubTick = 0;
            break;
          }
          break;
        }
        default: {
          // From tick 4 onward the first stage is loaded for the title background; completion
          // raises splashStep, which ends the logo splash drawn by drawBootScreen.
          if (FantasyZone.stageData.loadStage(0)) {
            FantasyZone.stageData.resetState();
            FantasyZone.nextSubMode = 1;
            FantasyZone.nextSubTick = 0;
            ++FantasyZone.splashStep;
            break;
          }
          break;
        }
      }
      System.gc();
      return;
    }
    if (FantasyZone.subTick == 0) {
      // setMenu runs only at tick 0, so switching pages keeps the current index, while returning
      // from the options screen restarts at page 1.
      setMenu(4, 0, false);
      FantasyZone.needsRedraw = true;
      GameBase.setSoftKeys("離開", null);
    }
    if (handleMenuInput()) {
      saveHighScores();
      FantasyZone.nextScreen = 4;
      FantasyZone.nextSubMode = 0;
      FantasyZone.nextSubTick = 0;
      GameBase.setSoftKeys("返回", null);
    } else {
      // The selected entry becomes the page: entry 0 shows page 1 (title and story), then 2
      // rankings, 3 description and 4 controls; subTick keeps counting across page changes.
      FantasyZone.nextSubMode = 1 + FantasyZone.menuIndex;
    }
    FantasyZone.player.move(0);
  }

  /**
   * Scrolls the looping stage into a fixed landing spot, then runs 59 frames of background rebuild
   * (drawn by drawGameScreen in phase 15) before play resumes with the boss track.
   */
  private static void updateLanding() {
    // The loop is 2048 px in fixed point with 12 fractional bits, 8,388,608 units; scroll
    // positions wrap modulo this.
    final int loopLength = intToFixed(2048);
    if (FantasyZone.subTick == 0) {
      FantasyZone.stageData.velocity = intToFixed(32);
      FantasyZone.player.velX = 0;
    }
    if (FantasyZone.subTick < 1000) {
      FantasyZone.stageData.position = (loopLength + FantasyZone.stageData.position + FantasyZone.stageData.velocity) % loopLength;
      // The stop window is exactly one step (32 px) wide and positions advance by 32 px, so some
      // frame lands inside it; the position then snaps to 120 px before the loop end and the tick
      // jumps to 1000.
      if (inRange(loopLength - intToFixed(120), FantasyZone.stageData.position, loopLength - intToFixed(120) + FantasyZone.stageData.velocity)) {
        FantasyZone.stageData.position = loopLength - intToFixed(120);
        FantasyZone.stageData.velocity = 0;
        FantasyZone.nextSubTick = 1000;
      }
    } else {
      FantasyZone.stageData.trailMode = true;
      if (FantasyZone.subTick == 1059) {
        FantasyZone.stageData.finish();
        FantasyZone.nextSubMode = 5;
        FantasyZone.nextSubTick = 0;
        playBgm(8);
      }
    }
    FantasyZone.player.moveCount += 2;
    FantasyZone.player.tick += 2;
    if (FantasyZone.player.grounded) {
      // Masking off the sign bit keeps the counter non-negative before halving, so the animation
      // index stays inside the frame table even after the counter overflows.
      FantasyZone.player.spriteRow = PlayerShip.dashCycle[((FantasyZone.player.moveCount & 0x7FFFFFFF) >> 1) % PlayerShip.dashCycle.length];
      FantasyZone.player.frame = FantasyZone.player.weapons[0];
    } else {
      FantasyZone.player.spriteRow = 0;
      FantasyZone.player.frame = PlayerShip.flyFrames[FantasyZone.player.weapons[0]][((FantasyZone.player.tick & 0x7FFFFFFF) >> 1) % PlayerShip.flyFrames[FantasyZone.player.weapons[0]].length];
    }
    FantasyZone.player.posX = FantasyZone.stageData.offset(FantasyZone.player.rawX);
    // Keeps the ship at least 8 px from the left edge by moving its raw position forward by the
    // shortfall, wrapped to the loop, and recomputing the on-screen position.
    if (FantasyZone.player.posX < intToFixed(8)) {
      FantasyZone.player.rawX = (FantasyZone.player.rawX + intToFixed(8) - FantasyZone.player.posX) % loopLength;
      FantasyZone.player.posX = FantasyZone.stageData.offset(FantasyZone.player.rawX);
    }
  }

  /**
   * Runs a boss wave in phase 14. On lane 7 it switches to the ending after 16 frames; on other
   * lanes it advances the lane after 64 frames, going back to play or, once the lane reaches 7, to
   * the landing sequence.
   */
  private static void updateNextBoss() {
    if (FantasyZone.subTick == 0) {
      Actor.spawnWave();
      Shot.deactivateAll();
    }
    FantasyZone.player.move((GameBase.keysPressed & 0x10C20) | (GameBase.keysHeld & 0xF154));
    Bullet.updateAll();
    Bomb.updateAll();
    GameObject.resetUpdateCount();
    GameObject.collectActive();
    GameObject.updateAll();
    EffectPool.updateAll();
    if (FantasyZone.stageData.lane == 7) {
      if (FantasyZone.subTick == 16) {
        FantasyZone.nextScreen = 7;
        FantasyZone.nextSubMode = 0;
        FantasyZone.nextSubTick = 0;
      }
      return;
    }
    if (FantasyZone.subTick == 64) {
      ++FantasyZone.stageData.lane;
      if (FantasyZone.stageData.lane < 7) {
        FantasyZone.stageData.finish();
        FantasyZone.nextSubMode = 5;
        FantasyZone.nextSubTick = 0;
      } else if (FantasyZone.stageData.lane == 7) {
        stopBgm();
        FantasyZone.nextSubMode = 15;
        FantasyZone.nextSubTick = 0;
      }
    }
  }

  /**
   * After 48 frames of explosion, the game ends if no lives remain; otherwise the stage restarts
   * through phase 3, where prevSubMode is 11.
   */
  private static void updateExplosion() {
    if (FantasyZone.subTick >= 48) {
      if (FantasyZone.player.respawns == 0) {
        FantasyZone.nextSubMode = 12;
        FantasyZone.nextSubTick = 0;
        stopBgm();
      } else {
        stopBgm();
        FantasyZone.nextSubMode = 3;
        FantasyZone.nextSubTick = 0;
      }
    }
  }

  /**
   * Plays the game-over track once and waits for the soft key or a confirm press to go to score
   * recording.
   */
  private static void updateGameOver() {
    if (FantasyZone.subTick == 0) {
      GameBase.setSoftKeys("返回", null);
      playBgm(9);
    }
    if ((GameBase.softKeys & 0x20000) != 0x0 || (GameBase.keysPressed & 0x10C20) != 0x0) {
      stopBgm();
      FantasyZone.nextScreen = 8;
      FantasyZone.nextSubMode = 0;
      FantasyZone.nextSubTick = 0;
    }
  }

  /**
   * Lets objects settle for 14 frames after a death before the explosion starts.
   */
  private static void updateFinishWait() {
    GameObject.collectActive();
    if (FantasyZone.subTick >= 14) {
      FantasyZone.nextSubMode = 11;
      FantasyZone.nextSubTick = 0;
    }
  }

  /**
   * Draws the 7×8 arrow cell at (48, 0) of sprites[5]; the anchor argument is not used, and the
   * drawing anchor is fixed at 20.
   */
  private static void drawSprite(final int x, final int y, final int anchor, final int transform) {
    SpriteDrawer.drawSpriteRef(GameBase.screen.graphics, FantasyZone.sprites[5], 48, 0, 7, 8, transform, x, y, anchor);
  }

  /**
   * Draws only when no launches remain and none was granted this run: a black 176-px-wide panel
   * with two centred lines.
   */
  private static void drawTrialEnd() {
    if (FantasyZone.continueCount != 0 || FantasyZone.introDone != 0) {
      return;
    }
    GameBase.graphics.setColor(0);
    GameBase.graphics.fillRect(0, 0, 176, FantasyZone.bgHeight);
    GameBase.graphics.setColor(16777215);
    GameBase.graphics.drawString("試玩結束", 88, 50, 17);
    GameBase.graphics.drawString("下載正式版本？", 88, 90, 17);
  }

  // Bitmap font: upper-case letters and '!'..'9' are glyphs, lower-case b/g/n/r/y switch the colour.
  public static void drawLabel(int color, final String text, final int x, final int y) {
    // Label coordinates are given on a 4/3 larger grid and scaled by 3/4, so x = 144 lands at 108.
    int drawX = x * 3 >> 2;
    final int drawY = y * 3 >> 2;
    SpriteDrawer.saveClip(GameBase.screen.graphics);
    for (int i = 0; i < text.length(); ++i) {
      final char ch = text.charAt(i);
      int glyph;
      // Glyph indices: '!' to '9' map to 0–24, '?' to 25 and 'A' to 'Z' to 26–51, laid out 13 per
      // row in 8×8 cells; 'A' (26) is column 0 of row 2, at (0, 16).
      if (65 <= ch && ch <= 90) {
        glyph = ch - 65 + 26;
      } else if (33 <= ch && ch <= 57) {
        glyph = ch - 33;
      } else if (ch == 32) {
        drawX += 7;
        continue;
      } else {
        switch (ch) {
          case '?': {
            glyph = 25;
            break;
          }
          case 'r': {
            color = 1;
            continue;
          }
          case 'g': {
            color = 2;
            continue;
          }
          case 'b': {
            color = 3;
            continue;
          }
          case 'y': {
            color = 4;
            continue;
          }
          case 'n': {
            color = 0;
            continue;
          }
          default: {
            continue;
          }
        }
      }
      // The colour picks one of the sheets sprites[2] to sprites[6]; characters advance 7 px, so
      // the 8-px cells overlap by one pixel.
      SpriteDrawer.drawRegion(GameBase.screen.graphics, FantasyZone.sprites[2 + color], 8 * (glyph % 13), 8 * (glyph / 13), 8, 8, drawX, drawY, 20);
      drawX += 7;
    }
    SpriteDrawer.restoreClip(GameBase.screen.graphics);
  }

  /**
   * Same font routine as drawLabel, but only x is scaled by 3/4 and y is used as given.
   */
  public static void drawLabelStepY(int color, final String text, final int x, final int y) {
    int drawX = x * 3 >> 2;
    SpriteDrawer.saveClip(GameBase.screen.graphics);
    for (int i = 0; i < text.length(); ++i) {
      final char ch = text.charAt(i);
      int glyph;
      if (65 <= ch && ch <= 90) {
        glyph = ch - 65 + 26;
      } else if (33 <= ch && ch <= 57) {
        glyph = ch - 33;
      } else if (ch == 32) {
        drawX += 7;
        continue;
      } else {
        switch (ch) {
          case '?': {
            glyph = 25;
            break;
          }
          case 'r': {
            color = 1;
            continue;
          }
          case 'g': {
            color = 2;
            continue;
          }
          case 'b': {
            color = 3;
            continue;
          }
          case 'y': {
            color = 4;
            continue;
          }
          case 'n': {
            color = 0;
            continue;
          }
          default: {
            continue;
          }
        }
      }
      SpriteDrawer.drawRegion(GameBase.screen.graphics, FantasyZone.sprites[2 + color], 8 * (glyph % 13), 8 * (glyph / 13), 8, 8, drawX, y, 20);
      drawX += 7;
    }
    SpriteDrawer.restoreClip(GameBase.screen.graphics);
  }

  /**
   * Same font routine with both coordinates used unscaled.
   */
  public static void drawLabelFixed(int color, final String text, int x, final int y) {
    SpriteDrawer.saveClip(GameBase.screen.graphics);
    for (int i = 0; i < text.length(); ++i) {
      final char ch = text.charAt(i);
      int glyph;
      if (65 <= ch && ch <= 90) {
        glyph = ch - 65 + 26;
      } else if (33 <= ch && ch <= 57) {
        glyph = ch - 33;
      } else if (ch == 32) {
        x += 7;
        continue;
      } else {
        switch (ch) {
          case '?': {
            glyph = 25;
            break;
          }
          case 'r': {
            color = 1;
            continue;
          }
          case 'g': {
            color = 2;
            continue;
          }
          case 'b': {
            color = 3;
            continue;
          }
          case 'y': {
            color = 4;
            continue;
          }
          case 'n': {
            color = 0;
            continue;
          }
          default: {
            continue;
          }
        }
      }
      SpriteDrawer.drawRegion(GameBase.screen.graphics, FantasyZone.sprites[2 + color], 8 * (glyph % 13), 8 * (glyph / 13), 8, 8, x, y, 20);
      x += 7;
    }
    SpriteDrawer.restoreClip(GameBase.screen.graphics);
  }

  /**
   * Draws the right-hand HUD: a panel, a title text, the names of the selected weapons, the
   * remaining uses of weapon types other than 0 and 1, and a gauge for weapon slot 1.
   */
  private static void drawHud() {
    drawPanel(136, 0, 104, 44);
    drawLabel(1, GameBase.getText(130), 144, 9);
    drawLabel(4, GameBase.getText(118 + FantasyZone.player.weapons[1]), 144, 19);
    if (FantasyZone.player.weapons[2] == 0 || FantasyZone.player.weapons[2] == 1) {
      drawLabel(4, GameBase.getText(122 + FantasyZone.player.weapons[2]), 144, 29);
    } else {
      drawLabel(4, new StringBuffer().append(GameBase.getText(122 + FantasyZone.player.weapons[2])).append(FantasyZone.player.counters[6 + FantasyZone.player.weapons[2]]).toString(), 144, 29);
    }
    if (FantasyZone.player.weapons[1] != 0) {
      GameBase.graphics.setColor(16777215);
      GameBase.graphics.fillRect(145, 15, 27, 6);
      GameBase.graphics.setColor(0);
      GameBase.graphics.fillRect(146, 16, 25, 4);
      GameBase.graphics.setColor(65535);
      // The gauge is 25 px at a counter of 380, so a counter of 190 fills 12 px.
      GameBase.graphics.fillRect(146, 16, 25 * FantasyZone.player.counters[3 + FantasyZone.player.weapons[1]] / 380, 4);
    }
  }

  /**
   * Draws the logo, texts and bar of the loading screen; the step is added to loadProgress on
   * every call, so the bar grows with painted frames rather than with loading steps.
   */
  private static void drawLoading(final int step) {
    if (FantasyZone.loadProgress == 0) {
      System.currentTimeMillis();
    }
    if ((FantasyZone.loadProgress += step) > 256) {
      FantasyZone.loadProgress = 256;
    }
    if (FantasyZone.segaLogo == null) {
      try {
        // The logo is loaded once and cached; if it cannot be loaded, nothing is drawn this frame
        // and the load is retried on the next paint.
        FantasyZone.segaLogo = Image.createImage("/segalogo.png");
      } catch (Exception ex) {
        return;
      }
    }
    GameBase.graphics.setColor(0);
    GameBase.graphics.fillRect(0, 0, GameBase.canvas.getWidth(), FantasyZone.bgHeight);
    GameBase.graphics.drawImage(FantasyZone.segaLogo, GameBase.canvas.getWidth() / 2, FantasyZone.logoTop + FantasyZone.textGap, 3);
    GameBase.drawCentered(16777215, "NORTHWIND STUDIO", GameBase.canvas.getHeight() / 2 - FantasyZone.barHeight - FantasyZone.titleGap - FantasyZone.footerGap);
    GameBase.drawCentered(16777215, "載入中...", GameBase.canvas.getHeight() / 2 + FantasyZone.barHeight + FantasyZone.titleGap + FantasyZone.footerGap);
    GameBase.drawCentered(16777215, "(D)Blue Harbor (P)Red Lantern", GameBase.canvas.getHeight() - FantasyZone.lineGap - FantasyZone.bottomGap - 5);
    GameBase.graphics.fillRect((GameBase.canvas.getWidth() - FantasyZone.barWidth) / 2 - 1, GameBase.canvas.getHeight() / 2, FantasyZone.barWidth + 2, FantasyZone.barHeight);
    GameBase.graphics.setColor(16744512);
    GameBase.graphics.fillRect((GameBase.canvas.getWidth() - FantasyZone.barWidth) / 2, GameBase.canvas.getHeight() / 2 + 1, FantasyZone.loadProgress * 64 / 512, FantasyZone.barHeight - 2);
  }

  /**
   * Draws the stage-loading screen while ScrollLayer loads in steps: the logo splash until the
   * title load finishes, then a plain bar.
   */
  private static void drawBootScreen() {
    if (FantasyZone.stageIndex % 8 == 0 && ScrollLayer.nextLoadStep == 18) {
      return;
    }
    if (FantasyZone.screenMode == 3 && FantasyZone.splashStep == 0) {
      if (FantasyZone.segaLogo == null) {
        try {
          FantasyZone.segaLogo = Image.createImage("/segalogo.png");
        } catch (Exception ex) {
          return;
        }
      }
      GameBase.graphics.setColor(0);
      GameBase.graphics.fillRect(0, 0, GameBase.canvas.getWidth(), FantasyZone.bgHeight);
      GameBase.graphics.drawImage(FantasyZone.segaLogo, GameBase.canvas.getWidth() / 2, FantasyZone.logoTop + FantasyZone.textGap, 3);
      GameBase.drawCentered(16777215, "NORTHWIND STUDIO", GameBase.canvas.getHeight() / 2 - FantasyZone.barHeight - FantasyZone.titleGap - FantasyZone.footerGap);
      GameBase.drawCentered(16777215, "載入中...", GameBase.canvas.getHeight() / 2 + FantasyZone.barHeight + FantasyZone.titleGap + FantasyZone.footerGap);
      GameBase.drawCentered(16777215, "(D)Blue Harbor (P)Red Lantern", GameBase.canvas.getHeight() - FantasyZone.lineGap - FantasyZone.bottomGap - 5);
      GameBase.graphics.fillRect((GameBase.canvas.getWidth() - FantasyZone.barWidth) / 2 - 1, GameBase.canvas.getHeight() / 2, FantasyZone.barWidth + 2, FantasyZone.barHeight);
      GameBase.graphics.setColor(16744512);
      final int progress = (ScrollLayer.nextLoadStep > 16) ? 16 : ScrollLayer.nextLoadStep;
      // The splash fill starts at 32 px, where drawLoading's fill ends, and grows 4 px per load
      // step up to 96 px at step 16.
      GameBase.graphics.fillRect((GameBase.canvas.getWidth() - FantasyZone.barWidth) / 2, GameBase.canvas.getHeight() / 2 + 1, 32 + progress * 4, FantasyZone.barHeight - 2);
      return;
    }
    GameBase.clearScreen();
    if (GameBase.errorText.equals("")) {
      GameBase.drawCentered(16777215, "載入中...", 133);
    }
    GameBase.graphics.fillRect((GameBase.canvas.getWidth() - FantasyZone.barWidth) / 2 - 1, GameBase.canvas.getHeight() / 2, FantasyZone.barWidth + 2, FantasyZone.barHeight);
    GameBase.graphics.setColor(16744512);
    final int progress = (ScrollLayer.nextLoadStep > 16) ? 16 : ScrollLayer.nextLoadStep;
    // The plain bar grows 6 px per load step and also ends at 96 px at step 16.
    GameBase.graphics.fillRect((GameBase.canvas.getWidth() - FantasyZone.barWidth) / 2, GameBase.canvas.getHeight() / 2 + 1, progress * 6, FantasyZone.barHeight - 2);
  }

  /**
   * Draws value right-aligned at the 3/4-scaled position, one digit at a time from the lowest; the
   * do-while draws a single 0 for value 0.
   */
  private static void drawCounter(final int color, int value, final int x, final int y) {
    int drawX = x * 3 >> 2;
    final int drawY = y * 3 >> 2;
    SpriteDrawer.saveClip(GameBase.screen.graphics);
    do {
      // Digit cells are columns 2–11 of row 1, which are exactly the font glyphs for '0' to '9'
      // (for example '0' is glyph 15: column 2, row 1).
      SpriteDrawer.drawRegion(GameBase.screen.graphics, FantasyZone.sprites[2 + color], 8 * (value % 10 + 2), 8, 8, 8, drawX, drawY, 24);
      drawX -= 7;
    } while ((value /= 10) > 0);
    SpriteDrawer.restoreClip(GameBase.screen.graphics);
  }

  /**
   * Same digit drawing as drawCounter but at unscaled coordinates.
   */
  public static void drawScore(final int color, int value, int x, final int y) {
    SpriteDrawer.saveClip(GameBase.screen.graphics);
    do {
      SpriteDrawer.drawRegion(GameBase.screen.graphics, FantasyZone.sprites[2 + color], 8 * (value % 10 + 2), 8, 8, 8, x, y, 24);
      x -= 7;
    } while ((value /= 10) > 0);
    SpriteDrawer.restoreClip(GameBase.screen.graphics);
  }

  /**
   * Draws the bottom strip: one icon per flag from the left, life icons from x = 224 leftward,
   * and, except on stage 7 mod 8, a ten-slot enemy radar.
   */
  private static void drawStageSprites() {
    for (int i = FantasyZone.player.flags - 1; i >= 0; --i) {
      SpriteDrawer.drawClipped(GameBase.screen.graphics, FantasyZone.sprites[11], 0, 0, 8, 8, 8 * i, 190, 20);
    }
    if (FantasyZone.player.respawns <= 4) {
      for (int i = FantasyZone.player.respawns - 1; i >= 0; --i) {
        SpriteDrawer.drawClipped(GameBase.screen.graphics, FantasyZone.sprites[12], 0, 0, 8, 8, 224 - 8 * i, 190, 20);
      }
    } else {
      SpriteDrawer.drawClipped(GameBase.screen.graphics, FantasyZone.sprites[12], 0, 0, 8, 8, 200, 190, 20);
      // With more than four lives a single icon is followed by "X" in yellow; 'n' then switches
      // the font to colour 0 for the number.
      drawLabel(4, new StringBuffer().append("Xn").append(FantasyZone.player.respawns).toString(), 210, 187);
    }
    if (FantasyZone.stageIndex % 8 == 7) {
      return;
    }
    for (int i = 9; i >= 0; --i) {
      int onScreen;
      // The radar icon index is 0 for an enemy off screen and 2 for one within −60..300 px, plus 1
      // when it is done, selecting sprites[7] to sprites[10].
      if (inRange(-60, fixedToInt(Enemy.pool[i].posX), 300)) {
        onScreen = 2;
      } else {
        onScreen = 0;
      }
      final int icon;
      if (Enemy.pool[i].done) {
        icon = onScreen + 1;
      } else {
        icon = onScreen;
      }
      SpriteDrawer.drawClipped(GameBase.screen.graphics, FantasyZone.sprites[7 + icon], 0, 0, 8, 8, 80 + i * 8, 190, 20);
      GameBase.graphics.drawImage(FantasyZone.sprites[7 + icon], 120 + i * 8, 200, 36);
    }
  }

  private static void drawStatusPanel() {
    drawPanel(0, 0, 136, 44);
    drawLabel(1, GameBase.getText(127), 8, 9);
    drawLabel(2, GameBase.getText(128), 8, 19);
    drawLabel(3, GameBase.getText(129), 8, 29);
    drawCounter(1, FantasyZone.highScores[0], 128, 9);
    drawCounter(2, FantasyZone.player.index, 128, 19);
    drawCounter(3, FantasyZone.player.counter, 128, 29);
  }

  /**
   * Shows one 22-px band of a tall image by clipping to a 150×22 window and shifting the image up
   * 22 px per stage. For row 2 the image top lands at 70 − 44 − 11 = 15, so image rows 44–65 fall
   * inside the clip at 59–80.
   */
  private static void drawStageBanner() {
    final int row = FantasyZone.stageIndex % 8;
    GameBase.screen.graphics.setClip(13, 59, 150, 22);
    GameBase.screen.graphics.drawImage(FantasyZone.sprites[16], 88, 70 - 22 * row - 11, 17);
  }

  /**
   * Draws a framed box at 3/4 scale (outer border, inner border, fill) and places the two corner
   * sprites through the screen wrapper at the unscaled coordinates.
   */
  private static void drawPanel(final int x, final int y, final int width, final int height) {
    GameBase.graphics.setColor(11912902);
    GameBase.graphics.drawRect((x * 3 >> 2) + 0, (y * 3 >> 2) + 0, (width * 3 >> 2) - 0 - 1, (height * 3 >> 2) - 0 - 1);
    GameBase.graphics.setColor(8688788);
    GameBase.graphics.drawRect((x * 3 >> 2) + 1, (y * 3 >> 2) + 1, (width * 3 >> 2) - 2 - 1, (height * 3 >> 2) - 2 - 1);
    GameBase.graphics.setColor(10859957);
    GameBase.graphics.fillRect((x * 3 >> 2) + 2, (y * 3 >> 2) + 2, (width * 3 >> 2) - 4 - 0, (height * 3 >> 2) - 4 - 0);
    GameBase.screen.drawImage(FantasyZone.sprites[0], x + 1, y + 1, 20);
    GameBase.screen.drawImage(FantasyZone.sprites[1], x + width - 1, y + height - 1, 40);
  }

  /**
   * Variant of drawPanel that scales only x and draws everything, corners included, directly on
   * GameBase.graphics.
   */
  public static void drawScaledPanel(final int x, final int y, final int width, final int height) {
    final int scaledX = x * 3 >> 2;
    GameBase.graphics.setColor(11912902);
    GameBase.graphics.drawRect(scaledX + 0, y + 0, width - 0 - 1, height - 0 - 1);
    GameBase.graphics.setColor(8688788);
    GameBase.graphics.drawRect(scaledX + 1, y + 1, width - 2 - 1, height - 2 - 1);
    GameBase.graphics.setColor(10859957);
    GameBase.graphics.fillRect(scaledX + 2, y + 2, width - 4 - 0, height - 4 - 0);
    GameBase.graphics.drawImage(FantasyZone.sprites[0], scaledX + 1, y + 1, 20);
    GameBase.graphics.drawImage(FantasyZone.sprites[1], scaledX + width - 1, y + height - 1, 40);
  }

  /**
   * Paints the screen selected by screenMode; a requested full redraw is stored in needsRedraw for
   * the screen's own panel logic. Screens 0, 5 and 8 draw nothing.
   */
  public final void paint(final boolean fullRedraw) {
    FantasyZone.needsRedraw |= fullRedraw;
    switch (FantasyZone.screenMode) {
      case 1: {
        drawTrialEnd();
        break;
      }
      case 2: {
        drawLoading(28);
        break;
      }
      case 3: {
        drawInfoScreen();
        break;
      }
      case 4: {
        drawOptionsScreen();
        break;
      }
      case 6: {
        drawGameScreen();
        break;
      }
      case 7: {
        drawEnding();
        break;
      }
    }
  }

  private static void drawEnding() {
    if (FantasyZone.needsRedraw) {
      drawStatusPanel();
      drawHud();
      FantasyZone.needsRedraw = false;
    }
    // The play area is drawn translated 44 px down inside a 240×200 clip, and each branch must
    // undo the translation before returning.
    GameBase.screen.translate(0, 44);
    GameBase.screen.setClip(0, 0, 240, 200);
    switch (FantasyZone.subMode) {
      case 0: {
        GameBase.screen.drawImage(ScrollLayer.bgImages[0], 0, 0, 20);
        // The slide matches updateEnding: at tick 0 the image centre is at 376, off the right
        // edge, and at tick 64 it arrives at 120.
        GameBase.screen.drawImage(ScrollLayer.tileImages[9], 376 - FantasyZone.subTick * 4, 100, 3);
        break;
      }
      case 1: {
        GameBase.screen.drawImage(ScrollLayer.bgImages[0], 0, 0, 20);
        GameBase.screen.drawImage(ScrollLayer.tileImages[9], 120, 100, 3);
        if (inRange(16, FantasyZone.subTick, 31)) {
          // Ticks 16–31 step through four 16-px-high frames, one every 4 ticks.
          SpriteDrawer.drawTransformed(GameBase.screen.graphics, ScrollLayer.tileImages[10], 0, 16 * ((FantasyZone.subTick - 16) / 4), 24, 16, 0, 120, 79, 3);
        }
        break;
      }
      case 2: {
        GameBase.screen.drawImage(ScrollLayer.bgImages[0], 0, 0, 20);
        final String[] lines = { "OPA-OPA 成功消滅了", "門諾軍隊,並讓幻想空", "間恢復昔日的和平.", "然而,他的心情卻充滿", "矛盾.長期失蹤的父親", "竟然是敵軍的首領.", "OPA-OPA死前仍困擾", "一個問題--難道勝利", "需付出這麼大的代價." };
        final int scroll = 8 * ((FantasyZone.subTick & 0x7FF) / 20);
        for (int i = 8; i >= 0; --i) {
          final int lineY = 140 + i * 16 - scroll;
          if (lineY > 0 && lineY < 140) {
            GameBase.drawText(16777215, lines[i], 12, lineY);
          }
        }
        SpriteDrawer.drawClipped(GameBase.screen.graphics, FantasyZone.sprites[17], 0, 0, 117, 30, 120, 178, 33);
        break;
      }
    }
    GameBase.screen.translate(0, -44);
  }

  /**
   * Redraws the options screen on every frame: it clears the play area, draws the stage
   * background, a panel with five entries and the sound state, and places the ship next to the
   * selected entry.
   */
  private static void drawOptionsScreen() {
    GameBase.screen.setColor(0);
    GameBase.screen.fillRect(0, 0, 240, 200);
    if (FantasyZone.needsRedraw) {
      drawStatusPanel();
      drawHud();
      FantasyZone.needsRedraw = false;
    }
    GameBase.screen.translate(0, 44);
    GameBase.screen.setClip(0, 0, 240, 200);
    FantasyZone.stageData.drawBackground();
    FantasyZone.stageData.drawOverlay();
    drawPanel(8, 8, 221, 180);
    GameBase.drawCentered(16776960, "遊戲難度", 14);
    GameBase.drawText(16777215, "簡單模式", 44, 46);
    GameBase.drawText(16777215, "普通模式", 44, 61);
    GameBase.drawText(16777215, "困難模式", 44, 76);
    GameBase.drawText(16777215, "音樂", 44, 91);
    GameBase.drawText(16777215, "離開", 44, 106);
    GameBase.drawTextAnchored(16777215, FantasyZone.soundOn ? "On" : "Off", 142, 91, 24);
    // The ship sits 20 px lower per entry, starting at y = 72 for entry 0.
    FantasyZone.player.placeAndDraw(34, 72 + 20 * FantasyZone.menuIndex);
    GameBase.screen.translate(0, -44);
  }

  /**
   * Draws the play screen for the current phase: status and HUD panels when needed, then the
   * background, objects and overlays, with extra layers for the banner, parts menu, countdown,
   * flashes, shop, explosion and game over.
   */
  private static void drawGameScreen() {
    // Phases 0, 1 and 3 draw no panels; otherwise a full redraw repaints both panels, and the
    // dirty flags repaint only the part that changed.
    if (FantasyZone.subMode != 0 && FantasyZone.subMode != 1 && FantasyZone.subMode != 3) {
      if (FantasyZone.needsRedraw) {
        drawStatusPanel();
        drawHud();
        FantasyZone.needsRedraw = false;
      } else {
        if (FantasyZone.panelDirty || FantasyZone.statusDirty) {
          drawStatusPanel();
          FantasyZone.panelDirty = false;
          FantasyZone.statusDirty = false;
        }
        if (FantasyZone.hudDirty) {
          drawHud();
          FantasyZone.hudDirty = false;
        }
      }
    }
    switch (FantasyZone.subMode) {
      case 0: {
        break;
      }
      case 1: {
        drawBootScreen();
        return;
      }
      case 2:

      case 4:

      case 5:

      case 6:

      case 8:

      case 9:

      case 10:

      case 13:

      case 14:

      case 15: {
        GameBase.screen.translate(0, 44);
        GameBase.screen.setClip(0, 0, 240, 200);
        FantasyZone.stageData.drawBackground();
        if (FantasyZone.subMode == 15) {
          // the final stage background is rebuilt piece by piece in the background image
          final Graphics bg = ScrollLayer.bgImages[0].getGraphics();
          // Tick 1000 first lays the two background layer halves into the background image.
          if (FantasyZone.subTick == 1000) {
            bg.drawImage(ScrollLayer.bgLayer[0], 120, 0, 20);
            bg.drawImage(ScrollLayer.bgLayer[1], 120, 0, 24);
          }
          if (inRange(1000, FantasyZone.subTick, 1029)) {
            // Ticks 1000–1029 redraw four 20×20 cells per frame in a 12×10 grid: the first index
            // is 52 per frame and each following one is 31 further, modulo 120, so tick 1000 draws
            // cells 0, 31, 62 and 93, and tick 1001 draws 52, 83, 114 and 25.
            int cell = (FantasyZone.subTick - 1000) * 13 * 4;
            for (int i = 3; i >= 0; --i) {
              cell %= 120;
              bg.setClip(cell % 12 * 20, cell / 12 * 20, 20, 20);
              bg.drawImage(ScrollLayer.bgImage, 0, 0, 20);
              bg.drawImage(ScrollLayer.tileImages[8], 103, 90, 3);
              for (int j = 5; j >= 0; --j) {
                SpriteDrawer.drawTransformed(bg, ScrollLayer.tileImages[7], 0, 2, 20, 9, 0, 41 + j * 20, 130, 20);
              }
              cell += 31;
            }
            bg.setClip(0, 0, ScrollLayer.bgImages[0].getWidth(), ScrollLayer.bgImages[0].getHeight());
          }
          // Ticks 1030–1059 redraw the whole image, sliding the landing tile 9 px and the row of
          // six pieces 12 px per frame to the right.
          if (inRange(1030, FantasyZone.subTick, 1059)) {
            bg.drawImage(ScrollLayer.bgImage, 0, 0, 20);
            bg.drawImage(ScrollLayer.tileImages[8], 103 + (FantasyZone.subTick - 1030) * 9, 90, 3);
            for (int i = 5; i >= 0; --i) {
              SpriteDrawer.drawTransformed(bg, ScrollLayer.tileImages[7], 0, 2, 20, 9, 0, 103 + (FantasyZone.subTick - 1030) * 12 - 62 + i * 20, 130, 20);
            }
          }
        }
        // Draw order sets the layering: each call is painted over the previous ones, so the player
        // and the stage overlay end up on top of all objects.
        GameBase.graphics.setColor(16711680);
        ScorePopup.drawAll();
        Bomb.drawAll();
        GameObject.drawAll();
        Shot.drawAll();
        Pickup.drawActive();
        EffectPool.drawAll();
        Bullet.drawAll();
        FantasyZone.player.draw();
        FantasyZone.stageData.drawOverlay();
        if (FantasyZone.subMode == 2 || FantasyZone.subMode == 4) {
          drawStageBanner();
        }
        if (FantasyZone.subMode == 8) {
          FantasyZone.partsMenu.paint(GameBase.screen.graphics);
        }
        if (FantasyZone.subMode == 9) {
          GameBase.drawTextAnchored(16711680, "Ready !", 88, 66, 17);
        }
        // The first frame of a stage clear or boss sequence fills the play area white as a flash.
        if ((FantasyZone.subMode == 13 || FantasyZone.subMode == 14) && FantasyZone.subTick == 0) {
          GameBase.graphics.setColor(16777215);
          GameBase.graphics.fillRect(0, 0, 240, 200);
        }
        drawStageSprites();
        GameBase.screen.translate(0, -44);
        // In normal play and the fly-in, both panels are repainted every frame after the play
        // area.
        if (FantasyZone.subMode == 5 || FantasyZone.subMode == 2) {
          drawStatusPanel();
          drawHud();
        }
        break;
      }
      case 7: {
        GameBase.screen.translate(0, 44);
        GameBase.screen.setClip(0, 0, 240, 200);
        FantasyZone.upgradeShop.paint(GameBase.screen.graphics);
        GameBase.screen.translate(0, -44);
        return;
      }
      case 11: {
        GameBase.screen.translate(0, 44);
        GameBase.screen.setClip(0, 0, 240, 200);
        FantasyZone.stageData.drawBackground();
        FantasyZone.stageData.drawOverlay();
        drawStageSprites();
        int radius = (FantasyZone.subTick < 36) ? FantasyZone.subTick : 36;
        // the explosion alternates between two sprite sets, rotated by 90 degrees
        if ((radius & 0x1) == 0x0) {
          // The radius grows with subTick up to 36 and is turned into a fixed-point fraction: at
          // tick 18 it becomes (18 << 12) / 36 = 2048, one half, so an offset of 20 px puts the
          // sprite 10 px from the ship.
          radius = intToFixed(radius) / 36;
          for (int i = FantasyZone.explosionOffsets.length - 2; i >= 0; i -= 2) {
            SpriteDrawer.drawClipped(GameBase.screen.graphics, FantasyZone.sprites[18], 48, 104, 16, 16, fixedToInt(FantasyZone.player.posX + FantasyZone.explosionOffsets[i + 0] * radius), fixedToInt(FantasyZone.player.posY + FantasyZone.explosionOffsets[i + 1] * radius), 3);
            SpriteDrawer.drawClipped(GameBase.screen.graphics, FantasyZone.sprites[18], 48, 104, 16, 16, fixedToInt(FantasyZone.player.posX - FantasyZone.explosionOffsets[i + 0] * radius), fixedToInt(FantasyZone.player.posY - FantasyZone.explosionOffsets[i + 1] * radius), 3);
          }
        } else {
          radius = intToFixed(radius) / 36;
          for (int i = FantasyZone.explosionOffsets.length - 2; i >= 0; i -= 2) {
            SpriteDrawer.drawClipped(GameBase.screen.graphics, FantasyZone.sprites[18], 48, 120, 16, 16, fixedToInt(FantasyZone.player.posX - FantasyZone.explosionOffsets[i + 1] * radius), fixedToInt(FantasyZone.player.posY + FantasyZone.explosionOffsets[i + 0] * radius), 3);
            SpriteDrawer.drawClipped(GameBase.screen.graphics, FantasyZone.sprites[18], 48, 120, 16, 16, fixedToInt(FantasyZone.player.posX + FantasyZone.explosionOffsets[i + 1] * radius), fixedToInt(FantasyZone.player.posY - FantasyZone.explosionOffsets[i + 0] * radius), 3);
          }
        }
        GameBase.screen.translate(0, -44);
        return;
      }
      case 12: {
        GameBase.screen.translate(0, 44);
        GameBase.screen.setClip(0, 0, 240, 200);
        FantasyZone.stageData.drawBackground();
        FantasyZone.stageData.drawOverlay();
        drawStageSprites();
        // The game-over frame holds the full-size explosion, using the offsets at their unscaled
        // size.
        for (int i = FantasyZone.explosionOffsets.length - 2; i >= 0; i -= 2) {
          SpriteDrawer.drawClipped(GameBase.screen.graphics, FantasyZone.sprites[18], 48, 104, 16, 16, fixedToInt(FantasyZone.player.posX + intToFixed(FantasyZone.explosionOffsets[i + 0])), fixedToInt(FantasyZone.player.posY + intToFixed(FantasyZone.explosionOffsets[i + 1])), 3);
          SpriteDrawer.drawClipped(GameBase.screen.graphics, FantasyZone.sprites[18], 48, 104, 16, 16, fixedToInt(FantasyZone.player.posX - intToFixed(FantasyZone.explosionOffsets[i + 0])), fixedToInt(FantasyZone.player.posY - intToFixed(FantasyZone.explosionOffsets[i + 1])), 3);
        }
        GameBase.graphics.setClip(0, 0, 200, 200);
        GameBase.drawCentered(16711680, "GAME OVER", 52);
        GameBase.screen.translate(0, -44);
        break;
      }
    }
  }

  /**
   * Draws the title screen: the boot screen during phase 0, otherwise the stage background with
   * one of four pages and flashing arrows at both sides.
   */
  private static void drawInfoScreen() {
    if (FantasyZone.subMode == 0) {
      drawBootScreen();
      return;
    }
    if (FantasyZone.needsRedraw) {
      drawStatusPanel();
      drawHud();
      FantasyZone.needsRedraw = false;
    }
    GameBase.screen.translate(0, 44);
    GameBase.screen.setClip(0, 0, 240, 200);
    FantasyZone.stageData.drawBackground();
    FantasyZone.stageData.drawOverlay();
    switch (FantasyZone.subMode) {
      case 2: {
        drawPanel(8, 8, 221, 180);
        GameBase.drawCentered(16776960, "排行榜", 14);
        for (int rank = 5; rank > 0; --rank) {
          // Row y is 18 + 14 × (rank + 1) + 12, so rank 1 sits at 58 and rank 5 at 114; rank
          // labels come from text ids 77–81.
          GameBase.drawText(16777215, GameBase.getText(76 + rank), 20, 18 + 14 * (rank + 1) + 12);
          GameBase.drawTextAnchored(16777215, new StringBuffer().append("").append(FantasyZone.highStages[rank - 1]).toString(), 66, 18 + 14 * (rank + 1) + 12, 24);
          GameBase.drawTextAnchored(16777215, new StringBuffer().append("").append(FantasyZone.highScores[rank - 1]).toString(), 138, 18 + 14 * (rank + 1) + 12, 17);
        }
        GameBase.drawText(16777215, "排名", 20, 39);
        GameBase.drawTextAnchored(16777215, "得分", 156, 39, 24);
        break;
      }
      case 1: {
        // The page cycles every 2048 frames: the first 512 show the title images and the rest
        // scroll the story.
        if ((FantasyZone.subTick & 0x7FF) < 512) {
          GameBase.screen.drawImage(FantasyZone.introImages[0], 120, 4, 17);
          GameBase.screen.drawImage(FantasyZone.introImages[1], 120, 130, 17);
          GameBase.drawCentered(16777215, "請按 5 開始遊戲", 122);
          drawLabel(0, GameBase.getText(45), 50, 186);
          break;
        }
        for (int line = 0; line < 16; ++line) {
          final int lineY = 180 + 12 * (line * 2 - ((FantasyZone.subTick & 0x7FF) - 512) / 20 - 3);
          if (lineY > 8 && lineY < 164) {
            GameBase.drawText(16777215, FantasyZone.storyLines[line], 12, lineY);
          }
        }
        break;
      }
      case 3: {
        drawPanel(8, 8, 221, 180);
        GameBase.drawCentered(16776960, "遊戲介紹", 14);
        GameBase.drawText(16777215, "幻想空間是1986年", 18, 46);
        GameBase.drawText(16777215, "在大型機台登場.", 18, 62);
        GameBase.drawText(16777215, "有知名的可愛角色", 18, 94);
        GameBase.drawText(16777215, "以及節奏感的音樂", 18, 110);
        GameBase.drawText(16777215, "", 18, 126);
        break;
      }
      case 4: {
        drawPanel(8, 8, 221, 180);
        GameBase.drawCentered(16776960, "操作介面", 14);
        GameBase.drawText(16777215, "炸彈", 22, 33);
        GameBase.drawTextRight(16777215, "      ..............\u78ba\u5b9a/5", 155, 43);
        GameBase.drawText(16777215, "移動", 22, 63);
        GameBase.drawTextRight(16777215, "    ......\u4e0a/2,\u5de6/4", 155, 71);
        GameBase.drawTextRight(16777215, "   \u4e0b/8,\u53f3/6", 155, 88);
        GameBase.drawText(16777215, "音樂 開/關", 22, 108);
        GameBase.drawTextRight(16777215, "        ............................1", 156, 118);
        break;
      }
    }
    // The arrows blink, shown while bit 3 of the frame counter is clear, which is 8 frames on and
    // 8 frames off.
    if ((GameBase.frameCounter & 0x8) == 0x0) {
      drawSprite(0, 100, 6, 2);
      drawSprite(232, 100, 10, 0);
    }
    GameBase.screen.translate(0, -44);
  }

  /**
   * Reads the launch counter from record 1 of "mCount". If the store cannot be opened or read, the
   * counter becomes 2 and the store is created; when the store is empty it gets 30 records of "0".
   */
  private static void loadContinues() {
    RecordStore store = null;
    byte[] record = null;
    try {
      store = RecordStore.openRecordStore("mCount", false);
      record = store.getRecord(1);
      FantasyZone.continueCount = Integer.parseInt(new String(record));
      store.closeRecordStore();
    } catch (RecordStoreException e) {
      try {
        FantasyZone.continueCount = 2;
        store = RecordStore.openRecordStore("mCount", true);
        // Only a new, empty store is filled, so an existing store keeps its records and its record
        // 1.
        if (store.getNumRecords() == 0) {
          final String zero = Integer.toString(0);
          final byte[] bytes = zero.getBytes();
          for (int i = 0; i < 30; ++i) {
            store.addRecord(bytes, 0, bytes.length);
          }
        }
        store.closeRecordStore();
      } catch (RecordStoreException ex) {
        System.out.println(ex);
        ex.printStackTrace();
      }
    }
  }

  /**
   * Maps key codes to game bits: the negative codes, the values equal to Canvas game-action
   * constants (1, 2, 5, 6, 8) and the digit keys fall into the same groups. Each group sets its
   * bits in both keyState and keyLatch.
   */
  public final void onKeyDown(final int keyCode) {
    switch (keyCode) {
      case -5:

      case 8:

      case Canvas.KEY_POUND:

      case Canvas.KEY_STAR:

      case Canvas.KEY_NUM5: {
        // Confirm sets 0x10C20, the mask that menus, the ending and play test for a fresh press.
        GameBase.keyState |= 0x10C20;
        GameBase.keyLatch |= 0x10C20;
        break;
      }
      case -4:

      case 5:

      case Canvas.KEY_NUM6: {
        GameBase.keyState |= 0x4040;
        GameBase.keyLatch |= 0x4040;
        break;
      }
      case -3:

      case 2:

      case Canvas.KEY_NUM4: {
        GameBase.keyState |= 0x2010;
        GameBase.keyLatch |= 0x2010;
        break;
      }
      case -2:

      case 6:

      case Canvas.KEY_NUM8: {
        GameBase.keyState |= 0x8100;
        GameBase.keyLatch |= 0x8100;
        break;
      }
      case -1:

      case 1:

      case Canvas.KEY_NUM2: {
        GameBase.keyState |= 0x1004;
        GameBase.keyLatch |= 0x1004;
        break;
      }
      // Key 1 sets bit 0x2, which advanceState reads to toggle sound; keys 7 and 9 set 0x80 and
      // 0x200.
      case Canvas.KEY_NUM1: {
        GameBase.keyState |= 0x2;
        GameBase.keyLatch |= 0x2;
        break;
      }
      case Canvas.KEY_NUM7: {
        GameBase.keyState |= 0x80;
        GameBase.keyLatch |= 0x80;
        break;
      }
      case Canvas.KEY_NUM9: {
        GameBase.keyState |= 0x200;
        GameBase.keyLatch |= 0x200;
        break;
      }
    }
  }

  /**
   * Clears only keyState, using the complement of the mask set on press (0xFFFEF3DF is ~0x10C20);
   * keyLatch keeps its bits.
   */
  public final void onKeyUp(final int keyCode) {
    switch (keyCode) {
      case -5:

      case 8:

      case Canvas.KEY_POUND:

      case Canvas.KEY_STAR:

      case Canvas.KEY_NUM5: {
        GameBase.keyState &= 0xFFFEF3DF;
        break;
      }
      case -4:

      case 5:

      case Canvas.KEY_NUM6: {
        GameBase.keyState &= 0xFFFFBFBF;
        break;
      }
      case -3:

      case 2:

      case Canvas.KEY_NUM4: {
        GameBase.keyState &= 0xFFFFDFEF;
        break;
      }
      case -2:

      case 6:

      case Canvas.KEY_NUM8: {
        GameBase.keyState &= 0xFFFF7EFF;
        break;
      }
      case -1:

      case 1:

      case Canvas.KEY_NUM2: {
        GameBase.keyState &= 0xFFFFEFFB;
        break;
      }
      case Canvas.KEY_NUM1: {
        GameBase.keyState &= 0xFFFFFFFD;
        break;
      }
      case Canvas.KEY_NUM7: {
        GameBase.keyState &= 0xFFFFFF7F;
        break;
      }
      case Canvas.KEY_NUM9: {
        GameBase.keyState &= 0xFFFFFDFF;
        break;
      }
    }
  }

  // record layout: 5 scores (LE ints), 5 stages (LE ints), then a music-off flag
  private static void loadHighScores() {
    // A missing record is created as 41 zero bytes, which gives all-zero scores and stages and,
    // since byte 40 is 0, sound on.
    byte[] data = GameBase.loadRecord(GameBase.getText(172));
    if (data == null) {
      data = new byte[41];
      GameBase.saveRecord(GameBase.getText(172), data, true);
    }
    for (int i = 4; i >= 0; --i) {
      // Values are little-endian: bytes 0x10, 0x27, 0x00, 0x00 give 10000.
      FantasyZone.highScores[i] = ((data[0 + i * 4 + 0] & 0xFF) << 0) + ((data[0 + i * 4 + 1] & 0xFF) << 8) + ((data[0 + i * 4 + 2] & 0xFF) << 16) + ((data[0 + i * 4 + 3] & 0xFF) << 24);
      FantasyZone.highStages[i] = ((data[20 + i * 4 + 0] & 0xFF) << 0) + ((data[20 + i * 4 + 1] & 0xFF) << 8) + ((data[20 + i * 4 + 2] & 0xFF) << 16) + ((data[20 + i * 4 + 3] & 0xFF) << 24);
    }
    FantasyZone.soundOn = (data[40] == 0);
  }

  /**
   * Sends the game to loading when a launch is granted, and otherwise to the prompt screen with
   * two soft-key labels; the return value is always true.
   */
  private boolean promptContinue() {
    if (tryContinue()) {
      FantasyZone.nextScreen = 2;
    } else {
      FantasyZone.nextScreen = 1;
      GameBase.setSoftKeys("是", "否");
    }
    return true;
  }

  // fixed-point values carry 12 fractional bits
  private static int fixedToInt(final int value) {
    // The arithmetic shift rounds toward negative infinity: 40960 gives 10, and −2048 gives −1.
    return value >> 12;
  }

  private static int intToFixed(final int value) {
    // Multiplies by 4096, so 8 px becomes 32768.
    return value << 12;
  }

  private static boolean inRange(final int min, final int value, final int max) {
    // Both bounds are inclusive.
    return min <= value && value <= max;
  }

  /**
   * Stops the current player but keeps currentBgm, so resumeBgm can restart the same track; it
   * does nothing while sound is off.
   */
  private static void pauseBgm() {
    if (!FantasyZone.soundOn || FantasyZone.currentBgm < 0) {
      return;
    }
    try {
      FantasyZone.bgmPlayers[FantasyZone.currentBgm].stop();
    } catch (MediaException e) {
      System.out.println("sound error in pauseBgm()");
    }
  }

  /**
   * Switches tracks: stops the previous player, records the new index, and starts it only when
   * sound is on. Requesting the current track does nothing, so callers may call it on every frame.
   */
  private static void playBgm(final int track) {
    try {
      if (track == FantasyZone.currentBgm) {
        return;
      }
      if (FantasyZone.currentBgm >= 0) {
        FantasyZone.bgmPlayers[FantasyZone.currentBgm].stop();
      }
      // currentBgm is updated even with sound off, so turning sound on later through advanceState
      // resumes the track the game expects.
      FantasyZone.currentBgm = track;
      if (!FantasyZone.soundOn) {
        return;
      }
      if (FantasyZone.currentBgm < 0) {
        return;
      }
      // The game-over, stage-clear and ending tracks play once; all others loop without end (loop
      // count −1).
      if (track == 9 || track == 10 || track == 12) {
        FantasyZone.bgmPlayers[track].setLoopCount(1);
      } else {
        FantasyZone.bgmPlayers[track].setLoopCount(-1);
      }
      FantasyZone.bgmPlayers[track].prefetch();
      FantasyZone.bgmPlayers[track].start();
    } catch (MediaException e) {
      System.out.println("sound error in playBgm()");
    }
  }

  /**
   * Restarts the effect from a stopped state when it is already playing, so rapid triggers do not
   * overlap on one player.
   */
  private static void playSfx(final int sound) {
    if (!FantasyZone.soundOn) {
      return;
    }
    try {
      if (FantasyZone.sfxPlayers[sound].getState() == Player.STARTED) {
        FantasyZone.sfxPlayers[sound].stop();
      }
      FantasyZone.sfxPlayers[sound].setLoopCount(1);
      FantasyZone.sfxPlayers[sound].start();
    } catch (MediaException ex) {
      System.out.println("sound error in playBgm()");
    }
  }

  /**
   * Clears the stage for a restart: the player respawns with flags for the fly-in (phase 2) and
   * for a return after a death explosion (previous phase 11), all object pools are reset, and one
   * update pass then places the objects before the first frame is drawn.
   */
  private static void resetStage() {
    FantasyZone.stageData.clearFlags();
    FantasyZone.player.respawn(FantasyZone.subMode == 2, FantasyZone.prevSubMode == 11);
    Bullet.resetAll();
    Bomb.resetAll();
    Pickup.deactivate();
    Actor.deactivateAll();
    EffectPool.releaseAll();
    Shot.deactivateAll();
    FormationEnemy.resetAll();
    Enemy.restartTimers();
    FantasyZone.needsRedraw = true;
    GameObject.collectActive();
    GameObject.updateAll();
    ScorePopup.updateAll();
  }

  /**
   * Restarts the current track with the same loop rule as playBgm; unlike playBgm it does not
   * prefetch.
   */
  private static void resumeBgm() {
    if (!FantasyZone.soundOn || FantasyZone.currentBgm < 0) {
      return;
    }
    try {
      if (FantasyZone.currentBgm == 9 || FantasyZone.currentBgm == 10 || FantasyZone.currentBgm == 12) {
        FantasyZone.bgmPlayers[FantasyZone.currentBgm].setLoopCount(1);
      } else {
        FantasyZone.bgmPlayers[FantasyZone.currentBgm].setLoopCount(-1);
      }
      FantasyZone.bgmPlayers[FantasyZone.currentBgm].start();
    } catch (MediaException e) {
      System.out.println("sound error in resuemeBgm()");
    }
  }

  /**
   * Writes the layout that loadHighScores reads, low byte first: each int is split by shifts of 0,
   * 8, 16 and 24.
   */
  private static void saveHighScores() {
    final byte[] data = new byte[41];
    for (int i = 4; i >= 0; --i) {
      for (int j = 3; j >= 0; --j) {
        data[0 + i * 4 + j] = (byte) (FantasyZone.highScores[i] >> 8 * j);
        data[20 + i * 4 + j] = (byte) (FantasyZone.highStages[i] >> 8 * j);
      }
    }
    data[40] = (byte) (FantasyZone.soundOn ? 0 : 1);
    GameBase.saveRecord(GameBase.getText(172), data, false);
  }

  /**
   * Sets up a menu; callers run it on their phase's first tick, before handleMenuInput can reduce
   * the index modulo the size.
   */
  private static void setMenu(final int size, final int index, final boolean vertical) {
    FantasyZone.menuSize = size;
    FantasyZone.menuIndex = index;
    FantasyZone.verticalMenu = vertical;
  }

  /**
   * Stores the counter as decimal text: added as the first record when the store is empty,
   * otherwise written over record 1, the id the first added record receives.
   */
  private static void saveContinues() {
    RecordStore store = null;
    byte[] bytes = null;
    String text = null;
    try {
      store = RecordStore.openRecordStore("mCount", true);
      text = Integer.toString(FantasyZone.continueCount);
      bytes = text.getBytes();
      if (store.getNumRecords() <= 0) {
        store.addRecord(bytes, 0, bytes.length);
      } else {
        store.setRecord(1, bytes, 0, bytes.length);
      }
      store.closeRecordStore();
    } catch (RecordStoreException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Resets currentBgm only after a successful stop; when stop throws, the index stays set.
   */
  private static void stopBgm() {
    if (FantasyZone.currentBgm < 0) {
      return;
    }
    try {
      FantasyZone.bgmPlayers[FantasyZone.currentBgm].stop();
      FantasyZone.currentBgm = -1;
    } catch (MediaException e) {
      System.out.println("sound error in stopBgm()");
    }
  }

  // latches the pending state for this frame; key 1 toggles the music
  private static void advanceState() {
    // prevSubMode is latched before subMode changes, so handlers can see which phase ran on the
    // previous frame.
    FantasyZone.prevSubMode = FantasyZone.subMode;
    FantasyZone.screenMode = FantasyZone.nextScreen;
    FantasyZone.subMode = FantasyZone.nextSubMode;
    FantasyZone.subTick = FantasyZone.nextSubTick;
    if ((GameBase.keysPressed & 0x2) != 0x0) {
      if (!FantasyZone.soundOn) {
        FantasyZone.soundOn = true;
        // While the game is paused, turning sound on waits for unpausing, where updateStage calls
        // resumeBgm.
        if (!FantasyZone.paused) {
          resumeBgm();
        }
      } else {
        // Pausing runs before soundOn is cleared, because pauseBgm returns without stopping
        // anything while sound is off.
        pauseBgm();
        FantasyZone.soundOn = false;
      }
    }
  }
}
