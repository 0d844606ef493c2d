import org.microemu.app.Headless;

/**
 * Starts tanksMidlet once per test run on MicroEmulator's headless device, with the MIDlet classes
 * on the system class loader so that tests see the game's own state.
 */
public final class Emu
{
  public static int firstTier;
  public static boolean firstSound;
  private static boolean started = false;

  public static synchronized void start() throws Exception
  {
    if (!started) {
      Headless.main(new String[] { "--appclassloader", "system", "tanksMidlet", "--propertiesjad", "tanks.jad" });
      started = true;
      waitFor(3);
      firstTier = Game.tier;
      firstSound = Game.soundOn;
    }
    waitFor(3);
  }

  public static void waitFor(int screenState) throws InterruptedException
  {
    for (int i = 0; i < 100 && Game.screenState != screenState; i++)
      Thread.sleep(50L);
  }

  // builds level n from the test resources; call it holding Game.clock
  public static void level(int n) throws Exception
  {
    start();
    Game.clock.startLevel(n);
  }

  // a key held for one tick, then the round runs on for the rest of the ticks
  public static void press(int key, int ticks)
  {
    Game.clock.keyPressed(key);
    ticks(1);
    Game.clock.keyReleased(key);
    ticks(ticks - 1);
  }

  public static void ticks(int n)
  {
    for (int i = 0; i < n; i++)
      Game.clock.tick();
  }
}
