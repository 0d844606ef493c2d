/*
 * Checks start-up: first-run defaults, options and the number read again by a new tanksMidlet,
 * exit from the menu ending the emulator, and Game.replaceToken. The exit test runs main in a
 * child JVM because the emulator's --quit ends the whole process.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.app.Headless;

public class StartupTest
{
  @Test
  public void firstRunReachesTheMenuWithDefaults() throws Exception
  {
    Emu.start();
    assertEquals(3, Game.screenState);
    assertEquals(1, Emu.firstTier);
    assertTrue(Emu.firstSound);
    assertNotNull(Game.clock);
    assertEquals("v0.9 beta", Game.versionTag);
  }

  @Test
  public void savedOptionsAreReadAtTheNextStart() throws Exception
  {
    Emu.start();
    tanksMidlet midlet = Game.midlet;
    Display display = Game.display;
    AppManager app = Game.app;
    // Stores tier 5, sound off and a number, then a new tanksMidlet must read them back.
    Game.writeInt("options", 4, 5);
    Game.writeBool("options", 2, false);
    Game.writeString("numbersdat", 1, "+4912345");
    new tanksMidlet();
    assertEquals(5, Game.tier);
    assertFalse(Game.soundOn);
    assertEquals("+4912345", Game.numbersData);
    // Restores the defaults the first-run test expects (tier 1, sound on).
    Game.writeInt("options", 4, Game.tier = 1);
    Game.writeBool("options", 2, Game.soundOn = true);
    Game.midlet = midlet;
    Game.display = display;
    Game.app = app;
  }

  // Exit from the menu ends the MIDlet, and with --quit the emulator ends with it
  @Test
  public void exitFromTheMenuEndsTheMidlet() throws Exception
  {
    // Under Maven Surefire the test class path is in this property; otherwise the JVM's own class
    // path is used.
    String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp, "StartupTest").inheritIO().start();
    assertTrue(p.waitFor(60, TimeUnit.SECONDS));
    // main ends with exit code 7 after 10 seconds, so code 0 shows the emulator's --quit ended the
    // JVM first.
    assertEquals(0, p.exitValue());
  }

  public static void main(String[] args) throws Exception
  {
    Headless.main(new String[] { "--quit", "--appclassloader", "system", "tanksMidlet", "--propertiesjad", "tanks.jad" });
    Emu.waitFor(3);
    // Five downs and fire are meant to reach and choose the exit item.
    for (int i = 0; i < 5; i++)
      Game.canvas.keyPressed(Game.keyDown);
    Game.canvas.keyPressed(Game.keyFire);
    Thread.sleep(10000L);
    System.exit(7);
  }

  @Test
  public void replaceTokenReplacesTheTokenOnly()
  {
    assertEquals("v1.2 (c)", Game.replaceToken("[VER]", "v[VER] (c)", "1.2"));
    // Text without the token comes back unchanged.
    assertEquals("plain", Game.replaceToken("[VER]", "plain", "1.2"));
  }
}
