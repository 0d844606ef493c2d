/*
 * Drives the main menu inside the canvas. Keys move a highlight over the rows that items() builds
 * for the current page, and choose() acts on the selected row. Page 2 shows a one-off message that
 * any key dismisses. Each option change is written at once through Game's write helpers, and
 * applyMusic starts or silences the tune. Starting a round, fetching the news on a second thread
 * and the SMS text box all report back through show().
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;

/**
 * The main menu, drawn on the canvas: new game, options (saved to the "options" records), device
 * info, news from the game's web address, an SMS with that address, and exit. Its thread fetches
 * the news.
 */
public final class MenuScreen implements Runnable, CommandListener
{
  public Thread thread;
  public int page = 0;				// 0 main, 1 options, 2 a message
  /**
   * Index into the rows that items() returns for the current page; keyPressed wraps it within that
   * row count.
   */
  public int selected = 0;
  public String message = "";
  public TextBox numberBox;
  Command okCommand = new Command("OK", Command.OK, 1);
  private Command backCommand = new Command("Back", Command.BACK, 2);

  public MenuScreen(AppManager app)
  {
    applyMusic();
  }

  public void loadLang(String lang)
  {
    // Only entries from index 8 up are replaced, and only as far as both arrays reach; earlier
    // entries keep their values.
    String[] read = Game.readTexts(lang);
    for (int i = 8; i < Game.texts.length && i < read.length; i++)
      Game.texts[i] = read[i];
  }

  public void reset()
  {
    this.page = 0;
    this.selected = 0;
    // A finished round leaves a nonzero result: a positive one shows texts[6], a negative one
    // texts[7]; zero, or no clock, opens the main page.
    if (Game.clock != null && Game.clock.result != 0) {
      this.page = 2;
      this.message = Game.texts[Game.clock.result > 0 ? 6 : 7];
    }
  }

  private String[] items()
  {
    if (this.page == 0)
      return new String[] { Game.texts[8], Game.texts[9], Game.texts[10], Game.texts[11], Game.texts[12], Game.texts[13] };
    String on = Game.texts[22], off = Game.texts[23];
    return new String[] {
      Game.texts[14] + ": " + (Game.soundOn ? on : off),
      Game.texts[15] + ": " + (Game.musicOn ? on : off),
      Game.texts[16] + ": " + (Game.vibrateOn ? on : off),
      Game.texts[17] + ": " + Game.soundVolume,
      Game.texts[18] + ": " + Game.tier,
      Game.texts[19] + ": " + (Game.fullScreen ? on : off),
      Game.texts[20] + ": " + Clock.optionMode,
      Game.texts[21] };
  }

  public void keyPressed(int key)
  {
    // On a message page any key only dismisses the message and returns to the main page.
    if (this.page == 2) {
      this.page = 0;
      return;
    }
    int count = items().length;
    // Wraps at both ends, e.g. with six rows, up from row 0 gives (0 + 6 - 1) % 6 = 5.
    if (key == Game.keyUp || key == Game.keyUp2)
      this.selected = (this.selected + count - 1) % count;
    else if (key == Game.keyDown || key == Game.keyDown2)
      this.selected = (this.selected + 1) % count;
    else if (key == Game.keyBack && this.page == 1) {
      this.page = 0;
      this.selected = 1;
    } else if (key == Game.keyFire || key == Game.keyFire2 || key == Game.keyOk || key == Game.keySoftLeft
        || key == Game.keyRight || key == Game.keyRight2)
      choose();
  }

  private void choose()
  {
    if (this.page == 1) {
      changeOption(this.selected);
      return;
    }
    switch (this.selected) {
      case 0:
        try {
          // The worker thread ticks under this same lock, so the level is built without a tick
          // running over it.
          synchronized (Game.clock) {
            Game.clock.startLevel(1);
          }
        } catch (Exception e) {
          // A failed start stays in the menu and shows texts[26].
          e.printStackTrace();
          show(Game.texts[26]);
        }
        break;
      case 1:
        this.page = 1;
        this.selected = 0;
        break;
      case 2:
        new InfoScreen(Game.canvas);
        break;
      case 3:
        // The message page shows first, and run() replaces it when the fetch ends.
        show(Game.texts[24]);
        this.thread = new Thread(this);
        this.thread.start();
        break;
      case 4:
        // Prefilled with the saved number, at most 20 characters, phone-number input.
        this.numberBox = new TextBox(Game.texts[27], Game.numbersData == null ? "" : Game.numbersData, 20, TextField.PHONENUMBER);
        this.numberBox.addCommand(this.okCommand);
        this.numberBox.addCommand(this.backCommand);
        this.numberBox.setCommandListener(this);
        Game.display.setCurrent(this.numberBox);
        break;
      case 5:
        Game.midlet.exit();
        break;
    }
  }

  // each change is saved at once to the record that tanksMidlet reads at start
  public void changeOption(int item)
  {
    switch (item) {
      case 0:
        Game.writeBool("options", 2, Game.soundOn = !Game.soundOn);
        break;
      case 1:
        Game.writeBool("options", 6, Game.musicOn = !Game.musicOn);
        applyMusic();
        break;
      case 2:
        Game.writeBool("options", 14, Game.vibrateOn = !Game.vibrateOn);
        if (Game.vibrateOn)
          Game.display.vibrate(200);
        break;
      case 3:
        // Steps 0, 10, ... 100 and wraps, since 100 + 10 = 110 and 110 % 110 = 0.
        Game.writeInt("options", 7, Game.soundVolume = (Game.soundVolume + 10) % 110);
        applyMusic();
        break;
      case 4:
        // Cycles 1 to 6: tier 6 gives 6 % 6 + 1 = 1, and tier 1 gives 2.
        Game.writeInt("options", 4, Game.tier = Game.tier % 6 + 1);
        break;
      case 5:
        Game.writeBool("options", 19, Game.fullScreen = !Game.fullScreen);
        Game.initScreens();
        break;
      case 6:
        Game.writeInt("options", 15, Clock.optionMode = Clock.optionMode % 3 + 1);
        break;
      default:
        // The last row, Back, returns to the main page with the options row selected, as keyBack
        // does.
        this.page = 0;
        this.selected = 1;
    }
  }

  // plays the tune while music is on, at the sound volume
  public static void applyMusic()
  {
    try {
      if (!Game.musicOn) {
        // With music off the player is stopped, closed and dropped, so turning music on again
        // builds a new one.
        if (Game.player != null) {
          Game.player.stop();
          Game.player.close();
          Game.player = null;
        }
        return;
      }
      // The player is built and started only once; later calls only set its volume.
      if (Game.player == null) {
        Game.player = Manager.createPlayer(Manager.TONE_DEVICE_LOCATOR);
        Game.player.realize();
        ((ToneControl) Game.player.getControl("ToneControl")).setSequence(new byte[] {
          ToneControl.VERSION, 1, ToneControl.TEMPO, 30, 67, 8, 69, 8, 71, 16, 67, 8, ToneControl.SILENCE, 8 });
        Game.player.setLoopCount(-1);
        Game.player.start();
      }
      ((VolumeControl) Game.player.getControl("VolumeControl")).setLevel(Game.soundVolume);
    } catch (Exception e) {
      // Any media failure drops the player, so the next call tries again from scratch.
      Game.player = null;
    }
  }

  private void show(String text)
  {
    this.message = text;
    this.page = 2;
    if (Game.canvas != null)
      Game.canvas.repaint();
  }

  // fetches the news, giving up past the deadline
  public void run()
  {
    HttpFetcher fetcher = new HttpFetcher(Game.siteUrl, 10000L, false, null);
    // Polls every 100 ms; an interrupt ends the thread without showing anything.
    while (!fetcher.bDownloaded) {
      fetcher.abort();
      try {
        Thread.sleep(100L);
      } catch (InterruptedException e) {
        return;
      }
    }
    fetcher.decodeText();
    // The message is the fetched text, or texts[26] when there is none, followed by a line with
    // the transferred byte count.
    show((fetcher.text != null ? fetcher.text : Game.texts[26]) + "\n" + Game.texts[29] + ": " + Game.transferredBytes + " " + Game.texts[30]);
  }

  public void commandAction(Command c, Displayable d)
  {
    if (c == this.okCommand) {
      Game.numbersData = this.numberBox.getString();
      Game.writeString("numbersdat", 1, Game.numbersData);
      SmsSender.send(Game.numbersData, Game.siteUrl);
      // Shows texts[26] when sending failed and texts[25] otherwise.
      show(Game.texts[SmsSender.failed ? 26 : 25]);
    }
    // Both OK and Back return the display to the canvas.
    Game.display.setCurrent(Game.canvas);
  }

  public void paint(Graphics g, int width, int height)
  {
    g.setColor(0x102010);
    g.fillRect(0, 0, width, height);
    g.setColor(0xffffff);
    g.drawString(Game.versionTag, width / 2, 2, Graphics.TOP | Graphics.HCENTER);
    String[] lines = this.page == 2 ? HttpFetcher.split(this.message + "\n", '\n') : items();
    for (int i = 0; i < lines.length; i++) {
      // Rows sit 16 pixels apart from y = 24, e.g. row 2 at 56; no row is highlighted on a message
      // page.
      g.setColor(this.page != 2 && i == this.selected ? 0xffff00 : 0xffffff);
      g.drawString(lines[i], width / 2, 24 + i * 16, Graphics.TOP | Graphics.HCENTER);
    }
  }
}
