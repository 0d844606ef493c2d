/*
 * Drives the main menu through key presses after Emu.start() and checks what each item leads to:
 * options kept across a new tanksMidlet, news fetched from a local WebServer, an SMS appended to
 * the stub outbox file, English texts, and the info pages. All tests share the static Game and
 * Game.menu state, so each finally block puts back the fields, stored records and menu page it
 * changed. choose always starts from page 0, so an item index means the same entry in every test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class MenuTest
{
  private static void choose(int item)
  {
    Game.menu.page = 0;
    Game.menu.selected = item;
    Game.menu.keyPressed(Game.keyFire);
  }

  // Display.setCurrent takes effect on the emulator's event thread
  private static Displayable waitShown(Class<?> c) throws InterruptedException
  {
    // Polls every 20 ms, at most 100 times (about 2 seconds), before the final assertion fails.
    for (int i = 0; i < 100 && !c.isInstance(Game.display.getCurrent()); i++)
      Thread.sleep(20L);
    assertTrue(c.isInstance(Game.display.getCurrent()));
    return Game.display.getCurrent();
  }

  @Test
  public void optionsChangedInTheMenuAreReadAtTheNextStart() throws Exception
  {
    Emu.start();
    // Indices 0 to 2 hold the midlet references that new tanksMidlet() overwrites; indices 3 to 9
    // hold the seven options, so set[i] pairs with old[i + 3].
    Object[] old = { Game.midlet, Game.display, Game.app, Game.soundOn, Game.musicOn, Game.vibrateOn, Game.soundVolume,
        Game.tier, Game.fullScreen, Clock.optionMode };
    try {
      // Item 1 is the options page; fire changes the selected option and down moves on, seven
      // times for seven options.
      choose(1);				// then each option item in turn, by keys
      for (int i = 0; i < 7; i++) {
        Game.menu.keyPressed(Game.keyFire);
        Game.menu.keyPressed(Game.keyDown);
      }
      Object[] set = { Game.soundOn, Game.musicOn, Game.vibrateOn, Game.soundVolume, Game.tier, Game.fullScreen, Clock.optionMode };
      new tanksMidlet();
      Object[] read = { Game.soundOn, Game.musicOn, Game.vibrateOn, Game.soundVolume, Game.tier, Game.fullScreen, Clock.optionMode };
      for (int i = 0; i < set.length; i++) {
        // Each option must really change, or the equality check below would pass with unchanged
        // values.
        assertFalse("option " + i + " unchanged", set[i].equals(old[i + 3]));
        assertEquals("option " + i, set[i], read[i]);
      }
    } finally {
      Game.midlet = (tanksMidlet) old[0];
      Game.display = (Display) old[1];
      Game.app = (AppManager) old[2];
      // Writes the original values both to the fields and to the stored "options" record, so later
      // starts read them again.
      Game.writeBool("options", 2, Game.soundOn = (Boolean) old[3]);
      Game.writeBool("options", 6, Game.musicOn = (Boolean) old[4]);
      Game.writeBool("options", 14, Game.vibrateOn = (Boolean) old[5]);
      Game.writeInt("options", 7, Game.soundVolume = (Integer) old[6]);
      Game.writeInt("options", 4, Game.tier = (Integer) old[7]);
      Game.writeBool("options", 19, Game.fullScreen = (Boolean) old[8]);
      Game.writeInt("options", 15, Clock.optionMode = (Integer) old[9]);
      Game.initScreens();
      MenuScreen.applyMusic();
      Game.menu.page = 0;
    }
  }

  private static String news() throws Exception
  {
    choose(3);
    // News load on the menu's thread; page 2 shows the result in menu.message.
    Game.menu.thread.join(15000L);
    assertEquals(2, Game.menu.page);
    return Game.menu.message;
  }

  @Test
  public void newsShowTheServersTextOrFailWhenItIsGone() throws Exception
  {
    Emu.start();
    File dir = Files.createTempDirectory("news").toFile();
    // "Hello, tanks" is 12 chars, so UTF-16BE makes a 24-byte body.
    Files.write(new File(dir, "news.txt").toPath(), "Hello, tanks".getBytes("UTF-16BE"));
    HttpServer server = WebServer.start(dir.getPath(), 0);
    String oldUrl = Game.siteUrl;
    try {
      // Port 0 let the server pick a free port, so the URL is built from the port it actually got.
      Game.siteUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/news.txt";
      long before = Game.transferredBytes;
      assertTrue(news().startsWith("Hello, tanks\n"));
      // The count grows by the URL length plus the 24-byte body.
      assertEquals(before + Game.siteUrl.length() + 24, Game.transferredBytes);
      // With the server stopped, the second fetch fails and the message starts with texts[26].
      server.stop(0);
      assertTrue(news().startsWith(Game.texts[26] + "\n"));
    } finally {
      server.stop(0);
      Game.siteUrl = oldUrl;
      Game.menu.page = 0;
    }
  }

  private static void sms(String number) throws Exception
  {
    choose(4);
    assertSame(Game.menu.numberBox, waitShown(TextBox.class));
    Game.menu.numberBox.setString(number);
    Game.menu.commandAction(Game.menu.okCommand, Game.menu.numberBox);
    assertSame(Game.canvas, waitShown(GameCanvas.class));
  }

  @Test
  public void smsGoesToTheTypedNumberWhichIsKept() throws Exception
  {
    Emu.start();
    // A temp file gives a unique name; deleting it leaves the outbox holding only what the stub
    // Connection appends.
    File outbox = File.createTempFile("outbox", ".txt");
    outbox.delete();
    System.setProperty("sms.outbox", outbox.getPath());
    String oldNumber = Game.numbersData;
    try {
      sms("+4917012345");
      assertFalse(SmsSender.failed);
      assertEquals(Game.texts[25], Game.menu.message);
      // The stub writes "address<TAB>text\n", and the text sent is the site URL.
      assertEquals("sms://+4917012345\t" + Game.siteUrl + "\n", new String(Files.readAllBytes(outbox.toPath()), "UTF-8"));
      assertEquals("+4917012345", Game.readString("numbersdat", 1, null));
      // An empty number gives the stub a null address, so send throws and nothing is appended.
      sms("");
      assertTrue(SmsSender.failed);
      assertEquals(Game.texts[26], Game.menu.message);
      assertEquals(1, Files.readAllLines(outbox.toPath()).size());
    } finally {
      Game.writeString("numbersdat", 1, Game.numbersData = oldNumber);
      Game.menu.page = 0;
    }
  }

  @Test
  public void englishTextsLoadFromTheResource() throws Exception
  {
    Emu.start();
    String[] old = Game.texts.clone();
    try {
      Game.setLanguage("eng");
      Game.menu.loadLang("eng");
      assertEquals("Fully charged", Game.hintCharged);
      assertEquals("New game", Game.texts[8]);
      assertEquals("Air strike", Game.texts[31]);
      // Two bytes make one char, so a request for 3 chars returns 1.
      MediaProbe shortStream = new MediaProbe(new DataInputStream(new ByteArrayInputStream(new byte[] { 0, 'a' })));
      assertEquals(1, shortStream.readChars(new StringBuffer("xyz"), 3));
    } finally {
      // Copies back into the same array object rather than replacing Game.texts.
      System.arraycopy(old, 0, Game.texts, 0, old.length);
      Game.hintCharged = old[0];
      Game.hintEnemy = old[1];
      Game.hintNothing = old[2];
    }
  }

  @Test
  public void infoPagesThenBackToTheMenu() throws Exception
  {
    Emu.start();
    choose(2);
    // Item 2 opens the info screen; down and up stay on it, and back returns to the canvas.
    InfoScreen info = (InfoScreen) waitShown(InfoScreen.class);
    info.keyPressed(Game.keyDown);
    info.keyPressed(Game.keyUp);
    assertSame(info, Game.display.getCurrent());
    info.keyPressed(Game.keyBack);
    assertSame(Game.canvas, waitShown(GameCanvas.class));
  }
}
