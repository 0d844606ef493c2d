import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Inside a round: enemies from spawn points, power-ups and map triggers, the air strike and the
 * repair cursor. level95: an enemy spawn point four cells left of the player, one unit in the pool;
 * level96: a trigger two cells right of the player (an empty spawn-less pool keeps the round on);
 * level97: an enemy turret diagonally up-left of the player, a walled-in enemy spawn point
 * diagonally up-right of the turret; level98: an enemy turret and a friendly
 * one up-left and up-right of the player.
 */
public class InLevelTest
{
  @Before
  public void lowDetail() throws Exception
  {
    Emu.start();
    Game.tier = 1;
  }

  @After
  public void backToMenu() throws Exception
  {
    synchronized (Game.clock) {
      for (int i = 0; i < 2 && Clock.running; i++)	// the first press may only cancel a cursor
        Game.clock.keyPressed(Game.keyBack);
    }
    Emu.waitFor(3);
    Game.tier = 1;
  }

  @Test
  public void enemySpawnsFromItsPointTurnsAndFiresAtThePlayer() throws Exception
  {
    synchronized (Game.clock) {
      Emu.level(95);
      assertEquals(5, MapUnit.attackMultiplier);
      assertEquals(40, MapUnit.attackThreshold);
      for (int i = 0; i < 101 && Game.units.size() < 2; i++)
        Emu.ticks(1);
      assertEquals(2, Game.units.size());
      MapUnit enemy = (MapUnit) Game.units.elementAt(1);
      assertFalse(enemy.friendly);
      assertEquals(20, enemy.posX);
      assertEquals(0, Game.enemyPool1);
      assertEquals(98, ((Bonus) Game.bonuses.elementAt(0)).count);
      Actor p = Game.clock.player;
      boolean fired = false;
      for (int i = 0; i < 40 && !fired; i++) {
        Emu.ticks(1);
        for (int j = 0; j < Game.shells.size(); j++)
          fired |= ((Unit) Game.shells.elementAt(j)).owner == enemy;
        fired |= p.health < p.maxHealth;
      }
      assertTrue(fired);
      assertEquals(3, enemy.direction);
    }
  }

  @Test
  public void blastFiresATriggerWhosePowerUpRidesThePlayerUntilItsTimerEnds() throws Exception
  {
    synchronized (Game.clock) {
      Emu.level(96);
      Explosion.create(60, 20, 0, 0, null);
      Emu.ticks(3);
      assertEquals(3, Game.slotState[0]);
      assertEquals(1, Game.creatures.size());
      Creature c = (Creature) Game.creatures.elementAt(0);
      assertEquals(60, c.posX);
      assertEquals(20, c.posY);
      Actor p = Game.clock.player;
      Emu.press(Game.keyRight, 1);				// turns
      Emu.press(Game.keyRight, 5);
      Emu.press(Game.keyRight, 5);
      assertEquals(60, p.posX);
      assertTrue(p.occupants.contains(c));
      assertTrue(p.occupied);
      c.timer = 2;
      Emu.ticks(2);
      assertFalse(p.occupants.contains(c));
      assertFalse(p.occupied);
      assertFalse(Game.creatures.contains(c));
    }
  }

  @Test
  public void airStrikeBlastsTheCursorsCellAndTheDiagonalOnes() throws Exception
  {
    synchronized (Game.clock) {
      Emu.level(97);
      for (int i = 0; i < 101 && Game.units.size() < 2; i++)
        Emu.ticks(1);
      Actor enemy = (Actor) Game.units.elementAt(1);	// walled in up-right of the turret
      Tank turret = Game.tanks[0];
      turret.setHealth(100, 100);
      Actor p = Game.clock.player;
      Emu.press(Game.keyStart, 5);				// the cursor steps one cell up
      Unit cursor = (Unit) Game.clock.activeUnit;
      assertEquals(15, cursor.kind);
      assertTrue(Game.clock.modal && Game.clock.placing);
      Emu.press(Game.keyLeft, 5);
      assertEquals(40, cursor.posX);
      assertEquals(40, cursor.posY);
      Emu.press(Game.keyFire, 6);				// the strike follows 250 ms later
      assertEquals(1, p.ammo[15]);
      assertNotNull(Game.clock.missile);
      assertTrue(Game.clock.active);
      assertEquals(p, Game.clock.activeUnit);
      for (int i = 0; i < 400 && Game.clock.missile != null; i++)
        Emu.ticks(1);
      assertFalse(Game.clock.active);
      for (int i = 0; i < Game.layers.getSize(); i++)	// neither the missile nor its shadow stays
        assertFalse(Game.layers.getLayerAt(i).getWidth() == 84);
      assertEquals(60, turret.health);			// one blast of 2 x 20 on its cell
      assertFalse(Game.units.contains(enemy));		// pierced to 0, then killed
      assertEquals(1, p.kills);
      assertEquals(p.maxHealth, p.health);
    }
  }

  @Test
  public void detailLevelBringsCloudsFloatersAndSmoke() throws Exception
  {
    synchronized (Game.clock) {
      Game.tier = 6;
      Emu.level(96);
      assertEquals(3, Wanderer.instances.size());
      assertEquals(2, PickupSprite.activeList.size());
      Explosion.create(60, 20, 2, 0, null);
      for (int i = 0; i < 40 && Game.particles.isEmpty(); i++)
        Emu.ticks(1);
      assertFalse(Game.particles.isEmpty());
      Game.tier = 4;
      Emu.level(96);
      assertEquals(0, Wanderer.instances.size());
      Explosion.create(60, 20, 2, 0, null);
      Emu.ticks(40);
      assertTrue(Game.particles.isEmpty());
    }
  }

  @Test
  public void repairHintsOnAnEnemyAndHealsAFriendlyTurret() throws Exception
  {
    synchronized (Game.clock) {
      Emu.level(98);
      Tank ally = Game.tanks[0].friendly ? Game.tanks[0] : Game.tanks[1];
      ally.setHealth(1, 5);
      Actor p = Game.clock.player;
      Emu.press(Game.keyHome, 5);
      Unit cursor = (Unit) Game.clock.activeUnit;
      assertEquals(24, cursor.kind);
      assertTrue(Game.clock.modal && Game.clock.targeting);
      Emu.press(Game.keyLeft, 5);
      Emu.press(Game.keyFire, 1);
      assertEquals(Game.hintEnemy, Game.clock.hint);
      assertEquals(cursor, Game.clock.activeUnit);
      Emu.press(Game.keyRight, 5);
      Emu.press(Game.keyRight, 5);
      Emu.press(Game.keyFire, 1);
      assertEquals(5, ally.health);
      assertEquals(1, p.ammo[16]);
      assertEquals(p, Game.clock.activeUnit);
      assertFalse(Game.clock.modal);
    }
  }
}
