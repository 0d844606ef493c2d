/*
 * Each test builds a map under the Game.clock lock and drives the round with Emu's key presses and
 * ticks. Holding the lock keeps the worker thread from ticking in between. The tests then check
 * positions, cells, shells and the round's result directly. Waits for the menu happen outside the
 * lock, where the worker thread can run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * A round under the headless device, driven tick by tick. level90: a corridor with the player at
 * (24,1), a brick at (20,1), a hard tile at (26,1) and a walled-in enemy turret; level91/92: an enemy
 * turret in the player's row, five and two cells away.
 */
public class LevelTest
{
  /**
   * Presses back once if a round is still running, then waits for the menu so that the next test
   * starts from state 3.
   */
  @After
  public void backToMenu() throws Exception
  {
    synchronized (Game.clock) {
      if (Clock.running)
        Game.clock.keyPressed(Game.keyBack);
    }
    Emu.waitFor(3);
  }

  @Test
  public void playerStepsOneCellNotIntoAWallAndTheCameraFollows() throws Exception
  {
    Emu.start();
    synchronized (Game.clock) {
      Emu.level(90);
      Actor p = Game.clock.player;
      Emu.press(Game.keyUp, 3);				// facing up, the wall above
      assertEquals(20, p.posY);
      assertEquals(0, p.frameCount);
      int camera = Game.clock.cameraX;
      // The expected camera x is 10 × (480 + 10 − half the screen width), centred on the player's
      // cell.
      assertEquals(10 * (480 + 10 - Game.screenWidth / 2), camera);
      Emu.press(Game.keyLeft, 1);				// turns only
      assertEquals(1, p.direction);
      assertEquals(480, p.posX);
      Emu.press(Game.keyLeft, 1);
      assertTrue(p.frameCount > 0);
      // These four ticks finish the 20-pixel step that the press started: x goes from 480 to 460
      // and the camera drops by 10 × 20 = 200.
      Emu.ticks(4);
      assertEquals(0, p.frameCount);
      assertEquals(460, p.posX);
      assertEquals(camera - 200, Game.clock.cameraX);
      assertEquals(0, Game.clock.cameraY);
    }
  }

  @Test
  public void shellAdvancesABrickAndStopsAtAHardTile() throws Exception
  {
    Emu.start();
    synchronized (Game.clock) {
      Emu.level(90);
      Emu.press(Game.keyLeft, 1);
      Emu.press(Game.keyFire, 20);
      // The brick cell at column 20 holds 3 after the shots.
      assertEquals(3, Game.terrain.getCell(20, 1));
      assertEquals(0, Game.shells.size());
      Emu.press(Game.keyRight, 1);
      Emu.press(Game.keyFire, 1);
      assertEquals(1, Game.shells.size());
      Emu.ticks(5);
      assertEquals(0, Game.shells.size());
      // The shell is gone within five ticks, and the hard tile keeps its value 9.
      assertEquals(9, Game.terrain.getCell(26, 1));
      int layers = Game.layers.getSize();			// a shell made past the map's edge stays out
      // x = mapCols × 20 is the first pixel past the map's right edge.
      Unit outside = new Unit(Game.spriteSheet, Game.mapCols * 20, 20, -1, -1, true, 4, Game.clock.player, 1, 1);
      assertFalse(Game.shells.contains(outside));
      assertEquals(layers, Game.layers.getSize());
    }
  }

  @Test
  public void pauseStopsTheRound() throws Exception
  {
    Emu.start();
    synchronized (Game.clock) {
      Emu.level(90);
      Game.clock.keyPressed(Game.keyPause);
      long ticks = Clock.ticks;
      Emu.press(Game.keyLeft, 5);
      // While paused, ticks do not advance and the left press does not turn the player.
      assertTrue(Game.clock.paused);
      assertEquals(ticks, Clock.ticks);
      assertEquals(2, Game.clock.player.direction);
      Game.clock.keyPressed(Game.keyPause);
      // After unpausing, one press turns the player to direction 1.
      Emu.press(Game.keyLeft, 1);
      assertFalse(Game.clock.paused);
      assertEquals(1, Game.clock.player.direction);
    }
  }

  @Test
  public void turretShootsThePlayerInItsRowAndTheRoundIsLost() throws Exception
  {
    Emu.start();
    Tank turret;
    synchronized (Game.clock) {
      Emu.level(91);
      turret = Game.tanks[0];
      // With health 1, a single hit from the turret ends the round.
      Game.clock.player.health = 1;
      boolean fired = false;
      for (int i = 0; i < 25 && !fired; i++) {
        Emu.ticks(1);
        for (int j = 0; j < Game.shells.size(); j++)
          fired |= ((Unit) Game.shells.elementAt(j)).owner == turret;
      }
      assertTrue(fired);
      assertEquals(3, turret.direction);
      Emu.ticks(20);
      assertTrue(Game.clock.playerHidden);
      assertEquals(-1, Game.clock.result);
      assertFalse(Clock.running);
    }
    // Waiting outside the lock lets the worker thread, which ticks under that lock, run on to the
    // menu.
    Emu.waitFor(3);
    assertEquals(3, Game.screenState);
  }

  @Test
  public void destroyingTheLastEnemyWinsTheRound() throws Exception
  {
    Emu.start();
    synchronized (Game.clock) {
      Emu.level(92);
      Game.tanks[0].setHealth(1, 8);
      Emu.press(Game.keyLeft, 1);
      Emu.press(Game.keyFire, 8);
      // The destroyed turret's slot is cleared, and with no enemy left the result is 1.
      assertEquals(null, Game.tanks[0]);
      assertEquals(1, Game.clock.result);
      assertFalse(Clock.running);
    }
    Emu.waitFor(3);
    assertEquals(3, Game.screenState);
  }
}
