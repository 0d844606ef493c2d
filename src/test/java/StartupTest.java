import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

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
    Game.writeInt("options", 4, 5);
    Game.writeBool("options", 2, false);
    Game.writeString("numbersdat", 1, "+4912345");
    new tanksMidlet();
    assertEquals(5, Game.tier);
    assertFalse(Game.soundOn);
    assertEquals("+4912345", Game.numbersData);
    Game.tier = 1;
    Game.soundOn = true;
  }

  @Test
  public void replaceTokenReplacesTheTokenOnly()
  {
    assertEquals("v1.2 (c)", Game.replaceToken("[VER]", "v[VER] (c)", "1.2"));
    assertEquals("plain", Game.replaceToken("[VER]", "plain", "1.2"));
  }
}
