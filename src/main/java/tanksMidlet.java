/*
 * Entry point that builds the game's global state. The constructor loads stored options and, on a
 * first run, picks a detail level and key layout for the detected handset before calling
 * Game.start. startApp builds the canvas, intro, menu and clock once. pauseApp pauses the clock.
 * destroyApp stops the worker threads and audio player and clears the globals, and exit calls it
 * before notifying the platform.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class tanksMidlet extends MIDlet
{
  public boolean loading = false;
  private AppManager appManager = null;

  public tanksMidlet() {
    Game.midlet = this;
    Game.alphaLevels = (Game.display = Display.getDisplay(this)).numAlphaLevels();

    Game.pending = new Vector();
    this.appManager = new AppManager();
    this.appManager.setMidlet(this);

    Game.initResources();
    Game.app = this.appManager;

    if (this.appManager.getVersion() != null) {
      Game.version = this.appManager.getVersion();

      // A version starting with 0 is marked as beta, so 0.9 becomes 0.9 beta.
      if (Game.version.charAt(0) == '0')
        Game.version = Game.version + " beta";
      Game.versionTag = Game.replaceToken("[VER]", Game.versionTag, Game.version);
    }
    MediaProbe.probeMedia();
    Game.soundOn = Game.readBool("options", 2, true);
    // -1 means no detail level has been stored yet, which marks the first run.
    Game.tier = Game.readInt("options", 4, -1);
    Game.vibrateOn = Game.readBool("options", 14, true);
    Game.fullScreen = Game.readBool("options", 19, false);

    Game.numbersData = Game.readString("numbersdat", 1, null);
    Clock.optionMode = Game.readInt("options", 15, 1);
    Game.statValue = Game.readInt("stat", 1, 0);

    // First run: pick defaults for the detected handset
    if (Game.tier == -1)
    {
      // The default detail level is 1. SonyEricsson handsets get 6, and Motorola handsets get
      // their own key codes, including negative soft-key codes.
      Game.tier = 1;

      String str = ResourceReader.detectPlatform();
      if (str != null) {
        if (str.indexOf("sonyericsson") >= 0)
          Game.tier = 6;
        else if (str.indexOf("motorola") >= 0) {
          Game.keyUp = 2;
          Game.keyFire = 5;
          Game.keyLeft = 1;
          Game.keyDown = 6;
          Game.keyRight = 20;
          Game.keySoftLeft = -21;
          Game.keySoftRight = -22;
          Game.keyFire2 = 5;
          Game.keyUp2 = -2;
          Game.keyDown2 = -5;
          Game.keyLeft2 = -1;
          Game.keyRight2 = -6;
          Game.keyStart = -20;
          Game.keyPause = -10;
          Game.keyBack = -11;
          Game.keyHome = -5;
          Game.keyMenu = -20;
          Game.keyOk = -21;
        }
      }
    }
    Game.musicOn = Game.readBool("options", 6, true);
    Game.soundVolume = Game.readInt("options", 7, 50);
    Game.lastSave = Game.readInt("options", 8, -1);
    Game.vibrateHint = Game.readBool("options", 3, true);

    Game.start(); }

  public void startApp()
  {
    // Setup runs only when canvas, clock, menu and dialog are all null, so resuming after pauseApp
    // does not rebuild the screens.
    if ((Game.canvas == null) && (Game.clock == null) && (Game.menu == null) && (Game.dialog == null)) {
      Game.screenState = 7;
      Game.canvas = new GameCanvas();

      Game.initScreens();
      Game.initDisplay();

      Display.getDisplay(this);

      Game.intro = new IntroScreen();
      GameCanvas.pump();

      // Language data is loaded only for a language other than rus, first for the game and then
      // for the menu.
      if (!Game.language.equals("rus")) {
        Game.setLanguage(Game.language);
      }
      GameCanvas.pump();

      Game.menu = new MenuScreen(this.appManager);
      GameCanvas.pump();

      if (!Game.language.equals("rus"))
        Game.menu.loadLang(Game.language);
      GameCanvas.pump();

      Game.webUrl = Game.replaceToken("[WEB]", Game.webUrl, Game.defaultWebUrl);
      Game.wapUrl = Game.replaceToken("[WAP]", Game.wapUrl, Game.defaultWapUrl);
      Game.siteUrl = Game.replaceToken("[WEB]", Game.siteUrl, Game.defaultWebUrl);

      GameCanvas.pump();

      Game.screenState = 3;
      Game.canvas.showMenu(false, false, false);

      // The clock is created last, after the menu is shown; once it exists, later startApp calls
      // skip setup.
      Game.clock = new Clock();
    }
    Game.loading = false;
  }

  public void pauseApp()
  {
    if (Game.clock != null)
      Game.clock.paused = true;
  }

  public void destroyApp(boolean unconditional)
  {
    try {
      // The worker and menu threads are interrupted and dropped, with Clock.exiting set between
      // the two steps.
      if ((Game.canvas != null) && (Game.canvas.worker != null)) {
        Game.canvas.worker.interrupt();
        Game.canvas.worker = null;
      }
      Clock.exiting = true;

      if ((Game.menu != null) && (Game.menu.thread != null)) {
        Game.menu.thread.interrupt();
        Game.menu.thread = null;
      }

      // The audio player is stopped and closed before the globals are cleared. Any exception is
      // printed, and the remaining steps are skipped.
      if (Game.player != null) {
        Game.player.stop();
        Game.player.close();
        Game.player = null;
      }

      Game.player = null;
      Game.canvas = null;
      Game.clock = null;
      Game.menu = null;
      Game.dialog = null; }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void exit()
  {
    try {
      // notifyDestroyed follows destroyApp(false), so cleanup finishes before the platform ends
      // the midlet.
      destroyApp(false);
      notifyDestroyed();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
}
